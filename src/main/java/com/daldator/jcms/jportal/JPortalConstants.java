/*
 * Gathers the shared JPortal constants: a property key, request attribute names, a database field
 * name, CSS classes describing what a page displays, a warning key and an ACL path. It also holds
 * the block drop positions, each tied to a lowercase string, with a reverse lookup from that
 * string.
 */
package com.daldator.jcms.jportal;

public final class JPortalConstants {

  private JPortalConstants() {
  }

  
  public static final String DEFAULT_TEMPLATE                 = "jportal.template-default";
  public static final String DISPLAY_CONTEXT_REQUEST_ATTR     = "daldator.jcms.jportalDisplayContext";
  public static final String DISPLAY_HANDLER_REQUEST_ATTR     = "daldator.jcms.jportalDisplayHandler";
  public static final String STRUCTURE_PORTALID_DBFIELD       = "jPortalId";
  public static final String PUB_DISPLAYED_CSS_CLASS          = "is-publication-displayed";
  public static final String PORTLET_DISPLAYED_CSS_CLASS      = "is-portlet-displayed";
  public static final String JSP_DISPLAYED_CSS_CLASS          = "is-jsp-displayed";
  public static final String NOTHING_DISPLAYED_CSS_CLASS      = "has-nothing-displayed";
  public static final String SOMETHING_DISPLAYED_CSS_CLASS    = "has-something-displayed";
  public static final String COLLABORATIVE_SPACE_WARNING_GLP  = "jportal.check-integrity.collaborative-space";
  public static final String ACL_JPORTAL_JS_CSS               = "portal/jportal-manageJavascriptCssAccess";
  
  /**
   * Each position carries the string form used in requests; valueOfPosition maps that string back
   * to the constant.
   */
  public static enum BlockDropPositions {
    TOP("top"),
    BOTTOM("bottom"),
    CENTER("center");
    
    private String value;
    
    BlockDropPositions(String value) {
      this.value = value;
    }
    
    public String getValue() {
      return this.value;
    }
    
    /**
     * 
     * @param value Value of block drop position
     * @return Corresponding JPortalConstants.BlockDropPositions
     */
    public static BlockDropPositions valueOfPosition(String value) {
      // Linear exact match over the three values: "top" gives TOP, while "Top", null or any
      // unknown string gives null.
      for (BlockDropPositions bdp : JPortalConstants.BlockDropPositions.values()) {
        if (bdp.getValue().equals(value)) {
          return bdp;
        }
      }
      return null;
    }
  }
  
}
