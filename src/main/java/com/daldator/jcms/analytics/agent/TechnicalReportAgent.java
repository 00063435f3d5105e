/*
 * Builds one day's technical report into a TechnicalReportMetric from core, access and open API
 * events. Access events split into bot requests, which are counted together with the bot names
 * found in the user agent, and other requests, which add duration, browser, OS, zone, external
 * referrer and RSS counts. An access event of either kind that lasts longer than maxAccessDuration
 * is also recorded in the slow request top. Core events count CSRF errors and authentication
 * failures, and open API events count successful calls. startAnalyze reads the duration threshold
 * and resets the time sum; endAnalyze writes the counters, the average duration and the top 100 of
 * each map.
 */
package com.daldator.jcms.analytics.agent;

import com.daldator.jcms.Channel;
import com.daldator.jcms.analytics.AbstractStatisticAgent;
import com.daldator.jcms.analytics.AnalyticsManager;
import com.daldator.jcms.analytics.ContentTopValue;
import com.daldator.jcms.analytics.EventData;
import com.daldator.jcms.analytics.StatisticContext;
import com.daldator.jcms.analytics.metric.AbstractReportMetric;
import com.daldator.jcms.analytics.metric.TechnicalReportMetric;
import com.daldator.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;

import org.apache.log4j.Logger;

public class TechnicalReportAgent extends AbstractStatisticAgent {

  private static Logger logger = Logger.getLogger(TechnicalReportAgent.class);

  /**
   * Defaults to 600,000 ms (10 minutes); startAnalyze overwrites it from the channel property.
   */
  private long maxAccessDuration = 60 * 10 * 1000;

  /**
   * Sum of end minus start dates for non-bot access events; endAnalyze divides it by requestCount.
   */
  private long accessTimeSum = 0;

  /**
   * Non-bot access events; the counters start at zero from field defaults, and startAnalyze does
   * not reset them.
   */
  int requestCount;

  int requestBotCount;

  /**
   * Non-bot access events whose zone is FeedArea.
   */
  int rssAccessCount;

  /**
   * Open API events whose action is OPENAPI_OK.
   */
  int openAPICount;

  /** AUTH_FAIL count **/
  int authFailCount;

  /** CSRF error count **/
  int csrfCount;
  
  Map<String, Integer> contentTop;

  Map<String, Integer> browserTop;

  Map<String, Integer> osTop;

  Map<String, Integer> zoneTop;

  /**
   * Only referrers outside the channel URL are counted here.
   */
  Map<String, Integer> referrerTop;

  /**
   * Keyed by normalized URI, with the latest portal title and the number of slow hits.
   */
  Map<String, ContentTopValue> slowRequestTop;

  Map<String, Integer> botTop;

  /**
   * Instantiates a new technical report agent.
   */
  public TechnicalReportAgent() {
    super();
    
    this.contentTop = new HashMap<String, Integer>();
    this.browserTop = new HashMap<String, Integer>();
    this.osTop = new HashMap<String, Integer>();
    this.zoneTop = new HashMap<String, Integer>();
    this.referrerTop = new HashMap<String, Integer>();
    this.slowRequestTop = new HashMap<String, ContentTopValue>();
    this.botTop = new HashMap<String, Integer>();
    
    setPluginAgent(false);
  }

  public TechnicalReportAgent(AbstractStatisticAgent agent) {
    super(agent);

    this.contentTop = new HashMap<String, Integer>();
    this.browserTop = new HashMap<String, Integer>();
    this.osTop = new HashMap<String, Integer>();
    this.zoneTop = new HashMap<String, Integer>();
    this.referrerTop = new HashMap<String, Integer>();
    this.slowRequestTop = new HashMap<String, ContentTopValue>();
    this.botTop = new HashMap<String, Integer>();
  }

  @Override
  public AbstractStatisticAgent clone() {
    return new TechnicalReportAgent(this);
  }

  @Override
  public Class<? extends AbstractReportMetric> getReportMetricClass() {
    return TechnicalReportMetric.class;
  }

  @Override
  public void startAnalyze(StatisticContext context) {
    Channel channel = Channel.getChannel();
    if (channel != null) {
      // Read as a long property each time an analysis starts, falling back to 10 minutes.
      this.maxAccessDuration = channel.getLongProperty("jcms.analytics.day-agent.max-request-duration", 60 * 10 * 1000L);
    } else {
      this.maxAccessDuration = 60 * 10 * 1000;
    }
    // Only the time sum is reset; the counters and maps are not.
    this.accessTimeSum = 0;
  }

  /**
   * Build technical day report: local variables are updated in preparation of a persistence time (requires a complete Technical daily
   * report). </br> See {@link TechnicalReportMetric} about details and other usage.
   */
  @Override
  public void doProcess(EventData data, StatisticContext context) {
    // only core, access and open api data are used
    if (!data.isCore() && !data.isAccess() && !data.isOpenApi()) {
      if (logger.isTraceEnabled()) {
        logger.trace("data is ignored because type '" + data.getType() + "' is not a compatible type.");
      }
      return;
    }
    if (data.isAccess()) {
      boolean isBot = Util.toBoolean(data.getContext().get("isBot"), false);
      if (isBot) {
        requestBotCount++;
        // Each bot name found in the user agent is counted, truncated to 255 characters.
        String[] botsName = new String[1];
        SortedSet<String> bots = AnalyticsManager.getBots(data.getContext().get("userAgent"));
        if (Util.notEmpty(bots)) {
          botsName = bots.toArray(new String[bots.size()]);
        }
        // register all bots found in request
        if (Util.notEmpty(botsName)) {

          for (String botName : botsName) {
            addElement(Util.truncate(botName, 255), this.botTop);
          }
        }
      } else {
        requestCount++;
        // This duration feeds the average; bot requests are left out of it.
        accessTimeSum += data.getEndDate() - data.getStartDate();

        // Browser and OS come from comma-separated context values. Only the browser falls back to
        // parsing the user agent when its list is empty.
        String[] browserNames = Util.split(data.getContext().get("browser"), ",");
        String[] browserOSs = Util.split(data.getContext().get("os"), ",");

        if (Util.isEmpty(browserNames)) {
          SortedSet<String> browsers = AnalyticsManager.getBrowsers(data.getContext().get("userAgent"));
          if (Util.notEmpty(browsers)) {
            browserNames = browsers.toArray(new String[browsers.size()]);
          }
        }

        if (Util.notEmpty(browserNames, true)) {
          for (String browserName : browserNames) {
            addElement(Util.truncate(Util.unaccentuate(browserName.toLowerCase()), 255), this.browserTop);
          }
        }
        if (Util.notEmpty(browserOSs, true)) {
          for (String browserOS : browserOSs) {
            addElement(Util.truncate(Util.unaccentuate(browserOS.toLowerCase()), 255), this.osTop);
          }
        }

        // Every non-bot request adds its zone, truncated to 255 characters.
        addElement(Util.truncate(data.getContext().get("zone"), 255), this.zoneTop);
        String referer = data.getContext().get("referer");
        // A referrer that starts with the channel URL is internal and skipped; others are
        // lowercased, unaccented and cut to 255 characters.
        if (Util.notEmpty(referer) && !referer.startsWith(Channel.getChannel().getUrl())) {
          addElement(AnalyticsManager.getUrlSubString(Util.unaccentuate(referer.toLowerCase()), 255), this.referrerTop);
        }

        if ("FeedArea".equals(data.getContext().get("zone"))) {
          rssAccessCount++;
        }
      }

      // The slow check runs for bot and non-bot requests alike and needs a uri. A display.jsp
      // request with a pub id gets "?id=" plus that id appended, so each content is ranked
      // separately; for example, pub abc_1 gives display.jsp?id=abc_1.
      if (data.getEndDate() - data.getStartDate() > this.maxAccessDuration && data.getContext().get("uri") != null) {
        String uri = data.getContext().get("uri");
        String pub = data.getContext().get("pub");
        if (uri.endsWith("/display.jsp") && Util.notEmpty(pub)) {
          uri += "?id=" + pub;
        }
        uri = AnalyticsManager.getUrlSubString(Util.unaccentuate(uri.toLowerCase()), 255);
        String title = data.getContext().get("portal_title");
        ContentTopValue ctv = this.slowRequestTop.get(uri);
        if (ctv == null) {
          // the content is not currently add to the map.
          this.slowRequestTop.put(uri, new ContentTopValue(title, 1));
        } else {
          // the content has already been create we just increment the counter.
          ctv.setTitle(title);
          ctv.add(1);
          this.slowRequestTop.put(uri, ctv);
        }
      }
    } else if (data.isCore()) {
      // Only CSRF_ERROR and AUTH_FAIL core actions are counted; other core actions are ignored.
      if ("CSRF_ERROR".equals(data.getAction()))
          csrfCount++;
      else if ("AUTH_FAIL".equals(data.getAction()))
          authFailCount++;
      
    } else if (data.isOpenApi()) {
      if ("OPENAPI_OK".equals(data.getAction()))
        openAPICount++;
    }
  }

  /**
   * Copy all local value from a {@link AbstractStatisticAgent} instance on the given {@link AbstractReportMetric}.
   */
  @Override
  public boolean endAnalyze(AbstractReportMetric metric, StatisticContext context) {
    // The caller must pass a TechnicalReportMetric, or the cast fails.
    TechnicalReportMetric reportMetric = (TechnicalReportMetric) metric;
    reportMetric.setRequestCount(requestCount);
    reportMetric.setRequestBotCount(requestBotCount);
    reportMetric.setRssAccessCount(rssAccessCount);
    reportMetric.setOpenAPICount(openAPICount);
    reportMetric.setAuthFailCount(authFailCount);
    reportMetric.setCsrfCount(csrfCount);

    // Skipped when there were no requests, which avoids dividing by zero. Integer division
    // truncates, so 9,001 over 4 requests gives 2,250.
    if (requestCount > 0) {
      reportMetric.setAverageAccessTime((int) (accessTimeSum / requestCount));
    }

    Map<String, Integer> browsers = reportMetric.getBrowserTop();
    browsers.clear();
    // Each top is cleared, then refilled with at most 100 entries ranked by getSortedTopMap.
    browsers.putAll(AnalyticsManager.getInstance().getSortedTopMap(this.browserTop, 100));

    Map<String, Integer> osTops = reportMetric.getOsTop();
    osTops.clear();
    osTops.putAll(AnalyticsManager.getInstance().getSortedTopMap(this.osTop, 100));

    Map<String, Integer> zones = reportMetric.getZoneTop();
    zones.clear();
    zones.putAll(AnalyticsManager.getInstance().getSortedTopMap(this.zoneTop, 100));

    Map<String, Integer> referers = reportMetric.getReferrerTop();
    referers.clear();
    referers.putAll(AnalyticsManager.getInstance().getSortedTopMap(this.referrerTop, 100));

    Map reportMetricSlowReqTopMap = reportMetric.getSlowRequestTop();
    reportMetricSlowReqTopMap.clear();
    // Slow requests are ranked on their ContentTopValue counts and then serialized before being
    // stored in the metric.
    reportMetricSlowReqTopMap.putAll(AnalyticsManager.getSerializedContentTopMap(AnalyticsManager.getSortedContentTopMap(this.slowRequestTop, 100)));

    Map<String, Integer> bots = reportMetric.getBotTop();
    bots.clear();
    bots.putAll(AnalyticsManager.getInstance().getSortedTopMap(this.botTop, 100));

    if (logger.isTraceEnabled()) {
      logger.trace(reportMetric.toString());
    }

    return true;
  }

}
