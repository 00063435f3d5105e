<%--
  The full display of a Faq: its title and its fields.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  generated.Faq obj = (generated.Faq) request.getAttribute("publication");
  if (obj == null) {
    return;
  }
%>
<div class="Faq">
<h1><%= obj.getTitle(userLang) %></h1>
<dl>
</dl>
<daldator:vote pub="<%= obj %>"/>
</div><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- FOAE1i9dHEsEKjlym0oAgw== --%>