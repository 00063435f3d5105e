<%--
  The display of a statistic (PortletStatistic) in the report that StatManager writes: what its
  listener (the StatListener named by the id of the portlet in the session attribute StatHandler)
  counted for the workspace of the report (session attributes workspace and allWorkspace).
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.portlet.PortalManager, com.daldator.jcms.stat.*, com.daldator.jcms.stat.listener.*, generated.PortletStatistic" %><%!
  /** The counts of a listener: a value and its count, or a value and the counts under it. */
  static void writeCounts(Map<?, ?> counts, JspWriter out) throws java.io.IOException {
    out.print("<ul>");
    for (Map.Entry<?, ?> e : counts.entrySet()) {
      out.print("<li>" + HttpUtil.encodeForHTML(String.valueOf(e.getKey() instanceof Data ? ((Data) e.getKey()).getId() : e.getKey())));
      if (e.getValue() instanceof Map) {
        writeCounts((Map<?, ?>) e.getValue(), out);
      } else {
        out.print(": " + e.getValue());
      }
      out.print("</li>");
    }
    out.print("</ul>");
  }
%><%
  PortletStatistic stat = (PortletStatistic) request.getAttribute(PortalManager.PORTAL_PORTALELEMENT);
  StatHandler statHandler = (StatHandler) session.getAttribute("StatHandler");
  StatListener listener = statHandler == null ? null : statHandler.getStatListener(stat.getId());
%><div class="PortletStatistic">
<h3><%= HttpUtil.encodeForHTML(stat.getTitle(userLang)) %></h3>
<% if (listener == null) { %>
<p><%= JcmsUtil.glp(userLang, "ui.statreport.lbl.no-stat") %></p>
<% } else if (listener instanceof AbstractStatFieldListener) {
     AbstractStatFieldListener fieldListener = (AbstractStatFieldListener) listener;
     Object workspace = session.getAttribute("allWorkspace") != null ? StatListener.ALL_WORKSPACE : channel.getData((String) session.getAttribute("workspace")); %>
<p><%= JcmsUtil.glp(userLang, "ui.statreport.lbl.entries", fieldListener.handleCount) %></p>
<%   if (listener instanceof StatSessionListener) { %>
<p><%= JcmsUtil.glp(userLang, "ui.statreport.lbl.average-session", ((StatSessionListener) listener).averageSessionDuration / 1000) %></p>
<%   }
     Map counts = (Map) fieldListener.getWorkspaceMap().get(workspace);
     if (counts != null) {
       writeCounts(counts, out);
     }
   } %>
</div>
