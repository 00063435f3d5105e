package com.daldator.jcms;

import com.daldator.jcms.db.BasicDBListenerStoreListener;
import com.daldator.jcms.db.DBData;
import com.daldator.jstore.Storable;

import org.hibernate.event.PostInsertEvent;

/**
 * <code>LimitControllerListener</code> is a listener for the storables that
 * {@link LimitController} limits. Whenever an object of a limited type is
 * created, the listener asks the limit controller to check the alert threshold
 * for its type.
 */
public class LimitControllerListener extends BasicDBListenerStoreListener {

  /** The limit controller associated to the channel */
  LimitController limitController;
  
  /**
   * Creates a listener to the limit controller that has been passed in argument 
   * 
   * @param limitController the limit controller to listen to 
   */
  public LimitControllerListener(LimitController limitController) {
    // The same controller receives events from every type it registered for.
    this.limitController = limitController;
  }

  @Override
  public void handleCreate(Storable st, boolean temporary) {
    // Called for store types; the object is not yet in its data set.
    limitController.checkAlertThreshold((Data)st);
  }

  @Override
  public void onPostInsert(DBData data, PostInsertEvent pe, boolean temporary) {
    // Called after a DB insert, so the new row is already counted.
    limitController.checkAlertThreshold((Data) data);
  }

}
