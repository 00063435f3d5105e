<%@ include file="/doTypeTemplate.jspf" %><%--
  The handler declaration of the edit pages of a type (types/<Type>/do<Type>FormHandler.jsp),
  included by edit<Type>.jsp and edit<Type>Modal.jsp, and by the pages that edit one field
  (WysiwygInlineEditionHandler reads the handler in the request attribute "<Type>.formHandler"):
  the handler filled from the request. The including page calls validate().
--%><% if (isAbstractType) { %>[[%-- <%= typeName %> is an abstract type: no publication of it is edited. --%]]
<% } else { %>[[%--
  The form handler of the <%= typeName %> edit pages, filled from the request and put in the request
  attribute "<%= typeName %>.formHandler". The including page calls validate().
--%]][[jsp:useBean id="formHandler" scope="page" class="<%= handlerClass %>"]][[%
  %]][[jsp:setProperty name="formHandler" property="pageContext" value="[[%= pageContext %]]"/]][[%
  %]][[jsp:setProperty name="formHandler" property="*"/]][[%
%]][[/jsp:useBean]][[%
  request.setAttribute("<%= typeName %>.formHandler", formHandler);
%]]
<% } %>
