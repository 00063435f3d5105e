/*
 * Handles an admin request that sends a member the reset-password security alert, first giving a
 * disabled member a new random password. The setters fill opChangePassword and member from the
 * request. processAction checks access, then runs validateOpChangePassword, which must pass before
 * performOpChangePassword may touch the member. Every outcome ends in a forbidden response or a
 * redirect, with warnings or the result message stored in the session so they show after the
 * redirect.
 */
package com.daldator.jcms.handler;

import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class MailPasswordHandler extends JcmsFormHandler {

  public static final String REVISION = "$Revision: 134922 $";

  private static final Logger logger = Logger.getLogger(MailPasswordHandler.class);

  /**
   * Context key put on the member update in performOpChangePassword to mark it as a password
   * change made by this handler.
   */
  public static final String CTXT_CHANGE_PASSWORD = "member.mailChangePassword";

  protected boolean opChangePassword = false;

  protected Member member = null;

  @Override
  public boolean processAction() throws IOException {

    // ------------------------------------------------------------ //
    // Security check
    // ------------------------------------------------------------ //
    if (!isAdmin && !checkAccess("admin/users/member") && !checkAccess("admin/users/dbmember") && !checkAccess("admin-ws/member-edit")) {
      // A caller who is not an admin and has none of the three access paths is refused here before
      // the operation flag or member is looked at.
      sendForbidden();
      return true;
    }

    // ------------------------------------------------------------ //
    // Validations process
    // ------------------------------------------------------------ //

    if (validateOpChangePassword()) {
      // Reached only when the operation was requested and every member check passed;
      // performOpChangePassword then issues its own redirect.
      return performOpChangePassword();
    }

    // ------------------------------------------------------------ //
    // Unknown operation nothing to do return to default page
    // ------------------------------------------------------------ //
    sendRedirect(Util.getString(getRedirect(), "admin/admin.jsp"));
    // Fallback when no operation was requested or validation failed; admin/admin.jsp is the target
    // when getRedirect() yields none.
    return true;
  }

  // ---------------------------------------------------------- //
  // --- opChangePassword operation methods -------------------- //
  // ---------------------------------------------------------- //

  public boolean validateOpChangePassword() {
    if (!opChangePassword) {
      return false;
    }
    if (member == null) {
      setWarningMsgSession("Invalid member specified");
      return false;
    }
    // Stored members need more than the dbmember access path, so a caller who passed the first
    // check through admin/users/dbmember alone is stopped here for them.
    if (member.isStored() && !isAdmin && !checkAccess("admin/users/member") && !checkAccess("admin-ws/member-edit")) {
      setWarningMsgSession("You are only allowed to edit DB Member");
      return false;
    }
    if (member.isContact()) {
      setWarningMsgSession("Contact are not allowed to login and password is of no use for those user");
      return false;
    }
    if (member.isLdapAccount()) {
      setWarningMsgSession("Password for LDAP member must modified on LDAP server");
      return false;
    }
    // Checked last, so a member who is a contact or an LDAP account gets the more specific warning
    // even if the email is also empty.
    if (Util.isEmpty(member.getEmail())) {
      setWarningMsgSession(glp("msg.mail-password.empty-email"));
      return false;
    }
    return true;
  }

  public boolean performOpChangePassword() throws IOException {
    String message;

    // Enable the member
    if (member.isDisabled()) {
      // The new password goes on the update instance and reaches the member only through
      // checkUpdate and then performUpdate.
      Member updateInstance = (Member) member.getUpdateInstance();
      // Length comes from member.password-min-length, 12 when unset; only the crypted value is
      // stored and the plain one is dropped.
      updateInstance.setPassword(channel.crypt(Util.generatePassword(channel.getIntegerProperty("member.password-min-length", 12))));

      ControllerStatus status = updateInstance.checkUpdate(getLoggedMember());
      if (!status.isOK()) {
        // The rejected update instance is evicted from the Hibernate session so its pending
        // password change is not written later.
        HibernateUtil.evict(updateInstance);
        setWarningMsgSession(status.getMessage(userLang));
        sendRedirect(Util.getString(getRedirect(), "admin/admin.jsp"));
        return false;
      }

      // Applied transaction
      Map<String, Object> ctxt = new HashMap<String, Object>();
      // The context marks this update with CTXT_CHANGE_PASSWORD and the activity-skip key, and is
      // passed to performUpdate with the logged member.
      ctxt.put(CTXT_CHANGE_PASSWORD, Boolean.TRUE);
      ctxt.put("jcmsplugin.esn.activity.skip", Boolean.TRUE);
      updateInstance.performUpdate(getLoggedMember(), ctxt);

      // Logged at INFO as a security event naming both the enabled member and the member who
      // acted.
      JcmsUtil.logSecurityIssue(logger, Level.INFO, "Member \"" + member.getFullName() + "\" (" + member.getId() + ")" + " has been enabled by " + getLoggedMember().getFullName() + "(" + getLoggedMember().getId() + ")");

      message = "msg.mail-password.account-enabled-and-mail-sent";
    } else {
      message = "msg.mail-password.mail-sent";
    }

    // Sent in both branches, after any update has been applied.
    new ResetPasswordHandler.ResetPasswordSecurityAlertBuilder(false).sendAlert(member);

    // The key picked above is formatted with the member's full name.
    setInfoMsgSession(glp(message, member.getFullName()));
    sendRedirect(Util.getString(getRedirect(), "admin/admin.jsp"));
    return true;
  }

  //---------------------------------------------------------- //
  //--- Setter Getter ----------------------------------------- //
  //---------------------------------------------------------- //

  public void setOpChangePassword(boolean b) {
    opChangePassword = b;
  }

  public void setMbrId(String id) {
    member = channel.getMember(id);
  }
}
