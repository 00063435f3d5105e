<%--
  The publications that the publication chooser finds (PubChooserHandler: super, text, ws...),
  each picked with pick() of work/doChooserPick.jsp; included by work/pubChooser.jsp, and the
  list that its search field refreshes.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.PubChooserHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (loggedMember == null || formHandler.validate()) {
    return;
  }
%><ul class="js-table-chooser-body">
<% for (Publication item : formHandler.getSortedSet()) { %>
  <li><a href="#" onclick="return pick('<%= item.getId() %>', '<%= HttpUtil.encodeForJavaScript(item.getTitle(userLang)) %>');"><%= HttpUtil.encodeForHTML(item.getTitle(userLang)) %></a> (<%= item.getId() %>, <%= HttpUtil.encodeForHTML(channel.getTypeLabel(item.getClass(), userLang)) %>)</li>
<% } %>
</ul>
