<%--
  Included by the caddy managers after their formHandler's validation: the start of their form
  (posting to managerAction), with the data of the caddy that they manage (caddyItems), each to
  remove from the caddy (removeIds), and the removal and clearing of the caddy.
--%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.work.caddy.title") %>: <%= JcmsUtil.glp(userLang, managerTitle) %></h1>
<form method="post" action="<%= managerAction %>" name="caddyForm">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <ul>
  <% for (Data item : caddyItems) { %>
    <li><label><input type="checkbox" name="removeIds" value="<%= item.getId() %>"> <%= HttpUtil.encodeForHTML(item.getDataName(userLang)) %></label> (<%= item.getId() %>)</li>
  <% } %>
  </ul>
  <button type="submit" name="opRemoveCaddy" value="true"><%= JcmsUtil.glp(userLang, "ui.com.alt.remove-caddy") %></button>
  <button type="submit" name="opClearCaddy" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.clear") %></button>
