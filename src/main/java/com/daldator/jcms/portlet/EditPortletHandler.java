/*
 * Declares the form accessors shared by portlet edit handlers: width, insets, cell padding, table
 * and cell alignment, border, colors, background image, display CSS, original portlet and
 * conditions. Validation, abilities and deep copy all come unchanged from the portal element
 * handler this class extends.
 */
package com.daldator.jcms.portlet;

/**
 * Handler for portlets.
 */
public abstract class EditPortletHandler extends EditPortalElementHandler {
  
  public static final String REVISION = "$Revision: 116813 $";

  //
  // Fields accessors
  //

  public abstract String      getAvailableWidth();
  public abstract int         getAvailableInsetLeft();
  public abstract int         getAvailableInsetTop();
  public abstract int         getAvailableInsetRight();
  public abstract int         getAvailableInsetBottom();
  public abstract int         getAvailableCellPadding();
  public abstract String      getAvailableAlignTable();
  public abstract String      getAvailableAlignH();
  public abstract String      getAvailableAlignV();
  public abstract int         getAvailableBorder();
  public abstract String      getAvailableBorderColor();
  public abstract String      getAvailableBackColor();
  public abstract String      getAvailableBackImage();
  public abstract String      getAvailableDisplayCSS();
  public abstract PortalElement getAvailableOriginalPortlet();
  public abstract String [] getAvailableCondition();

}
