<%-- A page that only shows the messages that a handler left in the session before its redirect. --%><%@ include file="/jcore/doInitPage.jsp" %><%@ include file="/jcore/doHeader.jsp" %>
<%@ include file="/jcore/doFooter.jsp" %>
