/*
 * Tracks the progress of one analysis run so that other threads can poll it. The event callbacks
 * write the progress fields and the locked getters read them. A run goes through a start event,
 * which resets progress and records the expected total, then progress events, which copy the
 * current position and percentage from the data provider. It ends with an end event, which marks
 * the run finished and records the outcome and the time. contentState, maxSize, percent and
 * isRunning are guarded by one lock, while the remaining fields have plain accessors.
 */
package com.daldator.jcms.analytics;

import com.daldator.jcms.analytics.storage.AbstractEventDataProvider;

import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class represents an implementation of {@link ProgressListener}, it
 * implements the {@link #onEndEvent(StatisticContext, boolean)},
 * {@link #onProgressEvent(AbstractEventDataProvider, StatisticContext)} and
 * {@link #onStartEvent(AbstractEventDataProvider, StatisticContext)} methods
 * 
 * it also contains a ReentrantLock for synchronize the value for multi access
 * (readers and writers)
 * 
 * 
 * 
 */
public class AnalyzeListener implements ProgressListener {

  /**
   * Guards contentState, maxSize, percent and isRunning, so a reader never sees these fields half
   * updated by one event.
   */
  private final ReentrantLock lock = new ReentrantLock();

  private StatisticContext context = null;
  
  private List<AbstractStatisticAgent> agentList = null;
  
  /**
   * Current position in the data being analyzed; it is set equal to maxSize when the run ends.
   */
  private long contentState = 0L;

  /**
   * Holds -1 until a start event arrives; a start event without a data provider sets it to 0.
   */
  private long maxSize = -1L;

  private int percent = 0;

  private boolean isRunning = true;
  
  private boolean isError = false;

  private Date endDate = null;

  private String id = null;

  public AnalyzeListener(StatisticContext context, String id) {
    // Keeps a new StatisticContext built from the given one rather than the caller's instance.
    this.context = new StatisticContext(context);
    this.id = id;
    this.isRunning = true;
  }

  public void onProgressEvent(AbstractEventDataProvider dataProvider, StatisticContext context) {
    lock.lock();
    try {
      // Without a data provider only isRunning is refreshed, and the previous position and percent
      // stay.
      if (null != dataProvider) {
        this.contentState = dataProvider.getStatus(true, true);
        // The second status value is cast to int to give the percentage.
        this.percent = (int) dataProvider.getStatus(false, true);
      }
      this.isRunning = true;
    } finally {
      lock.unlock();
    }
  }

  public void onStartEvent(AbstractEventDataProvider dataProvider, StatisticContext context) {
    lock.lock();
    try {
      this.contentState = 0L;
      this.percent = 0;
      this.maxSize = dataProvider == null ? 0L : dataProvider.getMaxLength();
      this.isRunning = true;
    } finally {
      lock.unlock();
    }
  }

  public void onEndEvent(StatisticContext context, boolean status) {
    lock.lock();
    try {
      // Marks completion by moving the position to the total and setting percent to -1, which
      // shows that the run is no longer in progress; a status of false is recorded as an error.
      this.contentState = this.maxSize;
      this.percent = -1;
      this.isRunning = false;
      this.isError = !status;
      this.endDate = new Date(System.currentTimeMillis());
    } finally {
      lock.unlock();
    }
  }

  public StatisticContext getContext() {
    return context;
  }

  public void setContext(StatisticContext context) {
    this.context = context;
  }

  public List<AbstractStatisticAgent> getAgentList() {
    return agentList;
  }
  
  public void setAgentList(List<AbstractStatisticAgent> agentList) {
    this.agentList = agentList;
  }
  
  public long getContentState() {
    lock.lock();
    try {
      return this.contentState;
    } finally {
      lock.unlock();
    }
  }

  public void setContentState(long contentState) {
    lock.lock();
    try {
      this.contentState = contentState;
    } finally {
      lock.unlock();
    }
  }

  public long getMaxSize() {
    lock.lock();
    try {
      return this.maxSize;
    } finally {
      lock.unlock();
    }
  }

  public void setMaxSize(long maxSize) {
    lock.lock();
    try {
      this.maxSize = maxSize;
    } finally {
      lock.unlock();
    }
  }

  public boolean isRunning() {
    lock.lock();
    try {
      return this.isRunning;
    } finally {
      lock.unlock();
    }
  }

  public void setRunning(boolean isRunning) {
    lock.lock();
    try {
      this.isRunning = isRunning;
    } finally {
      lock.unlock();
    }
  }

  public int getPercent() {
    lock.lock();
    try {
      return this.percent;
    } finally {
      lock.unlock();
    }
  }

  public void setPercent(int percent) {
    lock.lock();
    try {
      this.percent = percent;
    } finally {
      lock.unlock();
    }
  }

  public Date getEndDate() {
    return endDate;
  }

  public void setEndDate(Date endDate) {
    this.endDate = endDate;
  }

  public boolean isError() {
    return isError;
  }
  
  public void setError(boolean isError) {
    this.isError = isError;
  }
  
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

}
