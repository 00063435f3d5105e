<%--
  Creation, update and deletion of a category (EditCatHandler); also what the REST API forwards
  its category writes to. Parameters: id (the category), pid (its parent), name, description,
  synonymList, selectable, childrenOrder, icon, image, color, newTab, friendlyURL, the readers
  (authorizedMemberIds, authorizedGroupIds), users (useMemberIds, useGroupIds) and managers
  (managerMemberIds, managerGroupIds); opCreate, opUpdate, opDelete, opCatUp and opCatDown (its
  place among its siblings). The tree editor of the categories (the treecat tag, whose tree the
  category menu's rename, add and delete change through the JSON-RPC bridge).
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.taglib.settings.impl.*, com.daldator.jcms.ajax.CategoryCtxMenu" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.EditCatHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    return;
  }
  Category category = formHandler.getCategory();
  Category parent = formHandler.getAvailableParent();
  String[] synonyms = formHandler.getAvailableSynonyms();
%><%@ include file="/jcore/doHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, category == null ? "ui.work.cat.new" : "ui.work.cat.edit") %></h1>
<form method="post" action="work/editCat.jsp" name="catForm">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <% if (category != null) { %><input type="hidden" name="id" value="<%= category.getId() %>"><% } %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.parent") %>
    <input type="text" name="pid" value="<%= parent == null ? "" : parent.getId() %>"></label>
    <a href="work/categoryChooser.jsp?targetInput=document.catForm.pid.value" target="_blank" rel="opener"><%= JcmsUtil.glp(userLang, "ui.com.alt.cat-chooser") %></a></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.name") %>
    <input type="text" name="name" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableName()) %>"></label>
    <% for (String lang : channel.getOtherLanguageList()) { %><%= lang %> <input type="text" name="name" value="<%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableName(lang)) %>"><% } %></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.com.lbl.description") %>
    <textarea name="description"><%= HttpUtil.encodeForHTML(formHandler.getAvailableDescription()) %></textarea></label>
    <% for (String lang : channel.getOtherLanguageList()) { %><%= lang %> <textarea name="description"><%= HttpUtil.encodeForHTML(formHandler.getAvailableDescription(lang)) %></textarea><% } %></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.work.cat.lbl.synonyms") %>
    <input type="text" name="synonymList" value="<%= HttpUtil.encodeForHTMLAttribute(JcmsUtil.unescapeHtml(Util.join(synonyms == null ? new String[0] : synonyms, ", "))) %>"></label></p>
  <p><%= JcmsUtil.glp(userLang, "ui.work.cat.lbl.icon") %>
    <daldator:control settings='<%= new IconSettings().name("icon").value(formHandler.getAvailableIcon()) %>'/>
    <% for (String lang : channel.getOtherLanguageList()) { %><%= lang %> <daldator:control settings='<%= new IconSettings().name("icon").value(Util.getString(formHandler.getAvailableIconML() == null ? null : formHandler.getAvailableIconML().get(lang), "")) %>'/><% } %>
    <%= JcmsUtil.glp(userLang, "ui.work.cat.lbl.image") %>
    <daldator:control settings='<%= new ImagePathSettings().name("image").value(formHandler.getAvailableImage()) %>'/>
    <% for (String lang : channel.getOtherLanguageList()) { %><%= lang %> <daldator:control settings='<%= new ImagePathSettings().name("image").value(Util.getString(formHandler.getAvailableImageML() == null ? null : formHandler.getAvailableImageML().get(lang), "")) %>'/><% } %>
    <%= JcmsUtil.glp(userLang, "ui.work.cat.lbl.color") %>
    <daldator:control settings='<%= new TextFieldSettings().name("color").value(formHandler.getAvailableColor()) %>'/></p>
  <p><%= JcmsUtil.glp(userLang, "ui.work.cat.lbl.selectable") %>
    <daldator:control settings='<%= new BooleanSettings().name("selectable").require().value(formHandler.getAvailableSelectable()) %>'/>
    <%= JcmsUtil.glp(userLang, "ui.work.cat.lbl.new-tab") %>
    <daldator:control settings='<%= new BooleanSettings().name("newTab").require().value(formHandler.getAvailableNewTab()) %>'/>
    <%= JcmsUtil.glp(userLang, "ui.work.cat.lbl.order") %>
    <daldator:control settings='<%= new EnumerateSettings().name("childrenOrder").require().enumValues(String.valueOf(Category.ALPHABETICAL_ORDER), String.valueOf(Category.CUSTOM_ORDER))
        .enumLabels(JcmsUtil.glp(userLang, "ui.work.cat.lbl.order.alphabetical"), JcmsUtil.glp(userLang, "ui.work.cat.lbl.order.custom"))
        .value(String.valueOf(formHandler.getAvailableChildrenOrder())) %>'/></p>
  <p><%= JcmsUtil.glp(userLang, "ui.work.furls.title") %>
    <% if (formHandler.getAvailableFriendlyURLSet() != null) {
         for (String url : formHandler.getAvailableFriendlyURLSet()) { %><daldator:control settings='<%= new TextFieldSettings().name("friendlyURL").value(url) %>'/><% }
       } %>
    <daldator:control settings='<%= new TextFieldSettings().name("friendlyURL").value("") %>'/></p>
  <% String[][] rights = { { "ui.work.form.lbl.read-rights", "authorizedMemberIds", "authorizedGroupIds" },
                           { "ui.work.cat.tab.use-rights", "useMemberIds", "useGroupIds" },
                           { "ui.work.cat.tab.manage-rights", "managerMemberIds", "managerGroupIds" } };
     List<Set<Member>> rightMembers = Arrays.asList(formHandler.getAvailableAuthorizedMemberSet(), formHandler.getAvailableUseMemberSet(), formHandler.getAvailableManagerMemberSet());
     List<Set<Group>> rightGroups = Arrays.asList(formHandler.getAvailableAuthorizedGroupSet(), formHandler.getAvailableUseGroupSet(), formHandler.getAvailableManagerGroupSet());
     for (int i = 0; i < rights.length; i++) { %>
  <p><%= JcmsUtil.glp(userLang, rights[i][0]) %>
    <% for (Member member : rightMembers.get(i) == null ? new TreeSet<Member>() : rightMembers.get(i)) { %><daldator:control settings='<%= new MemberSettings().name(rights[i][1]).value(member) %>'/><% } %>
    <daldator:control settings='<%= new MemberSettings().name(rights[i][1]).value("") %>'/>
    <% for (Group group : rightGroups.get(i) == null ? new TreeSet<Group>() : rightGroups.get(i)) { %><daldator:control settings='<%= new GroupSettings().name(rights[i][2]).value(group) %>'/><% } %>
    <daldator:control settings='<%= new GroupSettings().name(rights[i][2]).value("") %>'/></p>
  <% } %>
  <% if (category == null) { %>
  <button type="submit" name="opCreate" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.create") %></button>
  <% } else { %>
  <button type="submit" name="opUpdate" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
  <button type="submit" name="opDelete" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.delete") %></button>
  <% if (parent != null && parent.isCustomOrder()) { %>
  <button type="submit" name="opCatUp" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.up") %></button>
  <button type="submit" name="opCatDown" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.down") %></button>
  <% } %>
  <% } %>
</form>
<% if (category != null) { %>
<ul class="ctxmenu"><%= Util.getString(new CategoryCtxMenu(jcmsContext).getCtxMenu(category.getId(), "USAD", "ajaxTC"), "") %></ul>
<% } %>
<daldator:tree_cat rootSet="<%= formHandler.getRootCategories() %>" level="9" nodeFunction="" openedCatSet="<%= category == null ? null : Collections.singleton(category) %>" openParent="true"
    nameLink="work/editCat.jsp?id=" nameLinkNavigate="true" editDisplay="true" ctxMenu="true" loggedMember="<%= loggedMember %>" userLang="<%= userLang %>"/>
<script>
<%-- The functions that the items of the category menu call: the JSON-RPC methods of the tree (AjaxTree<suffix>), then the page again --%>
function treeCall(suffix, method, params) {
  fetch("JSON-RPC", { method: "POST", credentials: "same-origin", body: JSON.stringify({ id: 1, method: "AjaxTree" + suffix + "." + method, params: params }) })
    .then(function (answer) { return answer.json(); })
    .then(function (answer) { if (answer.result) { alert(answer.result); } location.reload(); });
}
var Ajax = { Tree: {
  rename: function (suffix, id, name) { treeCall(suffix, "rename", [ id, name ]); },
  addSubCat: function (suffix, id, names) { treeCall(suffix, "addSubCat", [ id, names ]); },
  addSiblingCat: function (suffix, id, names) { treeCall(suffix, "addSiblingCat", [ id, names ]); },
  remove: function (suffix, id) { treeCall(suffix, "remove", [ id ]); }
} };
</script>
<% if (parent != null) { %>
<ul>
<daldator:categories root="<%= parent.getId() %>" canRead="true"><% if (itLevel.intValue() == 0) { %>
  <li><a href="work/editCat.jsp?id=<%= itCategory.getId() %>"><%= HttpUtil.encodeForHTML(itCategory.getName(userLang)) %></a></li>
<% } %></daldator:categories>
</ul>
<% } %>
<%@ include file="/jcore/doFooter.jsp" %>
