<%--
  The control of a choice among values (keys control-boolean, -enumerate, -language, -country,
  -timezone, -type): the values of the settings (enumValues and enumLabels; else the languages of
  the site, the countries, the publication types of the settings, or true and false), as radio
  buttons or check boxes when the settings ask for them, else as a list; the field's values are
  selected.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ include file="/jcore/control/doControlInit.jsp" %><%@ page import="com.daldator.jcms.taglib.settings.impl.TypeSettings, com.daldator.jcms.workspace.Workspace" %><%
  List<String> values = new ArrayList<String>();
  List<String> labels = new ArrayList<String>();
  Object[] enumValues = control.getOption(SelectorSettings.ENUM_VALUES, null);
  String[] enumLabels = control.getOption(SelectorSettings.ENUM_LABELS, null);
  if (enumValues != null) {
    for (int i = 0; i < enumValues.length; i++) {
      String value = ControlUtils.resolveValue(enumValues[i]);
      values.add(value);
      labels.add(ControlUtils.resolveLabel(enumValues[i], Util.getString(enumLabels, i, null), userLang));
    }
  } else if (ControlType.LANGUAGE == control.getControlType()) {
    for (String lang : channel.getLanguageList()) {
      values.add(lang);
      labels.add(JcmsUtil.glp(userLang, "lang." + lang));
    }
  } else if (ControlType.COUNTRY == control.getControlType()) {
    for (String country : Locale.getISOCountries()) {
      values.add(country);
      labels.add(new Locale("", country).getDisplayCountry(userLocale));
    }
  } else if (ControlType.TYPE == control.getControlType()) {
    Collection<Class> types = control.getOption(TypeSettings.TYPES, null);
    if (types == null) {
      types = new LinkedHashSet<Class>();
      Collection<Class> superTypes = control.getOption(TypeSettings.SUPER_TYPES, new ArrayList<Class>());
      Class superType = control.getOption(TypeSettings.SUPER_TYPE, null);
      if (superType != null || superTypes.isEmpty()) {
        superTypes = Collections.singletonList(superType);
      }
      Workspace workspace = control.getOption(TypeSettings.WORKSPACE, null);
      for (Class type : superTypes) {
        types.addAll(TypeSettings.getTypes(type, workspace, userLang, false));
      }
    }
    for (Class type : types) {
      values.add(type.getName());
      labels.add(channel.getTypeLabel(type, userLang));
    }
  } else if (ControlType.BOOLEAN == control.getControlType()) {
    values.addAll(Arrays.asList("true", "false"));
    labels.addAll(Arrays.asList(JcmsUtil.glp(userLang, "ui.com.lbl.true"), JcmsUtil.glp(userLang, "ui.com.lbl.false")));
  }
  Object selectorType = control.getOption(SelectorSettings.SELECTOR_TYPE, null);
  boolean multiple = Util.toBoolean(control.getOption(SelectorSettings.MULTIPLE, null), false);
  Set<String> selected = new HashSet<String>(Collections.singletonList(control.getFieldValue()));
  if ((multiple || selectorType == SelectorSettings.SelectorType.CHECKBOX) && !control.getFieldValues().isEmpty()) {
    // All the values in one control: the field around it (if any) shows it once
    selected.addAll(control.getFieldValues());
    if (control.getCptMax() != null) {
      control.setIncludeString("isMulti", "false");
    }
  }
  if (selectorType == SelectorSettings.SelectorType.RADIO || selectorType == SelectorSettings.SelectorType.CHECKBOX) {
    String inputType = selectorType == SelectorSettings.SelectorType.RADIO ? "radio" : "checkbox";
    for (int i = 0; i < values.size(); i++) {
      String id = Util.getString(fieldId, control.getFieldName()) + "_" + i;
%><label for="<%= HttpUtil.encodeForHTMLAttribute(id) %>"><input type="<%= inputType %>" id="<%= HttpUtil.encodeForHTMLAttribute(id) %>" value="<%= HttpUtil.encodeForHTMLAttribute(values.get(i)) %>"<%= selected.contains(values.get(i)) ? " checked" : "" %><%= controlAttrs %>> <%= HttpUtil.encodeForHTML(labels.get(i)) %></label>
<%
    }
  } else {
%><select<% if (fieldId != null) { %> id="<%= HttpUtil.encodeForHTMLAttribute(fieldId) %>"<% } %><%= multiple ? " multiple" : "" %><%= controlAttrs %>><%
    if (!multiple && !control.isFieldRequired()) {
      String emptyLabel = control.getOption(SelectorSettings.SELECT_ITEM_EMPTY_VALUE_LABEL, "");%>
<option value="<%= HttpUtil.encodeForHTMLAttribute(control.getOption(SelectorSettings.SELECT_ITEM_EMPTY_VALUE, "")) %>"><%= emptyLabel.isEmpty() ? "" : JcmsUtil.glp(userLang, emptyLabel) %></option><% }
    for (int i = 0; i < values.size(); i++) { %>
<option value="<%= HttpUtil.encodeForHTMLAttribute(values.get(i)) %>"<%= selected.contains(values.get(i)) ? " selected" : "" %>><%= HttpUtil.encodeForHTML(labels.get(i)) %></option><%
    } %>
</select><%
  } %>
