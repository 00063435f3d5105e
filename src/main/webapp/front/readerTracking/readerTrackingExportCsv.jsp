<%--
  The readers of a publication as a CSV file (ReaderTrackerHandler: the parameters of
  readerTracking.jsp, whose export link leads here): member, login, first and last access, count
  of accesses, date of the acknowledgement.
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
  response.setContentType("text/csv; charset=UTF-8");
  HttpUtil.addAttachmentHeader(response, Util.buildID(pub.getTitle(userLang)) + "-readers.csv");
  java.text.DateFormat dateFormat = channel.getDateTimeFormat(userLang);
  out.clearBuffer();
  out.print(JcmsUtil.convertToCSV(userLang, JcmsUtil.glp(userLang, "ui.reader-tracking.lbl.member")) + ","
      + JcmsUtil.convertToCSV(userLang, JcmsUtil.glp(userLang, "ui.com.lbl.login")) + ","
      + JcmsUtil.convertToCSV(userLang, JcmsUtil.glp(userLang, "ui.reader-tracking.lbl.first-access")) + ","
      + JcmsUtil.convertToCSV(userLang, JcmsUtil.glp(userLang, "ui.reader-tracking.lbl.last-access")) + ","
      + JcmsUtil.convertToCSV(userLang, JcmsUtil.glp(userLang, "ui.reader-tracking.lbl.count")) + ","
      + JcmsUtil.convertToCSV(userLang, JcmsUtil.glp(userLang, "ui.reader-tracking.lbl.ack")) + "\r\n");
  for (ReaderTrackerEntry entry : formHandler.getReaderTrackerEntrySet()) {
    out.print(JcmsUtil.convertToCSV(userLang, entry.member == null ? JcmsUtil.glp(userLang, "ui.reader-tracking.lbl.anonymous") : entry.member.getFullName()) + ","
        + JcmsUtil.convertToCSV(userLang, entry.member == null ? "" : entry.member.getLogin()) + ","
        + (entry.firstAccessDate == null ? "" : JcmsUtil.convertToCSV(userLang, dateFormat.format(entry.firstAccessDate))) + ","
        + (entry.lastAccessDate == null ? "" : JcmsUtil.convertToCSV(userLang, dateFormat.format(entry.lastAccessDate))) + ","
        + entry.accessCount + ","
        + (entry.ackDate == null ? "" : JcmsUtil.convertToCSV(userLang, dateFormat.format(entry.ackDate))) + "\r\n");
  }
%>
