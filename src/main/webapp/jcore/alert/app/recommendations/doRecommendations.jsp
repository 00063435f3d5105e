<%--
  The recommendations that the logged member received or sent, in the alert application
  (AlertAppHandler of the request).
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.alert.*, com.daldator.jcms.recommendation.*" %><%
  AlertAppHandler alertAppHandler = (AlertAppHandler) request.getAttribute("alertAppHandler");
  List<Recommendation> recommendations = alertAppHandler.getRecommendationsPageResult().getResultList();
%>
<% if (Util.isEmpty(recommendations)) { %>
<p><%= alertAppHandler.getNoResultsMessage() %></p>
<% } else { %>
<ul class="recommendations">
<% for (Recommendation reco : recommendations) { %>
  <li>
    <% if (reco.getData() != null) { %><a href="<%= reco.getData().getDisplayUrl(userLocale) %>"><%= HttpUtil.encodeForHTML(reco.getData().getDataName(userLang)) %></a><% } %>
    <span><%= channel.getDateTimeFormat(userLang).format(reco.getCdate()) %></span>
    <% if (reco.getAuthor() != null) { %><span><%= HttpUtil.encodeForHTML(reco.getAuthor().getFullName()) %></span><% } %>
    <% if (reco.getRecipientSet() != null) for (Member recipient : reco.getRecipientSet()) { %><span><%= HttpUtil.encodeForHTML(recipient.getFullName()) %></span><% } %>
    <div><%= Util.getString(reco.getMessage(), "") %></div>
    <% if (RecommendationManager.getInstance().canAccessRecommendationReaderTracker(reco, loggedMember)) { %><a href="front/recommendation/recommendationReaderTracker.jsp?recommendationId=<%= reco.getId() %>"><%= JcmsUtil.glp(userLang, "ui.recommendation.reader-tracking.read") %></a><% } %>
  </li>
<% } %>
</ul>
<% } %>
