<%--
  Picks a record of a table of a data source of the application (ds, table, keyCol, columns,
  labelCol, orderBy, maxRows, as DBRecordChooserWidget gives them) for the field widget of the form
  form of the page that opened the chooser. Table and column names must be plain SQL names.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  String ds = request.getParameter("ds");
  String[] names = { request.getParameter("table"), request.getParameter("keyCol"), Util.getString(request.getParameter("labelCol"), request.getParameter("keyCol")),
                     Util.getString(request.getParameter("columns"), ""), Util.getString(request.getParameter("orderBy"), "") };
  boolean plainNames = true;
  for (String name : names) {
    plainNames &= name != null && name.matches("[A-Za-z0-9_.]*( *, *[A-Za-z0-9_.]+)*");
  }
  if (loggedMember == null || !plainNames || Util.isEmpty(names[0]) || Util.isEmpty(names[1]) || !DBUtil.getDataSourceMap().containsKey(ds)) {
    jcmsContext.sendForbidden();
    return;
  }
  SQLQueryResult records = DBUtil.executeQuery(ds, "SELECT " + names[1] + ", " + names[2] + (Util.isEmpty(names[3]) ? "" : ", " + names[3])
      + " FROM " + names[0] + (Util.isEmpty(names[4]) ? "" : " ORDER BY " + names[4]), HttpUtil.getIntParameter(request, "maxRows", 100));
  String target = "document." + request.getParameter("form") + "." + request.getParameter("widget");
  int index = HttpUtil.getIntParameter(request, "index", -1);
%><%@ include file="/jcore/doEmptyHeader.jsp" %><%@ include file="/work/doChooserPick.jsp" %>
<script>chooserTargets[0] = "<%= HttpUtil.encodeForJavaScript(index < 0 ? target + ".value" : target + "[" + index + "].value") %>";</script>
<h1><%= JcmsUtil.glp(userLang, "ui.com.alt.dbr-chooser") %></h1>
<% if (records.getException() != null) { %><div class="msg msg-warn"><%= HttpUtil.encodeForHTML(records.getException().getMessage()) %></div><% } %>
<table>
  <tr><% for (String column : records.getColumnNames()) { %><th><%= HttpUtil.encodeForHTML(column) %></th><% } %></tr>
<% for (Object[] row : records.getRows()) { %>
  <tr><td><a href="#" onclick="return pick('<%= HttpUtil.encodeForJavaScript(String.valueOf(row[0])) %>', '<%= HttpUtil.encodeForJavaScript(String.valueOf(row[1])) %>');"><%= HttpUtil.encodeForHTML(String.valueOf(row[0])) %></a></td>
    <% for (int c = 1; c < row.length; c++) { %><td><%= HttpUtil.encodeForHTML(String.valueOf(row[c])) %></td><% } %></tr>
<% } %>
</table>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
