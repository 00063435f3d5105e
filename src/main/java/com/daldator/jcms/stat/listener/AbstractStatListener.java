package com.daldator.jcms.stat.listener;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.policy.StatPolicyManager;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.stat.PortletStat;
import com.daldator.jcms.stat.StatEntry;
import com.daldator.jcms.stat.StatListener;
import com.daldator.jcms.stat.StatManager;
import com.daldator.util.Util;

/**
 * Meta class for statistics. This class provides generic method for calculating
 * counters for a key (int) and display them. Consider extending one of the
 * children classes or provide your own implementation.
 *
 * @see StatFieldListener
 * @see StatDataListener
 * @see StatDateTimeListener 
 */
public abstract class AbstractStatListener implements StatListener {
  
  public static final String REVISION = "$Revision: 72474 $";
  
  /**
   * null means no zone filter: validateEntry accepts every entry.
   */
  public static final String ALL_AREA = null;
  
  public static final String ADMIN_AREA = "AdminArea"; 
  public static final String WORK_AREA = "WorkArea"; 
  public static final String PUBLIC_AREA = "Public";  
  public static final String FEED_AREA = "FeedArea";  
  
  /**
   * Name of the listener
   * 
   */
  protected String name = getClass().getName();

  /**
   * name of the key to display
   * 
   */
  protected String display = null;

  protected boolean regexpFilter = false;

  protected boolean displayAverage = false;
  
  protected boolean displayTimeChart = false;
  
  protected boolean displayWeekChart = false;
  
  protected String  filteredZone = ALL_AREA;

  protected PortletStat portlet = null;
  
  protected PortalElement report = null;
  
  protected Channel channel = null;

  /**
   * Initializes a listener before adding entries. Might need to be overridden
   * in child classes.
   * 
   */
  public void init(PortletStat portlet, PortalElement report) {
    // The listener name is the portlet's id, so the portlet must be a Data or this cast throws
    // ClassCastException.
    this.name = ((Data) portlet).getId();
    
    this.channel = Channel.getChannel();
    
    this.regexpFilter = portlet.getRegExpFilter();

    this.displayAverage = portlet.getDisplayAverage();

    this.displayTimeChart = portlet.getDisplayTimeChart();
    this.displayWeekChart = portlet.getDisplayWeekChart();

    // An empty filtered area becomes ALL_AREA (no filter). This replaces any zone given to a
    // constructor through setZone.
    this.filteredZone = Util.isEmpty(portlet.getFilteredArea()) ? ALL_AREA : portlet.getFilteredArea();
    
    this.portlet = portlet;
    this.report = report;
    
    // Multi listeners register themselves at the end of their own init
    if (!(this instanceof AbstractStatMultiListener)) {
      StatPolicyManager.getInstance().initListener(this);
    }
    
  }
  
  /**
   * Prepare to handle a start document. May have to be overridden in child classes.
   */
  public void handleStartDocument() {
  }
  
  /**
   * Main method to handle a StatEntry. Might need to be overridden in child classes.
   */
  public boolean handleStatEntry(StatEntry statEntry) {
    
    if (isFiltered(statEntry)) {
      return false;
    }
    
    return true;
  }
  
  public abstract void handleEndOfStatEntries();
  
  public String getName() {
    return name;
  }
  
  protected boolean isFiltered(StatEntry statEntry) {
    
    // With regexpFilter on, an entry is dropped if StatManager.matchPattern matches it, or if it
    // has no browser or no os.
    if (regexpFilter && StatManager.matchPattern(statEntry)) {
      return true;
    }
    
    if (regexpFilter && (Util.isEmpty(statEntry.getStatObject("browser")) || Util.isEmpty(statEntry.getStatObject("os")))) {
      return true;
    }
    
    return false;
  }
  
  public String toString() {
    return getClass().getName();
  }
  
  public String getZone() {
    return filteredZone;
  }
  
  public void setZone(String zone) {
    // A null, empty or blank zone leaves filteredZone unchanged. Otherwise the trimmed value is
    // stored, so this method can never reset the zone to ALL_AREA.
    if (Util.isEmpty(zone)) {
    return;
  }
    
    String tmpZone = zone.trim();
    if (Util.notEmpty(tmpZone)) {
      filteredZone = tmpZone;
    }
  }
  
  public PortletStat getPortlet() {
    return portlet;
  }

  public void setPortlet(PortletStat portlet) {
    this.portlet = portlet;
  }

  public String getDisplay() {
    return display;
  }

  public void setDisplay(String display) {
    this.display = display;
  }
  
}
