/*
 * A Callable that deploys one application into a named tab for one member. It holds only ids and
 * reloads the member and shortcut from the channel inside call, within its own Hibernate
 * transaction and session.
 */
package com.daldator.jcms.application;

import com.daldator.jcms.Channel;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Member;
import com.daldator.jcms.db.HibernateUtil;

import generated.Shortcut;

import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class ApplicationDeployTask implements Callable<Boolean> {

  private static final Logger LOGGER = Logger.getLogger(ApplicationDeployTask.class);

  private String mbrId;
  private String tabName;
  private String applicationId;

  public ApplicationDeployTask(final String mbrId,
      final String tabName,
      final String applicationId) {
    this.mbrId = mbrId;
    this.tabName = tabName;
    this.applicationId = applicationId;
  }
  
  @Override
  public Boolean call() throws Exception {
    try {
    // The task opens its own transaction because all loading and changes happen inside call.
    HibernateUtil.beginTransaction();
    Channel channel = Channel.getChannel();
    Member member = channel.getMember(mbrId);
    Shortcut data = channel.getData(Shortcut.class, applicationId);
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Deploying application for member" + member.getFullName() + "in tab " + tabName);
    }
    ControllerStatus status = ApplicationManager.getInstance().addApplication(member, this.tabName, data, true, true);
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Application has been deployed for member" + member.getFullName() + "in tab " + tabName + " - " + status);
    }
    HibernateUtil.commitTransaction();
    } catch (Exception e) {
      // The work is rolled back and the exception rethrown, so whoever runs the task sees the
      // failure.
      HibernateUtil.rollbackTransaction();
      throw e;
    } finally {
    // The session is closed on both the success and the failure path.
    HibernateUtil.closeSession();
    }
    // Returns true whenever no exception escaped, whatever status addApplication reported.
    return true;
  }
}
