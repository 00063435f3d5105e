/*
 * Builds the HTML for a publication's context menu, one `<li>` item or section per character of a
 * flag string, and returns it for an Ajax caller. `getCtxMenu` looks up the publication and calls
 * `computeRights` to cache per-publication booleans in instance fields. It then lets
 * `CtxMenuPolicyManager` rewrite the flag string and dispatches each flag to an `add*Menu` method.
 * Each of these reads the cached fields, appends markup to a buffer and returns 0 (hidden), 1
 * (enabled) or 2 (disabled). Because the builders read the fields `computeRights` sets, they must
 * run after it within the same `getCtxMenu` call. `setCategoryParam` must be called earlier still
 * if category entries should be links.
 */
package com.daldator.jcms.ajax;

import com.daldator.io.IOUtil;
import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Form;
import com.daldator.jcms.Group;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.UserContent;
import com.daldator.jcms.WFNote;
import com.daldator.jcms.WFState;
import com.daldator.jcms.Workflow;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.db.HistorizedDBData;
import com.daldator.jcms.fileprocessor.FileActionComponent;
import com.daldator.jcms.fileprocessor.processingmanagement.FileProcessingInfo;
import com.daldator.jcms.fileprocessor.processingmanagement.FileProcessingLog;
import com.daldator.jcms.fileprocessor.processingmanagement.FileProcessorManager;
import com.daldator.jcms.fileprocessor.processingmanagement.ProcessingStatus;
import com.daldator.jcms.fileprocessor.repository.Repository;
import com.daldator.jcms.fileprocessor.repository.RepositoryManager;
import com.daldator.jcms.fileprocessor.ui.FileProcessorUIUtil;
import com.daldator.jcms.handler.AssociatedPDFUploadHandler;
import com.daldator.jcms.handler.CheckRightsHandler;
import com.daldator.jcms.jportal.AbstractJPortal;
import com.daldator.jcms.jportal.JPortalUtils;
import com.daldator.jcms.mashup.ExportManager;
import com.daldator.jcms.mashup.ImportConstants;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.publiclink.PublicLinkManager;
import com.daldator.jcms.taglib.ArchiveTag;
import com.daldator.jcms.taglib.FileWebdavTag;
import com.daldator.jcms.taglib.ThumbnailTag;
import com.daldator.jcms.ui.IconManager;
import com.daldator.jcms.uicomponent.DataAttribute;
import com.daldator.jcms.uicomponent.image.editor.ImageEditorManager;
import com.daldator.jcms.webdav.cat.CatWebdavUtil;
import com.daldator.jcms.wiki.WikiRenderer;
import com.daldator.util.DateUtil;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.apache.log4j.Logger;

/**
 * Controller for Publication Context menu
 */
public class PublicationCtxMenu extends AbstractCtxMenu implements JcmsConstants, ImportConstants, PublicationCtxMenuJSONInterface {

  private static final long serialVersionUID = 1L;

  public static final String REVISION     = "$Revision: 135376 $";

  //
  // Const
  //

  // Maximum number of submenu display in a section
  private static final int MAX_SUBMENU = 5;

  // Section Icons
  private static final String ABSTRACT_ICON = "abstract";
  private static final String WF_ICON       = "wf";

  // Section Imports status icons
  private static final String IMPORT_ICON         = "import-pub";
  /**
   * Icon chosen by `addImportMenu` when the imported publication has been updated at its source; a
   * conflict takes precedence over it.
   */
  private static final String IMPORT_UPDATED_ICON = "import-pub-updated";
  private static final String IMPORT_CONFLICT_ICON = "import-pub-conflict";

  /**
   * Static and shared by all instances; `getCtxMenu` logs the whole generated menu only at debug
   * level.
   */
  private static final transient Logger logger = Logger.getLogger(PublicationCtxMenu.class);

  /**
   * Request parameter name used to link category entries; stays null, and categories are plain
   * entries, until `setCategoryParam` is called.
   */
  protected transient String cidsParam = null;
  /**
   * Current request URL as returned by `ServletUtil` for `cidsParam`; `addCategoriesMenu` appends
   * "cidsParam=<category id>" to it with '&amp;' or '?'.
   */
  protected transient String cidsURL   = null;

  /**
   * Holds the CSS classes passed to `getCtxMenu` for the duration of one call; it is set on entry
   * and removed just before the menu string is returned.
   */
  public transient ThreadLocal<String> classes = new ThreadLocal<String>();

  // DEVELOPPER Menu Character & Flag
  // -  : (section separator) Add a separator between 2 sections (minor group)
  // A  : (action) Archive publication
  // B  : (action) Export XML publication
  // C  : (section) Categories of publication
  // D  : (action) Delete Publication
  // E  : (action) Edit Publication
  // F  : (action) Download Publication
  // G  : (action) Image Editor
  // H  : (section) Publication Workflow history
  // I  : (action) Compare publication with its origin
  // J  : (action) WebDAV
  // K  : (action) Add Publication into current user Caddie
  // L  : (action) Lock Publication
  // M  : (action) Merge workcopy publication with its origin
  // N  : (action) Publication Inspection
  // O  : (action) Publication Metadata
  // P  : (action) Preview Publication
  // Q  : (action) Check User Rights
  // R  : (section) Rights Publication
  // S  : (action) Merge Document
  // T  : (action) Thumbnail Preview Menu
  // U  : (action) Upload (associate Physical File to a Document)
  // V  : (action) Create Backup (Versionning)
  // W  : (action) Change the workflow state
  // X  : (action) Duplicate this publication
  // Y  : (action) Deep Duplicate this publication
  // Z  : (action) Create a Working copy of publication

  public static final char FLAG_ARCHIVE      = 'A';
  public static final char FLAG_CATEGORIES   = 'C';
  public static final char FLAG_DOWNLOAD     = 'F';
  public static final char FLAG_IMAGEEDITOR  = 'G';
  public static final char FLAG_WFHISTORY    = 'H';
  public static final char FLAG_WORKDIFF     = 'I';
  public static final char FLAG_WEBDAV       = 'J';
  public static final char FLAG_LOCK         = 'L';
  public static final char FLAG_WORKMERGE    = 'M';
  public static final char FLAG_METADATA     = 'O';
  public static final char FLAG_PREVIEW      = 'P';
  public static final char FLAG_CHECKRIGHTS  = 'Q';
  public static final char FLAG_RIGHTS       = 'R';
  public static final char FLAG_MERGE_DOC    = 'S';
  public static final char FLAG_THUMBNAIL    = 'T';
  public static final char FLAG_UPLOAD       = 'U';
  public static final char FLAG_VERSION      = 'V';
  public static final char FLAG_WORKFLOW     = 'W';
  public static final char FLAG_DUPLICATE    = 'X';
  public static final char FLAG_DEEPDUPLICATE= 'Y';
  public static final char FLAG_WORKCOPY     = 'Z';

  // Non-ASCII flags
  public static final char FLAG_FILEPROCESSOR = 'Ω';
  /**
   * Non-ASCII flags are dispatched in `getCtxMenu` exactly like the letters above; they let the
   * flag string carry more items than the alphabet offers.
   */
  public static final char FLAG_UPLOAD_PDF   = 'Ψ'; 
  public static final char FLAG_ATTACH_PUB   = 'λ';
  public static final char FLAG_EDIT_JPORTAL = 'Π';
  public static final char FLAG_PUBLIC_LINK   = 'Γ';
  public static final char FLAG_UPLOAD_TRACKS = 'ε';
  
  /**
   * Registers this menu with the policy manager at construction, so the later `checkCtxMenuItems`
   * and `handleCtxMenuItems` calls in `getCtxMenu` can filter and extend its items.
   */
  public PublicationCtxMenu(JcmsJspContext ctx) {
    super(ctx);

    // Init Menu Policies
    CtxMenuPolicyManager.getInstance().initCtxMenu(this, ctx);
  }

  //
  // COMMON
  //

  public String getCtxMenu(String id, String itemChars) {
    // Same as the three-argument form with no CSS classes, so the 'E' flag never gets the popup
    // edit behaviour.
    return getCtxMenu(id, itemChars, "");
  }

  /**
   * Returns null when the id matches no publication, otherwise the concatenated HTML of every
   * non-hidden item; an empty flag string still yields whatever the policy manager appends.
   */
  public String getCtxMenu(String id, String itemChars, String classes) {
    this.classes.set(classes);

    // `channel` and `loggedMember` come from the superclass; every builder below works on this
    // publication.
    Publication pub = channel.getPublication(id);
    if(pub == null) {
      return null;
    }

    // Sized at 4096 characters to hold a typical full menu without regrowth.
    StringBuffer ctxmenu = new StringBuffer(1024 * 4);
    // Must run before the loop: almost every builder reads the fields it sets, and a previous call
    // may have left values for another publication.
    computeRights(pub);

    // init Menu Character & Flag
    char[] ctxmenuflags = itemChars.toCharArray();

    // init Menu Policies
    ctxmenuflags = CtxMenuPolicyManager.getInstance().checkCtxMenuItems(this, pub, ctxmenuflags);

    // init ctxmenu flags
    boolean separator = false;
    boolean enabled   = false;
    // Each flag's builder writes into its own `subMenu` buffer, so a hidden item (return 0) leaves
    // nothing in the output.
    for(int i = 0 ; i < ctxmenuflags.length ; i++) {
      char flag = ctxmenuflags[i];

      StringBuffer subMenu = new StringBuffer();
      // A `'-'` flag keeps this default of 1 but writes nothing, so it passes the check below
      // without adding markup.
      int enable = 1; // 0 hidden 1 enabled 2 disabled
      switch (flag) {
        case FLAG_ARCHIVE:
          enable = addArchiveMenu(subMenu, pub);
          break;
        case FLAG_CATEGORIES:
          enable = addCategoriesMenu(subMenu, pub);
          break;
        case FLAG_DUPLICATE:
          enable = addDuplicateMenu(subMenu, pub);
          break;
        case FLAG_DEEPDUPLICATE:
          enable = addDeepDuplicateMenu(subMenu, pub);
          break;
        case FLAG_LOCK:
          enable = addLockMenu(subMenu, pub);
          break;
        case FLAG_METADATA:
          enable = addMetadataMenu(subMenu, pub);
          break;
        case FLAG_PREVIEW:
          enable = addPreviewMenu(subMenu, pub);
          break;
        case FLAG_CHECKRIGHTS:
          enable = addCheckRightsMenu(subMenu, pub);
          break;
        case FLAG_RIGHTS:
          enable = addRightsMenu(subMenu, pub);
          break;
        case FLAG_MERGE_DOC:
          enable = addMergeDocMenu(subMenu, pub);
          break;
        case FLAG_EDIT_JPORTAL:
          enable = addEditJPortalMenu(subMenu, pub);
          break;
        case 'D':
          enable = addDeleteMenu(subMenu, pub);
          break;
        case 'B':
          enable = addExportMenu(subMenu, pub);
          break;
        case FLAG_WORKCOPY:
          enable = addWorkCopyMenu(subMenu, pub);
          break;
        case FLAG_WORKDIFF:
          enable = addWorkCopyDiffMenu(subMenu, pub);
          break;
        case FLAG_WORKMERGE:
          enable = addWorkMergeMenu(subMenu, pub);
          break;
        case FLAG_WORKFLOW:
          enable = addValidateMenu(subMenu, pub);
          break;
        case FLAG_VERSION:
          enable = addVersionMenu(subMenu, pub);
          break;
        case FLAG_UPLOAD:
          enable = addUploadMenu(subMenu, pub);
          break;
        case FLAG_UPLOAD_TRACKS:
          enable = addUploadTracksMenu(subMenu, pub);
          break;
        case FLAG_UPLOAD_PDF: 
          enable = addUploadAssociatedPDF(subMenu, pub);
          break; 
        case FLAG_IMAGEEDITOR:
          enable = addImageEditorMenu(subMenu, pub);
          break;
        case FLAG_DOWNLOAD:
          enable = addDownloadMenu(subMenu, pub);
          break;
        case FLAG_PUBLIC_LINK:
          enable = addPublicLinkMenu(subMenu, pub);
          break;
        case FLAG_WEBDAV:
          enable = addWebDAVMenu(subMenu, pub);
          break;
        case 'E':
          // Here `classes` is the String parameter, which shadows the `ThreadLocal` field;
          // "edit-popup" anywhere in it switches the edit item to popup mode.
          enable = addEditMenu(subMenu, pub, classes.indexOf("edit-popup") >= 0);
          break;
        case 'K':
          enable = addCaddyMenu(subMenu, pub);
          break;
        case FLAG_WFHISTORY:
          enable = addWFHistoryMenu(subMenu, pub);
          break;
        case FLAG_THUMBNAIL:
          enable = addThumbnail(subMenu, pub);
          break;
        case FLAG_FILEPROCESSOR: 
          enable = addFileProcessorAction(subMenu, pub);
          break;
        case 'N':
          enable = addInspectMenu(subMenu, pub);
          break;
        case FLAG_ATTACH_PUB:
          enable = addAttachPubMenu(subMenu, pub);
          break;
        // Only remembers that a separator is due; it is written lazily before the next visible
        // item, so a trailing dash or a dash followed only by hidden items adds nothing.
        case '-':
          separator = true;
          break;
        
        default:
          // Flags this class does not know are offered to the policy manager, which returns the
          // same 0/1/2 code and writes into `subMenu`.
          enable = CtxMenuPolicyManager.getInstance().handleCtxMenuItems(subMenu, this, pub, flag);
          break;
      }
      if(enable != 0) {
        enabled = enable == 1 || enabled;
        // Example: flags "E--X" with both items visible give E, one separator, X; "E-D" with
        // Delete hidden gives E alone. The `flag != '-'` test stops the dash from emitting its own
        // separator.
        if (separator && flag != '-') {
          separator = false;
          addItemSeparator(ctxmenu);
        }
        ctxmenu.append(subMenu);
      }
    }

    // ----------------- handle policies context menu items -----------------
    CtxMenuPolicyManager.getInstance().handleCtxMenuItems(ctxmenu, this, pub);

    if(logger.isDebugEnabled()) {
      logger.debug(ctxmenu.toString());
    }

    // Clears the per-call classes so the value does not stay attached to the handling thread after
    // the menu is built.
    this.classes.remove();

    return ctxmenu.toString();
  }

  /**
   * Cached per-publication state written by `computeRights` and read by the builders; these are
   * plain instance fields, overwritten on each `getCtxMenu` call.
   */
  protected transient boolean isDataWriteEnabled = true;
  protected transient boolean isNotEditableData = false;
  /**
   * Passed to the delete and archive builders; nothing in this class assigns it, so it stays empty
   * unless a subclass or caller sets it.
   */
  protected transient String  workspaceFilter = "";
  protected transient boolean isLogged = false;
  protected transient boolean canWorkOn = false;
  protected transient boolean isFileDocument = false;
  protected transient boolean isDBData = false;
  protected transient boolean isTreeNode = false;
  protected transient boolean isWorkMerge = false;
  protected transient boolean isWorkAdmin = false;

  /**
   * Computes each cached flag from the workflow, the channel, the logged member and the
   * publication's workspace; a null `loggedMember` makes `isLogged`, `canWorkOn` and `isWorkAdmin`
   * false.
   */
  protected void computeRights(Publication pub) {
    Workflow wf = pub.getWorkflow();
    // Write actions are off when the channel disallows writes or when the publication's pstatus
    // equals 1884.
    isDataWriteEnabled = channel.isDataWriteEnabled() && pub.getPstatus() != 1884;
    isNotEditableData = false;
    
    isLogged =  loggedMember != null;
    isFileDocument = pub instanceof FileDocument;
    isDBData = pub instanceof DBData;
    // Working on the publication needs a logged member with work rights and an open workspace;
    // many items use this as their enable condition.
    canWorkOn = isLogged && loggedMember.canWorkOn(pub) && !pub.getWorkspace().isClosed();
    isTreeNode = pub.isTreeNode();
    // True when the workflow's initial state exists and is not visible; `addWorkMergeMenu` shows
    // the merge item only in that case.
    isWorkMerge = wf != null && wf.getInitState() != null && !wf.getInitState().isVisible();
    isWorkAdmin = isLogged && pub.getWorkspace().isAdmin(loggedMember); 
  }

  /**
   * Hidden unless a logged member who can work on the publication views an `AbstractJPortal`; when
   * shown it is always enabled and links to the portal edition URL.
   */
  protected int addEditJPortalMenu(StringBuffer out, Data data) {
    if (!isLogged()) { return 0; }
    if (!(data instanceof AbstractJPortal)) { return 0; }
    if (!loggedMember.canWorkOn((Publication) data)) { return 0; }

    out.append("<li>");
    out.append("<a href='" + JPortalUtils.getJPortalEditionUrl((AbstractJPortal)data) + "'>");
    out.append(data.getDataIconHtml(userLang) + " ");
    out.append(JcmsUtil.glp(userLang, "ui.com.alt.portal"));
    out.append("</a>");
    out.append("</li>");
    return 1;
  }
  
  //
  // HANDLER
  //

  protected int addEditMenu(StringBuffer out, Data data, boolean popup) {
    // Imported publications get the import submenu written ahead of the edit item; its return
    // value is ignored, so it never changes the edit item's state.
    addImportMenu(out, (Publication) data);
    
    // Edit is enabled only when writes are allowed, the data is not flagged non-editable, and a
    // logged member can work on the publication.
    return super.addEditMenu(out, data, isDataWriteEnabled && !isNotEditableData && isLogged && loggedMember.canWorkOn((Publication) data), popup);
  }

  protected int addDeleteMenu(StringBuffer out, Publication pub) {
    // Uses the channel-wide write flag directly instead of `isDataWriteEnabled`, so the pstatus
    // check from `computeRights` plays no part; the publication's own `checkDelete` result
    // decides.
    boolean enable = channel.isDataWriteEnabled() && pub.checkDelete(loggedMember).isOK();

    return super.addDeleteMenu(out, pub, workspaceFilter, enable);
  }

  /**
   * Hidden for non-file publications, members without WebDAV access, files WebDAV cannot edit, and
   * non-local files; disabled, with no markup written, when the member cannot work on the file.
   */
  protected int addWebDAVMenu(StringBuffer out, Publication pub) {

    if (!isFileDocument) {
      return 0;
    }
    else if (!isLogged || !loggedMember.hasWebdavAccess()) {
      return 0;
    }
    else {
      FileDocument file = (FileDocument) pub;
      if (!CatWebdavUtil.isWebdavEditable(file)) {
        return 0;
      }
      else if(!((FileDocument) pub).isLocalFile()) {
        return 0;
      }
      else if(!canWorkOn) {
        return 2;
      }
      else {
        // The file-edit icon and the folder-browse icon are gated separately by static
        // `FileWebdavTag` checks, so either, both or neither can appear.
        if (FileWebdavTag.Webdav.canUseWebdavFileIcon()) {
          FileWebdavTag.Webdav webdavTagTool = new FileWebdavTag.Webdav(glp("ui.com.btn.webdav-edit"), userLang, baseUrl, loggedMember);
          out.append("<li class='icon " + ((canWorkOn) ? "" : "disabled") + "' >");
          webdavTagTool.printWebdavFileIcon(out, file, false);
          out.append("</li>");
        }
        if (FileWebdavTag.Webdav.canUseWebdavFolderIcon()) {
          FileWebdavTag.Webdav webdavTagTool = new FileWebdavTag.Webdav(glp("ui.com.btn.webdav-browse"), userLang, baseUrl, loggedMember);
          out.append("<li class='icon' >");
          webdavTagTool.printWebdavFolderIcon(out, file);
          out.append("</li>");
        }
        return canWorkOn ? 1 : 2;
      }
    }
  }

  /**
   * Shows every workflow state as an item and enables only those the member may move to now; it is
   * hidden when `getNextWFStateSet` returns no state for this member.
   */
  protected int addValidateMenu(StringBuffer out, Publication pub) {
    Set pstatSet = pub.getNextWFStateSet(loggedMember);
    if (Util.isEmpty(pstatSet)) {
      return 0;
    }
    startSubSection(out, "ui.com.alt.validate", "edit-wf");
    // The HTML-escaped '&amp;' separators are needed because the URL goes into an `href`
    // attribute; each item appends its own target pstatus.
    String url = "work/validateStateChange.jsp?id=" + pub.getId() + "&amp;ws=" + pub.getWorkspaceId() + "&amp;redirect=" + ServletUtil.encodeURL(redirect);

    int enable = 0;
    boolean hasSpecialState = false;
    int currPstatus = pub.getPstatus();
    Iterator it = pub.getWorkflow().getStateSet().iterator();
    while(it.hasNext()) {
      WFState state = (WFState) it.next();
      int targetPstatus = state.getPstatus();
      // States with pstatus 20 or 1884 are never listed, even when they are reachable.
      if (targetPstatus == 20 || targetPstatus == 1884) {
        continue;
      }

      // Adds a separator where special states start after regular ones. Example: A (regular), B
      // (special), C (special) gives a separator before B only. The `enable != 0` test skips it
      // when the first listed state is special.
      if (state.isSpecialState() && !hasSpecialState && enable != 0) {
        addItemSeparator(out);
      }

      boolean itemEnabled = false;
      String label = HttpUtil.encodeForHTML(state.getLabel(userLang)) + "...";
      String urlState = url + "&amp;pstatus=" + targetPstatus;
      // An item is clickable only when writes are allowed, the member can work on the publication,
      // the state is not the current one and it is among the reachable states.
      itemEnabled = isDataWriteEnabled && canWorkOn && targetPstatus != currPstatus && pstatSet.contains(state);

      // The current state is shown in bold but is never clickable, because of the `targetPstatus
      // != currPstatus` test above.
      if (targetPstatus == currPstatus) label = "<strong>" + label +"</strong>";
      openItem(out, itemEnabled);
      if(itemEnabled) {
        out.append("<a class='modal' href='" + urlState + "'>");
      }
      else {
        out.append("<a>");
      }
      closeItem(out, "wf", label);
      enable = 1;
      hasSpecialState = state.isSpecialState();
    }

    endSubSection(out);

    // Returns 1 even when every listed state is disabled, so the section itself always counts as
    // enabled once it is shown.
    return 1;
  }

  
  /**
   * Always shown; the `ArchiveTag` markup is wrapped in an `<li>` that carries the "disabled"
   * class when archiving is not allowed.
   */
  protected int addArchiveMenu(StringBuffer out, Publication pub) {
    boolean enable = isArchiveMenuEnabled(pub);
    String label = glp("ui.com.alt.archive");

    out.append("<li class='icon " + ((enable) ? "" : "disabled") + " " + "ctx-edit-pub-archive" + "' >");
    out.append(ArchiveTag.getArchiveIcon(pub, contextPath, userLang, redirect, label, workspaceFilter));
    out.append("</li>");

    return enable ? 1 : 2;
  }

  /**
   * All three checks must pass: writes allowed, the publication accepts archiving by this member,
   * and the member has archive rights on it.
   */
  protected boolean isArchiveMenuEnabled(Publication pub) {
    if(!isDataWriteEnabled) return false;
    if(!pub.canBeArchived(loggedMember)) return false;
    if(!loggedMember.canArchive(pub)) return false;

    return true;
  }
  
  protected int addVersionMenu(StringBuffer out, Publication pub) {
    // Database-backed data gets the version item only if it keeps history; every other publication
    // always shows it, enabled or not.
    if(isDBData && !(pub instanceof HistorizedDBData)) {
      return 0;
    }
    else {
      boolean enable = isVersionMenuEnabled(pub);
      addItem(out, enable, "version", "ui.com.alt.version", "work/version/version.jsp?id=" + pub.getId(), null, "ctx-edit-pub-version");

      return enable ? 1 : 2;
    }
  }

  /**
   * Needs writes allowed, `hasBeenUpdated()` true on the publication, and a logged worker who can
   * work on it.
   */
  protected boolean isVersionMenuEnabled(Publication pub) {
    if(!isDataWriteEnabled)    return false;
    if(!pub.hasBeenUpdated())     return false;
    if(isLogged && loggedMember.isWorker() && canWorkOn)
      return true;
    return false;
  }
  
  /**
   * Hidden for non-file and non-local documents; returns 2 without writing any markup when the
   * member cannot work on the file.
   */
  protected int addUploadMenu(StringBuffer out, Publication pub) {
    if(!isFileDocument) {
      return 0;
    }
    else if(!((FileDocument) pub).isLocalFile()) {
      return 0;
    }
    else {
      if(!canWorkOn) {
        return 2;
      }
      boolean enable = isDataWriteEnabled && canWorkOn;
      // The popup window name includes the publication id, so choosers for different documents
      // open in separate windows; returning false in onclick keeps the browser from also following
      // the href.
      addItemWithOnclick(out, enable, "reupload", "ui.filedocument.lbl.update", "work/docChooser.jsp?nbElt=1&amp;id=" + pub.getId(), "Popup.popupWindow(this.href, 'DocChooser_" + pub.getId() + "', 800, 640, 'no', 'yes', 'yes', false); return false;");
      return enable ? 1 : 2;
    }
  }

  /**
   * Hidden unless `FileDocument.canUploadTracks` allows this member; once shown it is always
   * enabled, and the icon and label switch between "add" and "manage" depending on `hasTracks()`.
   */
  protected int addUploadTracksMenu(StringBuffer out, Publication pub) {
    if(!isFileDocument) {
      return 0;
    }
    
    FileDocument file = (FileDocument) pub;
    if (!FileDocument.canUploadTracks(file, loggedMember)) {
      return 0;
    }
    boolean enable = true;
    boolean hasTracks = file.hasTracks();
    String icon = hasTracks ? "media-tracks-manage" : "media-tracks";
    String labelKey = hasTracks ? "media.tracks-manager.manage" : "media.tracks-manager.add";
    String label = glp(labelKey);
    String url = "work/mediaTracksUploadModal.jsp?id=" + pub.getId();
    addItem(out, enable, icon, label, url, "modal");
    
    return enable ? 1 : 2;
  }
  
  /**
   * Hidden unless the image editor manager allows this member to modify the file; enabled with
   * writes allowed and `canWorkOn`.
   */
  protected int addImageEditorMenu(StringBuffer out, Publication pub) {
    if(!isFileDocument) {
      return 0;
    }
    
    ImageEditorManager imgEditorMgr = ImageEditorManager.getInstance();
    if (!imgEditorMgr.canModifyDocument((FileDocument) pub, loggedMember)) {
      return 0;
    }
    
    boolean enable = isDataWriteEnabled && canWorkOn;
    String icon      = "crop";
    String labelKey  = "ui.filedocument.image-editor";
    String label     = labelKey;
    
    // Copy the image editor data attributes into the item parameters
    DataAttribute attributes = imgEditorMgr.getImageEditorContextDataAttributes((FileDocument) pub);
    Map<String, String> params = new HashMap<String, String>();
    // Each data attribute value is cast to String; `CtxMenuUtil.addItem` receives them as item
    // parameters.
    for(String k : attributes.getDataAttributeMap().keySet()) {
      params.put(k, (String) attributes.getData(k));
    }
    
    // Add the image editor front-end dependencies
    JcmsContext jcmsCtx = Channel.getChannel().getCurrentJcmsContext();
    // Front-end dependencies can only be registered on a JSP context; for other context types the
    // item is written without them.
    if (jcmsCtx instanceof JcmsJspContext) {
      imgEditorMgr.addImageEditorFrontEndDependencies((JcmsJspContext) jcmsCtx);
    }
    
    // The item links to "#" and carries the "js-image-editor" class, so opening the editor is left
    // to client-side script reading the parameters.
    CtxMenuUtil.addItem(out, userLang, enable, icon, label, "#", null, "js-image-editor", params);    
    return enable ? 1 : 2;
  }
  
  /**
   * Shown for every file document and enabled when the member can read it; the link is the file's
   * download URL.
   */
  protected int addDownloadMenu(StringBuffer out, Publication pub) {
    if(!isFileDocument) {
      return 0;
    }
    else {
      FileDocument file = (FileDocument) pub;
      String icon      = "download";
    
      boolean canRead = file.canBeReadBy(loggedMember);
      
      String labelKey  = "ui.com.btn.download";
      
      String url       = file.getDownloadUrl();
      
      addItem(out, canRead, icon, labelKey, url, false);
      return canRead ? 1 : 2;
    }
  }

  /**
   * Hidden for non-files and for members `PublicLinkManager` does not allow to create public
   * links; enabled when the file is readable, opening the link editor in a modal.
   */
  protected int addPublicLinkMenu(StringBuffer out, Publication pub) {
    if(!isFileDocument) {
      return 0;
    } else if (!PublicLinkManager.getInstance().canCreatePublicLink(loggedMember)) {
      return 0;
    } else {
      FileDocument file = (FileDocument) pub;
      boolean canRead  = file.canBeReadBy(loggedMember);
      String icon      = "public-link";
      String labelKey  = "ui.fo.public-link.lbl.create";
      String url       = "front/publicLink/editPublicLink.jsp?docIds=" + file.getId();
      addItem(out, canRead, icon, labelKey, url, "modal");
      return canRead ? 1 : 2;
    }
  }
  
  /**
   * Always shown; a current strong lock turns the item into an unlock action, otherwise it offers
   * to lock, and either asks for confirmation with the publication's title.
   */
  protected int addLockMenu(StringBuffer out, Publication pub) {
    boolean enable = isDataWriteEnabled && canWorkOn;
    String icon = null , label = null, url = null, msgConfirm = null; 
    boolean hasUnlockNow = pub.getStrongLock() != null;
    if (hasUnlockNow){
      icon = "unlock-strong";
      label = "ui.com.alt.unlock";
      url = "edit.jsp?opUnlock=true&amp;id=" + pub.getId();
      msgConfirm = glp("msg.js.confirm-unlock", pub.getTitle(userLang));
    } else {
      icon = "lock-strong";
      label = "ui.com.alt.lock";
      url = "edit.jsp?opLock=true&amp;id=" + pub.getId();
      msgConfirm = glp("msg.js.confirm-lock", pub.getTitle(userLang));
    }
    addItemWithConfirm(out, enable, icon, label, url, msgConfirm);
    
    // add unlock request submenu to ask to unlock data.
    if (pub.canRequestUnlock(loggedMember)) {
      icon = "mail-lock";
      label = "ui.work.alt.unlock-request";
      url = "work/requestUnlock.jsp?id=" + pub.getId();
      openItem(out, true);
      out.append("<a class='modal' href='" + url + "'>");
      closeItem(out, icon, label);
    }
    return enable ? 1 : 2;
  }

  /**
   * Hidden for publications already in a visible state and for `Form` and `UserContent` instances;
   * otherwise enabled when the member can work on the publication.
   */
  protected int addPreviewMenu(StringBuffer out, Publication pub) {
    if (pub.isInVisibleState() || pub instanceof Form || pub instanceof UserContent) {
      return 0;
    }
    boolean enable = canWorkOn;
    addItem(out, enable, "preview", "ui.com.alt.previewpub", JcmsUtil.getDisplayUrl(pub, userLocale, "&amp;preview=true", false));
    return enable ? 1 : 2;
  }

  protected int addExportMenu(StringBuffer out, Publication pub) {
    // Hidden when `ExportManager` rejects the request's remote address or the publication was
    // imported; the XML export is enabled only in a visible state.
    if (!ExportManager.getInstance().checkIP(channel.getCurrentServletRequest().getRemoteAddr()) || pub.isImported()) {
      return 0;
    }
    boolean enable = pub.isInVisibleState();
    addItem(out, enable, "xml", "ui.com.alt.export-xml", "admin/exportXml.jsp?id=" + pub.getId(), null, "ctx-edit-pub-export-xml");
    return enable ? 1 : 2;
  }
  
  /**
   * Hidden unless writes are allowed and the member may create a work copy; when shown, the item
   * is always enabled.
   */
  protected int addWorkCopyMenu(StringBuffer out, Publication pub) {
    if (!isDataWriteEnabled || !pub.canCreateWorkCopy(loggedMember)) return 0;
    
    String icon = "duplicate-work";
    String labelKey  = "ui.com.alt.duplicatework";
    String url       = "work/duplicate.jsp?action=work&amp;id=" + pub.getId();
    String msgConfirm = glp("msg.js.confirm-workcopy", pub.getTitle(userLang));
    
    // In the "InternalUI" zone or the front office the copy opens in a 900x600 popup whose URL
    // gets a CSRF token client-side; the front office also asks to redirect to the copy's preview
    // when the popup closes.
    if ("InternalUI".equals(zone) || isInFrontOffice) {
      String urlInPopup = url + "&amp;popupEdition=true";
      if (isInFrontOffice) {
        urlInPopup += "&amp;redirectOnClosePopup=true&amp;redirectToCopyPreview=true";
      }
      addItemWithJSConfirm(out, true, icon, labelKey, "function() {Popup.popupWindow(JCMS.Security.getUrlWithCSRFToken('" + contextPath + "/" + urlInPopup + "'), 'WorkCopy', 900, 600);}", msgConfirm);
    } 
    else {
      addItemWithConfirm(out, true, icon, labelKey, url, msgConfirm);
    }
    
    return 1;
  }
  
  /**
   * Only work copies get the comparison item, and it is always enabled.
   */
  protected int addWorkCopyDiffMenu(StringBuffer out, Publication pub) {
    if (!pub.isWorkCopy()) return 0;
    
    String icon = "diff";
    String labelKey  = "ui.com.alt.diffworkcopy";
    String url       = "work/diffWorkCopy.jsp?workCopy=" + pub.getId();
    addItem(out, true, icon, labelKey, url);
    return 1;
  }
  
  /**
   * Needs a work copy and a workflow whose initial state is invisible; enabled when writes are
   * allowed and the member may merge.
   */
  protected int addWorkMergeMenu(StringBuffer out, Publication pub) {
    if (!pub.isWorkCopy() || !isWorkMerge) return 0;
    
    boolean enable = isDataWriteEnabled && pub.canMergeWorkCopy(loggedMember); 
    String icon = "duplicate-merge";
    String labelKey  = "ui.com.alt.duplicatemerge";
    String url       = "edit.jsp?opMerge=true&amp;id=" + pub.getId();
    String msgConfirm = glp("msg.js.confirm-mergecopy", pub.getTitle(userLang));
    
    // When the menu is shown from the work copy diff page, the request's own "redirect" parameter,
    // if present, becomes the destination after merging; otherwise the default confirm item is
    // used.
    if (redirect.indexOf("work/diffWorkCopy.jsp") < 0) {
      addItemWithConfirm(out, enable, icon, labelKey, url, msgConfirm);
    }
    else {
      String[] redirectData = parameterMap.get("redirect");
      if (Util.notEmpty(redirectData) && Util.notEmpty(redirectData[0])) {
        addItemWithConfirm(out, enable, icon, labelKey, url, msgConfirm, redirectData[0]);
      }
      else {
        addItemWithConfirm(out, enable, icon, labelKey, url, msgConfirm);
      }
    }
    
    return enable ? 1 : 2;
  }
  
  /**
   * Hidden for non-files and remote files; the merge is gated like deletion, needing writes
   * allowed and a successful `checkDelete`.
   */
  protected int addMergeDocMenu(StringBuffer out, Publication pub) {
    if (!isFileDocument) return 0;
    if (((FileDocument) pub).isRemote()) return 0;
    
    boolean enable = isDataWriteEnabled && pub.checkDelete(loggedMember).isOK();
    String icon = "merge";
    String labelKey  = "ui.work.doc.lbl.merge";
    String url       = "work/mergeDocument.jsp?srcDoc=" + pub.getId();
    
    openItem(out, enable);
    if (enable) {
      out.append("<a class='modal' href='" + url + "'>");
    }
    else {
      // A disabled item gets an anchor without an href, so it renders but cannot be followed.
      out.append("<a>");
    }
    closeItem(out, icon, labelKey);
    
    return enable ? 1 : 2;
  }
  
  /**
   * Hidden unless `CheckRightsHandler` lets this member check rights on the publication; enabled
   * when the member can read it.
   */
  protected int addCheckRightsMenu(StringBuffer out, Publication pub) {
    if (!CheckRightsHandler.canCheckRight(loggedMember, pub)) return 0;
    
    boolean enable = pub.canBeReadBy(loggedMember);
    String icon = "report-key";
    String labelKey  = "right-info.checker.ctx-menu";
    String url       = "admin/checkRights.jsp?data=" + pub.getId();
    
    openItem(out, enable, "ctx-edit-pub-check-rights");
    if (enable) {
      out.append("<a class='modal' href='" + url + "'>");
    }
    else {
      out.append("<a>");
    }
    closeItem(out, icon, labelKey);
    
    return enable ? 1 : 2;
  }

  /**
   * Always shown; enabled with writes allowed and `canCreateCopy`, opening the duplicate dialog in
   * a modal.
   */
  protected int addDuplicateMenu(StringBuffer out, Publication pub) {
    boolean enable = isDataWriteEnabled && pub.canCreateCopy(loggedMember);
    addItem(out, enable, "duplicate", "ui.com.alt.duplicate", "work/duplicateModal.jsp?id=" + pub.getId(), "modal");
    return enable ? 1 : 2;
  }

  protected int addDeepDuplicateMenu(StringBuffer out, Publication pub) {
    
    // Deep copy applies only to non-file tree nodes that are `PortalElement`s; reference elements
    // are excluded just below.
    if (isFileDocument || !isTreeNode || !(pub instanceof PortalElement)) { 
      return 0;
    }
    
    PortalElement pe = (PortalElement) pub;
    if (pub instanceof PortalElement && pe.isReference()) {
      return 0;
    }
    
    String prefixCopy = glp("ui.work.misc.copy-of") + " ";
    boolean enable = isDataWriteEnabled && pub.canCreateCopy(loggedMember);
    
    // The prompt is prefilled with the localized "copy of" prefix followed by a space, sent as the
    // "prefixCopy" parameter; the URL also carries the workspace id.
    addItemWithPrompt(out, enable, "deep-duplicate", "ui.com.alt.deepduplicate", "edit.jsp?opDeepCopy=true&amp;ws=" + pub.getWorkspace().getId() + "&amp;id=" + pub.getId(), glp("msg.js.confirm-deepcopy", pub.getTitle(userLang)), "prefixCopy", prefixCopy);
    return enable ? 1 : 2;
  }

  /**
   * Always shown; enabled with writes allowed and `canWorkOn`, and the publication's id is passed
   * as the attachment to link.
   */
  protected int addAttachPubMenu(StringBuffer out, Data data) {
    String icon = "link";
    String labelKey  = "ui.work.attach-pub.link";
    String url = "work/attachPublication.jsp?attachment=" + data.getId();
    boolean enable = isDataWriteEnabled && canWorkOn;
    openItem(out, enable, "ctx-edit-pub-attach-pub");
    if (enable) {
      out.append("<a class='modal' href='" + url + "'>");
    }
    else {
      out.append("<a>");
    }
    closeItem(out, icon, labelKey);
    
    return enable ? 1 : 2;
  }
  
  /**
   * Thumbnails are generated at 180x210, from the file itself for file documents and otherwise
   * from the data image path resolved against the channel's real path.
   */
  protected int addThumbnail(StringBuffer out, Publication pub) {
    File f = null;
    if (pub instanceof FileDocument) {
      f = ThumbnailTag.createThumbnail((FileDocument) pub, null, null, null, 180, 210);
    }
    else {
      String dataImagePath = pub.getDataImage(userLang);
      if (Util.isEmpty(dataImagePath)) return 0;
      f = ThumbnailTag.createThumbnail(null, new File(channel.getRealPath(dataImagePath)), null, null, 180, 210);
    }
    // Hidden when there is no image or generation produced no existing file.
    if (f == null || !f.exists()) return 0;
    String fpath = channel.getRelativePath(f); 
    
    // Add force refresh of icon
    long ts = f.lastModified();
    out.append("<li style='overflow: visible; height:auto;'>").append("<img src='" + fpath + "?ts=" + ts + "' class='thumbnail'/>").append("</li>");
    
    return 1;
  }
  
  /**
   * Always shown and enabled; the metadata page opens in a modal.
   */
  protected int addMetadataMenu(StringBuffer out, Publication pub) {
    addItem(out, true, "info", "ui.com.lbl.infos", "work/pubMetadata.jsp?id=" + pub.getId(), "modal");
    return 1;
  }
  
  /**
   * Writes nothing and returns 0 for non-imported publications; a conflict icon takes precedence
   * over the updated icon, which takes precedence over the plain import icon.
   */
  protected int addImportMenu(StringBuffer out, Publication pub) {
    if (!pub.isImported()) return 0;
    
    String icon = IMPORT_ICON;
    
    if (pub.hasImportConflict()) {
      icon = IMPORT_CONFLICT_ICON;
    }
    else if (pub.isImportUpdated()) {
      icon = IMPORT_UPDATED_ICON;
    }
    
    // Layout: reimport and convert actions, separator, the three conflict actions, separator,
    // display link and info block; a separator after the section keeps the edit item apart.
    startSubSection(out, "ui.com.lbl.import", icon);    
    addImportNow(out, pub);
    addImportConvertToLocal(out, pub);
    
    addItemSeparator(out);
    
    addImportConflict(out, pub);
    addImportMarkAsMerged(out, pub);
    addImportOverrideAndUpdate(out, pub); 
    
    addItemSeparator(out);
    
    addImportDisplay(out, pub);
    addImportInfo(out, pub);
    endSubSection(out);
    
    addItemSeparator(out);
    
    return 1;
  }
  /**
   * Disabled when the publication has no import URL, in which case an empty link is written; the
   * source URL and redirect are URL-encoded into the import manager request.
   */
  private void addImportNow(StringBuffer out, Publication pub) {
    String url = pub.getImportUrl();
    addItemWithConfirm(out, url != null && canWorkOn, "s.gif", "ui.adm.import-mgr.btn.reimport", 
        url == null ? "" : "admin/importManager.jsp?opImportUrl=true&amp;url=" + ServletUtil.encodeURL(url) + "&amp;optionFiles=true&amp;optionCategories=true&amp;redirect=" + ServletUtil.encodeURL(redirect), glp("msg.js.confirm"));
  }
  
  /**
   * Also gated on a non-null import URL, though the request itself identifies the publication by
   * id.
   */
  private void addImportConvertToLocal(StringBuffer out, Publication pub) {
    String url = pub.getImportUrl();
    addItemWithConfirm(out, url != null && canWorkOn, "s.gif", "ui.adm.import-mgr.btn.convert-to-local", 
        url == null ? "" : "admin/importManager.jsp?opConvertToLocal=true&amp;id=" + pub.getId() + "&amp;redirect=" + ServletUtil.encodeURL(redirect), glp("msg.js.confirm"));
  }

  /**
   * The three conflict entries are enabled only while an import conflict exists and the member can
   * work on the publication.
   */
  private void addImportConflict(StringBuffer out, Publication pub) {
    String url = "work/importConflict.jsp?id=" + pub.getId();
    addItem(out, pub.hasImportConflict() && canWorkOn, "s.gif", "ui.work.import-conflict.show", url);
  }

  private void addImportMarkAsMerged(StringBuffer out, Publication pub) {
    String url = "work/importConflict.jsp?opMarkAsMerged=true&amp;id=" + pub.getId() + "&amp;redirect=" + ServletUtil.encodeURL(redirect);
    addItemWithConfirm(out, pub.hasImportConflict() && canWorkOn, "s.gif", "ui.work.import-conflict.merged", url, glp("ui.work.import-conflict.msg.merged"));
  }

  private void addImportOverrideAndUpdate(StringBuffer out, Publication pub) {
    String url = "work/importConflict.jsp?opOverrideAndUpdate=true&amp;id=" + pub.getId() + "&amp;redirect=" + ServletUtil.encodeURL(redirect);

    addItemWithConfirm(out, pub.hasImportConflict() && canWorkOn, "s.gif", "ui.work.import-conflict.update", url, glp("ui.work.import-conflict.msg.update"));
  }
  
  /**
   * Enabled only when an import display URL is set and the member can work on the publication.
   */
  private void addImportDisplay(StringBuffer out, Publication pub) {
    String url = pub.getImportDisplayUrl();    
    addItem(out, Util.notEmpty(url) && canWorkOn, "s.gif", "ui.adm.import-mgr.btn.display", url);
  }
  
  /**
   * Status key precedence matches the icon: conflict ("c"), then updated ("u"), else imported
   * ("i"); an empty source falls back to the localized "unknown" label.
   */
  private void addImportInfo(StringBuffer out, Publication pub) {
    startInfoSection(out, "ui.com.lbl.import.info", "info");

    SimpleDateFormat sdf = channel.getDateTimeFormat(userLang);
    String source = pub.getImportSource();
    if (Util.isEmpty(source)) {
      source = glp("ui.com.lbl.unknown");
    }
    
    String statusKey = "ui.com.lbl.import.status.i";
    if (pub.hasImportConflict()) {
      statusKey = "ui.com.lbl.import.status.c";
    }
    else if (pub.isImportUpdated()) {
      statusKey = "ui.com.lbl.import.status.u";
    }
    Date date = pub.getImportDate();
    addInfo(out, "ui.com.lbl.import.status", glp(statusKey));
    addItemSeparator(out);
    addInfo(out, "ui.com.lbl.import.source", source);
    // The import date line is omitted when no date is stored; other fields are written whatever
    // they hold.
    if (date != null) {
      addInfo(out, "ui.com.lbl.import.date", sdf.format(date));
    }
    addInfo(out, "ui.com.lbl.import.batch", pub.getImportBatch());

    addItemSeparator(out);
    addInfo(out, "ui.com.lbl.import.version", pub.getImportVersion());
    addInfo(out, "ui.com.lbl.import.author", pub.getImportAuthor());
    addInfo(out, "ui.com.lbl.import.id", pub.getImportId());

    endInfoSection(out);
  }
  
  //
  // INFO
  //

  protected int addWFHistoryMenu(StringBuffer out, Publication pub) {
    // Hidden when there are no workflow notes; otherwise lists at most `MAX_SUBMENU` notes in list
    // order.
    List wfn = pub.getWFNoteList();
    if(Util.isEmpty(wfn)) {
      return 0;
    }
    else {
      int nb = Math.min(wfn.size(), MAX_SUBMENU);
      startInfoSection(out, "ui.work.form.tab.wf-hist", WF_ICON);
      int i = 0;
      Iterator it = wfn.iterator();
      // The post-increment stops after `nb` notes. Example: 7 notes give nb = 5, so five entries
      // are written, then the "..." line below because 5 < 7.
      while (it.hasNext() && i++ < nb) {
        WFNote wfNote = (WFNote) it.next();
        // Each entry shows date, author name truncated to 40 characters, and the previous and new
        // state labels; a missing author gives an empty name.
        out.append("<li class='block'><a href='#'>")
           .append(channel.getDateTimeFormat(userLang).format(wfNote.getCdate()))
           .append(" - ")
           .append(wfNote.getAuthor() == null ? "" : Util.truncate(wfNote.getAuthor().getFullName(), 40, "..."))
           .append("<br/>")
           .append(glp("ui.work.dpl.foot.wfn.title", wfNote.getPrevStateLabel(userLang), wfNote.getNewStateLabel(userLang)));

        if (Util.notEmpty(wfNote.getNote())) {
          // The note is truncated to 200 characters before wiki rendering, so markup cut at the
          // limit is rendered as truncated.
          out.append("<br/>").append(WikiRenderer.wiki2html(Util.truncate(wfNote.getNote(), 200, "..."), userLocale, null));
        }
        out.append("</a></li>");
        // A separator follows every entry, the last one included.
        addItemSeparator(out);
      }
      if(nb < wfn.size()) {
        out.append("<li><span>...</span></li>");
      }
      endInfoSection(out);
    }
    return 1;
  }
  
  /**
   * Hidden when the abstract is empty or the publication is database-backed data; otherwise shows
   * the abstract truncated to 400 characters.
   */
  protected int addPublicationAbstractMenu(StringBuffer out, Publication pub) {
    String abstractText = pub.getAbstract(userLang);
    if (Util.isEmpty(abstractText) || isDBData) {
      return 0;
    }
    
    startInfoSection(out, "ui.com.lbl.abstract", ABSTRACT_ICON);
    out.append("<li class='block'><div>");
    out.append(Util.truncate(abstractText, 400, "..."));
    out.append("</div></li>");
    endInfoSection(out);
    
    return 1;
  }
  
  protected int addCategoriesMenu(StringBuffer out, Publication pub) {
    Set cats = pub.getCategorySet();
    if(Util.isEmpty(cats)) {
      return 0;
    }

    startInfoSection(out, "ui.com.lbl.categories", "categories");
    // Category entries become links only after `setCategoryParam` has stored a parameter name.
    boolean hasCatsParam = Util.notEmpty(this.cidsParam);
    String href = "";
    if (cidsURL != null) {
      String ctxmURL = cidsURL;
      // Picks the join character from the stored URL. Example: cidsURL "/p?x=1" and cidsParam
      // "cids" give href "/p?x=1&amp;cids=" followed by the category id.
      if (cidsURL.indexOf("?") > 0) {
        href = ctxmURL + "&amp;";
      }
      else {
        href = ctxmURL + "?";
      }
    }
    int nb = MAX_SUBMENU;
    Iterator it = cats.iterator();
    while (it.hasNext() && nb > 0) {
      Category cat = (Category) it.next();

      // Unreadable categories are skipped without using up the `MAX_SUBMENU` budget, so up to five
      // readable ones are listed.
      if (!cat.canBeReadBy(loggedMember)) {
        continue;
      }
      
      out.append("<li>");
      if (hasCatsParam) {
        out.append("<a href='").append(href + this.cidsParam + "=" + cat.getId()).append("'>")
           .append(IconManager.getInstance().getHtmlIcon("closed-folder", null))
           .append("&nbsp;")
           .append(cat.getName(userLang)).append("</a>");
      }
      else {
        out.append("<a href='#'>")
           .append(IconManager.getInstance().getHtmlIcon("closed-folder", null))
           .append("&nbsp;")
           .append(cat.getName(userLang)).append("</a>");
      }
      out.append("</li>");
      nb--;
    }
    // The "..." line appears once five entries have been written.
    if(nb == 0) {
      out.append("<li><span>...</span></li>");
    }
    endInfoSection(out);
    return 1;
  }

  /**
   * Hidden when all four sets are empty; otherwise lists read rights, then update rights, each
   * split into members and groups.
   */
  protected int addRightsMenu(StringBuffer out, Publication pub) {
    Set memberSet = pub.getAuthorizedMemberSet();
    Set groupSet  = pub.getAuthorizedGroupSet();
    Set restMemberSet = pub.getUpdateMemberSet();
    Set restGroupSet  = pub.getUpdateGroupSet();
    if(Util.isEmpty(memberSet) && Util.isEmpty(groupSet) && Util.isEmpty(restMemberSet) && Util.isEmpty(restGroupSet)) {
      return 0;
    }

    boolean hasReadRights = false;

    startInfoSection(out, "ui.com.lbl.rights", "key");
    // Add read rights
    if (Util.notEmpty(memberSet) || Util.notEmpty(groupSet)) {
      hasReadRights = true;
      out.append("<li><a href='#'><strong>" + glp("ui.work.form.lbl.read-rights") + "</strong></a></li>");
      CtxMenuUtil.addItemSeparator(out);

      // Add member read rights
      if (Util.notEmpty(memberSet)) {
        out.append("<li><a href='#'><strong>" + glp("ui.com.lbl.members") + "</strong></a></li>");
        // Each list stops at `MAX_SUBMENU` names and adds "..." once that count is reached; the
        // same pattern repeats for every list below.
        int nb = MAX_SUBMENU;
        Iterator it = memberSet.iterator();
        while (it.hasNext() && nb > 0) {
          Member memb = (Member) it.next();
          out.append("<li><a href='#'>").append(memb.getFullName()).append("</a></li>");
          nb--;
        }
        if(nb == 0) {
          out.append("<li><a href='#'>...</a></li>");
        }
      }

      // Add group read rights
      if (Util.notEmpty(groupSet)) {
        out.append("<li><a href='#'><strong>" + glp("ui.com.lbl.groups") + "</strong></a></li>");
        int nb = MAX_SUBMENU;
        Iterator it = groupSet.iterator();
        while (it.hasNext() && nb > 0) {
          Group group = (Group) it.next();
          out.append("<li><a href='#'>").append(group.getName(userLang)).append("</a></li>");
          nb--;
        }
        if(nb == 0) {
          out.append("<li><a href='#'>...</a></li>");
        }
      }
    }

    // Add update rights
    if (Util.notEmpty(restMemberSet) || Util.notEmpty(restGroupSet)) {
      // The separator between the read and update blocks is written only when the read block was
      // written.
      if (hasReadRights) {
        CtxMenuUtil.addItemSeparator(out);
      }
      // The heading reflects whether update rights are restricted or extended, as reported by
      // `getRestrictUpdateRights`.
      String labelKey = pub.getRestrictUpdateRights() ? "ui.work.form.lbl.update-rights.rectricted" : "ui.work.form.lbl.update-rights.extended"; 
      out.append("<li><a href='#'><strong>" + glp(labelKey) + "</strong></a></li>");
      CtxMenuUtil.addItemSeparator(out);
      
      // Add member update rights
      if (Util.notEmpty(restMemberSet)) {
        out.append("<li><a href='#'><strong>" + glp("ui.com.lbl.members") + "</strong></a></li>");
        int nb = MAX_SUBMENU;
        Iterator it = restMemberSet.iterator();
        while (it.hasNext() && nb > 0) {
          Member memb = (Member) it.next();
          out.append("<li><a href='#'>").append(memb.getFullName()).append("</a></li>");
          nb--;
        }
        if(nb == 0) {
          out.append("<li><a href='#'>...</a></li>");
        }
      }
      
      // Add group update rights
      if (Util.notEmpty(restGroupSet)) {
        out.append("<li><a href='#'><strong>" + glp("ui.com.lbl.groups") + "</strong></a></li>");
        int nb = MAX_SUBMENU;
        Iterator it = restGroupSet.iterator();
        while (it.hasNext() && nb > 0) {
          Group group = (Group) it.next();
          out.append("<li><a href='#'>").append(group.getName(userLang)).append("</a></li>");
          nb--;
        }
        if(nb == 0) {
          out.append("<li><a href='#'>...</a></li>");
        }
      }
    }

    endInfoSection(out);
    return 1;
  }

  protected int addFileProcessorAction(StringBuffer out, Publication pub) {
    // Hidden unless the publication is a file document, the member passes `checkAccess` for
    // "admin/operation/file-processor", and the file processor is enabled.
    if (!(pub instanceof FileDocument) || !checkAccess("admin/operation/file-processor") || !FileProcessorManager.isEnabled()) {
      return 0;
    }
    
    Repository repository = RepositoryManager.getInstance().getRepository("JCMSUpload");
    if (repository == null) {
      return 0;
    }

    FileDocument file = (FileDocument) pub;
    if (Util.isEmpty(file.getFilename())) {
      return 0;
    }
    // Strips the first seven characters, the length of "upload/". Example: "upload/docs/a.pdf"
    // gives "docs/a.pdf", the key used for processing info, logs and resubmission.
    String fileShortName = file.getFilename().substring("upload/".length());
    
    startInfoSection(out, "fileprocessor.ctxmenu.section", "fp-icon");
    SortedSet fileProcessorSet = repository.getFileProcessorSet(IOUtil.getExtension(file.getFile()));
    SortedSet fileParserSet    = repository.getFileParserSet(IOUtil.getExtension(file.getFile()));
    // With neither processors nor parsers registered for the file's extension, the section only
    // shows a message and the resubmit item is not written.
    if (Util.isEmpty(fileProcessorSet) && Util.isEmpty(fileParserSet)) {
      addInfoText(out, glp("fileprocessor.ctxmenu.nocomponent"));
      endInfoSection(out);
      return 1;
    }
    
    // Processing info is optional; when present its update date and any non-null indexing and
    // processing statuses are listed, followed by a separator.
    FileProcessingInfo processinfo = repository.getFileProcessingInfo(fileShortName);
    if (processinfo != null) {      
      addInfo(out, "fileprocessor.adm.filestatus.processfileudate", DateUtil.formatRfc822Date(processinfo.getUdate()));
      ProcessingStatus indexstatus = processinfo.getIndexingStatusEnum();
      if (indexstatus != null) {
        addInfo(out, "fileprocessor.adm.filestatus.label.indexingstatus", indexstatus.getText(userLang));
      }
      
      ProcessingStatus processstatus = processinfo.getProcessingStatusEnum();
      if (processstatus != null) {
        addInfo(out, "fileprocessor.adm.filestatus.label.processingstatus", processstatus.getText(userLang));
      }
      addItemSeparator(out);
    }

    List fileProcessingLogList = repository.getFileProcessingLogs(fileShortName);
    if (Util.notEmpty(fileProcessingLogList)) {
      Iterator it = fileProcessingLogList.iterator();
      while (it.hasNext()) {
        FileProcessingLog log = (FileProcessingLog) it.next();
        
        Class componentClass = null;
        try {
          // A component name that cannot be resolved to a class, or whose lookup throws, leaves
          // `componentClass` null and the log is skipped.
          componentClass = channel.getClass(log.getComponent());
        } catch (Exception e) { 
          // ignore raised Exception
        }
        if (componentClass == null) {
          continue;
        }
        
        // Logs for components not registered in this repository are skipped as well.
        FileActionComponent processor = repository.getActionComponent(componentClass);
        if (processor == null) {
          continue;
        }
        
        ProcessingStatus status = log.getStatusEnum();
        String statusIconName = FileProcessorUIUtil.getStatusIconName(status);
        startInfoSection(out, processor.getName(), statusIconName != null ? statusIconName : "s.gif");
        addInfoText(out, status.getText(userLang));

        // Falls back to the creation date when the log has no update date.
        Date logDate = log.getUdate() != null ? log.getUdate() : log.getCdate();
        addInfoText(out, DateUtil.formatRfc822Date(logDate));
        addInfo(out, "fileprocessor.adm.filestatus.label.duration", DateUtil.formatDuration(log.getDuration()));
        endInfoSection(out);
      }
      addItemSeparator(out);
    } 
    else {    
      addInfoText(out, glp("fileprocessor.ctxmenu.noprocessing"));
    }
    String url = "admin/fileprocessor/adminFileProcessor.jsp?opSubmitAgain=true&amp;fileShortName=" + fileShortName;
    // The resubmit link gets a CSRF token from `HttpUtil` and is always enabled.
    addItem(out, true, "fp-icon", "fileprocessor.ctxmenu.submit", HttpUtil.getUrlWithCSRFToken(url, channel.getCurrentServletRequest(), true), false);
    endInfoSection(out);
    
    return 1;
  }
  
  /**
   * Hidden unless the document is a file that `AssociatedPDFUploadHandler` authorizes for PDF
   * upload.
   */
  protected int addUploadAssociatedPDF(StringBuffer out, Publication pub) {
    if (!(pub instanceof FileDocument)) {
      return 0;
    }
    
    FileDocument file = (FileDocument) pub;
    if (!AssociatedPDFUploadHandler.isPDFUploadAuthorized(file)) {
      return 0;
    }
    
    // Calls `canWorkOn` on the member directly instead of the cached flag, so a closed workspace
    // does not disable this item.
    boolean enable = isDataWriteEnabled && isLogged && loggedMember.canWorkOn(file);
    String icon      = "pdf";
    String labelKey  = "filedocument.pdfupload.ctx-menu.upload-label";
    String label     = labelKey;
    String url       = "work/pdfUploadModal.jsp?id=" + pub.getId();
    
    openItem(out, enable);
    if (enable) {
      out.append("<a class='modal' href='" + url + "'>");
    }
    else {
      out.append("<a>");
    }
    closeItem(out, icon, label);
    
    return enable ? 1 : 2;
  }
  
  /**
   * Must be called before `getCtxMenu` for categories to render as links; the stored URL is built
   * from the given context's request with `cidsParam` passed to `ServletUtil` with a null value.
   */
  public void setCategoryParam(JcmsJspContext ctx, String cidsParam) {
    this.cidsParam = cidsParam;
    cidsURL = ServletUtil.getUrlWithUpdatedParam(ctx.getRequest(), cidsParam, null);
  }

}
