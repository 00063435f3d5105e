package com.daldator.jcms.recommendation;

/**
 * Recommendation constants.
 */
public final class RecommendationConstants {
  /** The Constant REVISION. */
  public static final String REVISION = "$Revision: 132165 $";

  /**
   * Used in Ttcards for GROUP alias
   */
  public static final String TTCARD_GROUP_REGEXP = "GROUP-([^\\|]+)";

  /**
   * Alert domain of recommendation related alerts.
   */
  public static final String ALERT_DOMAIN        = "recommendation";

  /**
   * Alert name of recommendation nofications.
   */
  public static final String ALERT_NAME          = "notification";

  /**
   * Alert properties prefix of recommendation nofications.
   */
  public static final String ALERT_PROP          = "alert.msg.recommendation.notification.";

  /**
   * Property to enable the recommendation system.
   */
  public static final String ENABLED_PROP        = "recommendation.enabled.boolean";

  /**
   * Property to enable the anonymization of emails by the Reader tracker.
   */
  public static final String READER_TRACKER_ANONYMIZED_PROP        = "recommendation.readertracker.anonymize.enabled.boolean";

  /**
   * Property for the maximum number of recipients handled by the Reader tracker.
   */
  public static final String MAX_RECIPIENT_READERTRACKING        = "recommendation.readertracker.max-recipient";

  /**
   * The prefix of the property key to override the alert name
   * <code>alert.msg.recommendation.notification</code>.
   */
  public static final String OVERRIDE_ALERT_NAME_PROP    = "recommendation.alert-name.";

  /**
   * The prefix for the recommendation modal to override the modal HTML content
   */
  public static final String OVERRIDE_MODAL_TEXT_PROP       = "recommendation.modal-text.";

  /** Data Field constants */
  public static final String AUTHOR_ID_FIELD        = "authorId";
  /**
   * These names match the bean properties of Recommendation (getDataId, getGroupIdSet,
   * getLevelValue, getRecipientIdSet, getWorkspaceId, getMessage). Renaming one requires renaming
   * the property as well.
   */
  public static final String DATA_ID_FIELD          = "dataId";
  public static final String GROUP_ID_SET_FIELD     = "groupIdSet";
  public static final String GROUP_TABLE_ALIAS      = "groupAlias";
  public static final String LEVEL_FIELD            = "levelValue";
  public static final String MESSAGE_FIELD          = "message";
  public static final String RECIPIENT_ID_SET_FIELD = "recipientIdSet";
  public static final String RECIPIENT_TABLE_ALIAS  = "recipientAlias";
  public static final String WORKSPACE_ID_FIELD     = "workspaceId";
  public static final String VALUE_FIELD            = "VALUE";
  /**
   * Order clause that sorts by creation date, newest first.
   */
  public static final String CDATE_DESC_FIELD       = "cdate desc";

  /**
   * The class holds only constants, and the private constructor blocks instantiation.
   */
  private RecommendationConstants() {
    // Ensure non-instanciable
  }
}
