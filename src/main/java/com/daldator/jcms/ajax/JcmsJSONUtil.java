/*
 * Static helpers let an administrator test a JDBC connection, a JNDI datasource and an LDAP
 * connection, and record an RSS tracking event. The three check methods first require a logged
 * member with access to "admin/operation/properties"; otherwise they return "" or false. A
 * password that PropertiesHandler flags as fake is replaced by the stored property value passed
 * through Util.reveal. Failures are logged, and for the string results the message is cut down
 * with Util.truncate to 200 characters plus "...".
 */
package com.daldator.jcms.ajax;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.handler.PropertiesHandler;
import com.daldator.jcms.rss.RssManager;
import com.daldator.ldap.LDAPUtil;
import com.daldator.util.DBUtil;
import com.daldator.util.Util;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * JCMS JSON Util.
 */
public class JcmsJSONUtil {
  public static final String REVISION           = "$Revision: 103471 $";
  private static final Logger logger            = Logger.getLogger(JcmsJSONUtil.class);

  public static String checkJDBCConnection(String dbKey, String url, String user, String password) {
    Member loggedMember = Channel.getChannel().getCurrentLoggedMember();
    // A missing or unauthorised member gets an empty string, which differs both from "ok" and from
    // any error message.
    if(loggedMember == null || !loggedMember.checkAccess("admin/operation/properties", null)){
      return "";
    }

    try {
      // For example, a dbKey of "main" reads
      // "hibernate.cfg.main.prop.hibernate.connection.password".
      if (PropertiesHandler.isFakePasswordValue(password)) {
        password = Util
            .reveal(Channel.getChannel()
                .getProperty("hibernate.cfg." + dbKey + ".prop.hibernate.connection.password"));
      }
      // The driver class always comes from the configuration for dbKey, never from the caller's
      // arguments.
      String driverClass = Channel.getChannel()
          .getProperty("hibernate.cfg." + dbKey + ".prop.hibernate.connection.driver_class");
      JcmsUtil.checkJDBCConnection(driverClass, url, user, password);
      return "ok";
    } catch (Exception e) {
      logger.warn("An exception occured while testing the JDBC connection to " + url, e);
      return Util.truncate(e.getMessage(), 200, "...");
    }
  }


  public static String checkDataSourceConnection(String dbKey, String url) {
    Member loggedMember = Channel.getChannel().getCurrentLoggedMember();
    if(loggedMember == null || !loggedMember.checkAccess("admin/operation/properties", null)){
      return "";
    }

    // Only JNDI names under java:comp/env/ are accepted; an empty url is rejected before any
    // lookup.
    if(Util.isEmpty(url) || !url.startsWith("java:comp/env/")){
      return "The datasource must start with the prefix \"java:comp/env/\"";
    } else {
      try {
        Connection connection = DBUtil.getConnection(url);
        if (connection == null) {
          return "Cannot establish connection to the datasource.";
        }else{
          // A working connection is closed at once, so the test does not hold it open.
          connection.close();
          return "ok";
        }
      } catch (SQLException e) {
        // Only SQLException is caught here; other exceptions propagate to the caller.
        logger.warn("An exception occured while checking the dataSource " + url, e);
        return Util.truncate(e.getMessage(), 200, "...");
      }
    }
  }

  public static void trackRss(String label, String url) {
    // No access check is made; loggedMember may be null and is passed to RssManager as is.
    Member loggedMember = Channel.getChannel().getCurrentLoggedMember();
    RssManager.getInstance().processRssTrackingEvent(loggedMember, label, url, false);
  }

  /**
   * Checks LDAP connection
   * Only available for members with access to admin properties
   * @return if connection established
   */
  public static boolean checkLDAPConnection(String ldapServer, String base, String filter, String user, String password) {
    Member loggedMember = Channel.getChannel().getCurrentLoggedMember();
    if(loggedMember == null || !loggedMember.checkAccess("admin/operation/properties", null)) {
      return false;
    }

    // Same fake-password substitution as the JDBC check, but from the single
    // "ldap.server.password" property.
    if(PropertiesHandler.isFakePasswordValue(password)) {
      password = Util.reveal(Channel.getChannel().getProperty("ldap.server.password"));
    }

    return LDAPUtil.checkConnect(ldapServer, base, filter, user, password);
  }

}
