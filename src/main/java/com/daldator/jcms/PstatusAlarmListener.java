/*
 * Alarm callback that moves one publication to a target pstatus when its alarm fires, run through
 * the transactional listener base class. It keeps only the publication id and fetches the
 * publication again when the alarm fires. Nodes that are not the main leader do nothing. Otherwise
 * it tests the current pstatus against the source value with the chosen comparison operator. On
 * success it updates the pstatus as the default admin and removes the alarm entry stored for that
 * target; on failure it only logs.
 */
package com.daldator.jcms;

import com.daldator.jcms.db.TransactionalAlarmListener;
import com.daldator.jdring.AlarmEntry;

import org.apache.log4j.Logger;

/**
 * This class is in charge of updating the pstatus of a publication when an
 * alarm has been triggered.
 * 
 */
public class PstatusAlarmListener extends TransactionalAlarmListener {

  public static final String REVISION = "$Revision: 132126 $";

  private static final Logger logger = Logger.getLogger(PstatusAlarmListener.class);

  /**
   * Special pstatus value to express that a pstatus alarm can be triggered no matter what the current
   * pstatus is.
   */
  public static final int ANY_PSTATUS = Integer.MAX_VALUE;

  // Comparison operator possible values :

  public static final int LOWER = -2;

  public static final int LOWER_EQUAL = -1;

  public static final int EQUALS = 0;

  public static final int GREATER_EQUAL = 1;

  public static final int GREATER = 2;

  Channel channel = Channel.getChannel();

  public String pubId;
  
  /** Pstatus source of transition. Can be ANY_PSTATUS. */
  public int srcPstatus;

  /** One of the comparison operators. */
  public int comparisonOperator;

  /** Pstatus target of transition. */
  public int tgtPstatus;

  /**
   * Only the id is stored, so pub must be non-null here; the publication is fetched again through
   * the channel when the alarm fires.
   */
  public PstatusAlarmListener(Publication pub, int comparisonOperator, int srcPstatus, int tgtPstatus) {
    this.pubId = pub.getId();

    this.comparisonOperator = comparisonOperator;
    this.srcPstatus = srcPstatus;
    this.tgtPstatus = tgtPstatus;
  }

  @Override
  public void handleTransactionalAlarm(AlarmEntry entry) {
    Publication pub = channel.getPublication(this.pubId);
    
    // If the id no longer resolves to a publication, the alarm ends here without logging.
    if (pub == null) {
      return;
    }

    // Nodes other than the main leader return here, so only the main leader applies the change.
    if (!channel.isMainLeader()) {
      if (logger.isDebugEnabled()) {
        logger.debug("Since I'm not the main leader, skip alarm '" + entry + "'");
      }
      return;
    }

    WorkflowManager wfm = WorkflowManager.getInstance();

    // Integer.MAX_VALUE is ANY_PSTATUS and skips canChange. Example: with GREATER_EQUAL and source
    // 0, a publication at pstatus 10 moves, but one at -10 is ignored and logged.
    if (srcPstatus == Integer.MAX_VALUE || canChange(pub)) {
      if (logger.isInfoEnabled()) {
        logger.info("Change status of " + JcmsUtil.dataToString(pub) + " from " + pub.getPstatus() + " (" + wfm.getWFStateStateLabel(pub, pub.getPstatus(), "en") + ") to " + tgtPstatus + " (" + wfm.getWFStateStateLabel(pub, tgtPstatus, "en") + ")");
      }

      pub.updatePstatus(channel.getDefaultAdmin(), tgtPstatus, JcmsUtil.glpd("msg.wf.alarm-wfnote-comment"));

      // Once the change is applied, the entry registered under the target pstatus is dropped from
      // the publication.
      pub.removePstatusAlarmEntry(tgtPstatus);
    } else {
      if (logger.isInfoEnabled()) {
        logger.info("Alarm triggered but IGNORED for " + JcmsUtil.dataToString(pub) +
            ".pstatus is " + pub.getPstatus() + " (" + wfm.getWFStateStateLabel(pub, pub.getPstatus(), "en") +
            "), it should have been " + getComparisonOperatorAsString() + " to " + srcPstatus + " (" + wfm.getWFStateStateLabel(pub, srcPstatus, "en") + "). Target pstatus was " + tgtPstatus + 
            " (" + wfm.getWFStateStateLabel(pub, tgtPstatus, "en") + ").");
      }
    }
  }

  /**
   * Return true if the currentPstatus is accepted for a switch to the expected pstatus,
   * depending on the comparison operator.
   */
  private boolean canChange(Publication pub) {
    // The current pstatus is the left operand and srcPstatus the right; any operator value other
    // than the four listed falls to the default and is treated as EQUALS.
    switch (comparisonOperator) {
      case PstatusAlarmListener.LOWER:
        return pub.getPstatus() < this.srcPstatus;
      case PstatusAlarmListener.LOWER_EQUAL:
        return pub.getPstatus() <= this.srcPstatus;
      case PstatusAlarmListener.GREATER:
        return pub.getPstatus() > this.srcPstatus;
      case PstatusAlarmListener.GREATER_EQUAL:
        return pub.getPstatus() >= this.srcPstatus;
      case PstatusAlarmListener.EQUALS:
      default:
        return pub.getPstatus() == this.srcPstatus;
    }
  }

  /**
   * Uses the same case layout as canChange, so an unknown operator also prints as EQUALS, matching
   * how it was evaluated.
   */
  private String getComparisonOperatorAsString() {
    switch (comparisonOperator) {
      case PstatusAlarmListener.LOWER:
        return "LOWER";
      case PstatusAlarmListener.LOWER_EQUAL:
        return "LOWER_EQUAL";
      case PstatusAlarmListener.GREATER:
        return "GREATER";
      case PstatusAlarmListener.GREATER_EQUAL:
        return "GREATER_EQUAL";
      case PstatusAlarmListener.EQUALS:
      default:
        return "EQUALS";
    }
  }

  @Override
  public String toString() {
    return "[pub: " + this.pubId + "] [src: " + this.srcPstatus + "] [comparisonOperator: " + getComparisonOperatorAsString() + "] [tgt: " + this.tgtPstatus + "]";
  }

}
