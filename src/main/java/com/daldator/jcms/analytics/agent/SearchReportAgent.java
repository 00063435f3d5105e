/*
 * Counts one day of search requests into a SearchReportMetric. doProcess classifies each non-bot
 * event as an autocomplete search or a normal search, splits the searched text into keywords, and
 * tallies keywords and searched categories. endAnalyze writes both counts and the top 100 words
 * and categories. startAnalyze does nothing, so all state lives in instance fields that both
 * constructors start empty.
 */
package com.daldator.jcms.analytics.agent;

import com.daldator.jcms.analytics.AbstractStatisticAgent;
import com.daldator.jcms.analytics.AnalyticsManager;
import com.daldator.jcms.analytics.EventData;
import com.daldator.jcms.analytics.StatisticContext;
import com.daldator.jcms.analytics.metric.AbstractReportMetric;
import com.daldator.jcms.analytics.metric.SearchReportMetric;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Search report agent used in a day-by-day analysis.
 */
public class SearchReportAgent extends AbstractStatisticAgent {

  private static Logger logger = Logger.getLogger(SearchReportAgent.class);

  //
  // local variables
  //
  private int searchCount;

  /**
   * Counts autocomplete searches; these are never added to searchCount.
   */
  private int acSearchCount;

  /**
   * A HashMap from normalized keyword to the number of times it was searched; ranking happens only
   * in endAnalyze.
   */
  private Map<String, Integer> txtTopTreeMap;

  /**
   * Counts each category id listed in cids_s.
   */
  private Map<String, Integer> searchCatTopMap;

  /**
   * Instantiates a new search report agent.
   */
  public SearchReportAgent() {
    super();
    this.searchCount = 0;
    this.acSearchCount = 0;
    this.txtTopTreeMap = new HashMap<String, Integer>();
    this.searchCatTopMap = new HashMap<String, Integer>();
    setPluginAgent(false);
  }

  /**
   * Starts with empty counts and maps; the given agent is only handed to the superclass.
   */
  public SearchReportAgent(AbstractStatisticAgent agent) {
    super(agent);
    this.searchCount = 0;
    this.acSearchCount = 0;
    this.txtTopTreeMap = new HashMap<String, Integer>();
    this.searchCatTopMap = new HashMap<String, Integer>();
  }

  @Override
  public AbstractStatisticAgent clone() {
    return new SearchReportAgent(this);
  }

  @Override
  public Class<? extends AbstractReportMetric> getReportMetricClass() {
    return SearchReportMetric.class;
  }

  @Override
  public void startAnalyze(StatisticContext context) {
    // do nothing
  }

  /**
   * Counts the search requests and records the searched words and categories in the local top maps.
   */
  @Override
  public void doProcess(EventData data, StatisticContext context) {
    // we discard the bot data.
    boolean isBot = Util.toBoolean(data.getContext().get("isBot"), false);
    if (isBot) {
      if (logger.isTraceEnabled()) {
        logger.trace("data is ignored because type '" + data.getType() + "' is not a compatible type.");
      }
      return;
    }

    // we discard the data that are not search requests.
    boolean autocompleteSearch = false;
    // An event is an autocomplete search when searchType is "instant" or the event type is
    // AC_SEARCH. It is a normal search when searchType is "normal". Any other event is a search
    // only if AnalyticsManager.isSearchRequest accepts its uri and qs.
    String searchKey = data.getContext().get("searchType");
    autocompleteSearch = "instant".equals(searchKey);
    if (!autocompleteSearch) {
      autocompleteSearch = "AC_SEARCH".equals(data.getType());
    }
    boolean isSearchRequest = autocompleteSearch || "normal".equals(searchKey);
    if (!isSearchRequest) {
      isSearchRequest = AnalyticsManager.isSearchRequest(data.getContext().get("uri"), data.getContext().get("qs"));
    }
    if (!isSearchRequest) {
      return;
    }
    if (logger.isTraceEnabled()) {
      logger.trace(toString() + " : " + data.toString());
    }

    if (autocompleteSearch) {
      acSearchCount++;
    } else {
      searchCount++;
    }
    // Exact mode comes from mode_s when present. Otherwise it is parsed from qs, and that
    // QueryHandler is reused below.
    String qs = data.getContext().get("qs");
    String modesParam = data.getContext().get("mode_s");
    boolean isModeExact = "exact".equals(modesParam);
    QueryHandler q = null;
    if (Util.isEmpty(modesParam) && Util.notEmpty(qs)) {
      q = new QueryHandler(qs);
      isModeExact = q.isModeExact();
    }

    String[] keywords = new String[0];
    String searchText = data.getContext().get("text_s");
    if (Util.isEmpty(searchText)) {
      // Without text_s, the text is read from qs: words shorter than 3 characters are dropped, and
      // the rest are deduplicated and sorted. For example, "ab java java api" yields [api, java],
      // so a repeated word counts once per event.
      if (Util.notEmpty(qs)) {
        // We retrieve information about the service query even if qs data has not been deserialized previously.
        QueryHandler queryHandler = q != null ? q : new QueryHandler(qs);
        SortedSet<String> filteredText = new TreeSet<String>();
        String[] txtSplited = Util.split(Util.getString(queryHandler.getText(), ""), " ");
        for (int i = 0; i < txtSplited.length; i++) {
          if (txtSplited[i].length() >= 3) {
            filteredText.add(txtSplited[i]);
          }
        }
        keywords = filteredText.toArray(new String[filteredText.size()]);
      }
    } else {
      // With text_s, exact mode keeps the whole text as one keyword; otherwise it is split on
      // single spaces, with no length filter and no deduplication.
      if (isModeExact) {
        keywords = new String[] { searchText };
      } else {
        keywords = searchText.split(" ");
      }
    }
    // We save txt param into the local text-top map
    if (Util.notEmpty(keywords)) {
      for (String word : keywords) {
        if (word != null) {
          // Keywords are lowercased, unaccented and truncated to 250 characters, so "Été" and
          // "ete" share one entry.
          String keyword = Util.truncate(Util.unaccentuate(word.toLowerCase()), 250);
          if (txtTopTreeMap.containsKey(keyword)) {
            Integer count = txtTopTreeMap.get(keyword);
            txtTopTreeMap.put(keyword, new Integer(1 + count));
          } else {
            txtTopTreeMap.put(keyword, new Integer(1));
          }
        }
      }
    }

    // We save optional cat param into the local cat-top map (cids_s param can be empty).
    String cids = data.getContext().get("cids_s");
    // cids_s is a space-separated list of category ids, and each id is counted once per event.
    if (Util.notEmpty(cids)) {
      String[] categories = Util.split(cids, " ");
      for (String category : categories) {
        addElement(category, this.searchCatTopMap);
      }
    }
  }

  /**
   * Copy all local value from a {@link AbstractStatisticAgent} instance on the given {@link AbstractReportMetric}.
   */
  @Override
  public boolean endAnalyze(AbstractReportMetric metric, StatisticContext context) {
    // The caller must pass a SearchReportMetric, or the cast fails.
    SearchReportMetric searchReportMetric = (SearchReportMetric) metric;

    searchReportMetric.setSearchCount(this.searchCount);
    searchReportMetric.setAcSearchCount(this.acSearchCount);

    Map<String, Integer> txtTop = searchReportMetric.getTextTop();
    txtTop.clear();
    // Both tops are cleared, then refilled with at most 100 entries ranked by getSortedTopMap.
    txtTop.putAll(AnalyticsManager.getInstance().getSortedTopMap(this.txtTopTreeMap, 100));

    Map<String, Integer> searchCatTop = searchReportMetric.getCategoryTop();
    searchCatTop.clear();
    searchCatTop.putAll(AnalyticsManager.getInstance().getSortedTopMap(this.searchCatTopMap, 100));

    if (logger.isTraceEnabled()) {
      logger.trace(searchReportMetric.toString());
    }
    return true;
  }

}
