/*
 * Base for monitoring events that carry a timestamp in milliseconds, the owning MonitoringManager
 * and the Channel taken at construction. The time comes from the clock, from the caller, or from a
 * parsed "time" attribute. Subclasses name their XML element through getName.
 */
package com.daldator.jcms.monitoring;

import com.daldator.jcms.Channel;
import com.daldator.util.Util;

import org.xml.sax.Attributes;

abstract class Event {

  public static final String REVISION = "$Revision: 107554 $";

  /**
   * Attribute name shared by getXmlString and the Attributes constructor, so written events can be
   * read back.
   */
  protected static final String EVENT_TIME = "time";

  final MonitoringManager mm;

  final Channel channel;

  final long time;

  public abstract String getName();

  public Event(MonitoringManager mm) {
    super();
    this.mm = mm;
    this.channel = Channel.getChannel();
    this.time = System.currentTimeMillis();
  }

  public Event(MonitoringManager mm, long time) {
    super();
    this.mm = mm;
    this.channel = Channel.getChannel();
    this.time = time;
  }

  public Event(MonitoringManager mm, Attributes attributes) {
    super();
    this.mm = mm;
    this.channel = Channel.getChannel();
    // 0 is passed to Util.toLong as the fallback for this attribute.
    this.time = Util.toLong(attributes.getValue(EVENT_TIME), 0);
  }

  public long getTime() {
    return this.time;
  }

  /**
   * Writes a self-closing element with only the time attribute, plus a newline. Measure overrides
   * this to add its own values.
   */
  public String getXmlString() {
    StringBuffer buf = new StringBuffer();
    buf.append("<").append(getName());
    buf.append(" ").append(EVENT_TIME).append("=\"").append(this.time).append("\"");
    buf.append("/>").append("\n");
    return buf.toString();
  }


}
