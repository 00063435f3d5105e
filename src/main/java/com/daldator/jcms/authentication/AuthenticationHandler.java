package com.daldator.jcms.authentication;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Member;
import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginComponent;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Class to extend to provide custom authentication features.
 * <p>
 * An {@link AuthenticationManager} contains an ordered collection of components that extend this
 * class.<br />
 * During a login or logout operation, the {@link AuthenticationManager} will rely on every
 * AuthenticationHandlers sequentially without returning to the {@link AuthenticationManager} caller
 * at each step. See {@link #login(AuthenticationContext)} for more detail about the processing
 * chain.
 * </p>
 *
 * @see com.daldator.jcms.plugin.Plugin
 * @see com.daldator.jcms.authentication.AuthenticationContext
 * @see com.daldator.jcms.authentication.AuthenticationManager
 */
public abstract class AuthenticationHandler implements Comparable<AuthenticationHandler>, PluginComponent {

  public static final String REVISION = "$Revision: 126116 $";

  /** Generic message. Cannot give syntax error details for security-breach reason. */
  public static final String GENERIC_BAD_AUTHENTICATION_MSG = "msg.login.bad-authentication";

  /** Channel instance */
  protected static final Channel channel = Channel.getChannel();

  /**
   * Handlers are sorted by ascending order, so lower values run earlier in the chain.
   */
  private int order = 0;

  public AuthenticationHandler() {
    // Default constructor
  }

  public AuthenticationHandler(int order) {
    this.order = order;
  }

  /**
   * Method to implement in order to reload properties related to the current AuthenticationHandler
   */
  public void loadProperties() {
    // Default method: does nothing
  }

  @Override
  public boolean init(Plugin plg) {
    return true;
  }

  /**
   * Process a login operation. If you override this method, don't forget to call
   * {@link AuthenticationContext#doChain()} in order to continue the processing to other
   * AuthenticationHandler processing to be executed after your {@link AuthenticationHandler}.
   * Don't forget too to use {@link AuthenticationContext} throttle related methods (to prevent
   * password bruteforce attacks). See {@link AuthenticationContext#recordAuthenticationFailure}
   * <p>
   * Here is some pseudo-code, for a better usage idea:
   *
   * <pre>
   * public void login(AuthenticationContext ctx) throws IOException {
   * 
   *   // Perform your login operation
   *   if(memberLogged == true) {
   *     ctx.setLoggedMember(mbrToBeLogged);
   *   }
   * 
   *   ctx.doChain();
   * 
   *   if (!ctx.isLogged()) {
   *     ctx.recordAuthenticationFailure(ctx.getLogin(), this.getClass());
   *   }
   * 
   * }
   * </pre>
   * 
   * </p>
   * <p>
   * Usual 'login' sequence is as follows:
   * <ol>
   * <li>Calls {@link AuthenticationManager#login(String, String)} or {@link AuthenticationManager#login(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, Locale)}</li>
   * <li>Creates a new {@link AuthenticationContext}.</li>
   * <li>Invokes {@link AuthenticationContext#doChain()}</li>
   * <li>Invokes all {@link AuthenticationHandler#login(AuthenticationContext)} defined before</li>
   * </ol>
   * </p>
   *
   * @param ctx
   *          The {@link AuthenticationContext} for this operation
   */
  public void login(final AuthenticationContext ctx) throws IOException {
    // The default only passes control on. A subclass that does not call doChain() stops every
    // handler after it.
    ctx.doChain();
  }

  /**
   * Tells whether the logout may proceed. By default returns the result of the previous handlers.
   */
  public boolean canLogout(HttpServletRequest req, HttpServletResponse res, Locale locale, Member currMbr, boolean previousResult) {
    // Each handler gets the previous handler's verdict and may keep, veto or grant it;
    // AuthenticationManager starts from its CSRF check.
    return previousResult;
  }

  /**
   * Same as {@link #login(AuthenticationContext)} but for a logout operation.
   * <p>
   * Usual 'logout' sequence is as follows:
   * <ol>
   * <li>Calls {@link AuthenticationManager#logout(HttpServletRequest, HttpServletResponse, String, Member)} or {@link AuthenticationManager#logout(HttpServletRequest, HttpServletResponse, Locale, Member)}</li>
   * <li>Call {@link AuthenticationHandler#canLogout(HttpServletRequest, HttpServletResponse, Locale, Member, boolean) canLogout}</li>
   * <li>If current user is allowed to log out, creates a new {@link AuthenticationContext}.</li>
   * <li>Invokes {@link AuthenticationContext#doChain()}</li>
   * <li>Invokes all {@link AuthenticationHandler#logout(AuthenticationContext)} defined before</li>
   * </ol>
   * </p>
   *
   * @see #login(AuthenticationContext)
   */
  public void logout(AuthenticationContext ctx) throws IOException {
    ctx.doChain();
  }

  // ===== Utils =====
  // =================

  /**
   * Compare 2 instances of {@link AuthenticationHandler} according to their order.
   */
  @Override
  public final int compareTo(AuthenticationHandler hdlr) {
    // A null handler sorts before every handler.
    if (hdlr == null) {
      return 1;
    }
    // e.g. a handler with order 10 sorts before one with order 20.
    if (order > hdlr.order) {
      return 1;
    } else if (order < hdlr.order) {
      return -1;
    } else {
      // Consider first the class name comparison (just as a trick to differentiate multiple
      // handler having the same order)
      int res = this.getClass().getName().compareTo(hdlr.getClass().getName());
      if (res != 0) {
        return res;
      }
      // Consider second their instance (just as a trick to differentiate multiple instance having
      // the same class)
      return hashCode() - hdlr.hashCode();
    }
  }

  @Override
  public final boolean equals(Object o) {
    if (!(o instanceof AuthenticationHandler)) {
      return false;
    }
    // Equality follows compareTo, so it changes when the order changes.
    return compareTo((AuthenticationHandler) o) == 0;
  }

  /**
   * Return the order of evaluation for this {@link AuthenticationHandler}.
   *
   * @return the order of evaluation for this {@link AuthenticationHandler}
   */
  public int getOrder() {
    return order;
  }

  /**
   * Modifies the order of evaluation for this {@link AuthenticationHandler}.
   *
   * @param order
   *          The new order to set
   */
  public void setOrder(int order) {
    // Changing the order of a handler already held in a sorted set does not move it;
    // AuthenticationManager.readOrdersFromProperties() rebuilds the set for that reason.
    this.order = order;
  }

}
