package com.daldator.jcms.vote;

public interface VoteConstants {

  String REVISION = "$Revision: 133171 $";

  // /////////////////////////////////////////
  // //
  // // Vote manager properties
  // //
  // /////////////////////////////////////////

  /**
   * Property defining the default value of a vote.
   */
  String VOTE_DEFAULT_VALUE_PROP = "vote.default-value";

  /**
   * Cache size managed by the VoteManager.
   */
  String CACHE_SIZE_PROP = "vote.cache-size";
  /**
   * These match the column names declared on Vote's rating and publicationId getters.
   */
  String PUBLICATION_ID_FIELD = "publicationId";
  String RATING_FIELD = "rating";

  /**
   * Property to enable or not the voting feature.
   */
  String VOTE_ENABLED_PROP = "vote.enabled.boolean";

  /**
   * Property to anonymize or not the vote.
   */
  String ANONYMIZE_VOTE_PROP = "vote.anonymize-vote.boolean";

  /**
   * Property to anonymize or not the downvote.
   */
  String ANONYMIZE_DOWNVOTE_PROP = "vote.anonymize-downvote.boolean";

  /**
   * Property that defines the types that can't be voted.
   */
  String UNVOTABLE_TYPES_PROP = "vote.unvotable-types";

  /**
   * Property defining if the notification must be send when a vote is received
   */
  String SEND_VOTE_NOTIFICATION_PROP = "vote.notification.vote-received.boolean";

  /**
   * These four properties are in the same order as the UI_VOTE_* indices below, each with its
   * highlighted variant.
   */
  String ICON_VOTE_POSITIVE_PROP = "vote.default.positive-vote-icon";
  String ICON_VOTE_POSITIVE_HL_PROP = "vote.default.positive-vote_HL-icon";
  String ICON_VOTE_NEGATIVE_PROP = "vote.default.negative-vote-icon";
  String ICON_VOTE_NEGATIVE_HL_PROP = "vote.default.negative-vote_HL-icon";

  /**
   * Default vote template.
   */
  String DEFAULT_VOTE_TEMPLATE_PROP = "vote.template.default";

  /**
   * Template to use when listing voting authors.
   */
  String DEFAULT_VOTELIST_TEMPLATE_PROP = "vote.template.votelist";

  // /////////////////////////////////////////////
  // //
  // // Statics
  // //
  // /////////////////////////////////////////////

  public static final int VOTE_TAG_USAGE_ACTION = 0;
  /**
   * The tag either renders the voting action or renders the list of voting authors.
   */
  public static final int VOTE_TAG_USAGE_VOTELIST = 1;

  /**
   * Indices 0 and 1 are positive and 2 and 3 are negative. Each odd index is the highlighted form
   * of the index before it.
   */
  public static final int UI_VOTE_POSITIVE = 0;
  public static final int UI_VOTE_POSITIVE_HL = 1;
  public static final int UI_VOTE_NEGATIVE = 2;
  public static final int UI_VOTE_NEGATIVE_HL = 3;

  /**
   * Positive and negative votes raise separate alerts within the same domain.
   */
  public static final String ALERT_DOMAIN = "publication";
  public static final String ALERT_NAME_POSITIVE_VOTE = "new-positive-vote";
  public static final String ALERT_NAME_NEGATIVE_VOTE = "new-negative-vote";

}
