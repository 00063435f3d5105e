/*
 * Renders the current channel's name in log lines, or JCMS when no channel exists; the channel is
 * cached once found and looked up again while null.
 */
package com.daldator.jcms.logging;

import com.daldator.jcms.Channel;

import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Pattern converter that print the Channel name
 */
public class ChannelNamePatternConverter extends PatternConverter {

  Channel channel = null;
  
  protected String convert(LoggingEvent event) {
    if(channel == null){
      channel = Channel.getChannel();
    }
    return channel != null ? channel.getName(): "JCMS"; 
  }
}
