package com.daldator.jcms;

import com.daldator.jcms.db.HibernateUtil;

import org.apache.log4j.Logger;

/** Utility class to launch a background thread to update the DB publication indexes of a Category */
public class DBPublicationCategoryUpdateThread implements Runnable {

    final Thread          thread;
    private Category      category;

    DBPublicationCategoryUpdateThread(Category c) {
        category = c;
        // The thread name keeps the category given here, even if setCategory later changes it. As
        // a daemon it does not keep the JVM alive.
        thread = new Thread(this, "DBPublicationCategoryUpdateThread '" + category + "'");
        thread.setDaemon(true);
    }

    /**
     * Changes the category to update.
     * @param category
     */
    public void setCategory(Category category) {
      // Only effective before start(); run() reads the category once.
      this.category = category;
  }

  public void start() {
        thread.start();
    }

    @Override
    public void run() {
      // recomputeAllCatIdSet commits its work in its own transaction. The commit or rollback here
      // only covers the empty transaction it leaves open, so a rollback cannot undo an update.
      HibernateUtil.beginTransaction();
        try {
          recomputeAllCatIdSet(category);
          HibernateUtil.commitTransaction();
      } catch (Throwable t) {
          Logger.getLogger(DBPublicationCategoryUpdateThread.class).warn(t);
          HibernateUtil.rollbackTransaction();
      } finally {
          // Leave transaction and close session
          HibernateUtil.closeSession();
      }
  }
    
  /**
   * Updates the DB publication indexes of the given category in its own transaction.
   */
  protected void recomputeAllCatIdSet(Category root) {
      // Closing the session first discards whatever the caller's transaction held before the
      // update runs.
      HibernateUtil.closeSession();
      HibernateUtil.beginTransaction();
      root.updateDBPublicationIndexes();
      HibernateUtil.commitTransaction();
      HibernateUtil.closeSession();
      // Leaves a fresh transaction open because the caller commits or rolls back after this
      // returns.
      HibernateUtil.beginTransaction();
}
    
}
