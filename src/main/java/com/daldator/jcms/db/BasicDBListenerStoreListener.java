package com.daldator.jcms.db;

import com.daldator.jstore.Storable;
import com.daldator.jstore.StoreListener;

import java.util.Map;

/**
 * This wrapper allows to use new DB API & BasicDBListener in a Store environment.
 * We only focus inside Store transactional plugins.
 */
public class BasicDBListenerStoreListener extends BasicDBListener implements StoreListener, DBConstants {

  /**
   * All Store handlers are empty. Subclasses override the ones they need and keep the DB hooks and
   * state helpers of BasicDBListener.
   */
  public static final String REVISION = "$Revision: 24480 $";

  /**
   * {@inheritDoc}
   */
	@Override
  public void handleCreate(Storable data, boolean loading) {
  }
  
	/**
   * {@inheritDoc}
   */
	@Override
  public void handlePrepareUpdate(Storable data, Map changes, boolean loading) {
	}
	
	/**
   * {@inheritDoc}
   */
	@Override
  public void handleCommitUpdate(Storable newData, Storable oldData, boolean loading) {
  }

	/**
   * {@inheritDoc}
   */
	@Override
  public void handleDelete(Storable data, boolean loading) {
  }
}
