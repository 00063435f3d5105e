<%--
  Included by the edit pages of documents (editDBFileDocument.jsp, media/editAbstractMedia.jsp)
  after their formHandler (an EditFileDocumentHandler) and editAction (their path): its
  operations, then the form of the document's title and description, with its file's upload.
--%><%
  if (formHandler.validate()) {
    return;
  }
  Publication doc = formHandler.getPublication();
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<h1><%= HttpUtil.encodeForHTML(formHandler.getTypeLabel()) %><%= doc == null ? "" : ": " + HttpUtil.encodeForHTML(doc.getTitle(userLang)) %></h1>
<form method="post" action="<%= editAction %>">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <% if (doc != null) { %><input type="hidden" name="id" value="<%= doc.getId() %>"><% } %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.workspace") %> <input type="text" name="ws" value="<%= formHandler.getWorkspace() == null ? "" : formHandler.getWorkspace().getId() %>"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.title") %> <input type="text" name="title" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableTitle()) %>"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.description") %> <textarea name="description"><%= HttpUtil.encodeForHTML(Util.getString(formHandler.getAvailableDescription(), "")) %></textarea></label></p>
  <% if (doc == null) { %>
  <button type="submit" name="opCreate" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.create") %></button>
  <% } else { %>
  <button type="submit" name="opUpdate" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
  <button type="submit" name="opDelete" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.delete") %></button>
  <a href="work/docChooser.jsp?id=<%= doc.getId() %>"><%= JcmsUtil.glp(userLang, "ui.filedocument.lbl.update") %></a>
  <% } %>
</form>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
