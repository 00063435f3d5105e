<%--
  The photo of a member (EditMemberPhotoHandler), in two steps: the upload of an image (or the
  current photo, operation opExisting), then its crop square (x1, y1, x2, y2; empty for the
  largest centred square) and opFinish. Parameter mbrId: the member, the logged member by default.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.EditMemberPhotoHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
  %><jsp:setProperty name="formHandler" property="mbrId" value='<%= Util.getString(request.getParameter("mbrId"), "") %>'/><%
%></jsp:useBean><%
  boolean done = formHandler.validate();
  if (done && request.getAttribute("redirect") != null) {
    return;
  }
  Member member = formHandler.getMember();
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.fo.profile.photo") %></h1>
<% if (done) { %>
<p><%= JcmsUtil.glp(userLang, "ui.fo.profile.photo.saved") %></p>
<p><img src="<%= HttpUtil.encodeForHTMLAttribute(channel.getMember(member.getId()).getPhoto()) %>" alt=""></p>
<p><a href="<%= ResourceHelper.getMemberDisplay() %>?mid=<%= member.getId() %>"><%= HttpUtil.encodeForHTML(member.getFullName()) %></a></p>
<% } else if (formHandler.getFormStep() == com.daldator.jcms.handler.EditMemberPhotoHandler.UPLOAD_STEP) { %>
<form method="post" action="front/editMemberPhoto.jsp" enctype="multipart/form-data">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="formStep" value="<%= formHandler.getFormStep() %>">
  <%= formHandler.getFormStepHiddenFields() %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.fo.profile.photo.file") %> <input type="file" name="documents"></label></p>
  <button type="submit" name="opNext" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.next") %></button>
  <% if (Util.notEmpty(member.getPhoto())) { %><button type="submit" name="opExisting" value="true"><%= JcmsUtil.glp(userLang, "ui.fo.profile.photo.existing") %></button><% } %>
</form>
<% } else { %>
<form method="post" action="front/editMemberPhoto.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="formStep" value="<%= formHandler.getFormStep() %>">
  <%= formHandler.getFormStepHiddenFields() %>
  <p><%= JcmsUtil.glp(userLang, "ui.fo.profile.photo.crop") %></p>
  <p><label>x1 <input type="text" name="x1" size="4"></label> <label>y1 <input type="text" name="y1" size="4"></label>
     <label>x2 <input type="text" name="x2" size="4"></label> <label>y2 <input type="text" name="y2" size="4"></label></p>
  <button type="submit" name="opPrevious" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.previous") %></button>
  <button type="submit" name="opFinish" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
</form>
<% } %>
<%@ include file="/jcore/doFooter.jsp" %>
