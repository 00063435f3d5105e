/*
 * Collects the filters for listing alerts from an optional Restlet form: level, read status,
 * author, workspace and a start and end date, plus the member making the request. The constructor
 * parses the form once, and the getters then feed a query builder. Level errors are swallowed, but
 * an unknown status throws, so a bad status makes the whole construction fail.
 */
package com.daldator.jcms.alert.openapi;

import com.daldator.jcms.Member;
import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.alert.AlertQueryBuilder;
import com.daldator.jcms.rest.RestUtil;
import com.daldator.jcms.workspace.Workspace;

import java.util.Date;

import org.apache.log4j.Logger;
import org.restlet.data.Form;

public class AlertListParameters {
   private static final Logger logger = Logger.getLogger(AlertParameters.class);

   /**
    * Null means no level filter; the shown caller only restricts levels when this is non-null.
    */
   private Alert.Level level = null;
   private AlertQueryBuilder.ReadMode status = null;
   private Member author = null;
   private Workspace workspace = null;
   private Date startDate = null;
   private Date endDate = null;
   /**
    * The requesting member is given by the caller and is never read from the form.
    */
   private Member member = null;

   // default value
   public AlertListParameters(Form form, Member member) throws Exception{
      this.member = member;
      // With no form at all, defaults apply: unread alerts of any level and author, and no
      // workspace or date bounds.
      if (form == null) {
         level = null;
         status = AlertQueryBuilder.ReadMode.NOT_READ;
         author = null;
         workspace = null;
         startDate = null;
         endDate = null;
         return;
      } 

      // an invalid or missing level is only logged
      String levelTmp = form.getFirstValue("level");
      // getLevel throws on an empty or unknown key. Catching here leaves level null, so a bad
      // level drops the filter instead of failing the request.
      try {
         level = AlertResourceUtil.getLevel(levelTmp);
      }
      catch (Exception e) {
         logger.debug("Cannot parse level parameter ", e);
      }

      // readStatus can throw, and the exception leaves the constructor. Parameters that are absent
      // reach the RestUtil helpers below as null.
      status = readStatus(form.getFirstValue("status"));
      author = RestUtil.getMember(form.getFirstValue("author"), false);
      workspace = RestUtil.getWorkspace(form.getFirstValue("workspace"), false);
      startDate = RestUtil.getDate(form.getFirstValue("startDate"));
      endDate = RestUtil.getDate(form.getFirstValue("endDate"));
   }

   /**
    * A null status gives NOT_READ. Otherwise the text is compared, ignoring case, with the values
    * of NOT_READ, READ and ALL in turn. Any non-null text matching none of them throws with that
    * text in the message.
    */
   private AlertQueryBuilder.ReadMode readStatus(String status) throws Exception {
      AlertQueryBuilder.ReadMode value = AlertQueryBuilder.ReadMode.NOT_READ;
      if (status == null) {
         return value;
      } else if (AlertQueryBuilder.ReadMode.NOT_READ.getValue().equalsIgnoreCase(status)) {
         value = AlertQueryBuilder.ReadMode.NOT_READ;
      } else if (AlertQueryBuilder.ReadMode.READ.getValue().equalsIgnoreCase(status)) {
         value = AlertQueryBuilder.ReadMode.READ;
      } else if (AlertQueryBuilder.ReadMode.ALL.getValue().equalsIgnoreCase(status)) {
         value = AlertQueryBuilder.ReadMode.ALL;
      }
      else {
         throw new Exception("Invalid status " + status);
      }
      return value;
   }
   public Alert.Level getLevel() {
      return level;
   }
   public void setLevel(Alert.Level level) {
      this.level = level;
   }
   public AlertQueryBuilder.ReadMode getStatus() {
      return status;
   }
   public void setStatus(AlertQueryBuilder.ReadMode status) {
      this.status = status;
   }
   public Member getAuthor() {
      return author;
   }
   public void setAuthor(Member author) {
      this.author = author;
   }
   public Workspace getWorkspace() {
      return workspace;
   }
   public void setWorkspace(Workspace workspace) {
      this.workspace = workspace;
   }
   public Date getStartDate() {
      return startDate;
   }
   public void setStartDate(Date startDate) {
      this.startDate = startDate;
   }
   public Date getEndDate() {
      return endDate;
   }
   public void setEndDate(Date endDate) {
      this.endDate = endDate;
   }

   public Member getMember() {
      return member;
   }

   public void setMember(Member m) {
      this.member = m;
   }
   
}
