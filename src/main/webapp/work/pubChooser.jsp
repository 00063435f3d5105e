<%--
  Picks a publication (of the type super, by text and workspace ws) for the page that opened the
  chooser (targetInput, targetLabel); the publications found are the items of
  jcore/pubchooser/pubChooserItems.jsp (PubChooserHandler). Its upload form sends files (documents)
  to jcore/pubchooser/pubChooserUpload.jsp, which makes them documents of the workspace ws (else
  the current one) and of the type super, and the chooser lists them again.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  if (loggedMember == null) {
    jcmsContext.sendForbidden();
    return;
  }
%><%@ include file="/jcore/doEmptyHeader.jsp" %><%@ include file="/work/doChooserPick.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.com.alt.pub-chooser") %></h1>
<form method="get" action="work/pubChooser.jsp">
  <% for (String name : new String[] { "targetInput", "targetLabel", "super", "ws" }) { %>
  <input type="hidden" name="<%= name %>" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(request.getParameter(name), "")) %>">
  <% } %>
  <input type="text" name="text" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(request.getParameter("text"), "")) %>">
  <button type="submit"><%= JcmsUtil.glp(userLang, "ui.com.btn.search") %></button>
</form>
<form method="post" action="jcore/pubchooser/pubChooserUpload.jsp" enctype="multipart/form-data"
    onsubmit="fetch(this.action, { method: 'POST', credentials: 'same-origin', body: new FormData(this) }).then(function () { location.reload(); }); return false;">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="opUpload" value="true">
  <input type="hidden" name="documentWorkspace" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(request.getParameter("ws"), jcmsContext.getWorkspace().getId())) %>">
  <input type="hidden" name="documentSuperClass" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(request.getParameter("super"), FileDocument.class.getName())) %>">
  <label><%= JcmsUtil.glp(userLang, "ui.com.lbl.files") %> <input type="file" name="documents" multiple></label>
  <button type="submit"><%= JcmsUtil.glp(userLang, "ui.com.btn.upload") %></button>
</form>
<jsp:include page="/jcore/pubchooser/pubChooserItems.jsp"/>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
