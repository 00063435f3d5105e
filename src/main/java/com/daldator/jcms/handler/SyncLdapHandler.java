/*
 * Admin form handler that brings CMS members and groups in line with an LDAP directory. Request
 * parameters call the op setters and the id setters, then validate runs each requested operation
 * in a fixed order and redirects to the member list. Member syncs run in the request thread and
 * disable LDAP accounts that synchronizeAccount no longer returns. LDAP group sync runs in a
 * daemon thread that records progress in session attributes: the group id, a six-slot counter
 * array and a set of processed data. A ThreadLocal lets updateLdapGroupSyncProgressInformation
 * reach that session, and getLdapGroupSyncProgressInformation formats the counters for display.
 */
package com.daldator.jcms.handler;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.ldap.LDAPMapper;
import com.daldator.util.Util;

import custom.LdapAuthenticationHandler;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import netscape.ldap.LDAPException;

import org.apache.log4j.Logger;

public class SyncLdapHandler extends JcmsFormHandler {
  
  public static final String REVISION = "$Revision: 29288 $";
  
  public static final Logger logger = Logger.getLogger(SyncLdapHandler.class);
  
  /**
   * Set by every opSync setter; while it stays false, validate returns false without syncing or
   * redirecting.
   */
  protected boolean   op           = false;
  protected boolean   opSyncOne    = false;
  protected boolean   opSyncGroup      = false;
  protected boolean   opSyncLdapGroup  = false;
  protected boolean   opSyncAll        = false;

  Member      member;
  Group       group;
  Group       ldapGroup;
  
  /** Session attribute key to indicate LDAP sync has been done for a group. */
  public static final String LDAP_GROUP_SYNC_DONE = "com.daldator.jcms.handler.SyncLdapHandler.LDAP_GROUP_SYNC_DONE";
  
  
  /**
   * Non-admins get a forbidden response and true. Several operations may be requested in one
   * request; they run in the order one member, group members, LDAP group, all members.
   */
  public boolean validate() throws IOException {
    if (!isAdmin) {
      sendForbidden();
      return true;
    }

    if (!op) {
      return false;
    }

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
    
    // With a gid parameter the redirect goes back to that group's list, e.g.
    // admin/memberList.jsp?gid= followed by group.getId().
    String redirect = "admin/memberList.jsp";
    if (group != null) {
      redirect += "?gid="+group.getId();
    }
    
    sendRedirect(redirect, true);
    return true;
  }

  public boolean validateSyncOne() throws IOException {
    if (!opSyncOne) {
      return false;
    }
    if (member == null) {
      sendForbidden();
      return false;
    }
    return true;
  }

  public void performSyncOne() {
    LDAPMapper ldapMapper = new LDAPMapper(channel.getLDAPConfiguration());
    if (!ldapMapper.isConnected()) {
      setErrorMsgSession(glp("msg.login.ldap-error"));
      return;
    }
    // Read before synchronizing, so only a member that was an LDAP account is disabled when the
    // directory returns nothing; a local account with the same outcome stays enabled.
    boolean wasLdapAccount = member.isLdapAccount();
    Member m = LdapAuthenticationHandler.synchronizeAccount(ldapMapper, member.getLogin(), null, getLoggedMember(), false, true);
    if (m == null && wasLdapAccount) {
      disableAccount(member);
    }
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

  public void performSyncGroup() {
    synchronizeMembers(group.getMemberSet());
  }
  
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
  
  public boolean validateSyncAll() throws IOException {
    if (!opSyncAll) {
      return false;
    }
    return true;
  }

  public void performSyncAll() {
    synchronizeMembers(channel.getDataSet(Member.class));
  }
  
  /**
   * Shared by the group and all-member operations. Members that are not LDAP accounts are skipped,
   * and each LDAP member for which synchronizeAccount returns null is disabled. The
   * synchronized-groups cache is opened before the loop and cleared after it, so one cache spans
   * every account of this run.
   */
  void synchronizeMembers(Set<Member> members) {
    LDAPMapper ldapMapper = new LDAPMapper(channel.getLDAPConfiguration());
    if (!ldapMapper.isConnected()) {
      setErrorMsgSession(glp("msg.login.ldap-error"));
      return;
    }
    
    try {
      LdapAuthenticationHandler.initSynchronizedGroupsCache();
      for (Member m : members) {
        if (!m.isLdapAccount()) {
          continue;
        }
        Member u = LdapAuthenticationHandler.synchronizeAccount(ldapMapper, m.getLogin(), null, getLoggedMember(), false, true);
        if (u == null) {
          disableAccount(m);
        }
      }
      LdapAuthenticationHandler.clearSynchronizedGroupsCache();
    } finally {
      ldapMapper.disconnect();
    }
  }
  
  /**
   * Disables through the editable instance returned by getUpdateInstance and records the logged-in
   * admin as the one performing the update.
   */
  void disableAccount(Member m) {
    Member m2 = (Member) m.getUpdateInstance();
    m2.disable();
    m2.performUpdate(getLoggedMember());
  }
  
  /**
   * Does nothing for a group without an LDAP DN. The connection is opened here so a failure is
   * reported in this request; the worker thread then owns it and disconnects it.
   */
  void synchronizeGroup(final Group group) {
    if (Util.isEmpty(group.getLdapDN())) {
      return;
    }
    final LDAPMapper ldapMapper = new LDAPMapper(channel.getLDAPConfiguration());
    if (!ldapMapper.isConnected()) {
      setErrorMsgSession(glp("msg.login.ldap-error"));
      return;
    }
    // Captured now because the worker thread runs after this request has ended and has no request
    // of its own.
    final HttpSession session = request.getSession();
    Thread th = new Thread() {
      @Override
      public void run() {
        HibernateUtil.beginTransaction();
        // Becomes true only once setLdapGroupBeingSync succeeds. If another sync is already
        // recorded in the session it throws, and the finally block then leaves the other sync's
        // DONE flag alone.
        boolean ownsSync = false;
        try {
          logger.info("Starting LDAP synchronization of group '"+group.getName()+"' ("+group.getId()+") done");
          setLdapGroupBeingSync(session, group);
          ownsSync = true;
          // Pollers see FALSE while the sync runs. The finally block sets TRUE even on failure, so
          // completion of a started sync is always signalled.
          session.setAttribute(LDAP_GROUP_SYNC_DONE, Boolean.FALSE);
          // Lets updateLdapGroupSyncProgressInformation, called during
          // LdapAuthenticationHandler.synchronizeGroup, find this session without a request; the
          // finally block removes it.
          sessionTL.set(session);
          LdapAuthenticationHandler.synchronizeGroup(ldapMapper, group, getLoggedMember());
          HibernateUtil.commitTransaction();
        } catch (LDAPException ex) {
          logger.debug("An error occured while synchronizing group '"+group.getName()+"' ("+group.getId()+") with DN: '"+group.getLdapDN()+"'", ex);
          // The message key is built from the LDAP result code. An empty localized text falls back
          // to the generic message; otherwise the group name, DN and code text go into the
          // group-sync message.
          String k = glp("msg.ldap-error.code-" + ex.getLDAPResultCode());
          String errorMsg;
          if (Util.isEmpty(k)) {
            errorMsg = glp("msg.ldap-error.generic");
          } else {
            errorMsg = glp("msg.group-sync.ldap-error", group.getName(), group.getLdapDN(), k);
          }
          setErrorMsgSession(errorMsg);
          HibernateUtil.rollbackTransaction();
        } finally {
          logger.info("LDAP synchronization of group '"+group.getName()+"' ("+group.getId()+") done");
          ldapMapper.disconnect();
          if (ownsSync) {
            session.setAttribute(LDAP_GROUP_SYNC_DONE, Boolean.TRUE);
          }
          sessionTL.remove();
          HibernateUtil.closeSession();
        }
      }
    };
    // Daemon, so it does not keep the JVM alive; validate redirects without waiting for it.
    th.setDaemon(true);
    th.setName("SyncLdapHandler LDAP Group synchro");
    th.start();
  }
  
  /**
   * A null group clears the progress attributes. Otherwise it refuses to start while any group is
   * recorded. It stores the group id, a zeroed counter array indexed by the SYNC_PROGRESS_*
   * constants and an empty set of processed data.
   */
  private static void setLdapGroupBeingSync(HttpSession session, Group grp) {
    if (grp == null) {
      clearLdapGroupBeingSync(session);
    } else {
      Group ldapGroupInSession = getLdapGroupBeingSync(session);
      if (ldapGroupInSession != null) {
        throw new IllegalStateException("Cannot synchronized more than one group simultaneously");
      }
      session.setAttribute(LDAP_GROUP_BEING_SYNC, grp.getId());
      session.setAttribute(LDAP_GROUP_SYNC_PROGRESS_INFO, new int[6]);
      session.setAttribute(LDAP_GROUP_SYNC_PROGRESS_DATA, new HashSet<Data>());
    }
  }
  
  public static void clearLdapGroupBeingSync(HttpSession session) {
    session.removeAttribute(LDAP_GROUP_BEING_SYNC);
    session.removeAttribute(LDAP_GROUP_SYNC_PROGRESS_INFO);
    session.removeAttribute(LDAP_GROUP_SYNC_PROGRESS_DATA);
  }
  
  public static Group getLdapGroupBeingSync(HttpSession session) {
    // Only the id is kept in the session, so the group is looked up again through the channel on
    // each call.
    return channel.getGroup((String)session.getAttribute(LDAP_GROUP_BEING_SYNC));
  }
  
  
  private static final String LDAP_GROUP_BEING_SYNC = "com.daldator.jcms.handler.SyncLdapHandler.ldapGroup";
  
  /**
   * Set only inside the group sync worker thread; in any other thread it is null and progress
   * updates are ignored.
   */
  private static final ThreadLocal<HttpSession> sessionTL = new ThreadLocal<HttpSession>();
  
  /**
   * Key for the session attribute containing the information regarding the progress of LDAP group sync.
   */
  private static final String LDAP_GROUP_SYNC_PROGRESS_INFO = "com.daldator.jcms.handler.SyncLdapHandler.LDAP_GROUP_SYNC_PROGRESS_INFO";
  
  /**
   * Key for the session attribute containing the data related to the progress of LDAP group sync.
   */
  private static final String LDAP_GROUP_SYNC_PROGRESS_DATA = "com.daldator.jcms.handler.SyncLdapHandler.LDAP_GROUP_SYNC_PROGRESS_DATA";
  
  /* supported actions */
  
  /**
   * Action for group created.
   */
  public static final int SYNC_PROGRESS_GROUP_CREATED = 0;
  
  /**
   * Action for group updated.
   */
  public static final int SYNC_PROGRESS_GROUP_UPDATED = 1;
  
  /**
   * Action for group visited.
   */
  public static final int SYNC_PROGRESS_GROUP_TREATED = 2;
  
  /**
   * Action for member created.
   */
  public static final int SYNC_PROGRESS_MEMBER_CREATED = 3;
  
  /**
   * Action for member updated.
   */
  public static final int SYNC_PROGRESS_MEMBER_UPDATED = 4;
  
  /**
   * Action for member visited.
   */
  public static final int SYNC_PROGRESS_MEMBER_TREATED = 5;
  
  /**
   * Update the information related to the progress of LDAP group sync.
   *  
   * @param action An action related to group or member creation, update or visit. 
   *               Valid actions are {@link #SYNC_PROGRESS_GROUP_CREATED} to {@link #SYNC_PROGRESS_MEMBER_TREATED}.
   * @param data   The affected group or member. 
   */
  public static void updateLdapGroupSyncProgressInformation(int action, Data data) {
    // Accepted actions are 0 to 5, the six counter slots.
    if (action < SYNC_PROGRESS_GROUP_CREATED 
             || action > SYNC_PROGRESS_MEMBER_TREATED) {
      throw new IllegalArgumentException("Invalid action parameter");
    }
    HttpSession session = sessionTL.get();
    if (session != null) {
      int[] a =  (int[]) session.getAttribute(LDAP_GROUP_SYNC_PROGRESS_INFO);
      @SuppressWarnings("unchecked")
      HashSet<Data> s = (HashSet<Data>) session.getAttribute(LDAP_GROUP_SYNC_PROGRESS_DATA);
      if (a != null && s != null) {
        // Each data object is counted once per sync, under the first action reported for it.
        // Created and updated also increment the matching treated counter. For example, 2 groups
        // created, 1 updated and 3 only visited give a[0]=2, a[1]=1, a[2]=6.
        if (s.contains(data)) {
          // the data object has already been processed
          return;
        }
        a[action]++;
        s.add(data);
        switch(action) {
          case SYNC_PROGRESS_GROUP_CREATED:
          case SYNC_PROGRESS_GROUP_UPDATED:
            a[SYNC_PROGRESS_GROUP_TREATED]++;
            break;
          case SYNC_PROGRESS_MEMBER_CREATED:
          case SYNC_PROGRESS_MEMBER_UPDATED:
            a[SYNC_PROGRESS_MEMBER_TREATED]++;
            break;
          default:
            break;
        }
        
        logger.trace("update ldap group sync progress info: [" + a[0] + "," + a[1] + "," + a[2] + "," + a[3] + "," + a[4] + "," + a[5] + "]");
      }
    }
  }
  
  /**
   * Return the information regarding the progress of LDAP group synchronization.
   * The information is formatted with localized message. 
   */
  public static String getLdapGroupSyncProgressInformation() {
    // Reads the counters from the current request's session, not from the ThreadLocal. It returns
    // null when there is no current request or no sync has stored counters. The message uses the
    // userLang request attribute.
    HttpServletRequest request = Channel.getChannel().getCurrentServletRequest();
    if (request != null) {
      int[] a = (int[]) request.getSession().getAttribute(LDAP_GROUP_SYNC_PROGRESS_INFO);
      String lang = (String) request.getAttribute("userLang");
      if (a != null) {
        logger.trace("retrieve ldap group sync progress info: [" + a[0] + "," + a[1] + "," + a[2] + "," + a[3] + "," + a[4] + "," + a[5] + "]");
        return JcmsUtil.glp(lang, "ui.adm.grp-list.msg.ldap-sync.infos", 
          new Integer(a[SYNC_PROGRESS_GROUP_CREATED]),
          new Integer(a[SYNC_PROGRESS_GROUP_UPDATED]),
          new Integer(a[SYNC_PROGRESS_GROUP_TREATED]),
          new Integer(a[SYNC_PROGRESS_MEMBER_CREATED]),
          new Integer(a[SYNC_PROGRESS_MEMBER_UPDATED]),
          new Integer(a[SYNC_PROGRESS_MEMBER_TREATED])
        );
      }
    }
    
    return null;
  }
  
  /* Setter */
  
  public void setOpSyncOne(String opSyncOne) {
    // The parameter value is ignored; the parameter's presence alone selects the operation. The
    // other op setters work the same way.
    this.op = true;
    this.opSyncOne = true;
  }
  
  public void setOpSyncGroup(String opSyncGroup) {
    this.op = true;
    this.opSyncGroup = true;
  }
  
  public void setOpSyncLdapGroup(String opSyncLdapGroup) {
    this.op = true;
    this.opSyncLdapGroup = true;
  }
  
  public void setOpSyncAll(String opSyncAll) {
    this.op = true;
    this.opSyncAll = true;
  }
    
  public void setId(String id) {
    // An id that resolves to no member leaves this null, and validateSyncOne then sends forbidden.
    this.member = channel.getMember(id);
  }
  
  public void setGid(String gid) {
    // Also sets the redirect target, so the redirect carries the gid even when the group operation
    // was not requested.
    this.group = channel.getGroup(gid);
  }
  
  public void setLdapGid(String gid) {
    // Kept apart from group so that an LDAP group sync does not change the redirect target.
    this.ldapGroup = channel.getGroup(gid);
  }
  
}
