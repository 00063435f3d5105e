<%--
  The control of categories (key control-category): the tree of the categories under the roots of
  the settings (the root category of the site by default) that the member can read, each a check
  box, checked for the field's values.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ include file="/jcore/control/doControlInit.jsp" %><%@ page import="com.daldator.jcms.taglib.settings.impl.CategorySettings, java.io.IOException" %><%!
  private static void printCategories(JspWriter out, Collection<Category> categories, Member member, Set<String> checked,
                                      String attrs, String lang) throws IOException {
    out.print("<ul>");
    for (Category cat : categories) {
      if (!cat.canBeReadBy(member)) {
        continue;
      }
      out.print("<li><label><input type=\"checkbox\" value=\"" + cat.getId() + "\"" + (checked.contains(cat.getId()) ? " checked" : "") + attrs + "> "
                + HttpUtil.encodeForHTML(cat.getName(lang)) + "</label>");
      if (Util.notEmpty(cat.getChildrenSet())) {
        printCategories(out, cat.getChildrenSet(), member, checked, attrs, lang);
      }
      out.print("</li>");
    }
    out.print("</ul>");
  }
%><%
  Object settings = IncludeTag.getIncludeObject(request, ControlTag.CONTROL_SETTINGS, null);
  Category[] roots = settings instanceof CategorySettings ? ((CategorySettings) settings).resolveRootCategories() : null;
  if (Util.isEmpty(roots)) {
    roots = new Category[] { channel.getRootCategory() };
  }
  Set<String> checked = new HashSet<String>(control.getFieldValues());
  checked.add(control.getFieldValue());
  // All the values in one control: the field around it (if any) shows it once
  if (control.getCptMax() != null) {
    control.setIncludeString("isMulti", "false");
  }
%><div class="categories"<% if (fieldId != null) { %> id="<%= HttpUtil.encodeForHTMLAttribute(fieldId) %>"<% } %>><%
  printCategories(out, Arrays.asList(roots), loggedMember, checked, controlAttrs.toString(), userLang);
%></div>
