<%--
  Included by a handler page when formHandler.validate() returned true: a handler that set its
  redirect (its "redirect" property, or the request attribute "modal.redirect" of the modal
  handlers) without sending it is followed there.
--%><%
  if (request.getAttribute("redirect") == null) {
    String handlerRedirect = Util.getString((String) request.getAttribute("modal.redirect"), formHandler.getRedirect());
    if (Util.notEmpty(handlerRedirect)) {
      JcmsContext.sendRedirect(handlerRedirect, request, response);
    }
  }
%>
