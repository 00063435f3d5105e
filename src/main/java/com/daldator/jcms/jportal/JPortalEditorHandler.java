/*
 * Backs the portal editing page. Fields are filled through the setters, then processAction puts
 * the edited portal into request attributes and rejects members who cannot work on it. It then
 * runs at most one of five structural operations (unlock, reset history, save structure, remove
 * block, move block) and leaves any JSON outcome in result. A structure revert can run first and
 * replace the mapping shown on the page. The other getters feed the page: portlet catalogs
 * filtered by workspace and name, a full-text portlet search, settings for selects and the
 * autocomplete field, and the front-end assets.
 */
package com.daldator.jcms.jportal;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.daldator.jcms.Data;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeEntry;
import com.daldator.jcms.TypeTemplateEntry;
import com.daldator.jcms.comparator.ComparatorManager;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcms.jportal.json.JPortalMapping;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.jcms.portlet.PortalManager;
import com.daldator.jcms.portlet.Portlet;
import com.daldator.jcms.portlet.PortletCollection;
import com.daldator.jcms.taglib.settings.impl.EnumerateSettings;
import com.daldator.jcms.taglib.settings.impl.TextFieldSettings;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcms.workspace.WorkspaceQueryHandler;
import com.daldator.util.URLUtils;
import com.daldator.util.Util;

import generated.AbstractPortletSkinable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Class in charge of delivering data for portal editing.
 *
 */
public class JPortalEditorHandler extends JcmsFormHandler {

  public static final String REVISION = "$Revision: 136095 $";

  private static final Logger LOGGER = Logger.getLogger(JPortalEditorHandler.class);

  /**
   * blockId names the block that the removal operation deletes. portletId is only stored once it
   * resolves to existing data, as setPortletId shows.
   */
  private String portletId, blockId;

  /** Mapping of the displayed JPortal */
  private JPortalMapping  jPortalMapping;

  /**
   * Set from a class name or from the type of the data behind portletId. It stays null when
   * neither resolves, which makes getPortletName and getPortletEditTemplatePath return null and
   * canCreatePortlet false.
   */
  private Class<Portlet>  portletClass;

  /**
   * Serialized structure, passed unchanged to saveJPortalStructure when opSaveStructure is set.
   */
  private String          jPortalStructure;
  /**
   * Set by id through setjPortal, or filled lazily from the request attribute by
   * getAvailableJPortal.
   */
  private AbstractJPortal jPortal;
  private boolean         createPortlet;
  private String          text;
  private String          opUnlock;
  private boolean         opResetHistory;
  private String          componentSearchName;
  private boolean         opSaveStructure;

  /**
   * JSON of the last action outcome. It stays empty when no operation ran, and also on unlock and
   * reset history, which never set it.
   */
  private String          result             = "";

  /**
   * Resolved from an id by setCollaborativeSpace. getCloseUrl and getPublishModalUrl prefer it
   * over the portal workspace's own space.
   */
  private PortletCollection collaborativeSpace;
  /**
   * When set, getPortletSet keeps only portlets whose workspace is this same object (reference
   * comparison).
   */
  private Workspace           workspaceFilter;

  /**
   * Layout description sent with both the remove and the move operations; neither runs when it is
   * empty.
   */
  private String          blocksAndSize;
  private String          blockToMoveId, targetBlockId, newBlockId;
  /**
   * Drop position name, converted through BlockDropPositions.valueOfPosition when a move is
   * performed.
   */
  private String          movePosition;

  private boolean         opRemoveBlockAndUpdateSizes;
  private boolean         opMoveBlockAndUpdateSizes;

  public static final String  PORTLET_EDITION_REQUEST_ATTR = "jcms.jportal.portlet-edition";

  public static final String  FORM_HANDLER_REQUEST_ATTR    = "jcms.jportal.formHandler";
  public static final String  JPORTAL_INSTANCE_REQUEST_ATTR = "jPortal";
  public static final String  JPORTAL_EDITION_REQUEST_ATTR = "jportal-edition";

  /**
   * Parallel to containerLabels: index i pairs a CSS class with its label key, e.g. index 1 pairs
   * container-fluid with the fluid label key.
   */
  public static final String[] containerCssClass = {"container centered", "container-fluid", "container-fluid no-gutter"};
  public static final String[] containerLabels   = {"jportal.edition.sidebar.container.label",
                                                    "jportal.edition.sidebar.container.fluid.label",
                                                    "jportal.edition.sidebar.container.fluid-no-gutter.label"};

  
  /**
   * For a collaborative-space portal, returns the display URL of the space given by the
   * collaborativeSpace setter, or else the space of the portal's workspace. Otherwise returns the
   * portal's own display URL.
   */
  public String getCloseUrl() {
    PortletCollection cs = getAvailableCollaborativeSpace();
    if (cs == null) {
      cs = getAvailableJPortal().getWorkspace().getCollaborativeSpace();
    }
    return isJPortalCollaborativeSpace() ? cs.getDisplayUrl(getUserLocale()) : jPortal.getDisplayUrl(getUserLocale());
  }

  /**
   * Always passes the portal id, and adds the space id (chosen with the same fallback as
   * getCloseUrl) only for collaborative-space portals. Each value is a one-element String array,
   * the shape of servlet parameter maps.
   */
  public String getPublishModalUrl() {
    Map params = new HashMap();
    params.put("id", new String[] {jPortal.getId()});
    if (isJPortalCollaborativeSpace()) {
      PortletCollection cs = getAvailableCollaborativeSpace();
      if (cs == null) {
        cs = getAvailableJPortal().getWorkspace().getCollaborativeSpace();
      }
      params.put("collaborativeSpace", new String[] {cs.getId()});
    }
    return URLUtils.buildUrl("jcore/jportal/doJPortalPublishModal.jsp", params);
  }

  /**
   * Exposes the portal's first category as both currentCategory and portalCategory, along with the
   * portal and the context categories. Nothing is set when no portal is available.
   */
  private void setupDisplayContext() {
    if (getAvailableJPortal() != null) {
      if (Util.notEmpty(getAvailableJPortal().getCategories())) {
        List categories = new ArrayList<>(Arrays.asList(getAvailableJPortal().getCategories()));
        if (Util.notEmpty(categories)) {
          request.setAttribute("currentCategory", categories.get(0));
          request.setAttribute("portalCategory", categories.get(0));
        }
      }
      request.setAttribute("Portal", getAvailableJPortal());
      request.setAttribute("ctxCategories", PortalManager.getCtxCategories(request));
    }
  }

  /**
   * The request attributes and display context are set before the rights check, so they exist even
   * on the forbidden path. If no operation flag is set, control falls through to the inherited
   * handling.
   */
  @Override
  public boolean processAction() throws IOException {
    if (getAvailableJPortal() != null) {
      request.setAttribute(JPORTAL_INSTANCE_REQUEST_ATTR, getAvailableJPortal());
      request.setAttribute("workspace", getAvailableJPortal().getWorkspace());
      request.setAttribute("jcms.topbar.hide-navigation", true);
      request.setAttribute("inFO", true);
      request.setAttribute(JPORTAL_EDITION_REQUEST_ATTR, true);
      setPageTitle("JPortal editor - " + getAvailableJPortal().getTitle(getUserLang()));
    }

    setupDisplayContext();

    // Init jPortal manager
    JPortalManager jManager = JPortalManager.getInstance();

    // Check if have the right on the current context
    if (!getLoggedMember().canWorkOn(jPortal)) {
      // Returns before any revert or operation, so a member without rights changes nothing.
      sendForbidden(request, response);
      return false;
    }

    // A structureId data parameter reverts the portal to that stored structure. The returned
    // mapping overrides what getAvailableJPortalMapping would load, and processing then continues
    // to the checks below.
    if (validateRevertStructure()) {
      JPortalStructure structure = (JPortalStructure) HttpUtil.getDataParameter(request, "structureId");
      jPortalMapping = jManager.revertJPortalStructure(jPortal, structure, loggedMember);
    }

    // Only the first enabled check below runs, and its return value ends processing. For example,
    // a request with both opUnlock and opSaveStructure only unlocks.
    if (validateUnlock()) {
      return performUnlock();
    }

    if (validateResetHistory()) {
      return performResetHistory();
    }

    if (validateSaveStructure()) {
      return performSaveStructure();
    }

    if (validateUpdateJPortalBlocksAndSize()) {
      return performRemoveBlockAndUpdateSizes();
    }

    if (validateMoveBlockOrAddPortletAndUpdateSizes()) {
      return performMoveBlockOrAddPortletAndUpdateSizes();
    }

    return super.processAction();
  }

  /**
   * Removes blockId first and only then applies the submitted layout. On a removal error, the
   * error JSON is kept and the layout update is skipped. Returns true only when the update reports
   * OK.
   */
  private boolean performRemoveBlockAndUpdateSizes() {
    JPortalActionResult remove = JPortalManager.getInstance()
                                               .removeBlockFromStructure(getAvailableJPortal(), blockId, getLoggedMember());
    if (remove.getActionStatus().equals(JPortalActionResult.JPortalActionStatus.ERROR)) {
      result = JPortalUtils.jPortalActionToJSon(remove);
      return false;
    }

    JPortalActionResult update = JPortalManager.getInstance()
                                               .updateJPortalBlocksAndSize(getAvailableJPortal(),
                                                                           blocksAndSize,
                                                                           getLoggedMember());
    result = JPortalUtils.jPortalActionToJSon(update);
    return update.getActionStatus().equals(JPortalActionResult.JPortalActionStatus.OK);
  }

  /**
   * One manager call either moves blockToMoveId next to targetBlockId or, through newBlockId and
   * portletId, places a portlet. The outcome is reported only through result, since the method
   * returns false whatever the status.
   */
  private boolean performMoveBlockOrAddPortletAndUpdateSizes() {
    JPortalActionResult move = JPortalManager.getInstance()
                                             .moveBlockOrAddPortletAndUpdateSizes(getAvailableJPortal(),
                                                                                  blocksAndSize,
                                                                                  blockToMoveId,
                                                                                  targetBlockId,
                                                                                  JPortalConstants.BlockDropPositions.valueOfPosition(movePosition),
                                                                                  newBlockId,
                                                                                  getLoggedMember(),
                                                                                  portletId);
    result = JPortalUtils.jPortalActionToJSon(move);
    return false;
  }

  /**
   * Reports the save outcome in result and returns true whatever the action status.
   */
  private boolean performSaveStructure() {
    JPortalActionResult save = JPortalManager.getInstance()
                                             .saveJPortalStructure(getAvailableJPortal(),
                                                                   getjPortalStructure(),
                                                                   getLoggedMember());
    result = JPortalUtils.jPortalActionToJSon(save);
    return true;
  }

  private boolean performUnlock() {
    getAvailableJPortal().unlock(getLoggedMember());
    return false;
  }

  /**
   * Uses the jPortal field directly. It is already filled here because processAction called
   * getAvailableJPortal first.
   */
  private boolean performResetHistory() {
    JPortalManager.getInstance().resetJPortalHistory(jPortal);
    return true;
  }

  private boolean validateResetHistory() {
    if (opResetHistory) {
      return true;
    }
    return false;
  }

  private boolean validateSaveStructure() {
    if (opSaveStructure) {
      return true;
    }
    return false;
  }

  private boolean validateUnlock() {
    return Util.notEmpty(getOpUnlock());
  }

  private boolean validateRevertStructure() {
    if (Util.notEmpty(HttpUtil.getDataParameter(request, "structureId"))) {
      return true;
    }
    return false;
  }

  /**
   * Needs the flag, a non-empty layout and a blockId. blockId is only null-checked, so an empty id
   * still reaches the manager.
   */
  private boolean validateUpdateJPortalBlocksAndSize() {
    if (!opRemoveBlockAndUpdateSizes) {
      return false;
    }
    if (Util.isEmpty(blocksAndSize)) {
      return false;
    }
    if (blockId == null) {
      return false;
    }
    return true;
  }

  /**
   * Needs the flag, a layout, a block to move and a target. newBlockId, movePosition and portletId
   * are not checked here and reach the manager as given.
   */
  private boolean validateMoveBlockOrAddPortletAndUpdateSizes() {
    if (!opMoveBlockAndUpdateSizes) {
      return false;
    }
    if (Util.isEmpty(blocksAndSize)) {
      return false;
    }
    if (Util.isEmpty(blockToMoveId)) {
      return false;
    }
    if (Util.isEmpty(targetBlockId)) {
      return false;
    }
    return true;
  }

  /**
   * Starts from the logged member's publications of the selected portlet class. It builds a new
   * filtered set only when a name search or a workspace filter is set and the set is non-empty.
   * The name match upper-cases and unaccentuates the title, just as setComponentSearchName does to
   * the search, so matching is a case-insensitive substring test.
   */
  public Set<Portlet> getPortletSet() {
    Set<Portlet> portletSet = channel.getPublicationSet(getPortletClass(), getLoggedMember());
    
    if ((Util.notEmpty(getComponentSearchName()) || Util.notEmpty(getAvailableWorkspaceFilter())) && Util.notEmpty(portletSet)) {
      return portletSet.stream()
                       .filter(p -> getAvailableWorkspaceFilter() != null ? p.getWorkspace() == getAvailableWorkspaceFilter() : true)
                       .filter(p -> Util.notEmpty(getComponentSearchName()) ? Util.unaccentuate(p.getTitle().toUpperCase()).contains(getComponentSearchName()) : true)
                       .collect(Collectors.toSet());
    }
    
    return portletSet;
  }

  /**
   * Needs data writes enabled, a resolved portlet class (the template path is non-null only then)
   * and the member's right to publish that class in the current workspace.
   */
  public boolean canCreatePortlet() {
    String jsp = getPortletEditTemplatePath();
    return channel.isDataWriteEnabled() && jsp != null && getLoggedMember().canPublish(getPortletClass(), workspace);
  }

  public String getPortletName() {
    if (Util.isEmpty(getPortletClass())) {
      return null;
    }
    TypeEntry entry = channel.getTypeEntry(getPortletClass());
    return entry.getLabel(getUserLang());
  }

  /**
   * Derived from the simple class name, e.g. a class named NewsPortlet gives
   * types/NewsPortlet/editNewsPortlet.jsp.
   */
  public String getPortletEditTemplatePath() {
    if (getPortletClass() == null) {
      return null;
    }

    channel.getTypeEntry(getPortletClass());

    return "types/" + getPortletClass().getSimpleName() + "/edit" + getPortletClass().getSimpleName() + ".jsp";
  }

  public static Set<TypeTemplateEntry> getPortletTypeTemplateEntrySet(Class portletClass) {
    return channel.getTypeEntry(portletClass).getTemplateUsageMap().get("box");
  }

  /**
   * Skin templates are read from the AbstractPortletSkinable type entry, under the usage
   * JPortalUtils selects for the given portal.
   */
  public static Set<TypeTemplateEntry> getSkinTemplateEntrySet(AbstractJPortal jportal) {
    return channel.getTypeEntry(AbstractPortletSkinable.class)
                                           .getTemplateUsageMap()
                                           .get(JPortalUtils.getSkinUsage(jportal));
  }

  public boolean isSearchPerformed() {
    return Util.notEmpty(getText());
  }

  public boolean isJPortalCollaborativeSpace() {
    return JPortalUtils.isCollaborativeSpaceJPortal(jPortal);
  }

  public String getSkinUsage() {
    return JPortalUtils.getSkinUsage(getAvailableJPortal());
  }

  /**
   * Returns null rather than an empty set when no text was given. Otherwise it runs a full-text
   * query over Portlet publications and keeps, in the result's sorted order, only those that are
   * visible, readable by the member and of a type the manager accepts.
   */
  public Set<Portlet> getPortletInstanceSet() {
    if (Util.isEmpty(getText())) {
      return null;
    }

    channel.getPublicationSet(Portlet.class, getLoggedMember());

    QueryHandler qh = new QueryHandler();
    qh.setTypes(Portlet.class.getSimpleName());
    qh.setText(getText());

    Set<Portlet> portletInstanceSet = new LinkedHashSet<>();
    JPortalManager jportalManager = JPortalManager.getInstance();
    for (Publication pub : qh.getResultSet().getAsSortedSet()) {
      Portlet portlet = (Portlet) pub;
      if (pub.isInVisibleState() && pub.canBeReadBy(getLoggedMember()) && jportalManager.isCompatibleType(portlet)) {
        portletInstanceSet.add(portlet);
      }
    }
    return portletInstanceSet;
  }

  /**
   * Reads the template of the portlet's box skin and looks up a boolean property keyed by the
   * template name, defaulting to false. For a template named T, the key is
   * jportal.sidebar.ui-customizable-template.T.
   */
  public boolean isPortletDaldatorSkin() {
    if (getPortletId() == null) {
      return false;
    }
    PortalElement pe = (PortalElement) channel.getData(getPortletId());
    TypeTemplateEntry entry = pe.getSkinTemplateEntry("box", false);

    return channel.getBooleanProperty("jportal.sidebar.ui-customizable-template." + entry.getName(), false);
  }

  public Set<PortalInterface> getPortletPortalSet() {
    Portlet portlet = channel.getData(Portlet.class, getPortletId());
    return JPortalManager.getInstance().getPortletPortalSet(portlet, getLoggedMember(), getAvailableJPortal());
  }

  /**
   * The property named codeType holds '|'-separated values, each labelled by the key
   * codeType.value. For example, property k set to a|b gives values a and b, labelled glp("k.a")
   * and glp("k.b").
   */
  public EnumerateSettings getEnumerateSettings(String codeType) {
    String[] enumValuesCode = Util.split(channel.getProperty(codeType), "|");

    List<String> enumValues = new ArrayList<>();
    List<String> enumLabels = new ArrayList<>();

    for (String e : enumValuesCode) {
      enumValues.add(e);
      enumLabels.add(glp(codeType + "." + e));
    }

    EnumerateSettings enumSettings = new EnumerateSettings();

    enumSettings.enumValues(enumValues);
    enumSettings.enumLabels(enumLabels);
    enumSettings.select();

    return enumSettings;
  }

  /**
   * The data attributes point the field at the component cards JSP and at the element that
   * receives its results. The browser's own autocomplete is switched off.
   */
  public TextFieldSettings getComponentsAutoCompleteSettings() {
    Map<String, Object> dataAttribute = new HashMap();
    dataAttribute.put("daldator-field-autocomplete", "jcore/jportal/portalSidebar/doComponentCards.jsp");
    dataAttribute.put("daldator-field-autocomplete-form", true);
    dataAttribute.put("daldator-target", ".js-autocomplete-field-result");

    Map<String, Object> htmlAttribute = new HashMap();
    htmlAttribute.put("autocomplete", "off");

    TextFieldSettings textFieldSettings = new TextFieldSettings();
    textFieldSettings.placeholder("ui.com.placeholder.search");
    textFieldSettings.htmlAttributes(htmlAttribute);
    textFieldSettings.dataAttributes(dataAttribute);
    
    return textFieldSettings;
  }
  
  /**
   * The portal's own workspace is always the first option. The other workspaces returned for the
   * member follow, sorted by name, and the current one is removed from that set so it is not
   * listed twice. The empty option stands for all workspaces.
   */
  public EnumerateSettings getWorkspaceFilterSettings() {
    WorkspaceQueryHandler qh = new WorkspaceQueryHandler();
    qh.setLoggedMember(getLoggedMember());
    
    List<String> enumValues = new ArrayList<>();
    List<String> enumLabels = new ArrayList<>();
    enumValues.add(getAvailableJPortal().getWorkspaceId());
    enumLabels.add("Current portal's workspace");
    
    Set<Workspace> workspaceSet = qh.getResultSet(ComparatorManager.getComparator(Workspace.class, "name"));
    workspaceSet.remove(getAvailableJPortal().getWorkspace());
    
    for (Workspace w : workspaceSet) {
      enumLabels.add(w.getTitle(getUserLang()));
      enumValues.add(w.getId());
    }

    EnumerateSettings enumSettings = new EnumerateSettings();
    enumSettings.dataAttribute("data-daldator-action", "ajax-refresh");
    enumSettings.enumValues(enumValues);
    enumSettings.enumLabels(enumLabels);
    enumSettings.emptyValueLabel("All workspaces");
    enumSettings.select();
                      
    return enumSettings;
  }

  public void addFrontEndDependencies() {
    // Notifications
    addCSSHeader("css/lib/toastr/toastr.css");
    addCSSHeader("css/daldator/core/components/toastr/daldator-toastr.css");
    addJavaScript("js/lib/toastr/toastr.js");

    addCSSHeader("css/daldator/core/jportal/jportal-edition.css");

    addJavaScript("js/lib/handlebars/handlebars.js");
    addJavaScript("js/lib/ace9/ace.js");
    addJavaScript("js/lib/ace9/ext-language_tools.js");
    addJavaScript("js/lib/ace9/mode-css.js");
    addJavaScript("js/daldator/core/components/daldator-sidebar.js");
    addJavaScript("js/daldator/jportal/daldator-jportal.js");
    addJavaScript("js/daldator/jportal/daldator-jportal-chained-inputs.js");

    addCSSHeader("css/daldator/core/components/sidebar/daldator-sidebar.css");
    addCSSHeader("css/daldator/core/components/sidebar/daldator-sidebar-tabbed.css");

    addJavaScript("js/daldator/core/components/daldator-loading-circle.js");
    addCSSHeader("css/daldator/core/components/loading/daldator-loading-circle.css");

    addJavaScript("js/daldator/core/daldator-field-autocomplete.js");

    addCSSHeader("css/daldator/core/jportal/jportal-edition.css");
    addCSSHeader("css/daldator/core/jportal/jportal-preview.css");

    addJavaScript("js/daldator/jportal/daldator-jportal-sync-preview.js");

    addCSSHeader("js/lib/aos/aos.css");
    addJavaScript("js/lib/aos/aos.js");
  }

  /**
   * Caches the request attribute in jPortal, so later direct reads of the field in this handler
   * see the same portal.
   */
  public AbstractJPortal getAvailableJPortal() {
    if (jPortal == null) {
      jPortal = (AbstractJPortal) request.getAttribute(JPORTAL_INSTANCE_REQUEST_ATTR);
    }
    return jPortal;
  }

  public String getjPortalStructure() {
    return jPortalStructure;
  }

  public void setjPortalStructure(String jPortalStructure) {
    this.jPortalStructure = jPortalStructure;
  }

  public Class<Portlet> getPortletClass() {
    return portletClass;
  }

  /**
   * When the name cannot be resolved, the error is logged and portletClass keeps its previous
   * value.
   */
  public void setPortletClassName(String portletClassName) {
    try {
      this.portletClass = (Class<Portlet>) channel.getClass(portletClassName);
    } catch (ClassNotFoundException e) {
      LOGGER.error("Cannot resolve Portlet class by name '" + portletClassName + "': " + e, e);
    }
  }

  public boolean isCreatePortlet() {
    return createPortlet;
  }

  public void setCreatePortlet(boolean createPortlet) {
    this.createPortlet = createPortlet;
  }

  public String getPortletId() {
    return portletId;
  }

  /**
   * When the id resolves to no data, it is ignored with a warning and portletId keeps its previous
   * value. Otherwise the portlet class is taken from the data before the id is stored.
   */
  public void setPortletId(String portletId) {
    Data portletData = channel.getData(portletId);
    if (portletData == null) {
      LOGGER.warn("Cannot resolve Portlet with id '" + portletId + "' on " + JcmsUtil.dataToString(getAvailableJPortal()));
      return;
    }
    setPortletClassName(portletData.getClass().getName());
    this.portletId = portletId;
  }

  public String getBlockId() {
    return blockId;
  }

  public void setBlockId(String currentBlock) {
    this.blockId = currentBlock;
  }

  /**
   * If this yields null, getAvailableJPortal falls back to the request attribute.
   */
  public void setjPortal(String jPortalId) {
    this.jPortal = channel.getData(AbstractJPortal.class, jPortalId);
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  /**
   * A mapping set by a revert takes precedence. Otherwise the mapping is fetched from the manager
   * on each call and not kept here.
   */
  public JPortalMapping getAvailableJPortalMapping() {
    if (jPortalMapping != null) {
      return jPortalMapping;
    }
    return JPortalManager.getInstance().getJPortalMapping(getAvailableJPortal(), true);
  }

  /**
   * Serializes only the UI part of the mapping to JSON, and returns null if serialization fails.
   */
  public String getJPortalMappingUI() {
    ObjectMapper mapper = new ObjectMapper();
    try {
      return mapper.writeValueAsString(getAvailableJPortalMapping().getUi());
    } catch (JsonProcessingException e) {
      return null;
    }
  }

  public String getOpUnlock() {
    return opUnlock;
  }

  public void setOpUnlock(String opUnlock) {
    this.opUnlock = opUnlock;
  }

  /**
   * Removes every occurrence, e.g. PortletMenuPortlet becomes Menu.
   */
  public static String getPortletSimpleName(String typeName) {
    return StringUtils.replace(typeName, "Portlet", "");
  }

  public boolean isOpResetHistory() {
    return opResetHistory;
  }

  public void setOpResetHistory(boolean opResetHistory) {
    this.opResetHistory = opResetHistory;
  }

  public String[] getContainerCssClass() {
    return containerCssClass;
  }

  /**
   * Translates the label keys through the given bundle, keeping the same order as
   * containerCssClass.
   */
  public String[] getContainerLabels(String bundle) {
    return Arrays.stream(containerLabels).map(s -> JcmsUtil.glp(bundle, s)).toArray(String[]::new);
  }

  public String getComponentSearchName() {
    return componentSearchName;
  }

  /**
   * Stored upper-cased and unaccentuated so getPortletSet can compare it against titles normalised
   * the same way.
   */
  public void setComponentSearchName(String componentSearchName) {
    this.componentSearchName = Util.unaccentuate(componentSearchName.toUpperCase());
  }

  public boolean isOpSaveStructure() {
    return opSaveStructure;
  }

  public void setOpSaveStructure(boolean opSaveStructure) {
    this.opSaveStructure = opSaveStructure;
  }

  public String getResult() {
    return result;
  }

  public void setResult(String result) {
    this.result = result;
  }

  public boolean isOpRemoveBlockAndUpdateSizes() {
    return opRemoveBlockAndUpdateSizes;
  }

  public void setOpRemoveBlockAndUpdateSizes(boolean opUpdateJPortalBlocksAndSize) {
    this.opRemoveBlockAndUpdateSizes = opUpdateJPortalBlocksAndSize;
  }

  public void setPortletClass(Class<Portlet> portletClass) {
    this.portletClass = portletClass;
  }

  public PortletCollection getAvailableCollaborativeSpace() {
    return collaborativeSpace;
  }

  public void setCollaborativeSpace(String collaborativeSpace) {
    this.collaborativeSpace = (PortletCollection) channel.getPublication(collaborativeSpace);
  }

  public String getBlocksAndSize() {
    return blocksAndSize;
  }

  public void setBlocksAndSize(String blocksAndSize) {
    this.blocksAndSize = blocksAndSize;
  }

  public String getTargetBlockId() {
    return targetBlockId;
  }

  public void setTargetBlockId(String targetBlockId) {
    this.targetBlockId = targetBlockId;
  }

  public String getMovePosition() {
    return movePosition;
  }

  public void setMovePosition(String dropPosition) {
    this.movePosition = dropPosition;
  }

  public boolean isOpMoveBlockAndUpdateSizes() {
    return opMoveBlockAndUpdateSizes;
  }

  public void setOpMoveBlockAndUpdateSizes(boolean opMoveBlockAndUpdateSizes) {
    this.opMoveBlockAndUpdateSizes = opMoveBlockAndUpdateSizes;
  }

  public String getNewBlockId() {
    return newBlockId;
  }

  public void setNewBlockId(String newBlock) {
    this.newBlockId = newBlock;
  }

  public String getBlockToMoveId() {
    return blockToMoveId;
  }

  public void setBlockToMoveId(String blockToMove) {
    this.blockToMoveId = blockToMove;
  }

  public Workspace getAvailableWorkspaceFilter() {
    return workspaceFilter;
  }

  public void setWorkspaceFilter(String workspaceFilter) {
    this.workspaceFilter = channel.getWorkspace(workspaceFilter);
  }

}
