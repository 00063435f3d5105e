<%@ include file="/doTypeTemplate.jspf" %><%--
  The differences between two versions of a publication of a type (types/<Type>/do<Type>Diff.jsp):
  the title and each field of the versions of the request attributes "oldVersion" and "newVersion"
  (as VersionHandler names them), side by side, the fields that differ marked.
--%>[[%--
  The differences between two versions of a <%= typeName %> (request attributes "oldVersion" and "newVersion").
--%]][[%@ include file="/jcore/doInitPage.jsp" %]][[%
  <%= typeClass %> oldVersion = (<%= typeClass %>) request.getAttribute("oldVersion");
  <%= typeClass %> newVersion = (<%= typeClass %>) request.getAttribute("newVersion");
  if (oldVersion == null || newVersion == null) {
    return;
  }
%]]
<table class="diff">
<tr><th>[[%= JcmsUtil.glp(userLang, "ui.com.lbl.title") %]]</th><td>[[%= oldVersion.getTitle(userLang) %]]</td><td>[[%= newVersion.getTitle(userLang) %]]</td></tr>
<% for (Field f : allFields) { if (!shown(f)) { continue; } %>[[% if (Objects.deepEquals(<%= getExpr("oldVersion", f) %>, <%= getExpr("newVersion", f) %>)) { %]]<tr>[[% } else { %]]<tr class="changed">[[% } %]]<th><%= labelExpr(typeClass, f) %></th><td><%= display("oldVersion", typeClass, f) %></td><td><%= display("newVersion", typeClass, f) %></td></tr>
<% } %></table>
