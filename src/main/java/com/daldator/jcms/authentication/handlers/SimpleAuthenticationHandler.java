package com.daldator.jcms.authentication.handlers;

import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.ResourceHelper;
import com.daldator.jcms.authentication.AuthenticationContext;
import com.daldator.jcms.authentication.AuthenticationHandler;
import com.daldator.jcms.authentication.AuthenticationManager;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.context.JcmsMessage;
import com.daldator.jcms.handler.EditMemberHandler;
import com.daldator.jcms.security.BCryptUtil;
import com.daldator.jspengine.FakedServletRequest;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * <p>
 * Authentication handler that uses login/password parameters.
 * </p>
 * <p>
 * The authentication also trigger a redirection to get back on the same (clean)
 * URL.
 * </p>
 *
 */
public final class SimpleAuthenticationHandler extends AuthenticationHandler {

  /**
   * Revision
   */
  public static final String REVISION = "$Revision: 135760 $";

  private static final Logger logger = Logger.getLogger(SimpleAuthenticationHandler.class);

  /**
   * At -70 this order lies between the session (-90) and silent parameters (-50) handler orders.
   */
  public static final int ORDER_SIMPLE_HANDLER = -70;

  /**
   * If this property is false, LDAP accounts cannot log in with a local password. It defaults to
   * true.
   */
  public static final String LDAP_USER_LOCAL_PASSWORD_AUTHORIZED_PROP = "auth-mgr.ldap-user.local-password-authorized";

  /**
   * Possible states for given AuthenticationContext regarding the simple authentication handling.
   */
  public enum SimpleAuthState {

    /** This handler is disabled */
    SKIPPED_DISABLED,

    /** No login and password provided */
    SKIPPED_NO_CREDENTIALS,

    /** Another handler logged a member during the chain.  */
    SKIPPED_ALREADY_LOGGED,

    /** Authentication failed because of a CSRF issue */
    FAILED_CSRF,

    /** Authentication failed because provided credentials were invalid (failed credential check or invalid member) */
    FAILED_INVALID_CREDENTIALS,

    /** User is logged succesfully using a username and a password */
    LOGGED_WITH_SIMPLE_AUTH,

    /** A redirection is sent */
    REDIRECT;

    public boolean isSet(AuthenticationContext context) {
      return context != null && context.getAttribute(getAttributeName()) != null;
    }

    void set(AuthenticationContext context) {
      if (context != null) {
        context.setAttribute(getAttributeName(), Boolean.TRUE);
      }
    }

    private String getAttributeName() {
      return "auth-mgr.simpleauth-state." + toString();
    }
  }

  //
  // Properties processed by this handler.
  //

  /**
   * Is simple authentication handler enabled. Simple authentication checks the member's password is valid.
   */
  boolean isSimpleAuthEnabled = true;

  /**
   * Check the request passes the CSRF check
   * (cf. {@link HttpUtil#checkCSRF(javax.servlet.http.HttpServletRequest)}).
   */
  boolean checkCSRF = true;

  /**
   * When true, a member whose BCrypt hash is outside the configured rounds range is refused and
   * told to reset the password.
   */
  static boolean informUserOnOldPassword = false;

  // Disabled by default: any change in the security constraints could lock users out of their account
  static boolean refusePasswordNoLongerMatchingSecurityConstraints = false;

  /**
   * Singleton
   */
  private static final SimpleAuthenticationHandler singleton = new SimpleAuthenticationHandler(ORDER_SIMPLE_HANDLER);

  public static final SimpleAuthenticationHandler getInstance() {
    return singleton;
  }

  private SimpleAuthenticationHandler(int order) {
    super(order);
  }

  @Override
  public void loadProperties() {
    isSimpleAuthEnabled = channel.getBooleanProperty("auth-mgr.simpleauth-enabled", true);
    checkCSRF = channel.getBooleanProperty("auth-mgr.simpleauth.check-csrf", true);
    informUserOnOldPassword = channel.getBooleanProperty("auth-mgr.simpleauth.inform-user-of-old-password", false);

    refusePasswordNoLongerMatchingSecurityConstraints = channel.getBooleanProperty("auth-mgr.simpleauth.refuse-password-not-matching-security-constraint", false);

  }

  @Override
  public void login(AuthenticationContext context) throws IOException {

    if (!isSimpleAuthEnabled) {
      SimpleAuthState.SKIPPED_DISABLED.set(context);
      context.doChain();
      return;
    }

    // No credentials provided: nothing to do for this handler
    if (!context.isCredentialProvided()) {
      SimpleAuthState.SKIPPED_NO_CREDENTIALS.set(context);
      context.doChain();
      return;
    }

    // If there is a login parameter but it is empty. Set warning information.
    if (Util.isEmpty(context.getLogin())) {
      logger.debug("Authentication failed, no login provided");
      context.setWarningMsg("msg.login.bad-authentication");
      SimpleAuthState.FAILED_INVALID_CREDENTIALS.set(context);
      // This returns without calling doChain. The remaining handlers do not run when the login
      // parameter is empty.
      return;
    }

    // If there is a password parameter but it is empty. Set warning information.
    if (Util.isEmpty(context.getPassword())) {
      logger.debug("Authentication failed, no password provided, login: \"" + context.getLogin() + "\"");
      context.setWarningMsg("msg.login.bad-authentication");
      SimpleAuthState.FAILED_INVALID_CREDENTIALS.set(context);
      // As with the empty login, the chain is not continued when the password is empty.
      return;
    }

    //
    // At this point, authentication parameters are filled in (not null, not empty String)
    //
    Member currentlyLoggedMember = context.getLoggedMember();

    // Continue the chain of Handler
    context.doChain();

    // If another handler logged a member during the chain
    if (context.isLogged() && currentlyLoggedMember != context.getLoggedMember()) {
      // Another handler's login takes precedence. The supplied credentials are neither
      // CSRF-checked nor verified. The comparison is by reference.
      SimpleAuthState.SKIPPED_ALREADY_LOGGED.set(context);
    }

    // Check if there is a CSRF issue, only if there is no other authorized login.
    else if (checkCSRF && !(context.getRequest() instanceof FakedServletRequest) && !HttpUtil.checkCSRF(context.getRequest())) {
      // FakedServletRequest instances skip the CSRF check. The warning goes into the session
      // messages. The logged member is unchanged, so no redirect follows.
      JcmsContext.addMsgSession(context.getRequest(), new JcmsMessage(JcmsMessage.Level.WARN, JcmsUtil.glp(context.getUserLang(), "msg.security.csrf", "authentication", ServletUtil.getRequestId(context.getRequest()))));
      SimpleAuthState.FAILED_CSRF.set(context);
    }

    else {
      // Check credentials
      Member member = getAuthenticatedMember(context.getLogin(), context.getPassword(), context);
      // A non-valid account gets the same "bad-authentication" warning as a wrong password.
      if (member != null && member.isValidAccount()) {
        logger.debug("Authentication processed using JCMS Member's login/password");
        context.setLoggedMember(member);
        HttpDigestAuthenticationHandler.updateHA1OfLoggedMember(member, context.getPassword());
        SimpleAuthState.LOGGED_WITH_SIMPLE_AUTH.set(context);
      } else {
        context.setWarningMsg("msg.login.bad-authentication");
        SimpleAuthState.FAILED_INVALID_CREDENTIALS.set(context);
      }
    }

    // If the logged member has changed, redirect back to the page (without authentication parameters)
    if (currentlyLoggedMember != context.getLoggedMember()) {
      // This is also reached when another handler logged a member during the chain. The redirect
      // goes to the validated "redirect" parameter or to the current URL without its
      // authentication parameters, so a reload does not resubmit credentials.
      SimpleAuthState.REDIRECT.set(context);
      String redirect = HttpUtil.getValidHttpUrl(context.getRequest(), "redirect");
      if (Util.notEmpty(redirect)) {
        context.sendRedirect(redirect);
      } else {
        AuthenticationManager instance = AuthenticationManager.getInstance();

        // This removes "redirect", "JCMS_" and the configured login, password and op-login
        // parameter names. All other parameters are kept.
        String url = ServletUtil.getAbsUrlWithUpdatedParams(
            context.getRequest(),
            new String[] {}, new String[] {},
            new String[] { "redirect", "JCMS_", // no auth-related parameters
                instance.getLoginParameter(),
                instance.getPasswordParameter(),
                instance.getPasswordParameter(),
                instance.getOpLoginParameter(), }, false);

        context.sendRedirect(url);
      }
    }

  }

  /**
   * The chain runs first, so later handlers log out before the session is invalidated. Without a
   * valid "redirect" URL, the redirect falls back to index.jsp.
   */
  @Override
  public void logout(AuthenticationContext context) throws IOException {

    // Continue the chain of Handler
    context.doChain();

    // User is logged out: remove session
    context.invalidateSession();

    // Redirection:
    context.sendRedirect(Util.getString(HttpUtil.getValidHttpUrl(context.getRequest(), "redirect"), "index.jsp"));
  }

  /**
   * Test a login / password pair with simple authentication scheme.
   * @param login    the login
   * @param password the password
   * @return the authenticated {@link Member} or null otherwise
   */
  public static final Member getAuthenticatedMember(String login, String password) {
    // With a null context, no session message is added. The old-password and password-rule
    // refusals are skipped.
    return getAuthenticatedMember(login, password, null);
  }

  /*
   * Internal way to test a login / password pair with simple authentication scheme.
   * If context is not null, security rules (such as inform user of old password) may be checked
   */
  private static final Member getAuthenticatedMember(String login, String password, AuthenticationContext context) {
    Member member = channel.getMemberFromLogin(login);
    // A member with no stored password can never log in through this handler.
    if (member == null || member.getPassword() == null) { // cannot authenticate member without password
      return null;
    }
    // The property defaults to true, so LDAP accounts may use a local password unless it is
    // disabled.
    if (member.isLdapAccount() && !channel.getBooleanProperty(LDAP_USER_LOCAL_PASSWORD_AUTHORIZED_PROP, true)) {
      return null;
    }

    // This runs before the password comparison. The reset message is added, and the login refused,
    // whatever password was sent. LDAP accounts are exempt.
    if (informUserOnOldPassword && context != null && member.isAllAuthentication() && !member.isLdapAccount() && BCryptUtil.isOutOfRangeBCryptHash(member.getPassword(), channel.getBcryptLogRoundsMin(), channel.getBcryptLogRoundsMax())) {
      String redirectUrl = channel.isAuthenticationRequired() ? ResourceHelper.getPrivateMailPassword() : ResourceHelper.getMailPassword();
      JcmsMessage msg = new JcmsMessage(JcmsMessage.Level.INFO, JcmsUtil.glp(context.getUserLang(), "msg.login.password-reset-required", redirectUrl));
      JcmsContext.addMsgSession(context.getRequest(), msg);
      return null;
    }

    String hashCompare = member.getPassword();
    // This compares the clear password with the stored hash.
    if (channel.checkCrypt(password, hashCompare)) {

      // Refuse a correct password that no longer matches the password rules
      if (refusePasswordNoLongerMatchingSecurityConstraints) {
        // LDAP accounts and calls without a context keep their correct password even when it
        // breaks the current rules.
        if (context != null && !member.isLdapAccount()) {
          // The user is asked to reset the password
          if (!EditMemberHandler.validatePasswordsRules(null, login, password)) {
            String redirectUrl = channel.isAuthenticationRequired() ? ResourceHelper.getPrivateMailPassword() : ResourceHelper.getMailPassword();
            // The email is appended URL-encoded, and only when the member has one.
            redirectUrl = redirectUrl + (Util.notEmpty(member.getEmail()) ? "?email=" + ServletUtil.encodeURL(member.getEmail()) : "");

            JcmsMessage msg = new JcmsMessage(JcmsMessage.Level.INFO, JcmsUtil.glp(context.getUserLang(), "msg.login.password-reset-required", redirectUrl));

            JcmsContext.addMsgSession(context.getRequest(), msg);
            return null;
          }
        }
      }

      return member;
    }

    return null;
  }

}
