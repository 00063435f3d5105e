<%--
  The fields of the GlossaryEntry form, included in the form of editGlossaryEntry.jsp: an input for each field,
  filled from the handler of the request attribute "GlossaryEntry.formHandler".
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  generated.EditGlossaryEntryHandler formHandler = (generated.EditGlossaryEntryHandler) request.getAttribute("GlossaryEntry.formHandler");
  if (formHandler == null) {
    return;
  }
%>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.GlossaryEntry.class, "glossary", true).getLabel(userLang)) %><br>
<% Data glossaryValue = formHandler.getAvailableGlossary(); %><input type="text" name="glossary" value="<%= glossaryValue == null ? "" : glossaryValue.getId() %>"> <%= glossaryValue == null ? "" : HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(glossaryValue.getDataName(userLang))) %></p><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- X6YYWPFJqi36RH5E2q1kGw== --%>