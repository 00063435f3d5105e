/*
 * After a member is updated, compares the previous version passed in the "Data.previous" parameter
 * with the saved one and sends a security alert for each sensitive change. A changed login or
 * email sends a "profile-<field>-modified" alert carrying both values. A valid account becoming
 * invalid sends a "disabled-account" alert, but only while a member is logged in. Creates, deletes
 * and updates without a previous version send nothing.
 */
package com.daldator.jcms.security;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.util.Util;

import java.util.Map;

public class SecurityAlertMemberDataController extends BasicDataController {
  
  @Override
  public void afterWrite(Data data, int action, Member member, Map params) {
    Member newMember = (Member) data;
    
    if (action != OP_UPDATE) {
      return;
    }
    
    Member previousMember = params != null ? (Member) params.get("Data.previous") : null;
    if (previousMember == null) {
      return;
    }
    
    boolean casesensitive = Channel.getChannel().isLoginCaseSensitive();
    boolean accentsensitive = Channel.getChannel().isLoginAccentSensitive();
    
    String previousLogin = previousMember.getLogin();
    // Logins are folded to match the channel's login rules, so with case-insensitive logins
    // "Alice" changed to "alice" compares equal and sends no alert.
    if (previousLogin != null) {
      previousLogin = casesensitive ? previousLogin : previousLogin.toLowerCase();
      previousLogin = accentsensitive ? previousLogin : Util.unaccentuate(previousLogin);
    }
    String newLogin = newMember.getLogin();
    if (newLogin != null) {
      newLogin = casesensitive ? newLogin : newLogin.toLowerCase();
      newLogin = accentsensitive ? newLogin : Util.unaccentuate(newLogin);
    }
    // A null previous login never alerts, while a non-null login changed to null does.
    boolean isLoginModified = previousLogin != null && !previousLogin.equals(newLogin);
    if (isLoginModified) {
      sendFieldModifiedAlert(newMember, "login", previousLogin, newLogin);
    }
    
    String previousEmail = previousMember.getEmail();
    String newEmail = newMember.getEmail();
    // An empty previous email never alerts, so a first email set on a profile goes unreported.
    boolean isEmailModified = Util.notEmpty(previousEmail) && !previousEmail.equals(newEmail);
    if (isEmailModified) {
      sendFieldModifiedAlert(newMember, "email", previousEmail, newEmail);
    }
    
    boolean usedByAdmin = channel.getCurrentLoggedMember() != null;
    if (usedByAdmin) {
      boolean previousAccountValid, newAccountValid;
      previousAccountValid = previousMember.isValidAccount();
      newAccountValid = newMember.isValidAccount();
      // Only a change from valid to invalid counts; re-enabling an account sends nothing.
      boolean disabledAccount = previousAccountValid && !newAccountValid;
      if (disabledAccount) {
        sendDisabledAccountAlert(newMember);
      }
    }
    
  }
  
  private void sendFieldModifiedAlert(final Member member, final String field, final String valueBefore, final String valueAfter) {
    // The override does not call super, so only the before and after values reach the message,
    // without the channel and request entries the builder normally adds.
    SecurityAlertBuilder builder = new SecurityAlertBuilder("profile-" + field + "-modified") {
      @Override
      protected void addParams(Member alertMember, Map<String, String> params, String markup) {
        params.put(field + "-before", valueBefore);
        params.put(field + "-after", valueAfter);
      }
    };
    builder.sendAlert(member);
  }
  
  private void sendDisabledAccountAlert(Member member) {
    SecurityAlertBuilder b = new SecurityAlertBuilder("disabled-account");
    b.sendToContact().sendToDisabledAccount();
    b.sendAlert(member);
  }
}
