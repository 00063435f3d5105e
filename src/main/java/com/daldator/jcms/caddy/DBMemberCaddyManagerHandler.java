/*
 * Runs batch operations on a caddy of database members: LDAP synchronisation, detaching from LDAP,
 * disabling, updating attributes, deleting and clearing, plus further operations tried before the
 * superclass is reached. processAction rejects anonymous users, loads the caddy's member ids into
 * workingMemberIdList, then runs the first operation whose request parameter is set, in a fixed
 * order, and otherwise delegates to the superclass. Most batch operations load members from the
 * database in row-id batches, work on each member's update instance, and commit then begin a new
 * transaction after every batch. A member whose check fails has its update instance evicted and
 * raises a flag that appends a localized warning to the session message.
 */
package com.daldator.jcms.caddy;

import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.jcms.ldap.SyncLdapHandler;
import com.daldator.jcms.member.MemberDeleteManager;
import com.daldator.util.Util;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Caddy manager handler for {@link com.daldator.jcms.dbmember.DBMember}
 * <p>
 * This allow to:
 * <ul>
 * <li>view the caddy's data</li>
 * <li>remove member independently from each other using the corresponding checkbox</li>
 * <li>clear the whole caddy at once using buttons</li>
 * <li>delete member in batch</li>
 * </ul>
 */
public class DBMemberCaddyManagerHandler extends AbstractMemberCaddyManagerHandler {

  public static final String REVISION = "$Revision: 135708 $";

  private static final Logger logger = Logger.getLogger(DBMemberCaddyManagerHandler.class);

  //
  // TAB INDEXES
  //

  public static final int ADVANCED_TAB = 0;
  public static final int GROUPS_TAB = 1;
  public static final int ACTIVATION_MAIL_TAB = 2;
  public static final int SENDMAIL_TAB = 3;

  /**
   * Null until computeWorkingMemberSet runs at the start of processAction; every batch operation
   * and getIterable read it, so they must only run after that call.
   */
  List<String> workingMemberIdList = null;

  /**
   * Add the caddy content to the current instance. This will also check the
   * state of the caddy so that if it is empty, an appropriate message will be
   * set in this handler.
   * <p>
   * Subclass can overwrite this method. Subclass could use super to compute the workingMemberIdList property.
   */
  protected void computeWorkingMemberSet() {
    workingMemberIdList = getCaddy().getDBMemberList();

    setDefaultCaddyMessage(workingMemberIdList);
  }

  {
    // Instance initializer that fills, for each channel language, the activation mail subject and
    // content templates, passing the placeholders "{0}" to "{5}" as the message arguments.
    for (String lang : this.channel.getLanguageList()) {
      activationMailSubjectML.put(lang, JcmsUtil.glp(lang, "ui.work.mbr-caddy.txt.activation-mail.subject",
          "{0}", "{1}", "{2}", "{3}", "{4}", "{5}"));
      activationMailContentML.put(lang, JcmsUtil.glp(lang, "ui.work.mbr-caddy.txt.activation-mail.content",
          "{0}", "{1}", "{2}", "{3}", "{4}", "{5}"));
    }
  }

  public boolean processAction() throws IOException {
    if (!isLogged) {
      sendForbidden();
      return true;
    }
    // Must precede every validate/perform pair below, since each perform method iterates the list
    // computed here.
    computeWorkingMemberSet();

    // Only one operation runs per request: if several operation parameters are set, the earliest
    // check in this chain wins, e.g. sync LDAP is chosen over disable.
    if (validateSyncLDAP()) {
      return performSyncLDAP();
    }
    if (validateDetachFromLDAP()) {
      return performDetachFromLDAP();
    }
    if (validateDisable()) {
      return performDisable();
    }
    if (validateActivate()) {
      return performActivate();
    }
    if (validateSendMail()) {
      return performSendMail();
    }

    return super.processAction();
  }

  // /////////////////////////////////////////
  //
  // OPERATION IMPLEMENTATION
  //
  // /////////////////////////////////////////

  boolean performRedirectOnSuccess() throws IOException {
    return performRedirectOnSuccess("work/caddy/dbmemberCaddyManager.jsp");
  }

  // /////////////////////////////////////////
  // SYNC LDAP
  // /////////////////////////////////////////

  boolean validateSyncLDAP() {
    if (Util.isEmpty(opSyncLDAP)) {
      return false;
    }
    return true;
  }

  boolean performSyncLDAP() throws IOException {
    // Ids are turned into batches of row ids; each batch is loaded as DBMember instances and
    // handed to the LDAP synchronizer as an ordered member set.
    Iterable<Set<Long>> rowIdSet = HibernateUtil.getRowIdBatchSet(workingMemberIdList, -1);
    
    for (Set<Long> rows : rowIdSet) {
      List<DBMember> memberList = HibernateUtil.getDBDataList(DBMember.class, rows);
      SyncLdapHandler.synchronizeMembers(new LinkedHashSet<Member>(memberList), this);
      // Committing and beginning a new transaction per batch persists each batch's changes before
      // the next batch is loaded.
      HibernateUtil.commitTransaction();
      HibernateUtil.beginTransaction();
    }
    return performRedirectOnSuccess();
  }

  // /////////////////////////////////////////
  // DETACH FROM LDAP
  // /////////////////////////////////////////

  boolean validateDetachFromLDAP() {
    if (Util.isEmpty(opDetachFromLDAP)) {
      return false;
    }
    return true;
  }

  boolean performDetachFromLDAP() throws IOException {
    Iterable<Set<Long>> rowIdSet = HibernateUtil.getRowIdBatchSet(workingMemberIdList, -1);
    boolean failure = false;
    for (Set<Long> rows : rowIdSet) {
      List<DBMember> memberList = HibernateUtil.getDBDataList(DBMember.class, rows);
      for (DBMember currentMember : memberList) {
        // Changes go to the update instance, which is written only if checkUpdate accepts it.
        Member member = (Member) currentMember.getUpdateInstance();
        HashMap<String, Object> ctx = getControllerContext();
        member.setLastLdapSynchro(null);
        member.setLdapSync(false);
        if (processMultipleStatus(member, member.checkUpdate(loggedMember, ctx))) {
          member.performUpdate(loggedMember);
        } else {
          // Evicting the rejected update instance keeps the following commit from persisting its
          // modified fields.
          HibernateUtil.evict(member);
          failure = true;
        }
      }
      HibernateUtil.commitTransaction();
      HibernateUtil.beginTransaction();
    }

    if (failure) {
      String warnMsg = JcmsContext.getWarningMsgSession(request);
      this.setWarningMsgSession(glp("msg.work.mbr-caddy.pb-update") + "<br>" + warnMsg);
    }

    return performRedirectOnSuccess();
  }

  // /////////////////////////////////////////
  // DISABLE
  // /////////////////////////////////////////
  boolean validateDisable() {
    if (Util.isEmpty(opDisable)) {
      return false;
    }
    return true;
  }

  boolean performDisable() throws IOException {
    Iterable<Set<Long>> rowIdSet = HibernateUtil.getRowIdBatchSet(workingMemberIdList, -1);
    boolean hasFailure = false;
    for (Set<Long> rows : rowIdSet) {
      List<DBMember> memberList = HibernateUtil.getDBDataList(DBMember.class, rows);
      for (DBMember currentMember : memberList) {
        Member member = (Member) currentMember.getUpdateInstance();
        HashMap<String, Object> ctx = getControllerContext();

        // Not able to disable himself
        if (JcmsUtil.isSameId(loggedMember, currentMember)) {
          // Inform the user the attempt to disable him has been blocked but not for others
          if (loggedMember.isAdmin()) {
            // Only admins see this warning; it is placed before any existing session warning,
            // separated by a line break only when that warning is not empty.
            String warnMsg = Util.getString(JcmsContext.getWarningMsgSession(request), "");
            this.setWarningMsgSession(glp("msg.work.mbr-caddy.pb-disable-self")
                + (Util.notEmpty(warnMsg) ? "<br />" + warnMsg : ""));
          }
          // The logged member is skipped whatever their role, so a caddy holding only the logged
          // member disables nobody.
          continue;
        }

        // When manually disabling an LDAP member, reset the last synchronisation and ldap sync flag
        if (member.isLdapAccount()) {
          // The LDAP reset is applied to the update instance before disable and before
          // checkUpdate, so all three changes are validated and saved together.
          member.setLastLdapSynchro(null);
          member.setLdapSync(false);
        }
        member.disable();

        if (processMultipleStatus(member, member.checkUpdate(loggedMember, ctx))) {
          member.performUpdate(loggedMember);
        } else {
          HibernateUtil.evict(member);
          hasFailure = true;
        }
      }
      HibernateUtil.commitTransaction();
      HibernateUtil.beginTransaction();
    }

    if (hasFailure) {
      // Util.getString turns a missing session warning into an empty string, so no stray line
      // break is added in that case.
      String warnMsg = Util.getString(JcmsContext.getWarningMsgSession(request), "");
      this.setWarningMsgSession(glp("msg.work.mbr-caddy.pb-update") + (Util.notEmpty(warnMsg) ? "<br />" + warnMsg : ""));
    }

    return performRedirectOnSuccess();
  }

  @Override
  public Class<? extends Data> getDataClass() {
    return DBMember.class;
  }

  @Override
  public Logger getLogger() {
    return logger;
  }

  @Override
  public Iterable<Member> getIterable() {
    // The id iterator is created once per call to getIterable and shared by every iterator() call
    // on the returned object, so a second pass over the same Iterable yields no members.
    return new Iterable<Member>() {

      Iterator<String> mbrIdIterator = workingMemberIdList.iterator();

      @Override
      public Iterator<Member> iterator() {
        return new Iterator<Member>() {
          @Override
          public boolean hasNext() {
            return mbrIdIterator.hasNext();
          }

          @Override
          public Member next() {
            String memberId = mbrIdIterator.next();
            // Members are resolved from the channel lazily, one per call to next.
            return channel.getMember(memberId);
          }
        };
      }
    };
  }

  @Override
  public int getActivationMailTabIndex() {
    // Tab index constants: advanced is 0, groups 1, activation mail 2, send mail 3.
    return ACTIVATION_MAIL_TAB;
  }

  @Override
  public int getSendMailTabIndex() {
    return SENDMAIL_TAB;
  }

  // //////////////////////////////////
  // DATA UPDATE
  // //////////////////////////////////
  @Override
  boolean validateUpdate() {
    if (Util.isEmpty(opUpdate)) {
      return false;
    }

    if (!validateSearchAndReplace()) {
      return false;
    }

    return true;
  }

  @Override
  boolean performUpdate() throws IOException {
    // if no attribute is selected, just redirect
    if (!this.usageProvided && this.authType == null && !this.isEmailVisibleProvided && this.language == null
        && !this.noPhoto && !this.groupProvided && !this.isLdapSyncProvided) {
      // Nothing is loaded when no attribute was submitted; a single flag such as noPhoto being
      // true is enough to go on with the batch.
      return performRedirectOnSuccess();
    }
    boolean hasFailure = false;
    Iterable<Set<Long>> rowIdSet = HibernateUtil.getRowIdBatchSet(workingMemberIdList, -1);
    for (Set<Long> rows : rowIdSet) {
      List<DBMember> memberList = HibernateUtil.getDBDataList(DBMember.class, rows);
      for (DBMember currentMember : memberList) {
        Member member = (Member) currentMember.getUpdateInstance();
        HashMap<String, Object> ctx = getControllerContext();
        // Read from the stored member before the usage is changed, so an existing account switched
        // to contact usage gets its password set to "*".
        boolean isAccount = currentMember.isAccount();
        if (this.usageProvided) {
          member.setUsage(this.usage);
          if (isAccount && member.isContact()) {
            member.setPassword("*");
          }
        }
        updateMemberAuthType(member);
        if (this.isEmailVisibleProvided) {
          member.setEmailVisible(this.isEmailVisible);
        }

        if (this.isLdapSyncProvided) {
          member.setLdapSync(isLdapSync);
        }

        if (language != null) {
          member.setLanguage(language);
        }

        // set groups
        if (groupProvided) {
          // Groups start from the member's declared groups; each groupMap entry set to true adds
          // its group and false or null removes it, e.g. declared {A, B} with map {B: false, C:
          // true} gives {A, C}.
          TreeSet<Group> groupSet = new TreeSet<Group>();
          if (Util.notEmpty(member.getDeclaredGroups())) {
            Util.addAll(member.getDeclaredGroups(), groupSet);
          }
          for (Map.Entry<Group, Boolean> entry : groupMap.entrySet()) {
            Group group = entry.getKey();
            Boolean selected = entry.getValue();
            if (selected != null && selected) {
              groupSet.add(group);
            } else {
              groupSet.remove(group);
            }
          }
          member.setDeclaredGroups(groupSet.toArray(new Group[groupSet.size()]));
        }
        // remove all photos
        if (this.noPhoto) {
          // Photos are removed from the member and the photo field is cleared as well.
          member.removeAllPhotos(true);
          member.setPhoto(null);
        }

        // A rejected member is evicted and skipped, while the rest of the batch is still updated
        // and committed.
        if (!processMultipleStatus(member, member.checkUpdate(loggedMember, ctx))) {
          HibernateUtil.evict(member);
          hasFailure = true;
          continue;
        }

        // update member
        member.performUpdate(loggedMember);
      }
      // commit the batch
      HibernateUtil.commitTransaction();
      // A new transaction is begun after each commit so the next batch, and any code after the
      // loop, runs inside an open transaction.
      HibernateUtil.beginTransaction();
    }

    if (hasFailure) {
      String warnMsg = JcmsContext.getWarningMsgSession(request);
      this.setWarningMsgSession(glp("msg.work.mbr-caddy.pb-update") + "<br>" + warnMsg);
    }

    return performRedirectOnSuccess();
  }

  // //////////////////////////////////
  // DATA DELETE
  // //////////////////////////////////

  @Override
  boolean validateDelete() {
    if (Util.isEmpty(opDelete)) {
      return false;
    }
    return true;
  }

  @Override
  boolean performDelete() throws IOException {
    // Counts members whose deletion was started, used below to choose the asynchronous delete
    // message.
    int nbDeleted = 0;
    boolean globalCheck = true;
    // Deletion walks the id list one member at a time, without row batches or per-batch commits.
    for (String memberId : workingMemberIdList) {
      Member member = channel.getMember(memberId);
      HashMap<String, Object> ctx = getControllerContext();
      // A member whose deletion is already pending is only dropped from the caddy and evicted; it
      // neither counts as deleted nor as a failure.
      if (MemberDeleteManager.getInstance().hasPendingDeletion(member)) {
        this.caddy.remove(member);
        HibernateUtil.evict(member);
        continue;
      }
      if (!processMultipleStatus(member, member.checkDelete(loggedMember, ctx))) {
        globalCheck = false;
        // just evict the checked instance
        HibernateUtil.evict(member);
        continue;
      }
      // Only a member that passed checkDelete is deleted, counted and removed from the caddy, so
      // failed members stay in it.
      member.performDeleteAsync(loggedMember, ctx);
      nbDeleted++;
      // Delete has been performed => remove from caddy
      this.caddy.remove(member);
    }

    if (!globalCheck) {
      String warnMsg = JcmsContext.getWarningMsgSession(request);
      this.setWarningMsgSession(glp("msg.work.mbr-caddy.pb-delete") + "<br>" + warnMsg);
    }

    // The asynchronous delete message is set only when asynchronous deletion is enabled and at
    // least one deletion was started.
    if (MemberDeleteManager.getInstance().isAsyncDeleteEnabled() && (nbDeleted > 0)) {
      this.messageOnSuccess = glp("msg.work.mbr-caddy.async-delete");
    }

    // Do not display the message 'caddy is empty' when it is processed after a delete operation.
    getSession().setAttribute("hideEmptyCaddyMessage", Boolean.TRUE);

    return performRedirectOnSuccess();
  }

  //
  // REMOVE ALL DATA FROM CADDY
  //

  @Override
  boolean validateClearCaddy() {
    if (Util.isEmpty(opClearCaddy)) {
      return false;
    }
    return true;
  }

  @Override
  boolean performClearCaddy() throws IOException {
    // Clear the caddy
    getCaddy().clearDBMembers();

    // Clearing only empties the DB member part of the caddy and deletes nothing.
    return performRedirectOnSuccess();
  }

}
