package com.daldator.jcms.uicomponent.icon;

import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.taglib.settings.impl.TextFieldSettings;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This handler allows to select an icon in a modal.
 */
public class IconChooserModalHandler extends JcmsFormHandler {

  // --------------------------------------------------
  //
  // ATTRIBUTES
  //
  // --------------------------------------------------

  /**
   * the prefix in properties for the category of icons we want
   * If empty, the default icon set is used
   */
  protected String  iconPropPrefix;

  /**
   * The identifier of the Document Object Model target element
   */
  protected String  domElementId;

  /**
   * The source of the icon
   */
  protected String  iconSrc;

  /**
   * Whether to choose the selected icon
   */
  protected boolean opChooseIcon;

  /**
   * The searched wording
   * This is for the moment a simple string that daldator-field-autocomplete can utilize <br>
   */
  protected String search;

  // --------------------------------------------------
  //
  // BUSINESS
  //
  // --------------------------------------------------

  /**
   * If opChooseIcon parameter is sent and if the validation is passed, performChooseIcon
   */
  @Override
  public boolean processAction() throws IOException {
    if (validateChooseIcon()) {
      return performChooseIcon();
    }

    return super.processAction();
  }

  /**
   * Register dependencies scoped to this handler
   */
  public void addFrontEndDependencies() {
    addCSSHeader("css/daldator/core/components/form/daldator-form-icon-chooser.css");
    addCSSHeader("css/daldator/core/components/loading/daldator-loading-circle.css");

    addJavaScript("js/daldator/core/components/daldator-loading-circle.js");
    addJavaScript("js/daldator/core/daldator-field-autocomplete.js");
  }
  
  public TextFieldSettings getSearchFieldSettings() {
    Map<String, Object> dataAttributes = new HashMap<>();
    dataAttributes.put("daldator-field-autocomplete", "jcore/field/control/iconChooser.jsp");
    dataAttributes.put("daldator-field-autocomplete-form", true);
    dataAttributes.put("daldator-target", ".icon-chooser-wrapper");
    
    Map<String,Object> htmlAttributes = new HashMap<>();
    htmlAttributes.put("autocomplete", "off");
    
    return new TextFieldSettings()
        .placeholder("widget.icon.modal-search-placeholder")
        .htmlAttributes(htmlAttributes)
        .name("search")
        .dataAttributes(dataAttributes)
    ;
  }
  
  // --------------------------------------------------
  //
  // METHODS
  //
  // --------------------------------------------------

  private boolean validateChooseIcon() {
    if (Util.isEmpty(getIconSrc()) && isOpChooseIcon()) {
      setWarningMsg("Choose an icon");
      return false;
    }

    return isOpChooseIcon();
  }

  private boolean performChooseIcon() {
    return true;
  }


  /**
   * get the available icons that will be displayed in the front-end
   */
  public List<Icon> getIcons() {
    return new IconFetcher().userLang(userLang).search(getSearch()).iconPropPrefix(iconPropPrefix).getIcons();
  }

  // --------------------------------------------------
  //
  // ACCESSORS
  //
  // --------------------------------------------------

  /**
   * Getter of the property <tt>iconPropPrefix</tt>
   * 
   * @return a string
   * @uml.property name="iconPropPrefix"
   */
  public String getIconPropPrefix() {
    return iconPropPrefix;
  }

  /**
   * Setter of the property <tt>iconPropPrefix</tt>
   * 
   * @param iconPropPrefix the new iconPropPrefix to set
   * @uml.property name="iconPropPrefix"
   */
  public void setIconPropPrefix(String iconPropPrefix) {
    this.iconPropPrefix = iconPropPrefix;
  }

  /**
   * Getter of the property <tt>domElementId</tt>
   * 
   * @return a string
   * @uml.property name="domElementId"
   */
  public String getDomElementId() {
    return domElementId;
  }

  /**
   * Setter of the property <tt>domElementId</tt>
   * 
   * @param domElementId the new domElementId to set
   * @uml.property name="domElementId"
   */
  public void setDomElementId(String domElementId) {
    this.domElementId = domElementId;
  }

  /**
   * Getter of the property <tt>iconSrc</tt>
   * 
   * @return a string
   * @uml.property name="iconSrc"
   */
  public String getIconSrc() {
    return iconSrc;
  }


  /**
   * Setter of the property <tt>iconSrc</tt>
   * 
   * @param iconSrc the new iconSrc to set
   * @uml.property name="iconSrc"
   */
  public void setIconSrc(String iconSrc) {
    this.iconSrc = iconSrc;
  }

  /**
   * Getter of the property <tt>opChooseIcon</tt>
   * 
   * @return a boolean
   * @uml.property name="opChooseIcon"
   */
  public boolean isOpChooseIcon() {
    return opChooseIcon;
  }


  /**
   * Setter of the property <tt>opChooseIcon</tt>
   * 
   * @param opChooseIcon the new opChooseIcon to set
   * @uml.property name="opChooseIcon"
   */
  public void setOpChooseIcon(boolean opChooseIcon) {
    this.opChooseIcon = opChooseIcon;
  }


  /**
   * Getter of the property <tt>search</tt>
   * 
   * @return a simple searched wording (string)
   * @uml.property name="search"
   */
  public String getSearch() {
    return search;
  }


  /**
   * Setter of the property <tt>search</tt>
   * 
   * @param search to get icons
   * @uml.property name="search"
   */
  public void setSearch(String search) {
    this.search = search;
  }

}
