<%--
  The differences between two versions of a Faq (request attributes "oldVersion" and "newVersion").
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  generated.Faq oldVersion = (generated.Faq) request.getAttribute("oldVersion");
  generated.Faq newVersion = (generated.Faq) request.getAttribute("newVersion");
  if (oldVersion == null || newVersion == null) {
    return;
  }
%>
<table class="diff">
<tr><th><%= JcmsUtil.glp(userLang, "ui.com.lbl.title") %></th><td><%= oldVersion.getTitle(userLang) %></td><td><%= newVersion.getTitle(userLang) %></td></tr>
</table><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- Fr6MZ1jnalpTlLjkdjN67g== --%>