<%--
  The pager template "default" (pager.template.default), included by PagerHandler.display: the
  pager that the handler prints (its first, previous, page, next and last links, page sizes).
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.handler.PagerHandler" %><%
  ((PagerHandler) request.getAttribute(PagerHandler.HANDLER_ATTRIBUTE)).printAllPager(out);
%>
