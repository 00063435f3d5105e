/*
 * Backs the simple-edition modal that adds a portlet to a JPortal block. Request parameters fill
 * the fields through the setters: block id, portal id, search text, type filter, selected portlet
 * and creation flag. The getters then build the type dropdown, the search field, the filtered
 * portlet list and, once a type is chosen, the "create new" button with its label and thumbnail.
 * processAction stops at a portlet selection and otherwise hands over to the superclass.
 * getFormStepHiddenFields carries the type, portal, block and creation flag into the next request.
 */
package com.daldator.jcms.jportal;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.accesscontrol.AccessControlManager;
import com.daldator.jcms.jportal.application.ApplicationComponent;
import com.daldator.jcms.jportal.application.JPortalApplicationManager;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.portlet.Portlet;
import com.daldator.jcms.portlet.PortletSkinable;
import com.daldator.jcms.taglib.settings.impl.EnumerateSettings;
import com.daldator.jcms.taglib.settings.impl.TextFieldSettings;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class JPortalAddPorletHandler extends AddJPortalServiceHandler {

  /**
   * Written to only when setSelectedPortletType cannot resolve a class name.
   */
  private static final Logger LOG                        = Logger.getLogger(JPortalAddPorletHandler.class);

  private String              blockId;
  /**
   * Resolved from a publication id by setOpSelectPortlet; when it is non-empty, processAction
   * takes the selection path.
   */
  private Portlet             opSelectPortlet;
  private AbstractJPortal     jPortal;
  private String              search;
  /**
   * Null means no type filter; setSelectedPortletType leaves it unchanged when the lookup fails.
   */
  private Class               selectedPortletType;
  /**
   * Sent back as a hidden field so the creation form stays open across the round trip.
   */
  private boolean             opLoadPortletCreation      = false;
  /**
   * Checked through checkAccessIfAclExists when deciding whether to show the create button.
   */
  private static final String CREATE_PORTLET_ACL = "portal/jportal-canCreatePortletInSimpleEdition";
  
  public Set<PortalElement> getPortletSet() {
    // Filters by the current portal, type, search text and language; a null type or search is
    // passed on unchanged.
    return JPortalManager.getInstance().getPortletSet(getAvailableJPortal(), selectedPortletType, search, getUserLang());
  }
  
  public boolean showPortletCreation() {
    // Both are needed: the flag opens the creation form, and an application class must also be
    // set.
    if (opLoadPortletCreation && Util.notEmpty(getApplicationClass())) {
      return true;
    }
    
    return false;
  }
  
  public boolean showCreateNewPortletButton() {
    // Without a type there is nothing to create, and the button label and thumbnail both resolve
    // from selectedPortletType.
    if (selectedPortletType == null) {
      return false;
    }
    return AccessControlManager.getInstance().checkAccessIfAclExists(loggedMember, CREATE_PORTLET_ACL, null);
  }
  
  public String getCreateNewPortletButtonLabel() {
    // Assumes a type is selected, as showCreateNewPortletButton guarantees before the button is
    // shown.
    String typeLabel = channel.getTypeEntry(selectedPortletType).getLabel(userLang);
    return JcmsUtil.glp(userLang, "jportal.simple-edition.add-portlet-modal.create-new.btn-top", typeLabel);
  }
  
  public String getCreatePortletTitle() {
    return channel.getTypeEntry(selectedPortletType).getLabel(userLang);
  }
  
  public Class getAvailableSelectedPortletType() {
    return selectedPortletType;
  }
  
  public String getCreatePortletThumbnail() {
    // The first element of the filtered set serves as the model. An empty set yields an empty
    // path.
    Set<PortalElement> portletSet = getPortletSet();
    if (portletSet.isEmpty()) {
      return "";
    }
    PortalElement routerPortletModel = portletSet.iterator().next();
    // Only skinable elements supply a "box" template thumbnail; other element kinds yield an empty
    // path.
    if (routerPortletModel instanceof PortletSkinable) {
      return routerPortletModel.getTemplateEntry("box", false).getThumbnailPath();
    }
    return "";
  }
  
  /**
   * @return Retrieve the Set of the PortalElement which user can add via simple edition.
   */
  public Set<Class<? extends PortalElement>> getPortalElementTypes() {
    JPortalManager jpMgr = JPortalManager.getInstance();
    JPortalApplicationManager jpamgr = JPortalApplicationManager.getInstance();
    // Sorted by localized type label. Two types with the same label are ordered by class name.
    Set<Class<? extends PortalElement>> retSet = new TreeSet<Class<? extends PortalElement>>(new PortalElementClassNameComparator());
    // Keeps only subtypes that JPortalManager reports compatible and that the application manager
    // does not exclude.
    retSet.addAll(channel.getSubTypeList(PortalElement.class)
        .stream().filter((Class<? extends PortalElement> ptlClass) -> {
                      return jpMgr.isCompatibleType(ptlClass) && !jpamgr.excludePortlet(ptlClass);
        }).collect(Collectors.toList()));

    return retSet;
  }
  
  /**
   * Orders by the type label in userLang, then by class name when labels are equal.
   */
  private class PortalElementClassNameComparator implements Comparator<Class<? extends PortalElement>>{

    @Override
    public int compare(Class<? extends PortalElement> o1, Class<? extends PortalElement> o2) {
      String label1 = channel.getTypeEntry(o1).getLabel(userLang);
      String label2 = channel.getTypeEntry(o2).getLabel(userLang);
      // String.compareTo is case-sensitive, so a label "Zeta" sorts before "alpha".
      int cmp = label1.compareTo(label2);
      // The class-name tie-break matters because TreeSet treats a result of 0 as a duplicate and
      // would drop a second type that shares a label.
      return cmp != 0 ? cmp : o1.getName().compareTo(o2.getName());
    }
    
  }
  
  public TextFieldSettings getSearchFieldSettings() {
    Map<String, Object> dataAttributes = new HashMap<>();
    // Data attributes name the JSP used for autocompletion and the element, selected by CSS, that
    // it refreshes.
    dataAttributes.put("daldator-field-autocomplete", "jcore/jportal/edition/doJPortalAddPortletModalPortlets.jsp");
    dataAttributes.put("daldator-field-autocomplete-form", true);
    dataAttributes.put("daldator-target", ".jportal-portlets");
    Map<String, Object> htmlAttributes = new HashMap<>();
    htmlAttributes.put("autocomplete", "off");
    return new TextFieldSettings()
        .placeholder("ui.com.placeholder.search")
        .htmlAttributes(htmlAttributes)
        .name("search")
        .value(getSearch())
        .dataAttributes(dataAttributes)
        .addOption("clearButton", true);
  }
  
  private Object getSearch() {
    return this.search;
  }

  public EnumerateSettings getPortalElementTypesSettings() {
    Set<Class<? extends PortalElement>> portalElementTypeSet = getPortalElementTypes();
    List<String> enumValues = new ArrayList<String>();
    List<String> enumLabels = new ArrayList<String>();
    // Both lists are filled in the same sorted order, so a value and its label share an index.
    for (Class<?> category : portalElementTypeSet) {
      enumValues.add(category.getSimpleName());
      enumLabels.add(channel.getTypeEntry(category).getLabel(getUserLang()));
    }
    return new EnumerateSettings()
              .select()
              .enumValues(enumValues)
              .enumLabels(enumLabels)
              .emptyValueLabel(glp("ui.work.mn.ptl.all"))
              .name("selectedPortletType")
              .dataAttribute("daldator-action", "ajax-refresh")
              .value(selectedPortletType != null? selectedPortletType.getSimpleName() : "");
  }

  @Override
  public boolean processAction() throws IOException {
    // A selected portlet takes precedence, and the superclass action does not run at all.
    if (validateSelectPortlet()) {
      return performSelectPortlet();
    }
    
    return super.processAction();
  }

  private boolean validateSelectPortlet(){
    return Util.notEmpty(opSelectPortlet);
  }
  
  private boolean performSelectPortlet(){
    return true;
  }
  
  public String getBlockId() {
    return blockId;
  }

  public void setBlockId(String blockId) {
    this.blockId = blockId;
  }


  public Portlet getAvailableOpSelectedPortlet() {
    return opSelectPortlet;
  }

  public void setOpSelectPortlet(String portletId) {
    // The cast fails if the id resolves to a publication that is not a Portlet.
    this.opSelectPortlet = (Portlet) channel.getPublication(portletId);
  }

  public void setjPortal(String jPortalId) {
    this.jPortal = Channel.getChannel().getData(AbstractJPortal.class, jPortalId);
  }
  
  @SuppressWarnings("unchecked")
  public void setSelectedPortletType(String type) {
    try {
      // On ClassNotFoundException the error is only logged at debug level and the previous type,
      // initially null, is kept.
      this.selectedPortletType = channel.getClass(type);
    } catch (ClassNotFoundException e) {
      LOG.debug(e.getMessage());
    }
  }
  
  public String getSelectedPortletTypeFullName() {
    return Util.isEmpty(selectedPortletType) ? null : selectedPortletType.getName();
  }
  
  public void setSearch(String search) {
    this.search = search;
  }

  public AbstractJPortal getAvailableJPortal() {
    return jPortal;
  }
  
  @Override
  public List<String> getApplicationEnumValues(){
    // getApplicationEnumLabels fetches the same set separately, so values and labels pair by index
    // only if both calls iterate in the same order.
    Set<ApplicationComponent> applicationComponentSet = JPortalApplicationManager.getInstance().getApplicationComponents(userLang);

    List<String> retList = new ArrayList<String>();
    for (ApplicationComponent applicationComponent : applicationComponentSet) {
      retList.add(applicationComponent.getPortletClass().getName());
    }
    return retList;
  }
  
  @Override
  public List<String> getApplicationEnumLabels(){
    Set<ApplicationComponent> applicationComponentSet = JPortalApplicationManager.getInstance().getApplicationComponents(userLang);

    List<String> retList = new ArrayList<String>();
    for (ApplicationComponent applicationComponent : applicationComponentSet) {
      retList.add(applicationComponent.getLabel(userLang));
    }
    return retList;
  }
  
  @Override
  public String[] getAbilities() {
    // The JMobile setting adds the smartphone application ability to the dashboard one.
    if (isActivateOnJMobile()) {
      return new String[]{"portlet.ability.jcmsplugin.collaborativespace.dashboard","portlet.ability.jcmsplugin-smartphone.application"};
    }else{
      return new String[]{"portlet.ability.jcmsplugin.collaborativespace.dashboard"};
    }
  }
  
  @Override
  public String getFormStepHiddenFields() {
    StringBuilder sb = new StringBuilder();
    // Sends the full class name, or null when no type is selected, under the name
    // applicationClass.
    sb.append(getHiddenField("applicationClass", getSelectedPortletTypeFullName()));
    // Requires the portal to be set; a null portal throws NullPointerException here.
    sb.append(getHiddenField("jPortal", getAvailableJPortal().getId()));
    sb.append(getHiddenField("blockId", getBlockId()));
    sb.append(getHiddenField("opLoadPortletCreation", opLoadPortletCreation));
    return sb.toString();
  }

  @Override
  public boolean isOpLoadPortletCreation() {
    return opLoadPortletCreation;
  }

  @Override
  public void setOpLoadPortletCreation(boolean opLoadPortletCreation) {
    this.opLoadPortletCreation = opLoadPortletCreation;
  }
}
