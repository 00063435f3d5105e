<%--
  An inclusion of a rich text (wysiwygInclude, the type of the inclusion): the page of the
  property wysiwyg.include.<type>.jsp, when wysiwyg.include.<type>.enabled, with the parameters of
  the inclusion.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  String includeType = Util.getString(request.getParameter("wysiwygInclude"), "");
  String includePage = channel.getProperty("wysiwyg.include." + includeType + ".jsp", "");
  if (!channel.getBooleanProperty("wysiwyg.include.enabled", true) || !channel.getBooleanProperty("wysiwyg.include." + includeType + ".enabled", false)
      || Util.isEmpty(includePage)) {
    jcmsContext.sendForbidden();
    return;
  }
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<jsp:include page="<%= \"/\" + includePage %>"/>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
