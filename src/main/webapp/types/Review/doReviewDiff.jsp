<%--
  The differences between two versions of a Review (request attributes "oldVersion" and "newVersion").
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  generated.Review oldVersion = (generated.Review) request.getAttribute("oldVersion");
  generated.Review newVersion = (generated.Review) request.getAttribute("newVersion");
  if (oldVersion == null || newVersion == null) {
    return;
  }
%>
<table class="diff">
<tr><th><%= JcmsUtil.glp(userLang, "ui.com.lbl.title") %></th><td><%= oldVersion.getTitle(userLang) %></td><td><%= newVersion.getTitle(userLang) %></td></tr>
<% if (Objects.deepEquals(oldVersion.getRating(), newVersion.getRating())) { %><tr><% } else { %><tr class="changed"><% } %><th><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.Review.class, "rating", true).getLabel(userLang)) %></th><td><%= oldVersion.getRating() %></td><td><%= newVersion.getRating() %></td></tr>
<% if (Objects.deepEquals(oldVersion.getComment(), newVersion.getComment())) { %><tr><% } else { %><tr class="changed"><% } %><th><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.Review.class, "comment", true).getLabel(userLang)) %></th><td><%= Util.getString(oldVersion.getComment(), "") %></td><td><%= Util.getString(newVersion.getComment(), "") %></td></tr>
<% if (Objects.deepEquals(oldVersion.getReviewedPublication(), newVersion.getReviewedPublication())) { %><tr><% } else { %><tr class="changed"><% } %><th><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.Review.class, "reviewedPublication", true).getLabel(userLang)) %></th><td><% Data oldVersionReviewedPublication = oldVersion.getReviewedPublication(); if (oldVersionReviewedPublication != null) { %><a href="<%= oldVersionReviewedPublication.getDisplayUrl(userLocale) %>"><%= oldVersionReviewedPublication.getDataName(userLang) %></a><% } %></td><td><% Data newVersionReviewedPublication = newVersion.getReviewedPublication(); if (newVersionReviewedPublication != null) { %><a href="<%= newVersionReviewedPublication.getDisplayUrl(userLocale) %>"><%= newVersionReviewedPublication.getDataName(userLang) %></a><% } %></td></tr>
</table><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- lmj/jD2ZP8vSkNrBqrJZqg== --%>