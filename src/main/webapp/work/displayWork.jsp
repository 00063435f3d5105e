<%--
  The display of a publication that is not visible yet (PortalManager sends there the display of a
  publication out of its visible states, with the query of the display): the publication of the
  parameter id with its full display, for a member who can read it, with a link to its edition, to
  its mail (front/mailPublication.jsp) and to the media browser (work/mediaBrowser.jsp).
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  Publication pub = channel.getPublication(request.getParameter("id"));
  if (pub == null || !pub.canBeReadBy(loggedMember)) {
    jcmsContext.sendForbidden();
    return;
  }
  request.setAttribute("title", pub.getTitle(userLang));
%><%@ include file="/jcore/doHeader.jsp" %>
<p class="work-state"><%= JcmsUtil.glp(userLang, "ui.work.display.not-visible") %>
<% if (loggedMember != null && loggedMember.canWorkOn(pub)) { %>
<a href="<%= HttpUtil.encodeForHTMLAttribute(ResourceHelper.getSpecificEdit(pub) + "?id=" + pub.getId()) %>"><%= JcmsUtil.glp(userLang, "ui.com.btn.edit") %></a>
<% } %>
<a href="front/mailPublication.jsp?id=<%= pub.getId() %>"><%= JcmsUtil.glp(userLang, "ui.fo.mailpub.title") %></a>
<% if (loggedMember != null) { %><a href="work/mediaBrowser.jsp"><%= JcmsUtil.glp(userLang, "ui.work.mediabrowser.title") %></a><% } %></p>
<daldator:include pub="<%= pub %>" usage="full"/>
<%@ include file="/jcore/doFooter.jsp" %>
