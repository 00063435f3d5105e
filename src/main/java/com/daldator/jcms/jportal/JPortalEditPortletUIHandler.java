package com.daldator.jcms.jportal;

import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.TypeTemplateEntry;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.jportal.json.JBlockMapping;
import com.daldator.jcms.jportal.json.JPortletMapping;
import com.daldator.jcms.jportal.json.JPortletUIMapping;
import com.daldator.jcms.portlet.EditPortalElementHandler;
import com.daldator.jcms.portlet.EditPortletSkinableHandler;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.portlet.PortletSkinable;
import com.daldator.util.Util;

import generated.AbstractPortletSkinable;
import generated.JPortal;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Class JPortalEditPortletUIHandler <br>
 * Handler for the edition of a portlet UI inside a JPortal
 *
 */
public class JPortalEditPortletUIHandler extends JcmsFormHandler {

  /**
   * jportal available
   */
  protected JPortal jportal;

  /**
   * portlet available
   */
  protected PortalElement editedPortlet;

  protected String skinHeaderIcon;
  protected String skinHeaderIconColor;
  protected String skinHeaderPrimaryColor;
  protected String skinHeaderSecondaryColor;

  protected String skin;
  protected boolean opUpdateUI;
  protected String template;

  protected EditPortalElementHandler editPortletHandler;

  protected String skinHeaderButtonLink;
  protected String skinFooterButtonAlign;
  protected String skinFooterButtonLink;

  // -- Skin Sections management
  private boolean skinHeaderIconDisplay;
  private boolean skinHeaderSubTextDisplay;
  private boolean skinHeaderButtonDisplay;
  private boolean skinFooterButtonDisplay;

  @Override
  protected void init() {
    final JBlockMapping jblock = getAvailableEditedPortlet() == null ? null :
                                 JPortalUtils.getJBlockByPortletId(getAvailableJportal(), getAvailableEditedPortlet().getId());
    if (isOpUpdateUI()) {
      super.init();
      return;
    }
    if (jblock != null) {
      JPortletMapping portlet = jblock.getJportlet();
      if (portlet != null) {
        JPortletUIMapping ui = portlet.getUi();
        if (ui != null && ui.getCss() != null) {
          skinHeaderPrimaryColor = ui.getCss().get("daldatorSkinHeaderPrimary");
          skinHeaderSecondaryColor = ui.getCss().get("daldatorSkinHeaderSecondary");
        }
      }
    }
    super.init();
  }

  @Override
  public boolean processAction() throws IOException {
    if (validateUpdateUI()) {
      return performUpdateUI();
    } else {
      return super.processAction();
    }
  }

  protected boolean validateUpdateUI() {
    return isOpUpdateUI();
  }

  /**
   * Validate input and update portlet <br>
   * Enable portlet skins: {@link PortletSkinable}
   *
   * @return true if update successful
   * @throws IOException if the portlet UI update fails
   */
  protected boolean performUpdateUI() throws IOException {
    // Let subclasses update portlet @see #updatePortlet for more details
    if (Util.notEmpty(getEditPortletHandler()) && canWorkOnPortlet() && updatePortlet()) {
      // Update portlet existing fields
      getEditPortletHandler().setNoRedirect(true);
      getEditPortletHandler().setOpUpdate(String.valueOf(true));
      if (!getEditPortletHandler().validate()) {
        return false;
      }

      if (isSkinablePortlet()) {
        // Update portlet fields
        PortalElement editedPortlet = getAvailableEditedPortlet();
        final PortletSkinable updateInstance = (PortletSkinable) editedPortlet.getUpdateInstance();
        updateInstance.setSkin(getSkin());
        updateInstance.setTemplate(getTemplate());
        // -- Toggle Skins options
        if (isSkinHeaderIconDisplay()) {
          updateInstance.setSkinHeaderIcon(getSkinHeaderIcon());
          updateInstance.setSkinHeaderIconColor(getSkinHeaderIconColor());
        } else {
          updateInstance.setSkinHeaderIcon(null);
          updateInstance.setSkinHeaderIconColor(null);
        }
        if (isSkinHeaderButtonDisplay()) {
          updateInstance.setSkinHeaderButtonLabel(getUserLang(), getAvailableSkinHeaderButtonLabel());
          updateInstance.setSkinHeaderButtonLabelML(getAvailableSkinHeaderButtonLabelML());
          updateInstance.setSkinHeaderButtonLink(getSkinHeaderButtonLink());
        } else {
          updateInstance.setSkinHeaderButtonLabel(getUserLang(), null);
          updateInstance.setSkinHeaderButtonLabelML(null);
          updateInstance.setSkinHeaderButtonLink(null);
        }
        if (isSkinHeaderSubTextDisplay()) {
          updateInstance.setSkinHeaderSubText(getUserLang(), getAvailableSkinHeaderSubText());
          updateInstance.setSkinHeaderSubTextML(getAvailableSkinHeaderSubTextML());
        } else {
          updateInstance.setSkinHeaderSubText(getUserLang(), null);
          updateInstance.setSkinHeaderSubTextML(null);
        }
        if (isSkinFooterButtonDisplay()) {
          updateInstance.setSkinFooterButtonLabel(getUserLang(), getAvailableSkinFooterButtonLabel());
          updateInstance.setSkinFooterButtonLabelML(getAvailableSkinFooterButtonLabelML());
          updateInstance.setSkinFooterButtonLink(getSkinFooterButtonLink());
          updateInstance.setSkinFooterButtonAlign(getSkinFooterButtonAlign());
        } else {
          updateInstance.setSkinFooterButtonLabel(getUserLang(), null);
          updateInstance.setSkinFooterButtonLabelML(null);
          updateInstance.setSkinFooterButtonLink(null);
          updateInstance.setSkinFooterButtonAlign(null);
        }

        updateInstance.performUpdate(getLoggedMember());
      }
    }

    // Update UI for portlet
    Map<String, String> courseCSS = new HashMap<>();
    courseCSS.put("daldatorSkinHeaderPrimary", getSkinHeaderPrimaryColor());
    courseCSS.put("daldatorSkinHeaderSecondary", getSkinHeaderSecondaryColor());
    JPortalUtils.updateJPortletUIMapping(getAvailableJportal(), getAvailableEditedPortlet(), courseCSS, getLoggedMember());

    return true;
  }

  /**
   * This method is called before filling {@link PortletSkinable} fields for the JPortal.
   * You can implement this method to fill portlet fields.
   *
   * @return true to continue update on {@link PortletSkinable} fields
   */
  protected boolean updatePortlet() {
    return true;
  }

  /**
   * Checks if the language chooser must be displayed
   *
   * @return true if logged member can work on available edited portlet
   */
  public boolean showLanguageChooser() {
    return canWorkOnPortlet();
  }

  /**
   * Retrieve available template for portlets
   *
   * @return Template entry set
   */
  public Set<TypeTemplateEntry> getTemplateEntrySet() {
    Set entrySet = JPortalEditorHandler.getSkinTemplateEntrySet(getAvailableJportal());
    Set<TypeTemplateEntry> templateEntrySet = new TreeSet<TypeTemplateEntry>(new TypeTemplateEntry.LabelComparator(this.userLang));
    templateEntrySet.addAll(entrySet);
    return templateEntrySet;
  }

  /**
   * @return the "box" template entry of the available edited portlet
   */
  public TypeTemplateEntry getTemplateEntry() {
    return getAvailableEditedPortlet().getTemplateEntry("box", false);
  }

  /**
   * @param templateEntry
   *          the evaluated template entry
   * @return true if given template entry is current skin for the available edited portlet
   */
  public boolean isSkinSelected(TypeTemplateEntry templateEntry) {
    final String usage = JPortalUtils.getSkinUsage(getAvailableJportal());
    TypeTemplateEntry skinTemplateEntry = Util.notEmpty(getSkin()) ? channel.getTypeEntry(AbstractPortletSkinable.class)
        .getTemplateEntry(getSkin()) : getAvailableEditedPortlet().getSkinTemplateEntry(usage, false);
    return skinTemplateEntry == templateEntry;
  }

  /**
   * @param templateEntry
   *          the evaluated template entry
   * @return true if given template entry is current template for the available edited portlet
   */
  public boolean isTemplateSelected(TypeTemplateEntry templateEntry) {
    return getTemplateEntry() == templateEntry;
  }

  /**
   * @return true if the edit portlet handler is an {@link EditPortletSkinableHandler}
   */
  public boolean isSkinablePortlet() {
    return editPortletHandler instanceof EditPortletSkinableHandler;
  }

  /**
   * @return true if multiple template entries for portlet boxes are available and user is allowed to work on the portlet
   */
  public boolean showTemplateTab() {
    return Util.getSize(getBoxTemplateSet()) > 1 && canWorkOnPortlet();
  }

  public boolean showFullEditButton() {
    return getLoggedMember().canWorkOn(getAvailableEditedPortlet());
  }

  private Boolean canWorkOnPortlet;

  /**
   * @return true if logged member can work on available edited portlet
   */
  public boolean canWorkOnPortlet() {
    if (canWorkOnPortlet != null) {
      return canWorkOnPortlet;
    }
    canWorkOnPortlet = getLoggedMember().canWorkOn(getAvailableEditedPortlet());
    return canWorkOnPortlet;
  }

  /**
   * @return true if logged member can work on available edited portlet
   */
  public boolean showSettingsTab() {
    return canWorkOnPortlet();
  }

  /**
   * Retrieve available template entries for the available edited portlet
   *
   * @return Template entry set
   */
  public Set<TypeTemplateEntry> getBoxTemplateSet() {
    return JPortalEditorHandler.getPortletTypeTemplateEntrySet(getAvailableEditedPortlet().getClass());
  }

  /**
   * Retrieves a sorted template setting for currently edited portlet
   *
   * @return a sorted template entry set
   */
  public Set<TypeTemplateEntry> getTemplateSettings() {
    Set<TypeTemplateEntry> templateEntrySet = new TreeSet<TypeTemplateEntry>(new TypeTemplateEntry.LabelComparator(userLang));
    templateEntrySet.addAll(getBoxTemplateSet());
    return templateEntrySet;
  }

  /**
   * @return path to the form handler JSP included in page for available edited portlet
   */
  public String getPortletEditFormHandlerPath() {
    Class<? extends PortalElement> className = getAvailableEditedPortlet().getClass();
    return "types/" + className.getSimpleName() + "/" + "do" + className.getSimpleName() + "FormHandler" + ".jsp";
  }

  /**
   * @return path to the edit template JSP included in page for available edited portlet
   */
  public String getPortletEditTemplatePath() {
    Class<? extends PortalElement> className = getAvailableEditedPortlet().getClass();
    return "types/" + className.getSimpleName() + "/" + "doEdit" + className.getSimpleName() + ".jsp";
  }

  public enum SkinSection {
    HEADER, HEADER_TITLE, HEADER_PRIMARY_COLOR, HEADER_SECONDARY_COLOR, HEADER_ICON, HEADER_SUB_TEXT, HEADER_BUTTON, FOOTER_BUTTON
  }

  /**
   * Get property value
   * portlet.skin-fields.template.&lt;SkinName&gt;
   * Property contains a space separated list of allowed sections ({@link SkinSection})
   * Example portlet.skin-fields.template.with_image_background=HEADER HEADER_TITLE HEADER_PRIMARY_COLOR...
   *
   * @param section
   *          evaluated
   * @return true if section displayed by skin
   */
  public boolean showSection(SkinSection section) {
    String key = "portlet.skin-fields.template." + getSkinName();
    String prop = channel.getProperty(key, "");
    final String[] availSections = Util.split(prop, " ");
    String[] configSections = Util.trim(availSections);
    if (configSections == null) {
      return true;
    }
    return Arrays.stream(configSections).map(SkinSection::valueOf).collect(Collectors.toList()).contains(section);
  }

  /**
   * Get current skin name (selected or available edited portlet)
   *
   * @return the selected template entry name for available portlet
   */
  public String getSkinName() {
    return Util.isEmpty(getSkin()) ? getAvailableEditedPortlet()
        .getSkinTemplateEntry(JPortalUtils.getSkinUsage(getAvailableJportal()), false).getName() : getSkin();
  }

  /**
   * Get skin header sub-text ML
   *
   * @see PortletSkinable
   * @return ML map
   */
  public Map<String, String> getSkinHeaderSubTextML() {
    if (isFieldMissing("skinHeaderSubText")) {
      final AbstractPortletSkinable portlet = (AbstractPortletSkinable) getAvailableEditedPortlet();
      final Map<String, String> ml = new HashMap<>();
      ml.put(channel.getDefaultLanguage(), portlet.getSkinHeaderSubText());
      if (Util.notEmpty(portlet.getSkinHeaderSubTextML())) {
        ml.putAll(portlet.getSkinHeaderSubTextML());
      }
      return ml;
    }
    return ((EditPortletSkinableHandler) getEditPortletHandler()).getAllAvailableSkinHeaderSubTextML();
  }

  /**
   * Check if field skin header sub text is visible
   *
   * @return true if related field should be visible
   */
  public boolean isFieldSkinHeaderSubTextVisible() {
    return Util.isMapFilled(getSkinHeaderSubTextML()) || Util.notEmpty(((AbstractPortletSkinable) getAvailableEditedPortlet())
        .getSkinHeaderSubText());
  }

  /**
   * Check if field skin header icon is visible
   *
   * @return true if related field should be visible
   */
  public boolean isFieldSkinHeaderIconVisible() {
    return Util.notEmpty(getSkinHeaderIcon());
  }

  /**
   * Get skin header button label ML
   *
   * @see PortletSkinable
   * @return ML map
   */
  public Map<String, String> getSkinHeaderButtonLabelML() {
    if (isFieldMissing("skinHeaderButtonLabel")) {
      final AbstractPortletSkinable portlet = (AbstractPortletSkinable) getAvailableEditedPortlet();
      final Map<String, String> ml = new HashMap<>();
      ml.put(channel.getDefaultLanguage(), portlet.getSkinHeaderButtonLabel());
      if (Util.notEmpty(portlet.getSkinHeaderButtonLabelML())) {
        ml.putAll(portlet.getSkinHeaderButtonLabelML());
      }
      return ml;
    }
    return ((EditPortletSkinableHandler) getEditPortletHandler()).getAllAvailableSkinHeaderButtonLabelML();
  }

  /**
   * Check if field skin header button is visible
   *
   * @return true if related field should be visible
   */
  public boolean isFieldSkinHeaderButtonVisible() {
    return Util.notEmpty(getSkinHeaderButtonLink()) && Util.notEmpty(getSkinHeaderButtonLabelML());
  }

  /**
   * Get skin footer button label ML
   *
   * @see PortletSkinable
   * @return ML map
   */
  public Map<String, String> getSkinFooterButtonLabelML() {
    if (isFieldMissing("skinFooterButtonLabel")) {
      final AbstractPortletSkinable portlet = (AbstractPortletSkinable) getAvailableEditedPortlet();
      final Map<String, String> ml = new HashMap<>();
      ml.put(channel.getDefaultLanguage(), portlet.getSkinFooterButtonLabel());
      if (Util.notEmpty(portlet.getSkinFooterButtonLabelML())) {
        ml.putAll(portlet.getSkinFooterButtonLabelML());
      }
      return ml;
    }
    return ((EditPortletSkinableHandler) getEditPortletHandler()).getAllAvailableSkinFooterButtonLabelML();
  }

  /**
   * Check if field skin footer button is visible
   *
   * @return true if related field should be visible
   */
  public boolean isFieldSkinFooterButtonVisible() {
    return Util.notEmpty(getSkinFooterButtonLink()) && Util.notEmpty(getSkinFooterButtonLabelML());
  }

  //
  // Accessors
  //
  public JPortal getAvailableJportal() {
    return jportal;
  }

  public void setJportal(String jportalId) {
    this.jportal = (JPortal) channel.getPublication(jportalId);
  }

  public PortalElement getAvailableEditedPortlet() {
    return editedPortlet;
  }

  public void setEditedPortlet(String editedPortletId) {
    this.editedPortlet = (PortalElement) channel.getPublication(editedPortletId);
  }

  public String getSkinHeaderPrimaryColor() {
    return skinHeaderPrimaryColor;
  }

  public void setSkinHeaderPrimaryColor(String skinHeaderPrimaryColor) {
    this.skinHeaderPrimaryColor = skinHeaderPrimaryColor;
  }

  public String getSkinHeaderSecondaryColor() {
    return skinHeaderSecondaryColor;
  }

  public void setSkinHeaderSecondaryColor(String skinHeaderSecondaryColor) {
    this.skinHeaderSecondaryColor = skinHeaderSecondaryColor;
  }

  public String getSkinHeaderIconColor() {
    if (isFieldMissing("skinHeaderIconColor")) {
      return ((AbstractPortletSkinable) getAvailableEditedPortlet()).getSkinHeaderIconColor();
    }
    return skinHeaderIconColor;
  }

  public void setSkinHeaderIconColor(String skinHeaderIconColor) {
    this.skinHeaderIconColor = skinHeaderIconColor;
  }

  public String getSkinHeaderIcon() {
    if (isFieldMissing("skinHeaderIcon")) {
      return ((AbstractPortletSkinable) getAvailableEditedPortlet()).getSkinHeaderIcon();
    }
    return skinHeaderIcon;
  }

  public void setSkinHeaderIcon(String skinHeaderIcon) {
    this.skinHeaderIcon = skinHeaderIcon;
  }

  public boolean isOpUpdateUI() {
    return opUpdateUI;
  }

  public void setOpUpdateUI(boolean opUpdateUI) {
    this.opUpdateUI = opUpdateUI;
  }

  public String getTemplate() {
    return template;
  }

  public void setTemplate(String template) {
    this.template = template;
  }

  public EditPortalElementHandler getEditPortletHandler() {
    return editPortletHandler;
  }

  public void setEditPortletHandler(EditPortalElementHandler editHandler) {
    this.editPortletHandler = editHandler;
  }

  public String getSkin() {
    return skin;
  }

  public void setSkin(String skin) {
    this.skin = skin;
  }

  public String getSkinHeaderButtonLink() {
    if (isFieldMissing("skinHeaderButtonLink")) {
      return ((AbstractPortletSkinable) getAvailableEditedPortlet()).getSkinHeaderButtonLink();
    }
    return skinHeaderButtonLink;
  }

  public void setSkinHeaderButtonLink(String skinHeaderButtonLink) {
    this.skinHeaderButtonLink = skinHeaderButtonLink;
  }

  // ML fields are given the type field default values as init
  protected TypeFieldEntry skinHeaderButtonLabelTFE = channel.getTypeFieldEntry(AbstractPortletSkinable.class, "skinHeaderButtonLabel", true);
  protected String skinHeaderButtonLabel = channel.getTypeFieldEntry(AbstractPortletSkinable.class, "skinHeaderButtonLabel", true)
      .getDefaultTextString();

  protected HashMap<String, String> skinHeaderButtonLabelML = skinHeaderButtonLabelTFE.getDefaultTextMap();

  /**
   * Initialize skinHeaderButtonLabelML from given multilingual list
   *
   * @param skinHeaderButtonLabel
   *          new ML input
   */
  public void setSkinHeaderButtonLabel(String[] skinHeaderButtonLabel) {
    this.skinHeaderButtonLabel = getMultilingualMainValue(skinHeaderButtonLabelTFE, skinHeaderButtonLabel);
    this.skinHeaderButtonLabelML = getMultilingualMLMap(skinHeaderButtonLabelTFE, skinHeaderButtonLabel);
  }

  /**
   * Get current or available update portlet value
   *
   * @return main language value
   */
  public String getAvailableSkinHeaderButtonLabel() {
    if (getAvailableEditedPortlet() != null && isFieldMissing("skinHeaderButtonLabel")) {
      return ((AbstractPortletSkinable) getAvailableEditedPortlet()).getSkinHeaderButtonLabel();
    } else {
      return skinHeaderButtonLabel;
    }
  }

  /**
   * Get current or available update portlet value
   *
   * @return ML map
   */
  public HashMap<String, String> getAvailableSkinHeaderButtonLabelML() {
    if (getAvailableEditedPortlet() != null && isFieldMissing("skinHeaderButtonLabel")) {
      return ((AbstractPortletSkinable) getAvailableEditedPortlet()).getSkinHeaderButtonLabelML();
    } else {
      return skinHeaderButtonLabelML;
    }
  }

  protected TypeFieldEntry skinHeaderSubTextTFE = channel.getTypeFieldEntry(AbstractPortletSkinable.class, "skinHeaderSubText", true);
  protected String skinHeaderSubText = channel.getTypeFieldEntry(AbstractPortletSkinable.class, "skinHeaderSubText", true)
      .getDefaultTextString();

  protected HashMap<String, String> skinHeaderSubTextML = skinHeaderSubTextTFE.getDefaultTextMap();

  /**
   * Initialize skinHeaderSubTextML from given multilingual list
   *
   * @param skinHeaderSubText
   *          new ML input
   */
  public void setSkinHeaderSubText(String[] skinHeaderSubText) {
    this.skinHeaderSubText = getMultilingualMainValue(skinHeaderSubTextTFE, skinHeaderSubText);
    this.skinHeaderSubTextML = getMultilingualMLMap(skinHeaderSubTextTFE, skinHeaderSubText);
  }

  /**
   * Get current or available update portlet value
   *
   * @return main language value
   */
  public String getAvailableSkinHeaderSubText() {
    if (getAvailableEditedPortlet() != null && isFieldMissing("skinHeaderSubText")) {
      return ((AbstractPortletSkinable) getAvailableEditedPortlet()).getSkinHeaderSubText();
    } else {
      return skinHeaderSubText;
    }
  }

  /**
   * Get current or available update portlet value
   *
   * @return ML map
   */
  public HashMap<String, String> getAvailableSkinHeaderSubTextML() {
    if (getAvailableEditedPortlet() != null && isFieldMissing("skinHeaderSubText")) {
      return ((AbstractPortletSkinable) getAvailableEditedPortlet()).getSkinHeaderSubTextML();
    } else {
      return skinHeaderSubTextML;
    }
  }

  protected TypeFieldEntry skinFooterButtonLabelTFE = channel.getTypeFieldEntry(AbstractPortletSkinable.class, "skinFooterButtonLabel", true);
  protected String skinFooterButtonLabel = channel.getTypeFieldEntry(AbstractPortletSkinable.class, "skinFooterButtonLabel", true)
      .getDefaultTextString();

  protected HashMap<String, String> skinFooterButtonLabelML = skinFooterButtonLabelTFE.getDefaultTextMap();

  /**
   * Initialize skinFooterButtonLabelML from given multilingual list
   *
   * @param skinFooterButtonLabel
   *          new ML input
   */
  public void setSkinFooterButtonLabel(String[] skinFooterButtonLabel) {
    this.skinFooterButtonLabel = getMultilingualMainValue(skinFooterButtonLabelTFE, skinFooterButtonLabel);
    this.skinFooterButtonLabelML = getMultilingualMLMap(skinFooterButtonLabelTFE, skinFooterButtonLabel);
  }

  /**
   * Get current or available update portlet value
   *
   * @return main language value
   */
  public String getAvailableSkinFooterButtonLabel() {
    if (getAvailableEditedPortlet() != null && isFieldMissing("skinFooterButtonLabel")) {
      return ((AbstractPortletSkinable) getAvailableEditedPortlet()).getSkinFooterButtonLabel();
    } else {
      return skinFooterButtonLabel;
    }
  }

  /**
   * Get current or available update portlet value
   *
   * @return ML map
   */
  public HashMap<String, String> getAvailableSkinFooterButtonLabelML() {
    if (getAvailableEditedPortlet() != null && isFieldMissing("skinFooterButtonLabel")) {
      return ((AbstractPortletSkinable) getAvailableEditedPortlet()).getSkinFooterButtonLabelML();
    } else {
      return skinFooterButtonLabelML;
    }
  }

  public String getSkinFooterButtonAlign() {
    return skinFooterButtonAlign;
  }

  public void setSkinFooterButtonAlign(String skinFooterButtonAlign) {
    this.skinFooterButtonAlign = skinFooterButtonAlign;
  }

  public String getSkinFooterButtonLink() {
    if (isFieldMissing("skinFooterButtonLink")) {
      return ((AbstractPortletSkinable) getAvailableEditedPortlet()).getSkinFooterButtonLink();
    }
    return skinFooterButtonLink;
  }

  public void setSkinFooterButtonLink(String skinFooterButtonLink) {
    this.skinFooterButtonLink = skinFooterButtonLink;
  }

  public boolean isSkinHeaderIconDisplay() {
    return skinHeaderIconDisplay;
  }

  public void setSkinHeaderIconDisplay(boolean skinHeaderIconDisplay) {
    this.skinHeaderIconDisplay = skinHeaderIconDisplay;
  }

  public boolean isSkinHeaderSubTextDisplay() {
    return skinHeaderSubTextDisplay;
  }

  public void setSkinHeaderSubTextDisplay(boolean skinHeaderSubTextDisplay) {
    this.skinHeaderSubTextDisplay = skinHeaderSubTextDisplay;
  }

  public boolean isSkinHeaderButtonDisplay() {
    return skinHeaderButtonDisplay;
  }

  public void setSkinHeaderButtonDisplay(boolean skinHeaderButtonDisplay) {
    this.skinHeaderButtonDisplay = skinHeaderButtonDisplay;
  }

  public boolean isSkinFooterButtonDisplay() {
    return skinFooterButtonDisplay;
  }

  public void setSkinFooterButtonDisplay(boolean skinFooterButtonDisplay) {
    this.skinFooterButtonDisplay = skinFooterButtonDisplay;
  }
}
