<%--
  The profilers of the pages (ProfilerHandler: name): the creation of a profiler, the start and
  the end of its profiling, its deletion; the average measures of each.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.tools.ProfilerHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
%><%@ include file="/admin/doAdminHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.adm.mn.portalProfiler") %></h1>
<form method="post" action="admin/portalProfiler.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <label><%= JcmsUtil.glp(userLang, "ui.com.lbl.name") %> <input type="text" name="name"></label>
  <button type="submit" name="opCreate" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.create") %></button>
</form>
<table>
<% for (com.daldator.jcms.tools.Profiler profiler : com.daldator.jcms.tools.Profiler.getAllProfilers()) { %>
<tr class="profiler"><td><%= HttpUtil.encodeForHTML(profiler.getName()) %></td>
  <td><%= JcmsUtil.glp(userLang, profiler.isProfiling() ? "ui.profiler.running" : "ui.profiler.stopped") %></td>
  <td><%= profiler.getProfiledRequestNumber() %></td><td><%= profiler.getAverageElapsedTime() %> ms</td>
  <td><%= profiler.getAverageConsumedMemory() %></td><td><%= profiler.getAverageOutputSize() %></td>
  <td><form method="post" action="admin/portalProfiler.jsp">
    <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
    <input type="hidden" name="name" value="<%= HttpUtil.encodeForHTMLAttribute(profiler.getName()) %>">
    <button type="submit" name="<%= profiler.isProfiling() ? "opEndProfiling" : "opStartProfiling" %>" value="true"><%= JcmsUtil.glp(userLang, profiler.isProfiling() ? "ui.profiler.end" : "ui.profiler.start") %></button>
    <button type="submit" name="opDelete" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.delete") %></button>
  </form></td></tr>
<% } %>
</table>
<%@ include file="/admin/doAdminFooter.jsp" %>
