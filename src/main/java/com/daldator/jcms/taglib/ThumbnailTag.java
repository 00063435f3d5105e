/*
 * Renders an HTML img element for a thumbnail of a FileDocument, Data, local file or URL, and can
 * also be called statically to build thumbnail files. The JSP setters resolve whichever source is
 * given into srcFile or url; doStartTag then validates, consults the shared failed-attempt cache,
 * picks the format and destination, and builds the image either now or later through an AJAX call.
 * An AJAX call runs createThumbnailFromSessionAttribute with parameters stored in the HTTP
 * session. Every creation path goes through createThumbnailNow, which records failures by source
 * key so the same broken source is not retried until the configured delay has passed. If no
 * thumbnail can be produced, the tag body is rendered instead.
 */
package com.daldator.jcms.taglib;

import com.daldator.io.IOUtil;
import com.daldator.io.ImageFormat;
import com.daldator.io.ImageUtil;
import com.daldator.jcms.AssociatedFilesManager;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.thumbnail.ThumbnailPolicyManager;
import com.daldator.jcms.uicomponent.DataAttribute;
import com.daldator.util.ObjectLongHashMap;
import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Optional;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

import org.apache.commons.io.filefilter.NameFileFilter;
import org.apache.log4j.Logger;
import org.jabsorb.JSONRPCBridge;

/**
 * This tag creates thumbnails of files and writes an HTML img tag pointing to them. Accepts as input source a
 * FileDocument object, a Data object, a File object, or a string path representing either a URL, a relative path from
 * webapp root directory or an absolute path. The tag also accepts undefined parameters, default parameters will be
 * used instead.
 * If the thumbnail already exists it is only rebuilt when forceUpdate is set.
 * Failed attempts are cached for a delay so that creation is not retried for nothing
 * if the file is faulty or the image too small.
 * <p><br>
 * <div class="inline-block"> <b>Available parameters: </b>
 * <ul>
 * <li><b>fileDoc</b> [FileDocument] : File Document to thumbnail.</li>
 * <br>
 * <li><b>file</b> [java.io.File] : File to thumbnail.</li>
 * <br>
 * <li><b>path</b> [String] : URL or path of the file to thumbnail. It can be a path relative to the webapp root
 * directory, a complete absolute path (file loaded from filesystem), a complete URL or an URL starting with double
 * slashes (defaults to HTTPS).  </li>
 * <br>
 * <li><b>format</b> [String] : Format of generated image:
 * <ul>
 * <li>auto (by default): maintain the format of source file with a default format configurable in jcms.properties
 * (tag.thumbnail.format)</li>
 * <li>or force using an explicit image format</li>
 * </ul>
 * </li>
 * <br>
 * <li><b>width</b> [int] : Maximal width, strictly between 10 and 2000 (default to 80).</li>
 * <br>
 * <li><b>height</b> [int] : Maximal height, strictly between 10 and 2000 (default to 100).</li>
 * <br>
 * <li><b>destination</b> [String] : Path or name of destination file.    </li>
 * <br>
 * <li><b>background</b> [String] : Background color of generated thumbnail.</li>
 * <li><b>square</b> [boolean] : Force thumbnail to be a square.</li>
 * <br>
 * <li><b>forceUpdate</b> [boolean] : (default false) Force to rebuild the image, default behaviour is non-overwriting
 * mode.</li>
 * <br>
 * <li><b>alt</b> [String] : Alternate properties</li>
 * <br>
 * <li><b>css</b> [String] : CSS properties</li>
 * <br>
 * <li><b>htmlAttributes</b> [String] : Any additionnal attribute to be added to HTML tag.</li>
 * <br>
 * <li><b>addChannelBaseUrl</b> [boolean] : Add channel base URL to relative path and AJAX loading image (default false).</li>
 * <br>
 * <li><b>dataAttribute</b> [com.daldator.jcms.uicomponent.DataAttribute] : 'data-attribute=value' to be automatically added to HTML tag.</li>
 * <br>
 * <li><b>useAjaxLoading</b> [boolean] : Use AJAX to generate the thumbnail (default false)</li>
 * <br>
 * <li><b>ajaxLoadingImage</b> [String] : Image to use while the thumbnail is generated in AJAX (default s.gif)</li>
 * <br>
 * </ul>
 * </div>
 * <br>
 * <div class="inline-block">
 * <br><b>Rules : </b>
 * <ul>
 * <li>If <b>fileDoc</b>, <b>file</b>, <b>path</b> URL or <b>data</b> parameter is defined, <b>useAjaxLoading</b>
 * will launch thumbnail creation through AJAX but only if thumbnail does not already exists.</li>
 * </ul>
 * <br>
 * <b>Example:</b><br>
 *
 * &lt;daldator:thumbnail path="${myPictureFilePath}" format="auto" width="80" height="100" forceUpdate="false"
 * alt="" css="" htmlAttributes=""  /&gt;
 * </div>
 * <br>
 */
public class ThumbnailTag extends BodyTagSupport implements JcmsConstants {

    public static final String REVISION = "$Revision: 134361 $";

    /**
     * Exclusive bounds: a width or height of exactly 10 or 2000 is rejected by checkPreConditions,
     * so 11 and 1999 are the extreme accepted values.
     */
    public static final int MAX_THUMB_SIZE = 2000;
    public static final int MIN_THUMB_SIZE = 10;

    /**
     * Used when no format is configured, when a configured format name is unknown, and by
     * buildThumbnail.
     */
    public static final ImageFormat DEFAULT_FORMAT = ImageFormat.JPEG;

    /**
     * Value "auto" means follow the source file's own format; any other value names a format.
     */
    public static final String DEFAULT_FORMAT_PROPERTY = "tag.thumbnail.format";

    public static final String LAZY_LOADING_ENABLED_PROPERTY = "tag.thumbnail.lazy-loading.enabled";

    private static final Logger logger = Logger.getLogger(ThumbnailTag.class);

    /**
     * Maps a source key from getCacheName to the time in milliseconds of its last failed creation;
     * static, so all tag instances and static callers share it, and every access synchronizes on
     * the map itself.
     */
    private static final ObjectLongHashMap failedAttemptCacheMap = new ObjectLongHashMap();

    /**
     * Guards ajaxIdCounter so that concurrent requests get distinct AJAX ids.
     */
    private static Object         ajaxIdCounterLock = new Object();
    private static int            ajaxIdCounter     = 1;

    //
    // Attributes
    //

    private Channel                       channel  = Channel.getChannel();

    /**
     * When both fileDoc and srcFile are set, srcFile is the FileDocument's own file, and fileDoc
     * is kept only for its id and for the policy that takes a FileDocument.
     */
    private FileDocument                  fileDoc;
    private File                          srcFile;
    private URL                           url;
    private boolean                       addChannelBaseUrl;
    private Data                          data;
    private ImageFormat                   format;
    /**
     * True means the format is chosen per source in doStartTag; false with a null format means an
     * unknown name was given, which checkPreConditions rejects.
     */
    private boolean                       formatAuto;
    private int                           maxWidth;
    private int                           maxHeight;
    private File                          destFile;
    private String                        background;
    private boolean                       square;
    private boolean                       forceUpdate;
    private String                        alt;
    private String                        css;
    private String                        htmlAttributes;
    private DataAttribute                 dataAttribute;
    private boolean                       useAjaxLoading    = false;
    private String                        ajaxLoadingImage  = "s.gif";

    //
    // Constructor
    //

    public ThumbnailTag() {
        super();
        // Starts from the same defaults that are restored after every doStartTag.
        clean();
    }

    //
    // Setters
    //

    protected void clean() {
        fileDoc = null;
        srcFile = null;
        url = null;
        maxWidth = 80;
        maxHeight = 100;
        // The default format comes from the channel property, so a site-wide explicit format
        // applies unless the page sets one.
        setFormat(channel != null ? channel.getProperty(DEFAULT_FORMAT_PROPERTY, "auto") : "auto");
        destFile = null;
        background = null;
        square = false;
        forceUpdate = false;
        alt = null;
        css = null;
        htmlAttributes = null;
        dataAttribute = null;
        data = null;
        addChannelBaseUrl = false;
        useAjaxLoading = false;
        ajaxLoadingImage = "s.gif";
    }

    /**
     * A null data is ignored. A FileDocument is handled exactly like the fileDoc attribute. Any
     * other Data is rendered from its image in the current user language, and this.data then holds
     * the FileDocument found for that image name, which supplies data-daldator-data-id.
     */
    public void setData(Data data) {
        // A null Data leaves any source already set unchanged.
        if (data == null) {
            return;
        }

        if (data instanceof FileDocument) {
            setFileDoc((FileDocument) data);
            return;
        }

        // Needs a non-null channel; the image path is then resolved by setPath like a path
        // attribute.
        String img = data.getDataImage(channel.getCurrentUserLang());
        this.data = FileDocument.getFileDocumentFromFilename(img);
        setPath(img);
    }

    public void setFileDoc(FileDocument fileDoc) {
        // Even if fileDoc is null, srcFile and url keep whatever earlier setters put in them.
        this.fileDoc = fileDoc;
        if (this.fileDoc != null) {
            if (this.fileDoc.isRemote()) {
                // A remote document is rendered from its remote thumbnail URL; clearing fileDoc
                // keeps later steps from treating it as a local file.
                setUrl(this.fileDoc.getRemoteThumbnailUrl());
                this.fileDoc = null;
            } else {
                srcFile = this.fileDoc.getFile();
            }
        }
    }

    public void setFile(File srcFile) {
        this.srcFile = srcFile;
    }

    public void setPath(String path) {
        // An empty path is ignored, so the tag falls back to its body unless another source is
        // set.
        if (Util.isEmpty(path)) {
            return;
        }
        if (path.matches(channel.getProperty("tag.thumbnail.URL-regex", "^(?:https?:)?//.*"))) {
            setUrl(path);
        } else {
            // First resolved against the webapp root, e.g. "upload/a.png" becomes that file under
            // the webapp directory.
            srcFile = new File(channel.getRealPath(path));
	        if (!srcFile.exists()) {
	            // Fall back to the path as given
	            srcFile = new File(path);
	        }
        }
    }
    
    public void setUrl(String urlString) {
        // On a malformed URL the warning is logged and url keeps its previous value, which after
        // clean() is null.
        try {
            if (urlString.startsWith("//")) {
	            String protocol = channel.getProperty("tag.thumbnail.URL-relative-protocol", "https:");
	            urlString = protocol + urlString;
	        }
            this.url = new URL(urlString);
        } catch (MalformedURLException e) {
            logger.warn("Invalid URL:" + urlString, e);
        }
    }

    public void setFormat(String format) {
        // An unknown name stores a null format with formatAuto false, which makes
        // checkPreConditions throw.
        if ("auto".equals(format)) {
            this.formatAuto = true;
            this.format = null;
        } else {
            this.formatAuto = false;
            this.format = ImageFormat.getImageFormat(format);
        }
    }

    public void setWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public void setHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public void setDestination(String destination) {
        // Resolved against the webapp root; if the result is a directory, doStartTag replaces it
        // with the default thumbnail location.
        this.destFile = new File(channel.getRealPath(destination));
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public void setSquare(boolean square) {
        this.square = square;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public void setAlt(String alt) {
        this.alt = alt;
    }

    public void setCss(String css) {
        this.css = css;
    }

    public void setHtmlAttributes(String htmlAttributes) {
        this.htmlAttributes = htmlAttributes;
    }

    public void setUseAjaxLoading(boolean useAjaxLoading) {
        this.useAjaxLoading = useAjaxLoading;
    }

    public void setAjaxLoadingImage(String ajaxLoadingImage) {
        this.ajaxLoadingImage = ajaxLoadingImage;
    }
    
    public void setAddChannelBaseUrl(boolean addChannelBaseUrl) {
        this.addChannelBaseUrl = addChannelBaseUrl;
    }

    public void setDataAttribute(DataAttribute dataAttribute) {
        this.dataAttribute = dataAttribute;
    }

    /**
     * @throws IllegalArgumentException in case of invalid configuration
     */
    private void checkPreConditions() {
        // fileDoc does not need its own check because setFileDoc turns it into either srcFile or
        // url.
        if (srcFile != null && url != null) {
            throw new IllegalArgumentException(
                "Too much attributes: you must specify only one of the following attributes: path, file, fileDoc or url.");
        }
        // The check runs after doStartTag has copied maxWidth into maxHeight for square
        // thumbnails, so only the width matters then.
        if (maxWidth <= MIN_THUMB_SIZE || maxWidth >= MAX_THUMB_SIZE || maxHeight <= MIN_THUMB_SIZE || maxHeight >= MAX_THUMB_SIZE) {
            throw new IllegalArgumentException("The maximum width and maximum height attributes of the thumbnail tag cannot be below " + MIN_THUMB_SIZE + " pixel or above " + MAX_THUMB_SIZE + ".");
        }
        if (!formatAuto && format == null) {
            throw new IllegalArgumentException("The specified format is invalid.");
        }
    }

    public int doStartTag() throws JspException {
        try {
            // Honour square argument by generating a square thumbnail
            if (square) {
                // Must precede checkPreConditions and file naming, so that both see the square
                // size; e.g. width 120 gives a 120x120 box.
                maxHeight = maxWidth;
            }
			
            checkPreConditions();

            // With no usable source, EVAL_BODY_BUFFERED lets doAfterBody copy the body into the
            // page as fallback content; clean() still runs in finally.
            if (srcFile == null && url == null) {
                return EVAL_BODY_BUFFERED;
            }

            String cacheName = getCacheName(fileDoc, srcFile, url);
            // Passing forceUpdate clears any cached failure here, so the check that
            // createThumbnailNow makes afterwards is allowed as well.
            if (!canAttemptThumbnailCreation(cacheName, ThumbnailManager.getCacheCheckDelay(), forceUpdate)) {
                return EVAL_BODY_BUFFERED;
            }

            /* Auto mode */
            if (formatAuto || format == null) {
                // Computed here rather than in a setter, because the source is only known once all
                // attributes are set.
                format = getDefaultImageFormat(fileDoc, srcFile, url);
            }

            // The default name depends on format.getExtension(), so it can only be computed after
            // the format is resolved.
            if (destFile == null || destFile.isDirectory()) {
                destFile = getThumbnailFile(fileDoc, srcFile, url, maxWidth, maxHeight, square, format.getExtension());
            }
            // Without a destination no img tag is written and the body is skipped.
            if (destFile == null) {
                return Tag.SKIP_BODY;
            }

            String ajaxId = null;
            // An existing thumbnail is reused as is unless forceUpdate is set.
            if (!destFile.exists() || forceUpdate) {
                boolean thumbnailGenerated = false;
                if (useAjaxLoading) {
                    ajaxId = createThumbnailThroughAJAX();
                    // AJAX creation is counted as a success so that an img with the placeholder is
                    // written; the real result is only known in the browser later.
                    thumbnailGenerated = true;
                } else {
                    thumbnailGenerated = createThumbnailNow(fileDoc, srcFile, url, format, maxWidth, maxHeight, destFile, background, square);
                }

                if (!thumbnailGenerated) {
                    return EVAL_BODY_BUFFERED;
                }
            }

            JspWriter out = pageContext.getOut();
            // Converts the absolute destination back to a path relative to the webapp, which is
            // what the browser requests.
            String destRelDestFile = channel.getRelativePath(destFile);

            out.print("<img src=\"");
            if (addChannelBaseUrl) {
                out.print(Channel.getChannel().getUrl());
            }
            // With AJAX, src shows the placeholder image until client code replaces it using the
            // element id written further down.
            if(ajaxId != null) {
                out.print(ajaxLoadingImage);
            }
            else {
                out.print(destRelDestFile);
            }
            
            // This closes the src value early and adds loading="lazy"; the quote printed next
            // closes that attribute instead.
            if(channel != null && channel.getBooleanProperty(LAZY_LOADING_ENABLED_PROPERTY, false)) {
                out.print("\" ");
                out.print("loading=\"");
                out.print("lazy");
            }
            out.print("\" ");

            out.print("alt=\"");
            // Only alt is HTML-attribute encoded; css, dataAttribute and htmlAttributes are
            // written exactly as given.
            if (Util.notEmpty(alt)) {
                out.print(HttpUtil.encodeForHTMLAttribute(alt));
            }

            out.print("\" ");

            // BEGIN "CSS"
            if (Util.notEmpty(css)) {
                out.print("class=\"");
                out.print(css);
                out.print("\" ");
            }
            // END "CSS"

            if (Util.notEmpty(dataAttribute)) {
                out.print(" ");
                out.println(dataAttribute.toString());
                out.print(" ");
            }
            
            // Data set through setData takes priority; this.data is then the FileDocument found
            // for the Data's image.
            if(data != null) {
                out.print(" data-daldator-data-id='" + data.getId() + "' ");
            }
            else if(fileDoc != null) {
                out.print(" data-daldator-data-id='" + fileDoc.getId() + "' ");
            }

            // BEGIN "HTML ADDITIONNAL ATTRIBUTES"
            if (Util.notEmpty(htmlAttributes)) {
                out.print(htmlAttributes);
            }
            // END "HTML ADDITIONNAL ATTRIBUTES"
            if (ajaxId != null) {
                // The id is the session key from createThumbnailThroughAJAX, which the generated
                // JCMS.Thumbnail.load call uses.
                out.print("id='");
                out.print(ajaxId);
                out.print("'");
            }

            out.print(" />");

        } catch (Exception ex) {
            // Any failure, including a checkPreConditions violation, reaches the page as a
            // JspException carrying the message.
            logger.warn(ex.getMessage(), ex);
            throw new JspException("ThumbnailTag: " + ex.getMessage());
        } finally {
            clean();
        }

        return Tag.SKIP_BODY;
    }

    public int doEndTag() throws JspException {
        return Tag.EVAL_PAGE;
    }

    public int doAfterBody() throws JspException {
        // Only runs when doStartTag returned EVAL_BODY_BUFFERED; the buffered body is copied to
        // the enclosing writer, so the body is output only when no thumbnail was rendered.
        try {
            if (bodyContent != null) {
                bodyContent.writeOut(bodyContent.getEnclosingWriter());
            }
        } catch (IOException e) {
            throw new JspTagException(e.toString());
        }
        return (SKIP_BODY);
    }

    private String createThumbnailThroughAJAX() throws Exception {
        // Registering the class with the session's JSON-RPC bridge exposes its static methods,
        // including createThumbnailFromSessionAttribute, to browser calls under the name
        // "ThumbnailTag".
        JSONRPCBridge bridge = (JSONRPCBridge) pageContext.getSession().getAttribute("JSONRPCBridge");
        if (bridge != null) {
            bridge.registerClass("ThumbnailTag", this.getClass());
        }

        HashMap<String, String> ajaxMap = new HashMap<>();
        // Only one source is stored, chosen in the order fileDoc, srcFile, url;
        // createThumbnailFromSessionAttribute rebuilds the same arguments from these keys.
        if (fileDoc != null) {
            ajaxMap.put("fileDocId", fileDoc.getId());
        } else if (srcFile != null) {
            ajaxMap.put("srcFilePath", srcFile.getAbsolutePath());
        } else if (url != null) {
            ajaxMap.put("urlStr", url.toString());
        }

        // format is already resolved by doStartTag at this point, so it is never null here.
        ajaxMap.put("format", format.toString());

        ajaxMap.put("maxWidth", String.valueOf(maxWidth));
        ajaxMap.put("maxHeight", String.valueOf(maxHeight));
        ajaxMap.put("destFilePath", destFile.getAbsolutePath());
        ajaxMap.put("background", background);
        ajaxMap.put("square", String.valueOf(square));

        String ajaxId = "thumbAjax" + rollAjaxCounter();
        // The parameters stay in the session keyed by the id, so only a request from the same
        // session can find them.
        pageContext.getSession().setAttribute(ajaxId, ajaxMap);

        JcmsJspContext jcmsContext = (JcmsJspContext) channel.getCurrentJcmsContext();
        if (jcmsContext != null) {
            // Queued through the JCMS context; without a current context no load call is added.
            jcmsContext.addJavaScriptCode("JCMS.Thumbnail.load('" + ajaxId + "');");
        }

        return ajaxId;
    }

    /** AJAX keys : fileDocId or srcFilePath or urlStr format maxWidth maxHeight destFilePath background square **/
    public static String createThumbnailFromSessionAttribute(String ajaxId) throws Exception {
        logger.trace(ajaxId);
        Channel channel = Channel.getChannel();
        // Returns null when the id has no map in the current session, as for an id from another
        // session.
        HashMap ajaxMap = (HashMap) channel.getCurrentServletRequest().getSession().getAttribute(ajaxId);
        if (ajaxMap != null) {
            logger.trace(ajaxMap);
            String fileDocId = (String) ajaxMap.get("fileDocId");
            String srcFilePath = (String) ajaxMap.get("srcFilePath");
            String urlStr = (String) ajaxMap.get("urlStr");

            // Only one of the three sources is normally present; the others stay null, which is
            // what createThumbnailNow expects.
            FileDocument fileDoc = fileDocId == null ? null : (FileDocument) channel.getData(fileDocId);
            File srcFile = srcFilePath == null ? null : new File(srcFilePath);
            URL url = urlStr == null ? null : new URL(urlStr);

            ImageFormat format = ImageFormat.getImageFormat((String) ajaxMap.get("format"));

            // A missing size falls back to 0; the values come from a tag that had already passed
            // its size checks.
            int maxWidth = Util.toInt(ajaxMap.get("maxWidth"), 0);
            int maxHeight = Util.toInt(ajaxMap.get("maxHeight"), 0);

            String destFilePath = (String) ajaxMap.get("destFilePath");
            String background = (String) ajaxMap.get("background");

            File destFile = new File(destFilePath);

            // The failed-attempt cache applies here too, so a recently failed source yields null
            // without another try.
            if (createThumbnailNow(fileDoc, srcFile, url, format, maxWidth, maxHeight, destFile, background, Util.toBoolean(ajaxMap.get("square"), false))) {
                return channel.getRelativePath(destFile);
            }
        }

        return null;
    }

    private int rollAjaxCounter() {
        // Values run from 2 to 2147483646: when the counter reaches 2147483646 it resets to 1 and
        // then increments, so the next id is "thumbAjax2" and int overflow never occurs.
        synchronized (ajaxIdCounterLock) {
            if (ajaxIdCounter % 2147483646 == 0) {
                ajaxIdCounter = 1;
            }
            ++ajaxIdCounter;
            return ajaxIdCounter;
        }
    }

    //
    // =================================================================
    // Static helper
    // =================================================================
    //

    /**
     * Tells whether a thumbnail creation may be attempted, i.e. no failed attempt was cached for this key within the
     * given delay, or the update is forced.
     */
    private static boolean canAttemptThumbnailCreation(String cacheName, long cacheCheckDelay, boolean forceUpdate) {
        synchronized (failedAttemptCacheMap) {
            // Example with a 60000 ms delay and a failure at t=1000: at t=50000 the answer is
            // false, at t=62000 the entry is removed and the answer is true.
            long now = System.currentTimeMillis();
            // -1 marks a source with no recorded failure.
            long prevFail = failedAttemptCacheMap.getLong(cacheName, -1);
            if (prevFail != -1) {
                if (forceUpdate || now - prevFail > cacheCheckDelay) {
                    failedAttemptCacheMap.remove(cacheName);
                    return true;
                }
                return false;
            }
            return true;
        }
    }

    public static void invalidateCacheAttemptThumbnail(FileDocument fileDoc, File srcFile, URL url) {
        // Computes the same key as the creation paths, so it must be given the same source
        // arguments to clear that entry.
        String cacheName = getCacheName(fileDoc, srcFile, url);
        synchronized (failedAttemptCacheMap) {
            failedAttemptCacheMap.remove(cacheName);
        }
    }

    private static void cacheFailedAttempt(String cacheName) {
        if (logger.isDebugEnabled()) {
            logger.debug("Could not create thumbnail for \"" + cacheName + "\"");
        }
        synchronized (failedAttemptCacheMap) {
            // Stores the failure time; a later failure for the same key replaces it and restarts
            // the delay.
            failedAttemptCacheMap.put(cacheName, System.currentTimeMillis());
        }
    }

    /**
     * Generate a cache key based on a fileDoc/srcFile/url and its length (so that once it changes, a new key is
     * generated)
     */
    private static String getCacheName(FileDocument fileDoc, File srcFile, URL url) {
        // Because the key includes the length, e.g. "/data/a.jpg_1234", replacing the file with a
        // different size gives a new key and allows a retry at once.
        if (fileDoc != null) {
            if (fileDoc.getFile() != null) {
                return fileDoc.getFile().getPath() + "_" + fileDoc.getFile().length();
            }
            if (Util.notEmpty(fileDoc.getRemoteUri())) {
                // For a remote document the suffix is the length of the URI string, not of the
                // content, so the key only changes when the URI changes.
                return fileDoc.getRemoteUri() + "_" + fileDoc.getRemoteUri().length();
            }
        }

        if (srcFile != null) {
            return srcFile.getPath() + "_" + srcFile.length();
        }

        if (url != null) {
            // URL keys carry no size, so a changed resource at the same URL still waits out the
            // delay.
            return url.toString(); // Can't get file length for an HTTP url :/
        }

        // Reached when no source is given; doStartTag avoids this by returning early when srcFile
        // and url are both null.
        throw new IllegalArgumentException("You must specify only one argument, either fileDoc, srcFile or url");
    }

    //
    // =================================================================
    // Static Helper Methods
    // =================================================================
    //

    public static File buildThumbnail(File srcFile, int maxWidth, int maxHeight, File fallbackFile, String background) {
        // Returns the existing or newly created thumbnail at the default FileDocument location, or
        // fallbackFile when none can be produced or an exception occurs.
        File destFile = null;
        try {
            destFile = FileDocument.getThumbnailFile(srcFile, maxWidth, maxHeight);
            if (destFile != null && !destFile.exists()) {
                // Always produces JPEG and no square cropping, whatever the source format.
                if (!createThumbnailNow(null, srcFile, null, ThumbnailTag.DEFAULT_FORMAT, maxWidth, maxHeight, destFile, background)) {
                    destFile = null;
                }
            }
        } catch (Exception ex) {
            logger.warn(ex.getMessage(), ex);
            destFile = fallbackFile;
        }
        return destFile != null ? destFile : fallbackFile;
    }

    public static String buildThumbnail(String srcPath, int maxWidth, int maxHeight, String fallbackPath) {
        return buildThumbnail(srcPath, maxWidth, maxHeight, fallbackPath, null);
    }

    public static String buildThumbnail(String srcPath, int maxWidth, int maxHeight, String fallbackPath, String background) {
        // Both paths are resolved against the webapp root, and the result is returned relative to
        // it again; an empty resolved fallback becomes null.
        File srcFile = new File(Channel.getChannel().getRealPath(srcPath));
        String realFallbackPath = Channel.getChannel().getRealPath(fallbackPath);
        File fallbackFile = Util.notEmpty(realFallbackPath) ? new File(realFallbackPath) : null;
        File thumbnailFile = buildThumbnail(srcFile, maxWidth, maxHeight, fallbackFile, background);
        return thumbnailFile == null ? null : Channel.getChannel().getRelativePath(thumbnailFile);
    }

    public static File createThumbnail(FileDocument fileDoc, File srcFile, URL url, ImageFormat format, int maxWidth,
        int maxHeight) {
        return createThumbnail(fileDoc, srcFile, url, format, maxWidth, maxHeight, null);
    }

    public static File createThumbnail(FileDocument fileDoc, File srcFile, URL url, ImageFormat format, int maxWidth,
            int maxHeight, String background) {
        return createThumbnail(fileDoc, srcFile, url, format, maxWidth, maxHeight, background, false);
    }

    public static File createThumbnail(FileDocument fileDoc, File srcFile, URL url, ImageFormat format, int maxWidth,
        int maxHeight, String background, boolean square) {

        // Unlike createThumbnailNow, a null format here is resolved from the channel property and
        // the source.
        if (format == null) {
            format = getDefaultImageFormat(fileDoc, srcFile, url);
        }

        String key = getCacheName(fileDoc, srcFile, url);
        // Checked before computing the destination, so a recently failed source returns null
        // without touching the file system.
        if (!canAttemptThumbnailCreation(key, ThumbnailManager.getCacheCheckDelay(), false)) {
            return null;
        }

        File destFile = getThumbnailFile(fileDoc, srcFile, url, maxWidth, maxHeight, square, format.getExtension());
        if (destFile != null) {
            // An existing destination is returned without rebuilding; there is no forced-update
            // option on this path.
            if (!destFile.exists()) {
                if (!createThumbnailNow(fileDoc, srcFile, url, format, maxWidth, maxHeight, destFile, background, square)) {
                    cacheFailedAttempt(key);
                    destFile = null;
                }
            }
        }
        return destFile;
    }

    private static ImageFormat getDefaultImageFormat(FileDocument fileDoc, File srcFile, URL url) {
        Channel channel = Channel.getChannel();
        String propValue = channel.getProperty(DEFAULT_FORMAT_PROPERTY, "auto");

        // In auto mode only srcFile is examined, with JPEG as the default; fileDoc and url are not
        // read.
        if ("auto".equals(propValue)) {
            return ImageUtil.getImageFormat(srcFile, DEFAULT_FORMAT);
        }

        // An unrecognised format name in the property also falls back to JPEG.
        return Optional.ofNullable(ImageFormat.getImageFormat(propValue)).orElse(DEFAULT_FORMAT);
    }

    /**
     * Returns the File associated to the thumbnail. This method takes care to get thumbnail for remote content (cloud)
     * by generating an unique filename into the upload directory. This method does not create the Thumbnail. By
     * default the extension .jpg is used for remote content.
     */
    public static File getThumbnailFile(FileDocument fileDoc, File srcFile, URL url, int maxWidth, int maxHeight) {
        return getThumbnailFile(fileDoc, srcFile, url, maxWidth, maxHeight, false);
    }

    public static File getThumbnailFile(FileDocument fileDoc, File srcFile, URL url, int maxWidth, int maxHeight, boolean square) {
        return getThumbnailFile(fileDoc, srcFile, url, maxWidth, maxHeight, square, null);
    }

    public static File getThumbnailFile(FileDocument fileDoc, File srcFile, URL url, int maxWidth, int maxHeight, boolean square, String format) {

        // A passed format is the extension for the name; the shorter overloads pass null, leaving
        // FileDocument.getThumbnailFile to pick it.
        if (fileDoc != null && fileDoc.getFile() != null) {
            return FileDocument.getThumbnailFile(fileDoc.getFile(), maxWidth, maxHeight, square, format);
        }
        if (srcFile != null) {
            return FileDocument.getThumbnailFile(srcFile, maxWidth, maxHeight, square, format);
        }

        // For remote sources the name is derived from the URL, and the file is stored under the
        // upload path.
        String urlString = null;
        if (url != null) {
            urlString = url.toString();
        } else if (fileDoc != null && fileDoc.isRemote()) {
            urlString = fileDoc.getRemoteUri();
        }

        if (urlString != null) {
            Channel channel = Channel.getChannel();
            String ext = channel.getProperty("tag.thumbnail.thumbshot.file-ext", ".jpg");
            int notation = channel.getIntegerProperty("tag.thumbnail.thumbshot.max-cleaned-url-length", 200);
            // The scheme is stripped and the rest goes through Util.buildID restricted to digits,
            // letters, underscore and dot, then Util.truncate to the configured length (200 by
            // default). With 80x100 and the default extension the path is "thumbnails/th-80x100-"
            // followed by the cleaned URL and ".jpg"; square inserts "-square" after that hyphen,
            // giving a double hyphen.
            String path = "thumbnails/th-" + maxWidth + "x" + maxHeight + "-" + (square ? "-square" : "") + Util.truncate(Util.buildID(Util
                .replaceAll(Util.replaceAll(urlString, "http://", ""), "https://", ""), "0-9a-z_A-Z\\."), notation) + ext;
            File thFile = new File(channel.getUploadPath(path));
            // The parent directory is created here so that the later write can succeed; the
            // thumbnail itself is not created.
            thFile.getParentFile().mkdirs();
            return thFile;
        }
        // Reached when no source is given, or fileDoc is neither local with a file nor remote.
        return null;
    }

    public static boolean createThumbnailNow(FileDocument fileDoc, File srcFile, URL url, ImageFormat format,
        int maxWidth, int maxHeight, File destFile) {
        return createThumbnailNow(fileDoc, srcFile, url, format, maxWidth, maxHeight, destFile, null);
    }

    public static boolean createThumbnailNow(FileDocument fileDoc, File srcFile, URL url, ImageFormat format,
        int maxWidth, int maxHeight, File destFile, String background) {
        return createThumbnailNow(fileDoc, srcFile, url, format, maxWidth, maxHeight, destFile, background, false);
    }

    public static boolean createThumbnailNow(FileDocument fileDoc, File srcFile, URL url, ImageFormat format,
        int maxWidth, int maxHeight, File destFile, String background, boolean square) {

        if (format == null) {
            // Unlike createThumbnail, a null format here is JPEG directly, without consulting the
            // channel property.
            format = ImageFormat.JPEG;
        }

        String cacheName = getCacheName(fileDoc, srcFile, url);
        // A source that failed within the delay is reported as a failure again without a new
        // attempt.
        if (!canAttemptThumbnailCreation(cacheName, ThumbnailManager.getCacheCheckDelay(), false)) {
            return false;
        }

        boolean done = false;
        // Sources are tried in order fileDoc, srcFile, url, and only the first non-null one is
        // used.
        if (fileDoc != null) {
            done = ThumbnailPolicyManager.getInstance().createThumbnail(fileDoc, destFile, format, maxWidth, maxHeight, background, square);
            if (done) {
                AssociatedFilesManager afm = AssociatedFilesManager.getInstance();
                try {
                    // Links the thumbnail to its source file; a failure to link is only logged and
                    // does not undo the success.
                    afm.addFile(fileDoc.getFile(), destFile);
                } catch (IOException e) {
                    logger.warn(e.getMessage(), e);
                }
            }
        } else if (srcFile != null) {
            done = ThumbnailPolicyManager.getInstance().createThumbnail(srcFile, destFile, format, maxWidth, maxHeight, background, square);
            if (done) {
                AssociatedFilesManager afm = AssociatedFilesManager.getInstance();
                try {
                    afm.addFile(srcFile, destFile);
                } catch (IOException e) {
                    logger.warn(e.getMessage(), e);
                }
            }
        } else if (url != null) {
            // URL thumbnails are not registered as associated files, since there is no local
            // source file.
            done = ThumbnailPolicyManager.getInstance().createThumbnail(url, destFile, format, maxWidth, maxHeight, background, square);
        }

        if (!done) {
            // Every failed creation path records the time under the source key, which blocks
            // retries until the delay passes or the update is forced.
            cacheFailedAttempt(cacheName);
        }
        return done;
    }

    //
    // =================================================================
    // Thumbnail from JDK
    // =================================================================
    //

    public static boolean createImageThumbnail(File src, File dest, ImageFormat destFormat, int maxWidth, int maxHeight) {
        return createImageThumbnail(src, dest, destFormat, maxWidth, maxHeight, null);
    }

    public static boolean createImageThumbnail(File src, File dest, ImageFormat destFormat, int maxWidth, int maxHeight, String background) {
        return createImageThumbnail(src, dest, destFormat, maxWidth, maxHeight, background, false);
    }

    /**
     * Creates an image thumbnail through {@link ThumbnailManager#createThumbnail(ThumbnailManager.ThumbnailOptions)}
     */
    public static boolean createImageThumbnail(File src, File dest, ImageFormat destFormat, int maxWidth, int maxHeight, String background, boolean square) {
        // All options are copied one to one; the outcome is whatever
        // ThumbnailManager.createThumbnail returns.
        ThumbnailManager.ThumbnailOptions options = new ThumbnailManager.ThumbnailOptions();
        options.sourceFile = src;
        options.destinationFile = dest;
        options.destinationFormat = destFormat;
        options.maxWidth = maxWidth;
        options.maxHeight = maxHeight;
        options.background = background;
        options.square = square;
        return ThumbnailManager.createThumbnail(options);
    }

    //
    // =================================================================
    // Thumbnail from OpenOffice
    // =================================================================
    //
    public static boolean createOpenOfficeThumbnail(File srcFile, File dstFile, ImageFormat destFormat, int maxWidth, int maxHeight, String background, boolean square) {
        // Uses the image a document stores at the given entry path inside its zip package.
        return createZipExtractedThumbnail(srcFile, dstFile, destFormat, maxWidth, maxHeight, "Thumbnails/thumbnail.png", background, square);
    }

    public static boolean createOpenXmlThumbnail(File srcFile, File dstFile, ImageFormat destFormat, int maxWidth, int maxHeight, String background, boolean square) {
        return createZipExtractedThumbnail(srcFile, dstFile, destFormat, maxWidth, maxHeight, "docProps/thumbnail.jpeg", background, square);
    }

    private static boolean createZipExtractedThumbnail(File srcFile, File dstFile, ImageFormat destFormat, int maxWidth, int maxHeight, String extractedFileName, String background, boolean square) {
        File tmpFolder = null;
        try {
            // The zip filter works on simple names, e.g. "docProps/thumbnail.jpeg" gives
            // "thumbnail.jpeg", while the lookup below uses the full entry path inside the
            // temporary folder.
            int slashIdx = extractedFileName.lastIndexOf("/");
            String simpleName = slashIdx < 0 ? extractedFileName : extractedFileName.substring(slashIdx + 1);
            tmpFolder = IOUtil.createTempDir();

            IOUtil.unzip(srcFile, tmpFolder, new NameFileFilter(simpleName));
        } catch (Exception e) {
            logger.error("An exception occured while extracting thumbnail: ", e);
            // The temporary folder is deleted on both the failure path and, by the finally below,
            // after a successful extraction.
            if (tmpFolder != null) {
                IOUtil.deepDelete(tmpFolder);
            }
            return false;
        }

        try {
            File extractedFile = new File(tmpFolder, extractedFileName);
            // A document without that entry yields false here, logged only at debug level.
            if (!extractedFile.exists()) {
                logger.debug("No thumbnail for file " + srcFile);
                return false;
            }

            return createImageThumbnail(extractedFile, dstFile, destFormat, maxWidth, maxHeight, background, square);
        } finally {
            IOUtil.deepDelete(tmpFolder);
        }
    }

}
