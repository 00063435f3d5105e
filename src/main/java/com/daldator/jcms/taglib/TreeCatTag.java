/*
 * Renders a category tree as HTML by filling a TreeCat widget through the tag's attribute setters
 * and printing the markup that widget builds. Most setters only forward to the treecat instance. A
 * few values are also kept on the tag: the roots, the level, the counter name, the root flag, the
 * form handler and the field name. doStartTag first asks the form handler whether the field is
 * hidden. If it is shown, it binds the request's jcmsContext, registers the widget for ajax,
 * builds the roots and hidden inputs, adds a right-click menu for workers, puts the widget counter
 * in page scope and prints, then clean() resets the tag for its next use.
 */
package com.daldator.jcms.taglib;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.FieldStatus;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.handler.EditPublicationHandler;
import com.daldator.jcms.widget.TreeCat;
import com.daldator.jcms.widget.TreeCatJSONInterface;
import com.daldator.jcms.widget.TreeCatProxy;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.jabsorb.JSONRPCBridge;

/**
 * Tag handler for <code>treecat</code>
 */
public class TreeCatTag extends TagSupport {

  public static final String REVISION = "$Revision: 27753 $";

  // -------------------------------------------------------------------------
  // Attributes
  // -------------------------------------------------------------------------
  protected TreeCat treecat = new TreeCat();

  /**
   * @jcmsAttDesc the set of categories to display
   * @jcmsAttType com.daldator.jcms.Category
   * @jcmsAttUse either rootCat or rootSet
   */
  protected Set rootSet = null;

  /**
   * @jcmsAttDesc the number of levels displayed. By default, all levels are
   *              displayed. If negative values are set, only the ajax will be
   *              displayed.
   * @jcmsAttType int
   * @jcmsAttDVal n/a
   */
  protected int level = 0;

  /**
   * @jcmsAttDesc the name of the page scoped attribute saving the output value.
   *              By default, counterTreeCat is used as the name of the PageScope
   *              Attribute.
   * @jcmsAttType String
   * @jcmsAttDVal counterTreeCat
   */
  protected String widgetCounterName = "counterTreeCat";

  /**
   * @jcmsAttDesc Boolean to display rootSet
   * @jcmsAttType boolean
   * @jcmsAttDVal true
   */
  protected boolean rootDisplay = true;

  /**
   * Together with formHandler, decides in checkFieldStatus whether anything is rendered; both are
   * also forwarded to treecat by their setters.
   */
  protected String fieldName;
  protected EditPublicationHandler formHandler;

  /**
   * Utility that check the FieldStatus once for all depending of the current
   * formHandler and fieldName attribute
   * 
   * @return false if the field is hidden, true otherwise
   */
  private boolean checkFieldStatus() {
    // Both values are needed for the check; if either is null the tree is always rendered.
    if (formHandler != null && fieldName != null) {
      FieldStatus fieldStatus = formHandler.getFieldStatus(this.fieldName);
      // The default test runs before the hidden test, so a status reporting both default and
      // hidden still renders.
      if (fieldStatus.isDefault()) {
        return true;
      }
      if (fieldStatus.isHidden()) {
        return false;
      }
      return true;
    }
    return true;
  }

  // -------------------------------------------------------------------------
  // doStartTag()
  // -------------------------------------------------------------------------
  @Override
  public int doStartTag() throws JspException {

    // A hidden field prints nothing and sets no page-scope counter.
    if (!checkFieldStatus()) {
      return SKIP_BODY;
    }
    // The request must carry a jcmsContext attribute, because it is dereferenced below for the
    // JSON bridge.
    JcmsJspContext jcmsContext = (JcmsJspContext) pageContext.getRequest().getAttribute("jcmsContext");
    treecat.setJcmsContext(jcmsContext);
    // When openLevel is set in treecat, let openLevel set level
    if (level >= 0 && level < treecat.getOpenLevel()) {
      // Raises a non-negative level to the open level, so opened levels are actually rendered; for
      // example level 1 with openLevel 3 becomes 3, and level 0 with openLevel 2 becomes 2.
      // Negative levels are left as they are.
      level = treecat.getOpenLevel();
    }
    // Register ajax
    JSONRPCBridge jsonBridge = jcmsContext.getJSONBridge();
    if (jsonBridge != null) {
      // The bridge name is "AjaxTree" plus the ajax suffix, so trees on one page need different
      // suffixes to get separate objects. Only the TreeCatJSONInterface methods are exposed to the
      // client.
      jsonBridge.registerObject("AjaxTree" + treecat.getAjaxSuffix(), treecat, TreeCatJSONInterface.class);
    } else {
      // If no jsonBridge is available, there can be no ajax
      level = -1;
    }
    // Runs after both level adjustments, so a -1 set for a missing bridge takes effect here.
    String display = treecat.getRoots(this.rootSet, this.level, this.rootDisplay);
    // Print treecat
    String str = display + treecat.getHiddens();
    // Print right click ctxMenu for workers
    if (treecat.getLoggedMember() != null && treecat.getLoggedMember().isWorker()) {
      // With an empty rootSet the menu targets the channel's root category; otherwise it targets
      // the first element in the set's iteration order. After setRootCat that is the one category
      // given.
      String rootId = Util.isEmpty(rootSet) ? Channel.getChannel().getRootCategory().getId() : ((Data) rootSet.iterator().next()).getId();
      // The id attribute is added only for a non-empty suffix; for example suffix "x1" gives
      // id='proxy_x1'.
      String proxyId = Util.isEmpty(treecat.getAjaxSuffix()) ? "" : "id='proxy_" + treecat.getAjaxSuffix() + "'";
      // The ID_ class carries the root id for the context menu, and the message text is localized
      // in the tree's user language.
      str += "<div class='treecat-msg ctxCatMenu ID_" + rootId + "' " + proxyId + ">" + JcmsUtil.glp(treecat.getUserLang(), "msg.cat-editor.rightclick") + "</div>";
    }
    // Set before printing, under the configured name, so the page can read the widget count after
    // the tag.
    pageContext.setAttribute(widgetCounterName, treecat.countWidget);
    try {
      pageContext.getOut().print(str);
    } catch (IOException e) {
      // Wraps the write failure so it goes through the tag's declared exception type.
      throw new JspException(e);
    }
    // Tag handlers can be reused by the container, so the attributes are reset to their defaults
    // after the output is written.
    clean();
    return SKIP_BODY;
  }

  // -------------------------------------------------------------------------
  // doEndTag()
  // -------------------------------------------------------------------------
  @Override
  public int doEndTag() {
    // Lets the rest of the page be evaluated.
    return EVAL_PAGE;
  }

  // -------------------------------------------------------------------------
  // clean()
  // -------------------------------------------------------------------------
  protected void clean() {
    // A fresh widget drops every setting forwarded by the setters below, not only the fields reset
    // here.
    treecat = new TreeCat();
    this.rootSet = null;
    this.level = 0;
    this.widgetCounterName = "counterTreeCat";
    this.rootDisplay = true;
  }

  // -------------------------------------------------------------------------
  // Getter/Setter
  // -------------------------------------------------------------------------

  public void setLevel(int level) {
    // Zero is the default; a negative value is kept by doStartTag, while a positive value may be
    // raised to the open level.
    this.level = level;
  }

  /**
   * The variable declared for the JSP uses the same attribute with the same default, so both stay
   * in step.
   */
  public void setWidgetCounterName(String n) {
    this.widgetCounterName = n;
  }

  public void setRootSet(Set set) {
    // setRootSet and setRootCat both write rootSet, so the one called last wins.
    this.rootSet = set;
  }

  public void setRootCat(Category rootCat) {
    // The single category is wrapped in a new TreeSet; its id is then taken as the context-menu
    // root.
    this.rootSet = new TreeSet();
    this.rootSet.add(rootCat);
  }

  public void setRootDisplay(boolean rootDisplay) {
    this.rootDisplay = rootDisplay;
  }

  /**
   * @param v form handler for hidden management
   */
  public void setFormHandler(EditPublicationHandler v) {
    // Kept for checkFieldStatus and also passed to the widget.
    this.formHandler = v;
    treecat.setFormHandler(v);
  }

  /**
   * @param v the data field we want to render
   */
  public void setFieldName(String v) {
    // Kept for the hidden-field check and also passed to the widget.
    this.fieldName = v;
    treecat.setFieldName(v);
  }

  public void setNodeFunction(String v) {
    treecat.setNodeFunction(v);
  }

  public void setNodeAjaxSuffix(String v) {
    treecat.setNodeAjaxSuffix(v);
  }

  public void setOpenedCatSet(Set v) {
    // Forwarded only; the tag does not read the opened set itself.
    treecat.setOpenedCatSet(v);
  }

  public void setOpenParent(boolean openParent) {
    treecat.setOpenParent(openParent);
  }

  public void setOpenLevel(int openLevel) {
    // Read back in doStartTag to raise level, so it takes effect whatever order the attributes are
    // set in.
    treecat.setOpenLevel(openLevel);
  }

  public void setRemovedCatSet(Set set) {
    treecat.setRemovedCatSet(set);
  }

  public void setHighlightCatSet(Set set) {
    treecat.setHighlightCatSet(set);
  }

  public void setOpenHighlighted(boolean openHighlighted) {
    treecat.setOpenHighlighted(openHighlighted);
  }

  public void setHighlightDescendant(boolean highlightDescendant) {
    treecat.setHighlightDescendant(highlightDescendant);
  }

  public void setWidget(short widget) {
    treecat.setWidget(widget);
  }

  public void setWidgetName(String widgetName) {
    treecat.setWidgetName(widgetName);
  }

  public void setWidgetSelectedSet(Set set) {
    // Forwarded only; how selected categories are shown is decided by the widget.
    treecat.setWidgetSelectedSet(set);
  }

  public void setOpenWidgetSelected(boolean openWidgetSelected) {
    treecat.setOpenWidgetSelected(openWidgetSelected);
  }

  public void setWidgetSelectDescendant(boolean widgetSelectDescendant) {
    treecat.setWidgetSelectDescendant(widgetSelectDescendant);
  }

  public void setWidgetSelectParent(boolean widgetSelectParent) {
    treecat.setWidgetSelectParent(widgetSelectParent);
  }

  public void setWidgetDisabledSet(Set set) {
    treecat.setWidgetDisabledSet(set);
  }

  public void setWidgetDisableDescendant(boolean widgetDisableDescendant) {
    treecat.setWidgetDisableDescendant(widgetDisableDescendant);
  }

  public void setWidgetDisableParent(boolean widgetDisableParent) {
    treecat.setWidgetDisableParent(widgetDisableParent);
  }

  public void setWidgetDisableSelectable(boolean widgetDisableSelectable) {
    treecat.setWidgetDisableSelectable(widgetDisableSelectable);
  }

  public void setWidgetFunction(String widgetFunction) {
    treecat.setWidgetFunction(widgetFunction);
  }

  public void setWidgetExclusive(boolean widgetExclusive) {
    treecat.setWidgetExclusive(widgetExclusive);
  }

  public void setWidgetDisablePubCount(boolean widgetDisablePubCount) {
    treecat.setWidgetDisablePubCount(widgetDisablePubCount);
  }

  public void setRightsDisplay(boolean rightsDisplay) {
    treecat.setRightsDisplay(rightsDisplay);
  }

  public void setHelpDisplay(boolean helpDisplay) {
    treecat.setHelpDisplay(helpDisplay);
  }

  public void setPortalDisplay(boolean portalDisplay) {
    treecat.setPortalDisplay(portalDisplay);
  }

  public void setWorkspaceDisplay(boolean workspaceDisplay) {
    treecat.setWorkspaceDisplay(workspaceDisplay);
  }

  public void setWorkspaceModelDisplay(boolean workspaceModelDisplay) {
    treecat.setWorkspaceModelDisplay(workspaceModelDisplay);
  }

  public void setEditDisplay(boolean editDisplay) {
    treecat.setEditDisplay(editDisplay);
  }

  public void setPubCountDisplay(boolean pubCountDisplay) {
    treecat.setPubCountDisplay(pubCountDisplay);
  }

  public void setPubCountDisplayCat(boolean pubCountDisplayCat) {
    treecat.setPubCountDisplayCat(pubCountDisplayCat);
  }

  public void setPubReadableDisplay(boolean pubReadableDisplay) {
    treecat.setPubReadableDisplay(pubReadableDisplay);
  }

  public void setFilterMember(short filterMember) {
    // Forwarded only; the tag does not check the value.
    treecat.setFilterMember(filterMember);
  }

  public void setFilterWorkspace(boolean filterWorkspace) {
    treecat.setFilterWorkspace(filterWorkspace);
  }

  public void setPubCountClass(Class pubCountClass) {
    treecat.setPubCountClass(pubCountClass);
  }

  public void setPubCountPstatus(boolean pubCountPstatus) {
    treecat.setPubCountPstatus(pubCountPstatus);
  }

  public void setPubCountSet(Set pubCountSet) {
    treecat.setPubCountSet(pubCountSet);
  }

  public void setEditParam(String editParam) {
    treecat.setEditParam(editParam);
  }

  public void setNameStrong(boolean nameStrong) {
    treecat.setNameStrong(nameStrong);
  }

  public void setNameLink(String nameLink) {
    treecat.setNameLink(nameLink);
  }

  public void setNameLinkPubCount(boolean nameLinkPubCount) {
    treecat.setNameLinkPubCount(nameLinkPubCount);
  }

  public void setNameLinkNavigate(boolean nameLinkNavigate) {
    treecat.setNameLinkNavigate(nameLinkNavigate);
  }

  public void setNameLinkRegexp(boolean nameLinkRegexp) {
    treecat.setNameLinkRegexp(nameLinkRegexp);
  }

  public void setToggleLink(boolean toggleLink) {
    treecat.setToggleLink(toggleLink);
  }

  public void setRedirect(String redirect) {
    treecat.setRedirect(redirect);
  }

  public void setLoggedMember(Member loggedMember) {
    // The member read back from the widget decides whether the right-click menu is printed; only
    // workers get it.
    treecat.setLoggedMember(loggedMember);
  }

  public void setUserLang(String userLang) {
    // Used by doStartTag through getUserLang to localize the right-click message.
    treecat.setUserLang(userLang);
  }

  public void setWorkspace(Workspace workspace) {
    treecat.setWorkspace(workspace);
  }

  public void setCtxCategories(Category[] ctxCategories) {
    treecat.setCtxCategories(ctxCategories);
  }

  public void setResourcePath(String path) {
    treecat.setResourcePath(path);
  }

  public void setParameterMap(Map parameterMap) {
    treecat.setParameterMap(parameterMap);
  }

  public void setPortalLink(String portalLinkPage) {
    treecat.setPortalLink(portalLinkPage);
  }

  public void setPortalLinkRegexp(boolean portalLinkRegexp) {
    treecat.setPortalLinkRegexp(portalLinkRegexp);
  }

  public void setProxy(TreeCatProxy proxy) {
    // Forwarded only; the proxy id in the printed markup comes from the ajax suffix.
    treecat.setProxy(proxy);
  }

  public void setCss(String css) {
    treecat.setCss(css);
  }

  public void setCtxMenu(boolean ctxMenu) {
    treecat.setCtxMenu(ctxMenu);
  }

  public void setDragdrop(boolean dragdrop) {
    // The dragdrop attribute maps to the widget's setDragDrop.
    treecat.setDragDrop(dragdrop);
  }

}
