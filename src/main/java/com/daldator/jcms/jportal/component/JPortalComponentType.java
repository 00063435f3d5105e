package com.daldator.jcms.jportal.component;

/**
 * Enum for jportal components type for page palette
 */
public enum JPortalComponentType {
    /**
     * JBlock type : grid
     */
    LAYOUT_JBLOCK,

    /**
     * JLine type : row of grid
     */
    LAYOUT_JLINE,

    /**
     * Portlet type
     */
    PORTLET
}
