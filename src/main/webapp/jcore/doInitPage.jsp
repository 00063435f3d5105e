<%--
  The page start, included first by every page: the program's imports and tags, and what the tags
  and handlers read: the page's JcmsJspContext in the request attribute "jcmsContext" (kept from
  the including page, rebuilt when an include asks for it), the logged member, the language and
  the CSRF token that the forms send back.
--%><%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
    import="java.util.*, com.daldator.util.*, com.daldator.jcms.*, com.daldator.jcms.context.*"
%><%@ taglib uri="/WEB-INF/daldator.tld" prefix="daldator"
%><%
  Channel channel = Channel.getChannel();
  JcmsJspContext jcmsContext = (JcmsJspContext) request.getAttribute("jcmsContext");
  if (jcmsContext == null || request.getAttribute("forceJcmsContextUpdate") != null) {
    jcmsContext = new JcmsJspContext(pageContext);
    request.setAttribute("jcmsContext", jcmsContext);
  }
  Member loggedMember = (Member) request.getAttribute("loggedMember");
  String userLang = Util.getString((String) request.getAttribute("userLang"), channel.getLanguage());
  Locale userLocale = jcmsContext.getUserLocale();
  String csrfToken = Util.getString((String) session.getAttribute(HttpUtil.CSRF_TOKEN_PARAM), "");
%>
