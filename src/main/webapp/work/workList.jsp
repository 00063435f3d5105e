<%--
  The work to do in a workspace (WorkReportHandler: ws, wfId, classname, stateView): the
  publications waiting in a state of their workflow, by state or by role, each linked to its display
  for a member who can read it.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.WorkReportHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (loggedMember == null) {
    jcmsContext.sendForbidden();
    return;
  }
  if (formHandler.validate()) {
    return;
  }
  Map<Workflow, Map<Object, Set<Publication>>> report = formHandler.getPubMap()[formHandler.isStateView() ? 0 : 1];
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.work.work-list.title") %><%= formHandler.getSelectedWorkspace() == null ? "" : ": " + HttpUtil.encodeForHTML(formHandler.getSelectedWorkspace().getTitle(userLang)) %></h1>
<p><a href="work/workList.jsp?stateView=<%= !formHandler.isStateView() %>"><%= JcmsUtil.glp(userLang, formHandler.isStateView() ? "ui.work.work-list.by-role" : "ui.work.work-list.by-state") %></a></p>
<% for (Map.Entry<Workflow, Map<Object, Set<Publication>>> wf : report.entrySet()) { %>
<h2><%= HttpUtil.encodeForHTML(wf.getKey().getLabel(userLang)) %></h2>
<%   for (Map.Entry<Object, Set<Publication>> group : wf.getValue().entrySet()) {
       Object key = group.getKey(); %>
<h3><%= HttpUtil.encodeForHTML(key instanceof WFState ? ((WFState) key).getLabel(userLang) : ((WFRole) key).getName(userLang)) %></h3>
<ul>
<%     for (Publication pub : group.getValue()) { %>
  <li><% if (pub.canBeReadBy(loggedMember)) { %><a href="<%= pub.getDisplayUrl(userLocale) %>"><%= HttpUtil.encodeForHTML(pub.getTitle(userLang)) %></a><% } else { %><%= HttpUtil.encodeForHTML(pub.getTitle(userLang)) %><% } %></li>
<%     } %>
</ul>
<%   }
   } %>
<%@ include file="/jcore/doFooter.jsp" %>
