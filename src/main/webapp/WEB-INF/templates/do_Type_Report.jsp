<%@ include file="/doTypeTemplate.jspf" %><%--
  The report of a form type (types/<Type>/do<Type>Report.jsp): the answers readable by the member,
  one row each, a column per field.
--%>[[%--
  The report of the form <%= typeName %>: its answers readable by the member, a column per field.
--%]][[%@ include file="/jcore/doInitPage.jsp" %]]
<table class="report">
<tr><th>[[%= JcmsUtil.glp(userLang, "ui.com.lbl.title") %]]</th><% for (Field f : allFields) { if (shown(f)) { %><th><%= labelExpr(typeClass, f) %></th><% } } %></tr>
[[% for (<%= typeClass %> obj : channel.getAllDataSet(<%= typeClass %>.class)) {
     if (!obj.canBeReadBy(loggedMember)) {
       continue;
     } %]]
<tr><td>[[%= obj.getTitle(userLang) %]]</td><% for (Field f : allFields) { if (shown(f)) { %><td><%= display("obj", typeClass, f) %></td><% } } %></tr>
[[% } %]]
</table>
