package com.daldator.jcms;

import com.daldator.jcms.archive.ArchiveManager;
import com.daldator.jcms.comparator.BasicComparator;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.dataicon.DataIconPolicyManager;
import com.daldator.jcms.db.CategorizedDBData;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.db.DBDataRevision;
import com.daldator.jcms.db.DBDataRevisionManager;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.db.HistorizedDBData;
import com.daldator.jcms.db.OpenRoleDBData;
import com.daldator.jcms.mashup.ExportUtil;
import com.daldator.jcms.mashup.ImportConstants;
import com.daldator.jcms.mashup.ImportManager;
import com.daldator.jcms.mashup.ImportOptions;
import com.daldator.jcms.mashup.ImportUtil;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.publicationfollower.PublicationFollowerManager;
import com.daldator.jcms.rest.RestUtil;
import com.daldator.jcms.search.PublicationSearchEngine;
import com.daldator.jcms.tracking.ReaderTracker;
import com.daldator.jcms.tracking.ReaderTrackerManager;
import com.daldator.jcms.trash.TrashConstants;
import com.daldator.jcms.trash.TrashManager;
import com.daldator.jcms.vote.VoteManager;
import com.daldator.jcms.wiki.WikiRenderer;
import com.daldator.jcms.workspace.WKRole;
import com.daldator.jcms.workspace.WSTypeEntry;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jdring.AlarmEntry;
import com.daldator.jstore.BasicStorable;
import com.daldator.jstore.LogException;
import com.daldator.jstore.Searchable;
import com.daldator.util.DateDescendingComparator;
import com.daldator.util.HtmlUtil;
import com.daldator.util.LangProperty;
import com.daldator.util.ObjectIntTreeMap;
import com.daldator.util.ReverseComparator;
import com.daldator.util.ServletUtil;
import com.daldator.util.TreeNode;
import com.daldator.util.Util;

import custom.CustomArchiveManager;
import custom.RightPolicy;

import java.io.File;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.hibernate.Hibernate;
import org.jdom.Element;

/**
 * Base class of all publications. It defines the common publication fields
 * (title, dates, categories, rights, workspace, workflow state, version...)
 * and the controls and operations shared by all publication types (work
 * copies and merge, import/export, read rights, comparators and selectors).
 */
public abstract class Publication extends Data implements ImportConstants, EditableData, Searchable, TreeNode {

  // //////////////////////////////////////////////////////////////////////////
  // Constants
  // //////////////////////////////////////////////////////////////////////////

  public static final String PUBLICATION_WFNOTE = "publication.wfnote";

  /** The revision of this class. */
  public static final String REVISION = "$Revision: 78537 $";

  private static final Logger logger = Logger.getLogger(Publication.class);

  // Edit Status
  // ///////////////////////////////////
  public static final int CTRL_TOPIC_CATEGORIES = 101;

  public static final int CTRL_TOPIC_WORKFLOW = 102;

  public static final int CTRL_TOPIC_ADVANCED = 103;

  // Import
  // ///////////////////////////////////
  private static String IMPORT_VERSION  = "version";
  private static String IMPORT_CONFLICT = "conflict";

  // Context key
  // ///////////////////////////////////
  private static final String CTX_ESN_SKIP_ACTIVITY = "jcmsplugin.esn.activity.skip";

  // //////////////////////////////////////////////////////////////////////////
  // Static Members
  // //////////////////////////////////////////////////////////////////////////

  protected static PublicationIndexManager indexMgr = PublicationIndexManager.getInstance();

  // //////////////////////////////////////////////////////////////////////////
  // Fields
  // //////////////////////////////////////////////////////////////////////////

  /**
   * Main language of the publication ({@code null} when it is the channel
   * language).
   */
  protected String            mainLanguage;

  // Various attributes
  // ///////////////////////////////////////
  /** Title in the channel language */
  protected String            title;

  /** Titles in the other languages */
  protected HashMap<String, String> titleML;

  /** Publication date */
  protected Date              pdate;

  /** Expiration date */
  protected Date              edate;

  /** Sort date */
  protected Date              sdate;

  /** Archive date */
  protected Date              adate;

  /** User content date (update date) */
  protected Date              udate;

  // Versioning
  // ///////////////////////////////////////

  /** Major version int */
  protected int               majorVersion          = 1;

  /**
   * Not persisted with the other fields. performUpdate increments it on each minor update.
   */
  protected transient int     minorVersion          = 0;

  /** Publication workflow phase */
  protected int               pstatus               = 0;

  // Merge
  // ///////////////////////////////////////

  /** Date of merge */
  protected Date              mergeDate;

  /** Work copy source identifier */
  protected String            mergeId;

  // Categories - Groups - Templates
  // ///////////////////////////////////////

  /** Categories of this publication */
  protected Category[]        categories;

  /**
   * Templates used to display this publication
   */
  protected String[]          templates             = null;

  /**
   * List of reader {@link Member} authorized (explicitly) to read this
   * {@link Publication}
   */
  protected TreeSet<Member>   authorizedMemberSet;

  /** Ids of the database members authorized to read this {@link Publication} */
  protected HashSet<String>   authorizedMemberSetDBID;

  /** List of reader {@link Group} authorized (explicitly) to read this {@link Publication} */
  protected TreeSet<Group>    authorizedGroupSet;

  /** List of {@link Member} authorized (explicitly) to update this {@link Publication} */
  protected TreeSet<Member>   updateMemberSet;

  /** List of {@link Group} authorized (explicitly) to update this {@link Publication} */
  protected TreeSet<Group>    updateGroupSet;

  /** Only the update sets may update this {@link Publication} */
  protected boolean           restrictUpdateRights  = false;

  // Work Copy System
  // ///////////////////////////////////////

  /** Main instance of this work copy ({@code null} if not a work copy) */
  protected Publication       mainInstance;

  /** Is this publication Tracked */
  protected boolean           isTracked             = false;

  /** Readers are asked to acknowledge their reading */
  protected boolean           readAck               = false;

  /** The list of friendly URLs */
  protected TreeSet<String>   friendlyURLSet;

  // Various attributes
  // ///////////////////////////////////////

  /** The workspace */
  protected Workspace         workspace;

  /**
   * Map containing roles used on this publication. Keys are 'roleId' and values
   * are the members assigned to the role.
   */
  protected HashMap<String, TreeSet<Member>> roleMap;

  /**
   * Workflow id. When set, this workflow is used instead of the default one.
   */
  protected String            workflowId            = null;

  /** Workspaces this publication is attached to, besides its own workspace */
  protected Set<Workspace>    attachWorkspaceSet;

  /** Cached set of the categories */
  protected transient TreeSet<Category> categorySet;

  /** Workflow express alarm entry */
  protected transient AlarmEntry wfExpressAlarmEntry;

  /** Workflow reminder alarm entry */
  protected transient AlarmEntry wfReminderAlarmEntry;

  /**
   * Image of the first web image added to the publication.
   * 
   * See getDataImage
   */
  protected transient String weakDataImage;

  // Hibernate fields
  protected transient Set<String> catIdSet       = null, allCatIdSet = null;
  /**
   * Dirty means the ids must be derived from the categories array. Init means the array was
   * already built from the persisted ids.
   */
  protected transient boolean    catIdSetDirty  = false;
  protected transient boolean    catIdSetInit   = false;

  protected transient Set<String> authMbrIdSet      = null, authGrpIdSet = null;
  /**
   * Same meaning for the member and group id sets as for the category flags.
   */
  protected transient boolean    authMbrIdSetDirty  = false;
  protected transient boolean    authMbrIdSetInit   = false;
  protected transient boolean    authGrpIdSetDirty  = false;
  protected transient boolean    authGrpIdSetInit   = false;

  protected transient Set<String> attachWSIdSet      = null;
  protected transient boolean    attachWSIdSetDirty = false;
  protected transient boolean    attachWSIdSetInit  = false;
  protected transient boolean    hasAttachWSDBData  = false;

  // No read rights flag persisted for database queries
  protected transient boolean    hasNoReadRightsDBData = true;

  // Tracking
  protected transient int        readerCount           = 0;
  protected transient int        voteScore             = 0;
  protected transient int        voteCount             = 0;

  // //////////////////////////////////////////////////////////////////////////
  // Constructors
  // //////////////////////////////////////////////////////////////////////////

  /**
   * Default constructor
   */
  public Publication() {
    super();
  }

  /**
   * Clone constructor
   */
  public Publication(Publication pub) {
    super(pub);

    title = pub.title;
    titleML = pub.titleML;

    pdate = pub.pdate;
    edate = pub.edate;
    sdate = pub.sdate;
    adate = pub.adate;

    udate = pub.udate;

    pstatus = pub.pstatus;
    majorVersion = pub.majorVersion;
    minorVersion = pub.minorVersion;

    // Categories get a fresh array. The title map, templates, rights sets, main instance and
    // workspace are the same objects as in pub. Replacing them through setters leaves pub alone,
    // but mutating them in place on the clone also changes pub.
    setCategories(pub.getCategories() != null ? pub.getCategories().clone() : null);
    templates = pub.templates;

    authorizedMemberSet = pub.authorizedMemberSet;
    authorizedGroupSet = pub.authorizedGroupSet;
    updateMemberSet = pub.updateMemberSet;
    updateGroupSet = pub.updateGroupSet;
    restrictUpdateRights = pub.restrictUpdateRights;

    mainInstance = pub.mainInstance;
    isTracked = pub.isTracked;
    readAck = pub.readAck;

    workspace = pub.workspace;
    workflowId = pub.workflowId;
    attachWorkspaceSet = pub.attachWorkspaceSet;
  }

  // //////////////////////////////////////////////////////////////////////////
  // Init
  // //////////////////////////////////////////////////////////////////////////

  /**
   * Initialization of publication.
   * 
   * Sets categories, authorized groups and state from the type entry of the
   * workspace, then the workspace and the author.
   * 
   * @param author
   * @param workspace
   */
  public void init(Member author, Workspace workspace) {
    // Default workspace if null
    if (workspace == null) {
      // A null workspace means the channel's default workspace.
      workspace = channel.getDefaultWorkspace();
    }

    // WSTypeEntry
    WSTypeEntry wsTypeEntry = getWSTypeEntry(workspace);

    // Workflow
    Workflow w = wsTypeEntry.getWorkflow(true);

    // Categories
    Category[] catsArray = null;
    Data[] cats = JcmsUtil.stringArrayToDataArray(wsTypeEntry.getAvailableCategories());
    if (cats != null) {
      // The converted array is typed Data[]. Copying it into a Category[] gives setCategories the
      // array type it needs.
      catsArray = new Category[cats.length];
      System.arraycopy(cats, 0, catsArray, 0, cats.length);
    }
    setCategories(catsArray);

    // Groups
    setAuthorizedGroupSet(channel.getDataSet(wsTypeEntry.getAvailableGroups(), Group.class, true));

    // State
    setPstatus(w.getInitState().getPstatus());
    setWorkspace(workspace);
    // With a null author, the author and operation author are left as they were.
    if (author != null) {
      setAuthor(author);
      setOpAuthor(author);
    }
  }

  // //////////////////////////////////////////////////////////////////////////
  // Searchable Interface
  // //////////////////////////////////////////////////////////////////////////

  /**
   * Return all textual fields in the wiki format
   */
  public String getAllWikiText() {
    return "";
  }

  /**
   * Return all textual fields in the wysiwyg format
   */
  public String getAllWysiwygText() {
    return "";
  }

  /** Directly return the titles as the internal search strings */
  public String[] getSearchStrings() {
    // All titles are joined into one search string, each followed by a space.
    StringBuffer sb = new StringBuffer(2048);
    if (title != null) {
      sb.append(title).append(' ');
    }
    if (titleML != null) {
      for (String value : titleML.values()) {
        if (value != null) {
          sb.append(value).append(' ');
        }
      }
    }
    return new String[] { sb.toString() };
  }

  /**
   * 
   * @param c
   * @return true if the publication has the given category.
   */
  public boolean hasCategory(Category c) {
    return getCategorySet().contains(c);
  }

  // ///////////////////////////////////////////////////////////////////////////
  // DisplayInterface
  // ///////////////////////////////////////////////////////////////////////////

  @Override
  public String toString() {
    return getTitle();
  }

  // ///////////////////////////////////////////////////////////////////////////
  // XML-Import Interface
  // ///////////////////////////////////////////////////////////////////////////

  /**
   * Import data from given XML element
   */
  @Override
  public void importXml(Element elt, ImportOptions options) {
    super.importXml(elt, options);

    // Import System Fields
    // ///////////////////////////////////////
    setTitle(ImportUtil.parseFieldText(elt, "title"));
    setTitleML(ImportUtil.parseFieldTextML(elt, "titleML"));

    if (!options.isSelfImport()) {
      setImportVersion(ImportUtil.parseFieldText(elt, IMPORT_VERSION));
    }

    // Import single workspace
    // ///////////////////////////////////////
    if (options.isSelfImport()) {
      setWorkspace(ImportUtil.parseSelfFieldData(elt, "workspace", Workspace.class));
    } else {
      setWorkspace(options.getImportWorkspace());
    }

    // Categories
    importXmlCategories(elt, options);

    // Main Lang
    // ///////////////////////////////////////
    String mainLang = ImportUtil.parseFieldText(elt, "mainLanguage");
    if (Util.notEmpty(mainLang)) {
      setMainLanguage(mainLang);
    }

    // Workflow
    // ///////////////////////////////////////
    setWorkflow(WorkflowManager.getInstance().getWorkflow(ImportUtil.parseFieldText(elt, "workflow")));

    // Self Import Management
    // ///////////////////////////////////////
    if (options.isSelfImport()) {
      // Import Authorized Groups
      {
        Set<Group> s = ImportUtil.parseSelfFieldDataSet(elt, "authorizedGroups", Group.class);
        setAuthorizedGroupSet(s != null ? new TreeSet<Group>(s) : null);
      }

      // Import Authorized Members
      {
        Set<Member> s = ImportUtil.parseSelfFieldDataSet(elt, "authorizedMembers", Member.class);
        setAuthorizedMemberSet(s != null ? new TreeSet<Member>(s) : null);
      }

      // Import Update Groups
      {
        Set<Group> s = ImportUtil.parseSelfFieldDataSet(elt, "updateGroups", Group.class);
        setUpdateGroupSet(s != null ? new TreeSet<Group>(s) : null);
      }

      // Import Update Members
      {
        Set<Member> s = ImportUtil.parseSelfFieldDataSet(elt, "updateMembers", Member.class);
        setUpdateMemberSet(s != null ? new TreeSet<Member>(s) : null);
      }

      // Import Templates
      setTemplates(ImportUtil.parseFieldTextArray(elt, "templates"));
    }
  }

  private void importXmlCategories(Element elt, ImportOptions options) {
    if (!options.isImportCategories()) {
      return;
    }

    if (options.isSelfImport()) {
      setCategories(ImportUtil.parseSelfFieldDataArray(elt, "categories", Category.class));
    } else {
      importXmlRemoteCategories(elt, options);
    }
  }

  private void importXmlRemoteCategories(Element elt, ImportOptions options) {
    ImportManager im = ImportManager.getInstance();

    // Check if the category have to be update according the mdate
    Data localData = im.getImportedData(getImportSource(), getImportId());
    // When a local copy exists and this import is not a valid update of it, the current categories
    // are left untouched.
    if (localData != null && !im.checkMdate(this, localData)) {
      if (logger.isDebugEnabled()) {
        logger.debug("importXmlCategories: skip category import for '" + localData + "' since it is not a valid update (mdate issue).");
      }
      return;
    }

    // Reset category when import is allowed
    setCategories(null);

    Element categoriesElt = ImportUtil.parseField(elt, "categories");
    if (categoriesElt == null) {
      return;
    }

    // Get Import Root Category...
    Category importRootCategory = im.getImportRootCategory();
    if (importRootCategory == null) {
      logger.warn("Import Root Category is null. Do not import category.");
      return;
    }

    // Get or Create the Import Category of the Source
    String sourceName = Util.getString(elt.getParentElement().getAttributeValue("sourceName"), "Unknown Source");
    Category sourceCat = importRootCategory.getChild(sourceName);
    if (sourceCat == null) {
      sourceCat = new Category();
      sourceCat.setParent(importRootCategory);
      sourceCat.setName(sourceName);
      sourceCat.performCreate(im.getImportAuthor(), (Map) options.getOption("DC_CONTEXT"));
      if (logger.isDebugEnabled()) {
        logger.debug("Create category " + sourceCat);
      }
    }

    // Create the different import categories:
    // Each category will have for parent the category corresponding to its source
    for (Element itemElt : (List<Element>) categoriesElt.getChildren("item")) {
      // Get Category Path
      String path = itemElt.getText();
      if (path != null) {
        path = path.trim();
      }

      // Create Missing Category
      String importId = itemElt.getAttributeValue("id");
      Category cat = importXmlCategory(path, sourceCat, importId, options);

      addCategory(cat);
    }
  }

  /**
   * Walks the path down from sourceCat. Existing children are reused by name; each missing one is
   * created as the import author. Returns the deepest category reached.
   */
  private Category importXmlCategory(String path, Category sourceCat, String importId, ImportOptions options) {
    String[] names = Util.split(path, "/");
    Category cat = sourceCat;
    for (int i = 0; i < names.length; i++) {
      String name = names[i];

      // Paths are split on '/', so a slash inside a category name arrives escaped as '&#47;' and
      // is restored here. Example: 'News/Sport&#47;Foot' gives 'News', then a child named
      // 'Sport/Foot'.
      name = Util.isEmpty(name) ? name : name.replaceAll("&#47;", "/");

      Category childCat = cat.getChild(name);
      if (childCat == null) {
        Category c = new Category();
        c.setName(name);
        c.setParent(cat);
        if (Util.notEmpty(importId)) {
          c.setImportId(importId);
        }
        c.performCreate(ImportManager.getInstance().getImportAuthor(), (Map) options.getOption("DC_CONTEXT"));
        childCat = c;
      }

      cat = childCat;
    }
    return cat;
  }

  public Publication getImportConflictCopy() {
    // Iterates a sorted snapshot of the work copies and returns the first that is flagged as a
    // conflict copy, or null.
    for (Publication p : new TreeSet<Publication>(getWorkCopySet())) {
      if (p.isImportConflictCopy()) {
        return p;
      }
    }
    return null;
  }

  public boolean hasImportConflict() {
    return getImportConflictCopy() != null;
  }

  public boolean isImportConflictCopy() {
    if (importMap == null) {
      return false;
    }

    // The identity comparison works because put(IMPORT_CONFLICT, conflict) autoboxes through
    // Boolean.valueOf, which returns the canonical Boolean.TRUE. A Boolean created with new
    // Boolean(true) would not match.
    return importMap.get(IMPORT_CONFLICT) == Boolean.TRUE;
  }

  public void setImportConflictCopy(boolean conflict) {
    if (importMap == null) {
      importMap = new HashMap<String, Object>();
    }
    importMap.put(IMPORT_CONFLICT, conflict);
  }

  public void importMarkAsMerged(Member author) {
    Publication conflictCopy = getImportConflictCopy();
    if (conflictCopy == null) {
      return;
    }

    if (logger.isDebugEnabled()) {
      logger.debug("importMarkAsMerged: Merge with conflict copy " + conflictCopy + " ("
          + conflictCopy.getImportDate() + ")");
    }

    // Run update for import values ...
    Publication toUpdate = (Publication) clone();
    toUpdate.setImportMdate(conflictCopy.getImportMdate());
    toUpdate.setImportVersion(conflictCopy.getImportVersion());
    toUpdate.setImportSignature(conflictCopy.computeSignature(false, true));
    toUpdate.performUpdate(author);

    // ... and delete conflict copy
    conflictCopy.performDelete(author);
  }

  public void importOverrideAndUpdate(Member user) {
    Publication conflictCopy = getImportConflictCopy();
    if (conflictCopy == null) {
      return;
    }

    if (logger.isDebugEnabled()) {
      logger.debug("importOverrideAndUpdate: update with conflict copy "
          + conflictCopy + " (" + conflictCopy.getImportDate() + ")");
    }

    // The flag is cleared and the copy is marked as a new import before the merge. The main
    // instance then takes the remote values and no longer reports a conflict.
    conflictCopy.setImportConflictCopy(false);
    conflictCopy.markNewImport();
    conflictCopy.performMerge(user);
  }

  public void importConvertToLocal(Member user) {
    if (!isImported()) {
      return;
    }

    Publication pub = (Publication) clone();

    pub.removeImportMetadata();

    // Call update as the user who wants to perform the convert action
    pub.performUpdate(user);

    // Delete the conflict copy, if any
    Publication conflictCopy = getImportConflictCopy();
    if (conflictCopy != null) {
      conflictCopy.performDelete(user);
    }
  }

  public void removeImportMetadata() {
    setImportMap(null);
  }

  @Deprecated
  public String computeSignature() {
    return computeSignature(false, true);
  }

  /**
   * Builds a string from the content fields. With withPublicationFields, the system fields come
   * first, separated by '|': dates, version, pstatus, tracking, workspace, categories, readers,
   * roles and workflow. performUpdate compares two unhashed signatures to decide whether DBData
   * changed, so a field left out here is invisible to that check. With hashed, the MD5 digest of
   * the string is returned instead.
   */
  public String computeSignature(boolean withPublicationFields, boolean hashed) {
    StringBuffer sb = new StringBuffer(2048);

    List<String> langList = channel.getLanguageList();

    if (withPublicationFields) {
      boolean isMillisDate = HibernateUtil.supportDateMillis();

      // Dates are written in milliseconds only when the database keeps milliseconds, otherwise in
      // seconds. This keeps sub-second precision the database cannot store from making an edited
      // instance differ from a loaded one. Example: 1,700,000,000,500 ms is written as
      // 1,700,000,000 without millisecond support.
      sb
          .append(id).append(getAuthorId()).append("|")
          .append(pdate != null ? isMillisDate ? pdate.getTime() : pdate.getTime() / 1000 : "no_pdate").append("|")
          .append(edate != null ? isMillisDate ? edate.getTime() : edate.getTime() / 1000 : "no_edate").append("|")
          .append(adate != null ? isMillisDate ? adate.getTime() : adate.getTime() / 1000 : "no_adate").append("|")
          .append(getMajorVersion()).append("|")
          .append(getPstatus()).append("|")
          .append(isTracked()).append("|")
          .append(getWorkspaceId()).append("|");

      // Categories are only part of the signature for non DBData or categorized DBData
      if (!(this instanceof DBData) || (this instanceof DBData) && (this instanceof CategorizedDBData)) {
        // Ids go through a TreeSet, so the same categories in a different array order give the
        // same signature. The member and group sets below are handled the same way.
        sb.append(Util.join(new TreeSet<String>(JcmsUtil.dataArrayToIdSet(getCategories())), ",")).append("|");
      }

      sb.append(Util.join(new TreeSet<String>(JcmsUtil.dataCollectionToIdSet(getAuthorizedMemberSet())), ",")).append("|");
      sb.append(Util.join(new TreeSet<String>(JcmsUtil.dataCollectionToIdSet(getAuthorizedGroupSet())), ",")).append("|");
      sb.append(Util.join(new TreeSet<String>(JcmsUtil.dataCollectionToIdSet(getAttachWorkspaceSet())), ",")).append("|");
      sb.append(getRestrictUpdateRights()).append("|").append(getReadAck()).append("|");

      if (getRoleMap() != null) {
        // getRoleMapStr sorts role ids, so the role part is stable too.
        sb.append(getRoleMapStr()).append("|");
      }

      if (getInternalWorkflow() != null) {
        sb.append(getInternalWorkflow()).append("|");
      }
    }

    // Append extraDBDataMap
    Map<String, String> extraDBDataMap = getExtraDBDataMap();
    if (extraDBDataMap != null) {
      for (Map.Entry<String, String> entry : extraDBDataMap.entrySet()) {
        String key = entry.getKey();
        String value = entry.getValue();
        sb.append(key).append(":").append(value).append("|");
      }
    }

    // Iterate over languages
    for (String lang : langList) {
      String curTitle = getTitle(lang, false);
      if (curTitle != null) {
        sb.append(curTitle).append(" ");
      }
    }

    // Iterate over all fields
    TypeFieldEntry[] allFields = channel.getAllTypeFieldEntries(getClass());
    for (int i = 0; i < allFields.length; i++) {
      TypeFieldEntry fieldEntry = allFields[i];
      try {
        if (fieldEntry.isTypeMV()) {
          if (!fieldEntry.isFieldML()) {
            String[] values = fieldEntry.getFieldValueAsStringArray(this, null);
            if (values != null) {
              sb.append(Util.join(values, " ")).append(" ");
            }
          } else {
            for (String lang : langList) {
              String[] values = fieldEntry.getFieldValueAsStringArray(this, lang);
              if (values != null) {
                sb.append(Util.join(values, " ")).append(" ");
              }
            }
          }
        } else {
          // Non-MV
          if (!fieldEntry.isFieldML()) {
            sb.append(Util.getString(fieldEntry.getFieldValueAsString(this, null), "")).append(" ");
          } else {
            for (String lang : langList) {
              sb.append(Util.getString(fieldEntry.getFieldValueAsString(this, lang), "")).append(" ");
            }
          }
        }
      } catch (Exception e) {
        // A field that cannot be read is left out of the signature and only logged at debug level;
        // the signature is still returned.
        logger.debug("computeSignature(): Exception while acceding value of field '" + fieldEntry.getName() + "' for pub " + this, e);
      }
    }

    if (!hashed) {
      return sb.toString();
    }

    return Util.cryptMD5(sb.toString());
  }

  // //////////////////////////////////////////////////////////////////////////
  // XML-Export Interface
  // //////////////////////////////////////////////////////////////////////////

  /** Export system fields */
  @Override
  public void exportXmlField(StringBuffer sb, int indent) {
    // Export System Fields
    // ///////////////////////////////////////
    sb.append(ExportUtil.exportField(indent, "title", title));
    sb.append(ExportUtil.exportField(indent, "titleML", titleML));

    sb.append(ExportUtil.exportField(indent, "categories", (Data[]) Util.cleanObjectArray(getCategories())));

    sb.append(ExportUtil.exportField(indent, "pdate", pdate));
    sb.append(ExportUtil.exportField(indent, "edate", edate));
    sb.append(ExportUtil.exportField(indent, "adate", adate));

    // udate, sdate, mainLanguage and templates are exported only for non-DBData.
    if (!isDBData()) {
      sb.append(ExportUtil.exportField(indent, "udate", udate));
      sb.append(ExportUtil.exportField(indent, "sdate", sdate));
    }

    if (isStored() || this instanceof HistorizedDBData) {
      sb.append(ExportUtil.exportField(indent, "version", getVersionString(), new String[] { "major", "minor" },
          new String[] { String.valueOf(getMajorVersion()), String.valueOf(getMinorVersion()) }));
    }

    if (!isDBData()) {
      // A null main language is exported as the channel language.
      sb.append(ExportUtil.exportField(indent, "mainLanguage", Util.getString(mainLanguage, channel.getLanguage())));
    }

    // Export Management Fields
    // ///////////////////////////////////////
    sb
        .append(ExportUtil.exportField(indent, "pstatus", String.valueOf(pstatus)))
        .append(ExportUtil.exportField(indent, "workspace", workspace))
        .append(ExportUtil.exportField(indent, "workflow", workflowId));

    // Export Reader Groups
    sb.append(ExportUtil.exportField(indent, "authorizedGroups", getAuthorizedGroupSet()));

    // Export Reader Members
    sb.append(ExportUtil.exportField(indent, "authorizedMembers", getAuthorizedMemberSet()));

    // Export Update Groups
    sb.append(ExportUtil.exportField(indent, "updateGroups", getUpdateGroupSet()));

    // Export Update Members
    sb.append(ExportUtil.exportField(indent, "updateMembers", getUpdateMemberSet()));

    // Export Templates
    if (!isDBData()) {
      sb.append(ExportUtil.exportField(indent, "templates", (String[]) Util.cleanObjectArray(templates)));
    }

    // Export Other Fields
    // ///////////////////////////////////////
    super.exportXmlField(sb, indent);
  }

  /**
   * Returns all internal or weakly referenced documents of this publication as
   * a Set of objects. The objects are not ordered according to their
   * occurences in the fields.
   */
  public Set<FileDocument> getDocumentLinkSet() {
    TreeSet<FileDocument> set = new TreeSet<FileDocument>();

    // Get internal referenced FD
    set.addAll(this.<FileDocument> getLinkDataSet(FileDocument.class));

    // Get weakly references files
    set.addAll(getDocumentWeakLinkSet());

    return set;
  }

  /**
   * Returns the list of file paths (relative to root path) used by this
   * publication (only checks image/media fields).
   */
  public Set<String> getAllFilePath() {
    Set<String> res = new TreeSet<String>();
    TypeFieldEntry[] fields = Channel.getChannel().getAllTypeFieldEntries(this.getClass());
    for (int i = 0; i < fields.length; i++) {
      TypeFieldEntry fe = fields[i];
      // Only image and media fields are read; their values are paths.
      boolean isFilePath = "image".equals(fe.getEditor()) || "media".equals(fe.getEditor());
      if (!isFilePath) {
        continue;
      }
      try {
        if (!fe.isFieldML()) {
          Object value = getFieldValue(fe.getName());
          if (value != null) {
            if (value instanceof String) {
              res.add((String) value);
            } else if (value instanceof String[]) {
              Util.addAll((String[]) value, res);
            }
          }
        } else {
          Iterator<String> it = Channel.getChannel().getLanguageList().iterator();
          while (it.hasNext()) {
            String lang = it.next();
            // Multilingual values are read per language without fallback, so a value appears only
            // for the languages that have one.
            Object value = getFieldValue(fe.getName(), lang, false);
            if (value == null) {
              continue;
            }
            if (value instanceof String) {
              res.add((String) value);
            } else if (value instanceof String[]) {
              Util.addAll((String[]) value, res);
            }
          }
        }
      } catch (NoSuchFieldException e) {
        logger.info("NoSuchFieldException for field '" + fe.getName() + "' for publication '" + this.getId() + "'", e);
      }
    }
    return res;
  }

  /**
   * Pattern matching the 'upload/...' file paths found in the wiki and wysiwyg
   * texts.
   */
  private static Pattern uploadFilePattern = null;

  /**
   * Returns the FileDocuments whose 'upload/...' path is found in the wiki or
   * wysiwyg text of the publication.
   */
  private Set<FileDocument> getDocumentWeakLinkSet() {
    Set<FileDocument> result = new TreeSet<FileDocument>();

    String wikiText = getAllWikiText();
    String wysiwygText = getAllWysiwygText();
    String text = wikiText + wysiwygText;
    if (Util.isEmpty(text)) {
      return result;
    }

    // Compiled once into a static field shared by all instances. If compilation fails the field
    // stays null, an empty set is returned, and compilation is tried again on the next call.
    if (uploadFilePattern == null) {
      Perl5Compiler compiler = new Perl5Compiler();
      try {

        String stopChars = " \\s\"';=\\[\\]\\&<>";
        // Captures 'upload/' followed by every character up to the next space, quote, semicolon,
        // equals sign, square bracket, ampersand or angle bracket. Example: <img
        // src="upload/docs/a%20b.png"> yields 'upload/docs/a%20b.png', which is URL-decoded to
        // 'upload/docs/a b.png' before the lookup.
        uploadFilePattern = compiler.compile("[" + stopChars + "]?(upload/[^" + stopChars + "]+)");
      } catch (MalformedPatternException e) {
        logger.warn("An exception occured while compiling file perl5 pattern", e);
        return result;
      }
    }

    // A new matcher is used for each call, because a matcher keeps the state of its last match.
    Perl5Matcher matcher = new Perl5Matcher();
    matcher.setMultiline(true);

    PatternMatcherInput input = new PatternMatcherInput(text);
    while (matcher.contains(input, uploadFilePattern)) {
      String refLink = ServletUtil.decodeURL(matcher.getMatch().group(1));

      FileDocument fd = FileDocument.getFileDocumentFromFilename(refLink);
      if (fd != null) {
        result.add(fd);
      }

    }

    return result;
  }

  // ///////////////////////////////////////////////////////////////////////////
  // TypeLabel
  // ///////////////////////////////////////////////////////////////////////////

  /** Gets the label of this publication's type for a given language */
  public String getTypeLabel(String lang) {
    return channel.getTypeLabel(getClass(), workspace, lang);
  }

  /** Gets the version number as a String */
  public String getVersionString() {
    return majorVersion + "." + minorVersion;
  }

  /**
   * Increments the major version number and resets the minor one.
   */
  public void majorUpdate() {
    majorVersion++;
    minorVersion = 0;
  }

  // ///////////////////////////////////////////////////////////////////////////
  // Display & ImportExport Interface
  // ///////////////////////////////////////////////////////////////////////////

  @Override
  public String toFullString() {
    StringBuilder sb = new StringBuilder();
    sb.append("[title: ").append(title).append("] ");
    sb.append("[pdate: ").append(pdate).append("] ");
    sb.append("[edate: ").append(edate).append("] ");
    sb.append("[sdate: ").append(sdate).append("] ");
    sb.append("[adate: ").append(adate).append("] ");
    sb.append("[udate: ").append(udate).append("] ");
    sb.append("[pstatus: ").append(pstatus).append("] ");
    sb.append("[version: ").append(getVersionString()).append("] ");
    sb.append("[categories: ").append(getCategories() == null ? "null" : Util.join(getCategories(), ", ")).append("] ");
    sb.append(super.toFullString());
    return sb.toString();
  }

  // ///////////////////////////////////////////////////////////////////////////
  // CSV Interface
  // ///////////////////////////////////////////////////////////////////////////

  @Override
  public String toCSV(String lang) {
    StringBuilder sb = new StringBuilder();
    // Column order must match getCSVHeader exactly.
    sb
        .append(JcmsUtil.convertToCSV(lang, id)).append(';')
        .append(JcmsUtil.convertToCSV(lang, JcmsUtil.unescapeHtml(getTitle(lang)))).append(';')
        .append(JcmsUtil.convertToCSV(lang, getVersionString())).append(';')

        .append(JcmsUtil.convertToCSV(lang, author, false)).append(';')
        .append(JcmsUtil.convertToCSV(lang, author, true)).append(';')

        .append(JcmsUtil.convertToCSV(lang, getCategories(), false)).append(';')
        .append(JcmsUtil.convertToCSV(lang, getCategories(), true)).append(';')

        .append(JcmsUtil.convertToCSV(lang, getWFStateLabel(lang))).append(';')

        .append(JcmsUtil.convertToCSV(lang, Util.join(templates, " "))).append(';')

        .append(JcmsUtil.convertToCSV(lang, getAuthorizedMemberSet(), false)).append(';')
        .append(JcmsUtil.convertToCSV(lang, getAuthorizedMemberSet(), true)).append(';')
        .append(JcmsUtil.convertToCSV(lang, getAuthorizedGroupSet(), false)).append(';')
        .append(JcmsUtil.convertToCSV(lang, getAuthorizedGroupSet(), true)).append(';')

        .append(JcmsUtil.convertToCSV(lang, updateMemberSet, false)).append(';')
        .append(JcmsUtil.convertToCSV(lang, updateMemberSet, true)).append(';')
        .append(JcmsUtil.convertToCSV(lang, updateGroupSet, false)).append(';')
        .append(JcmsUtil.convertToCSV(lang, updateGroupSet, true)).append(';')

        .append(JcmsUtil.convertToCSV(lang, workspace, false)).append(';')
        .append(JcmsUtil.convertToCSV(lang, workspace, true)).append(';')

        .append(JcmsUtil.convertToCSV(lang, cdate)).append(';')
        .append(JcmsUtil.convertToCSV(lang, mdate)).append(';')
        .append(JcmsUtil.convertToCSV(lang, pdate)).append(';')
        .append(JcmsUtil.convertToCSV(lang, edate)).append(';')
        .append(JcmsUtil.convertToCSV(lang, adate)).append(';')
        .append(JcmsUtil.convertToCSV(lang, udate)).append(';')
        .append(JcmsUtil.convertToCSV(lang, sdate)).append(';')

        .append(JcmsUtil.convertToCSV(lang, workflowId));

    return sb.toString();
  }

  public static String getCSVHeader(String lang) {
    //@formatter:off
    final char quote = '"';
    return ""
        + quote + JcmsUtil.glp(lang, "ui.com.lbl.id") + quote + ";"
        + quote + JcmsUtil.glp(lang, "ui.com.lbl.title") + quote + ";"
        + quote + JcmsUtil.glp(lang, "ui.com.lbl.version") + quote + ";"

        + quote + JcmsUtil.glp(lang, "ui.com.lbl.author") + quote + ";"
        + quote + JcmsUtil.glp(lang, "ui.com.lbl.author") + '-' + JcmsUtil.glp(lang, "ui.com.lbl.id") + quote + ";"

        + quote + JcmsUtil.glp(lang, "ui.com.lbl.categories") + quote + ";"
        + quote + JcmsUtil.glp(lang, "ui.com.lbl.categories") + '-' + JcmsUtil.glp(lang, "ui.com.lbl.id") + quote + ";"

        + quote + JcmsUtil.glp(lang, "ui.com.lbl.status") + quote + ";"

        + quote + JcmsUtil.glp(lang, "ui.com.lbl.disp-tplt") + quote + ";"

        + quote + JcmsUtil.glp(lang, "Reader Members") + quote + ";"
        + quote + JcmsUtil.glp(lang, "Reader Members") + '-' + JcmsUtil.glp(lang, "ui.com.lbl.id") + quote + ";"
        + quote + JcmsUtil.glp(lang, "Reader Groups") + quote + ";"
        + quote + JcmsUtil.glp(lang, "Reader Groups") + '-' + JcmsUtil.glp(lang, "ui.com.lbl.id") + quote + ";"

        + quote + JcmsUtil.glp(lang, "Update Members") + quote + ";"
        + quote + JcmsUtil.glp(lang, "Update Members") + '-' + JcmsUtil.glp(lang, "ui.com.lbl.id") + quote + ";"
        + quote + JcmsUtil.glp(lang, "Update Groups") + quote + ";"
        + quote + JcmsUtil.glp(lang, "Update Groups") + '-' + JcmsUtil.glp(lang, "ui.com.lbl.id") + quote + ";"

        + quote + JcmsUtil.glp(lang, "ui.com.lbl.workspace") + quote + ";"
        + quote + JcmsUtil.glp(lang, "ui.com.lbl.workspace") + '-' + JcmsUtil.glp(lang, "ui.com.lbl.id") + quote + ";"

        + quote + JcmsUtil.glp(lang, "ui.com.lbl.cdate") + quote + ";"
        + quote + JcmsUtil.glp(lang, "ui.com.lbl.mdate") + quote + ";"
        + quote + JcmsUtil.glp(lang, "ui.com.lbl.pdate") + quote + ";"
        + quote + JcmsUtil.glp(lang, "ui.com.lbl.edate") + quote + ";"
        + quote + JcmsUtil.glp(lang, "ui.com.lbl.adate") + quote + ";"
        + quote + JcmsUtil.glp(lang, "ui.com.lbl.udate") + quote + ";"
        + quote + JcmsUtil.glp(lang, "ui.com.lbl.sdate") + quote + ";"

        + quote + JcmsUtil.glp(lang, "ui.com.lbl.workflow") + '-' + JcmsUtil.glp(lang, "ui.com.lbl.id") + quote;
    //@formatter:on
  }

  // ///////////////////////////////////////////////////////////////////////////
  // Content Interface
  // ///////////////////////////////////////////////////////////////////////////

  // ///////////////////////////////////
  // Default abstract accessors, overridden by types having an abstract
  // ///////////////////////////////////
  public String getAbstract() {
    return "";
  }

  public String getAbstract(String lang, boolean returnDefaultLang) {
    return "";
  }

  public String getAbstract(String lang) {
    return getAbstract(lang, true);
  }

  public HashMap<String, String> getAbstractML() {
    return new HashMap<String, String>();
  }

  public void setAbstract(String abs) {
    setAbstract(channel.getLanguage(), abs);
  }

  public void setAbstract(String lang, String abs) {
    // Do nothing
  }

  // ///////////////////////////////////////////////////////////////////////////
  // Publication Interface
  // ///////////////////////////////////////////////////////////////////////////

  /**
   * Destroys the index for transient fields like work copies, weak referrers
   * and alarm entries.
   */
  public void clearTransientIndex() {
    indexMgr.clearWorkCopySet(this);
    indexMgr.clearWeakReferrerSet(this);
    indexMgr.clearPstatusAlarmEntryMap(this);
  }

  /**
   * Sets the workflow to apply to this object. If 'null' is given, use the
   * workflow defined for the publication's workspace
   */
  public void setWorkflow(Workflow wf) {
    if (wf == null) {
      workflowId = null;
    } else {
      workflowId = wf.getId();
    }
  }

  /**
   * Initialize the fields of this publication by default when a copy is created
   */
  public void initCopy(Member author) {
    // Get current date
    Date date = new Date();

    // Clear persistence strategy
    clearId();

    // Clear transient indexes
    clearTransientIndex();

    // Clear row id
    if (isDBData()) {
      setRowId(null);
    }

    // Set Cdate
    setCdate(date);

    // Set Mdate
    setMdate(date);

    // Set Pdate if the initial state is the published one
    setPdate(getWorkflow().getInitState().getPstatus() == 0 ? date : null);

    // Set Pstatus
    setPstatus(getWorkflow().getInitState().getPstatus());

    // Set author
    setAuthor(author);

    // Set major version int
    setMajorVersion(1);

    // Clear old role map
    setRoleMemberSetMap(null);

    // Clone extra map
    if (extraDataMap != null) {
      setExtraDataMap(new HashMap<String, String>(extraDataMap));
    }

    // Clone extraDBDataMap
    setExtraDBDataMap(getExtraDBDataMap());

    // Clone Hibernate collections
    if (isDBData()) {
      cloneDBDataCollections();
    }

    // For copies that are not work copies:

    // Reset the friendly url
    if (!isWorkCopy()) {
      setFriendlyURLSet(null);
    }

    // Reset the dates
    if (!isWorkCopy()) {
      setEdate(null);
      setAdate(null);
      setSdate(null);
      setUdate(null);
    }

    // Clear WFExpress liste
    wfExpressAlarmEntry = null;
    wfReminderAlarmEntry = null;

    // Clear import update flag, other import metadata are kept
    setImportUpdated(false);
  }

  /**
   * Called when a copy is discarded because its creation check failed
   * @param pub
   */
  public void discardCopy(Publication pub) {
    // Perform actions which may impact delete action here
  }

  /**
   * Creates a deep copy of this instance, and performs the create operation.
   * The methods {@link #initCopy(Member)} is also called before the creation,
   * so that fields can be reset.
   * 
   * @param author
   *          : the author of the copy
   * @return the copy, or {@code null} if the user cannot create this object
   *         according to {@link #canCreateCopy(Member)}, or if the creation
   *         check fails
   */
  public Publication createCopy(Member author) {
    return createCopy(author, null);
  }

  /**
   * Same as {@link #createCopy(Member)}, with options: "targetWorkspace" gives the workspace of the
   * copy, the workspace of this publication by default.
   */
  public Publication createCopy(Member author, Map<String, ?> options) {
    if (!canCreateCopy(author)) {
      return null;
    }

    Publication pub = (Publication) clone();
    Workspace targetWorkspace = options == null ? null : (Workspace) options.get("targetWorkspace");
    if (targetWorkspace != null) {
      pub.setWorkspace(targetWorkspace);
    }
    pub.initCopy(author);

    // Set Title
    String copyOf = JcmsUtil.glp(channel.getLanguage(), "ui.work.misc.copy-of");

    if (Util.notEmpty(this.getTitle())) {
      pub.setTitle(copyOf + " " + this.getTitle());
    }

    // Set TitleML
    if (Util.notEmpty(this.getTitleML())) {
      HashMap<String, String> hm = new HashMap<String, String>();
      // A new map is set before values change, because the clone still shares the source's
      // titleML.
      pub.setTitleML(hm);
      hm.putAll(this.getTitleML());

      // Each language's title is prefixed with the copy label in that language, falling back to
      // the channel-language label.
      for (Map.Entry<String, String> entry : hm.entrySet()) {
        String lang = entry.getKey();
        String title = entry.getValue();

        if (Util.notEmpty(title)) {
          String originalLang = JcmsUtil.glp(lang, "ui.work.misc.copy-of");
          entry.setValue((originalLang != null ? originalLang : copyOf) + " " + title);
        }
      }
    }

    // Collect the categories the author may use
    Category[] sourceCats = pub.getCategories();
    TreeSet<Category> copyCats = new TreeSet<Category>();
    if (sourceCats != null) {
      for (int i = 0; i < sourceCats.length; i++) {
        Category cat = sourceCats[i];
        if (!author.canUseCategory(cat)) {
          continue;
        }

        copyCats.add(cat);
      }
      pub.setCategories(copyCats.toArray(new Category[copyCats.size()]));
    }

    // If the creation check fails, short circuit the default error display
    ControllerStatus cs = pub.checkCreate(author, Util.getHashMap("noIntegrityCheck", Boolean.TRUE));
    if (cs.hasFailed()) {
      JcmsContext jcmsContext = Channel.getChannel().getCurrentJcmsContext();
      if (jcmsContext != null) {
        jcmsContext.setWarningMsgSession(cs.getMessage(jcmsContext.getUserLang()));
      }

      discardCopy(pub);
      return null;
    }

    Map<String, Object> context = new HashMap<String, Object>();
    // The created copy can find its source in the context under Data.original.
    context.put("Data.original", this);

    pub.performCreate(author, context);

    return pub;
  }

  /**
   * Creates a working copy of this publication and performs the create
   * operation. To reflect the changes made on the copy on the original, the
   * method {@link #performMerge(Member)} must be called.
   * 
   * @param author
   *          : the author of the work copy
   * @return the work copy, or {@code null} if the user cannot create a work copy
   *         according to {@link #canCreateWorkCopy(Member)}, or if the
   *         creation check fails
   */
  public Publication createWorkCopy(Member author) {
    if (!canCreateWorkCopy(author)) {
      return null;
    }

    Publication workCopy = (Publication) clone();
    // Must be set before initCopy, which tests isWorkCopy to keep friendly URLs and dates on work
    // copies.
    workCopy.setMainInstance(this);

    workCopy.initCopy(author);

    // Short circuit the default error display if user has no rights to create
    ControllerStatus cs = workCopy.checkCreate(author, Util.getHashMap("noIntegrityCheck", Boolean.TRUE));
    if (cs.hasFailed()) {
      JcmsContext jcmsContext = Channel.getChannel().getCurrentJcmsContext();
      if (jcmsContext != null) {
        jcmsContext.setWarningMsgSession(cs.getMessage(jcmsContext.getUserLang()));
      }

      discardCopy(workCopy);
      return null;
    }

    workCopy.performCreate(author);

    return workCopy;
  }

  /**
   * @return the set of descendant categories of the given category.
   */
  public TreeSet<Category> getDescendantCategorySet(Category ancestor) {
    return getDescendantCategorySet(ancestor, false, null);
  }

  /**
   * @param inclusive
   * @return the set of descendant categories of the given category, including
   *         itself if inclusive.
   */
  public TreeSet<Category> getDescendantCategorySet(Category ancestor, boolean inclusive) {
    return getDescendantCategorySet(ancestor, inclusive, null);
  }

  /**
   * Gets the set of descendant categories of the given category, including
   * itself if inclusive. This set is filtered to only keep the categories that
   * may be read by {@code member}.
   * 
   * @param ancestor
   * @param inclusive
   * @param member
   * @return the set of descendant readable categories of the given category,
   *         including itself if inclusive.
   */
  public TreeSet<Category> getDescendantCategorySet(Category ancestor, boolean inclusive, Member member) {
    if (ancestor == null || getCategories() == null) {
      return null;
    }

    // Sorted by category order in the current user's language. The result is null when ancestor or
    // the categories are null.
    TreeSet<Category> category = new TreeSet<Category>(Category.getOrderComparator(channel.getCurrentUserLang()));
    for (int i = 0; i < getCategories().length; i++) {
      Category cat = getCategories()[i];
      if (cat == null) {
        continue;
      }

      if (!cat.hasAncestor(ancestor) && !(inclusive && cat.equals(ancestor))) {
        continue;
      }

      if (!cat.canBeReadBy(member, true, true)) {
        continue;
      }

      category.add(cat);
    }

    return category;
  }

  /**
   * @return the first descendant category of the given category.
   */
  public Category getFirstDescendantCategory(Category ancestor) {
    return getFirstDescendantCategory(ancestor, false, null);
  }

  /**
   * @param inclusive
   * @return the first descendant category of the given category, including
   *         itself if inclusive.
   */
  public Category getFirstDescendantCategory(Category ancestor, boolean inclusive) {
    return getFirstDescendantCategory(ancestor, inclusive, null);
  }

  /**
   * Gets the first descendant category, including itself if inclusive, of this
   * publication, according to the category order.
   * 
   * @param ancestor
   * @param inclusive
   * @param member
   * @return the first descendant category, including itself if inclusive, of
   *         this publication readable by {@code member} or {@code null}
   *         if no such descendant exists.
   */
  public Category getFirstDescendantCategory(Category ancestor, boolean inclusive, Member member) {
    TreeSet<Category> set = getDescendantCategorySet(ancestor, inclusive, member);
    return set == null || set.isEmpty() ? null : set.first();
  }

  /**
   * Returns true if {@code this} has the given category in its list of
   * categories.
   * 
   * @param category
   * @return true if {@code this} has the given category in its list of
   *         categories
   */
  public boolean containsCategory(Category category) {
    if (category == null || getCategories() == null || getCategories().length == 0) {
      return false;
    }

    // Membership is read from the category's publication set rather than from this array.
    return category.getPublicationSet().contains(this);
  }

  // Weak Referrers
  // ///////////////////////////////////////

  /**
   * @return true if this publication has weak referrers
   * @see #getWeakReferrerSet()
   */
  public boolean hasWeakReferrers() {
    return Util.notEmpty(getWeakReferrerSet());
  }

  /**
   * Returns a set of publications referencing this one weakly (i.e. through
   * their texts).
   * 
   * @return the set of publications referencing this one weakly
   */
  public Set<Publication> getWeakReferrerSet() {
    return indexMgr.getWeakReferrerSet(this);
  }

  /**
   * Adds a weak referrer for this instance
   */
  public void addWeakReferrer(Publication pub) {
    if (pub == null) {
      return;
    }
    indexMgr.addWeakReferrer(this, pub);
  }

  /**
   * Removes a weak referrer for this instance
   */
  public void removeWeakReferrer(Publication pub) {
    if (pub == null) {
      return;
    }
    indexMgr.removeWeakReferrer(this, pub);
  }

  /**
   * Returns a Set of external links found in this publication
   */
  public Set<String> getExternalLinkSet() {
    Set<String> set = new HashSet<String>();
    set.addAll(JcmsUtil.extractExternalUrl(getAllWikiText()));
    set.addAll(JcmsUtil.extractExternalUrl(getAllWysiwygText()));
    return set;
  }

  // ///////////////////////////////////////////////////////////////////////////
  // Views
  // ///////////////////////////////////////////////////////////////////////////

  /**
   * Checks whether the given member can read this publication, according to
   * its read rights, workflow state, audience rights and the policy manager.
   * 
   * @param caller
   * @return true if the publication can be read.
   */
  public final boolean canBeReadBy(Member caller, boolean includeGroup) {
    return canBeReadBy(caller, includeGroup, new RightInfo());
  }

  public final boolean canBeReadBy(Member caller, boolean includeGroup, RightInfo outRightInfo) {
    boolean canBeReadBy = internalCanBeReadBy(caller, includeGroup, outRightInfo);
    // Audience rights apply only to non-DBData, and only when they are enabled and the publication
    // is audienced. RightPolicy receives the base result and may change it. The policy manager has
    // the last word in every case.
    if (!isDBData() && AudienceRights.getInstance().isEnabled() && isAudienced()) {
      canBeReadBy = RightPolicy.checkAudienceRights(canBeReadBy, this, caller, includeGroup);
      if (!canBeReadBy) {
        outRightInfo.setExplanation(RightInfo.Explanation.PUBLICATION_AUDIENCE_RIGHTS);
      }
    }
    return RightPolicyManager.getInstance().canBeReadBy(canBeReadBy, this, caller, includeGroup, outRightInfo);
  }

  /**
   * A publication is readable depending on its read rights and its workflow
   * state.
   * 
   * @param caller
   * @param includeGroup
   * @return true if the publication can be read.
   */
  protected boolean internalCanBeReadBy(Member caller, boolean includeGroup, RightInfo outRightInfo) {
    // Without explicit read rights the workflow state decides. A visible state is readable by
    // everyone, visitors included. Other states are readable only by the workspace's workers and
    // by the author.
    if (hasNoReadRights()) {
      if (isInVisibleState()) {
        return true;
      }
      // Be sure data w/o read rights is visible by its author and worker
      boolean approved = caller != null && (caller.isWorker(getWorkspace()) || caller == getAuthor());
      if (!approved) {
        outRightInfo.setExplanation(RightInfo.Explanation.PUBLICATION_NOT_IN_VISIBLE_STATE);
      }
      return approved;
    }

    // From here on explicit rights exist, so a visitor is always refused.
    if (caller == null) {
      outRightInfo.setExplanation(RightInfo.Explanation.NOT_LOGGED);
      return false;
    }

    // ADMIN
    // ///////////////////////////////////////////
    if (getWorkspace().isAdmin(caller)) {
      return true;
    }

    // Member
    // ///////////////////////////////////////////
    if (JcmsUtil.isSameId(caller, getAuthor())) {
      return true;
    }

    if (getAuthorizedMemberSet() != null && getAuthorizedMemberSet().contains(caller)) {
      return true;
    }

    // Group
    // ///////////////////////////////////////////
    if (includeGroup && getAuthorizedGroupSet() != null) {
      Group[] grp = caller.getGroups();
      if (grp != null) {
        for (int i = 0; i < grp.length; i++) {
          if (getAuthorizedGroupSet().contains(grp[i])) {
            return true;
          }
        }
      }
    }

    outRightInfo.setExplanation(RightInfo.Explanation.PUBLICATION_MBR_GRP_RIGHTS);
    return false;
  }

  /**
   * There are 2 types of Publication, the User Content and the other
   * Publications.
   * 
   * @return true if the current Publication is a User Content, false otherwise.
   */
  public boolean isUserContent() {
    return this instanceof UserContent;
  }

  public static boolean isUserContentType(Class<?> clazz) {
    if (clazz == null) {
      return false;
    }
    return UserContent.class.isAssignableFrom(clazz);
  }

  /**
   * See {@link #canBeReadBy(Member, boolean)}
   * 
   * @param caller
   * @return true if the publication can be read.
   */
  public boolean canBeReadBy(Member caller) {
    return canBeReadBy(caller, true);
  }

  /**
   * A publication is readable by a group if the given group is in the
   * publication's list of authorized groups for read.
   * 
   * @param caller
   * @return true if the publication can be read.
   */
  public boolean canBeReadBy(Group caller) {
    return canBeReadBy(caller, new RightInfo());
  }

  /**
   * @param caller
   * @return true if the publication can be read.
   */
  public boolean canBeReadBy(Group caller, RightInfo outRightInfo) {
    boolean canBeReadBy = internalCanBeReadBy(caller, outRightInfo);
    return RightPolicyManager.getInstance().canBeReadBy(canBeReadBy, this, caller, outRightInfo);
  }

  boolean internalCanBeReadBy(Group caller, RightInfo outRightInfo) {
    // No authorized group means any group, and null, may read.
    if (Util.isEmpty(getAuthorizedGroupSet())) {
      return true;
    }

    if (caller == null || !getAuthorizedGroupSet().contains(caller)) {
      if (caller != null && getAuthorizedGroupSet().contains(caller)) {
        return true;
      }
    } else {
      return true;
    }

    if (caller == null) {
      boolean approved = Util.isEmpty(getAuthorizedGroupSet());
      if (!approved) {
        outRightInfo.setExplanation(RightInfo.Explanation.PUBLICATION_MBR_GRP_RIGHTS);
      }
      return approved;
    }
    // Test the group hierarchy since the group is not explicitly accepted
    boolean approved = Util.notEmpty(Util.interSet(getAuthorizedGroupSet(), caller.getAncestorSet(true)));
    if (!approved) {
      outRightInfo.setExplanation(RightInfo.Explanation.PUBLICATION_MBR_GRP_RIGHTS);
    }
    return approved;
  }

  /**
   * Whether the publication is audienced.
   */
  public boolean isAudienced() {
    return RightPolicy.isAudienced(this);
  }

  public String getAudiencedRightsString(String lang, int limit) {
    List<Category> axes = AudienceRights.getInstance().getCategoriesAxesList();
    ArrayList<Category> tmp = new ArrayList<Category>();

    for (Category pubCat : getCategorySet()) {
      for (Category audienceCat : axes) {
        if (audienceCat.containsDescendant(pubCat)) {
          tmp.add(pubCat);
        }
      }
    }
    if (Util.isEmpty(tmp)){
      return JcmsUtil.glp(lang, "ui.com.alt.audienced-pub-empty");
    } else {
      return JcmsUtil.glp(lang, "ui.com.alt.audienced-pub", Util.join(tmp, ", ", limit, "..."));
    }
  }

  // ///////////////////////////////////////////////////////////////////////////
  // Read By Policy
  // ///////////////////////////////////////////////////////////////////////////

  /**
   * @return true if the publication has explicit read rights.
   */
  public boolean hasAnyReadRights() {
    return !hasNoReadRights();
  }

  /**
   * @return true if the publication has no explicit read rights.
   */
  public boolean hasNoReadRights() {
    // For DBData whose member and group sets are unchanged since loading, the flag persisted with
    // the row is used. This avoids loading both sets just to test them for emptiness.
    if (isDBData() && !authMbrIdSetDirty && !authGrpIdSetDirty) {
      return hasNoReadRightsDBData;
    }

    return Util.isEmpty(getAuthorizedMemberSet()) && Util.isEmpty(getAuthorizedGroupSet());
  }

  /*
   * Needed for HQL queries
   */
  public boolean getHasNoReadRights() {
    return hasNoReadRights();
  }

  /*
   * Needed for Hibernate
   */
  public void setHasNoReadRights(boolean noRights) {
    hasNoReadRightsDBData = noRights;
  }

  /**
   * Return a string that represents the publication read rights. Some group or
   * member names may be omitted.
   * 
   * @param threshold
   * @return a string which represents the read rights.
   */
  public String getReadRightsString(int threshold) {
    ArrayList<Data> tmp = new ArrayList<Data>();

    if (Util.notEmpty(getAuthorizedGroupSet())) {
      tmp.addAll(getAuthorizedGroupSet());
    }

    // Groups are listed first. Members are added only while there are fewer groups than the
    // threshold. The join shows at most threshold names, followed by "...". Names are encoded for
    // an HTML attribute.
    if (tmp.size() < threshold) {
      if (Util.notEmpty(getAuthorizedMemberSet())) {
        tmp.addAll(getAuthorizedMemberSet());
      }
    }

    ArrayList<String> realNames = new ArrayList<String>();

    for (Data t : tmp) {
      realNames.add(HttpUtil.encodeForHTMLAttribute(t.getDataName(channel.getLanguage()), true));
    }

    return Util.join(realNames.toArray(), ", ", threshold, "...");
  }

  /**
   * Returns true if a visitor can read this publication,
   * 
   * @return true if the publication can be read.
   */
  public boolean isPublic() {
    return canBeReadBy((Member) null);
  }

  // ///////////////////////////////////////////////////////////////////////////
  // Work Copy System
  // ///////////////////////////////////////////////////////////////////////////

  /**
   * @return the main instance of this work copy, {@code null} if this
   *         publication is not a work copy.
   */
  public Publication getMainInstance() {
    return mainInstance;

  }

  public void setMainInstance(Publication p) {
    mainInstance = p;
  }

  public boolean isWorkCopy() {
    return mainInstance != null;
  }

  /**
   * Returns true if the publication is in a visible workflow state
   * 
   * @return true if the publication workflow state {@link #getWFState()} is
   *         visible
   */
  public boolean isInVisibleState() {
    WFState state = getWFState();
    return state != null && state.isVisible();
  }

  public ControllerStatus canBeArchived(Member caller, Map context) {
    return CustomArchiveManager.canBeArchived(this, caller, context);

  }

  public boolean canBeArchived(Member caller) {
    return canBeArchived(caller, new HashMap<String, Object>()).isOK();
  }

  /**
   * Returns true if the {@code member} can create a copy of this instance. Test
   * can be overriden by subclasses to fit their needs
   * 
   * @return true if the user may create a copy of this object:
   *         <ul>
   *         <li>the user is not {@code null}</li>
   *         <li>this instance is not a work copy</li>
   *         <li>the user can read this instance</li>
   *         <li>the user can publish in the instance's workspace</li>
   *         </ul>
   */
  public boolean canCreateCopy(Member member) {
    return canCreateCopy(member, false);
  }

  /**
   * Returns true if the {@code member} can create a copy of this instance. Test
   * can be overriden by subclasses to fit their needs
   * 
   * @param isWorkCopy
   *          whether this creation is performed on behalf of the creation of a
   *          work copy
   * @return true if the user may create a copy of this object:
   *         <ul>
   *         <li>the user is not {@code null}</li>
   *         <li>this instance is not a work copy</li>
   *         <li>the user can read this instance</li>
   *         <li>the user can publish this object type in the instance's
   *         workspace</li>
   *         </ul>
   */
  public boolean canCreateCopy(Member member, boolean isWorkCopy) {
    if (member == null) {
      return false;
    }

    if (isWorkCopy()) {
      return false;
    }

    if (!canBeReadBy(member)) {
      return false;
    }

    if (!member.canPublish(getClass(), workspace)) {
      return false;
    }

    return true;
  }

  /**
   * Returns true if the {@code member} can create a work copy of this instance.
   * 
   * @return true if the user may create a work copy of this object:
   *         <ul>
   *         <li>this object is not a DBData</li>
   *         <li>{@link #canCreateCopy(Member, boolean)} returns true</li>
   *         <li>this object is in a visible state</li>
   *         <li>the initial state of this object's workflow is not visible</li>
   *         </ul>
   */
  public boolean canCreateWorkCopy(Member member) {
    if (isDBData()) {
      return false;
    }

    if (!canCreateCopy(member, true)) {
      return false;
    }

    if (!isInVisibleState()) {
      return false;
    }

    if (getWorkflow() == null) {
      return false;
    }

    // A work copy must start in a non-visible state. Otherwise anyone could read it next to the
    // main instance, and one starting at pstatus 0 would be merged by performCreate at once.
    if (getWorkflow().getInitState().isVisible()) {
      return false;
    }

    return true;
  }

  /**
   * Tests whether the {@code member} can merge this object, i.e if this object
   * is a work copy, if the {@code member} can work on the main instance,
   * delete this object and change its state to the main instance state.
   * 
   * @return {@code true} if the user can merge this object, {@code false}
   *         otherwise
   */
  public boolean canMergeWorkCopy(Member member) {
    if (member == null) {
      return false;
    }
    if (!isWorkCopy()) {
      return false;
    }
    if (!member.canWorkOn(getMainInstance())) {
      return false;
    }
    if (!member.canDeleteOther(this)) {
      return false;
    }

    // The merge also requires that the workflow lets the member move this copy to the main
    // instance's current state.
    if (getWorkflow() != null && getWorkflow().canChangeState(member, this, getMainInstance().getWFState())) {
      return true;
    }

    return false;
  }

  /**
   * 
   * @param m
   * @return true if the member can work on the publication and its type allows
   *         field by field edition, false otherwise.
   */
  public boolean canBeEditedFieldByField(Member m) {
    if (m == null) {
      return false;
    }
    if (!m.canWorkOn(this)) {
      return false;
    }
    TypeEntry entry = channel.getTypeEntry(getClass());
    return entry.isUnitFieldEdition();

  }

  /**
   * A publication unlock can be requested by members who can update it.
   */
  @Override
  public boolean canRequestUnlock(Member unlocker) {
    if (!super.canRequestUnlock(unlocker)) {
      return false;
    }

    return unlocker.canUpdateOther(this);
  }

  // ///////////////////////////////////////////////////////////////////////////
  // Workflow Management
  // ///////////////////////////////////////////////////////////////////////////

  public Workflow getInternalWorkflow() {
    return workflowId == null ? null : WorkflowManager.getInstance().getWorkflow(workflowId);
  }

  public String getWorkflowId() {
    return workflowId;
  }

  public void setWorkflowId(String workflowId) {
    // An empty id is stored as null, which restores the workspace workflow.
    if (Util.isEmpty(workflowId)) {
      this.workflowId = null;
    } else {
      this.workflowId = workflowId;
    }
  }

  /**
   * Returns the workflow associated to this publication instance.
   * 
   * @return the workflow associated to this publication instance
   */
  public Workflow getWorkflow() {
    // An explicit workflow id takes precedence over the workflow of the workspace.
    return this.getInternalWorkflow() == null ? WorkflowManager.getInstance().getWorkflow(this) : getInternalWorkflow();
  }

  /**
   * 
   * @return the current workflow state of this publication instance, according
   *         to the workflow associated to this publication instance and its
   *         current pstatus. See {@link #getWorkflow()}
   */
  public WFState getWFState() {
    return getWorkflow() == null ? null : getWorkflow().getState(getPstatus());
  }

  /**
   * 
   * @param lang
   *          the current language
   * @return the label of the workflow state of this publication
   */
  public String getWFStateLabel(String lang) {
    return WorkflowManager.getInstance().getWFStateStateLabel(this, pstatus, lang);
  }

  /**
   * 
   * @param lang
   *          the current language
   * @return the HTML label of the workflow state of this publication
   */
  public String getWFStateLabelHtml(String lang) {
    return WorkflowManager.getInstance().getWFStateStateLabelHtml(this, pstatus, lang);
  }

  /**
   * Returns the set of authorized WFState for this object according to the
   * {@code caller}
   * 
   * @param caller
   *          the user whose allowed states we want to get
   * @return the set of authorized WFState for user {@code caller}, according to
   *         the current state of this object
   */
  public Set<WFState> getNextWFStateSet(Member caller) {
    if (caller == null) {
      return null;
    }
    // Workspace admins may move to any state of the workflow.
    if (caller.isAdmin(getWorkspace())) {
      return getWorkflow().getStateSet();
    }
    if (!caller.canWorkOn(this)) {
      return null;
    }
    return getWorkflow().getNextStateSet(this, caller);
  }

  /**
   * @see #addWFExpressAlarm()
   */
  public AlarmEntry getPstatusAlarmEntry(int pstatus) {
    return indexMgr.getPstatusAlarmEntry(this, pstatus);
  }

  /**
   * @see #addWFExpressAlarm()
   */
  public void putPstatusAlarmEntry(int pstatus, AlarmEntry alarmEntry) {
    indexMgr.putPstatusAlarmEntry(this, pstatus, alarmEntry);
  }

  /**
   * @see #addWFExpressAlarm()
   */
  public AlarmEntry removePstatusAlarmEntry(int pstatus) {
    return indexMgr.removePstatusAlarmEntry(this, pstatus);
  }

  /**
   * 
   * The method return an empty TreeSet. Types must redefine this method if they
   * want to return a set according to their fields.
   * 
   * @param c
   * @return a Set of Data which respect the given Class
   */
  @SuppressWarnings("unchecked")
  public TreeSet getLinkDataSet(Class c) {
    return Util.EMPTY_TREESET;
  }

  /**
   * The method returns <b>true</b> if a title or an abstract has been defined
   * for the given language.
   * 
   * @param lang
   * @return <b>true</b> if title or abstract has been defined
   */
  public boolean checkLang(String lang) {
    return Util.notEmpty(getTitle(lang, false)) || Util.notEmpty(getAbstract(lang, false));
  }

  /**
   * Gets the list of categories that can be seen by {@code member} (see
   * {@link Category#canBeReadBy(Member, boolean, boolean)}).
   * 
   * @param member
   * @return a list of categories that can be read by the given user.
   */
  public Category[] getCategories(Member member) {
    List<Category> authorized = new ArrayList<Category>();

    Category[] categories = getCategories();
    // With no category the original value, null or empty, is returned as is.
    if (Util.isEmpty(categories)) {
      return categories;
    }

    for (int i = 0; i < categories.length; i++) {
      if (categories[i] == null) {
        continue;
      }
      if (categories[i].canBeReadBy(member, true, true)) {
        authorized.add(categories[i]);
      }
    }

    return authorized.toArray(new Category[authorized.size()]);
  }

  public TreeSet<Category> getCategorySet() {
    if (categorySet == null) {
      // With no category an empty set is returned and nothing is cached, so the next call checks
      // again. Null entries in the array are skipped.
      if (Util.isEmpty(getCategories())) {
        return new TreeSet<Category>();
      } else {
        categorySet = new TreeSet<Category>();
        for (int i = 0; i < getCategories().length; i++) {
          if (getCategories()[i] == null) {
            continue;
          }
          categorySet.add(getCategories()[i]);
        }
      }
    }

    return categorySet;
  }

  public void setCategorySet(Set<Category> set) {
    if (set == null) {
      setCategories(null);
    } else {
      setCategories(set.toArray(new Category[0]));
    }
  }

  public void addCategory(Category c) {
    if (getCategorySet().contains(c)) {
      return;
    }

    Category[] oldCategories = getCategories();
    // A category already present is ignored; a new one is appended at the end.
    Category[] newCategories = (Category[]) Util.insertArray(oldCategories, oldCategories == null ? 0 : oldCategories.length, c);

    setCategories(newCategories);
  }

  public void removeCategory(Category category) {
    if (!getCategorySet().contains(category)) {
      return;
    }

    Category[] oldCategories = getCategories();
    int i = Util.indexOf(category, oldCategories);

    // Removes the single element at the category's index.
    Category[] newCategories = (Category[]) Util.removeArray(oldCategories, i, i);

    setCategories(newCategories);
  }

  /**
   * Update pstatus ignoring allowed roles.
   * 
   * @param author
   * @param newPstatus
   * @param comment
   */
  public void updatePstatus(Member author, int newPstatus, String comment) {
    // Only persisted publications are handled. The note is stored with a final vote, then an
    // update instance is stored with no member. Allowed roles are not consulted.
    if (!isPersisted()) {
      return;
    }

    WFNote note = new WFNote();
    note.setAuthor(author);
    note.setPublication(this);
    note.setPrevPstatus(pstatus);
    note.setNewPstatus(newPstatus);
    note.setNote(comment);
    note.setFinalVote(true);
    note.performCreate(null);

    Publication p = (Publication) getUpdateInstance();

    // If publication is published and pdate is not set, set pdate with sysdate
    if (p.getPdate() == null && newPstatus == 0) {
      p.setPdate(new Date());
    }

    p.setPstatus(newPstatus);
    p.performUpdate(null);
  }

  // ///////////////////////////////////////////////////////////////////////////
  // Templates
  // ///////////////////////////////////////////////////////////////////////////

  public WSTypeEntry getWSTypeEntry(Workspace workspace) {
    return workspace == null ? getWorkspace().getWSTypeEntry(getClass()) : workspace.getWSTypeEntry(getClass());
  }

  public WSTypeEntry getWSTypeEntry() {
    return getWSTypeEntry(null);
  }

  /**
   * There is no warranty that the file exists (especially in <em>production</em> mode).
   * 
   * @see #getTemplatePath(String, boolean)
   */
  @Deprecated
  public String getDisplayTemplateFile() {
    if (Util.toBoolean(channel.getProperty("channel.dev-mode.enabled"), true)) {
      // Emit deprecated warning only in dev mode.
      logger.warn(Util.getClassShortName(this) + " is using deprecated method: getDisplayTemplateFile()");
    }
    return getTemplatePath(getDefaultTemplateUsage(), true);
  }

  /**
   * There is no warranty that the file exists (especially in <em>production</em> mode).
   * 
   * @see #getTemplatePath(String, boolean)
   */
  @Deprecated
  public String getQueryTemplateFile() {
    if (Util.toBoolean(channel.getProperty("channel.dev-mode.enabled"), true)) {
      // Emit deprecated warning only in dev mode.
      logger.warn(Util.getClassShortName(this) + " is using deprecated method: getQueryTemplateFile()");
    }
    return getTemplatePath("query", true);
  }

  /**
   * @return The default template usage (to be used when no template usage is specified for getTemplatePath).
   */
  public String getDefaultTemplateUsage() {
    return "full";
  }

  /**
   * 
   * @param usage
   * @return true if the default template entry is used.
   */
  public boolean isDefaultTemplate(String usage) {
    return getWSTypeEntry(null).getDefaultTemplateEntry(usage).equals(getTemplateEntry(usage, false));
  }

  public String getTemplate(String usage) {
    return getTemplateEntry(usage, false).getName();
  }

  /**
   * Gets the path of the template file for the template usage of the context,
   * or {@link #getDefaultTemplateUsage()} if none.
   * 
   * @return the path of the template file
   */
  public String getTemplatePath(JcmsJspContext context) {
    return getTemplatePath(Util.getString(context.getTemplateUsage(), getDefaultTemplateUsage()), true);
  }

  public String getTemplatePath(String usage, boolean failIfNotFound) {
    if (Util.isEmpty(usage)) {
      usage = getDefaultTemplateUsage();
    }
    return getTemplateEntry(usage, failIfNotFound).getPath();
  }

  public TypeTemplateEntry getTemplateEntry(String usage, boolean failIfNotFound) {
    WSTypeEntry wsTypeEntry = getWSTypeEntry();
    // The policy manager may change the usage first, then the resolved entry.
    usage = TemplatePolicyManager.getInstance().getTemplateUsage(this, usage);
    TypeTemplateEntry entry = resolveTypeTemplateEntry(wsTypeEntry, usage, getTemplates());
    entry = TemplatePolicyManager.getInstance().getTemplateEntry(usage, this, entry);
    String key = channel.getTypeLabel(getClass(), workspace, channel.getLanguage()) + " (" + getId() + ")";
    if (!checkTemplateEntry(entry, usage, failIfNotFound, key)) {
      return wsTypeEntry.getDefaultTemplateEntry(usage);
    }
    return entry;
  }

  public static TypeTemplateEntry getTemplateEntry(String usage, boolean failIfNotFound, Class<? extends Data> type, Workspace workspace) {
    WSTypeEntry wsTypeEntry = workspace.getWSTypeEntry(type);
    TypeTemplateEntry entry = resolveTypeTemplateEntry(wsTypeEntry, usage, null);
    entry = TemplatePolicyManager.getInstance().getTemplateEntry(usage, type, workspace, entry);
    String key = channel.getTypeLabel(type, workspace, channel.getLanguage());
    if (!checkTemplateEntry(entry, usage, failIfNotFound, key)) {
      return wsTypeEntry.getDefaultTemplateEntry(usage);
    }
    return entry;
  }

  protected static TypeTemplateEntry resolveTypeTemplateEntry(WSTypeEntry wsTypeEntry, String usage, String[] templateNames) {
    TypeTemplateEntry entry = wsTypeEntry.getFirstTemplateEntry(usage, templateNames);
    // A missing template, or one named "dummy", falls back to a related usage: editPopup to edit,
    // box to full, full to box. This falls back one step only, never back again.
    if (entry == null || "dummy".equals(entry.name)) {
      if ("editPopup".equals(usage)) {
        entry = wsTypeEntry.getFirstTemplateEntry("edit", templateNames);
      } else if ("box".equals(usage)) {
        entry = wsTypeEntry.getFirstTemplateEntry("full", templateNames);
      } else if ("full".equals(usage)) {
        entry = wsTypeEntry.getFirstTemplateEntry("box", templateNames);
      }
    }
    return entry;
  }

  protected static boolean checkTemplateEntry(TypeTemplateEntry entry, String usage, boolean failIfTemplateNotFound, String typeAndId) {
    // The file itself is checked only when failure is requested and dev mode is on; dev mode
    // defaults to true when the property is absent. A missing file throws. A null entry only logs
    // and returns false, and the caller then uses the default entry.
    boolean checkFile = failIfTemplateNotFound && Util.toBoolean(channel.getProperty("channel.dev-mode.enabled"), true);
    if (entry == null) {
      String msg = "No template found for " + typeAndId + " with usage '" + usage + "'";
      logger.warn(msg);
      return false;
    } else if (checkFile && !new File(channel.getRealPath(entry.getPath())).exists()) {
      String msg = "Template file " + entry.getPath() + " not found for " + typeAndId + " with usage '" + usage + "'";
      logger.warn(msg);
      throw new RuntimeException(msg);
    }
    return true;
  }

  public Set<TypeTemplateEntry> getTemplateEntrySet() {
    Set<TypeTemplateEntry> set = new HashSet<TypeTemplateEntry>();
    if (Util.isEmpty(templates)) {
      return set;
    }
    WSTypeEntry wsTypeEntry = getWSTypeEntry();
    for (int i = 0; i < templates.length; i++) {
      TypeTemplateEntry entry = wsTypeEntry.getTemplateEntry(templates[i]);
      if (entry != null) {
        set.add(entry);
      }
    }
    return set;
  }

  public String[] getTemplates() {
    return templates;
  }

  public void setTemplates(String[] t) {
    templates = t;
  }

  public void setTemplate(String t) {
    setTemplates(updateTemplate(t, getTemplates()));
  }

  protected String[] updateTemplate(String t, String[] templates) {
    if (Util.isEmpty(t)) {
      return templates;
    }
    int pos = t.indexOf('.');
    // A name without a dot, or starting with one, leaves the templates unchanged.
    if (pos <= 0) {
      return templates;
    }

    // The namespace is the prefix up to and including the first dot. A new template replaces any
    // template of the same namespace and is appended last. Example: ['full.a', 'box.b'] with
    // 'full.c' gives ['box.b', 'full.c'].
    String namespace = t.substring(0, pos + 1);
    List<String> templateList = new ArrayList<String>();
    if (Util.notEmpty(templates)) {
      for (int i = 0; i < templates.length; i++) {
        if (templates[i] != null && !templates[i].startsWith(namespace)) {
          templateList.add(templates[i]);
        }
      }
    }
    templateList.add(t);
    templates = templateList.toArray(new String[0]);
    return templates;
  }

  // ///////////////////////////////////////////////////////////////////////////
  // MultiLang
  // ///////////////////////////////////////////////////////////////////////////

  /**
   * Returns the value specific to the publication's main language if the
   * publication's main language is not the channel's default language.
   */

  @SuppressWarnings("unchecked")
  public Object getFieldInMainLanguage(Object field_in_default_lang, HashMap hm) {
    // When the main language is the channel language, the default-language field is used.
    // Otherwise the map value for the main language is used, or the default field if there is no
    // map.
    if (channel.isMainLanguage(getMainLanguage())) {
      return field_in_default_lang;
    }
    return hm != null ? hm.get(mainLanguage) : field_in_default_lang;
  }

  public String getMainLanguage() {
    return mainLanguage == null ? channel.getLanguage() : mainLanguage;
  }

  public void setMainLanguage(String lang) {
    // The channel language is stored as null, so getMainLanguage follows the channel language.
    if (channel.getLanguage().equals(lang)) {
      mainLanguage = null;
    } else {
      mainLanguage = lang;
    }
  }

  // ///////////////////////////////////////////////////////////////////////////
  // Access to basic fields
  // ///////////////////////////////////////////////////////////////////////////

  /*
   * Tries to use a web image as data image first; If no web image is found,
   * then returns the default one
   */
  @Override
  public String getDataImage() {
    // The result is cached in a transient field until invalidateWeakDataImage, which performUpdate
    // calls on the stored instance. A null from super is not cached, so the lookup runs again.
    if (weakDataImage != null) {
      return weakDataImage;
    }

    Set<Publication> weakLinkSet = WeakLinkManager.getInstance().extractWeakLinkSet(this);

    if (weakLinkSet == null) {
      weakDataImage = super.getDataImage();
      return weakDataImage;
    }

    int minWidth = channel.getIntegerProperty("type.publication.data-image.min-width", 100);
    int minHeight = channel.getIntegerProperty("type.publication.data-image.min-height", 100);

    for (Publication pub : weakLinkSet) {
      if (!(pub instanceof FileDocument)) {
        continue;
      }

      FileDocument fDoc = (FileDocument) pub;
      // Only web images strictly larger than the minimum in both dimensions qualify. Example: with
      // the default 100, a 100x400 image is skipped and a 101x101 image is used.
      if (!fDoc.isWebImage() || (fDoc.getWidth() <= minWidth || fDoc.getHeight() <= minHeight)) {
        continue;
      }

      weakDataImage = fDoc.getFilename();
      return weakDataImage;
    }

    weakDataImage = super.getDataImage();
    return weakDataImage;
  }

  /**
   * Invalidates weak data image
   */
  public void invalidateWeakDataImage() {
    weakDataImage = null;
  }

  @Override
  public String getDataIcon() {
    String icon = channel.getProperty("types." + Util.getClassShortName(this) + "" + ".icon", "");
    icon = DataIconPolicyManager.getInstance().getDataIcon(this, icon);
    return Util.notEmpty(icon)
        ? icon
        : channel.getProperty("types.Publication.icon");
  }

  @Override
  public String getDataIconTitle(String lang) {
    String iconTitle = channel.getProperty("types." + Util.getClassShortName(this) + "" + ".icon" + ""
        + ".title", "");
    iconTitle = DataIconPolicyManager.getInstance().getDataIconTitle(this, iconTitle, lang);
    return Util.notEmpty(iconTitle)
        ? JcmsUtil.glp(lang, iconTitle)
        : getTypeLabel(lang);
  }

  @Override
  public String getDataName(String lang) {
    return Util.getString(getTitle(lang), "");
  }

  /**
   *
   * @param language
   * @return the title for the given language
   */
  public String getTitle(String language) {
    return channel.getLangValue(language, true, title, titleML, getMainLanguage());
  }

  public String getTitle(String language, boolean fallbackisMainLang) {
    return channel.getLangValue(language, fallbackisMainLang, title, titleML, getMainLanguage());
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String t) {
    title = t;
  }

  public HashMap<String, String> getTitleML() {
    return titleML;
  }

  public void setTitleML(HashMap<String, String> hp) {
    titleML = hp;
  }

  /**
   * Allow to set a title for the provided language, even when channel's main
   * language might be another one.
   * 
   * @param lang
   *          the language for the title
   * @param t
   *          the title
   */
  public void setTitle(String lang, String t) {
    if (channel.getLanguage().equals(lang)) {
      title = t;
    } else {
      if (titleML == null) {
        titleML = new HashMap<String, String>();
      } else if (this != channel.getData(id)) {
        titleML = new HashMap<String, String>(titleML);
      }
      titleML.put(lang, t);
    }
  }

  /**
   * @return the pdate
   */
  public Date getPdate() {
    return pdate;
  }

  /**
   * @param pdate
   *          the pdate to set
   */
  public void setPdate(Date pdate) {
    this.pdate = pdate;
  }

  /**
   * @return the edate
   */
  public Date getEdate() {
    return edate;
  }

  /**
   * @param edate
   *          the edate to set
   */
  public void setEdate(Date edate) {
    this.edate = edate;
  }

  /**
   * @return the sdate
   */
  public Date getSdate() {
    return sdate;
  }

  /**
   * @param sdate
   *          the sdate to set
   */
  public void setSdate(Date sdate) {
    this.sdate = sdate;
  }

  /**
   * @return the adate
   */
  public Date getAdate() {
    return adate;
  }

  /**
   * @param adate
   *          the adate to set
   */
  public void setAdate(Date adate) {
    this.adate = adate;
  }

  /**
   * Allow to set UDate otherwise than on Content creation.
   * 
   * @param date
   */
  public void setUdate(Date date) {
    udate = date;
  }

  public Date getUdate() {
    return udate;
  }

  /**
   * @return the pstatus
   */
  public int getPstatus() {
    return pstatus;
  }

  /**
   * @param pstatus
   *          the pstatus to set
   */
  public void setPstatus(int pstatus) {
    this.pstatus = pstatus;
  }

  public boolean isVersioned() {
    // Stored publications are always versioned. Historized DBData are versioned only once updated
    // and with a non-empty version list.
    if (isStored()) {
      return true;
    } else if (this instanceof HistorizedDBData) {
      List versionList = null;
      try {
        if (hasBeenUpdated()) {
          versionList = channel.getVersionList(id);
        }
      } catch (LogException e) {
        logger.warn("Cannot find version list for " + getTitle(), e);
      }
      return !(versionList == null || Util.isEmpty(versionList));
    }
    return false;
  }

  public int getMajorVersion() {
    return majorVersion;
  }

  public void setMajorVersion(int major) {
    majorVersion = major;
    // Setting the major version resets the minor version only for stored publications.
    if (isStored()) {
      minorVersion = 0;
    }
  }

  public int getMinorVersion() {
    return minorVersion;
  }

  public void setMinorVersion(int minor) {
    minorVersion = minor;
  }

  /**
   * Set Cdate and initialize Udate
   * 
   * @param d
   */
  @Override
  public void setCdate(Date d) {
    super.setCdate(d);
    // udate takes the creation date only when it is not yet set.
    if (udate == null) {
      udate = d;
    }
  }

  public void setMergeDate(Date d) {
    mergeDate = d;
  }

  public Date getMergeDate() {
    return mergeDate;
  }

  public void setMergeId(String id) {
    mergeId = id;
  }

  public String getMergeId() {
    return mergeId;
  }

  /**
   * @return the categories
   */
  public Category[] getCategories() {
    // Lazy loading initialisation
    if (isDBData() && !catIdSetInit && !catIdSetDirty) {
      // For DBData the Category array is built once from the id set loaded by Hibernate.
      // catIdSetInit prevents later rebuilds, and setCatIdSet clears it to force one.
      setCategories(JcmsUtil.idCollectionToDataArray(catIdSet, Category.class));
      // Must come after setCategories, which marks the ids dirty. The array only mirrors the
      // persisted ids, so nothing has changed yet.
      catIdSetDirty = false;
      catIdSetInit = true;
    }

    return categories;
  }

  /**
   * @param categories
   *          the categories to set
   */
  public void setCategories(Category[] categories) {
    if (isDBData()) {
      catIdSetDirty = true;
    }

    this.categories = categories;

    // Categories array has changed, so drop the cached set of categories
    categorySet = null;
  }

  public Set<String> getCatIdSet() {
    // Until the categories are changed, the id set loaded by Hibernate is returned as is. After a
    // change, ids are derived from the current array, or null when there is none.
    if (!catIdSetDirty) {
      return catIdSet;
    }

    return categories == null ? null : JcmsUtil.dataArrayToIdSet(categories);
  }

  public void setCatIdSet(Set<String> set) {
    catIdSet = set;
    catIdSetDirty = false;
    catIdSetInit = false;

    // Invalidate categories cache
    categorySet = null;
  }

  /**
   * Ids of every category plus all of their ancestors. Example: a publication in C, whose parent
   * is B under root A, yields {C, B, A}. Until the categories change, the persisted set is
   * returned instead.
   */
  public Set<String> getAllCatIdSet() {
    if (!catIdSetDirty) {
      return allCatIdSet;
    }

    if (getCategories() == null) {
      return null;
    }

    // Also add all categories'ancestors
    Set<String> idSet = new HashSet<>();
    for (Category cat : getCategories()) {
      idSet.add(cat.getId());

      Category ancestor = cat.getParent();
      while (ancestor != null) {
        idSet.add(ancestor.getId());
        ancestor = ancestor.getParent();
      }
    }

    return idSet;
  }

  public void setAllCatIdSet(Set<String> set) {
    allCatIdSet = set;
  }

  public int getVoteScore() {
    return isDBData()
        ? voteScore
        : VoteManager.getInstance().getVoteScore(this);
  }

  public void setVoteScore(Integer score) {
    this.voteScore = Util.toInt(score, 0);
  }

  public int getVoteCount() {
    return isDBData()
        ? voteCount :
        VoteManager.getInstance().getVoteCount(this);
  }

  public void setVoteCount(Integer count) {
    this.voteCount = Util.toInt(count, 0);
  }

  public int getPopularity() {
    // Do not compute when the Publication is not in a visible state
    if (!isInVisibleState()) {
      // Non-visible publications score -1, below any visible score of zero or more.
      return -1;
    }

    // Age in whole days plus one, so a publication created today counts as day 1 and the divisor
    // is never zero. Example: created 9.5 days ago gives 10 days. With vote score 4 and 20
    // readers, (4*5 + 20*3) / (10*0.3) = 26.67, truncated to 26.
    int days = (int) ((new Date().getTime() - getCdate().getTime()) / 86400000L) + 1;
    int readers = getReaderCount();
    int score = (int) ((getVoteScore() * 5 + readers * 3) / (days * 0.3));
    return score;
  }

  public int getVoteValue() {
    String cn = getClass().getSimpleName();
    String key = "vote.value." + cn;
    int defaultValue = channel.getIntegerProperty("vote.default-value", 1);
    return channel.getIntegerProperty(key, defaultValue);
  }

  public void recomputeScore() {
    VoteManager.getInstance().recomputePublicationVote(this);
  }

  public boolean canBeVotedBy(Member m) {
    return VoteManager.getInstance().canVote(this, m);
  }

  public boolean isVotable() {
    return true;
  }

  public Set<Publication> getWorkCopySet() {
    return indexMgr.getWorkCopySet(this);
  }

  /**
   * Gets the collection of members authorized to read this publication. Direct
   * usage of this methods is a bad practice; use {@code canBeReadBy(Member)}
   * instead
   * 
   * @return the the collection of members authorized to read this publication
   * 
   * @see #canBeReadBy(Member)
   */
  public Set<Member> getAuthorizedMemberSet() {
    if (isDBData() && !authMbrIdSetInit && !authMbrIdSetDirty) {
      // Same lazy loading as getCategories: built once from the persisted ids. The dirty flag is
      // cleared again because the setter sets it.
      setAuthorizedMemberSet(JcmsUtil.idCollectionToDataTreeSet(authMbrIdSet, Member.class));
      authMbrIdSetDirty = false;
      authMbrIdSetInit = true;
    }

    return authorizedMemberSet;
  }

  public void setAuthorizedMemberSet(TreeSet<Member> set) {
    this.authorizedMemberSet = set;
    authMbrIdSetDirty = true;
  }

  public void addAuthorizedMember(Member member) {
    if (member == null) {
      return;
    }

    if (getAuthorizedMemberSet() == null) {
      setAuthorizedMemberSet(new TreeSet<Member>());
    }

    authMbrIdSetDirty = true;
    getAuthorizedMemberSet().add(member);
  }

  public boolean removeAuthorizedMember(Member member) {
    if (member == null || getAuthorizedMemberSet() == null) {
      return false;
    }
    authMbrIdSetDirty = true;
    return getAuthorizedMemberSet().remove(member);
  }

  public Set<String> getAuthMbrIdSet() {
    if (!authMbrIdSetDirty) {
      return authMbrIdSet;
    }

    return authorizedMemberSet == null ? null : JcmsUtil.dataCollectionToIdSet(authorizedMemberSet);
  }

  public void setAuthMbrIdSet(Set<String> set) {
    authMbrIdSet = set;
    authMbrIdSetDirty = false;
    authMbrIdSetInit = false;
  }

  /**
   * Gets the collection of groups authorized to read this publication. Direct
   * usage of this method is a bad practice; use {@code canBeReadBy(Group)}
   * instead
   * 
   * @return the the collection of groups authorized to read this publication
   * 
   * @see #canBeReadBy(Group)
   */
  public Set<Group> getAuthorizedGroupSet() {
    // Lazy loading initialisation
    if (isDBData() && !authGrpIdSetInit && !authGrpIdSetDirty) {
      // Same lazy loading as for members. The dirty flag is reset after the setter so the
      // persisted ids stay authoritative.
      setAuthorizedGroupSet(JcmsUtil.idCollectionToDataTreeSet(authGrpIdSet, Group.class));
      authGrpIdSetDirty = false;
      authGrpIdSetInit = true;
    }
    return authorizedGroupSet;
  }

  public void setAuthorizedGroupSet(TreeSet<Group> set) {
    this.authorizedGroupSet = set;
    authGrpIdSetDirty = true;
  }

  public void addAuthorizedGroup(Group group) {
    if (group == null) {
      return;
    }

    if (getAuthorizedGroupSet() == null) {
      setAuthorizedGroupSet(new TreeSet<Group>());
    }
    authGrpIdSetDirty = true;
    getAuthorizedGroupSet().add(group);
  }

  public boolean removeAuthorizedGroup(Group group) {
    if (group == null || getAuthorizedGroupSet() == null) {
      return false;
    }

    authGrpIdSetDirty = true;
    return getAuthorizedGroupSet().remove(group);
  }

  public Set<String> getAuthGrpIdSet() {
    if (!authGrpIdSetDirty) {
      return authGrpIdSet;
    }

    return authorizedGroupSet == null ? null : JcmsUtil.dataCollectionToIdSet(authorizedGroupSet);
  }

  public void setAuthGrpIdSet(Set<String> set) {
    authGrpIdSet = set;
    authGrpIdSetDirty = false;
    authGrpIdSetInit = false;
  }

  /**
   * Gets the collection of members authorized to update this publication.
   */
  public Set<Member> getUpdateMemberSet() {
    return updateMemberSet;
  }

  public void setUpdateMemberSet(TreeSet<Member> set) {
    this.updateMemberSet = set;
  }

  /**
   * Gets the collection of groups authorized to update this publication.
   */
  public Set<Group> getUpdateGroupSet() {
    return updateGroupSet;
  }

  public void setUpdateGroupSet(TreeSet<Group> set) {
    this.updateGroupSet = set;
  }

  public boolean isTracked() {
    return isTracked;
  }

  public void setTracked(boolean b) {
    isTracked = b;
  }

  // ///////////////////////////////////////////////////////////////////////////
  // Update rights restriction, read acknowledgement
  // ///////////////////////////////////////////////////////////////////////////

  /**
   * @return true if only the members and groups of the update sets may update this publication,
   *         whatever the type rights of the other members.
   */
  public boolean getRestrictUpdateRights() {
    return restrictUpdateRights;
  }

  public void setRestrictUpdateRights(boolean restrictUpdateRights) {
    this.restrictUpdateRights = restrictUpdateRights;
  }

  /**
   * @return true if the readers of this publication are asked to acknowledge its reading.
   */
  public boolean getReadAck() {
    return readAck;
  }

  public void setReadAck(boolean readAck) {
    this.readAck = readAck;
  }

  /**
   * Acknowledges the reading of this publication by the given member.
   */
  public void ackRead(Member member) {
    ReaderTrackerManager.getInstance().ackRead(this, member);
  }

  /**
   * @return true if the member acknowledged the reading of this publication since its last update.
   */
  public boolean hasBeenReadAckBy(Member member) {
    return ReaderTrackerManager.getInstance().hasBeenAckBy(this, member);
  }

  /**
   * Ids of the database members authorized to read this publication, kept apart from the stored
   * member set.
   */
  public HashSet<String> getAuthorizedMemberSetDBID() {
    return authorizedMemberSetDBID;
  }

  public void setAuthorizedMemberSetDBID(HashSet<String> authorizedMemberSetDBID) {
    this.authorizedMemberSetDBID = authorizedMemberSetDBID;
  }

  // ///////////////////////////////////////////////////////////////////////////
  // Workspace attachment
  // ///////////////////////////////////////////////////////////////////////////

  /**
   * Gets the workspaces this publication is attached to, besides its own workspace.
   */
  public Set<Workspace> getAttachWorkspaceSet() {
    if (isDBData() && !attachWSIdSetInit && !attachWSIdSetDirty) {
      // Same lazy loading as the authorized members: built once from the persisted ids.
      setAttachWorkspaceSet(JcmsUtil.idCollectionToDataTreeSet(attachWSIdSet, Workspace.class));
      attachWSIdSetDirty = false;
      attachWSIdSetInit = true;
    }
    return attachWorkspaceSet;
  }

  public void setAttachWorkspaceSet(Set<Workspace> set) {
    this.attachWorkspaceSet = set;
    attachWSIdSetDirty = true;
  }

  /**
   * @return true if this publication is attached to at least one workspace besides its own.
   */
  public boolean getHasAttachWS() {
    // Persisted flag of unchanged DBData, as for getHasNoReadRights
    if (isDBData() && !attachWSIdSetDirty) {
      return hasAttachWSDBData;
    }
    return Util.notEmpty(getAttachWorkspaceSet());
  }

  /*
   * Needed for Hibernate
   */
  public void setHasAttachWS(boolean hasAttachWS) {
    hasAttachWSDBData = hasAttachWS;
  }

  public Set<String> getAttachWSIdSet() {
    if (!attachWSIdSetDirty) {
      return attachWSIdSet;
    }
    return attachWorkspaceSet == null ? null : JcmsUtil.dataCollectionToIdSet(attachWorkspaceSet);
  }

  public void setAttachWSIdSet(Set<String> set) {
    attachWSIdSet = set;
    attachWSIdSetDirty = false;
    attachWSIdSetInit = false;
  }

  /**
   * A member may attach this publication to other workspaces if he can read it, and it is neither
   * a work copy nor in the trash.
   */
  public boolean canBeAttachedBy(Member mbr) {
    return mbr != null && !isWorkCopy() && !isTrashed() && canBeReadBy(mbr);
  }

  /**
   * A content can be attached to an open workspace other than its own, to which the member
   * belongs, while workspace attachment is enabled.
   */
  public boolean canBeAttachedTo(Workspace ws, Member mbr) {
    if (ws == null || ws == getWorkspace() || ws.isClosed() || !channel.isWSAttachmentEnabled() || !(this instanceof Content)) {
      return false;
    }
    return canBeAttachedBy(mbr) && (mbr.isAdmin() || mbr.belongsToWorkspace(ws));
  }

  /**
   * A member may detach this publication from one of its attached workspaces if he belongs to that
   * workspace or works in the publication's own workspace.
   */
  public boolean canBeDetachedFrom(Workspace ws, Member mbr) {
    if (ws == null || mbr == null || !Util.notEmpty(getAttachWorkspaceSet()) || !getAttachWorkspaceSet().contains(ws)) {
      return false;
    }
    return mbr.isAdmin() || mbr.belongsToWorkspace(ws) || mbr.isWorker(getWorkspace());
  }

  /**
   * Attaches this publication to the given workspace, with the given categories (from the
   * workspace's category tree), and stores it.
   */
  public ControllerStatus attachTo(Workspace ws, Set<Category> catSet, Member mbr) {
    if (!canBeAttachedTo(ws, mbr)) {
      return ControllerStatus.FORBIDDEN;
    }
    Publication pub = (Publication) getUpdateInstance();
    TreeSet<Workspace> wsSet = new TreeSet<Workspace>();
    if (pub.getAttachWorkspaceSet() != null) {
      wsSet.addAll(pub.getAttachWorkspaceSet());
    }
    wsSet.add(ws);
    pub.setAttachWorkspaceSet(wsSet);
    if (catSet != null) {
      for (Category cat : catSet) {
        pub.addCategory(cat);
      }
    }
    pub.performUpdate(mbr);
    return ControllerStatus.OK;
  }

  /**
   * Detaches this publication from the given workspace and stores it. Nothing is done if it is not
   * attached to this workspace.
   */
  public ControllerStatus detachFrom(Workspace ws, Member mbr) {
    if (ws == null || !Util.notEmpty(getAttachWorkspaceSet()) || !getAttachWorkspaceSet().contains(ws)) {
      return ControllerStatus.OK;
    }
    Publication pub = (Publication) getUpdateInstance();
    TreeSet<Workspace> wsSet = new TreeSet<Workspace>(pub.getAttachWorkspaceSet());
    wsSet.remove(ws);
    pub.setAttachWorkspaceSet(wsSet.isEmpty() ? null : wsSet);
    pub.performUpdate(mbr);
    return ControllerStatus.OK;
  }

  // ///////////////////////////////////////////////////////////////////////////
  // Trash
  // ///////////////////////////////////////////////////////////////////////////

  /**
   * @return true if this publication is in the trash.
   */
  public boolean isTrashed() {
    return pstatus == WorkflowConstants.TRASHED_PSTATUS;
  }

  /**
   * A publication of a trashable type, not in the trash yet, may be trashed by a member who may
   * delete it.
   */
  public ControllerStatus checkTrash(Member member, Map context) {
    if (!TrashManager.getInstance().proposeTrashAction(this) || member == null || !member.canDeleteOther(this)) {
      return ControllerStatus.FORBIDDEN;
    }
    return ControllerStatus.OK;
  }

  /**
   * Moves this publication to the trash: its state is kept in the extra DB data, then it is stored
   * in the trashed state.
   */
  public void performTrash(Member member, Map context) {
    if (context == null) {
      context = new HashMap<String, Object>();
    }
    if (getExtraDBData(TrashConstants.EXTRADBDATA_PUBLICATION_PSTATUS_BEFORE_TRASH) == null) {
      setExtraDBData(TrashConstants.EXTRADBDATA_PUBLICATION_PSTATUS_BEFORE_TRASH, String.valueOf(pstatus));
    }
    setPstatus(WorkflowConstants.TRASHED_PSTATUS);
    context.put(TrashConstants.IS_TRASH_OPERATION, Boolean.TRUE);
    performUpdate(member, context);
  }

  /**
   * A trashed publication may be restored by the member who trashed it or by an administrator of
   * its workspace.
   */
  public ControllerStatus checkUntrash(Member member, Map context) {
    if (!isTrashed() || member == null || !(JcmsUtil.isSameId(member, getOpAuthor()) || member.isAdmin(getWorkspace()))) {
      return ControllerStatus.FORBIDDEN;
    }
    return ControllerStatus.OK;
  }

  /**
   * Restores this publication from the trash in the state it had before (the initial state of its
   * workflow if unknown), and stores it.
   */
  public void performUntrash(Member member, Map context) {
    if (context == null) {
      context = new HashMap<String, Object>();
    }
    String prevPstatus = getExtraDBData(TrashConstants.EXTRADBDATA_PUBLICATION_PSTATUS_BEFORE_TRASH);
    removeExtraDBData(TrashConstants.EXTRADBDATA_PUBLICATION_PSTATUS_BEFORE_TRASH);
    setPstatus(Util.toInt(prevPstatus, getWorkflow().getInitState().getPstatus()));
    context.put(TrashConstants.IS_UNTRASH_OPERATION, Boolean.TRUE);
    performUpdate(member, context);
  }

  /**
   * The date of deletion of a deleted publication: its last write, since a deleted publication
   * keeps the state it had when it was deleted.
   */
  public Date getDdate() {
    return getMdate();
  }

  // ///////////////////////////////////////////////////////////////////////////
  // Labels and texts
  // ///////////////////////////////////////////////////////////////////////////

  /**
   * Titles in all languages in one string, for database storage.
   */
  public String getTitleMLE() {
    return JcmsUtil.encodeMLE(getTitleML());
  }

  public void setTitleMLE(String titleMLE) {
    setTitleML(JcmsUtil.decodeMLE(titleMLE));
  }

  public String getTypeFieldLabel(String fieldName, String lang) {
    return channel.getTypeFieldLabel(this, fieldName, lang);
  }

  /**
   * @return the overall rating given by the votes on this publication
   */
  public int getGlobalRating() {
    return getVoteScore();
  }

  /**
   * The abstract in the language of the locale, as plain text.
   */
  public String getAbstractAsText(Locale locale) {
    String abs = getAbstract(locale != null ? locale.getLanguage() : channel.getLanguage());
    TypeFieldEntry field = channel.getTypeFieldEntry(getClass(), "abstract");
    if (Util.isEmpty(abs) || field == null) {
      return abs;
    }
    if (field.isWysiwyg()) {
      return HtmlUtil.html2text(abs);
    }
    if (field.isFieldWiki()) {
      return WikiRenderer.wiki2RawText(abs, locale, null);
    }
    return abs;
  }

  // /////////////
  // Followers //
  // ///////////////////////////////////////////////////////////////////////////

  public boolean canBeFollowedBy(Member m) {
    return PublicationFollowerManager.getInstance().canFollow(m, this);
  }

  public void addFollower(Member m) {
    PublicationFollowerManager.getInstance().addFollower(this, m);
  }

  public void removeFollower(Member m) {
    PublicationFollowerManager.getInstance().removeFollower(this, m);
  }

  /**
   * remove all followers of the publication
   */
  public void removeAllFollowers() {
    PublicationFollowerManager.getInstance().removeAllFollowers(this);
  }

  public boolean isFollowedBy(Member m) {
    return PublicationFollowerManager.getInstance().isFollowed(this, m);
  }

  /**
   * 
   * @param excludeExcluded
   *          whether excluded followers are left out
   * @return the list of publication followers, depending on the first arg
   */
  public List<Member> getFollowerList(boolean excludeExcluded) {
    return PublicationFollowerManager.getInstance().getFollowerList(this, excludeExcluded);
  }

  /**
   * Notifies the followers of this publication.
   * 
   * @param author
   * @param context
   */
  public void notifyFollowers(Member author, Map context) {
    PublicationFollowerManager.getInstance().notifyFollowers(this, author, context);
  }

  public Workspace getWorkspace() {
    // A missing workspace is replaced by the default workspace and kept.
    if (workspace == null) {
      workspace = Channel.getChannel().getDefaultWorkspace();
    }
    return workspace;
  }

  public void setWorkspace(Workspace workspace) {
    this.workspace = workspace;
  }

  public HashMap<String, TreeSet<Member>> getRoleMap() {
    return roleMap;
  }

  /**
   * Sets the role map, which is a HashMap whose keys are ids of roles and whose
   * values are either a Member or a TreeSet of members assigned to the role.
   */
  @SuppressWarnings("unchecked")
  public void setRoleMap(HashMap<String, Object> roleMemberSetMap) {
    if (roleMemberSetMap == null) {
      return;
    }

    HashMap<String, TreeSet<Member>> correctRoleMap = new HashMap<String, TreeSet<Member>>();
    for (Iterator<Map.Entry<String, Object>> it = roleMemberSetMap.entrySet().iterator(); it.hasNext();) {
      Map.Entry<String, Object> entry = it.next();

      Object value = entry.getValue();

      // A single Member is converted into a set
      if (value instanceof Member) {
        TreeSet<Member> set = new TreeSet<Member>();
        set.add(((Member) value));
        correctRoleMap.put(entry.getKey(), set);
      }

      else if (value instanceof TreeSet) {
        correctRoleMap.put(entry.getKey(), (TreeSet<Member>) value);
      }

      else if (value != null) {
        logger.warn("Not suitable type for roleMap.entry in storable :" + value.getClass().getName());
      }
    }

    roleMap = correctRoleMap;

    // Remove unprefixed roles
    WorkflowManager.getInstance().cleanUnprefixedRoleMap(roleMemberSetMap);
  }

  /**
   * @param map
   *          the HashMap associating each role to a TreeSet of members involved
   *          in the current role.
   * 
   *          Safe version of setRoleMap
   */
  public void setRoleMemberSetMap(HashMap<String, TreeSet<Member>> map) {
    roleMap = map;
    WorkflowManager.getInstance().cleanUnprefixedRoleMap(map);
  }

  /**
   * Sets the roleMap from its string format
   */
  public void setRoleMapStr(String s) {
    if (Util.isEmpty(s)) {
      return;
    }

    roleMap = new HashMap<String, TreeSet<Member>>();
    // Format is roleId=memberId,memberId;roleId=..., as written by getRoleMapStr. Parts without
    // exactly one '=' are skipped. An empty string leaves the current map unchanged; a non-empty
    // one replaces it.
    String[] roles = Util.split(s, ";");

    if (roles == null) {
      return;
    }

    for (String r : roles) {
      String[] role = Util.split(r, "=");
      if (Util.getSize(role) == 2) {
        String wfRoleId = role[0];
        String[] mbrsId = Util.split(role[1], ",");
        roleMap.put(wfRoleId, (TreeSet<Member>) channel.getDataSet(mbrsId));
      }
    }

    WorkflowManager.getInstance().cleanUnprefixedRoleMap(roleMap);
  }

  /**
   * Returns the roleMap under a string format
   */
  public String getRoleMapStr() {
    if (Util.isEmpty(roleMap)) {
      return null;
    }

    StringBuilder sb = new StringBuilder(1024);

    // Role ids are sorted so the string is stable for computeSignature. Roles with a null set are
    // omitted, and each entry ends with ';'. Example: {r2=[m3], r1=[m1]} gives 'r1=m1;r2=m3;'.
    for (Map.Entry<String, TreeSet<Member>> entry : new TreeMap<String, TreeSet<Member>>(roleMap).entrySet()) {
      String key = entry.getKey();
      TreeSet<Member> t = entry.getValue();

      if (t != null) {
        sb.append(key).append("=");
        sb.append(Util.join(JcmsUtil.dataCollectionToIdList(t), ","));
        sb.append(";");
      }
    }
    return sb.toString();
  }

  public void assignRole(String role, Member m) {
    if (role == null || m == null) {
      return;
    }

    if (roleMap == null) {
      roleMap = new HashMap<String, TreeSet<Member>>();
    }

    TreeSet<Member> t = roleMap.get(role);

    if (t == null) {
      t = new TreeSet<Member>();
      roleMap.put(role, t);
    }

    t.add(m);
  }

  public void assignRole(String role, TreeSet<Member> set) {
    if (role == null || set == null) {
      return;
    }

    if (roleMap == null) {
      roleMap = new HashMap<String, TreeSet<Member>>();
    }

    roleMap.put(role, set);
  }

  public void unassignRole(String role) {
    if (role == null) {
      return;
    }

    if (roleMap == null) {
      return;
    }

    roleMap.remove(role);
  }

  public void unassignMember(Member m) {
    if (m == null) {
      return;
    }

    if (roleMap == null) {
      return;
    }

    for (Map.Entry<String, TreeSet<Member>> entry : roleMap.entrySet()) {
      TreeSet<Member> t = entry.getValue();
      if (t.contains(m)) {
        t.remove(m);
      }
    }
  }

  public boolean isRoleAssigned(String role) {
    return Util.notEmpty(getMemberSetAssignedToRole(role));
  }

  public TreeSet<Member> getMemberSetAssignedToRole(String role) {
    if (role == null) {
      return null;
    }

    if (roleMap == null) {
      return null;
    }

    return roleMap.get(role);
  }

  public boolean isInRole(String role, Member m) {
    if (role == null || m == null) {
      return false;
    }

    if (roleMap == null) {
      return false;
    }

    TreeSet<Member> t = roleMap.get(role);
    return Util.notEmpty(t) && t.contains(m);
  }

  public TreeSet<String> getFriendlyURLSet() {
    return friendlyURLSet;
  }

  public void setFriendlyURLSet(TreeSet<String> set) {
    this.friendlyURLSet = set;
  }

  // /////////////
  // Statistics //
  // ///////////////////////////////////////////////////////////////////////////

  public boolean hasBeenReadBy(Member m) {
    return ReaderTrackerManager.getInstance().isReader(this, m);
  }

  public List<ReaderTracker> getReaderTrackerList() {
    return ReaderTrackerManager.getInstance().getReaderTrackerList(this);
  }

  public int getReaderCount() {
    // For DBData a non-negative stored count is used. A negative one, and any non-DBData, goes to
    // the tracker manager.
    return isDBData() && readerCount >= 0
        ? readerCount
        : ReaderTrackerManager.getInstance().getReaderCount(this);
  }

  public void setReaderCount(int readerCount) {
    this.readerCount = readerCount;
  }

  public int getAccessCount() {
    return ReaderTrackerManager.getInstance().getAccessCount(this);
  }

  public void trackReader(Member reader) {
    if (!isTracked) {
      return;
    }
    logger.debug("Track Reader : " + reader + " on " + getDataName(channel.getCurrentUserLang()));
    ReaderTrackerManager.getInstance().track(this, reader);
  }

  public void trackReader(Member reader, int timestamp) {
    ReaderTrackerManager.getInstance().track(this, reader, timestamp);
  }

  /**
   * Removes all the reader trackers of this publication
   */
  public void removeAllReaderTracker(Member caller) {
    ReaderTrackerManager.getInstance().removeAllReaderTracker(this);
  }

  // ///////////////////////////////////////////////////////////////////////////
  // delete helpers
  // ///////////////////////////////////////////////////////////////////////////

  /**
   * Deletes each object of {@code s}
   * 
   * @param authorizingMember
   *          the Member authorized to delete all objects
   * @param s
   *          a set of {@code Data} objects to remove
   */
  protected void removeDataSet(Member authorizingMember, Set<? extends Data> s) {
    // Iterates a sorted copy, so the deletions cannot disturb iteration even if they change s.
    TreeSet<? extends Data> set = new TreeSet<Data>(s);
    for (Iterator<? extends Data> iter = set.iterator(); iter.hasNext();) {
      Data db = iter.next();
      db.performDelete(authorizingMember);
    }
  }

  /**
   * Automatically removes all descendant of this publication. This code should
   * be used with circumspection...
   */
  public void removeAllDescendants(Member m, Map context) {
    if (isTreeLeaf()) {
      return;
    }

    Collection<? extends TreeNode> children = getTreeChildren();
    if (Util.isEmpty(children)) {
      return;
    }

    for (Iterator<? extends TreeNode> it = children.iterator(); it.hasNext();) {
      // Each child is deleted with this publication as TreeParent. Portal references are skipped,
      // and a child that fails checkDelete is kept and logged.
      context.put("TreeParent", this);
      Publication pub = (Publication) it.next();

      // We don't delete portal references
      if (pub == null
          || (pub instanceof PortalElement && ((PortalElement) pub).isReference())) {
        continue;
      }

      ControllerStatus cs = pub.checkDelete(m, context);

      if (!cs.hasFailed()) {
        pub.performDelete(m, context);
      } else {
        logger.warn(getTitle() + " will not delete one of his child '" + pub.getTitle() + "' referenced elsewhere");
      }
    }
  }

  // ///////////////////////////////////////////////////////////////////////////
  // WF Express/Reminder
  // ///////////////////////////////////////////////////////////////////////////

  /**
   * Determine if a member has already voted for this publication
   * 
   * @param m
   * @return true if the member has already voted.
   */
  public boolean hasAlreadyVoted(Member m) {
    return WorkflowManager.getInstance().hasAlreadyVoted(this, m);
  }

  public void addWFExpressAlarm() {
    WorkflowManager.getInstance().addWFExpressAlarm(this);
  }

  public void removeWFExpressAlarm() {
    WorkflowManager.getInstance().removeWFExpressAlarm(this);
  }

  public void addWFReminderAlarm() {
    WorkflowManager.getInstance().addWFReminderAlarm(this);
  }

  public void removeWFReminderAlarm() {
    WorkflowManager.getInstance().removeWFReminderAlarm(this);
  }

  /**
   * Estimates the number of reminders sent since the last modification
   * 
   * @return the estimated count, or -1 if the state has no reminder
   */
  public int getEstimatedReminderCount() {
    // Returns -1 when the state has no reminder or there is no modification date.
    int count = -1;
    WFState str = getWFState();

    if (str != null && str.hasReminder() && mdate != null) {
      long currentDate = System.currentTimeMillis();
      // The state reminder is in minutes, and 60000L keeps the product a long in milliseconds.
      // Example: a 30-minute reminder with an mdate two hours ago gives 7,200,000 / 1,800,000 = 4.
      long reminder = str.getReminder() * 60000L;
      count = (int) ((currentDate - mdate.getTime()) / reminder);
    }
    return (count);
  }

  // ///////////////////////////////////////////////////////////////////////////
  // Workflow Mechanism
  // ///////////////////////////////////////////////////////////////////////////

  /**
   * Important notice: Only use this method if the Publication is NOT a DBData
   * (for DBData, use the method
   * {@code checkStateChange(Member, int, int})
   * 
   * @param member
   *          his role allow to change the state
   * @param newPstatus
   *          the new state
   * @return an array with the final vote flag (Boolean) and the previous note
   *         of the member (WFNote)
   */
  public Object[] checkStateChange(Member member, int newPstatus) {
    if (this instanceof DBData) {
      throw new IllegalStateException("Use checkStateChange(Member, int, int) method");
    }

    return checkStateChange(member, newPstatus, getPstatus());
  }

  /**
   * Checks whether the member can change the state from {@code prevPstatus}
   * to {@code newPstatus}, according to the previous workflow notes.
   * 
   * @param member
   *          his role allow to change the state
   * @param newPstatus
   *          the new state
   * @return an array with the final vote flag (Boolean) and the previous note
   *         of the member (WFNote)
   */
  public Object[] checkStateChange(Member member, int newPstatus, int prevPstatus) {
    if (member == null) {
      return null;
    }

    WFNote prevWFNote = null;
    TreeSet<Member> authorSet = new TreeSet<Member>();
    ObjectIntTreeMap groupCountMap = new ObjectIntTreeMap();
    // Only the leading notes with the same previous pstatus are counted; the first note with
    // another previous pstatus ends the scan. The caller's own earlier note is not counted but
    // returned so it can be reused. Other authors count only if they voted for the same new
    // pstatus, and each of their groups is incremented once.
    for (WFNote note : getWFNoteList()) {
      if (note.getPrevPstatus() != prevPstatus) {
        break;
      }

      if (note.getAuthor() == member) {
        prevWFNote = note;
        continue;
      }

      if (note.getNewPstatus() != newPstatus) {
        continue;
      }

      authorSet.add(note.getAuthor());
      Group[] gp = note.getAuthor().getGroups();
      if (gp == null) {
        continue;
      }

      for (int i = 0; i < gp.length; i++) {
        groupCountMap.inc(gp[i]);
      }
    }

    // The caller's vote is counted as if cast now, together with their groups.
    authorSet.add(member);
    Group[] gp = member.getGroups();
    if (gp != null) {
      for (int i = 0; i < gp.length; i++) {
        groupCountMap.inc(gp[i]);
      }
    }

    boolean wfVote = false;
    // Workspace admins, and the default workflow, make every vote final without checking the
    // transition rules.
    if (getWorkspace().isAdmin(member)) {
      wfVote = true;
    }

    if (getWorkflow() == WorkflowManager.DEFAULT_WORKFLOW) {
      wfVote = true;
    }

    if (!wfVote && getWFState() != null) {
      WFState str = getWorkflow().getState(prevPstatus);
      wfVote = (str != null && str.checkTransition(newPstatus, groupCountMap, authorSet, this, member));
    }

    return new Object[] { Boolean.valueOf(wfVote), prevWFNote };
  }

  /**
   * Creates or updates the workflow note of the member for the state change.
   * <p>
   * Important notice: Only use this method if the Publication is NOT a DBData
   * (for DBData, use the method
   * {@code createWFNote(Member, int, int, String)})
   * 
   * @param member
   * @param newPstatus
   * @param note
   * @return true if the vote is final.
   */
  public boolean createWFNote(Member member, int newPstatus, String note) {
    if (this instanceof DBData) {
      throw new IllegalStateException("Use createWFNote(Member, int, int, String) method");
    }

    return createWFNote(member, newPstatus, getPstatus(), note);
  }

  public boolean createWFNote(Member member, int newPstatus, int prevPstatus, String note) {
    if (member == null) {
      return false;
    }

    // No note is written when the state does not change and there is no comment.
    if (newPstatus == prevPstatus && Util.isEmpty(note)) {
      return false;
    }

    Object[] wfInfo = checkStateChange(member, newPstatus, prevPstatus);
    boolean wfVote = ((Boolean) wfInfo[0]).booleanValue();
    WFNote prevWFNote = (WFNote) wfInfo[1];

    // A member keeps one note per round. An earlier note from the same previous pstatus is updated
    // instead of a second one being created.
    if (prevWFNote != null) {
      prevWFNote.setNewPstatus(newPstatus);
      prevWFNote.setNote(note);
      prevWFNote.setFinalVote(wfVote);
      prevWFNote.performUpdate(member);
    } else {
      prevWFNote = new WFNote();
      prevWFNote.setAuthor(member);
      prevWFNote.setPublication(this);
      prevWFNote.setPrevPstatus(prevPstatus);
      prevWFNote.setNewPstatus(newPstatus);
      prevWFNote.setNote(note);
      prevWFNote.setFinalVote(wfVote);
      prevWFNote.performCreate(member);
    }

    // Ensure pub contains actual note in any way
    setExtraInfo(PUBLICATION_WFNOTE, prevWFNote);

    return wfVote;
  }

  // ///////////////////////////////////////////////////////////////////////////
  // Comparators
  // ///////////////////////////////////////////////////////////////////////////

  /**
   * @return the Comparator on publication title
   */
  public static <T extends Publication> Comparator<T> getTitleComparator() {
    return new TitleComparator<T>();
  }

  public static <T extends Publication> Comparator<T> getTitleComparator(String lang) {
    return new TitleComparator<T>(lang);
  }

  /**
   * A comparator for publications's pdate
   */
  public static <T extends Publication> Comparator<T> getPdateComparator() {
    return new PdateComparator<T>();
  }

  public static <T extends Publication> Comparator<T> getEdateComparator() {
    return new EdateComparator<T>();
  }

  public static <T extends Publication> Comparator<T> getSdateComparator() {
    return new SdateComparator<T>();
  }

  public static <T extends Publication> Comparator<T> getAdateComparator() {
    return new AdateComparator<T>();
  }

  public static <T extends Publication> Comparator<T> getUdateComparator() {
    return new UdateComparator<T>();
  }

  public static <T extends Publication> Comparator<T> getDdateComparator() {
    return new DdateComparator<T>();
  }

  /**
   * A comparator for publications's workspace
   */
  public static <T extends Publication> Comparator<T> getWorkspaceComparator(String lang) {
    return new WorkspaceComparator<T>(lang);
  }

  /**
   * A comparator for publications's pstatus
   */
  public static <T extends Publication> Comparator<T> getPstatusComparator() {
    return new PstatusComparator<T>();
  }

  /**
   * A comparator for publications's right
   */
  public static <T extends Publication> Comparator<T> getRightComparator() {
    return new RightComparator<T>();
  }
  
  public static <T extends Publication> Comparator<T> getAudienceRightComparator() {
    return new AudienceRightComparator<T>();
  }

  /**
   * A comparator for publications's type
   * 
   * @return the comparator
   */
  public static <T extends Publication> Comparator<T> getTypeComparator() {
    return new TypeComparator<T>();
  }

  /**
   * A comparator for publications's reader count
   * 
   * @return the comparator
   */
  public static <T extends Publication> Comparator<T> getReaderComparator() {
    return new ReaderComparator<T>();
  }

  /**
   * A comparator for publications's vote score
   * 
   * @return the comparator
   */
  public static <T extends Publication> Comparator<T> getVoteScoreComparator() {
    return new VoteScoreComparator<T>();
  }

  /**
   * A comparator for publications's popularity
   * 
   * @return the comparator
   */
  public static <T extends Publication> Comparator<T> getPopularityComparator() {
    return new PopularityComparator<T>();
  }

  public static Comparator getComparator(String name, boolean reverse) {
    return getComparator(Publication.class, name, reverse);
  }

  public static <T extends Publication> Comparator<T> getComparator(Class<T> clazz, String name, boolean reverse) {
    Comparator<T> comparator = null;
    // A null name gives Data's default comparator.
    if (name == null) {
      return Data.getComparator(name, reverse);
    }

    if (name.equalsIgnoreCase("title")) {
      comparator = getTitleComparator();
    } else if (name.equalsIgnoreCase("workspace")) {
      comparator = getWorkspaceComparator(channel.getCurrentUserLang());
    } else if (name.equalsIgnoreCase("pstatus")) {
      comparator = getPstatusComparator();
    } else if (name.equalsIgnoreCase("right")) {
      comparator = getRightComparator();
    } else if (name.equalsIgnoreCase("audienceRight")) {
      comparator = getAudienceRightComparator();
    } else if (name.equalsIgnoreCase("type")) {
      comparator = getTypeComparator();
    } else if (name.equalsIgnoreCase("pdate")) {
      comparator = getPdateComparator();
    } else if (name.equalsIgnoreCase("udate")) {
      comparator = getUdateComparator();
    } else if (name.equalsIgnoreCase("edate")) {
      comparator = getEdateComparator();
    } else if (name.equalsIgnoreCase("sdate")) {
      comparator = getSdateComparator();
    } else if (name.equalsIgnoreCase("adate")) {
      comparator = getAdateComparator();
    } else if (name.equalsIgnoreCase("ddate")) {
      comparator = getDdateComparator();
    } else if (name.equalsIgnoreCase("reader")) {
      comparator = getReaderComparator();
    } else if (name.equalsIgnoreCase("popularity")) {
      comparator = getPopularityComparator();
    } else if (name.equalsIgnoreCase("voteScore")) {
      comparator = getVoteScoreComparator();
    } else {
      // Names not known here are resolved by Data.
      comparator = Data.getComparator(name, false);
    }

    if (reverse) {
      // reverse wraps the comparator; a null comparator stays null.
      comparator = comparator != null ? new ReverseComparator(comparator) : null;
    }
    return comparator;
  }

  /**
   * Extend the default comparator to redefine the relevance comparator.
   * 
   * @see Publication#getComparator(String, boolean)
   */
  @SuppressWarnings({ "unchecked" })
  public static Comparator getComparator(String name, boolean reverse, QueryResultSet results) {
    Comparator comparator = null;
    if (name == null) {
      return getComparator(name, reverse);
    }

    if (name.equals("relevance")) {
      // Relevance orders by search score, with modification date as the tie-breaker.
      comparator = QueryResultSet.getScoreComparator(results, getMdateComparator());
    } else {
      comparator = getComparator(name, false);
    }

    if (reverse) {
      comparator = comparator != null ? new ReverseComparator(comparator) : null;
    }

    return comparator;
  }

  @SuppressWarnings("deprecation")
  @Override
  public Date getDate(String field) {
    return getDate(field, null);
  }

  @SuppressWarnings("deprecation")
  @Override
  public Date getDate(String field, Date defaultValue) {
    if (Util.isEmpty(field)) {
      return defaultValue;
    }
    Date date = null;
    if (field.equalsIgnoreCase("pdate")) {
      date = getPdate();
    }
    if (field.equalsIgnoreCase("edate")) {
      date = getEdate();
    }
    if (field.equalsIgnoreCase("sdate")) {
      date = getSdate();
    }
    if (field.equalsIgnoreCase("adate")) {
      date = getAdate();
    }
    if (field.equalsIgnoreCase("udate")) {
      date = getUdate();
    }

    // A field that is unknown here, or a known date that is null, is resolved by Data with the
    // same default.
    if (date != null) {
      return date;
    }

    return super.getDate(field, defaultValue);
  }

  public Date getIndexingDate() {
    PublicationSearchEngine s = channel.getQueryManager().getPublicationSearchEngine();
    return s != null ? s.getIndexingDate(this) : null;
  }
  
  // ///////////////////////////////////////////////////////////////////////////
  // Comparator SubClass
  // ///////////////////////////////////////////////////////////////////////////

  public static class TitleComparator<T extends Publication> extends BasicComparator<T> {
    protected String lang = language;

    public TitleComparator() {
    }

    public TitleComparator(String lang) {
      this.lang = lang;
    }

    @Override
    public int compare(T pub1, T pub2) {
      if (pub1 == null) {
        return pub2 == null ? 0 : -1;
      }
      if (pub2 == null) {
        return 1;
      }
      String title1 = pub1.getTitle(lang);
      String title2 = pub2.getTitle(lang);
      if (title1 == null) {
        return title2 == null ? 0 : -1;
      }
      if (title2 == null) {
        return 1;
      }
      // Titles compare without accents and case. Null publications and null titles sort first, and
      // equal titles fall back to BasicComparator.
      int res = Util.unaccentuate(title1).compareToIgnoreCase(Util.unaccentuate(title2));
      if (res != 0) {
        return res;
      }
      return super.compare(pub1, pub2);
    }
  }

  public static class PdateComparator<T extends Publication> extends BasicStorable.CdateComparator<T> {
    @Override
    public int compare(T pub1, T pub2) {
      if (pub1 == null) {
        return pub2 == null ? 0 : -1;
      }
      if (pub2 == null) {
        return 1;
      }
      int d = compareDate(pub1.getPdate(), pub2.getPdate());
      if (d != 0) {
        return d;
      }
      return super.compare(pub1, pub2);
    }
  }

  public static class EdateComparator<T extends Publication> extends BasicStorable.CdateComparator<T> {
    @Override
    public int compare(T pub1, T pub2) {
      if (pub1 == null) {
        return pub2 == null ? 0 : -1;
      }
      if (pub2 == null) {
        return 1;
      }
      int d = compareDate(pub1.getEdate(), pub2.getEdate());
      if (d != 0) {
        return d;
      }
      return super.compare(pub1, pub2);
    }
  }

  /**
   * Sort on author with the given member comparator, then on cdate
   */
  public static class AuthorComparator<T extends Publication> extends BasicStorable.CdateComparator<T> {
    Comparator<Member> memberComparator;

    public AuthorComparator(Comparator<Member> comp) {
      memberComparator = comp;
    }

    @Override
    public int compare(T pub1, T pub2) {
      Member m1 = pub1.getAuthor();
      Member m2 = pub2.getAuthor();
      int d = memberComparator.compare(m1, m2);
      if (d != 0) {
        return d;
      }
      return super.compare(pub1, pub2);
    }
  }

  public static class PstatusComparator<T extends Publication> extends BasicStorable.CdateComparator<T> {
    @Override
    public int compare(T pub1, T pub2) {
      int a = pub1.getPstatus();
      int b = pub2.getPstatus();
      // Subtracts a from b, so higher pstatus sorts first; ties fall back to creation date.
      int d = b - a;
      if (d != 0) {
        return d;
      }
      return super.compare(pub1, pub2);
    }
  }

  public static class RightComparator<T extends Publication> extends BasicStorable.CdateComparator<T> {
    @Override
    public int compare(T pub1, T pub2) {
      // Publications with explicit read rights sort before unrestricted ones.
      if (pub1.hasAnyReadRights() && pub2.hasNoReadRights()) {
        return -1;
      }
      if (pub1.hasNoReadRights() && pub2.hasAnyReadRights()) {
        return 1;
      }

      return super.compare(pub1, pub2);
    }
  }

  public static class AudienceRightComparator<T extends Publication> extends BasicStorable.CdateComparator<T> {
    @Override
    public int compare(T pub1, T pub2) {
      if (pub1.isAudienced() && !pub2.isAudienced()) {
        return -1;
      }
      if (!pub1.isAudienced() && pub2.isAudienced()) {
        return 1;
      }

      return super.compare(pub1, pub2);
    }
  }

  public static class TypeComparator<T extends Publication> extends BasicStorable.CdateComparator<T> {

    @Override
    public int compare(T pub1, T pub2) {
      int d = Util.getClassShortName(pub1.getClass()).compareTo(Util.getClassShortName(pub2.getClass()));
      if (d != 0) {
        return d;
      }
      return super.compare(pub1, pub2);
    }
  }

  public static class ReaderComparator<T extends Publication> extends BasicStorable.CdateComparator<T> {
    @Override
    public int compare(T pub1, T pub2) {
      int a = pub1.getReaderCount();
      int c = pub2.getReaderCount();
      // Higher reader counts sort first.
      int d = c - a;
      if (d != 0) {
        return d;
      }
      return super.compare(pub1, pub2);
    }
  }

  public static class VoteScoreComparator<T extends Publication> extends BasicStorable.CdateComparator<T> {
    @Override
    public int compare(T pub1, T pub2) {
      int a = pub1.getVoteScore();
      int c = pub2.getVoteScore();
      // Higher vote scores sort first.
      int d = c - a;
      if (d != 0) {
        return d;
      }
      return super.compare(pub1, pub2);
    }
  }

  public static class PopularityComparator<T extends Publication> extends VoteScoreComparator<T> {
    @Override
    public int compare(T pub1, T pub2) {
      int a = pub1.getPopularity();
      int c = pub2.getPopularity();
      // Higher popularity sorts first. Ties fall back to vote score, then to creation date.
      int d = c - a;
      if (d != 0) {
        return d;
      }
      return super.compare(pub1, pub2);
    }
  }

  public static class SdateComparator<T extends Publication> extends PdateComparator<T> {
    @Override
    public int compare(T pub1, T pub2) {
      Date a = pub1.getSdate();
      Date b = pub2.getSdate();
      if (a == null && b == null) {
        return super.compare(pub1, pub2);
      }
      // A missing sort date is replaced by pdate, then by cdate. When both sort dates are null,
      // the order is the pdate comparator's.
      if (a == null) {
        a = pub1.getPdate();
        if (a == null) {
          a = pub1.getCdate();
        }
      }
      if (b == null) {
        b = pub2.getPdate();
        if (b == null) {
          b = pub2.getCdate();
        }
      }
      // Negated, so later dates sort first.
      int d = -a.compareTo(b);
      if (d != 0) {
        return d;
      }
      return super.compare(pub1, pub2);
    }
  }

  public static class AdateComparator<T extends Publication> extends BasicStorable.CdateComparator<T> {
    @Override
    public int compare(T pub1, T pub2) {
      if (pub1 == null) {
        return pub2 == null ? 0 : -1;
      }
      if (pub2 == null) {
        return 1;
      }
      int d = compareDate(pub1.getAdate(), pub2.getAdate());

      if (d != 0) {
        return d;
      }
      return super.compare(pub1, pub2);
    }
  }

  public static class UdateComparator<T extends Publication> extends BasicStorable.CdateComparator<T> {
    @Override
    public int compare(T pub1, T pub2) {
      if (pub1 == null) {
        return pub2 == null ? 0 : -1;
      }
      if (pub2 == null) {
        return 1;
      }
      int d = compareDate(pub1.getUdate(), pub2.getUdate());
      if (d != 0) {
        return d;
      }
      return super.compare(pub1, pub2);
    }

  }

  public static class DdateComparator<T extends Publication> extends BasicStorable.MdateComparator<T> {
    @Override
    public int compare(T pub1, T pub2) {
      if (pub1 == null) {
        return pub2 == null ? 0 : -1;
      }
      if (pub2 == null) {
        return 1;
      }
      int d = DateDescendingComparator.compareDate(pub1.getDdate(), pub2.getDdate());
      if (d != 0) {
        return d;
      }
      return super.compare(pub1, pub2);
    }

  }

  public static class WorkspaceComparator<T extends Publication> extends BasicComparator<T> {
    final Comparator<Workspace> workspaceComparator;

    public WorkspaceComparator() {
      workspaceComparator = Workspace.getNameComparator(language);
    }

    public WorkspaceComparator(String lang) {
      workspaceComparator = Workspace.getNameComparator(lang);
    }

    @Override
    public int compare(T pub1, T pub2) {
      Workspace w1 = pub1.getWorkspace();
      Workspace w2 = pub2.getWorkspace();
      int d = workspaceComparator.compare(w1, w2);
      if (d != 0) {
        return d;
      }
      return super.compare(pub1, pub2);
    }
  }

  /**
   * Sorts related publications: the publications sharing the most categories with a given set
   * come first; publications sharing as many are sorted with the given comparator, if any.
   */
  public static class RelatedCategoryComparator<T extends Publication> extends BasicComparator<T> {
    final Set<Category> categorySet;
    final Comparator<T> comparator;

    @SuppressWarnings("unchecked")
    public RelatedCategoryComparator(Set<Category> categorySet, Comparator<? extends Publication> comparator) {
      this.categorySet = categorySet;
      this.comparator = (Comparator<T>) comparator;
    }

    private int getCommonCategoryCount(T pub) {
      if (pub == null || Util.isEmpty(categorySet)) {
        return 0;
      }
      int count = 0;
      for (Category cat : pub.getCategorySet()) {
        if (categorySet.contains(cat)) {
          count++;
        }
      }
      return count;
    }

    @Override
    public int compare(T pub1, T pub2) {
      int d = getCommonCategoryCount(pub2) - getCommonCategoryCount(pub1);
      if (d != 0) {
        return d;
      }
      if (comparator != null) {
        d = comparator.compare(pub1, pub2);
        if (d != 0) {
          return d;
        }
      }
      return super.compare(pub1, pub2);
    }
  }

  // //////////////////////////////////////
  // Selector
  // //////////////////////////////////////

  public static AuthorizedSelector getAuthorizedSelector(Member member) {
    return new AuthorizedSelector(member);
  }

  public static CanWorkOnSelector getCanWorkOnSelector(Member member) {
    return new CanWorkOnSelector(member);
  }

  public static WorkspaceSelector getWorkspaceSelector(Workspace w) {
    return new WorkspaceSelector(w);
  }

  public static WorkspaceAuthorSelector getWorkspaceAuthorSelector(Workspace w, Member author) {
    return new WorkspaceAuthorSelector(w, author);
  }

  public static VisibleStateSelector getVisibleStateSelector() {
    return new VisibleStateSelector();
  }

  public static PstatusSelector getPstatusSelector(int pstatus) {
    return new PstatusSelector(pstatus);
  }

  public static PstatusSelector getPstatusSelector(int pstatus, int greaterOrEquals) {
    return new PstatusSelector(pstatus, greaterOrEquals);
  }

  public static PdateSelector getPdateSelector(Date begin, Date end) {
    return new PdateSelector(begin, end);
  }

  public static SdateSelector getSdateSelector(Date begin, Date end) {
    return new SdateSelector(begin, end);
  }

  public static EdateSelector getEdateSelector(Date begin, Date end) {
    return new EdateSelector(begin, end);
  }

  public static AdateSelector getAdateSelector(Date begin, Date end) {
    return new AdateSelector(begin, end);
  }

  public static UdateSelector getUdateSelector(Date begin, Date end) {
    return new UdateSelector(begin, end);
  }

  public static DataSelector getDateSelector(String date, Date begin, Date end) {
    DataSelector selector = null;
    if (date == null) {
      return Data.getDateSelector(date, begin, end);
    }

    if (date.equalsIgnoreCase("pdate")) {
      selector = getPdateSelector(begin, end);
    } else if (date.equalsIgnoreCase("udate")) {
      selector = getUdateSelector(begin, end);
    } else if (date.equalsIgnoreCase("sdate")) {
      selector = getSdateSelector(begin, end);
    } else if (date.equalsIgnoreCase("edate")) {
      selector = getEdateSelector(begin, end);
    } else if (date.equalsIgnoreCase("adate")) {
      selector = getAdateSelector(begin, end);
    } else {
      selector = Data.getDateSelector(date, begin, end);
    }

    return selector;
  }

  public static TrackedSelector getTrackedSelector() {
    return new TrackedSelector();
  }

  public static AudienceRightSelector getAudienceRightSelector() {
    return new AudienceRightSelector();
  }

  public static ReadRightSelector getReadRightSelector() {
    return new ReadRightSelector();
  }

  // //////////////////////////////////////////////////////////////////////////
  // SubClass
  // //////////////////////////////////////////////////////////////////////////

  public static class AuthorizedSelector implements DataSelector {
    Member caller;

    public AuthorizedSelector(Member caller) {
      this.caller = caller;
    }

    @Override
    public boolean isSelected(Data data) {
      if (!(data instanceof Publication)) {
        return false;
      }
      return ((Publication) data).canBeReadBy(caller);
    }
  }

  public static class CanWorkOnSelector implements DataSelector {
    Member caller;

    public CanWorkOnSelector(Member caller) {
      this.caller = caller;
    }

    @Override
    public boolean isSelected(Data data) {
      if (!(data instanceof Publication)) {
        return false;
      }
      return caller.canWorkOn((Publication) data);
    }
  }

  public static class WorkspaceSelector implements DataSelector {
    Workspace workspace;

    public WorkspaceSelector(Workspace w) {
      workspace = w;
    }

    @Override
    public boolean isSelected(Data data) {
      if (!(data instanceof Publication)) {
        return false;
      }
      // Workspaces are compared by identity.
      return workspace == ((Publication) data).getWorkspace();
    }
  }

  public static class WorkspaceAuthorSelector implements DataSelector {
    protected Workspace workspace;

    protected Member    author;

    public WorkspaceAuthorSelector(Workspace workspace, Member author) {
      this.workspace = workspace;
      this.author = author;
    }

    @Override
    public boolean isSelected(Data data) {
      if (!(data instanceof Publication)) {
        return false;
      }

      Publication pub = (Publication) data;

      // A null author or workspace matches any.
      if (author != null && pub.getAuthor() != author) {
        return false;
      }
      if (workspace != null && pub.getWorkspace() != workspace) {
        return false;
      }

      return true;
    }
  }

  /**
   * Selector that matches when the Publication is in a visible state, as
   * defined by {@link Publication#isInVisibleState()}
   */
  public static class VisibleStateSelector implements DataSelector {
    @Override
    public boolean isSelected(Data data) {
      if (!(data instanceof Publication)) {
        return false;
      }
      return ((Publication) data).isInVisibleState();
    }
  }

  public static class PstatusSelector implements DataSelector {
    protected int pstatus;

    protected int greater = 0; // 1: greater or equal, -1: less or equal, otherwise equal

    public PstatusSelector(int pstatus, int greater) {
      this.pstatus = pstatus;
      this.greater = greater;
    }

    public PstatusSelector(int pstatus) {
      this.pstatus = pstatus;
    }

    @Override
    public boolean isSelected(Data data) {
      if (!(data instanceof Publication)) {
        return false;
      }

      int s = ((Publication) data).getPstatus();

      switch (greater) {
      case -1:
        return s <= pstatus;
      case 1:
        return s >= pstatus;
      default:
        return s == pstatus;
      }
    }
  }

  public static class PdateSelector implements DataSelector {
    Date begin, end;

    public PdateSelector(Date begin, Date end) {
      this.begin = begin;
      this.end = end;
    }

    @Override
    public boolean isSelected(Data data) {
      if (!(data instanceof Publication)) {
        return false;
      }
      Date date = ((Publication) data).getPdate();
      if (date == null) {
        return false;
      }
      // Both bounds are inclusive and publications without the date are excluded. Example: a pdate
      // equal to end is selected.
      return !date.before(begin) && !date.after(end);
    }
  }

  public static class SdateSelector implements DataSelector {
    Date begin, end;

    public SdateSelector(Date begin, Date end) {
      this.begin = begin;
      this.end = end;
    }

    @Override
    public boolean isSelected(Data data) {
      if (!(data instanceof Publication)) {
        return false;
      }
      Date date = ((Publication) data).getSdate();
      if (date == null) {
        return false;
      }
      return !date.before(begin) && !date.after(end);
    }
  }

  public static class EdateSelector implements DataSelector {
    Date begin, end;

    public EdateSelector(Date begin, Date end) {
      this.begin = begin;
      this.end = end;
    }

    @Override
    public boolean isSelected(Data data) {
      if (!(data instanceof Publication)) {
        return false;
      }
      Date date = ((Publication) data).getEdate();
      if (date == null) {
        return false;
      }
      return !date.before(begin) && !date.after(end);
    }
  }

  public static class AdateSelector implements DataSelector {
    Date begin, end;

    public AdateSelector(Date begin, Date end) {
      this.begin = begin;
      this.end = end;
    }

    @Override
    public boolean isSelected(Data data) {
      if (!(data instanceof Publication)) {
        return false;
      }
      Date date = ((Publication) data).getAdate();
      if (date == null) {
        return false;
      }
      return !date.before(begin) && !date.after(end);
    }
  }

  public static class UdateSelector implements DataSelector {
    Date begin, end;

    public UdateSelector(Date begin, Date end) {
      this.begin = begin;
      this.end = end;
    }

    @Override
    public boolean isSelected(Data data) {
      if (!(data instanceof Publication)) {
        return false;
      }
      Date date = ((Publication) data).getUdate();
      if (date == null) {
        return false;
      }
      return !date.before(begin) && !date.after(end);
    }
  }

  public static class TrackedSelector implements DataSelector {
    public TrackedSelector() {
    }

    @Override
    public boolean isSelected(Data data) {
      if (!(data instanceof Publication)) {
        return false;
      }
      return ((Publication) data).isTracked();
    }
  }

  public static class AudienceRightSelector implements DataSelector {

    @Override
    public boolean isSelected(Data data) {
      if (!(data instanceof Publication)) {
        return false;
      }
      return ((Publication) data).isAudienced();
    }
  }


  /**
   * @see Publication#hasAnyReadRights()
   */
  public static class ReadRightSelector implements DataSelector {
    @Override
    public boolean isSelected(Data data) {
      if (!(data instanceof Publication)) {
        return false;
      }
      return ((Publication) data).hasAnyReadRights();
    }
  }

  /**
   * @see Publication#isUserContent()
   */
  public static class UserContentSelector implements DataSelector {
    @Override
    public boolean isSelected(Data data) {
      if (!(data instanceof Publication)) {
        return false;
      }
      return ((Publication) data).isUserContent();
    }
  }

  // //////////////////////////////////////////////////////////////////////////
  // TreeNode Interface
  // //////////////////////////////////////////////////////////////////////////

  /**
   * Returns the publications referencing this one through their 'parent'
   * field.
   */
  @Override
  public Collection<? extends TreeNode> getTreeChildren() {
    return getLinkIndexedDataSet(Publication.class, "parent");
  }

  /**
   * Overide this method to return the parent node, if your entity doesn't have
   * parent (top level node) your method should return null.
   */
  @Override
  public TreeNode getTreeParent() {
    return null;
  }

  /**
   * Checks whether this data is a tree leaf.
   * 
   * @return {@code true} if this entity has no children
   */
  public boolean isTreeLeaf() {
    return Util.isEmpty(getTreeChildren());
  }

  /**
   * Checks whether this data is a tree node.
   * 
   * @return {@code true} if this entity is a tree node, ie has children,
   *         {@code false} if this entity is a leaf
   */
  @Override
  public boolean isTreeNode() {
    return !isTreeLeaf();
  }

  /**
   * Returns the root of this entity's tree (by ascending recursively through
   * the parents until finding the root).
   * 
   * @return the root of this tree
   * @see TreeNode#getTreeRoot()
   */
  @Override
  public TreeNode getTreeRoot() {
    TreeNode parent = getTreeParent();
    if (parent == null) {
      return this;
    }
    return parent.getTreeRoot();
  }

  // //////////////////////////////////////////////////////////////////////////
  // Controlibility Interface
  // //////////////////////////////////////////////////////////////////////////

  @Override
  public ControllerStatus checkIntegrity() {

    ControllerStatus cs = super.checkIntegrity();
    if (cs.hasFailed()) {
      return cs;
    }

    final String usrLang = channel.getCurrentUserLang();

    TypeEntry entry = channel.getTypeEntry(getClass());

    // Be sure the type is registered
    // //////////////////////////////////////
    if (entry == null) {
      cs = new ControllerStatus();
      cs.setProp("msg.bad-type", Util.getClassShortName(getClass()));
      return cs;
    }

    boolean isTitleML = entry.isTitleML();

    // Title not empty using main language
    // //////////////////////////////////////
    if (Util.isEmpty(getFieldInMainLanguage(title, isTitleML ? titleML : null))) {
      cs = new ControllerStatus();

      cs.setProp(
          "msg.edit.empty-field" + (isTitleML ? "ml" : ""),
          channel.getTypeEntry(getClass()).getTitleLabel(usrLang),
          new LangProperty("lang." + getMainLanguage()));

      return cs;
    }

    // Be sure that there's an author
    // //////////////////////////////////////
    if (getAuthor() == null) {
      cs = new ControllerStatus(CTRL_TOPIC_ADVANCED);
      cs.setProp("msg.edit.no-author");
      return cs;
    }

    // Be sure that Categories are stored
    // //////////////////////////////////////
    if (!isInDatabase()) {
      Category[] categories = getCategories();
      if (categories != null) {
        for (int i = 0; i < categories.length; i++) {
          Category cat = categories[i];
          if (!JcmsUtil.isStored(cat)) {
            cs = new ControllerStatus(CTRL_TOPIC_CATEGORIES);
            cs.setProp("msg.edit.null-category");
            return cs;
          }
        }
      }
    }

    // Be sure that general dates are not in the past
    // //////////////////////////////////////
    Date currentDate = new Date();

    // pstatus -10 needs a pdate, and it must not be in the past. With pstatus 0 an edate may not
    // be in the past. Any adate must lie in the future. pdate may not follow edate. All tests use
    // the time of the check.
    if (this.pstatus == -10 && this.pdate == null) {
      cs = new ControllerStatus(CTRL_TOPIC_WORKFLOW);
      cs.setProp("msg.edit.wf.pdate-missing");
      return cs;
    }
    if (this.pstatus == -10 && this.pdate != null && this.pdate.before(currentDate)) {
      cs = new ControllerStatus(CTRL_TOPIC_WORKFLOW);
      cs.setProp("msg.edit.pdate-in-past");
      return cs;
    }
    if (this.pstatus == 0 && this.edate != null && this.edate.before(currentDate)) {
      cs = new ControllerStatus(CTRL_TOPIC_WORKFLOW);
      cs.setProp("msg.edit.edate-in-past");
      return cs;
    }
    if (this.adate != null && this.adate.before(currentDate)) {
      cs = new ControllerStatus(CTRL_TOPIC_WORKFLOW);
      cs.setProp("msg.edit.adate-in-past");
      return cs;
    }
    if (this.pdate != null && this.edate != null && this.pdate.after(this.edate)) {
      cs = new ControllerStatus(CTRL_TOPIC_WORKFLOW);
      cs.setProp("msg.edit.pdate-after-edate");
      return cs;
    }

    WFState str = getWorkflow().getState(pstatus);
    if (str == null) {
      cs = new ControllerStatus(CTRL_TOPIC_WORKFLOW);
      cs.setProp("msg.edit.bad-workspace-workflow", String.valueOf(pstatus), getWorkspace());
      return cs;
    }

    // Check Tree Parent
    // //////////////////////////////////////
    if (getTreeParent() != null && Util.getAllChildrenSet(this).contains(getTreeParent())) {
      cs = new ControllerStatus();
      cs.setProp("msg.edit.bad-tree-parent");
      return cs;
    }

    // MainInstance
    // //////////////////////////////////////
    if (mainInstance != null && !mainInstance.isStored()) {
      cs = new ControllerStatus();
      cs.setProp("msg.edit.bad-main-instance");
      return cs;
    }

    // Check Reading Authorized Members
    // //////////////////////////////////////
    if (!isInDatabase() && getAuthorizedMemberSet() != null) {
      for (Member authMbr : getAuthorizedMemberSet()) {
        if (!JcmsUtil.isPersisted(authMbr)) {
          cs = new ControllerStatus();
          cs.setProp("msg.edit.null-auth-mbr");
          return cs;
        }
      }
    }

    // Check Reading Authorized Groups
    // //////////////////////////////////////
    if (!isInDatabase() && getAuthorizedGroupSet() != null) {
      for (Group authGrp : getAuthorizedGroupSet()) {
        if (!JcmsUtil.isStored(authGrp)) {
          cs = new ControllerStatus();
          cs.setProp("msg.edit.null-auth-grp");
          return cs;
        }
      }
    }

    // Check Updating Authorized Members
    // //////////////////////////////////////
    if (updateMemberSet != null) {
      for (Member updateMbr : updateMemberSet) {
        if (!JcmsUtil.isPersisted(updateMbr)) {
          cs = new ControllerStatus();
          cs.setProp("msg.edit.null-update-mbr");
          return cs;
        }
      }
    }

    // Check Updating Groups Authorized Groups
    // //////////////////////////////////////
    if (updateGroupSet != null) {
      for (Group updateGrp : updateGroupSet) {
        if (!JcmsUtil.isStored(updateGrp)) {
          cs = new ControllerStatus();
          cs.setProp("msg.edit.null-update-grp");
          return cs;
        }
      }
    }

    // Check Friendly URLs
    // //////////////////////////////////////
    if (Util.notEmpty(friendlyURLSet)) {

      for (String friendlyUrl : friendlyURLSet) {
        if (!FriendlyURLManager.getInstance().isFriendlyURLValid(friendlyUrl)) {
          cs = new ControllerStatus(CTRL_TOPIC_ADVANCED);
          cs.setProp("msg.edit.friendly-url.invalid-url", friendlyUrl, channel.getProperty("friendly-url.invalid-pattern"));
          return cs;
        }

        // Availability is not checked for work copies
        boolean isFriendlyURLAvailable = isWorkCopy() || FriendlyURLManager.getInstance().isFriendlyURLAvailable(this, friendlyUrl);
        if (!isFriendlyURLAvailable) {
          cs = new ControllerStatus(CTRL_TOPIC_ADVANCED);
          cs.setProp("msg.edit.friendly-url.unavailable-url", friendlyUrl);
          return cs;
        }
      }
    }

    // Check Role Map
    // //////////////////////////////////////
    if (roleMap != null) {
      for (Map.Entry<String, TreeSet<Member>> entry1 : roleMap.entrySet()) {
        String roleId = entry1.getKey();
        TreeSet<Member> mbrs = entry1.getValue();

        if (mbrs == null) {
          continue;
        }

        Iterator<Member> it = mbrs.iterator();
        while (it.hasNext()) {
          Member m = it.next();
          // Every member assigned to a role must be able to read the publication; the first one
          // who cannot fails the check.
          if (!canBeReadBy(m)) {
            String roleName = roleId;
            WFRole role = getWorkflow().getRole(roleId);
            if (role != null) {
              roleName = role.getName(channel.getLanguage());
            }
            cs = new ControllerStatus(CTRL_TOPIC_ADVANCED);
            cs.setProp("msg.edit.role.bad-assign", roleName, m.getFullName());
            return cs;
          }
        }
      }
    }

    // Check if mandatory open roles were set on the current wfState of the current workspace
    // //////////////////////////////////////
    if ((!(this instanceof DBData) || this instanceof OpenRoleDBData) && Util.notEmpty(getWFState()) && Util.notEmpty(getWFState().getRoleSet())) {

      // Each role of the current state whose workspace role is in required open mode must be
      // filled. The emptiness check just below accepts members in any role of the map. The group
      // requirement afterwards looks only at this role's members.
      Set<WFRole> wfRoleSet = getWFState().getRoleSet();
      for (WFRole wfRole : wfRoleSet) {

        WKRole wkRole = workspace.getRole(wfRole);
        if (wkRole == null || !WKRole.OPEN_MODE_REQUIRED.equals(wkRole.getOpenMode())) {
          continue;
        }

        // No role mapped
        if (Util.isEmpty(getRoleMap())) {
          cs = new ControllerStatus();
          cs.setProp("ui.publication-edit.mandatory-open-role.ctrl-status-msg", wkRole.getName(usrLang));
          return cs;
        }

        // At least one role must be mapped to members
        boolean wfStateRoleNotSet = true;
        for (TreeSet<Member> mbrs : getRoleMap().values()) {
          if (Util.notEmpty(mbrs)) {
            wfStateRoleNotSet = false;
            break;
          }
        }
        if (wfStateRoleNotSet) {
          cs = new ControllerStatus();
          cs.setProp("ui.publication-edit.mandatory-open-role.ctrl-status-msg", wkRole.getName(usrLang));
          return cs;
        }

        // Check Open Role requirements (group members according to the setting)
        List<Group> grpList = wkRole.getGroupList();
        TreeSet<Member> mbrs = getRoleMap().get(wfRole.getId());
        if (Util.notEmpty(grpList)) {

          // Define group mode
          boolean groupModeOR = wkRole.isGroupModeOR() && grpList.size() > 1;
          boolean groupModeAND = !(groupModeOR);

          boolean success = false;

          // In AND mode, error message is displayed for the first group that does not satisfy the condition
          // In OR mode, one satisfied group is enough
          StringBuilder groupNames = new StringBuilder();
          for (int i = 0; i < grpList.size(); i++) {

            Group group = grpList.get(i);
            // The expected count is read per group position and may depend on this publication.
            int expectedWeight = wkRole.getExpectedWeight(i, this);
            if (groupModeOR) {
              groupNames.append((i > 0 ? ", " : "") + group.getName() + " (" + expectedWeight + ")");
            }

            // Compute WeightExpected vs members assigned to the open role
            int intersectionGrpMbrMapRole = Util.getSize(Util.interSet(mbrs, group.getMemberSet()));

            if (intersectionGrpMbrMapRole < expectedWeight) {
              if (groupModeAND) {
                cs = new ControllerStatus();
                cs.setProp(
                    "ui.publication-edit.mandatory-open-role-expected.ctrl-status-msg",
                    wkRole.getName(usrLang), expectedWeight, group.getName(usrLang));
                return cs;
              }

            } else if (groupModeOR) {
              success = true;
            }
          }

          if (groupModeOR && !success) {
            cs = new ControllerStatus();

            cs.setProp(
                "ui.publication-edit.mandatory-open-role-expected.ctrl-status-msg-or",
                wkRole.getName(channel.getCurrentUserLang()), groupNames);
            return cs;
          }
        }
      }
    }

    return ControllerStatus.OK;
  }

  @Override
  public ControllerStatus checkWrite(int controlOp, Member caller, boolean checkIntegrity, Map context) {

    ControllerStatus cs = super.checkWrite(controlOp, caller, checkIntegrity, context);
    if (cs.hasFailed()) {
      return cs;
    }

    // Workspace
    // //////////////////////////////////////

    if (controlOp == OP_CREATE && workspace != null && workspace.isClosed()) {
      // A closed workspace refuses only creation; updates and deletes pass this check.
      cs = new ControllerStatus(CTRL_TOPIC_WRITE);
      cs.setProp("ui.wrkspc-edit.closed-workspace.ctrl-status-msg");
      return cs;
    }

    // Category
    // //////////////////////////////////////
    // Categories of Forms are not controlled
    boolean controlCat = true;
    if (this instanceof Form) {
      controlCat = false;
    }

    if (controlCat) {
      Category[] categoriesToControl = null;

      if (controlOp == OP_CREATE) {
        // We need to control each category
        categoriesToControl = getCategories();

      } else if (controlOp == OP_UPDATE && Util.notEmpty(getCategories())) {
        // On update, only the categories added or removed relative to the previous instance are
        // checked against the caller's right to use them. Example: old {A, B} and new {B, C} check
        // {A, C}. When the new array is empty, nothing is checked.
        prepareUpdateContext(context);
        Publication oldPub = context != null ? (Publication) context.get("Data.previous") : null;

        if (oldPub != null) {
          HashSet<Category> oldCatSet = Util.getHashSet(oldPub.getCategories());
          HashSet<Category> newCatSet = Util.getHashSet(getCategories());

          // Only the added and removed categories are controlled
          @SuppressWarnings("unchecked")
          Set<Category> cSet = Util.unionSet(Util.subSet(newCatSet, oldCatSet), Util.subSet(oldCatSet, newCatSet));
          categoriesToControl = (cSet).toArray(new Category[cSet.size()]);
        }
      }

      if (categoriesToControl != null) {
        for (Category category : categoriesToControl) {

          if (!caller.canUseCategory(category)) {
            cs = new ControllerStatus(CTRL_TOPIC_WRITE);
            cs.setProp("msg.edit.use-cat-forbidden", category);
            return cs;
          }
        }
      }

    }

    if (controlOp == OP_MERGE) {
      return checkMergePub(caller);
    }

    return ControllerStatus.OK;
  }

  @Override
  public ControllerStatus checkMember(int controlOp, Member caller, Map context) {
    ControllerStatus cs = super.checkMember(controlOp, caller, context);
    if (cs.hasFailed()) {
      return cs;
    }

    // Do not check the caller when creating a Form
    if (controlOp == OP_CREATE && this instanceof Form) {
      return ControllerStatus.OK;
    }

    if (caller == null) {
      return ControllerStatus.FORBIDDEN;
    }

    // Control against specific member operations
    // //////////////////////////////////////

    if (controlOp == OP_CREATE) {
      if (!caller.canPublish(getClass(), getWorkspace())) {
        return ControllerStatus.FORBIDDEN;
      }

      return ControllerStatus.OK;
    }

    if (controlOp == OP_UPDATE) {
      return checkCanUpdateOldPub(controlOp, caller, context);
    }

    if (controlOp == OP_DELETE && !caller.canDeleteOther(this)) {
      return ControllerStatus.FORBIDDEN;
    }

    return ControllerStatus.OK;
  }

  private ControllerStatus checkCanUpdateOldPub(int controlOp, Member caller, Map context) {
    Publication old = getOldPub(controlOp, context);

    ControllerStatus cs = internalCanWorkOn(caller, old);
    if (cs.hasFailed()) {
      return cs;
    }

    cs = internalCanArchive(1, old, adate, caller);
    if (cs.hasFailed()) {
      return cs;
    }

    return ControllerStatus.OK;
  }

  private Publication getOldPub(int controlOp, Map context) {
    // Can we retrieve the previous state instance from context
    if (context != null) {
      Data old = (Data) context.get("Data.previous");
      // The previous instance from the context is used only if it has the same id.
      if (JcmsUtil.isSameId(this, old)) {
        return (Publication) old;
      }
    }

    // Otherwise, on update, retrieve the stored instance
    if (controlOp == 1) {
      // On update the stored instance is fetched: from Hibernate for DBData, from the channel
      // otherwise.
      return this instanceof DBData ? (Publication) HibernateUtil.getCurrentData(getId()) : (Publication) channel.getData(id);
    }

    return this;
  }

  private ControllerStatus internalCanArchive(int controlOp, Publication originalPublication, Date newAdate, Member caller) {
    // Admins pass, as does an update with no original instance. Here the archive right is needed
    // only when adate changes: set, cleared or moved. Example: old null and new set is checked;
    // the same date on both sides is not.
    if (caller.isAdmin || originalPublication == null) {
      return ControllerStatus.OK;
    }

    Date oadate = originalPublication.getAdate();

    boolean test = false;
    if (controlOp == 0 && oadate != null) {
      test = true;
    } else if (controlOp == 1) {
      if (newAdate == null && oadate != null || newAdate != null && !newAdate.equals(oadate)) {
        test = true;
      }
    }

    if (test && !caller.canArchive(originalPublication)) {
      ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_WORKFLOW);
      cs.setProp("msg.edit.arch.adate-forbidden");
      return cs;
    }
    return ControllerStatus.OK;
  }

  private ControllerStatus internalCanWorkOn(Member caller, Publication oldPub) {

    // Caller must be able to read and work on the publication
    if (!caller.canWorkOn(oldPub)) {
      return ControllerStatus.FORBIDDEN;
    }

    if (!caller.canRead(oldPub, true)) {
      return ControllerStatus.FORBIDDEN;
    }

    // When the workspace changes, caller must be able to publish in the new one
    if (oldPub != null && getWorkspace() != oldPub.getWorkspace()) {
      // Moving the publication to another workspace requires the right to publish this type there,
      // unless the caller is an admin.
      boolean authorizedWorkspace = caller.isAdmin() || caller.canPublish(getClass(), getWorkspace());
      if (!authorizedWorkspace) {
        return ControllerStatus.FORBIDDEN;
      }
    }

    return ControllerStatus.OK;
  }

  // Override the classic creation control
  @Override
  public ControllerStatus checkCreate(Member argMember, Map context) {
    ControllerStatus cs = super.checkCreate(argMember, context);
    if (cs.hasFailed()) {
      return cs;
    }

    // A publication may not be created at pstatus 20, which refuses starting in the archived
    // state.
    if (pstatus == 20) {
      cs = new ControllerStatus(CTRL_TOPIC_WORKFLOW);
      cs.setProp("msg.edit.arch.cannot-start-archived");
      return cs;
    }

    return ControllerStatus.OK;
  }

  // Override the classic update control
  @Override
  public ControllerStatus checkUpdate(Member argMember, Map context) {
    ControllerStatus cs = super.checkUpdate(argMember, context);
    if (cs.hasFailed()) {
      return cs;
    }

    // An update at pstatus 20, or with an adate, must pass the archive check.
    if (pstatus == 20 || adate != null) {
      cs = canBeArchived(argMember, context);
      if (cs.hasFailed()) {
        return cs;
      }
    }

    return ControllerStatus.OK;
  }

  /**
   * Rule proceed is : <br>
   * <ul>
   * <li>Control caller can delete this publication</li>
   * <li>Reject the delete operation if publication is weakly referenced
   * <li>Reject the delete operation if publication has work copies
   * <li>Check if publication has links or children
   * </ul>
   * 
   * @return ControllerStatus in fail if Publication cannot be delete
   * 
   */
  @Override
  public ControllerStatus checkDelete(Member argMember, Map context) {
    ControllerStatus cs = super.checkDelete(argMember, context);
    if (cs.hasFailed()) {
      return cs;
    }

    boolean isDeleteForced = context != null ? Util.toBoolean(context.get("isDeleteForced"), false) : false;

    // Check that caller can delete this Publication
    // //////////////////////////////////////
    if (!argMember.canDeleteOther(this)) {
      return ControllerStatus.FORBIDDEN;
    }

    // Reject the delete if publication is weakly referenced
    // //////////////////////////////////////
    Set weakReferrerSet = getWeakReferrerSet();
    if (!isDeleteForced && Util.notEmpty(weakReferrerSet)) {
      cs = new ControllerStatus(CTRL_TOPIC_ADVANCED);
      cs.setProp("msg.edit.delete.weakref-exist", "" + Util.join(weakReferrerSet, ", "));
      return cs;
    }

    // Check for work copy
    // //////////////////////////////////////
    Set<Publication> workCopySet = indexMgr.getWorkCopySet(this);
    // Work copies block the deletion unless it is forced. The one exception is a single work copy
    // that is the import conflict copy; performDelete removes it along with the other work copies.
    if (!isDeleteForced && !workCopySet.isEmpty() && (workCopySet.size() != 1 || !hasImportConflict())) {
      cs = new ControllerStatus(CTRL_TOPIC_ADVANCED);
      cs.setProp("msg.edit.delete.workcopy-exist", "" + getWorkCopySet().size());
      return cs;
    }

    // Check if publication has links to it or children
    // //////////////////////////////////////
    TreeSet linkedDataSet = new TreeSet(getLinkIndexedDataSet(Data.class));

    TreeNode treeParent = context != null ? (TreeNode) context.get("TreeParent") : null;
    if (treeParent != null) {
      // When the deletion comes from the parent, which puts itself in the context as TreeParent,
      // the parent's own link does not block it.
      linkedDataSet.remove(treeParent);
    }

    if (isTreeNode()) {
      Collection<? extends TreeNode> children = Util.cleanCollection(new HashSet<TreeNode>(getTreeChildren()));
      // Children are deleted with their parent, so their links do not count. Any other referrer
      // blocks the deletion, even a forced one.
      linkedDataSet.removeAll(children);
      int linksCnt = linkedDataSet.size();
      if (linksCnt > 0) {
        cs = new ControllerStatus(CTRL_TOPIC_ADVANCED);
        cs.setProp("msg.edit.delete.link-exist", "" + linksCnt);
        return cs;
      }

      if (!isDeleteForced) {
        for (TreeNode element : children) {
          Publication pub = (Publication) element;
          if (pub == null || pub instanceof PortalElement && ((PortalElement) pub).isReference()) {
            continue;
          }

          // Each child must itself pass checkDelete, with this publication given as its
          // TreeParent. Portal references are skipped because they are not deleted.
          context = context == null ? new HashMap<>() : context;
          context.put("TreeParent", this);
          cs = pub.checkDelete(argMember, context);
          if (cs.hasFailed()) {
            cs = new ControllerStatus(CTRL_TOPIC_ADVANCED);
            cs.setProp("msg.edit.deep-delete.forbidden-child", pub.getTitle(argMember.getLanguage()));
            return cs;
          }
        }
      }
    } else if (Util.notEmpty(linkedDataSet)) {
      cs = new ControllerStatus(CTRL_TOPIC_ADVANCED);
      cs.setProp("msg.edit.delete.link-exist", "" + linkedDataSet.size());
      return cs;
    }

    return ControllerStatus.OK;
  }

  /**
   * ControllerStatus for merge verification.
   * 
   * @see #checkMergePub(Member)
   */
  public ControllerStatus checkMerge(Member argMember, Map context) {
    return checkWrite(OP_MERGE, argMember, true, context);
  }

  /**
   * Checks that the publication can be merged.
   * 
   * @see #canMergeWorkCopy(Member) use for Implementation
   */
  ControllerStatus checkMergePub(Member argMember) {
    if (!canMergeWorkCopy(argMember)) {
      ControllerStatus cs = new ControllerStatus(CTRL_TOPIC_INTERNAL);
      cs.setProp("Cannot be merged");
      return cs;
    }
    return ControllerStatus.OK;
  }

  // ///////////////////////////////////////////////////////////////////////////
  // Execution Interface
  // ///////////////////////////////////////////////////////////////////////////

  @Override
  public void performCreate(Member argMember, Map context) {
    // If current publication is a new object we must
    // update the user content date. Otherwise this will be done by the merge method
    if (!isWorkCopy()) {
      // A new publication gets its user content date here. A work copy does not, because the merge
      // handles it.
      udate = new Date();
    }

    if (getWorkspace() == null) {
      workspace = channel.getDefaultWorkspace();
    }

    super.performCreate(argMember, context);

    // A published work copy is merged at once
    if (pstatus == 0 && isWorkCopy()) {
      // A work copy created directly at pstatus 0 is merged into its main instance immediately.
      performMerge(argMember, context);
    }
  }

  @Override
  public void performUpdate(Member caller, Map context) {
    if (getWorkspace() == null) {
      workspace = channel.getDefaultWorkspace();
    }

    // Get old data
    prepareUpdateContext(context);
    Publication oldData = (Publication) context.get("Data.previous");

    // Content changes may change the first web image, so the cached image of the stored instance
    // is dropped.
    if (isStored()) {
      channel.getPublication(id).invalidateWeakDataImage();
    }

    // If DBData, skip the storage when nothing has changed
    // //////////////////////////////////////
    if (isDBData() && !Util.toBoolean(context.get("DBData.noModificationCheck"), false)) {
      // For DBData, the old and new unhashed signatures, including system fields, are compared. If
      // they match, DoNotStore is put in the context and the method returns. That return comes
      // before the version bump, before super.performUpdate, and before any merge or archive
      // below. Setting DBData.noModificationCheck in the context forces the write anyway.
      String oldSignature = oldData == null ? null : oldData.computeSignature(true, false);
      String newSignature = computeSignature(true, false);
      if (newSignature.equals(oldSignature)) {
        context.put("DoNotStore", Boolean.TRUE);
        return;
      }
    }

    // Only non-DBData and historized DBData are versioned. If the major version differs from the
    // stored instance, the user content date is refreshed and the minor version stays as
    // setMajorVersion or majorUpdate left it. Otherwise this is a minor update. Example: 2.3
    // becomes 2.4 on a plain update, and after majorUpdate() it is stored as 3.0.
    if (!isDBData() || this instanceof HistorizedDBData) {
      if (oldData != null && majorVersion != oldData.getMajorVersion()) {
        udate = new Date();
      } else {
        minorVersion++;
      }
    }
    // Can perform now the controller update
    super.performUpdate(caller, context);

    if (pstatus == 0 && isWorkCopy()) {
      // Work copy has been published. Perform a merge.
      performMerge(caller, context);
    } else if (pstatus == 20) {

      // Archiving happens when pstatus is 20. The check is repeated with
      // archive.skip-authorization-chek set. When it fails, the update is kept and the first
      // nested message is logged in English.
      ControllerStatus cs = canBeArchived(caller, Util.getHashMap("archive.skip-authorization-chek", Boolean.TRUE));
      if (cs.isOK()) {
        // do archive
        ArchiveManager.archivePublication(this, caller);
      } else {
        ControllerStatus firstStatus = (ControllerStatus) Util.getFirst(cs.getNestedStatusList());
        logger.warn("Publication " + this + " (" + Util.getClassShortName(this) + ") cannot be archived. "
            + (firstStatus != null ? firstStatus.getMessage("en") : ""));
      }
    }
  }

  @Override
  public void performDelete(Member caller, Map context) {
    // The stored object is deleted first. Its workflow notes, work copies, reader trackers,
    // descendants and followers are removed afterwards.
    super.performDelete(caller, context);

    // removes associated wfNotes
    WorkflowManager.getInstance().removeAllWFNotes(this);

    // Removes work copies
    Set<Publication> workCopySet = indexMgr.getWorkCopySet(this);
    removeDataSet(caller, workCopySet);

    // Removes reader Tracker
    removeAllReaderTracker(caller);

    // Removes all descendant (child or children's children, etc)
    removeAllDescendants(caller, context);

    // Removes all followers
    removeAllFollowers();
  }

  /**
   * Prepare a new published copy of this working copy, which has same id than
   * the main instance. System fields of the main instance are kept.
   */
  protected Publication prepareMergeCopy() {
    // Prepare a new copy for update
    Publication mergeCopy = (Publication) clone();
    Publication mainInstance = getMainInstance();
    mergeCopy.setMainInstance(null);

    // Set the merge date
    mergeCopy.setMergeDate(new Date());
    // The merged copy takes the main instance's id, so storing it overwrites the main instance.
    // mergeId keeps the id of the work copy it came from.
    mergeCopy.setMergeId(id);
    mergeCopy.setId(mainInstance.getId());

    // Protect system fields against modification
    // //////////////////////////////////////
    {
      mergeCopy.setAuthor(mainInstance.getAuthor());
      mergeCopy.setCdate(mainInstance.getCdate());
      mergeCopy.setPstatus(mainInstance.getPstatus());
      mergeCopy.setMajorVersion(mainInstance.getMajorVersion());
      // initCopy sets a work copy to major version 1, so a copy raised above 1 turns the merge
      // into a major update: main's major plus one, minor 0. Example: main at 3.2 and copy raised
      // to 2 give 4.0.
      if (majorVersion > 1) {
        mergeCopy.majorUpdate();
      }
      // If publication is published without a pdate, use main instance pdate
      // //////////////////////////////////////
      if (getPdate() == null) {
        mergeCopy.setPdate(mainInstance.getPdate());
      }
    }
    // Final step is to merge friendly url set
    TreeSet<String> c = new TreeSet<String>();
    // Friendly URLs are the union of both sets, so URLs added on the copy do not drop those of the
    // main instance.
    if (Util.notEmpty(mainInstance.getFriendlyURLSet())) {
      c.addAll(mainInstance.getFriendlyURLSet());
    }
    if (Util.notEmpty(mergeCopy.getFriendlyURLSet())) {
      c.addAll(mergeCopy.getFriendlyURLSet());
    }
    mergeCopy.setFriendlyURLSet(c);

    // Reset field specific to importing
    mergeCopy.setImportConflictCopy(false);

    // Merge MLMap : Add non-existent lang to existing MLMap
    JcmsUtil.mergeMLMap(mergeCopy.getTitleML(), mainInstance.getTitleML());

    prepareMergeCopy(mergeCopy);
    return mergeCopy;
  }

  /**
   * Lets a type copy its own fields of this working copy into the merge copy prepared by
   * {@link #prepareMergeCopy()}.
   */
  protected void prepareMergeCopy(Publication mergeCopy) {
  }

  /**
   * Merge modifications of the current working copy into the main instance,
   * then deletes the working copy.
   */
  public void performMerge(Member caller) {
    performMerge(caller, new HashMap<String, Object>());
  }

  /**
   * Merge modifications of the current working copy into the main instance,
   * then deletes the working copy.
   */
  public void performMerge(Member caller, Map context) {
    // The work copy is deleted only after the merged copy has been stored. controlAfterWrite runs
    // whether or not the controls passed.
    if (controlBeforeWrite(5, caller, context)) {
      // Prepare a new published copy with the main instance id
      Publication mergeCopy = prepareMergeCopy();
      mergeCopy.performUpdate(caller, context);
      // Remove the work copy
      performDelete(caller, context);
    }
    controlAfterWrite(5, caller, context);
  }

  public DBDataRevision getDBDataRevision(Data oldData, int op) {
    return null;
  }

  @Override
  protected void performBeforeWrite(int controlOp, Member argMember, Map context) {
    super.performBeforeWrite(controlOp, argMember, context);

    // On delete of historized DBData, initialize Hibernate lazy collections
    if (controlOp == OP_DELETE) {
      // On delete, only historized DBData go on. Their lazy Hibernate collections are loaded
      // before the row goes away, so the revision added in performAfterWrite can read them. The
      // tracking code below concerns creation only.
      if (!(this instanceof HistorizedDBData)) {
        return;
      }
      this.initializeDBDataCollections();
    }

    // Handle Tracking creation
    // //////////////////////////////////////
    boolean isReaderCreation = controlOp == OP_CREATE && channel.getCurrentServletRequest() != null
        && !RestUtil.isRest(channel.getCurrentServletRequest());

    // Only for non REST requests that do not specify the "tracked" parameter
    if (isReaderCreation) {
      // An explicit "tracked" request parameter takes precedence over the type's default tracking.
      isReaderCreation = !HttpUtil.hasParameter(channel.getCurrentServletRequest(), "tracked");
    }

    if (isReaderCreation && ReaderTrackerManager.getInstance().isTypeReaderTracked(getClass())) {
      setTracked(true);
    }
  }

  @Override
  protected void performAfterWrite(int controlOp, Member argMember, Map context) {
    super.performAfterWrite(controlOp, argMember, context);

    // HistorizedDBData revision saving
    // //////////////////////////////////////
    if (this instanceof HistorizedDBData) {
      DBDataRevisionManager.getInstance().addRevision((DBData) this, controlOp, argMember);
    }

    // When creating new Content, the author automatically becomes follower
    if (followPublication(controlOp, argMember, context)) {
      addFollower(argMember);
    }

    updateAttachedDocuments(controlOp, context);
  }

  private boolean followPublication(int controlOp, Member member, Map context) {
    // Auto follow only happens on Publication creation
    if (controlOp != 0) {
      return false;
    }

    // The Publication has to be a Content or a UserContent
    if (!(this instanceof Content) && !(this instanceof UserContent)) {
      return false;
    }

    // The Publication must be followable by the given Member
    if (!canBeFollowedBy(member)) {
      return false;
    }

    // The context may disable the follow
    if (!Util.toBoolean(context.get("publication-follower.follow"), true)) {
      return false;
    }

    // Auto follow must be enabled
    if (!PublicationFollowerManager.getInstance().isAutoFollowEnabled()) {
      return false;
    }

    return true;
  }

  // ////////////////////////////////////////////////////////////////////////////////////
  // Attached Documents handle on Publication lifecycle
  // ////////////////////////////////////////////////////////////////////////////////////

  private void updateAttachedDocuments(int controlOp, Map context) {
    // Skip FileDocuments to avoid looping updates
    if (this instanceof FileDocument) {
      // updateDocSet updates FileDocuments, and their own performAfterWrite would come back here
      // again.
      return;
    }

    switch (controlOp) {
    case 0:
      updateAttachedDocumentsOpCreate();
      break;

    case 1:
      updateAttachedDocumentsOpUpdate(context);
      break;

    case 2:
      updateAttachedDocumentsOpDelete();
      break;

    default:
      break;
    }
  }

  private void updateAttachedDocumentsOpCreate() {
    Set<FileDocument> linkedDataSet = getLinkDataSet(FileDocument.class);
    updateDocSet(linkedDataSet, null);
  }

  private void updateAttachedDocumentsOpUpdate(Map context) {
    Publication oldPublication = getOldPub(1, context);
    if (oldPublication == null) {
      return;
    }

    if (logger.isDebugEnabled()) {
      logger.debug("handle update for " + this + " prevPstatus: " + oldPublication.getPstatus() + "   new pstatus: " + getPstatus());
    }

    Set<FileDocument> prevSet = oldPublication.getLinkDataSet(FileDocument.class);
    Set<FileDocument> currentSet = getLinkDataSet(FileDocument.class);

    Set<FileDocument> removedDocSet = null;
    // For DBData, compute the removed documents from their ids
    if (!isDBData() || Util.isEmpty(prevSet)) {
      // For DBData, removed documents are found by comparing ids, so two instances of the same
      // document count as one.
      removedDocSet = Util.subSet(prevSet, currentSet);
    } else {
      Set<String> subSet = Util.subSet(JcmsUtil.dataCollectionToIdSet(prevSet), JcmsUtil.dataCollectionToIdSet(currentSet));
      if (Util.notEmpty(subSet)) {
        removedDocSet = new HashSet<>();
        for (String docId : subSet) {
          removedDocSet.add(channel.getData(FileDocument.class, docId));
        }
      }
    }

    if (logger.isDebugEnabled()) {
      logger.debug("removedDocSet: " + Util.join(removedDocSet, ", "));
    }

    // Documents no longer referenced are recomputed without this publication; then the current
    // ones are recomputed.
    if (Util.notEmpty(removedDocSet)) {
      updateDocSet(removedDocSet, this);
    }

    updateDocSet(currentSet, null);
  }

  private void updateAttachedDocumentsOpDelete() {
    Set<FileDocument> linkedDataSet = getLinkDataSet(FileDocument.class);
    updateDocSet(linkedDataSet, this);
  }

  private void updateDocSet(Set<FileDocument> docSet, Publication deletedPub) {

    Workflow docWorkflow = FileDocument.getDefaultWorkflow();
    for (FileDocument doc : docSet) {

      if (logger.isDebugEnabled()) {
        logger.debug("check " + doc);
      }

      // RULE: Don't touch FileDocument with same id as its treeParent
      if (JcmsUtil.isSameId(doc, (Data) getTreeParent())) {
        continue;
      }

      // RULE: Only FileDocuments using the default workflow are updated
      if (doc.getWorkflow() != docWorkflow) {
        continue;
      }

      // RULE: Update FileDocument state and rights according to the referring publications
      Set<Publication> pubSet = (Set<Publication>) doc.getLinkIndexedDataSet(Publication.class).clone();
      if (Util.isEmpty(pubSet)) {
        pubSet = Util.getHashSet(new Publication[] { this });
      }

      // Exclude the deleted publication
      if (deletedPub != null) {
        pubSet.remove(deletedPub);
      }

      if (logger.isDebugEnabled()) {
        logger.debug("\tpubSet:" + Util.join(pubSet, ","));
      }

      // Update published state
      boolean published = false;
      // The document counts as published when at least one referrer is in a visible state. It then
      // gets pstatus 0, with a fresh pdate if it was not already at 0; otherwise it gets -100.
      if (!pubSet.isEmpty()) {
        for (Publication pub : pubSet) {
          if (pub.isInVisibleState()) {
            published = true;
            break;
          }
        }
      }

      boolean pstatusChanged = (published && doc.getPstatus() != 0) || (!published && doc.getPstatus() == 0);

      // Update read rights
      boolean authorizedMemberChanged = false;
      boolean authorizedGroupChanged = false;
      TreeSet<Member> authMbrTreeSet = new TreeSet<Member>();
      TreeSet<Group> authGrpTreeSet = new TreeSet<Group>();
      // Read rights are propagated only when this publication or the document is DBData. The
      // document receives the union of its referrers' members and groups. A single referrer
      // without read rights makes the document unrestricted. Example: referrers limited to {G1}
      // and {G2} give {G1, G2}; adding an unrestricted referrer gives empty sets.
      if (isDBData() || doc.isDBData()) {

        for (Publication pub : pubSet) {
          if (Util.isEmpty(pub.getAuthorizedGroupSet()) && Util.isEmpty(pub.getAuthorizedMemberSet())) {
            authMbrTreeSet = new TreeSet<>();
            authGrpTreeSet = new TreeSet<>();
            break;
          }

          if (pub.getAuthorizedGroupSet() != null) {
            authGrpTreeSet.addAll(pub.getAuthorizedGroupSet());
          }

          if (pub.getAuthorizedMemberSet() != null) {
            authMbrTreeSet.addAll(pub.getAuthorizedMemberSet());
          }
        }

        authorizedMemberChanged = !Util.isSameContent(doc.getAuthorizedMemberSet(), authMbrTreeSet);
        authorizedGroupChanged = !Util.isSameContent(doc.getAuthorizedGroupSet(), authGrpTreeSet);
      }

      if (pstatusChanged || authorizedMemberChanged || authorizedGroupChanged) {
        if (logger.isDebugEnabled()) {
          logger.debug("update " + doc + "   published: " + published + "   authMbrChanged: " + authorizedMemberChanged + "   authGrpChanged: "
              + authorizedGroupChanged);
        }

        // ....and perform update !
        FileDocument docToUpdate = (FileDocument) doc.getUpdateInstance();
        if (published && doc.getPstatus() != 0) {
          docToUpdate.setPdate(new Date());
        }
        docToUpdate.setPstatus(published ? 0 : -100);

        // The update is flagged as a document state update, and no activity is recorded for it.
        Map updateFDCxt = Util.getHashMap("fdPstatusControl", Boolean.TRUE);
        updateFDCxt.put(CTX_ESN_SKIP_ACTIVITY, Boolean.TRUE);

        if (authorizedMemberChanged) {
          docToUpdate.setAuthorizedMemberSet(authMbrTreeSet);
        }

        if (authorizedGroupChanged) {
          docToUpdate.setAuthorizedGroupSet(authGrpTreeSet);
        }

        docToUpdate.performUpdate(null, updateFDCxt);
      }
    }
  }

  // //////////////////////////////////////////////////////////////////////////
  // Field access
  // //////////////////////////////////////////////////////////////////////////

  @Override
  public Object getFieldValue(String fieldName, String lang, boolean isFallback) throws NoSuchFieldException {
    if ("title".equals(fieldName)) {
      return getTitle(lang, isFallback);
    }
    if ("abstract".equals(fieldName)) {
      return getAbstract(lang, isFallback);
    }
    if ("pdate".equals(fieldName)) {
      return getPdate();
    }
    if ("edate".equals(fieldName)) {
      return getEdate();
    }
    if ("sdate".equals(fieldName)) {
      return getSdate();
    }
    if ("adate".equals(fieldName)) {
      return getAdate();
    }
    if ("udate".equals(fieldName)) {
      return getUdate();
    }
    return super.getFieldValue(fieldName, lang, isFallback);
  }

  @Override
  public void setFieldValue(String fieldName, Object data, String lang) throws NoSuchFieldException {
    if ("title".equals(fieldName)) {
      setTitle(lang, (String) data);
      return;
    }
    if ("abstract".equals(fieldName)) {
      setAbstract(lang, (String) data);
      return;
    }
    if ("pdate".equals(fieldName)) {
      setPdate((Date) data);
      return;
    }
    if ("edate".equals(fieldName)) {
      setEdate((Date) data);
      return;
    }
    if ("sdate".equals(fieldName)) {
      setSdate((Date) data);
      return;
    }
    if ("adate".equals(fieldName)) {
      setAdate((Date) data);
      return;
    }
    if ("udate".equals(fieldName)) {
      setUdate((Date) data);
      return;
    }

    super.setFieldValue(fieldName, data, lang);
  }

  public void assignCommonPublicationFields(Publication pub) {
    if (pub == null) {
      return;
    }

    setAuthor(pub.getAuthor());
    setWorkspace(pub.getWorkspace());
    setMainLanguage(pub.getMainLanguage());
    setMajorVersion(pub.getMajorVersion());
    setPdate(pub.getPdate());
    setAdate(pub.getAdate());
    setUdate(pub.getUdate());
    setSdate(pub.getSdate());
    setEdate(pub.getEdate());
    setPstatus(pub.getPstatus());
    setTracked(pub.isTracked());
    setMergeDate(pub.getMergeDate());
    setMergeId(pub.getMergeId());
    // Collections are copied here, unlike the clone constructor, so later changes do not reach
    // pub.
    setCategories(pub.getCategories() == null ? null : pub.getCategories().clone());
    setTemplates(pub.getTemplates());
    setAuthorizedMemberSet(pub.getAuthorizedMemberSet() == null ? null : new TreeSet<Member>(pub.getAuthorizedMemberSet()));
    setAuthorizedGroupSet(pub.getAuthorizedGroupSet() == null ? null : new TreeSet<Group>(pub.getAuthorizedGroupSet()));
    setUpdateMemberSet(pub.getUpdateMemberSet() == null ? null : new TreeSet<Member>(pub.getUpdateMemberSet()));
    setUpdateGroupSet(pub.getUpdateGroupSet() == null ? null : new TreeSet<Group>(pub.getUpdateGroupSet()));
    setFriendlyURLSet(pub.getFriendlyURLSet() == null ? null : new TreeSet<String>(pub.getFriendlyURLSet()));
    setRoleMemberSetMap(pub.getRoleMap() == null ? null : new HashMap<String, TreeSet<Member>>(pub.getRoleMap()));
  }

  // Import
  // ////////////////////////////
  public String getImportVersion() {
    if (importMap == null) {
      return null;
    }
    return (String) importMap.get(IMPORT_VERSION);
  }

  public void setImportVersion(String versionId) {
    if (importMap == null) {
      importMap = new HashMap<String, Object>();
    }
    importMap.put(IMPORT_VERSION, versionId);
  }

  // Workflow notes
  // ////////////////////////////

  public List<WFNote> getWFNoteList() {
    return WorkflowManager.getInstance().getWFNoteList(this);
  }

  //
  // DBData methods
  //

  public String getWorkspaceId() {
    if (workspace == null) {
      return null;
    }

    return workspace.getId();
  }

  public void setWorkspaceId(String workspaceId) {
    workspace = channel.getWorkspace(workspaceId);
  }

  public String getMainInstanceId() {
    return JcmsUtil.getId(mainInstance);
  }

  public void setMainInstanceId(String mainInstanceId) {
    mainInstance = channel.getPublication(mainInstanceId);
  }

  /**
   * Initializes the sets related to persistent properties
   */
  @Override
  public void initializeDBDataCollections() {
    super.initializeDBDataCollections();

    Hibernate.initialize(catIdSet);
    Hibernate.initialize(allCatIdSet);

    Hibernate.initialize(authGrpIdSet);
    Hibernate.initialize(authMbrIdSet);
    Hibernate.initialize(attachWSIdSet);
  }

  /**
   * Clones the sets related to persistent properties which have been loaded
   * from database.
   */
  public void cloneDBDataCollections() {
    if (catIdSet != null) {
      // Copied into plain HashSets, so the clone does not share the collections loaded for its
      // source.
      catIdSet = new HashSet<>(catIdSet);
    }

    if (allCatIdSet != null) {
      allCatIdSet = new HashSet<>(allCatIdSet);
    }

    if (authGrpIdSet != null) {
      authGrpIdSet = new HashSet<String>(authGrpIdSet);
    }

    if (authMbrIdSet != null) {
      authMbrIdSet = new HashSet<String>(authMbrIdSet);
    }

    if (attachWSIdSet != null) {
      attachWSIdSet = new HashSet<String>(attachWSIdSet);
    }
  }

  /**
   * Adds the given publication to the given field of this publication,
   * according to the field type (scalar, array, set or list).
   */
  public boolean attachPublication(String fieldname, Publication publication) {
    if (fieldname == null || publication == null) {
      return false;
    }
    TypeFieldEntry entry = channel.getTypeFieldEntry(getClass(), fieldname);
    if (entry == null) {
      return false;
    }
    try {
      if (entry.isTypeScalar()) {
        setFieldValue(fieldname, publication);
        return true;
      }

      if (entry.isTypeArray()) {
        Publication[] array = (Publication[]) getFieldValue(entry.getName());
        Publication[] newarray = null;
        if (array == null) {
          // A one-element array of the field's declared type, so setFieldValue receives the exact
          // array type.
          newarray = (Publication[]) Array.newInstance(channel.getClass(entry.getTypeShort()), 1);
          newarray[0] = publication;
        } else {
          newarray = (Publication[]) Util.insertArray(array, array.length, publication);
        }
        setFieldValue(fieldname, newarray);
        return true;
      }

      if (entry.isTypeSet()) {
        @SuppressWarnings("unchecked")
        Set<Publication> set = (Set<Publication>) getFieldValue(entry.getName());
        // New collections keep the kind of the current value, TreeSet or HashSet here and
        // LinkedList or ArrayList below. The publication is added to the new collection, not to
        // the current one.
        Set<Publication> newSet = set instanceof TreeSet ? new TreeSet<Publication>() : new HashSet<Publication>();
        if (set != null) {
          newSet.addAll(set);
        }
        newSet.add(publication);
        setFieldValue(fieldname, newSet);
        return true;
      }

      if (entry.isTypeList()) {
        @SuppressWarnings("unchecked")
        List<Publication> list = (List<Publication>) getFieldValue(entry.getName());
        List<Publication> newList = list instanceof LinkedList ? new LinkedList<Publication>() : new ArrayList<Publication>();
        if (list != null) {
          newList.addAll(list);
        }
        newList.add(publication);
        setFieldValue(fieldname, newList);
        return true;
      }

    } catch (Exception e) {
      logger.warn("attachPublication: an exception occured", e);
      return false;
    }
    return false;
  }
}
