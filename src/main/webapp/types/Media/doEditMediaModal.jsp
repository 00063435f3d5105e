<%--
  The fields of the Media form in a modal window: those of doEditMedia.jsp.
--%><jsp:include page="/types/Media/doEditMedia.jsp"/><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- pwKQ674P8B5dHq1h+HUJYQ== --%>