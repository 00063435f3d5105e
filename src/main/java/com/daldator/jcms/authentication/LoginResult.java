package com.daldator.jcms.authentication;

import com.daldator.jcms.Member;

/**
 * This object is used to represent the result of a login.<br>
 */
public class LoginResult {

  public static final String REVISION = "$Revision: 135398 $";

  /* properties */
  final Member loggedMember;
  final boolean hasRedirected;
  final boolean authenticationThrottled;

  /**
   * Takes a snapshot of the context when built, so later changes to the context are not seen. The
   * response must be an AuthenticationResponseWrapper or the cast throws.
   */
  LoginResult(AuthenticationContext context) {
    this.loggedMember = context.getLoggedMember();
    this.hasRedirected = ((AuthenticationResponseWrapper) context.getResponse()).hasRedirected();
    this.authenticationThrottled = context.isAuthenticationThrottled();
  }

  /**
   * Returns the logged in {@link Member}
   */
  public Member getLoggedMember() {
    return loggedMember;
  }

  /**
   * Tells if the request has been redirected (login success or failure)
   */
  public boolean hasRedirected() {
    return hasRedirected;
  }

  /**
   * Tells if the user is throttled
   */
  public boolean isAuthenticationThrottled() {
    return authenticationThrottled;
  }

}
