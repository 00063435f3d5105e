<%--
  The tracks of a video (id) (MediaTracksHandler): for each kind of track and language, a file to
  upload (<kind>_<lang>).
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.media.MediaTracksHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    if (request.getAttribute("redirect") == null) {
      JcmsContext.sendRedirect(formHandler.getMedia().getDisplayUrl(userLocale), request, response);
    }
    return;
  }
  FileDocument media = formHandler.getMedia();
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "media.tracks-manager.title") %><%= media == null ? "" : ": " + HttpUtil.encodeForHTML(media.getTitle(userLang)) %></h1>
<form method="post" action="work/mediaTracksUploadModal.jsp" enctype="multipart/form-data">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="id" value="<%= formHandler.getId() %>">
  <table>
  <% for (String kind : new String[] { "subtitles", "captions", "descriptions", "chapters", "metadata" }) {
       for (String lang : channel.getLanguageList()) { %>
    <tr><td><%= JcmsUtil.glp(userLang, "media.tracks-manager." + kind) %> (<%= lang %>)</td>
      <td><input type="file" name="<%= kind %>_<%= lang %>" accept=".vtt"></td></tr>
  <%   }
     } %>
  </table>
  <button type="submit" name="opUpdate" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
</form>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
