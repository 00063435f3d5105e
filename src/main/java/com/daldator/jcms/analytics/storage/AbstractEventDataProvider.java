package com.daldator.jcms.analytics.storage;

import com.daldator.jcms.analytics.EventData;

/**
 * Streams stored events and reports read progress. close releases the underlying resource and is
 * not called by iteration.
 */
public abstract class AbstractEventDataProvider implements Iterable<EventData> {

  /**
   * Return the status for the monitored input stream
   * @param suspended if the result will contains suspended states
   * @param notStarted if the result will contains notStarted states
   * @return encoded status
   * @see MonitoredInputStream#getStatus(boolean, boolean)
   */
  public abstract long getStatus(boolean suspended, boolean notStarted);

  /**
   * Returns the maximum amount of data to monitor, this value is only use to display information to monitor
   * progression.
   * @return the maximum amount of data to monitor
   */
  public abstract long getMaxLength();

  /**
   * Close and release underlying implementation.
   * @throws StorageException
   */
  public abstract void close() throws StorageException;

  /**
   * Returns some basic information about the configuration of the provider.
   * @return the configuration used by this provider
   */
  public abstract String getConfiguration();
}
