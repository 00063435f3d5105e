/*
 * Replacement, written for this project, for the maker's com.daldator.util library.
 */
package com.daldator.util;

/**
 * Told of the events of an RSS channel.
 */
public interface RssEventListener {

  void processEvent(RssEvent event);
}
