/*
 * Aggregates one day of access events into an AccessReportMetric. startAnalyze reads whether the
 * site requires authentication and builds the set of context paths. doProcess is then called for
 * each event to update counters, visitor sets and top maps. endAnalyze copies the totals and the
 * top 100 entries of each map into the metric. doProcess depends on startAnalyze having run first,
 * because the private-site flag and the context path set are only filled there. Download-type
 * events are counted before any filter; non-access events, bot requests and, on a private site,
 * requests to public paths are then skipped.
 */
package com.daldator.jcms.analytics.agent;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Content;
import com.daldator.jcms.Member;
import com.daldator.jcms.ResourceHelper;
import com.daldator.jcms.UserContent;
import com.daldator.jcms.analytics.AbstractStatisticAgent;
import com.daldator.jcms.analytics.AnalyticsManager;
import com.daldator.jcms.analytics.ContentTopValue;
import com.daldator.jcms.analytics.EventData;
import com.daldator.jcms.analytics.StatisticContext;
import com.daldator.jcms.analytics.metric.AbstractReportMetric;
import com.daldator.jcms.analytics.metric.AccessReportMetric;
import com.daldator.util.Util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * the day access agent manage all the access data for the given day.
 */
public class DayAccessAgent extends AbstractStatisticAgent {

  private static Logger logger = Logger.getLogger(DayAccessAgent.class);

  /**
   * session timeout.
   */
  public static long SESSION_TIMEOUT;

  /**
   * request timeout
   */
  public static long REQUEST_TIMEOUT;

  static {
    // Both timeouts come from channel properties when a Channel exists. Otherwise they fall back
    // to 30 minutes (1,800,000 ms) for the session and 30 seconds (30,000 ms) for a request.
    Channel channel = Channel.getChannel();
    if (channel != null) {
      SESSION_TIMEOUT = channel.getIntegerProperty("jcms.analytics.day-agent.filter.sessiontimeout", 30 * 60 * 1000);
      REQUEST_TIMEOUT = channel.getIntegerProperty("jcms.analytics.day-agent.filter.requesttimeout", 30 * 1000);
    } else {
      SESSION_TIMEOUT = 30 * 60 * 1000;
      REQUEST_TIMEOUT = 30 * 1000;
    }
  }

  /**
   * {@link EventData} context with 'CountOnPrivateSite' key in true value means that event should be taken into
   * account in private
   */
  public static final String COUNT_ON_PRIVATE_SITE = "CountOnPrivateSite";

  /**
   * Filled by buildContextPathSet during startAnalyze. isPublicURI strips a matching entry from
   * the front of a URI before testing the rest as a public path.
   */
  private Set<String> computedContextPathSet = new HashSet<String>();

  //
  // report values.
  //
  private long requestCount;
  /**
   * Counts both events of type Download and access events whose zone is Download.
   */
  private long downloadCount;
  private long printViewCount;
  /**
   * Keyed by member id; values are the number of counted requests made by that member.
   */
  private Map<String, Integer> memberTopMap;
  private Map<String, Integer> portalCatTopMap;
  private Map<String, ContentTopValue> contentTopMap;
  /**
   * Distinct logged actors; its size gives the logged visitor count.
   */
  private Set<Member> loggedVisitorSet;
  /**
   * Distinct "ip - sessionId" keys, so one address with two sessions counts as two anonymous
   * visitors.
   */
  private Set<String> anonymousVisitorSet;
  /**
   * Keyed by the normalized URI and filled only for anonymous requests.
   */
  private Map<String, Integer> anonymousPageMap;
  /**
   * Filled only when the agent has no workspace of its own.
   */
  private Map<String, Integer> workspaceMap;

  private boolean isPrivateSite = false;

  /**
   * A second logger for the same class, used by buildContextPathSet.
   */
  public static final Logger LOG = Logger.getLogger(DayAccessAgent.class);

  /**
   * Constructor.
   */
  public DayAccessAgent() {
    super();
    this.requestCount = 0;
    this.downloadCount = 0;
    this.printViewCount = 0;
    this.memberTopMap = new HashMap<String, Integer>();
    this.portalCatTopMap = new HashMap<String, Integer>();
    this.contentTopMap = new HashMap<String, ContentTopValue>();
    this.loggedVisitorSet = new HashSet<Member>();
    this.anonymousVisitorSet = new HashSet<String>();
    this.anonymousPageMap = new HashMap<String, Integer>();
    this.workspaceMap = new HashMap<String, Integer>();
    // Only the no-argument constructor marks the agent as a non-plugin agent.
    setPluginAgent(false);
  }

  /**
   * Constructor
   * 
   * @param agent {@link DayAccessAgent} super agent.
   */
  public DayAccessAgent(DayAccessAgent agent) {
    // All report values start empty, so a derived agent never inherits the counts of the agent it
    // was built from.
    super(agent);
    this.requestCount = 0;
    this.downloadCount = 0;
    this.printViewCount = 0;
    this.memberTopMap = new HashMap<String, Integer>();
    this.portalCatTopMap = new HashMap<String, Integer>();
    this.contentTopMap = new HashMap<String, ContentTopValue>();
    this.loggedVisitorSet = new HashSet<Member>();
    this.anonymousVisitorSet = new HashSet<String>();
    this.anonymousPageMap = new HashMap<String, Integer>();
    this.workspaceMap = new HashMap<String, Integer>();
  }

  @Override
  public AbstractStatisticAgent clone() {
    // Returns a fresh agent with empty report values rather than a copy of the current counts.
    return new DayAccessAgent(this);
  }

  @Override
  public Class<? extends AbstractReportMetric> getReportMetricClass() {
    return AccessReportMetric.class;
  }

  @Override
  public void startAnalyze(StatisticContext context) {
    isPrivateSite = Channel.getChannel().isAuthenticationRequired();
    buildContextPathSet();
  }

  @Override
  public void doProcess(EventData data, StatisticContext context) {

    // we count every download type event
    if ("Download".equals(data.getType())) {
      downloadCount++;
      return;
    }
    // we use only ACCESS data type
    if (!data.isAccess()) {
      if (logger.isTraceEnabled()) {
        logger.trace("data is ignored because type '" + data.getType() + "' is not a compatible type.");
      }
      return;
    }
    boolean isBot = Util.toBoolean(data.getContext().get("isBot"), false);
    if (isBot) {
      if (logger.isTraceEnabled()) {
        logger.trace("data is ignored because request is a bot request.");
      }
      return;
    }
    if (logger.isTraceEnabled()) {
      logger.trace(toString() + " : " + data.toString());
    }
    String uri = data.getContext().get("uri");
    // On a private site, public pages such as the login page are excluded unless the event's
    // context sets CountOnPrivateSite to true.
    if (isPrivateSite) {
      boolean countOnPrivateSite = Util.toBoolean(data.getContext().get(COUNT_ON_PRIVATE_SITE), false);
      String appUri = data.getContext().get("appUri");
      if (!countOnPrivateSite && isPublicURI(uri, appUri)) {
        return;
      }
    }
    // Counts only requests that passed every filter above; endAnalyze reports it as the visit
    // count.
    requestCount++;
    if (getWorkspace() == null) {
      String workspace = data.getContext().get("workspace");
      addElement(workspace, workspaceMap);
    }
    // The URI is lowercased and unaccented only when it is non-empty, then cut to at most 255
    // characters.
    String contextURI = uri;
    if (Util.notEmpty(contextURI)) {
      contextURI = Util.unaccentuate(contextURI.toLowerCase());
    }
    contextURI = AnalyticsManager.getUrlSubString(contextURI, 255);
    // An actor with a non-empty id is a logged visitor; otherwise the ip and sessionId pair
    // identifies an anonymous visitor. Only anonymous requests feed the page top.
    if (data.getActor() != null && Util.notEmpty(data.getActor().getId())) {
      // UserId present, we increment the count of logged visitor
      this.loggedVisitorSet.add(data.getActor());
      addElement(data.getActor().getId(), this.memberTopMap);
    } else {
      // if we do not have UserId, we increment the anonymous visitor
      // and we use IP - SESSION_ID as visitor marker.
      String key = data.getContext().get("ip") + " - " + data.getContext().get("sessionId");
      this.anonymousVisitorSet.add(key);
      // we also increment the top visited URL for anonymous user.
      addElement(contextURI, this.anonymousPageMap);
    }
    // if zone is define as download we increment the counter.
    String zone = data.getContext().get("zone");
    // Download-type events have already returned, so one event cannot be counted twice here.
    if (Util.notEmpty(zone) && "Download".equals(zone)) {
      downloadCount++;
    }
    String printviewPage = data.getContext().get("PrintView");
    boolean isPrintviewPage = Util.toBoolean(printviewPage, false);
    if (isPrintviewPage) {
      printViewCount++;
    }
    // we retrieve the viewed content if is possible.
    if (uri != null && uri.endsWith("/display.jsp")) {
      String pub = data.getContext().get("pub");
      if (Util.notEmpty(pub)) {
        // pub information detected
        String title = data.getContext().get("name");
        String objectClass = data.getObjectClass();
        Content content = null;
        if (Util.notEmpty(objectClass)) {
          try {
            Class objectType = Channel.getChannel().getClass(objectClass);
            if (objectType != null && (Content.class.isAssignableFrom(objectType) || UserContent.class.isAssignableFrom(objectType))) {
              // we add the content to the content top map
              ContentTopValue ctv = this.contentTopMap.get(pub);
              if (ctv == null) {
                // the content is not currently add to the map.
                this.contentTopMap.put(pub, new ContentTopValue(title, 1));
              } else {
                // the content has already been create we just increment the counter.
                ctv.setTitle(title);
                ctv.add(1);
                this.contentTopMap.put(pub, ctv);
              }
            }
          } catch (ClassNotFoundException ex) {
            // An unknown class only skips the content top; the request has already been counted
            // above.
            logger.debug(objectClass + " is not a valid class, it will not be count.");
          }
        }
      }
    }
    // we retrieve the portal category from the data and we add it to the pcat top.
    String pcat = data.getContext().get("pcat");
    if (Util.notEmpty(pcat)) {
      addElement(pcat, this.portalCatTopMap);
    }
  }

  /**
   * Checked in order: an empty URI is not public; a URI ending with the private login or
   * mail-password resource is public; otherwise appUri decides when present; failing that, the
   * first context path in the set that prefixes the URI is stripped and the remainder is tested.
   */
  private boolean isPublicURI(String uri, String appUri) {
    if (Util.isEmpty(uri)) {
      return false;
    }
    if (uri.endsWith(ResourceHelper.getPrivateLogin()) || uri.endsWith(ResourceHelper.getPrivateMailPassword())) {
      return true;
    }
    if (Util.notEmpty(appUri)) {
      return ResourceHelper.isPublicPath(appUri);
    }
    for (String ctxPath : computedContextPathSet) {
      if (uri.startsWith(ctxPath)) {
        return ResourceHelper.isPublicPath(uri.substring(ctxPath.length()));
      }
    }

    return false;
  }

  @Override
  public boolean endAnalyze(AbstractReportMetric metric, StatisticContext context) {
    // The caller must pass an AccessReportMetric, or the cast fails.
    AccessReportMetric accessReportMetric = (AccessReportMetric) metric;
    accessReportMetric.setVisitCount(this.requestCount);
    // the global visitor count represents the amount of visitor corresponding to the content of
    // anonymous visitor set and logged visitor set.  
    int loggedVisitorCount = Util.getSize(this.loggedVisitorSet);
    int anonymousVisitorCount = Util.getSize(this.anonymousVisitorSet);
    // For example, 3 distinct members and 5 distinct ip and session pairs give a visitor count of
    // 8.
    accessReportMetric.setVisitorCount(anonymousVisitorCount + loggedVisitorCount);
    accessReportMetric.setLoggedVisitorCount(loggedVisitorCount);
    accessReportMetric.setDownloadCount(this.downloadCount);
    accessReportMetric.setPrintViewCount(this.printViewCount);

    // the logged top user list.
    Map<String, Integer> loggedUserTop = accessReportMetric.getMemberTop();
    // Each top map in the metric is cleared, then refilled with at most 100 entries ranked by
    // getSortedTopMap.
    loggedUserTop.clear();
    loggedUserTop.putAll(AnalyticsManager.getInstance().getSortedTopMap(this.memberTopMap, 100));

    // the portal category top.
    Map<String, Integer> portalCategoryTop = accessReportMetric.getPortalCategoryTop();
    portalCategoryTop.clear();
    portalCategoryTop.putAll(AnalyticsManager.getInstance().getSortedTopMap(this.portalCatTopMap, 100));

    // the anonymous visited page top.
    Map<String, Integer> anonymousPageTop = accessReportMetric.getAnonymousPageTop();
    anonymousPageTop.clear();
    anonymousPageTop.putAll(AnalyticsManager.getInstance().getSortedTopMap(this.anonymousPageMap, 100));

    // the content top.
    Map accessContentTop = accessReportMetric.getContentTop();
    accessContentTop.clear();
    // Content tops are ranked on their ContentTopValue counts and then serialized before being
    // stored in the metric.
    accessContentTop.putAll(AnalyticsManager.getSerializedContentTopMap(AnalyticsManager.getSortedContentTopMap(this.contentTopMap, 100)));

    // the workspace top.
    Map<String, Integer> accessWorkspaceTop = accessReportMetric.getWorkspaceTop();
    accessWorkspaceTop.clear();
    accessWorkspaceTop.putAll(AnalyticsManager.getInstance().getSortedTopMap(this.workspaceMap, 100));

    if (logger.isTraceEnabled()) {
      logger.trace(accessReportMetric.toString());
    }

    return true;
  }

  @Override
  public String toString() {
    return "DayAccessAgent [ workspace=" + getWorkspace()
        + ", reportDay=" + getReportDay() + "]";
  }

  /**
   * Adds the path of the channel URL exactly as it appears; for a channel path of /jcms/, that
   * adds /jcms/. A malformed URL is logged at debug level and skipped.
   */
  private void buildContextPathSet() {
    Channel channel = Channel.getChannel();
    String url = channel.getUrl();
    try {
      URL urlObj = new URL(url);
      computedContextPathSet.add(urlObj.getPath());
    } catch (MalformedURLException e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Cannot compute context path from channel url", e);
      }
    }
    Map<String, String> operaReverseProxyContextPathMap = channel.getReverseProxyContextPathMap();
    if (Util.notEmpty(operaReverseProxyContextPathMap)) {
      for (String value : operaReverseProxyContextPathMap.values()) {
        // A trailing slash is appended when missing, so a proxy path of /portal becomes /portal/.
        computedContextPathSet.add(value + (value.endsWith("/") ? "" : "/"));
      }
    }
  }

}
