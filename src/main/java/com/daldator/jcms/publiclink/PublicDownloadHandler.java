/*
 * Serves the files behind a public link to a visitor who may not be logged in. The setters run
 * first: setId loads the link through the manager, setAccessCode stores the typed code, and
 * setOpDownload marks a real download request. processAction then runs validateDownload, which
 * checks the manager switch, the link, the download limit, the expiry date, data-write mode and
 * the access code, and only then sends a single file or a temporary zip. Each completed send
 * records a PublicDownload and may alert the link's author. The canBeDownloaded flag set during
 * validation is read later by showAccessCode to decide whether the page shows the code form.
 */
package com.daldator.jcms.publiclink;

import com.daldator.io.IOUtil;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.alert.AlertBuilder;
import com.daldator.jcms.analytics.AnalyticsManager;
import com.daldator.jcms.analytics.EventData;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.servlet.BinaryFileServlet;
import com.daldator.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class PublicDownloadHandler extends JcmsFormHandler {

    private static final Logger   logger                 = Logger.getLogger(PublicDownloadHandler.class);
    private static final String   ALERT_DOMAIN           = "public-link";
    private static final String   DOWNLOAD_ALERT_NAME    = "download";
    /**
     * Session key for the count of wrong access codes; the key is the same for every link, so the
     * count is shared by all links viewed in one session.
     */
    private static final String   ATTEMPT_ATTR           = "public-download.attempt";
    /**
     * Channel property for the allowed number of wrong codes; checkMaxAttempt uses 10 when it is
     * not set.
     */
    private static final String   MAX_ATTEMPT_PROP       = "channel.public-link.access-code.max-attempt";
    private static final String   IP_TRACKING_PROP       = "channel.public-link.ip-tracking.enabled";

    /**
     * Set only by setOpDownload; it decides whether a wrong code produces a warning, not whether
     * the code is checked.
     */
    private boolean               opDownload;
    private String                accessId;
    private PublicLink            publicLink;
    private String                accessCode;
    private PublicLinkManager     mgr                    = PublicLinkManager.getInstance();
    /**
     * Filled by checkMaxAttempt and reused by checkAccessCode to store attempt + 1, so
     * checkMaxAttempt must run before that write.
     */
    private int                   attempt;
    /**
     * Stays false until validateDownload gets past the null checks; it is cleared again on limit,
     * expiry or write-disabled rejections, but not on a wrong access code, so the code form is
     * still shown after a bad guess.
     */
    private boolean               canBeDownloaded;

    // ---------------------------------------------------------------------
    // Life Cycle Methods
    // ---------------------------------------------------------------------

    @Override
    public boolean processAction() throws IOException {
        // A false result means a forbidden response or a warning message has already been set, and
        // nothing is sent.
        if (validateDownload()) {
            return processDownload();
        }
        
        return false;
    }

    /**
     * @return true if public link can be downloaded
     */
    private boolean validateDownload() throws IOException {
        if (!mgr.isEnabled()) {
            sendForbidden();
            return false;
        }
        
        if (publicLink == null) {
            sendForbidden();
            return false;
        }

        // Set before the checks below so that only the rejections that clear it hide the access
        // code form.
        canBeDownloaded = true;

        // Example: with maxDownload 10, a count of 9 lets the download through and a count of 10
        // rejects it.
        if (!checkMaxDownload()) {
            setWarningMsg(glp("ui.fo.public-download.msg.max-download"));
            JcmsUtil.logSecurityIssue(logger, Level.INFO, "Reject download attempt of PublicLink " + publicLink.getId() + ": maximum download reached");
            canBeDownloaded = false;
            return false;
        }
        
        if (!checkExpiryDate()) {
            setWarningMsg(glp("ui.fo.public-download.msg.expired"));
            JcmsUtil.logSecurityIssue(logger, Level.INFO, "Reject download attempt of PublicLink " + publicLink.getId() + ": expiry date reached");
            canBeDownloaded = false;
            return false;
        }

        // When writes are disabled the download is refused with or without a code, since every
        // successful download creates a PublicDownload record in trackDownload.
        if (publicLink.hasAccessCode() && channel.isDataWriteEnabled()) {
            return checkAccessCode();
        } else if (!channel.isDataWriteEnabled()) {
            setWarningMsg(glp("ui.fo.public-download.msg.disabled"));
            canBeDownloaded = false;
            return false;
        }

        return true;
    }

    private boolean checkMaxDownload() {
        return publicLink.getDownloadCount() < publicLink.getMaxDownload();
    }

    private boolean checkExpiryDate() {
        return !new Date().after(publicLink.getExpiryDate());
    }

    private boolean checkAccessCode() throws IOException {
        if (!checkMaxAttempt()) {
            JcmsUtil.logSecurityIssue(logger, Level.INFO, "Reject download attempt of PublicLink " + publicLink.getId() + ": too many access code attempt");
            sendForbidden();
            return false;
        }

        if (publicLink.checkAccessCode(accessCode)) {
            return true;
        }
        // Incremented whether or not opDownload is set, so a page display without a matching code
        // also counts as an attempt.
        request.getSession().setAttribute(ATTEMPT_ATTR, attempt + 1);
        
        if (opDownload) {
            JcmsUtil.logSecurityIssue(logger, Level.INFO, "Reject download attempt of PublicLink " + publicLink.getId() + ": invalid access code specified");
            setWarningMsg(glp("ui.fo.public-download.bad-access-code"));
        }
        
        return false;
    }

    private boolean checkMaxAttempt() {
        // A missing session attribute counts as 0 attempts.
        attempt = Util.toInt(request.getSession().getAttribute(ATTEMPT_ATTR), 0);
        // Example with the default 10: attempts 0 to 9 may try a code; after the tenth wrong code
        // the stored value is 10 and every later request in the session gets a forbidden response.
        int maxAttempt = channel.getIntegerProperty(MAX_ATTEMPT_PROP, 10);

        return attempt < maxAttempt;
    }

    private boolean processDownload() throws IOException {
        // More than one document always gives a zip, even in frozen mode.
        return publicLink.isZip() ? processDownloadZip() : processDownloadDocument();
    }

    /**
     * Download unique file with its filename
     */
    private boolean processDownloadDocument() throws IOException {
        FileDocument doc = Util.getFirst(publicLink.getDocList());
        // Frozen mode sends the file name captured when the link was created instead of the
        // document's current file; checkWrite forbids frozen links in PDF mode, so no PDF name is
        // asked for here, and only the current-version path records a reader on the document.
        if (publicLink.isFrozenVersion()) {
            downloadFile(Util.getFirst(publicLink.getDocFileList()), doc.getContentType(), getFilename(doc, false));
        } else {
            downloadCurrentDocument(doc);
            trackDocAccess(doc);
        }

        trackDownload();
        return true;
    }

    private void downloadCurrentDocument(FileDocument publicLinkDoc) throws IOException {
        File file = publicLinkDoc.getFile();
        String mimeType = publicLinkDoc.getContentType();
        
        // The associated PDF replaces the original only when it exists on disk; otherwise the
        // original file and its content type are kept.
        if (publicLink.isPDFFileType()) {
            File pdfFile = publicLinkDoc.getAssociatedPDF();
            if (pdfFile != null && pdfFile.exists()) {
                file = pdfFile;
                mimeType = "application/pdf";
            }
        }

        BinaryFileServlet.DownloadTicket ticket = new BinaryFileServlet.DownloadTicket(file, mimeType, getFilename(publicLinkDoc, publicLink.isPDFFileType()));
        ticket.setUsePragmaNoCache(true);
        ticket.sendToDownloadUrl(request, response);
    }

    private void downloadFile(String filename, String mimeType, String name) throws IOException {
        // Stored frozen file names are resolved against the channel's real path before being
        // handed to the download ticket.
        File file = new File(channel.getRealPath(filename));

        BinaryFileServlet.DownloadTicket ticket = new BinaryFileServlet.DownloadTicket(file, mimeType, name);
        ticket.setUsePragmaNoCache(true);
        ticket.sendToDownloadUrl(request, response);
    }

    private boolean processDownloadZip() throws IOException {
        // The access id goes into the temp file prefix so concurrent zips for different links have
        // distinct names.
        File zipFile = File.createTempFile("PublicDownload-" + accessId + "-", ".zip");
        boolean sent = false;
        // zipFilenames is shared by every add call below so entry names stay unique within this
        // archive.
        try (ZipOutputStream zipStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)))) {
            Set<String> zipFilenames = new HashSet<>();
            
            if (publicLink.isFrozenVersion()) {
                for (String filename : publicLink.getDocFileList()) {
                    addFilenameInZip(zipStream, zipFilenames, filename);
                }
            } else {
                for (FileDocument doc : publicLink.getDocList()) {
                    addDocInZip(zipStream, zipFilenames, doc, publicLink.isPDFFileType());
                    trackDocAccess(doc);
                }
            }

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            String filename = Util.buildID(channel.getName()) + "_Files_" + sdf.format(new Date()) + ".zip";

            BinaryFileServlet.DownloadTicket ticket = new BinaryFileServlet.DownloadTicket(zipFile, "application/zip", filename);
            // The servlet removes the temp zip after delivery; the finally block covers the case
            // where sending never happened.
            ticket.setDeleteFileAfterDelivery(true);
            ticket.setUsePragmaNoCache(true);
            ticket.sendToDownloadUrl(request, response);
            sent = true;

            trackDownload();
        } finally {
            // sent stays false when building or sending the zip throws, and then the temp file is
            // deleted here.
            if (!sent) {
                zipFile.delete();
            }
        }

        return true;
    }

    private void addDocInZip(ZipOutputStream zipStream, Set<String> zipFilenames, FileDocument doc, boolean isPDF) {
        File file = doc.getFile();

        if (isPDF) {
            File pdfFile = doc.getAssociatedPDF();
            if (pdfFile != null && pdfFile.exists()) {
                file = pdfFile;
            }
        }

        // A document without a file is left out of the archive.
        if (file != null) {
            String title = getFilename(doc, isPDF);
            String filenameInArchive = buildFilenameInArchive(zipFilenames, file, title);
            addFileInZip(zipStream, zipFilenames, file, filenameInArchive);
        }
    }

    private void addFilenameInZip(ZipOutputStream zipStream, Set<String> zipFilenames, String filename) {
        File file = new File(channel.getRealPath(filename));
        String fileInArchive = buildFilenameInArchive(zipFilenames, file, null);
        addFileInZip(zipStream, zipFilenames, file, fileInArchive);
    }

    private void addFileInZip(ZipOutputStream zipStream, Set<String> zipFilenames, File file, String filenameInArchive) {
        try {
            ZipEntry zipEntry = new ZipEntry(filenameInArchive);
            zipEntry.setTime(file.lastModified());
            zipStream.putNextEntry(zipEntry);
            // Any failure on one file is logged as a warning and the caller's loop goes on with
            // the next file.
            FileUtils.copyFile(file, zipStream);
            zipStream.closeEntry();
        } catch (Exception e) {
            logger.warn("Exception while zipping '" + file + "' : " + e.getMessage(), e);
        }
    }

    private String buildFilenameInArchive(Set<String> zipFilenames, File file, String title) {
        String ext;
        String name;

        // Titles come only from addDocInZip; frozen entries pass null and are named after the
        // stored file.
        if (title != null) {
            ext = IOUtil.getExtension(file);
            // Get the computed title from file name or from document title and escape / \ for zip archive
            title = Util.getString(JcmsUtil.unescapeHtml(title), file.getName()).replaceAll("[\\\\/]", " ");
            int dot = title.lastIndexOf('.');
            // The part after the last dot of the title is dropped and the file's own extension is
            // used, so a title "Budget.xlsx" for a file with extension "xlsx" gives name "Budget".
            name = dot >= 0 ? title.substring(0, dot) : title;
        } else {
            ext = IOUtil.getExtension(file);
            String title2 = file.getName();
            // The extension and its dot are cut from the end of the file name, e.g.
            // "report.final.pdf" with extension "pdf" gives "report.final".
            name = title2.substring(0, title2.length() - (ext.length() + 1));
        }

        // Check if filename is already used in archive
        String filename2 = name + "." + ext;
        int i = 1;

        // Example: if "Budget.xlsx" is taken, the next entry becomes "Budget (1).xlsx", then
        // "Budget (2).xlsx", counting up until a free name is found.
        while (zipFilenames.contains(filename2)) {
            filename2 = name + " (" + i + ")." + ext;
            i++;
        }

        zipFilenames.add(filename2);
        return filename2;
    }

    private void trackDownload() {
        PublicDownload download = new PublicDownload();
        download.setPublicLink(publicLink);
        download.setAuthor(loggedMember);
        // The visitor's IP is stored unless the channel property is explicitly false; the default
        // is true.
        if (channel.getBooleanProperty(IP_TRACKING_PROP, true)) {
            download.setIp(request.getRemoteAddr().toString());
        }
        download.performCreate(null);

        sendAlert();
    }

    private void trackDocAccess(FileDocument doc) throws IOException {
        // Track the reader of the document
        doc.trackReader(loggedMember, 1);
        AnalyticsManager.appendEventData(new EventData("Download", loggedMember, -1, doc));
    }

    private void sendAlert() {
        // The alert goes out only when the link's sendDownloadAlert flag is set.
        if (!publicLink.getSendDownloadAlert()) {
            return;
        }

        new AlertBuilder(Alert.Level.INFO, ALERT_DOMAIN, DOWNLOAD_ALERT_NAME, publicLink) {

            @Override
            protected void addParams(Member m, Map<String, String> params, String markup) {
                // The link name is HTML-encoded once and used both as the plain parameter and
                // inside the HTML description.
                String name = HttpUtil.encodeForHTML(publicLink.getName());
                params.put("name", name);

                // A description is only added for HTML markup; other markups receive just the
                // name.
                if ("html".equals(markup)) {
                    String lang = m.getLanguage();
                    String description;

                    if (publicLink.isZip()) {
                        // For a zip the message reports how many documents the link holds, read
                        // from the current document list.
                        int total = publicLink.getDocList().size();
                        description = JcmsUtil.glp(lang, "alert.msg.public-link.download.description-zip", total, name);
                    } else {
                        FileDocument doc = Util.getFirst(publicLink.getDocList());
                        String docTitle = getDataRepresentation(doc, markup, m);
                        description = JcmsUtil.glp(lang, "alert.msg.public-link.download.description-one", docTitle, name);
                    }

                    params.put("description", description + JcmsUtil.glp(lang, "alert.msg.public-link.download.description-app"));
                }
            }
        }.sendAlert(publicLink.getAuthor());
    }

    /**
     * Builds the download name from the title in the user's language; with getPDF the extension is
     * forced to "pdf" instead of the stored file's extension.
     */
    private String getFilename(FileDocument doc, boolean getPDF) {
        String ext = getPDF ? "pdf" : FileDocument.getExtension(doc.getFilename());
        return doc.getTitle(userLang) + "." + ext;
    }

    // ---------------------------------------------------------------------
    // Template Methods & getters / setters
    // ---------------------------------------------------------------------
    public boolean showAccessCode() {
        // False before processAction has run, because canBeDownloaded starts false.
        return canBeDownloaded && publicLink != null && publicLink.hasAccessCode();
    }
    
    public int getAccessCodeLength() {
        return mgr.getAccessCodeLength();
    }
    
    /**
     * The link is looked up as soon as the id is set; an id that matches no link leaves publicLink
     * null, and validateDownload then sends a forbidden response.
     */
    public void setId(String id) {
        accessId = id;
        publicLink = mgr.getPublicLink(accessId);
    }

    public void setAccessCode(String accessCode) {
        this.accessCode = accessCode;
    }

    public String getId() {
        return accessId;
    }

    public void setOpDownload(String param) {
        // Any value, including an empty one, turns the flag on.
        opDownload = true;
    }

}
