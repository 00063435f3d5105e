<%--
  Who read a recommended publication since its recommendation, among its recipients
  (RecommendationReaderTrackerHandler): parameter recommendationId, and the filters includeGroups
  and readAck; for the author of the recommendation (RecommendationManager).
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.recommendation.*, com.daldator.jcms.tracking.ReaderTracker" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.recommendation.RecommendationReaderTrackerHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  Recommendation reco = formHandler.getRecommendation();
  if (!RecommendationManager.getInstance().canAccessRecommendationReaderTracker(reco, loggedMember)) {
    jcmsContext.sendForbidden();
    return;
  }
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.reader-tracking.title", HttpUtil.encodeForHTML(reco.getData().getDataName(userLang))) %></h1>
<p><%= JcmsUtil.glp(userLang, "ui.recommendation.reader-tracking.count", formHandler.getReadCount(), formHandler.getReadAndUnreadCount()) %></p>
<h2><%= JcmsUtil.glp(userLang, "ui.recommendation.reader-tracking.read") %></h2>
<ul>
<% for (ReaderTracker tracker : formHandler.getReaderTrackerSet()) { %>
  <li><%= tracker.getAuthor() == null ? JcmsUtil.glp(userLang, "ui.reader-tracking.lbl.anonymous") : HttpUtil.encodeForHTML(tracker.getAuthor().getFullName()) %></li>
<% } %>
</ul>
<h2><%= JcmsUtil.glp(userLang, "ui.recommendation.reader-tracking.unread") %></h2>
<ul>
<% for (Member member : formHandler.getUnreadMemberSet()) { %>
  <li><%= HttpUtil.encodeForHTML(member.getFullName()) %></li>
<% } %>
</ul>
<%@ include file="/jcore/doFooter.jsp" %>
