/*
 * Searches members for an admin-level collection resource, answering GET from query-string
 * parameters and POST from form parameters. doSearch turns those parameters into an
 * AllMemberQueryHandler and lets an admin search as another member. It then copies paging settings
 * through configurePaging and stores the resulting page in pagerData. During XML output,
 * insertBeforeXml resets resultPage, and getItemXmlRepresentation records each rendered Data item
 * there while exporting it with relateds.
 */
package com.daldator.jcms.rest.resources;

import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.jcms.db.PageResult;
import com.daldator.jcms.handler.AbstractMemberQueryHandler;
import com.daldator.jcms.handler.AllMemberQueryHandler;
import com.daldator.jcms.rest.PagerData;
import com.daldator.jcms.rest.RestException;
import com.daldator.jcms.rest.RestUtil;
import com.daldator.util.URLUtils;
import com.daldator.util.Util;

import java.util.Arrays;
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

public class MemberSearchResource extends AbstractAdminDataCollectionRestResource {

  // Log4j
  private static Logger logger = Logger.getLogger(MemberSearchResource.class);
  /**
   * Tag name given to each item element of the paged output.
   */
  private String objectTag = "member";

  /**
   * Recreated by insertBeforeXml before every XML rendering, so it holds only the items of the
   * current output.
   */
  private Set<Data> resultPage;
  
  public MemberSearchResource(Context context, Request request, Response response) {
    super(context, request, response, Arrays.asList("admin/users/member"));
    // GET searches in the constructor with no form map, so the results depend only on the query
    // string, which is handed whole to the handler, and on the URL "member" parameter.
    if (Method.GET.equals(request.getMethod()) && getLoggedMember() != null) {
      doSearch(null);
    }
  }

  @Override
  public boolean allowPost() {
    return true;
  }

  public boolean allowGet() {
    return true;
  }

  @Override
  protected void doPost(Representation entity) {
    try {
      // A RestException raised while reading the form or searching is sent back as a detailed
      // error in the preferred media type instead of the result page.
      doSearch(RestUtil.getFormParameters(entity, j2eeRequest));
      getResponse().setEntity(getPreferredRepresentation());
    } catch (RestException ex) {
      logger.warn("Error on search for groups", ex);
      RestUtil.sendDetailedError(getResponse(), ex, getPreferredMediaType());
    }
  }
  
  @Override
  protected String insertBeforeXml() {
    resultPage = new HashSet<>(); 
    return super.insertBeforeXml();
  }
  
  @Override
  protected String getItemXmlRepresentation(Object object) {
    if (object != null && object instanceof Data) {
      Data data = (Data) object;
      resultPage.add(data);
      return data.exportXml(relateds);
    }
    return super.getItemXmlRepresentation(object);
  }

  /**
   * The map is null for GET; each filter is applied only when its key is present in the form.
   */
  private void doSearch(LinkedHashMap<String, List<String>> map) {
    Map<String, String[]> urlMap = URLUtils.parseUrlQueryString(queryString);
    
    AllMemberQueryHandler mqh = new AllMemberQueryHandler(queryString == null ? "" : queryString);

    // Option de filtrage
    if (Util.notEmpty(map)) {
      if (map.containsKey("text")) {
        mqh.setText(Util.getFirst(map.get("text")));
      }
      if (map.containsKey("email")) {
        mqh.setEmail(Util.getFirst(map.get("email")));
      }
      if (map.containsKey("gid")) {
        mqh.setGids(Util.toArray(map.get("gid"), (String[]) null));
      }
      if (map.containsKey("gidOff")) {
        mqh.setGidsOff(Util.toArray(map.get("gidOff"), (String[]) null));
      }
      if (map.containsKey("usage")) {
        // A missing or unparsable "usage" becomes -1, which is replaced with -2 below; an
        // unparsable "enabled" becomes false.
        mqh.setUsage(Util.toInt(Util.getFirst(map.get("usage")), -1));
      }
      if (map.containsKey("enabled")) {
        mqh.setEnabled(Util.toBoolean(Util.getFirst(map.get("enabled")), false));
      }
      if (map.containsKey("wrkspc")) {
        mqh.setWrkspc(Util.getFirst(map.get("wrkspc")));
      }
    }
    // Pour être effectué au nom d'un autre membre
    Member loggedMember = getLoggedMember();
    // Only admins can search as another member. The "member" id is looked up first in the URL
    // query and then in the form, and if neither names an existing member the admin searches as
    // themselves.
    if (loggedMember.isAdmin()) {
      // le membre est d'abord cherché dans l'URL, puis dans les paramètres du formulaire
      Member alt = null;
      if (Util.notEmpty(urlMap)) {
        alt = channel.getMember(Util.getFirst(urlMap.get("member")));
      }
      if (alt == null) {
        alt = channel.getMember(map != null ? Util.getFirst(map.get("member")) : null);
      }
      loggedMember = alt != null ? alt : loggedMember;
    }
    mqh.setLoggedMember(loggedMember);
    // usage par défaut si aucun n'a été précisé
    if (mqh.getUsage() == -1) {
      mqh.setUsage(-2);
    }
    // With a null map on GET, paging falls back to whatever defaults PagerData uses.
    pagerData.initFromFormParameters(map);
    configurePaging(mqh, pagerData);
    PageResult pageResult = mqh.getPageResult();
    pagerData.setFromPageResult(pageResult);
    pagerData.setItemTagName(this.objectTag);
  }
  
  private void configurePaging(AbstractMemberQueryHandler<?> handler,
      PagerData pagerData) {
    // Leaves the handler untouched when either argument is null.
    if (handler == null || pagerData == null) {
      return;
    }
    handler.setSort(pagerData.getSort());
    handler.setReverse(pagerData.isReverse());
    handler.setStart(pagerData.getStart());
    handler.setPageSize(pagerData.getPageSize());
    handler.setPagerAll(pagerData.isPagerAll());
  }
}
