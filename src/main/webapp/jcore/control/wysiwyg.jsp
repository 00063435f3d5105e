<%--
  The control of a rich text (key control-wysiwyg): a text area of the field's HTML, with the rows
  of the settings, that the scripts of the rich text editor (js/daldator/core/wysiwyg) turn into an
  editor of the settings' configuration (configurationId, "default" by default) once the page is
  loaded. It hands on the editor's scripts and stylesheets to the page (WysiwygSettings
  .addFrontEndDependencies, which also registers the spell checker on the session's JSON-RPC
  bridge), after jQuery, which the editor's jQuery wrapper needs; the text area tells the scripts
  the configuration and the folder of the editor (wysiwyg.path).
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ include file="/jcore/control/doControlInit.jsp" %><%@ page import="com.daldator.jcms.taglib.settings.impl.WysiwygSettings" %><%
  String configurationId = Util.getString(control.getOption(WysiwygSettings.CONFIGURATION_ID, null), WysiwygSettings.DEFAULT_CONFIGURATION_ID);
  jcmsContext.addJavaScript("js/lib/jquery/jquery.min.js");
  WysiwygSettings.addFrontEndDependencies(jcmsContext, configurationId);
  Object rows = control.getOption(AbstractAreaSettings.ROWS, null);
%><textarea<% if (fieldId != null) { %> id="<%= HttpUtil.encodeForHTMLAttribute(fieldId) %>"<% }
  if (rows != null) { %> rows="<%= rows %>"<% } %> data-wysiwyg-configuration="<%= HttpUtil.encodeForHTMLAttribute(configurationId) %>" data-wysiwyg-path="<%= HttpUtil.encodeForHTMLAttribute(channel.getProperty("wysiwyg.path", "")) %>"<%= controlAttrs %>><%= HttpUtil.encodeForHTML(control.getFieldValue()) %></textarea>
