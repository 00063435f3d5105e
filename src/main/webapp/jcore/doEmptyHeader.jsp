<%--
  The start of an HTML page with no top bar (popups, modals): links relative to the web app root,
  the stylesheet, then the messages. After the page start.
--%><!DOCTYPE html>
<html lang="<%= userLang %>">
<head>
<meta charset="UTF-8">
<base href="<%= ServletUtil.getBaseUrl(request) %>">
<title><%= Util.getString((String) request.getAttribute("title"), channel.getName()) %></title>
<link rel="stylesheet" href="css/daldator/daldator.css">
</head>
<body>
<%@ include file="doMessageBox.jsp" %>
