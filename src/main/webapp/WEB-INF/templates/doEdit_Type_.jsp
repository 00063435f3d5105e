<%@ include file="/doTypeTemplate.jspf" %><%--
  The fields of the edit form of a type (types/<Type>/doEdit<Type>.jsp), included in the form of
  edit<Type>.jsp (and doEdit<Type>Modal.jsp in the modal one): an input of each field of the type
  that is not hidden, named as the setter of the handler. For an extension, the fragment
  doEdit<Type>.jspf of the extended type's pages.
--%><%
  boolean modal = Boolean.TRUE.equals(request.getAttribute("modal"));
%><% if (modal) { %>[[%--
  The fields of the <%= typeName %> form in a modal window: those of doEdit<%= typeName %>.jsp.
--%]][[jsp:include page="/types/<%= typeName %>/doEdit<%= typeName %>.jsp"/]]
<% } else if (isExtension) { %>[[%--
  The fields of the extension <%= typeName %>, included in the form of the extended type: an input for each
  field, filled from the extension handler of the page's handler.
--%]][[%
  <%= handlerClass %> extFormHandler = (<%= handlerClass %>) formHandler.getExtFormHandler();
  if (extFormHandler != null) {
%]]
<% for (Field f : fields) { if (!shown(f)) { continue; } %><%= inputs("extFormHandler", typeClass, f) %>
<% } %>[[% } %]]
<% } else if (isAbstractType) { %>[[%-- <%= typeName %> is an abstract type: no publication of it is edited. --%]]
<% } else { %>[[%--
  The fields of the <%= typeName %> form, included in the form of edit<%= typeName %>.jsp: an input for each field,
  filled from the handler of the request attribute "<%= typeName %>.formHandler".
--%]][[%@ include file="/jcore/doInitPage.jsp" %]][[%
  <%= handlerClass %> formHandler = (<%= handlerClass %>) request.getAttribute("<%= typeName %>.formHandler");
  if (formHandler == null) {
    return;
  }
%]]
<% for (Field f : allFields) { if (!shown(f)) { continue; } %><%= inputs("formHandler", typeClass, f) %>
<% }
   } %>
