package com.daldator.jcms.portlet;

import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.uicomponent.Button;
import com.daldator.jcms.uicomponent.linkitems.UILinkItem;
import com.daldator.jcms.uicomponent.linkitems.UILinkItemsUtils;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import generated.AbstractPortletSkinable;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * <p>
 * This class handles the portlet display.
 * </p>
 * 
 * <p>
 * It handles the following entities:
 * <ul>
 * <li> the skin UI of a portlet (styles, classes, header, info and footer)</li>
 * <li> the actions of the portlet header menu</li>
 * <li> the clean up of the request attributes used during the rendering</li>
 * </ul>
 * </p>
 * 
 * @see PortalManager
 */


public class PortletDisplayHandler extends JcmsFormHandler {

  
  /**
   * Property prefix for the link items of the portlet header menu.
   */
  public static final String PORTLET_HEADER_MENU_ITEMS_PREFIX_PRO = "portlet.header.menu-items";
  
  /**
   * <p>
   * This class defines attributes used in the rendering process.
   * A 'portlet-skin' as a specific style, header, class, footer, and may define buttons 
   * for the header and footer sections.
   * </p>
   * 
   * <p>Its values are given by:
   * <ul>
   *   <li>the styles and classes computed by {@link PortalManager}</li>
   *   <li>attributes from the initial request</li>
   *   <li>skin fields of the portlet, if it is an {@link AbstractPortletSkinable}</li>
   * </ul>
   * 
   * It reads the following attributes from the initial {@link HttpServletRequest}:
   * <ul>
   *   <li>styleOutterCustom, styleInnerCustom, classOutterCustom, classInnerCustom</li>
   *   <li>defaultSkin.show-header, defaultSkin.info, defaultSkin.footer</li>
   * </ul>
   * </p>
   */  
  public class PortletSkinUI {

    private String id;
    private String styleOutter;
    private String styleInner;
    private String classOutter;
    private String classInner;
    
    private boolean showHeader = true;
    
    private String  info;
    private boolean showInfo = false;
    
    private String footer;
    private boolean showFooter = true;

    private String titleTag = "div";
    
    private String headerIcon;
    private String headerIconHtmlAttributes;
    private String headerButtonHtml;
    private String headerSubText;
    
    private String footerButtonHtml;
    private String footerButtonAlign;
    
    /**
     * Reads request attributes set by the caller before rendering; cleanUpRequest removes them
     * afterwards.
     */
    public PortletSkinUI(Portlet UIElement, HttpServletRequest request, JcmsContext ctx) {
      
      // Generate id
      this.id = Util.getString(request.getAttribute("PortalElementDomId"), 
                               ServletUtil.generateUniqueDOMId(request, "layout"));
      // Setup style
      this.styleOutter   = PortalManager.getOutterStyles(UIElement).trim();
      this.styleInner    = PortalManager.getInnerStyles(UIElement).trim();
      this.classOutter   = PortalManager.getOutterClasses(UIElement).trim();
      this.classInner    = PortalManager.getInnerClasses(UIElement).trim();
      // Appends the custom request values to the computed ones. Classes "a b" plus
      // classOutterCustom "c" give "a b c", and trim drops the trailing space when no custom value
      // is set.
      this.styleOutter   = (this.styleOutter + " " + Util.getString(request.getAttribute("styleOutterCustom"), "")).trim();
      this.styleInner    = (this.styleInner + " " + Util.getString(request.getAttribute("styleInnerCustom"), "")).trim();
      this.classOutter   = (this.classOutter + " " + Util.getString(request.getAttribute("classOutterCustom"), "")).trim();
      this.classInner    = (this.classInner + " " + Util.getString(request.getAttribute("classInnerCustom"), "")).trim();
      
      // Setup header
      this.showHeader = Util.toBoolean(request.getAttribute("defaultSkin.show-header"), true);
      this.info = (String) request.getAttribute("defaultSkin.info");
      // Info is shown only when it is non-empty.
      this.showInfo = Util.notEmpty(info);
      
      //setup title tag
      if(channel.getBooleanProperty("a11y.title-hierarchy.portlet.wrap-skin-title-with-h2", true)) {
          this.titleTag = "h2";
      }
      else {
          this.titleTag = "div";
      }
      
      // Only skinable portlets set the footer. For other portlets the footer stays null and
      // showFooter keeps its default of true.
      if (UIElement instanceof AbstractPortletSkinable) {
        AbstractPortletSkinable tmp = (AbstractPortletSkinable) UIElement;
        
        // A missing field ends all the field reads: fields after it stay null. For example, a
        // missing skinHeaderIcon means the footer button is never built.
        try {
          String buttonLabel = (String) tmp.getFieldValue((JcmsJspContext) ctx, "skinHeaderButtonLabel");
          String buttonLink = (String) tmp.getFieldValue((JcmsJspContext) ctx, "skinHeaderButtonLink");
          // A header button is built only when both label and link are set.
          if (Util.notEmpty(buttonLabel) && Util.notEmpty(buttonLink)) {
            // Create Header Button
            Button button = new Button(new Button.ButtonBuilder()
                    .css("btn btn-default btn-portlet-header")
                    .buttonType(Button.ButtonType.A)
                    .label(buttonLabel)
                    .url(buttonLink));
            this.headerButtonHtml = button.getHtml();
          }
          this.headerSubText = (String) tmp.getFieldValue((JcmsJspContext) ctx, "skinHeaderSubText"); // optional field (may be null)
          this.headerIcon = (String) tmp.getFieldValue((JcmsJspContext) ctx, "skinHeaderIcon");
          String colorIcon = (String) tmp.getFieldValue((JcmsJspContext) ctx, "skinHeaderIconColor");
          
          // Passes the color as a CSS variable. "#c00" gives
          // style="--portlet-header-icon-color:#c00;", and no color gives an empty string.
          this.headerIconHtmlAttributes =  Util.notEmpty(colorIcon) ? "style=\"--portlet-header-icon-color:" + colorIcon + ";\"" : "";
          
          //setup Footer Button
          buttonLabel = (String) tmp.getFieldValue((JcmsJspContext) ctx, "skinFooterButtonLabel");
          buttonLink=(String) tmp.getFieldValue((JcmsJspContext) ctx, "skinFooterButtonLink");
          String buttonAlign=(String) tmp.getFieldValue((JcmsJspContext) ctx, "skinFooterButtonAlign");
          if (Util.notEmpty(buttonLabel) && Util.notEmpty(buttonLink)) {
            // The alignment is kept only when a footer button exists.
            this.footerButtonAlign=buttonAlign;
            // Create Footer Button
            Button button = new Button(new Button.ButtonBuilder()
                    .css("btn btn-default btn-portlet-footer")
                    .buttonType(Button.ButtonType.A)
                    .label(buttonLabel)
                    .url(buttonLink));
            this.footerButtonHtml = button.getHtml();
          }
        } catch (NoSuchFieldException e) {
          //nothing
        }
        
       
        // Setup Footer
        this.footer  = (String)request.getAttribute("defaultSkin.footer");
        // The footer is shown when it has either text or a button.
        this.showFooter = Util.notEmpty(this.footer) || Util.notEmpty(this.footerButtonHtml);
      }
        
    }
    
    public String getId() {
      return id;
    }

    /**
     * @return the header icon
     */
    public String getHeaderIcon() {     
      return headerIcon;
    }
    
    /**
     * @return the header icon color css var
     */
    public String getHeaderIconHtmlAttributes() {     
      return headerIconHtmlAttributes;
    }
    
    /**
     * @return the style from the outter div
     */
    public String getStyleOutter() {
      return styleOutter;
    }
    
    /**
     * @return the style from the inner div
     */
    public String getStyleInner() {
      return styleInner;
    }
    
    /**
     * @return the class from the outter div
     */
    public String getClassOutter() {
      return classOutter;
    }
    
    /**
     * @return the class from the inner div
     */
    public String getClassInner() {
      return classInner;
    }

    /**
     * @return whether or not to display the header
     */
    public boolean showHeader() {
      return this.showHeader;
    }

    /**
     * @return the information string for the header
     */
    public String getInfo() {
      return this.info;
    }
    
    /**
     * @return whether or not to display the information in the header
     * 
     * This method will return {@code false} if the value has not been assigned.
     */
    public boolean showInfo() {
      return this.showInfo;
    }
    
    /**
     * @return the custom footer of the portlet skin
     */
    public String getFooter() {
      return this.footer;
    }

    /**
     * @return whether or not to display the footer
     */
    public boolean showFooter() {
      return this.showFooter;
    }
        
    /**
     * 
     * @return the header titlte tag
     */
    public String getTitleTag() {
        return this.titleTag;
    }

    /**
     * @return the header button of the portlet-header
     */
    public String getHeaderButtonHtml() {
      return this.headerButtonHtml;
    }
    
    /**
     * @return whether or not there is a footer Text
     */
    public boolean hasFooterContent() {
      return Util.notEmpty(this.footer);
    }
    
    /**
     * @return whether or not there is a footer button
     */
    public boolean hasFooterButtons() {
      return Util.notEmpty(this.footerButtonHtml);
    }

    public String getFooterButtonHtml() {
      return footerButtonHtml;
    }

    public String getFooterButtonAlign() {
      return footerButtonAlign;
    }
    
    public String getHeaderSubText() {
      return this.headerSubText;
    }

  }

  /*
   * Actions of the Header Menu
   */
  
  
  /**
   * <p>
   * Computes the link items of the portlet header menu.
   * 
   * @param actionSuffix not used
   * @return the set of link items of the portlet header menu
   * 
   */
  public static Set<UILinkItem> getActions(String                actionSuffix, 
                                           Workspace             workspace, 
                                           Member                loggedMember, 
                                           JcmsJspContext        ctx, 
                                           Data                  contextualData) {
    return UILinkItemsUtils.getLinkItems(PORTLET_HEADER_MENU_ITEMS_PREFIX_PRO, 
                                         workspace, 
                                         loggedMember, 
                                         ctx, 
                                         contextualData);
  }
  
  public static Set<UILinkItem> getActions(Class                           clazz,
                                           String                          actionSuffix, 
                                           Workspace                       workspace, 
                                           Member                          loggedMember, 
                                           JcmsJspContext                  ctx, 
                                           Data                            contextualData) {
    return UILinkItemsUtils.getLinkItems(clazz,
                                         PortalElement.class,
                                         PORTLET_HEADER_MENU_ITEMS_PREFIX_PRO, 
                                         workspace, 
                                         loggedMember, 
                                         ctx, 
                                         contextualData);
  }
  

  /*
   * Build Context of the UI
   */
  
  public PortletSkinUI buildPortletUI(Portlet currElem, JcmsContext ctx) {
    
    // Also publishes the header button HTML as a request attribute for the rendering pages;
    // cleanUpRequest removes it.
    PortletSkinUI skinUI = new PortletSkinUI(currElem, this.request, ctx);
    
    request.setAttribute("skinHeaderButton", skinUI.getHeaderButtonHtml());

    return skinUI;
  }
  
  /*
   * Post Rendering Clean Up
   * 
   */

  public void cleanUpRequest() {
    request.removeAttribute("styleOutterCustom");
    request.removeAttribute("styleInnerCustom");
    request.removeAttribute("classOutterCustom");
    request.removeAttribute("classInnerCustom");

    request.removeAttribute("defaultSkin.show-header");
    request.removeAttribute("defaultSkin.info");
    request.removeAttribute("defaultSkin.footer");
    
    request.removeAttribute("cardDataForceTitleTag");

    request.removeAttribute("skinHeaderButton");  
    request.removeAttribute("skinFooterButton");    
  }
  
  
}
