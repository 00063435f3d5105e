/*
 * Lazily created, process-wide registry that maps domain classes to the JsonConfiguration used for
 * them by default. The first call to getInstance builds the single instance under the class lock
 * and fills the map with seventeen default entries. Later calls return that same instance. Callers
 * can then replace or remove entries by class, or read the map directly, which hands out the live
 * map and not a copy. Keys are exact classes, and nothing here resolves a subclass to its
 * superclass's entry.
 */
package com.daldator.jcms.json;

import com.daldator.jcms.Category;
import com.daldator.jcms.Data;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeEntry;
import com.daldator.jcms.WFRole;
import com.daldator.jcms.WFState;
import com.daldator.jcms.Workflow;
import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.jcms.json.configurations.AlertDefaultJsonConfiguration;
import com.daldator.jcms.json.configurations.CategoryDefaultJsonConfiguration;
import com.daldator.jcms.json.configurations.DBDataDefaultJsonConfiguration;
import com.daldator.jcms.json.configurations.DBMemberDefaultJsonConfiguration;
import com.daldator.jcms.json.configurations.DataDefaultJsonConfiguration;
import com.daldator.jcms.json.configurations.FileDocumentDefaultJsonConfiguration;
import com.daldator.jcms.json.configurations.GroupDefaultJsonConfiguration;
import com.daldator.jcms.json.configurations.JsonConfiguration;
import com.daldator.jcms.json.configurations.MemberDefaultJsonConfiguration;
import com.daldator.jcms.json.configurations.PluginDefaultJsonConfiguration;
import com.daldator.jcms.json.configurations.PublicationDefaultJsonConfiguration;
import com.daldator.jcms.json.configurations.RecommendationDefaultJsonConfiguration;
import com.daldator.jcms.json.configurations.TypeEntryDefaultJsonConfiguration;
import com.daldator.jcms.json.configurations.VoteDefaultJsonConfiguration;
import com.daldator.jcms.json.configurations.WFRoleDefaultJsonConfiguration;
import com.daldator.jcms.json.configurations.WFStateDefaultJsonConfiguration;
import com.daldator.jcms.json.configurations.WorkflowDefaultJsonConfiguration;
import com.daldator.jcms.json.configurations.WorkspaceDefaultJsonConfiguration;
import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.recommendation.Recommendation;
import com.daldator.jcms.vote.Vote;
import com.daldator.jcms.workspace.Workspace;

import java.util.HashMap;
import java.util.Map;

public class JsonManager {
  
  private static JsonManager _instance = null;
  
  /**
   * Synchronization means concurrent first calls create only one instance. Other callers stay
   * blocked until init has finished filling the map.
   */
  public static synchronized JsonManager getInstance() {
    if(_instance == null) {
      _instance = new JsonManager();
      _instance.init();
    }
    return _instance;
  }
  
  /**
   * This is a plain HashMap with no locking. Lookups and the add and remove methods below, when
   * called from different threads, need coordination from outside.
   */
  private Map<Class, JsonConfiguration> defaultJsonConfigurationMap = new HashMap<Class, JsonConfiguration>();
  
  /**
   * Called only once, from getInstance. A second call would create every default configuration
   * again and overwrite entries registered over them.
   */
  private void init() {
  
    defaultJsonConfigurationMap.put(Member.class, new MemberDefaultJsonConfiguration());
    defaultJsonConfigurationMap.put(Data.class, new DataDefaultJsonConfiguration());
    defaultJsonConfigurationMap.put(Publication.class, new PublicationDefaultJsonConfiguration());
    defaultJsonConfigurationMap.put(Workspace.class, new WorkspaceDefaultJsonConfiguration());
    defaultJsonConfigurationMap.put(Workflow.class, new WorkflowDefaultJsonConfiguration());
    defaultJsonConfigurationMap.put(WFState.class, new WFStateDefaultJsonConfiguration());
    defaultJsonConfigurationMap.put(WFRole.class, new WFRoleDefaultJsonConfiguration());
    defaultJsonConfigurationMap.put(Plugin.class, new PluginDefaultJsonConfiguration());
    defaultJsonConfigurationMap.put(Category.class, new CategoryDefaultJsonConfiguration());
    defaultJsonConfigurationMap.put(Group.class, new GroupDefaultJsonConfiguration());
    defaultJsonConfigurationMap.put(DBMember.class, new DBMemberDefaultJsonConfiguration());
    defaultJsonConfigurationMap.put(FileDocument.class, new FileDocumentDefaultJsonConfiguration());
    defaultJsonConfigurationMap.put(TypeEntry.class, new TypeEntryDefaultJsonConfiguration());
    defaultJsonConfigurationMap.put(DBData.class, new DBDataDefaultJsonConfiguration());
    defaultJsonConfigurationMap.put(Alert.class, new AlertDefaultJsonConfiguration());
    defaultJsonConfigurationMap.put(Vote.class, new VoteDefaultJsonConfiguration());
    defaultJsonConfigurationMap.put(Recommendation.class, new RecommendationDefaultJsonConfiguration());
  }
  
  
  /**
   * Returns the backing map itself, so changes made through it affect every user of the singleton.
   */
  public Map<Class, JsonConfiguration> getDefaultJsonConfigurationMap() {
    return defaultJsonConfigurationMap;
  }


  /**
   * HashMap.put overwrites, so this replaces any existing entry for the class, defaults included.
   * A null class is accepted as a key.
   */
  public void addJsonConfiguration(Class dataClass, JsonConfiguration jsonConfiguration) {
    defaultJsonConfigurationMap.put(dataClass, jsonConfiguration);
  }
  
  /**
   * Removing a default entry is permanent: init never runs again for this instance, so the class
   * stays without a configuration.
   */
  public void removeJsonConfiguration(Class dataClass) {
    defaultJsonConfigurationMap.remove(dataClass);
  }

  

}
