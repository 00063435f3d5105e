package com.daldator.jcms.monitoring;

import org.xml.sax.Attributes;

/**
 * Represents a monitoring entry for a restart event.
 * See the {@link Event} class and its subclass for more details.
 *
 */
public class RestartEvent extends Event{
  public static final String REVISION = "$Revision: 107554 $";
  
  /**
   * Element name stored in the monitoring file and matched when reading. Changing it would leave
   * restart events already written unread.
   */
  public static final String NAME = "restart";
  
  public RestartEvent(MonitoringManager mm) {
    super(mm);
  }
  
  public RestartEvent(MonitoringManager mm, long timestamp) {
    super(mm, timestamp);
  }

  public RestartEvent(MonitoringManager mm, Attributes atts) {
    super(mm, atts);
  }
  
  @Override
  public String getName() {
    return NAME;
  }
}
