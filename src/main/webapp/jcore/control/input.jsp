<%--
  The control of a one-line value (keys control-textfield, -undefined, -email, -url, -number,
  -password, -hidden, -color, -date, -duration, -search, -icon, -file, -imagepath, -media): an
  input of the HTML type of the control, holding the field's value (a password is never shown; a
  date is written in the date format of the language, its placeholder).
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ include file="/jcore/control/doControlInit.jsp" %><%
  List<ControlType> htmlTypes = Arrays.asList(ControlType.EMAIL, ControlType.URL, ControlType.NUMBER, ControlType.PASSWORD,
      ControlType.HIDDEN, ControlType.COLOR, ControlType.SEARCH, ControlType.FILE);
  String type = htmlTypes.contains(control.getControlType()) ? control.getControlType().toString() : "text";
  if (ControlType.DATE == control.getControlType() && control.getOption(BasicSettings.PLACEHOLDER, null) == null) {
    boolean time = Util.toBoolean(control.getOption("displayTime", null), false);
    controlAttrs.append(" placeholder=\"").append((time ? channel.getDateTimeFormat(userLang) : channel.getDateFormat(userLang)).toPattern()).append("\"");
  }
  String value = ControlType.PASSWORD == control.getControlType() || ControlType.FILE == control.getControlType() ? null : control.getFieldValue();
%><%= Util.getString(control.getOption(BasicSettings.PREPEND, null), "") %><input type="<%= type %>"<%
  if (fieldId != null) { %> id="<%= HttpUtil.encodeForHTMLAttribute(fieldId) %>"<% }
  if (value != null) { %> value="<%= HttpUtil.encodeForHTMLAttribute(value) %>"<% } %><%= controlAttrs %>><%= Util.getString(control.getOption(BasicSettings.APPEND, null), "") %>
