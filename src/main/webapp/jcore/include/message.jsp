<%--
  The include of MessageTag and ToastrTag (keys message, toastr): a message box of the level of
  the tag (as doMessageBox.jsp shows the handlers' messages), with its title, its text (msg, or
  message for a toastr) and the body of the tag.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.taglib.IncludeTag" %><%
  MessageLevel level = (MessageLevel) IncludeTag.getIncludeObject(request, "level", MessageLevel.INFO);
  String css = ("msg msg-" + level.getJcmsMessageLevel().toString().toLowerCase() + " " + IncludeTag.getIncludeString(request, "css", "")).trim();
  String title = IncludeTag.getIncludeString(request, "title", null);
  String titleTag = IncludeTag.getIncludeString(request, "titleTag", "div");
  String text = IncludeTag.getIncludeString(request, "msg", IncludeTag.getIncludeString(request, "message", ""));
%><div class="<%= HttpUtil.encodeForHTMLAttribute(css) %>">
<% if (title != null) { %><<%= titleTag %> class="msg-title"><%= HttpUtil.encodeForHTML(title) %></<%= titleTag %>><% } %>
<%= text %><%= IncludeTag.getIncludeString(request, IncludeTag.INCLUDE_BODY, "") %>
</div>
