<%--
  The JS pack: the files of the parameters "js" (paths from the web app root), minified and joined
  by JsPacker. Like InitFilter, which lets it through every check, it needs no page start.
--%><%@ page contentType="text/javascript; charset=UTF-8" pageEncoding="UTF-8" import="com.daldator.jcms.tools.JsPacker"
%><%= new JsPacker().getFilePack(request.getParameterValues("js")) %>
