/*
 * Serves workspace searches over REST for admin callers. A GET runs the search from the URL query
 * alone, during construction, while a POST reruns it with the form body. doSearch fills a
 * WorkspaceQueryHandler from both sources, settles the language and the member the search runs as,
 * and hands the sorted result set to pagerData, which the inherited XML rendering pages through.
 * During that rendering, insertBeforeXml resets resultPage and getItemXmlRepresentation adds each
 * Data item it exports, so resultPage ends up holding the items of the page just written.
 */
package com.daldator.jcms.rest.resources;

import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.jcms.comparator.ComparatorManager;
import com.daldator.jcms.rest.RestException;
import com.daldator.jcms.rest.RestUtil;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcms.workspace.WorkspaceQueryHandler;
import com.daldator.util.URLUtils;
import com.daldator.util.Util;

import java.util.Arrays;
import java.util.Comparator;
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

public class WorkspaceSearchResource extends AbstractAdminDataCollectionRestResource {
  private static Logger logger = Logger.getLogger(WorkspaceSearchResource.class);


  private Set<Workspace> resultSet;
  private String objectTag = "workspace";
  private Set<Data> resultPage;

  public WorkspaceSearchResource(Context context, Request request, Response response) {
    super(context, request, response, Arrays.asList("admin/work/workspace"));

    // Only a GET with a logged member searches at construction time; a POST waits for doPost,
    // where the form body is read.
    if (Method.GET.equals(request.getMethod()) && getLoggedMember() != null) {
      doSearch(null);
    }
  }

  public boolean allowPost() {
    return true;
  }

  public boolean allowGet() {
    return true;
  }

  @Override
  protected void doPost(Representation post) {
    try {
      LinkedHashMap<String, List<String>> formParameters = RestUtil.getFormParameters(post,
          j2eeRequest);
      doSearch(formParameters);
      // The entity is built after doSearch so that the representation pages through the fresh
      // result set.
      getResponse().setEntity(getPreferredRepresentation());
    } catch (RestException e) {
      logger.warn("Error on search for groups", e);
      RestUtil.sendDetailedError(getResponse(), e, getPreferredMediaType());
    }
  }

  @Override
  protected String insertBeforeXml() {
    resultPage = new HashSet<Data>();
    return super.insertBeforeXml();
  }

  @Override
  protected String getItemXmlRepresentation(Object o) {
    if (o != null && o instanceof Data) {
      final Data data = (Data) o;
      resultPage.add(data);
      return data.exportXml(relateds);
    }
    return super.getItemXmlRepresentation(o);
  }

  private void doSearch(LinkedHashMap<String, List<String>> formParameters) {
    // The raw query string feeds the handler, as an empty string when absent, and is also parsed
    // into query, whose values are String arrays read below for lang and member.
    final Map query = URLUtils.parseUrlQueryString(queryString);
    WorkspaceQueryHandler handler = new WorkspaceQueryHandler(queryString == null ? ""
        : queryString);
    handler.setLoggedMember(getLoggedMember());
    // Manage form parameter
    if (Util.notEmpty(formParameters)) {
      if (formParameters.containsKey("text")) {
        handler.setWorkspaceQuery(Util.getFirst(formParameters.get("text")));
      }
      if (formParameters.containsKey("belongsToWorkspace")) {
        // Each boolean flag goes through Util.toBoolean with false as the default it is given.
        handler.setBelongsToWorkspace(Util.toBoolean(
            Util.getFirst(formParameters.get("belongsToWorkspace")), false));
      }
      if (formParameters.containsKey("worker")) {
        handler.setWorker(Util.toBoolean(Util.getFirst(formParameters.get("worker")),
            false));
      }
      if (formParameters.containsKey("withPortal")) {
        handler.setWithPortal(Util.toBoolean(
            Util.getFirst(formParameters.get("withPortal")), false));
      }
      if (formParameters.containsKey("wsType")) {
        handler.setWsType(Util.getFirst(formParameters.get("wsType")));
      }
      if (formParameters.containsKey("wsModel")) {
        handler.setWsModel(Util.getFirst(formParameters.get("wsModel")));
      }
      if (formParameters.containsKey("wsState")) {
        handler.setWsState(Util.getFirst(formParameters.get("wsState")));
      }
    }

    // set user lang
    String lang = null;
    // A lang from the URL query wins; the form lang is used only when the URL gives none, and
    // RestUtil.setUserLang then receives whichever was found, possibly null.
    if (Util.notEmpty(query)) {
      lang = Util.getFirst((String[]) query.get("lang"));
    }

    if (lang == null) {
      lang = formParameters != null ? Util.getFirst(formParameters.get("lang")) : null;
    }
    RestUtil.setUserLang(handler, lang);

    Member loggedMember = getLoggedMember();
    // An admin can search as another member named by the member parameter, looked up in the URL
    // first and then the form; if no member is found the admin stays the search member. Either way
    // this replaces the member set on the handler earlier.
    if (loggedMember.isAdmin()) {
      Member member = null;
      if (Util.notEmpty(query)) {
        member = channel.getMember(Util.getFirst((String[]) query.get("member")));
      }
      if (member == null) {
        member = channel.getMember(formParameters != null ? Util.getFirst(formParameters
            .get("member")) : null);
      }

      loggedMember = member == null ? loggedMember : member;
    }
    handler.setLoggedMember(loggedMember);

    // This must run before the comparator is built, since getSort and isReverse read the state it
    // sets; on the GET path it receives null.
    pagerData.initFromFormParameters(formParameters);

    Comparator comparator = ComparatorManager.getComparator(Workspace.class, pagerData.getSort(), pagerData.isReverse());

    resultSet = handler.getResultSet(comparator);
    // The item tag is set right after the collection so that the rendered list names each element
    // workspace.
    pagerData.setCollection(resultSet, true);
    pagerData.setItemTagName(objectTag);
  }

}
