<%--
  Picks a publication (of the type super, by text and workspace ws) for the page that opened the
  chooser (targetInput, targetLabel); the publications found are the items of
  jcore/pubchooser/pubChooserItems.jsp (PubChooserHandler). Documents are added by
  jcore/pubchooser/pubChooserUpload.jsp.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  if (loggedMember == null) {
    jcmsContext.sendForbidden();
    return;
  }
%><%@ include file="/jcore/doEmptyHeader.jsp" %><%@ include file="/work/doChooserPick.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.com.alt.pub-chooser") %></h1>
<form method="get" action="work/pubChooser.jsp">
  <% for (String name : new String[] { "targetInput", "targetLabel", "super", "ws" }) { %>
  <input type="hidden" name="<%= name %>" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(request.getParameter(name), "")) %>">
  <% } %>
  <input type="text" name="text" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(request.getParameter("text"), "")) %>">
  <button type="submit"><%= JcmsUtil.glp(userLang, "ui.com.btn.search") %></button>
</form>
<jsp:include page="/jcore/pubchooser/pubChooserItems.jsp"/>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
