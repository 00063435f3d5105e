<%--
  The include of CardFlipperTag (key cardflipper): the button that turns a card over (its front and
  back are both shown without a script).
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.taglib.IncludeTag" %>
<button type="button" class="<%= HttpUtil.encodeForHTMLAttribute(("cardflipper " + IncludeTag.getIncludeString(request, "css", "")).trim()) %>" <%= IncludeTag.getIncludeString(request, "dataAttribute", "") %>><%= JcmsUtil.glp(userLang, "ui.card.flip") %></button>
