<%--
  Merges a document (srcDoc) into another one (tgtDoc) (MergeFileDocumentHandler), then shows
  the target document.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.MergeFileDocumentHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    %><%@ include file="/work/doHandlerRedirect.jsp" %><%
    return;
  }
  FileDocument srcDoc = formHandler.getAvailableSrcDoc();
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.work.merge-doc.title") %></h1>
<form method="post" action="work/mergeDocument.jsp" name="mergeForm">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <p><label><%= JcmsUtil.glp(userLang, "ui.work.merge-doc.lbl.src") %>
    <input type="text" name="srcDoc" value="<%= srcDoc == null ? "" : srcDoc.getId() %>"></label>
    <%= srcDoc == null ? "" : HttpUtil.encodeForHTML(srcDoc.getTitle(userLang)) %></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.work.merge-doc.lbl.tgt") %> <input type="text" name="tgtDoc"></label>
    <a href="work/pubChooser.jsp?super=com.daldator.jcms.FileDocument&amp;targetInput=document.mergeForm.tgtDoc.value" target="_blank" rel="opener"><%= JcmsUtil.glp(userLang, "ui.com.alt.pub-chooser") %></a></p>
  <button type="submit" name="opMerge" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.merge") %></button>
</form>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
