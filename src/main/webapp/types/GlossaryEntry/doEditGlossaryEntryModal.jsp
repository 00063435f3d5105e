<%--
  The fields of the GlossaryEntry form in a modal window: those of doEditGlossaryEntry.jsp.
--%><jsp:include page="/types/GlossaryEntry/doEditGlossaryEntry.jsp"/><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- UxTxG5OuMBaHHpxOgM5/nQ== --%>