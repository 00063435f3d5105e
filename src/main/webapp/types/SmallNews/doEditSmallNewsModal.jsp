<%--
  The fields of the SmallNews form in a modal window: those of doEditSmallNews.jsp.
--%><jsp:include page="/types/SmallNews/doEditSmallNews.jsp"/><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- 5sRDzQjJ6VmN5uiwuXQdEw== --%>