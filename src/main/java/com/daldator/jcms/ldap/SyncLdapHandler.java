/*
 * Synchronizes JCMS members and groups with LDAP directories for five operations: one member, the
 * members of a group, an LDAP-described group, every member, or a full import. Setters pick the
 * target objects and raise operation flags, then processAction checks access, runs each flagged
 * operation in a fixed order and redirects to the member list. Group synchronization and full
 * import run on daemon threads and report completion through session attributes. Group progress
 * counters live in the session, and the worker thread reaches them through a thread-local session.
 * Member synchronization runs in the request, reuses one LDAP mapper per configuration and ends by
 * committing and reopening the Hibernate transaction.
 */
package com.daldator.jcms.ldap;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.accesscontrol.AccessControlUtil;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.context.JcmsMessage;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.jcms.dbmember.DBMemberQueryUtil;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.search.DataIterator;
import com.daldator.ldap.LDAPConfiguration;
import com.daldator.ldap.LDAPMapper;
import com.daldator.util.Util;
import com.unboundid.ldap.sdk.LDAPException;

import custom.LdapAuthenticationHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.hibernate.ScrollMode;
import org.hibernate.criterion.Criterion;

/**
 * Manage Ldap accounts
 */
public class SyncLdapHandler extends JcmsFormHandler {

  public static final String REVISION = "$Revision: 119924 $";
  public static final Logger logger = Logger.getLogger(SyncLdapHandler.class);

  // Singleton
  private static final LdapManager ldapMgr = LdapManager.getInstance();

  /**
   * Set by every setOp setter; while false, processAction returns false after the access check
   * without running any operation.
   */
  protected boolean  op;
  /**
   * Each flag selects one operation; several may be set in one request, and all of them then run
   * in the order processAction tests them.
   */
  protected boolean  opSyncOne;
  protected boolean  opSyncGroup;
  protected boolean  opSyncLdapGroup;
  protected boolean  opSyncAll;
  protected boolean  opImportAll;

  /**
   * Target of the sync-one operation, resolved by setId; it is also the data put into the access
   * context in processAction, where it may still be null.
   */
  Member             member;
  /**
   * Resolved by setGid; target of the group operation and, whenever non-null, the source of the
   * gid added to the redirect.
   */
  Group              group;
  /**
   * Resolved by setLdapGid; used only as the target of the LDAP group operation.
   */
  Group              ldapGroup;

  /**
   * Access is checked before the op flag, so a request without the needed rights gets a forbidden
   * reply even when no operation was asked for. Returns true once a response has been sent and
   * false when there is nothing to do.
   */
  @Override
  public boolean processAction() throws IOException {
    // Give admin and admin-ws access to member administration
    Map<String, Object> ctx = AccessControlUtil.getContext(null, "data", member);
    if (!(isAdmin || checkAccess("admin/users/member", ctx) || checkAccess("admin/users/dbmember", ctx) || checkAccess("admin-ws/member-edit", ctx))) {
      sendForbidden();
      return true;
    }

    // op not set
    if (!op) {
      return false;
    }

    // The five checks are independent ifs, so a request with several flags runs them in this
    // order: one member, group, LDAP group, all members, import. Group sync and import only start
    // threads, so they may still be running when the redirect is sent.
    if (validateSyncOne()) {
      performSyncOne();
    }
    if (validateSyncGroup()) {
      performSyncGroup();
    }
    if (validateSyncLdapGroup()) {
      performSyncLdapGroup();
    }
    if (validateSyncAll()) {
      performSyncAll();
    }
    if (validateImportAll()) {
      performImportAll();
    }

    // Example: when setGid resolved a group with id g1, the redirect becomes
    // admin/memberList.jsp?gid=g1.
    String redirect = "admin/memberList.jsp";
    if (group != null) {
      redirect += "?gid=" + group.getId();
    }
    sendRedirect(redirect, true);
    return true;
  }

  /**
   * Fails with forbidden when no member was resolved, and with a session warning carrying the
   * HTML-encoded full name when the member has LDAP sync turned off.
   */
  public boolean validateSyncOne() throws IOException {
    if (!opSyncOne) {
      return false;
    }

    if (member == null) {
      sendForbidden();
      return false;
    }

    if (!member.getLdapSync()) {
      addMsgSession(new JcmsMessage("msg.mbr-sync.sync-disable", JcmsMessage.Level.WARN, this.glp("msg.mbr-sync.sync-disable", HttpUtil.encodeForHTML(member.getFullName()))));
      return false;
    }

    return true;
  }

  /**
   * Runs on the request thread: it picks the LDAP configuration that matches the member login,
   * connects a mapper and synchronizes that one account. On a failed connection only an error
   * message is queued and nothing is synchronized.
   */
  public void performSyncOne() {
    // Synchronize one Member
    LDAPConfiguration ldapConfiguration = ldapMgr.getLDAPConfigurationFromLogin(member.getLogin());
    LDAPMapper ldapMapper = new LDAPMapper(ldapConfiguration);
    if (!ldapMapper.isConnected()) {
      setErrorMsgSession(this.glp("msg.login.ldap-error"));
      return;
    }

    // No password is passed; the logged-in member goes in as the acting member, with the same two
    // boolean flags that synchronizeMembers uses.
    LdapAuthenticationHandler.synchronizeAccount(ldapMapper, member.getLogin(), null, getLoggedMember(), false, true);

    // disconnect mapper
    ldapMapper.disconnect();
  }

  public boolean validateSyncGroup() throws IOException {
    if (!opSyncGroup) {
      return false;
    }

    if (group == null) {
      sendForbidden();
      return false;
    }

    return true;
  }

  /**
   * A group flagged as LDAP group is synchronized as a whole on a worker thread. Otherwise the
   * current members of the group and every database member matched by the LDAP-synchronized
   * criterion for this group are synchronized one by one in the request.
   */
  public void performSyncGroup() {
    // /////////////////////
    // Synchronize
    // /////////////////////
    // Group is based on LDAP description
    if (group.isLdapGroup()) {
      synchronizeGroup(group);
    }
    // Group is a JCMS Group
    else {
      DataIterator it = new DataIterator();

      // Add current Members of the group to the iterator
      Set<Member> memberSet = group.getMemberSet();
      if (Util.notEmpty(memberSet)) {
        // The member set is copied into a TreeSet, so iteration runs over a sorted snapshot rather
        // than the live group set.
        it.addCollection(new TreeSet<Member>(memberSet));
      }

      // Add all Ldap Members to the iterator
      Criterion criterion = DBMemberQueryUtil.getLdapSynchronizedCriterion(group);
      // Database members are streamed forward-only instead of loaded at once; a separate count
      // query supplies the number of rows to the iterator.
      it.addScrollableResults(HibernateUtil.getSession().createCriteria(DBMember.class).add(criterion).scroll(ScrollMode.FORWARD_ONLY), HibernateUtil.queryCount(DBMember.class, criterion));

      synchronizeMembers(it, this);
    }
  }

  // /////////////////////////////////
  // Synchronize one Ldap Group
  // /////////////////////////////////
  public boolean validateSyncLdapGroup() throws IOException {
    if (!opSyncLdapGroup) {
      return false;
    }

    if (ldapGroup == null) {
      sendForbidden();
      return false;
    }

    return true;
  }

  public void performSyncLdapGroup() {
    synchronizeGroup(ldapGroup);
  }

  // /////////////////////////////////
  // Synchronize all Members
  // /////////////////////////////////
  public boolean validateSyncAll() throws IOException {
    if (!opSyncAll) {
      return false;
    }

    return true;
  }

  /**
   * Follows the plain-group branch of performSyncGroup, but takes every Member of the channel and
   * builds the criterion with a null group argument.
   */
  public void performSyncAll() {
    DataIterator it = new DataIterator();

    // Add all current Members to the iterator
    TreeSet<Member> memberSet = channel.getDataSet(Member.class);
    if (Util.notEmpty(memberSet)) {
      it.addCollection(new TreeSet<Member>(memberSet));
    }

    // Add all Ldap Members to the iterator
    Criterion criterion = DBMemberQueryUtil.getLdapSynchronizedCriterion(null);
    it.addScrollableResults(HibernateUtil.getSession().createCriteria(DBMember.class).add(criterion).scroll(ScrollMode.FORWARD_ONLY), HibernateUtil.queryCount(DBMember.class, criterion));

    synchronizeMembers(it, this);
  }

  // /////////////////////////////////
  // Import all Members based on LDAP
  // /////////////////////////////////
  public boolean validateImportAll() throws IOException {
    if (!opImportAll) {
      return false;
    }

    return true;
  }

  // //////////////////////////////////////////////////
  // Import all Member based on LDAPConfiguration
  // and set LDAP_IMPORT_ALL_DONE status in Session
  // //////////////////////////////////////////////////

  public void performImportAll() {
    // Import based on LDAP Configuration
    if (!ldapMgr.isLdapEnabled()) {
      // With LDAP disabled no thread starts, and LDAP_IMPORT_ALL_DONE keeps whatever value it had.
      return;
    }

    // ///////////////////////
    // Non-blocking operation
    // ///////////////////////
    final HttpSession session = request.getSession();
    // The session is captured here because the worker keeps running after the request ends. The
    // flag is set to false before importAll and back to true in finally, so a reader of
    // LDAP_IMPORT_ALL_DONE sees true again even when importAll throws.
    Thread localThread = new Thread() {
      @Override
      public void run() {
        try {
          // Reinitialize status in session
          session.setAttribute(LDAP_IMPORT_ALL_DONE, Boolean.FALSE);
          ldapMgr.importAll();
        } finally {
          // Update status in session
          session.setAttribute(LDAP_IMPORT_ALL_DONE, Boolean.TRUE);
        }
      }
    };

    // As a daemon, an unfinished import never keeps the JVM from exiting.
    localThread.setDaemon(true);
    localThread.setName("SyncLdapHandler LDAP full synchro");
    localThread.start();
  }

  // //////////////////
  // ALL MEMBERS SYNC
  // //////////////////

  void synchronizeMembers(final Set<Member> members) {
    // Uses this handler as the context that supplies the language, request and logged-in member.
    synchronizeMembers(members, this);
  }

  public static void synchronizeMembers(final Set<Member> members, final JcmsJspContext ctx) {
    synchronizeMembers(members.iterator(), ctx);
  }

  /**
   * Each LDAP member is synchronized against the configuration that matches its login. Mappers are
   * created lazily and cached per configuration, so members of one directory share one connection.
   * A mapper that failed to connect is cached too: for example, three members on an unreachable
   * configuration give one warning, one session error and zero synchronizations.
   */
  public static void synchronizeMembers(final Iterator<Member> members, final JcmsJspContext ctx) {
    Map<LDAPConfiguration, LDAPMapper> mappers = new HashMap<LDAPConfiguration, LDAPMapper>();
    try {
      // Initialize per thread cache of synchronized groups
      LdapAuthenticationHandler.initSynchronizedGroupsCache();

      Member currentMember;
      while (members.hasNext()) {
        currentMember = members.next();

        // Only treat LDAP accounts
        if (!currentMember.isLdapAccount() || "*".equals(currentMember.getLogin())) {
          continue;
        }

        LDAPConfiguration ldapConfiguration = ldapMgr.getLDAPConfigurationFromLogin(currentMember.getLogin());

        // Get Mapper for the corresponding configuration
        LDAPMapper ldapMapper = mappers.get(ldapConfiguration);
        if (ldapMapper == null) {
          ldapMapper = new LDAPMapper(ldapConfiguration);
          mappers.put(ldapConfiguration, ldapMapper);

          if (!ldapMapper.isConnected()) {
            logger.warn("Could not connect to " + (ldapConfiguration.isSSL() ? "ldaps://" : "ldap://") + ldapConfiguration.getHostname() + ":" + ldapConfiguration.getPort() + "/ for Member synchronization");
            setErrorMsgSession(JcmsUtil.glp(ctx.getUserLang(), "msg.login.ldap-error"), ctx.getRequest());
          }
        }

        if (ldapMapper.isConnected()) {
          LdapAuthenticationHandler.synchronizeAccount(ldapMapper, currentMember.getLogin(), null, ctx.getLoggedMember(), false, true);
        }
      }
    } finally {
      // Clear per thread cache of synchronized groups
      LdapAuthenticationHandler.clearSynchronizedGroupsCache();

      // Properly disconnect mappers
      for (LDAPMapper ldapMapper : mappers.values()) {
        ldapMapper.disconnect();
      }
      // Commit
      HibernateUtil.commitTransaction();
      // Close current session
      HibernateUtil.closeSession();
      // Open a new one
      HibernateUtil.beginTransaction();

      // This line runs after the commit and the reopening of the Hibernate session, so the caller
      // continues with a new open transaction. LDAP_GROUP_SYNC_DONE becomes true even if an
      // account synchronization threw.
      ctx.getRequest().getSession().setAttribute(LDAP_GROUP_SYNC_DONE, Boolean.TRUE);
    }
  }

  // //////////////////
  // GROUP SYNC
  // //////////////////
  // //////////////////
  // Synchronize Group
  // //////////////////
  void synchronizeGroup(final Group group) {

    // Group does not have a LDAP DN. Stop here
    if (Util.isEmpty(group.getLdapDN())) {
      // A group without a DN returns silently: no thread starts, no message is queued and
      // LDAP_GROUP_SYNC_DONE is left untouched.
      return;
    }

    // /////////////////////////////
    // Get LDAPConfiguration
    // /////////////////////////////
    LDAPConfiguration ldapConfiguration = ldapMgr.getLDAPConfigurationFromDN(group.getLdapDN());

    // /////////////////////////////
    // Get LDAPMapper
    // /////////////////////////////
    final LDAPMapper ldapMapper = new LDAPMapper(ldapConfiguration);
    // The connection is tried on the request thread, so a failure is reported through the
    // request's error message before any thread starts.
    if (!ldapMapper.isConnected()) {
      setErrorMsgSession(this.glp("msg.login.ldap-error"));
      return;
    }

    // ///////////////////////
    // Non-blocking operation
    // ///////////////////////
    final HttpSession session = request.getSession();

    // The worker reuses the mapper connected above and the session captured from the request.
    final Thread localThread = new Thread() {
      @Override
      public void run() {

        // The worker runs outside the request, so it opens its own Hibernate transaction. It
        // commits on success and rolls back on LDAPException or any other failure; the session is
        // closed in every case.
        HibernateUtil.beginTransaction();
        // Becomes true only once setLdapGroupBeingSync succeeds. If another group is already
        // registered, that call throws IllegalStateException, ownsSync stays false, and the
        // finally block leaves the done flag of the running sync alone.
        boolean ownsSync = false;

        try {
          logger.info("Starting LDAP synchronization of group '" + group.getName() + "' (" + group.getId() + ") ...");

          // ///////////////////////////////
          // Set session-ldap-group-being-sync
          // ///////////////////////////////
          setLdapGroupBeingSync(session, group);
          ownsSync = true;

          // ///////////////////////////////
          // Reinitialize status in session
          // ///////////////////////////////
          session.setAttribute(LDAP_GROUP_SYNC_DONE, Boolean.FALSE);
          // Lets updateLdapGroupSyncProgressInformation, when it is called on this worker thread
          // during the sync, find the session whose counters it updates.
          sessionTL.set(session);

          LdapAuthenticationHandler.synchronizeGroup(ldapMapper, group, SyncLdapHandler.this.getLoggedMember());
          HibernateUtil.commitTransaction();
          HibernateUtil.closeSession();
        } catch (LDAPException e) {
          logger.debug("An error occured while synchronizing group '" + group.getName() + "' (" + group.getId() + ") with DN: '" + group.getLdapDN() + "'", e);
          // Builds the message key from the LDAP result code; for example, code 32 gives
          // msg.ldap-error.code-32. An empty translation falls back to the generic message, which
          // carries neither the group name nor the DN.
          String ldapErrorCode = glp("msg.ldap-error.code-" + (e.getResultCode()));
          String msg;
          if (Util.isEmpty(ldapErrorCode)) {
            msg = glp("msg.ldap-error.generic");
          } else {
            msg = glp("msg.group-sync.ldap-error", group.getName(), group.getLdapDN(), ldapErrorCode);
          }
          setErrorMsgSession(msg);
          HibernateUtil.rollbackTransaction();
        } finally {
          logger.info("LDAP synchronization of group '" + group.getName() + "' (" + group.getId() + ") done");

          // Disconnect from LDAP (just in case)
          ldapMapper.disconnect();

          // ////////////////////////////
          // Update status in session-ldap-group-sync-done
          // ///////////////////////////
          if (ownsSync) {
            session.setAttribute(LDAP_GROUP_SYNC_DONE, Boolean.TRUE);
          }

          sessionTL.remove();

          // Rolls back and closes what a failure left open; after a commit or a rollback above
          // there is nothing left to do.
          HibernateUtil.rollbackTransaction();
        }
      }
    };

    // A daemon, like the import thread.
    localThread.setDaemon(true);
    localThread.setName("SyncLdapHandler LDAP Group synchro");
    localThread.start();
  }

  // //////////////////////////////////////
  // Session Management - Ldap sync - Group
  // //////////////////////////////////////
  /**
   * Set the group being synchronized
   */
  private static void setLdapGroupBeingSync(HttpSession session, Group group) {
    // A null group clears the three group-sync attributes instead of setting them.
    if (group == null) {
      clearLdapGroupBeingSync(session);
      return;
    }

    // /////////////////////////////////
    // Only one Group being synced
    // /////////////////////////////////
    if (getLdapGroupBeingSync(session) != null) {
      // Only one group sync may be registered per session; the check resolves the stored id
      // through getLdapGroupBeingSync.
      throw new IllegalStateException("Cannot synchronized more than one group simultaneously");
    }

    session.setAttribute(LDAP_GROUP_BEING_SYNC, group.getId());
    // Initialize structure
    // Store in session objects
    // (useful to not count several time the same object)
    session.setAttribute(LDAP_GROUP_SYNC_PROGRESS_INFO, new int[] { 0, 0, 0, 0, 0, 0 });
    // Holds every Data already counted, so each object adds to the counters once, however many
    // updates report it.
    session.setAttribute(LDAP_GROUP_SYNC_PROGRESS_DATA, new HashSet<Data>());
  }

  /**
   * Removes the group id and both progress structures; afterwards
   * getLdapGroupSyncProgressInformation returns null for this session.
   */
  public static void clearLdapGroupBeingSync(HttpSession session) {
    session.removeAttribute(LDAP_GROUP_BEING_SYNC);
    session.removeAttribute(LDAP_GROUP_SYNC_PROGRESS_INFO);
    session.removeAttribute(LDAP_GROUP_SYNC_PROGRESS_DATA);
  }

  /**
   * Returned Group being synchronized. <code>null</code> if no Group being
   * synchronized.
   */
  public static Group getLdapGroupBeingSync(HttpSession session) {
    return channel.getGroup((String) session.getAttribute(LDAP_GROUP_BEING_SYNC));
  }

  /**
   * Links a group-sync worker thread to the session it reports progress to; on every other thread
   * it is empty, and progress updates there do nothing.
   */
  private static final ThreadLocal<HttpSession> sessionTL          = new ThreadLocal<HttpSession>();
  // ////////////////////////////////////
  // session attribute name
  // ////////////////////////////////////
  private static final String                   LDAP_GROUP_BEING_SYNC  = "com.daldator.jcms.handler.SyncLdapHandler.ldapGroup";
  /**
   * Session flag that is false while a sync started here runs and true after it; both the group
   * worker and synchronizeMembers write it.
   */
  public static final String                    LDAP_GROUP_SYNC_DONE   = "com.daldator.jcms.handler.SyncLdapHandler.LDAP_GROUP_SYNC_DONE";
  /**
   * Session flag for performImportAll, false during an import and true after it.
   */
  public static final String                    LDAP_IMPORT_ALL_DONE   = "com.daldator.jcms.handler.SyncLdapHandler.LDAP_IMPORT_ALL_DONE";

  private static final String                   LDAP_GROUP_SYNC_PROGRESS_INFO = "com.daldator.jcms.handler.SyncLdapHandler.LDAP_GROUP_SYNC_PROGRESS_INFO";
  private static final String                   LDAP_GROUP_SYNC_PROGRESS_DATA = "com.daldator.jcms.handler.SyncLdapHandler.LDAP_GROUP_SYNC_PROGRESS_DATA";

  // used as LDAP group sync progression data index
  public static final int SYNC_PROGRESS_GROUP_CREATED    = 0;
  /**
   * The chained indices run from 0 to 5, matching the six slots of the progress array and the
   * range check in updateLdapGroupSyncProgressInformation.
   */
  public static final int SYNC_PROGRESS_GROUP_UPDATED    = SYNC_PROGRESS_GROUP_CREATED + 1;
  public static final int SYNC_PROGRESS_GROUP_TREATED    = SYNC_PROGRESS_GROUP_UPDATED + 1;
  public static final int SYNC_PROGRESS_MEMBER_CREATED   = SYNC_PROGRESS_GROUP_TREATED + 1;
  public static final int SYNC_PROGRESS_MEMBER_UPDATED   = SYNC_PROGRESS_MEMBER_CREATED + 1;
  public static final int SYNC_PROGRESS_MEMBER_TREATED   = SYNC_PROGRESS_MEMBER_UPDATED + 1;

  /**
   * Update sync progression information for a Group by action.
   * @param action
   * @param data
   * @see SyncLdapHandler
   *      <code>SYNC_PROGRESS_GROUP_CREATED, SYNC_PROGRESS_GROUP_UPDATED, SYNC_PROGRESS_MEMBER_CREATED and SYNC_PROGRESS_MEMBER_UPDATED.</code>
   */
  public static void updateLdapGroupSyncProgressInformation(int action, Data data) {
    // Example: SYNC_PROGRESS_MEMBER_CREATED (3) for a Data not seen before turns [0,0,0,0,0,0]
    // into [0,0,0,1,0,1]; a second call with the same Data changes nothing. Passing a TREATED
    // index directly raises only that slot, since the switch has no case for it.
    if ((action < 0) || (action > 5)) {
      throw new IllegalArgumentException("Invalid action parameter");
    }

    HttpSession session = sessionTL.get();
    // Outside a group-sync worker there is no session and the call does nothing; the same holds
    // once the progress structures have been cleared.
    if (session != null) {
      int[] progressInfo = (int[]) session.getAttribute(LDAP_GROUP_SYNC_PROGRESS_INFO);
      HashSet<Data> progressData = (HashSet<Data>) session.getAttribute(LDAP_GROUP_SYNC_PROGRESS_DATA);

      if (progressInfo != null && progressData != null) {
        if (!progressData.contains(data)) {
          progressInfo[action]++;

          // add data id
          progressData.add(data);

          // update "treated" counters
          switch (action) {
            case SYNC_PROGRESS_GROUP_CREATED:
            case SYNC_PROGRESS_GROUP_UPDATED:
              progressInfo[SYNC_PROGRESS_GROUP_TREATED]++;
              break;
            case SYNC_PROGRESS_MEMBER_CREATED:
            case SYNC_PROGRESS_MEMBER_UPDATED:
              progressInfo[SYNC_PROGRESS_MEMBER_TREATED]++;
              break;
          }
          logger.trace("update ldap group sync progress info: [" + progressInfo[SYNC_PROGRESS_GROUP_CREATED] + "," + progressInfo[SYNC_PROGRESS_GROUP_UPDATED] + "," + progressInfo[SYNC_PROGRESS_GROUP_TREATED] + "," + progressInfo[SYNC_PROGRESS_MEMBER_CREATED] + "," + progressInfo[SYNC_PROGRESS_MEMBER_UPDATED] + "," + progressInfo[SYNC_PROGRESS_MEMBER_TREATED] + "]");
        }
      }
    }
  }

  /**
   * Returned formated sync progression information for the Group being
   * synchronized. <code>null</code> if none.
   */
  public static String getLdapGroupSyncProgressInformation() {
    // Reads the session of the current servlet request rather than the thread-local, so it works
    // on request threads rather than in the worker; with no current request it returns null.
    HttpServletRequest request = Channel.getChannel().getCurrentServletRequest();

    if (request != null) {
      int[] progressInfo = (int[]) request.getSession().getAttribute(LDAP_GROUP_SYNC_PROGRESS_INFO);
      // The user language comes from the request attribute userLang, not from the session.
      String lang = (String) request.getAttribute("userLang");

      if (progressInfo != null) {
        logger.trace("retrieve ldap group sync progress info: [" + progressInfo[SYNC_PROGRESS_GROUP_CREATED] + "," + progressInfo[SYNC_PROGRESS_GROUP_UPDATED] + "," + progressInfo[SYNC_PROGRESS_GROUP_TREATED] + "," + progressInfo[SYNC_PROGRESS_MEMBER_CREATED] + "," + progressInfo[SYNC_PROGRESS_MEMBER_UPDATED] + "," + progressInfo[SYNC_PROGRESS_MEMBER_TREATED] + "]");
        return JcmsUtil.glp(lang, "ui.adm.grp-list.msg.ldap-sync.infos", new Integer(progressInfo[SYNC_PROGRESS_GROUP_CREATED]), // Group      Created
            new Integer(progressInfo[SYNC_PROGRESS_GROUP_UPDATED]), // Group      Updated
            new Integer(progressInfo[SYNC_PROGRESS_GROUP_TREATED]), // Groups     Treated
            new Integer(progressInfo[SYNC_PROGRESS_MEMBER_CREATED]), // Member     Created
            new Integer(progressInfo[SYNC_PROGRESS_MEMBER_UPDATED]), // Member     Updated
            new Integer(progressInfo[SYNC_PROGRESS_MEMBER_TREATED]) // Individual Treated
        );
      }
    }

    return null;
  }

  /**
   * The parameter value is ignored: any call, with any value, sets this operation flag and op.
   */
  public void setOpSyncOne(String v) {
    op = true;
    this.opSyncOne = true;
  }

  public void setOpSyncGroup(String v) {
    op = true;
    this.opSyncGroup = true;
  }

  public void setOpSyncLdapGroup(String v) {
    op = true;
    this.opSyncLdapGroup = true;
  }

  public void setOpSyncAll(String v) {
    op = true;
    this.opSyncAll = true;
  }

  public void setOpImportAll(String v) {
    op = true;
    this.opImportAll = true;
  }

  // Properties
  public void setId(String id) {
    // The id is resolved through the channel; when the result is null, validateSyncOne answers
    // with forbidden.
    member = channel.getMember(id);
  }

  public void setGid(String gid) {
    group = channel.getGroup(gid);
  }

  public void setLdapGid(String ldapGid) {
    ldapGroup = channel.getGroup(ldapGid);
  }
}
