<%--
  The fields of the Faq form, included in the form of editFaq.jsp: an input for each field,
  filled from the handler of the request attribute "Faq.formHandler".
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  generated.EditFaqHandler formHandler = (generated.EditFaqHandler) request.getAttribute("Faq.formHandler");
  if (formHandler == null) {
    return;
  }
%><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- EvtOIXufyVMVVcz8ulAKUg== --%>