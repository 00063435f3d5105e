package com.daldator.jcms.analytics;

import com.daldator.jcms.analytics.storage.AbstractEventDataProvider;

/**
 * 
 * E.g. to catch events to display a progress bar while the listener does an heavy computation
 * 
 */
public interface ProgressListener {

  public void onProgressEvent(AbstractEventDataProvider provider, StatisticContext ctx);
  
  public void onStartEvent(AbstractEventDataProvider provider, StatisticContext ctx);
  
  /**
   * Unlike the other callbacks this one gets no provider, so it cannot refer to the data being
   * read.
   */
  public void onEndEvent(StatisticContext ctx, boolean exceptionRaised);

}
