<%--
  Batch operations on the categories of the caddy (CategoryCaddyManagerHandler): their parent
  (pid), selectable flag, readers (authorizedMemberIds, authorizedGroups: the common ones that the
  form shows, those that it no longer holds are removed; noReadRight), the removal of their
  synonyms, icon, image and colour (noSynonyms, noIcon, noImage, noColor), of their friendly URLs
  or their generation, a search and replace in their names, their deletion; their removal from
  the caddy.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.caddy.Caddy, com.daldator.jcms.taglib.settings.impl.*" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.caddy.CategoryCaddyManagerHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  String managerAction = "work/caddy/categoryCaddyManager.jsp";
  String managerTitle = "ui.com.lbl.categories";
  Collection<? extends Data> caddyItems = Caddy.getCaddy(request).getCategoryList();
  Category commonParent = formHandler.isCommonParentAvailable() ? formHandler.getCommonParent() : null;
%><%@ include file="/work/caddy/doCaddyManagerStart.jsp" %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.parent") %> <input type="text" name="pid" value="<%= commonParent == null ? "" : commonParent.getId() %>"></label>
    <a href="work/categoryChooser.jsp?targetInput=document.caddyForm.pid.value" target="_blank" rel="opener"><%= JcmsUtil.glp(userLang, "ui.com.alt.cat-chooser") %></a></p>
  <p><%= JcmsUtil.glp(userLang, "ui.work.cat.lbl.selectable") %>
    <daldator:control settings='<%= new EnumerateSettings().name("selectable").enumValues("true", "false").enumLabels(JcmsUtil.glp(userLang, "ui.com.lbl.yes"), JcmsUtil.glp(userLang, "ui.com.lbl.no"))
        .value(formHandler.isCommonSelectableAvailable() ? String.valueOf(formHandler.getCommonSelectable()) : "") %>'/></p>
  <p><%= JcmsUtil.glp(userLang, "ui.work.form.lbl.read-rights") %>
    <% for (Member reader : formHandler.getAvailableAuthorizedMemberSet() == null ? new TreeSet<Member>() : formHandler.getAvailableAuthorizedMemberSet()) { %><daldator:control settings='<%= new MemberSettings().name("authorizedMemberIds").value(reader) %>'/><% } %>
    <daldator:control settings='<%= new MemberSettings().name("authorizedMemberIds").value("") %>'/>
    <% for (Group readers : formHandler.getAvailableAuthorizedGroups()) { %><daldator:control settings='<%= new GroupSettings().name("authorizedGroups").value(readers) %>'/><% } %>
    <daldator:control settings='<%= new GroupSettings().name("authorizedGroups").value("") %>'/>
    <label><input type="checkbox" name="noReadRight" value="true"> <%= JcmsUtil.glp(userLang, "ui.work.caddy.lbl.none") %></label></p>
  <p><%= JcmsUtil.glp(userLang, "ui.work.caddy.lbl.remove") %>
    <label><input type="checkbox" name="noSynonyms" value="true"> <%= JcmsUtil.glp(userLang, "ui.work.cat.lbl.synonyms") %></label>
    <label><input type="checkbox" name="noIcon" value="true"> <%= JcmsUtil.glp(userLang, "ui.work.cat.lbl.icon") %></label>
    <label><input type="checkbox" name="noImage" value="true"> <%= JcmsUtil.glp(userLang, "ui.work.cat.lbl.image") %></label>
    <label><input type="checkbox" name="noColor" value="true"> <%= JcmsUtil.glp(userLang, "ui.work.cat.lbl.color") %></label>
    <label><input type="checkbox" name="removeFriendlyURLs" value="true"> <%= JcmsUtil.glp(userLang, "ui.work.furls.title") %></label></p>
  <p><label><input type="checkbox" name="generateFriendlyURLs" value="true"> <%= JcmsUtil.glp(userLang, "ui.work.caddy.lbl.generate") %> <%= JcmsUtil.glp(userLang, "ui.work.furls.title") %></label></p>
<%@ include file="/work/caddy/doCaddyManagerEnd.jsp" %>
