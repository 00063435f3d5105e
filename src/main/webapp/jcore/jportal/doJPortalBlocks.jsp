<%--
  The blocks of a page-builder portal (request attribute daldator.jcms.jportalBlocks, shown by the
  JPortalDisplayHandler of attribute daldator.jcms.jportalDisplayHandler): each block that its
  display conditions let through, with its children (this page again), its portlet, or, for the
  selection block, the page of parameter jsp, the displayed publication or the portlet of
  parameter portlet.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.jportal.*, com.daldator.jcms.jportal.json.*, com.daldator.jcms.portlet.*" %><%
  List<JBlockMapping> blocks = (List<JBlockMapping>) request.getAttribute("daldator.jcms.jportalBlocks");
  JPortalDisplayHandler jportalHandler = (JPortalDisplayHandler) request.getAttribute("daldator.jcms.jportalDisplayHandler");
  Publication displayedPub = (Publication) request.getAttribute("publication");
  if (blocks != null && jportalHandler != null) {
    for (JBlockMapping block : blocks) {
      if (block == null || !JPortalUtils.displayBlock(block, displayedPub != null, loggedMember)) {
        continue;
      }
      jportalHandler.fullFillDisplayContext(block);
      String blockClass = block.getUi() == null ? "jportal-block" : JPortalUtils.getJBlockCssClass(block);
      blockClass += " " + JPortalUtils.getJBlockCustomClass(block) + JPortalUtils.getJBlockDisplayConditionCssClass(block);
%><div class="<%= HttpUtil.encodeForHTMLAttribute(blockClass) %>" <%= JPortalUtils.getJBlockDataAttributes(block) %>><%
      if (Util.notEmpty(block.getJBlocks())) {
        request.setAttribute("daldator.jcms.jportalBlocks", block.getJBlocks());
%><jsp:include page="/jcore/jportal/doJPortalBlocks.jsp"/><%
        request.setAttribute("daldator.jcms.jportalBlocks", blocks);
      } else if (JPortalUtils.hasPortlet(block)) {
        PortalElement blockPortlet = channel.getData(PortalElement.class, block.getJportlet().getId());
%><daldator:include pub="<%= blockPortlet %>"/><%
      } else if (JPortalUtils.isBlockSelection(block)) {
        Portlet paramPortlet = HttpUtil.getDataParameter(request, "portlet", Portlet.class);
        if (Util.notEmpty(jportalHandler.getJsp()) && JcmsUtil.isLegalFile(jportalHandler.getJsp())) {
%><daldator:include jsp="<%= jportalHandler.getJsp() %>"/><%
        } else if (displayedPub != null) {
%><daldator:include pub="<%= displayedPub %>" usage="full"/><%
        } else if (paramPortlet != null && !JcmsUtil.isSameId(paramPortlet, jportalHandler.getJportal())) {
%><daldator:include pub="<%= paramPortlet %>" usage="full"/><%
        }
      }
%></div>
<%
    }
  }
%>
