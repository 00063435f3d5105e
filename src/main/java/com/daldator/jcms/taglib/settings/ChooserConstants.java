/*
 * Option keys, default popup sizes and the property prefix shared by the chooser settings, so that
 * writers and readers of options use the same names.
 */
package com.daldator.jcms.taglib.settings;

public final class ChooserConstants {

    public static final String CHOOSER_NAME           = "chooserName";
    public static final String AC_CHOOSER_NAME        = "acChooserName";
    public static final String CHOOSER_OPTION         = "chooserOption";
    public static final String AC_CHOOSER_OPTION      = "acChooserOption";
    public static final String EXTRA_CHOOSER_OPTION   = "extraChooserOption";
    public static final String EXTRA_AC_CHOOSER_OPTION= "extraAcCHooserOption";
    public static final String CHOOSER_ICON           = "chooserIcon";
    public static final String CHOOSER_TITLE          = "chooserTitle";
    public static final String WORKSPACE              = "workspace";
    /**
     * The query parameter that carries the workspace id in chooser options. It is not appended if
     * the options already contain it.
     */
    public static final String WORKSPACE_PARAM        = "ws";
    public static final String POPUP_WIDTH            = "popupWidth";
    public static final String POPUP_HEIGHT           = "popupHeight";

    /**
     * Fallback size when the option, the chooser-specific property and the global property give no
     * positive value, or when no channel exists.
     */
    public static final int DEFAULT_POPUP_WIDTH  = 1080;
    public static final int DEFAULT_POPUP_HEIGHT = 600;

    /**
     * Property keys are built from this prefix plus the chooser name and ".width", ".height" or
     * ".title", or from the prefix plus "width" or "height" for the global size.
     */
    public static final String CHOOSER_PREFIX_PROP = "jcms.field.chooser.";

    private ChooserConstants(){}

}
