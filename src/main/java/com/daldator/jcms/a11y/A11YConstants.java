/*
 * Channel property keys for the avoidance-link settings, and a DOM id constant; the class only
 * holds constants.
 */
package com.daldator.jcms.a11y;

public final class A11YConstants {

  /**
   * A private constructor, so the class cannot be instantiated.
   */
  private A11YConstants() {
  }

  public static final String AVOIDANCE_LINKS_PROP = "a11y.avoidance-links";

  public static final String AVOIDANCE_LINKS_ENABLED_PROP = "a11y.avoidance-links.enabled";

  public static final String AVOIDANCE_CONTEXTUAL_LINKS_ENABLED_PROP = "a11y.avoidance-contextual-links.enabled";

  public static final String AVOIDANCE_LINK_CONTENT_DOM_ID = "a11y-global-content";

}
