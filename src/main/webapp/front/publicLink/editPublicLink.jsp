<%--
  Creation and update of a public link (EditPublicLinkHandler, operations opCreate, opUpdate,
  opDelete): its documents (docIds, or the documents of category cid, or of the caddy), name,
  expiry date, maximum count of downloads, access code, version and file type. After the
  creation, the address and the access code of the link.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.publiclink.*" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.publiclink.EditPublicLinkHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  boolean done = formHandler.validate();
  if (request.getAttribute("redirect") != null) {
    return;
  }
  if (done) {
    request.setAttribute("successMsg", JcmsUtil.glp(userLang, "ui.fo.public-link.editor.saved"));
  }
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, formHandler.getModalTitle()) %></h1>
<% if (formHandler.showInfo()) { %>
<p><%= JcmsUtil.glp(userLang, "ui.fo.public-link.editor.created", HttpUtil.encodeForHTML(formHandler.getLinkName())) %></p>
<dl>
  <dt><%= JcmsUtil.glp(userLang, "ui.fo.public-link.lbl.url") %></dt><dd><a href="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAccessUrl()) %>"><%= HttpUtil.encodeForHTML(formHandler.getAccessUrl()) %></a></dd>
  <% if (Util.notEmpty(formHandler.getAccessCode())) { %><dt><%= JcmsUtil.glp(userLang, "ui.fo.public-link.lbl.access-code") %></dt><dd class="access-code"><%= formHandler.getAccessCode() %></dd><% } %>
  <dt><%= JcmsUtil.glp(userLang, "ui.fo.public-link.lbl.expiry-date") %></dt><dd><%= formHandler.getExpiryDateAsString() %></dd>
</dl>
<p><a href="front/publicLink/app/publicLink.jsp"><%= JcmsUtil.glp(userLang, "ui.fo.public-link.app.title") %></a></p>
<% } else { %>
<form method="post" action="front/publicLink/editPublicLink.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <% if (formHandler.getPublicLinkId() != null) { %><input type="hidden" name="id" value="<%= formHandler.getPublicLinkId() %>"><% } %>
  <% if (formHandler.showDocList()) { %>
  <p><%= JcmsUtil.glp(userLang, "ui.fo.public-link.lbl.docs") %></p>
  <ul>
  <% if (formHandler.getAvailableDocList() != null) for (FileDocument doc : formHandler.getAvailableDocList()) { %>
    <li><label><input type="checkbox" name="docIds" value="<%= doc.getId() %>" checked> <%= HttpUtil.encodeForHTML(doc.getTitle(userLang)) %></label></li>
  <% } %>
  </ul>
  <% } %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.fo.public-link.lbl.name") %>
    <input type="text" name="name" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getAvailableName(), "")) %>"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.fo.public-link.lbl.expiry-date") %>
    <input type="text" name="expiryDate" value="<%= channel.getDateFormat(userLang).format(formHandler.getAvailableExpiryDate()) %>"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.fo.public-link.lbl.max-download") %>
    <input type="text" name="maxDownload" value="<%= formHandler.getAvailableMaxDownload() %>"></label></p>
  <p><label><input type="checkbox" name="hasAccessCode" value="true"<%= formHandler.getAvailableHasAccessCode() ? " checked" : "" %>> <%= JcmsUtil.glp(userLang, "ui.fo.public-link.lbl.has-access-code") %></label></p>
  <p><label><input type="checkbox" name="sendDownloadAlert" value="true"<%= formHandler.getAvailableSendDownloadAlert() ? " checked" : "" %>> <%= JcmsUtil.glp(userLang, "ui.fo.public-link.lbl.send-download-alert") %></label>
    <input type="hidden" name="sendDownloadAlert" value="false"></p>
  <% if (formHandler.showVersion()) { %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.fo.public-link.lbl.version") %>
    <select name="version">
      <option value="current"<%= "current".equals(formHandler.getAvailableVersion()) ? " selected" : "" %>><%= JcmsUtil.glp(userLang, "ui.fo.public-link.lbl.version.current") %></option>
      <option value="frozen"<%= "frozen".equals(formHandler.getAvailableVersion()) ? " selected" : "" %>><%= JcmsUtil.glp(userLang, "ui.fo.public-link.lbl.version.frozen") %></option>
    </select></label></p>
  <% } %>
  <% if (formHandler.showFileType()) { %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.fo.public-link.lbl.file-type") %>
    <select name="fileType">
      <option value="original"><%= formHandler.getDocTypeInfo() %></option>
      <option value="pdf"<%= "pdf".equals(formHandler.getAvailableFileType()) ? " selected" : "" %>>PDF</option>
    </select></label></p>
  <% } %>
  <button type="submit" name="<%= formHandler.getModalAction() %>" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
  <% if (formHandler.getPublicLinkId() != null) { %>
  <input type="hidden" name="redirect" value="front/publicLink/app/publicLink.jsp">
  <button type="submit" name="opDelete" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.delete") %></button>
  <% } %>
</form>
<% } %>
<%@ include file="/jcore/doFooter.jsp" %>
