<%--
  The fields of the Shortcut form in a modal window: those of doEditShortcut.jsp.
--%><jsp:include page="/types/Shortcut/doEditShortcut.jsp"/><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- 1mmYVxaVaPe7Nahn6Kf9cA== --%>