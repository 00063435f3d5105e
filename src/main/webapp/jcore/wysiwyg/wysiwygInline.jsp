<%--
  The inline edition of a rich text field (field) of a publication (id), asked by the pages
  through ajax (WysiwygInlineEditionHandler): the type's form handler page
  (types/<T>/do<T>FormHandler.jsp) fills the type's edit handler, which this page validates to
  save the field (opUpdate) without its redirect, then the field is shown with its form.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.wysiwyg.WysiwygInlineEditionHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (!formHandler.validate()) {
    jcmsContext.sendForbidden();
  }
  if (request.getAttribute("jcms.forbidden") != null) {
    return;
  }
  String field = formHandler.getField();
  if (application.getResource(formHandler.getEditHandlerPath()) != null) {
%><jsp:include page="<%= formHandler.getEditHandlerPath() %>"/><%
    com.daldator.jcms.handler.EditPublicationHandler editHandler = formHandler.getEditHandlerFromAttribute();
    editHandler.setNoRedirect(true);
    editHandler.validate();
  }
  Publication pub = channel.getPublication(request.getParameter("id"));
%><%@ include file="/jcore/doMessageBox.jsp" %><div class="wysiwyg-inline"><%= Util.getString(pub.getFieldValue(field, userLang), "") %></div>
<form method="post" action="jcore/wysiwyg/wysiwygInline.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="id" value="<%= pub.getId() %>">
  <input type="hidden" name="field" value="<%= HttpUtil.encodeForHTMLAttribute(field) %>">
  <textarea name="<%= HttpUtil.encodeForHTMLAttribute(field) %>"><%= HttpUtil.encodeForHTML(String.valueOf(Util.getString(pub.getFieldValue(field, userLang), ""))) %></textarea>
  <button type="submit" name="opUpdate" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
</form>
