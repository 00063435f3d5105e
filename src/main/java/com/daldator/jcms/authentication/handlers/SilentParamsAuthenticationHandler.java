package com.daldator.jcms.authentication.handlers;

import com.daldator.jcms.Member;
import com.daldator.jcms.authentication.AuthenticationContext;
import com.daldator.jcms.authentication.AuthenticationHandler;
import com.daldator.jcms.authentication.AuthenticationManager;
import com.daldator.util.Util;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * <p>
 * Authentication handler using silent login/password parameters.
 * </p>
 *
 */
public class SilentParamsAuthenticationHandler extends AuthenticationHandler {

  /**
   * Revision
   */
  public static final String REVISION = "$Revision: 125984 $";

  private static final Logger logger = Logger.getLogger(SilentParamsAuthenticationHandler.class);

  /**
   * At -50 this order is higher than the session (-90) and simple (-70) handler orders.
   */
  public static final int ORDER_SILENT_PARAM_HANDLER = -50;

  /**
   * Possible states for given AuthenticationContext regarding the silent parameter handling.
   */
  public enum SilentParamsAuthState {

    /** This handler is disabled */
    SKIPPED_DISABLED,

    /** No silent parameters provided */
    SKIPPED_NO_SILENT_PARAMS,

    /** The request is already logged.  */
    SKIPPED_ALREADY_LOGGED,

    /** Authentication failed because provided silent parameters were invalid (failed credential check) */
    FAILED_INVALID_SILENT_PARAMS,

    /** User is logged succesfully using silent parameters */
    LOGGED_WITH_SILENTPARAMS;

    /**
     * Each state has its own attribute, so several states can be set on one context. A null
     * context is never set.
     */
    public boolean isSet(AuthenticationContext context) {
      return context != null && context.getAttribute(getAttributeName()) != null;
    }

    /**
     * A null context is ignored. This lets the public overload run the check without recording any
     * state.
     */
    void set(AuthenticationContext context) {
      if (context != null) {
        context.setAttribute(getAttributeName(), Boolean.TRUE);
      }
    }

    private String getAttributeName() {
      // For example, LOGGED_WITH_SILENTPARAMS uses
      // "auth-mgr.silentparams-state.LOGGED_WITH_SILENTPARAMS".
      return "auth-mgr.silentparams-state." + toString();
    }
  }

  //
  // Properties processed by this handler.
  //

  /**
   * Is silent parameters authentication handler enabled.
   */
  boolean isSilentParamsEnabled = true;

  /**
   * Singleton
   */
  private static final SilentParamsAuthenticationHandler singleton = new SilentParamsAuthenticationHandler(ORDER_SILENT_PARAM_HANDLER);

  public static final SilentParamsAuthenticationHandler getInstance() {
    return singleton;
  }

  private SilentParamsAuthenticationHandler(int order) {
    super(order);
  }

  @Override
  public void loadProperties() {
    isSilentParamsEnabled = channel.getBooleanProperty("auth-mgr.silentparams-enabled", true);
  }

  @Override
  public void login(AuthenticationContext context) throws IOException {

    if (!isSilentParamsEnabled) {
      SilentParamsAuthState.SKIPPED_DISABLED.set(context);
      context.doChain();
      return;
    }

    // If already logged, do nothing. This means silent parameters are ineffective once a first user identification has succeeded.
    // Else, try silent login
    if (!context.isLogged()) {
      Member member = checkAuthenticationFromSilentParams(context.getRequest(), context); // call the method with context so that context is also updated
      // When the credentials match but the account is not valid, the member is not logged and no
      // state is set.
      if (member != null && member.isValidAccount()) {
        SilentParamsAuthState.LOGGED_WITH_SILENTPARAMS.set(context);
        logger.debug("Authentication processed using Silent params");
        context.setLoggedMember(member);
      }
    } else {
      // Once logged, the silent parameters are not read at all.
      SilentParamsAuthState.SKIPPED_ALREADY_LOGGED.set(context);
    }

    // Continue the chain of Handler
    context.doChain();

  }

  /**
   * Check authentication from silent parameters.
   * @param request The request with silent parameters
   * @return The {@link Member} corresponding to silent parameters.
   * @throws IOException If something goes wrong during authentication
   */
  public static final Member checkAuthenticationFromSilentParams(HttpServletRequest request) throws IOException {
    // With a null context, no SilentParamsAuthState is recorded.
    return checkAuthenticationFromSilentParams(request, null); // call the method with null as context
  }

  /*
   * Internal way to check authentication from silent parameters.
   * If context is not null, this method will update authentication state.
   */
  private static final Member checkAuthenticationFromSilentParams(HttpServletRequest request, AuthenticationContext context) throws IOException {

    /*
     * Login with silent parameters
     */
    String login = request.getParameter("silentLogin");
    // Both silentLogin and silentPassword must be non-empty. If either is missing, the result is
    // SKIPPED_NO_SILENT_PARAMS.
    if (!Util.notEmpty(login)) {
      SilentParamsAuthState.SKIPPED_NO_SILENT_PARAMS.set(context);
      return null; // silent parameters are not provided, we definitely cannot log the user with them
    }

    String password = request.getParameter("silentPassword");
    if (!Util.notEmpty(password)) {
      SilentParamsAuthState.SKIPPED_NO_SILENT_PARAMS.set(context);
      return null; // silent parameters are not provided, we definitely cannot log the user with them
    }

    // Check credentials
    Member member = AuthenticationManager.getInstance().login(login, password);
    // Only a failed credential check sets FAILED_INVALID_SILENT_PARAMS.
    if (member != null) {
      return member;
    } else {
      SilentParamsAuthState.FAILED_INVALID_SILENT_PARAMS.set(context);
      return null;
    }
  }

}
