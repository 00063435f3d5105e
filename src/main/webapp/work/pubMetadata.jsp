<%--
  The metadata of a publication (id): its type, id, author, workspace, dates, state, version,
  categories and workflow notes.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  Publication pub = channel.getPublication(request.getParameter("id"));
  if (pub == null || !pub.canBeReadBy(loggedMember)) {
    jcmsContext.sendForbidden();
    return;
  }
  java.text.DateFormat dateFormat = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT, userLocale);
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.com.lbl.infos") %>: <%= HttpUtil.encodeForHTML(pub.getTitle(userLang)) %></h1>
<dl>
  <dt><%= JcmsUtil.glp(userLang, "ui.com.lbl.type") %></dt><dd><%= HttpUtil.encodeForHTML(channel.getTypeLabel(pub.getClass(), userLang)) %></dd>
  <dt><%= JcmsUtil.glp(userLang, "ui.com.lbl.id") %></dt><dd><%= pub.getId() %></dd>
  <dt><%= JcmsUtil.glp(userLang, "ui.com.lbl.author") %></dt><dd><%= pub.getAuthor() == null ? "" : HttpUtil.encodeForHTML(pub.getAuthor().getFullName()) %></dd>
  <dt><%= JcmsUtil.glp(userLang, "ui.com.lbl.workspace") %></dt><dd><%= HttpUtil.encodeForHTML(pub.getWorkspace().getTitle(userLang)) %></dd>
  <dt><%= JcmsUtil.glp(userLang, "ui.com.lbl.cdate") %></dt><dd><%= pub.getCdate() == null ? "" : dateFormat.format(pub.getCdate()) %></dd>
  <dt><%= JcmsUtil.glp(userLang, "ui.com.lbl.mdate") %></dt><dd><%= pub.getMdate() == null ? "" : dateFormat.format(pub.getMdate()) %></dd>
  <dt><%= JcmsUtil.glp(userLang, "ui.com.lbl.pstatus") %></dt><dd><%= HttpUtil.encodeForHTML(pub.getWFStateLabel(userLang)) %></dd>
  <dt><%= JcmsUtil.glp(userLang, "ui.com.alt.version") %></dt><dd><%= pub.getVersionString() %></dd>
  <dt><%= JcmsUtil.glp(userLang, "ui.com.lbl.categories") %></dt>
  <dd><% for (Category cat : pub.getCategorySet()) { %><%= HttpUtil.encodeForHTML(cat.getName(userLang)) %> <% } %></dd>
</dl>
<ul>
<% List<WFNote> notes = WorkflowManager.getInstance().getWFNoteList(pub);
   for (WFNote note : notes == null ? new ArrayList<WFNote>() : notes) { %>
  <li><%= dateFormat.format(note.getCdate()) %> <%= HttpUtil.encodeForHTML(Util.getString(note.getNote(), "")) %></li>
<% } %>
</ul>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
