<%--
  The fields of the FileDocument form in a modal window: those of doEditFileDocument.jsp.
--%><jsp:include page="/types/FileDocument/doEditFileDocument.jsp"/><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- RnV1g1ZDqFZLDgJ19frl3w== --%>