<%--
  Merges a category (srcCat) into another one (tgtCat) (MergeCategoryHandler), then shows the
  target category in its editor.
--%><%@ include file="/jcore/doInitPage.jsp" %><%
%><jsp:useBean id="formHandler" scope="page" class="com.daldator.jcms.handler.MergeCategoryHandler"><%
  %><jsp:setProperty name="formHandler" property="pageContext" value="<%= pageContext %>"/><%
  %><jsp:setProperty name="formHandler" property="*"/><%
%></jsp:useBean><%
  if (formHandler.validate()) {
    if (request.getAttribute("redirect") == null) {
      JcmsContext.sendRedirect("work/editCat.jsp?id=" + HttpUtil.encodeForURL(request.getParameter("tgtCat")), request, response);
    }
    return;
  }
  Category srcCat = formHandler.getAvailableSrcCat();
%><%@ include file="/jcore/doEmptyHeader.jsp" %>
<h1><%= JcmsUtil.glp(userLang, "ui.work.merge-cat.title") %></h1>
<form method="post" action="work/mergeCategory.jsp" name="mergeForm">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <p><label><%= JcmsUtil.glp(userLang, "ui.work.merge-cat.lbl.src") %>
    <input type="text" name="srcCat" value="<%= srcCat == null ? "" : srcCat.getId() %>"></label>
    <%= srcCat == null ? "" : HttpUtil.encodeForHTML(srcCat.getName(userLang)) %></p>
  <p><label><%= JcmsUtil.glp(userLang, "ui.work.merge-cat.lbl.tgt") %> <input type="text" name="tgtCat"></label>
    <a href="work/categoryChooser.jsp?targetInput=document.mergeForm.tgtCat.value" target="_blank" rel="opener"><%= JcmsUtil.glp(userLang, "ui.com.alt.cat-chooser") %></a></p>
  <button type="submit" name="opMerge" value="true"><%= JcmsUtil.glp(userLang, "ui.com.btn.merge") %></button>
</form>
<%@ include file="/jcore/doEmptyFooter.jsp" %>
