/*
 * Renders a category tree as nested HTML lists, optionally with a radio or checkbox input per
 * category, and also serves AJAX calls that rename, create, move and delete categories. Rendering
 * starts in getRoots, which stores the roots, opening level and root display flag, then calls
 * getInnerRoots to settle the effective roots into computedRoots. For each root, getBranchLI asks
 * getBranch for the node's inner markup and, for expanded nodes, recurses through getChildren and
 * getChildrenMap. Setters fill the transient configuration fields before rendering, and each
 * markup fragment is passed to the TreeCatProxy so it can be replaced. A later
 * getChildren(String[], String[]) reuses the stored roots and computedRoots, and getHiddens reads
 * filteredSet, so both depend on a render having run first.
 */
package com.daldator.jcms.widget;

import com.daldator.jcms.Category;
import com.daldator.jcms.Content;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.FieldStatus;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Publication;
import com.daldator.jcms.context.AbstractJcmsAjaxContext;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.handler.EditPublicationHandler;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.jcms.portlet.PortalManager;
import com.daldator.jcms.portlet.PortalRedirect;
import com.daldator.jcms.policy.WidgetPolicyManager;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

/**
 * Every instance field is transient, so a deserialized instance keeps Java defaults (null, 0,
 * false) rather than the initial values written below.
 */
public class TreeCat extends AbstractJcmsAjaxContext implements TreeCatJSONInterface, JcmsConstants, Serializable {

  public static final String       REVISION           = "$Revision: 28873 $";

  private static final Logger       logger             = Logger.getLogger(TreeCat.class);
  
  /**
   * Widget modes: getWidget emits nothing for WIDGET_NONE, and WIDGET_CHECKBOX gives a checkbox
   * input while any other non-zero value gives a radio input.
   */
  public static final short WIDGET_NONE        = 0;
  public static final short WIDGET_RADIO       = 1;
  public static final short WIDGET_CHECKBOX    = 2;

  /**
   * Member filter modes: FILTER_READ pairs the member's expanded use category set with
   * canUseCategory, FILTER_EDIT pairs the category root set with canManageCategory, and
   * FILTER_NONE only checks read rights.
   */
  public static final short FILTER_NONE      = 0;
  public static final short FILTER_READ      = 1;
  public static final short FILTER_EDIT      = 2;
  
  /**
   * Compiled once in the static block below; a pattern stays null if its compilation throws.
   */
  public static final Pattern CATLINK_PATTERN;    
  public static final Pattern PORTALLINK_PATTERN;

  public static final String BLANK = "";
  /**
   * When setNameLink receives exactly this value, nameLinkIsDisplay is set and getNodeLink links
   * to the category's display URL instead of appending the id.
   */
  public static final String NAME_LINK_DISPLAY = "$display$";
  
  static {    
    // Compiling into a local array lets each static final be assigned exactly once after the try
    // block, which Java's definite assignment rules require even when compile throws.
    Pattern[]  matchers = new Pattern[2];
    try {
      PatternCompiler compiler  = new Perl5Compiler();
      // Compile matcher for catLink
      matchers[0] = compiler.compile("(.*)(_CATID_)(.*)");  
      // Compile matcher for portalLink
      matchers[1] = compiler.compile("(.*)(_PORTALID_)(.*)");  
    } catch (MalformedPatternException e) {
      logger.warn("An exception occured while compiling Category Link and Portal Link perl5 pattern", e);      
    }
    
    // If either compile failed, the array slot was never filled and the constant is null.
    CATLINK_PATTERN = matchers[0];
    PORTALLINK_PATTERN = matchers[1];
  }
  
  /**
   * Renders the children of one category at level 0, so only nodes marked open through the opened,
   * highlighted or selected sets expand further; an unknown id gives a null result because
   * getChildrenMap returns null for a null category.
   */
  public String getChildren(String catid) {
    Category cat = channel.getCategory(catid);
    return getChildren(cat, 0);
  }
  
  /**
   * AJAX refresh: with no computedRoots yet, a full render is done through getRoots. Otherwise the
   * selected and opened sets are rebuilt from the posted ids (an empty array gives an empty
   * TreeSet), and the inner markup is rendered again from the roots, level and rootDisplay saved
   * by the last getRoots.
   */
  public String getChildren(String[] categoryWidget, String[] categoryOpened){

    if (Util.isEmpty(computedRoots)) {
      return getRoots(roots, level, rootDisplay);
    }
    
    if (widget != WIDGET_NONE) {
      widgetSelectedSet = Util.notEmpty(categoryWidget)? channel.getDataSet(categoryWidget) : new TreeSet();
      // In widget mode the posted selection also becomes the highlight set, so selected names are
      // highlighted and, with openHighlighted, their ancestors open.
      highlightCatSet = widgetSelectedSet;
    }
    openedCatSet = Util.notEmpty(categoryOpened)? channel.getDataSet(categoryOpened): new TreeSet();
    
    String s = getInnerRoots(roots, level, rootDisplay);
    // An empty inner render falls back to a full render with the saved parameters, which also
    // rebuilds the surrounding ul.
    if (Util.isEmpty(s)) {
      return getRoots(roots, level, rootDisplay);
    }
    
    return s;
  }
  
  /**
   * Returns null on success or a localized error message. Changes are made on a clone, and
   * performUpdate runs only after checkUpdate passes. The name is trimmed, and a null name is
   * passed on unchanged.
   */
  public String rename(String catid, String name) {

    Category cat = channel.getCategory(catid);
    if (cat == null) {
      return glp("msg.edit.bad-id", catid);
    }
    Category ncat = (Category) cat.clone();
    
    if (name != null) {
      name = name.trim();
    }
    // Manage directly ML, Api Category :  setName(name) set default language value
    HashMap mlname = ncat.getNameML();
    // If the user's language already has an entry in the multilingual map, that entry is replaced
    // in a new HashMap copy, so the map returned by getNameML is not changed in place; otherwise
    // setName is used.
    if (mlname != null && mlname.get(userLang) != null) {
      mlname = new HashMap(mlname);
      mlname.put(userLang, name);
      ncat.setNameML(mlname);
    } else {
      ncat.setName(name);
    }
    ControllerStatus status = ncat.checkUpdate(loggedMember);
    if (status.hasFailed()) {
      return status.getMessage(userLang);
    }
    ncat.performUpdate(loggedMember);
    return null;
  }

  /**
   * Adds one or more comma-separated children under parentid; an unknown parent id returns the
   * bad-id message.
   */
  public String addSubCat(String parentid, String subcatnames){
    Category parent = channel.getCategory(parentid);
    if (parent == null) {
      return glp("msg.edit.bad-id", parentid);
    }
    return addCat(parent, subcatnames);  
  }
  
  /**
   * Adds categories beside catid by adding them under its parent; a category without a parent
   * returns the same bad-id message as an unknown id.
   */
  public String addSiblingCat(String catid, String catnames){
    Category cat = channel.getCategory(catid);
    if (cat == null) {
      return glp("msg.edit.bad-id", catid);
    }
    Category parent = cat.getParent();
    if (parent == null) {
      return glp("msg.edit.bad-id", catid);
    }
    return addCat(parent, catnames);  
  }

  /**
   * Splits names on commas and trims each one. All new categories are checked before any is
   * created, so one failed checkCreate returns its message and nothing is created. Empty input
   * returns null with no change.
   */
  public String addCat(Category parent, String names) {

    if (Util.isEmpty(names)) {
      return null;
    }
    List catList = new ArrayList();
    String[] catnames = Util.split(names, ",");
    int order = 0;
    // For a custom-ordered parent that is a node, numbering continues after the highest existing
    // order: with children at orders 0, 1 and 4, two new names get 5 and 6. A custom-ordered
    // parent that is not a node starts at 0.
    if (parent.isCustomOrder() && parent.isNode()) {
      TreeSet set = new TreeSet(Category.getOrderComparator(userLang));
      set.addAll(parent.getChildrenSet());
      order = ((Category) set.last()).getOrder() + 1;
    }
    for (int i=0; i < catnames.length; i++) {
      Category cat = new Category();
      cat.setName(catnames[i].trim());
      cat.setParent(parent);
      cat.setAuthor(loggedMember);
      // The counter advances only for custom-ordered parents; otherwise the new categories get no
      // explicit order.
      if (parent.isCustomOrder()) {
        cat.setOrder(order++);
      }
      ControllerStatus status = cat.checkCreate(loggedMember);
      if (status.hasFailed()) {
        return status.getMessage(userLang);
      }
      catList.add(cat);
    }
    
    // Creation happens in a second pass so that a failure in the check loop leaves the tree
    // untouched.
    for (Iterator i = catList.iterator(); i.hasNext();) {
      Category child = (Category) i.next();
      child.performCreate(loggedMember);
    }
    return null;
  }

  /**
   * Deletes a category after checkDelete passes, returning null on success or the localized
   * failure message.
   */
  public String remove(String catid) {
    Category cat = channel.getCategory(catid);
    if (cat == null) {
      return glp("msg.edit.bad-id", catid);
    }
    ControllerStatus status = cat.checkDelete(loggedMember);
    if (status.hasFailed()) {
      return status.getMessage(userLang);
    }
    cat.performDelete(loggedMember);
    return null;
  }

  /**
   * Moves catid under parentid by updating a reparented clone. If either id is unknown, the
   * message quotes catid, even when the parent id is the one that failed.
   */
  public String setParent(String catid, String parentid){
    Category cat = channel.getCategory(catid);
    Category parent = channel.getCategory(parentid);
    if (cat == null || parent == null) {
      return glp("msg.edit.bad-id", catid);
    }
    Category newCat = (Category) cat.clone();
    newCat.setParent(parent);
    
    ControllerStatus status = newCat.checkUpdate(loggedMember);
	if (status.hasFailed()) {
	  return status.getMessage(userLang);
	}
    newCat.performUpdate(loggedMember);
    return null;
  }
  
  /*--------------------  ABSTRACT UTILS  --------------------*/
  public String getRoots(Collection rts, int openedLevel, boolean displayRoots) {

    // Saves the arguments into roots, level and rootDisplay for later AJAX calls, then picks
    // memberRootSet by filter mode. Without a logged member, memberRootSet keeps its previous
    // value.
    roots = rts;
    level = openedLevel;
    rootDisplay = displayRoots;
    
    if (loggedMember != null) {
      if (filterMember == FILTER_READ ) { 
        memberRootSet = loggedMember.getExpandedUseCategorySet();
      }
      if (filterMember == FILTER_EDIT) {
        memberRootSet = loggedMember.getCategoryRootSet();
      }
    }
    
    // With no roots given, the channel root category is used, and it is also stored in the roots
    // field.
    if (Util.isEmpty(roots)) {
      roots = new TreeSet();
      roots.add(channel.getRootCategory());
    }
    
    // A null inner render is turned into an empty string so the wrapping ul is still produced.
    String html = getInnerRoots(roots, openedLevel, displayRoots);
    if (Util.isEmpty(html)) {
      html = "";
    }
    
    // The class list carries the mode flags plus RM_ and ID_ ids. Example: FILTER_READ, checkbox
    // widget with widgetDisableSelectable, displayRoots true and one root X give " filter
    // selectable rootDisplay ID_X" after "TreeCat" and any drag-drop and css classes.
    String  dragdrop = (filterMember != FILTER_NONE)? " filter" : ""; 
    String drop = dragdrop + ((widget != WIDGET_NONE && widgetDisableSelectable)? " selectable" : "");
    String classes = drop + ((displayRoots || computeAncestor)? " rootDisplay": "");
    
    // Removed and widget-disabled categories are both written with the RM_ prefix.
    for (Iterator it = removedCatSet.iterator(); it.hasNext();) {
      Category cat = (Category) it.next();
      classes += " RM_" +  cat.getId();
    }

    for (Iterator it = widgetDisabledSet.iterator(); it.hasNext();) {
      Category cat = (Category) it.next();
      classes += " RM_" +  cat.getId();
    }
    
    for (Iterator it = roots.iterator();it.hasNext();) {
      Category root = (Category) it.next();
      classes += " ID_" +  root.getId();
    }

    
    // The ul id is ajaxSuffix, the same prefix used in widget input ids.
    return "<ul class='TreeCat" +getDragDrop(roots)+ css + classes + "' id='" + ajaxSuffix + "'>"+ html +"</ul>";
  }
  
  /**
   * The channel property treecat.dragdrop, which defaults to true, can switch drag-and-drop off
   * for every tree; otherwise it needs isDragDrop and a logged member.
   */
  protected String getDragDrop(Collection rts) {
    
    if (!channel.getBooleanProperty("treecat.dragdrop",true)) {
      return "";
    }
    
    if (isDragDrop && loggedMember != null) {
      return " dragdrop";
    }
    return "";
  }

  /**
   * Emits hidden inputs for selected categories that were filtered out, or that lie below a
   * filtered category, because those have no visible input to submit. filteredSet is filled by
   * getBranch, so call this after rendering.
   */
  public String getHiddens() {
    
    if (widget == WIDGET_NONE) {
      return "";
    }
    if (Util.isEmpty(filteredSet)) {
      return "";
    }
    if (Util.isEmpty(widgetSelectedSet)) {
      return "";
    }

    String s = "";
    for (Iterator it = widgetSelectedSet.iterator(); it.hasNext();) {
      Category cat = (Category) it.next();
      if (isMatchSet(cat, filteredSet, true, false)) {
        s += "\n<input type='hidden' name='" + widgetName + "' value='" + cat.getId() + "'/>";
      }
    }
    return s;
  }

  
  /**
   * Returns null for a null category, an empty string when no child survives filtering, or the
   * concatenated li items in display order.
   */
  public String getChildren(Category cat, int level) {
    Map map = getChildrenMap(cat, level);
    
    if (map == null) {
      return null;
    }
    
    if (Util.isEmpty(map)) {
      return "";
    }
    
    String html = "";
    Category prevcat = null;
    for (Iterator iter = map.entrySet().iterator(); iter.hasNext();) {
      Map.Entry entry = (Map.Entry) iter.next();
      Category mapcat = (Category) entry.getKey();
      String mapstring = (String) entry.getValue();
      // levelChanged goes on the first item and on any item that follows a node. With children A
      // (node), B (leaf), C (leaf), A and B get it and C does not.
      boolean changeLevel = prevcat == null || prevcat.isNode();
      html += getBranchLI(mapcat, mapstring, level, changeLevel);
      prevcat = mapcat;
    }
    return html; 
  }
  
  /**
   * Collects the visible children, each mapped to its branch markup, in a TreeMap sorted by the
   * order comparator for the user's language. A leaf for the logged member gives an empty map.
   * Children whose branch is null or empty are left out, but getBranch has already updated the
   * counters and filteredSet for them.
   */
  public Map getChildrenMap(Category cat, int haslevel) {
    
    TreeMap map = new TreeMap(Category.getOrderComparator(userLang));
    
    if (cat == null) {
      return null;
    }
    if (cat.isLeaf(loggedMember)) {
      return map;
    }
    Set set = cat.getChildrenSet();
    for (Iterator iter = set.iterator(); iter.hasNext(); ) {
      Category mapcat = (Category) iter.next();
      String mapstring = getBranch(mapcat, haslevel);
      if (Util.notEmpty(mapstring)) {
        map.put(mapcat, mapstring);
      }
    }
    return map;
  }
  
  /**
   * Builds the inner markup of one node, or null when the node must not appear. countAllField
   * counts every visit, and countField counts only the nodes that pass the removed, roots,
   * workspace and member checks.
   */
  public String getBranch(Category cat, int haslevel) {

    countAllField++;
    if (isRemoved(cat)){
      return null;
    }
    // Both flags are set, so a category is kept when it is a root, lies under a root, or is an
    // ancestor of one; ancestors keep the path down to a deep root drawable.
    if (!isMatchSet(cat, roots, true, true)) {
      return null;
    }
    
    // Categories filtered by workspace or member are recorded in filteredSet for getHiddens.
    if (isWorkspaceFiltered(cat)) {
      filteredSet.add(cat);
      return null;
    }
    
    if (isMemberFiltered(cat)) {
      filteredSet.add(cat);
      return null;
    }
    
    countField++;
    int pubCount = getPubCount(cat);
    // getPubCount returns 1 unless nameLinkPubCount, widgetDisablePubCount or isPubCountDisplay is
    // set, so isPubCountDisplayCat on its own hides nothing.
    if (pubCount <= 0 && isPubCountDisplayCat) {
      return null;
    }
    
    // Fragment order matters for the markup: toggle icon, input, name, count, readable mark,
    // rights, help, portals, workspaces, edit link, then policy extra content (null becomes "").
    // The pubCount is passed to getNodeLink as its depth parameter.
    String branch = getNodeIcon(cat, haslevel)
                  + getWidget(cat, pubCount)
                  + getNodeLink(cat, pubCount)
                  + getPubCount(cat, pubCount)
                  + getReadablePub(cat)
                  + getRights(cat)
                  + getHelp(cat)
                  + getPortals(cat)
                  + getWorkspaces(cat)
                  + getEdit(cat)
                  + Util.getString(WidgetPolicyManager.getInstance().getTreeCatNodeExtraContent(this, null, cat, haslevel, pubCount),"");;

    // Override if needed
    return proxy.getBranch(this, branch, cat, haslevel);
      
  }
  
  /**
   * Return the entire branch with the given category as a root.
   * @param cat
   * @param haslevel
   */
  protected String getBranchLI(Category cat, int haslevel) {
    // Computes the branch first and then wraps it; a null branch makes the result null.
    return getBranchLI(cat, getBranch(cat, haslevel), haslevel);
  }
  
  protected String getBranchLI(Category cat, String branch, int haslevel) {
    // Single-item calls always mark the item as levelChanged.
    return getBranchLI(cat, branch, haslevel, true);
  }
  
  /**
   * Wraps a branch in an li whose class is leaf, open or close, plus imported when the children
   * are included inline, mng when the member can manage the category, and levelChanged.
   */
  protected String getBranchLI(Category cat, String branch, int haslevel, boolean changeLevel) {
    // A null branch means the node was filtered, and null tells callers to skip it.
    if (branch == null) {
      return null;
    }
    // Children are rendered for a non-leaf whenever haslevel is above 0, even if isNodeOpen is
    // false. Example: openedLevel 2, openLevel 0, haslevel 2 gives class "close imported" with the
    // children included.
    boolean isOpen = !cat.isLeaf() && (isNodeOpen(cat, haslevel) || haslevel > 0);
    String div = "<li class='";
    
    if (cat.isLeaf()) {
      div += "leaf";
    } else if(isNodeOpen(cat, haslevel)) {
      div += "open";
    } else {
      div += "close";
    }

    if (isOpen) {
      div += " imported";
    }
    
    if (loggedMember != null && loggedMember.canManageCategory(cat, true, true)) {
      div += " mng";
    }
    
    if (changeLevel) {
      div += " levelChanged";
    }
    div += "'>";
    String catbranch = div + branch;
    if (isOpen) {
      // Recursion lowers the level by one; at 0 and below, only set-based openings in isNodeOpen
      // expand further.
      int childLevel = haslevel - 1;
      String childrenBranch = getChildren(cat, childLevel);
      catbranch += "<ul>" + childrenBranch +"</ul>";
    }
    catbranch += "</li>";
    return catbranch;
  } 
    


  // --------------------  html code (MUST BE OVERRIDABLE) -------------------- 
  // -------------------- ATOMIC STRINGS -------------------- 
  protected String getNodeIcon(Category cat, int haslevel) {
    
      // The class carries the category id, and the onclick toggle (Ajax.Tree.toggleOpenClose by
      // default) is added only to non-leaf nodes when nodeFunction is not empty.
      String  html = "<img src='s.gif' alt='+' class='node ID_" + cat.getId() +"'";
      if (!cat.isLeaf() && Util.notEmpty(nodeFunction)) {
        html += " onclick=\""+ nodeFunction + "\"";
      }
      html += "/>";
      
      // Override if needed
      return proxy.getNodeIcon(this, html, cat, haslevel);
  }
  
  /**
   * Builds the input for one node; countWidget counts every input emitted. The id is ajaxSuffix +
   * "_" + id, for example ajaxTC_x1, which matches the label's for attribute from getNodeName.
   */
  protected String getWidget(Category cat, int pubCount) {
    
    if (widget == WIDGET_NONE) {
      return "";
    }
    
    boolean isSelected = isWidgetSelected(cat);  
    boolean isDisabled = isWidgetDisabled(cat, pubCount);  
    
    countWidget++;
    // In exclusive mode, the onclick first calls uncheckAll for the same widget name, then runs
    // widgetFunction.
    String func = isWidgetExclusive(cat) ? "uncheckAll(this.form, '"+ widgetName +"',this); " : "";
    func += widgetFunction;
    String input = "<input type='" + (widget == WIDGET_CHECKBOX ? "checkbox" : "radio");
    input += "' id='" + ajaxSuffix + "_" + cat.getId() + "' ";
    input += " name='" + widgetName + "' ";
    input += " value='"+ cat.getId() + "'";
    input += Util.notEmpty(func) ? " onclick=\""+ func + "\"" : "";
    input += isSelected ? " checked='checked'" : "";
    input += isDisabled ? " disabled='disabled'" : "";
    input += "/>";
      
    // Override if needed
    return proxy.getWidget(this, input, cat, pubCount);
  }
  
  
  /**
   * The third argument receives the publication count from getBranch. A plain name is returned
   * when the member cannot work on the category, when nameLink is empty, or when nameLinkPubCount
   * is on and the count is 0 or less.
   */
  protected String getNodeLink(Category cat, int depth) {
    boolean canWorkOn = canWorkOn(cat);
    String icon = "<img src='s.gif' class='visual icon" + (isNameHighlighted(cat)?" highlight": "") + "' alt=''/>";
    String name = getNodeName(cat, canWorkOn ? "" : "disabled");
    
    if (!canWorkOn) {
      return icon + name;
    }
    
    if (Util.isEmpty(nameLink)) {
      return icon + name;
    }
    
    if (nameLinkPubCount && depth <= 0) {
      return icon + name;
    }
    
    String idcat = cat.getId();
    // With toggleLink on, a highlighted category is linked with an empty id in place of its own.
    if (Util.notEmpty(highlightCatSet) && highlightCatSet.contains(cat) && toggleLink) {
      idcat = "";
    }
    
    // regexp with direct navigation
    if (nameLinkRegexp && nameLinkNavigate) {
      // In regexp mode, the last _CATID_ in nameLink is replaced, because group 1 is greedy:
      // "show.jsp?c=_CATID_" with id x1 becomes "show.jsp?c=x1". A link without the marker is used
      // as written.
      String link = nameLink;
      Perl5Matcher matcher = new Perl5Matcher();
      
      // Replace for the link the _CATID_ in the give nameLink regular expression
      if (matcher.matches(link, CATLINK_PATTERN)) {
        MatchResult match = matcher.getMatch();
        link = match.group(1) + idcat + match.group(3);
      }
      // Override if needed
      return proxy.getNodeLink(this, icon + "<a href='" + link + "'>" + name + "</a>", name, cat, depth);
    }
    
    /*----- Default Behavior -----*/
    String proxyName = name;
    String link;
    // Default behavior for display link
    if (!nameLinkRegexp) {
      // Without regexp: link to the display URL for the $display$ marker, or append the id to
      // nameLink, or, without navigation, link to the current page with its context categories
      // updated.
      if (nameLinkNavigate) {
        if (nameLinkIsDisplay) {
          link = "<a href='" + JcmsUtil.getDisplayUrl(cat, userLocale) + "'>" + name + "</a>";
        } else {
          link = "<a href='" + nameLink + idcat + "'>" + name + "</a>";
          }
      // No Navigation => update Ctx Categories
      } else {
        // The trailing true is passed to PortalManager unchanged, and the link is marked nofollow.
        String url = PortalManager.getUrlWithUpdateCtxCategories(cat, ctxCategories, resourcePath, parameterMap, true);
        link = "<a rel='nofollow' href='" + url + "'>" + name + "</a>";
      }
      // Override if needed
      return proxy.getNodeLink(this, icon + link, proxyName, cat, depth);
    }

    // Regexp without navigation 
    return icon + proxyName;
  }
  
  /**
   * Uses a span when there is no widget and a label bound to the input otherwise. The className is
   * "disabled" for categories the member cannot work on; the ctxCatMenu and ID_ classes are added
   * when isCtxMenu is true. The name is HTML-encoded.
   */
  protected String getNodeName(Category cat, String className) {
    String name = "";
    name += "<" + (widget == WIDGET_NONE ? "span" : "label") + " class='title " + className + " ";
    name += isNameHighlighted(cat) ? "highlight " : "";
    name += isNameStrong(cat) ? "strong " : "";
    if (isCtxMenu) {
      name += "ctxCatMenu ";
      name += "ID_" + cat.getId() + " ";
    }
    if (widget != WIDGET_NONE) {
      name += "' for='" + ajaxSuffix + "_" + cat.getId();
    }
    name += "'>";
    name += encodeText(cat.getName(userLang));
    name += "</" + (widget == WIDGET_NONE ? "span" : "label") + " >";
    
    // Override if needed
    return proxy.getNodeName(this, name, cat);
  }
  
  
  /**
   * Escapes the five HTML-sensitive characters and returns null for null; "R&D <x>" becomes
   * "R&amp;D &lt;x&gt;".
   */
  private static String encodeText(String text) {
    if (text == null) {
      return text;
    }
    StringBuffer sb = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
  
  // -------------------- COMPOSITE STRINGS -------------------- 
  protected String getReadablePub(Category cat) {

    // Shows the mark on a category that is in pubReadableCatSet or is an ancestor of one, so it
    // flags the branches that lead to publications the member has not read yet; initRoot fills
    // that set.
    if (!isPubReadableDisplay) {
      return "";
    }

    if (loggedMember == null) {
      return "";
    }

    if (!isMatchSet(cat, pubReadableCatSet, false, true)) {
      return "";
    }

    String icon = "<img src='s.gif' alt='*' class='readable' title=\"" + glp("ui.com.alt.readable") + "\"/>";

    // Override if needed
    return proxy.getReadablePub(this, icon, cat);
  }
  
  /**
   * The count is appended as a non-breaking space followed by the number in parentheses, for
   * example "&nbsp;(3)".
   */
  protected String getPubCount(Category cat, int pubCount) {
    
    if (!isPubCountDisplay) {
      return "";
    }
    
    // Override if needed
    return proxy.getPubCount(this, "&nbsp;(" + pubCount + ")", cat, pubCount);

  }
  
  /**
   * Only categories that have read rights restrictions get the rights icon, with the localized
   * title built from getReadRightsString.
   */
  protected String getRights(Category cat) {
    
    if (!isRightsDisplay(cat)) {
      return "";
    }
    
    if (!cat.hasAnyReadRights()) {
      return "";
    }
    
    String rights = "<img src='s.gif' class='right icon' alt='O-m' title=\"" + glp("ui.com.alt.restrictcat", cat.getReadRightsString(5));
    rights += "\"/>";
    
    // Override if needed
    return proxy.getRights(this, rights, cat);
  }
  
  /**
   * Shows the description as a tooltip; it goes through escapeInputQuote and then
   * escapeJavaStringChar before it is placed inside the double-quoted title.
   */
  protected String getHelp(Category cat) {
    
    if (!isHelpDisplay(cat)) {
      return "";
    }
    String catDesc = cat.getDescription(userLang);
    if (Util.isEmpty(catDesc)) {
      return "";
    }
    
    String help = "<img src='s.gif' class='help icon' alt='?' title=\"" + Util.escapeJavaStringChar(Util.escapeInputQuote(catDesc));
    help += "\"/>";  
    
    // Override if needed
    return proxy.getHelp(this, help, cat);
  }
  
  protected String getPortals(Category cat) {
    
    if (!isPortalDisplay(cat)) {
      return "";
    }
    if (loggedMember == null) {
      return "";
    }
    // Portals are the publications of the category that are also among all PortalInterface data of
    // the channel.
    Set portalSet = Util.interSet(channel.getAllDataSet(PortalInterface.class), cat.getPublicationSet());
    if (Util.isEmpty(portalSet)) {
      return "";
    }
    
      String title = "";
      int count = 0;
      boolean isRedirect = false;
      PortalElement foundPortal = null;
      // The check comes before the title is added, so at most six titles are listed: eight portals
      // give six titles joined by " - " and then "..." with no separator. Redirect portals add
      // their URL in parentheses.
      for (Iterator it = portalSet.iterator(); it.hasNext();) {
        if (count > 5) {
          title += "...";
          break;
        }
        if (count > 0) {
          title += " - ";
        }
        PortalElement portal = (PortalElement) it.next();
        foundPortal = portal;
        title += portal.getTitle(userLang);
        
        // Display redirect portals url if any
        if (portal instanceof PortalRedirect) {
          title += " (" + ((PortalRedirect) portal).getRedirectURL(loggedMember) + ")";
          isRedirect = true;
        }
        count++;
      }
    
      // Icon class: portals for several, portalr for a single redirect portal, otherwise portal.
      String cssPortal = portalSet.size() > 1 ? "portals" : isRedirect ? "portalr" : "portal";
      String key = portalSet.size() > 1 ? "[PP]" : "[P]";
      String result = "<img src='s.gif' class='" + cssPortal  + " icon' alt='" + key +"' title=\"" + encodeText(JcmsUtil.unescapeHtml(title)) + "\"/>";
    
      // Only a single portal can be linked; several portals give the icon alone. The non-regexp
      // link appends the portal id to portalLink, and neither of these early returns goes through
      // the proxy.
      if (count > 1) {
        return result;
      }
      // No portal link
      if (Util.isEmpty(portalLink)) {
        return result;
      }
      // Display portal with portalID given by portalLink
      if (!portalLinkRegexp && foundPortal != null) {
        return "<a href='" + portalLink + foundPortal.getId() + "'>" + result + "</a>";
      }

    // Regexp
	String link = portalLink;
    // In regexp mode, the last _PORTALID_ in portalLink is replaced by the portal id; without the
    // marker, portalLink is used unchanged.
    Perl5Matcher matcher = new Perl5Matcher();

    // Replace for the link the _PORTALID_ in the give portalLink regular expression
    if (matcher.matches(link, PORTALLINK_PATTERN) && foundPortal != null) {
      MatchResult match = matcher.getMatch();
      link = match.group(1) + foundPortal.getId() + match.group(3);
    }

    // Override if needed
    return proxy.getPortals(this, "<a href='" + link + "'>" + result + "</a>", cat);
  }
  
  /**
   * Lists the member's workspaces whose own category set contains this exact category; descendants
   * do not count. Models are skipped unless displayWorkspaceModel is set.
   */
  protected String getWorkspaces(Category cat) {
    
    if (!isWorkspaceDisplay(cat)) {
      return "";
    }
    if (loggedMember == null) {
      return "";
    }

      Set set = new TreeSet();
      boolean isModel = false;
      Collection workspaceSet = Workspace.getAllWorkspaceSet(loggedMember);
      for (Iterator iterator = workspaceSet.iterator(); iterator.hasNext();) {
        Workspace workspace = (Workspace) iterator.next();
        if (!displayWorkspaceModel && workspace.isModel()) {
          continue;
        }
        if (workspace.getCatSet() == null) {
          continue;
        }
        if (!workspace.getCatSet().contains(cat)) {
          continue;
        }
        if (workspace.isModel()) {
          isModel = true;
        }
        set.add(workspace);
      }
      
      if (Util.isEmpty(set)) {
        return "";
      }
     
      // workspaces is used for several, workspaceM for a single model, and workspace otherwise;
      // the names go through Util.join with ", ", 5 and "..." and are then encoded for the title.
      String cssWorkspace = set.size() > 1 ? "workspaces" : isModel ? "workspaceM" : "workspace";
      String key = set.size() > 1 ? "[WW]" : "[W]";
      String workspaceString = "<img src='s.gif' class='" + cssWorkspace + " icon' alt='" + key +"' title=\"";
      workspaceString += encodeText(JcmsUtil.unescapeHtml(Util.join(set, ", ", 5, "...")));
      workspaceString += "\"/>";
    	  
      // Override if needed
      return proxy.getWorkspaces(this, workspaceString, cat);
  }


  
  /**
   * Needs editDisplay, which setJcmsContext forces to false unless setEditDisplay was called, and
   * manage rights on the category. The link carries the id, an optional editParam joined with
   * &amp;, and redirect, which by default is the encoded current URL.
   */
  protected String getEdit(Category cat) {
    
    if (!isEditDisplay(cat)) {
      return "";
    }
    
    if (loggedMember == null || !loggedMember.canManageCategory(cat, true, false)) {
      return "";
    }
    
    String editParam = "";
    if (Util.notEmpty(this.editParam)) {
      editParam =  "&amp;" + this.editParam;
    }
    String editLink = "<a href='work/editCat.jsp?id=" + cat.getId() + editParam + "&amp;redirect=" + redirect + "'>";
    editLink += "<img src='s.gif' class='edit icon' alt='Edit' title=\"";
    editLink += Util.escapeInputQuote(cat.getName(userLang)) + "\" />"; 
    editLink += "</a>";
    
    // Override if needed
    return proxy.getEdit(this, editLink, cat);
  }

  /**
   * Called for each computed root. It adds the categories of every tracked publication that the
   * member can read but has not read to pubReadableCatSet, so getReadablePub can mark them.
   * Repeated calls add the same categories again, which leaves the set unchanged.
   */
  protected void initRoot(Category root) {
    
    if (!isPubReadableDisplay) {
      return;
    }
    if (loggedMember == null) {
      return;
    }
    Set set = getPubCountSet();
    if (Util.isEmpty(set)) {
      return;
    }

    for (Iterator it = set.iterator(); it.hasNext();) {
      Publication pub = (Publication) it.next();
      if (!pub.isTracked()) {
        continue;
      }
      if (!pub.canBeReadBy(loggedMember)) {
        continue;
      }
      if (pub.hasBeenReadBy(loggedMember)) {
        continue;
      }
      pubReadableCatSet.addAll(pub.getCategorySet());
    }
    
    // Override if needed
    proxy.initRoot(this, root);
  }
  
  /**
   * Runs at the start of each inner render so readable marks from an earlier render do not carry
   * over.
   */
  protected void resetRoots() {
    pubReadableCatSet = new TreeSet();

    // Override if needed
    proxy.resetRoots(this);
  }
  
  
  
  /**
   * Works out the effective roots. Several roots are replaced by the children of their first
   * common ancestor that are, or contain, one of the roots, and computeAncestor is set. A single
   * root with displayRoots false is replaced by its children in language order. Otherwise the
   * roots are used as given.
   */
  protected String getInnerRoots(Collection rts, int openedLevel, boolean displayRoots) {

    // Stored for isNodeOpen, which compares each node's level with this starting level.
    this.openedLevel = openedLevel;

    if (rts.size() > 1) {
      Category parent = Category.getFirstCommonAncestor(rts);
      TreeSet newroots = new TreeSet(Category.getOrderComparator(userLang));
      for (Iterator iter = parent.getChildrenSet().iterator(); iter.hasNext();) {
        Category child = (Category) iter.next();
        if (isMatchSet(child, rts, false, true)) {
          newroots.add(child);
          computeAncestor = true;
        }
      }
      rts = newroots;
    } else if(!displayRoots) {
      List children = new ArrayList();
      for (Iterator iter = rts.iterator(); iter.hasNext();) {
        Category rt = (Category) iter.next();
        Set childrenSet = rt.getChildrenSet();
        if (childrenSet == null) {
          continue;
        }
        // Place CustomOrder Category considering lang order 
        TreeSet set = new TreeSet(Category.getOrderComparator(userLang));
        set.addAll(childrenSet);
        children.addAll(set);
      }
      rts = children;
    }
    
    // Returning early here leaves computedRoots and computedLevel as they were after the previous
    // render.
    if (Util.isEmpty(rts)) {
      return "";
    }
    
    // Reset Values for roots calculation
    resetRoots();
    // computedRoots is sorted with the language order comparator; canWorkOn and isMemberFiltered
    // read it while the branches below render.
    TreeSet newroots = new TreeSet(Category.getOrderComparator(userLang));
    newroots.addAll(rts);
    computedRoots = newroots;
    computedLevel = openedLevel;
    
    String html = "";
    for (Iterator iter = computedRoots.iterator(); iter.hasNext();) {
      Category root = (Category) iter.next();
      initRoot(root);
      String child = getBranchLI(root, computedLevel);
      if (Util.notEmpty(child)) {
        html += child;
      }
    }
    if (Util.isEmpty(html)) {
      return "";
    }
    return html;
  }

  
  // if pubCountSet is null, select all publications of pubCountClass with pstatus
  private Set getPubCountSet() {
    // An explicit pubCountSet wins. Otherwise the set is the channel's publications of
    // pubCountClass for the member with the pubCountPstatus flag, narrowed to the workspace's
    // publications when a workspace is set. It is recomputed on every call.
    if (pubCountSet != null) {
      return pubCountSet;
    }
    Set set = channel.getPublicationSet(pubCountClass, loggedMember, pubCountPstatus);
    if (workspace != null) {
      return Util.interSet(set, workspace.getPubSet());
    }
    return set;
  }
  
  /**
   * Returns 1 when no feature needs a real count, 0 when the category and its descendants have no
   * publications, and otherwise the size of the intersection of getAllPublicationSet with
   * getPubCountSet.
   */
  protected int getPubCount(Category cat) {
    
    if (!nameLinkPubCount && !widgetDisablePubCount && !isPubCountDisplay) {
      return 1;
    }
    
    Set catPubSet = cat.getAllPublicationSet();
    if (Util.isEmpty(catPubSet)) {
      return 0;
    }
    
    return Util.interSet(catPubSet, getPubCountSet()).size();
  }
    
  /**
   * True when cat is in the set, or, with ancestor, when cat contains a member below it, or, with
   * descendant, when cat lies below a member. For set {A/B} and both flags: A, A/B and A/B/C
   * match, and a sibling A/D does not. A null set never matches.
   */
  private boolean isMatchSet(Category cat, Collection set, boolean descendant, boolean ancestor) {

    if (set == null) {
      return false;
    }
    if (set.contains(cat)) {
      return true;
    }

    if (ancestor) {
      for (Iterator it = set.iterator(); it.hasNext();) {
        Category catSelected = (Category) it.next();
        if (cat.containsDescendant(catSelected)) {
          return true;
        }
      }
    }

    if (descendant) {
      for (Iterator it = set.iterator();it.hasNext();) {
        Category catSelected = (Category) it.next();
        if (catSelected.containsDescendant(cat)) {
          return true;
        }
      }
    }
    return false;
  }
  
  /*--------------------  TEST  --------------------*/
  public int getOpenLevel() {
    return openLevel;
  }
  
  /**
   * These display tests ignore the category and return the global flag; being public and
   * non-final, they can be overridden per category.
   */
  public boolean isRightsDisplay(Category cat) {
    return isRightsDisplay;
  }
  
  public boolean isHelpDisplay(Category cat) {
    return isHelpDisplay;
  }
  
  public boolean isPortalDisplay(Category cat) {
    return isPortalDisplay;
  }
  
  public boolean isWorkspaceDisplay(Category cat) {
    return isWorkspaceDisplay;
  }
  
  public boolean isEditDisplay(Category cat) {
    return editDisplay;
  }

  /**
   * Only exact membership counts; descendants of a removed category are hidden because their
   * parent's branch returns null and is never expanded.
   */
  public boolean isRemoved(Category cat){
    return removedCatSet.contains(cat);
  }
  
  
  /**
   * Bold names require nameStrong and a workspace, and then follow workspace.isWorkspaceCat.
   */
  public boolean isNameStrong(Category cat) {
    if (!nameStrong) {
      return false;
    }
    if (workspace == null) {
      return false;
    }
    return workspace.isWorkspaceCat(cat);
  }
  
  /**
   * With workspace filtering on and no workspace, every category is filtered. Otherwise categories
   * in, under, or above a workspace category are kept.
   */
  public boolean isWorkspaceFiltered(Category cat) {
  
    if (!filterWorkspace) {
      return false;
    }
    if (workspace == null) {
      return true;
    }
    return !isMatchSet(cat, workspace.getCatSet(), true, true);
  }
  
  /**
   * Without a member filter, only read rights decide, with the computed-root flag passed through.
   * With a filter, there is no member to check, so every category is filtered. A category in or
   * above memberRootSet is kept before canWorkOn is consulted, so ancestors on the path to the
   * member's roots stay visible even when canWorkOn would reject them.
   */
  public boolean isMemberFiltered(Category cat) {
    if (filterMember == FILTER_NONE) {
      return !cat.canBeReadBy(loggedMember, true, computedRoots.contains(cat));
    }
    
    if (loggedMember == null) {
      return true;
    }
    
    if (isMatchSet(cat, memberRootSet, false, true)) {
      return false;
    }
    
    // /!\ ALWAYS AFTER memberRootSet /!\
    return !canWorkOn(cat);
  }
  
  /**
   * In FILTER_NONE mode, a category is workable only if it is a root or lies under one, so
   * ancestors shown only to reach a deep root render as disabled names without links or enabled
   * inputs.
   */
  protected boolean canWorkOn(Category cat) {
    
    // Is Calculated root 
    boolean isRoot = computedRoots.contains(cat);
    
    if (filterMember == FILTER_READ) {
      return loggedMember.canUseCategory(cat, true, isRoot);
    }
    if (filterMember == FILTER_EDIT) {
      return loggedMember.canManageCategory(cat, true, isRoot);
    }
    return isMatchSet(cat, roots, true, false);
  }
  
  /**
   * With highlightDescendant, categories below a highlighted one are highlighted too.
   */
  public boolean isNameHighlighted(Category cat) {
    return isMatchSet(cat, highlightCatSet, highlightDescendant, false);
  }
  
  /**
   * A node is styled open when it is in, or with the matching flag above, an opened, highlighted
   * or selected category, or when it sits within openLevel of the top. With openedLevel 2 and
   * openLevel 1, level 2 gives 0 < 1 (open) and level 1 gives 1 < 1 (not open).
   */
  public boolean isNodeOpen(Category cat, int level) {
    if (isMatchSet(cat, openedCatSet, false, openParent)) {
      return true;
    }
    if (isMatchSet(cat, highlightCatSet, false, openHighlighted)) {
      return true;
    }
    if (isMatchSet(cat, widgetSelectedSet, false, openWidgetSelected)) {
      return true;
    }
    if (level > 0 && openedLevel - level < openLevel) {
      return true;
    }
    return false;
  }
  
  public boolean isWidgetSelected(Category cat) {
    return isMatchSet(cat, widgetSelectedSet, widgetSelectDescendant, widgetSelectParent);
  }
  
  /**
   * Tests run in order: a disabled form field disables every input, then categories the member
   * cannot work on, then non-selectable ones when widgetDisableSelectable is set (the default),
   * then zero counts when widgetDisablePubCount is set, and finally the disabled set with its
   * descendant and parent flags.
   */
  public boolean isWidgetDisabled(Category cat, int pubCount) {
    
      if (formHandler != null && fieldName != null) {
        FieldStatus status = formHandler.getFieldStatus(fieldName);
        if (status != null && status.isDisabled()) {
          return true;
        }
      }
      
      if (!canWorkOn(cat)) {
        return true;
      }
      
      if (widgetDisableSelectable && !cat.isSelectable()) {
        return true;
      }
      
      if (widgetDisablePubCount && pubCount == 0) {
        return true;
      }
      return isMatchSet(cat, widgetDisabledSet, widgetDisableDescendant, widgetDisableParent);
  }
  
  public boolean isWidgetExclusive(Category cat) {
    return widgetExclusive;
  }
  
  /*--------------------  GETTER  --------------------*/
  public String getAjaxSuffix() {
    return ajaxSuffix;
  }
  
  
  public Set getFilteredSet() {
    return filteredSet;
  }
  
  public short getFilterMember() {
    return filterMember;
  }
  
  public boolean isFilterWorkspace() {
    return filterWorkspace;
  }
  
  public boolean isEditDisplay() {
    return editDisplay;
  }
  
  public String getRedirect() {
    return redirect;
  }
  
  public short getWidget() {
    return widget;
  }
  
  public String getWidgetName() {
    return widgetName;
  }
  public boolean getToggleLink() {
    return toggleLink;
  }

  /*--------------------  SETTER  --------------------*/
  //EditPublicationHandler
  public void setFormHandler(EditPublicationHandler formHandler) {
    this.formHandler = formHandler;
  }
  //Tag name
  public void setFieldName(String fieldName){
    this.fieldName = fieldName;
  }
  
  // FUNCTION 
  public void setNodeFunction(String function){
    this.nodeFunction = function;
  }
  
  public void setNodeAjaxSuffix(String suffix){
    this.ajaxSuffix = suffix;
  }

  // NODE TOGGLE
  public void setOpenedCatSet(Set openedCatSet){
    // The set setters ignore null, so these sets never become null through them.
    if (openedCatSet != null) {
      this.openedCatSet = openedCatSet;
    }
  }
  
  public void setOpenParent(boolean openParent){
    this.openParent = openParent;
  }
  
  public void setOpenLevel(int openLevel){
    this.openLevel = openLevel;
  }
  
  // REMOVED
  public void setRemovedCatSet(Set removedCatSet){
    if (removedCatSet != null) {
      this.removedCatSet = removedCatSet;
    }
  }
  //HIGHLIGHT
  public void setHighlightCatSet(Set highlightCatSet){
    if (highlightCatSet != null) {
      this.highlightCatSet = highlightCatSet;
    }
  }
  
  public void setOpenHighlighted(boolean openHighlighted){
    this.openHighlighted = openHighlighted;
  }
  
  public void setHighlightDescendant(boolean highlightDescendant){
    this.highlightDescendant = highlightDescendant;
  }
  
  // WIDGET  
  public void setWidget(short widget) {
    this.widget = widget;
  }
  
  public void setWidgetName(String widgetName) {
    this.widgetName = widgetName;
  }
  
  public void setWidgetSelectedSet(Set widgetSelectedSet) {
    if (widgetSelectedSet != null) {
      this.widgetSelectedSet = widgetSelectedSet;
    }
  }
  
  public void setOpenWidgetSelected(boolean openWidgetSelected) {
    this.openWidgetSelected = openWidgetSelected;
  }
  
  public void setWidgetSelectDescendant(boolean widgetSelectDescendant) {
    this.widgetSelectDescendant = widgetSelectDescendant;
  }
  
  public void setWidgetSelectParent(boolean widgetSelectParent) {
    this.widgetSelectParent = widgetSelectParent;
  }
  
  public void setWidgetDisabledSet(Set widgetDisabledSet) {
    if (widgetDisabledSet != null) {
      this.widgetDisabledSet = widgetDisabledSet;
    }
  }
  
  public void setWidgetDisableDescendant(boolean disableDescendant) {
    this.widgetDisableDescendant = disableDescendant;
  }
  
  public void setWidgetDisableParent(boolean disableParent) {
    this.widgetDisableParent = disableParent;
  }
  
  public void setWidgetDisableSelectable(boolean widgetDisableSelectable) {
    this.widgetDisableSelectable = widgetDisableSelectable;
  }
  
  public void setWidgetFunction(String function) {
    this.widgetFunction = function;
  }
  
  public void setWidgetExclusive(boolean widgetExclusive) {
    this.widgetExclusive = widgetExclusive;
  }
  
  public void setWidgetDisablePubCount(boolean widgetDisablePubCount) {
    this.widgetDisablePubCount = widgetDisablePubCount;
  }
  
  
  // DISPLAY
  public void setRightsDisplay(boolean rightsDisplay) {
    isRightsDisplay = rightsDisplay;
  }

  public void setHelpDisplay(boolean helpDisplay) {
    isHelpDisplay = helpDisplay;
  }
  
  public void setPortalDisplay(boolean portalDisplay) {
    isPortalDisplay = portalDisplay;
  }
  
  public void setWorkspaceDisplay(boolean workspaceDisplay) {
    isWorkspaceDisplay = workspaceDisplay;
  }
  
  public void setWorkspaceModelDisplay(boolean workspaceModelDisplay) {
    this.displayWorkspaceModel = workspaceModelDisplay;
  }

  
  public void setEditDisplay(boolean editDisplay) {
    // Records that the value was set explicitly; setJcmsContext forces editDisplay to false when
    // it was not.
    isEditDisplay = true;
    this.editDisplay = editDisplay;
  }

  public void setPubCountDisplay(boolean pubCountDisplay) {
    isPubCountDisplay = pubCountDisplay;
  }
  
  //Display only category with at least one pub 
  public void setPubCountDisplayCat(boolean pubCountCategory) {
    isPubCountDisplayCat = pubCountCategory;
  }
  
  public void setPubReadableDisplay(boolean pubReadDisplay) {
    isPubReadableDisplay = pubReadDisplay;
  }
    
  
  // FILTER
  public void setFilterMember(short filterMember) {
    this.filterMember = filterMember;
  }
  
  public void setFilterWorkspace(boolean filterWorkspace) {
    this.filterWorkspace = filterWorkspace;
  }

  // PUBLICATION COUNT
  public void setPubCountClass(Class pubCountClass) {
    this.pubCountClass = pubCountClass;
  }
  
  public void setPubCountPstatus(boolean pubCountPstatus) {
    this.pubCountPstatus = pubCountPstatus;
  }
  
  public void setPubCountSet(Set pubCountSet) {
    if (pubCountSet != null) {
      this.pubCountSet = pubCountSet;
    }
  }
  
  // EDIT CATEGORY
  public void setEditParam(String editParam) {
    this.editParam = editParam;
  }
  
  // STRONG ELEMENT
  public void setNameStrong(boolean nameStrong) {
    this.nameStrong = nameStrong;
  }
  
  // NAME LINK
  public void setNameLink(String nameLink) {
    this.nameLink = nameLink;
    // Test specific treecat 
    if (Util.notEmpty(nameLink) && nameLink.equals(NAME_LINK_DISPLAY)) {
      this.nameLinkIsDisplay = true;
    }
  }
  
  public void setNameLinkPubCount(boolean nameLinkPubCount) {
    this.nameLinkPubCount = nameLinkPubCount;
  }
  
  public void setNameLinkNavigate(boolean navigate) {
    this.nameLinkNavigate = navigate;
  }
  
  public void setNameLinkRegexp(boolean nameLinkRegexp) {
    this.nameLinkRegexp = nameLinkRegexp;
  }
  
  // CONTEXT MENU
  public void setCtxMenu(boolean isCtxMenu) {
    this.isCtxMenu = isCtxMenu;
  }

  public void setToggleLink(boolean toggleLink) {
    this.toggleLink = toggleLink;
  }

  public void setRedirect(String redirect) {
    // Marks the redirect as explicit so setJcmsContext does not replace it with the current URL.
    this.isRedirect = true;
    this.redirect = redirect;
  }

  public void setPortalLink(String portalLink) {
    this.portalLink = portalLink;
  }
  
  public void setPortalLinkRegexp(boolean portalLinkRegexp) {
    this.portalLinkRegexp = portalLinkRegexp;
  }
  
  public void setCss(String css) {
    // The leading space separates the custom classes from the ones before them in getRoots.
    this.css = " " + css;
  }
  
  public void setProxy(TreeCatProxy proxy) {
    // A null proxy is ignored, keeping the default TreeCatProxy.
    if (proxy != null) {
      this.proxy = proxy;
    }
  }
  
  public void setDragDrop(boolean isDragDrop) {
    this.isDragDrop = isDragDrop;
  }
  
  /*--------------------  FIELDS  --------------------*/
  // REFERENCED ELEMENTS
  protected transient EditPublicationHandler formHandler;
  protected transient String fieldName;

  //REMOVED CATEGORY
  protected transient Set      removedCatSet = new TreeSet();
  
  //FILTER
  protected transient short   filterMember = FILTER_NONE;
  protected transient boolean filterWorkspace = false;

  // CONTEXT MENU
  protected transient boolean isCtxMenu = true;
  
  // ROOTS (filtered)
  protected transient Collection memberRootSet = null;
  
  // NODE FUNCTION
  protected transient String nodeFunction = "Ajax.Tree.toggleOpenClose(this);";
  /**
   * Used both as the ul id and as the prefix of widget input ids, so two trees on one page need
   * different suffixes.
   */
  protected transient String ajaxSuffix = "ajaxTC";

  // OPENED
  protected transient Set     openedCatSet  = new TreeSet();
  protected transient boolean openParent = true;
  protected transient int openLevel  = 0;
  /**
   * Starting level of the last inner render, read by isNodeOpen.
   */
  private   transient int openedLevel = 0;
  
  // WIDGET (RADIO OR CHECKBOX)
  protected transient short widget = WIDGET_NONE;
  protected transient String widgetName   = null;

  // WIDGET SELECT
  protected transient Set  widgetSelectedSet = new TreeSet();
  protected transient boolean widgetSelectDescendant = false;
  protected transient boolean widgetSelectParent = false;
  
  // WIDGET DISABLED
  protected transient Set widgetDisabledSet = new TreeSet();
  protected transient boolean      widgetDisableDescendant = false;
  protected transient boolean      widgetDisableParent = false;
  /**
   * On by default, so categories that are not selectable get disabled inputs and the ul gets the
   * selectable class.
   */
  protected transient boolean      widgetDisableSelectable = true;
  protected transient boolean widgetDisablePubCount = false;

  //FUNCTION
  protected transient String widgetFunction = "";
  protected transient boolean widgetExclusive = false;
  protected transient boolean openWidgetSelected = true;

  
  // STRONG, NAME LINK
  protected transient boolean nameStrong = false;
  /**
   * Empty by default, which makes getNodeLink return names without links.
   */
  protected transient String nameLink = "";
  protected transient boolean nameLinkPubCount = false;
  protected transient boolean nameLinkNavigate = true;
  protected transient boolean nameLinkRegexp = false;
  //Specific treeCat to display link
  protected transient boolean nameLinkIsDisplay = false;
  // HIGHLIGHT
  protected transient boolean toggleLink = true;
  protected transient Set      highlightCatSet = new TreeSet();
  protected transient boolean highlightDescendant = false;
  protected transient boolean openHighlighted = true;

  // PUBLICATION COUNT
  protected transient boolean isPubCountDisplay = false;
  protected transient boolean isPubCountDisplayCat= false;

  /**
   * Publications are counted for this class unless pubCountSet is given.
   */
  protected transient Class     pubCountClass = Content.class;
  protected transient boolean   pubCountPstatus = true;
  protected transient Set       pubCountSet = null;
  
  //  PUBLICATION READABLE
  protected transient boolean isPubReadableDisplay = false;
  private transient Set pubReadableCatSet = new TreeSet();

  // PORTALS
  protected transient boolean isPortalDisplay = true;
  protected transient String portalLink = "";
  protected transient boolean portalLinkRegexp = false;

  // RIGHTS, HELP
  protected transient boolean isRightsDisplay = false;
  protected transient boolean isHelpDisplay = true;
  
  // WS DISPLAY
  protected transient boolean isWorkspaceDisplay = true;
  protected transient boolean displayWorkspaceModel = true;

  // Specific CSS
  protected transient String css  = "";

  // DragDrop
  protected transient boolean isDragDrop = true;
  
  // EDIT LINK
  protected transient boolean isEditDisplay = false;
  /**
   * Effective edit flag; isEditDisplay only records whether setEditDisplay was called.
   */
  protected transient boolean editDisplay = false;
  protected transient String editParam = null;
  /**
   * Redirect target for edit links, defaulted in setJcmsContext to the encoded current request
   * URL.
   */
  protected transient String redirect = null;
  
  //PROXY
  protected transient TreeCatProxy proxy = new TreeCatProxy();

  
  
  /*----------  RETURNED BY getChildren()  ----------*/
  //used in jsp
  public transient int          countAllField = 0;
  /**
   * These counters are read by pages and only increase; nothing in this class resets them between
   * renders.
   */
  public transient int          countField = 0;
  public transient int          countWidget = 0;
  public transient Set          filteredSet = new TreeSet();
  public transient int          computedLevel = 0;
  /**
   * Null until the first non-empty inner render; getChildren(String[], String[]) uses it to choose
   * between a refresh and a full render.
   */
  public transient Collection   computedRoots = null;

  
  /*--------------------  AJAX  --------------------*/
  public transient Collection roots = null;
  /**
   * Saved by getRoots so AJAX refreshes render with the same roots, level and root display flag.
   */
  public transient int  level = 1;
  public transient boolean rootDisplay = true;
  public transient boolean computeAncestor = false;
  protected transient boolean isRedirect = false;

  @Override
  public void setJcmsContext(JcmsJspContext context) {
    super.setJcmsContext(context);
    HttpServletRequest request = context.getRequest();  
    // Unless setRedirect or setEditDisplay was called, redirect becomes the encoded URL of this
    // request and editDisplay becomes false.
    redirect = !isRedirect ? ServletUtil.encodeURL(ServletUtil.getUrl(request)) : redirect;
    editDisplay = !isEditDisplay ? false : editDisplay;
  }
}
