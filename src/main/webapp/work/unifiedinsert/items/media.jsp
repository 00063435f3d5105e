<%-- The media item of the unified insert: the document upload of work/docChooser.jsp. --%><%@ include file="/work/docChooser.jsp" %>
