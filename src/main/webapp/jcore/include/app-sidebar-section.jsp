<%--
  The include of AppSidebarSectionTag and AppSidebarSectionSearchTag (keys app-sidebar-section,
  app-sidebar-section-search): a section of an application sidebar, its title (a link when the tag
  has a url), the search field and button of a search section, and the body of the tag. A
  collapsable section folds without a script.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.taglib.IncludeTag" %><%
  boolean collapsable = Util.toBoolean(IncludeTag.getIncludeObject(request, "collapsable", null), false);
  boolean collapsed = Util.toBoolean(IncludeTag.getIncludeObject(request, "collapsed", null), true);
  String element = collapsable ? "details" : "div";
  String url = IncludeTag.getIncludeString(request, "url", null);
  String title = HttpUtil.encodeForHTML(IncludeTag.getIncludeString(request, "title", ""));
  String inputName = IncludeTag.getIncludeString(request, "inputName", null);
  String titleId = (String) request.getAttribute("sidebarSectionTitleId");
%><<%= element %> class="<%= HttpUtil.encodeForHTMLAttribute((IncludeTag.getIncludeString(request, "resource", "") + " " + IncludeTag.getIncludeString(request, "css", "")).trim()) %>" id="<%= request.getAttribute("sidebarSectionId") %>"<%= collapsable && !collapsed ? " open" : "" %> <%= IncludeTag.getIncludeString(request, "dataAttribute", "") %> <%= IncludeTag.getIncludeString(request, "htmlAttributes", "") %>>
<<%= collapsable ? "summary" : "div" %> class="title" id="<%= titleId %>" <%= IncludeTag.getIncludeString(request, "titleHtmlAttributes", "") %>><%
  if (url != null) { %><a href="<%= HttpUtil.encodeForHTMLAttribute(url) %>"><%= title %></a><% } else { %><%= title %><% } %></<%= collapsable ? "summary" : "div" %>>
<% if (inputName != null) { %><div class="<%= HttpUtil.encodeForHTMLAttribute(IncludeTag.getIncludeString(request, "fieldCss", "")) %>">
<label><%= HttpUtil.encodeForHTML(IncludeTag.getIncludeString(request, "label", "")) %> <input type="search" name="<%= HttpUtil.encodeForHTMLAttribute(inputName) %>" class="<%= HttpUtil.encodeForHTMLAttribute(IncludeTag.getIncludeString(request, "inputCss", "")) %>" value="<%= HttpUtil.encodeForHTMLAttribute(IncludeTag.getIncludeString(request, "value", "")) %>" placeholder="<%= HttpUtil.encodeForHTMLAttribute(IncludeTag.getIncludeString(request, "placeholder", "")) %>"></label>
<button type="submit"<% String buttonName = IncludeTag.getIncludeString(request, "buttonName", null); if (buttonName != null) { %> name="<%= HttpUtil.encodeForHTMLAttribute(buttonName) %>" value="true"<% } %>><%= JcmsUtil.glp(userLang, "ui.com.btn.search") %></button>
</div><% } %>
<%= IncludeTag.getIncludeString(request, IncludeTag.INCLUDE_BODY, "") %>
</<%= element %>>
