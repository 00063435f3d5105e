<%-- The home: the display of the default data (PortalManager: the home category and its portal),
  in the front office as DisplayServlet marks the displays it forwards (request attribute inFO), so
  that the jcmsContext links what front-office pages get, such as the accessibility context's CSS. --%>
<% request.setAttribute("inFO", Boolean.TRUE); %><jsp:forward page="/display.jsp"/>
