<%@ include file="/doTypeTemplate.jspf" %><%--
  The report of a form type (types/<Type>/do<Type>Report.jsp): the answers readable by the member,
  one row each, a column per field; then for each enumerate field the count of the answers of each
  of its values (EnumerateFormReport).
--%>[[%--
  The report of the form <%= typeName %>: its answers readable by the member, a column per field<% for (Field f : allFields) { if (f.enumerate) { %>,
  the count of each value of <%= f.name %><% } } %>.
--%]][[%@ include file="/jcore/doInitPage.jsp" %]][[%
  List<<%= typeClass %>> answers = new ArrayList<<%= typeClass %>>();
  for (<%= typeClass %> obj : channel.getAllDataSet(<%= typeClass %>.class)) {
    if (obj.canBeReadBy(loggedMember)) {
      answers.add(obj);
    }
  }
%]]
<table class="report">
<tr><th>[[%= JcmsUtil.glp(userLang, "ui.com.lbl.title") %]]</th><% for (Field f : allFields) { if (shown(f)) { %><th><%= labelExpr(typeClass, f) %></th><% } } %></tr>
[[% for (<%= typeClass %> obj : answers) { %]]
<tr><td>[[%= obj.getTitle(userLang) %]]</td><% for (Field f : allFields) { if (shown(f)) { %><td><%= display("obj", typeClass, f) %></td><% } } %></tr>
[[% } %]]
</table>
<% for (Field f : allFields) { if (!f.enumerate) { continue; } %>[[% {
  EnumerateFormReport report = <%= typeClass %>.get<%= f.cap %>Report(answers, userLang);
  String[] values = <%= typeClass %>.get<%= f.cap %>Values();
  String[] labels = <%= typeClass %>.get<%= f.cap %>Labels(userLang); %]]
<table class="report-<%= f.name %>">
<tr><th colspan="3"><%= labelExpr(typeClass, f) %></th></tr>
[[% for (int i = 0; values != null && i < values.length; i++) {
     String label = labels != null && i < labels.length ? labels[i] : values[i]; %]]
<tr><td>[[%= HttpUtil.encodeForHTML(label) %]]</td><td>[[%= report.getCount(label) %]]</td><td>[[%= Math.round(report.getPercent(label)) %]] %</td></tr>
[[% } %]]
</table>
[[% } %]]
<% } %>