<%--
  The fields of the JPortal form in a modal window: those of doEditJPortal.jsp.
--%><jsp:include page="/types/JPortal/doEditJPortal.jsp"/><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- +TmvPmh3Yvo3sVsd6mQgQA== --%>