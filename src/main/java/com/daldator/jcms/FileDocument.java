package com.daldator.jcms;

import com.daldator.io.AndFileFilter;
import com.daldator.io.IOUtil;
import com.daldator.io.ImageFormat;
import com.daldator.io.VideoUtil;
import com.daldator.jcms.dataicon.DataIconPolicyManager;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.handler.JcmsUploadFormHandler;
import com.daldator.jcms.mashup.ExportUtil;
import com.daldator.jcms.mashup.ImportOptions;
import com.daldator.jcms.mashup.ImportUtil;
import com.daldator.jcms.media.MediaTracksHandler;
import com.daldator.jcms.policy.RemoteDocumentPolicyManager;
import com.daldator.jcms.publiclink.PublicLinkManager;
import com.daldator.jcms.quota.QuotaManager;
import com.daldator.jcms.search.LucenePublicationSearchEngine;
import com.daldator.jcms.taglib.ThumbnailTag;
import com.daldator.jcms.thumbnail.ThumbnailPolicyManager;
import com.daldator.jcms.upload.DocUploadInfo;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcms.wysiwyg.JHTMLUtils;
import com.daldator.util.ActionListener;
import com.daldator.util.AudioUtil;
import com.daldator.util.DateUtil;
import com.daldator.util.ReverseComparator;
import com.daldator.util.Util;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;
import org.apache.lucene.document.Document;
import org.jdom.Element;

/**
 * The <code>FileDocument</code> class enables content holding of any document
 * types upload on a hard disk.
 *
 * @see com.daldator.jcms.DBFileDocument
 */
public class FileDocument extends Content {

  public static final String  REVISION                        = "$Revision: 135595 $";
  
  private static final Logger logger                          = Logger.getLogger(FileDocument.class);

  /**
   * Documents with this pstatus are the ones HiddenSelector selects.
   */
  public static final int     HIDDEN_PSTATUS                  = -100;

  /**
   * Prefix for thumbnail files
   */
  public static final String  THUMBNAIL_PREFIX                = "th-";

  /**
   * Regexp for thumbnail files
   */
  public static final String  THUMBNAIL_REGEXP                = THUMBNAIL_PREFIX + "\\d+x\\d+(-square)?-(.*)\\.(gif|jpg|png)";

  /**
   * Mime Type prefix for Open XML presentation documents
   */
  public static final String  OPENXML_PRESENTATION_MIMETYPE   = "application/vnd.openxmlformats-officedocument.presentationml.";

  /**
   * Mime Type prefix for Open Office documents
   */
  public static final String  OPENOFFICE_MIMETYPE             = "application/vnd.oasis.opendocument.";


  public static final String DEFAULT_DETAIL_VIEW_PROP = "file-document.default-detail-view";

  /******************************************************************************
   * CONSTANTS
   ******************************************************************************/
  /** Context map: Do not check file's referrers */
  public static final String  CTXT_CHECK_FILE_REFERRER        = "check-file-referrer";

  /** Context map: FileDocument is merged to another */
  public static final String  CTXT_FILE_MERGE                 = "file-merge";

  /** Context map: file won't be deleted during delete operation */
  public static final String  DO_NOT_REMOVE_FILE              = "do-not-remove-file";

  public static final String  REMOVE_FILE_PROP                = "file-document.remove-file";

  public static final String  REMOVE_ALL_FILES_ON_DELETE_PROP = "file-document.remove-all-files-on-delete";

  /******************************************************************************
   * STATIC
   ******************************************************************************/
  public static final boolean isDefaultDetailView = channel == null ? false
      : channel.getBooleanProperty(DEFAULT_DETAIL_VIEW_PROP, false);

  public static Class<? extends FileDocument> defaultUploadClass;

  /******************************************************************************
   * FIELDS
   ******************************************************************************/
  protected String            description;

  protected HashMap<String, String> descriptionML;

  protected String            filename;

  protected String            originalFilename;

  protected String            remoteUri;

  protected String            contentType;

  protected Date              uploadDate;

  protected Date              pdfUploadDate;

  /******************************************************************************
   * "GETTERS" TRANSIENT DATAS
   ******************************************************************************/
  /**
   * The "File" delegate that handles advanced features like exist() ,
   * lastModified(), ...
   * 
   * The delegate is instanciated when it is not in init mode.
   */
  transient File              file;

  /**
   * The icon generated using this content type
   */
  transient String            icon;

  /** All meta datas are initialized */
  transient boolean           isMetaDataInit   = false;

  transient Map<String,String>  metaDataMap;

  /**
   * Cache for {@link #getGenericContentType()} method
   */
  transient String            genericContentType;

  // Cache for various isXXX functions

  transient boolean           isWebImage         = false;

  transient boolean           isWebImageComputed = false;

  transient boolean           isImage            = false;

  transient boolean           isImageComputed    = false;

  transient boolean           isAudio            = false;

  transient boolean           isAudioComputed    = false;

  transient boolean           isVideo            = false;

  transient boolean           isVideoComputed    = false;

  transient boolean           isText             = false;

  transient boolean           isTextComputed     = false;

  transient boolean           isFlash            = false;

  transient boolean           isFlashComputed    = false;

  transient long              width              = -1;

  transient long              height             = -1;

  transient String            dimensions         = null;

  transient long              duration           = -1;

  private static final String TRACKS_MAP_EXTRA_INFO_KEY = "tracksMaps";


  /******************************************************************************
   * STATIC DATAS
   ******************************************************************************/

  /**
   * Set of all generic content types (always in <code>String</code> form)
   */
  static Set<String> genericContentTypeSet;

  /**
   * Default content-type to use when none could be determined
   */
  static String               defaultContentType;

  /**
   * Regular expression to test if a string is a valid content-type
   */
  private static final String DEFAULT_CONTENT_TYPE_REGEX = "\\w+/(\\w+[+-\\.]?)+";

  private static Pattern      contentTypePattern;

  /**
   * Group 1 is the base, lazy so that the optional suffixes can match. Group 2 is the date suffix
   * added by getNewDocumentFileName; the seconds field allows one or two digits because that date
   * format writes seconds without padding. Group 3 is the dotted extension.
   */
  private static final Pattern truncateFilenamePattern    = Pattern
                                                              .compile("^(.*?)(_\\d\\d\\d\\d-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d?_\\d+)?(?:_\\d+)?(\\.[a-zA-Z0-9]{2,4})$");
  /**
   * Indicates if channel property 'channel.check-file-exists' has been checked
   */
  static boolean              checkFileDocumentExistsComputed = false;

  /**
   * Indicates whether to check if related file physically exists when saving the FileDocument
   * 
   * <p>
   * The check is done using 'channel.check-file-exists' property. Default is true.
   * </p>
   */
  private static boolean      checkFileDocumentExists         = false;

  /******************************************************************************
   * CONSTRUCTORS
   ******************************************************************************/
  public FileDocument() {
  }

  public FileDocument(Publication p) {
    super(p);
  }

  public FileDocument(FileDocument fd) {
    super(fd);
    description = fd.description;
    // The multilingual map is shared by reference with the source instance, not copied.
    // setDescription(String, String) copies it before writing, so edits made here do not reach the
    // source's map.
    descriptionML = fd.descriptionML;
    filename = fd.filename;
    originalFilename = fd.originalFilename;
    remoteUri = fd.remoteUri;
    contentType = fd.contentType;
  }

  /**
   * Return a new FileDocument Instance from a filename. The existence of the
   * file is checked only if channel property channel.check-file-exists is
   * enabled.
   * 
   * <p>
   * The title of the newly instantiated document will be set with the qualified
   * name of the file.
   * </p>
   * 
   * @param filename The filename to set
   * 
   * @see DBFileDocument
   * @see FileDocument#getQualifiedName(String)
   * 
   * @return A newly instantiated, initialized FileDocument
   */
  public static FileDocument getInstance(String filename) {
    return getInstance(filename, null, null, (Category[]) null);
  }

  /**
   * Return a new FileDocument Instance from a filename. The existence of the
   * file is checked only if channel property channel.check-file-exists is
   * enabled.
   * 
   * @param filename The filename to set
   * @param member The member initiating the action
   * @param workspace workspace to publish in
   * 
   * @see DBFileDocument
   * @see FileDocument#getQualifiedName(String)
   * 
   * @return A newly instantiated, initialized FileDocument
   */
  public static FileDocument getInstance(String filename, Member member, Workspace workspace) {
    return getInstance(filename, null, null, (Category[]) null, member, workspace);
  }

  /**
   * Create a new FileDocument Instance from a filename, a title, a description
   * and optionally categories list. The existence of the file is checked only
   * if channel property channel.check-file-exists is enabled.
   * 
   * <p>
   * If no title was given, the FileDocument#getQualifiedName(String) method is
   * used to set the default title.
   * </p>
   * 
   * @param filename The filename to set
   * @param title The title of the new instance of FileDocument
   * @param description The description of the new instance of FileDocument
   * @param categories Categories to set
   * 
   * @see DBFileDocument
   * @see FileDocument#getQualifiedName(String)
   * 
   * @return A newly instantiated, initialized FileDocument
   */
  public static FileDocument getInstance(String filename, String title, String description,
      Category[] categories) {
    return getInstance(filename, title, description, categories, null, null);
  }

  /**
   * Create a new FileDocument Instance from a filename, a title, a description
   * and optionally categories list. The existence of the file is checked only
   * if channel property channel.check-file-exists is enabled.
   * 
   * <p>
   * If no title was given, the FileDocument#getQualifiedName(String) method is
   * used to set the default title.
   * </p>
   * 
   * @param filename The filename to set
   * @param title The title of the new instance of FileDocument
   * @param description The description of the new instance of FileDocument
   * @param categories Categories to set
   * @param member The member initiating the action
   * @param workspace workspace to publish in
   * 
   * @see DBFileDocument
   * @see FileDocument#getQualifiedName(String)
   * 
   * @return A newly instantiated, initialized FileDocument
   */
  public static FileDocument getInstance(String filename, String title, String description,
      Category[] categories, Member member, Workspace workspace) {
    return getInstance(FileDocument.class, filename, title, description, categories, member,
        workspace);
  }

  public static FileDocument getInstance(Class<? extends FileDocument> fileDocumentClass,
      String filename, String title, String description, Category[] categories, Member member,
      Workspace workspace) {
    // Returns null when the class is null, or when existence checking is on and the file is
    // missing.
    File file = new File(channel.getRealPath(filename));
    if (fileDocumentClass == null) {
      return null;
    } else if (FileDocument.checkFileDocumentExists() && !file.exists()) {
      return null;
    }

    // Only the extension decides the content type here; no declared type is passed in.
    String contentType = getRealContentType(null, IOUtil.getExtension(filename).toLowerCase());

    int lastSlash = filename.lastIndexOf("/");
    if (lastSlash == -1) {
      lastSlash = 0;
    }

    String newTitle = Util.notEmpty(title) ? title : getQualifiedName(filename);

    try {
      // The class needs a public no-arg constructor. Any failure is logged and null is returned.
      FileDocument fd = fileDocumentClass.getDeclaredConstructor().newInstance();
      fd.init(member, workspace);

      fd.setTitle(newTitle);
      fd.setFilename(filename);
      fd.setOriginalFilename(filename);
      fd.setContentType(contentType);
      fd.setDescription(description);
      if (categories != null) {
        fd.setCategories(categories);
      }

      return fd;
    } catch (Exception e) {
      logger.warn("getInstance(): An exception occured while instanciating class '" + fileDocumentClass
          + "'", e);
    }

    return null;
  }

  public static Class<? extends FileDocument> getUploadClass(String contentType) {
    if (Util.notEmpty(contentType)) {
      // Lookup goes from most to least specific. Example: for "image/png",
      // "file-document.upload.class.image/png" is tried, then "file-document.upload.class.image",
      // then the default class.
      String uploadClassName = channel.getProperty(
          "file-document.upload.class." + contentType, null);
      if (uploadClassName != null) {
        try {
          return channel.getClass(uploadClassName);
        } catch (ClassNotFoundException e) {
          logger.warn("Cannot resolve class " + uploadClassName);// NOSONAR
        }
      }
      String mainContentType = Util.getFirst(contentType.split("/"));
      if (mainContentType != null) {
        uploadClassName = channel.getProperty(
            "file-document.upload.class." + mainContentType, null);
        if (uploadClassName != null) {
          try {
            return channel.getClass(uploadClassName);
          } catch (ClassNotFoundException e) {
            logger.warn("Cannot resolve class" + uploadClassName);// NOSONAR
          }
        }
      }
    }

    return getDefaultUploadClass();
  }

  public static Class<? extends FileDocument> getDefaultUploadClass() {
    // The resolved default class is cached in a static field. A failed lookup is not cached, so it
    // is retried on the next call.
    if (defaultUploadClass == null) {
      String uploadClassName = channel.getProperty("file-document.upload.class.default",
          null);
      try {
        defaultUploadClass = channel.getClass(uploadClassName);
      } catch (ClassNotFoundException e) {
        logger.warn("Cannot load defaultUploadClass '" + uploadClassName + "'", e);// NOSONAR
      }
    }
    return defaultUploadClass;
  }

  /**
   * Return the first (most priority) FileDocument class authorized by the given member in the given workspace
   *  
   * @param member The member to check
   * @param workspace The workspace where the member should have rights
   * @return The first (most priority) FileDocument class authorized, null if not any
   */
  public static Class<? extends FileDocument> getFirstDocumentClassAuthorized(Member member, Workspace workspace) {
    return getFirstDocumentClassAuthorized(member, workspace, null);
  }

  /**
   * Return the first (most priority) FileDocument class authorized by the given member in the given workspace
   *  
   * @param member The member to check
   * @param workspace The workspace where the member should have rights
   * @return The first (most priority) FileDocument class authorized, null if not any
   */
  public static Class<? extends FileDocument> getFirstDocumentClassAuthorized(Member member, Workspace workspace, String contentType) {
    return getFirstDocumentClassAuthorized(member, workspace, contentType, null);
  }

  /**
   * Return the first (most priority) FileDocument class authorized by the given member in the given workspace
   *  
   * @param member The member to check
   * @param workspace The workspace where the member should have rights
   * @return The first (most priority) FileDocument class authorized, null if not any
   */
  public static Class<? extends FileDocument> getFirstDocumentClassAuthorized(final Member member, final Workspace workspace, String contentType, final Map<String, ?> ctxt) {
    if (member == null || workspace == null) {
      return null;
    }
    
    Predicate<Class<? extends FileDocument>> test = new Predicate<Class<? extends FileDocument>>() {
      public boolean test(Class<? extends FileDocument> clazz) {
        return clazz != null && member.canPublish(clazz, workspace, ctxt);
      }
    };
    // Candidates are tried in priority order: the configured upload class for the type,
    // DBFileDocument, FileDocument, then any other subtype in the channel's order. Classes already
    // tried are skipped.
    Class<? extends FileDocument> uploadClass = getUploadClass(contentType);
    if (test.test(uploadClass)) {
      return uploadClass;
    }
    
    if (uploadClass != DBFileDocument.class && test.test(DBFileDocument.class)) {
      return DBFileDocument.class;
    }
    
    if (uploadClass != FileDocument.class && test.test(FileDocument.class)) {
      return FileDocument.class;
    }

    for (Class<?> sub : channel.getSubTypeList(FileDocument.class)) {
      if (sub != uploadClass && sub != FileDocument.class && sub != DBFileDocument.class && test.test((Class<? extends FileDocument>) sub)) {
        return (Class<? extends FileDocument>) sub;
      }
    }
    
    return null;
  }
    
  /******************************************************************************
   * METHODS
   ******************************************************************************/
  @Override
  public Object getFieldValue(String name, String lang, boolean useDefault) throws NoSuchFieldException {
    // "description" is routed through the multilingual accessors, not plain field reflection.
    if ("description".equals(name)) {
      return getDescription(lang, useDefault);
    }
    // The other fields that the type processor declares for every document type
    if ("contentType".equals(name)) {
      return getContentType();
    }
    if ("remoteUri".equals(name)) {
      return getRemoteUri();
    }

    return super.getFieldValue(name, lang, useDefault);
  }

  @Override
  public void setFieldValue(String name, Object value, String lang) throws NoSuchFieldException {
    if ("description".equals(name)) {
      setDescription(lang, (String) value);
      return;
    }

    super.setFieldValue(name, value, lang);
  }

  /*
   * (non-Javadoc)
   * @see com.daldator.jcms.Content#getAbstract()
   */
  @Override
  public String getAbstract() {
    return description;
  }

  /*
   * (non-Javadoc)
   * @see com.daldator.jcms.Content#getAbstract(java.lang.String, boolean)
   */
  @Override
  public String getAbstract(String language, boolean useDefault) {
    return getDescription(language, useDefault);
  }

  /*
   * (non-Javadoc)
   * @see com.daldator.jcms.Data#getDataImage()
   */
  @Override
  public String getDataImage() {
    if (isRemote()) {
      return getRemoteThumbnailUrl();
    } else if (isWebImage()) {
      return getFilename();
    } else if (!channel.getBooleanProperty("file-document.data-image-thumbnail.enabled", true)) {
      return "";
    } else {
      // not an image => display generated thumbnail by default
      int width = channel.getIntegerProperty("file-document.data-image-thumbnail.width", 960);
      int height = channel.getIntegerProperty("file-document.data-image-thumbnail.height", 540);
      // Non-image local documents show a generated thumbnail, 960 by 540 by default. It is null if
      // creation fails.
      return getThumbnail(width, height);
    }
  }

  /*
   * (non-Javadoc)
   * @see com.daldator.jcms.Data#getDataImage()
   */
  @Override
  public String getDataImage(String language, boolean useDefault) {
    return getDataImage();
  }

  /*
   * (non-Javadoc)
   * @see com.daldator.jcms.Data#getAllWikiText()
   */
  @Override
  public String getAllWikiText() {
    StringBuffer sb = new StringBuffer(super.getAllWikiText());
    sb.ensureCapacity(1024);
    // Each description goes to exactly one of wiki text or wysiwyg text, depending on whether it
    // is JHTML.
    if (description != null && !JHTMLUtils.isJHTML(null, description)) {
      sb.append(description);
      sb.append(' ');
    }
    if (descriptionML != null) {
      for (String descML : descriptionML.values()) {
        if (descML != null && !JHTMLUtils.isJHTML(null, descML)) {
          sb.append(descML);
          sb.append(' ');
        }
      }
    }
    return sb.toString();
  }

  /*
   * (non-Javadoc)
   * @see com.daldator.jcms.Data#getAllWysiwygText()
   */
  @Override
  public String getAllWysiwygText() {
    StringBuffer sb = new StringBuffer(super.getAllWysiwygText());
    sb.ensureCapacity(1024);
    if (description != null && JHTMLUtils.isJHTML(null, description)) {
      sb.append(description);
      sb.append(' ');
    }
    if (descriptionML != null) {
      for (String descML : descriptionML.values()) {
        if (descML != null && JHTMLUtils.isJHTML(null, descML)) {
          sb.append(descML);
          sb.append(' ');
        }
      }
    }
    return sb.toString();
  }

  /**
   * Data XML import
   * 
   * <p>
   * filename is the relative filename path (starting from /upload/).
   * </p>
   * 
   * @param dataEl
   * @param options
   */
  @Override
  public void importXml(Element dataEl, ImportOptions options) {
    super.importXml(dataEl, options);

    boolean uploadImport = options != null ? Util.toBoolean(options.getOption("uploadImport"), false) : false;

    // An upload import keeps the file fields set by the upload and ignores those in the XML.
    if (!uploadImport) {
      setFilename(ImportUtil.parseFieldText(dataEl, "filename"));
      setOriginalFilename(ImportUtil.parseFieldText(dataEl, "originalFilename"));
      setRemoteUri(ImportUtil.parseFieldText(dataEl, "remoteUri"));
      setContentType(ImportUtil.parseFieldText(dataEl, "contentType"));

      setUploadDate(ImportUtil.parseFieldDate(dataEl, "uploadDate"));
      setPdfUploadDate(ImportUtil.parseFieldDate(dataEl, "pdfUploadDate"));
    }
  }

  /**
   * Data XML import
   * 
   * @param dataEl
   * @param options
   */
  @Override
  protected void importXmlFieldsWithReferences(Element dataEl, ImportOptions options) {
    super.importXmlFieldsWithReferences(dataEl, options);
    // self import -> keep HTML/XML/JSP entities
    if (options.isSelfImport()) {
      setDescription(ImportUtil.parseFieldText(dataEl, "description"));
      setDescriptionML(ImportUtil.parseFieldTextML(dataEl, "descriptionML"));
    }
    // Remove unsupported HTML/XML/JSP tags
    else {
      setDescription(ImportUtil.parseFieldWiki(dataEl, "description"));
      setDescriptionML(ImportUtil.parseFieldWikiML(dataEl, "descriptionML"));
    }
  }

  
  /**
   * Data XML export
   * 
   * <p>
   * filename is the relative filename path (starting from /upload/).
   * </p>
   * 
   * @see com.daldator.jcms.Data#getExportXmlDataValue()
   */
  @Override
  public String getExportXmlDataValue() {
    return getFilename();
  }

  /**
   * Data XML export
   * 
   * @see #getExportXmlDataValue()
   */
  @Override
  public void exportXmlField(StringBuffer buf, int indent) {
    super.exportXmlField(buf, indent);
    
    // mtime and size are 0 when there is no local file. These values and the ticket are written as
    // attributes of the filename element.
    String mtime = String.valueOf(getLastModified());
    String size = String.valueOf(getSize());
    String ticket = getDownloadTicket();
    
    buf.append(ExportUtil.exportField(indent, "description", description, "descriptionML", true));
    buf.append(ExportUtil.exportField(indent, "descriptionML", descriptionML));
    buf.append(ExportUtil.exportField(indent, "filename", filename, new String[] {"mtime", "size", "ticket"}, new String[] {mtime, size, ticket}));
    buf.append(ExportUtil.exportField(indent, "originalFilename", originalFilename));
    buf.append(ExportUtil.exportField(indent, "remoteUri", remoteUri));
    buf.append(ExportUtil.exportField(indent, "contentType", contentType));
    buf.append(ExportUtil.exportField(indent, "uploadDate", uploadDate));
    buf.append(ExportUtil.exportField(indent, "pdfUploadDate", pdfUploadDate));
    buf.append(ExportUtil.exportField(indent, "metaDataMap", metaDataMap));
  }

  @Override
  public String[] getSearchStrings() {
    StringBuffer sb = new StringBuffer(super.getSearchStrings()[0]);
    sb.ensureCapacity(2048);

    // Unlike the wiki and wysiwyg texts, search strings include every description whatever its
    // format.
    if (description != null) {
      sb.append(description);
      sb.append(' ');
    }
    if (descriptionML != null) {
      for (String descML : descriptionML.values()) {
        if (descML != null) {
          sb.append(descML);
          sb.append(' ');
        }
      }
    }
    return new String[] { sb.toString() };
  }

  /**
   * Initialize transient fields to null (or false for transient boolean fields)
   */
  void init() {
    // Clears only derived caches. Persistent fields and the metadata map are not reset here.
    file = null;
    icon = null;
    isMetaDataInit = false;
    width = -1;
    height = -1;
    dimensions = null;
    duration = -1;
    genericContentType = null;

    isWebImageComputed = false;
    isImageComputed = false;
    isAudioComputed = false;
    isVideoComputed = false;
    isTextComputed = false;
    isFlashComputed = false;
  }

  /**
   * Clears the cached transient values
   */
  public void clearInternalCache() {
    init();
  }

  /**
   * Returns <code>true</code> if the default behavior for the detail view is to
   * directly forward to the uploaded file (see property
   * "file-document.default-detail-view")
   */
  public boolean isDefaultDetailView() {
    return isDefaultDetailView;
  }

  /******************************************************************************
   * METHODS FILENAME
   ******************************************************************************/
  /**
   * Return the absolute associatedfile of that document based on the filename
   * 
   * @return An Absolute file pointing to the uploaded file
   */
  public File getFile() {
    // The resolved file is cached until init() runs. It is null for remote documents, for an empty
    // filename, and for a path outside /upload/ unless the fake-id fallback applies.
    if (file == null && Util.notEmpty(filename) && !isRemote()) {
      String realPath = channel.getRealPath("/upload/", filename);
      // Support fake uniqueId
      if (realPath == null && JcmsUploadFormHandler.isFakeUniqueId(id)) {
        // Documents with a fake unique id can point into the temp upload areas. The path is
        // normalized before being joined to the temp dir.
        if (filename.startsWith("upload.tmp/")) {
          File f = new File(channel.getTempDir(), FilenameUtils.normalize(filename));
          realPath = f.getAbsolutePath();
        } else if (filename.startsWith("WEB-INF/jcmswork/upload.tmp/")) {
          realPath = channel.getRealPath("/WEB-INF/jcmswork/", filename);
        }
      }
      if (realPath == null) {
        logger.info("Invalid filename specified for " + JcmsUtil.dataToString(this) + " : '"
            + this.filename + "' is outside authorized upload directory.");
        return null; // Upload not authorized for this document
      }
      file = new File(realPath);
    }
    return file;
  }

  /**
   * Returns the size of the file
   */
  public long getSize() {
    return getFile() != null ? getFile().length() : 0;
  }

  /**
   * Returns the last modification time of the file
   */
  public long getLastModified() {
    return getFile() != null ? getFile().lastModified() : 0;
  }

  /**
   * A default implementation of a way to get an icon type
   * 
   * @see #getDataIcon()
   * @return The FileDocument icon relative to the content type
   */
  public String getIcon() {
    return getDataIcon();
  }

  /**
   * Returns the data icon path relative to /
   */
  @Override
  public String getDataIcon() {
    // The icon will be generated using the contentType property
    if (this.icon == null) {
      // The base icon is cached until init() runs. It comes from "file-document.icon.<type>" or a
      // default that depends on whether the document is remote.
      this.icon = channel.getProperty("file-document.icon." + contentType, null);
      
      // if no property set for this document type use default icon
      if (this.icon == null) {
        // remote document icon
        if (isRemote()) {
          this.icon = "remote-document";
        }
        else {
          this.icon = "unknown-file";
        }
      }
    }	  
    
    return DataIconPolicyManager.getInstance().getDataIcon(this, this.icon);
  }
  
  @Override
  public String getDataIconTitle(String lang) {
    String docTitle = getTypeInfo(lang);
    return DataIconPolicyManager.getInstance().getDataIconTitle(this, docTitle, lang);
  }

  /**
   * Returns the generic content type of the file
   */
  public String getGenericContentType() {
    if (contentType == null) {
      return null;
    } else if (genericContentType == null) {
      // Derivation examples: "image/png" gives "image"; "application/pdf" gives "pdf"; "text" (no
      // slash) or "/x" gives the whole string; "application/" gives "application". The value is
      // cached until init() runs.
      int slash = contentType.indexOf("/");
      if (slash < 1) {
        genericContentType = new String(contentType);
      } else if (contentType.startsWith("application") && slash + 1 < contentType.length()) {
        genericContentType = contentType.substring(slash + 1, contentType.length());
      } else {
        genericContentType = contentType.substring(0, slash);
      }
    }
    return genericContentType;
  }

  /**
   * Returns the width of the media corresponding to the document.<br>
   * Applies to image and flash
   * 
   * @return <ul>
   *         <li><code>n</code> >= 0 the media width</li>
   *         <li>
   *         <code>0</code> if the width is unknown</li>
   *         </ul>
   */
  public long getWidth() {
    // -1 marks "not yet read". A missing or unparsable metadata value becomes 0.
    if (width == -1) {
      width = Util.toLong(getMetaData("width"), 0);
    }
    return width;
  }

  /**
   * Returns the height of the media corresponding to the document.<br>
   * Applies to image and flash
   * 
   * @return <ul>
   *         <li><code>n</code> >= 0 the media height</li>
   *         <li>
   *         <code>0</code> if the height is unknown</li>
   *         </ul>
   */
  public long getHeight() {
    if (height == -1) {
      height = Util.toLong(getMetaData("height"), 0);
    }
    return height;
  }

  /**
   * Returns the dimensions of the media corresponding to the document.<br>
   * Applies to images
   * 
   * @return <ul>
   *         <li>a formatted String representing: <em>width &times; height</em>
   *         if width is not 0</li>
   *         <li>an empty string otherwise</li>
   *         </ul>
   */
  public String getDimensions() {
    if (dimensions == null) {
      dimensions = "";
      if (isImage() && getWidth() != 0) {
        // Holds an HTML entity for use in markup. Example: "800&times;600". Non-images cache an
        // empty string.
        dimensions = getWidth() + "&times;" + getHeight();
      }
    }
    return dimensions;
  }

  /**
   * Returns the duration of the media corresponding to the document.<br>
   * Applies to audio and video
   * 
   * @return <ul>
   *         <li><code>n</code> >= 0 the media duration in milliseconds</li>
   *         <li>
   *         <code>-1</code> the media does not support duration</li>
   *         </ul>
   */
  public long getDuration() {
    // -1 is both "not yet computed" and "no duration". A document that has no duration is
    // therefore checked again on every call.
    if (duration != -1) {
      return duration;
    } else if (isAudio() && isLocalFile()) {
      duration = AudioUtil.getDuration(getFile());
    } else if ("video/mp4".equals(getContentType()) && isLocalFile()) {
      duration = VideoUtil.getMP4Duration(getFile());
    }

    return duration;
  }

  /**
   * Returns true if the document has a duration different from the default
   * value. See {@link #getDuration()} for more information
   * 
   * @see #getDuration()
   */
  public boolean hasDuration() {
    return getDuration() != -1l;
  }

  /**
   * Checks whether the document is a web supported image formats<br>
   * Depending on browsers versions, the following formats are supported: GIF,
   * JPG, PNG, WEBP
   */
  public boolean isWebImage() {
    if (!isWebImageComputed) {
      isWebImage = contentType != null
          && (contentType.equals("image/webp")
              || contentType.equals("image/gif")
              || contentType.equals("image/jpeg")
              || contentType.equals("image/png"));
      isWebImageComputed = true;
    }

    return isWebImage;
  }

  /**
   * Checks whether this document refers to an image
   */
  public boolean isImage() {
    if (!isImageComputed) {
      isImage = contentType != null && contentType.startsWith("image/");
      isImageComputed = true;
    }

    return isImage;
  }

  /**
   * Checks whether this document refers to an audio file
   */
  public boolean isAudio() {
    if (!isAudioComputed) {
      isAudio = contentType != null && contentType.startsWith("audio/");
      isAudioComputed = true;
    }

    return isAudio;
  }

  /**
   * Checks whether this document refers to a video file
   */
  public boolean isVideo() {
    if (!isVideoComputed) {
      isVideo = contentType != null && contentType.startsWith("video/");
      isVideoComputed = true;
    }

    return isVideo;
  }

  /**
   * Checks whether this document refers to a text file
   */
  public boolean isText() {
    if (!isTextComputed) {
      isText = contentType != null && contentType.startsWith("text/");
      isTextComputed = true;
    }
    return isText;
  }

  /**
   * Checks whether this document refers to a flash file
   */
  public boolean isFlash() {
    if (!isFlashComputed) {
      isFlash = contentType != null && contentType.equals("application/x-shockwave-flash");
      isFlashComputed = true;
    }

    return isFlash;
  }

  /**
   * Checks whether this document refers to a media type (image, audio, video or flash)
   */
  public boolean isMedia() {
    return isImage() || isAudio() || isVideo() || isFlash();
  }

  /**
   * Returns this document's type as a String<br>
   * 
   * @return
   *         <ul>
   *         <li><code>"image"</code> if this document is an image</li>
   *         <li><code>"audio"</code> if this document is an audio file</li>
   *         <li><code>"video"</code> if this document is an video file</li>
   *         <li><code>"flash"</code> if this document is a flash file</li>
   *         <li><code>"other"</code> in all other cases</li>
   *         </ul>
   */
  public String getMediaType() {
    String type = "other";

    // The first matching kind wins, in the order image, audio, video, flash.
    if (isImage()) {
      type = "image";
    } else if (isAudio()) {
      type = "audio";
    } else if (isVideo()) {
      type = "video";
    } else if (isFlash()) {
      type = "flash";
    }

    return type;
  }

  /**
   * Check if the tracks map can be uploaded for this file document
   * 
   * @param doc
   * @param member
   *          the member uploading the tracks map
   * @return true if the tracks map can be uploaded for this file document
   */
  public static boolean canUploadTracks(FileDocument doc, Member member) {
    // Requires write access to data, a local file, work rights on the document, and authorization
    // from the media tracks handler.
    if (member == null || doc == null
        || !channel.isDataWriteEnabled()
        || !doc.isLocalFile() 
        || !member.canWorkOn(doc)
        || !MediaTracksHandler.isMediaTrackAuthorized(doc)) {
      return false;
    }
    return true;
  }

  /**
   * Returns event tracks map
   * 
   * A tracks map file has to be an associated file of this document and respect
   * the following syntax :
   * track_{lang}_{trackKey}_XXXXX.{filenameExtension}
   * 
   * @return event tracks map
   */
  public Map<String, Map<String, String>> getTracksMap() {
    Map<String, Map<String, String>> tracksMap = (Map<String, Map<String, String>>) getExtraInfo(TRACKS_MAP_EXTRA_INFO_KEY);

    if (tracksMap == null) {
      Stream<File> associatedFiles = Optional.ofNullable(getAssociatedFileSet()).map(Set::stream).orElseGet(Stream::empty);

      // Track file names must follow track_{lang}_{key}_rest, with lang in lowercase letters only.
      // Example: "track_fr_subtitles_01.vtt" maps to lang "fr", key "subtitles". Two files with
      // the same lang and key make Collectors.toMap throw IllegalStateException.
      tracksMap = associatedFiles
          .filter(f -> f.getName().matches("track_[a-z]+_[^_]+_.*")) // track naming convention : track_{lang}_{key}_XXXXX.{extension}
          .collect(Collectors.groupingBy(f -> StringUtils.substringBetween(f.getName(), "_", "_"), // lang
              Collectors.toMap(f -> StringUtils.substringBetween(StringUtils.substringAfter(f.getName(), "_"), "_", "_"), // key
                  channel::getRelativePath))); // track relative path
      // The map is cached in extra info. performBeforeWrite drops it on update so that newly
      // associated track files are seen.
      setExtraInfo(TRACKS_MAP_EXTRA_INFO_KEY, tracksMap);
    }
    return tracksMap;
  }

  /**
   * returns true if has tracks map
   * 
   * @return true if has tracks map
   */
  public boolean hasTracks() {
    return Util.notEmpty(getTracksMap());
  }

  @Override
  protected void performBeforeWrite(int mode, Member loggedMember, Map ctxt) {
    // Mode 1 is update. Only then is the cached tracks map removed; every other mode leaves it
    // alone.
    switch (mode) {
    case 1: // update
      removeExtraInfo(TRACKS_MAP_EXTRA_INFO_KEY);
      break;
    default:
      return;
    }
  }



  // ///////////////////////////////////////
  //
  // Index / Search
  //
  // ///////////////////////////////////////

  /**
   * Checks if the FileDocument is indexed by the Search Engine
   */
  public boolean isIndexed() {
    return getLuceneDocument() != null;
  }

  /**
   * Gets the FileDocument indexing date
   * 
   * @deprecated Use {@link #getFileIndexingDate()} instead
   */
  @Deprecated
  public Date getIndexedDate() {
    return getFileIndexingDate();
  }

  /**
   * Gets the FileDocument indexing date
   */
  public Date getFileIndexingDate() {
    Document doc = getLuceneDocument();
    if (doc == null) {
      return null;
    }
    // "fdIdxDate" holds epoch milliseconds as text. A missing or non-numeric value gives null.
    String indexedTime = doc.get("fdIdxDate");
    if (indexedTime == null) {
      return null;
    }
    try {
      return new Date(Long.parseLong(indexedTime));
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /**
   * Gets the Lucene Document 
   */
  private org.apache.lucene.document.Document getLuceneDocument() {
    // Only the Lucene engine exposes documents. With any other engine, isIndexed() is false.
    if (channel.getQueryManager().getPublicationSearchEngine() instanceof LucenePublicationSearchEngine) {
      LucenePublicationSearchEngine publicationSearchEngine = (LucenePublicationSearchEngine) channel.getQueryManager()
          .getPublicationSearchEngine();
      return publicationSearchEngine.getLuceneDocument(this, channel.getLanguage());
    }
    return null;
  }

  // ///////////////////////////////////////
  //
  // Utils methods
  //
  // ///////////////////////////////////////

  /**
   * Returns the translation of the document type information
   * 
   * By default, the message is retrieved from the daldator.properties:<br>
   * Key <code>file-document.typeinfo.MIME-TYPE</code>
   * 
   * @return The information about the document type
   */
  public String getTypeInfo(String lang) {
    String information = JcmsUtil.glp(lang, "file-document.typeinfo." + contentType);

    // Try wildcard
    if (information.startsWith("file-document")) {
      if (Util.notEmpty(information)) {
        int idx = information.indexOf('/');
        String wildcard = idx > 0 ? information.substring(0, idx) : "";
        information = JcmsUtil.glp(lang, wildcard + "/*");
        if (!information.startsWith("file-document")) {
          return information;
        }
      }
      // A result still starting with "file-document" is taken as a missing translation. The
      // generic "unknown" label is then shown with the raw type.
      information = JcmsUtil.glp(lang, "file-document.typeinfo.unknown") + " (" + contentType + ")";
    }
    return information;
  }

  /**
   * Return within workflow steps and workspace which reference this data
   * Includes workcopies. Overrides because of weak referrers.
   */
  @Override
  public Set<Publication> getWeakReferrerSet() {
    // link in workcopies are weak
    Set<Publication> fileSet = getFileReferrerSet(Publication.class);
    // Data other than FileDocuments that reference the same filename count as weak referrers, in
    // addition to the parent's set.
    if (Util.isEmpty(fileSet)) {
      return super.getWeakReferrerSet();
    } else {
      // weak referrer can be links in workcopies.

      Set<Publication> superWeakReferrerSet = super.getWeakReferrerSet();
      if (Util.isEmpty(superWeakReferrerSet)) {
        return fileSet;
      } else {
        Set<Publication> set = new HashSet<>(superWeakReferrerSet);
        set.addAll(fileSet);
        return set;
      }
    }
  }

  /**
   * Return the data, other than FileDocuments, which also reference the
   * filename of this FileDocument
   * 
   * @return data of the given class referencing FileDocument.filename, or null
   *         if not any
   */
  public <T extends Data> Set<T> getFileReferrerSet(Class<T> clazz) {
    TreeSet<Data> fileDataSet = channel.getFileIndexedDataSet(filename);
    // A set of size 1 is taken to be this document alone, and null is returned rather than an
    // empty set. Other FileDocuments and data not assignable to clazz are removed, as is this
    // document.
    if (Util.getSize(fileDataSet) > 1) {
      // there is another data with same filename
      Set<Data> referrerSet = new TreeSet<>(fileDataSet);
      referrerSet.remove(this); // that does not count
      for (Iterator<Data> i = referrerSet.iterator(); i.hasNext();) {
        Object next = i.next();
        if (next instanceof FileDocument) {
          i.remove();
        } else if (!clazz.isAssignableFrom(next.getClass())) {
          i.remove();
        }
      }
      return (Set<T>) referrerSet;
    } else {
      // go to super for referrer
      return null;
    }
  }

  /**
   * Get the file metadata map list corresponding to the specified key
   * 
   * @param key The attribute required
   * @return the attribute value (can be null)
   */
  public String getMetaData(String key) {
    if (!isMetaDataInit) {
      initMetaData();
    }
    Object value = metaDataMap == null ? null : metaDataMap.get(key);
    return value == null ? null : String.valueOf(value);
  }

  /**
   * Returns the metadata map
   */
  public Map<String, String> getMetaDataMap() {
    if (!isMetaDataInit) {
      initMetaData();
    }
    return metaDataMap;
  }

  /**
   * Initialize the Metadata Map
   */
  void initMetaData() {
    File file = getFile();
    if (file != null && file.exists()) {
      MetaDataExtractor metaDataExtractor = channel.getMetaDataExtractor(contentType);
      if (metaDataExtractor != null) {
        metaDataExtractor.setFile(file);
        metaDataMap = metaDataExtractor.getMap();
      }
      // The flag is set only when the file exists, so a missing file is looked up again on later
      // calls.
      isMetaDataInit = true;
    }
  }

  /******************************************************************************
   * OVERRIDEN METHODS
   ******************************************************************************/

  /**
   * Check if this object can have a work copy for the specified {@link Member},
   * size of the physical file is considered to can reject the creation of the
   * work copy because of quota.
   * 
   * @see Publication#canCreateCopy(Member, boolean)
   */
  @Override
  public boolean canCreateCopy(Member member, boolean checkPreviousCopy) {
    // The copy is refused if the file is missing or exceeds the workspace quota
    return super.canCreateCopy(member, checkPreviousCopy)
        && getFile() != null
        && QuotaManager.getInstance().isUploadAccepted(getFile().length(),
            getWorkspace());
  }

  /**
   * Initialize the "work copy" creation : copy the physical file and link the
   * work copy with the file
   * 
   * @param member the {@link Member} initializing a "work copy"
   */
  @Override
  public void initCopy(Member member) {
    super.initCopy(member);
    if (Util.notEmpty(getFilename()) && getFile() != null) {
      // The file's own extension is whitelisted, so the copy keeps it even if
      // "file-document.invalid-extension.*" would remap it.
      Set<String> authorizedExtensions = Util.getHashSet(new String[] { IOUtil.getExtension(getFile()) });
      
      String[] copyDocumentFilename = getNewDocumentDirectoryAndName(
          getFile().getName(), 
          getContentType(), 
          authorizedExtensions);
      String newPath = copyDocumentFilename[0] + copyDocumentFilename[1];
      try {
        // Each work copy gets its own physical file. If the copy fails, the filename is not
        // changed and the copy still points at the original file.
        IOUtil.copyFile(getFile(), new File(channel.getRealPath(newPath)));
        setFilename(newPath);
      } catch (IOException e) {
        logger.warn("An exception occurred while copying " + getFilename() + " to " + newPath, e);
      }
    }
  }

  @Override
  public void discardCopy(Publication copy) {
    // Deletes the discarded copy's own file and its associated files. A copy that still shares
    // this document's file, because initCopy could not copy it, keeps them.
    FileDocument source = (FileDocument) copy;
    if (source == this || source.getFilename() == null || !source.getFilename().equals(getFilename())) {
      if (source.getFile() != null) {
        source.getFile().delete(); // delete physical disk space
      }
      source.deleteAssociatedFiles(); // delete associated files
    }
  }

  /**
   * @return <code>true</code> if this document can be uploaded with a new file
   *         (ie "upload" associated operations ie "PDF" or "Thumbnail"
   *         creation would be triggered)
   */

  public boolean canBeUploadedBy(Member member) {
    // Security
    if (member == null) {
      return false;
    } else if (isRemote()) {
      return false;
    } else if (!member.canWorkOn(this)) {
      return false;
    }
    // Writable
    ControllerStatus writable = checkUpdate(member, Util.getHashMap("docUpload", Boolean.TRUE));
    // The "docUpload" flag tells checkUpdate that this check is for a file upload.
    if (writable.isOK()) {
      return true;
    } else {
      return false;
    }
  }

  /*
   * (non-Javadoc)
   * @see com.daldator.jcms.Content#setAbstract(java.lang.String, java.lang.String)
   */
  @Override
  public void setAbstract(String lang, String abstractText) {
    setDescription(lang, abstractText);
  }

  /**
   * Returns description for the given language.
   */
  public String getDescription(String lang) {
    return channel.getLangValue(lang, true, description, descriptionML, getMainLanguage());
  }

  /**
   * Returns description for the given language (using
   * default language if not translated and useDefault is true).
   */
  public String getDescription(String lang, boolean useDefault) {
    return channel.getLangValue(lang, useDefault, description, descriptionML, getMainLanguage());
  }

  /**
   * Get the default (non-multilingual) description.
   * 
   * @see #getDescription(String)
   */
  public String getDescription() {
    return description;
  }

  /**
   * Set the default (non-multilingual) description.
   * 
   * @param d The default description
   * 
   * @see #setDescription(String, String)
   */
  public void setDescription(String d) {
    description = d;
  }

  /**
   * @return description multilingual map (may be null)
   */
  public HashMap<String, String> getDescriptionML() {
    return descriptionML;
  }

  public void setDescriptionML(HashMap<String, String> m) {
    descriptionML = m;
  }

  /**
   * Set the description for a given language.
   * 
   * @see #setDescription(String)
   */
  public void setDescription(String lang, String d) {
    if (channel.getLanguage().equals(lang)) {
      description = d;
    } else {
      // Copy-on-write: the map is replaced by a copy unless this is the instance stored in the
      // channel. A copy made with the copy constructor can then change descriptions without
      // altering the stored document's shared map. A value for the channel's main language goes to
      // the plain description instead.
      if (descriptionML == null) {
        descriptionML = new HashMap<>();
      }
      // Make a copy only if this is not the stored instance
      else if (this != channel.getData(id)) {
        descriptionML = new HashMap<>(descriptionML);
      }
      descriptionML.put(lang, d);
    }
  }

  /**
   * Returns the filename of the uploaded file.
   */
  public String getFilename() {
    return filename;
  }

  public void setFilename(String filename) {
    this.filename = filename;
    init();
  }

  public String getOriginalFilename() {
    return originalFilename;
  }

  public void setOriginalFilename(String originalFilename) {
    this.originalFilename = originalFilename;
  }

  public String getRemoteUri() {
    return remoteUri;
  }

  public void setRemoteUri(String remoteUri) {
    this.remoteUri = remoteUri;
    init();
  }

  public boolean isRemote() {
    return Util.notEmpty(getRemoteUri());
  }

  public boolean isLocalFile() {
    return !isRemote();
  }

  /**
   * @return the download name based on the title and suffix (extension)
   */
  public String getDownloadName(String lang) {
    return getDownloadName(lang, false);
  }

  /**
   * @return the download name based on the title, optionally the version, and suffix (extension)
   */
  public String getDownloadName(String lang, boolean addVersion) {
    if (isRemote() || Util.isEmpty(getFilename())) {
      return "";
    }
    // Example: filename "docs/report.PDF" with title "Q" gives "Q.PDF". Remote documents, an empty
    // filename, or no dot give "".
    int dotIdx = getFilename().lastIndexOf('.');
    if (dotIdx < 0) {
      return "";
    }
    String suffix = getFilename().substring(dotIdx);
    String title = getTitle(lang);
    if (addVersion) {
      title = title + " - " + getVersionString();
    }
    return title + suffix;
  }

  /**
   * Return the download url with relative form (relative to JCMS webapp)
   * 
   * Return the relative path with encoding for use as an HTML attribute
   * 
   * @return the download url with relative form (relative to JCMS webapp)
   */
  public String getDownloadUrl() {
    return getDownloadUrl(true);
  }

  /**
   * Return the download url with absolute form (with hostname for external
   * download)
   * 
   * Usually we do not want to hard code URL so this should be only used for
   * external resources like DL in RSS flux, ...
   * 
   * @return the download url with absolute form
   */
  public String getAbsDownloadUrl() {
    return getDownloadUrl(false);
  }

  /**
   * Return the download url with the requested form (absolute vs relative, and also encoding)
   * 
   * @return the download url
   */
  public String getDownloadUrl(boolean relative) {
    return getDownloadUrl(relative, true);
  }

  /**
   * Return the download url with the requested form (absolute vs relative, and also encoding)
   * 
   * @return the download url
   */
  public String getDownloadUrl(boolean relative, boolean encodeForHTML) {
    // Get relative or absolute download url
    String filename;
    if (isRemote()) {
      filename = RemoteDocumentPolicyManager.getInstance().getDownloadUrl(this);
    }
    else if (relative) {
      filename = getFilename();
    }
    else {
      // The absolute form is the channel URL concatenated with the stored relative filename.
      filename = channel.getUrl() + getFilename();
    }
    
    return encodeForHTML ? HttpUtil.encodeForHTMLAttribute(filename) : filename;
  }

  public String getRemotePreviewUrl() {
    String url = RemoteDocumentPolicyManager.getInstance().getRemotePreviewUrl(this);
    return (url != null) ? HttpUtil.encodeForHTMLAttribute(url) : null;
  }

  public String getRemoteThumbnailUrl() {
    String url = RemoteDocumentPolicyManager.getInstance().getRemoteThumbnailUrl(this);
    return (url != null) ? HttpUtil.encodeForHTMLAttribute(url) : null;
  }
  
  /**
   * Indicates if the provided remote uri should be previewed in a media tag. It is less
   * flexible than {@link #previewRemoteWithIFrame()}
   * 
   * @return <code>true</code> if the current remote uri should be previewed in a media tag
   */
  public boolean previewRemoteWithMedia() {
    if (!isRemote()) {
      return false;
    }
    return RemoteDocumentPolicyManager.getInstance().previewWithMedia(this);
  }

  /**
   * @return <code>true</code> if the current remote uri should be previewed in a iframe tag
   */
  public boolean previewRemoteWithIFrame() {
    if (!isRemote()) {
      return false;
    }
    
    return RemoteDocumentPolicyManager.getInstance().previewWithIFrame(this);
  }

  public String getContentType() {
    return contentType;
  }

  public void setContentType(String c) {
    contentType = c;
    init(); // Clear cached computed values
  }

  /**
   * Upload date
   * 
   * <p>
   * Falls back to the creation date when no upload date is set.
   * </p>
   * 
   * @see #getCdate()
   * @see #setUploadDate(Date)
   * @return The upload date
   */
  public Date getUploadDate() {
    if (uploadDate == null) {
      // The getter stores the creation date in the field. After the first call, export and
      // signature see a non-null upload date.
      uploadDate = cdate;
    }
    return uploadDate;
  }

  /**
   * Upload date
   * 
   * @see #getUploadDate()
   * @param uploadDate The upload date
   */
  public void setUploadDate(Date uploadDate) {
    this.uploadDate = uploadDate;
  }

  /**
   * PDF upload date
   * 
   * @see #getUploadDate()
   * @see #setPdfUploadDate(Date)
   * @return PDF upload date
   */
  public Date getPdfUploadDate() {
    return pdfUploadDate;
  }

  /**
   * PDF upload date
   * 
   * @see #setUploadDate(Date)
   * @param pdfUploadDate The PDF upload date
   */
  public void setPdfUploadDate(Date pdfUploadDate) {
    this.pdfUploadDate = pdfUploadDate;
  }

  /**
   * @deprecated use {@link #isStrongLocked()} instead
   * @see Publication#hasStrongLock()
   */
  @Deprecated
  public boolean hasStrongLock() {
    return isStrongLocked();
  }

  /**
   * Returns a Set of FileDocument that are locked (done with
   * StrongLockManager)<br/>
   * The set is ordered by last modification date.
   */
  public static Set<FileDocument> getLockedDocumentSet(Workspace workspace, Member member) {
    return JcmsUtil.select(StrongLockManager.getInstance().getLockedDataSet(FileDocument.class),
        new AndDataSelector(getWorkspaceSelector(workspace), getAuthorizedSelector(member)),
        getMdateComparator());
  }

  /******************************************************************************
   * METHODS FOR ASSOCIATED FILES
   ******************************************************************************/
  /**
   * Returns the PDF associated to this FileDocument, or the file itself if it
   * is already a PDF.
   * 
   * @return The PDF file associated to this FileDocument.
   * 
   */
  public File getAssociatedPDF() {
    if (filename == null) {
      return null;
    }

    File file = new File(channel.getRealPath(filename));
    // The check is case-sensitive: only ".pdf" counts as already being a PDF. Example: "doc.docx"
    // looks up the associated "doc.docx.pdf".
    if (filename.endsWith(".pdf")) {
      return file;
    }

    return AssociatedFilesManager.getInstance().getFile(file, file.getName() + ".pdf");
  }

  /**
   * Deletes the PDF file associated to this FileDocument.
   * 
   * @return <code>true</code> is the PDF has been deleted or <code>false</code>
   *         if PDF does not exist or if it has not been deleted.
   */
  public boolean deleteAssociatedPDF() {
    File associatedPDF = getAssociatedPDF();
    File file = Util.isEmpty(filename) ? null : new File(channel.getRealPath(filename));
    // Nothing is deleted when the document's own file is the PDF.
    if (associatedPDF != null && file != null && associatedPDF.exists() && !file.equals(associatedPDF)) {
      if (logger.isTraceEnabled()) {
        logger.trace("Deleting pdf associated file " + associatedPDF);
      }
      return associatedPDF.delete();
    }
    return false;
  }

  /**
   * Tells if {@code filename} is an automatically generated PDF with
   * {@link AssociatedFilesManager}. In case of {@code filename} is a normal
   * File this will just return {@code false}.
   * 
   * @param path The path of the file to check if it is a PDF automatically
   *          generated and associated with a document
   * @return True if the File is an automatically generated PDF associated with
   *         a document
   */
  public static boolean isGeneratedPDF(String path) {
    return getOriginalDocumentFromPDF(path) != null;
  }

  /**
   * Returns the original file associated with the generated pdf.
   * 
   * 
   * @param pdfPath path to the pdf file
   * @return the associated document filename (or null if it is not a PDF or if
   *         there is no associated document name)
   */
  public static String getOriginalDocumentFromPDF(String pdfPath) {
    if (pdfPath != null && pdfPath.endsWith(".pdf")) {
      File origin = AssociatedFilesManager.getInstance().getOriginatedFile(new File(channel.getRealPath(pdfPath)));
      if (origin == null) {
        return null;
      }
      // Only the origin's name is returned, not its path.
      return origin.getName();
    }
    return null;
  }

  /**
   * Get a Set of all Files which are associated to this FileDocument.
   * 
   * @see AssociatedFilesManager
   * 
   * @return a Collection of all File associated to this FileDocument including,
   *         PDF file, overview images, and thumbnails.
   */
  public Set<File> getAssociatedFileSet() {
    return AssociatedFilesManager.getInstance().getFiles(getFile());
  }

  /**
   * Delete all Files which are associated to this FileDocument.
   * 
   * @return a Collection of all deleted Files
   */
  public Set<File> deleteAssociatedFiles() {
    // The set is read before deletion, so the returned set lists the files that were removed.
    Set<File> ret = getAssociatedFileSet();
    try {
      AssociatedFilesManager.getInstance().deleteAllAssociatedFile(getFile());
    } catch (IOException e) {
      logger.warn(e.getMessage(), e);
    }
    return ret;
  }

  /**
   * Return the generic image thumbnail for a FileDocument
   * 
   * <p>
   * The generic thumbnail is defined using the following property:
   * <ul>
   * <li>[property] file-document.thumb.[generic content type] (see
   * {@link #getGenericContentType()}
   * <li>[default]: property file-document.thumb.unknown
   * </ul>
   * </p>
   * 
   * For example, the generic thumbnail for a FileDocument#contentType() set to
   * image/gif will be defined by property 'file-document.thumb.image' if
   * exists.
   * 
   * @return The path of the generic thumbnail
   */
  @Override
  public String getGenericThumbnail() {
    // Example: "image/gif" looks up "file-document.thumb.image". "application/pdf" looks up
    // "file-document.thumb.pdf".
    String thumb = channel.getProperty("file-document.thumb." + getGenericContentType(), null);
    if (thumb != null) {
      return thumb;
    }
    return channel.getProperty("file-document.thumb.unknown");
  }

  /**
   * Try to delete all the thumbnails associated with the current FileDocument
   * 
   * @return <code>true</code> if some thumbnails were removed gracefully
   * @see #getThumbnail(int, int)
   */
  public boolean deleteThumbnails() {
    return deleteThumbnails(getFile());
  }

  /**
   * Delete all the thumbnails associated with <code>originalFile</code>
   * 
   * @param originalFile The file of which related thumbnails should be removed
   * @return <code>true</code> if thumbnails has successfully been removed
   */
  public static  boolean deleteThumbnails(File originalFile) {
    if (originalFile == null) {
      logger.debug("Cannot delete thumbnails if originalFile is null.");
      // No file, or no associated directory, counts as success. An existing directory with no
      // matching thumbnail returns false.
      return true;
    }
    AssociatedFilesManager associatedFilesManager = AssociatedFilesManager.getInstance();
    File thumbParent = associatedFilesManager.getAssociatedDirectory(originalFile, false);
    if (thumbParent == null) {
      return true;
    }

    // Delete all thumbnails from the cache
    ThumbnailTag.invalidateCacheAttemptThumbnail(null, originalFile, null);

    // Retrieve all the thumbnails and store them in the result
    File thumbs[] = thumbParent.listFiles(new FileFilter() {
      // The "(.*)" group of THUMBNAIL_REGEXP is replaced by the escaped original name. Example:
      // for "photo.jpg" this matches "th-120x90-photo.jpg.png" and
      // "th-120x90-square-photo.jpg.jpg", but not thumbnails of other files.
      String regexp = THUMBNAIL_REGEXP.replace("(.*)", Util.escapeRegexp(originalFile.getName()));
      // Accept only thumbnails which matches regular expression
      public boolean accept(File file) {
        String fileName = file.getName();
        return file.isFile() && fileName.matches(regexp);
      }

    });

    if (thumbs == null || thumbs.length == 0) {
      return false;
    }

    for (int i = 0; i < thumbs.length; i++) {
      if (logger.isTraceEnabled()) {
        logger.trace("Deleting thumbnail " + thumbs[i]);
      }
      associatedFilesManager.removeFile(originalFile, thumbs[i]);
    }

    return true;
  }

  /**
   * Return the filename for a thumbnail of this file with specified width and
   * height using default image format.
   * 
   * @param origFilename The filename of the original file
   * @param width The max width of the thumbnail
   * @param height The max height of the thumbnail
   * @return The generated thumbnail filename
   * @throws IllegalArgumentException if origFilename is null or empty
   */
  public static String getThumbnailFilename(String origFilename, int width, int height) {
    return getThumbnailFilename(origFilename, width, height, false);
  }

  /**
   * Return the filename for a thumbnail of this file with specified width,
   * height and "square" mode using default image format.
   * 
   * @param origFilename The filename of the original file
   * @param width The max width of the thumbnail
   * @param height The max height of the thumbnail
   * @return The generated thumbnail filename
   * @throws IllegalArgumentException if origFilename is null or empty
   */
  public static String getThumbnailFilename(String origFilename, int width, int height, boolean square) {
    return getThumbnailFilename(origFilename, width, height, square, null);
  }
  
  /**
   * Return the filename for a thumbnail of this file with specified width,
   * height, "square" mode and image format.
   * 
   * @param origFilename The filename of the original file
   * @param width The max width of the thumbnail
   * @param height The max height of the thumbnail
   * @return The generated thumbnail filename
   * @throws IllegalArgumentException if origFilename is null or empty
   */
  public static String getThumbnailFilename(String origFilename, int width, int height, boolean square, String format) {
    // Zero sizes are accepted; only negative ones throw.
    if (Util.isEmpty(origFilename)) {
      throw new IllegalArgumentException("originalFilename cannot be null or empty");
    } else if (width < 0 || height < 0) {
      throw new IllegalArgumentException("maxWidth and maxHeight must be positive integers");
    }
    
    // Get format to use
    ImageFormat imageFormat = ImageFormat.getImageFormat(format);
    if (imageFormat == null) {
      // Get default format according property
      String thumbFormat = channel.getProperty("tag.thumbnail.format", "auto");
      if ("auto".equals(thumbFormat)) {
        // In "auto" mode the format follows the original's extension. An unknown extension or
        // configured format falls back to JPEG.
        imageFormat = ImageFormat.getImageFormat(IOUtil.getExtension(origFilename));
      } else {
        imageFormat = ImageFormat.getImageFormat(thumbFormat);
      }
      imageFormat = Optional.ofNullable(imageFormat).orElse(ImageFormat.JPEG);
    }
    
    // The original name, extension included, is kept inside the thumbnail name. Example:
    // ("photo.png", 120, 90, square, auto) gives "th-120x90-square-photo.png.png".
    return THUMBNAIL_PREFIX + width + "x" + height + (square ? "-square" : "") + "-" + origFilename + "." + imageFormat.getExtension();
  }

  /**
   * Create a thumbnail file with associated files manager. Thumbnail file does
   * not exist it may be created with
   * {@link FileDocument#getThumbnail(int, int)}.
   * 
   * @param originalFile the original File
   * @param width maximum thumbnail width
   * @param height maximum thumbnail height
   * @return the thumbnail File in associated files directory if exists
   * @see AssociatedFilesManager#getFile(File, String)
   * @see AssociatedFilesManager#getAssociatedFile(File, String)
   * @see ThumbnailTag#createThumbnail(Data, String, Member, Map, int, int) 
   */
  public static File getThumbnailFile(File originalFile, int width, int height) {
    return getThumbnailFile(originalFile, width, height, false);
  }

  /**
   * Create a square thumbnail file with associated files manager. Thumbnail
   * file does not exist it may be created with
   * {@link FileDocument#getThumbnail(int, int)}.
   * 
   * @param originalFile the original File
   * @param width maximum thumbnail width
   * @param height maximum thumbnail height
   * @return the thumbnail File in associated files directory if exists
   * @see AssociatedFilesManager#getFile(File, String)
   * @see AssociatedFilesManager#getAssociatedFile(File, String)
   */
  public static File getThumbnailFile(File originalFile, int width, int height, boolean square) {
    return getThumbnailFile(originalFile, width, height, square, null);
  }

  public static File getThumbnailFile(File originalFile, int width, int height, boolean square, String format) {
    if (originalFile == null) {
      throw new IllegalArgumentException("file cannot be null");
    }

    String thumbFilename = getThumbnailFilename(originalFile.getName(), width, height, square, format);
    try {
      // Get existing associated thumbnail file
      AssociatedFilesManager afm = AssociatedFilesManager.getInstance();
      // An existing thumbnail is reused. Otherwise the path where it should be created is
      // returned; the file itself is not made here.
      File thumbFile = afm.getFile(originalFile, thumbFilename);
      if (thumbFile != null && thumbFile.exists()) {
        return thumbFile;
      }
      // Create thumbFile in the associated thumb path
      return afm.getAssociatedFile(originalFile, thumbFilename);
    } catch (Exception e) {
      logger.warn("Cannot create thumbnail file with associated files mechanism, fall back to old mechanism : "
          + e.getMessage(), e);
    }
    // Reached only when the associated files manager throws. The thumbnail is then placed next to
    // the original, the layout getFileFromThumbnail also checks.
    return new File(originalFile.getParentFile(), thumbFilename);
  }

  /**
   * Try to find the original file based on a file object that is supposedly a
   * thumbnail. This will work on both the new associated files, and the legacy
   * associated files.
   * 
   * @param thumbnailFile The File object of which to find
   *          the original document
   * @return <code>null</code> if the thumbnail could not correctly identified
   */
  public static File getFileFromThumbnail(File thumbnailFile) {
    if (thumbnailFile == null) {
      return null;
    }
    // Strips the thumbnail prefix and the added image extension. Example:
    // "th-120x90-photo.png.jpg" gives "photo.png".
    String name = Util.replace(thumbnailFile.getName(), "s!th-\\d+x\\d+(-square)?-(.*)\\.(gif|jpg|png)!$2!g");
    if (thumbnailFile.getParentFile() == null) {
      return null;
    }
    // The original file is one directory higher (in the case of the associated files)
    File file = new File(thumbnailFile.getParentFile().getParentFile(), name);
    // Looks first in the grandparent directory, where associated files live one level below the
    // original. Then it looks in the same directory, the older layout.
    if (!file.exists()) {
      // But also in the same directory (legacy associated files)
      file = new File(thumbnailFile.getParentFile(), name);
      if (!file.exists()) {
        // No original file found
        file = null;
      }
    }
    return file;
  }


  /**
   * Returns the thumbnail path for the original FileDocument image
   * 
   * <p>
   * If thumbnail does not exist it is created with
   * {@link ThumbnailTag#createThumbnail(Data, String, Member, Map, int, int)}.
   * It is recommended to use this method from background in order to avoid JSP 
   * performance penalty.
   * </p>
   * 
   * <p>
   * If it fails, then it returns <code>null</code>
   * </p>
   * 
   * @param width maximum thumbnail width
   * @param height  maximum thumbnail height
   * 
   * @see ThumbnailTag
   * @see ThumbnailTag#createThumbnail(Data, String, Member, Map, int, int)
   * 
   * @return The path to the thumbnail
   */
  public String getThumbnail(int width, int height) {
    File thumbnail = ThumbnailTag.createThumbnail(this, null, null, null, width, height);
    if (thumbnail != null && thumbnail.exists()) {
      return channel.getRelativePath(thumbnail);
    } else {
      return null;
    }
  }
  
  /**
   * Indicates if the provided parameter is a thumbnail or not
   * 
   * @param f The file to check
   * @return <code>true</code> if the provided parameter is a thumbnail, <code>false</code> otherwise
   */
  public static boolean isThumbnail(File f) {
    if (f == null) {
      return false;
    }
    
    return f.getName().matches(THUMBNAIL_REGEXP);
  }

  /**
   * Indicates if the provided document support thumbnail feature and might have a generated thumbnail
   * 
   * @return <code>true</code> if the provided document supports thumbnail feature
   */
  public boolean supportsThumbnail() {
    if (contentType == null) {
      return false;
    }

    // Handle by default
    if (isWebImage()) {
      return true;
    }

    // Check specific formats
    if (contentType.startsWith(FileDocument.OPENXML_PRESENTATION_MIMETYPE)) {
      return true;
    }
    if (contentType.startsWith(FileDocument.OPENOFFICE_MIMETYPE)) {
      return true;
    }

    // Check custom rule
    return ThumbnailPolicyManager.getInstance().supportsThumbnail(this, false);
  }

  /**
   * Returns default FileDocument workflow.
   */
  public static Workflow getDefaultWorkflow() {
    return WorkflowManager.getInstance().getDefaultFileDocumentWorkflow();
  }

  /**
   * Returns the first <code>FileDocument</code> referring to the given
   * <code>associatedFile</code>. <b>Notice that</b>, <code>null</code> may be
   * returned even if the associatedFile was actually a
   * <code>FileDocument</code> thumbnail.
   * 
   * @param associatedFile The physical file uploaded by a FileDocument object
   * @return The first FileDocument found or <code>null</code> if no document
   *         match
   */
  public static FileDocument getFileDocumentFromFile(File associatedFile) {
    if (associatedFile == null) {
      return null;
    }

    String path = channel.getRelativePath(associatedFile);
    return getFileDocumentFromFilename(path);
  }

  /**
   * Returns the first <code>FileDocument</code> with given
   * <code>filename</code>. <b>Notice that</b>, <code>null</code> may be
   * returned even if the filename was actually a thumbnail file
   * 
   * @param filename The filename of a file uploaded by a FileDocument object
   * @return The first fileDocument found or <code>null</code> if no document
   *         match
   */
  public static FileDocument getFileDocumentFromFilename(String filename) {
    if (Util.isEmpty(filename)) {
      return null;
    }
    
    TreeSet<Data> set = channel.getFileIndexedDataSet(filename);
    if (set == null) {
      return null;
    }

    // Returns the first FileDocument in the set's order. Other data sharing the filename are
    // skipped.
    for (Data data : set) {
      if (data instanceof FileDocument) {
        return (FileDocument) data;
      }
    }
    return null;
  }
  
  /**
   * Checks if the provided <code>contentType</code> is a generic content-type.<br>
   * 
   * Generic content-type marks the provided one has unclear.<br>Those types can be defined in the
   * properties using the key <code>file-document.generic-types</code>
   * 
   * @param contentType The content-type to check
   * @return <code>true</code> if the content-type is a generic content-type
   */
  public static boolean isGenericContentType(String contentType) {
    if (Util.isEmpty(contentType)) {
      return false;
    }
    
    // Built once from the whitespace-separated "file-document.generic-types" property and reused
    // on later calls.
    if (genericContentTypeSet == null) {
      // Compute the set of generic content-types
      String genericTypeProp = channel.getProperty("file-document.generic-types");
      ArrayList<String> typeList = Util.splitToList(genericTypeProp, "\r\n\t ");
      genericContentTypeSet = new HashSet<String>(typeList);
    }
    
    return genericContentTypeSet.contains(contentType);
  }
  
  /**
   * Retrieves the default content-type that will be used for IO operations.<br>
   * Default value is currently <code>application/octet-stream</code> and can be redefined in the
   * properties using the key <code>file-document.generic-type.default</code>
   * 
   * @see #getRealContentType(String, String)
   * @see #getContentTypePattern()
   * 
   * @return the default content-type to use.
   */
  public static String getDefaultContentType() {
    if (defaultContentType == null) {
      // Setup default content-type
      defaultContentType = channel.getProperty("file-document.generic-type.default", "application/octet-stream");
    }
    return defaultContentType;
  }
  
  /**
   * Retrieves the compiled regular expression pattern to use for checking if a content-type is valid.<br>
   * The regular expression can be redefined in properties with the key <code>file-document.content-type-regex</code>
   * 
   * @return the {@link Pattern} to use for checking content-type validity.
   */
  private static Pattern getContentTypePattern() {
    if (contentTypePattern == null) {
      // Get configured regular expression for content-type checking
      String typePattern = channel.getProperty("file-document.content-type-regex", DEFAULT_CONTENT_TYPE_REGEX);
      try {
        // A configured regex that fails to compile falls back to the built-in one. The compiled
        // pattern is cached.
        contentTypePattern = Pattern.compile(typePattern);
      } catch (PatternSyntaxException exc) {
        logger.warn("Could not compile content type regular expression " + typePattern + ". Default will be used.");
        contentTypePattern = Pattern.compile(DEFAULT_CONTENT_TYPE_REGEX);
      }
    }
    return contentTypePattern;
  }
  
  /**
   * Canonifies given <code>contentType</code> by retrieving the <em>real</em> content type that
   * should be used for IO operations.<br>
   * The real mime type will be the one contained in {@link FileDocument#getContentType()} if it is
   * a valid one, or the one matching the extension returned by {@link IOUtil#getExtension()}, or -
   * in last case - the default one (retrieved thanks to
   * {@link FileDocument#getDefaultContentType()}).
   * <p>
   * If the content Type is not valid according to the pattern provided by
   * {@link FileDocument#getContentTypePattern()}, it will be considered as invalid and the default
   * one will be used.
   * <p>
   * If the content-type is generic (marked as generic by the properties), then it will be
   * discarded too and the one matching the extension will be prefered to it.
   * 
   * @param contentType the given mime type
   * @param extension the extension used to get the mime type
   * @return the <em>real</em> mime type to use.
   */
  public static String getRealContentType(String contentType, String extension) {
    // Lower case
    if (contentType != null) {
      // Lowercased first, so both the validity pattern and the property lookups compare against
      // lowercase types.
      contentType = contentType.toLowerCase();
    }

    // With neither a type nor an extension there is nothing to resolve, so the default type is
    // returned.
    if (Util.isEmpty(extension) && Util.isEmpty(contentType)) {
      if (logger.isTraceEnabled()) {
        logger.trace("getRealContentType('" + contentType + "', '" + extension + "') returns default content type '" + getDefaultContentType() + "'");
      }
      return getDefaultContentType(); // Use a binary generic one
    }
    
    // Normalize string
    String cleanType = contentType;
    // Parameters are dropped. Example: "text/html; charset=utf-8" becomes "text/html". A ';' at
    // index 0 is not stripped, so that string fails the pattern and the default is used.
    if (Util.notEmpty(contentType) && contentType.indexOf(';') > 0) {
      cleanType = contentType.substring(0, contentType.indexOf(';'));
    }
    
    // Check if given content type is valid
    if (cleanType != null && !getContentTypePattern().matcher(cleanType).matches()) {
      // An invalid type is replaced by the default. If the default is listed as generic and an
      // extension is known, the extension lookup below then replaces it again.
      cleanType = getDefaultContentType();
    }
    
    // If not valid, or generic, get default one by extension
    if (Util.notEmpty(extension) && (Util.isEmpty(cleanType) || FileDocument.isGenericContentType(cleanType))) {
      // A null, empty or generic type is resolved from "file-document.ext.<extension>", falling
      // back to the default. The result is then remapped through "file-document.type.<type>" if
      // that property exists.
      cleanType = channel.getProperty("file-document.ext." + extension, getDefaultContentType());
    }

    // Map the content type if a remapping of content type is configured
    String realType = channel.getProperty("file-document.type." + cleanType, cleanType);

    if (logger.isTraceEnabled()) {
      logger.trace("getRealContentType('" + contentType + "', '" + extension + "') returns real&canonified content type '" + realType + "'");
    }

    return realType;
  }

  /**
   * Returns the accessibility text for a file, giving the user a chance to
   * determine whether he really wants to download the file or not.<br>
   * Informations are:
   * <ul>
   * <li>translation of the document type information</li>
   * <li>file size</li>
   * </ul>
   * 
   * Used on media tag
   */
  public String getAccessibilityInformation(Locale locale, boolean insecable) {
    StringBuffer message = new StringBuffer();
    String type = getTypeInfo(locale.getLanguage());

    if (Util.notEmpty(type)) {
      message.append(channel.getProperty("ui.fo.filedocument.fileformat", "format")).append(' ');
      message.append(type).append(", ");
    }

    message.append(Util.formatFileSize(getSize(), locale, insecable));
    return message.toString();
  }
  
  // ///////////////////////////////////////
  //
  // Uploads
  //
  // ///////////////////////////////////////
  
  /**
   * Returns the whole path where the provided <code>fileName</code> will be
   * stored for a new FileDocument in the context of an upload.
   * 
   * <p>
   * This uses the policy implemented in {@link #getNewDocumentDirectoryAndName(String, String)}.
   * </p>
   * @see #getNewDocumentFilename(String)
   * @see #getNewDocumentDirectoryAndName(String, String)
   * 
   * @param fileName
   * 
   * @return The filename where the fileName parameter will be saved if used
   * in the context of a new document upload.
   */
  public static String getNewDocumentFilename(String fileName) {
    String[] result = getNewDocumentDirectoryAndName(fileName, null);
    return result[0] + result[1];
  }


  /**
   * Get a new destination (relative) directory and the name for a new document in the context
   * of an upload management.
   * 
   * @see #getNewDocumentFilename(String)
   * @see #getNewDocumentDirectoryAndName(String, String, Set)
   * 
   * @param fileName The name of the file uploaded
   * @param contentType The contentType of the document uploaded
   * @return A relative filename (from /upload/) where the file should be stored
   */
  public static String[] getNewDocumentDirectoryAndName(String fileName, String contentType) {
    return getNewDocumentDirectoryAndName(fileName, contentType, null);
  }
  
  /**
   * Get a new destination (relative) directory and the name for a new document
   * in the context of an upload management.
   * 
   * <p>
   * The <code>name</code> provided will be the qualified name of the file and
   * the directory will be the result of {@link #getNewDocumentDirectory(String)}. The
   * <code>contentType</code> parameter can be null and in such case, extension
   * is used to find suitable content-type.
   * </p>
   * 
   * @param fileName The name of the file uploaded
   * @param contentType The contentType of the document uploaded
   * @param validExtList The list of valid extensions
   * @return A relative filename (from /upload/) where the file should be stored
   * @see #getNewDocumentFilename(String)
   */
   public static String[] getNewDocumentDirectoryAndName(String fileName, String contentType, Set<String> validExtList) {
    if (fileName == null) {
      throw new IllegalArgumentException("fileName argument cannot be null");
    }
    
    // Precalculate some info that we use several times
    String qualifiedName = getQualifiedName(fileName);
    // The extension goes through the invalid-extension remap before the content type is resolved.
    // The target directory depends on that resolved type.
    String extension = getExtension(fileName, validExtList);
    contentType = FileDocument.getRealContentType(contentType, extension);
    
    // Index 0 is the directory, index 1 the unique name within it. Callers concatenate the two.
    String[] result = new String[2];
    result[0] = getNewDocumentDirectory(contentType);
    result[1] = getNewDocumentFileName(qualifiedName, extension, result[0]);
    return result;
  }
  
  /**
   * Retrieves the path for a new document depending on its content type.<br>
   * 
   * <p>
   * The path will be a new directory under <code>upload/docs/[contentType]</code>.
   * </p>
   * 
   * @param contentType The contentType of the document uploaded
   * @return A relative path (from channel root directory) where the file should be stored
   */
  private static String getNewDocumentDirectory(String contentType) {
    if (contentType == null) {
      throw new IllegalArgumentException("contentType must be specified and cannot be null");
    }
    
    return JcmsUtil.getNewDirectory(new File(channel.getUploadParentPath()), "upload/docs/" + contentType);
  }
  
  /**
   * Compute the name of the target file for the document to be uploaded with according to a folder
   * 
   * <p>Name is computed using following chain of rules:</p>
   * <ol>
   * <li>Qualified name &mdash; keep only the URL compliant portion of the name</li>
   * <li>Unique name &mdash; if file already exists, add a suffix to current name and try again</li>
   * <li>Filesystem limits &mdash;  if the filename exceeds filesystem maximum size, it may be truncated during previous step</li>
   * <li>Available &mdash; when a new file with such name can be created, return it
   * </ol> 
   * 
   * @param qualifiedName The file qualified name, that is, its name except extension
   * @param extension The file extension
   * @param documentDir The directory (relative to filesystem root) where name should be unique
   * @return The computed name
   */
  static String getNewDocumentFileName(String qualifiedName, String extension, String documentDir) {
    
    // 1. Qualified name
    String name = Util.buildID(qualifiedName, "-0-9a-z_A-Z\\."); 
    if (Util.isEmpty(name)) {
      // When cleaning leaves no usable characters, the current time in milliseconds becomes the
      // name.
      name = String.valueOf(System.currentTimeMillis());
    }
    qualifiedName = name;
    String suffix = "";
    if (channel.getBooleanProperty("file-document.urid", false)) {
      // With "file-document.urid" enabled, the channel urid is prefixed and kept in qualifiedName.
      // Any renaming for uniqueness then keeps the prefix.
      name = channel.getProperty("channel.urid") + "_" + name;
      qualifiedName = name;
    }
    if (Util.notEmpty(extension)) {
      suffix = "." + extension;
      name = name + suffix;
    }
    
    // 3. Handle file-system limitations
    name = truncateFilenameToFSLimit(name);
    
    // Simple generator
    if (Util.isEmpty(documentDir)) {
      // Without a directory no existence check is possible, so the cleaned and truncated name is
      // returned as is.
      return name;
    }
    
    // 2. Filename uniqueness, if filename is already taken
    String realPath = channel.getRealPath(documentDir);
    if (new File(realPath, name).exists()) { 
      // Actual name is taken, decorate it (basically using current time as suffix)
      qualifiedName = qualifiedName.replaceAll("_\\d\\d\\d\\d-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d?_\\d+", ""); // Remove any previous date suffix
      // The "s" pattern letter gives unpadded seconds. This is why the date-suffix regexes accept
      // one or two second digits.
      String dateStr = new SimpleDateFormat("yyyy-MM-dd_HH-mm-s_S").format(new Date());
      name = qualifiedName + "_" + dateStr;
      
      // Handle file-system limitations
      name = truncateFilenameToFSLimit(name + suffix);
    
      // "Elect" a new name, 
      File electedFile = new File(realPath, name);
      int i = 1;
      // The counter starts at 1 and goes up until a free name is found. Example:
      // "report_<date>.pdf" is taken, so "report_<date>_1.pdf", "report_<date>_2.pdf" and so on
      // are tried.
      while (electedFile.exists()) {
        name = qualifiedName + "_" + dateStr + "_" + i;
        name = truncateFilenameToFSLimit(name + suffix);
        electedFile = new File(realPath, name);
        i++;
      }
    }
    
    return name;
  }
  
  /**
   * Convert the provided filename to be auhtorized by the filesystem configured limits
   * (size and characters).<br/>
   * 
   * <p>This should respect the following rules:
   * <ul>
   * <li>name size &mdash; configurable with key "file-document.filename-limit".
   * It may be either the max characters or characters bytes size in the encoding used by the 
   * filesystem, see <a href="http://man7.org/linux/man-pages/man3/pathconf.3.html">pathconf</a>'s <c>_PC_NAME_MAX</c>
   * <ul>
   * <li>For <b>UTF-8</b> size in chars to be the same than in bytes, you can quote using <b>RFC-3986</b>, 
   * see {@link java.net.URLEncoder#encode(String)}</li>
   * </ul></li>
   * <li>illegal characters &mdash; you can check allowed characters profile in <a href="http://man7.org/linux/man-pages/man7/portable_filename.7.html">portable_filename</a>, 
   * -- here we only check for max size limit</li>
   * </ul>
   * 
   * <p>
   * When truncated name contains suffix added because it is not unique, its size is preserved in
   * truncated name.
   * </p>
   * 
   * @param name The actual filename which may contains some invalid part
   * 
   * @return the filename that way to be written by filesystem
   */
  static String truncateFilenameToFSLimit(String name) {
    // The limit defaults to 128 characters. Names at or under the limit, and null, are returned
    // unchanged.
    int fsSizeLimit = channel.getIntegerProperty("file-document.filename-limit", 128);
    if (name == null || name.length() <= fsSizeLimit) {
      return name;
    }
    // Extract filename parts
    Matcher matcher = truncateFilenamePattern.matcher(name);
    
    // Name does not match known pattern, truncate it roughly
    if (!matcher.matches()) {
      // A name without a 2 to 4 character alphanumeric extension is cut at the limit. A longer
      // extension can therefore be truncated along with the rest.
      return Util.truncate(name, fsSizeLimit);
    }
    
    // Truncate name (preserving suffix size)
    String base = matcher.group(1);
    String suffix = Util.getString(matcher.group(2), "");
    String ext = matcher.group(3);
    // Only the base is shortened, so the uniqueness date suffix and the extension keep their full
    // length. Example: a 24-character date suffix and ".pdf" under a 128 limit leave 100
    // characters for the base.
    base = Util.truncate(base, fsSizeLimit - (suffix.length() + ext.length()));
    
    return base + suffix + ext;
  }

  // ///////////////////////////////////////
  //
  // Static utils
  //
  // ///////////////////////////////////////
  
  /**
   * Get the filename's file extension.<br>
   * The extension is the part of <code>filename</code> that follows the last dot ('.').
   * 
   * @return the filename's extension is lowercase or empty string if not any
   */
  public static String getExtension(String filename) {
    return getExtension(filename, null);
  }
  
  /**
   * Get the filename's file extension with valid extension list management strategy
   * 
   * <p>See {@link #getExtension(String)} for extension retrieval rule.</p>
   * 
   * @param filename The name of the file from which we want the extension
   * @param validExtensionList Either <code>null</code> or a list of valid extensions enabling to override invalid extension management
   * 
   * @see #getExtension(String)
   * @see #getNewDocumentFileName(String, String, String)
   * 
   * @return the extension of the provided filename in lowercase.
   */
  public static String getExtension(String filename, Set<String> validExtensionList) {
    // Example: with "file-document.invalid-extension.jsp" set, "x.JSP" returns the mapped value
    // unless "jsp" is in the valid list.
    String extension = IOUtil.getExtension(filename).toLowerCase();
    // Check for prohibited extension
    if (validExtensionList == null || !validExtensionList.contains(extension)) {
      extension = channel.getProperty("file-document.invalid-extension." + extension, extension);
    }
    return extension;
  }
  
  /**
   * Returns the qualified name of a given file
   * 
   * @see IOUtil#getQualifiedName(String)
   * 
   * @param filename The filename
   * @return The qualified name of the filename
   */
  public static String getQualifiedName(String filename) {
    // The qualified name is HTML-escaped, so it is ready for markup and for use as a title.
    return JcmsUtil.escapeHtml(IOUtil.getQualifiedName(filename));
  }

  // ///////////////////////////////////////
  //
  // Comparators
  //
  // ///////////////////////////////////////

  /**
   * The {@link ContentTypeComparator} enables to sort the list wrt Content Type
   * and additionally to title
   */
  public static <T extends FileDocument> Comparator<T> getContentTypeComparator() {
    return new ContentTypeComparator<>();
  }

  public static class ContentTypeComparator<T extends FileDocument> extends Publication.TitleComparator<T> {
    /**
     * The content Type comparator
     */
    @Override
    public int compare(T d1, T d2) {
      if (d1 == null) {
        return (d2 == null) ? 0 : -1;
      }
      if (d2 == null) {
        return 1;
      }
      int ret = d1.getContentType().compareTo(d2.getContentType());
      if (ret != 0) {
        return ret;
      }
      return super.compare(d1, d2);
    }
  } // End of FileDocument.ContentTypeComparator

  /**
   * The {@link SizeComparator} enables to sort the list wrt File Size and
   * additionally to title
   */
  public static <T extends FileDocument> Comparator<T> getSizeComparator() {
    return new SizeComparator<>();
  }

  public static class SizeComparator<T extends FileDocument> extends Publication.TitleComparator<T> {
    @Override
    public int compare(T d1, T d2) {
      if (d1 == null) {
        return (d2 == null) ? 0 : -1;
      }
      if (d2 == null) {
        return 1;
      }
      long ret = d1.getSize();
      // Sorts ascending by size, then by title. Example: sizes 10 and 20 give 20-10 = 10 > 0, so
      // the 10-byte document comes first.
      ret = d2.getSize() - ret;
      if (ret > 0) {
        return -1;
      } else if (ret < 0) {
        return 1;
      }
      return super.compare(d1, d2);
    }
  } // End of FileDocument.SizeComparator

  /**
   * The {@link DimensionsComparator} enables to sort the list wrt Dimensions
   * and additionally to title
   */
  public static <T extends FileDocument> Comparator<T> getDimensionsComparator() {
    return new DimensionsComparator<>();
  }

  public static class DimensionsComparator<T extends FileDocument> extends Publication.TitleComparator<T> {
    @Override
    public int compare(T d1, T d2) {
      if (d1 == null) {
        return (d2 == null) ? 0 : -1;
      }
      if (d2 == null) {
        return 1;
      }
      // Sorts ascending by pixel area, width times height. Documents with unknown dimensions have
      // area 0 and come first.
      long tmp = d1.getWidth() * d1.getHeight();
      tmp = d2.getWidth() * d2.getHeight() - tmp;
      if (tmp > 0) {
        return -1;
      } else if (tmp < 0) {
        return 1;
      }
      return super.compare(d1, d2);
    }
  } // End of FileDocument.DimensionsComparator

  /**
   * The {@link DurationComparator} enables to sort the list wrt Duration and
   * additionally to title
   */
  public static <T extends FileDocument> Comparator<T> getDurationComparator() {
    return new DurationComparator<>();
  }

  public static class DurationComparator<T extends FileDocument> extends Publication.TitleComparator<T> {
    @Override
    public int compare(T d1, T d2) {
      if (d1 == null) {
        return (d2 == null) ? 0 : -1;
      }
      if (d2 == null) {
        return 1;
      }

      // Sorts ascending by duration. Documents without a duration (-1) come before all timed
      // media.
      long tmp = d2.getDuration() - d1.getDuration();

      if (tmp > 0) {
        return -1;
      } else if (tmp < 0) {
        return 1;
      }
      return super.compare(d1, d2);
    }
  } // End of FileDocument.DurationComparator

  /**
   * Returns a comparator from a property name. Specific properties are:
   * contentType, dimensions, duration and size; other properties are handled
   * by {@link Publication#getComparator(Class, String, boolean)}. If
   * <code>reverse</code> is true, the comparator is reversed.
   */
  public static Comparator<FileDocument> getComparator(String property, boolean reverse) {
    Comparator<FileDocument> cmp = null;

    // A null property gives a null comparator, and no reverse wrapper is applied.
    if (property == null) {
      // Noop!!
    } else if (property.equalsIgnoreCase("contentType")) {
      cmp = getContentTypeComparator();
    } else if (property.equalsIgnoreCase("dimensions")) {
      cmp = getDimensionsComparator();
    } else if (property.equalsIgnoreCase("duration")) {
      cmp = getDurationComparator();
    } else if (property.equalsIgnoreCase("size")) {
      cmp = getSizeComparator();
    } else {
      cmp = Publication.getComparator(FileDocument.class, property, false);
    }
    if (reverse && cmp != null) {
      cmp = new ReverseComparator<>(cmp);
    }
    return cmp;
  }

  // ///////////////////////////////////////
  //
  // Filters
  //
  // ///////////////////////////////////////

  /**
   * Selects FileDocuments according to their content type. A type ending with
   * "/*" selects by prefix, an empty type or "*&#47;*" selects all.
   */
  public static class ContentTypeSelector implements DataSelector {
    String type;

    boolean selectAll;

    boolean prefixSearch = false;

    public ContentTypeSelector(String type) {
      this.type = type;
      if (Util.isEmpty(type)) {
        selectAll = true;
        return;
      }
      int wildcardIdx = type.indexOf("/*");
      if (wildcardIdx > 0) {
        this.type = type.substring(0, wildcardIdx);
        if (this.type.equals("*")) {
          selectAll = true;
        }
        prefixSearch = true;
      }
      if (logger.isDebugEnabled()) {
        logger.debug("ContentTypeSelector: type: " + type);
      }
    }

    @Override
    public boolean isSelected(Data d) {
      if (!(d instanceof FileDocument)) {
        return false;
      }

      FileDocument doc = (FileDocument) d;

      if (selectAll) {
        return true;
      }
      if (prefixSearch && doc.getContentType().startsWith(type)) {
        return true;
      }
      if (!prefixSearch && doc.getContentType().equals(type)) {
        return true;
      }
      return false;
    }
  } // End of FileDocument.ContentTypeSelector

  /**
   * Selects FileDocuments whose file size is between min and max (inclusive)
   */
  public static class SizeSelector implements DataSelector {
    long min;

    long max;

    public SizeSelector(long min, long max) {
      this.min = min;
      this.max = max;
    }

    @Override
    public boolean isSelected(Data d) {
      if (!(d instanceof FileDocument)) {
        return false;
      }
      long size = ((FileDocument) d).getSize();
      return size >= min && size <= max;
    }
  } // End of FileDocument.SizeSelector

  /**
   * Returns a selector that only selects FileDocument type objects and filters
   * out all non hidden FileDocuments
   * 
   * @see #HIDDEN_PSTATUS
   */
  public static HiddenSelector getHiddenSelector() {
    return new HiddenSelector();
  }

  public static class HiddenSelector implements DataSelector {
    /**
     * selects all hidden (pstatus == {@link #HIDDEN_PSTATUS}) fileDocument of
     * the "filedocument" workflow
     */
    @Override
    public boolean isSelected(Data d) {
      if (!(d instanceof FileDocument)) {
        return false;
      }

      FileDocument f = (FileDocument) d;

      if (f.getPstatus() != HIDDEN_PSTATUS) {
        return false;
      }

      // Hidden documents must also belong to the "filedocument" workflow.
      if (!"filedocument".equals(f.getWorkflow().getId())) {
        return false;
      }

      return true;
    }
  } // End of FileDocument.HiddenSelector

  /**
   * Returns a DataSelector that select FileDocuments according to their media
   * type :
   * <ul>
   * <li><code>"image"</code> to select FileDocuments with image content-type</li>
   * <li><code>"audio"</code> to select FileDocuments with audio content-type</li>
   * <li><code>"video"</code> to select FileDocuments with video content-type</li>
   * <li><code>"flash"</code> to select FileDocuments with flash content-type</li>
   * <li><code>"other"</code> to select FileDocuments with other content-type (HTML, PDF, DOC,...)</li>
   * <li><code>"all"</code> to select FileDocuments with all content-type (same behaviour as {@link #isMedia()})</li>
   * </ul>
   * 
   * @param mediaType Specifies the type of media you want to keep :
   * @return a new DataSelector corresponding to the specified media type
   * @see #getMediaType()
   */
  public static MediaTypeSelector getMediaTypeSelector(String mediaType) {
    return new MediaTypeSelector(mediaType);
  }

  public static class MediaTypeSelector implements DataSelector {
    private static final int ALL = 0;

    private static final int IMAGE = 1;

    private static final int AUDIO = 2;

    private static final int VIDEO = 3;

    private static final int FLASH = 4;

    private static final int OTHER = 5;

    final int                type;

    public MediaTypeSelector(String mediaType) {
      if ("all".equals(mediaType)) {
        type = ALL;
      } else if ("image".equals(mediaType)) {
        type = IMAGE;
      } else if ("video".equals(mediaType)) {
        type = VIDEO;
      } else if ("audio".equals(mediaType)) {
        type = AUDIO;
      } else if ("flash".equals(mediaType)) {
        type = FLASH;
      } else if ("other".equals(mediaType)) {
        type = OTHER;
      } else {
        throw new IllegalArgumentException("invalid media type for MediaTypeSelector");
      }
    }

    @Override
    public boolean isSelected(Data d) {
      if (!(d instanceof FileDocument)) {
        return false;
      }

      FileDocument doc = (FileDocument) d;

      switch (type) {
      case IMAGE:
        return doc.isImage();
      case AUDIO:
        return doc.isAudio();
      case VIDEO:
        return doc.isVideo();
      case FLASH:
        return doc.isFlash();
      case OTHER:
        return !doc.isImage() && !doc.isAudio() && !doc.isVideo() && !doc.isFlash();
      // ALL selects any media type. Non-media documents are only reached with "other".
      default:
        return doc.isImage() || doc.isAudio() || doc.isVideo() || doc.isFlash();
      }
    }
  } // End of FileDocument.MediaTypeSelector

  /**
   * Unzip all files contained in this file document as a file of type
   * application/zip
   * 
   * <p>
   * For each file contained in the zip, a new file document is created. The
   * newly created file document have the same properties (category, status,
   * workspace, ...) as this.
   * </p>
   * 
   * The filter parameter is currently not used.
   * 
   * @param filter
   * @param member
   * @return The number of FileDocument(s) created from the unzip operation
   */
  public long unzipToFileDocuments(FileFilter filter, Member member) {
    if (!"application/zip".equals(getContentType())) {
      return 0;
    } else {
      return unzipToFileDocuments(getFile(), null, this, member);
    }
  }

  /**
   * Unzip all files contained in <code>file</code> file as a file of type
   * application/zip
   * 
   * @param file the zip file to unzip
   * @param filter A filter to filter some files in the zip
   * @param reference A reference document to initialize new file document
   * @param member A member to initialize new file document
   * @return The number of FileDocument(s) created from the unzip operation,
   *         <code>-2</code> if the file could not be extracted successfully,
   *         <code>-1</code> if file does not exist
   */
  public static long unzipToFileDocuments(File file, FileFilter filter, FileDocument reference, Member member) {
    // Return codes: -1 when the zip is missing, -2 on any extraction or creation error, otherwise
    // the number of documents created.
    if (file == null || !file.exists()) {// Check if file exists
      return -1;
    }

    File tempDirectory = null;
    NDC.push("[Unzip" + Integer.toHexString(file.hashCode()) + "]");
    if (logger.isDebugEnabled()) {
      logger.debug("Unzipping file '" + file + "' to FileDocuments...");
    }
    try {
      tempDirectory = IOUtil.createTempDir();
      // Extract file to the temp directory 
      IOUtil.unzip(file, tempDirectory, filter);
      // Iterate on each extracted file in the space directory
      long docCount = directoryToFileDocuments(tempDirectory, filter, reference, member, Util.getHashMap("FileDocument.Unzipping", reference));
      if (logger.isDebugEnabled()) {
        logger.debug("Unzipping done. " + docCount + " FileDocuments created.");
      }
      return docCount;
    } catch (Exception e) {
      logger.warn("Could not extract zip file '" + file + "' to temporary directory '" + tempDirectory + "'",
          e);
    } finally {
      // Clean up
      if (tempDirectory != null) {
        // The temp directory is always deleted, and the NDC push is always popped, on success and
        // on error.
        IOUtil.deepDelete(tempDirectory);
      }
      NDC.pop();
    }
    return -2;
  }

  /**
   * Create a FileDocument for each file found in a directory
   * 
   * @param directory The directory to read
   * @param fileFilter Filter for extracted files
   * @param reference The reference of the document to create
   * @param member The member creating those documents
   * @param ctxt a context map which will be attached to created {@link FileDocument}.
   * @return The number of FileDocument created
   */
  public static long directoryToFileDocuments(File directory, FileFilter fileFilter, FileDocument reference, Member member, Map<String, ? extends Object> ctxt) {
    FileFilter filter = fileFilter;
    // Add ignored resources file filter
    FileFilter ignoredFileFilter = JcmsUtil.getIgnoredResourcesFileFiler();
    if (filter != null) {
      // The ignored-resources filter always applies, combined with any caller filter.
      filter = new AndFileFilter(ignoredFileFilter, filter);
    } else {
      filter = ignoredFileFilter;
    }

    // Get files matching filter recursively
    List<File> fileList = IOUtil.deepListFiles(directory, filter, true);

    // Create all documents for all files in the space extracted from the zip.
    List<FileDocument> docList = new LinkedList<>();
    for (File file : fileList) {
      // Attach parent directory to context
      Map<String, Object> internalCtxt = Util.getHashMap("FileDocument.Directory", directory);
      if (ctxt != null) {
        // Each file gets its own context map. Caller entries are added after
        // "FileDocument.Directory" and can override it.
        internalCtxt.putAll(ctxt);
      }
      FileDocument fd = fileToFileDocument(file, reference, member, internalCtxt);
      if (fd != null) {
        docList.add(fd);
      }
    }
    // The created documents are written back into the caller's map under
    // "FileDocument.DocumentsCollection". That map must therefore be mutable.
    if (ctxt != null) {
      // Attach created documents to context as collection
      ((Map<String, Object>) ctxt).put("FileDocument.DocumentsCollection", docList);
    }
    return docList.size();
  }

  /**
   * Create a FileDocument for a file. The file is moved to a new upload
   * location and the document informations (title, filename, ...) are
   * extracted from the file and the reference FileDocument.
   * 
   * <p>
   * The upload permission and the creation rights are checked before the
   * document is created.
   * </p>
   * 
   * @param file The file to be added
   * @param reference A reference document used as template for the new upload
   * @param member The member creating those documents
   * @param context a context map which will be attached to created {@link FileDocument}.
   * @return 
   *         <ul>
   *         <li>The created document</li>
   *         <li><code>null</code> if file document cannot be created</li>
   *         </ul>
   */
  static FileDocument fileToFileDocument(File file, FileDocument reference, Member member, Map<String, ? extends Object> context) {
    // Moves the file into the upload tree before any checks run. When the permission check or
    // checkCreate refuses it, the moved target is deleted and null is returned, so no orphan file
    // is left behind. A null reference returns at once without touching the file.
    if (reference == null) {
      return null;
    }

    NDC.push(MessageFormat.format("[FileToFileDoc{0}]", Integer.toHexString(file.hashCode())));
    if (logger.isDebugEnabled()) {
      logger.debug(MessageFormat.format("Creating FileDocument from file ''{0}'', using reference FileDocument...", file));
    }
    try {
      String filename = FileDocument.getNewDocumentFilename(file.getName());
      // The target name comes from getNewDocumentFilename, which has already made the name unique
      // in its directory. A failed move is still treated as a clash, and whatever sits at the
      // target path is deleted.
      File targetFile = new File(channel.getRealPath(filename));

      // Move the file to the computed name in the upload directory -- this considers we have uniqueness
      // Management of filename clash, if for examples one of the moved file
      // is already present in the previous zip file.
      if (!IOUtil.moveFile(file, targetFile)) {
        if (logger.isDebugEnabled()) {
          logger.debug(MessageFormat.format("Could not move file ''{0}'' to ''{1}''", file, targetFile));
        }
        // Delete the file if can not be moved so that we have a clean directory.
        targetFile.delete();
        return null;
      }
      
      // Compute document contentType from channel configuration or create a new default one 
      String contentType = FileDocument.getRealContentType(null, getExtension(filename));
      
      FileDocument referenceCopy = (FileDocument) reference.clone();
      // The clone still names the reference's file, and initCopy copies the physical file whenever
      // a filename is set. Clearing the filename first stops that copy, so the moved upload set
      // just below is the only file this document owns.
      referenceCopy.setFilename(null);
      // Initialize document title, categories, ...
      referenceCopy.initCopy(member);
      referenceCopy.setTitle(getQualifiedName(filename));
      referenceCopy.setFilename(filename);
      referenceCopy.setOriginalFilename(filename);
      referenceCopy.setContentType(contentType);
      referenceCopy.assignCommonPublicationFields(reference);
      
      DocUploadInfo uploadInfo = new DocUploadInfo(referenceCopy);
      if (!uploadInfo.checkPermission()) {
        if (logger.isDebugEnabled()) {
          logger.debug(MessageFormat.format("Upload permission refused for FileDocument ''{0}''", referenceCopy));
        }
        // Upload rejected: delete the file and return null.
        targetFile.delete();
        return null;
      }
      
      ControllerStatus uploadAccept = referenceCopy.checkCreate(member);
      
      // Return the result
      if (uploadAccept.hasFailed()) {
        if (logger.isDebugEnabled()) {
          logger.debug(MessageFormat.format("Check create failed for FileDocument ''{0}'': {1}", referenceCopy, uploadAccept.getMessage(null)));
        }
        // Creation rejected: delete the file and return null.
        targetFile.delete();
        return null;
      }

      // When the context holds "DoNotStore", performCreate has already run, but the caller gets
      // null instead of the document.
      referenceCopy.performCreate(member, context);
      // Check if we can store the document if 'DoNotStore' context indicate that exception
      if (context.containsKey("DoNotStore")) {
        return null;
      }

      // On success return the new document
      return referenceCopy;
    } finally {
      NDC.pop();

    }
  }
  
  static boolean checkFileDocumentExists() {
    if (!checkFileDocumentExistsComputed) {
      checkFileDocumentExists = Channel.getChannel().getBooleanProperty("channel.check-file-exists", true);
    }
    return checkFileDocumentExists;
  }
  
  // ///////////////////////////////////////
  //
  // Controller Methods
  //
  // ///////////////////////////////////////
  
  /**
   *
   * <p>
   * Data can be created from a physical file that does not exists.<br>
   * Therefore existence of the file is checked using the property 'channel.check-file-exists'
   *  
   * @see com.daldator.jcms.Data#checkIntegrity(java.util.Map)
   */  
  @Override
  public ControllerStatus checkIntegrity(Map ctxt) {
    // Checks run in order and the first failure is returned: parent checks, remote URI, upload
    // directory bounds, then for local files the filename, file existence and clashes with other
    // documents.
    ControllerStatus ret = super.checkIntegrity(ctxt);
    if (ret.hasFailed()) {
      return ret;
    // Remote URI must be valid
    } else if (!Util.isValidUri(remoteUri)) {
      ret = new ControllerStatus();
      ret.setProp("ui.filedocument.msg.bad-remote-uri");
      return ret;
    // Never allow filename outside the authorized directory
    } else if (!JcmsUploadFormHandler.isFakeUniqueId(id) && Util.notEmpty(getFilename())
        && channel.getRealPath("/upload/", getFilename()) == null) {
        // Documents with a fake unique id, meaning temporary uploads, skip the upload-directory
        // bound check, because their files may live in the temp upload areas that getFile also
        // accepts.
        logger.info("CheckIntegrity : Invalid filename specified for " + JcmsUtil.dataToString(this)
            + " : '" + this.filename + "' is outside authorized upload directory.");
        ret = new ControllerStatus();
        ret.setProp("ui.filedocument.msg.bad-filename", filename);
        return ret;
    } else if (isLocalFile()) {
      // If local file => filename is mandatory
      if (Util.isEmpty(filename)) {
          ret = new ControllerStatus();
          ret.setProp("ui.filedocument.msg.empty-filename");
          return ret;
      } else if (FileDocument.checkFileDocumentExists() && (getFile() == null || !getFile().exists())) {
        // Existence is only enforced when "channel.check-file-exists" is on, which is its default.
        ret = new ControllerStatus();
        ret.setProp("ui.filedocument.msg.bad-filename", filename);
        return ret;
      } else if (ctxt != null ? Util.toBoolean(ctxt.get(CTXT_CHECK_FILE_REFERRER), true) : true) {
        // Check that no other FileDocument references the same file
        TreeSet<Data> fileSet = channel.getFileIndexedDataSet(filename);
        // Builds the set of other FileDocuments whose filename is exactly the same. The referrer
        // check is on unless the context sets CTXT_CHECK_FILE_REFERRER to false.
        if (Util.notEmpty(fileSet)) {
          Set<Data> fileClashSet = new HashSet<>(fileSet);
          for (Iterator<Data> iter = fileClashSet.iterator(); iter.hasNext();) {
            Data datum = iter.next();
            // keep only FileDocuments
            if (!(datum instanceof FileDocument)) {
              iter.remove();
            } else {
              FileDocument doc = (FileDocument) datum;
              // referencing exactly the same filename
              if (!filename.equals(doc.getFilename())) {
                iter.remove();
              }
            }
          }
          Data origin;
          // A new or detached instance is compared through the stored copy with the same id, so a
          // document never clashes with itself.
          if (isInDatabase()) {
            origin = this;
          } else {
            origin = channel.getData(this.getId());
          }
          if (origin != null) {
            fileClashSet.remove(origin);
          }
          // Work copies, the main instance and the main instance's work copies legally share the
          // file, so they are not counted as clashes.
          fileClashSet.removeAll(getWorkCopySet());
          if (mainInstance != null) {
            fileClashSet.remove(mainInstance);
            fileClashSet.removeAll(mainInstance.getWorkCopySet());
          }
          if (fileClashSet.size() > 0) {
            ret = new ControllerStatus();
            ret.setProp("ui.filedocument.msg.filedoc-exist", new Integer(fileClashSet.size()), Util.join(fileClashSet, ", ", 5, "..."));
            return ret;
          }
        }
      }
    }
    return ControllerStatus.OK;
  }

  // ///////////////////////////////////////
  //
  // Controller Methods
  //
  // ///////////////////////////////////////

  @Override
  public void performUpdate(Member loggedMember, Map ctxt) {
    prepareUpdateContext(ctxt);

    // Check if file or upload date has changed
    FileDocument previous = ctxt != null ? (FileDocument) ctxt.get("Data.previous") : null;
    if (previous != null) {
      // A null current filename also counts as changed. Any change to the file or its upload date
      // clears the PDF upload date, since the associated PDF no longer matches.
      boolean fileChanged = !(getFilename() != null && getFilename().equals(previous.getFilename()));
      boolean dateChanged = !HibernateUtil.dateEquals(getUploadDate(), previous.getUploadDate());
      if (fileChanged || dateChanged) {
        setPdfUploadDate(null); // Re-set the PDF upload date automatically
      }
    }

    // init() must run after the parent update, so cached content-type flags, dimensions and file
    // are recomputed from the saved values.
    super.performUpdate(loggedMember, ctxt);

    // This will force the refresh of the 'contentType' property
    init();

    // Also refresh "previous" data
    FileDocument previousFd = isDBData() ? previous : (FileDocument) channel.getData(getId());
    // For database data the previous instance from the context is refreshed. Otherwise the stored
    // channel instance is used, so neither keeps stale cached values.
    if (previousFd != null) {
      previousFd.init();
    }
  }

  @Override
  public void performDelete(Member loggedMember, Map ctxt) {
    String msg = "performDelete: deleting associated files of " + JcmsUtil.dataToString(this);
    // Associated files are kept on work copy merge or file merge, because the surviving document
    // still uses the file.
    super.performDelete(loggedMember, ctxt);

    // Remove associated files unless merging
    if (ctxt == null ||
        !ctxt.containsKey(DataController.CTXT_WORK_COPY_MERGE) && !ctxt.containsKey(CTXT_FILE_MERGE)) {
      if (logger.isDebugEnabled()) {
        logger.debug(msg);
      }

      deleteAssociatedFiles();
    }
  }

  @Override
  protected void performAfterWrite(int mode, Member loggedMember, Map ctxt) {
    super.performAfterWrite(mode, loggedMember, ctxt);
    // Modes are 0 create, 1 update and 2 delete. Create and update return early, so the quota
    // update at the end of the method runs only for delete and any other mode.
    if (mode == OP_CREATE) { // create
      QuotaManager.getInstance().updateAfterFileDocumentChange(this);
      return;
    } else if (mode == OP_UPDATE) { // update
      QuotaManager.getInstance().updateAfterFileDocumentChange(this);
      // "docUploadPreviousFile" is set when a new upload replaces the file. The old file's
      // thumbnails, PDF and other associated files are removed because they describe content that
      // is gone.
      File oldFile = ctxt != null ? (File) ctxt.get("docUploadPreviousFile") : null;
      if (oldFile != null) {
        // delete all associated file when an uploaded overrides a previous
        // one.
        try {
          AssociatedFilesManager.getInstance().deleteAllAssociatedFile(oldFile);
        } catch (IOException e) {
          Logger.getLogger(getClass()).warn(
              "Exception when cleaning associated file for " + oldFile, e);
        }
      }
      if (isTrashed()) {
        // Clean associated public links
        PublicLinkManager.getInstance().processDocumentDeletion(this);
      }
      return;
    } else if (mode == OP_DELETE) { // delete
      // Remove associated files unless merging
      try {
        // Associated files are kept during a work copy merge or a file merge, because the
        // surviving document still uses the same file.
        if (ctxt == null ||
            !ctxt.containsKey(DataController.CTXT_WORK_COPY_MERGE) && !ctxt.containsKey(CTXT_FILE_MERGE)) {
          AssociatedFilesManager.getInstance().deleteAllAssociatedFile(getFile());
        }
      } catch (IOException e) {
        Logger.getLogger(getClass()).warn(e.getMessage(), e);
      }
      // Clean associated public links
      PublicLinkManager.getInstance().processDocumentDeletion(this);

    }
    QuotaManager.getInstance().updateAfterFileDocumentChange(this);
  }

  @Override
  protected void prepareMergeCopy(Publication source) {
    // Descriptions in other languages are merged. All file fields and dates from this instance
    // overwrite those of the target.
    super.prepareMergeCopy(source);

    ((FileDocument) source).setDescription(getDescription());
    ((FileDocument) source).setDescriptionML(
        JcmsUtil.getMergedMLMap(getDescriptionML(), ((FileDocument) source).getDescriptionML()));

    ((FileDocument) source).setFilename(getFilename());
    ((FileDocument) source).setOriginalFilename(getOriginalFilename());
    ((FileDocument) source).setRemoteUri(getRemoteUri());
    ((FileDocument) source).setContentType(getContentType());

    ((FileDocument) source).setUploadDate(getUploadDate());
    ((FileDocument) source).setPdfUploadDate(getPdfUploadDate());
  }

  /**
   * Generate a new Date for the upload date attribute.
   * 
   * 
   * @return a new {@link Date}
   */
  public Date generateUploadDate() {
    // Milliseconds are dropped when the database cannot store them. The stored value then
    // round-trips equal, as compared in performUpdate.
    return (isDBData() && !HibernateUtil.supportDateMillis()) ? DateUtil.getNewDateWithoutMillis(): new Date();
  }

  // ///////////////////////////////////////
  //
  // Signature
  //
  // ///////////////////////////////////////
  @Override
  public Set<String> getAllFilePath() {
    Set<String> list = new TreeSet<>();
    if (Util.notEmpty(getFilename())) {
      list.add(getFilename());
    }
    return list;
  }

  @Override
  public String computeSignature(boolean setNextID, boolean obfuscate) {
    String signature = super.computeSignature(setNextID, false);

    signature += "|" + (uploadDate == null ? "" : uploadDate.getTime());
    signature += "|" + (pdfUploadDate == null ? "" : pdfUploadDate.getTime());
    signature += "|" + (filename == null ? "" : filename);
    signature += "|" + (getRemoteUri() == null ? "" : getRemoteUri());
    signature += "|" + (contentType == null ? "" : contentType);
    signature += "|" + (originalFilename == null ? "" : originalFilename);

    return !obfuscate ? signature : Util.md5Base64(signature);
  }

  /**
   * Merge this document into the given target document: the target receives
   * the file of this document, then this document is deleted.
   */
  public ControllerStatus mergeWith(FileDocument target, Member loggedMember) {
    // Order matters: the target is updated first and the source is deleted only if that update
    // succeeds. A failed update leaves both documents as they were.
    if (target == null || !isPersisted() || !target.isPersisted()) {
      return ControllerStatus.FORBIDDEN;
    }
    if (target == this) {
      ControllerStatus status = new ControllerStatus();
      status.setProp("ui.work.doc.merge.msg.self", this);
      return status;
    }
    if (this.isRemote() || target.isRemote()) {
      ControllerStatus status = new ControllerStatus();
      status.setProp("ui.work.doc.merge.msg.no-remote", this);
      return status;
    }
    // Check modify on this (source) and write on target
    if (loggedMember == null || !loggedMember.canDeleteOther(this) || !loggedMember.canWorkOn(target)) {
      logger.warn(loggedMember + " cannot merge " + this + " with " + target);
      return ControllerStatus.FORBIDDEN;
    }
    // Check this can be deleted
    ControllerStatus status1 = checkDelete(loggedMember);
    if (!status1.isOK()) {
      return status1;
    }
    if (logger.isDebugEnabled()) {
      logger.debug("Merge " + this + " with " + target);
    }
    // Update target -- with stop on error
    Map<String, Object> mmap = Util.getHashMap("isBatchOperation", Boolean.TRUE);
    FileDocument updateInstance = (FileDocument) target.getUpdateInstance();

    // Hand merge FileDocument
    updateInstance.setFilename(getFilename());
    updateInstance.setContentType(getContentType());
    updateInstance.setOriginalFilename(getOriginalFilename());
    // CTXT_FILE_MERGE tells the delete hooks not to remove associated files, because the target
    // now points at the same physical file.
    mmap.put(CTXT_FILE_MERGE, Boolean.TRUE); // See prepareUpdateContext()
    // While the target is checked, this source still references the same filename. The referrer
    // check in checkIntegrity would therefore report a clash, so it is switched off for this
    // update only.
    mmap.put(CTXT_CHECK_FILE_REFERRER, Boolean.FALSE); // Do not check fileDoc ref.
    ControllerStatus status = updateInstance.checkAndPerformUpdate(loggedMember, mmap);
    if (!status.isOK()) {
      return status;
    }
    mmap = Util.getHashMap("isBatchOperation", Boolean.TRUE);
    mmap.put(CTXT_FILE_MERGE, Boolean.TRUE); // See prepareUpdateContext()
    // Marks this instance so its physical file is kept during the delete that follows, since the
    // target has taken it over.
    setExtraInfo(DO_NOT_REMOVE_FILE, Boolean.TRUE);
    status1 = checkAndPerformDelete(loggedMember, mmap);
    if (!status1.isOK()) {
      return status1;
    }
    return status;
  }

  public String getDownloadTicket() {
    return IOUtil.getDownloadTicket(getFile());
  }

  /**
   * {@link FilenameFilter} that can use configured regular expressions to test if the file is an
   * associated file
   * 
   * @see AssociatedFilesManager
   * @see AssociatedFilesManager#getAssociatedFile(File, String)
   */
  public static class AssociatedFileFilter implements FilenameFilter {
    private List<Pattern> validPatternList = new LinkedList<>();

    /**
     * Build a new FilenameFilter for specified document
     * 
     * @param document FileDocument to use to create the filter
     */
    public AssociatedFileFilter(FileDocument document) {
      if (document == null || document.getFile() == null) {
        return;
      }
      initFilter(document.getFile());
    }

    /**
     * Build a new FilenameFilter for specified document
     * 
     * @param file File to use to build the filter
     */
    public AssociatedFileFilter(File file) {
      if (file == null) {
        return;
      }
      initFilter(file);
    }

    private void initFilter(File f) {
      // Patterns that lack "{filename}" or fail to compile are skipped with a warning. With no
      // valid pattern, accept() rejects every name.
      LinkedList<String> expressionList = new LinkedList<>(channel.getProperties("file-document.associated-files.").values());
      for (String regexp : expressionList) {
        // Just check that the required "{filename}" string is present
        if (!regexp.contains("{filename}")) {
          // Do not throw an exception to avoid failing when generating a page
          logger.warn("[AssociatedFileFilter] Missing the required '{filename}' in regular expression : " + regexp);
          continue;
        }
        // The name is quoted, so dots and other regex characters in it match literally. Example:
        // with "{filename}\\.pdf" and file "a.doc", only "a.doc.pdf" is accepted.
        regexp = regexp.replace("{filename}", Pattern.quote(f.getName()));
        try {
          Pattern p = Pattern.compile(regexp);
          validPatternList.add(p);
        } catch (PatternSyntaxException pse) {
          logger.warn("[AssociatedFileFilter] Invalid regular expression : " + regexp);
          continue;
        }
      }
    }

    /**
     * {@inheritDoc}
     */
    public boolean accept(File dir, String name) {
      for (Pattern p : validPatternList) {
        if (p.matcher(name).matches()) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Listener deleting the thumbnails of the given file
   */
  public static class DeleteThumbnailListener implements ActionListener {
    /**
     * Delete the thumbnails of the file given as action data
     */
    public boolean performAction(Object actionData) {
      // Only a File argument is handled. Anything else returns false.
      if (actionData != null && actionData instanceof File) {
        File thumbFile = (File) actionData;
        return FileDocument.deleteThumbnails(thumbFile);
      }
      return false;
    }
  
  }
}
