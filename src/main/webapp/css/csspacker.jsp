<%--
  The CSS pack: the files of the parameters "css" (paths from the web app root), minified and
  joined by CssPacker. Like InitFilter, which lets it through every check, it needs no page start.
--%><%@ page contentType="text/css; charset=UTF-8" pageEncoding="UTF-8" import="com.daldator.jcms.tools.CssPacker"
%><%= new CssPacker("/css/").getFilePack(request.getParameterValues("css")) %>
