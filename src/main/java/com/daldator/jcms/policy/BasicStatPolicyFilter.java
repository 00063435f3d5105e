/*
 * Implements every StatPolicyFilter hook plus the PluginComponent init with no effect of its own.
 * The boolean hooks hand back the flag they receive, the listener hooks hand back the listener
 * passed in, and the void hooks have empty bodies, so a caller's decision stays as it was.
 */
package com.daldator.jcms.policy;

import com.daldator.jcms.Member;
import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginComponent;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.stat.PortletStat;
import com.daldator.jcms.stat.StatEntry;
import com.daldator.jcms.stat.StatListener;
import com.daldator.jcms.stat.StatReport;
import com.daldator.jcms.stat.listener.AbstractStatFieldListener;
import com.daldator.jcms.stat.listener.AbstractStatListener;

import java.util.Map;

/**
 * Basic implementation of the StatPolicyFilter: every hook leaves the given values unchanged.
 */
public class BasicStatPolicyFilter extends AbstractPolicyFilter implements StatPolicyFilter, PluginComponent {

  public static final String REVISION = "$Revision: 19809 $";
  
  /**
   * Reports success for any plugin without reading it, since the filter holds no state to set up.
   */
  @Override
  public boolean init(Plugin plugin) {
    return true;
  }

  @Override
  public void initListener(AbstractStatListener stat) {  }

  @Override
  public void checkEndOfStatEntries(AbstractStatFieldListener listener, Map handlers) { }

  /**
   * Echoing the incoming flag means an entry rejected before this hook stays rejected, and an
   * accepted one stays accepted.
   */
  @Override
  public boolean checkBeforeValidateEntry(AbstractStatFieldListener listener, StatEntry entry, boolean validated) {
    return validated;
  }

  @Override
  public boolean checkAfterValidateEntry(AbstractStatFieldListener listener, StatEntry entry, boolean validated) {
    return validated;
  }

  /**
   * Does no per-entry work and leaves the handlers map untouched.
   */
  @Override
  public void checkProcessEntry(Map handlers, AbstractStatFieldListener listener, StatEntry entry, Object value) { }

  @Override
  public void checkGeneratedReports(Map reportClasses, StatReport listener, Member loggedMember) { }

  /**
   * Returns the given listener as is, so a null listener passed in comes back null.
   */
  @Override
  public StatListener createStatListener(PortletStat stat, PortalElement portal, StatListener statListener) {
    return statListener;
  }

  @Override
  public StatListener checkCreateStatListener(PortletStat stat, PortalElement portal, StatListener statListener) {
    return statListener;
  }
}
