<%--
  Where the creation of a publication from a link field returns (its id appended by the handler):
  the new publication is given to the field of the page that opened the creation (targetInput,
  targetLabel).
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  Publication pub = channel.getPublication(request.getParameter("id"));
  if (pub == null || !pub.canBeReadBy(loggedMember)) {
    jcmsContext.sendForbidden();
    return;
  }
%><%@ include file="/jcore/doEmptyHeader.jsp" %><%@ include file="/work/doChooserPick.jsp" %>
<p><a href="#" onclick="return pick('<%= pub.getId() %>', '<%= HttpUtil.encodeForJavaScript(pub.getTitle(userLang)) %>');"><%= HttpUtil.encodeForHTML(pub.getTitle(userLang)) %></a> (<%= pub.getId() %>)</p>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
