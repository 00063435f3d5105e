package com.daldator.jcms.taglib;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.EditableData;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Group;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TemplatePolicyManager;
import com.daldator.jcms.TypeTemplateEntry;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.ui.IconManager;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.ServletUtil;
import com.daldator.util.TreeNode;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * JSP body tag that renders one edit icon for a data, or, when no data is set, add icons for the
 * allowed types: a single link for one type, a contextual menu for several. Output is produced in
 * doEndTag, and clean() runs in its finally block because the container may reuse the same
 * instance for another tag.
 */
public class EditTag extends BodyTagSupport implements JcmsConstants {

  public static final String REVISION = "$Revision: 136189 $";

  private static final Logger logger   = Logger.getLogger(EditTag.class);
 
  /**
   * Session attribute holding a per-session counter, stored as a String, that keeps the add menu
   * ids on a page distinct.
   */
  public static final String EDITTAG_COUNTER   = EditTag.class.getName() + ".EDITTAG_COUNTER";
  public static final String ICON_ADD              = "edittag-add";
  public static final String ICON_UPLOAD           = "edittag-upload";
  public static final String ICON_UPDATE           = "edittag-edit";
  public static final String ICON_PAGE             = "edittag-noedit";
  public static final String ICON_UPDATE_FIELD     = "edittag-edit-field";
  
  /**
   * Request attribute holding an additional CSS class for the next edit icon.
   * Usage in jspf headers:
   *        <% request.setAttribute(EditTag.JCMS_EDIT_TAG_CSS, "edittag-style"); %>
   * The attribute is removed from the request once used by an edit icon.
   */
  public static final String JCMS_EDIT_TAG_CSS = "jcms.edit-tag.css";

  public static final int POPUP_WIDTH   = 900;
  public static final int POPUP_HEIGHT  = 600;

  //
  // Tag Properties
  //
  protected Channel          channel       = null;
  protected Data             data          = null;
  protected String           target        = "";                // link target
  protected String           redirect      = "";
  protected boolean          redirectOnClosePopup = false;
  protected String           params        = "";
  protected String           queryString   = "";
  protected String           cids          = "";
  protected String           layerId       = "";
  protected Set<Class<?>>    typeSet       = new HashSet<>();
  protected String           usage         = "edit";
  protected boolean          popupContentTabOnly = false;
  protected String[]         fields;
  protected boolean          oneField      = false;
  protected String           customIcon    = null;
  protected String           customTitle   = null;
  protected int              openTab       = 0;
  protected boolean          ctxEdit       = true;
  protected String           bodyText;                          // set in doAfterBody()
  protected TreeNode         parentData    = null;              // not used
  protected String           ctxMenuText   = null;
  protected String           css           = ""; // CSS class to use
  protected Workspace        editWorkspace = null; 
  protected String           customBodyText;  // Body content for the add link

  public void setData(Data data)                   { this.data = data; }
  public void setPub(Publication data)             { this.data = data; }
  /**
   * The id is resolved at once through the channel, so data holds whatever getData returns for it.
   */
  public void setId(String id)                     { this.data = Channel.getChannel().getData(id); }
  public void setQuerystring(String q)             { this.queryString = q; }
  /**
   * Comma-separated type names are added to the existing typeSet, so repeated calls accumulate.
   * Names the channel cannot resolve are skipped without a message.
   */
  public void setType(String t) {
    if (Util.isEmpty(t)) { return; }

    String[] typeArray = Util.split(t, ",");
    for (int i = 0; i < typeArray.length; i++) {
      try {
        Class<?> type = Channel.getChannel().getClass(typeArray[i]);
        typeSet.add(type);
      } catch (ClassNotFoundException e) {
        // Unknown types are ignored
      }
    }
  }
  public void setCids(String cids)                 { this.cids = cids; }
  public void setTarget(String target)             { this.target = target; }
  public void setRedirect(String redirect)         { this.redirect = redirect; }
  public void setParentData(TreeNode parent)       { this.parentData = parent; }
  public void setEditWorkspace(Workspace ws)       { this.editWorkspace = ws; }
  public final void setRedirectOnClosePopup(boolean b) { this.redirectOnClosePopup = b; }
  public void setParams(String params)             { this.params = params; }
  public void setLayerId(String layerId)           { this.layerId = layerId; }

  public void setTypeSet(Set<Class<?>> typeSet)    { this.typeSet = typeSet; }
  /**
   * This overwrites usage, and setFields also forces "editPopup", so the later call wins. The
   * static getEditIcon calls setPopup first, so non-empty fields always end in a popup.
   */
  public void setPopup(boolean p)                  { this.usage = p ? "editPopup" : "edit"; }
  public void setContentOnly(boolean c)            { this.popupContentTabOnly = c; }

  public void setFields(String fields)             {
    if (Util.isEmpty(fields)) { return; }

    // Fields may be separated by spaces or commas. oneField is true only for exactly one field.
    // Empty input keeps the previous fields and usage.
    this.fields = Util.split(fields, " ,");
    this.oneField = this.fields != null && this.fields.length == 1;
    this.usage = "editPopup";
  }

  public void setIcon(String icon)                 { customIcon = icon; }
  public void setIconTitle(String value)           { customTitle = value; }
  public void setOpenTab(int value)                { openTab = value; }

  public void setCtxEdit(boolean yesorno)          { ctxEdit = yesorno; }

  /**
    * Set the text shown next to the add icon of the contextual add menu
    */
  public void setCtxMenuText(String text)          { ctxMenuText = text; }

  /**
    * Set the CSS class to use with the edit link 
    * (default: none).
    */
  public void setCss(String css)                   { this.css = (css == null) ? "" : css; }

  /**
    * Set the body content for the add link. 
    * It takes precedence over the tag body.
    */
  public void setCustomBodyText(String body)       { this.customBodyText = (body == null) ? "" : body; }

  /**
   * Restores defaults so a reused instance does not carry attributes into the next tag. Fields not
   * reset keep their value unless the next tag sets them again.
   */
  protected void clean() {
    channel       = null;
    // data, popupContentTabOnly and parentData are not reset here
    target        = "";
    redirect      = "";
    redirectOnClosePopup = false;
    params        = "";
    queryString   = "";
    cids          = "";
    layerId       = "";
    typeSet       = new HashSet<>();
    usage         = "edit";
    fields        = null;
    oneField      = false;
    customIcon    = null;
    customTitle   = null;
    openTab        = 0;
    ctxEdit       = true;
    bodyText      = null;
    ctxMenuText   = null;
    css           = "";
    editWorkspace = null;
    customBodyText = null;
  }

  /**
   * Returns the HTML output: the edit HTML tag and the add/edit icons based on the properties
   */
  private String generateHtml() {
   // The request must carry the "jcmsContext" attribute. If it is absent, the call below throws a
   // NullPointerException, which doEndTag logs, and the tag prints nothing.
   JcmsJspContext jcmsContext = (JcmsJspContext) pageContext.getRequest().getAttribute("jcmsContext");
    // The context is rebuilt when the request's context belongs to another page context, for
    // example an included page, so request and output match this page.
    if (jcmsContext.getPageContext() != pageContext) {
      jcmsContext = new JcmsJspContext(pageContext);
    }
    HttpServletRequest request = jcmsContext.getRequest();
    Member me         = jcmsContext.getLoggedMember();
    String userLang   = jcmsContext.getUserLang();
    // An explicit editWorkspace takes precedence over the context workspace.
    Workspace spaceWs = editWorkspace != null ? editWorkspace : jcmsContext.getWorkspace();

    // Cannot edit, show nothing
    if (data != null && (data instanceof Publication ? 
        !jcmsContext.isEditIcon(spaceWs, (Publication) data) : 
        Util.isEmpty(typeSet) ? 
            !jcmsContext.isEditIcon(null, null) : 
            !jcmsContext.isEditIconForPublish(null, typeSet))) {
      // This check runs only when data is set. Publications are checked against the workspace.
      // Other data use the generic check, or the publish check when types are given. Add icons
      // skip it and rely on the per-type checks below.
      return null;
    }
    
    // If the channel is readOnly, show nothing
    channel = Channel.getChannel();
    if (!channel.isDataWriteEnabled()) {
      return null;
    }
    
    StringBuffer html = new StringBuffer();

    if (data != null) {

      // 1. Edit - building an edit icon
      if (!data.isPersisted()) {
        // Unsaved data cannot be edited, so no icon is shown.
        return null;
      }

      // The template policy may change usage. This must happen before getAnchorParams, which
      // decides on popup parameters from usage.
      usage = TemplatePolicyManager.getInstance().getTemplateUsage(data, usage);

      String url = getAnchorParams(jcmsContext, null);
      generateUpdateIcon(jcmsContext, url, data, html);

    } else {

      // 2. Add - computing an add icon
      //
      QueryHandler qh = null;
      if (Util.notEmpty(queryString)) {
        qh = new QueryHandler(queryString);
      }
      // A workspace named in the query string replaces the space workspace only when it differs.
      if (qh != null && qh.getWorkspace() != null && !JcmsUtil.isSameId(qh.getWorkspace(), spaceWs)) {
        spaceWs = qh.getWorkspace(); 
      }
      // Nothing can be added to a closed workspace.
      if (spaceWs != null && spaceWs.isClosed()) {
        return null;
      }
      
      // This must run before the empty typeSet test, since it adds the types found in the query
      // string.
      Set<Category> catSet = computeCategoryAndTypeSet(qh);

      // No type to add: show nothing
      if (Util.isEmpty(typeSet)) {
        return null;
      }
      
      // User cannot read/add in one of the categories: show nothing
      for (Category c : catSet) {
        // An anonymous visitor (me null) skips this category check.
        if (me != null && !me.canUseCategory(c)) {
          return null;
        }
      }
      
      // The categories are passed to canPublish under the key "rpf.categories".
      HashMap<String, ?> context = Util.getHashMap("rpf.categories", catSet);
  
      List<String> addIcons = new ArrayList<>();
      List<String> addIconsWithLabel = new ArrayList<>();
      // The sorted order sets the order of the links in the add menu.
      Set<Class<?>> set = JcmsUtil.getSortedClass(typeSet, spaceWs, userLang);
      // Template policy rewrites usage for each type. The original is saved here and restored
      // after the loop so each type starts from it.
      String orgUsage = usage;
      String addIconWithBodyText = "";
      
      for (Class<?> pc : set) {
        // Category is accepted even without a workspace. Other types need publish rights in the
        // workspace.
        if ((spaceWs != null && spaceWs.canPublish(pc)) || pc == Category.class) {
          usage = TemplatePolicyManager.getInstance().getTemplateUsage(pc, orgUsage);

          String url = getAnchorParams(jcmsContext, catSet);
          // Generation of the icon for multiple type AddIcon
          String iconStr = generateAddIcon(pc, spaceWs, me, context, url, userLang, ServletUtil.getContextPath(request), false, true);
          String iconStrWithLabel = generateAddIcon(pc, spaceWs, me, context, url, userLang, ServletUtil.getContextPath(request), true, false);
          boolean withCss = Util.notEmpty(css);
          addIconWithBodyText = generateAddIcon(pc, spaceWs, me, context, url, userLang, ServletUtil.getContextPath(request), true, withCss, true);
          // A type counts only when it yields an icon. Both lists grow together, so they stay the
          // same length.
          if (Util.notEmpty(iconStr)) {
            addIcons.add(iconStr);
            addIconsWithLabel.add(iconStrWithLabel);
          }
        }
      }
      usage = orgUsage;
      if (Util.isEmpty(addIcons)) {
        return null;
      }

      // A single type: one add link, otherwise a contextual menu
      if (addIcons.size() == 1) {
        String text = null;
        
        if (Util.notEmpty(bodyText)) {
          text = bodyText;
        } else {
          text = IconManager.getInstance().getHtmlIcon(getIcon(ICON_ADD), JcmsUtil.glp(userLang, "ui.com.alt.add"), null, null);
        }
        
        if (Util.notEmpty(addIconWithBodyText)) {
          // Replace the anchor content with the body content
          Document dom = Jsoup.parse(addIconWithBodyText);
          Element anchor = dom.getElementsByTag("A").first();
          html.append(anchor.html(text).outerHtml());
        } else {
          // Add one icon
          Document dom = Jsoup.parse(addIcons.get(0));
          Element anchor = dom.getElementsByTag("A").first();
          html.append(anchor.html(text));
        }
        

      } else {
        // A missing or non-numeric counter counts as 0.
        int currentCounter = Util.toInt(Util.getString(request.getSession().getAttribute(EDITTAG_COUNTER),
                                                       "0"), 0);   
        // Count the number of menu to add different Id on each edit tag
        String currentDivId = (Util.isEmpty(layerId) ? "ctxEditAddMenu" + currentCounter : layerId) + System.currentTimeMillis();

        String hideAdd = "";
      	JcmsContext jcmsCurrentContext = channel.getCurrentJcmsContext();
        if (jcmsCurrentContext != null && jcmsCurrentContext instanceof JcmsJspContext) {
        	JcmsJspContext jspContext = (JcmsJspContext)jcmsCurrentContext;
        	// In the front office, a menu the context would not show is still rendered, but with
        	// the hidden class.
        	if (!jspContext.showEditIcon(spaceWs, data) && jcmsCurrentContext.isInFrontOffice()) {
        		hideAdd = "hidden ";
        	}
        }
        
        String idClassModal = "";
        // The "editModal" usage, which may come from the template policy, adds the modal class.
        if("editModal".equals(usage)) {
          idClassModal = " modal";
        }

        // currentDivId is placed in the link's class and used as the list id, which pairs the link
        // with its menu.
        html.append("<a href='#' ").append(JcmsUtil.getUntranslatedZoneAttribute(userLang)).append(" class='editArea ").append(css).append(" ctx-caret ctxmenu ").append(currentDivId).append(" ").append(hideAdd).append(idClassModal).append("'>");
        if (Util.notEmpty(bodyText)) {
          html.append(bodyText);
        } else {
          html.append(IconManager.getInstance().getHtmlIcon(getIcon(ICON_ADD), JcmsUtil.glp(userLang, "ui.com.alt.add"), null, null));
          if (Util.notEmpty(ctxMenuText)) {
            html.append(" " + ctxMenuText);
          }
        }
        html.append("</a>");
        
        // Generation of multiple type AddIcon
        html.append("<ul class='ctxMenu click ctx-add-menu' id='").append(currentDivId).append("' style='display: none;'>");
        for (String icon : addIconsWithLabel){
          html.append("<li class='icon'>").append(icon).append("</li>");
        }
        html.append("</ul>");
        // The counter moves on only when a menu is actually written.
        currentCounter++;
        request.getSession().setAttribute(EDITTAG_COUNTER, currentCounter + "");
      }
    }

    return html.toString();
  }

  /** Parameter in the <a href=""></a> link tag */
  protected String getAnchorParams(JcmsJspContext ctx, Set<Category> catSet) {
    // Popup mode is read from usage at call time, so this must be called after the template policy
    // has set usage.
    boolean isPopup = "editPopup".equals(usage);
    StringBuffer url = new StringBuffer(200);

    if (Util.isEmpty(redirect)) {
      // An empty redirect defaults to the current URL and is stored in the field, so later calls
      // for other types reuse it.
      redirect = ServletUtil.getUrl(ctx.getRequest(), false);
    }
    
    // params is appended as given, followed by "&amp;" because the URL ends up in an HTML
    // attribute.
    if (Util.notEmpty(params))            url.append(params + "&amp;");
    // Popup links encode the redirect with HttpUtil.encodeForURL. Other links use
    // ServletUtil.encodeURL.
    if (isPopup) {
      url.append("redirect=").append(HttpUtil.encodeForURL(redirect));
      url.append("&amp;redirectOnClosePopup=").append(redirectOnClosePopup);
    } else {
      url.append("redirect=").append(ServletUtil.encodeURL(redirect));
    }
    // Categories are passed only on add links, with each id in its own cids parameter.
    if (data == null && Util.notEmpty(catSet)) {
      url.append("&amp;cids=" + JcmsUtil.dataListToString(new ArrayList<>(catSet), "&amp;cids="));
    }
    if (isPopup) {
      url.append("&amp;popupEdition=true");
      if (popupContentTabOnly) url.append("&amp;showContentTabOnly=true");
    }

    if (Util.notEmpty(fields)) {
      for (int i = 0; i < fields.length; i++) {
        url.append("&amp;editField=" + fields[i]);
      }
    }

    // openTab 0 means the default tab, so no parameter is sent.
    if (openTab != 0)                 url.append("&amp;openTab=" + openTab);

    return url.toString();
  }

  /**
   * Computes the {@link Category} {@link Set} and the class {@link Set} from the {@link QueryHandler} passed and from the cids and the type values of the {@link EditTag}.
   * @param qh
   * @return the Category set
   */
  protected Set<Category> computeCategoryAndTypeSet(QueryHandler qh) {
    // A TreeSet keeps the categories sorted and without duplicates.
    Set<Category> catSet = new TreeSet<>();

    if (qh != null) {
      // Get categories from query handler
      if (Util.notEmpty(qh.getCids())) {
        catSet.addAll(JcmsUtil.stringToDataList(Util.join(qh.getCids(), ","), ",", Category.class));
      }

      // Get types from query handler
      if (Util.notEmpty(qh.getTypes())) {
        for (int i = 0; i < qh.getTypes().length; i++) {
          try {
            Class<?> c = channel.getClass(qh.getTypes()[i]);
            // Unless the query asks for the exact type, all subtypes are added to the tag's
            // typeSet as well.
            if (!qh.getExactType()) {
              typeSet.addAll(channel.getSubTypeList(c));
            }
            typeSet.add(c);
          } catch (ClassNotFoundException e) {
            // An unknown type in the query string is logged and skipped.
            logger.warn("Could not find class " + qh.getTypes()[i] + " while retrieving category Set and/or type Set from query string : " + queryString);
          }
        }
      }
    }

    // Get categories from edit tag if filled
    if (Util.notEmpty(cids)) {
      // The tag's cids, separated by spaces or commas, are added to those from the query string.
      catSet.addAll(JcmsUtil.stringToDataList(cids, " ,", Category.class));
    }

    return catSet;
  }

  /**
   * Return true if the given member have write access to the given data.
   * @param data The data to manage
   * @param member The member with which we want to work
   * @param ctx the context giving the current workspace, may be null
   * @return true if the member can edit the data
   */
  protected boolean canEditData(Data data, Member member, JcmsJspContext ctx) {
    // Check on Data
    if (data == null) {
      return false;
    }
    
    if(!(data instanceof EditableData)) {
      // Data that is not EditableData is never reported as editable.
      return false;
    }
    
    if (data instanceof Publication) {
      Publication pub = (Publication) data;
      // Publications need a logged member who can work on them.
      return member != null && member.canWorkOn(pub);
    }
    else {
      // Other data go through a write check against the current workspace, passed as
      // "ACL_WORKSPACE".
      Map<String, Object> params = Util.getHashMap("ACL_WORKSPACE", ctx != null ? ctx.getWorkspace() : null);
      if (data.checkWrite(OP_UPDATE, member, false, params).hasFailed()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Appends the edit icon of the given data to the result,
   * or nothing if the data cannot be edited.
   * @param data the data to edit
   * @param result the string buffer containing the result and preceding output
   */
  protected void generateUpdateIcon(JcmsJspContext ctx, String url, Data data, StringBuffer result) {
    String userLang = ctx.getUserLang();
    boolean canEdit = canEditData(data, ctx.getLoggedMember(), ctx);
    String icon     = getIcon(ICON_UPDATE);
    String dataName = JcmsUtil.unescapeHtml(data.getDataName(ctx.getUserLang()));
    String title    = getTitle(JcmsUtil.glp(userLang, getTitleProperty(data), dataName));
    String aClass   = null;
    
    Workspace ws = null;
    if (data instanceof Publication) {
      ws = ((Publication)data).getWorkspace();
    }
    
    // When the member cannot edit in the front office, only workers of the publication's workspace
    // still get an icon. Outside the front office, the tag continues to the next check.
    if(!canEdit && ctx.isInFrontOffice() && (ws == null || !ctx.getLoggedMember().isWorker(ws))) { // This edit link is only for workers
      return; 
    }

    String cssFromRequest = (ctx.getRequest() != null) ? (String) ctx.getRequest().getAttribute(JCMS_EDIT_TAG_CSS) : "";
    // The request CSS is appended to the tag CSS. It is removed just after, so it styles only this
    // icon.
    css += (Util.notEmpty(cssFromRequest)) ? " " + cssFromRequest : "";
    if (ctx.getRequest() != null) {
      // To avoid passing the CSS value from one edit tag to the next 
      ctx.getRequest().removeAttribute(JCMS_EDIT_TAG_CSS);
    }
    
    boolean isPopup = "editPopup".equals(usage);
    
    // && binds tighter than ||. Publications not limited to one field, and members, get a
    // contextual menu when ctxEdit is on. The menu is shown even without edit rights, using the
    // no-edit icon.
    if ((data instanceof Publication && !oneField || data instanceof Member) && ctxEdit) {
      if (!canEdit) {
        icon = getIcon(ICON_PAGE);
        title = JcmsUtil.glp(userLang, "ui.com.alt.noedit");
      }
      aClass = "ctxmenu ctx-caret";
    } else {
      // no contextual menu: show nothing if the data cannot be edited
      if (!canEdit) {
        return;
      }
    }
    
    if (isPopup) {
      if (fields != null && fields.length == 2) {
        channel.getTypeFieldEntry(data.getClass(), fields[0], true);
      }
      // Single-field popup edits use the field icon and title.
      if (oneField) {
        icon = getIcon(ICON_UPDATE_FIELD);
        title = JcmsUtil.glp(userLang, "ui.com.alt.editField");
      }
    }

    // When bodyText is set, the icon is passed as null so the body replaces the pencil.
    getEditIcon(data.getId(), ctx.getContextPath(), userLang, usage, target, Util.isEmpty(bodyText) ? icon : null, title, bodyText, url, aClass, canEdit, result, css, fields);
  }

  private String getTitleProperty(Data data) {
    if (data instanceof Publication) {
      return "ui.com.btn.edit-pub";
    } else if (data instanceof Member || data instanceof Group || data instanceof Workspace || data instanceof Category) {
      // The key uses the simple class name, so a Member gives "ui.com.btn.edit-Member".
      return "ui.com.btn.edit-" + data.getClass().getSimpleName();
    }
    return "ui.com.btn.edit-data";
  }

  /**
    * Build an add icon for <b>type</b> type publication or category
    * @param type pub type
    * @param spaceWs the workspace
    * @param context <code>Map</code> containing the category in which the icon create the content.
    * @param userLang user lang
    * @param contextPath webapp context path
    * @param withLabel if true, the type label is appended after the icon
    * @param withCss if true, append the CSS class name (current property value);
    *             if false, don't use any CSS class name
    * @return add icon html
    */
  protected String generateAddIcon(Class<?> type, Workspace spaceWs, Member me, Map<String, ?> context, String url, String userLang, String contextPath, boolean withLabel, boolean withCss, boolean bodyTextAsLabel) {
      // The channel may still be null when this is called through generateAddIconWithLabel.
      if (channel == null) {
        channel = Channel.getChannel();
      }
    
      // Type must be either Category or a valid Publication type
      if (Category.class != type && type == null) { return null; }
      
      // PortalElement, types unknown to the channel and abstract types get no add icon.
      if (type.equals(PortalElement.class)) {
        return null;
      } else if (channel.getTypeEntry(type) == null) {
        return null;
      } else if (channel.getTypeEntry(type).isAbstract()) {
        return null;
      }
  
      // User does not act on a category and can't publish in this workspace
      if (me != null && (Category.class != type || !Util.notEmpty(me.getCategoryRootSet()))) {
          if (!me.canPublish(type, spaceWs, context)) {
              return null;
          }
      }
  
      boolean isPopup = "editPopup".equals(usage);

      String hideAdd = "";
      JcmsContext jcmsContext = Channel.getChannel().getCurrentJcmsContext();
      if (jcmsContext != null && jcmsContext instanceof JcmsJspContext) {
        JcmsJspContext jspContext = (JcmsJspContext)jcmsContext;
        if (!jspContext.showEditIcon(spaceWs, null, type) && jcmsContext.isInFrontOffice()) {
          hideAdd = "hidden ";
        }
      }

      String idClassModal = "";
      if("editModal".equals(usage)) {
        idClassModal = " modal";
      }
      StringBuffer addIcon = new StringBuffer(512);

      TypeTemplateEntry ttentry;
      String path;
      String label = null;

      // File documents open a document chooser instead of an edit form. A "makeLink2.jsp"
      // reference in the URL switches to the widget chooser.
      if (FileDocument.class.isAssignableFrom(type)) {
          String portlet = "";
          if (url == null)
              url = "";
          // Compute if the portlet makeLink2.jsp is referenced in the URL parameters
          if (url != null && (url.indexOf("makeLink2.jsp") >= 0))
              portlet = "makeLink2.jsp";

          // MakeDocument
          StringBuilder query = new StringBuilder();
          // spaceWs must be non-null here, since its id goes into the query.
          query.append("ws=").append(spaceWs.getId()).append("&amp;type=").append(Util.getClassShortName(type)).append("&amp;").append(url);

          // AddDocument here
          addIcon.append("<a ").append(JcmsUtil.getUntranslatedZoneAttribute(userLang)).append(" class='editArea ").append(hideAdd + idClassModal).append(withCss ? " " + css : "").append("' href='#' ");
          if (Util.isEmpty(portlet)) {
              addIcon.append("onclick=\"JCMS.window.Modal.showJSP('work/docChooserModal.jsp?nbElt=1&amp;refresh=true&amp;pstatus=0&amp;id=&amp;" + query + "'); return false;\">");
          } else {
              addIcon.append("onclick=\"+JCMS.form.Widget.openDocChooser(" + (withLabel ? "false" : "this") + ",false,'" + query + "'); return false;\">");
          }
          if(Util.notEmpty(customBodyText)) {
            // Set the body if provided
            addIcon.append(customBodyText);
          } else if (Util.notEmpty(bodyText) && Util.getSize(typeSet) < 2) {
            // The tag body is used only when fewer than two types are offered. Otherwise each
            // entry shows its type icon and label.
            addIcon.append(bodyText);
          } else {
            addIcon.append(JcmsUtil.getHtmlIcon(type));
            label = channel.getTypeLabel(type, spaceWs, userLang);
          }

      } else if (type == Category.class) {
          addIcon.append("<a ").append(JcmsUtil.getUntranslatedZoneAttribute(userLang)).append(" class='editArea ").append(hideAdd + idClassModal);
          if (isPopup) {
            addIcon.append("popup-lg");
          }
          addIcon.append("' href=\"");
          
          path = "work/editCat.jsp";

          String separator = (path.indexOf('?') < 0) ? "?" : "&amp;";
          
          String additionalParam = url;
          
          // The workspace is passed outside popups when the member belongs to it and has category
          // roots there.
          if (Util.notEmpty(spaceWs) && !isPopup
              && me != null && me.belongsToWorkspace(spaceWs)
              && Util.notEmpty(me.getCategoryRootSet(spaceWs))) {
            // Pass the workspace when the member has category roots in it
            additionalParam = additionalParam.length() > 0 ? additionalParam +"&amp;ws=" + spaceWs.getId() : "ws=" + spaceWs.getId();
          }
          
          if (!isPopup) {
            // createCat=true is sent only outside popups.
            additionalParam = additionalParam.length() > 0 ? additionalParam + "&amp;createCat=true" : "createCat=true";            
          }

          addIcon.append(path).append(separator).append(additionalParam);

          // Popup links never get a target.
          addIcon.append("\" ").append((isPopup || Util.isEmpty(target)) ? "" : (" target='" + target + "'")).append(">");
          label = JcmsUtil.glp(userLang, "ui.com.lbl.category");
          if (Util.notEmpty(bodyText)) {
            addIcon.append(bodyText);
          } else {
            addIcon.append(JcmsUtil.getHtmlIcon(type));
          }

      } else {
          addIcon.append("<a ").append(JcmsUtil.getUntranslatedZoneAttribute(userLang)).append(" class='editArea ").append(hideAdd + idClassModal);
          if (isPopup) {
            addIcon.append("popup-lg ");
          }
          addIcon.append(withCss ? " " + css : "");
          addIcon.append("' href=\"");
          // The template path depends on usage. Without a template entry, the path is empty and
          // the link starts with "?".
          ttentry = Publication.getTemplateEntry(usage, false, (Class<? extends Data>) type, spaceWs);
          path = ttentry == null ? "" : ttentry.getPath();
          String jspParam = (path.indexOf('?') < 0) ? "?" : "&amp;";
          url = url == null ? "" : url;
          // The workspace id is always appended, so spaceWs must be non-null for publication
          // types.
          url = url.length() > 0 ? url + "&amp;ws=" + spaceWs.getId() : "ws=" + spaceWs.getId();
          addIcon.append(path).append(jspParam).append(url);

          addIcon.append("\" ").append((isPopup || Util.isEmpty(target)) ? "" : (" target='" + target + "'")).append(">");
          if(Util.notEmpty(customBodyText)) {
            // Set the body if provided
            addIcon.append(customBodyText);
          } else if(bodyTextAsLabel && Util.notEmpty(bodyText)) {
            addIcon.append(bodyText);
          } else {
            label = channel.getTypeLabel(type, spaceWs, userLang);
            addIcon.append(JcmsUtil.getHtmlIcon(type));
          }
      }
      // The label is added only for labelled, non-body-text variants. It stays null when a custom
      // or tag body was used.
      if (!bodyTextAsLabel && withLabel && Util.notEmpty(label)) {
        addIcon.append("&nbsp;");
        addIcon.append(label);
        addIcon.append("&nbsp;");
      }
      addIcon.append("</a>");
      return addIcon.toString();
  }

  public String generateAddIcon(Class<?> type, Workspace spaceWs, Member me, Map<String, ?> context, String url, String userLang, String contextPath, boolean withLabel, boolean withCss) {
       // Same as the full form, with the body text not used as label.
       return generateAddIcon(type, spaceWs, me, context, url, userLang, contextPath, withLabel, withCss, false); 
  }
 
  /**
   * Return the add icon building the anchor parameters from the param values.
   *
   * @param type publication type
   * @param spaceWs Workspace
   * @param userLang user lang
   * @param me logged member
   * @param popup tag property set by {@link EditTag#setPopup(boolean)}
   * @param catSet cid set for Category or linked Publication
   * @return the add icon
   */
  public String generateAddIconWithLabel(Class<?> type, Workspace spaceWs, String userLang, Member me, boolean popup, Set<Category> catSet) {
    // This changes the tag's own usage and redirect. The literal "$DISPLAY_URL$" is sent as the
    // redirect.
    setPopup(popup);
    setRedirect("$DISPLAY_URL$");
    
    JcmsJspContext jcmsContext = (JcmsJspContext) pageContext.getRequest().getAttribute("jcmsContext");
    HashMap<String, ?> context = Util.getHashMap("rpf.categories", catSet);
    // The request is taken from the request's context before it may be replaced below.
    HttpServletRequest request = jcmsContext.getRequest();
    if (jcmsContext.getPageContext() != pageContext) {
      jcmsContext = new JcmsJspContext(pageContext);
    }
    
    return generateAddIcon(type, spaceWs, me, context, getAnchorParams(jcmsContext, catSet), userLang, ServletUtil.getContextPath(request), true, false);
  }

  private String getIcon(String icon) {
    if (customIcon != null) {
      return customIcon;
    }
    return icon;
  }

  private String getTitle(String title) {
    if (customTitle != null) {
      return customTitle;
    }
    return title;
  }


  //////////////////////////////////////////////
  //
  // BodyTagSupport Methods
  //
  //////////////////////////////////////////////

  public int doAfterBody() throws JspException {
    try {
      BodyContent body = getBodyContent();
      // The body is kept as text and printed later by the tag itself. SKIP_BODY evaluates it only
      // once.
      if (body != null)                     this.bodyText = body.getString();
    }
    catch (Exception e) {
      logger.warn(e.getMessage(), e);
      throw new JspException("EditTag: " + e.getMessage(), e);
    }
    return TagSupport.SKIP_BODY;
  }


  public int doEndTag() throws JspException {
    try {
      String r = generateHtml();
      // Null means there is nothing to show, so nothing is printed.
      if (r == null) {
        return TagSupport.EVAL_PAGE;
      }
      pageContext.getOut().print(r);
    }
    catch (IOException e) {
      throw new JspException("EditTag: " + e.getMessage());
    } catch (RuntimeException e) {
      logger.warn("An exception occured: " + e.getMessage(), e);
      return TagSupport.EVAL_PAGE;
    } finally {
      // Runs on every exit, including the early returns.
      clean();
    }
    return TagSupport.EVAL_PAGE;
  }
  
  //////////////////////////////////////////////
  //
  // Facilities
  //
  //////////////////////////////////////////////

  /**
   * Return the add icon corresponding to the given tag properties
   *
   * @param ctx JcmsJspContext
   * @param queryString the query String
   * @param typeSet class Set
   * @param cids category ids string
   * @param isPopup true to open in popup window, false otherwise
   * @param redirect target url after add
   * @param params additional params
   * @param layer the layer id to update
   * @return someHTML
   */
  public static String getAddIcon(JcmsJspContext ctx, String queryString,
                                  Set<Class<?>> typeSet, String cids, boolean isPopup,
                                  String redirect, String params, String layer) {
    // A fresh tag bound to the caller's page context is used for one call. clean() is not needed
    // since the instance is dropped.
    EditTag tag = new EditTag();
    tag.setPageContext(ctx.getPageContext());
    tag.setQuerystring(queryString);
    tag.setTypeSet(typeSet);
    tag.setCids(cids);
    tag.setPopup(isPopup);
    tag.setRedirect(redirect);
    tag.setParams(params);
    tag.setLayerId(layer);
    return tag.generateHtml();
  }

  /**
   * Return the edit icon corresponding to the given tag properties
   *
   * @param ctx JcmsJspContext
   * @param id the publication id
   * @param redirect the url to redirect after edit
   * @param params parameters
   * @param isPopup is popup window
   * @param fields list of fields
   *
   * @return pub's html editIcon 
   */
  public static String getEditIcon(JcmsJspContext ctx, String id, String redirect,
                                   String params, boolean isPopup, String fields) {
    EditTag tag = new EditTag();
    tag.setPageContext(ctx.getPageContext());
    tag.setId(id);
    tag.setRedirect(redirect);
    tag.setParams(params);
    tag.setPopup(isPopup);
    tag.setFields(fields);
    return tag.generateHtml();
  }

  /**
   * Build one edit icon
   * Appears as a Pencil (edit) icon
   */
  public static void getEditIcon(String id, String ctx, String lang, String usage, String target, String icon, String title, String body, String url, String aClass, boolean isEditIcon, StringBuffer result, String css, String[] theFields) {

    // A non-null aClass means the link opens a contextual menu.
    boolean isCtxMenu = (aClass != null);
    boolean isPopup   = "editPopup".equals(usage);

    String cssDiv = Util.notEmpty(css) ? " " + css : "";
    String hideEdit = "";
    String idClassModal = "";
    
    JcmsContext jcmsContext = Channel.getChannel().getCurrentJcmsContext();
    if (jcmsContext != null && jcmsContext instanceof JcmsJspContext) {
      JcmsJspContext jspContext = (JcmsJspContext)jcmsContext;
      // In the front office, an icon the context would not show gets the hidden class.
      if (!jspContext.showEditIcon(jcmsContext.getWorkspace(), Channel.getChannel().getData(id)) && jcmsContext.isInFrontOffice()) {
        hideEdit = "hidden ";
      }
    }
    
    if("editModal".equals(usage)) {
      idClassModal = " modal";
    }
    
    if (isEditIcon) {
      // Build the A-tag to the edit page
      // expected: [jspPage?] + params
      Data pub = Channel.getChannel().getData(id);
      // Data that is not a publication, or an unknown id, goes to "edit.jsp". A path that already
      // holds "?" gets "&amp;" instead.
      String path = pub != null && pub instanceof Publication ? ((Publication) pub).getTemplatePath(usage, false) : "edit.jsp";
      String jspPage = path + ((path.indexOf('?') < 0) ? "?" : "&amp;");
      String params = "id=" + id + (Util.notEmpty(url) ? "&amp;" + url : "");
      String href;

      if (pub instanceof Publication && ((Publication) pub).getWorkspace() != null) {
        params = params + "&amp;ws=" + ((Publication) pub).getWorkspace().getId();
      }

      // With context path "/app" and id "x", the link starts with "/app/edit.jsp?id=x".
      href = ctx + "/" + jspPage + params;

      if (Util.notEmpty(target)) {
        target = "target='" + target + "'";
      }

      // Editing specific fields always opens a popup without a contextual menu.
      if (Util.notEmpty(theFields)) {
        isPopup = true;
        isCtxMenu = false;
      }

      String style = "editArea "; 
      style += isCtxMenu ? "ctx-caret ctxmenu ID_" + id + " editArea " + hideEdit : "";
      style += isPopup && isCtxMenu ? "edit-popup" + idClassModal : "";
      style += isPopup && !isCtxMenu ? "popup popup-lg" + idClassModal : "";

      result.append("<a title=\"" + HttpUtil.encodeForHTMLAttribute(title) + "\" href=\"" + href + "\" class=\"" + style + cssDiv + "\"" + target + ">");
    }

    // icon is null when a body is given, and then only the body is written.
    if (icon != null){
      // Without edit link, the pencil opens the contextual menu
      if(!isEditIcon) {
        // Without edit rights, the pencil gets its own link that opens the menu, so anchors are
        // never nested.
        result.append("<a href=\"#\"  class=\"ctx-caret ctxmenu ID_" + id + " editArea\">");
      }
      
      result.append(IconManager.getInstance().getHtmlIcon(icon, "edit", title, isEditIcon ? "" : "editArea"));
      
      if(!isEditIcon) {
        result.append("</a>");
      }
    }
    
    if (Util.notEmpty(body)) {
      if (icon != null) {
        // A space separates the icon from the body.
        result.append(" ");
      }
      result.append(body);
    }
    if (isEditIcon) {
      result.append("</a>");
    }
  }
}
