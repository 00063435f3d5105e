<%--
  The display of a member (page of jcms.resource.member-display and member-profile, where
  PortalManager sends the display of a member): parameter mid, the logged member by default. Its
  name, photo and contact details, and for the member himself the links of his profile pages.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  Member member = channel.getMember(request.getParameter("mid"));
  if (member == null) {
    member = loggedMember;
  }
  if (member == null) {
    jcmsContext.sendForbidden();
    return;
  }
  request.setAttribute("title", member.getFullName());
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= HttpUtil.encodeForHTML(member.getFullName()) %></h1>
<% if (Util.notEmpty(member.getPhoto())) { %><p><img src="<%= HttpUtil.encodeForHTMLAttribute(member.getPhoto()) %>" alt="<%= HttpUtil.encodeForHTMLAttribute(member.getFullName()) %>"></p><% } %>
<dl>
  <% if (member.isEmailVisible() && Util.notEmpty(member.getEmail())) { %><dt><%= JcmsUtil.glp(userLang, "ui.com.lbl.email") %></dt><dd><%= HttpUtil.encodeForHTML(member.getEmail()) %></dd><% } %>
  <% if (Util.notEmpty(member.getPhone())) { %><dt><%= JcmsUtil.glp(userLang, "ui.com.lbl.phone") %></dt><dd><%= HttpUtil.encodeForHTML(member.getPhone()) %></dd><% } %>
  <% if (Util.notEmpty(member.getOrganization())) { %><dt><%= JcmsUtil.glp(userLang, "ui.com.lbl.organization") %></dt><dd><%= HttpUtil.encodeForHTML(member.getOrganization()) %></dd><% } %>
  <% if (Util.notEmpty(member.getJobTitle())) { %><dt><%= JcmsUtil.glp(userLang, "ui.com.lbl.job-title") %></dt><dd><%= HttpUtil.encodeForHTML(member.getJobTitle()) %></dd><% } %>
  <% if (Util.notEmpty(member.getInfo())) { %><dt><%= JcmsUtil.glp(userLang, "ui.com.lbl.info") %></dt><dd><%= HttpUtil.encodeForHTML(member.getInfo()) %></dd><% } %>
</dl>
<% if (JcmsUtil.isSameId(member, loggedMember)) { %>
<ul>
  <li><a href="<%= ResourceHelper.getMemberProfileEditor() %>"><%= JcmsUtil.glp(userLang, "ui.fo.profile.edit") %></a></li>
  <li><a href="front/editMemberPhoto.jsp"><%= JcmsUtil.glp(userLang, "ui.fo.profile.photo") %></a></li>
  <li><a href="jcore/alert/memberAlertSettings.jsp"><%= JcmsUtil.glp(userLang, "ui.fo.profile.alert-settings") %></a></li>
  <li><a href="front/editNotification.jsp"><%= JcmsUtil.glp(userLang, "ui.fo.profile.notification") %></a></li>
  <li><a href="jcore/alert/app/alertApp.jsp"><%= JcmsUtil.glp(userLang, "alert-app.title.alert") %></a></li>
  <li><a href="front/publicLink/app/publicLink.jsp"><%= JcmsUtil.glp(userLang, "ui.fo.public-link.app.title") %></a></li>
  <li><a href="work/workspace/workspaceList.jsp"><%= JcmsUtil.glp(userLang, "ui.fo.profile.workspaces") %></a></li>
</ul>
<% } %>
<%@ include file="/jcore/doFooter.jsp" %>
