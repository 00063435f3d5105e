<%--
  The readers of a publication (ReaderTrackerHandler, on ReaderTrackerQueryHandler): parameter
  trackedPubId, the tab (readerTrackingTab: readerTab or downloadTab) and the group and
  acknowledgement filters; a link to its CSV export. For the members who may see it
  (ReaderTrackerManager.canAccessReaderTracker).
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.tracking.*" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.tracking.ReaderTrackerHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  Publication pub = formHandler.getTrackedPub();
  if (pub == null || !ReaderTrackerManager.getInstance().canAccessReaderTracker(pub, loggedMember)) {
    jcmsContext.sendForbidden();
    return;
  }
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.reader-tracking.title", HttpUtil.encodeForHTML(pub.getTitle(userLang))) %></h1>
<p><a href="front/readerTracking/readerTracking.jsp?trackedPubId=<%= pub.getId() %>&amp;readerTrackingTab=readerTab"><%= JcmsUtil.glp(userLang, "ui.reader-tracking.tab.reader") %></a>
   <a href="front/readerTracking/readerTracking.jsp?trackedPubId=<%= pub.getId() %>&amp;readerTrackingTab=downloadTab"><%= JcmsUtil.glp(userLang, "ui.reader-tracking.tab.download") %></a></p>
<table>
  <tr><th><%= JcmsUtil.glp(userLang, "ui.reader-tracking.lbl.member") %></th><th><%= JcmsUtil.glp(userLang, "ui.reader-tracking.lbl.first-access") %></th>
    <th><%= JcmsUtil.glp(userLang, "ui.reader-tracking.lbl.last-access") %></th><th><%= JcmsUtil.glp(userLang, "ui.reader-tracking.lbl.count") %></th></tr>
<% for (ReaderTrackerEntry entry : formHandler.getReaderTrackerEntrySet()) { %>
  <tr><td><%= entry.member == null ? JcmsUtil.glp(userLang, "ui.reader-tracking.lbl.anonymous") : HttpUtil.encodeForHTML(entry.member.getFullName()) %></td>
    <td><%= entry.firstAccessDate == null ? "" : channel.getDateTimeFormat(userLang).format(entry.firstAccessDate) %></td>
    <td><%= entry.lastAccessDate == null ? "" : channel.getDateTimeFormat(userLang).format(entry.lastAccessDate) %></td>
    <td><%= entry.accessCount %></td></tr>
<% } %>
</table>
<p><a href="<%= formHandler.getExportCsvUrl() %>"><%= JcmsUtil.glp(userLang, "ui.reader-tracking.export") %></a></p>
<%@ include file="/jcore/doFooter.jsp" %>
