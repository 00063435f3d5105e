package com.daldator.jcms.wysiwyg;

import com.daldator.jcms.Channel;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * The constants for WYSIWYG
 */
public final class WysiwygConstants {

  /**
   * Holds only static constants. The two deprecated int constants are read from channel properties
   * once, at class initialisation, so loading this class needs a channel and later property
   * changes are not seen. NumberUtils.toInt gives 0 for a missing or non-numeric value.
   */
  private WysiwygConstants() {
    // not instantiable
  }

  /**
   * The JavaScript resource path containing client-side logic to apply WYSIWYG configurations
   */
  public static final String CONFIGURATIONS_JS_PATH = "js/daldator/core/wysiwyg/daldator-wysiwyg-configurations.js";

  /**
   * The configuration property name for autoreloading of configurations. Set this property to
   * <code>true</code> to check if configurations has changed (i.e. new WYSIWYG files, updated WYSIWYG files or removed
   * WYSIWYG files)
   */
  public static final String CONFIGURATION_AUTORELOAD = "wysiwyg.autoreload.configuration";

  /**
   * The protocol prefix to use in configuration file paths to load it from classpath
   */
  public static final String CONFIGURATION_CLASSPATH_PREFIX = "classpath:";

  /**
   * Prefix for configuration bean names
   */
  public static final String CONFIGURATION_PREFIX = "wysiwyg.configuration.";

  /**
   * custom configuration bean name prefix
   */
  public static final String CONFIGURATION_CUSTOM_PREFIX = "wysiwyg.custom.configuration.";
  
  /**
   * Additional configuration bean name prefix
   */
  public static final String CONFIGURATION_ADDITIONAL_PREFIX = "wysiwyg.additional.configuration.";
  
  /**
   * Configuration update bean name prefix
   */
  public static final String CONFIGURATION_UPDATE_PREFIX = "wysiwyg.configuration-update.";
  
  /**
   * Key to register a configuration update that must be applied to all configurations
   */
  public static final String CONFIGURATION_ID_ALL = "@ALL";

  /**
   * TinyMCE plugins files location prefix
   */
  public static final String PLUGINS_PREFIX = "wysiwyg.plugins.";

  /**
   * The margins inside the TinyMCE editor, read from the "wysiwyg.editor.margins" property
   * 
   * @deprecated
   */
  @Deprecated
  public static final int EDITOR_MARGINS = NumberUtils.toInt(Channel.getChannel().getProperty("wysiwyg.editor.margins", null));

  /**
   * <p>
   * The height of a line of text, read from the "wysiwyg.editor.line-height" property
   * </p>
   * 
   * @deprecated
   */
  @Deprecated
  public static final int EDITOR_LINE_HEIGHT = NumberUtils.toInt(Channel.getChannel().getProperty("wysiwyg.editor.line-height", null));

  /**
   * Name used to flag the automatic conversion from wiki to Wysiwyg.
   */
  public static final String AUTO_CONVERT_WIKI_2_WYSIWYG = "autoConvertWiki2Wysiwyg";
}
