package com.daldator.jcms.uicomponent;

/**
 * Constants class used by all uicomponent related classes
 */
public final class UIComponentsConstants {

  private UIComponentsConstants() {
    // Not instantiable utility class
  }
  
/**
 * Used to activate the ttCard display in different parts of the application: preview-blocs, album, vignette
 */
  public static final String TTCARD_ENABLED_PROP   = "jcms.resource.tt-card-enabled";
  
  /**
   * Prefix property for associate a JSP to a ttCard.
   * 
   * Exemple:
   * <code> jcms.resource.tt-card.Article = /work/php/ttCardArticle.jsp </code>
   */
  public static final String TTCARD_PROP_PREFIX = "jcms.resource.tt-card.";

  /**
   * Property for associate a JSP to a Publication ttCard.
   * (Default if not set according to content class)
   * 
   * Exemple:
   * <code> jcms.resource.tt-card.Publication = /work/php/ttCardArticle.jsp </code>
   */
  public static final String TTCARD_PUBLICATION_PROP = TTCARD_PROP_PREFIX + "Publication";
  
  /**
   * Channel properties use to manage the current theme
   */
  public static final String THEME_PROP            = "ui.theme";
  
  /**
   * This access-control path is checked by TopbarUtil.CanWorkOnModelWorkspaceSelector. It lets a
   * member see model workspaces in the topbar search.
   */
  public static final String ADMIN_WS_CONF_WS    = "admin-ws/conf/ws";

}
