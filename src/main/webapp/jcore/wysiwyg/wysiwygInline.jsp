<%--
  The inline edition of a rich text field (field) of a publication (id), asked by the pages
  through ajax (WysiwygInlineEditionHandler): the type's form handler page
  (types/<T>/do<T>FormHandler.jsp) saves the field (opUpdate), then the field is shown with its
  form.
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
  Publication pub = channel.getPublication(request.getParameter("id"));
  String field = formHandler.getField();
  if (application.getResource(formHandler.getEditHandlerPath()) != null) {
%><jsp:include page="<%= formHandler.getEditHandlerPath() %>"/><%
  }
%><div class="wysiwyg-inline"><%= Util.getString(pub.getFieldValue(field, userLang), "") %></div>
<form method="post" action="jcore/wysiwyg/wysiwygInline.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="id" value="<%= pub.getId() %>">
  <input type="hidden" name="field" value="<%= HttpUtil.encodeForHTMLAttribute(field) %>">
  <textarea name="<%= HttpUtil.encodeForHTMLAttribute(field) %>"><%= HttpUtil.encodeForHTML(String.valueOf(Util.getString(pub.getFieldValue(field, userLang), ""))) %></textarea>
  <button type="submit" name="opUpdate" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
</form>
