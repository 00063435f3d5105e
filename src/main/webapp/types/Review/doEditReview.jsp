<%--
  The fields of the Review form, included in the form of editReview.jsp: an input for each field,
  filled from the handler of the request attribute "Review.formHandler".
--%><%@ include file="/jcore/doInitPage.jsp" %><%
  generated.EditReviewHandler formHandler = (generated.EditReviewHandler) request.getAttribute("Review.formHandler");
  if (formHandler == null) {
    return;
  }
%>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.Review.class, "rating", true).getLabel(userLang)) %><br>
<input type="number" name="rating" value="<%= formHandler.getAvailableRating() %>"></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.Review.class, "comment", true).getLabel(userLang)) %><br>
<textarea name="comment" rows="5" cols="80"><%= HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(formHandler.getAvailableComment())) %></textarea></p>
<p><%= HttpUtil.encodeForHTML(channel.getTypeFieldEntry(generated.Review.class, "reviewedPublication", true).getLabel(userLang)) %><br>
<% Data reviewedPublicationValue = formHandler.getAvailableReviewedPublication(); %><input type="text" name="reviewedPublication" value="<%= reviewedPublicationValue == null ? "" : reviewedPublicationValue.getId() %>"> <%= reviewedPublicationValue == null ? "" : HttpUtil.encodeForHTML(JcmsUtil.unescapeHtml(reviewedPublicationValue.getDataName(userLang))) %></p><%-- **********4A616C696F73204A434D53 *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%><%
%><%-- BIzhFQ7l1T625GbSS5NZ1w== --%>