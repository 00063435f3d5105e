<%@ include file="/doTypeTemplate.jspf" %><%--
  The display of a type in a list of results (types/<Type>/do<Type>ResultDisplay.jsp), its "query"
  template: the title, a link to the publication (request attribute "publication"), and its abstract.
--%>[[%--
  A <%= typeName %> in a list of results: its title, linked to its display, and its abstract.
--%]][[%@ include file="/jcore/doInitPage.jsp" %]][[%
  Publication obj = (Publication) request.getAttribute("publication");
  if (obj == null) {
    return;
  }
%]]
<div class="result"><a href="[[%= obj.getDisplayUrl(userLocale) %]]">[[%= obj.getTitle(userLang) %]]</a>
[[% if (Util.notEmpty(obj.getAbstract(userLang))) { %]]<p>[[%= obj.getAbstract(userLang) %]]</p>[[% } %]]</div>
