<%--
  What the control pages read, after the page start: the control's field, value(s), flags, type
  and options through the program's AbstractControlHelper (request attributes fieldName, fieldId,
  fieldValue, fieldValues... set by FieldTag or by the control's options, and the settings that
  ControlTag puts in the include context), and the common attributes of the control's element
  (name, class, disabled, readonly, required, placeholder, title, maxlength, autofocus, data-,
  aria- and HTML attributes).
--%><%@ page import="com.daldator.jcms.taglib.*, com.daldator.jcms.taglib.settings.*, com.daldator.jcms.taglib.settings.helper.AbstractControlHelper" %><%
  AbstractControlHelper control = new AbstractControlHelper(loggedMember, userLang, jcmsContext.getWorkspace(), request) { };
  String fieldId = Util.getString(control.getFieldId(), null);
  StringBuilder controlAttrs = new StringBuilder();
  controlAttrs.append(" name=\"").append(HttpUtil.encodeForHTMLAttribute(control.getFieldName())).append("\"");
  controlAttrs.append(" class=\"").append(HttpUtil.encodeForHTMLAttribute(control.getOption(BasicSettings.CSS, ""))).append("\"");
  controlAttrs.append(control.isFieldDisabled() ? " disabled" : "").append(control.isFieldReadOnly() ? " readonly" : "").append(control.isFieldRequired() ? " required" : "");
  for (String[] option : new String[][] { { BasicSettings.PLACEHOLDER, "placeholder" }, { BasicSettings.TITLE, "title" }, { BasicSettings.MAX_LENGTH, "maxlength" } }) {
    Object value = control.getOption(option[0], null);
    if (value != null) {
      controlAttrs.append(" ").append(option[1]).append("=\"").append(HttpUtil.encodeForHTMLAttribute(value.toString())).append("\"");
    }
  }
  controlAttrs.append(Util.toBoolean(control.getOption(BasicSettings.AUTOFOCUS, null), false) ? " autofocus" : "");
  Map<String, Object> dataAttributes = control.getOption(BasicSettings.DATA_ATTRIBUTES, null);
  Map<String, Object> ariaAttributes = control.getOption(BasicSettings.ARIA_ATTRIBUTES, null);
  controlAttrs.append(" ").append(control.formatDataAttributes(dataAttributes)).append(" ").append(ControlUtils.formatAriaAttributes(ariaAttributes));
  controlAttrs.append(" ").append(control.getOption(BasicSettings.HTML_ATTRIBUTES, ""));
%>
