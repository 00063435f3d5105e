<%--
  Follows a publication (followedPublication), or stops following it (PublicationFollowerHandler:
  opFollow true or false), then shows it.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.publicationfollower.PublicationFollowerHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    %><%@ include file="/work/doHandlerRedirect.jsp" %><%
    return;
  }
  Publication pub = formHandler.getAvailableFollowedPublication();
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.com.alt.follow") %><%= pub == null ? "" : ": " + HttpUtil.encodeForHTML(pub.getTitle(userLang)) %></h1>
<form method="post" action="work/publicationFollower.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.id") %> <input type="text" name="followedPublication" value="<%= pub == null ? "" : pub.getId() %>"></label></p>
  <% if (pub != null) { %><input type="hidden" name="redirect" value="<%= HttpUtil.encodeForHTMLAttribute(pub.getDisplayUrl(userLocale)) %>"><% } %>
  <% if (pub == null || formHandler.showFollow()) {
       boolean follow = pub == null || !pub.isFollowedBy(loggedMember); %>
  <button type="submit" name="opFollow" value="<%= follow %>"><%= JcmsUtil.glp(userLang, follow ? "ui.com.alt.follow" : "ui.com.alt.unfollow") %></button>
  <% } %>
</form>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
