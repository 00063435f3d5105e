package com.daldator.jcms;

import com.daldator.jcms.db.DBConstants;
import com.daldator.jcms.db.HibernateUtil;

import org.apache.log4j.Logger;

/**
 * Thread for delete the {@link Data} of a {@link Member}
 */
public class DeleteMemberUGCThread implements Runnable, DBConstants {

  final Thread thread;
  private String mbrId;

  /**
   * Constructor
   *
   * @param memberId
   *          the {@link Member} id
   */
  DeleteMemberUGCThread(String memberId) {
    mbrId = memberId;

    // The thread name keeps the id given here. setMbrId later changes which member is processed,
    // but not this name.
    thread = new Thread(this, "DeleteMemberUGCThread '" + memberId + "'");
    // A daemon thread never keeps the JVM alive, so a deletion still running can be cut off at
    // shutdown.
    thread.setDaemon(true);
  }

  /**
   * Set the {@link Member} id to delete.
   *
   * @param mbrId
   *          the {@link Member} id
   */
  public void setMbrId(String mbrId) {
    this.mbrId = mbrId;
  }

  public void start() {
    thread.start();
  }

  @Override
  public void run() {
    HibernateUtil.beginTransaction();
    try {
      // ---------------------------------------------------------
      // Delete data related to this member
      // ---------------------------------------------------------
      deleteMemberUserContent(mbrId);

      HibernateUtil.commitTransaction();
    } catch (Throwable e) {
      Logger.getLogger(DeleteMemberUGCThread.class).warn(e);
      HibernateUtil.rollbackTransaction();
    } finally {
      HibernateUtil.closeSession();
    }

  }

  /**
   * Deletes in its own session and transaction, then opens a new transaction so that run() still
   * has one to commit or roll back.
   */
  protected void deleteMemberUserContent(String mbrId) {
    HibernateUtil.closeSession();
    HibernateUtil.beginTransaction();
    Member.deleteMemberUserContent(mbrId);
    HibernateUtil.commitTransaction();
    HibernateUtil.closeSession();
    HibernateUtil.beginTransaction();
  }

}
