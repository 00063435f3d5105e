/*
 * Decides how one incoming mail is handled once its recipient has matched a configured pattern.
 * Each class in criteriaClasses is built reflectively, in array order, with this object as its
 * only constructor argument. The first one whose isMatchingCheck() and validate() both return true
 * has setFields() called, and the search ends with true. Criteria objects read the mail, the
 * copied criteria and the lazily computed matching recipient back through the getters.
 * fetchCriteria keeps the last instance built, which toString reports.
 */
package com.daldator.jcms.mail.listener;

import com.daldator.jcms.mail.MailMessage;
import com.daldator.jcms.mail.listener.IncomingMailListener.IncomingMailCriteria;
import com.daldator.jcms.mail.listener.criteria.AuthkeyIncomingMailFetchCriteria;
import com.daldator.jcms.mail.listener.criteria.FetchCriteria;
import com.daldator.jcms.mail.listener.criteria.MemberIncomingMailFetchCriteria;
import com.daldator.jcms.mail.listener.criteria.NoCheckIncomingMailFetchCriteria;
import com.daldator.jcms.mail.listener.criteria.SingleMemberIncomingMailFetchCriteria;
import com.daldator.jcms.mail.listener.criteria.ThreadIncomingMailFetchCriteria;
import com.daldator.util.Util;

import java.lang.reflect.InvocationTargetException;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class IncomingMailFetching {

  private static final Logger logger = Logger.getLogger(IncomingMailFetching.class);
  
  /** Revision identifier */
  public static final String REVISION = "$Revision: 112713 $";

  /**
   * Create an instance of {@link IncomingMailFetching}.
   * 
   * @param pattern
   * @param mail
   * @param criteria
   */
  public IncomingMailFetching(Pattern pattern, MailMessage mail, IncomingMailCriteria criteria) {
    this.pattern = pattern;
    this.mail = mail;
    // Copies the criteria, so reassigning fields on getCriteria() does not touch the instance held
    // in the listener's pattern map.
    this.criteria = new IncomingMailCriteria(criteria);
  }

  // ================================================================
  // Members
  // ================================================================

  protected Pattern pattern;
  protected MailMessage mail;
  protected IncomingMailCriteria criteria;

  /**
   * Order matters: the no-check criteria is tried first and the thread criteria last, and the
   * earliest that matches and validates wins.
   */
  protected static Class <? extends FetchCriteria> [] criteriaClasses = 
    new Class [] { NoCheckIncomingMailFetchCriteria.class
                 , SingleMemberIncomingMailFetchCriteria.class
                 , MemberIncomingMailFetchCriteria.class
                 , AuthkeyIncomingMailFetchCriteria.class
                 , ThreadIncomingMailFetchCriteria.class};

  private String recipient = "";
  private FetchCriteria fetchCriteria;

  public boolean processCriterias() {
    // Loop on criteria
    if (logger.isTraceEnabled()){
      logger.trace(this);      
    }
    for (Class <? extends FetchCriteria> clazz: criteriaClasses) {
      try {
        // Every class here must declare a public constructor taking IncomingMailFetching; a
        // missing or throwing one is logged below and the loop moves on to the next class.
        fetchCriteria = clazz.getConstructor(IncomingMailFetching.class).newInstance(this);
        if (logger.isTraceEnabled()){
          logger.trace("Checking criteria: " + fetchCriteria.getClass().getSimpleName());
        }
        if (fetchCriteria.isMatchingCheck() && fetchCriteria.validate()) {
          return this.process();
        }
        else {
          if (logger.isTraceEnabled()){
            logger.trace("\t... does not match & validate");
          }
        }
      } catch (IllegalArgumentException e) {
        logger.error(e, e);
      } catch (InvocationTargetException e) {
        logger.error(e, e);
      } catch (NoSuchMethodException e) {
        logger.error(e, e);
      } catch (SecurityException e) {
        logger.error(e, e);
      } catch (InstantiationException e) {
        logger.error(e, e);
      } catch (IllegalAccessException e) {
        logger.error(e, e);
      }
    }
    // Reached when no criteria class both matched and validated, or when none could be
    // instantiated.
    return false;
  }

  public boolean isMatchingRecipient() {
    return Util.notEmpty(getMatchingRecipient());
  }
  
  public IncomingMailCriteria getCriteria() {
    return this.criteria;
  }

  public MailMessage getMail() {
    return this.mail;
  }

  public String getMatchingRecipient() {
    // Caches the lookup, but an empty result is not kept, so a mail with no matching recipient
    // repeats the lookup on each call.
    if (Util.isEmpty(this.recipient)) {
      this.recipient = this.mail.getMatchingRecipient(this.pattern);
    }
    return this.recipient;
  }

  private boolean process() {
    // Called only from processCriterias right after fetchCriteria validated, so on that path it is
    // never null.
    if (fetchCriteria != null) {
      fetchCriteria.setFields();
      return true;
    }
    return false;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    String lineBreak = "\r\n\t";
    String separator = "," + lineBreak;
    builder.append("IncomingMailFetching [");
    builder.append(lineBreak);

    if (this.pattern != null) {
      builder.append("pattern=");
      builder.append(this.pattern);
      builder.append(separator);
    }
    if (this.mail != null) {
      builder.append("mail=");
      // Indents each line of the mail's multi-line text so it nests under this object's own
      // tab-indented fields.
      builder.append(this.mail.toString().replaceAll("\\n", "\n\t"));
      builder.append(separator);
    }
    if (this.criteria != null) {
      builder.append("criteria=");
      builder.append(this.criteria);
      builder.append(separator);
    }
    if (this.recipient != null) {
      builder.append("recipient=");
      builder.append(this.recipient);
      builder.append(separator);
    }
    if (this.fetchCriteria != null) {
      builder.append("fetchCriteria=");
      builder.append(this.fetchCriteria);
    }
    builder.append("\r\n");
    builder.append("]");
    return builder.toString();
  }
  
  
  
  
}
