package com.daldator.jcms.alert;

import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.util.TreeNode;
import com.daldator.util.Util;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Alert builder for easy creation of Alert from template.
 * <p>
 * The builder uses properties to retrieve alert title, short description, description and summary.
 * <p>
 * A fully qualified alert property prefix is built from given alert "domain" and alert "name".
 * <ul>
 * <li>Alert title id: <code><i>fully-qualified-prefix</i>.title</code>
 * <li>Alert short description id: <code><i>fully-qualified-prefix</i>.short-description</code>
 * <li>Alert description id: <code><i>fully-qualified-prefix</i>.description</code>
 * (set to the short description in a paragraph if the property does not exist)
 * <li>Alert summary id: <code><i>fully-qualified-prefix</i>.summary</code>
 * (set to an empty string if the property does not exist)
 * </ul>
 */
public class AlertBuilder implements AlertConstants, JcmsConstants {

  private static final Logger logger = Logger.getLogger(AlertBuilder.class);

  /**
   * Resolved once per builder, when it is constructed.
   */
  private AlertManager alertMgr = AlertManager.getInstance();
  
  // alert properties
  protected Alert.Level level;
  protected String domain;
  protected String name;
  protected Member author;

  protected Data data;

  protected boolean isAuthorRecipient;

  protected Date expiration;

  // Prefix for properties "((alert.msg.)domain.name)..."
  protected String propPrefix;

  /**
   * Create Alert with no information about data and author.
   */
  public AlertBuilder(Alert.Level level, String domain, String name) {
    this(level, domain, name, null, null, true);
  }

  public AlertBuilder(Alert.Level level, String domain, String name, Data data) {
    this(level, domain, name, data, null, true);
  }

  public AlertBuilder(Alert.Level level, String domain, String name, Data data, Member author) {
    this(level, domain, name, data, author, true);
  }

  /**
   *
   * @param level the alert level.
   * @param domain the alert domain.
   * @param name the alert name.
   * @param data the alert data.
   * @param author the alert sender.
   * @param isAuthorRecipient whether the author can be a recipient.
   * @see #isRecipient(Member)
   */
  public AlertBuilder(Alert.Level level, String domain, String name, Data data, Member author, boolean isAuthorRecipient) {
    this(level, domain, name, data, author, isAuthorRecipient, null);
  }

  /**
   * The property prefix is computed once here. A null domain or name becomes the text "null" in
   * it.
   */
  public AlertBuilder(Alert.Level level, String domain, String name, Data data, Member author, boolean isAuthorRecipient, Date expiration) {
    this.level = level;
    this.domain = domain;
    this.name = name;

    this.data = data;
    this.author = author;
    this.isAuthorRecipient = isAuthorRecipient;

    this.expiration = expiration;

    // e.g. domain "a" and name "b" give "alert.msg.a.b.", so the title property is
    // "alert.msg.a.b.title".
    this.propPrefix = MSG_PREFIX_PROP + domain + "." + name + ".";
  }

  /**
   * Should send alert to given recipient?
   *
   * @return true if <code>isAuthorRecipient == true</code> or if {@code member != author}
   */
  public boolean isRecipient(Member recipient) {
    // Compared by reference: a different Member instance for the same account is not treated as
    // the author.
    return isAuthorRecipient || recipient != author;
  }

  /* Alert Getters */

  public String getTitle(Member recipient) {
    return glp(recipient, getTitlePropName(), getTextPropParamMap(recipient));
  }

  public String getShortDescription(Member recipient) {
    return glp(recipient, getShortDescriptionPropName(), getTextPropParamMap(recipient));
  }

  /**
   * Uses the HTML parameter map, while title and short description use the text map. A result
   * equal to the property name is taken to mean the property is missing.
   */
  public String getDescription(Member recipient) {

    Map map = getHtmlPropParamMap(recipient);
    String descPropName = getDescriptionPropName();
    String desc = glp(recipient, descPropName, map);
    // Check if prop exists
    if (!descPropName.equals(desc)) {
      return desc;
    }

    // Set description to <p>&lt;short description&gt;</p>
    String description = "<p>" + glp(recipient, getShortDescriptionPropName(), map) + "</p>";
    return description;
  }

  /**
   * Empty string, never null, when the summary property is missing.
   */
  public String getSummary(Member recipient) {

    Map map = getHtmlPropParamMap(recipient);
    String summaryPropName = getSummaryPropName();
    String sum = glp(recipient, summaryPropName, map);
    // Check if prop exists
    if (!summaryPropName.equals(sum)) {
      return sum;
    }

    return "";
  }

  /**
   * Return alert message for given recipient.
   *
   * @return <code>null</code> by default.
   */
  public String getMessage(Member recipient) {
    return null;
  }

  /**
   * Return alert message markup.
   *
   * @return <code>null</code> by default.
   */
  public String getMessageMarkup() {
    return null;
  }

  /**
   * Return <code>true</code> if the associated alert can be saved into database.
   *
   * @return <code>true</code>.
   */
  public boolean canBeSaved() {
    return true;
  }
  
  /**
   * Return the context to set for this alert
   *
   * @return <code>null</code>.
   */
  public Map<String, Object> getContext() {
    return null;
  }

  /*---------------------------------*
   * Prop names getters
   *---------------------------------*/

  protected String getTitlePropName() {
    return propPrefix + "title";
  }

  protected String getShortDescriptionPropName() {
    return propPrefix + "short-description";
  }

  protected String getDescriptionPropName() {
    return propPrefix + "description";
  }

  protected String getSummaryPropName() {
    return propPrefix + "summary";
  }

  /**
   * recipient must be non-null, since its language selects the property text.
   */
  protected String glp(Member recipient, String prop, Map<String, String> map) {
    return JcmsUtil.glp(recipient.getLanguage(), prop, map);
  }

  /**
   * Add specific parameters in given param map returned by AlertUtil#getCommonParamMap.
   *
   * @param params
   * @param markup
   */
  protected void addParams(Member recipient, Map<String, String> params, String markup) {
  }

  /*---------------------------------*
   * Data representations
   *---------------------------------*/

  /**
   * Retrieves the data representation from recipient's point of view.
   * <p>
   * Default implementation invokes {@link AlertUtil#getDataRepresentation(Data, String, Member)}.
   *
   * @param data the {@code Data} which representation has to be fetched.
   * @param format the representation format.
   * @param recipient the alert recipient.
   * @return the data representation.
   */
  protected String getDataRepresentation(Data data, String format, Member recipient) {
    return AlertUtil.getDataRepresentation(data, format, recipient);
  }

  protected String getDataLink(Data data, Member recipient) {
    return AlertUtil.getDataLink(data, recipient);
  }

  protected String getDataText(Data data, Member recipient) {
    return AlertUtil.getDataText(data, recipient);
  }

  protected String getHtmlAbstract(Member recipient) {
    // null for data that is not a Publication.
    if (!(data instanceof Publication)) {
      return null;
    }
    return AlertUtil.getHtmlAbstract((Publication) data, recipient);
  }

  /*---------------------------------*
   * Param Map getter
   *---------------------------------*/

  /**
   * Default text message parameters getter, based on AlertUtil#getCommonParamMap.
   */
  protected Map<String, String> getTextPropParamMap(Member recipient) {
    Map<String, String> params = AlertUtil.getCommonParamMap(recipient, TEXT_MARKUP, this.data, this.author);
    addParams(recipient, params, TEXT_MARKUP);
    return params;
  }

  protected Map<String, String> getHtmlPropParamMap(Member recipient) {
    Map<String, String> params = AlertUtil.getCommonParamMap(recipient, HTML_MARKUP, this.data, this.author);
    addParams(recipient, params, HTML_MARKUP);
    return params;
  }

  /*---------------------------------*
   * Send Alert
   *---------------------------------*/

  /**
   * Send alerts to the given recipients.
   *
   * Alerts are sent in a new thread, or in the current thread when running in a test environment.
   */
  public void sendAlert(Collection<Member> recipients) {
    // When the system property "daldator.junit" is true, sending is synchronous so tests see the
    // alerts at once.
    if (Util.toBoolean(System.getProperty("daldator.junit"), false)) {
      sendAlertInCurrentThread(recipients);
    } else {
      sendAlertInNewThread(recipients);
    }
  }

  /**
   * Send an alert to each recipient in the current thread.
   */
  public void sendAlertInCurrentThread(Collection<Member> recipients) {
    if (recipients == null) {
      return;
    }

    for (Member recipient : recipients) {
      sendAlert(recipient);
    }
  }

  /**
   * Walks up the tree parents while each one is DBData, loading its collections before the objects
   * are handed to another thread. It stops at the first parent that is not DBData.
   */
  private void initializeTreeNodeParentDBDataCollections(Data data) {
    if (data == null) {
      return;
    }
    if (!(data instanceof TreeNode)) {
      return;
    }
    Object treeParent = ((TreeNode)data).getTreeParent();
    if (!(treeParent instanceof DBData)) {
      return;
    }
    Data parent = (Data) treeParent;
    parent.initializeDBDataCollections();
    initializeTreeNodeParentDBDataCollections(parent);
  }
  
  /**
   * Send alerts in a separate Thread. This will ensure that transaction involved in this sending will not rollback the current one.
   *
   * @param recipientCollection collection of Member to send alerts
   */
  void sendAlertInNewThread(final Collection<Member> recipientCollection) {
    // null sends nothing and starts no thread.
    if (recipientCollection == null) {
      return;
    }
    // Ensure collections are initialized.
    if (this.data instanceof DBData) {
      this.data.initializeDBDataCollections();
    }
    if (this.author instanceof DBData) {
      this.author.initializeDBDataCollections();
    }
    initializeTreeNodeParentDBDataCollections(this.data);
    
    // The thread is stored so that we are able to join() from tests.
    Runnable thread = new Runnable() {

      @Override
      public void run() {
        HibernateUtil.beginTransaction();

        try {
          // Commit the transaction every maxAlertPerTransaction alerts
          int i = 0;
          // Must be positive. With 100, commits happen after the 100th and 200th alerts, and the
          // remainder is committed at the end. Zero makes the modulo throw after the first
          // recipient, and the outer catch then rolls back.
          final int maxAlertPerTransaction = alertMgr.getMaxAlertPerTransaction();

          for (Member recipient : recipientCollection) {
            // A failing recipient is logged and skipped; the batch continues.
            try {
              sendAlert(recipient);
            } catch (Throwable t) { // Catch any Throwable so the transaction is
                                    // not impacted
              logger.warn("An exception occured while sending an alert to " + recipient, t);
            }
            i++;
            if (i % maxAlertPerTransaction == 0) {
              HibernateUtil.commitTransaction();
              HibernateUtil.beginTransaction();
            }
          }
          HibernateUtil.commitTransaction();
        } catch (Throwable t) {
          logger.warn("An exception occured while sending an alert", t);
          HibernateUtil.rollbackTransaction();
        } finally {
          HibernateUtil.closeSession();
        }

      }

    };
    final Thread t = new Thread(thread);
    // A daemon thread does not keep the JVM alive, so pending alerts can be lost at shutdown.
    t.setDaemon(true);
    t.setName("AlertBuilder");
    t.start();
    lastThread = t;
  }
  
  /**
   * Holds only the most recently started thread, so waitForSending does not wait for earlier ones.
   */
  protected static Thread lastThread;
  
  /**
   * Wait for the end of the last Thread that used {@link #sendAlertInNewThread(Collection)}.
   */
  public static void waitForSending() {
    Thread thread = lastThread;
    if (thread == null) {
      return;
    }
    try {
      // On interruption it logs and returns without waiting further.
      thread.join();
    } catch (InterruptedException e) {
      logger.warn("An exception occurred while waiting for sending thread to finish", e);
    }
  }

  /**
   * Send an alert to a given recipient.
   */
  public void sendAlert(Member recipient) {
    if (recipient == null) {
      return;
    }

    // The alert, including its property lookups, is built before the author filter is applied.
    Alert alert = doCreateAlert(recipient);
    if (!isRecipient(recipient)) { // by default filter out author from recipients
      return;
    }

    // Set recipient
    alert.setRecipient(recipient);

    // Create Map of alert settings
    Map<String, Object> settings = new HashMap<String, Object>();
    // Builder flags are passed on each send as settings for AlertManager.
    settings.put("alert.send-to-disabled-account", sendToDisabledAccount);
    settings.put("alert.send-to-contact", sendToContact);
    alertMgr.sendAlert(alert, settings);
  }

  protected Alert doCreateAlert(Member recipient) {
    Alert a = new Alert();
    a.setAuthor(author);
    

    // Set Alert properties - data and author

    a.setLevel(this.level);
    a.setDomain(this.domain);
    a.setName(this.name);
    // setData also sets the workspace, so a workspace set before this would be overwritten.
    a.setData(this.data);
    a.setExpiration(this.expiration);

    // Set standard title, description, summary and message
    a.setTitle(getTitle(recipient));
    // The title is truncated by Alert.setTitle; description and short description are stored in
    // full.
    a.setDescription(getDescription(recipient));
    a.setShortDescription(getShortDescription(recipient));
    a.setSummary(getSummary(recipient));
    a.setMessage(getMessage(recipient));
    a.setMessageMarkup(getMessageMarkup());
    a.setCanBeSaved(canBeSaved());
    a.setContext(getContext());

    return a;
  }

  //
  // Useful inner stuff for sending Alert to Member
  boolean sendToDisabledAccount = false;
  boolean sendToContact = false;

  /**
   * Sets that Transient Alert \ Alert will be sent
   * to all recipients, even those with disabled accounts upon sending.
   * @return   the current instance of the builder
   */
  public AlertBuilder sendToDisabledAccount() {
    // Chainable; once set, the flag stays set for every later send from this builder.
    this.sendToDisabledAccount = true;
    return this;
  }
  
  /**
   * Sets that Transient Alert \ Alert will be send as the associated of the Member.
   * @return   the current instance of the builder
   */
  public AlertBuilder sendToContact() {
    this.sendToContact = true;
    return this;
  }
}
