<%--
  The members that a mention may name (MentionAutocompleteHandler): the JSON array of the members
  matching the typed text (parameter autocomplete), or of the member of memberId.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.uicomponent.autocomplete.mention.MentionAutocompleteHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate() || request.getAttribute("redirect") != null) {
    return;
  }
  response.setContentType("application/json; charset=UTF-8");
  out.clearBuffer();
  out.print(Util.getString(formHandler.getResult(), "[]"));
%>
