/*
 * Handles the admin form that creates, edits, starts, stops, enables, disables, deletes or
 * requests activation changes for one plugin. Bean setters fill the fields from the request.
 * processAction then runs its guard checks and hands off to the first validate/perform pair that
 * accepts the request. Each perform step redirects to the plugin manager page. The getAvailable*
 * getters feed the form: each prefers a submitted value and otherwise falls back to the plugin's
 * stored or pending configuration.
 */
package com.daldator.jcms.plugin;

import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class EditPluginHandler extends JcmsFormHandler {

  public static final String REVISION = "$Revision: 126931 $";

private static final Logger logger = Logger.getLogger(EditPluginHandler.class);

  /**
   * Set by every setOp* setter, so processAction goes no further than its guards when no operation
   * was submitted.
   */
  protected boolean op;

  protected boolean opSave, opCancel, opStart, opStop, opDelete;
  
  protected boolean opEnable, opDisable, opRequestActivation, opRequestDeactivation;

  protected String name;
  protected Plugin plugin;

  protected Map<String, String> labelMap;
  protected Map<String, String> descriptionMap;
  protected String version;
  protected String jcms;
  /**
   * -1 means no order was submitted; setOrder ignores negative values, so the field stays -1 until
   * a value of 0 or more arrives.
   */
  protected int order = -1;
  
  protected boolean jsync = true;
  /**
   * Booleans cannot show that no value was given, so this flag records that setJsync was called;
   * init_flag does the same for init.
   */
  protected boolean jsync_flag;
  
  protected boolean init = true;
  protected boolean init_flag;
  
  protected String[] appserver;
  protected String url;
  protected String author;
  protected String license;

  protected Map<String, Set<String>> typeMap;
  protected Set<String> workflowSet, jarSet, privateSet, publicSet;
  
  /**
   * True when no plugin with the submitted name was found; performSave then registers a new plugin
   * instead of updating one.
   */
  protected boolean isNewPlugin;
  
  /**
   * Raw label given to setName, kept as the fallback label shown for a plugin that has none yet.
   */
  protected String proposedLabel; 

  @Override
  public boolean processAction() throws IOException {
    // A forbidden response returns true because the response has already been handled.
    if (!checkAccess("admin/operation/plugin-mgr")) {
      sendForbidden();
      return true;
    }

     if(!channel.isDataWriteEnabled()) {
      setWarningMsg(glp("channel.data-write.status"));
      return false;
    }

    // An unknown name yields a placeholder plugin marked deployed, so the deployed check below
    // lets creation go ahead.
    plugin = PluginManager.getPluginManager().getPlugin(name);
    if (plugin == null) {
      plugin = new Plugin();
      plugin.isDeployed = true;
      isNewPlugin = true;
    }
    
   
    // Dev Tools
    if(!channel.getBooleanProperty("channel.dev-tools.enabled",true)) {
      setWarningMsg(glp("ui.adm.mn.dev.not-in-prod"));
      return false;
    }
    // Plugin deployed ?
    if(!plugin.isDeployed()) {
      setWarningMsg(glp("ui.adm.plugin.edit.not-deployed"));
      return false;
    }

    if (!op) {
      return false;
    }

    // Order sets priority: if several op flags are set, cancel wins, then enable, disable, the two
    // requests, delete, save and finally start/stop.
    if (validateCancel()) {
      return performCancel();
    }
    if (validateEnable()) {
      return performEnable();
    }
    if (validateDisable()) {
      return performDisable();
    }
    if (validateActivationRequest()) {
      return performActivationRequest();
    }
    if (validateDeactivationRequest()) {
      return performDeactivationRequest();
    }
    if (validateDelete()) {
      return performDelete();
    }
    if (validateSave()) {
      return performSave();
    }
    if (validateStartStop()) {
      return performStartStop();
    }
    return false;
  }

  protected boolean validateStartStop() {
    if (!opStart && !opStop) {
      return false;
    }
    if (plugin == null) {
      return false;
    }
    return true;
  }

  /**
   * Clears pending changes before recording the new state; opStart true starts the plugin, false
   * (stop) stops it.
   */
  protected boolean performStartStop() {
    plugin.resetConfigToSave();
    plugin.updateInitialized(opStart);
    plugin.saveConfig();
    sendRedirect();
    return true;
  }

  protected boolean validateEnable() {
    if(!opEnable) {
      return false;
    }
    
    // Enabling applies only to a plugin that is initialized and not yet enabled; otherwise the
    // request falls through to later operations.
    if (plugin.isInitialized() && !plugin.isEnabled()) {
      return true;
    }
    
    return false;
  }

  protected boolean performEnable() {
    if(PluginManager.getPluginManager().enablePlugin(plugin)) {
      setInfoMsgSession(glp("ui.adm.plugin.edit.enable-info"));
    } else {
      setWarningMsgSession(glp("ui.adm.plugin.edit.enable-error"));
    }
    sendRedirect();
    return true;
  }
  
  protected boolean validateDisable() {
    if(!opDisable) {
      return false;
    }
    
    if (plugin.isInitialized() && plugin.isEnabled()) {
      // A plugin others depend on is not disabled. Dependents A and B are listed as
      // "<ul><li>A</li><li>B</li></ul>" in the session warning.
      Set<Plugin> dependentPluginSet = plugin.getDependentPluginSet();
      
      if (Util.notEmpty(dependentPluginSet)) {
    	  String dependentsHtml = "<ul>" 
    	  + "<li>" 
    		+ dependentPluginSet.stream().map(plugin -> plugin.getLabel(userLang)).collect(Collectors.joining("</li><li>"))
    		+ "</li>" 
    	  + "</ul>";
    	  
    	  setWarningMsgSession(glp("ui.adm.plugin.edit.warning-dependencies", plugin.getLabel(userLang), dependentsHtml));
    	  return false;
      }
      
      return true;
    }
    
    return false;
  }
  
  protected boolean performDisable() {
    if(PluginManager.getPluginManager().disablePlugin(plugin)) {
      setInfoMsgSession(glp("ui.adm.plugin.edit.disable-info"));
    } else {
      setWarningMsgSession(glp("ui.adm.plugin.edit.disable-error"));
    }
    sendRedirect();
    return true;
  }
  
  
  protected boolean validateActivationRequest() {
    if(!opRequestActivation) {
      return false;
    }
    
    // Activation can be requested only for an initialized plugin that is not yet enabled.
    if (!plugin.isInitialized() || plugin.isEnabled()) {
      return false;
    }
    
    // Requests are sent only when JSync is on and this node is not the main leader; the leader
    // enables or disables directly.
    if (!channel.isJSyncEnabled() || channel.isMainLeader()) {
      return false;
    }
    
    return true;
  }
  
  protected boolean performActivationRequest() {
    plugin.sendRequestForActivation();
    sendRedirect();
    return true;
  }
  
  
  protected boolean validateDeactivationRequest() {
    if(!opRequestDeactivation) {
      return false;
    }
    
    // Deactivation needs a plugin that is initialized and enabled.
    if (!plugin.isInitialized() || !plugin.isEnabled()) {
      return false;
    }
    
    if (!channel.isJSyncEnabled() || channel.isMainLeader()) {
      return false;
    }
    
    return true;
  }
  
  protected boolean performDeactivationRequest() {
    plugin.sendRequestForDeactivation();
    sendRedirect();
    return true;
  }
  
  
  protected boolean validateDelete() {
    if (!opDelete) {
      return false;
    }

    if (!plugin.isDeployed()) {
      return false;
    }
    return true;
  }

  protected boolean performDelete() {
    if (PluginManager.getPluginManager().deletePluginFiles(plugin)) {
      setInfoMsgSession(glp("ui.adm.plugin.edit.delete-info"));
    } else {
      setWarningMsgSession(glp("ui.adm.plugin.edit.delete-error"));
    }

    sendRedirect();
    return true;
  }

  protected boolean validateSave() {
    if (!opSave) {
      return false;
    }
    if (plugin == null) {
      return false;
    }

    // Collects one list item per failed check, so every missing field is reported in a single
    // warning instead of only the first.
    String errors = "";

    // The label and description must have a value for the channel's main language; other languages
    // are optional.
    if (Util.isEmpty(labelMap) || Util.isEmpty(labelMap.get(channel.getLanguage()))) {
      errors += "<li>" + glp("ui.adm.plugin.edit.label-error") + "</li>";
    }

    if (Util.isEmpty(descriptionMap) || Util.isEmpty(descriptionMap.get(channel.getLanguage()))) {
      errors += "<li>" + glp("ui.adm.plugin.edit.description-error") + "</li>";
    }

    if (Util.isEmpty(version)) {
      errors += "<li>" + glp("ui.adm.plugin.edit.version-error") + "</li>";
    }

    if (Util.isEmpty(author)) {
      errors += "<li>" + glp("ui.adm.plugin.edit.author-error") + "</li>";
    }

    if (Util.isEmpty(license)) {
      errors += "<li>" + glp("ui.adm.plugin.edit.license-error") + "</li>";
    }

    if (Util.isEmpty(name)) {
      errors += "<li>" + glp("ui.adm.plugin.edit.name-error") + "</li>";
    }

    if (Util.notEmpty(errors)) {
      setWarningMsg("<ul>" + errors + "</ul>");
      return false;
    }

    return true;
  }

  protected boolean performSave() {
    // A new plugin is registered and given its labels before init and setup, then receives the
    // same updates as an existing one.
    if (isNewPlugin) {
      plugin = new Plugin(name);
      PluginManager.getPluginManager().register(plugin);
      plugin.labelMap = labelMap;
      plugin.init(true);
      plugin.setup();
    }

    // Pending changes are cleared first so that saveConfig writes exactly the values set below.
    plugin.resetConfigToSave();
    plugin.updateLabel(labelMap);
    plugin.updateDescription(descriptionMap);
    plugin.updateInitialized(init);
    plugin.updateVersion(version);
    plugin.updateJCMSVersion(jcms);
    plugin.updateOrder(order);
    plugin.updateUrl(url);
    plugin.updateAuthor(author);
    plugin.updateLicense(license);
    plugin.updateJSync(jsync);
    plugin.updateAppServer(appserver);

    // Types, workflows, jars and private/public sets are only updated on existing plugins; a new
    // plugin keeps what setup produced.
    if (!isNewPlugin) {
      plugin.updateTypeMap(typeMap);
      plugin.updateWorkflowSet(workflowSet);
      plugin.updateJarSet(jarSet);
      plugin.updatePrivateSet(privateSet);
      plugin.updatePublicSet(publicSet);
    }

    plugin.saveConfig();
    sendRedirect();
    return true;
  }

  protected boolean validateCancel() {
    if (opCancel) {
      return true;
    }
    return false;
  }

  protected boolean performCancel() {
    sendRedirect();
    return true;
  }

  protected void sendRedirect() {
    try {
      // Redirect failures are only logged at warn, so each perform method still returns true.
      sendRedirect("admin/pluginManager.jsp", true);
    } catch (Exception e) {
      logger.warn(e);
    }
  }

  private Plugin pendingPlugin = null;

  /**
   * Returns a plugin built from unsaved configuration when there is some, so the form shows
   * pending values. It is built once and cached in pendingPlugin.
   */
  public Plugin getPlugin() {
    if (pendingPlugin != null) {
      return pendingPlugin;
    }
    if (plugin != null && plugin.configToSave != null) {
      pendingPlugin = new Plugin();
      pendingPlugin.load(plugin.configToSave, plugin.isDeployed);
      return pendingPlugin;
    }
    return plugin;
  }

  public boolean isNewPlugin() {
    return isNewPlugin;
  }

  public void setName(String proposedLabel) {
    // The stored name is a camel-case ID derived from the submitted text; the text itself is kept
    // as proposedLabel.
    this.name = Util.buildCamelID(proposedLabel);
    this.proposedLabel = proposedLabel;
  }

  public String getName() {
    if (name != null) {
      return name;
    }
    return getPlugin().getName();
  }

  public void setLabel(String[] values) {
    if (Util.isEmpty(values)) {
      return;
    }
    
    labelMap = new HashMap<>();
    
    // The main value is stored under the channel language first; entries from the multilingual map
    // are merged after it and replace it if they carry the same language key.
    String raw = getMultilingualMainValue(null, values);
    labelMap.put(channel.getLanguage(), raw);
    
    HashMap map = getMultilingualMLMap(null, values);
    if (map != null) {
      labelMap.putAll(map);
    }
  }

  public Map<String, String> getAvailableLabelMap() {
    if (this.labelMap != null) {
      return this.labelMap;
    }

    Map map = getPlugin().getLabelMap();
    if (map != null) {
      return map;
    }

    // Last fallback: a one-entry map that gives the proposed label under the channel language.
    return Util.getHashMap(channel.getLanguage(), proposedLabel);
  }

  public void setDescription(String[] values) {
    if (Util.isEmpty(values)) {
      return;
    }
    descriptionMap = new HashMap<>();
    String raw = getMultilingualMainValue(null, values);
    descriptionMap.put(channel.getLanguage(), raw);
    HashMap map = getMultilingualMLMap(null, values);
    if (map != null) {
      descriptionMap.putAll(map);
    }
  }

  public Map<String, String> getAvailableDescriptionMap() {
    if (descriptionMap != null) {
      return descriptionMap;
    }

    return getPlugin().getDescriptionMap();
  }

  public void setVersion(String version) {
    if (Util.isEmpty(version)) {
      return;
    }
    this.version = version;
  }

  public String getAvailableVersion() {
    if (version != null) {
      return version;
    }

    // A plugin without a version shows "0.1" in the form.
    return Util.getString(getPlugin().getVersion(), "0.1");
  }

  public void setJcms(String jcms) {
    if (Util.isEmpty(jcms)) {
      return;
    }
    this.jcms = jcms;
  }

  public String getAvailableJcms() {
    if (jcms != null) {
      return jcms;
    }

    return Util.getString(getPlugin().getJCMSVersion(), "");
  }

  /**
   * Negative values leave order at -1, which getAvailableOrder reads as "use the plugin's order".
   */
  public void setOrder(int order) {
    if (order < 0) {
      return;
    }
    this.order = order;
  }

  public int getAvailableOrder() {
    if (order >= 0) {
      return order;
    }

    return getPlugin().getOrder();
  }

  public void setInitialized(boolean enabled) {
    this.init = enabled;
    this.init_flag = true;
  }

  public boolean getAvailableInitialized() {
    // The plugin's stored state is used unless setInitialized was called, even when it was called
    // with false.
    if (init_flag) {
      return init;
    }
    return getPlugin().isInitialized();
  }
  
  public void setJsync(boolean jsync) {
    this.jsync = jsync;
    this.jsync_flag = true;
  }

  public boolean getAvailableJSync() {
    if (jsync_flag) {
      return jsync;
    }
    return getPlugin().getJSync();
  }

  public void setAuthor(String author) {
    if (Util.isEmpty(author)) {
      return;
    }
    this.author = author;
  }

  public String getAvailableAuthor() {
    if (author != null) {
      return author;
    }
    return Util.getString(getPlugin().getAuthor(), "");
  }

  public void setAppServer(String[] appserver) {
    // An empty array is ignored, so getAvailableAppServer falls back to the plugin's servers.
    if (Util.isEmpty(appserver)) {
      return;
    }
    this.appserver = appserver;
  }

  public String[] getAvailableAppServer() {
    if (appserver != null) {
      return appserver;
    }
    return getPlugin().getAppServer();
  }

  public void setUrl(String url) {
    if (Util.isEmpty(url)) {
      return;
    }
    this.url = url;
  }

  public String getAvailableUrl() {
    if (url != null) {
      return url;
    }
    return Util.getString(getPlugin().getUrl(), "");
  }

  public void setLicense(String license) {
    if (Util.isEmpty(license)) {
      return;
    }
    this.license = license;
  }

  public String getAvailableLicense() {
    if (license != null) {
      return license;
    }
    return Util.getString(getPlugin().getLicense(), "");
  }

  public void setOpSave(boolean value) {
    // The submitted value is not read; being called at all turns the operation on.
    this.opSave = true;
    this.op = true;
  }

  public void setOpCancel(boolean value) {
    this.opCancel = true;
    this.op = true;
  }

  public void setOpStart(boolean value) {
    this.opStart = true;
    this.op = true;
  }

  public void setOpStop(boolean value) {
    this.opStop = true;
    this.op = true;
  }

  public void setOpDelete(boolean value) {
    this.opDelete = true;
    this.op = true;
  }
  
  public void setOpEnable(boolean value) {
    this.opEnable = true;
    this.op = true;
  }
  
  public void setOpDisable(boolean value) {
    this.opDisable = true;
    this.op = true;
  }
  
  public void setOpRequestActivation(boolean value) {
    this.opRequestActivation = true;
    this.op = true;
  }
  
  public void setOpRequestDeactivation(boolean value) {
    this.opRequestDeactivation = true;
    this.op = true;
  }

  public void setType(String[] values) {
    if (Util.isEmpty(values)) {
      return;
    }

    // Groups submitted types by key, e.g. "a|X" and "a|Y" give key "a" mapped to {X, Y}. The split
    // is at the first '|', so later bars stay in the type.
    this.typeMap = new HashMap<>();

    // Each value is "key|type"
    for (int i = 0; i < values.length; i++) {
      int sep = values[i].indexOf('|');
      String key = values[i].substring(0, sep);
      String val = values[i].substring(sep + 1);

      Set typeSet = this.typeMap.get(key);
      if (typeSet == null) {
        typeSet = new HashSet<>();
        this.typeMap.put(key, typeSet);
      }
      typeSet.add(val);
    }

  }

  public void setWorkflow(String[] values) {
    if (Util.isEmpty(values)) {
      return;
    }

    // Duplicates collapse into a set; an empty submission leaves the field null, and performSave
    // passes that null on.
    this.workflowSet = new HashSet<>(Arrays.asList(values));
  }

  public void setJar(String[] values) {
    if (Util.isEmpty(values)) {
      return;
    }

    this.jarSet = new HashSet<>(Arrays.asList(values));
  }

  public void setPublic(String[] values) {
    if (Util.isEmpty(values)) {
      return;
    }

    this.publicSet = new HashSet<>(Arrays.asList(values));
  }

  public void setPrivate(String[] values) {
    if (Util.isEmpty(values)) {
      return;
    }

    this.privateSet = new HashSet<>(Arrays.asList(values));
  }
}
