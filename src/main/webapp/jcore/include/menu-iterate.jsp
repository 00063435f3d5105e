<%--
  The include of MenuTag with a MenuInfo and no body (key menu-iterate): the tree of the MenuInfo
  (its root, unless displayMenuInfoRoot is false, then its children), each node a link, down to
  maxDepthLevel.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.taglib.IncludeTag, com.daldator.jcms.taglib.menu.MenuInfo, java.io.IOException" %><%!
  private static void printItems(JspWriter out, Collection<MenuInfo> nodes, int maxDepth) throws IOException {
    out.print("<ul>");
    for (MenuInfo node : nodes) {
      out.print(node.isActive() ? "<li class=\"active\">" : "<li>");
      String label = HttpUtil.encodeForHTML(Util.getString(node.getLabel(), ""));
      if (Util.notEmpty(node.getLink())) {
        out.print("<a href=\"" + HttpUtil.encodeForHTMLAttribute(node.getLink()) + "\" " + Util.getString(node.getHtmlAttributes(), "") + ">" + label + "</a>");
      } else {
        out.print(label);
      }
      if (Util.notEmpty(node.getChildren()) && (maxDepth < 0 || node.getDepthLevel() < maxDepth)) {
        printItems(out, node.getChildren(), maxDepth);
      }
      out.print("</li>");
    }
    out.print("</ul>");
  }
%><%
  MenuInfo root = (MenuInfo) IncludeTag.getIncludeObject(request, "menuInfo", null);
  int maxDepth = Util.toInt(IncludeTag.getIncludeObject(request, "maxDepthLevel", null), -1);
  boolean displayRoot = Util.toBoolean(IncludeTag.getIncludeObject(request, "displayMenuInfoRoot", null), true);
%><nav class="<%= HttpUtil.encodeForHTMLAttribute(("menu " + IncludeTag.getIncludeString(request, "css", "")).trim()) %>" id="<%= HttpUtil.encodeForHTMLAttribute(IncludeTag.getIncludeString(request, "id", "")) %>"><%
  if (root != null) {
    printItems(out, displayRoot ? Collections.singletonList(root) : root.getChildren(), maxDepth);
  } %></nav>
