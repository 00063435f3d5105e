<%--
  A Review in a list of results: its title, linked to its display, and its abstract.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  Publication obj = (Publication) request.getAttribute("publication");
  if (obj == null) {
    return;
  }
%>
<div class="result"><a href="<%= obj.getDisplayUrl(userLocale) %>"><%= obj.getTitle(userLang) %></a>
<% if (Util.notEmpty(obj.getAbstract(userLang))) { %><p><%= obj.getAbstract(userLang) %></p><% } %></div><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- QAtxKWZFBVBUKtwp6DsK7w== --%>