/*
 * Writes an archive link for a publication into the page when archiving is allowed, and offers the
 * link builder as a static method. doStartTag resolves the target publication, then checks in turn
 * that data writes are enabled, that the publication can be archived, that the logged member may
 * archive it, and that edit icons apply; only after all of these does it print the link. The link
 * opens edit.jsp for the publication, with a confirmation message in the user's language.
 */
package com.daldator.jcms.taglib;

import com.daldator.jcms.Channel;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.ui.IconManager;
import com.daldator.util.ServletUtil;
import com.daldator.util.TreeNode;
import com.daldator.util.Util;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class ArchiveTag extends TagSupport implements JcmsConstants {

  public static final String REVISION = "$Revision: 129335 $";

  public static final String ICON_ARCHIVE_IN = "archive-in";

  Channel channel;
  Publication pub;

  String id = "";
  String redirect = "";

  // setter method of the "pub" tag attribute
  public void setPub(Publication pub) {
    this.pub = pub;
  }

  // setter method of the "id" tag attribute
  public void setId(String id) {
    this.id = id;
  }

  // setter method of the "redirect" tag attribute
  public void setRedirect(String redirect) {
    this.redirect = redirect;
  }

  /**
   * Returns SKIP_BODY on every path, so the tag body is never evaluated. Each failed check simply
   * prints nothing.
   */
  public int doStartTag() throws JspException {
    try {
      // Expects the request to carry a JcmsJspContext under the jcmsContext attribute.
      JcmsJspContext jcmsContext = (JcmsJspContext) pageContext.getRequest().getAttribute("jcmsContext");
      Member loggedMember = jcmsContext.getLoggedMember();

      channel = Channel.getChannel();

      if (!channel.isDataWriteEnabled()) {
        return SKIP_BODY;
      }

      String userLang = jcmsContext.getUserLang();

      Publication targetPub = pub;
      // The pub attribute takes precedence. id is looked up only when pub is unset and id is not
      // empty.
      if (targetPub == null && !Util.isEmpty(id)) {
        targetPub = channel.getPublication(id);
      }

      if (targetPub == null || !targetPub.canBeArchived(loggedMember)) {
        return SKIP_BODY;
      }

      if (loggedMember == null || !loggedMember.canArchive(targetPub)) {
        return SKIP_BODY;
      }

      if (!jcmsContext.isEditIcon(targetPub == null ? null : targetPub.getWorkspace(), targetPub)) {
        return SKIP_BODY;
      }

      // Print Icon
      printIcon(jcmsContext.getRequest(), targetPub, userLang);
    } catch (IOException e) {
      throw new JspException("ArchiveTag: " + e.getMessage());
    }

    return SKIP_BODY;
  }

  public int doEndTag() {
    return EVAL_PAGE;
  }

  void printIcon(HttpServletRequest request, Publication targetPub, String userLang) throws IOException {
    // An empty prefixMsg means no text follows the icon. workspaceFilter is carried over from the
    // current request parameters.
    String str = getArchiveIcon(targetPub, ServletUtil.getContextPath(request), userLang, redirect, "",
        request.getParameter("workspaceFilter"));
    pageContext.getOut().print(str);
  }

  public static String getArchiveIcon(Publication pub, String contextPath, String userLang, String redirect,
      String prefixMsg, String workspaceFilter) {
    StringBuilder url = new StringBuilder();
    url.append("<a class='editArea modal confirm");
    JcmsContext jcmsContext = Channel.getChannel().getCurrentJcmsContext();
    // In the front office with edit icons turned off, the link is still written but carries the
    // hidden class.
    if ((jcmsContext != null) && (jcmsContext instanceof JcmsJspContext)
        && (!((JcmsJspContext) jcmsContext).showEditIcon() && jcmsContext.isInFrontOffice())) {
      url.append(" hidden");
    }
    url.append("'");
    url.append(" href='").append(contextPath).append("/edit.jsp?id=").append(pub.getId())
        .append("&amp;opUpdate=true&amp;pstatus=20");
    // Values are URL-encoded and joined with &amp; because the URL sits inside an HTML attribute.
    if (Util.notEmpty(workspaceFilter)) {
      url.append("&amp;workspaceFilter=").append(ServletUtil.encodeURL(workspaceFilter));
    }
    if (Util.notEmpty(redirect)) {
      url.append("&amp;redirect=").append(ServletUtil.encodeURL(redirect));
    }
    url.append("'");
    String title = pub.getTitle(userLang);
    // A non-empty prefixMsg becomes text after the icon with an ellipsis added; for example,
    // Archive gives Archive.... An empty prefixMsg adds nothing.
    String suffix = Util.notEmpty(prefixMsg) ? (prefixMsg + "...") : "";
    String msg = "";
    // Tree nodes get the deep-archive message, which also receives the node's children joined by
    // Util.join.
    if (pub.isTreeNode()) {
      msg = JcmsUtil.glp(userLang, "msg.js.confirm-deep-archive", title, Util.join(((TreeNode) pub)
          .getTreeChildren(), ", ", 3, "..."));
    } else {
      msg = JcmsUtil.glp(userLang, "msg.js.confirm-archive", title);
    }
    // Italic tags are removed from the message before it is encoded for the HTML attribute.
    url.append(" data-daldator-text=\"")
        .append(HttpUtil.encodeForHTMLAttribute(msg.replaceAll("(<i>)|(</i>)", ""))).append("\"");
    url
        .append(">")
        .append(IconManager.getInstance().getHtmlIcon(ICON_ARCHIVE_IN,
            JcmsUtil.glp(userLang, "ui.com.alt.archive"))).append("&nbsp;");
    url.append(suffix);
    url.append("</a>");
    return url.toString();
  }

}
