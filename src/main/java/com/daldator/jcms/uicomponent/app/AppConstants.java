package com.daldator.jcms.uicomponent.app;

/**
 * Global constants used in UI Components
 */
public final class AppConstants {

  /**
   * Holds only request attribute names, so the private constructor keeps it from being
   * instantiated. The values are the keys pages read and write, so renaming a string here breaks
   * every reader still using the old key.
   */
  private AppConstants() {
    super();
  }

  /** Request marker indicating that body.jsp is included publicly or privately */
  public static final String BODY_INCLUDE_PUB_REQUEST_ATTR = "jcms.app.body-include.pub";
  
  /** Request current body.jsp include path */
  public static final String BODY_INCLUDE_PATH_REQUEST_ATTR = "jcms.app.body-include.path";
  
  /** Request attribute where we accumulate the app header */
  public static final String BODY_INCLUDE_HEADER_REQUEST_ATTR = "jcms.app.body-include.header-buffer";

  /** Request attribute where we accumulate the app footer */
  public static final String BODY_INCLUDE_FOOTER_REQUEST_ATTR = "jcms.app.body-include.footer-buffer";

  /** Marker set if the app footer must not be included */
  public static final String BODY_INCLUDE_REMOVE_FOOTER_ATTR = "jcms.app.body-include.remove-footer";  
  
  /** Marker set if the app actions must not be included */
  public static final String BODY_INCLUDE_REMOVE_ACTIONS_ATTR = "jcms.app.body-include.remove-actions";

  /** Marker to include extra actions into the header (available in public mode) */
  public static final String HEADER_INCLUDE_PUB_ACTIONS_REQUEST_ATTR = "jcms.app.header-include.actions.pub";

  /** Request marker indicating that sidebars can be collapsed */
  public static final String COLLAPSABLE_SIDEBAR_REQUEST_ATTR = "jcms.app.collapsable";

  /** Request marker indicating that sidebars are collapsed */
  public static final String COLLAPSED_SIDEBAR_REQUEST_ATTR = "jcms.app.collapsed";

}
