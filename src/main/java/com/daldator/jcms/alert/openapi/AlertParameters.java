/*
 * Reads the fields for sending one alert from a form on behalf of member m: level, domain, name,
 * subject, message, markup, related data, two boolean flags, an expiration date, and target
 * members and groups. Level is mandatory, because getLevel throws and construction then fails.
 * Member and group ids come as comma-separated lists; ids that cannot be resolved are logged and
 * skipped instead of rejected.
 */
package com.daldator.jcms.alert.openapi;

import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.rest.RestUtil;
import com.daldator.util.Util;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.restlet.data.Form;

public class AlertParameters {
   private static final Logger logger = Logger.getLogger(AlertParameters.class);


   private Alert.Level level = null;
   private String domain = null;
   private String name = null;
   private Data data = null;
   private String subject = null;
   private String message = null;
   /**
    * Both flags start as FALSE and keep that value when their parameter is absent.
    */
   private Boolean sendToLoggedMember = Boolean.FALSE;
   private Boolean isAuthorRecipient = Boolean.FALSE;
   private String contentMarkup = null;
   private Date expirationDate = null;
   /**
    * Both sets start empty, so callers can iterate over them without a null check.
    */
   private Set<Member> memberSet = new HashSet<>();
   private Set<Group> groupSet = new HashSet<>();

   public AlertParameters(Form form, Member m) throws Exception {
      // Level is read first, so a missing or unknown level aborts before any other field is
      // parsed.
      level = AlertResourceUtil.getLevel(form.getFirstValue("level"));
      domain = form.getFirstValue("domain");
      name = form.getFirstValue("name");
      subject = form.getFirstValue("subject");
      message = form.getFirstValue("message");
      contentMarkup = form.getFirstValue("contentMarkup");
      data = RestUtil.getData(form.getFirstValue("data"), m, false);
      String tmpString = form.getFirstValue("sendToLoggedMember");
      // A present value is converted by Util.toBoolean with false as the fallback.
      if (tmpString != null) {
         sendToLoggedMember = Util.toBoolean(tmpString, false);
      }
      tmpString = form.getFirstValue("isAuthorRecipient");
      if (tmpString != null) {
         isAuthorRecipient = Util.toBoolean(tmpString, false);
      }
      expirationDate = RestUtil.getDate(form.getFirstValue("expirationDate"));

      // Iterate on members
      String[] tab = Util.split(form.getValues("members"), ",");

      // tab holds the ids split on commas. For example, members=a,b gives the two ids a and b,
      // each looked up on its own.
      if (Util.notEmpty(tab)) {
         for (String id : tab) {
            Member candidate = RestUtil.getMember(id, false);
            // A member is kept only if it resolves and m can read it. Repeated ids collapse in the
            // HashSet.
            if (candidate != null && candidate.canBeReadBy(m)) {
               memberSet.add(candidate);
            }
            else {
               logger.info("Cannot identify member from " + id);
            }
         }
      }
      // Iterate on groups
      tab = Util.split(form.getValues("groups"), ",");
      if (Util.notEmpty(tab)) {
         for (String id : tab) {
            // Groups are resolved with m passed to the lookup. A null result is logged and
            // skipped.
            Group g = RestUtil.getGroup(id, m, false);
            if (g != null) {
               groupSet.add(g);
            }
            else {
               logger.info("Cannot identify group from " + id);
            }
         }
      }
   }

   public Alert.Level getLevel() {
      return level;
   }

   public void setLevel(Alert.Level level) {
      this.level = level;
   }

   public String getDomain() {
      return domain;
   }

   public void setDomain(String domain) {
      this.domain = domain;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public Data getData() {
      return data;
   }

   public void setData(Data data) {
      this.data = data;
   }

   public String getSubject() {
      return subject;
   }

   public void setSubject(String subject) {
      this.subject = subject;
   }

   public String getMessage() {
      return message;
   }

   public void setMessage(String message) {
      this.message = message;
   }

   public Boolean getSendToLoggedMember() {
      return sendToLoggedMember;
   }

   public void setSendToLoggedMember(Boolean sendToLoggedMember) {
      this.sendToLoggedMember = sendToLoggedMember;
   }

   public Boolean getIsAuthorRecipient() {
      return isAuthorRecipient;
   }

   public void setIsAuthorRecipient(Boolean isAuthorRecipient) {
      this.isAuthorRecipient = isAuthorRecipient;
   }

   public String getContentMarkup() {
      return contentMarkup;
   }

   public void setContentMarkup(String contentMarkup) {
      this.contentMarkup = contentMarkup;
   }

   public Date getExpirationDate() {
      return expirationDate;
   }

   public void setExpirationDate(Date expirationDate) {
      this.expirationDate = expirationDate;
   }

   public Set<Member> getMemberSet() {
      return memberSet;
   }

   public void setMemberSet(Set<Member> memberSet) {
      this.memberSet = memberSet;
   }

   public Set<Group> getGroupSet() {
      return groupSet;
   }

   public void setGroupSet(Set<Group> groupSet) {
      this.groupSet = groupSet;
   }
}
