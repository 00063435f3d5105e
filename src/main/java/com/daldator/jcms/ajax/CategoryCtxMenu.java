/*
 * Builds the HTML for a category's context menu. getCtxMenu looks up the category by id and lets
 * CtxMenuPolicyManager rewrite the requested flag characters. It then hands each character to an
 * add method, which writes markup into its own buffer and returns MENU_SKIPPED, MENU_ENABLED or
 * MENU_DISABLED. Skipped items are dropped, and a separator flag only marks a separator as
 * pending. Editing actions share checkEditRight, and category text is passed through encodeHtml or
 * encodeJsString before it is embedded in markup or script.
 */
package com.daldator.jcms.ajax;

import com.daldator.jcms.Category;
import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.mashup.ExportManager;
import com.daldator.jcms.mashup.ImportManager;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.jcms.taglib.FileWebdavTag;
import com.daldator.jcms.ui.IconManager;
import com.daldator.util.DateUtil;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Build the Ctx Menu for Category management.
 */
public class CategoryCtxMenu extends AbstractCtxMenu implements JcmsConstants, CategoryCtxMenuJSONInterface {
  
  private static final long serialVersionUID = 1L;
  
  public static final String REVISION = "$Revision: 134347 $";
  
  private static final transient Logger logger = Logger.getLogger(CategoryCtxMenu.class);
  
  // ICONS
  private static final String PORTAL_ICON = "portal";
  private static final String PORTALS_ICON = "multiportal";
  private static final String DESCRIPTION_ICON = "abstract";
  private static final String REFRESH_ICON = "refresh";
  private static final String ADD_SUB_CAT_ICON = "add-sub-cat";
  private static final String ADD_SIBLING_CAT_ICON = "sibling";
  private static final String RENAME_ICON = "textfield-rename";
  private static final String DELETE_ICON = "trash-empty";

  // FLAGS
  public static final char FLAG_ADD_SUB_CAT = 'A';
  /**
   * Each flag is one character of the ctxMenus string read by getCtxMenu; these add to FLAG_EDIT,
   * FLAG_DELETE, FLAG_INSPECT, FLAG_CADDY, FLAG_EXPORT and FLAG_SEPARATOR from CtxMenuConstants,
   * and a character matched by no case is handed to CtxMenuPolicyManager.
   */
  public static final char FLAG_ADD_SIBLING_CAT = 'S';
  public static final char FLAG_RENAME = 'U';
  public static final char FLAG_MERGE = 'G';
  public static final char FLAG_REFRESH = 'F';
  public static final char FLAG_VIEW_PORTAL = 'V';
  public static final char FLAG_WEBDAV = 'W';
  public static final char FLAG_PORTAL = 'P';
  public static final char FLAG_METADATA = 'M';
  public static final char FLAG_RIGHTS = 'R';
  public static final char FLAG_DESCRIPTION = 'X';
  public static final char FLAG_IMAGE = 'I';
  
  /**
   * Stays true unless the request's JSP path ends with editCat.jsp, and is passed to addEditMenu
   * as popupMode.
   */
  protected boolean popup = true;

  public CategoryCtxMenu(JcmsJspContext jContext) {
    super(jContext);

    // Used to know if the ctx menu for Category is built in edit category dialog box (no popup)
    // check on jsp is used here but it may change ...
    popup = !ServletUtil.getJsp(jContext.getRequest()).endsWith("editCat.jsp");
  }
  
  /**
   * Returns null when id names no category. Example: for "E-D" with both items kept, the result is
   * edit markup, one separator, then delete markup; if delete is skipped the pending separator is
   * never written, so a menu never ends on a separator and "--" yields at most one.
   */
  public String getCtxMenu(String id, String ctxMenus, String ctxMenuDescriptor) {
    Category cat = channel.getCategory(id);
    if (cat == null) {
      return null;
    }
    StringBuffer buff = new StringBuffer(4096);
    char[] items = ctxMenus.toCharArray();
    // The policy manager's returned array replaces the requested flags, so the loop runs over its
    // result rather than over ctxMenus as given.
    items = CtxMenuPolicyManager.getInstance().checkCtxMenuItems(this, cat, items);
    
    boolean currentSection = false;
    boolean sectionOk = false;
    for (int i = 0; i < items.length; i++) {
      char item = items[i];
      
      // A fresh buffer per item lets the markup reach buff only when the status is not
      // MENU_SKIPPED.
      StringBuffer itemBuff = new StringBuffer();
      // Starts as MENU_ENABLED so the separator case, which sets no status, still passes the skip
      // test below.
      int ctxItemStatus = MENU_ENABLED;

      switch(item) {
        
        // Usual menu
        case FLAG_DELETE:
          ctxItemStatus = addDeleteMenu(itemBuff, cat, ctxMenuDescriptor);
          break;
          
        case FLAG_RIGHTS:
          ctxItemStatus = addRightsMenu(itemBuff, cat);
          break;
        
        case FLAG_RENAME:
          ctxItemStatus = addRenameMenu(itemBuff, cat, ctxMenuDescriptor);
          break;
          
        case FLAG_EDIT:
          ctxItemStatus = 
              addEditMenu(
                  itemBuff, 
                  cat, 
                  loggedMember != null && loggedMember.canManageCategory(cat), 
                  popup
              );
          break;
          
        case FLAG_INSPECT:
          ctxItemStatus = addInspectMenu(itemBuff, cat);
          break;
          
        // Sub menu
        case FLAG_CADDY:
          ctxItemStatus = addCaddyMenu(itemBuff, cat);
          break;
        
        case FLAG_METADATA:
          ctxItemStatus = addMetadataMenu(itemBuff, cat);
          break;
          
        case FLAG_IMAGE:
          ctxItemStatus = addImage(itemBuff, cat);
          break;
          
        case FLAG_ADD_SIBLING_CAT:
          ctxItemStatus = addAddSiblingCatMenu(itemBuff, cat, ctxMenuDescriptor);
          break;
          
        case FLAG_ADD_SUB_CAT:
          ctxItemStatus = addAddSubCatMenu(itemBuff, cat, ctxMenuDescriptor);
          break;

        case FLAG_MERGE:
          ctxItemStatus = addMergeMenu(itemBuff, cat, ctxMenuDescriptor);
          break;

        case FLAG_DESCRIPTION:
          ctxItemStatus = addDescriptionMenu(itemBuff, cat);              
          break;

        case FLAG_EXPORT:
          ctxItemStatus = addExport(itemBuff, cat);              
          break;

        case FLAG_REFRESH:
          ctxItemStatus = addRefreshMenu(itemBuff, ctxMenuDescriptor);              
          break;
          
        case FLAG_PORTAL:
          ctxItemStatus = addPortalMenu(itemBuff, cat);              
          break;

        case FLAG_VIEW_PORTAL:
          ctxItemStatus = addViewPortalMenu(itemBuff, cat);              
          break;
          
        case FLAG_WEBDAV:
          ctxItemStatus = addWebDAVMenu(itemBuff, cat);              
          break;

        case FLAG_SEPARATOR:
          currentSection = true;
          break;
                
        default:
          // Characters not handled here are delegated, and the policy manager's returned status is
          // used like any other.
          ctxItemStatus = CtxMenuPolicyManager.getInstance().handleCtxMenuItems(itemBuff, this, cat, item);
          break;
      }
      
      if (ctxItemStatus != MENU_SKIPPED) {
        sectionOk = sectionOk || ctxItemStatus == MENU_ENABLED;
        // The pending separator is written just before the first kept item after it, never right
        // after the separator flag itself.
        if (currentSection && FLAG_SEPARATOR != item) {
          currentSection = false;
          addItemSeparator(buff);
        }
        buff.append(itemBuff);
      }

    }
    
    // After every item is placed, the policy manager receives the whole buffer for a final pass.
    CtxMenuPolicyManager.getInstance().handleCtxMenuItems(buff, this, cat);
    if (logger.isDebugEnabled()) {
      logger.debug(buff.toString());
    }
    return buff.toString();
  }
  
  /**
   * False for no logged member, for a member who cannot manage the category, and for the channel's
   * root category; the edit, rename, add, delete and merge items use it to drop themselves
   * entirely.
   */
  private boolean checkEditRight(Category cat) {
    if (loggedMember == null) {
      return false;
    }
    if (!loggedMember.canManageCategory(cat)) {
      return false;
    }
    if (cat == channel.getRootCategory()) {
      return false;
    }
    return true;
  }
  
  protected int addEditMenu(StringBuffer buff, Category cat, boolean manageRights, boolean popupMode) {
    if (!checkEditRight(cat)) {
      return MENU_SKIPPED;
    }

    return super.addEditMenu(buff, cat, manageRights, popupMode);
  }

  /**
   * Skipped without edit rights, otherwise shown with a prompt pre-filled with the category name
   * in the user's language.
   */
  protected int addRenameMenu(StringBuffer buff, Category cat, String ctxMenuDescriptor) {
    if (!checkEditRight(cat)) {
      return MENU_SKIPPED;
    }

    // The item is shown but disabled when the category's id equals ctxMenuDescriptor, e.g.
    // descriptor "c_1" and category "c_1" give MENU_DISABLED.
    boolean enable = !cat.getId().equals(ctxMenuDescriptor);
    
    addItemWithPrompt(
        buff, 
        enable, 
        RENAME_ICON, 
        glp("ui.com.lbl.rename"), 
        "function(value){ Ajax.Tree.rename('" + encodeJsString(ctxMenuDescriptor) + "','" + cat.getId() + "',value); }", 
        glp("msg.cat-editor.edit-name"), 
        cat.getName(userLang)
    );
    
    return enable ? MENU_ENABLED : MENU_DISABLED;
  }

  protected int addAddSubCatMenu(StringBuffer buff, Category cat, String ctxMenuDescriptor) {
    if (!checkEditRight(cat)) {
      return MENU_SKIPPED;
    }
    // Unlike rename and add-sibling, this item has no descriptor check, so it is enabled whenever
    // edit rights pass; the prompt starts empty.
    addItemWithPrompt(
        buff, 
        true, 
        ADD_SUB_CAT_ICON, 
        glp("ui.work.cat.lbl.add-sub-cat"),
        "function(value){ Ajax.Tree.addSubCat('" +  encodeJsString(ctxMenuDescriptor) + "','" + cat.getId() + "',value); }",
        glp("msg.cat-editor.add-sub-cat"), 
        ""
    );
    return MENU_ENABLED;
  }
  
  protected int addAddSiblingCatMenu(StringBuffer buff, Category cat, String ctxMenuDescriptor) {
    if (!checkEditRight(cat)) {
      return MENU_SKIPPED;
    }
    
    // Disabled for the category whose id equals ctxMenuDescriptor, the same test rename uses.
    boolean enable = !cat.getId().equals(ctxMenuDescriptor);
    addItemWithPrompt(
        buff, 
        enable, 
        ADD_SIBLING_CAT_ICON, 
        glp("ui.work.cat.lbl.add-sibling-cat"), 
        "function(value){ Ajax.Tree.addSiblingCat('" +  encodeJsString(ctxMenuDescriptor) + "','" + cat.getId() + "',value); }", 
        glp("msg.cat-editor.add-sibling-cat"), 
        ""
    );
    return enable ? MENU_ENABLED : MENU_DISABLED;
  }
  
  protected int addDeleteMenu(StringBuffer buff, Category cat, String ctxMenuDescriptor) {
    if (!checkEditRight(cat)) {
      return MENU_SKIPPED;
    }

    // Enabled only when all three hold: the category is not the descriptor's, the channel allows
    // data writes, and checkDelete for the logged member reports OK.
    boolean enable = !cat.getId().equals(ctxMenuDescriptor) 
      && channel.isDataWriteEnabled()
      && cat.checkDelete(loggedMember).isOK();
    
    addItemWithJSConfirm(
        buff, 
        enable, 
        DELETE_ICON, 
        glp("ui.com.btn.delete"), 
        "function(){ Ajax.Tree.remove('" +  encodeJsString(ctxMenuDescriptor) + "','" + cat.getId() + "'); }", 
        cat.isLeaf(loggedMember) ? 
            glp("msg.js.confirm-delete", cat.getName(userLang)) :
            glp("msg.js.confirm-deep-delete", cat.getName(userLang), Util.join(cat.getChildrenSet(), ", ", 3, "..."))
    );   
    return enable ? MENU_ENABLED : MENU_DISABLED;
  }
  
  /**
   * Enabled items link with class 'modal' to work/mergeCategory.jsp carrying the category id as
   * srcCat; disabled ones get a bare anchor with no href.
   */
  protected int addMergeMenu(StringBuffer buff, Category cat, String ctxMenuDescriptor) {
    if (!checkEditRight(cat) || cat == channel.getRootCategory()) {
      return MENU_SKIPPED;
    }

    boolean enable = !cat.getId().equals(ctxMenuDescriptor) 
      && channel.isDataWriteEnabled()
        && loggedMember.canManageCategory(cat);
    
    String label = glp("ui.work.cat.lbl.merge");
    String tplPath = "work/mergeCategory.jsp?srcCat=" + cat.getId();
    String icon = "arrow-merge";
    
    openItem(buff, enable);
    if (enable) { // --- Active
      buff.append("<a class='modal' href='" + tplPath + "'>");
    } else { // --- Disabled
      buff.append("<a>");
    }
    closeItem(buff, icon, label);
 
    return enable ? MENU_ENABLED : MENU_DISABLED;
  }
  
  /**
   * Shown to any logged-in member without a category check; the onclick returns false so the
   * link's default navigation does not run.
   */
  protected int addRefreshMenu(StringBuffer buff, String ctxMenuDescriptor) {
    if (loggedMember == null) {
      return MENU_SKIPPED;
    }

    addItemWithOnclick(
        buff, 
        true, 
        REFRESH_ICON, 
        glp("ui.com.btn.refresh"), 
        null,
        "Ajax.Tree.refresh('" + encodeJsString(ctxMenuDescriptor) + "'); return false;"
    );
    return MENU_ENABLED;
  }

  private static String encodeJsString(String value) {
    if (value == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == ':') {
        sb.append(c);
      } else {
        // %04x on a char always gives four hex digits because a char is at most 0xFFFF; a
        // supplementary character is escaped as its two surrogate units, which JavaScript reads
        // back as the same character.
        sb.append(String.format("\\u%04x", (int) c));
      }
    }
    return sb.toString();
  }

  /**
   * Escapes the five chars that matter in element text and quoted attributes, so "R&D" becomes
   * "R&amp;D". Returns null for null.
   */
  private static String encodeHtml(String value) {
    if (value == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        // The single quote must be escaped because markup in this class uses single-quoted
        // attributes, such as the src in addImage.
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Skipped unless a logged member has WebDAV access and can manage the category, and also when
   * the folder icon feature is unavailable; otherwise the WebDAV tag writes its folder icon inside
   * an li.
   */
  protected int addWebDAVMenu(StringBuffer buff, Category cat) {
    if (loggedMember == null || !loggedMember.hasWebdavAccess() || !loggedMember.canManageCategory(cat)) {
      return MENU_SKIPPED;
    } else {
      if (!FileWebdavTag.Webdav.canUseWebdavFolderIcon()) {
        return MENU_SKIPPED;
      }
      FileWebdavTag.Webdav    webdavTag     = new FileWebdavTag.Webdav(glp("ui.com.btn.webdav-browse"), userLang, baseUrl, loggedMember);
      buff.append("<li class='icon' >");
      webdavTag.printWebdavFolderIcon(buff, cat, this.workspace);
      buff.append("</li>");
      return MENU_ENABLED;
    }
  }
  
  /**
   * Has no rights check and returns MENU_ENABLED in every case; the link target is the data's
   * display URL for the user's locale.
   */
  protected int addViewPortalMenu(StringBuffer buff, Data data) {
    addItem(
        buff, 
        true, 
        PORTAL_ICON, 
        "ui.work.cat.lbl.view-portal", 
        JcmsUtil.getDisplayUrl(data, this.userLocale), 
        false /* modal */
    );
    return MENU_ENABLED;
  }
  
  /**
   * Lists the portals that are also in the category's publication set, and is skipped when that
   * intersection is empty; each portal title is HTML-encoded.
   */
  protected int addPortalMenu(StringBuffer buff, Category cat) {
    Set<PortalInterface> portalSet = Util.interSet(channel.getAllDataSet(PortalInterface.class), cat.getPublicationSet());
    if (Util.isEmpty(portalSet)) {
      return MENU_SKIPPED;
    }
    startInfoSection(buff, "ui.com.lbl.portals", PORTALS_ICON);
    
    for (PortalInterface portal : portalSet) {
      addInfoText(buff, "<span>" + IconManager.getInstance().getHtmlIcon(PORTALS_ICON, null) + encodeHtml(portal.getTitle(userLang)) + "</span>");
    }
    
    endInfoSection(buff);
    return MENU_ENABLED;
  }

  /**
   * Add metadata menu
   * @param buff
   * @param cat
   * @return {@link CtxMenuConstants#MENU_ENABLED}
   */
  protected int addMetadataMenu(StringBuffer buff, Category cat) {

    // Dates are shown in the user's zone with the channel's formatter for the user's language.
    DateTimeFormatter dtf = channel.getDateTimeFormatter(userLang);
    
    startInfoSection(buff, "ui.com.lbl.metadata", INFO_ICON);
    // The friendly URL and synonym blocks each add their own trailing separator only when present;
    // their return values are ignored here.
    addFriendlyURLSubMenu(buff, cat);
    addSynonymsSubMenu(buff, cat);
    if (cat.getAuthor() != null) {
      addInfo(buff, "ui.com.lbl.author", cat.getAuthor().getFullName());
    }
    if (cat.getCdate() != null) {
      addInfo(buff, "ui.com.lbl.cdate", dtf.format(DateUtil.getZonedDateTime(cat.getCdate(), userZoneId)));
    }
    // The modification date appears only when the category reports it has been updated.
    if (cat.hasBeenUpdated() && cat.getMdate() != null) {
      addInfo(buff, "ui.com.lbl.mdate", dtf.format(DateUtil.getZonedDateTime(cat.getMdate(), userZoneId)));
    }      
    Date indDate = cat.getIndexingDate();
    if (indDate != null) {
      addInfo(buff, "ui.com.lbl.idxdate", dtf.format(DateUtil.getZonedDateTime(indDate, userZoneId)));
    }
    
    // The separator and the id line are written in every case, so the method returns MENU_ENABLED
    // even when every optional line is absent.
    addItemSeparator(buff);
    addInfo(buff, "ui.com.lbl.id", cat.getId());
    
    endInfoSection(buff);
    
    return MENU_ENABLED;
  }

  /**
   * Add friendly URL menu
   * @param buff
   * @param cat
   * @return {@link CtxMenuConstants#MENU_ENABLED} if the menu has been added, {@link CtxMenuConstants#MENU_SKIPPED} if
   * no friendlyURL available
   */
  protected int addFriendlyURLSubMenu(StringBuffer buff, Category cat) {

    // Returns MENU_SKIPPED and writes nothing when the category has no friendly URLs.
    Set<String> friendlyURLSet = cat.getFriendlyURLSet();
    if (Util.isEmpty(friendlyURLSet)) {
      return MENU_SKIPPED;
    }

    startInfoSection(buff, "ui.com.lbl.friendly-urls", null);
    for (String path : friendlyURLSet) {
      addInfoText(buff, encodeHtml(path));
    }
    endInfoSection(buff);
    addItemSeparator(buff);

    return MENU_ENABLED;
  }
  
  /**
   * Blank entries in the synonym array are skipped one by one, while the section frame depends
   * only on the array test at the top.
   */
  protected int addSynonymsSubMenu(StringBuffer buff, Category cat) {

    String[] synonyms = cat.getSynonyms();
    if (Util.isEmpty(synonyms)) {
      return MENU_SKIPPED;
    }

    startInfoSection(buff, "ui.work.cat.lbl.synonyms", null);
    for (int iW=0; iW < synonyms.length; iW++) {
      if (Util.notEmpty(synonyms[iW])) {
        addInfoText(buff, encodeHtml(synonyms[iW]));
      }
    }
    endInfoSection(buff);
    addItemSeparator(buff);

    return MENU_ENABLED;
  }

  /**
   * Skipped when there is no description in the user's language.
   */
  protected int addDescriptionMenu(StringBuffer buff, Category cat) {

    String desc = cat.getDescription(userLang);
    if (Util.isEmpty(desc)) {
      return MENU_SKIPPED;
    }

    startInfoSection(buff, "ui.com.lbl.description", DESCRIPTION_ICON);

    // Truncated the description
    buff.append("<li class='block'><div style='padding: 3px;'>");
    // Util.truncate is called with a limit of 400 and the suffix "...".
    buff.append(Util.truncate(desc, 400, "..."));
    buff.append("</div></li>");

    endInfoSection(buff);

    return MENU_ENABLED;
  }
  
  /**
   * Writes the read, use and manage sections in that order through the private overload; the
   * result is MENU_SKIPPED only when all three are skipped.
   */
  protected int addRightsMenu(StringBuffer buff, Category cat) {

    int readRights = addRightsMenu(buff, cat, "ui.work.form.lbl.read-rights", cat.getAuthorizedMemberSet(), cat.getAuthorizedGroupSet());
    int useRights = addRightsMenu(buff, cat, "ui.work.cat.tab.use-rights", cat.getUseMemberSet(), cat.getUseGroupSet()); 
    int manageRights = addRightsMenu(buff, cat, "ui.work.cat.tab.manage-rights", cat.getManagerMemberSet(), cat.getManagerGroupSet());
    
    return (readRights == MENU_SKIPPED && useRights  == MENU_SKIPPED && manageRights == MENU_SKIPPED) ? MENU_SKIPPED : MENU_ENABLED;
  }
  
  /**
   * Skipped when both sets are empty. Each list stops at the ctxmenu.cat.sub-menu-max-items
   * property, default 666; with a limit of 2 and members a, b, c, only a and b are written, maxNb
   * reaches 0, and "..." follows.
   */
  private int addRightsMenu(StringBuffer buff, Category cat, String i18nSection, Set<Member> memberSet, Set<Group> groupSet) { {

    if ((Util.isEmpty(memberSet) && Util.isEmpty(groupSet))) {
      return MENU_SKIPPED;
    }

    startInfoSection(buff, i18nSection, "key");
    int maxItem = channel.getIntegerProperty("ctxmenu.cat.sub-menu-max-items", 666);
    
    if (Util.notEmpty(memberSet) || Util.notEmpty(groupSet)) {

      if (Util.notEmpty(memberSet)) {
        buff.append("<li class='section'><span>" + glp("ui.com.lbl.members") + "</span></li>");
        int maxNb = maxItem;
        Iterator<Member> it = memberSet.iterator();
        for (; it.hasNext() && maxNb > 0; maxNb--) {
          Member item = it.next();
          buff.append("<li><span>").append(encodeHtml(item.getFullName())).append("</span></li>");
        }
        if (maxNb == 0) {
          buff.append("<li><span>...</span></li>");
        }
      }
      
      if (Util.notEmpty(groupSet)) {
        buff.append("<li class='section'><span>" + glp("ui.com.lbl.groups") + "</span></li>");
        int maxNb = maxItem;
        Iterator<Group> it = groupSet.iterator();
        for (; it.hasNext() && maxNb > 0; maxNb--) {
          Group item = it.next();
          buff.append("<li><span>").append(encodeHtml(item.getName(userLang))).append("</span></li>");
        }
        if (maxNb == 0) {
          buff.append("<li><span>...</span></li>");
        }
      }
      
    }
    
    endInfoSection(buff );
    
    return MENU_ENABLED;
  }
  }
  
  protected int addImage(StringBuffer buff, Category cat) {
     
    // Skipped when the category has no image in the user's language.
    String img = cat.getImage(userLang);
    if (Util.isEmpty(img)) {
      return MENU_SKIPPED;
    }

    // A spacer image comes first; the category image follows at a width of 180, with its URL
    // HTML-encoded because it sits in a single-quoted src.
    buff
    .append("<li style='overflow: visible; height: auto;' class='icon'><img src='" + NO_ICON + "' />")
    .append("<img style='margin: 3px; border: 1px solid #CCCCCC;' src='" + encodeHtml(img) +"' width='180' />")
    .append("</li>");
  
   return MENU_ENABLED;
  }

  protected int addExport(StringBuffer buff, Category cat) {
    // Skipped unless ExportManager accepts the remote address of the current request.
    if (!ExportManager.getInstance().checkIP(channel.getCurrentServletRequest().getRemoteAddr())) {
      return MENU_SKIPPED;
    }
    
    Category importRoot = ImportManager.getInstance().getImportRootCategory();
    // Disabled for the import root category and for every category below it.
    boolean isActif = cat != importRoot && !cat.hasAncestor(importRoot);

    addItem(buff, isActif, "xml", "ui.com.alt.export-xml", "admin/exportXml.jsp?cids=" + cat.getId(), false /* modal */);
    return isActif ? MENU_ENABLED : MENU_DISABLED;
  }
}
