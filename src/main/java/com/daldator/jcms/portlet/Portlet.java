package com.daldator.jcms.portlet;

import com.daldator.jcms.Publication;

import java.util.HashMap;
import java.util.Map;

/**
 * Portlet is a {@link PortalElement} with <i>visual</i> parameters
 * like the size or the appearance of the corresponding box,
 * and display <i>conditions</i>.
 */
public abstract class Portlet extends PortalElement {
  /**
   * Revision marker string; no shown code reads it.
   */
  public static final String REVISION = "$Revision: 119287 $";

  public Portlet() {
    super();
  }

  /**
   * Copy constructors only delegate to PortalElement; the visual fields are handled by the
   * concrete subclass.
   */
  public Portlet(Publication o) {
    super(o);
  }
  
  public Portlet(Portlet o) {
    super(o);
  }
  
  public Portlet(PortalElement o) {
    super(o);
  }
  
  /** @return the portlet width */
  public abstract String getWidth();
  /** Set the portlet width */
  public abstract void setWidth(String s);
  
  /** @return the left portlet inset */
  public abstract int getInsetLeft();
  /** Set the left portlet inset */
  public abstract void setInsetLeft(int i);
  
  /** return the top portlet inset */
  public abstract int getInsetTop();
  /** Set the top portlet inset */
  public abstract void setInsetTop(int i);
  
  /** return the right portlet inset */
  public abstract int getInsetRight();
  /** Set the right portlet inset */
  public abstract void setInsetRight(int i);
  
  /** return the bottom portlet inset */
  public abstract int getInsetBottom();
  /** Set the bottom portlet inset */
  public abstract void setInsetBottom(int i);
  
  /** return the cell padding */
  public abstract int getCellPadding();
  /** Set the cell padding */
  public abstract void setCellPadding(int i);
  
  /** return the table align */
  public abstract String getAlignTable();
  /** Set the table align */
  public abstract void setAlignTable(String s);

  /** return horizontal align */
  public abstract String getAlignH();
  /** Set horizontal align */
  public abstract void setAlignH(String s);

  /** return vertical align */
  public abstract String getAlignV();
  /** Set vertical align */
  public abstract void setAlignV(String s);

  /** return the border width */
  public abstract int getBorder();
  /** Set the border width */
  public abstract void setBorder(int i);
  
  /** return the border color */
  public abstract String getBorderColor();
  /** Set the border color */
  public abstract void setBorderColor(String s);
  
  /** return the back color */
  public abstract String getBackColor();
  /** Set the back color */
  public abstract void setBackColor(String s);

  /** return Background image */
  public abstract String getBackImage();
  /** Set the background image */
  public abstract void setBackImage(String s);
   
  /** @return the display conditions */
  public abstract String[] getCondition();
  /** Set the display conditions */
  public abstract void setCondition(String[] s);
  
  /** Return selected CSS style in DisplaySkin */
  public abstract String getDisplayCSS();
  /** Set selected CSS style in DisplaySkin */
  public abstract void setDisplayCSS(String s);
  
  /**
   * Keyed by the runtime class, so each Portlet subclass gets its own CSS choices. The static
   * caches that follow are shared by all Portlet classes and start empty.
   */
  public Map getAvailableCssDisplay() {
    return PortalManager.getCSSMap("SkinItem", this.getClass());
  }
  /**
   * Cache of the types and their labels.
   */
  public static HashMap cacheTypeLabelMap = new HashMap();
  /**
   * Keeps the values of labels to display in select lists
   */
  public static String[] cacheTypeValues = new String[] {};
  /**
   * Cache of the sensibilities and their labels.
   */
  public static HashMap cacheSensibilityLabelMap = new HashMap();
  /**
   * Keeps the values of labels to display in select lists
   */
  public static String[] cacheSensibilityValues = new String[] {};
}
