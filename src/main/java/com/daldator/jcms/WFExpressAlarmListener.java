/*
 * Alarm callback that moves a publication to a target pstatus when it fires. Only the publication
 * id is kept, so the publication is fetched again when the alarm fires, and nothing happens if it
 * no longer exists. The change is applied only while the publication still has the expected source
 * pstatus, unless the source is ANY_PSTATUS, and it is made as the channel's default admin with a
 * localized note.
 */
package com.daldator.jcms;

import com.daldator.jcms.db.TransactionalAlarmListener;
import com.daldator.jdring.AlarmEntry;

import org.apache.log4j.Logger;

public class WFExpressAlarmListener extends TransactionalAlarmListener {

  public static final String REVISION = "$Revision: 136011 $";

  private static final Logger logger = Logger.getLogger(WFExpressAlarmListener.class);

  /**
   * Used as the source status, this sentinel disables the current-status check.
   */
  public static final int ANY_PSTATUS = Integer.MAX_VALUE;
  
  protected Channel channel = Channel.getChannel();
  
  protected String pubId;
  protected int sourcePstatus;
  protected int targetPstatus;
  
  public WFExpressAlarmListener(Publication pub,  
          int sourcePstatus,
          int targetPstatus) {
    // Only the id is stored, so the alarm never acts on an outdated copy of the publication.
    this.pubId = pub.getId();
    this.sourcePstatus = sourcePstatus;
    this.targetPstatus = targetPstatus;
  }
  
  @Override
  public String toString() {
    return "[pub: "+pubId+"] [src: "+sourcePstatus+"] [tgt: "+targetPstatus+"]"; 
  }

  @Override
  public void handleTransactionalAlarm(AlarmEntry entry) {
    // Fetch the publication
    Publication pub = channel.getPublication(pubId);
    if (pub == null) {
      return;
    }
    
    WorkflowManager wfMgr = WorkflowManager.getInstance();
    
    // Check if the publication has the expected status
    if (sourcePstatus != ANY_PSTATUS && pub.getPstatus() != sourcePstatus) {
      if (logger.isDebugEnabled()) {
        logger.debug("Alarm triggered but IGNORED for " + pub.getId() + " (\"" + pub + "\"). "+
        "pstatus is " + pub.getPstatus() + " ("+wfMgr.getWFStateStateLabel(pub, pub.getPstatus(), "en")+"), "+
        "it should have been " + sourcePstatus + " ("+wfMgr.getWFStateStateLabel(pub, sourcePstatus, "en")+"). "+
        "Target pstatus was " + targetPstatus + " ("+wfMgr.getWFStateStateLabel(pub, targetPstatus, "en")+").");
      }
      return;
    }
      
    if (logger.isDebugEnabled()) {
      logger.debug("Change status of " + pub.getId() 
           + " (\"" + pub + "\") from " + pub.getPstatus() + " "
           +"("+wfMgr.getWFStateStateLabel(pub, pub.getPstatus(), "en")+")"
           + " to " + targetPstatus + " "
           +"("+wfMgr.getWFStateStateLabel(pub, targetPstatus, "en")+")");
    }

    // The new status is written under the default admin account, with a localized workflow note as
    // the comment.
    pub.updatePstatus(channel.getDefaultAdmin(), targetPstatus, JcmsUtil.glpd("msg.wf.wfexpress-wfnote-comment"));
  } 

}
