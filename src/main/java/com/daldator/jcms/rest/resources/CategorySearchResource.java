package com.daldator.jcms.rest.resources;

import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.jcms.db.PageResult;
import com.daldator.jcms.handler.CategoryQueryHandler;
import com.daldator.jcms.rest.PagerData;
import com.daldator.jcms.rest.RestException;
import com.daldator.jcms.rest.RestUtil;
import com.daldator.util.URLUtils;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.restlet.Context;
import org.restlet.data.Method;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;

/**
 * Search for categories returning xml list of categories.<br>
 * User should be logged and admin.<br>
 * <br>
 * Options are managed as get and post parameters;<br>
 * Get options override post ones.
 * <br>
 * Options are :<br>
 * <ul>
 *  <li>1) General options</li>
 *  <ul>
 *    <li>lang : Locale used by search engine, if set overrides request locale and uri locale,  ex : en => (en-US, en-UK etc..)</li>
 *    <li>member : If logged member is admin, search as this member.<br>If not set, the search is done as the logged member.</li>
 *  </ul>
 *  <li>2) Paging options : see Pagerdata</li>
 *  <li>3) Query options - from CategoryQueryHandler</li>
 *  <ul>
 *    <li>addRoot : (Boolean default false) if true, adds root (use-tree-root property) to the result set </li>
 *    <li>filter : (String) apply a filter on the returned categories </li>
 *    <li>rootCid : (String list) filter subtree with root</li>
 *    <li>removeCid : (String list) list of cid to remove</li>
 *    <li>selectable : (Boolean default true) keep only selectable categories</li>
 *    <li>text : (String) name filter</li>
 *  </ul>
 * </ul>
 */
public class CategorySearchResource extends AbstractAdminDataCollectionRestResource {

  private static Logger logger = Logger.getLogger(CategorySearchResource.class);
  
  /**
   * Collects the Data items rendered on the current page. It is reset in insertBeforeXml before
   * each render.
   */
  private Set<Data> resultPage;

  /**
   * The empty rights list limits access to admins. GET searches here from the query string; POST
   * searches in doPost with the form parameters.
   */
  public CategorySearchResource(Context context, Request request, Response response) {
    super(context, request, response, new ArrayList<String>());
    
    // Do search ...
    if (Method.GET.equals(request.getMethod()) && getLoggedMember() != null) {
      // For GET there are no form parameters, so lang and member come only from the query string.
      doSearch(null);
    }
    
  }
  
  // ----------------------------------------------------------------------
  // Http POST
  // ----------------------------------------------------------------------

  @Override
  public boolean allowPost() {
    return true;
  }
  
  @Override 
  public boolean allowGet() {
    return true;
  }
  
  @Override
  protected void doPost(Representation entity) {  
    // Post parameters
    try { 
      // Form parsing errors come back as a detailed error in the preferred media type rather than
      // as a result page.
      LinkedHashMap<String, List<String>> parameters = RestUtil.getFormParameters(entity, j2eeRequest);
      doSearch(parameters);
      this.getResponse().setEntity(getPreferredRepresentation());
    } catch (RestException e) {
      logger.warn("Error on search for groups", e);
      RestUtil.sendDetailedError(getResponse(), e, getPreferredMediaType());
    }
  }

  @Override
  protected String insertBeforeXml() {
    // Cleared before every render so items from an earlier render do not carry over.
    resultPage = new HashSet<Data>();
    return super.insertBeforeXml();
  }
  
  @Override
  protected String getItemXmlRepresentation(Object iemdb) {
    // Items that are not Data fall back to the parent rendering and are not recorded in
    // resultPage.
    if (iemdb != null && iemdb instanceof Data) {
      Data data = (Data) iemdb;
      resultPage.add(data);
      return data.exportXml(relateds);
    } else {
      return super.getItemXmlRepresentation(iemdb);
    }
  }

  private void doSearch(LinkedHashMap<String, List<String>> parameters) {
    // Get Query http parameters
    Map<String, String[]> params = URLUtils.parseUrlQueryString(queryString);
    
    // The handler reads options from the query string; a null query string becomes an empty one.
    String queryStringOrEmpty = (queryString == null ? "" : queryString);
    CategoryQueryHandler cqh = new CategoryQueryHandler(queryStringOrEmpty);
    
    // These setters run after the handler has read the query string, and only for keys present in
    // the form.
    if (Util.notEmpty(parameters)) {  
      // TEXT
      if (parameters.containsKey("text")) {
        // Text query
        cqh.setText(Util.getFirst(parameters.get("text")));      
      }
      
      if(parameters.containsKey("filter")) {
        cqh.setFilter(Util.getFirst(parameters.get("filter")));      
      }
      
      // Selectable
      if (parameters.containsKey("selectable")) {
        // Selectable falls back to true and addRoot to false when the value cannot be read.
        cqh.setSelectable(Util.toBoolean(Util.getFirst(parameters.get("selectable")), true));      
      }
      
      // Root cids
      if (parameters.containsKey("rootCid")) {
        List<String> rootCids = parameters.get("rootCid");
        // An empty list sets null instead of an empty array.
        cqh.setRootCids(Util.notEmpty(rootCids)? rootCids.toArray(new String[rootCids.size()]) : null);
      }
      
      // Add Root
      if (parameters.containsKey("addRoot")) {
        cqh.setAddRoot(Util.toBoolean(Util.getFirst(parameters.get("addRoot")), false));
      }
      
      // Remove Cid
      if (parameters.containsKey("removeCid")) {
        List<String> removeCids = parameters.get("removeCid");
        cqh.setRemoveCids(Util.notEmpty(removeCids)? removeCids.toArray(new String[removeCids.size()]) : null);
      }

    }

    // Get User lang
    String usrlang = null;
    // lang is read from the query string first and from the form only when absent there.
    if (Util.notEmpty(params)) { // Has locale as get parameter
      usrlang = Util.getFirst(params.get("lang"));
    }
    if (usrlang == null) { // Has locale as post parameter
      usrlang = parameters != null ? Util.getFirst(parameters.get("lang")) : null;
    }
    // Initialize lang
    RestUtil.setUserLang(cqh, usrlang);
    
    Member loggedMember = getLoggedMember();
    // Only admins may search as another member. An unknown or absent login keeps the logged
    // member, and the query string is checked before the form.
    if (loggedMember.isAdmin()) {
      Member m = null;
      if (Util.notEmpty(params)) {
        // Has member as get parameter
        m = channel.getMember(Util.getFirst(params.get("member")));
      }
      if (m == null) {
        // Has member as post parameter
        m = channel.getMember(parameters != null ? Util.getFirst(parameters.get("member")) : null);
      }
      loggedMember = m == null ? loggedMember : m;
    }

    // * Set the searching member
    cqh.setLoggedMember(loggedMember);
    
    // * Configure internal paging
    pagerData.initFromFormParameters(parameters);
    // Paging must be set on the handler before getPageResult runs.
    configurePaging(cqh, pagerData);
    
    // * Do the search
    PageResult result = cqh.getPageResult();
    
    // Copies totals from the result back into pagerData for rendering.
    pagerData.setFromPageResult(result);
    
  }
  
  private void configurePaging(CategoryQueryHandler cqh, PagerData pagerData) {
    
    // If either argument is null, the handler keeps its own paging.
    if (cqh == null || pagerData == null) {
      // Nothing to do
      return;
    }
    
    cqh.setSort(pagerData.getSort());
    // Each paging value goes both to the handler and to a pager.forced-param request attribute, so
    // change both sides together.
    j2eeRequest.setAttribute("pager.forced-param.sort", pagerData.getSort());
    
    cqh.setReverse(pagerData.isReverse());
    j2eeRequest.setAttribute("pager.forced-param.reverse", pagerData.isReverse());
    
    cqh.setStart(pagerData.getStart());
    j2eeRequest.setAttribute("pager.forced-param.start", pagerData.getStart());
    
    cqh.setPageSize(pagerData.getPageSize());
    j2eeRequest.setAttribute("pager.forced-param.pageSize", pagerData.getPageSize());
    
    cqh.setPagerAll(pagerData.isPagerAll());
    j2eeRequest.setAttribute("pager.forced-param.pagerAll", pagerData.isPagerAll());
    
  }
}
