<%--
  The profile of a member, as the member edits it (EditMemberHandler as a profile editor,
  operation opUpdateProfile; page of jcms.resource.member-profile-editor). Parameter id: the member,
  the logged member by default. The password changes only when a new one is given, with the
  current one. Then back to the display of the member.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.EditMemberHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
  %><jsp:setProperty name="formHandler" property="profileEditor" value="true"/><%
  %><jsp:setProperty name="formHandler" property="id" value='<%= Util.getString(request.getParameter("id"), loggedMember == null ? "" : loggedMember.getId()) %>'/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  Member member = formHandler.getMember();
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.fo.profile.edit") %></h1>
<% if (member != null) { %>
<form method="post" action="front/editProfile.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="id" value="<%= member.getId() %>">
  <input type="hidden" name="redirect" value="<%= ResourceHelper.getMemberDisplay() %>?mid=<%= member.getId() %>">
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.first-name") %>
    <input type="text" name="firstName" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableFirstName()) %>"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.name") %>
    <input type="text" name="name" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableName()) %>"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.email") %>
    <input type="text" name="email" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableEmail()) %>"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.phone") %>
    <input type="text" name="phone" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailablePhone()) %>"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.organization") %>
    <input type="text" name="organization" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableOrganization()) %>"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.job-title") %>
    <input type="text" name="jobTitle" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableJobTitle()) %>"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.info") %>
    <textarea name="info"><%= HttpUtil.encodeForHTML(formHandler.getAvailableInfo()) %></textarea></label></p>
  <fieldset><legend><%= JcmsUtil.glp(userLang, "ui.fo.profile.password") %></legend>
  <p><label><%= JcmsUtil.glp(userLang, "ui.fo.profile.password0") %> <input type="password" name="password0"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.password") %> <input type="password" name="password1"></label></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.password-confirm") %> <input type="password" name="password2"></label></p>
  </fieldset>
  <button type="submit" name="opUpdateProfile" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
</form>
<% } %>
<%@ include file="/jcore/doFooter.jsp" %>
