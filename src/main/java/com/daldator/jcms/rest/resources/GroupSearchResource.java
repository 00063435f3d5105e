/*
 * Searches groups over REST, for GET from the query string and for POST from form parameters,
 * which then replace the response entity. doSearch builds a GroupQueryHandler from the query
 * string and applies any form values to it. It then chooses the language and the member the search
 * acts for. Finally it sorts the results with the pager's sort settings and hands them to
 * pagerData for paged output. During XML rendering each Data item written is recorded in
 * resultPage, which is cleared at the start of each rendering.
 */
package com.daldator.jcms.rest.resources;

import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.comparator.ComparatorManager;
import com.daldator.jcms.handler.GroupQueryHandler;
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

/**
 *
 * This resource handles GET (search on the query string) or POST (search on the given form parameters).
 *
 */
public class GroupSearchResource extends AbstractAdminDataCollectionRestResource {

  private static Logger logger = Logger.getLogger(GroupSearchResource.class);
  private Set<Group>    resultSet;
  private String        objectTag = "group";
  /**
   * Holds only the Data items written in the current XML rendering; insertBeforeXml replaces it
   * before items are rendered.
   */
  private Set<Data>     resultPage;

  public GroupSearchResource(Context context, Request request, Response response) {
    super(context, request, response, Arrays.asList(new String[] {"admin/users/group"}));

    // Initialise result set from the query string
    if (Method.GET.equals(request.getMethod()) && getLoggedMember() != null) {
      // A GET has no form, so the search is driven by the query string alone.
      doSearch(null);
    }
  }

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
    try {
      doSearch(RestUtil.getFormParameters(entity, j2eeRequest));
      getResponse().setEntity(getPreferredRepresentation());
    } catch (RestException e) {
      logger.warn("Error on search for groups", e);
      RestUtil.sendDetailedError(getResponse(), e, getPreferredMediaType());
    }
  }

  @Override
  protected String insertBeforeXml() {
    // Resetting here keeps items from an earlier rendering out of this page's set.
    this.resultPage = new HashSet<>();
    return super.insertBeforeXml();
  }

  @Override
  protected String getItemXmlRepresentation(Object item) {
    if (item != null && item instanceof Data) {
      Data data = (Data) item;
      resultPage.add(data); // So we know what to export.
      return data.exportXml(relateds);
    }
    return super.getItemXmlRepresentation(item);
  }

  ////////////////////// UTILITY METHODS ///////////////////////


  private void doSearch(LinkedHashMap<String, List<String>> parameters) {
    Map<String, String[]> queryParameters = URLUtils.parseUrlQueryString(queryString);

    // A null query string becomes "" before it reaches the handler.
    GroupQueryHandler cloneOfGroupQH = new GroupQueryHandler(queryString == null ? "" : queryString);

    // Each form value is set on the handler after it is built from the query string, and only the
    // first value of each parameter is used.
    if (Util.notEmpty(parameters)) {
      if (parameters.containsKey("groupText")) {
        cloneOfGroupQH.setGroupText(Util.getFirst(parameters.get("groupText")));
      }
      if (parameters.containsKey("groupFilter")) {
        cloneOfGroupQH.setGroupFilter(Util.getFirst(parameters.get("groupFilter")));
      }
      if (parameters.containsKey("gid")) {
        cloneOfGroupQH.setGid(Util.getFirst(parameters.get("gid")));
      }
      if (parameters.containsKey("wrkspc")) {
        cloneOfGroupQH.setWrkspc(Util.getFirst(parameters.get("wrkspc")));
      }
    }

    // The query string's "lang" wins; the form's "lang" is used only when the query string has
    // none.
    String lang = null;
    if (Util.notEmpty(queryParameters)) {
      lang = Util.getFirst(queryParameters.get("lang"));
    }
    if (lang == null) {
      lang = parameters != null ? Util.getFirst(parameters.get("lang")) : null;
    }
    RestUtil.setUserLang(cloneOfGroupQH, lang);

    Member loggedMember = getLoggedMember();
    // Only an admin can search as another member, chosen by "member" from the query string, then
    // from the form. If neither names a known member, the search runs as the admin.
    if (loggedMember.isAdmin()) {
      Member member = null;
      if (Util.notEmpty(queryParameters)) {
        member = channel.getMember(Util.getFirst(queryParameters.get("member")));
      }
      if (member == null) {
        member = channel.getMember(parameters != null ? Util.getFirst(parameters.get("member")) : null);
      }
      loggedMember = member != null ? member : loggedMember;
    }
    cloneOfGroupQH.setLoggedMember(loggedMember);

    // On GET the parameters are null, so the pager is initialised with no form values.
    pagerData.initFromFormParameters(parameters);

    // Perform search and compute results
    resultSet = cloneOfGroupQH.getResultSet(ComparatorManager.getComparator(Group.class, pagerData.getSort(), pagerData
        .isReverse()));
    pagerData.setCollection(resultSet, true);
    pagerData.setItemTagName(objectTag);
  }

}
