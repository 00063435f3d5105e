<%--
  The full display of a Glossary: its title and its fields.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  generated.Glossary obj = (generated.Glossary) request.getAttribute("publication");
  if (obj == null) {
    return;
  }
%>
<div class="Glossary">
<h1><%= obj.getTitle(userLang) %></h1>
<dl>
</dl>
<daldator:vote pub="<%= obj %>"/>
</div><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- ZD8fu1aIkJOG9lk00wQJkQ== --%>