/*
 * Singleton that relays each statistics hook to every StatPolicyFilter from getPolicyFilters, in
 * the order that method returns them. The void hooks call each filter in turn. The hooks that
 * return a value chain the result, so each filter receives the previous filter's answer and the
 * last one decides. A filter that throws is passed to handleException, and the loop goes on with
 * the next filter.
 */
package com.daldator.jcms.policy;

import com.daldator.jcms.Member;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.stat.PortletStat;
import com.daldator.jcms.stat.StatEntry;
import com.daldator.jcms.stat.StatListener;
import com.daldator.jcms.stat.StatReport;
import com.daldator.jcms.stat.listener.AbstractStatFieldListener;
import com.daldator.jcms.stat.listener.AbstractStatListener;

import java.util.Map;

/**
 * This class manages the policy filters of the statistics: the stat listeners, the stat entries
 * and the generated reports. Each hook runs every registered {@link StatPolicyFilter} in order;
 * the hooks returning a value hand each filter's answer on to the next one.
 */
public class StatPolicyManager extends AbstractPolicyManager<StatPolicyFilter> {

  /**
   * Created eagerly when the class loads; the private constructor below keeps it the only
   * instance, reached through getInstance.
   */
  private static final StatPolicyManager SINGLETON = new StatPolicyManager();

  private StatPolicyManager() {}

  /**
   * Returns an instance of the StatPolicyManager
   */
  public static final StatPolicyManager getInstance() {
    return SINGLETON;
  }

  @Override
  protected String getStatusXmlTagName() {
    return "stat-policy-filter";
  }

  public void initListener(AbstractStatListener stat) {
    for (StatPolicyFilter filter : getPolicyFilters()) {
      try {
        // An exception here is handled per filter, so one failing filter never stops the remaining
        // filters from initialising the listener.
        filter.initListener(stat);
      } catch (Exception e) {
        handleException(e, filter);
      }
    }
  }

  public void checkEndOfStatEntries(AbstractStatFieldListener listener, Map handlers) {
    for (StatPolicyFilter filter : getPolicyFilters()) {
      try {
        filter.checkEndOfStatEntries(listener, handlers);
      } catch (Exception e) {
        handleException(e, filter);
      }
    }
  }

  /**
   * Starts from the caller's verdict; for example, validated=true, a first filter returning false
   * and a second returning true gives true. With no filters the input comes back unchanged.
   */
  public boolean checkBeforeValidateEntry(AbstractStatFieldListener listener, StatEntry entry, boolean validated) {
    boolean result = validated;
    for (StatPolicyFilter filter : getPolicyFilters()) {
      try {
        result = filter.checkBeforeValidateEntry(listener, entry, result);
      } catch (Exception e) {
        // The assignment above never happened, so result keeps the value from before this filter
        // and the next filter receives that value.
        handleException(e, filter);
      }
    }
    return result;
  }

  public boolean checkAfterValidateEntry(AbstractStatFieldListener listener, StatEntry entry, boolean validated) {
    boolean result = validated;
    for (StatPolicyFilter filter : getPolicyFilters()) {
      try {
        result = filter.checkAfterValidateEntry(listener, entry, result);
      } catch (Exception e) {
        handleException(e, filter);
      }
    }
    return result;
  }

  public void checkProcessEntry(Map handlers, AbstractStatFieldListener listener, StatEntry entry, Object value) {
    for (StatPolicyFilter filter : getPolicyFilters()) {
      try {
        filter.checkProcessEntry(handlers, listener, entry, value);
      } catch (Exception e) {
        handleException(e, filter);
      }
    }
  }

  public void checkGeneratedReports(Map reportClasses, StatReport listener, Member loggedMember) {
    for (StatPolicyFilter filter : getPolicyFilters()) {
      try {
        filter.checkGeneratedReports(reportClasses, listener, loggedMember);
      } catch (Exception e) {
        handleException(e, filter);
      }
    }
  }

  /**
   * The same chaining applies to listeners: each filter may replace or wrap the listener it
   * receives. If no filter is registered, the given listener, possibly null, is returned as is.
   */
  public StatListener createStatListener(PortletStat stat, PortalElement portal, StatListener statListener) {
    StatListener result = statListener;
    for (StatPolicyFilter filter : getPolicyFilters()) {
      try {
        result = filter.createStatListener(stat, portal, result);
      } catch (Exception e) {
        handleException(e, filter);
      }
    }
    return result;
  }

  public StatListener checkCreateStatListener(PortletStat stat, PortalElement portal, StatListener statListener) {
    StatListener result = statListener;
    for (StatPolicyFilter filter : getPolicyFilters()) {
      try {
        result = filter.checkCreateStatListener(stat, portal, result);
      } catch (Exception e) {
        handleException(e, filter);
      }
    }
    return result;
  }
}
