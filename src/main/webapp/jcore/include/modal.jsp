<%--
  The include of ModalTag (keys modal, modal-form, modal-form-handler): a dialog with the title and
  the body of the tag. With an operation (op, set by the tag from its form handler) the body is a
  form, posted to the tag's url or else to this page, with the CSRF token and the button of the
  operation.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.taglib.IncludeTag" %><%
  String title = IncludeTag.getIncludeString(request, "title", null);
  String op = IncludeTag.getIncludeString(request, "op", null);
  String url = IncludeTag.getIncludeString(request, "url", ServletUtil.getResourcePath(request));
%><div class="<%= HttpUtil.encodeForHTMLAttribute(("modal " + IncludeTag.getIncludeString(request, "css", "")).trim()) %>" <%= IncludeTag.getIncludeString(request, "htmlAttributes", "") %>>
<% if (title != null) { %><h2 class="modal-title"><%= HttpUtil.encodeForHTML(title) %></h2><% } %>
<% if (op != null) { %><form method="post" action="<%= HttpUtil.encodeForHTMLAttribute(url) %>">
<input type="hidden" name="csrftoken" value="<%= csrfToken %>"><% } %>
<%= IncludeTag.getIncludeString(request, IncludeTag.INCLUDE_BODY, "") %>
<% if (op != null) { %><button type="submit" name="<%= HttpUtil.encodeForHTMLAttribute(op) %>" value="true"><%= JcmsUtil.glp(userLang, IncludeTag.getIncludeString(request, "button", "ui.com.btn.save")) %></button>
</form><% } %>
</div>
