package com.daldator.jcms;

import com.daldator.jstore.Storable;

/**
 * An extension of {@link BasicStoreListener}
 * counting store operations and updating the class to data set of the channel.
 * 
 */
public class DataListener extends BasicStoreListener {
  public static final String REVISION = "$Revision: 27753 $";

  /**
   * The channel is captured once, when the listener is created.
   */
  Channel channel = Channel.getChannel();
  int createCounter = 0;
  int updateCounter = 0;
  int deleteCounter = 0;

  public int getStoreCreateCount() {
    return createCounter;
  }

  public int getStoreUpdateCount() {
    return updateCounter;
  }

  public int getStoreDeleteCount() {
    return deleteCounter;
  }

  @Override
  public void handleCreate(Storable st, boolean loading) {
    createCounter++;
    // Every stored object handled here must be a Data, or the cast fails.
    Data d = (Data)st;
    channel.updateClass2DataSet(d, true);
  }

  @Override
	public void handleCommitUpdate(Storable newObj, Storable oldObj, boolean loading) {
    // Updates are only counted; the class-to-data set is changed on create and delete only. The
    // loading flag is ignored throughout.
    updateCounter++;
  }

  @Override
  public void handleDelete(Storable st, boolean loading) {
    deleteCounter++;
    Data d = (Data)st;
    channel.updateClass2DataSet(d, false);
  }
  
}
