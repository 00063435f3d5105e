<%--
  Rotates and crops an image document (fd) (EditImageHandler: rotate, x1, y1, x2, y2, title), into
  a new document (opCropNew) or in place (opCropReplace), then shows the image.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.media.EditImageHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    %><%@ include file="/work/doHandlerRedirect.jsp" %><%
    return;
  }
  if (request.getAttribute("jcms.forbidden") != null) {
    return;
  }
  FileDocument image = formHandler.getFileDocument();
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.work.image-editor.title") %>: <%= HttpUtil.encodeForHTML(image.getTitle(userLang)) %></h1>
<p><img src="<%= image.getDownloadUrl() %>" alt="" width="<%= image.getWidth() %>" height="<%= image.getHeight() %>"></p>
<form method="post" action="work/media/editImage.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="fd" value="<%= image.getId() %>">
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.title") %> <input type="text" name="title" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableTitle()) %>"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.work.image-editor.lbl.rotate") %> <select name="rotate">
    <% for (int angle : new int[] { 0, 90, 180, 270 }) { %><option value="<%= angle %>"<%= angle == formHandler.getAvailableRotate() ? " selected" : "" %>><%= angle %></option><% } %>
  </select></label></p>
  <p>x1 <input type="number" name="x1" value="<%= formHandler.getAvailableX1() %>"> y1 <input type="number" name="y1" value="<%= formHandler.getAvailableY1() %>">
     x2 <input type="number" name="x2" value="<%= formHandler.getAvailableX2() %>"> y2 <input type="number" name="y2" value="<%= formHandler.getAvailableY2() %>"></p>
  <button type="submit" name="opCropNew" value="true"><%= JcmsUtil.glp(userLang, "ui.work.image-editor.btn.new") %></button>
  <button type="submit" name="opCropReplace" value="true"><%= JcmsUtil.glp(userLang, "ui.work.image-editor.btn.replace") %></button>
</form>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
