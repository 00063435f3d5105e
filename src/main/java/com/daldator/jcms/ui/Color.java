/*
 * Enumerates a fixed palette of UI colors, each constant holding a CSS hex string. The constant's
 * name gives a CSS class name. Its hex value is the key for a localized label lookup, and asColor
 * turns the value into an AWT color through ColorUtil.
 */
package com.daldator.jcms.ui;

import com.daldator.jcms.JcmsUtil;
import com.daldator.util.ColorUtil;
import com.daldator.util.Util;

public enum Color {
    
    ORANGE_LIGHT("#F3BE5F"), ORANGE("#FF9400"), ORANGE_DEEP("#f57c00"), ORANGE_DARK("#8F3800"),
    YELLOW_LIGHT("#FFF176"), YELLOW("#F4DF60"), YELLOW_DEEP("#FDC032"), YELLOW_DARK("#f4a20f"),
    LIME_LIGHT("#DCE775"), LIME("#CDDC39"), LIME_DEEP("#AFB42B"), LIME_DARK("#918e29"),
    GREEN_LIGHT("#8EC255"), GREEN("#4CAF50"), GREEN_DEEP("#388E3C"), GREEN_DARK("#1B5E20"),
    TURQUOISE_LIGHT("#91FFFF"), TURQUOISE("#59D5E1"), TURQUOISE_DEEP("#00ADB8"), TURQUOISE_DARK("#007480"),
    CYAN_LIGHT("#01FFFF"), CYAN("#00ECFA"), CYAN_DEEP("#00CEF1"), CYAN_DARK("#00B8EA"),
    BLUE_LIGHT("#24ADF5"), BLUE("#009EF5"), BLUE_DEEP("#005DB4"), BLUE_DARK("#054C7C"),
    PURPLE_LIGHT("#C56DD8"), PURPLE("#923EA6"), PURPLE_DEEP("#7A288E"), PURPLE_DARK("#600476"),
    PINK_LIGHT("#F06292"), PINK("#E91E63"), PINK_DEEP("#C2185B"), PINK_DARK("#880E4F"),
    RED_LIGHT("#FF6B58"), RED("#DD352E"), RED_DEEP("#BF2C2C"), RED_DARK("#A30005"),
    BEIGE_LIGHT("#eab88b"), BEIGE("#CB9D6A"), BEIGE_DEEP("#9B7250"), BEIGE_DARK("#7F5C45"),
    
    GREY_NEUTRAL_LIGHT("#CCCBCA"), GREY_NEUTRAL("#A4A4A4"), GREY_NEUTRAL_DEEP("#828282"), GREY_NEUTRAL_DARK("#616161"),
    GREYBLUE_LIGHT("#B0BEC5"), GREYBLUE("#A4BEC1"), GREYBLUE_DEEP("#87A7B2"), GREYBLUE_DARK("#415C68");
    
    /**
     * Hex string with a leading '#'. The constructor sets it once and getValue returns it
     * unchanged.
     */
    private String value;
    
    Color(String val) {
        this.value = val;
    }
    
    public String getCssName() {
        // Turns underscores into hyphens and lowercases the result, so GREY_NEUTRAL_DARK becomes
        // "grey-neutral-dark".
        return name().replaceAll("_", "-").toLowerCase();
    }
    
    public String getValue() {
        return value;
    }
    
    public String getLabel(String key) {
        // The property key drops the '#' and lowercases the hex, so ORANGE ("#FF9400") looks up
        // "ui.colorchooser.ff9400". The lowercase hex value itself is the fallback given to
        // Util.getString.
        return Util.getString(JcmsUtil.glpNoDefault(key, "ui.colorchooser." + value.substring(1).toLowerCase()), getValue().toLowerCase());
    }
    
    public java.awt.Color asColor() {
        return ColorUtil.getColor(getValue());
    }
}
