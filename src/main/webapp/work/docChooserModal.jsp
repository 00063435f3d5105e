<%-- The document upload of docChooser.jsp, in a modal. --%><%@ include file="/work/docChooser.jsp" %>
