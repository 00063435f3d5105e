<%--
  Acknowledges the reading of a publication (pubId) (ReadAckHandler: opAck).
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.tracking.ReadAckHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  Publication pub = formHandler.getPublication();
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.com.alt.read-ack") %><%= pub == null ? "" : ": " + HttpUtil.encodeForHTML(pub.getTitle(userLang)) %></h1>
<% if (pub != null && loggedMember != null && pub.hasBeenReadAckBy(loggedMember)) { %>
<p><%= JcmsUtil.glp(userLang, "ui.com.lbl.read-acked") %></p>
<% } else { %>
<form method="post" action="work/readAck.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.id") %> <input type="text" name="pubId" value="<%= pub == null ? "" : pub.getId() %>"></label></p>
  <button type="submit" name="opAck" value="true"><%= JcmsUtil.glp(userLang, "ui.com.alt.read-ack") %></button>
</form>
<% } %>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
