/*
 * Holds one workspace's overrides of a publication type's configuration: tab flags, debatable
 * flag, labels, descriptions, categories, groups, workflow and allowed templates. Each accessor
 * returns the override when one is set and otherwise falls back to the channel-wide TypeEntry
 * resolved from the class name. A null Boolean or map means the value is inherited, and the two
 * useDefault flags do the same for categories and groups. The templates array is mirrored into a
 * name set that filters the channel's template entries per usage. Create, update and delete push
 * the entry into its owning Workspace through a new Workspace built from it, validated with
 * checkUpdate before performUpdate.
 */
package com.daldator.jcms.workspace;

import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeEntry;
import com.daldator.jcms.TypeTemplateEntry;
import com.daldator.jcms.Workflow;
import com.daldator.jcms.WorkflowManager;
import com.daldator.util.Util;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class WSTypeEntry extends Data {

  /**
   * Revision marker string, not read anywhere in this class.
   */
  public static final String REVISION = "$Revision: 132736 $";

  private static final Logger logger = Logger.getLogger(WSTypeEntry.class);

  /**
   * Channel definition of the same type, set by setClassName and used as the fallback for every
   * unset override; methods such as isSameProperties and the tab getters dereference it without a
   * null check.
   */
  protected transient TypeEntry                         typeEntry;

  /**
   * Resolved publication class, used as the key for this entry in the workspace maps; it stays
   * null if the class name cannot be loaded.
   */
  protected transient Class<? extends Publication>       type;

  protected transient Workspace                         workspace;

  /**
   * Set true only by the String and Class constructors; when true, performCreate and performDelete
   * do not push changes into the workspace, and getWorkflow looks up the type itself rather than
   * its superclass.
   */
  protected transient boolean                           workspaceForced = false;

  /**
   * Lookup set built from templates by updateTemplateCache; an empty set means no workspace
   * filter, so the channel's templates are used unchanged.
   */
  protected transient Set<String>                        templateSet     = new HashSet<String>();

  //
  // Main Type config
  //

  protected String                                      className;

  /**
   * Tab and debatable overrides use Boolean so that null can mean inherit the channel TypeEntry
   * value.
   */
  protected Boolean                                     debatable;

  protected Boolean                                     categoryTab;

  protected Boolean                                     templateTab;

  protected Boolean                                     readRightTab;

  protected Boolean                                     updateRightTab;

  protected Boolean                                     workflowTab;

  protected Boolean                                     advancedTab;

  protected String[]                                    categories;

  protected String[]                                    groups;

  protected HashMap<String,String>                      labelMap;

  protected HashMap<String,String>                      descriptionMap;

  /**
   * While true, getAvailableCategories ignores categories and returns the channel's list; the same
   * rule applies to groups.
   */
  protected boolean                                     useDefaultCategories = true;

  protected boolean                                     useDefaultGroups     = true;

  //
  // Advanced config
  //

  protected String                                      workflowId;

  protected boolean                                     instanceWorkflowEnabled = false;

  protected String[]                                    templates;
  
  public WSTypeEntry() {
    
  }
  
  public WSTypeEntry(Class<? extends Publication> type, Workspace workspace) {
    // Delegates by class name so that setClassName resolves the type entry and class from the
    // channel.
    this(type.getName(), workspace);
  }
  
  public WSTypeEntry(String className, Workspace workspace) {
    // Must run first: it sets type, which the workflow-map lookup below depends on.
    setClassName(className);
    this.workspace = workspace;
    this.workspaceForced = true;
    
    // init: instanceWorkflowEnabled with current WSTypeEntry definition
    if (this.workspace != null && this.type != null) {
      HashMap storedMap = this.workspace.getWfByInstanceMap();
      if (storedMap != null) {
        // Enabled only when the workspace's per-type map holds TRUE for this type; a missing key
        // or FALSE leaves it disabled.
        this.instanceWorkflowEnabled = (Boolean) storedMap.get(this.type) == Boolean.TRUE;
      }
    }
  }  
  
  public WSTypeEntry(WSTypeEntry wsTypeEntry) {
    // Copies by reference, so the arrays and maps below are shared with the source entry rather
    // than duplicated.
    super(wsTypeEntry);
    typeEntry = wsTypeEntry.typeEntry;
    type = wsTypeEntry.type;
    workspace = wsTypeEntry.workspace;
    
    // Main type config
    className = wsTypeEntry.className;
    categoryTab = wsTypeEntry.categoryTab;
    templateTab = wsTypeEntry.templateTab;
    readRightTab = wsTypeEntry.readRightTab;
    updateRightTab = wsTypeEntry.updateRightTab;
    workflowTab = wsTypeEntry.workflowTab;
    advancedTab = wsTypeEntry.advancedTab;
    debatable = wsTypeEntry.debatable;
    categories = wsTypeEntry.categories;
    groups = wsTypeEntry.groups;
    labelMap = wsTypeEntry.labelMap;
    descriptionMap = wsTypeEntry.descriptionMap;
    // Advanced Config
    workflowId = wsTypeEntry.workflowId;
    templates = wsTypeEntry.templates;
    useDefaultCategories = wsTypeEntry.useDefaultCategories;
    useDefaultGroups = wsTypeEntry.useDefaultGroups;
    instanceWorkflowEnabled = wsTypeEntry.instanceWorkflowEnabled;
    // Rebuilds templateSet from the copied templates array so that the copy's template filter
    // matches the source.
    updateTemplateCache();
  }
  
  /**
   * Is same properties between TypeEntry and WSTypeEntry without Workflow
   * 
   * @return the same properties ?
   */
  public boolean isSameProperties() {
    // Only set overrides are compared: a null flag, an empty map or a useDefault flag of true
    // counts as matching the channel definition. The workflow is not compared.
    if (categoryTab != null && categoryTab.booleanValue() != typeEntry.isCategoryTab()) {
      return false;
    }
    if (templateTab != null && templateTab.booleanValue() != typeEntry.isTemplateTab()) {
      return false;
    }
    if (readRightTab != null && readRightTab.booleanValue() != typeEntry.isReadRightTab()) {
      return false;
    }
    if (updateRightTab != null && updateRightTab.booleanValue() != typeEntry.isUpdateRightTab()) {
      return false;
    }
    if (workflowTab != null && workflowTab.booleanValue() != typeEntry.isWorkflowTab()) {
      return false;
    }
    if (advancedTab != null && advancedTab.booleanValue() != typeEntry.isAdvancedTab()) {
      return false;
    }
    if (debatable != null && debatable.booleanValue() != typeEntry.isDebatable()) {
      return false;
    }
    if (Util.notEmpty(labelMap) && !Util.isSameContent(labelMap, typeEntry.getLabelMap())) {
      return false;
    }
    if (Util.notEmpty(descriptionMap) && !Util.isSameContent(descriptionMap, typeEntry.getDescriptionMap())) {
      return false;
    }
    if (!useDefaultCategories && !Util.isSameContent(categories, typeEntry.getCategories())) {
      return false;
    }
    if (!useDefaultGroups && !Util.isSameContent(groups, typeEntry.getGroups())) {
      return false;
    }
    // Templates are compared by count only, so two different lists of equal length are treated as
    // the same.
    if (templates != null && typeEntry.getTemplateEntrySet().size() != templates.length) {
      return false;
    }
    return true;
  }
  
  @Override
  public String toFullString() {
    return super.toFullString()
        + "[className:" + className
        + "][isCategoryTab:" + categoryTab
        + "][isTemplateTab:" + templateTab
        + "][isReadRightTab:" + readRightTab
        + "][isUpdateRightTab:" + updateRightTab
        + "][isWorkflowTab:" + workflowTab
        + "][isAdvancedTab:" + advancedTab
        + "][isDebatable:" + debatable
        + "][categories:" + categories
        + "][label:" + labelMap
        + "][description:" + descriptionMap
        + "][workflowId:" + workflowId
        + "][instanceWorkflowEnabled:" + instanceWorkflowEnabled
        + "]";
  }

  public boolean isForced() {
    return workspaceForced;
  }
  
  // //////////////////////////////////////////////////////////////////////
  // CHECK RIGHT methods
  // //////////////////////////////////////////////////////////////////////

  @Override
  public ControllerStatus checkMember(int action, Member m, Map params) {
    // The base check runs first, and any failure there is returned unchanged.
    ControllerStatus cs = super.checkMember(action, m, params);
    if (cs.hasFailed()) {
      return cs;
    }
    
    if (m == null) {
      return ControllerStatus.FORBIDDEN;
    }
    
    // With no workspace this is the default workspace, so a global admin is required; otherwise
    // the member must be an admin of this workspace.
    if (workspace == null) {
      // Only admin can use WSTypeEntry (default WS)
      if (!m.isAdmin()) {
        return ControllerStatus.FORBIDDEN;
      }
    } else {
      if (!workspace.isAdmin(m)) {
        return ControllerStatus.FORBIDDEN;
      }
    }

    return ControllerStatus.OK;
  }
  

  public ControllerStatus checkCreateUpdate(Member m, Map params) {
    // check Label:
    // eg: no english label
    String lang = this.channel.getLanguage();
    // Rejects a label map that has entries but none for the channel language, e.g. {fr: "Article"}
    // on an English channel fails with the label message key.
    if (Util.isMapFilled(this.labelMap) && Util.isEmpty(this.labelMap.get(lang))) {
      ControllerStatus currentStatus = new ControllerStatus();
      currentStatus.setProp("msg.wste-editor.label");
      return currentStatus;
    }
    
    // check with workspace
    Workspace tmpWS = new Workspace(workspace);
    // Validates a new Workspace built from the current one with this entry installed, so the
    // workspace's own check rules see the proposed entry before anything is stored.
    tmpWS.setWSTypeEntry(type, this);
    ControllerStatus cs = tmpWS.checkUpdate(m);
    if (!cs.isOK()) {
      return cs;
    }
    return super.checkCreate(m, params);
  }
  

  @Override
  public ControllerStatus checkCreate(Member m, Map params) {
    // Runs the base checks and then the shared label and workspace validation in
    // checkCreateUpdate.
    ControllerStatus cs = super.checkUpdate(m, params);
    if (cs.hasFailed()) {
      return cs;
    }
    return checkCreateUpdate(m, params);
  }
  
  @Override
  public ControllerStatus checkUpdate(Member m, Map params) {
    ControllerStatus cs = super.checkUpdate(m, params);
    if (cs.hasFailed()) {
      return cs;
    }
    return checkCreateUpdate(m, params);
  }

  @Override
  public void performCreate(Member m, Map params) {
    super.performCreate(m, params);
    // Forced entries and default-workspace entries stop after the base create and do not update a
    // workspace.
    if (workspaceForced || workspace == null) {
      // Default WS or Current WS
      return;
    }
    
    // Update current Workspace (not default ws)
    Workspace tmpWS = new Workspace(workspace);
    tmpWS.setWSTypeEntry(type, this);
    // Persists the workspace built above with this entry set for the type.
    tmpWS.performUpdate(m);
  }

  @Override
  public void performDelete(Member m, Map params) {
    if (!workspaceForced && workspace != null) {
      // Update current Workspace (not default ws)
      Workspace tmpWS = new Workspace(workspace);
      // Replaces this type's value in the rebuilt workspace's type map with the workflow id
      // string, so the workspace keeps the workflow setting without the entry object.
      tmpWS.getTypeMap().put(this.type, this.workflowId);
      // The workspace update is skipped unless the check returns the OK constant, while the entry
      // itself is still deleted below.
      if (tmpWS.checkUpdate(m) == ControllerStatus.OK) {
        tmpWS.performUpdate(m);
      }
    }
    
    super.performDelete(m, params);
  }
  
  public TypeTemplateEntry getTemplateEntry(String templateName) {
    // Looks up the name in the channel definition only; the workspace template filter is not
    // applied here.
    return getChannelTypeEntry().getTemplateEntry(templateName);
  }
  
  /** 
   * Returns the first template entry of the channel definition for the given
   * usage and template names, or the default template entry.
   *
   * @param usage the usage
   * @param templateNames the template names
   * @return the first template entry
   */
  public TypeTemplateEntry getFirstTemplateEntry(String usage, String[] templateNames) {
    // Falls back to the usage's default entry when no names or no usage are given, or when there
    // is no channel definition.
    if (Util.isEmpty(templateNames) || Util.isEmpty(usage) || getChannelTypeEntry() == null) {
      return getDefaultTemplateEntry(usage);
    }
    return getChannelTypeEntry().getFirstTemplateEntry(usage, templateNames);
  }
  
  public TypeTemplateEntry getDefaultTemplateEntry(String usage) {    
    if ("edit".equals(usage)) {
      String shortClassName = Util.getClassShortName(className);
      // For className ending in Article, with its short name resolved as Article, the default edit
      // template path is types/Article/editArticle.jsp.
      String def = "types/" + shortClassName + "/edit"+ shortClassName + ".jsp";
      // The default is resolved against the workspace-filtered set, so it honours the allowed
      // templates.
      return TypeTemplateEntry.resolveDefaultTemplateEntry(getTemplateEntrySet(usage), usage, def);
    } else {
      return TypeTemplateEntry.resolveDefaultTemplateEntry(getTemplateEntrySet(usage), usage, null);
    }
  }
  
  
  /**
   * Return the set of TypeTemplateEntry for given <code>usage</code>
   * Filter with workspace definition:
   * if it is empty then use channel definition
   * else use workspace definition
   * 
   * @param usage defined in TypeTemplateEntry
   * @return set of TypeTemplateEntry
   */
  public Set<TypeTemplateEntry> getTemplateEntrySet(String usage) {
    // Returns null for an empty usage or a missing channel definition, and callers must handle
    // that.
    if (Util.isEmpty(usage)) {
      return null;
    }
    TypeEntry channelDefinition = getChannelTypeEntry();
    if (channelDefinition == null) {
      return null;
    }
    
    // channel set is used when the workspace definition is empty
    if (Util.isEmpty(templateSet)) {
      return channelDefinition.getTemplateEntrySet(usage);
    }
  
    // Iterates and removes, in place, from the set returned by the channel definition.
    Set<TypeTemplateEntry> templateEntrySetWs = channelDefinition.getTemplateEntrySet(usage);
    
    // filter with stored workspace defined set
    Iterator<TypeTemplateEntry> itTTE = templateEntrySetWs.iterator();
    while (itTTE.hasNext()) {
      TypeTemplateEntry typeTempEntry = itTTE.next();
      // Keeps only entries whose name is in the workspace set, e.g. channel entries {full, short}
      // with templates {full} leave only full.
      if(!templateSet.contains(typeTempEntry.getName())) {
        itTTE.remove();
      }
    }
    return templateEntrySetWs;
  }
  
  
  /** 
   * Set of default TypeTemplateEntry, one for each template usage.
   *
   * @return set of default template entries
   * @see TypeTemplateEntry
   */
  public Set<TypeTemplateEntry> getDefaultTemplateEntrySet() {
    // With no workspace filter, the channel's own defaults are returned directly.
    if (Util.isEmpty(templateSet)) {
      return getChannelTypeEntry().getDefaultTemplateEntrySet();
    } else {
      Set<TypeTemplateEntry> defaultTemplateEntrySet = new HashSet<TypeTemplateEntry>();
      // One default per channel usage, each chosen from the filtered set by
      // getDefaultTemplateEntry.
      for (String templateUsage : getChannelTypeEntry().getTemplateUsageSet()) {
        defaultTemplateEntrySet.add(getDefaultTemplateEntry(templateUsage));
      }
      return defaultTemplateEntrySet;
    }
  }
  
  

  /** 
   * Set of default template name: generic and specific, default usage.
   *
   * @return set of default template name (String value of TypeTemplateEntry)
   */
  public Set<String> getDefaultTemplateNameSet() {
    if (Util.isEmpty(templateSet)) {
      return getChannelTypeEntry().getDefaultTemplateNameSet();
    } else {
      Set<String> defaultTemplateNameSet = new HashSet<String>();
      // Derives names from the filtered default entries, so with a workspace filter only allowed
      // templates can appear.
      for (TypeTemplateEntry templateEntry : getDefaultTemplateEntrySet()) {
        defaultTemplateNameSet.add(templateEntry.getName());
      }
      return defaultTemplateNameSet;
    }
  }
  
  
  /**
   * Construct a Map of template usages, and their corresponding set of
   * template entries.
   * 
   * @return the template usage map
   */
  public Map<String, Set<TypeTemplateEntry>> getTemplateUsageMap() {
    Map<String, Set<TypeTemplateEntry>> templateUsageMap = new HashMap<String, Set<TypeTemplateEntry>>();

    // Every channel usage gets a key, and its value may be null when getTemplateEntrySet returns
    // null.
    for (String usage : getChannelTypeEntry().getTemplateUsageSet()) {
      templateUsageMap.put(usage, getTemplateEntrySet(usage));
    }

    return templateUsageMap;
  }

  
  /** 
   * Use a real Set for template use.
   *
   * @param s name of the template
   * @param useChannel use the channel definition when the workspace definition is empty
   * @return if it is present or not
   */
  public boolean hasTemplate(String s, boolean useChannel) {
    // When the workspace set is empty and useChannel is true, the channel answers; otherwise only
    // the workspace set counts, e.g. templates {a} gives false for b without consulting the
    // channel.
    if (useChannel && Util.isEmpty(templateSet)) {
      return typeEntry.getTemplateEntry(s) != null;
    }
    return this.templateSet != null && this.templateSet.contains(s);
  }
  
  public boolean hasTemplate(String s) {
    return hasTemplate(s, true);
  }
  
  public TypeEntry getChannelTypeEntry() {
    return this.typeEntry;
  }
  

  /**
   * Gets the workflow attribute of the WSTypeEntry object
   * 
   * @param inherits
   *          passed to the workspace when no workflow id is set
   * @return The workflow value
   */
  public Workflow getWorkflow(boolean inherits) {
    // An explicit workflow id on this entry wins over anything defined by the workspace.
    if (Util.notEmpty(this.workflowId)) {
      return WorkflowManager.getInstance().getWorkflow(workflowId);
    }
    if (workspace == null) {
      return null;
    }
    // A forced entry looks up its own type; any other entry looks up the superclass of its type,
    // with inherits passed on.
    return workspace.getWorkflow(workspaceForced ? type : type.getSuperclass(), inherits);
  }
 
  public Class<? extends Publication> getType() {
    return type;
  }
  
  public Workspace getWorkspace() {
    return workspace;
  }
  
  public void setWorkspace(Workspace ws) {
    // Also assigned directly by WSTypeEntryListener when a workspace is created or updated, so the
    // entry points at the current Workspace object.
    workspace = ws;
  }
  
  // First try WSTypeEntry definition then TypeEntry definition
    public boolean isAdvancedTab() {
      // Override first, then the channel TypeEntry; the same pattern holds for the other tab
      // getters below.
      if (advancedTab != null) {
        return advancedTab;
      } else {
        return typeEntry.isAdvancedTab();
      }
    }

    public boolean isCategoryTab() {
      if (categoryTab != null) {
        return categoryTab;
      } else {
        return typeEntry.isCategoryTab();
      }
    }

    public boolean isDebatable() {
      if (debatable != null) {
        return debatable;
      } else {
        return typeEntry.isDebatable();
      }
    }
  
    public boolean isReadRightTab() {    
      if (readRightTab != null) {
        return readRightTab;
      } else {
        return typeEntry.isReadRightTab();
      }
    }

    public boolean isTemplateTab() {
      if (templateTab != null) {
        return templateTab;
      }
      // A channel value of true is returned as is; a channel value of false is recomputed below
      // from the template count.
      if (typeEntry.isTemplateTab()) {
        return typeEntry.isTemplateTab();
      } else {
        // Template tab is needed when a usage has more than one template
        Map<String, Set<TypeTemplateEntry>> templateUsageMap = getTemplateUsageMap();
        if (Util.notEmpty(templateUsageMap)) {
          Iterator<Set<TypeTemplateEntry>> it = templateUsageMap.values().iterator();
          while (it.hasNext()) {
            Set<TypeTemplateEntry> templateSet = it.next();
            // One usage with more than one allowed template is enough to show the tab, e.g. edit
            // with two entries returns true.
            if (Util.getSize(templateSet) > 1) {
              return true;
            }
          }
        }
        return false;
      }
    }

    public boolean isUpdateRightTab() {
      if (updateRightTab != null) {
        return updateRightTab;
      } else {
        return typeEntry.isUpdateRightTab();
      }
    }

    public boolean isWorkflowTab() {
      if (workflowTab != null) {
        return workflowTab;
      } else {
        return typeEntry.isWorkflowTab();
      }
    }

  
    public String[] getAvailableCategories() {
      if (!useDefaultCategories) {
        return categories;
      }
      // With default categories in use, null is returned when there is no channel definition.
      return typeEntry != null ? typeEntry.getCategories() : null;
    }

    public String[] getAvailableGroups() {
      if (!useDefaultGroups) {
        return groups;
      }
      return typeEntry != null ? typeEntry.getGroups() : null;
    }
    
    public String getAvailableLabel(String lang) {
      // Fallback order: requested language in this map, then in the channel map; then the channel
      // language in each; then the first value of each map.
      if (labelMap != null) {
        String value = labelMap.get(lang);
        if (value != null) {
          return value;
        }
      }
      
      if (typeEntry != null && typeEntry.getLabelMap() != null) {
        String value = typeEntry.getLabelMap().get(lang);
        if (value != null) {
          return value;
        }
      }
      
      if (labelMap != null) {
        String value = labelMap.get(this.channel.getLanguage());
        if (value != null) {
          return value;
        }
      }
      
      if (typeEntry != null && typeEntry.getLabelMap() != null) {
        String value = typeEntry.getLabelMap().get(this.channel.getLanguage());
        if (value != null) {
          return value;
        }
      }
      
      if (labelMap != null) {
        Collection collection = labelMap.values();
        if (collection != null && !collection.isEmpty()) {
          // The first value of a HashMap follows hash order, so this last resort picks an
          // arbitrary language.
          String value = (String) collection.iterator().next();
          if (value != null) {
            return value;
          }
        }
      }
      
      if (typeEntry != null && typeEntry.getLabelMap() != null) {
        Collection collection = typeEntry.getLabelMap().values();
        if (collection != null && !collection.isEmpty()) {
          String value = (String) collection.iterator().next();
          if (value != null) {
            return value;
          }
        }
      }
      
      return null;
    }
    
    /**
     * Unlike getAvailableLabel, there is no fallback to another language: a language missing from
     * both maps gives null.
     */
    public String getAvailableDescription(String lang) {
      if(descriptionMap != null) {
        String value = descriptionMap.get(lang);
        if(value != null) {
          return value;
        }
      }
      
      if(typeEntry != null && typeEntry.getDescriptionMap() != null) {
        return typeEntry.getDescriptionMap().get(lang);
      }
      
      return null;
    }
    

    public String getWorkflowId() {
      return workflowId;
    }

  public String getClassName() {
    return className;
  }
  
  public String[] getTemplates() {
    return templates;
  }
  
  public Boolean getAdvancedTab() {
    return advancedTab;
  }

  public String[] getCategories() {
    return categories;
  }
  
  public String[] getGroups() {
    return groups;
  }
  
  public Boolean getCategoryTab() {
    return categoryTab;
  }

  public Boolean getDebatable() {
    return debatable;
  }
  
  public Map<String,String> getLabelMap() {
    return labelMap;
  }
  
  public Map<String,String> getDescriptionMap() {
    return descriptionMap;
  }
  
  public Boolean getReadRightTab() {
    return readRightTab;
  }
  
  public Boolean getTemplateTab() {
    return templateTab;
  }

  public Boolean getUpdateRightTab() {
    return updateRightTab;
  }

  public Boolean getWorkflowTab() {
    return workflowTab;
  }
  
  public boolean getUseDefaultCategories() {
    return useDefaultCategories;
  }
  
  public boolean getUseDefaultGroups() {
    return useDefaultGroups;
  }  
  
  public String getTabLabel(String tabId, String lang) {
    // Tab labels always come from the channel definition; workspaces cannot override them.
    return typeEntry.getTabLabel(tabId, lang);
  }
  
  public boolean getInstanceWorkflowEnabled() {
    return instanceWorkflowEnabled;
  }  
  
  public void setWorkflowId(String workflowId) {
    this.workflowId = workflowId;
  }

  public void setClassName(String className) {
    this.className = className;
    // Relies on the inherited channel field being available, and resolves both the channel type
    // entry and the class from it.
    this.typeEntry = channel.getTypeEntry(className);
    try {
      this.type = channel.getClass(className);
    } catch (ClassNotFoundException e) {
      // On an unknown class the warning is logged and type keeps its previous value, which is null
      // for a new entry.
      logger.warn(e.getMessage(), e);
    }
  }

  public void setTemplates(String[] templates) {
    this.templates = templates;
    // Keeps templateSet in step with templates; code that assigns templates directly must also
    // call updateTemplateCache.
    updateTemplateCache();
  }
  
  private void updateTemplateCache() {
    // A new set is built rather than cleared, so a set handed out earlier is not altered.
    this.templateSet = new HashSet<String>();
    if (templates != null) {
      this.templateSet.addAll(Arrays.asList(templates));
    }
  }
  
  public void setCategories(String[] categories) {
    // Category ids are passed through Util.trim, unlike groups, which are stored as given.
    this.categories = Util.trim(categories);
  }
  
  public void setGroups(String[] groups) {
    this.groups = groups;
  }
  
  public void setLabelMap(HashMap<String,String> labelMap) {
    this.labelMap = labelMap;
  }
  
  public void setDescriptionMap(HashMap<String,String> descriptionMap) {
    this.descriptionMap = descriptionMap;
  }
    
  public void setAdvancedTab(Boolean advancedTab) {
    this.advancedTab = advancedTab;
  }

  public void setWorkflowTab(Boolean workflowTab) {
    this.workflowTab = workflowTab;
  }
  
  public void setUpdateRightTab(Boolean updateRightTab) {
    this.updateRightTab = updateRightTab;
  }
  
  public void setTemplateTab(Boolean templateTab) {
    this.templateTab = templateTab;
  }

  public void setReadRightTab(Boolean readRightTab) {
    this.readRightTab = readRightTab;
  }

  public void setDebatable(Boolean debatable) {
    this.debatable = debatable;
  }

  public void setCategoryTab(Boolean categoryTab) {
    this.categoryTab = categoryTab;
  }
  
  public void setUseDefaultGroups(boolean useDefaultGroups) {
    this.useDefaultGroups = useDefaultGroups;
  }
  
  public void setUseDefaultCategories(boolean useDefaultCategories) {
    this.useDefaultCategories = useDefaultCategories;
  }

  public void setInstanceWorkflowEnabled(boolean instanceWorkflowEnabled) {
    this.instanceWorkflowEnabled = instanceWorkflowEnabled;
  }

}
