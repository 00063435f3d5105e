/*
 * Removes a member's saved launcher layout in a transaction and session of its own; as a Callable,
 * it can be submitted to an executor. Any error is logged and rolled back, the session is always
 * closed, and the call returns true either way.
 */
package com.daldator.jcms.application;

import com.daldator.jcms.Member;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.memberpreference.MemberPreferenceManager;

import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class ApplicationResetTask implements Callable<Boolean> {

  private Member mbr;

  private static final Logger LOGGER = Logger.getLogger(ApplicationResetTask.class);

  public ApplicationResetTask(Member mbr) {
    this.mbr = mbr;
  }

  @Override
  public Boolean call() throws Exception {
    HibernateUtil.beginTransaction();
    try {
      MemberPreferenceManager.getInstance().removePreference(mbr, "core.application.launcher");
      HibernateUtil.commitTransaction();
    } catch (Throwable t) {
      LOGGER.warn("An exception occured while removing launcher member preference", t);
      HibernateUtil.rollbackTransaction();
    } finally {
      HibernateUtil.closeSession();
    }

    return true;
  }
  
}
