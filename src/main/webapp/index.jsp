<%-- The home: the display of the default data (PortalManager: the home category and its portal). --%>
<jsp:forward page="/display.jsp"/>
