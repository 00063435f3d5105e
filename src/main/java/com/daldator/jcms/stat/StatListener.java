package com.daldator.jcms.stat;

import com.daldator.jcms.portlet.PortalElement;

/**
 * Interface a class must implements and declare into portlet.xml to be used by
 * a StatHandler:
 * 
 * <pre>
 * {@code
 * <stat-handler class="com.daldator.jcms.stat.UserConnectManager" field="USERS_KEY_SET" title="Liste des visiteurs en ligne" />
 * }
 * </pre>
 */
public interface StatListener {

  /**
   * StatHandler keys listeners by getName(), so names must differ per handler. The entry given to
   * handleStatEntry is reused for the next element.
   */
  public static final String REVISION = "$Revision: 28041 $";

  public static final String ALL_WORKSPACE = "ALL_WORKSPACE";

  public static final int TRUNCATE = 33;

  /**
   * Called when the StatHandler is added to the PortletStat.
   * 
   * @param stats
   *          The PortletStats under which the StatHandler is added.
   * @param portal
   *          The PortalElement on which the StatHandler is added.
   */
  public void init(PortletStat stats, PortalElement portal);

  /**
   * Called after each parsing of one stat entry.
   * 
   * @param entry
   *          The entry to handle.
   * @return {@code true} if the StatHandler requires a new computing,
   *         {@code false} otherwise.
   */
  public boolean handleStatEntry(StatEntry entry); 

  /**
   * Called after the end of stat entries parsing.
   * Will be called even if no handleStatEntry has been invoked.
   */
  public void handleEndOfStatEntries(); 
  
  /**
   * Called before starting parsing of stat entries.
   */
  public void handleStartDocument(); 

  /**
   * Return an unique name for the listener
   * 
   * @return the unique name of the listener
   */
  public String getName();
}
