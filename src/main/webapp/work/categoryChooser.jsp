<%--
  Picks one category, or several (multivalue, the current ones in cidList), for the page that
  opened the chooser (targetInput, targetLabel); the categories are found by their name (text).
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  if (loggedMember == null) {
    jcmsContext.sendForbidden();
    return;
  }
  boolean multivalue = HttpUtil.getBooleanParameter(request, "multivalue", false);
  String searchText = Util.getString(request.getParameter("text"), "").toLowerCase(userLocale);
  List<String> current = Arrays.asList(Util.split(Util.getString(request.getParameter("cidList"), ""), ","));
  Category root = channel.getRootCategory();
  TreeMap<String, Category> categories = new TreeMap<String, Category>();
  List<Category> all = new ArrayList<Category>(root.getDescendantSet());
  all.add(root);
  for (Category cat : all) {
    String path = Util.getString(cat.getAncestorString(" > ", true, userLang), cat.getName(userLang));
    if (cat.canBeReadBy(loggedMember) && path.toLowerCase(userLocale).contains(searchText)) {
      categories.put(path, cat);
    }
  }
%><%@ include file="/jcore/doEmptyHeader.jsp" %><%@ include file="/work/doChooserPick.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.com.alt.cat-chooser") %></h1>
<form method="get" action="work/categoryChooser.jsp">
  <% for (String name : new String[] { "targetInput", "targetLabel", "multivalue", "cidList" }) { %>
  <input type="hidden" name="<%= name %>" value="<%= HttpUtil.encodeForHTMLAttribute(Util.getString(request.getParameter(name), "")) %>">
  <% } %>
  <input type="text" name="text" value="<%= HttpUtil.encodeForHTMLAttribute(searchText) %>">
  <button type="submit"><%= JcmsUtil.glp(userLang, "ui.com.btn.search") %></button>
</form>
<form onsubmit="return pickChecked(this);">
<ul>
<% for (Map.Entry<String, Category> entry : categories.entrySet()) { Category cat = entry.getValue(); %>
  <li><% if (multivalue) { %><input type="checkbox" name="chosen" value="<%= cat.getId() %>" title="<%= HttpUtil.encodeForHTMLAttribute(cat.getName(userLang)) %>"<%= current.contains(cat.getId()) ? " checked" : "" %>><% } %>
    <a href="#" onclick="return pick('<%= cat.getId() %>', '<%= HttpUtil.encodeForJavaScript(cat.getName(userLang)) %>');"><%= HttpUtil.encodeForHTML(entry.getKey()) %></a> (<%= cat.getId() %>)</li>
<% } %>
</ul>
<% if (multivalue) { %><button type="submit"><%= JcmsUtil.glp(userLang, "ui.com.btn.select") %></button><% } %>
</form>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
