<%--
  The page that ArchiveManager renders to a file when it archives a publication (parameter id):
  its title and its fields, in the language of the archive.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  Publication pub = channel.getPublication(request.getParameter("id"));
  if (pub == null) {
    return;
  }
  request.setAttribute("title", pub.getTitle(userLang));
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<h1><%= HttpUtil.encodeForHTML(pub.getTitle(userLang)) %></h1>
<dl>
<% for (TypeFieldEntry tfe : channel.getTypeFieldEntries(pub.getClass())) { %>
  <dt><%= HttpUtil.encodeForHTML(pub.getTypeFieldLabel(tfe.getName(), userLang)) %></dt>
  <dd><%= HttpUtil.encodeForHTML(String.valueOf(Util.getString(pub.getFieldValue(tfe.getName(), userLang), ""))) %></dd>
<% } %>
</dl>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
