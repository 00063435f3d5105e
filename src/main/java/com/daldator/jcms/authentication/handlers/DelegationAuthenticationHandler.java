/*
 * Lets a member who is already authenticated switch the session to another account, named by the
 * JCMS_sulogin request parameter, once the switch passes the rules in canDelegateTo and, when
 * enabled, a CSRF check. login records its outcome as DelegationAuthState flags on the
 * AuthenticationContext, and every path through it ends with doChain. A list of member ids kept in
 * the session (suHistory) records the chain of switches. canDelegateTo accepts any member already
 * in that list, which is what allows a switch back, and updateSuHistory trims the list on each
 * return. The single instance reads its settings into plain fields in loadProperties, and login
 * and canDelegateTo read them on every request.
 */
package com.daldator.jcms.authentication.handlers;

import com.daldator.jcms.Data;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.ResourceHelper;
import com.daldator.jcms.alert.AlertUtil;
import com.daldator.jcms.authentication.AuthenticationContext;
import com.daldator.jcms.authentication.AuthenticationHandler;
import com.daldator.jcms.caddy.Caddy;
import com.daldator.jcms.comparator.ComparatorManager;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.context.JcmsMessage;
import com.daldator.jcms.portlet.PortalManager;
import com.daldator.jcms.security.SecurityAlertBuilder;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DelegationAuthenticationHandler extends AuthenticationHandler {

  private static final Logger logger = Logger.getLogger(DelegationAuthenticationHandler.class);

  public static final int ORDER_DELEGATION_HANDLER = -60;

  static final String SULOGIN_REQUEST_PARAM_NAME = "JCMS_sulogin";
  /**
   * Session key of the List of member id strings written by updateSuHistory and read by
   * getSuHistory.
   */
  private static final String SUHISTORY_SESSION_ATTRIBUTE_NAME = "suHistory";

  /**
   * Each constant is stored as its own Boolean attribute on the context, so several can be set in
   * one call, for example LOGGED_WITH_DELEGATION together with DELEGATION_LOGIN.
   */
  public enum DelegationAuthState {
    SKIPPED_DISABLED,
    SKIPPED_NO_SULOGIN_PARAM,
    SKIPPED_NOT_LOGGED,
    FAILED_INVALID_SULOGIN_PARAM,
    FAILED_UNAUTHORIZED,
    FAILED_CSRF,
    LOGGED_WITH_DELEGATION,
    DELEGATION_LOGIN,
    DELEGATION_LOGBACK,
    ;
    /**
     * Only the attribute's presence is checked, and a null context gives false.
     */
    public boolean isSet(AuthenticationContext authContext) {
      return authContext != null && authContext.getAttribute(getAttributeName()) != null;
    }

    void set(AuthenticationContext authContext) {
      if (authContext != null) {
        authContext.setAttribute(getAttributeName(), Boolean.TRUE);
      }
    }

    /**
     * For example, FAILED_CSRF is stored under "auth-mgr.delegation-state.FAILED_CSRF".
     */
    private String getAttributeName() {
      return "auth-mgr.delegation-state." + toString();
    }
  }

  public static final String PROP_ENABLED = "auth-mgr.delegation-enabled";
  public static final String PROP_EXCLUDED_MBR_IDS = "auth-mgr.delegation.excluded-mbr-ids";
  public static final String PROP_REQUIRES_CSRF_TOKEN = "auth-mgr.delegation.require-csrf-token";

  /**
   * These defaults apply until loadProperties runs.
   */
  boolean isDelegationEnabled = true;
  /**
   * Holds member ids, which are compared with Member.getId() in canDelegateTo and
   * isExcludedFromDelegation.
   */
  Set<String> membersIdExcludedFromDelegationSet = new HashSet<>();

  boolean requireCSRFtoken = true;

  private static final DelegationAuthenticationHandler singleton = new DelegationAuthenticationHandler(ORDER_DELEGATION_HANDLER);

  public static final DelegationAuthenticationHandler getInstance() {
    return singleton;
  }

  private DelegationAuthenticationHandler(int order) {
    super(order);
  }

  @Override
  public void loadProperties() {
    isDelegationEnabled = channel.getBooleanProperty(PROP_ENABLED, true);
    // A new set is built each time, so ids removed from the property stop being excluded on
    // reload.
    membersIdExcludedFromDelegationSet = new HashSet<>();
    membersIdExcludedFromDelegationSet.addAll(Util.splitToList(channel.getProperty(PROP_EXCLUDED_MBR_IDS), ", "));
    requireCSRFtoken = channel.getBooleanProperty(PROP_REQUIRES_CSRF_TOKEN, true);
  }

  @Override
  public void login(AuthenticationContext context) throws IOException {
    // When disabled, only SKIPPED_DISABLED is recorded and the request passes on untouched.
    if (!isDelegationEnabled) {
      DelegationAuthState.SKIPPED_DISABLED.set(context);
      context.doChain();
      return;
    }

    Member loggedMember;

    // the Su feature is used only if the current authentication has already passed (typically with a login/password authentication)
    if (context.isLogged()) {
      String login = context.getRequest().getParameter(SULOGIN_REQUEST_PARAM_NAME);

      // JCMS_sulogin parameter is available in the request
      if (login != null) {
        // An unknown login, or a member that is not an account, ends in
        // FAILED_INVALID_SULOGIN_PARAM, and the original member stays logged.
        Member sulogged = channel.getMemberFromLogin(login);

        // We try te verify the login parameter from the 'sulogin' parameter
        if (sulogged != null && sulogged.isAccount()) {
          HttpServletRequest request = context.getRequest();
          loggedMember = context.getLoggedMember();

          // On refusal, a warning is queued in the session and a redirect goes to the private
          // login page if the channel requires authentication, otherwise to the public one;
          // doChain is still called afterwards.
          if (!canDelegateTo(loggedMember, sulogged, context.getRequest())) {
            DelegationAuthState.FAILED_UNAUTHORIZED.set(context);
            JcmsContext.addMsgSession(context.getRequest(), new JcmsMessage(JcmsMessage.Level.WARN, JcmsUtil.glp(context.getUserLang(), "msg.login.delegation-not-authorized")));
            context.sendRedirect(channel.isAuthenticationRequired() ? ResourceHelper.getPrivateLogin() : ResourceHelper.getLogin());
            context.doChain();
            return;
          }

          if (requireCSRFtoken) {
            // expose the logged member to the CSRF check
            request.setAttribute("loggedMember", loggedMember);
            final boolean validCSRF = HttpUtil.checkCSRF(request);
            request.setAttribute("loggedMember", null);
            if (!validCSRF) {
              DelegationAuthState.FAILED_CSRF.set(context);
              JcmsContext.addMsgSession(context.getRequest(),
                  new JcmsMessage(JcmsMessage.Level.WARN, JcmsUtil.glp(context.getUserLang(), "msg.security.csrf",
                      "delegation",
                      ServletUtil.getRequestId(request))));
              context.sendRedirect(channel.isAuthenticationRequired() ? ResourceHelper.getPrivateLogin() : ResourceHelper.getLogin());
              context.doChain();
              return;
            }
          }

          // The logged member changes only after both checks have passed.
          DelegationAuthState.LOGGED_WITH_DELEGATION.set(context);
          context.setLoggedMember(sulogged);
          if (sulogged.isDisabled()) {
            request.setAttribute("com.daldator.jcms.authentication.AuthenticationContext.FORCED_INVALID_SETLOGGEDMEMBER", sulogged);
          }

          final Member oldMbr = loggedMember;
          final Member newMbr = context.getLoggedMember();

          // update log and alert
          if (!getSuHistory(request).contains(newMbr)) {
            DelegationAuthState.DELEGATION_LOGIN.set(context);
            updateSuHistory(request, loggedMember);
            JcmsUtil.setLog4jNDCMemberInfo(request, newMbr);
            JcmsUtil.logSecurityIssue(logger, Level.INFO,
                "Member \"" + loggedMember + "\" (" + loggedMember.getId() + ") is logging in as \"" + newMbr + "\" (" + newMbr.getId() + ")");

            // The alert goes out only on forward switches, not on returns.
            sendDelegationAlert(loggedMember, newMbr);

            context.setAttribute("delegation.login", Boolean.TRUE);
            context.setAttribute("delegation.login.old-mbr", oldMbr);
            context.setAttribute("delegation.login.new-mbr", newMbr);

          } else {
            DelegationAuthState.DELEGATION_LOGBACK.set(context);
            updateSuHistory(request, newMbr);
            JcmsUtil.setLog4jNDCMemberInfo(request, newMbr);

            JcmsUtil.logSecurityIssue(logger, Level.INFO,
                "Member \"" + loggedMember + "\" (" + loggedMember.getId() + ") is logging out, back to user \"" + newMbr + "\" (" + newMbr.getId()
                    + ")");

            context.setAttribute("delegation.logout", Boolean.TRUE);
            context.setAttribute("delegation.logout.old-mbr", oldMbr);
            context.setAttribute("delegation.logout.new-mbr", newMbr);
          }

          // Reset the session cache/caddy as the Session must now be considered as totally new for the "new" authenticated member
          channel.getCacheManager().removeSessionEntries(request.getSession());
          Caddy.getCaddy(request).clear();
          PortalManager.removeAction(request, null, "Mode");

        } else {
          DelegationAuthState.FAILED_INVALID_SULOGIN_PARAM.set(context);
        }
      } else {
        DelegationAuthState.SKIPPED_NO_SULOGIN_PARAM.set(context);
      }
    } else {
      DelegationAuthState.SKIPPED_NOT_LOGGED.set(context);
    }

    context.doChain();
  }

  public boolean isEnabled() {
    return isDelegationEnabled;
  }

  /**
   * The order of checks matters. The history check comes first, so a return to an earlier member
   * succeeds even if that member is now excluded or disabled, or the current member is not an
   * admin. It needs a request with an existing session; with a null request the history is empty
   * and only the rules below apply.
   */
  public boolean canDelegateTo(Member loggedMember, Member targetMember, HttpServletRequest request) {
    // current suHistory members are authorized
    if (loggedMember != null && targetMember != null && getSuHistory(request).contains(targetMember)) {
      return true;
    }

    if (loggedMember == null || !loggedMember.isAccount() || loggedMember.isDisabled()) {
      return false;
    }

    if (targetMember == null || !targetMember.isAccount()) {
      return false;
    }

    // do not allow switching to yourself
    if (JcmsUtil.isSameId(loggedMember, targetMember)) {
      return false;
    }

    // targetMember in excluded member list
    if (membersIdExcludedFromDelegationSet.contains(targetMember.getId())) {
      return false;
    }

    // allow admin member to unlock disabled account
    if (targetMember.isDisabled()) {
      return loggedMember != null && loggedMember.isAdmin();
    }

    // allow admin member to use delegation on all active accounts
    if (loggedMember.isAdmin()) {
      return true;
    }

    // RBAC delegation is defined for loggedMember
    if (Util.notEmpty(loggedMember.getDelegationHolderSet()) && loggedMember.getDelegationHolderSet().contains(targetMember)) {
      return true;
    }

    return false;
  }

  /**
   * The alert is addressed to the target member. The rationale key ends in "admin" or "user"
   * depending on whether the source member is an admin, and it is resolved in the target's
   * language.
   */
  public void sendDelegationAlert(final Member from, Member to) {
    new SecurityAlertBuilder( "auth-delegation") {
      @Override
      protected void addParams(Member mbr, Map<String, String> alertParams, String markup) {
        super.addParams(mbr, alertParams, markup);
        alertParams.put("member", AlertUtil.getDataRepresentation(from, markup, to));
        alertParams.put("delegation-rational", JcmsUtil.glp(to.getLanguage(), "alert.msg.security.auth-delegation.rational." + (from.isAdmin() ? "admin" : "user")));
      }
    }.sendAlert( to);
  }

  /**
   * Returns the member's delegation holders in a new set sorted by name and passed through a
   * selector built on canDelegateTo. The selector gets a null request, so the history shortcut
   * never applies. When delegation is disabled, the member is null or it has no holders, the
   * result is an empty tree set.
   */
  public Set<Member> getDelegationHolderSet(final Member mbr) {
    if (!isEnabled() || mbr == null) {
      return Util.emptyTreeSet();
    }

    Set<Member> holders = mbr.getDelegationHolderSet();

    if (Util.isEmpty(holders)) {
      return Util.emptyTreeSet();
    }

    TreeSet<Member> tset = new TreeSet<>(ComparatorManager.getComparator(Member.class, "name"));
    tset.addAll(holders);
    JcmsUtil.applyDataSelector(tset, new DataSelector() {
      @Override
      public boolean isSelected(Data data) {
        if (!(data instanceof Member)) {
          return false;
        }
        return canDelegateTo(mbr, (Member) data, null);
      }
    });

    return tset;
  }

  /**
   * Copies the members into a set sorted by name, with a selector that rejects non-Member data and
   * members excluded by isExcludedFromDelegation.
   */
  public Set<Member> filterExcludedMember(Set<Member> members) {
    TreeSet<Member> tset = new TreeSet<>(ComparatorManager.getComparator(Member.class, "name"));
    tset.addAll(members);
    JcmsUtil.applyDataSelector(tset, new DataSelector() {
      @Override
      public boolean isSelected(Data data) {
        if (!(data instanceof Member)) {
          return false;
        }
        final Member member = (Member) data;
        return !isExcludedFromDelegation(member);
      }
    });
    return tset;
  }

  public boolean isExcludedFromDelegation(Member member) {
    // Null is treated as not excluded, while any member that is not an account is excluded.
    if (member == null) {
      return false;
    }

    if (!member.isAccount()) {
      return true;
    }

    if (membersIdExcludedFromDelegationSet.contains(member.getId())) {
      return true;
    }

    return false;
  }

  @SuppressWarnings("unchecked")
  static final void updateSuHistory(HttpServletRequest request, Member previousMember) {
    List<String> suHistorySet = (List<String>) request.getSession().getAttribute(SUHISTORY_SESSION_ATTRIBUTE_NAME);

    if (suHistorySet == null) {
      suHistorySet = new ArrayList<>();
      request.getSession().setAttribute(SUHISTORY_SESSION_ATTRIBUTE_NAME, suHistorySet);
    }
    // member already exist : clean after this member
    int index = suHistorySet.indexOf(previousMember.getId());
    if (index == -1) {
      suHistorySet.add(previousMember.getId());
    } else {
      // clean values after retrieved highest member
      suHistorySet.subList(index, suHistorySet.size()).clear();
    }
  }

  @SuppressWarnings("unchecked")
  public static final List<Member> getSuHistory(HttpServletRequest request) {
    if (request == null) {
      return Collections.emptyList();
    }
    // Passing false means reading the history never creates a session.
    HttpSession session = request.getSession(false);
    if (session == null) {
      return Collections.emptyList();
    }

    List<String> memberIds = (List<String>) session.getAttribute(SUHISTORY_SESSION_ATTRIBUTE_NAME);
    // deserialize
    Set<Member> retList = JcmsUtil.idCollectionToDataSet(memberIds, Member.class);
    return new ArrayList<>(retList);
  }

  public static final String getSuLink(Member mbr) {
    // The login is URL-encoded into an index.jsp link. A CSRF token from the channel's current
    // servlet request is appended unless requireCSRFtoken has been turned off.
    String rLink = "index.jsp?" + SULOGIN_REQUEST_PARAM_NAME + "=" + HttpUtil.encodeForURL(mbr.getLogin());
    return singleton != null && !singleton.requireCSRFtoken ? rLink : HttpUtil.getUrlWithCSRFToken(rLink, channel.getCurrentServletRequest(), true);
  }

}
