<%--
  The page of an archived publication (ArchiveManager renders it to a file for each language, with
  the parameter id and the request attribute userLang): the publication with its full display.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  Publication pub = channel.getPublication(request.getParameter("id"));
  if (pub == null) {
    return;
  }
  request.setAttribute("title", pub.getTitle(userLang));
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<daldator:include pub="<%= pub %>" usage="full"/>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
