<%--
  The icon chooser of an icon field (IconChooserModalHandler: iconPropPrefix, the icon set of
  properties; domElementId, the field; search; iconSrc, opChooseIcon): the icons of the set whose
  keywords match the search; the chosen icon is given back for the field, which is set in the
  page that opened the chooser.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.uicomponent.icon.Icon" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.uicomponent.icon.IconChooserModalHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  boolean chosen = formHandler.validate();
  if (response.containsHeader("Location")) {
    return;
  }
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<% if (chosen) { %>
<p class="icon-chosen" data-dom-element-id="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getDomElementId(), "")) %>"><%= HttpUtil.encodeForHTML(formHandler.getIconSrc()) %></p>
<script>
var field = window.opener && window.opener.document.getElementById("<%= HttpUtil.encodeForJavaScript(Util.getString(formHandler.getDomElementId(), "")) %>");
if (field) { field.value = "<%= HttpUtil.encodeForJavaScript(formHandler.getIconSrc()) %>"; window.close(); }
</script>
<% } %>
<form method="post" action="jcore/field/control/iconChooser.jsp">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="iconPropPrefix" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getIconPropPrefix(), "")) %>">
  <input type="hidden" name="domElementId" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getDomElementId(), "")) %>">
  <label><%= JcmsUtil.glp(userLang, "ui.com.lbl.search") %> <input type="text" name="search" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(formHandler.getSearch(), "")) %>"></label>
  <button type="submit"><%= JcmsUtil.glp(userLang, "ui.com.btn.search") %></button>
  <ul class="icon-chooser-wrapper">
<% for (Icon icon : formHandler.getIcons()) { %>
    <li><label><input type="radio" name="iconSrc" value="<%= HttpUtil.encodeForHTMLAttribute(icon.getSrc()) %>"> <img src="<%= HttpUtil.encodeForHTMLAttribute(icon.getSrc()) %>" alt=""> <%= HttpUtil.encodeForHTML(icon.getLabel(userLang)) %></label></li>
<% } %>
  </ul>
  <button type="submit" name="opChooseIcon" value="true"><%= JcmsUtil.glp(userLang, "widget.icon.choose") %></button>
</form>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
