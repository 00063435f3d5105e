<%--
  Included by the caddy managers after the fields of their update: the search and replace in the
  names of the data (not for the members, whose handlers change no name), the update and the
  deletion of the data, the end of the form.
--%><% if (!((Object) formHandler instanceof com.daldator.jcms.caddy.AbstractMemberCaddyManagerHandler)) { %>
  <p><label><%= JcmsUtil.glp(userLang, "ui.work.caddy.lbl.search") %> <input type="text" name="searchPattern"></label>
    <label><%= JcmsUtil.glp(userLang, "ui.work.caddy.lbl.replace") %> <input type="text" name="replacePattern"></label>
    <label><input type="checkbox" name="useRegExp" value="true"> <%= JcmsUtil.glp(userLang, "ui.work.caddy.lbl.regexp") %></label></p>
<% } %>
  <button type="submit" name="opUpdate" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.save") %></button>
  <button type="submit" name="opDelete" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.delete") %></button>
</form>
<%@ include file="/jcore/doFooter.jsp" %>
