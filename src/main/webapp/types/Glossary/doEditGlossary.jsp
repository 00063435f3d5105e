<%--
  The fields of the Glossary form, included in the form of editGlossary.jsp: an input for each field,
  filled from the handler of the request attribute "Glossary.formHandler".
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  generated.EditGlossaryHandler formHandler = (generated.EditGlossaryHandler) request.getAttribute("Glossary.formHandler");
  if (formHandler == null) {
    return;
  }
%><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- QgbttEHdVtxNHK74yXOfqA== --%>