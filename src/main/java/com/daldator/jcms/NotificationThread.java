/*
 * Runs one notification pass for a period on its own daemon thread. The pass collects the members
 * to notify, builds a NotificationQuery to find each member's matching publications, then mails
 * each member a summary grouped by workspace. All work happens inside one Hibernate transaction,
 * which is committed only when data writes are enabled and rolled back otherwise or on any
 * Throwable; the session is closed in every case once the transaction is open. memberSet is filled
 * first and mbrPubSetMap from it, and sendMessages reads the map, so the steps must run in that
 * order.
 */
package com.daldator.jcms;

import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.mail.MailMessage;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.MailUtil;
import com.daldator.util.ReverseComparator;
import com.daldator.util.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

public class NotificationThread implements Runnable {
  
  public static final String REVISION = "$Revision: 107939 $";
  private static final Logger logger  = Logger.getLogger(NotificationThread.class);
  private static final Channel channel = Channel.getChannel();
  
  /**
   * Passed on unchanged to the member and group selectors and to NotificationQuery.
   */
  final int          period;
  final Thread       thread;
  
  Set<Member>        memberSet;
  Map<Member, Set<? extends Publication>> mbrPubSetMap;

  public NotificationThread(int period) {
    this.period = period;
    String glpdPeriod = JcmsUtil.glpd(NotificationManager.getPeriodLabel(period));
    this.thread = new Thread(this, "NotificationThread '" + glpdPeriod +"'");
    // A daemon thread does not keep the JVM running when only daemon threads remain.
    this.thread.setDaemon(true);
  }
  
  /**
   * Runs run() on the dedicated thread. A Thread can be started only once, so a second call throws
   * IllegalThreadStateException.
   */
  public void start() {
    this.thread.start();
  }
  
  public void run() {

    // Returns before the transaction is opened, so there is nothing to roll back or close.
    if (! channel.isAvailable() || channel.isFailSafeMode()) {
      logger.debug("Site not started properly, skip notification thread...");
      return;
    }

    HibernateUtil.beginTransaction();
    try {

      NDC.push("[" + Integer.toHexString(hashCode()) + "]");

      if (logger.isDebugEnabled()) {
        logger.debug("=============================================");
        logger.debug("Starting " + this.thread.getName() + "...");
      }

      logger.debug("Step 1 : Building Set of Member to be notified");
      buildToBeNotifiedMemberSet();
      
      // The NotificationQuery, which scans all publications, is built only when at least one
      // member is to be notified.
      if (Util.notEmpty(this.memberSet)) {
        
        logger.debug("Step 2 : Retrieve modified publication set for period");
        NotificationQuery notifQuery = new NotificationQuery(this.period);
        
        logger.debug("Step 3 : Retrieve matching Publications for each member");
        this.mbrPubSetMap = notifQuery.getMemberToPublicationSetMap(this.memberSet);
        
        logger.debug("Step 4 : Sending messages (if any)");
        sendMessages();
        
      }

      if (logger.isDebugEnabled()) {
        logger.debug(this.thread.getName() + " done.");
        logger.debug("=============================================");
      }

      // Fetches the channel again locally, shadowing the static field, and is null-checked before
      // the write-enabled test.
      Channel channel = Channel.getChannel();
      if (channel != null && channel.isDataWriteEnabled()) {
        HibernateUtil.commitTransaction();
      } else {
        logger.debug("Data writes are disabled. Rollback Hibernate transaction.");
        HibernateUtil.rollbackTransaction();
      }

    } catch (Throwable err) {
      logger.warn("An exception occured while running notification thread", err);
      HibernateUtil.rollbackTransaction();
    } finally {
      HibernateUtil.closeSession();
      NDC.pop();
    }
  }
  
  /**
   * Starts from members whose own notification matches the period. It then adds members of groups
   * whose notification matches, but only valid accounts with no Notification or with mode 0 or 2,
   * since only those modes use group criteria. Finally, it drops invalid accounts from the set.
   * The Set makes a member reached both directly and through a group appear once.
   */
  private void buildToBeNotifiedMemberSet() {
    // Add members having notification settings
    this.memberSet = channel.select(channel.getDataSet(Member.class), new Member.NotificationPeriodSelector(this.period), null);
    
    // Add members having notification settings following groups if any
    for(Group group : channel.select(channel.getDataSet(Group.class), new Group.NotificationPeriodSelector(this.period), null)) {
      for(Member member : group.getMemberSet()) {
        if(! member.isValidAccount()) {
          continue;
        }
        // Only modes 0 and 2 use the group's criteria
        if (member.getNotification() != null 
            && member.getNotification().getSelectionCriteriaMode() != 0
            && member.getNotification().getSelectionCriteriaMode() != 2) {
          continue;
        }
        memberSet.add(member);
      }
    }
    
    // Remove invalid accounts
    for (Iterator<Member> iter = this.memberSet.iterator(); iter.hasNext();) {
      Member member = iter.next();
      if (! member.isValidAccount()) {
        iter.remove();
      }
    }
    
    if (logger.isDebugEnabled()) {
      logger.debug(" " + this.memberSet.size() + " members to be notified");
      if (logger.isTraceEnabled()) {
        for (Member member : this.memberSet) {
          logger.trace("  * '" + member.getDataName("en") + "' (" + member.getId() + ")");
        }
      }
    }
  }
  
  /**
   * Does nothing without a map or without a sender address. For each member, publications are
   * grouped by workspace, with workspaces sorted by name in the member's language and each group
   * ordered newest modification first. Publications with no workspace are left out of CHANGES but
   * still counted in PUBCOUNT, which is the size of the full set. A failure for one member is
   * logged and the loop moves on to the next.
   */
  private void sendMessages() {
    if (Util.isEmpty(this.mbrPubSetMap)) {
      return;
    }
    String senderFullEmail = channel.getSenderFullEmail();
    if (Util.isEmpty(senderFullEmail)) {
      logger.error("Missing sender email. Cannot send the notification. Check property 'channel.default-email' or default admin email.");
      return;
    }

    if (logger.isDebugEnabled()) {
      logger.debug(" Mail sender : " + senderFullEmail);
    }

    int mbrCurrentIdx  = 1;
    int mbrTotalCount = mbrPubSetMap.size();
    for (Map.Entry<Member, Set<? extends Publication>> entry : mbrPubSetMap.entrySet()) {
      try {
        Member mbr      = entry.getKey();
        Set<? extends Publication> pubSet = entry.getValue();
        if (Util.isEmpty(pubSet)) {
          continue;
        }

        int pubCount = Util.getSize(pubSet);

        Map<Workspace, Set<Publication>> changeMap = new TreeMap<Workspace, Set<Publication>>(Workspace.getNameComparator(mbr.getLanguage()));
        
        for (Publication pub : pubSet) {
          Workspace ws = pub.getWorkspace();
          if (ws == null) {
            continue;
          }

          // Reuses an existing workspace group; the put stores the same set object again.
          if (changeMap.get(ws) != null) {
            Set<Publication> changeSet = changeMap.get(ws);
            changeSet.add(pub);
            changeMap.put(ws, changeSet);
          } else {
            Set<Publication> changeSet = new TreeSet<Publication>(new ReverseComparator<Publication>(Publication.getMdateComparator()));
            changeSet.add(pub);
            changeMap.put(ws, changeSet);
          }
        }

        HashMap<Object, Object> model = new HashMap<Object, Object>();
        model.put("CHANGES", changeMap);
        model.put("PUBCOUNT", pubCount);
        if (logger.isDebugEnabled()) {
          logger.debug(" " + mbrCurrentIdx + "/" + mbrTotalCount + ". Notifying " + mbr + " with " + pubSet.size() + " publications");
        }

        // Only send to a valid email address
        if (MailUtil.checkEmail(mbr.getEmail())) {
          MailMessage message = new MailMessage("notification");
          message.setFrom(senderFullEmail);
          message.setTo(mbr);
          message.setSubject(NotificationManager.getNotificationMailSubject(mbr));
          message.setContentHtmlFromJsp(ResourceHelper.getNotificationEmailHtml(), mbr, mbr.getLanguage(), null, model);

          // Nothing is sent when the rendered template yields neither text nor HTML.
          if (Util.isEmpty(message.getContentText()) && Util.isEmpty(message.getContentHtml())) {
            // No text content -> Do not send email
            continue;
          } else {
            message.send();
          }
        }

      } catch (Exception e) {
        logger.warn("An exception occured while sending message for notification", e);
      }
      // Feeds only the debug progress line. A continue inside the try skips this increment.
      ++mbrCurrentIdx;
    }
  }

}
