<%--
  The versions of a publication (VersionHandler): their list, one version (vid), the differences
  of two (vids), and the revert or deletion of a version; a deleted publication is restored by
  reverting one of its versions.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.VersionHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  Publication last = formHandler.getLastPub();
  String id = HttpUtil.encodeForHTMLAttribute(Util.getString(request.getParameter("id"), ""));
%><%!
  // Primitive and category fields have getters of their own: getFieldValue reads object fields only
  static String fieldValue(TypeFieldEntry tfe, Publication pub, String lang, Member member) throws Exception {
    Object value = tfe.isTypePrimitive() ? tfe.getFieldValueAsString(pub, lang)
        : tfe.isTypeCategory() ? pub.getCategoryFieldValue(tfe.getName(), member) : pub.getFieldValue(tfe.getName(), lang);
    return value == null ? "" : String.valueOf(value);
  }
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.com.alt.version") %>: <%= last == null ? "" : HttpUtil.encodeForHTML(last.getTitle(userLang)) %></h1>
<% if (formHandler.showVersion() || formHandler.showDiff()) {
     Publication oldPub = formHandler.showDiff() ? formHandler.getOldVersion() : null;
     Publication newPub = formHandler.showDiff() ? formHandler.getNewVersion() : formHandler.getSelectedVersion(); %>
<table>
  <tr><th></th><% if (oldPub != null) { %><th><%= oldPub.getVersionString() %></th><% } %><th><%= newPub.getVersionString() %></th></tr>
  <tr><td><%= JcmsUtil.glp(userLang, "ui.com.lbl.title") %></td>
    <% if (oldPub != null) { %><td><%= HttpUtil.encodeForHTML(oldPub.getTitle(userLang)) %></td><% } %>
    <td><%= HttpUtil.encodeForHTML(newPub.getTitle(userLang)) %></td></tr>
  <% for (TypeFieldEntry tfe : channel.getTypeFieldEntries(newPub.getClass())) {
       String newValue = fieldValue(tfe, newPub, userLang, loggedMember);
       String oldValue = oldPub == null ? null : fieldValue(tfe, oldPub, userLang, loggedMember);
       if (oldPub != null && newValue.equals(oldValue)) { continue; } %>
  <tr><td><%= HttpUtil.encodeForHTML(newPub.getTypeFieldLabel(tfe.getName(), userLang)) %></td>
    <% if (oldPub != null) { %><td><%= HttpUtil.encodeForHTML(oldValue) %></td><% } %>
    <td><%= HttpUtil.encodeForHTML(newValue) %></td></tr>
  <% } %>
</table>
<% } %>
<form method="post" action="work/version/version.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="id" value="<%= id %>">
  <table>
  <% List<Publication> reverseList = formHandler.getReverseVersionList();
     for (int i = 0; i < reverseList.size(); i++) {
       Publication version = reverseList.get(i);
       int vid = reverseList.size() - 1 - i; %>
    <tr>
      <td><input type="checkbox" name="vids" value="<%= vid %>"<%= formHandler.isSelectedVersion(vid) ? " checked" : "" %>></td>
      <td><a href="work/version/version.jsp?id=<%= id %>&amp;vid=<%= vid %>"><%= version.getVersionString() %></a></td>
      <td><%= HttpUtil.encodeForHTML(version.getTitle(userLang)) %></td>
      <td><%= java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT, userLocale).format(version.getMdate()) %></td>
      <td><%= version.getOpAuthor() == null ? "" : HttpUtil.encodeForHTML(version.getOpAuthor().getFullName()) %></td>
      <td><button type="submit" name="vid" value="<%= vid %>"><%= JcmsUtil.glp(userLang, "ui.com.btn.show") %></button></td>
    </tr>
  <% } %>
  </table>
  <button type="submit"><%= JcmsUtil.glp(userLang, "ui.work.ver.btn.compare") %></button>
</form>
<% if (formHandler.showVersion()) { %>
<form method="post" action="work/version/version.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="id" value="<%= id %>">
  <input type="hidden" name="vid" value="<%= formHandler.getSelectedVersionIndex() %>">
  <button type="submit" name="opRevert" value="true"><%= JcmsUtil.glp(userLang, "ui.work.ver.btn.revert") %></button>
  <% if (formHandler.getSelectedVersion().isDBData()) { %>
  <button type="submit" name="opDelete" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.delete") %></button>
  <% } %>
</form>
<% } %>
<%@ include file="/jcore/doFooter.jsp" %>
