package com.daldator.jcms.caddy;

import com.google.common.base.Enums;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.context.JcmsMessage;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.handler.EditMemberHandler;
import com.daldator.jcms.handler.ResetPasswordHandler;
import com.daldator.jcms.mail.MailMessage;
import com.daldator.util.DateUtil;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Handler of caddy handling member actions.
 * <p>
 * Provides utility method to process multiple member operations like
 * account disabling, activation, or sending mail.
 */
public abstract class AbstractMemberCaddyManagerHandler extends AbstractCaddyManagerHandler {

  // Operation set
  protected String  opSyncLDAP;
  protected String  opDetachFromLDAP;
  protected String  opDisable;
  protected String  opActivate;
  protected String  opSendMail;
  
  //------------------------------------------------------------------------------------
  // Edit attributes
  //------------------------------------------------------------------------------------
  protected int     usage;
  /**
   * Each *Provided flag records whether its value was submitted at all, so an unset field can be
   * told apart from an explicit false or 0.
   */
  protected boolean usageProvided          = false;
  protected boolean isEmailVisibleProvided = false;
  protected boolean isEmailVisible         = false;
  protected boolean isLdapSyncProvided     = false;
  protected boolean isLdapSync             = false;
  protected String  language               = null;
  protected boolean noPhoto                = false;
  
  // Group management
  protected HashMap<Group, Boolean> groupMap       = new HashMap<>();
  protected boolean                 groupProvided  = false;
  
  //Member Authentication
  protected EditMemberHandler.AuthType authType = null;
  
  // Multi-language email info
  protected HashMap<String, String> activationMailSubjectML = new HashMap<>();
  protected HashMap<String, String> activationMailContentML = new HashMap<>();
  
  /**
   * Defaults to true, so enabled members get the activation mail unless the request turns this
   * off.
   */
  protected boolean                 sendActivateMailToEnabled  = true;
  
  // Multi-language email info
  protected HashMap<String, String> mailSubjectML = new HashMap<>();
  protected HashMap<String, String> mailContentML = new HashMap<>();
  
  /** Session attribute key used to hide the 'Caddy is empty' message **/
  protected static final String     HIDE_EMPTY_CADDY_MSG_SESSION_ATTR = "hideEmptyCaddyMessage";

  // Abstract method for derived classes
  abstract Logger getLogger();
  abstract Iterable<Member> getIterable();
  
  /**
   * Return the index of tab 'Send activation mail'
   */
  abstract int getActivationMailTabIndex(); 
  /**
   * Return the index of tab 'Send mail'
   */
  abstract int getSendMailTabIndex(); 
  
  /***************************************************************************
   * <p>
   * Reset the hide flag and display 'Caddy is empty' message (unless the
   * session requested to hide it)
   * </p>
   * 
   * @param records Caddy records
   **/
  protected void setDefaultCaddyMessage(Collection<?> records) {
    // The flag is read and then removed, so a request to hide the empty-caddy message applies to
    // the next display only.
    boolean hideCaddyMessage = Util.toBoolean(getSession().getAttribute(HIDE_EMPTY_CADDY_MSG_SESSION_ATTR), false);
    getSession().removeAttribute(HIDE_EMPTY_CADDY_MSG_SESSION_ATTR);

    if (Util.isEmpty(records) && !hideCaddyMessage) {
      setInfoMsg(glp("msg.work.mbr-caddy.empty"));
    }
  }
  
  /***************************************************************************
   * Checks if all languages of caddied Members has their information filled.
   * 
   * @return False if the Activation Mail Content/Subject is not filled for at least one caddied member's language
   */
  final boolean validateActivate() {
    // If an activation is not done, no reason to continue to the specific methods:
    if(Util.isEmpty(opActivate)) return false;
    
    // Add warning if needed
    Set<String> languages = new HashSet<>();
    Set<String> langNames = new TreeSet<>();
    for(Member m: getIterable()) {
      String lang = m.getLanguage();
      
      languages.add(lang);
      langNames.add(glp("lang."+lang));
      // Stops scanning once as many distinct languages have been collected as the channel defines,
      // which avoids walking a large caddy.
      if(languages.size() == channel.getLanguageList().size()) {
        break;
      }
    }
    boolean doWarn = false;
    // One language missing either its subject or its content is enough to warn. The message lists
    // every caddied language, not only the incomplete ones.
    for(String lang: languages) {
      if(Util.isEmpty(activationMailSubjectML.get(lang)) || Util.isEmpty(activationMailContentML.get(lang))) {
        doWarn = true;
      }
    }
    if(doWarn) {
      setWarningMsg(glp("msg.work.mbr-caddy.empty-activ-mail", Util.join(langNames, ", ")));
      setOpenTab(getActivationMailTabIndex());
      return false;
    }
    return true;
  }
  
  /***************************************************************************
   * Activates caddied members.<br>
   * <br>
   * Contacts and LDAP accounts are skipped.<br>
   * Disabled non LDAP members will be activated with a randomly generated password.<br>
   * It will then send them activation mail (enabled members only receive it
   * if sending to enabled members is requested)
   * 
   * @return the result of the redirection on success
   * @throws IOException
   */
  final boolean performActivate() throws IOException {
    boolean errorSending = false;
    // Counters
    int processCount = 0;
    int mailSentCount = 0;
    for (Member m : getIterable()) {
      // Contacts and LDAP accounts are neither activated nor mailed, and they are not counted.
      if (m.isContact() || m.isLdapAccount())
        continue;
    
      if (m.isDisabled()) {
        // Changes go to the update instance. The member itself is only modified through
        // performUpdate once checkUpdate has passed.
        Member updateInstance = (Member) m.getUpdateInstance();
        HashMap<String, Object> context = getControllerContext();
        // Generate password
        int minSize = channel.getIntegerProperty("member.password-min-length", 12);
        String pwd = Util.generatePassword(minSize);
        // Only the crypted form is stored and the plain password is dropped. The member gets a
        // reset link in the activation mail instead.
        updateInstance.setPassword(channel.crypt(pwd));
        // Check the member info update status
        if (processMultipleStatus(updateInstance, updateInstance.checkUpdate(loggedMember, context))) {
          updateInstance.performUpdate(loggedMember);
          processCount++;
        } else {
          // Evicting the rejected instance detaches it from the Hibernate session, so the new
          // password is not flushed later.
          if (updateInstance.isDBData()) {
            HibernateUtil.evict(updateInstance);
          }
          errorSending = true;
          continue;
        }
      } else if (!sendActivateMailToEnabled) {
        continue;
      }
      // Send activation email to all account type (we may just want to active an
      // enabled member account to send him activation email).
      if (Util.isEmpty(m.getEmail())) {
        continue;
      }
      if (!sendActivationMail(m)) {
        errorSending = true;
      } else {
        mailSentCount++;
      }
    }
    if (errorSending) {
      String msg = JcmsContext.getWarningMsgSession(request);
      // This is prefixed to the per-member details that sendMail has already stored in the session
      // warning. The list notice is added from the fifth failure on.
      setWarningMsgSession(
          glp("msg.work.mbr-caddy.pb-email",
              mailWarningCounter >= 5 ? glp("msg.work.mbr-caddy.pb-email-list") : "")
              + "<br />" + msg);
      setOpenTab(getActivationMailTabIndex());
    }
    // processCount counts only disabled members that were activated. mailSentCount counts mails
    // sent, including those to already enabled members.
    JcmsMessage info = new JcmsMessage("msg.work.mbr-caddy.activation-summary", JcmsMessage.Level.INFO,
            glp("msg.work.mbr-caddy.activation-summary", processCount, mailSentCount ));
    addMsgSession(info);

    // The redirect happens even when some mails failed. The failures are reported through the
    // session warning.
    return performRedirectOnSuccess();
  }
  
  /***************************************************************************
   * Send the generated activation email to the given member.
   * 
   * @return true if the mail was successfully sent, false otherwise
   */
  final boolean sendActivationMail(Member member) {
    String lang = member.getLanguage();

    // Compute link expiration duration
    long expire = ResetPasswordHandler.getExpirationDuration();
    // The reset link stays valid for expire, and the same duration is written into the mail as
    // text.
    String link = ResetPasswordHandler.getPasswordResetUrl(null, member, expire);

    // Compute values
    String[] values = {
        channel.getName(),
        channel.getUrl(),
        member.getFriendlyName(),
        member.getLogin(),
        link,
        DateUtil.formatDuration(expire, member.getLocale()),
        JcmsUtil.glp(lang, "ui.adm.mail.signature", channel.getName(), channel.getUrl())
    };

    // Generate mail subject
    String actMailSubject = Util.getString(activationMailSubjectML.get(lang),
        JcmsUtil.glp(lang, "ui.work.mbr-caddy.txt.activation-mail.subject", "{0}", "{1}", "{2}", "{3}", "{4}", "{5}"));
    // Generate mail content
    String actMailContent = Util.getString(activationMailContentML.get(lang),
        JcmsUtil.glp(lang, "ui.work.mbr-caddy.txt.activation-mail.content", "{0}", "{1}", "{2}", "{3}", "{4}", "{5}"));

    // Send mail
    return sendMail(member, replaceParams(actMailSubject, values), replaceParams(actMailContent, values));
  }
  
  /***************************************************************************
   * Checks if all languages of caddied Members has their information filled.
   * 
   * @return False if the Mail Content/Subject is not filled for at least one caddied member's language
   */
  final boolean validateSendMail() {
    // If no mail is sent, no reason to continue to the specific methods:
    if(Util.isEmpty(opSendMail)) return false;
    
    // Add warning if needed
    Set<String> languages = new HashSet<>();
    Set<String> langNames = new TreeSet<>();
    for(Member m: getIterable()) {
      String lang = m.getLanguage();
      
      languages.add(lang);
      langNames.add(glp("lang."+lang));
      if(languages.size() == channel.getLanguageList().size()) {
        break;
      }
    }
    boolean doWarn = false;
    for(String lang: languages) {
      if(Util.isEmpty(mailSubjectML.get(lang)) || Util.isEmpty(mailContentML.get(lang))) {
        doWarn = true;
      }
    }
    if(doWarn) {
      setWarningMsg(glp("msg.work.mbr-caddy.empty-mail", Util.join(langNames, ", ")));
      setOpenTab(getSendMailTabIndex());
      return false;
    }
    return true;
  }
  
  
  /**
   * A null template gives "". Each "{i}" is replaced literally and in index order, e.g. "Hello
   * {2}" with values[2] = "Ann" gives "Hello Ann".
   */
  private String replaceParams(String result, String[] values) {
    result = Util.getString(result, "");
    for(int i=0; i<values.length; i++) {
      result = result.replace("{"+i+"}", values[i]);
    }
    return result;
  }
  
  /***************************************************************************
   * Send the mail for each caddied member
   * 
   * @return false if a mail could not be sent, the result of the redirection otherwise.
   * @throws IOException 
   */
  final boolean performSendMail() throws IOException {
    boolean errorSending = false;
    
    for (Member m : getIterable()) {
      String lang = m.getLanguage();

      // Plain mails only support {0} to {2}. Any other placeholder is left as it is.
      String[] values = {
        channel.getName(),
        channel.getUrl(),
        m.getFriendlyName(),
      };
      // There is no default template here. A language with no entry gets an empty subject or
      // content, which validateSendMail is expected to flag first.
      if (!sendMail(m, replaceParams(mailSubjectML.get(lang), values), replaceParams(mailContentML.get(lang), values))) {
        errorSending = true;
      }
    }

    if (errorSending) {
      String msg = JcmsContext.getWarningMsgSession(request);
      setWarningMsgSession(
          glp("msg.work.mbr-caddy.pb-email",
              mailWarningCounter >= 5 ? glp("msg.work.mbr-caddy.pb-email-list") : "")
              + "<br />" + msg);
      setOpenTab(getSendMailTabIndex());
      // Unlike performActivate, any failure returns false without redirecting, so the send-mail
      // tab stays open.
      return false;
    }
    return performRedirectOnSuccess();
  }

  /**
   * This counter is shared by every sendMail call on this handler instance. It caps the detail
   * shown in the session warning.
   */
  protected int     mailWarningCounter = 0;
  /***************************************************************************
   * Helper method to send an email to a member
   * 
   * @return true if the email was sent
   */
  final boolean sendMail(Member to, String subject, String content) {
    try {
      MailMessage message = new MailMessage("caddy");
      message.setTo(to);
      message.setSubject(subject);
      message.setContentText(content);
      message.send();

      return true;
    } catch (Exception e) {
      // Only the first four failures are listed in the warning, and the fifth adds "...". Every
      // failure is still logged.
      mailWarningCounter++;
      String msgError = "'" + to.getFullName() +
                        "' (" + to.getId() + ") : " +
                        Util.getString(e.getMessage(), "");
      getLogger().warn("Could not send mail to " + msgError);
      String msg = JcmsContext.getWarningMsgSession(request);
      if (mailWarningCounter < 5) {
        msg = (Util.notEmpty(msg) ? msg + "<br>" : "") + " - " + msgError;
      } else if (mailWarningCounter == 5) {
        msg += "<br>" + "...";
      }
      setWarningMsgSession(msg);
    }
    // Reached only when sending threw.
    return false;
  }

  // ---------------------------------------------------------------------------
  //
  // Setter methods
  //
  // ---------------------------------------------------------------------------

  public final void setOpSyncLDAP(String v) {
    getLogger().debug("OpSyncLDAP: " + v);
    opSyncLDAP = v;
  }

  public final void setOpDetachFromLDAP(String v) {
    getLogger().debug("opDetachFromLDAP: " + v);
    opDetachFromLDAP = v;
  }

  public final void setOpDisable(String v) {
    getLogger().debug("OpDisable: " + v);
    opDisable = v;
  }

  public final void setOpActivate(String v) {
    getLogger().debug("OpActivate: " + v);
    opActivate = v;
  }

  public final void setOpSendMail(String v) {
    getLogger().debug("OpSendMail: " + v);
    opSendMail = v;
  }

  public final void setActivationMailSubject(String[] subjectML) {
    if (Util.isEmpty(subjectML)) {
      return;
    }
    // Index 0 is the channel's main language, and index i maps to the other language at i-1. For
    // example, with main "en", others ["fr", "de"] and three entries, the result is en, fr, de.
    // Extra entries are ignored, and missing ones leave that language unset.
    activationMailSubjectML.put(channel.getLanguage(), JcmsUtil.escapeHtml(subjectML[0]));
    List<String> langList = channel.getOtherLanguageList();
    for (int i = 1; i < subjectML.length && i-1 < langList.size(); i++) {
      activationMailSubjectML.put(langList.get(i-1), JcmsUtil.escapeHtml(subjectML[i]));
    }
  }

  public final HashMap<String, String> getActivationMailSubjectML() {
    return activationMailSubjectML;
  }

  public final void setActivationMailContent(String[] mailML) {
    if (Util.isEmpty(mailML)) {
      return;
    }
    // Same index-to-language mapping as the subject, with HTML-escaped values.
    activationMailContentML.put(channel.getLanguage(), JcmsUtil.escapeHtml(mailML[0]));
    List<String> langList = channel.getOtherLanguageList();
    for (int i = 1; i < mailML.length && i-1 < langList.size(); i++) {
      activationMailContentML.put(langList.get(i-1), JcmsUtil.escapeHtml(mailML[i]));
    }
  }

  public final HashMap<String, String> getActivationMailContentML() {
    return activationMailContentML;
  }
  
  public final void setSendActivateMailToEnabled(boolean v) {
    sendActivateMailToEnabled = v;
  }
  
  public final boolean getSendActivateMailToEnabled() {
    return sendActivateMailToEnabled;
  }
  
  public final void setMailSubject(String[] subjectML) {
    if (Util.isEmpty(subjectML)) {
      return;
    }
    // Same index-to-language mapping as the activation subject.
    mailSubjectML.put(channel.getLanguage(), JcmsUtil.escapeHtml(subjectML[0]));
    List<String> langList = channel.getOtherLanguageList();
    for (int i = 1; i < subjectML.length && i-1 < langList.size(); i++) {
      mailSubjectML.put(langList.get(i-1), JcmsUtil.escapeHtml(subjectML[i]));
    }
  }

  public final HashMap<String, String> getMailSubjectML() {
    return mailSubjectML;
  }

  public final void setMailContent(String[] mailML) {
    if (Util.isEmpty(mailML)) {
      return;
    }
    mailContentML.put(channel.getLanguage(), JcmsUtil.escapeHtml(mailML[0]));
    List<String> langList = channel.getOtherLanguageList();
    for (int i = 1; i < mailML.length && i-1 < langList.size(); i++) {
      mailContentML.put(langList.get(i-1), JcmsUtil.escapeHtml(mailML[i]));
    }
  }

  public final HashMap<String, String> getMailContentML() {
    return mailContentML;
  }
  
  
  // ---------------------------------------------------------------------------
  //
  // Parameter edition methods
  //
  // ---------------------------------------------------------------------------

  public final void setUsage(int usage) {
    this.usage = usage;
    usageProvided = true;
  }

  public final void setEmailVisible(boolean emailVisible) {
    isEmailVisible = emailVisible;
    isEmailVisibleProvided = true;
  }
  
  public final void setLdapSync(boolean ldapSync) {
    isLdapSync = ldapSync;
    isLdapSyncProvided = true;
  }
  
  public final void setLanguage(String property) {
    this.language = property;
  }
  
  public final void setNoPhoto(boolean noPhoto) {
    this.noPhoto = noPhoto;
  }

  public final boolean getNoPhoto() {
    return this.noPhoto;
  }
  
  public final void setGidsToAdd(String[] gids) {
    internalSetGids(gids, true);
  }
  
  public final void setGidsToRemove(String[] gids) {
    internalSetGids(gids, false);
  }
  
  /**************************************************************************
   * Add/remove request parameters set for the provided list of groups.
   * 
   * @param gids List of group ids
   * @param addAction TRUE to add the groups, FALSE to remove them
   */
  private final void internalSetGids(String[] gids, Boolean addAction) {
    // A later call overrides an earlier one for the same group, so a group given to both add and
    // remove ends with whichever setter ran last. groupProvided becomes true only if at least one
    // group is found.
    channel.getDataSet(gids, Group.class, true)
      .stream()
      .forEach(group -> {
        groupMap.put(group, addAction);
        groupProvided = true;
      });
  }

  public final TreeSet<Group> getAvailableGroupsToAdd() {
    return internalGetAvailableGroups(true);
  }
  
  public final TreeSet<Group> getAvailableGroupsToRemove() {
    return internalGetAvailableGroups(false);
  }
  
  /*************************************************************************
   * Compute the list of groups to add or remove to provided members attributes.
   * 
   * @param forAddAction TRUE to get add action groups, false to get 'remove' action groups
   * @return A set of groups sorted by name
   */
  private final TreeSet<Group> internalGetAvailableGroups(Boolean forAddAction) {
    TreeSet<Group> availableGroups = new TreeSet<Group>(Group.getNameComparator(getUserLang()));
    groupMap.entrySet()
      .stream()
      .filter(entry -> entry.getValue() == forAddAction)
      .map(entry -> entry.getKey())
      .forEach(grp -> availableGroups.add(grp));
    return availableGroups;
  }
  
  public void setAuthType(String type) {
    // A name that is not an AuthType constant gives null, which makes updateMemberAuthType do
    // nothing.
    authType = Enums.getIfPresent(EditMemberHandler.AuthType.class, type).orNull();
  }

  public String getAvailableAuthType() {
    return authType != null ? authType.toString() : null;
  }
  
  /**
   * Update the member authentication mechanism based on EditMember specification
   * 
   * @param member The Member to edit
   */
  protected void updateMemberAuthType(Member member) {
    // The password is replaced only when the member is not already in the requested mode, so an
    // existing mode and password are left alone.
    if (authType == null) {
      return;
    }
    switch (authType) {
      case DISABLED:
        if(!member.isDisabled()) {
          member.setPassword("x");
        }
        break;
      case ALL:
        if(!member.isAllAuthentication()) {
          // The random UUID is crypted and never shown, so no one knows this password.
          member.setPassword(channel.crypt(UUID.randomUUID().toString()));
        }
        break;
      case EXTERNAL:
        if(!member.isExternalAuthentication()) {
          member.setPassword("*");
        }
        break;
      default:
        break;
    }
  }


}
