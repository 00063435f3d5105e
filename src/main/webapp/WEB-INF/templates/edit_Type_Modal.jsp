<% request.setAttribute("modal", Boolean.TRUE); %><%@ include file="/edit_Type_.jsp" %>
