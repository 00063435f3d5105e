package com.daldator.jcms.taglib;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.ui.IconManager;
import com.daldator.jcms.uicomponent.DataAttribute;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.io.IOException;
import java.text.MessageFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * DeleteTag tag to print an icon with the link to delete the data
 */
public class DeleteTag extends TagSupport implements JcmsConstants {

  public static final String REVISION = "$Revision: 133099 $";

  Channel channel;

  Data data;
  String id                    = "";

  String redirect              = "";
  String icon                  = "";
  String css                   = "";
  DataAttribute dataAttribute;
  String htmlAttributes;
  String confirmMessage        = "";
  String text                  = "";

  public void setData(Data d) {
    data = d;
  }

  public void setId(String s) {
    id = s;
  }

  public void setRedirect(String s) {
    redirect = s;
  }

  public void setIcon(String s) {
    icon = s;
  }

  public void setDataAttribute(DataAttribute d) {
    dataAttribute = d;
  }

  /**
   * Define the css class of the delete link
   */
  public void setCss(String s) {
    css = s;
  }

  /**
   * Define additional html attributes
   * @param htmlAttributes
   */
  public void setHtmlAttributes(String htmlAttributes) {
    this.htmlAttributes = htmlAttributes;
  }

  /**
   * Define a confirmation message that will be displayed in the confirmation window when deleting
   */
  public void setConfirmMessage(String s) {
    confirmMessage = s;
  }

  /**
   * Defines a text displayed after the icon
   */
  public void setText(String s) {
    text = s;
  }

  @Override
  public int doStartTag() throws JspException {
    try {
      // The jcmsContext request attribute must be present; the calls below dereference it without
      // a null check.
      JcmsJspContext jcmsContext = (JcmsJspContext) pageContext.getRequest().getAttribute("jcmsContext");
      Member loggedMember = jcmsContext.getLoggedMember();
      channel = Channel.getChannel();

      // When data writing is disabled, the tag prints nothing.
      if (!channel.isDataWriteEnabled()) {
        return SKIP_BODY;
      }

      String userLang = (String) pageContext.getRequest().getAttribute("userLang");

      // An explicit data attribute takes precedence over id. An id that resolves to nothing means
      // nothing is printed.
      Data data = this.data;
      if (data == null && !Util.isEmpty(id)) {
        data = channel.getData(id);
      }
      if (data == null) {
        return SKIP_BODY;
      }

      boolean doDisplay = false;
      // Publications are checked against their own workspace; any other data is checked with no
      // workspace or publication.
      if (data instanceof Publication) {
        doDisplay = jcmsContext.isEditIcon(((Publication)data).getWorkspace(), (Publication)data);
      } else {
        doDisplay = jcmsContext.isEditIcon(null, null);
      }

      // The data can be edited and the user can delete it
      //
      if (doDisplay) {
        // The icon also requires delete rights on top of edit-icon display, so a failed check
        // prints nothing.
        if (data.checkDelete(loggedMember).hasFailed()) {
          return SKIP_BODY;
        }

        printIcon(jcmsContext.getRequest(), data, userLang);
      }
      return SKIP_BODY;
    }
    catch (IOException e) {
      throw new JspException("DeleteTag: " + e.getMessage());
    }
  }

  @Override
  public int doEndTag() {
    return EVAL_PAGE;
  }

  void printIcon(HttpServletRequest request, Data data, String userLang) throws IOException {
    JspWriter out = pageContext.getOut();
    String contextPath = ServletUtil.getContextPath(request);
    String wf = request.getParameter("workspaceFilter");
    // The tag never sets a title on the link, so no title attribute is rendered from here.
    String deleteLink = getDeleteLink(new DeleteLink().text(text)
                                                      .data(data)
                                                      .contextPath(contextPath)
                                                      .userLang(userLang)
                                                      .redirect(redirect)
                                                      .workspaceFilter(wf)
                                                      .icon(icon)
                                                      .css(css)
                                                      .dataAttribute(dataAttribute)
                                                      .htmlAttributes(htmlAttributes)
                                                      .confirmMessage(confirmMessage)
    );

    out.print(deleteLink);
  }

  // Static Helpers
  // ######################################################

  /**
   * Return the link to perform a delete of the given data.<br>
   * The link makes a call on the edit.jsp page to delete the corresponding
   * data.<br>
   *
   * @param data
   *          the data to delete
   * @param contextPath
   *          the servlet context path
   * @param userLang
   *          the user langage
   * @param redirect
   *          the optional target URL
   * @param text
   *          Optional text for the link
   * @param workspaceFilter
   *          the optional workspace identifier
   * @return the HTML link for the delete
   */
  public static String getDeleteIcon(Data data, String contextPath, String userLang, String redirect, String text, String workspaceFilter) {
    // A null icon becomes "trash-empty" in getDeleteLink.
    return getDeleteIcon(data, contextPath, userLang, redirect, text, workspaceFilter, null);
  }

  public static String getDeleteIcon(Data data, String contextPath, String userLang, String redirect, String text, String workspaceFilter, String icon) {
    return getDeleteLink(new DeleteLink().data(data)
                                         .contextPath(contextPath)
                                         .userLang(userLang)
                                         .redirect(redirect)
                                         .workspaceFilter(workspaceFilter)
                                         .icon(icon)
                                         .text(text)
                        );
  }

  /**
   * Return an ajaxified delete action link.<br>
   * When the link is clicked, it opens a window asking a confirmation to the user, before deleting the object
   * @see com.daldator.jcms.taglib.DeleteTag.DeleteLink
   * @param link
   * @return the ajaxified delete action link
   */
  public static String getDeleteLink(DeleteLink link) {
    // Only a null link is handled here. A link with null data fails later, when its id is read.
    if (link == null) return "";

    Channel channel = Channel.getChannel();
    StringBuilder res = new StringBuilder();

    res.append("<a class='editArea modal confirm");

    // For data which are not publications, use the danger style of the confirmation dialog
    if (!(link.getData() instanceof Publication)) {
      // instanceof is false for null, so non-publication data gets the danger style here.
      res.append(" confirm-danger");
    }

    // Determine if the user is on FO and if he's allowed to use the edit icons
    JcmsContext ctx = channel.getCurrentJcmsContext();
    if (ctx != null && ctx instanceof JcmsJspContext) {
      // The link is still emitted but gets the hidden class, and only in front office when edit
      // icons are off.
      if (!((JcmsJspContext) ctx).showEditIcon() && ctx.isInFrontOffice()) {
        res.append(" hidden");
      }
    }

    if (Util.notEmpty(link.getCss())) {
      res.append(" " + link.getCss());
    }
    // The class attribute is single-quoted, so the appended classes must not contain a single
    // quote.
    res.append("'"); // end class attribute

    // [href]
    res.append(" href='")
        .append(link.getContextPath())
        .append("/edit.jsp?id=")
        .append(link.getData().getId())
        .append("&amp;opDelete=true&amp;confirm=true");

    if (Util.notEmpty(link.getWorkspaceFilter())) {
      // The workspaceFilter and redirect values are URL-encoded, while the data id is inserted as
      // it is.
      res.append("&amp;workspaceFilter=").append(ServletUtil.encodeURL(link.getWorkspaceFilter()));
    }

    if (Util.notEmpty(link.getRedirect())) {
      res.append("&amp;redirect=").append(ServletUtil.encodeURL(link.getRedirect()));
    }

    res.append("'");

    // [/href]

    String confirmMessage = Util.getString(link.getConfirmMessage(), (String) link.getData().getExtraInfo("msg.confirm-delete"));

    // [title]
    if (Util.notEmpty(link.getTitle())) {
      res.append(" title=\"")
         .append(HttpUtil.encodeForHTMLAttribute(link.getTitle()))
         .append("\"");
    }

    // [data-daldator-text]
    if (Util.notEmpty(confirmMessage)) {
      // Publications and other data read the message from different attributes, and only
      // publications also get a confirm URL.
      if (link.getData() instanceof Publication) { // If PUB
        res.append(" data-daldator-text=\"")
           .append(HttpUtil.encodeForHTMLAttribute(confirmMessage))
           .append("\"");
      } else { // If OBJ
        res.append(" data-daldator-confirm-message=\"")
           .append(HttpUtil.encodeForHTMLAttribute(confirmMessage))
           .append("\"");
      }
    }

    // [data-daldator-confirm-url]
    if (link.getData() instanceof Publication) {
      // Builds "<modal resource>?pubId=<id>"; for example, a resource "r.jsp" and id "a1" give
      // "r.jsp?pubId=a1".
      String confirmUrl = MessageFormat.format("{0}?pubId={1}", channel.getProperty("jcms.resource.include.confirm-modal.publication-delete"), link.getData().getId());
      res.append(" data-daldator-confirm-url=\"")
         .append(confirmUrl)
         .append("\"");
    }

    // [data-]
    if (Util.notEmpty(link.getDataAttribute())) {
      // Both extra-attribute strings are inserted exactly as given, padded with spaces so they
      // don't merge with neighbouring attributes.
      res.append(" " + link.getDataAttribute() + " ");
    }

    if (Util.notEmpty(link.getHtmlAttributes())) {
      res.append(" " + link.getHtmlAttributes() + " ");
    }

    // [Icon]
    String icon = Util.getString(link.getIcon(), "trash-empty");
    // The icon's alternative text is the "ui.com.alt.remove" label in the link's userLang.
    res.append("> ")
       .append(IconManager.getInstance().getHtmlIcon(icon, JcmsUtil.glp(link.getUserLang(), "ui.com.alt.remove")))
       .append(" ");

    // [Text]
    if (Util.notEmpty(link.getText())) {
      // The optional text follows the icon inside the anchor.
      res.append(link.getText());
    }

    res.append("</a>");
    return res.toString();
  }

  /**
   * Class used to define the a delete link
   */
  public static class DeleteLink {
    /**
     * Builder for getDeleteLink. Each setter returns this so calls can be chained, and every field
     * is optional except data.
     */
    private Data            data;
    private String           contextPath;
    private String           userLang;
    private String           redirect;
    private String           workspaceFilter;
    private String           icon;
    private String           css;
    private DataAttribute    dataAttribute;
    private String           htmlAttributes;
    private String           confirmMessage;
    private String           text;
    private String           title;

    /**
     * The delete link data
     */
    public DeleteLink data(Data data) {
      this.data = data;
      return this;
    }

    /**
     * The delete link context path
     */
    public DeleteLink contextPath(String contextPath) {
      this.contextPath = contextPath;
      return this;
    }

    /**
     * The delete link user lang
     */
    public DeleteLink userLang(String userLang) {
      this.userLang = userLang;
      return this;
    }

    /**
     * The delete link redirect value
     */
    public DeleteLink redirect(String redirect) {
      this.redirect = redirect;
      return this;
    }

    /**
     * The delete link title
     */
    public DeleteLink title(String title) {
      this.title = title;
      return this;
    }

    /**
     * The delete link workspace filter
     */
    public DeleteLink workspaceFilter(String workspaceFilter) {
      this.workspaceFilter = workspaceFilter;
      return this;
    }

    /**
     * The delete link icon
     */
    public DeleteLink icon(String icon) {
      this.icon = icon;
      return this;
    }

    /**
     * The delete link css
     */
    public DeleteLink css(String css) {
      this.css = css;
      return this;
    }

    /**
     * The delete link data-daldator properties
     */
    public DeleteLink dataAttribute(DataAttribute dataAttribute) {
      this.dataAttribute = dataAttribute;
      return this;
    }

    /**
     * The delete link html attributes
     */
    public DeleteLink htmlAttributes(String htmlAttributes) {
      this.htmlAttributes = htmlAttributes;
      return this;
    }

    /**
     * The delete link confirmation message
     */
    public DeleteLink confirmMessage(String confirmMessage) {
      this.confirmMessage = confirmMessage;
      return this;
    }

    /**
     * The delete link icon text
     */
    public DeleteLink text(String text) {
      this.text = text;
      return this;
    }

    public Data getData() {
      return data;
    }

    public String getContextPath() {
      return contextPath;
    }

    public String getUserLang() {
      return userLang;
    }

    public String getRedirect() {
      return redirect;
    }

    public String getTitle() {
      return title;
    }

    public String getWorkspaceFilter() {
      return workspaceFilter;
    }

    public String getIcon() {
      return icon;
    }

    public String getCss() {
      return css;
    }

    public DataAttribute getDataAttribute() {
      return dataAttribute;
    }

    public String getHtmlAttributes() {
      return htmlAttributes;
    }

    public String getConfirmMessage() {
      return confirmMessage;
    }

    public String getText() {
      return text;
    }
  }
}
