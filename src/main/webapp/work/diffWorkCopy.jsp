<%--
  The differences between a work copy (workCopy) and the publication it copies, field by field,
  with the merge of the copy (edit.jsp, opMerge).
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  Publication copy = channel.getPublication(request.getParameter("workCopy"));
  if (loggedMember == null || copy == null || !copy.isWorkCopy() || !loggedMember.canWorkOn(copy)) {
    jcmsContext.sendForbidden();
    return;
  }
  Publication main = copy.getMainInstance();
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.com.alt.diffworkcopy") %>: <%= HttpUtil.encodeForHTML(main.getTitle(userLang)) %></h1>
<table>
  <tr><th></th><th><%= HttpUtil.encodeForHTML(main.getTitle(userLang)) %></th><th><%= JcmsUtil.glp(userLang, "ui.com.lbl.workcopy") %></th></tr>
  <tr><td><%= JcmsUtil.glp(userLang, "ui.com.lbl.title") %></td><td><%= HttpUtil.encodeForHTML(main.getTitle(userLang)) %></td><td><%= HttpUtil.encodeForHTML(copy.getTitle(userLang)) %></td></tr>
<% for (TypeFieldEntry tfe : channel.getTypeFieldEntries(copy.getClass())) {
     String mainValue = String.valueOf(main.getFieldValue(tfe.getName(), userLang));
     String copyValue = String.valueOf(copy.getFieldValue(tfe.getName(), userLang));
     if (!mainValue.equals(copyValue)) { %>
  <tr><td><%= HttpUtil.encodeForHTML(copy.getTypeFieldLabel(tfe.getName(), userLang)) %></td><td><%= HttpUtil.encodeForHTML(mainValue) %></td><td><%= HttpUtil.encodeForHTML(copyValue) %></td></tr>
<%   }
   } %>
</table>
<% if (copy.canMergeWorkCopy(loggedMember)) { %>
<form method="post" action="edit.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="id" value="<%= copy.getId() %>">
  <button type="submit" name="opMerge" value="true"><%= JcmsUtil.glp(userLang, "ui.com.alt.duplicatemerge") %></button>
</form>
<% } %>
<%@ include file="/jcore/doFooter.jsp" %>
