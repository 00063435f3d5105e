package com.daldator.jcms.authentication.handlers;

import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.authentication.AuthenticationContext;
import com.daldator.jcms.authentication.AuthenticationHandler;
import com.daldator.jcms.authentication.AuthenticationManager;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.servlet.InitFilter;
import com.daldator.util.Util;

import java.io.IOException;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public final class LoggingAuthenticationHandler extends AuthenticationHandler {

  public static final String REVISION = "$Revision: 135576 $";

  private static final Logger logger = Logger.getLogger(LoggingAuthenticationHandler.class);
  
  public static final int ORDER_LOGGING_HANDLER = -100;
  
  private static final LoggingAuthenticationHandler singleton = new LoggingAuthenticationHandler(ORDER_LOGGING_HANDLER);
  
  public static final LoggingAuthenticationHandler getInstance() {
    return singleton;
  }
  
  private LoggingAuthenticationHandler(int order) {
    super(order);
  }

  @Override
  public void login(AuthenticationContext context) throws IOException {
    boolean wasLogged = context.isLogged();

    // Remember the member id stored in the session before the other handlers run
    HttpSession session = context.getRequest().getSession(false);
    String previousLoggedMemberId = session != null ? (String) session.getAttribute("loggedMemberId") : null;
    
    // Call other auth handlers
    context.doChain();
    
    // Only log when a member has just been logged in by this chain
    if (!wasLogged && context.isLogged()) {
      Member loggedMember = context.getLoggedMember();
      
      // If another member was logged in the session
      boolean changedLoggedMember = !loggedMember.getId().equals(previousLoggedMemberId);
      
      // If session invalidation was required, we should not log a new session
      boolean invalidationRequested = InitFilter.sessionInvalidationRequested(context.getRequest());
      
      // If we are just logging the member back after a delegation login or logout, do nothing
      boolean loginBackFromDelegation = Util.toBoolean(context.getAttribute("delegation.login"), false);
      boolean logoutBackFromDelegation = Util.toBoolean(context.getAttribute("delegation.logout"), false);
      
      if (changedLoggedMember
            && !invalidationRequested
            && !loginBackFromDelegation
            && !logoutBackFromDelegation) {
        // Update Last Login Date
        if (!channel.isFailSafeMode() && HibernateUtil.hasActiveTransaction()) {
          loggedMember.setLastLoginDate(null);
          
          // Migrate CSRF Token if any
          HttpUtil.initializeMemberCSRFToken(loggedMember, context.getRequest());
        }

        // Default is DEBUG for non-admin user and INFO for admin user or in fail safe mode
        Level logLevel = Level.DEBUG;
        String memberKindLabel = "User";
        String sessionOrPushSession = "session";
        String failSafeLabel = "";
        String servletPath = context.getRequest().getServletPath();
        if ("/push/event-stream".equals(servletPath) || "/push/provider".equals(servletPath)) {
          logLevel = Level.DEBUG;
          sessionOrPushSession = "push session";
        }

        if (loggedMember.isAdmin()) {
          logLevel = Level.INFO;
          memberKindLabel = "Administrator";
        }

        if (channel.isFailSafeMode()) {
          logLevel = Level.INFO;
          failSafeLabel = " in FAILSAFE MODE";
        }

        JcmsUtil.logSecurityIssue(logger, logLevel, memberKindLabel + " \"" + loggedMember + "\" starts a new " + sessionOrPushSession + failSafeLabel);
      }
    }

    // Possible brute force attack
    if (context.isCredentialProvided() && HttpUtil.hasParameter(context.getRequest(), AuthenticationManager.getInstance().getPasswordParameter())) {
      // Check is login failed
      if (!wasLogged && !context.isLogged()) {
        // From the third failed attempt on, log the attempts
        int failedAttempt = Util.toInt(context.getRequest().getSession().getAttribute("JCMS_failedAttempt"), 1);

        if (failedAttempt >= 3) {
          JcmsUtil.logSecurityIssue(logger, Level.DEBUG, "Authentication failed (" + failedAttempt + " attempts) with login '" + context.getLogin() + "'");
        }

        // Increase the number of failed attempts
        context.getRequest().getSession().setAttribute("JCMS_failedAttempt", failedAttempt + 1);
      }
    }
    
    // Remove session counter for failed attempts
    if (context.isLogged()) {
      context.getRequest().getSession().removeAttribute("JCMS_failedAttempt");
    }
  }
  
  @Override
  public void logout(AuthenticationContext context) throws IOException {
    Member member = context.getLoggedMember();
    
    // Call next authentication handler
    context.doChain();
    
    // Logout : remove CSRF token
    HttpUtil.clearMemberCSRFToken(member);
  }
  

}
