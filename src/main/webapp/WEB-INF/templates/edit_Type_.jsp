<%@ include file="/doTypeTemplate.jspf" %><%--
  The edit page of a type (types/<Type>/edit<Type>.jsp), its "edit" template: the creation, update
  and deletion of a publication of the type through its handler, from a browser and from the REST
  API (DataResource forwards its writes to it). edit_Type_Modal.jsp writes the same page for a
  modal window.
--%><%
  boolean modal = Boolean.TRUE.equals(request.getAttribute("modal"));
  String pagePath = "types/" + typeName + "/edit" + typeName + (modal ? "Modal" : "") + ".jsp";
  String fieldsPage = "/types/" + typeName + "/doEdit" + typeName + (modal ? "Modal" : "") + ".jsp";
  String header = modal ? "/jcore/doEmptyHeader.jsp" : "/jcore/doHeader.jsp";
  String footer = modal ? "/jcore/doEmptyFooter.jsp" : "/jcore/doFooter.jsp";
  Element titleElt = new Element("field").setAttribute("name", "title").setAttribute("type", "String");
  titleElt.addContent(new Element("label").setAttribute("lang", channel.getLanguage(), org.jdom.Namespace.XML_NAMESPACE).setText("title"));
  Field title = field(titleElt, false, imports);
%>[[%--
  <%= modal ? "In a modal window: t" : "T" %>he creation, update and deletion of a publication of the type <%= typeName %> (<%= handlerClass %>): the page of the
  "edit" template of the type<%= modal ? "" : ", and what the REST API forwards its writes of " + typeName + " to" %>. Parameters: id (the
  edited publication), title, the fields of the type, those of work/doEditPublication.jsp (ws, cids, author, rights, dates,
  pstatus...), opCreate, opUpdate, opDelete.
--%]][[%@ include file="/jcore/doInitPage.jsp" %]]<% if (isAbstractType) { %>[[%
  // <%= typeName %> is an abstract type: no publication of it is edited.
  response.sendError(HttpServletResponse.SC_NOT_FOUND);
%]]<% } else { %>[[%@ include file="/types/<%= typeName %>/do<%= typeName %>FormHandler.jsp" %]][[%
  if (formHandler.validate()) {
    return;
  }
  formHandler.prepare();
  Publication edited = formHandler.getPublication();
  com.daldator.jcms.workspace.Workspace editedWorkspace = formHandler.getAvailableWorkspace();
%]][[%@ include file="<%= header %>" %]]
<h1>[[%= HttpUtil.encodeForHTML((String) request.getAttribute("title")) %]]</h1>
<form method="post" action="<%= pagePath %>">
  <input type="hidden" name="csrftoken" value="[[%= csrfToken %]]">
  [[% if (edited != null) { %]]<input type="hidden" name="id" value="[[%= edited.getId() %]]">[[% } %]]
  <p>[[%= JcmsUtil.glp(userLang, "ui.com.lbl.title") %]]<br>
  <%= textInput(typeClass, title, "formHandler.getAvailableTitle()") %>
  [[% for (String lang : channel.getOtherLanguageList()) { %]]<br>[[%= lang %]] <%= textInput(typeClass, title, "formHandler.getAvailableTitle(lang)") %>[[% } %]]</p>
  [[jsp:include page="<%= fieldsPage %>"/]]
  [[%@ include file="/work/doEditPublication.jsp" %]]
  [[% if (edited == null) { %]]
  <button type="submit" name="opCreate" value="true">[[%= JcmsUtil.glp(userLang, "ui.com.btn.create") %]]</button>
  [[% } else { %]]
  <button type="submit" name="opUpdate" value="true">[[%= JcmsUtil.glp(userLang, "ui.com.btn.save") %]]</button>
  <button type="submit" name="opDelete" value="true">[[%= JcmsUtil.glp(userLang, "ui.com.btn.delete") %]]</button>
  [[% } %]]
</form>
[[%@ include file="<%= footer %>" %]]
<% } %>
