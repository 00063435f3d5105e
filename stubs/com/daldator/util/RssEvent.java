/*
 * Replacement, written for this project, for the maker's com.daldator.util library.
 */
package com.daldator.util;

/**
 * Something that happened to an RSS channel, told to the {@link RssEventListener}s.
 */
public class RssEvent {

  public enum Type {
    /** The channel was read again. */
    CHANNEL_REFRESH
  }

  private final Type type;
  private final RssChannel channel;

  public RssEvent(Type type, RssChannel channel) {
    this.type = type;
    this.channel = channel;
  }

  public Type getType() {
    return type;
  }

  public RssChannel getChannel() {
    return channel;
  }
}
