package com.daldator.jcms.analytics.storage;

import com.daldator.jcms.analytics.EventData;
import com.daldator.jcms.analytics.StatisticContext;
import com.daldator.util.JProperties;

import java.time.Instant;

/**
 * Root of the analytics storage handlers. AnalyticsManager creates one for each
 * "jcms.analytics.storage-handler.{name}.classname" property (no-argument constructor), names it,
 * calls {@link #init(String, JProperties)} with its sub-properties, then hands every event to
 * {@link #writeEvent(EventData)} while it is enabled. The one handler that is an analysis provider
 * also gives back the stored events for the statistic agents.
 */
public abstract class AbstractStorageHandler {

  private String name;

  /** A handler is enabled from its creation. */
  private boolean enabled = true;

  /**
   * Configures this handler.
   *
   * @param prefix the property prefix of this handler, e.g. "jcms.analytics.storage-handler.1"
   * @param properties the properties found under this prefix
   */
  public abstract void init(String prefix, JProperties properties);

  /**
   * Stores the given event.
   *
   * @param event the event to store
   * @throws StorageException if the event cannot be stored
   */
  public abstract void writeEvent(EventData event) throws StorageException;

  /**
   * Gives the events stored for the date analysed in the given context.
   *
   * @param context the analysis context
   * @return a provider of the stored events
   * @throws StorageException if the events cannot be read
   */
  public abstract AbstractEventDataProvider getEventDataProvider(StatisticContext context) throws StorageException;

  /**
   * @return the date of the oldest stored event, or the instant of Long.MAX_VALUE milliseconds
   *         when nothing is stored
   */
  public abstract Instant getOlderAnalyticsDataDate();

  /**
   * @return true if this handler gives back its events for the analysis; false by default, a
   *         handler that only writes events
   */
  public boolean isAnalysisProvider() {
    return false;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[" + name + (enabled ? "" : ", disabled") + "]";
  }

}
