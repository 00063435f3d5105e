package com.daldator.jcms.alert;

/**
 * List of constants related to Alert package.
 */
public interface AlertConstants {

  /**
   * Followed by domain, name and a suffix such as "title" in AlertBuilder.
   */
  String MSG_PREFIX_PROP = "alert.msg.";
  String NAME_PREFIX_PROP = "alert.name.";
  
  String TEXT_MARKUP = "text";
  String WIKI_MARKUP = "wiki";
  String HTML_MARKUP = "html";
  
  /**
   * Context key: alerts are deleted unless its value converts to false.
   */
  String CTXT_DELETE_ALERT = "jcms.alert.delete";
  
  /**
   * Flag to prevent alert creation.
   */
  String NO_ALERT_FLAG = "no-alert";
  
}
