package com.daldator.jcms.plugin;

import com.daldator.util.Util;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

/**
 * <p>
 * Simple Appender collecting the last logging events for each plugin.
 */
public class PluginAppender extends AppenderSkeleton {

  public static final String REVISION = "$Revision: 107554 $";
  
  public static final String PREFIX = "jcmsplugin.";
  
  /**
   * Each constructor call overwrites this, so only the latest instance can be reached.
   */
  private static PluginAppender instance = null;
  
  /**
   * Returns the last instance created, i.e. the one instantiated by log4j.
   */
  public static PluginAppender getLastInstanceCreated() {
    return instance;
  }

  /**
   * Map of pluginName as key and an ordered list of {@link LoggingEvent} for value.
   */
  protected Map pluginMap = Collections.synchronizedMap(new HashMap());
  
  /**
   * Maximum events to save for each plugin.
   */
  private int maximumEventNbr = 10;
  
  /**
   * Registers this instance as the last one created.
   */
  public PluginAppender() {
    instance = this;
  }
  
  /**
   * Return a <b>copy</b> of the events list for plugin <code>pluginName</code>, can be
   * <code>null</code>.<br>
   * Not ordered by time dimension, but last events pushed in the list are at front.
   */
  public List getLoggedEventList(String pluginName) {
    if (Util.isEmpty(pluginName)) {
      return null;  
    }
    List list = (List) pluginMap.get(pluginName);
    return list != null ? getListCopy(list) : null;
  }
  
  private static List getListCopy(List list) {
    // Synchronize on the list to avoid ConcurrentModificationException while performing copy
    synchronized (list) {
      return new LinkedList(list);
    }
  }
  
  /**
   * Set the maximum events retained for each plugin. Between 5 and 500.
   */
  public void setMaximumEventNbr(int maximumEventNbr) {
    // Clamped to the range 5 to 500. For example, 2 becomes 5 and 1000 becomes 500.
    this.maximumEventNbr = Math.min(Math.max(5, maximumEventNbr), 500);
  }
  
  public int getMaximumEventNbr() {
    return maximumEventNbr;
  }

  @Override
  protected void append(LoggingEvent le) {
    // Expects logger names to start with PREFIX: "jcmsplugin.Foo" gives "Foo". A name shorter than
    // the prefix throws.
    String pluginName = le.getLoggerName().substring(PREFIX.length());
    List list = (List) pluginMap.get(pluginName);
    if (list == null) {
      list = Collections.synchronizedList(new LinkedList());
      pluginMap.put(pluginName, list);
    }
    
    // A WARN or higher event marks the plugin as warned, but only if it is registered.
    if (le.getLevel().isGreaterOrEqual(Level.WARN)) {
      Plugin pl = PluginManager.getPluginManager().getPlugin(pluginName);
      if (pl != null) {
        pl.setWarned(true);
      }
    }
    
    addEvent(le, list, maximumEventNbr);
  }
  
  private static void addEvent(LoggingEvent event, List list, int maximum) {
    synchronized (list) {
      // Newest events go at the front and the oldest is dropped from the tail, so size never
      // exceeds maximum. This locks the same monitor as getListCopy.
      list.add(0, event);
      while (list.size() > maximum) {
        list.remove(list.size() - 1);
      }
    }
  }
  
  @Override
  public void close() {
    // nop
  }
  
  @Override
  public boolean requiresLayout() {
    return false;
  }
  
}
