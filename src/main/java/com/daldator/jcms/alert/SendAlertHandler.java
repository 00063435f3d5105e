/*
 * Lets an administrator send a free-text alert to chosen members, to the members of chosen groups,
 * and optionally to all members currently logged in. Form setters fill the subject and message (a
 * main-language value plus a per-language map), the recipients, the level and the expiration.
 * processAction then calls validateMember, validateSend and performSend in that order.
 * validateSend requires a subject and a message and gathers recipientSet. performSend hands that
 * set to an AlertBuilder whose overrides fill each recipient's parameters in that recipient's
 * language.
 */
package com.daldator.jcms.alert;

import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsSessionTracker;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.TitleTypeFieldEntry;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.jcms.handler.DBMemberQueryHandler;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcms.wysiwyg.JHTMLUtils;
import com.daldator.util.Util;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jsoup.nodes.Document;

/**
 * Handler for sending custom alerts.
 */

public class SendAlertHandler extends JcmsFormHandler {
  
  @SuppressWarnings("hiding")
  public static final String REVISION = "$Revision: 118831 $";
  
  protected boolean opSend;
  protected Set<Member> memberSet;
  protected Set<Group>  groupSet;
  /**
   * Filled by validateSend from memberSet, groupSet and the logged members; performSend reads it,
   * so validateSend must run first.
   */
  protected Set<Member> recipientSet; // all receiver members
  
  // Alert
  protected String              subject;
  protected HashMap<String, String> subjectML;
  protected String              message;
  protected HashMap<String, String> messageML;
  /**
   * The default level comes from the alert.send.default-level property, WARNING's key when unset,
   * passed through getFromKey and back to a key.
   */
  protected String alertLevelKey =  Alert.Level.getFromKey(channel.getProperty("alert.send.default-level", Alert.Level.WARNING.getKey())).getKey();
  protected Workspace         refineWorkspace;
  protected Date              expiration;
  
  protected boolean loggedMembers = false;

  /**
   * Combined with channel.isMultilingual in showLanguageChooser.
   */
  protected boolean multilingual = true;
  
  @Override
  public boolean processAction() throws IOException {
    
    if (!validateMember()) {
      // A failed access check returns true without validating or sending.
      return true;
    }
    
    if (validateSend()) {
      return performSend();
    }
    
    return false;
  }
  
  public boolean validateMember() throws IOException {
    // Either of the two admin access paths is enough.
    if (!checkAccess("admin/users/admin-mail") && !checkAccess("admin-ws/users/")) {
      return false;
    }
    return true;
  }
  
  protected boolean validateSend() {
    if (!opSend) {
      return false;
    }
    
    // Subject is mandatory
    String subject = getAvailableSubject();
    // Only the main-language subject and message are checked, not the per-language maps.
    if (Util.isEmpty(subject)) {
      setWarningMsg(JcmsUtil.glp(userLang, "msg.edit.empty-field", JcmsUtil.glp(userLang, "alert.send-alert.lbl.subject")));
      return false;
    }
    
    // Message is mandatory
    String message = getAvailableMessage();
    if (Util.isEmpty(message)) {
      setWarningMsg(JcmsUtil.glp(userLang, "msg.edit.empty-field", JcmsUtil.glp(userLang, "alert.send-alert.lbl.message")));
      return false;
    }
    
    // Rebuilt on each validation; as a HashSet it stores an entry equal to one already present
    // only once, even when several sources reach it.
    recipientSet = new HashSet<>();
    
    // Member need to be notified :
    if (memberSet != null) {
      recipientSet.addAll(memberSet);
    }
    
    if (groupSet != null) {
      for (Group group : groupSet) {
        // add member in group
        Set<Member> members = group.getMemberSet();
        if (members != null) {
          recipientSet.addAll(members);
        }
        // add extern members
        DBMemberQueryHandler dbqh = new DBMemberQueryHandler();
        dbqh.setLoggedMember(getLoggedMember());
        dbqh.setGroupSet(Util.getHashSet(group));
        Set<DBMember> destList = JcmsUtil.idCollectionToDataSet(dbqh.getIdResultList(), DBMember.class);
        if (destList != null) {
          recipientSet.addAll(destList);
        }
      }
    }
    if (loggedMembers) {
      // This local variable shadows the boolean field of the same name.
      Set<Member> loggedMembers = getLoggedMemberSet();
      if (loggedMembers != null) {
        recipientSet.addAll(loggedMembers);
      }
    }
    
    // Fails with a warning when no source yields a recipient.
    if (Util.isEmpty(recipientSet)) {
      setWarningMsg(JcmsUtil.glp(userLang, "alert.send-alert.warning.no-recipient"));
      return false;
    }
    
    return true;
  }
  
  /**
   * Performs the sending of the alert.
   */
  protected boolean performSend() {
    Alert.Level alertLevel = Alert.Level.getFromKey(alertLevelKey);
    AlertBuilder alertBuilder = new AlertBuilder(alertLevel, "admin", "send-alert", null, loggedMember, true, expiration) {
      
      @Override
      protected void addParams(Member m, Map<String, String> params, String markup) {
        // Subject and message are resolved in each recipient's language through
        // getAvailableSubject(lang) and getAvailableMessage(lang).
        String subject = getAvailableSubject(m.getLanguage());
        String message = getAvailableMessage(m.getLanguage());
        
        params.put("subject", subject);
        params.put("message", message);
        
        // Load short message (stripped from any HTML element and entity)
        Document document = JHTMLUtils.parseJHTML(message);
        if (document != null) {
          String text = document.text();
          // JSoup does not parse Unicode &nbsp; as standard space
          if (text != null) {
            // Plain-text version of the message: markup is parsed away and each U+00A0 character
            // is removed, e.g. "a", U+00A0, "b" becomes "ab".
            params.put("short-message", text.replaceAll("\u00a0", ""));
          }
        }
      }
      
      @Override
      public String getMessage(Member m) {
        return getAvailableMessage(m.getLanguage());
      }
      
      @Override
      public String getMessageMarkup() {
        // Declares the message body as wiki markup.
        return "wiki";
      }
    };
    // recipientSet comes from validateSend, which processAction calls before this method.
    alertBuilder.sendAlert(recipientSet);
    return true;
  }
    
  public Set<Member> getLoggedMemberSet() {
    return JcmsSessionTracker.getLoggedMemberSet();
  }

  public boolean showLanguageChooser() {
    return multilingual && channel.isMultilingual();
  }
  
  @Override
  public String getAvailableMainLanguage() {
    return channel.getLanguage();
  }
  
  // Form Setter/Getter
  
  public void setOpSend(String val) {
    // Any submitted value, whatever its text, turns the send operation on.
    opSend = true;
  }
  
  public void setGroups(String[] groupIds) {
    // Submitted group ids are resolved to Group data through the channel.
    groupSet = channel.getDataSet(groupIds, Group.class, true);
  }
  
  public Set<Group> getAvailableGroupSet() {
    return groupSet;
  }
  
  public void setMembers(String[] memberIds) {
    memberSet = channel.getDataSet(memberIds, Member.class, true);
  }
  
  public Set<Member> getAvailableMemberSet() {
    return memberSet;
  }
  
  public void setSubject(String... val) {
    final TitleTypeFieldEntry entry = new TitleTypeFieldEntry(Alert.class);
    
    // Inherited helpers split the varargs into the main-language subject and a per-language map;
    // the subject uses a TitleTypeFieldEntry for Alert, while setMessage passes none.
    subject = getMultilingualMainValue(entry, val);
    subjectML = getMultilingualMLMap(entry, val);
  }
  
  public String getAvailableSubject() {
    return subject;
  }
  
  public HashMap<String, String> getAvailableSubjectML() {
    return subjectML;
  }

  public HashMap<String, String> getAllAvailableSubjectML() {
    HashMap<String, String> map = Util.getHashMap(getAvailableSubjectML());
    // Puts the main-language subject under the channel language key in the map built from
    // subjectML.
    map.put(channel.getLanguage(), getAvailableSubject());
    return map;
  }

  public String getAvailableSubject(String lang) {
    // Resolves lang from the main value and subjectML, with the channel language as the main
    // language.
    return channel.getLangValue(lang, true, subject, subjectML, channel.getLanguage());
  }
  
  public void setMessage(String... val) {
    message = getMultilingualMainValue(null, val);
    messageML = getMultilingualMLMap(null, val);
  }
  
  public String getAvailableMessage() {
    return message;
  }
  
  public HashMap<String, String> getAvailableMessageML() {
    return messageML;
  }
  
  public HashMap<String, String> getAllAvailableMessageML() {
    HashMap<String, String> map = Util.getHashMap(getAvailableMessageML());
    map.put(channel.getLanguage(), getAvailableMessage());
    return map;
  }

  public String getAvailableMessage(String lang) {
    return channel.getLangValue(lang, true, message, messageML, channel.getLanguage());
  }
  
  public void setMultilingual(boolean multilingual) {
    this.multilingual = multilingual;
  }
  
  public boolean isMultilingual() {
    return multilingual;
  }

  public void setAlertLevelKey(String alertLevelKey) {
    this.alertLevelKey = alertLevelKey;
  }
  
  public String getAvailableAlertLevelKey() {
    return alertLevelKey;
  }
  
  public void setRefineWorkspace(String wsName) {
    refineWorkspace = channel.getWorkspace(wsName);
  }
  
  public Workspace getAvailableRefineWorkspace() {
    return refineWorkspace;
  }
  
  protected String __expirationStr = "";
  protected boolean isExpirationValidated = true;
  public void setExpiration(String val) {
    try {
      // Create a clone of the formatter
      SimpleDateFormat adf = (SimpleDateFormat)channel.getDateTimeFormat(userLang).clone();
      adf.setLenient(false);
      
      __expirationStr = val.trim();
      expiration = adf.parse(__expirationStr);
      
    } catch (ParseException e) {
      // On a parse failure, expiration keeps its previous value and only this flag records the
      // error; __expirationStr still holds the trimmed text.
      isExpirationValidated = false;
    }
  }
  
  public Date getAvailableExpiration() {
    return expiration;
  }
  
  public void setLoggedMembers(String loggedMembers) {
    // Parsed with false as the default, so logged members are added only when this is read as
    // true.
    this.loggedMembers = Util.toBoolean(loggedMembers, false);
  }
  
  public boolean getAvailableLoggedMembers() {
    return this.loggedMembers;
  }

}
