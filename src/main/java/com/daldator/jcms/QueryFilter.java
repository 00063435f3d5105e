package com.daldator.jcms;

import com.daldator.jcms.db.PublicationCriteria;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginComponent;
import com.daldator.util.Util;

import java.util.Map;

import org.hibernate.Criteria;

/**
 * A {@link QueryFilter} allows to modify some queries running against the {@link Channel}.
 * 
 */
public abstract class QueryFilter implements PluginComponent, Comparable {
  public static final String REVISION = "$Revision: 135285 $";

  @Override
  public boolean init(Plugin plg) {
    return true;
  }

  /**
   * Query attribute marking a Frontoffice search
   */
  public static final String FRONTOFFICE_SEARCH = QueryFilter.class.getName() + ".FRONTOFFICE_SEARCH";

  /**
   * Query attribute marking a Backoffice search
   */
  public static final String BACKOFFICE_SEARCH = QueryFilter.class.getName() + ".BACKOFFICE_SEARCH";

  /**
   * Query attribute marking a Portlet query
   */
  public static final String PORTLET_QUERY = QueryFilter.class.getName() + ".PORTLET_QUERY";

  /**
   * Lower values sort first in compareTo.
   */
  protected int order = 0;

  public QueryFilter() {
  }

  public QueryFilter(int order) {
    this.order = order;
  }

  /**
   * Method can be used to substitute a QueryHandler by another one.
   * 
   * @param query
   *          the QueryHandler instance
   * @param context
   *          the query context
   * @return the QueryHandler to use, the given one by default
   */
  public QueryHandler filterQueryHandler(QueryHandler query, Map context) {
    // To overridde
    return query;
  }

  /**
   * A {@link QueryFilter} can modify a {@link QueryResultSet} by adding or removing {@link Publication}.
   * 
   * @param query
   *          the QueryHandler instance
   * @param rs
   *          the QueryResultSet computed by the QueryHandler
   * @param context
   *          the query context
   */
  public QueryResultSet filterResultSet(QueryHandler query, QueryResultSet rs, Map context) {
    // To override
    return rs;
  }

  /**
   * A {@link QueryFilter} can modify the {@link Criteria} before executing the query.
   * 
   * @param criterias
   *          the PublicationCriteria instance
   * @param criteria
   *          the hibernate {@link Criteria} instance
   */
  public void filterCriteria(PublicationCriteria criterias, Criteria criteria) {
    // To override
  }

  /**
   * A {@link QueryFilter} can be used to discard a {@link Publication} from a database result.
   * 
   * @param pub
   *          the Publication processed by the query
   * @param filterContext
   *          the query filter context
   * @return true to keep the publication, true by default
   */
  public boolean filterDBResult(Publication pub, Map<String, Object> filterContext) {
    return true;
  }

  /**
   * Tells whether {@link QueryFilter#filterDBResult(Publication, Map)} must be called for the given criteria.
   * 
   * @param criteria
   *          the PublicationCriteria instance
   * @return this.callFilterDBResult(criteria.getPubClass(), criteria.getQueryFilterContext()), false if the criteria
   *         or its pubClass is null
   */
  public boolean callFilterDBResult(PublicationCriteria criteria) {
    // A null criteria or pub class answers false without consulting the two-argument overload.
    if (criteria == null) {
      return false;
    }
    Class pubClass = criteria.getPubClass();
    if (pubClass == null) {
      return false;
    }
    return callFilterDBResult(pubClass, criteria.getQueryFilterContext());
  }

  /**
   * Tells whether {@link QueryFilter#filterDBResult(Publication, Map)} must be called for the given publication class.
   * 
   * @param pubClass
   *          the pubClass of the criteria
   * @param filterContext
   *          the query filter context
   * @return false by default
   */
  public boolean callFilterDBResult(Class pubClass, Map<String, Object> filterContext) {
    return false;
  }

  /**
   * To override in order to get the filter displayed inside the search box. Returned value is used as key in parameters.
   * Default null means: no display inside search box
   * 
   * @see QueryFilter#getSearchDefault()
   * @see QueryFilter#getSearchDescription(String)
   * @return null for default
   */
  public String getSearchParam() {
    // To override
    return null;
  }

  /**
   * To override in order to set the text displayed inside the search box for the filter display.<br>
   * Default returns same value as {@link #getSearchParam()}
   * 
   * @see QueryFilter#getSearchDescription(String)
   * @see #getSearchParam()
   * @return the search label
   */
  public String getSearchLabel(String lang) {
    // The search parameter is returned unchanged, so a null parameter also gives a null label.
    String result = getSearchParam();
    if (result == null) {
      return null;
    }
    return result;
  }

  /**
   * To override in order to set the tooltip of the filter.<br>
   * Default null means: no tooltip
   * 
   * @see QueryFilter#getSearchParam()
   * @see QueryFilter#getSearchLabel(String)
   * @return null for no tooltip
   */
  public String getSearchDescription(String lang) {
    // To override
    return null;
  }

  /**
   * To override in order to make this search filter enabled by default.
   * 
   * @see QueryFilter#getSearchParam()
   * @see QueryFilter#getSearchDescription(String)
   * @see QueryFilter#getSearchLabel(String)
   * @return false
   */
  public boolean getSearchDefault() {
    // To override
    return false;
  }

  /**
   * Sorts by order ascending, then by class name, then by hash code. Null or non-QueryFilter
   * arguments make this filter sort after them. Two instances of one class with the same order
   * compare as distinct unless their hash codes match.
   */
  @Override
  public int compareTo(Object o) {
    if (o == null || !(o instanceof QueryFilter)) {
      return 1;
    }

    QueryFilter filter = (QueryFilter) o;
    // Order
    if (this.order > filter.order) {
      return 1;
    }
    if (this.order < filter.order) {
      return -1;
    }

    // Class name
    int comparison = this.getClass().getName().compareTo(filter.getClass().getName());
    if (comparison != 0) {
      return comparison;
    }

    // HashCode
    return this.hashCode() - filter.hashCode();
  }

  /**
   * Equality follows the ordering. Filters that compareTo treats as distinct therefore stay
   * distinct in sorted sets.
   */
  @Override
  public boolean equals(Object o) {
    return compareTo(o) == 0;
  }

  public int getOrder() {
    return order;
  }

  /**
   * A null query or an absent attribute gives false. The attribute value goes through
   * Util.toBoolean.
   */
  public static boolean isFrontOfficeSearch(QueryHandler query) {
    boolean fo = false;
    if (query != null) {
      fo = Util.toBoolean(query.getAttribute(FRONTOFFICE_SEARCH), false);
    }
    return fo;
  }

  public static boolean isBackOfficeSearch(QueryHandler query) {
    boolean bo = false;
    if (query != null) {
      bo = Util.toBoolean(query.getAttribute(BACKOFFICE_SEARCH), false);
    }
    return bo;
  }

  public static boolean isPortletQuery(QueryHandler query) {
    boolean portletQuery = false;
    if (query != null) {
      portletQuery = Util.toBoolean(query.getAttribute(PORTLET_QUERY), false);
    }
    return portletQuery;
  }
}
