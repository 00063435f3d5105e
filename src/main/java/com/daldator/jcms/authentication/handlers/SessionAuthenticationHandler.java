package com.daldator.jcms.authentication.handlers;

import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.authentication.AuthenticationContext;
import com.daldator.jcms.authentication.AuthenticationHandler;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * <p>
 * Authentication handler that load the authentication information from session.
 * </p>
 * <p>
 * Disabling it means the logged member is never restored from the session.
 * </p>
 * 
 */
public class SessionAuthenticationHandler extends AuthenticationHandler {

  /**
   * Revision
   */
  public static final String REVISION = "$Revision: 107554 $";

  private static final Logger logger = Logger.getLogger(SessionAuthenticationHandler.class);

  /**
   * Session key for the logged member's id. storeSessionAuthentication writes it and
   * checkAuthenticationFromSession reads it.
   */
  static final String         SESSION_AUTH_ATTRIBUTE_NAME = "loggedMemberId";
  /**
   * At -90 this order is lower than the simple (-70) and silent parameters (-50) handler orders.
   */
  public static final int     ORDER_SESSION_HANDLER       = -90;

  //
  // Properties processed by this handler.
  //

  /**
   * Is session authentication handler enabled.
   */
  boolean isSessionAuthEnabled = true;

  /**
   * Singleton
   */
  private static final SessionAuthenticationHandler singleton = new SessionAuthenticationHandler(ORDER_SESSION_HANDLER);

  public static final SessionAuthenticationHandler getInstance() {
    return singleton;
  }

  private SessionAuthenticationHandler(int order) {
    super(order);
  }

  @Override
  public void loadProperties() {
    isSessionAuthEnabled = channel.getBooleanProperty("auth-mgr.sessionauth-enabled", true);
  }

  @Override
  public void login(AuthenticationContext context) throws IOException {
    if (!isSessionAuthEnabled) {
      context.doChain();
      return;
    }

    if (!context.isLogged()) {
      Member member = checkAuthenticationFromSession(context.getRequest());

      // The member read from the session is not a valid account:
      // it is only used if it was explicitly stored as a forced invalid member.
      if (member != null && !member.isValidAccount()) {
        // A member that is not a valid account is kept only when its id equals
        // "forcedInvalidLoggedMemberId". storeSessionAuthentication writes that id only for a
        // disabled member flagged in the request.
        String attr = (String) context.getRequest().getSession().getAttribute("forcedInvalidLoggedMemberId");
        if (attr == null || !attr.equals(member.getId())) {
          member = null;
        }
      }

      if (member != null) {
        logger.debug("Authentication processed using session attributes");
        context.setLoggedMember(member);

        // A disabled member is flagged in the request so that it can still be stored in the session.
        if (member.isDisabled()) {
          // storeSessionAuthentication checks this request attribute after the chain. Without it,
          // the disabled member would not be written back to the session.
          context.getRequest().setAttribute("com.daldator.jcms.authentication.AuthenticationContext.FORCED_INVALID_SETLOGGEDMEMBER", member);
        }
      }
    }

    // Continue the chain, then store the memberId in the session
    context.doChain();
    // This runs after doChain, so a member logged by any later handler is also stored. It also
    // runs when the request was already logged on entry.
    storeSessionAuthentication(context.getRequest(), context.getLoggedMember());
  }

  /**
   * Checks if there is any member currently stored in user's session or in
   * the request attributes.
   *
   * @param request
   * @return the member stored in session or request attribute or null
   */
  public static final Member checkAuthenticationFromSession(HttpServletRequest request) {
    // If a member id is stored in the session
    if (request.getSession().getAttribute(SESSION_AUTH_ATTRIBUTE_NAME) != null) {
      // The session id takes precedence. The "loggedMember" request attribute is read only when no
      // id is in the session.
      String memberId = (String) request.getSession().getAttribute(SESSION_AUTH_ATTRIBUTE_NAME);
      return channel.getMember(memberId);
    }
    // Or a member set as request attribute
    else if (request.getAttribute("loggedMember") != null && request.getAttribute("loggedMember") instanceof Member) {
      return ((Member) request.getAttribute("loggedMember"));
    }
    return null;
  }

  /**
   * Store authenticated member in request session.
   *
   * @param request the request containing the session to maintain
   * @param member  the authenticated member to store in session
   */
  public static final void storeSessionAuthentication(HttpServletRequest request, Member member) {

    // Nothing to store without a member.
    if (member == null) {
      return;
    }

    // A Member with contact profile is not stored in the session.
    if (member.isContact()) {
     // Contacts are never stored, so their login lasts only for this request.
     return;
    }

    // If the member is disabled, but the attribute FORCED_INVALID_SETLOGGEDMEMBER does not hold this member, we do not store the member.
    if (member.isDisabled()) {
      // A disabled member is stored only if it matches the member flagged during login. Otherwise
      // neither attribute is written.
      if (!JcmsUtil.isSameId(member, (Member) request.getAttribute("com.daldator.jcms.authentication.AuthenticationContext.FORCED_INVALID_SETLOGGEDMEMBER"))) {
        return;
      }

      // Store that the member was invalid but explicitly authorized
      request.getSession().setAttribute("forcedInvalidLoggedMemberId", member.getId());
    }

    // This replaces any member id stored earlier in the session.
    request.getSession().setAttribute(SESSION_AUTH_ATTRIBUTE_NAME, member.getId());
  }

}
