<%--
  The fields of the FaqEntry form, included in the form of editFaqEntry.jsp: an input for each field,
  filled from the handler of the request attribute "FaqEntry.formHandler".
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  generated.EditFaqEntryHandler formHandler = (generated.EditFaqEntryHandler) request.getAttribute("FaqEntry.formHandler");
  if (formHandler == null) {
    return;
  }
%>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.FaqEntry.class, "faq", true).getLabel(userLang)) %><br>
<% Data faqValue = formHandler.getAvailableFaq(); %><input type="text" name="faq" value="<%= faqValue == null ? "" : faqValue.getId() %>"> <%= faqValue == null ? "" : HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(faqValue.getDataName(userLang))) %></p><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- 13+odVvBxhLCuS4VD5GnVQ== --%>