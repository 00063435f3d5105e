<%--
  The ways to share a data (ShareManager): recommendation, public link, attachment to a
  workspace, as far as the logged member may use them. Parameter id: the data. An option is
  shown when the page of share.option.<name>.url is set.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.share.*" %><%
  Data data = channel.getData(request.getParameter("id"));
  List<ShareOption> options = ShareManager.getInstance().getOptions(data, loggedMember);
  if (options == null) {
    jcmsContext.sendForbidden();
    return;
  }
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "share.icon.data.title", HttpUtil.encodeForHTML(data.getDataName(userLang))) %></h1>
<ul>
<% for (ShareOption option : options) { if (channel.getProperty(option.getPropPrefix() + ".url") != null) { %>
  <li><a href="<%= option.getUrl() %>"><%= option.getTitle(userLang) %></a> <%= option.getSubTitle(userLang) %></li>
<% } } %>
</ul>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
