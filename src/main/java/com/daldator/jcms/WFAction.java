/*
 * Base for workflow actions that alert members about a publication, plus a factory that picks the
 * concrete action from a type name. Subclasses call sendAlert, which chooses the alert author,
 * level and name, then builds an anonymous AlertBuilder whose callbacks fill per-recipient message
 * parameters, keep only recipients who can read the publication, and look up optional property
 * overrides for the alert texts. Those overrides are searched through property-name prefixes built
 * by computePropertiesPrefixList from the publication's workspace, class, workflow, pstatus,
 * event, getType() and reminder flag, with ANY standing in for each dropped part.
 */
package com.daldator.jcms;

import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.alert.AlertBuilder;
import com.daldator.jcms.alert.AlertUtil;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class WFAction {

  public static final String REVISION = "$Revision: 134259 $";

  /**
   * Prefix and wildcard used by formatProperty to build override property names.
   */
  public static final String   CUSTOM_WORKFLOW_PREFIX = "wf-alert.";
  public static final String   CUSTOM_WORKFLOW_ANY    = "ANY";
  public static final String   ALERT_DOMAIN			  = "workflow";
  public static final String   STATE_IN_ALERT			  = "state-in";
  public static final String   STATE_OUT_ALERT		  = "state-out";
  public static final String   FORM_SUBMISSION_ALERT  = "form-submission";
  public static final String   STATE_IN_FULLNAME_ALERT			= "workflow.state-in";
  public static final String   STATE_OUT_FULLNAME_ALERT			= "workflow.state-out";
  public static final String   FORM_SUBMISSION_FULLNAME_ALERT  = "workflow.form-submission";
  public static final String   EVENT_IN = "in";
  public static final String   EVENT_OUT = "out";

  public static final String   TYPE_ALERT_AUTHOR   = "alertAuthor";
  public static final String   TYPE_ALERT_WORKERS  = "alertWorkers";
  public static final String   TYPE_ALERT_ADMINS   = "alertAdmins";
  public static final String   TYPE_ALERT_MANAGER  = "alertManager";
  /**
   * Key under which the anonymous builder's getContext exposes the publication.
   */
  public static final String   WF_ALERT_PUBLICATION	= "workflow.publication";

  /**
   * Defaults to 0 and is only stored and returned in this class.
   */
  protected long repeatTime = 0;
  
  public abstract void   perform(final Publication pub, final boolean isReminder, final String event);
  public abstract String toString(final String prop);
  /**
   * Fills the type segment of every property prefix built by computePropertiesPrefixList, so it
   * affects which override properties are matched.
   */
  public abstract String getType();
  
  public long getRepeatTime() {
    return this.repeatTime;
  }
  public void setRepeatTime(final long time) {
    this.repeatTime = time;
  }

  /**
   * Maps the four TYPE_ALERT_* names to their action classes, and only the workers action receives
   * wfState; any other name gives null, and a null className throws because equals is called on
   * it.
   */
  public static WFAction getInstance(final String className, final WFState wfState) {
    if (className.equals(TYPE_ALERT_AUTHOR)) {
      return new AlertAuthorWFAction();
    }

    if (className.equals(TYPE_ALERT_WORKERS)) {
      return new AlertWorkersWFAction(wfState);
    }

    if (className.equals(TYPE_ALERT_ADMINS)) {
      return new AlertAdminsWFAction();
    }

    if (className.equals(TYPE_ALERT_MANAGER)) {
      return new AlertManagerWFAction();
    }

    return null;
  }

  protected void sendAlert(final Publication pub,
                           final Collection<Member>  membersToAlert,
                           final boolean  isReminder,
                           final String   fullAlertName) {

    // Passing a null note makes the full overload fall back to the publication's last workflow
    // note.
    sendAlert(pub, membersToAlert, isReminder, fullAlertName, null);
  }


  protected void sendAlert(
          final Publication     pub,
          final Collection<Member>  membersToAlert,
          final boolean         isReminder,
          final String          fullAlertName,
          final WFNote          wfNote) {

    // An explicit note takes precedence; otherwise the last recorded note supplies both the author
    // and the message text.
    final WFNote lastWFNote = wfNote == null
                        ? JcmsUtil.getLastWFNote(pub)
                        : wfNote;
    Member alertAuthor = null;
    if(lastWFNote!=null){
      alertAuthor = lastWFNote.getAuthor();
    } else {
      // With no workflow note at all, the publication's op author is credited instead.
      alertAuthor = pub.getOpAuthor();
    }

    Alert.Level level = Alert.Level.INFO;
    // Only the exact short name "state-in" raises the level to ACTION; any other name keeps INFO.
    if(STATE_IN_ALERT.equals(fullAlertName)) {
      level = Alert.Level.ACTION;
    }
    
    String alertFullName = fullAlertName;
    // A form whose creation and modification dates are equal is treated as a fresh submission: the
    // alert name becomes form-submission and no author is credited.
    if(pub instanceof Form && pub.getCdate().equals(pub.getMdate())){
      alertFullName = FORM_SUBMISSION_ALERT;
      alertAuthor = null;
    }
  	final Member alertAuthorFinal = alertAuthor;

  	// Prefixes are computed from the possibly replaced name, so form submissions match
  	// form-submission overrides.
  	final List<String> propertiesPrefix = computePropertiesPrefixList(pub, isReminder, alertFullName);
  	// Override existence is checked in the channel language, not in each recipient's language.
  	final String defaultLanguage = Channel.getChannel().getLanguage();
  	
    AlertBuilder builder = new AlertBuilder(level, ALERT_DOMAIN, alertFullName, pub, alertAuthorFinal) {
      
      @Override
      protected void addParams(final Member recipient, Map<String, String> paramsMap, final String markup) {
        final String lang = recipient.getLanguage();

        if(pub instanceof Form){
          paramsMap.put("formName", pub.getTypeLabel(lang));
        }

        paramsMap.put("state", pub.getWFStateLabel(lang));
        // The reminder parameter is the localized prefix followed by a space, or empty, so message
        // templates can place it directly before other text.
        paramsMap.put("reminder", isReminder ? JcmsUtil.glp(lang, "alert.msg-param.workflow.reminder-prefix") + " " : "");
        paramsMap.put("ws", AlertUtil.getDataText(pub.getWorkspace(), recipient));

        // The author parameter is omitted for form submissions and whenever no author could be
        // found.
        if (alertAuthorFinal != null) {
          paramsMap.put("author", alertAuthorFinal.getFullName());
        }
      }

      @Override
      public String getMessage(final Member recipient) {
        // Without any workflow note the alert carries no message body.
        if(lastWFNote == null) {
          return null;
        }

        return lastWFNote.getNote();
      }
      
      @Override
      public String getMessageMarkup() {
        return "wiki";
      }

      @Override
      public Map<String, Object> getContext() {
        Map<String, Object> ctx = new HashMap<String, Object>();

        ctx.put(WF_ALERT_PUBLICATION, pub);

        return ctx;
      }
      
      @Override
      public boolean isRecipient(Member recipient) {
        // Members who cannot read the publication are dropped from the recipients.
        if(!pub.canBeReadBy(recipient)) {
          return false;
        }
        return true;
      }
      
      @Override
      protected String getTitlePropName() {
        // A defined override property name replaces the default title property name; the same
        // pattern holds for the other three texts.
        String override = getWorkflowProperty(".title");
        return override == null ? super.getTitlePropName() : override;
      }
      
      @Override
      protected String getShortDescriptionPropName() {
        String override = getWorkflowProperty(".short-description");
        return override == null ? super.getShortDescriptionPropName() : override;
      }
      
      @Override
      protected String getDescriptionPropName() {
        String override = getWorkflowProperty(".description");
        return override == null ? super.getDescriptionPropName() : override;
      }
      
      @Override
      protected String getSummaryPropName() {
        String override = getWorkflowProperty(".summary");
        return override == null ? super.getSummaryPropName(): override;
      }
      
      // Tries prefixes in list order and returns the first property name that has a value; a
      // lookup that returns the key itself is treated as undefined.
      private String getWorkflowProperty(final String propSuffix) {
        if(Util.notEmpty(propertiesPrefix)) {
          for(String prefix : propertiesPrefix) {
            String pName = prefix + propSuffix;
            String pValue = JcmsUtil.glp(defaultLanguage, pName);
            if(!pName.equals(pValue)) {
              return pName;
            }
          }
        }
        return null;
      }
    };
    
    builder.sendAlert(membersToAlert);
  }

  /**
   * A null publication makes workspace, class, status and workflow empty strings, not ANY.
   */
  private List<String> computePropertiesPrefixList(final Publication publication, final boolean isReminder, final String event) {
    List<String> result = new ArrayList<String>();
    String wsId = publication == null ? "" : publication.getWorkspaceId();
    String className = publication == null ? "" : publication.getClass().getSimpleName();
    String pstatus = publication == null ? "" : Integer.toString(publication.getWFState().getPstatus());
    String reminder = isReminder ? "reminder" : "noReminder";
    String workflowId = publication == null ? "" : publication.getWorkflow().getId();
    String type = getType();
    // form-submission stays as is, "state-in" becomes "in", and every other event becomes "out".
    String eventType = (FORM_SUBMISSION_ALERT.equals(event)?FORM_SUBMISSION_ALERT : (STATE_IN_ALERT.equals(event)?EVENT_IN : EVENT_OUT));

    // Most specific prefix first:
    // workspaceId / className / workflowId / pstatus / event / type / reminder
    // then progressively replaced by ANY

    result.add(formatProperty(wsId, className, workflowId, pstatus, eventType, type, reminder));
    // Only the first prefix carries the reminder flag; all later ones use ANY for it.
    result.add(formatProperty(wsId, className, workflowId, pstatus, eventType, type, null));
    result.add(formatProperty(wsId, className, workflowId, pstatus, eventType, null, null));
    result.add(formatProperty(wsId, className, workflowId, pstatus, null, null, null));
    result.add(formatProperty(wsId, null, workflowId, pstatus, null, null, null));

    // Same cascade as above, but with the workspace replaced by ANY.
    result.add(formatProperty(null, className, workflowId, pstatus, eventType, type, null));
    result.add(formatProperty(null, className, workflowId, pstatus, eventType, null, null));
    result.add(formatProperty(null, className, workflowId, pstatus, null, null, null));
    result.add(formatProperty(null, null, workflowId, pstatus, null, null, null));

    // Last resort matches on workflow alone, for example "wf-alert.ANY.ANY.wf1.ANY.ANY.ANY.ANY".
    result.add(formatProperty(null, null, workflowId, null, null, null, null));
    return result;
  }

  /**
   * Joins seven dot-separated segments after the prefix, each null becoming ANY; for workspace w1,
   * class Article, workflow wf1, pstatus 0, event in, type alertAuthor and noReminder it gives
   * "wf-alert.w1.Article.wf1.0.in.alertAuthor.noReminder".
   */
  private String formatProperty(final String wsId, final String className, final String workflowId, final String pstatus, final String event, final String type, final String reminder) {
    return CUSTOM_WORKFLOW_PREFIX 
        + (wsId == null ? CUSTOM_WORKFLOW_ANY : wsId) + "."
        + (className == null ? CUSTOM_WORKFLOW_ANY : className) + "."
        + (workflowId == null ? CUSTOM_WORKFLOW_ANY : workflowId) + "."
        + (pstatus == null ? CUSTOM_WORKFLOW_ANY : pstatus) + "."
        + (event == null ? CUSTOM_WORKFLOW_ANY : event) + "."
        + (type == null ? CUSTOM_WORKFLOW_ANY : type) + "."
        + (reminder == null ? CUSTOM_WORKFLOW_ANY : reminder);
  }

}
