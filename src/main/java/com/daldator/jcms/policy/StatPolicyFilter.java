/*
 * Declares the hooks of a stat policy filter. They run around listener creation, entry validation
 * and processing, the end of entries, and report generation. Validation hooks take the current
 * validated flag and return a boolean. Creation hooks take an existing listener and return one.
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
 * Interface that must be implemented for all StatPolicyFilter. It provides hooks on the stat
 * listeners, the stat entries and the generated reports.
 */
public interface StatPolicyFilter extends PolicyFilter {

  public void initListener(AbstractStatListener stat);

  public void checkEndOfStatEntries(AbstractStatFieldListener listener, Map handlers);

  /**
   * Gets the validated result reached so far and returns a boolean; the basic filter returns the
   * one it receives.
   */
  public boolean checkBeforeValidateEntry(AbstractStatFieldListener listener, StatEntry entry, boolean validated);

  public boolean checkAfterValidateEntry(AbstractStatFieldListener listener, StatEntry entry, boolean validated);

  public void checkProcessEntry(Map handlers, AbstractStatFieldListener listener, StatEntry entry, Object value);

  /**
   * Receives the report-class map, the report and the logged member, and returns nothing.
   */
  public void checkGeneratedReports(Map reportClasses, StatReport listener, Member loggedMember);

  /**
   * Gets the stat, the portal element and a listener and returns a StatListener; the basic filter
   * hands back the same one.
   */
  public StatListener createStatListener(PortletStat stat, PortalElement portal, StatListener statListener);

  public StatListener checkCreateStatListener(PortletStat stat, PortalElement portal, StatListener statListener);

}
