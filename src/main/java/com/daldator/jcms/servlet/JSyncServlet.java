/*
 * Receives JSync replication messages over GET, and over POST through the base class. Each request
 * must pass four checks in order: channel availability, JSync enablement, remote IP pattern and
 * shared secret. If any check fails, or the msg parameter is empty, the response stream is closed
 * with no body. A message that parses is handed to the channel's replica, which writes its reply
 * to the response. A message that does not parse gets an acknowledgement carrying code 1400 and
 * the store's progress table. Processing exceptions go to the channel's store error handler, and
 * the stream is closed in every case.
 */
package com.daldator.jcms.servlet;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jstore.jsync.JSyncReplica;
import com.daldator.jstore.jsync.JSyncUtil;
import com.daldator.jstore.jsync.Message;
import com.daldator.util.Util;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class JSyncServlet extends JcmsServlet {

  public static final String REVISION = "$Revision: 125008 $";

  private static final Logger logger = Logger.getLogger(JSyncServlet.class);

  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    JcmsUtil.setLog4jNDCMemberInfo(req, null);
    // The encoding has to be set before the first getParameter call, or the msg and secret values
    // would not be decoded as UTF-8.
    req.setCharacterEncoding("UTF-8");

    if (!channel.isAvailable()) {
      logger.info("channel not available");
      res.getOutputStream().close();
      return;
    }
    if (!channel.isJSyncEnabled()) {
      logger.info("jsync disabled");
      res.getOutputStream().close();
      return;
    }
    // The IP check runs before the secret check, so requests from addresses outside the pattern
    // never have their secret compared.
    if (!checkIP(req)) {
      if (logger.isInfoEnabled()) {
        JcmsUtil.logSecurityIssue(logger, Level.INFO, "bad remote IP: " + req.getRemoteAddr());
      }
      res.getOutputStream().close();
      return;
    }
    if (!checkSecret(req)) {
      res.getOutputStream().close();
      return;
    }

    String msg = req.getParameter("msg");
    if (logger.isTraceEnabled()) {
      logger.trace(msg);
    }
    if (Util.isEmpty(msg)) {
      logger.info("no msg parameter");
      res.getOutputStream().close();
      return;
    }

    // The no-cache headers are added only once every check has passed.
    res.addHeader("Cache-Control", "no-cache");
    res.addHeader("Pragma", "no-cache");

    try {
      // Read msg parameter and process it
      JSyncReplica replica = channel.getJSyncReplica();
      Message message = Message.parse(msg);
      
      if (message != null) {
        replica.processMessage(res.getOutputStream(), message);
      }
      else {
        logger.info("Bad msg: " + msg);
        JSyncUtil.writeAck(res.getOutputStream(), replica.getUrid(), 1400, channel.getStore().getProgressTable());
      }
    } catch (Exception e) {
      // The exception is not rethrown, so the stream is still closed below.
      channel.handleStoreError("An exception occured while processing the incoming JSync message", e);
    }

    res.getOutputStream().close();
  }

  /**
   * The secret must match the "jsync.shared-secret" property exactly. If that property is unset,
   * equals(null) is false and every request is rejected.
   */
  private boolean checkSecret(HttpServletRequest req) {
    String secret = req.getParameter("secret");
    if (Util.isEmpty(secret)) {
      JcmsUtil.logSecurityIssue(logger, Level.INFO, "no secret parameter");
      return false;
    }
    if (!secret.equals(channel.getProperty("jsync.shared-secret"))) {
      JcmsUtil.logSecurityIssue(logger, Level.INFO, "bad secret parameter");
      return false;
    }
    return true;
  }

  static boolean checkIP(ServletRequest req) {
    // This method is static, so it reads the pattern from Channel.getChannel() rather than from
    // the channel field.
    return JSyncUtil.checkIP(req, Channel.getChannel().getJSyncIpPattern());
  }

}
