<%@ include file="/jcore/doFooter.jsp" %>
