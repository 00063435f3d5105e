package com.daldator.jcms;

import com.daldator.jcms.db.TransactionalAlarmListener;
import com.daldator.jdring.AlarmEntry;

import org.apache.log4j.Logger;

/**
 * This class is used to wake up a publication that is in a state but has not
 * traversed the transition within the expected time.
 */
public class WFReminderAlarmListener extends TransactionalAlarmListener implements JcmsConstants {

  public static final String REVISION = "$Revision: 72309 $";

  private static final Logger logger = Logger.getLogger(WFReminderAlarmListener.class);

  /** The value to ignore the publication's pstatus */
  public static final int    ANY_PSTATUS = Integer.MAX_VALUE;

  /**
   * The channel is captured once, when the listener is built, and is reused each time the alarm
   * fires.
   */
  protected Channel          channel     = Channel.getChannel();
  protected String           pubId;
  protected WFState          state;

  public WFReminderAlarmListener(Publication pub, WFState state) {
    // Only the id is kept, so the publication is fetched fresh when the alarm fires and always
    // reflects its latest state.
    pubId = pub.getId();
    this.state = state;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("[pub: ").append(pubId).append("]");
    sb.append(" [state: ").append(state).append("]");
    return sb.toString();
  }

  @Override
  public void handleTransactionalAlarm(AlarmEntry alarm) {

    // The publication may have been deleted
    Publication pub = channel.getPublication(pubId);
    if (pub == null) {
      return;
    }

    // The publication has changed
    if (pub.getPstatus() != state.getPstatus()) {
      // The state labels are computed only when debug logging is on, since this message is the
      // only place they are used.
      if (logger.isDebugEnabled()) {
        StringBuilder sb = new StringBuilder();
        sb.append("Alarm triggered but IGNORED for ").append(pub.getId());
        sb.append(" (\"").append(pub).append("\"). ");
        sb.append("pstatus is ").append(pub.getPstatus());
        sb.append(" (").append(WorkflowManager.getInstance().getWFStateStateLabel(pub, pub.getPstatus(), "en")).append(")");
        sb.append(" instead of ").append(state.getPstatus());
        sb.append(" (").append(WorkflowManager.getInstance().getWFStateStateLabel(pub, state.getPstatus(), "en")).append(")");
        sb.append(". ");

        logger.debug(sb.toString());
      }
      // The publication left the watched pstatus, so this reminder no longer applies. The alarm is
      // removed from the manager and no action runs.
      channel.getAlarmManager("JCMS AlarmManager WFReminder").removeAlarm(alarm);
      return;
    }

    // Performs the reminder action
    state.performActionIn(pub, true);
  }
}
