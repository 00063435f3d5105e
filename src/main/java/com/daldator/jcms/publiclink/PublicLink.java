/*
 * Persistent record of a shareable link to one or more file documents, with a name, expiry date,
 * download limit, access id, optional access code, a file-type mode (original or PDF) and a
 * version mode (current or frozen). The documents are held as an id list through a DataListHelper,
 * which rebuilds docList from the ids. For frozen links, performBeforeWrite copies each document's
 * file name and version string into two parallel lists at creation, and downloads then serve those
 * stored files. checkWrite validates a link before it is saved; deleting a link also deletes its
 * PublicDownload records, and reading is limited to link managers and the author.
 */
package com.daldator.jcms.publiclink;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.RightInfo;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.db.DataListHelper;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.util.DateUtil;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.hibernate.Hibernate;

public class PublicLink extends Data implements DBData {
    
    private static final String DOCS_PROP                = "ui.fo.public-link.lbl.docs";
    public static final String DOC_LIST_FIELD            = "docListId";
    public static final String CONCEALED_ACCESSID_FIELD  = "concealedAccessId";
    public static final String EXPIRY_DATE_FIELD         = "expiryDate";

    public static final int ORIGINAL_FILE_TYPE           = 0;
    public static final int PDF_FILE_TYPE                = 1;

    public static final int CURRENT_VERSION              = 0;
    public static final int FROZEN_VERSION               = 1;

    public static final String ACL_CAN_CREATE            = "feature/public-link/create";
    public static final String ACL_CAN_MANAGE            = "feature/public-link/manage";

    static final String MAX_DOCUMENT_PROP                = "channel.public-link.max-document";
    static final String TOO_MANY_DOCS_PROP               = "ui.fo.public-link.msg.too-many-docs";
    static final String FORBIDDEN_DOCS_PROP              = "ui.fo.public-link.msg.forbidden-docs";
    static final String EXPIRY_DATE_PROP                 = "ui.fo.public-link.lbl.expiry-date";
    static final String NAME_PROP                        = "ui.fo.public-link.lbl.name";
    static final String FROZEN_VS_PDF_PROP               = "ui.fo.public-link.msg.frozen-vs-pdf";
    static final String BAD_MAX_DOWNLOAD_PROP            = "ui.fo.public-link.msg.bad-max-download";
    static final String EMPTY_FIELD_PROP                 = "msg.edit.empty-field";

    // DB persist
    private String             name;
    private Date               expiryDate;
    /**
     * Access id and access code are persisted only in concealed form; the plain getters and
     * setters convert through Util.reveal and Util.conceal.
     */
    private String             concealedAccessId;
    private String             concealedAccessCode;
    private int                fileType                  = ORIGINAL_FILE_TYPE;
    private int                version                   = CURRENT_VERSION;
    /**
     * Default limit on recorded downloads; checkWrite rejects values below 1.
     */
    private int                maxDownload               = 10;
    private boolean            sendDownloadAlert         = true;

    // Current version file
    protected transient List<FileDocument> docList                               = new ArrayList<>();
    private transient DataListHelper<FileDocument> docListHelper                 = DataListHelper.build(this, FileDocument.class, this::setDocList);

    // Frozen version file
    protected List<String> docFileList                                           = new ArrayList<>();
    protected List<String> docVersionList                                        = new ArrayList<>();


    // ---------------------------------------------------------------------
    // CONSTRUCTOR
    // ---------------------------------------------------------------------

    public PublicLink() {
        // Every new link gets a freshly generated access id.
        setAccessId(PublicLinkManager.getInstance().generateAccessId());
    }

    /**
     * Copies settings and document lists but not the access code, so the copy has no code until
     * setAccessCode is called.
     */
    public PublicLink(PublicLink publicLink) {
        super(publicLink);
        name = publicLink.name;
        expiryDate = publicLink.expiryDate;
        fileType = publicLink.fileType;
        version = publicLink.version;
        maxDownload = publicLink.maxDownload;
        sendDownloadAlert = publicLink.sendDownloadAlert;
        docListHelper = publicLink.docListHelper.copy(this::setDocList);
        docFileList = new ArrayList<>(publicLink.docFileList);
        docVersionList = new ArrayList<>(publicLink.docVersionList);

        // generate a new concealedAccessId
        setAccessId(PublicLinkManager.getInstance().generateAccessId());
    }

    // ---------------------------------------------------------------------
    // Template methods
    // ---------------------------------------------------------------------
    public boolean hasAccessCode() {
        return Util.notEmpty(concealedAccessCode);
    }

    public String getAccessUrl() {
        return PublicLinkManager.getInstance().buildAccessUrl(getAccessId());
    }

    public int getDownloadCount() {
        // Counted from the database on each call, so the handler's limit check sees downloads made
        // by other requests.
        return HibernateUtil.queryCount(PublicDownload.class, "publicLinkId", getId());
    }

    public List<PublicDownload> getDownloadList() {
        return HibernateUtil.query(PublicDownload.class, "publicLinkId", getId());
    }
    
    public String getExpiryDateAsString(Locale locale) {
        return DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL)
                .withLocale(locale)
                .format(expiryDate.toInstant().atZone(ZoneId.systemDefault()));
    }

    public boolean checkAccessCode(String accessCode) {
        String expectedCode = getAccessCode();
        // A null code on either side is treated as a mismatch rather than a match.
        if (accessCode == null || expectedCode == null) {
            return false;
        }

        // MessageDigest.isEqual compares the UTF-8 bytes in a time that does not depend on where
        // the first differing byte is.
        return MessageDigest.isEqual(accessCode.getBytes(StandardCharsets.UTF_8), expectedCode.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------------
    // Life Cycle Methods
    // ---------------------------------------------------------------------
    @Override
    public void initializeDBDataCollections() {
        super.initializeDBDataCollections();
        if (docListHelper != null) {
            docListHelper.initializeHibernateCollection();
        }
        // Loads the persisted string collections so they can be read after the Hibernate session
        // is gone.
        Hibernate.initialize(docFileList);
        Hibernate.initialize(docVersionList);
    }

    @Override
    public ControllerStatus checkWrite(int mode, Member loggedMember, boolean checkIntegrity, Map env) {
        // Always valid when deleting
        if (2 == mode) {
            return ControllerStatus.OK;
        }

        String lang = loggedMember.getLanguage();
        
        // Checks run in a fixed order and the first failure is returned, so a link with several
        // problems reports only the first one.
        if (Util.isEmpty(getDocList())) {
            ControllerStatus cs = new ControllerStatus();
            cs.setProp(EMPTY_FIELD_PROP, JcmsUtil.glp(lang, DOCS_PROP));
            return cs;
        }
        
        for (FileDocument doc : getDocList()) {
            // Null entries are skipped here; only readable documents may be shared by the member
            // saving the link.
            if (doc != null && !doc.canBeReadBy(loggedMember)){
                ControllerStatus cs = new ControllerStatus();
                cs.setProp(FORBIDDEN_DOCS_PROP, JcmsUtil.glp(lang, DOCS_PROP));
                return cs;
            }
        }

        int maxDocument = channel.getIntegerProperty(MAX_DOCUMENT_PROP, 50);
        // Example with the default 50: 50 documents pass, 51 are rejected with the limit in the
        // message.
        if (Util.getSize(docList) > maxDocument) {
            ControllerStatus cs = new ControllerStatus();
            cs.setProp(TOO_MANY_DOCS_PROP, maxDocument);
            return cs;
        }
        
        if (Util.isEmpty(name)) {
            ControllerStatus cs = new ControllerStatus();
            cs.setProp(EMPTY_FIELD_PROP, JcmsUtil.glp(lang, NAME_PROP));
            return cs;
        }
        
        if (expiryDate == null) {
            ControllerStatus cs = new ControllerStatus();
            cs.setProp(EMPTY_FIELD_PROP, JcmsUtil.glp(lang, EXPIRY_DATE_PROP));
            return cs;
        }
        
        if (maxDownload < 1) {
            ControllerStatus cs = new ControllerStatus();
            cs.setProp(BAD_MAX_DOWNLOAD_PROP);
            return cs;
        }
        
        // A frozen link serves stored original files, so it cannot be combined with the PDF mode.
        if (FROZEN_VERSION == version && PDF_FILE_TYPE == fileType) {
            ControllerStatus cs = new ControllerStatus();
            cs.setProp(FROZEN_VS_PDF_PROP);
            return cs;
        }
        
        return ControllerStatus.OK;
    }

    @Override
    protected void performBeforeWrite(int mode, Member loggedMember, Map env) {
        super.performBeforeWrite(mode, loggedMember, env);

        // The snapshot is taken only on creation; later updates keep the file names and versions
        // captured then, even if the document list changes.
        if (mode == OP_CREATE && isFrozenVersion()) {
            docFileList.clear();
            docVersionList.clear();
            for (FileDocument d : docList) {
                docFileList.add(d.getFilename());
                docVersionList.add(d.getVersionString());
            }
        }
    }

    @Override
    protected void performAfterWrite(int mode, Member loggedMember, Map env) {
        super.performAfterWrite(mode, loggedMember, env);

        // Only deletion has follow-up work: the link's download records are deleted with it.
        if (mode != OP_DELETE) {
            return;
        }
        
        deleteAllDownloads(loggedMember);
    }

    private void deleteAllDownloads(Member loggedMember) {
        for (PublicDownload download : getDownloadList()) {
            download.performDelete(loggedMember);
        }
    }

    // ---------------------------------------------------------------------
    // Getters / Setters
    // ---------------------------------------------------------------------
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getConcealedAccessId() {
        return concealedAccessId;
    }

    public void setConcealedAccessId(String concealedAccessId) {
        this.concealedAccessId = concealedAccessId;
    }

    public String getAccessId() {
        return Util.reveal(concealedAccessId);
    }

    public void setAccessId(String accessId) {
        concealedAccessId =  Util.conceal(accessId);
    }

    public String getConcealedAccessCode() {
        return concealedAccessCode;
    }

    public void setConcealedAccessCode(String concealedAccessCode) {
        this.concealedAccessCode = concealedAccessCode;
    }

    public String getAccessCode() {
        return Util.reveal(concealedAccessCode);
    }

    public void setAccessCode(String accessCode) {
        concealedAccessCode =  Util.conceal(accessCode);
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getMaxDownload() {
        return maxDownload;
    }

    public void setMaxDownload(int maxDownload) {
        this.maxDownload = maxDownload;
    }

    public boolean getSendDownloadAlert() {
        return sendDownloadAlert;
    }

    public void setSendDownloadAlert(Boolean sendDownloadAlert) {
        // A null value means true, matching the field's default.
        this.sendDownloadAlert = sendDownloadAlert == null ? true : sendDownloadAlert;
    }

    public List<String> getDocFileList() {
        return docFileList;
    }

    public void setDocFileList(List<String> docFileList) {
        this.docFileList = docFileList;
    }

    public List<String> getDocVersionList() {
        return docVersionList;
    }

    public void setDocVersionList(List<String> docVersionList) {
        this.docVersionList = docVersionList;
    }

    public List<FileDocument> getDocList() {
        return getDocList(false);
    }

    public List<FileDocument> getDocList(boolean rawData) {
        if (isDBData()) {
            docListHelper.refreshDataCollectionIfNeeded();
        }
        // The list is wrapped read-only unless rawData is asked for; a null list is returned as
        // null in both cases.
        return docList == null || rawData ? docList : Collections.unmodifiableList(docList);
    }

    public void setDocList(List<FileDocument> docList) {
        this.docList = docList;
        // The id list is updated only when isDBData() is true.
        if (isDBData()) {
            docListHelper.updateIdList(docList);
        }
    }

    @JsonIgnore
    public List<String> getDocListId() {
        return docListHelper.getIdList();
    }

    /**
     * Hibernate setter for the DB persistent field docListId.
     *
     * @param docList
     *            List
     */
    public void setDocListId(final List<String> docList) {
        docListHelper.setIdList(docList);
    }

    public boolean isCurrentVersion() {
        return CURRENT_VERSION == version;
    }

    public boolean isFrozenVersion() {
        return FROZEN_VERSION == version;
    }

    public boolean isOriginalFileType() {
        return ORIGINAL_FILE_TYPE == fileType;
    }

    public boolean isPDFFileType() {
        return PDF_FILE_TYPE == fileType;
    }
    
    /* Return true if PublicLink url has to be downloaded as zip */
    public boolean isZip() {
        // Zero or one document means a single-file download; only two or more give an archive.
        return Util.getSize(getDocList()) > 1;
    }
    
    public String getMailSubject(String lang) {
        // The '+' produced by the encoding is replaced by "%20" so a mail client shows spaces in
        // the subject instead of plus signs.
        return ServletUtil.encodeURL(JcmsUtil.glp(lang, "ui.fo.public-link.mail-subject")).replace("+", "%20");
    }

    public String getMailBody(String lang, Locale locale) {
        if (getDocList() == null) {
            return null;
        }

        return ServletUtil.encodeURL(JcmsUtil.glp(lang, "ui.fo.public-link.mail-body", getExpiryDateAsString(locale), getAccessUrl())).replace("+", "%20");
    }

    public String getLinkName(String lang) {
        // A single document uses its own download name; any other count uses the zip naming of
        // PublicDownloadHandler, built from the current time at each call.
        if (Util.getSize(getDocList()) == 1) {
            return Util.getFirst(docList).getDownloadName(lang);
        }
        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        return Util.buildID(channel.getName()) +
                "_Files_" +
                sdf.format(new Date()) +
                ".zip";
    }    

    public String getRemainingDuration(Locale locale) {
        if (expiryDate == null) {
            return "";
        }
        
        // Get difference between now and expiryDate rounded to the day.
        long diff = expiryDate.getTime() - System.currentTimeMillis();
        if (diff < 0) {
            return "";
        }
        // Integer division truncates to whole days, e.g. 2.5 days (216,000,000 ms) becomes
        // 172,800,000 ms, and less than a day becomes 0.
        diff = diff / (1000 * 60 * 60 * 24) * 1000 * 60 * 60 * 24;
        
        return DateUtil.formatDuration(diff, locale);
    }
    
    @Override
    public boolean canBeReadBy(Member loggedMember, boolean memberCheck, RightInfo rightInfo) {
        PublicLinkManager mgr = PublicLinkManager.getInstance();
        
        // Link managers may read every link; everyone else may read only the links they authored,
        // and the other two arguments do not affect the result.
        if (mgr.canManagePublicLink(loggedMember)) {
            return true;
        }

        return JcmsUtil.isSameId(loggedMember, getAuthor());
    }
}
