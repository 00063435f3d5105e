<% request.setAttribute("modal", Boolean.TRUE); %><%@ include file="/doEdit_Type_.jsp" %>
