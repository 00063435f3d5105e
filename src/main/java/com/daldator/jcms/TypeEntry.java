/*
 * Holds everything known about one content type: its translated labels and descriptions, title
 * settings, editor tab flags and labels, the display and edit templates keyed by name, and the
 * files and folders that belong to it. An entry is built either from plain values or from a JDOM
 * type element; the XML path reads attributes, loads translations, walks the super type chain for
 * tabs, then adds the four built-in templates before the XML templates so that XML ones with the
 * same name replace them. Template lookups by usage go through a lazily rebuilt usage cache that
 * every add or remove clears. Tab getters combine the configured flag with a check on the type's
 * Java class, and the resolved class and the hidden-field result are both cached on the instance.
 */
package com.daldator.jcms;

import com.daldator.io.IOUtil;
import com.daldator.jcms.db.CategorizedDBData;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginManager;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.util.Util;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * Contains all informations about a type: labels, tabs, templates and files.
 */
public class TypeEntry {

  // ---------------------------------------------------------------
  // Class fields
  // ---------------------------------------------------------------

  public static final String REVISION = "$Revision: 124643 $";

  /**
   * Taken once per instance from Channel.getChannel() and used for class lookup, field entries and
   * webapp paths.
   */
  private final Channel channel = Channel.getChannel();

  private static final Logger logger = Logger.getLogger(TypeEntry.class);

  // ---------------------------------------------------------------
  // Instance fields
  // ---------------------------------------------------------------

  protected final Element xmlElt;
  /**
   * Type name used as the key for translation properties, the template folder
   * "types/<className>/", generated file names and class lookup.
   */
  protected final String className;

  protected final boolean isAbstract;

  /**
   * True only when the XML element is named "extension"; it changes how labels are looked up in
   * loadI18nLabelAndDescription.
   */
  protected final boolean isExtension;

  /**
   * Null for entries built without XML; otherwise the plugin reported as providing this type,
   * which decides isActive.
   */
  protected final Plugin plugin;

  /**
   * Maps from language code to text; the title maps stay null when the XML has no title element.
   */
  protected Map<String, String> labelMap;
  protected Map<String, String> descriptionMap;

  protected Map<String, String> titleLabelMap;
  protected Map<String, String> titleDescriptionMap;

  /**
   * Tab id to language map. Insertion order is kept, and because super types are parsed first
   * their tabs come first; a subtype tab with the same id replaces the labels but keeps the super
   * type's position.
   */
  protected Map<String, Map<String, String>> tabMap = new LinkedHashMap<>();

  /**
   * Template name to template, sorted by name; a new template with an existing name replaces the
   * old one.
   */
  protected Map<String, TypeTemplateEntry> templateMap = new TreeMap<>();
  /**
   * Cache of usage to templates, built by getTemplateUsageMap and reset to null whenever
   * templateMap changes through addTemplateEntry or removeTemplateEntry.
   */
  protected Map<String, Set<TypeTemplateEntry>> usageMap = null;

  protected boolean isTitleML, isTitleSearchable;

  /**
   * Raw flags as configured; the public getters for the category, template, read-right and
   * update-right tabs also require the type class to support them.
   */
  protected boolean isCategoryTab, isTemplateTab, isReadRightTab, isUpdateRightTab, isWorkflowTab, isAdvancedTab;

  protected boolean isDebatable, isUnitFieldEdition, isAudienced;

  protected String[] categories, groups;

  /**
   * The flag records whether containsHiddenFields has already run, so the stored answer is only
   * valid once it is true.
   */
  protected boolean containsHiddenFieldsComputed = false;
  protected boolean containsHiddenFields = false;

  // ---------------------------------------------------------------
  // XML Info.
  // ---------------------------------------------------------------

  protected String typeDir;
  /**
   * Used only by getFilesPathSet; isHbm and isRevision add files only when isDatabase is also
   * true. They stay false for entries built without XML.
   */
  protected boolean isDatabase;
  protected boolean isHbm;

  protected boolean isRevision;

  // Cache.
  private Class<?> typeClass;

  // ---------------------------------------------------------------
  // Constructors
  // ---------------------------------------------------------------

  /**
   * Constructor for a TypeEntry that has no Xml Info.
   * 
   * @param className
   *          class name.
   * @param labelMap
   *          internationalized label.
   * @param descriptionMap
   *          a description. Could be used for tooltip.
   */
  public TypeEntry(final String className, final Map<String, String> labelMap, final Map<String, String> descriptionMap, final Map<String, String> titleLabelMap, final Map<String, String> titleDescriptionMap, final boolean isTitleML, final boolean isTitleSearchable, final boolean isCategoryTab, final boolean isTemplateTab, final boolean isReadRightTab, final boolean isUpdateRightTab, final boolean isWorkflowTab, final boolean isAdvancedTab, final boolean isDebatable, final boolean isAbstract, final String[] categories, final String[] groups) {
    // No XML element is kept here, so isUnitFieldEdition, isAudienced, isDatabase, isHbm and
    // isRevision keep their Java default of false, typeDir stays null and the plugin is null,
    // which makes isActive return true.
    logger.debug("Initializing Type Entry for " + className);
    this.xmlElt = null;
    this.isExtension = false;

    this.className = className;
    this.labelMap = labelMap;
    this.descriptionMap = descriptionMap;

    this.titleLabelMap = titleLabelMap;
    this.titleDescriptionMap = titleDescriptionMap;

    this.isTitleML = isTitleML;
    this.isTitleSearchable = isTitleSearchable;

    this.isCategoryTab = isCategoryTab;
    this.isTemplateTab = isTemplateTab;
    this.isReadRightTab = isReadRightTab;
    this.isUpdateRightTab = isUpdateRightTab;
    this.isWorkflowTab = isWorkflowTab;
    this.isAdvancedTab = isAdvancedTab;

    this.isDebatable = isDebatable;
    this.isAbstract = isAbstract;

    this.categories = categories;
    this.groups = groups;

    plugin = null;

    // Built-in templates go straight into the map without going through addTemplateEntry; the
    // usage cache is still null at this point, so nothing is stale.
    templateMap.putAll(getDefaultTypeTemplateEntryMap(className, "types/" + className + "/"));
  }

  /**
   * Creates a TypeEntry object from an Xml element. The TypeEntry is only an information container.
   */
  public TypeEntry(final Element xmlElt, final String typeDir) {
    // className and isExtension must be set before the label loading below, which reads both.
    this.xmlElt = xmlElt;
    this.isExtension = "extension".equals(xmlElt.getName());

    Element titleElt = this.xmlElt.getChild("title");

    className = xmlElt.getAttributeValue("name");
    logger.debug("Initializing Type Entry for " + className);

    // Get Labels and Descriptions.
    loadI18nLabelAndDescription();

    // Without a title element the title maps stay null and isTitleML and isTitleSearchable stay
    // false, while a title element present passes true to Util.toBoolean for both.
    if (titleElt != null) {
      loadI18nTitleLabelAndDescription();

      // Internationalization and Search.
      isTitleML = Util.toBoolean(titleElt.getAttributeValue("ml"), true);
      isTitleSearchable = Util.toBoolean(titleElt.getAttributeValue("searchable"), true);
    }

    // The six tab flags pass true to Util.toBoolean, while debatable, audienced, abstract,
    // database, hbm and revision pass false and unitFieldEdition passes true.
    isCategoryTab = Util.toBoolean(xmlElt.getAttributeValue("categoryTab"), true);
    isTemplateTab = Util.toBoolean(xmlElt.getAttributeValue("templateTab"), true);
    isReadRightTab = Util.toBoolean(xmlElt.getAttributeValue("readRightTab"), true);
    isUpdateRightTab = Util.toBoolean(xmlElt.getAttributeValue("updateRightTab"), true);
    isWorkflowTab = Util.toBoolean(xmlElt.getAttributeValue("workflowTab"), true);
    isAdvancedTab = Util.toBoolean(xmlElt.getAttributeValue("advancedTab"), true);

    isDebatable = Util.toBoolean(xmlElt.getAttributeValue("debatable"), false);

    isUnitFieldEdition = Util.toBoolean(xmlElt.getAttributeValue("unitFieldEdition"), true);

    // Audienced types
    isAudienced = Util.toBoolean(xmlElt.getAttributeValue("audienced"), false);

    isAbstract = Util.toBoolean(xmlElt.getAttributeValue("abstract"), false);

    // Categories.
    categories = Util.split(xmlElt.getAttributeValue("categories"), "|");

    // Authgroups.
    groups = Util.split(xmlElt.getAttributeValue("authgroups"), "|");

    // Type Dir.
    this.typeDir = typeDir;
    // These three flags only change the list built by getFilesPathSet.
    this.isDatabase = Util.toBoolean(xmlElt.getAttributeValue("database"), false);
    this.isHbm = Util.toBoolean(xmlElt.getAttributeValue("hbm"), false);
    this.isRevision = Util.toBoolean(xmlElt.getAttributeValue("revision"), false);

    // The plugin must be found before any caller asks isActive; it is looked up by the type name
    // alone.
    plugin = PluginManager.getInstance().findPluginProvidingType(className);

    // Tabs are read before templates; parseTabs walks the super type elements too.
    parseTabs();

    // Templates defined by default
    templateMap.putAll(getDefaultTypeTemplateEntryMap(className, "types/" + className + "/"));
    // Built-in templates are registered first so that an XML template with the same name replaces
    // them in addTemplateEntry.
    Element templatesElt = xmlElt.getChild("templates");
    if (templatesElt != null) {
      // Templates defined in XML
      addTemplateList(templatesElt.getChildren("template"), typeDir);
    }
  }

  // ---------------------------------------------------------------
  // Type class support
  // ---------------------------------------------------------------

  public Class<?> getTypeClass() {
    // The class is looked up lazily and cached; if the lookup fails, a warning is logged, null is
    // returned and the lookup is tried again on the next call. A null class makes every supports
    // check below answer false.
    if (typeClass == null) {
      try {
        typeClass = channel.getClass(className);
      } catch (ClassNotFoundException e) {
        logger.warn("Could not retrieve the Class object from the class name '" + className + "'" + e.getMessage(), e);
      }
    }
    return typeClass;
  }

  public static boolean supportsCategories(final Class<?> clazz) {
    // Example: a DBData class that is not CategorizedDBData answers false even if it is a
    // Publication; any other class answers whether it is a Publication.
    if (clazz == null) {
      return false;
    }

    if (DBData.class.isAssignableFrom(clazz) && !CategorizedDBData.class.isAssignableFrom(clazz)) {
      return false;
    }

    return Publication.class.isAssignableFrom(clazz);
  }

  /**
   * Database types and portal elements never get the template tab; other classes get it only if
   * they are Publications.
   */
  public static boolean supportsTemplateTab(final Class<?> clazz) {
    if (clazz == null) {
      return false;
    }

    if (DBData.class.isAssignableFrom(clazz)) {
      return false;
    }
    if (PortalElement.class.isAssignableFrom(clazz)) {
      return false;
    }

    return Publication.class.isAssignableFrom(clazz);
  }

  /**
   * Only the pairing of DBData with UserContent is excluded; otherwise being a Publication
   * decides.
   */
  public static boolean supportsReadRights(final Class<?> clazz) {
    if (clazz == null) {
      return false;
    }

    if (DBData.class.isAssignableFrom(clazz) && UserContent.class.isAssignableFrom(clazz)) {
      return false;
    }

    return Publication.class.isAssignableFrom(clazz);
  }

  /**
   * Same as supportsReadRights, with database forms excluded as well.
   */
  public static boolean supportsUpdateRights(final Class<?> clazz) {
    if (clazz == null) {
      return false;
    }

    if (DBData.class.isAssignableFrom(clazz) && UserContent.class.isAssignableFrom(clazz)) {
      return false;
    }

    if (DBData.class.isAssignableFrom(clazz) && Form.class.isAssignableFrom(clazz)) {
      return false;
    }

    return Publication.class.isAssignableFrom(clazz);
  }

  // ---------------------------------------------------------------
  // Internal Methods
  // ---------------------------------------------------------------

  private void loadI18nLabelAndDescription() {
    // Without an XML element the label map comes from the language properties under
    // "ui.com.core-type.lbl." plus the class name, and the description map is left as it was. This
    // happens on reloadI18N for entries built from plain values, replacing the labels passed to
    // the constructor.
    String labelKey;
    if (this.xmlElt == null) {
      labelMap = JcmsUtil.getLanguageMap("ui.com.core-type.lbl." + className);
      return;
    }

    // Labels.
    if (isExtension) {
      // Extensions and regular types use the same property key but pass false and true
      // respectively as the fourth argument to getLangMap.
      labelKey = TypeUtil.getTypeLabelProperty(className);
      labelMap = JcmsUtil.getLangMap(xmlElt, "label", labelKey, false, className);
    } else {
      labelKey = TypeUtil.getTypeLabelProperty(className);
      labelMap = JcmsUtil.getLangMap(xmlElt, "label", labelKey, true, className);
      // An English label that starts with "Portlet " is replaced by the English property value for
      // the label key; the nested Util.getString calls fall back to the XML label and then to
      // "???".
      String enLabel = labelMap.get("en");
      if (enLabel != null && enLabel.startsWith("Portlet ")) {
        String defaultLabel = Util.getString(JcmsUtil.glpNoDefault("en", labelKey), Util.getString(enLabel, "???"));
        labelMap.put("en", defaultLabel);
      }
    }

    // Descriptions.
    labelKey = TypeUtil.getTypeDescriptionProperty(className);
    // The description map is loaded for both extensions and regular types, with no class name
    // passed.
    descriptionMap = JcmsUtil.getLangMap(xmlElt, "description", labelKey, false, null);
  }

  private void loadI18nTitleLabelAndDescription() {
    // When there is no title element the existing title maps are left unchanged rather than
    // cleared.
    Element titleElt = xmlElt != null ? xmlElt.getChild("title") : null;

    // The title is optional.
    if (titleElt == null) {
      return;
    }

    // Labels.
    String labelKey = TypeUtil.getTypeTitleLabelProperty(className);
    titleLabelMap = JcmsUtil.getLangMap(titleElt, "label", labelKey, false, null);

    // Description.
    labelKey = TypeUtil.getTypeTitleDescriptionProperty(className);
    titleDescriptionMap = JcmsUtil.getLangMap(titleElt, "description", labelKey, false, null);
  }

  /**
   * Reload internationalized labels.
   */
  public void reloadI18N() {
    // Tabs are put into the existing tabMap without clearing it first, so ids already present keep
    // their position and get new labels. Templates are reloaded through a copied set, so the loop
    // is not affected by changes to templateMap.
    loadI18nLabelAndDescription();
    if (xmlElt != null) {
      loadI18nTitleLabelAndDescription();
    }
    parseTabs();
    for (TypeTemplateEntry tte : getTemplateEntrySet()) {
      tte.reloadI18N();
    }
  }

  /**
   * Entries without XML keep whatever tab map was set on them.
   */
  private void parseTabs() {
    if (xmlElt != null) {
      parseTabsVisitor(xmlElt);
    }
  }

  /**
   * The parameter hides the field of the same name; the recursion runs on each super type element
   * before this one, so the root type's tabs are inserted first.
   */
  private void parseTabsVisitor(Element xmlElt) {
    Element superElt = TypeUtil.getSuperElt(xmlElt);
    if (superElt != null) {
      parseTabsVisitor(superElt);
    }

    // Each level uses its own type name for the tab property key, so an inherited tab looks up its
    // labels under the super type's name.
    String typeName = xmlElt.getAttributeValue("name");

    Element tabsElt = xmlElt.getChild("tabs");
    if (tabsElt == null) {
      return;
    }

    // Every child of the tabs element is treated as a tab, and its id attribute is the map key.
    List<Element> tabsEltList = tabsElt.getChildren();
    if (tabsEltList == null) {
      return;
    }

    // For each Tab.
    for (Element tabElt : tabsEltList) {
      String tabId = tabElt.getAttributeValue("id");
      Map<String, String> map = JcmsUtil.getLangMap(tabElt, "label", TypeUtil.getTypeTabLabelProperty(typeName, tabId), false, null);
      tabMap.put(tabId, map);
    }
  }

  // ---------------------------------------------------------------
  // Template operations
  // ---------------------------------------------------------------

  public void addTemplate(Element templateElt, String typeDir) {
    // A null from decodeTemplate is ignored by addTemplateEntry.
    addTemplateEntry(TypeTemplateEntry.decodeTemplate(className, templateElt, typeDir));
  }

  /**
   * A null or empty list does nothing.
   */
  public void addTemplateList(List<Element> templateEltList, String typeDir) {
    if (Util.isEmpty(templateEltList)) {
      return;
    }
    for (Element templateElt : templateEltList) {
      addTemplate(templateElt, typeDir);
    }
  }

  public void addTemplateEntry(TypeTemplateEntry template) {
    if (template == null) {
      return;
    }
    // Integrity errors are only logged at info level; the template is still registered.
    String[] errors = template.checkIntegrity();
    if (Util.notEmpty(errors)) {
      logger.info("[Template][" + getClassName() + "][" + template.getName() + "] Integrity: " + Util.join(errors, " - "));
    }
    // Already have a template with this name?
    if (templateMap.containsKey(template.getName())) {
      TypeTemplateEntry registeredTemplate = templateMap.get(template.getName());
      if (!registeredTemplate.isInternal()) {
        // Non internal templates can be overriden (with a message)
        logger.info("[Template][" + getClassName() + "][" + template.getName() + "] Overriding: " + registeredTemplate.getPath() + " -> " + template.getPath());
      }
    }

    // The guard avoids building the message string when debug logging is off.
    if (logger.isDebugEnabled()) {
      logger.debug("Registering template: " + getClassName() + " : " + template.getUsage() + " : " + template.getName() + " : " + template.getPath());
    }
    // Finally: Register template
    templateMap.put(template.getName(), template);
    // Update usagemap
    usageMap = null;
  }

  /**
   * Removal is by name, so any template registered under the same name is removed, even if it is a
   * different instance.
   */
  public void removeTemplateEntry(TypeTemplateEntry template) {
    if (template == null) {
      return;
    }
    templateMap.remove(template.getName());
    // Update usagemap
    usageMap = null;
  }

  /**
   * A null name returns null instead of reaching the map.
   */
  public TypeTemplateEntry getTemplateEntry(String templateName) {
    if (templateName == null) {
      return null;
    }
    return templateMap.get(templateName);
  }

  /**
   * An empty usage gives null rather than an empty set, so callers must check for null. A usage
   * with no templates gives a new empty set, and a found set is copied so callers cannot change
   * the cache.
   */
  public Set<TypeTemplateEntry> getTemplateEntrySet(String usage) {
    if (Util.isEmpty(usage)) {
      return null;
    }
    Set<TypeTemplateEntry> list = getTemplateUsageMap().get(usage);
    return list != null ? new HashSet<>(list) : new HashSet<>(0);
  }

  public Set<TypeTemplateEntry> getTemplateEntrySet() {
    return new HashSet<>(templateMap.values());
  }

  /**
   * For "edit" the resolver also gets the usual edit JSP path; for a short name of "Article" it is
   * "types/Article/editArticle.jsp", the same path the built-in edit template uses when the class
   * name has no package.
   */
  public TypeTemplateEntry getDefaultTemplateEntry(String usage) {
    if ("edit".equals(usage)) {
      String classShortName = Util.getClassShortName(className);
      String editJsp = "types/" + classShortName + "/edit" + classShortName + ".jsp";
      return TypeTemplateEntry.resolveDefaultTemplateEntry(getTemplateEntrySet(usage), usage, editJsp);
    }

    return TypeTemplateEntry.resolveDefaultTemplateEntry(getTemplateEntrySet(usage), usage, null);
  }

  /**
   * Builds one resolved default per known usage; the set removes duplicates if two usages resolve
   * to the same entry.
   */
  public Set<TypeTemplateEntry> getDefaultTemplateEntrySet() {
    Set<TypeTemplateEntry> templateEntrySet = new HashSet<>();
    for (String usage : getTemplateUsageSet()) {
      templateEntrySet.add(getDefaultTemplateEntry(usage));
    }
    return templateEntrySet;
  }

  public Set<String> getDefaultTemplateNameSet() {
    Set<String> templateNameSet = new HashSet<>();
    for (TypeTemplateEntry templateEntry : getDefaultTemplateEntrySet()) {
      templateNameSet.add(templateEntry.getName());
    }
    return templateNameSet;
  }

  /**
   * Get First template according to the given list. Uses the stored ready template list. Default template is returned
   * in if required Name cannot be found. May return null in required Name cannot be found and a custom (non default)
   * template exists.
   */
  public TypeTemplateEntry getFirstTemplateEntry(String usage, String[] nameList) {

    // Check existing usage
    if (Util.isEmpty(nameList) || Util.isEmpty(usage)) {
      // An empty name list or usage goes straight to the default; an empty usage there yields
      // getTemplateEntrySet returning null.
      return getDefaultTemplateEntry(usage);
    }

    // Iterate on name
    for (int i = 0; i < nameList.length; i++) {
      if (nameList[i] == null) {
        continue;
      }

      // Get template by name
      TypeTemplateEntry template = getTemplateEntry(nameList[i]);
      // Template found with name and same usage
      if (template != null && usage.equals(template.getUsage())) {
        return template;
      }

      // Try modified name
      template = getTemplateEntry(usage + "." + nameList[i]);
      if (template != null && usage.equals(template.getUsage())) {
        return template;
      }

    }
    // Fallback to default template
    return getDefaultTemplateEntry(usage);
  }

  /**
   * Returns the cached map itself, not a copy, so callers share it; templates with a null usage
   * are left out. The map is rebuilt from a copy of templateMap after any add or remove.
   */
  public Map<String, Set<TypeTemplateEntry>> getTemplateUsageMap() {
    if (usageMap != null) {
      return usageMap;
    }
    // Recompute map
    usageMap = new HashMap<>();
    for (TypeTemplateEntry te : getTemplateEntrySet()) {
      if (te == null || te.getUsage() == null) {
        continue;
      }
      Set<TypeTemplateEntry> usageList = usageMap.get(te.getUsage());
      if (usageList == null){
        usageList = new HashSet<>();
        usageMap.put(te.getUsage(), usageList);
      }
      usageList.add(te);
    }
    return usageMap;
  }

  /**
   * A copy of the usage keys, safe for callers to change.
   */
  public Set<String> getTemplateUsageSet() {
    return new HashSet<>(getTemplateUsageMap().keySet());
  }

  /**
   * Test if a this TypeEntry contains hidden fields. The result is cached.
   */
  public boolean containsHiddenFields() {

    // A class lookup failure swallows the exception and returns false without marking the result
    // computed, so the lookup runs again on the next call.
    if (containsHiddenFieldsComputed) {
      return containsHiddenFields;
    }

    Class<?> clazz = null;
    try {
      clazz = Channel.getChannel().getClass(className);
    } catch (Exception e) {
    }

    // Not an Element class.
    if (clazz == null) {
      return false;
    }

    // Contain Hidden fileds
    TypeFieldEntry fieldList[] = channel.getAllTypeFieldEntries(clazz);
    // The loop stops at the first hidden field; the answer is then stored and never recomputed.
    for (int i = 0; i < fieldList.length; i++) {
      TypeFieldEntry fe = fieldList[i];
      if (logger.isDebugEnabled())
        logger.debug("name: " + fe.getName());

      // Is hidden edition.
      if (fe.isHidden()) {
        containsHiddenFields = true;
        break;
      }
    }

    // done.
    containsHiddenFieldsComputed = true;
    return containsHiddenFields;
  }

  @Override
  public String toString() {
    // Only some flags are shown, and the templates are joined from the map values in name order.
    return "[label: " + labelMap + "] " + "[isCategoryTab: " + isCategoryTab + "] " + "[isDebatable: " + isDebatable + "] " + "[isUnitFieldEdition: " + isUnitFieldEdition + "] " + "[isAudienced: " + isAudienced + "] " + "[isAbstract: " + isAbstract + "] " + "[templates: " + Util.join(templateMap.values(), ",") + "] ";
  }

  // ---------------------------------------------------------------
  // Accessor Methods
  // ---------------------------------------------------------------

  public Element getXmlElement() {
    return xmlElt;
  }

  public boolean isAbstract() {
    return isAbstract;
  }

  public boolean isExtension() {
    return isExtension;
  }

  /**
   * The language map and language are passed to JcmsUtil.getLangValue, which produces the text.
   */
  public String getLabel(String language) {
    return JcmsUtil.getLangValue(labelMap, language);
  }

  public Map<String, String> getLabelMap() {
    return labelMap;
  }

  /**
   * A null language or missing map gives "", but a language missing from the map gives null.
   */
  public String getDescription(String language) {
    if (language == null) {
      return "";
    }

    if (descriptionMap == null) {
      return "";
    }

    return descriptionMap.get(language);
  }

  public Map<String, String> getDescriptionMap() {
    return descriptionMap;
  }

  public String getTitleLabel(String language) {
    return JcmsUtil.getLangValue(titleLabelMap, language);
  }

  public Map<String, String> getTitleLabelMap() {
    return titleLabelMap;
  }

  /**
   * Unlike getDescription, every miss here gives null.
   */
  public String getTitleDescription(String language) {
    if (language != null && titleDescriptionMap != null) {
      return titleDescriptionMap.get(language);
    }
    return null;
  }

  public Map<String, String> getTitleDescriptionMap() {
    return titleDescriptionMap;
  }

  public Map<String, Map<String, String>> getTabMap() {
    return tabMap;
  }

  /**
   * An unknown tab id passes null as the map to getLangValue.
   */
  public String getTabLabel(String tabId, String language) {
    return JcmsUtil.getLangValue(tabMap.get(tabId), language);
  }

  public boolean isTitleML() {
    return isTitleML;
  }

  public boolean isTitleSearchable() {
    return isTitleSearchable;
  }

  public boolean isDebatable() {
    return isDebatable;
  }

  public boolean isUnitFieldEdition() {
    return isUnitFieldEdition;
  }

  public boolean isAudienced() {
    return isAudienced;
  }

  public boolean isCategoryTab() {
    // Example: categoryTab true in the XML but a DBData class that is not CategorizedDBData gives
    // false; a class that cannot be loaded also gives false. The same pattern holds for the next
    // three getters.
    return isCategoryTab && supportsCategories(getTypeClass());
  }

  public boolean isTemplateTab() {
    return isTemplateTab && supportsTemplateTab(getTypeClass());
  }

  public boolean isReadRightTab() {
    return isReadRightTab && supportsReadRights(getTypeClass());
  }

  public boolean isUpdateRightTab() {
    return isUpdateRightTab && supportsUpdateRights(getTypeClass());
  }

  public boolean isWorkflowTab() {
    return isWorkflowTab;
  }

  public boolean isAdvancedTab() {
    return isAdvancedTab;
  }

  public String[] getCategories() {
    return categories;
  }

  public String[] getGroups() {
    return groups;
  }

  public String getClassName() {
    return className;
  }

  /**
   * Get all files (full path with subdirs) belonging to this type.
   * Templates are considered belonging to this type even if templates are defined in a separate xml file.
   */
  public Set<String> getFilesPathSet() {
    // A sorted set, so duplicates from the fixed list and the folder scan appear once. The fixed
    // paths are listed whether or not the files exist.
    Set<String> pathList = new TreeSet<>();

    pathList.add("WEB-INF/data/types/" + className + "/" + className + ".xml");
    pathList.add("WEB-INF/data/types/" + className + "/" + className + "-templates.xml");

    pathList.add("WEB-INF/classes/generated/" + className + ".java");
    pathList.add("WEB-INF/classes/generated/" + className + ".class");
    pathList.add("WEB-INF/classes/generated/" + className + "_HANDLER.java");
    pathList.add("WEB-INF/classes/generated/" + className + "_HANDLER.class");
    pathList.add("WEB-INF/classes/generated/Edit" + className + "Handler.java");
    pathList.add("WEB-INF/classes/generated/Edit" + className + "Handler.class");

    pathList.add("types/" + className + "/do" + className + "Diff.jsp");
    pathList.add("types/" + className + "/do" + className + "FullDisplay.jsp");
    pathList.add("types/" + className + "/do" + className + "ResultDisplay.jsp");
    pathList.add("types/" + className + "/doEdit" + className + ".jsp");
    pathList.add("types/" + className + "/edit" + className + ".jsp");

    // Hibernate mapping and revision files are added only for database types.
    if (isDatabase) {
      if (isHbm) {
        pathList.add("WEB-INF/classes/generated/" + className + ".hbm.xml");
      }

      if (isRevision) {
        pathList.add("WEB-INF/classes/generated/" + className + "Revision.hbm.xml");
        pathList.add("WEB-INF/classes/generated/" + className + "Revision.java");
        pathList.add("WEB-INF/classes/generated/" + className + "Revision.class");
      }
    }

    // This local hides the typeDir field; only the real "types/<className>/" folder under the
    // webapp is scanned.
    File typeDir = new File(channel.getRealPath("types/" + className + "/"));
    if (!typeDir.exists()) {
      return pathList;
    }

    String basePath = channel.getWebappPath();
    int basePathLen = basePath.length();

    // Files matching the ignored-resources filter are not returned.
    List<File> fileList = IOUtil.deepListFiles(typeDir, JcmsUtil.getIgnoredResourcesFileFiler());
    if (Util.isEmpty(fileList)) {
      return pathList;
    }

    // Paths are made relative by cutting the webapp path prefix and turning backslashes into
    // slashes; with a webapp path of "/srv/app/" the file "/srv/app/types/Article/a.jsp" becomes
    // "types/Article/a.jsp". Files outside the webapp path are skipped.
    for (File file : fileList) {
      String path = file.getAbsolutePath();
      if (path.startsWith(basePath)) {
        pathList.add(path.substring(basePathLen).replace('\\', '/'));
      }
    }

    return pathList;
  }

  /**
   *  Retrieve the type directories for this type (including templates).
   */
  public Set<String> getDirectoriesPathSet() {
    // Only the data folder and the JSP folder, each ending with a slash.
    Set<String> pathList = new TreeSet<>();

    pathList.add("WEB-INF/data/types/" + className + "/");
    pathList.add("types/" + className + "/");

    return pathList;
  }

  // ---------------------------------------------------------------
  // Default templates
  // ---------------------------------------------------------------

  public static Map<String, Set<TypeTemplateEntry>> getDefaultTypeTemplateEntryUsageMap(String className, String typeDir) {
    // Groups the built-in templates by usage; the sets are TreeSets, so TypeTemplateEntry must be
    // comparable or adding fails.
    Map<String, Set<TypeTemplateEntry>> usageMap = new TreeMap<>();
    for (TypeTemplateEntry template : getDefaultTypeTemplateEntryMap(className, typeDir).values()) {
      Set<TypeTemplateEntry> set = usageMap.get(template.getUsage());
      if (set == null) {
        set = new TreeSet<>();
        usageMap.put(template.getUsage(), set);
      }
      set.add(template);
    }
    return usageMap;
  }

  public static Map<String, TypeTemplateEntry> getDefaultTypeTemplateEntryMap(String className, String typeDir) {
    // New template objects are made on every call, so each TypeEntry owns its own defaults and
    // reloadI18N on one does not touch another's. Each of the four usages gets the internal name
    // "default" and the same English and French message keys.
    Map<String, TypeTemplateEntry> map = new TreeMap<>();

    // box.default
    TypeTemplateEntry boxDefault = new TypeTemplateEntry();
    boxDefault.setUsage("box");
    boxDefault.setInternalName("default");
    boxDefault.setLabel("en", JcmsUtil.glp("en", "msg.display.label.default"));
    boxDefault.setLabel("fr", JcmsUtil.glp("fr", "msg.display.label.default"));
    boxDefault.setDescription("en", JcmsUtil.glp("en", "msg.display.description.default"));
    boxDefault.setDescription("fr", JcmsUtil.glp("fr", "msg.display.description.default"));
    // The box and full defaults both point to the full display JSP.
    boxDefault.setPath(typeDir + "do" + className + "FullDisplay.jsp");
    map.put(boxDefault.getName(), boxDefault);

    // full.default
    TypeTemplateEntry fullDefault = new TypeTemplateEntry();
    fullDefault.setUsage("full");
    fullDefault.setInternalName("default");
    fullDefault.setLabel("en", JcmsUtil.glp("en", "msg.display.label.default"));
    fullDefault.setLabel("fr", JcmsUtil.glp("fr", "msg.display.label.default"));
    fullDefault.setDescription("en", JcmsUtil.glp("en", "msg.display.description.default"));
    fullDefault.setDescription("fr", JcmsUtil.glp("fr", "msg.display.description.default"));
    fullDefault.setPath(typeDir + "do" + className + "FullDisplay.jsp");
    map.put(fullDefault.getName(), fullDefault);

    // query.default
    TypeTemplateEntry queryDefault = new TypeTemplateEntry();
    queryDefault.setUsage("query");
    queryDefault.setInternalName("default");
    queryDefault.setLabel("en", JcmsUtil.glp("en", "msg.display.label.default"));
    queryDefault.setLabel("fr", JcmsUtil.glp("fr", "msg.display.label.default"));
    queryDefault.setDescription("en", JcmsUtil.glp("en", "msg.display.description.default"));
    queryDefault.setDescription("fr", JcmsUtil.glp("fr", "msg.display.description.default"));
    queryDefault.setPath(typeDir + "do" + className + "ResultDisplay.jsp");
    map.put(queryDefault.getName(), queryDefault);

    // edit.default
    TypeTemplateEntry editDefault = new TypeTemplateEntry();
    editDefault.setUsage("edit");
    editDefault.setInternalName("default");
    editDefault.setLabel("en", JcmsUtil.glp("en", "msg.display.label.default"));
    editDefault.setLabel("fr", JcmsUtil.glp("fr", "msg.display.label.default"));
    editDefault.setDescription("en", JcmsUtil.glp("en", "msg.display.description.default"));
    editDefault.setDescription("fr", JcmsUtil.glp("fr", "msg.display.description.default"));
    // The edit default is the path getDefaultTemplateEntry expects for the "edit" usage.
    editDefault.setPath(typeDir + "edit" + className + ".jsp");
    map.put(editDefault.getName(), editDefault);

    return map;
  }

  // ---------------------------------------------------------------
  // Setters
  // ---------------------------------------------------------------

  public void setLabelMap(Map<String, String> labelMap) {
    this.labelMap = labelMap;
  }

  public void setDescription(Map<String, String> description) {
    this.descriptionMap = description;
  }

  public void setTitleLabelMap(Map<String, String> titleMap) {
    this.titleLabelMap = titleMap;
  }

  public void setTitleDescriptionMap(Map<String, String> titleDescription) {
    this.titleDescriptionMap = titleDescription;
  }

  /**
   * The given map is used as is; later reloadI18N calls put tab labels into it.
   */
  public void setTabMap(Map<String, Map<String, String>> tabMap) {
    this.tabMap = tabMap;
  }

  public void setDebatable(boolean isDebatable) {
    this.isDebatable = isDebatable;
  }

  /**
   * Only the raw flag changes; isCategoryTab still requires the class to support categories, as do
   * the template, read-right and update-right tabs.
   */
  public void setCategoryTab(boolean isCategoryTab) {
    this.isCategoryTab = isCategoryTab;
  }

  public void setTemplateTab(boolean isTemplateTab) {
    this.isTemplateTab = isTemplateTab;
  }

  public void setReadRightTab(boolean isReadRightTab) {
    this.isReadRightTab = isReadRightTab;
  }

  public void setUpdateRightTab(boolean isUpdateRightTab) {
    this.isUpdateRightTab = isUpdateRightTab;
  }

  public void setWorkflowTab(boolean isWorkflowTab) {
    this.isWorkflowTab = isWorkflowTab;
  }

  public void setAdvancedTab(boolean isAdvancedTab) {
    this.isAdvancedTab = isAdvancedTab;
  }

  public void setCategories(String[] categories) {
    this.categories = categories;
  }

  public void setGroups(String[] groups) {
    this.groups = groups;
  }

  /**
   * Returns provider of the type
   *
   * @return provider plugin or {@code null} if no plugin provides this type
   */
  public Plugin getPlugin() {
    return plugin;
  }

  /**
   * Returns whether type is active or not
   *
   * @return whether type is active or not
   */
  public boolean isActive() {
    // Types with no providing plugin are always active; otherwise the plugin's own state decides.
    if (plugin == null) {
      return true;
    }
    return plugin.isActive();
  }

}
