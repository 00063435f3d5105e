<%--
  The upload folder (FileHandler, for the administrators): the folders and files of a folder
  (subdir), and the handler's operations on them (query: addFolder, deleteItem, renameItem,
  pasteItem, cutAndPasteItem, with selectedItem and newItem), whose messages are shown.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="java.io.File" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.FileHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (loggedMember == null || !loggedMember.isAdmin()) {
    jcmsContext.sendForbidden();
    return;
  }
  if (formHandler.validate()) {
    return;
  }
  // The handler answers its messages as the script alert("...") of the page that called it
  String answer = "POST".equals(request.getMethod()) && jcmsContext.checkCSRF() ? formHandler.executeQuery() : "";
  java.util.regex.Matcher alert = java.util.regex.Pattern.compile("alert\\(\"(.*?)\"\\)").matcher(answer);
  while (alert.find()) {
    jcmsContext.addMsg(new JcmsMessage(JcmsMessage.Level.WARN, HttpUtil.encodeForHTML(alert.group(1))));
  }
  String subdir = HttpUtil.encodeForHTMLAttribute(formHandler.getSubdir());
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.work.file-chooser.title") %>: /<%= HttpUtil.encodeForHTML(formHandler.getSubdir()) %></h1>
<ul>
<% if (formHandler.getFolders() != null) {
     for (Object o : formHandler.getFolders()) { File folder = (File) o;
       String path = Util.isEmpty(formHandler.getSubdir()) ? folder.getName() : formHandler.getSubdir() + File.separator + folder.getName(); %>
  <li><a href="work/file.jsp?subdir=<%= ServletUtil.encodeURL(path) %>"><%= HttpUtil.encodeForHTML(folder.getName()) %>/</a></li>
<%   }
     for (Object o : formHandler.getFiles()) { File file = (File) o; %>
  <li><%= HttpUtil.encodeForHTML(file.getName()) %> (<%= file.length() %>)</li>
<%   }
   } %>
</ul>
<form method="post" action="work/file.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="subdir" value="<%= subdir %>">
  <select name="query">
    <% for (String query : new String[] { "addFolder", "deleteItem", "renameItem", "pasteItem", "cutAndPasteItem" }) { %>
    <option value="<%= query %>"><%= JcmsUtil.glp(userLang, "ui.work.file-chooser." + query) %></option>
    <% } %>
  </select>
  <label><%= JcmsUtil.glp(userLang, "ui.work.file-chooser.lbl.selected") %> <input type="text" name="selectedItem"></label>
  <label><%= JcmsUtil.glp(userLang, "ui.work.file-chooser.lbl.new") %> <input type="text" name="newItem"></label>
  <button type="submit"><%= JcmsUtil.glp(userLang, "ui.com.btn.ok") %></button>
</form>
<%@ include file="/jcore/doFooter.jsp" %>
