package com.daldator.jcms.handler;

import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.ResourceHelper;
import com.daldator.jcms.authentication.handlers.SessionAuthenticationHandler;
import com.daldator.jcms.context.JcmsMessage;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.jcms.i18n.I18nUtil;
import com.daldator.jcms.mail.MailMessage;
import com.daldator.jcms.security.SecurityAlertBuilder;
import com.daldator.jcms.security.Throttler;
import com.daldator.util.DateUtil;
import com.daldator.util.MailUtil;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.mail.MessagingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Handler for the Reset Password process.
 * Display either : 
 * * A form inviting to request a password reset. User can submit a request if:
 * ** Her email is a valid email address
 * ** No request was already made for this email during the expiration duration
 * * Depending on the account found for the email:
 * ** If the account is disabled, a contact, an LDAP account or an external managed account, an informative email is sent
 * ** Otherwise a security alert containing the reset password link is sent
 * ** If no account is found, then the behavior depends on the property channel.reset-password.send-mail-to-unknown-user:
 * *** If 'false', no message is sent
 * *** If 'true', a message is sent, just informing that no account have been found.
 * 
 * A form to reset the password after users follow the link embedded in the email.
 * The form offer the ability for a user to set its new password.
 * If password is accepted then the user is logged in and redirected to a message box.
 * 
 */
public class ResetPasswordHandler extends JcmsFormHandler {

  private static final Logger LOG = Logger.getLogger(ResetPasswordHandler.class);

  /**
   * To avoid a potential memory leak, the number of cached emails is limited.
   * We maintain a map of emails and their last request date.
   * When exceeding a certain amount of cached email, we remove the eldest entry.
   */
  private static final int MAX_CACHED_EMAIL_REQUEST_NBR = 1000;
  
  /**
   * Access-order LinkedHashMap (third argument true), so every get() in validateRequestReset
   * refreshes an entry and the eldest entry is the least recently used email. The map is static
   * and shared by all requests, hence the synchronized wrapper.
   */
  private static final Map<String, Date> EMAIL_TO_LAST_REQUEST_DATE_MAP = Collections.synchronizedMap(new LinkedHashMap<String, Date>(MAX_CACHED_EMAIL_REQUEST_NBR, 0.75f, true) {
    @Override
    public boolean removeEldestEntry(Map.Entry<String, Date> eldest) {
      // Runs after each put, so the 1001st distinct email evicts the least recently used one. An
      // evicted email loses its cooldown and can request again at once.
      return size() > MAX_CACHED_EMAIL_REQUEST_NBR;
    }
  });
  
  static final Throttler PASSWORD_RESET_THROTTLER = new Throttler("Password Reset request", "channel.reset-password.throttle.", LOG);

  private static final String DISPLAY_REQUEST_FORM_SESSION_ATTRIBUTE = "reset-password.isResetRequestFormDisplayed";

  public static final String EXPIRATION_DURATION_PROP = "channel.reset-password-link.duration";
  /**
   * 86,400,000 fits in an int, so the int product does not overflow before widening to long.
   */
  private static final long   EXPIRATION_DURATION_DEFAULT = 1*24*60*60*1000; // 1 day in millis

  private boolean isResetRequestFormDisplayed = true;
  private boolean isResetFormDisplayed = false;
  
  boolean opRequestReset = false;
  String email;
  
  private boolean opReset = false;
  private Member mbr;
  private String password1;
  private String password2;
  private String passwordResetToken;
  private boolean isSelfResetRequest = false;
  
  @Override
  public boolean processAction() throws IOException {
    HttpSession session = request.getSession(false);
    if (session != null) {
      // The flag written by performRequestReset survives the redirect through the session. It is
      // removed so it affects only the next request.
      isResetRequestFormDisplayed = Util.toBoolean(session.getAttribute(DISPLAY_REQUEST_FORM_SESSION_ATTRIBUTE), isResetRequestFormDisplayed);
      session.removeAttribute(DISPLAY_REQUEST_FORM_SESSION_ATTRIBUTE);
    }
    // A request-reset submission takes priority. validateReset also runs when no reset op is
    // posted, because a token that resolved to no member must still produce the invalid-token
    // message.
    if (validateRequestReset()) {
      return performRequestReset();
    } else if (validateReset()) {
      return performReset();
    } else {
      return super.processAction();
    }
  }

  public boolean validateRequestReset() {
    if (!opRequestReset) {
      return false;
    }
    if (Util.isEmpty(email)) {
      addMsgSession(new JcmsMessage("ui.fo.resetpass.request.form.missing-email",
                                    JcmsMessage.Level.WARN,
                                    glp("ui.fo.resetpass.request.form.missing-email")));
      return false;
    }

    if (!MailUtil.checkEmail(email)) {
      addMsgSession(new JcmsMessage("ui.fo.resetpass.request.form.invalid-email",
                                    JcmsMessage.Level.WARN,
                                    glp("ui.fo.resetpass.request.form.invalid-email")));      
      return false;
    }
    
    // a user can request another email only after the expiration duration
     Date lastRequestDate = EMAIL_TO_LAST_REQUEST_DATE_MAP.get(email);
     long expirationDuration = getExpirationDuration();

     // The cooldown equals the link lifetime. With the default of 86,400,000 ms, a second request
     // for the same email within 24 hours is refused.
     if (lastRequestDate != null && System.currentTimeMillis() - lastRequestDate.getTime() < expirationDuration) {
       addMsgSession(new JcmsMessage("ui.fo.resetpass.request.form.request-already-done",
                                     JcmsMessage.Level.WARN,
                                     glp("ui.fo.resetpass.request.form.request-already-done", DateUtil.formatDuration(expirationDuration, getUserLocale()))));
       return false;
     }
     // Checked only after the email and cooldown checks pass. The action itself is recorded at the
     // start of performRequestReset.
     if (PASSWORD_RESET_THROTTLER.throttleIfNeeded(null, request)) {
       addMsgSession(new JcmsMessage("ui.fo.resetpass.request.form.throttled",
                                     JcmsMessage.Level.WARN,
                                     glp("ui.fo.resetpass.request.form.throttled",
                                         PASSWORD_RESET_THROTTLER.getThreshold(),
                                         DateUtil.formatDuration(PASSWORD_RESET_THROTTLER.getRange().toMillis(), userLocale),
                                         DateUtil.formatDuration(PASSWORD_RESET_THROTTLER.getThrottleDuration().toMillis(), userLocale))));
       return false;
     }

    return true;
  }
  
  public static class ResetPasswordSecurityAlertBuilder extends SecurityAlertBuilder {
    final boolean isSelfReset;
    
    public ResetPasswordSecurityAlertBuilder(boolean isSelfReset) {
      // The notification id differs depending on whether the member asked for the reset or an
      // administrator did.
      super(isSelfReset ? "resetpass-account" : "resetpass-account-byadmin") ;
      this.isSelfReset = isSelfReset;
    }

    @Override
    protected void addParams(Member sendTo, Map<String, String> data, String markup) {
      super.addParams(sendTo, data, markup);
      long expirationDuration = getExpirationDuration();
      // No request is available here, so the link is built from channel.getUrl(). Each recipient
      // gets a freshly generated token.
      String resetPasswordUrl = getPasswordResetUrl(null, sendTo, expirationDuration, isSelfReset);      
      data.put("reset-expiration", DateUtil.formatDuration(expirationDuration, sendTo.getLocale()));
      data.put("reset-url", resetPasswordUrl);
      data.put("mbr-login", sendTo.getLogin());
      data.put("mbr-email", sendTo.getEmail());
    }    
  }
  
  public boolean performRequestReset() throws IOException {
    PASSWORD_RESET_THROTTLER.recordAction(null, request);
    Member foundMember = channel.getMemberFromEmail(email);
    // A matched member's own locale takes precedence over the visitor's locale for the mail text.
    Locale userLocale = foundMember != null ? foundMember.getLocale() : this.userLocale;
    String lang = I18nUtil.getLanguageKey(userLocale);
    DateFormat ddf = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, userLocale);
    // With no matching member, the greeting argument is an empty string.
    String contentTextHeader = JcmsUtil.glp(lang, "ui.fo.resetpass.email.common.content-text-header", foundMember != null ? foundMember.getFriendlyName() + ",":"", getEmail(), channel.getName(), channel.getUrl());
    String contentTextFooter = JcmsUtil.glp(lang, "ui.fo.resetpass.email.common.content-text-footer", request.getRemoteAddr(), ddf.format(new Date()));
    // Build the message based on the result of the search
    boolean sendMailToUnknownUser = channel.getBooleanProperty("channel.reset-password.send-mail-to-unknown-user", false);
    MailMessage mail = null;
    SecurityAlertBuilder builder = null;
    // With the property false, an unknown email sends nothing, yet the success message and the
    // cooldown date below are still recorded.
    if (foundMember == null) {
      if(sendMailToUnknownUser){
        mail = new MailMessage("reset-password.no-matching-member");
        mail.setTo(getEmail());
        mail.setSubject(JcmsUtil.glp(lang, "ui.fo.resetpass.email.no-matching-member.subject", channel.getName()));
        mail.setContentText(JcmsUtil.glp(lang, "ui.fo.resetpass.email.no-matching-member.content-text", contentTextHeader, contentTextFooter));
      }
    } else if (foundMember.isDisabled()) {
      mail = new MailMessage("reset-password.disabled");
      mail.setTo(foundMember);
      mail.setSubject(JcmsUtil.glp(lang, "ui.fo.resetpass.email.disabled.subject", channel.getName()));
      mail.setContentText(JcmsUtil.glp(lang, "ui.fo.resetpass.email.disabled.content-text", contentTextHeader, contentTextFooter));
    } else if (foundMember.isContact()) {
      mail = new MailMessage("reset-password.contact");
      mail.setTo(foundMember);
      mail.setSubject(JcmsUtil.glp(lang, "ui.fo.resetpass.email.contact.subject", channel.getName()));
      mail.setContentText(JcmsUtil.glp(lang, "ui.fo.resetpass.email.contact.content-text", contentTextHeader, contentTextFooter));
    } else if (foundMember.isLdapAccount()) {
      mail = new MailMessage("reset-password.ldap-account");
      mail.setTo(foundMember);
      mail.setSubject(JcmsUtil.glp(lang, "ui.fo.resetpass.email.ldap-account.subject", channel.getName()));
      mail.setContentText(JcmsUtil.glp(lang, "ui.fo.resetpass.email.ldap-account.content-text", contentTextHeader, contentTextFooter));
    } else if (foundMember.isExternalAuthentication()) {
      mail = new MailMessage("reset-password.external-account");
      mail.setTo(foundMember);
      mail.setSubject(JcmsUtil.glp(lang, "ui.fo.resetpass.email.external-account.subject", channel.getName()));
      mail.setContentText(JcmsUtil.glp(lang, "ui.fo.resetpass.email.external-account.content-text", contentTextHeader, contentTextFooter));
    } else {
      builder = new ResetPasswordSecurityAlertBuilder(true);
    }

    if(mail != null){
      try { mail.send(); }
      catch(MessagingException e) {
        addMsgSession(new JcmsMessage("ui.fo.resetpass.request.form.validation-email-notsent", JcmsMessage.Level.WARN,
                        glp("ui.fo.resetpass.request.form.validation-email-notsent", HttpUtil.encodeForHTML(e.getMessage()))));
        // Returns before the date is stored and before the form flag is set, so the user sees the
        // request form and may retry immediately.
        return sendRedirect();
      }
    } else if (builder != null) {
      builder.sendAlert(foundMember);
    }
    
    // The confirmation depends only on the property, never on whether a member matched the email.
    if(sendMailToUnknownUser) addMsgSession(new JcmsMessage("ui.fo.resetpass.request.form.validation-email-sent-all", JcmsMessage.Level.INFO,
                                                            glp("ui.fo.resetpass.request.form.validation-email-sent-all")));
    else addMsgSession(new JcmsMessage("ui.fo.resetpass.request.form.validation-email-sent", JcmsMessage.Level.INFO,
                                       glp("ui.fo.resetpass.request.form.validation-email-sent")));

    // Immediately store last request
    EMAIL_TO_LAST_REQUEST_DATE_MAP.put(getEmail(), new Date());

    isResetRequestFormDisplayed = false;
    // The redirected page reads this to hide the request form.
    getSession().setAttribute(DISPLAY_REQUEST_FORM_SESSION_ATTRIBUTE, Boolean.FALSE);
    return sendRedirect();
  }

  public static String getPasswordResetUrl(HttpServletRequest req, Member sendTo) {
    // -1 makes generatePasswordResetToken fall back to the configured expiration duration.
    return getPasswordResetUrl(req, sendTo, -1l);
  }

  public static String getPasswordResetUrl(HttpServletRequest req, Member sendTo, long expirationDuration) {
    return getPasswordResetUrl(req, sendTo, expirationDuration, false);
  }

  public static String getPasswordResetUrl(HttpServletRequest req, Member sendTo, long expirationDuration, boolean isSelfResetReq) {
    StringBuilder sb = new StringBuilder();
    if(req != null){
      sb.append(ServletUtil.getBaseUrl(req));
    } else {
      sb.append(channel.getUrl());
    }
    
    if(channel.isAuthenticationRequired()) sb.append(ResourceHelper.getPrivateMailPassword());
    else sb.append(ResourceHelper.getMailPassword());
    // Base64 output can contain '+', '/' and '=', so the token is URL-encoded.
    sb.append("?passwordResetToken=").append(HttpUtil.encodeForURL(generatePasswordResetToken(sendTo, expirationDuration)));
    if (isSelfResetReq) {
      sb.append("&selfResetRequest=true");
    }
    return sb.toString();
  }

  public boolean validateReset() {
    // A non-empty token that did not resolve to a member is reported here and the request form is
    // shown again instead.
    if (mbr == null && (opReset || Util.notEmpty(getPasswordResetToken()))) {
      addMsgSession(new JcmsMessage("ui.fo.resetpass.reset.form.invalid-token", 
                                    JcmsMessage.Level.WARN,
                                    glp("ui.fo.resetpass.reset.form.invalid-token")));
      isResetFormDisplayed     = false;
      isResetRequestFormDisplayed = true;
      return false;
    }
    
    if (!opReset) {
      return false;
    }

    if (Util.isEmpty(password1) || Util.isEmpty(password2)) {
      addMsgSession(new JcmsMessage("ui.fo.resetpass.reset.form.missing-password", 
                                    JcmsMessage.Level.WARN,
                                    glp("ui.fo.resetpass.reset.form.missing-password")));
      return false;
    }

    if (!password1.equals(password2)) {
      addMsgSession(new JcmsMessage("ui.fo.resetpass.reset.form.invalid-password", 
                                    JcmsMessage.Level.WARN,
                                    glp("ui.fo.resetpass.reset.form.invalid-password")));
      return false;
    }
    
    if (!EditMemberHandler.validatePasswordsRules(this, mbr.getLogin(), password1)) {
      return false;
    }
    
    return true;
  }

  public boolean performReset() throws IOException {
   // Set new password
    Map<String, Object> context = Util.getHashMap("password-reset", Boolean.TRUE);
    Member updateInstance = (Member) mbr.getUpdateInstance();    
    // Storing a new crypted password also changes what the token signature was built on, so the
    // link just used stops validating.
    updateInstance.setPassword(channel.crypt(password1));
    
    ControllerStatus cs = updateInstance.checkUpdate(channel.getDefaultAdmin(), context);
    if (!cs.isOK()) {
      // Evict updateInstance so that the DBMember is reloaded from database.
      if(updateInstance instanceof DBMember){
        HibernateUtil.evict(updateInstance);
      }
      addMsgSession(new JcmsMessage(JcmsMessage.Level.WARN, cs.getMessage(getUserLang())));
      return false;
    } 
    // The update is performed with the channel's default admin as author, with the same context
    // used for checkUpdate.
    updateInstance.performUpdate(channel.getDefaultAdmin(), context);
    String notifId = isSelfResetRequest ? "resetpass-password-modified" : "resetpass-password-activated";
    
    new SecurityAlertBuilder(notifId) {
      @Override
      protected void addParams(Member sendTo, Map<String, String> data, String markup) {
        super.addParams(sendTo, data, markup);
        data.put("mbr-login", sendTo.getLogin());
      } 
    }.sendAlert(mbr);

    addMsgSession(request, new JcmsMessage("ui.fo.resetpass.reset.form.password-updated", JcmsMessage.Level.INFO,
                                           glp("ui.fo.resetpass.reset.form.password-updated")));
    // Delete record of last password reset date for user
    EMAIL_TO_LAST_REQUEST_DATE_MAP.remove(mbr.getEmail());
    isResetRequestFormDisplayed = false;
    isResetFormDisplayed = false;
    // The member is logged in on this session right after the password is set.
    SessionAuthenticationHandler.storeSessionAuthentication(request, mbr); // Automatically log user as password is set. 
    mbr.setLastLoginDate(null); // Clear the last login date
    sendRedirect("front/displayMessageBox.jsp");
    return true;
  }

  private boolean sendRedirect() throws IOException {
    if(channel.isAuthenticationRequired()) sendRedirect(ResourceHelper.getPrivateMailPassword());
    else sendRedirect(ResourceHelper.getMailPassword());
    return true;
  }

  /**
   * Generate a password reset token for a member
   * It is used to generated reset password link
  
   * The token is a Base64-encoded concatenation of:
   * mbrId + ":" + expirationTimestamp (in millis) + ":" + Hash(expirationTimestamp + Password)
   * Inserting the password in the key allow the token to be automatically invalidated when the password changes
  

   * @param mbr the member for which we want to generate the token. Cannot be empty or containe empty password.
   * @param customDuration a custom duration in milliseconds. If <= 0L, the default duration in milliseconds from the channel property {@link #EXPIRATION_DURATION_PROP} is used.
   * @return the Base64-encoded token containing the member's id, the expiration timestamp and the signature
   */
  public static String generatePasswordResetToken(Member mbr, long customDuration) {
    if (Util.isEmpty(mbr.getPassword())) {
      throw new IllegalArgumentException("Member must not have an empty password");
    } 
    if (mbr.isDisabled()) {
      throw new IllegalArgumentException("Member must be enabled (have existing valid password) : cannot generated password reset token for disabled member.");
    }
    if (!mbr.isPersisted()) {
      throw new IllegalArgumentException("Member must be persisted (saved in store or database) : cannot generated password reset token for unpersisted member.");
    }
    // With customDuration 0 and the default duration, now = 1,000,000 gives an expiration of
    // 1,000,000 + 86,400,000 = 87,400,000 ms.
    long expirationTime = System.currentTimeMillis() + (customDuration <= 0L ? getExpirationDuration() : customDuration);
    // The signature covers the expiration digits plus the currently stored password. Any later
    // password change makes checkCrypt fail for every token issued before it.
    String signature = channel.crypt(String.valueOf(expirationTime) + mbr.getPassword());
    // Layout is id:expiration:signature. Parsing splits only at the first two colons and keeps the
    // rest as the signature, so colons inside the signature are tolerated but the member id must
    // not contain one.
    return Util.encodeBASE64(mbr.getId() + ":" + expirationTime + ":" + signature);
  }
  
  /**
   * Find the member that is associated with the password reset token
   * null is returned is the passed token is invalid
   */
  public static Member getMemberFromPasswordResetToken(String resetPasswordToken) {
    // Decode token
    String decodedToken = Util.decodeBASE64(resetPasswordToken);
    
    if (decodedToken == null) {
      return null;
    }
    int i = decodedToken.indexOf(':');
    if (i < 0) {
      return null;
    }
    int j = decodedToken.indexOf(':', i+1);
    // indexOf from i+1 returns either -1 or a value above i, so this rejects a token with only one
    // colon.
    if (j <= i) {
      return null;
    }
    
    String mbrId = decodedToken.substring(0, i);
    
    // Test member
    Member mbr = channel.getMember(mbrId);
    if (mbr == null) {
      return null;
    }
    
    // Test status
    if (mbr.isDisabled()) {
      return null;
    }
    
    // Test contact
    if (mbr.isContact()) {
      return null;
    }
    
    // Test LDAP account
    if (mbr.isLdapAccount()) {
      return null;
    }
    
    // Test external account
    if (mbr.isExternalAuthentication()) {
      return null;
    }
  
    String expirationTime = decodedToken.substring(i+1, j);
    String signature      = decodedToken.substring(j+1);
    // Test signature
    if (!channel.checkCrypt(expirationTime + mbr.getPassword(), signature)) {
      return null;
    }
  
    // Test expiration
    if (Util.toLong(expirationTime, 0) < System.currentTimeMillis()) {
      return null;
    }
    
    return mbr;
  }
  
  // //////////////////////////////////////////////////////////////////////
  // Getters/Setters
  // 

  public void setOpRequestReset(String dummy){
    // The parameter value is ignored; its presence alone selects the operation.
    opRequestReset = true;
  }

  public void setOpReset(String dummy){
    opReset = true;
  }

  public boolean isResetRequestFormDisplayed() {
    return isResetRequestFormDisplayed;
  }

  public boolean isResetFormDisplayed() {
    return isResetFormDisplayed;
  }

  public void setEmail(String email) {
    // Null stays null; otherwise surrounding spaces are dropped before validation and map lookup.
    this.email = email == null ? email : email.trim();
  }
  
  public String getEmail() {
    return this.email;
  }

  public Member getMember() {
    return mbr;
  }
  
  public void setPassword1(String password1){
    this.password1 = password1;
  }

  public void setPassword2(String password2){
    this.password2 = password2;
  }
  
  public void setPasswordResetToken(String passwordResetToken) {
    // An empty token leaves the handler state untouched, so the request form stays displayed.
    if (Util.isEmpty(passwordResetToken))  {
      return;
    }
    this.passwordResetToken  = passwordResetToken;
    // The token is resolved when the parameter is bound. A null mbr is reported later by
    // validateReset.
    this.mbr                 = getMemberFromPasswordResetToken(this.passwordResetToken);
    this.isResetRequestFormDisplayed = false;
    this.isResetFormDisplayed        = mbr != null;
  }
  
  public void setSelfResetRequest(boolean isSelfResetRequest) {
    this.isSelfResetRequest = isSelfResetRequest;
  }
  
  public boolean isSelfResetRequest() {
    return isSelfResetRequest;
  }

  public String getPasswordResetToken() {
    return this.passwordResetToken;
  }
  
  public static long getExpirationDuration() {
    return channel.getLongProperty(EXPIRATION_DURATION_PROP, EXPIRATION_DURATION_DEFAULT);
  }
  
}
