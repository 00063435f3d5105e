<%@ include file="/doTypeTemplate.jspf" %><%--
  The full display of a type (types/<Type>/do<Type>FullDisplay.jsp), its "full" and "box"
  templates: the title and each field that is not hidden. A publication is read in the request
  attribute "publication" (IncludeTag), a portal element in "PortalElement"
  (jcore/portal/doDynIncludePortlet.jsp). A portal shows the publication of the request with its
  own full display, or its fields when there is none. A file document links its file. A publication
  that is not a portal element shows its votes (the vote tag), with which a member votes. For an
  extension, the fragment do<Type>FullDisplay.jspf of the extended type's display.
--%><%
  boolean portalElement = !isExtension && TypeUtil.isSubTypeOf(typeElt, PortalElement.class);
%><% if (isExtension) { %>[[%--
  The fields of the extension <%= typeName %>, included in the full display of the extended type (obj).
--%]][[%
  if (obj.getExtension() instanceof <%= typeClass %>) {
    <%= typeClass %> ext = (<%= typeClass %>) obj.getExtension();
%]]<dl>
<% for (Field f : fields) { if (!shown(f)) { continue; } %><dt><%= labelExpr(typeClass, f) %></dt><dd><%= display("ext", typeClass, f) %></dd>
<% } %></dl>
[[% } %]]
<% } else { %>[[%--
  The full display of a <%= typeName %>: its title and its fields<%= isPortalType ? ", or the publication of the request" : "" %>.
--%]][[%@ include file="/jcore/doInitPage.jsp" %]][[%
  <%= typeClass %> obj = (<%= typeClass %>) request.getAttribute("<%= portalElement ? "PortalElement" : "publication" %>");
  if (obj == null) {
    return;
  }
<% if (isPortalType) { %>  Publication content = jcmsContext.getContentForm();
<% } %>%]]
<div class="<%= typeName %>">
<h1>[[%= obj.getTitle(userLang) %]]</h1>
<% if (isPortalType) { %>[[% if (content != null) { %]]
[[daldator:include pub="[[%= content %]]" usage="full"/]]
[[% } else { %]]
<% } %><dl>
<% for (Field f : allFields) { if (!shown(f)) { continue; } %><dt><%= labelExpr(typeClass, f) %></dt><dd><%= display("obj", typeClass, f) %></dd>
<% } %></dl>
<% if (isPortalType) { %>[[% } %]]
<% }
   if (isFileType) { %><p>[[%= JcmsUtil.glp(userLang, "ui.com.lbl.file") %]] <a href="[[%= obj.getDownloadUrl() %]]">[[%= HttpUtil.encodeForHTML(Util.getString(obj.getOriginalFilename(), obj.getFilename())) %]]</a></p>
<% }
   if (!portalElement) { %>[[daldator:vote pub="[[%= obj %]]"/]]
<% } %></div>
<% } %>
