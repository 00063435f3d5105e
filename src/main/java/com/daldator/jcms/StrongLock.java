package com.daldator.jcms;

import com.daldator.jcms.db.DBData;

import java.util.Objects;

/**
 * A strong lock put by a member (the author) on a {@link StrongLockable} data, stored in the
 * database. StrongLockManager creates, caches and releases them. The context names the action that
 * put the lock (ui.work.form.txt.lock-strong.context.{context}) and the context data is free text
 * kept with it.
 */
public class StrongLock extends Data implements DBData {

  private static final long serialVersionUID = 1L;

  /** The locked data, resolved from its id when first read. */
  protected transient Data data;

  /** The id of the locked data: the mapped field ({@link StrongLockManager#DATA_ID_FIELD}). */
  protected String dataId;

  protected String context;

  protected String contextData;

  /**
   * Returns the locked data. A lock built from its id alone resolves it through the channel here;
   * null when the data no longer exists.
   */
  public Data getData() {
    if (data == null && dataId != null) {
      Channel channel = Channel.getChannel();
      data = channel == null ? null : channel.getData(dataId);
    }
    return data;
  }

  public void setData(Data data) {
    this.data = data;
    this.dataId = data == null ? null : data.getId();
  }

  public String getDataId() {
    return dataId;
  }

  /**
   * Sets the id of the locked data. The data itself is looked up when {@link #getData()} is called.
   */
  public void setDataId(String dataId) {
    if (data != null && !Objects.equals(data.getId(), dataId)) {
      data = null;
    }
    this.dataId = dataId;
  }

  /**
   * @return the action which put the lock, or null
   */
  public String getContext() {
    return context;
  }

  public void setContext(String context) {
    this.context = context;
  }

  public String getContextData() {
    return contextData;
  }

  public void setContextData(String contextData) {
    this.contextData = contextData;
  }

}
