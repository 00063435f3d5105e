package com.daldator.jcms.plugin;

import com.daldator.io.IOUtil;
import com.daldator.io.SignatureDiffEntry;
import com.daldator.jcms.Channel;
import com.daldator.jcms.portlet.PortalManager;
import com.daldator.jcms.property.PropertyManager;
import com.daldator.jcms.replicamessage.ReplicaMessage;
import com.daldator.jcms.replicamessage.ReplicaMessageListener;
import com.daldator.jcms.replicamessage.ReplicaMessageManager;
import com.daldator.util.JProperties;
import com.daldator.util.LangProperties;
import com.daldator.util.Util;
import com.daldator.util.XmlUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.jsp.PageContext;

import org.apache.log4j.Logger;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Manages the plugins of the site: each directory WEB-INF/plugins/{name}/ holding a plugin.xml
 * descriptor is a plugin.
 * <p>
 * At start up, the channel has the manager load the descriptors ({@link #initPlugins()}): a plugin
 * is enabled unless the property "plugin.{name}.enabled" of the custom properties is false, and a
 * plugin depending on a plugin which is not active is disabled. Plugins are kept sorted so that a
 * plugin comes after the plugins it depends on. The manager then loads their properties and
 * registers the components of the active plugins (listeners, controllers, filters, templates,
 * hibernate mappings, REST resources...).
 * <p>
 * The main plugin is the plugin whose descriptor has the attribute main="true": its core properties
 * (the files of WEB-INF/plugins/{name}/properties/core/) are loaded after every other property and
 * cannot be changed from the administration.
 * <p>
 * In a JSync group, when the property "channel.plugin.sync.enabled" is true (default), the
 * activation of a plugin on the main leader is sent to the other replicas ("core/plugin" replica
 * messages), and the other replicas send their activation requests to the main leader.
 */
public class PluginManager implements ReplicaMessageListener {

  private static final Logger logger = Logger.getLogger(PluginManager.class);

  /** Property enabling the synchronization of the plugins in a JSync group. */
  public static final String PLUGIN_SYNC_PROP = "channel.plugin.sync.enabled";

  /** Type of the replica messages of the plugins. */
  public static final String REPLICA_MESSAGE_TYPE = "core/plugin";

  /** Descriptor of a plugin. */
  public static final String PLUGIN_XML = "plugin.xml";

  private static final PluginManager SINGLETON = new PluginManager();

  private Channel channel;

  /** Plugins by name. */
  private final Map<String, Plugin> pluginMap = new ConcurrentHashMap<>();

  /** Plugins, each after the plugins it depends on. */
  private volatile List<Plugin> pluginList = Collections.emptyList();

  private Plugin mainPlugin;

  private LangProperties mainPluginCoreProperties;

  /** JSPs included for each include target, by the active plugins. */
  private final Map<String, List<String>> includeCache = new ConcurrentHashMap<>();

  private PluginManager() {
  }

  public static PluginManager getInstance() {
    return SINGLETON;
  }

  /**
   * Same as {@link #getInstance()}.
   */
  public static PluginManager getPluginManager() {
    return SINGLETON;
  }

  /**
   * Binds the manager to the channel, before the properties are read.
   */
  public void init(Channel channel) {
    this.channel = channel;
    Plugin.channel = channel;
  }

  // ---------------------------------------------------------------------------------------------
  // Loading
  // ---------------------------------------------------------------------------------------------

  /**
   * @return the resolver of the entities of the plugin descriptors: a DTD is read from the file of
   *         the same name in WEB-INF/daldator/ when there is one
   */
  public EntityResolver getPluginEntityResolver() {
    return (publicId, systemId) -> {
      if (systemId == null || channel == null) {
        return null;
      }
      String name = systemId.substring(systemId.lastIndexOf('/') + 1);
      File dtd = new File(channel.getDaldatorPath(name));
      if (name.endsWith(".dtd") && dtd.exists()) {
        InputSource source = new InputSource(dtd.toURI().toString());
        source.setPublicId(publicId);
        return source;
      }
      return null;
    };
  }

  private SAXBuilder getBuilder() {
    SAXBuilder builder = XmlUtil.getBuilder();
    builder.setValidation(false);
    builder.setEntityResolver(getPluginEntityResolver());
    return builder;
  }

  /**
   * Loads the plugins of WEB-INF/plugins/ and computes their state.
   */
  public void initPlugins() {
    pluginMap.clear();
    File pluginsDir = new File(channel.getWebInfPath("plugins/"));
    File[] dirs = pluginsDir.listFiles(File::isDirectory);
    if (dirs != null) {
      Arrays.sort(dirs);
      for (File dir : dirs) {
        File descriptor = new File(dir, PLUGIN_XML);
        if (!descriptor.exists()) {
          continue;
        }
        try {
          Plugin plugin = new Plugin();
          plugin.load(getBuilder().build(descriptor), true);
          register(plugin);
        } catch (JDOMException | IOException | RuntimeException e) {
          logger.warn("Cannot load plugin descriptor " + descriptor + ": " + e.getMessage(), e);
        }
      }
    }

    // Enabled state, saved in the custom properties which are not read yet
    JProperties customProps = new JProperties();
    String customPath = PropertyManager.getInstance().getCustomPropFilePath();
    if (Util.notEmpty(customPath)) {
      File customFile = new File(channel.getRealPath(customPath));
      if (customFile.exists()) {
        try {
          customProps.load(customFile, true);
        } catch (IOException e) {
          logger.warn("Cannot read the enabled state of the plugins from " + customFile, e);
        }
      }
    }

    for (Plugin plugin : pluginMap.values()) {
      plugin.initDependencies(false);
    }
    sortPlugins();
    mainPlugin = null;
    for (Plugin plugin : pluginList) {
      boolean enabled = Util.toBoolean(customProps.get("plugin." + plugin.getName() + ".enabled"), true);
      plugin.init(enabled);
      plugin.initDependencies(true);
      if (Util.toBoolean(plugin.config.getRootElement().getAttributeValue("main"), false)) {
        mainPlugin = plugin;
      }
      logger.info("Plugin '" + plugin.getName() + "': initialized=" + plugin.isInitialized() + ", enabled=" + plugin.isEnabled());
    }
    clearCachedInclude();
  }

  /**
   * Sorts the plugins so that each comes after the plugins it depends on (by order and name
   * otherwise).
   */
  private void sortPlugins() {
    DirectedGraph<Plugin> graph = new DirectedGraph<>(true);
    for (Plugin plugin : pluginMap.values()) {
      graph.addNode(plugin);
      for (Plugin dependence : plugin.getDependenceSet()) {
        graph.addEdge(dependence, plugin);
      }
    }
    List<Plugin> sorted;
    try {
      sorted = TopologicalSort.sort(graph);
    } catch (IllegalArgumentException e) {
      logger.warn("Plugins have cyclic dependencies: " + e.getMessage());
      sorted = new ArrayList<>(new TreeSet<>(pluginMap.values()));
    }
    pluginList = Collections.unmodifiableList(sorted);
  }

  /**
   * Adds a plugin to the managed plugins, replacing the plugin of the same name.
   */
  public void register(Plugin plugin) {
    if (plugin == null || plugin.getName() == null) {
      return;
    }
    pluginMap.put(plugin.getName(), plugin);
    List<Plugin> list = new ArrayList<>();
    for (Plugin p : pluginList) {
      if (!p.getName().equals(plugin.getName())) {
        list.add(p);
      }
    }
    list.add(plugin);
    pluginList = Collections.unmodifiableList(list);
    clearCachedInclude();
  }

  /**
   * Checks the plugins against the channel (JSync, application server) once the properties are
   * loaded; a plugin whose dependencies were stopped is stopped.
   */
  public void setupPlugins() {
    for (Plugin plugin : pluginList) {
      plugin.setup();
    }
    for (Plugin plugin : pluginList) {
      plugin.initDependencies(true);
    }
  }

  /**
   * Writes the signature of the deployed plugins which have none.
   */
  public void signPlugins() {
    for (Plugin plugin : pluginList) {
      if (plugin.isDeployed()) {
        plugin.sign(false);
      }
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Access
  // ---------------------------------------------------------------------------------------------

  /**
   * @return the plugins, each after the plugins it depends on
   */
  public Collection<Plugin> getPlugins() {
    return pluginList;
  }

  /**
   * @return the plugin of the given name, or null
   */
  public Plugin getPlugin(String name) {
    return name == null ? null : pluginMap.get(name);
  }

  /**
   * @return true if the plugin of the given name exists and is active
   */
  public boolean isPluginActive(String name) {
    Plugin plugin = getPlugin(name);
    return plugin != null && plugin.isActive();
  }

  /**
   * @return the plugin providing the given type, or null
   */
  public Plugin findPluginProvidingType(String className) {
    for (Plugin plugin : pluginList) {
      if (plugin.isProvidingType(className)) {
        return plugin;
      }
    }
    return null;
  }

  /**
   * @return the plugin providing the given workflow, or null
   */
  public Plugin findPluginProvidingWorkflow(String workflowId) {
    for (Plugin plugin : pluginList) {
      if (plugin.isProvidingWorkflow(workflowId)) {
        return plugin;
      }
    }
    return null;
  }

  /**
   * @return the main plugin, or null
   */
  public Plugin getMainPlugin() {
    return mainPlugin;
  }

  /**
   * Enables the main plugin, once the store is loaded, if it has not been enabled yet: the main
   * plugin of a site is always active.
   */
  public void initMainPlugin() {
    if (mainPlugin == null) {
      return;
    }
    if (mainPlugin.isInitialized() && !mainPlugin.isEnabled()) {
      enablePlugin(mainPlugin);
    }
    if (!mainPlugin.isActive()) {
      logger.warn("The main plugin '" + mainPlugin.getName() + "' is not active: " + mainPlugin.getStatus());
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Properties
  // ---------------------------------------------------------------------------------------------

  /**
   * Adds the language properties of the plugins.
   */
  public void loadLanguageProperties(LangProperties properties, List<String> langList) {
    for (Plugin plugin : pluginList) {
      plugin.loadLanguageProperties(properties, langList);
    }
  }

  /**
   * Adds the properties of the plugins (only the type and packer ones for the inactive plugins).
   */
  public void loadProperties(LangProperties properties, List<String> langList) {
    for (Plugin plugin : pluginList) {
      plugin.loadProperties(properties);
    }
  }

  /**
   * Adds the core properties of the main plugin, over every other property.
   */
  public void loadMainPluginProperties(LangProperties properties, List<String> langList) {
    mainPluginCoreProperties = null;
    if (mainPlugin == null) {
      return;
    }
    File coreDir = new File(channel.getRealPath("WEB-INF/plugins/" + mainPlugin.getName() + "/properties/core"));
    File[] files = coreDir.listFiles((dir, name) -> name.endsWith(".prop"));
    if (files == null) {
      return;
    }
    Arrays.sort(files);
    LangProperties core = new LangProperties();
    for (File file : files) {
      try {
        core.load(file, true);
      } catch (IOException e) {
        logger.warn("Cannot load the core properties " + file, e);
      }
    }
    properties.putAll(core);
    mainPluginCoreProperties = core;
  }

  /**
   * @return the core properties of the main plugin, which cannot be changed; null without main
   *         plugin
   */
  public LangProperties getMainPluginCoreProperties() {
    return mainPluginCoreProperties;
  }

  // ---------------------------------------------------------------------------------------------
  // Components of the active plugins
  // ---------------------------------------------------------------------------------------------

  private List<Plugin> getActivePlugins() {
    List<Plugin> list = new ArrayList<>();
    for (Plugin plugin : pluginList) {
      if (plugin.isActive()) {
        list.add(plugin);
      }
    }
    return list;
  }

  public void registerPolicyFilter() {
    for (Plugin plugin : getActivePlugins()) {
      plugin.registerPolicyFilter();
    }
  }

  public void registerHibernateMapping() {
    for (Plugin plugin : getActivePlugins()) {
      plugin.registerHibernateMapping();
    }
  }

  public void registerTemplates() {
    for (Plugin plugin : getActivePlugins()) {
      plugin.registerTemplates();
    }
  }

  /**
   * @param before true for the listeners to register before the store is loaded
   */
  public void registerStoreListener(boolean before) {
    for (Plugin plugin : getActivePlugins()) {
      plugin.registerStoreListener(before);
    }
  }

  public void registerAuthenticationHandler() {
    for (Plugin plugin : getActivePlugins()) {
      plugin.registerAuthenticationHandler();
    }
  }

  public void registerQueryFilter() {
    for (Plugin plugin : getActivePlugins()) {
      plugin.registerQueryFilter();
    }
  }

  public void registerChannelListener() {
    for (Plugin plugin : getActivePlugins()) {
      plugin.registerChannelListener();
    }
  }

  public void registerAlertChannel() {
    for (Plugin plugin : getActivePlugins()) {
      plugin.registerAlertChannel();
    }
  }

  public void registerDBListener() {
    for (Plugin plugin : getActivePlugins()) {
      plugin.registerDBListener();
    }
  }

  public void registerDataController() {
    for (Plugin plugin : getActivePlugins()) {
      plugin.registerDataController();
    }
  }

  public void registerAlarmListener() {
    for (Plugin plugin : getActivePlugins()) {
      plugin.registerAlarmListener();
    }
  }

  public void registerCleanFilter() {
    for (Plugin plugin : getActivePlugins()) {
      plugin.registerCleanFilter();
    }
  }

  public void registerRestResource() {
    for (Plugin plugin : getActivePlugins()) {
      plugin.registerOpenApiResources();
    }
  }

  public void registerJSyncListener() {
    for (Plugin plugin : getActivePlugins()) {
      plugin.registerJSyncListener();
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Enable, disable
  // ---------------------------------------------------------------------------------------------

  public boolean enablePlugin(Plugin plugin) {
    return plugin != null && plugin.enablePlugin();
  }

  public boolean disablePlugin(Plugin plugin) {
    return plugin != null && plugin.disablePlugin();
  }

  /**
   * @return true if the plugins are synchronized in a JSync group (property
   *         "channel.plugin.sync.enabled", true by default)
   */
  public boolean isPluginSyncEnabled() {
    return channel != null && channel.getBooleanProperty(PLUGIN_SYNC_PROP, true);
  }

  /**
   * Listens to the plugin messages of the other replicas.
   */
  public void initReplicaMessageListener() {
    ReplicaMessageManager.getInstance().addListener(this);
  }

  /**
   * Applies a plugin message: "enable" and "disable" sent by the main leader, activation and
   * deactivation requests sent to the main leader.
   */
  @Override
  public void processMessage(ReplicaMessage message) {
    if (message == null || !REPLICA_MESSAGE_TYPE.equals(message.getType()) || !isPluginSyncEnabled()) {
      return;
    }
    Plugin plugin = getPlugin(message.getScope());
    if (plugin == null) {
      logger.warn("Replica message for unknown plugin '" + message.getScope() + "'");
      return;
    }
    String payload = message.getPayload();
    if ("enable".equals(payload)) {
      enablePlugin(plugin);
    } else if ("disable".equals(payload)) {
      disablePlugin(plugin);
    } else if ("request-for-activation".equals(payload) && channel.isMainLeader()) {
      plugin.activationRequestDate = new Date();
    } else if ("request-for-deactivation".equals(payload) && channel.isMainLeader()) {
      plugin.deactivationRequestDate = new Date();
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Packages and files
  // ---------------------------------------------------------------------------------------------

  /**
   * Reads the descriptor of the plugin packaged in an archive, without deploying it.
   *
   * @param archive a zip holding WEB-INF/plugins/{name}/plugin.xml
   * @return the plugin, not deployed; null if the archive holds no valid descriptor
   */
  public Plugin loadArchive(File archive) {
    if (archive == null || !archive.exists()) {
      return null;
    }
    try (ZipFile zip = new ZipFile(archive)) {
      ZipEntry descriptor = null;
      for (ZipEntry entry : Collections.list(zip.entries())) {
        String name = entry.getName().replace('\\', '/');
        if (name.startsWith("WEB-INF/plugins/") && name.endsWith("/" + PLUGIN_XML) && name.split("/").length == 4) {
          descriptor = entry;
          break;
        }
      }
      if (descriptor == null) {
        logger.warn("No plugin descriptor in archive " + archive);
        return null;
      }
      try (InputStream in = zip.getInputStream(descriptor)) {
        Plugin plugin = new Plugin();
        plugin.load(getBuilder().build(in), false);
        return plugin;
      }
    } catch (IOException | JDOMException | RuntimeException e) {
      logger.warn("Cannot load plugin archive " + archive + ": " + e.getMessage(), e);
      return null;
    }
  }

  /**
   * Deploys a plugin package of WEB-INF/plugins/ in the web application: its files are extracted,
   * and the plugin is reloaded from its descriptor. The site must then be restarted.
   *
   * @param plugin the plugin of the package
   * @param packageName the name of the package file
   * @return true if the plugin was deployed
   */
  public boolean deployPlugin(Plugin plugin, String packageName) {
    if (plugin == null || Util.isEmpty(packageName)) {
      return false;
    }
    File packageFile = new File(channel.getWebInfPath("plugins/" + packageName));
    File webapp = new File(channel.getWebappPath());
    try {
      if (!packageFile.getCanonicalPath().startsWith(new File(channel.getWebInfPath("plugins/")).getCanonicalPath() + File.separator)
          || !packageFile.exists()) {
        return false;
      }
      IOUtil.unzip(packageFile, webapp);
      File descriptor = new File(channel.getWebInfPath("plugins/" + plugin.getName() + "/" + PLUGIN_XML));
      if (!descriptor.exists()) {
        logger.warn("Package " + packageName + " does not hold the descriptor of plugin " + plugin.getName());
        return false;
      }
      Plugin deployed = new Plugin();
      deployed.load(getBuilder().build(descriptor), true);
      deployed.setRestart(true);
      register(deployed);
      logger.info("Plugin '" + deployed.getName() + "' deployed from " + packageName + ". The site must be restarted.");
      return true;
    } catch (IOException | JDOMException | RuntimeException e) {
      logger.warn("Cannot deploy plugin package " + packageName + ": " + e.getMessage(), e);
      return false;
    }
  }

  /**
   * Deletes a plugin package of WEB-INF/plugins/.
   *
   * @return true if the package was deleted
   */
  public boolean performDeletePackage(String packageName) {
    if (Util.isEmpty(packageName)) {
      return false;
    }
    File pluginsDir = new File(channel.getWebInfPath("plugins/"));
    File packageFile = new File(pluginsDir, packageName);
    try {
      if (!packageFile.getCanonicalPath().startsWith(pluginsDir.getCanonicalPath() + File.separator) || !packageFile.isFile()) {
        return false;
      }
    } catch (IOException e) {
      return false;
    }
    return packageFile.delete();
  }

  /**
   * Deletes the files of a deployed plugin, and forgets the plugin; an enabled plugin is disabled
   * first.
   *
   * @return true if the plugin files were deleted
   */
  public boolean deletePluginFiles(Plugin plugin) {
    if (plugin == null || !plugin.isDeployed()) {
      return false;
    }
    if (plugin.isEnabled()) {
      disablePlugin(plugin);
    }
    boolean deleted = true;
    for (String path : plugin.getAllPathSet(true, true)) {
      File file = new File(channel.getRealPath(path));
      if (file.isFile() && !file.delete()) {
        logger.warn("Cannot delete plugin file " + file);
        deleted = false;
      }
    }
    for (String dir : new String[] { "WEB-INF/plugins/" + plugin.getName(), "plugins/" + plugin.getName() }) {
      File file = new File(channel.getRealPath(dir));
      if (file.exists() && !IOUtil.deepDelete(file)) {
        logger.warn("Cannot delete plugin directory " + file);
        deleted = false;
      }
    }
    pluginMap.remove(plugin.getName());
    List<Plugin> list = new ArrayList<>(pluginList);
    list.remove(plugin);
    pluginList = Collections.unmodifiableList(list);
    clearCachedInclude();
    return deleted;
  }

  /**
   * Writes the descriptor being edited of a plugin in its plugin.xml, and reloads the plugin from
   * it.
   */
  public void saveConfig(Plugin plugin) {
    if (plugin == null || plugin.configToSave == null) {
      return;
    }
    File descriptor = new File(channel.getWebInfPath("plugins/" + plugin.getName() + "/" + PLUGIN_XML));
    descriptor.getParentFile().mkdirs();
    Format format = Format.getPrettyFormat();
    format.setEncoding("UTF-8");
    try (OutputStream out = new FileOutputStream(descriptor)) {
      new XMLOutputter(format).output(plugin.configToSave, out);
      plugin.load(plugin.configToSave, plugin.isDeployed());
      plugin.configToSave = null;
      clearCachedInclude();
    } catch (IOException e) {
      logger.warn("Cannot save plugin descriptor " + descriptor, e);
    }
  }

  /**
   * @return the signature differences of each plugin (the files changed since it was signed)
   */
  public Map<Plugin, Set<SignatureDiffEntry>> performDiffPlugins() {
    Map<Plugin, Set<SignatureDiffEntry>> map = new LinkedHashMap<>();
    for (Plugin plugin : pluginList) {
      Set<SignatureDiffEntry> diff = plugin.diff();
      if (Util.notEmpty(diff)) {
        map.put(plugin, diff);
      }
    }
    return map;
  }

  /**
   * Returns the paths of the files of the chosen plugins.
   *
   * @param source with the java sources
   * @param all with the generated files of the types
   * @param disabled with the initialized plugins which are disabled
   * @param stopped with the plugins which are not initialized
   * @param active with the active plugins
   * @param prefix added before each path, may be null
   * @param main with the main plugin
   * @return the paths, sorted
   */
  public Set<String> getAllPathSet(boolean source, boolean all, boolean disabled, boolean stopped, boolean active, String prefix, boolean main) {
    Set<String> paths = new TreeSet<>();
    for (Plugin plugin : pluginList) {
      if (plugin == mainPlugin && !main) {
        continue;
      }
      boolean selected = plugin.isActive() ? active : (plugin.isInitialized() ? disabled : stopped);
      if (!selected) {
        continue;
      }
      for (String path : plugin.getAllPathSet(source, all)) {
        paths.add(prefix == null ? path : prefix + path);
      }
    }
    return paths;
  }

  /**
   * Adds the portal css files of the active plugins (plugins/{name}/css/portal/).
   */
  public void getCssFiles(List<File> fileList, FileFilter filter) {
    for (Plugin plugin : getActivePlugins()) {
      File dir = new File(channel.getRealPath("plugins/" + plugin.getName() + "/" + PortalManager.PORTAL_CSS_DIRECTORY));
      File[] files = dir.listFiles(filter);
      if (files != null) {
        Arrays.sort(files);
        fileList.addAll(Arrays.asList(files));
      }
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Includes and access
  // ---------------------------------------------------------------------------------------------

  /**
   * Includes in the page the JSPs the active plugins declare for the given target (attribute
   * "include" of their files).
   */
  public void performInclude(String target, PageContext pageContext) {
    if (Util.isEmpty(target) || pageContext == null) {
      return;
    }
    List<String> paths = includeCache.computeIfAbsent(target, t -> {
      List<String> list = new ArrayList<>();
      for (Plugin plugin : getActivePlugins()) {
        list.addAll(plugin.getIncludeCollection(t));
      }
      return list;
    });
    for (String path : paths) {
      try {
        pageContext.include(path.startsWith("/") ? path : "/" + path);
      } catch (Exception e) {
        logger.warn("Cannot include " + path + " in " + target, e);
      }
    }
  }

  /**
   * Forgets the JSPs included by the plugins, after a change of their state.
   */
  public void clearCachedInclude() {
    includeCache.clear();
  }

  /**
   * Tells whether a resource of the web application may be accessed: the resources of a plugin
   * (plugins/{name}/...) may only be accessed while it is active.
   *
   * @param path the path of the resource in the web application
   */
  public boolean checkResourceAccess(String path) {
    if (path == null) {
      return true;
    }
    String p = path.replace('\\', '/');
    while (p.startsWith("/")) {
      p = p.substring(1);
    }
    if (!p.startsWith("plugins/")) {
      return true;
    }
    int slash = p.indexOf('/', "plugins/".length());
    String name = slash < 0 ? p.substring("plugins/".length()) : p.substring("plugins/".length(), slash);
    Plugin plugin = getPlugin(name);
    return plugin == null || plugin.isActive();
  }

}
