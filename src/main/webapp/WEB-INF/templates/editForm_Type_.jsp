<%@ include file="/doTypeTemplate.jspf" %><%--
  The form to fill of a form type (types/<Type>/editForm<Type>.jsp), that IncludeTag includes for
  the class of a form: the title and the fields of the type, sent to its handler, which creates the
  answer; the handler's messages.
--%>[[%--
  The form to fill of <%= typeName %> (<%= handlerClass %>): its title and fields, sent with opCreate, and
  the messages of the handler.
--%]][[%@ include file="/jcore/doInitPage.jsp" %]][[%@ include file="/types/<%= typeName %>/do<%= typeName %>FormHandler.jsp" %]][[%
  if (formHandler.validate()) {
    return;
  }
%]][[%@ include file="/jcore/doMessageBox.jsp" %]]
<form method="post" action="[[%= HttpUtil.encodeForHTMLAttribute(ServletUtil.getUrl(request, false)) %]]">
  <input type="hidden" name="csrftoken" value="[[%= csrfToken %]]">
  <p>[[%= JcmsUtil.glp(userLang, "ui.com.lbl.title") %]]<br>
  <input type="text" name="title" value="[[%= HttpUtil.encodeForHTMLAttribute(formHandler.getAvailableTitle(), true) %]]"></p>
<% for (Field f : allFields) { if (!shown(f)) { continue; } %>  <%= inputs("formHandler", typeClass, f) %>
<% } %>  <button type="submit" name="opCreate" value="true">[[%= JcmsUtil.glp(userLang, "ui.com.btn.create") %]]</button>
</form>
