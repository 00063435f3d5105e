/*
 * Models one plugin from its XML descriptor and drives its lifecycle. load reads the root
 * attributes, the label and description maps and the type and workflow ids; initDependencies, init
 * and setup then set the initialized, stopped and enabled flags. enablePlugin registers the
 * declared components with the channel or a manager and records an undo callback for each in
 * unregisterMap, which disablePlugin runs. The getXPath methods turn the descriptor into
 * webapp-relative file paths used for signing, diffing and packaging. The updateX methods edit
 * configToSave, a clone made by resetConfigToSave that PluginManager writes back; the static
 * channel is shared by every instance.
 */
package com.daldator.jcms.plugin;

import com.daldator.io.FileDateComparator;
import com.daldator.io.IOUtil;
import com.daldator.io.Signature;
import com.daldator.io.SignatureDiffEntry;
import com.daldator.jcms.Channel;
import com.daldator.jcms.ChannelListener;
import com.daldator.jcms.CustomCleanFilter;
import com.daldator.jcms.DataController;
import com.daldator.jcms.JcmsInfo;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.QueryFilter;
import com.daldator.jcms.TypeEntry;
import com.daldator.jcms.TypeTemplateEntry;
import com.daldator.jcms.alert.AlertChannel;
import com.daldator.jcms.alert.AlertManager;
import com.daldator.jcms.authentication.AuthenticationHandler;
import com.daldator.jcms.db.DBListener;
import com.daldator.jcms.db.HibernateManager;
import com.daldator.jcms.i18n.I18nUtil;
import com.daldator.jcms.policy.PolicyFilter;
import com.daldator.jcms.policy.PolicyManager;
import com.daldator.jcms.replicamessage.ReplicaMessage;
import com.daldator.jcms.rest.JcmsRestResource;
import com.daldator.jcms.rest.RestManager;
import com.daldator.jcms.shortcut.ShortcutManager;
import com.daldator.jcms.ui.IconManager;
import com.daldator.jcms.widget.WidgetUtil;
import com.daldator.jdring.AlarmEntry;
import com.daldator.jdring.AlarmListener;
import com.daldator.jdring.PastDateException;
import com.daldator.jstore.StoreListener;
import com.daldator.jstore.jsync.JSyncListener;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.LangProperties;
import com.daldator.util.Util;
import com.daldator.util.XmlUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.apache.oro.text.regex.MalformedPatternException;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Class representing a Plugin
 */
public class Plugin implements Comparable<Plugin> {
  
  /**
   * Logger for messages about plugins as a whole, kept apart from the per-instance logger, which
   * is named "jcmsplugin." plus the plugin name and is recreated in load once the descriptor name
   * is known.
   */
  public static Logger          jcmsLogger         = Logger.getLogger(Plugin.class);

  /**
   * Static, so it is shared by every Plugin instance. It is assigned from Channel.getChannel() in
   * the name-based constructor and read by almost every method that resolves a path, registers a
   * component or reads a property.
   */
  protected static Channel      channel            = null;

  public static final String    REVISION           = "$Revision: 135295 $";

  /**
   * File name joined to WEB-INF/plugins/<name>/ by getSignaturePath; sign writes a Signature there
   * and diff reads it back to compare with a freshly computed one.
   */
  public static final String    SIGNATURE          = "signature.xml";

  /**
   * CHANGELOG through ICON_PNG, CONFIGURATION and PROPERTIES_EDITOR are relative to the public
   * directory plugins/<name>/ and resolved by getPublicPath; DEFAULT_PROPERTIES_EDITOR,
   * DEFAULT_PREVIEW and DEFAULT_ICON are webapp-relative fallbacks returned unchanged when the
   * plugin's own file does not exist.
   */
  public static final String    CHANGELOG          = "docs/changelog.txt";

  public static final String    DOCUMENTATION      = "docs/index.html";

  public static final String    JAVADOC            = "docs/javadoc/index.html";

  public static final String    LICENSE            = "docs/license.txt";

  public static final String    PREVIEW            = "docs/images/preview.jpg";

  public static final String    PREVIEW_PNG        = "docs/images/preview.png";

  public static final String    ICON               = "docs/images/icon.gif";

  public static final String    ICON_PNG           = "docs/images/icon.png";

  public static final String    CONFIGURATION      = "custom/admin.jsp";

  public static final String    PROPERTIES_EDITOR  = "custom/doEditProperties.jsp";

  public static final String    DEFAULT_PROPERTIES_EDITOR  = "admin/doEditPluginProperties.jsp";

  public static final String    DEFAULT_PREVIEW    = "images/daldator/logos/puzzle.jpg";

  public static final String    DEFAULT_ICON       = "images/daldator/icons/plugin.gif";

  /**
   * Descriptor element names for the three file areas. Paths listed under private-files are
   * resolved below WEB-INF/plugins/<name>/, under public-files below plugins/<name>/, and under
   * webapp-files from the webapp root.
   */
  public static final String    XML_PRIVATE        = "private-files";
  public static final String    XML_PUBLIC         = "public-files";
  public static final String    XML_WEBAPP         = "webapp-files";

  public static final String    XML_TYPES          = "types";
  public static final String    XML_TYPE           = "type";

  public static final String    XML_DEPENDENCIES   = "dependencies";
  public static final String    XML_DEPENDENCY     = "dependency";

  /**
   * The plugincomponents element holds one child per component, tagged storelistener, dblistener,
   * datacontroller and so on, each naming its implementation in a class attribute; the register
   * and fillPluginComponentPath methods look children up by these tag names.
   */
  public static final String    XML_COMPONENTS     = "plugincomponents";
  public static final String    XML_HIBERNATE      = "hibernate";
  public static final String    XML_OPENAPI        = "openapi";
  public static final String    XML_OPENAPI_RESOURCE        = "resource";

  /**
   * Parsed descriptor set by load. Registration and dependency methods call getRootElement on it
   * directly, while the path getters check for null first and return an empty result.
   */
  protected Document            config             = null;

  /**
   * Working copy for edits; it is null until resetConfigToSave clones config. Every update method
   * calls getRootElement on it, so resetConfigToSave must be called before any of them.
   */
  protected Document            configToSave       = null;

  protected Logger              logger;

  /**
   * Set by load from its argument; initBuild reads build.prop only when this is true.
   */
  protected boolean             isDeployed         = false;

  protected boolean             isLoaded           = false;

  /**
   * Cleared by a missing dependency, a failed component creation, or a version, JSync or
   * application-server mismatch. Several register methods stop as soon as they see it false, and
   * isActive requires it together with isEnabled.
   */
  protected boolean             isInitialized      = false;

  protected boolean             isEnabled          = false;

  /**
   * Set from the descriptor's initialize attribute by init and by setStopped, which also clears
   * isInitialized; getStatus reports "stopped" only when both the enabled and initialized checks
   * above it did not apply.
   */
  protected boolean             isStopped          = false;

  /**
   * Drives the warning icon in getStatusIcons; isRestart below drives the refresh icon and is what
   * mustRestart returns.
   */
  protected boolean             isWarned           = false;

  protected boolean             isRestart          = false;
  
  /**
   * Date of user's request to activate the plugin<br/>
   * Reset after enablePlugin()
   */
  protected Date                activationRequestDate;
  
  /**
   * Date of user's request to deactivate the plugin<br/>
   * Reset after disablePlugin()
   */
  protected Date                deactivationRequestDate;

  /**
   * Root name attribute of the descriptor; load throws PluginException when it is empty. It is
   * joined into nearly every path, property key and logger name of the class.
   */
  protected String              name               = null;

  protected String              version            = null;

  /**
   * Value of the root jcms attribute, handed to JcmsInfo.RELEASE.matches by checkJCMSVersion; an
   * empty value means no constraint.
   */
  protected String              jcms               = null;

  /**
   * Primary sort key in compareTo, read from the order attribute and defaulting to 0 when missing
   * or not a number.
   */
  protected int                 order              = 0;

  /**
   * Every dependency that resolved to a known plugin, filled by initDependencies whatever its
   * checkActive argument.
   */
  protected Set<Plugin>            dependenceSet      = new HashSet<>();

  /**
   * Only dependencies whose active attribute is not false, and only when initDependencies ran with
   * checkActive; getDependentPluginSet looks for this plugin in other plugins' sets.
   */
  protected Set<Plugin>            activeDependenceSet= new HashSet<>();
  
  /**
   * Lazy cache of the transitive closure of dependenceSet. Once getAllDependenceSet has built it,
   * it is not recomputed, so a call made before initDependencies caches whatever dependenceSet
   * held at that moment.
   */
  protected Set<Plugin>            allDependenceSet;

  protected boolean             jsync              = false;

  /**
   * Fragments of the application-server name, split on "|" from the appserver attribute; an empty
   * array lets checkAppServer accept any server.
   */
  protected String[]            appserver          = null;

  protected String              url                = null;

  protected String              author             = null;

  protected String              license            = null;

  /**
   * Language to label, read from the descriptor and then replaced in setup by a map updated from
   * plugin.<name>.label properties; getLabel falls back to the plugin name when no value is found.
   */
  protected Map<String, String> labelMap           = null;

  protected Map<String, String> descriptionMap      = null;
  
  protected Set<String>       typeNameSet        = new HashSet<>();
                            
  protected Set<String>       workflowIdSet      = new HashSet<>();     

  /**
   * Accumulates every non-language property loaded by loadPropertyFile, including protected keys;
   * getEditableProperties lists from it and disablePlugin passes it to deleteShortcuts.
   */
  protected JProperties         pluginProp         = new JProperties();

  /**
   * Key is the registered object and value is the callback that undoes its registration;
   * unregisterAllComponents calls each callback with its own key. Registrations that cover several
   * types chain their callbacks with merge and Consumer::andThen.
   */
  protected Map<Object, Consumer<Object>> unregisterMap = new HashMap<>();

  /**
   * Build information loaded lazily from build.prop by initBuild; it stays null when the plugin is
   * not deployed or the file is missing.
   */
  protected JProperties         build;

  protected String              buildTime          = "";

  /**
   * Leaves every field at its default; load must be called before any method that reads config or
   * name.
   */
  public Plugin() {
  }

  // TODO: better code manual quick creation
  public Plugin(String pluginName) {

    // Sets the static channel, which affects every Plugin instance, not just this one.
    channel = Channel.getChannel();
    // Do not start with a number or contains spaces
    this.name = Util.buildCamelID(pluginName);
    this.logger = Logger.getLogger("jcmsplugin." + this.name);

    String New = this.name;
    // Removes every occurrence of the four words. For a name "FooPlugin", New is "FooPlugin", NEW
    // is "Foo" and new_ is "foo"; "ModuleFooPlugin" would also give "Foo".
    String NEW = New.replaceAll("Plugin", "").replaceAll("Module", "").replaceAll("plugin", "").replaceAll("module", "");
    String new_ = NEW.toLowerCase();

    try {

      // Get release templates path
      File tmpSrcFile = new File(channel.getDaldatorPath("plugin.release/public-files/"));
      File tmpPrivFile = new File(channel.getDaldatorPath("plugin.release/private-files/"));

      // Set new user files path
      File tmpDstFile = new File(channel.getRealPath("plugins/" + this.name));
      File tmpDstPrivFile = new File(channel.getRealPath("WEB-INF/plugins/" + this.name));

      // Performs path creation (public and private)
      tmpDstFile.mkdirs();
      tmpDstPrivFile.mkdirs();

      // Make the file filters to remove svn and cvs directories
      FileFilter tmpFileFilter = new FileFilter() {
        
        @Override
        public boolean accept(File f) {
          if (f == null) {
            return false;
          }
          if (f.isDirectory()) {
            if (".svn".equalsIgnoreCase(f.getName()) || ".cvs".equalsIgnoreCase(f.getName())) {
              return false;
            }
          }
          return true;
        }
      };

      // Copy public and private first level files
      IOUtil.deepCopy(tmpSrcFile, tmpDstFile, false, tmpFileFilter);
      IOUtil.deepCopy(tmpPrivFile, tmpDstPrivFile, false, tmpFileFilter);

      // Replace labels in plugin descriptor
      File tmpRep = new File(tmpDstPrivFile + "/plugin.xml");
      // The patterns are regular expressions, hence the escaped braces. Because each placeholder
      // keeps its braces, {NamePlugin} and {Name} cannot match each other's text.
      IOUtil.searchAndReplace(tmpRep, new String[] { "\\{NamePlugin\\}", "\\{Name\\}", "\\{name\\}" }, new String[] { New, NEW, new_ });

      // Create the structure
      SAXBuilder builder = XmlUtil.getBuilder();
      // Validation is turned on and DTD references are resolved through the PluginManager
      // resolver; a descriptor that fails validation throws JDOMException, which the catch below
      // only logs.
      builder.setValidation(true);
      builder.setEntityResolver(PluginManager.getPluginManager().getPluginEntityResolver());
      Document doc = builder.build(tmpRep);

      // And load it
      this.load(doc, true);

    } catch (IOException ie) {
      logger.warn("IOException: " + ie.getMessage(), ie);
      jcmsLogger.warn("Plugin instanciation failed: " + ie.getMessage(), ie);
    } catch (JDOMException je) {
      logger.warn("JDOMException: " + je.getMessage(), je);
      jcmsLogger.warn("Plugin instanciation failed: " + je.getMessage(), je);
    }

  }

  /**
   * Replaces this plugin's descriptor and every field derived from it. Missing attributes take
   * defaults: version "0.1", order 0, jsync true, and url, author and license empty. For
   * appserver="tomcat|jboss" the array becomes {"tomcat","jboss"}; no attribute gives an empty
   * split.
   */
  public void load(Document config, boolean isDeployed) {

    this.isDeployed = isDeployed;
    this.config = config;

    Element root = config.getRootElement();
    this.name = root.getAttributeValue("name");
    this.version = Util.getString(root.getAttributeValue("version"), "0.1");
    this.order = Util.toInt(root.getAttributeValue("order"), 0);
    this.jsync = Util.toBoolean(root.getAttributeValue("jsync"), true);
    this.appserver = Util.split(Util.getString(root.getAttributeValue("appserver"), ""), "|");
    this.jcms = root.getAttributeValue("jcms"); // JCMS version
    this.url = Util.getString(root.getAttributeValue("url"), "");
    this.author = Util.getString(root.getAttributeValue("author"), "");
    this.license = Util.getString(root.getAttributeValue("license"), "");

    this.labelMap = XmlUtil.getLangChildrenMap(root, "label");
    this.descriptionMap = XmlUtil.getLangChildrenMap(root, "description");
    
    // The XPath is relative to the root. On failure the previous typeNameSet is kept and only a
    // warning is logged; the workflow block below behaves the same.
    try {
      List<Attribute> typeNameAttrSet = XmlUtil.getNodeList(root, XML_TYPES + '/' + XML_TYPE + "/@name");
      if (typeNameAttrSet != null) {
        // The stream result replaces the set rather than adding to it, so types from an earlier
        // load do not survive a reload.
        this.typeNameSet = typeNameAttrSet.stream().map(a -> a.getValue()).collect(Collectors.toSet());
      }
    } catch (JDOMException xdome) {
      logger.warn("An exception occured while retrieving type name list", xdome);
    }
    
    try {
      List<Attribute> workflowIdAttrSet = XmlUtil.getNodeList(root, "workflows/workflow/@id");
      if (workflowIdAttrSet != null) {
        this.workflowIdSet = workflowIdAttrSet.stream().map(a -> a.getValue()).collect(Collectors.toSet());
      }
    } catch (JDOMException xdome) {
      logger.warn("An exception occured while retrieving workflow ID list", xdome);
    }

    // The name is checked only after the other fields have been overwritten, so a descriptor
    // without a name leaves those new values in place, throws PluginException and keeps isLoaded
    // unchanged.
    if (Util.isEmpty(this.name)) {
      throw new PluginException("Plugin name is empty");
    }
    this.isLoaded = true;
    // The logger is recreated because the descriptor name may differ from the name derived in the
    // constructor.
    this.logger = Logger.getLogger("jcmsplugin." + this.name);
    logger.debug("Plugin loaded: " + this.name);
  }

  /**
   * Retrieve the path of the Plugin JAR relative to {@link Channel#getWebappPath()}
   * @return Path of the plugin jar
   */
  public String getJarPath() {
    // For a plugin named FooPlugin this is "WEB-INF/lib/FooPlugin.jar"; performPackage and
    // getSignature both use it.
    return "WEB-INF/lib/" + getName() + ".jar";
  }

  
  /**
   * Builds the downloadable zip at getPackagePath. Each file from getAllPathSet is copied into a
   * temporary tree that mirrors the webapp. Files under WEB-INF/classes go instead to a second
   * temporary tree, which is zipped into the plugin jar inside the first tree before the whole
   * tree is zipped. It returns false on the first copy or zip failure.
   */
  public boolean performPackage(boolean source) {
    // Récupère tous les chemins vers les fichier du plugin
    // Pour chaque chemin, on regarde s'il contient des classes à envoyer
    // dans un jar et que le chemin vers ce jar doit être ajouté lui aussi
    Set<String> fileSet = getAllPathSet(source, false);
    // getAllPathSet always adds build.prop; it is dropped so the package does not carry this
    // installation's build data.
    fileSet.remove("WEB-INF/plugins/" + name + "/build.prop");
    File destDir = IOUtil.createTempDir();

    String jarPath = getJarPath();
    // Adding the jar path copies a jar already present in the webapp; when none exists it is
    // skipped quietly by the check below. If classes are copied, the zip step writes the jar to
    // the same location in destDir, replacing any copied jar.
    fileSet.add(jarPath);

    File classesTmpDir = IOUtil.createTempDir();
    File jarFile = new File(destDir, jarPath);
    String classPrefix = "WEB-INF/classes/";
    int classPrefixLength = classPrefix.length();
    boolean isClassesFilesCopied = false;

    Set<String> webappSet = getWebappsPath();
    for (String path : fileSet) {
      // copie chaque fichier à sa place dans un dossier temporaire
      File srcFile = new File(channel.getRealPath(path));
      if (!srcFile.exists()) {
        if (!path.equals(jarPath)) {
          logger.info("Skipping file '" + path + "' while performing package");
        }
        continue;
      }

      File dstFile = null;
      // Class files go into the jar unless the same path is declared as a webapp file, in which
      // case they stay loose in the package.
      if (path.startsWith(classPrefix) && !webappSet.contains(path)) {
        // Les classes doivent être exclues car elles seront rassemblées
        // dans le Jar
        dstFile = new File(classesTmpDir, path.substring(classPrefixLength));
        isClassesFilesCopied = true;
      } else {
        dstFile = new File(destDir, path);
      }
      try {
        IOUtil.deepCopy(srcFile, dstFile, false, JcmsUtil.getIgnoredResourcesFileFiler());
      } catch (IOException e) {
        logger.warn("Error while packaging: "+e.getMessage());
        // The method stops on the first copy error, before any zip is written.
        return false;
      }
    }

    // Ajout le Jar qui contient les fichiers classes

    try {
      if (isClassesFilesCopied) {
        jarFile.getParentFile().mkdirs();
        // The third argument is the count of leading path characters cut from each entry name. For
        // a temporary directory "/tmp/abc" it is 8 + 1 = 9, so "/tmp/abc/com/x/A.class" is stored
        // as "com/x/A.class".
        IOUtil.zip(classesTmpDir, jarFile.getAbsolutePath(), classesTmpDir.getAbsolutePath().length() + File.separator.length(), null);
      }
      // Une fois le dossier temporaire rempli, on le compresse dans un .zip
      // téléchargeable.
      IOUtil.zip(destDir, channel.getRealPath(getPackagePath()), destDir.getAbsolutePath().length() + File.separator.length(), null);
      return true;
    } catch (IOException e) {
      logger.warn("Error while packaging: "+e.getMessage());
      return false;
    }
  }

  /**
   * Get the Set of all the packages that have been created for this Plugin.
   * <p>
   * The Set is sorted by <i>lastModified()</i> value and contains package in the "WEB-INF/plugins" directory
   * with the plugin package name as a prefix. (<i>AdherentDirectoryBasicPlugin_3.0*.zip</i>)
   * 
   * @return The set inner {@link File} of the plugin's packages. 
   */
  public Set<File> getPackageSet() {
    // Entries are ordered by FileDateComparator. Since a TreeSet treats files that compare equal
    // as duplicates, only one of two such files is kept.
    Set<File> packageSet = new TreeSet<>(new FileDateComparator());
    File[] fileArray = new File(channel.getRealPath("WEB-INF/plugins")).listFiles();

    // The match ignores case and only checks the start of the name, so for "FooPlugin" a file
    // "FooPluginExtra_2.zip" is also included.
    String prefix = name.toLowerCase();
    for (File file : fileArray) {
      String fileName = file.getName().toLowerCase();
      if (fileName.startsWith(prefix) && fileName.endsWith(".zip")) {
        packageSet.add(file);
      }
    }
    return packageSet;
  }

  /**
   * Resolves each dependencies/dependency name to a loaded plugin through PluginManager. With
   * checkActive false it only fills dependenceSet. With checkActive true, an uninitialized
   * dependency stops this plugin, and an inactive dependency whose active attribute is not false
   * disables it. A missing dependency clears isInitialized whatever the flag.
   */
  public void initDependencies(boolean checkActive) {

    PluginManager manager = PluginManager.getPluginManager();

    Element dependencies = config.getRootElement().getChild(XML_DEPENDENCIES);
    if (dependencies == null) {
      logger.debug("No dependencies");
      return;
    }
    List<?> children = dependencies.getChildren(XML_DEPENDENCY);
    if (Util.isEmpty(children)) {
      logger.debug("No dependencies");
      return;
    }

    for (Object o : children) {
      Element dependency = (Element) o;
      String dependenceName = dependency.getAttributeValue("name");
      if (Util.isEmpty(dependenceName)) {
        continue;
      }
      // Get Plugin
      Plugin dependencePlugin = manager.getPlugin(dependenceName);
      if(dependencePlugin == null) {
        logger.warn("Plugin '" + name + "' : missing dependency: " + dependenceName);
        // Clearing isInitialized without leaving the loop lets every missing dependency be logged
        // in one pass.
        setInitialized(false);
        continue;
      }
      
      if (checkActive) {		
        // Existing, let's check the state and store dependency to compute
        // It has to be initialized to accept dependency
        if (!dependencePlugin.isInitialized()) {
          logger.warn("Plugin '" + name + "' : dependency '" + dependenceName + "' is not initialized. Stop this plugin.");
          // setStopped also clears isInitialized, so isActive turns false for this plugin.
          setStopped();
        }
        // It has to be enabled to accept dependency
        if (Util.toBoolean(dependency.getAttributeValue("active"), true)) {
          activeDependenceSet.add(dependencePlugin);
          if (!dependencePlugin.isActive()) {
            logger.warn("Plugin '" + name + "' : dependency '" + dependenceName + "' is not active. Disable this plugin.");
            // The flag is cleared directly rather than through disablePlugin, so no components are
            // unregistered and the enabled property is not saved.
            isEnabled = false;
          }
        }
      }
      // This is reached whether or not checkActive was set, so dependenceSet always lists every
      // resolved dependency.
      dependenceSet.add(dependencePlugin);
    }

    if (logger.isDebugEnabled()) {
      logger.debug("Plugin dependencies initialized [" + Util.join(dependenceSet, "|") + "]");
    }
  }

  /**
   * Returns the cached transitive closure, building it on first call through
   * getAllDependenceSetVisitor.
   */
  public Set<Plugin> getAllDependenceSet() {
    if (allDependenceSet == null) {
      allDependenceSet = new HashSet<>();
      getAllDependenceSetVisitor(allDependenceSet);
    }
    return allDependenceSet;
  }

  /**
   * Depth-first walk that adds each dependency and then its own dependencies. The contains check
   * ends cycles: if A depends on B and B on A, A's walk adds B, then from B adds A, then finds B
   * already present and stops, giving {A, B}, which includes A itself.
   */
  private void getAllDependenceSetVisitor(Set<Plugin> pluginSet) {
    for (Plugin plugin : dependenceSet) {
      if (pluginSet.contains(plugin)) {
        continue;
      }
      pluginSet.add(plugin);
      plugin.getAllDependenceSetVisitor(pluginSet);
    }
  }
  
  /**
   * Retrieve all active plugins that directly declare the current plugin
   * as an activation dependency.
   * 
   * @return the Set of all dependent activated plugins.
   */
  public Set<Plugin> getDependentPluginSet() {
    // Only direct dependents are returned. A plugin qualifies only if it is active and lists this
    // plugin in its activeDependenceSet, so a dependency declared with active="false" does not
    // count.
    return PluginManager.getInstance().getPlugins()
        .stream()
        .filter(plugin -> plugin.getActiveDependenceSet().contains(this))
        .filter(plugin -> plugin.isActive())
        .collect(Collectors.toSet());
  }

  /**
   * Resets the lifecycle flags from the descriptor and the given enabled state. initialize="false"
   * leaves the plugin uninitialized and stopped. A version mismatch then clears isInitialized but
   * does not set isStopped, so the two states report differently in getStatus.
   */
  public void init(boolean isEnabled) {

    Element root = config.getRootElement();
    this.isInitialized = Util.toBoolean(root.getAttributeValue("initialize"), true);
    this.isStopped = !this.isInitialized;
    this.isEnabled = isEnabled;

    if (!checkJCMSVersion()) {
      setInitialized(false);
      logger.warn("Stopping setup: Plugin not compatible with current JCMS Version");
      jcmsLogger.warn("Stopping Plugin '" + Util.getString(root.getAttributeValue("name"), "") + "' not compatible with current JCMS Version");
    }

    if (logger.isDebugEnabled()) {
      // getAllDependenceSet runs here only when debug logging is on, and that call fills the
      // dependency cache at this point.
      String message = "Plugin " + (this.isInitialized ? "" : "not") + " initialized ";
      message += " [" + Util.join(getAllDependenceSet(), "|") + "]";
      logger.debug(message);
    }
  }

  /**
   * Applies label and description overrides from properties, then checks JSync and
   * application-server compatibility. An incompatible plugin only has isInitialized cleared;
   * nothing is unregistered here.
   */
  public void setup() {
    logger.debug("Setup");

    // Override keys look like plugin.FooPlugin.label.<lang>-style entries read by JcmsUtil under
    // the prefix "plugin.FooPlugin.label".
    labelMap = JcmsUtil.getLangMapUpdatedFromProperties(labelMap, "plugin." + getName() + ".label");
    descriptionMap = JcmsUtil.getLangMapUpdatedFromProperties(descriptionMap, "plugin." + getName() + ".description");

    // Check JSync
    if (channel.isJSyncEnabled() && !jsync) {
      setInitialized(false);
      logger.warn("Stopping setup: Plugin not compatible with Jsync");
      jcmsLogger.warn("Stopping Plugin '" + this.name + "' not compatible with Jsync");
    }
    // Check AppServer
    if (!checkAppServer()) {
      setInitialized(false);
      logger.warn("Stopping setup: Plugin not compatible with current Application Server");
      jcmsLogger.warn("Stopping Plugin '" + this.name + "' not compatible with current Application Server");
    }

  }

  /**
   * The server name is lowercased but the configured fragments are not, so a fragment matches only
   * when written in lower case: for the name "Apache Tomcat", "tomcat" matches and "Tomcat" does
   * not.
   */
  protected boolean checkAppServer() {
    String server = channel.getAppServerInfo().getName().toLowerCase();
    boolean isCompatible = Util.isEmpty(appserver);
    // The loop stops at the first match; null entries in the array are skipped.
    for (int i = 0; !isCompatible && i < appserver.length; i++) {
      if (appserver[i] == null) {
        continue;
      }
      if (server.indexOf(appserver[i]) >= 0) {
        isCompatible = true;
      }
    }
    return isCompatible;
  }
  
  protected boolean checkJCMSVersion() {
    if (Util.isEmpty(jcms)) {
      return true;
    }
    return JcmsInfo.RELEASE.matches(jcms);
  }

  /**
   * Writes the current Signature to signature.xml. Without force an existing file is kept and
   * false is returned; an IO error is logged and also gives false.
   */
  public boolean sign(boolean force) {
    File file = new File(channel.getRealPath(getSignaturePath()));
    if (!force && file.exists()) {
      // Don't sign just if force not enable
      return false;
    }
    Signature sig = getSignature();
    try {
      sig.write(file);
      return true;
    } catch (IOException e) {
      logger.warn("Erreur while signing plugin files: " + e.getMessage(), e);
    }
    return false;
  }
  
  /**
   * Returns null when no signature file exists yet, which callers can tell apart from an empty set
   * meaning no differences.
   */
  public Set<SignatureDiffEntry> diff() {
    File file = new File(channel.getRealPath(getSignaturePath()));
    if (!file.exists()) {
      return null;
    }
    Signature oldSign = Signature.read(file);
    Signature sig = getSignature();
    return Signature.diff(oldSign, sig);
  }

  /**
   * Signs every file in getAllPathSet with sources, plus the plugin jar and package only when they
   * exist on disk. The result is stamped with the plugin name, the channel URID, the type "plugin"
   * and the current date.
   */
  public Signature getSignature() {
    
    Set<String> pathSet = getAllPathSet(true, false);
    File jar = new File(channel.getRealPath(getJarPath()));
    if (jar.exists()) {
      pathSet.add(getJarPath());
    }
    File pack = new File(channel.getRealPath(getPackagePath()));
    if (pack.exists()) {
      pathSet.add(getPackagePath());
    }

    Signature sig = new Signature(name, channel.getUrid(), "plugin", new Date());
    // File keys are cut by the webapp path length so they are stored relative to the webapp.
    int subIndex = channel.getWebappPath().length();
    // The two ignore properties are joined with "|" into one mask; a malformed mask raises
    // MalformedPatternException, which is logged for that path only while the others are still
    // signed.
    String deploySkipMask = channel.getProperty("deploy-mgr.ignore-file") + '|' + channel.getProperty("deploy-mgr.ignore-sign");
    
    for (String path : pathSet) {
      File file = new File(channel.getRealPath(path));
      // Declared paths that are missing on disk are left out of the signature.
      if(!file.exists()) continue;
      try {
        Signature.signFiles(sig.getMap(), file, subIndex, deploySkipMask);
      } catch (MalformedPatternException e) {
        logger.warn("getSignature: an exception occured while signing the plugin", e);
      }
    }
    
    return sig;
  }

  public List<TypeTemplateEntry> getTypeTemplateEntries() {
    return retrieveTypeTemplateEntries(false);
  }

  protected void registerTemplates() {
    retrieveTypeTemplateEntries(true);
  }

  /**
   * Reads types/templates elements, whose type attribute names the type class, and builds a
   * TypeTemplateEntry for each template child. With withRegister true each entry is also added to
   * its TypeEntry, and an undo callback is recorded so unregisterAllComponents can remove it.
   */
  private List<TypeTemplateEntry> retrieveTypeTemplateEntries(boolean withRegister) {
    Element types = config.getRootElement().getChild(XML_TYPES);
    List<TypeTemplateEntry> templateList = new ArrayList<>();
    if (types == null) {
      return templateList;
    }
    List<?> tmpTemplates = types.getChildren("templates");
    if (tmpTemplates == null) {
      return templateList;
    }
    for (Object o8 : tmpTemplates) {
      Element element = (Element) o8;
      TypeEntry typeEntry = getTypeEntryFromElement(element, XML_TYPE);
      if (typeEntry == null) {
        continue;
      }
      String typeDirBase = "types/" + typeEntry.getClassName() + '/';
      Set<TypeTemplateEntry> typeEntryList = getTypeTemplateEntriesFromElement(typeEntry.getClassName(), element, typeDirBase);
      // An empty result is logged, but the loop goes on with the next templates element.
      if (Util.isEmpty(typeEntryList)) {
        logger.warn("Wrong plugin's templates description for type " + typeEntry.getClassName());
      }
      templateList.addAll(typeEntryList);
      if (withRegister) {
        // Register templateList to TypeEntry
        for (TypeTemplateEntry templateEntry : typeEntryList) {
          typeEntry.addTemplateEntry(templateEntry);
          // The callback captures this typeEntry, so on unregister the template is removed from
          // the same TypeEntry it was added to.
          unregisterMap.put(templateEntry, registered -> {
            typeEntry.removeTemplateEntry((TypeTemplateEntry) registered);
          });
        }
      }
    }
    return templateList;
  }

  /**
   * Get templates informations for a type
   * 
   * @param typeEntryName
   *          the classname of the type
   * @param root
   *          Element with templates informations
   * @param typeDirBase
   *          the base directory of type's templates
   * @return A {@link Set} of {@link TypeTemplateEntry} or an empty Set if there is no templates
   */
  private Set<TypeTemplateEntry> getTypeTemplateEntriesFromElement(String typeEntryName, Element root, String typeDirBase) {

    // Template files normally live under the plugin's public directory. With dir="type" they are
    // taken from the type's own directory: for type Foo in FooPlugin the prefix is
    // "plugins/FooPlugin/types/Foo/" by default and "types/Foo/" with dir="type".
    Set<TypeTemplateEntry> typeTemplateEntrySet = new HashSet<>();
    List<?> templatesElementList = root.getChildren("template");
    if (Util.isEmpty(templatesElementList)) {
      return typeTemplateEntrySet;
    }

    for (Object o : templatesElementList) {
      Element tmplElt = (Element) o;
      String dir = tmplElt.getAttributeValue("dir");
      String prefix = typeDirBase;

      if (dir == null || !dir.equals("type")) {
        prefix = "plugins/" + name + '/' + prefix;
      }
      TypeTemplateEntry templateEntry = TypeTemplateEntry.decodeTemplate(typeEntryName, tmplElt, prefix);
      // Marks each entry as coming from a plugin, distinguishing it from the type's own templates.
      templateEntry.setPlugged(true);
      typeTemplateEntrySet.add(templateEntry);
    }
    return typeTemplateEntrySet;
  }

  /**
   * Returns null when the attribute is missing or the class cannot be resolved; resolveClass
   * already logs the cause.
   */
  private TypeEntry getTypeEntryFromElement(Element root, String attrName) {
    String typeName = root.getAttributeValue(attrName);
    if (typeName == null) {
      logger.warn("No specified atribute " + attrName + " (bypassing...)");
      return null;
    }

    Class<?> typeClass = resolveClass(typeName);
    if (typeClass == null) {
      return null;
    }
    return channel.getTypeEntry(typeClass);
  }

  /**
   * Collects files whose include attribute lists the given localization value among "|"-separated
   * values, taken from type files, public files and webapp files. Public and webapp files are also
   * searched inside nested elements, while for types only direct file children of each type
   * element are checked.
   */
  protected Collection<String> getIncludeCollection(String localization) {
    Element root = config.getRootElement();

    Collection<String> pathCollection = new ArrayList<>();

    // Add types files
    Element types = root.getChild(XML_TYPES);
    if (types != null) {
      List<?> typeList = types.getChildren(XML_TYPE);
      if (Util.notEmpty(typeList)) {
        for (Object o2 : typeList) {
          Element dependency = (Element) o2;
          String typeName = dependency.getAttributeValue("name");
          if (typeName == null) {
            logger.warn("Missing attribute 'name' while parsing types (bypassing...)");
            continue;
          }
          String typeEntryDir = "types/" + typeName + '/';
          // update is false, so children of the type element other than file elements are not
          // searched.
          fillElementPath(pathCollection, dependency.getChildren(), typeEntryDir, "file", false, "include", localization);
        }
      }
    }

    fillElementPath(pathCollection, root.getChildren(XML_PUBLIC), "plugins/" + name + "/", "file", true, "include", localization);
    // The webapp prefix here is "/", while getWebappsPath uses an empty prefix for the same
    // elements.
    fillElementPath(pathCollection, root.getChildren(XML_WEBAPP), "/", "file", true, "include", localization);
    return pathCollection;
  }

  /**
   * Runs every register method in a fixed order; registerStoreListener(false) registers only
   * listeners that are not marked beforeStoreLoad. Hibernate mappings are not registered here.
   */
  public void registerAllComponents() {
    registerAlarmListener();
    registerAlertChannel();
    registerAuthenticationHandler();
    registerChannelListener();
    registerCleanFilter();
    registerDataController();
    registerDBListener();
    registerJSyncListener();
    registerOpenApiResources();
    registerPolicyFilter();
    registerQueryFilter();
    registerStoreListener(false);
    registerTemplates();
  }

  /**
   * Each callback receives its own key, which is the object passed to the add call it undoes.
   */
  public void unregisterAllComponents() {
    unregisterMap.entrySet()
                 .stream()
                 .forEach(entry -> entry.getValue().accept(entry.getKey()));
  }

  /**
   * Returns false without changes when the plugin is not initialized or is already enabled.
   * Otherwise it registers components, reloads properties, clears caches, persists
   * plugin.<name>.enabled=true, initializes channel listeners, regenerates shortcuts and notifies
   * the JSync cluster.
   */
  public boolean enablePlugin() {
    if (!isInitialized || isEnabled) {
      return false;
    }
    logger.info("Enable plugin '" + name + "'...");
    this.isEnabled = true;
    // Clearing the request date makes getStatus stop reporting a pending activation request.
    this.activationRequestDate = null;

    // Register plugin components
    registerAllComponents();

    // Reload properties
    channel.reloadProperties();

    // Clear cache
    channel.getCacheManager().removeAllEntries();
    
    // Clear dependency Cache
    PluginManager.getInstance().clearCachedInclude();

    // Update property
    JProperties prop = new JProperties();
    // Persisted so the enabled state applies after a restart; disablePlugin writes "false" to the
    // same key.
    prop.put("plugin." + name + ".enabled", "true");
    channel.updateAndSaveProperties(prop, false);

    initChannelListeners();
    
    ShortcutManager.getInstance().generateShortcuts();

    logger.info("Plugin '" + name + "' has been successfully enabled.");
    
    // -- Notify other Cluster Nodes
    notifyJSyncCluster();
    
    return true;
  }
  
  /**
   * Calls initAfterStoreLoad on each ChannelListener declared by the plugin; an exception from one
   * is logged and the others still run.
   */
  private void initChannelListeners() {
    List<ChannelListener> channelListenerList = getPluginComponents(ChannelListener.class);
    if (Util.isEmpty(channelListenerList)) {
      return;
    }
    for (ChannelListener listener : channelListenerList) {
      try {
        listener.initAfterStoreLoad();
      } catch (Exception e) {
        logger.error("An exception occurs while initializing ChannelListener for plugin '" + name + "'", e);
      }
    }
  }

  /**
   * Returns false when already disabled. Otherwise it runs every undo callback, reloads
   * properties, clears caches, has PluginManager register templates again, deletes the shortcuts
   * defined in pluginProp, persists plugin.<name>.enabled=false and notifies the cluster.
   */
  public boolean disablePlugin() {
    if (!isEnabled) {
      return false;
    }
    logger.info("Disable plugin '" + name + "'...");
    this.isEnabled = false;
    // Clearing the request date makes getStatus stop reporting a pending deactivation request.
    this.deactivationRequestDate = null;

    // Unregister plugin components
    unregisterAllComponents();

    // Reload properties
    channel.reloadProperties();

    // Clear cache
    channel.getCacheManager().removeAllEntries();

    // Clear dependency Cache
    PluginManager.getInstance().clearCachedInclude();

    // Re-register templates
    PluginManager.getInstance().registerTemplates();

    // Delete plugin shortcut
    ShortcutManager.getInstance().deleteShortcuts(pluginProp);

    // Update property
    JProperties prop = new JProperties();
    prop.put("plugin." + name + ".enabled", "false");
    channel.updateAndSaveProperties(prop, false);

    logger.info("Plugin '" + name + "' has been successfully disabled.");

    // -- Notify other Cluster Nodes
    notifyJSyncCluster();

    return true;
  }

  /**
   * Registers storelistener components for one phase: before=true selects those with
   * beforeStoreLoad="true", before=false the rest. Without a types attribute the listener is added
   * for all data; otherwise it is added once per resolvable type class. The repeat attribute is
   * passed as the isRootOnly argument.
   */
  protected void registerStoreListener(boolean before) {
    Element root = config.getRootElement();
    Element pluginComponents = root.getChild(XML_COMPONENTS);
    if (pluginComponents == null) {
      return;
    }
    List<?> StoreListenerList = pluginComponents.getChildren("storelistener");
    if (StoreListenerList == null) {
      return;
    }

    for (Object o9 : StoreListenerList) {
      Element tmpStoreListener = (Element) o9;
      String className = tmpStoreListener.getAttributeValue("class");
      String[] typeListNameList = Util.split(tmpStoreListener.getAttributeValue("types"), "| ");
      boolean isRootOnly = Util.toBoolean(tmpStoreListener.getAttributeValue("repeat"), false);
      boolean isBefore = Util.toBoolean(tmpStoreListener.getAttributeValue("beforeStoreLoad"), false);

      // Listeners of the other phase are skipped here and handled by the call with the opposite
      // flag.
      if (before != isBefore) {
        continue;
      }

      StoreListener sl = (StoreListener) createPluginComponent(className);
      if (sl == null) {
        continue;
      }
      // A failed creation clears isInitialized, so this return stops registering the rest;
      // listeners registered earlier in the loop stay registered.
      if (!isInitialized()) {
        return;
      }

      if (Util.isEmpty(typeListNameList)) {
        channel.addStoreListener(sl, isRootOnly);
        unregisterMap.put(sl, registered -> {
            channel.removeStoreListener((StoreListener) registered);
        });
      } else {
        for (String typeName : typeListNameList) {
          Class<?> typeClass = resolveClass(typeName);
          if (typeClass == null) {
            continue;
          }
          channel.addStoreListener(sl, typeClass, isRootOnly);
          // merge chains one removal per type with Consumer::andThen. For types "A|B" the stored
          // callback removes the listener for A and then for B.
          unregisterMap.merge(sl, registered -> {
            channel.removeStoreListener((StoreListener) registered, typeClass);
          }, Consumer::andThen);
        }
      }
      logger.info("Register: " + className);
    }
  }

  /**
   * Registers dblistener components, which require a types attribute; each is added once per
   * resolvable type class. A component without types is created and then skipped with a warning.
   */
  protected void registerDBListener() {
    Element root = config.getRootElement();
    Element pluginComponents = root.getChild(XML_COMPONENTS);
    if (pluginComponents == null) {
      return;
    }
    List<?> DBListenerList = pluginComponents.getChildren("dblistener");
    if (DBListenerList == null) {
      return;
    }

    for (Object o8 : DBListenerList) {
      Element tmpDBListener = (Element) o8;
      String className = tmpDBListener.getAttributeValue("class");
      String[] typeListNameList = Util.split(tmpDBListener.getAttributeValue("types"), "| ");

      DBListener dbl = (DBListener) createPluginComponent(className);
      if (dbl == null) {
        continue;
      }

      if (Util.isEmpty(typeListNameList)) {
        logger.warn("No specified types: " + className + " (bypassing...)");
        continue;
      }
      if (!isInitialized()) {
        return;
      }

      for (String typeName : typeListNameList) {
        Class<?> typeClass = resolveClass(typeName);
        if (typeClass == null) {
          continue;
        }
        channel.addDBListener(dbl, typeClass);
        // The undo callback removes the listener through removeDBListener without a type argument.
        unregisterMap.put(dbl, registered -> {
          channel.removeDBListener((DBListener) registered);
        });
      }
      logger.info("Register: " + className);
    }
  }

  /**
   * Registers jsynclistener components with the channel; they take no type list.
   */
  protected void registerJSyncListener() {
    Element root = config.getRootElement();
    Element pluginComponents = root.getChild(XML_COMPONENTS);
    if (pluginComponents == null) {
      return;
    }
    List<?> JSyncListenerList = pluginComponents.getChildren("jsynclistener");
    if (JSyncListenerList == null) {
      return;
    }

    for (Object o7 : JSyncListenerList) {
      Element tmpJsynclistener = (Element) o7;
      String className = tmpJsynclistener.getAttributeValue("class");
      JSyncListener jsl = (JSyncListener) createPluginComponent(className);
      if (jsl == null) {
        continue;
      }
      if (!isInitialized()) {
        return;
      }
      channel.addJSyncListener(jsl);
      unregisterMap.put(jsl, registered -> {
        channel.removeJSyncListener((JSyncListener) registered);
      });
      logger.info("Register: " + className);
    }
  }

  /**
   * Registers datacontroller components per type class. Like store listeners, a types attribute is
   * required and per-type undo callbacks are chained with merge.
   */
  protected void registerDataController() {
    Element root = config.getRootElement();
    Element pluginComponents = root.getChild(XML_COMPONENTS);
    if (pluginComponents == null) {
      return;
    }
    List<?> DataControllerList = pluginComponents.getChildren("datacontroller");
    if (DataControllerList == null) {
      return;
    }

    for (Object o6 : DataControllerList) {
      Element tmpDatacontroller = (Element) o6;
      String className = tmpDatacontroller.getAttributeValue("class");
      String[] typeListNameList = Util.split(tmpDatacontroller.getAttributeValue("types"), "| ");

      DataController dc = (DataController) createPluginComponent(className);
      if (dc == null) {
        continue;
      }

      if (Util.isEmpty(typeListNameList)) {
        logger.warn("No specified types: " + className + " (bypassing...)");
        continue;
      }
      if (!isInitialized()) {
        return;
      }

      for (String typeName : typeListNameList) {
        Class<?> typeClass = resolveClass(typeName);
        if (typeClass == null) {
          continue;
        }
        channel.addDataController(dc, typeClass);
        unregisterMap.merge(dc, registered -> {
          channel.removeDataController((DataController) registered, typeClass);
        }, Consumer::andThen);
      }
      logger.info("Register: " + className);
    }
  }

  /**
   * Builds an AlarmEntry for each alarmlistener and groups the entries by manager name, in
   * declaration order, before adding them. schedule wins over frequency when both are set; a
   * frequency that is not a number becomes -1; the manager defaults to "PluginAlarmManager".
   * Nothing is added when the plugin is not initialized by the end of collection.
   */
  protected void registerAlarmListener() {
    Element root = config.getRootElement();
    Element pluginComponents = root.getChild(XML_COMPONENTS);
    if (pluginComponents == null) {
      return;
    }
    List<?> AlarmListenerList = pluginComponents.getChildren("alarmlistener");
    if (AlarmListenerList == null) {
      return;
    }
    
    String className = null;
    Map<String, Set<AlarmEntry>> managersEntryMap = new LinkedHashMap<>();
    try {
      for (Object o5 : AlarmListenerList) {
        Element tmpAlarmListener = (Element) o5;
        className = tmpAlarmListener.getAttributeValue("class");
        String alarmEntrySchedule = tmpAlarmListener.getAttributeValue("schedule");
        String alarmEntryFrequency = tmpAlarmListener.getAttributeValue("frequency");
        String alarmManagerName = Util.getString(tmpAlarmListener.getAttributeValue("manager"), "PluginAlarmManager");
        if (Util.isEmpty(alarmEntrySchedule) && Util.isEmpty(alarmEntryFrequency)) {
          logger.warn("Skipping AlarmListener: Missing schedule or frequency attribute");
          continue;
        }

        AlarmListener pluginAlarmListener = (AlarmListener) createPluginComponent(className);
        if (pluginAlarmListener == null) {
          continue;
        }
        
        AlarmEntry alarmEntry = null;
        if (Util.notEmpty(alarmEntrySchedule)) {
          alarmEntry = new AlarmEntry(alarmEntrySchedule, pluginAlarmListener);
        } else {
          alarmEntry = new AlarmEntry(Util.toInt(alarmEntryFrequency, -1), true, pluginAlarmListener);
        }
        // Puts the AlarmEntry into the managersEntryMap
        if (!managersEntryMap.containsKey(alarmManagerName)) {
          managersEntryMap.put(alarmManagerName, Util.getHashSet(new AlarmEntry[] { alarmEntry }));
        } else {
          managersEntryMap.get(alarmManagerName).add(alarmEntry);
        }
        
        logger.info("Register: " + className);
      }
    } catch (PastDateException pde) {
      logger.warn("Exception while initialising AlarmEntry \"" + className + "\"(skipping): " + pde.getMessage(), pde);
    } catch (ParseException pe) {
      logger.warn("Exception while initialising AlarmEntry \"" + className + "\" (skipping): " + pe.getMessage(), pe);
    }
    
    // Controls the initialization of the plugin
    if (!isInitialized()) {
      return;
    }
    // Add the AlarmEntries to the corresponding AlarmManager given by the <alarmlistener> tag in the plugin.xml.
    for (Map.Entry<String, Set<AlarmEntry>> entry : managersEntryMap.entrySet()) { 
      for (AlarmEntry alarmEntry : entry.getValue()) { 
        try {
          // The manager name is captured so the undo callback looks the manager up again by name
          // when it runs.
          final String alarmManagerName = entry.getKey();
          channel.getAlarmManager(entry.getKey()).addAlarm(alarmEntry);
          unregisterMap.put(alarmEntry, registered -> {
            channel.getAlarmManager(alarmManagerName).removeAlarm((AlarmEntry) registered);
          });
        } catch (PastDateException e) {
          logger.warn("Exception while initialising AlarmEntry \"" + name + "\" (skipping): " + e.getMessage(), e);
        }
      }
    }
  }

  /**
   * Registers alertchannel components with the AlertManager singleton captured before the loop.
   */
  protected void registerAlertChannel() {
    Element root = config.getRootElement();
    Element pluginComponents = root.getChild(XML_COMPONENTS);
    if (pluginComponents == null) {
      return;
    }
    List<?> AlertChannelList = pluginComponents.getChildren("alertchannel");
    if (AlertChannelList == null) {
      return;
    }

    AlertManager am = AlertManager.getInstance();
    for (Object o4 : AlertChannelList) {
      Element tmpAC = (Element) o4;
      String className = tmpAC.getAttributeValue("class");
      AlertChannel ac = (AlertChannel) createPluginComponent(className);
      if (ac == null) {
        continue;
      }
      if (!isInitialized()) {
        return;
      }
      am.addAlertChannel(ac);
      unregisterMap.put(ac, registered -> {
        am.removeAlertChannel((AlertChannel) registered);
      });
      logger.info("Register: " + className);
    }
  }

  /**
   * Tag is derived by getPluginComponents from the class short name, here "channellistener"; the
   * query, policy and authentication filters below use "queryfilter", "policyfilter" and
   * "authenticationhandler" the same way.
   */
  protected void registerChannelListener() {
    List<ChannelListener> listenerList = getPluginComponents(ChannelListener.class);
    for (ChannelListener cl : listenerList) {
      channel.addChannelListener(cl);
      unregisterMap.put(cl, registered -> {
        channel.removeChannelListener((ChannelListener) registered);
      });
    }
  }

  protected void registerQueryFilter() {
    List<QueryFilter> filterList = getPluginComponents(QueryFilter.class);
    for (QueryFilter qf : filterList) {
      channel.addQueryFilter(qf);
      unregisterMap.put(qf, registered -> {
        channel.removeQueryFilter((QueryFilter) registered);
      });
    }
  }

  protected void registerCleanFilter() {
    // The tag is explicit because the derived tag would be "customcleanfilter", while descriptors
    // use "cleanfilter".
    List<CustomCleanFilter> filterList = getPluginComponents(CustomCleanFilter.class, "cleanfilter");
    for (CustomCleanFilter cf : filterList) {
      channel.addCleanFilter(cf);
      unregisterMap.put(cf, registered -> {
        channel.removeCleanFilter((CustomCleanFilter) registered);
      });
    }
  }

  protected void registerPolicyFilter() {
    List<PolicyFilter> filterList = getPluginComponents(PolicyFilter.class);
    for (PolicyFilter pf : filterList) {
      PolicyManager.addPolicyFilter(pf);
      unregisterMap.put(pf, registered -> {
        PolicyManager.removePolicyFilter((PolicyFilter) registered);
      });
    }
  }

  protected void registerAuthenticationHandler() {
    List<AuthenticationHandler> filterList = getPluginComponents(AuthenticationHandler.class);
    for (AuthenticationHandler pf : filterList) {
      channel.addAuthenticationHandler(pf);
      unregisterMap.put(pf, registered -> {
        channel.removeAuthenticationHandler((AuthenticationHandler) registered);
      });
    }
  }

  /**
   * Derives the tag from the class short name in lower case and returns null for a null class.
   */
  protected <T extends PluginComponent> List<T> getPluginComponents(Class<T> cls) {
    if (cls == null) {
      return null;
    }
    return getPluginComponents(cls, (Util.getClassShortName(cls)).toLowerCase());
  }

  /**
   * Provides all plugin components identified by a class and a tag.
   * The {@code tag} parameter is used to retrieve all associated elements
   * from the plugin descriptor by tag name, each element containing the canonical 
   * class name of the associated plugin component.
   * 
   * @param <T> The return parameter of type {@link PluginComponent} or subclass
   * @param cls The class matching T
   * @param tag The tag for retrieving elements from the plugin descriptor
   * @return A {@link List} of T elements
   */
  protected <T extends PluginComponent> List<T> getPluginComponents(Class<T> cls, String tag) {

    // Returns null only for a null class or a missing name; a missing plugincomponents element or
    // tag gives an empty list.
    if (cls == null || this.name == null) {
      return null;
    }

    Element pluginComponents = config.getRootElement().getChild(XML_COMPONENTS);
    if (pluginComponents == null) {
      return new ArrayList<>(0);
    }
    List<?> componentList = pluginComponents.getChildren(tag);
    if (componentList == null) {
      return new ArrayList<>(0);
    }

    List<T> res = new ArrayList<>(componentList.size());
    for (Object o : componentList) {
      Element component = (Element) o;
      // Checked on every pass because createPluginComponent can clear isInitialized; after such a
      // failure the components already created are dropped and an empty list is returned.
      if (!isInitialized()) {
        return new ArrayList<>(0);
      }
      T pc = createPluginComponent(component.getAttributeValue("class"));
      if (pc == null) {
        continue;
      }
      res.add(pc);
      logger.info("Register: " + pc.getClass().getName());
    }
    return res;
  }

  /**
   * Resolves the class by name and delegates. A class that does not resolve reaches the other
   * overload as null, which logs and clears isInitialized.
   */
  private <T extends PluginComponent> T createPluginComponent(String componentName) {
    T pc = null;
    try {
      Class<T> cls = resolveClass(componentName);
      pc = createPluginComponent(cls);
    } catch (Throwable t) {
      logger.warn("Exception while creating plugin component " + componentName + " : " + t.getMessage(), t);
      setInitialized(false);
    }
    return pc;
  }
  
  /**
   * Instantiates the class through its no-argument constructor and calls init with this plugin.
   * Any failure, including init returning false, clears isInitialized and returns null. Components
   * that also implement JPropertiesListener are subscribed to channel property changes.
   */
  private <T extends PluginComponent> T createPluginComponent(Class<T> cls) {

    if (cls == null) {
      logger.warn("Cannot create plugin component since class is null. Do not initialize plugin " + getName());
      setInitialized(false);
      return null;
    }

    try {
      // A class that does not implement PluginComponent fails the cast to PluginComponent here; a
      // class without a no-argument constructor lands in the Throwable branch.
      PluginComponent pc = cls.getDeclaredConstructor().newInstance();
      if (!pc.init(this)) {
        logger.warn("Cannot init PluginItem: " + cls.getName() + " (bypassing...)");
        setInitialized(false);
        return null;
      }
      if (pc instanceof JPropertiesListener) {
        channel.getChannelProperties().addPropertiesListener((JPropertiesListener) pc);
      }
      return (T) pc;
    } catch (ClassCastException cce) {
      logger.warn(cls.getName() + " probably does not implement the PluginComponent interface", cce);
      setInitialized(false);
    } catch (IllegalAccessException iae) {
      logger.warn("Could not call the default constructor of the PluginComponent '" + cls.getName() + "'", iae);
      setInitialized(false);
    } catch (InstantiationException ie) {
      logger.warn("Could not instantiate the PluginComponent '" + cls.getName() + "'", ie);
      setInitialized(false);
    } catch (Throwable t) {
      logger.warn("Exception while creating plugin component '" + cls.getName() + "'", t);
      setInitialized(false);
    }
    return null;
  }

  /**
   * Adds each hibernate/mapping resource to HibernateManager. It is not called from
   * registerAllComponents and records no undo callback.
   */
  protected void registerHibernateMapping() {
    Element root = config.getRootElement();
    Element hibernateMapping = root.getChild(XML_HIBERNATE);
    if (hibernateMapping == null) {
      return;
    }
    List<?> mappingList = hibernateMapping.getChildren("mapping");
    if (mappingList == null) {
      return;
    }

    for (Object o2 : mappingList) {
      Element mapping = (Element) o2;
      String mappingResource = mapping.getAttributeValue("resource");
      HibernateManager.getInstance().addResource(mappingResource);
      logger.info("Register hibernate mapping: " + mappingResource);
    }
  }

  /**
   * Maps each resource's uriTemplate to its resolved class in declaration order and registers the
   * whole map with RestManager under this plugin. Two resources with the same uriTemplate keep
   * only the later class. The map object itself is the unregisterMap key.
   */
  protected void registerOpenApiResources() {
    Element root = config.getRootElement();
    Element openapiResource = root.getChild(XML_OPENAPI);
    if (openapiResource == null) {
      return;
    }
    List<?> resourceList = openapiResource.getChildren(XML_OPENAPI_RESOURCE);
    if (resourceList == null) {
      return;
    }

    Map<String, Class<? extends JcmsRestResource>> resourceMap = new LinkedHashMap<>();
    for (Object o : resourceList) {
      Element restResource = (Element) o;
      String classname = restResource.getAttributeValue("class");
      String uriTemplate = restResource.getAttributeValue("uriTemplate");
      if (Util.isEmpty(uriTemplate)) {
        logger.warn("Skipping RestResource: Missing uriTemplate attribute");
        continue;
      }
      Class<?> cls = resolveClass(classname);
      if (cls == null) {
        continue;
      }
      // The cast is unchecked, so a class that is not a JcmsRestResource is not rejected here.
      resourceMap.put(uriTemplate, (Class<? extends JcmsRestResource>) cls);
      logger.info("Register: " + classname);   
    }
    
    RestManager.getInstance().addResourcesMap(this, resourceMap);
    unregisterMap.put(resourceMap, registered -> {
      RestManager.getInstance().removeResources((Map<String, Class<? extends JcmsRestResource>>) registered);
  });
  }

  /**
   * Loads the plain property files from WEB-INF/plugins/<name>/properties; a null language list
   * selects the non-language branch of loadPropertyFile.
   */
  protected void loadProperties(LangProperties properties) {
    String prop = "WEB-INF/plugins/" + this.name + "/properties";
    loadProperties(prop, properties, null);
  }

  /**
   * Loads the plugin's language files, then an optional override directory. For FooPlugin the
   * default override path is "WEB-INF/plugins/LangPatchPlugin/properties/languages/FooPlugin/";
   * because it is loaded second, its files are applied after the plugin's own.
   */
  protected void loadLanguageProperties(LangProperties properties, List<String> loadedLangList) {
    // Load the plugin's own language files
    loadProperties("WEB-INF/plugins/" + this.name + "/properties/languages", properties, loadedLangList);
    // Try to load a language patch override
    loadProperties(channel.getProperty("channel.plugin.i18n-override.path", "WEB-INF/plugins/LangPatchPlugin/properties/languages/${pluginName}/")
                          .replace("${pluginName}", name),
                   properties,
                   loadedLangList);
  }
  
  /**
   * Does nothing when the path is missing or is a plain file; only direct children are read, not
   * subdirectories.
   */
  private void loadProperties(String prop, LangProperties properties, List<String> loadedLangList) {
    File propPath = new File(channel.getRealPath(prop));
    if (!propPath.exists() || propPath.isFile()) {
      return;
    }
    File[] listFiles = propPath.listFiles();

    if (Util.isEmpty(listFiles)) {
      return;
    }
    for (File f : listFiles) {
      loadPropertyFile(f, properties, loadedLangList);
    }
  }
  
  private void loadPropertyFile(File file, LangProperties properties, List<String> loadedLangList) {
    // Only regular files ending in ".prop" are read.
    if (file.isDirectory() || !file.getName().endsWith(".prop")) {
      return;
    }
    try {

      if (loadedLangList != null) {
        // Get language
        String name = file.getName();
        // The language is the file name up to the first dot: "fr.prop" gives "fr", and keys are
        // loaded with the prefix "fr.".
        String lang = name.substring(0, name.indexOf('.'));
        if (isActive()) {
          properties.load(file, lang + '.');
        } else {
          JProperties pluginold = new JProperties();
          pluginold.load(file, lang + '.');
          // firstNode skips the language prefix, 3 for "fr.". An inactive plugin keeps only keys
          // such as "fr.types.Foo.label" or "fr.workflows.x", so labels of its types and workflows
          // stay available.
          int firstNode = lang.length() + 1;
          for (Map.Entry<String, String> pluginEntry : pluginold.entrySet()) {
            String pluginKey = pluginEntry.getKey();
            // load only information about types and workflows
            if (pluginKey.startsWith("types.", firstNode) || pluginKey.startsWith("workflows.", firstNode)) {
              properties.put(pluginKey, pluginEntry.getValue());
            }
          }
        }
      } else {
        // The local variable shadows the pluginProp field; the field is updated from it a few
        // lines below.
        JProperties pluginProp = new JProperties();
        pluginProp.load(file, true);
        // For an inactive plugin every key except channel.packer.minify-exclusion-regex.* is
        // dropped and its protected keys are cleared, so almost none of its settings reach the
        // channel.
        if (!isActive()) {
          pluginProp.getProtectedKeySet().clear();
          pluginProp.entrySet().removeIf(entry -> !entry.getKey().startsWith("channel.packer.minify-exclusion-regex."));
        }

        // Merge it at the end of the list
        properties.getLoadedFiles().remove(file);
        properties.getLoadedFiles().add(file);
        this.pluginProp.putAll(pluginProp);
        this.pluginProp.addProtectedKeys(pluginProp.getProtectedKeySet());
        for (Map.Entry<String, String> pluginEntry : pluginProp.entrySet()) {
          String pluginKey = pluginEntry.getKey();
          String type = WidgetUtil.getPropertyEditor(pluginKey);
          String shortKey = WidgetUtil.getShortProperty(pluginKey, type);

          String pluginValue = pluginEntry.getValue(); // extra.*
          // For a "jsp" editor the value stored under the short key is the sibling
          // "<shortKey>.default" property, or empty when it is missing.
          if ("jsp".equals(type)) {
            pluginValue = Util.getString(pluginProp.get(shortKey + ".default"), "");
          }
          if (pluginKey.startsWith("extra.") || pluginKey.startsWith("extradb.")) { // We only want to add extra property
            properties.put(pluginKey, pluginEntry.getValue());
          } else {
            // The full key always gets the file's own value; only the short-key copy differs for
            // "jsp" editors.
            properties.put(pluginKey, "jsp".equals(type) ? pluginEntry.getValue() : pluginValue);
            properties.put(shortKey, pluginValue); // We allow to get property by the short name only after plugin loading
          }
        }
      }

      if (logger.isDebugEnabled()) {
        logger.debug("Loading: " + file.getName());
      }
    } catch (IOException e) {
      // genere une exception si une cle contient une erreur
      logger.warn("Exception while loading properties " + file.getName() + ": " + e.getMessage() + " (bypassing...)", e);
      // TODO: MAY be REMOVE THE FILE !!! (or fall task to check file modification)
    }
  }

  /**
   * Retrieve the editable properties as a {@link TreeMap}.
   * 
   * @return A TreeMap of all editables properties
   */
  public TreeMap<String, String> getEditableProperties() {
    String lang = channel.getLanguage();
    TreeMap<String, String> tree = new TreeMap<>();

    LangProperties ignoredProtectedKeys = channel.getProperties("plugin-mgr.ignore-prop.");
    for (Map.Entry<String, String> entry : this.pluginProp.entrySet()) {
      String key = entry.getKey();
      String val = entry.getValue();
      String propKey = WidgetUtil.getShortProperty(key, WidgetUtil.getPropertyEditor(key));
      String label = JcmsUtil.glp(lang, propKey);
      if (key.startsWith("extra.") || key.startsWith("extradb.") ||
          key.startsWith("portlet.ability.") ||
          (key.startsWith("unified-insert.items.") && key.endsWith(".jsp")) ||
          key.startsWith("acl.") || key.startsWith("icon.")) {
        continue;
      }
      boolean protectedKey = false;
      for (String ignoredKey : ignoredProtectedKeys.values()) {
        if (key.startsWith(ignoredKey)) {
          protectedKey = true;
          break;
        }
      }
      if (!protectedKey && !propKey.equals(label)) {
        tree.put(key, val);
      }
    }
    return tree;
  }

  /**
   * Provides the set of all files path inside this plugin for signing purpose.
   * 
   * @param source
   *          return java source path if enable
   * @return sorted set of files path
   */
  public Set<String> getAllPathSet(boolean source, boolean all) {
    Set<String> pathSet = new TreeSet<>();
    pathSet.add("WEB-INF/plugins/" + name + "/plugin.xml");
    pathSet.add("WEB-INF/plugins/" + name + "/build.prop");
    
    // Types files
    Map<String, Set<String>> typesMap = getTypesPath(source,all);
    if (Util.notEmpty(typesMap)) {
      for (Map.Entry<String, Set<String>> pair : typesMap.entrySet()) {
        pathSet.addAll(pair.getValue());
      }
      // -- Add the LinkIndexListener and FileIndexListener java/class
      if (all) {
        pathSet.add("WEB-INF/classes/generated/LinkIndexListener.java");
        pathSet.add("WEB-INF/classes/generated/LinkIndexListener.class");
        pathSet.add("WEB-INF/classes/generated/FileIndexListener.java");
        pathSet.add("WEB-INF/classes/generated/FileIndexListener.class");
      }
    }

    // Add templates files
    pathSet.addAll(getTemplatesPath());
    
    // Workflows files
    pathSet.addAll(getWorkflowsPath());

    // Jars files
    pathSet.addAll(getJarsPath());
    
    // Java files
    pathSet.addAll(getJavaPath(source));

    // Hibernate mappings
    pathSet.addAll(getHibernateMappingsPath());
    
    // Plugin Components
    Map<String, String> componentsMap = getPluginComponentPath(source);
    if (Util.notEmpty(componentsMap)) {
      pathSet.addAll(componentsMap.keySet());
    }
    
    // OpenAPI Resources
    Map<String, String> apiMap = getOpenAPIResourcePath(source);
    if (Util.notEmpty(apiMap)) {
      pathSet.addAll(apiMap.keySet());
    }
    
    // Private plugin files
    pathSet.addAll(getPrivatesPath());

    // Public plugin files
    pathSet.addAll(getPublicsPath());

    // Webapp files
    pathSet.addAll(getWebappsPath());

    return pathSet;
  }

  /**
   * Collects the directories each declared type's TypeEntry reports; a type whose class cannot be
   * loaded is skipped without a warning.
   */
  public Set<String> getTypeDirectoriesPathSet() {
    Set<String> pathSet = new HashSet<>();
    if(config == null) {
      return pathSet;
    }
    
    Element typesElement = config.getRootElement().getChild(XML_TYPES);
    if (typesElement == null) {
      return pathSet;
    }

    List<?> typeList = typesElement.getChildren(XML_TYPE);
    if (Util.isEmpty(typeList)) {
      return pathSet;
    }
    
    for (Object o : typeList) {
      Element typeElt = (Element) o;
      
      // Get typeName
      String typeName = typeElt.getAttributeValue("name");
      if (typeName == null) {
        logger.warn("Missing attribute 'name' while parsing types (bypassing...)");
        continue;
      }
      
      try {
        TypeEntry typeEntry = channel.getTypeEntry(channel.getClass(typeName));
        pathSet.addAll(typeEntry.getDirectoriesPathSet());
      } catch (ClassNotFoundException e) {
      }
    }
    
    return pathSet;
  }


  /**
   * Maps each declared type name to its files: the two standard XML definitions, the type's file
   * and directory elements under types/<name>/, and class or source files from its java elements.
   * With all, every file of the type entry is added first.
   */
  public Map<String, Set<String>> getTypesPath(boolean source, boolean all) {
    Map<String, Set<String>> typesPathListMap = new HashMap<>();
    
    if(config == null) {
      return typesPathListMap;
    }
    
    Element typesElement = config.getRootElement().getChild(XML_TYPES);
    if (typesElement == null) {
      return typesPathListMap;
    }

    List<?> typeList = typesElement.getChildren(XML_TYPE);
    if (Util.isEmpty(typeList)) {
      return typesPathListMap;
    }
    
    for (Object o : typeList) {
      Element typeElt = (Element) o;
      
      // Get typeName
      String typeName = typeElt.getAttributeValue("name");
      if (typeName == null) {
        logger.warn("Missing attribute 'name' while parsing types (bypassing...)");
        continue;
      }

      Set<String> pathSet = new TreeSet<>();

      if (all) {
        try {
          TypeEntry typeEntry = channel.getTypeEntry(channel.getClass(typeName));
          pathSet.addAll(typeEntry.getFilesPathSet());
        } catch (ClassNotFoundException e) {
        }
      }
      
      // For type "Foo" these are WEB-INF/data/types/Foo/Foo.xml and
      // WEB-INF/data/types/Foo/Foo-templates.xml; updateTypeMap removes the same two paths again.
      pathSet.add("WEB-INF/data/types/" + typeName + '/' + typeName + ".xml");
      pathSet.add("WEB-INF/data/types/" + typeName + '/' + typeName + "-templates.xml");
      
      // Get Files
      String prefix = "types/" + typeName + '/';
      fillElementPath(pathSet, typeElt.getChildren("file"), prefix, "file", true, null, null);
      fillElementPath(pathSet, typeElt.getChildren("directory"), prefix, "directory", true, null, null);

      // Get Java
      List<?> javaList = typeElt.getChildren("java");
      if (Util.notEmpty(javaList)) {
        
        for (Object o2 : javaList) {
          Element javaElt = (Element) o2;
          fillJavaSet(javaElt, pathSet, source);
        }
      }
      typesPathListMap.put(typeName, pathSet);
    }
    
    return typesPathListMap;
  }

  /**
   * Each workflow id maps to one file: id "wf1" gives WEB-INF/data/workflows/wf1.xml.
   */
  public Set<String> getWorkflowsPath() {
    Set<String> pathSet = new TreeSet<>();
    if(config == null) {
      return pathSet;
    }
    
    Element workflowsElement = config.getRootElement().getChild("workflows");
    if (workflowsElement == null) {
      return pathSet;
    }

    List<?> workflowList = workflowsElement.getChildren("workflow");
    if (Util.isEmpty(workflowList)) {
      return pathSet;
    }
    
    for (Object o : workflowList) {
      // Get workflowId
      Element workflowElt = (Element) o;
      String workflowId = workflowElt.getAttributeValue("id");
      if (workflowId == null) {
        logger.warn("Missing attribute 'id' while parsing workflows (bypassing...)");
        continue;
      }
      
      pathSet.add("WEB-INF/data/workflows/" + workflowId + ".xml");
    }
    
    return pathSet;
  }
  
  /**
   * Jar path attributes are relative to WEB-INF/lib, so path="x.jar" gives "WEB-INF/lib/x.jar".
   */
  public Set<String> getJarsPath() {
    Set<String> pathSet = new TreeSet<>();
    if(config == null) {
      return pathSet;
    }
    
    Element jarsElement = config.getRootElement().getChild("jars");
    if (jarsElement == null) {
      return pathSet;
    }

    List<?> jarList = jarsElement.getChildren("jar");
    if (Util.isEmpty(jarList)) {
      return pathSet;
    }

    for (Object o : jarList) {
      Element jarElt = (Element) o;
      String jarPath = jarElt.getAttributeValue("path");
      if (jarPath == null) {
        logger.warn("Missing attribute 'path' while parsing jars (bypassing...)");
        continue;
      }
      pathSet.add("WEB-INF/lib/" + jarPath);
    }
    
    return pathSet;
  }
  
  public Set<String> getJavaPath(boolean source) {
    Set<String> pathSet = new TreeSet<>();
    if(config == null) {
      return pathSet;
    }
    
    Element javaElement = config.getRootElement().getChild("java-classes");
    if (javaElement == null) {
      return pathSet;
    }

    List<?> javaList = javaElement.getChildren("java");
    if (Util.isEmpty(javaList)) {
      return pathSet;
    }
    for (Object o3 : javaList) {
      Element javaElt = (Element) o3;
      fillJavaSet(javaElt, pathSet, source);
    }

    return pathSet;
  }

  /**
   * Mapping resources are relative to WEB-INF/classes, the same names registerHibernateMapping
   * passes to HibernateManager.
   */
  public Set<String> getHibernateMappingsPath() {
    Set<String> pathSet = new TreeSet<>();
    if(config == null) {
      return pathSet;
    }

    Element hibernateElement = config.getRootElement().getChild(XML_HIBERNATE);
    if (hibernateElement == null) {
      return pathSet;
    }

    List<?> mappingList = hibernateElement.getChildren("mapping");
    if (Util.isEmpty(mappingList)) {
      return pathSet;
    }

    for (Object o3 : mappingList) {
      Element javaElt = (Element) o3;
      String mappingPath = javaElt.getAttributeValue("resource");
      if (mappingPath == null) {
        logger.warn("Missing attribute 'path' while parsing hbm (bypassing...)");
        continue;
      }

      pathSet.add("WEB-INF/classes/" + mappingPath);
    }

    return pathSet;
  }

  /**
   * Uses the non-registering template lookup, so computing paths has no side effect on type
   * entries.
   */
  public Set<String> getTemplatesPath() {
    Set<String> pathSet = new HashSet<>();
    List<TypeTemplateEntry> templateEntrySet = getTypeTemplateEntries();
    for (TypeTemplateEntry tte : templateEntrySet) {
      pathSet.add(tte.getPath());
    }

    return pathSet;
  }

  /**
   * Two passes over the same elements pick up file and then directory entries; for a directory the
   * directory path itself is added.
   */
  public Set<String> getPublicsPath() {
    Set<String> pathSet = new TreeSet<>();
    if(config == null) {
      return pathSet;
    }
    
    Element root = config.getRootElement();
    fillElementPath(pathSet, root.getChildren(XML_PUBLIC), "plugins/" + name + "/", "file", true, null, null);
    fillElementPath(pathSet, root.getChildren(XML_PUBLIC), "plugins/" + name + "/", "directory", true, null, null);
    return pathSet;
  }

  public Set<String> getPrivatesPath() {
    Set<String> pathSet = new TreeSet<>();
    if(config == null) {
      return pathSet;
    }

    Element root = config.getRootElement();
    fillElementPath(pathSet, root.getChildren(XML_PRIVATE), "WEB-INF/plugins/" + name + "/", "file", true, null, null);
    fillElementPath(pathSet, root.getChildren(XML_PRIVATE), "WEB-INF/plugins/" + name + "/", "directory", true, null, null);
    return pathSet;
  }

  /**
   * The prefix is empty, so webapp entries are used exactly as written in the descriptor.
   */
  public Set<String> getWebappsPath() {
    Set<String> pathSet = new TreeSet<>();
    if(config == null) {
      return pathSet;
    }

    Element root = config.getRootElement();
    fillElementPath(pathSet, root.getChildren(XML_WEBAPP), "", "file", true, null, null);
    fillElementPath(pathSet, root.getChildren(XML_WEBAPP), "", "directory", true, null, null);
    return pathSet;
  }

  /**
   * Maps each class or source path to the tag that declared it. A class listed under two tags
   * keeps the tag filled last, in the order of these calls.
   */
  public Map<String, String> getPluginComponentPath(boolean source) {
    Map<String, String> componentsMap = new TreeMap<>();
    if(config == null) {
      return componentsMap;
    }
    
    fillPluginComponentPath(componentsMap, "storelistener", source);
    fillPluginComponentPath(componentsMap, "dblistener", source);
    fillPluginComponentPath(componentsMap, "datacontroller", source);
    fillPluginComponentPath(componentsMap, "channellistener", source);
    fillPluginComponentPath(componentsMap, "queryfilter", source);
    fillPluginComponentPath(componentsMap, "cleanfilter", source);
    fillPluginComponentPath(componentsMap, "policyfilter", source);
    fillPluginComponentPath(componentsMap, "authenticationhandler", source);
    fillPluginComponentPath(componentsMap, "alarmlistener", source);
    fillPluginComponentPath(componentsMap, "alertchannel", source);
    return componentsMap;
  }
  
  /**
   * Maps each resource's class or source paths to its uriTemplate.
   */
  public Map<String, String> getOpenAPIResourcePath(boolean source) {
    Map<String, String> apiMap = new TreeMap<>();
    if (config == null) {
      return apiMap;
    }

    Element apiElement = config.getRootElement().getChild(XML_OPENAPI);
    if (apiElement == null) {
      return apiMap;
    }

    List<?> resourceList = apiElement.getChildren(XML_OPENAPI_RESOURCE);
    if (Util.isEmpty(resourceList)) {
      return apiMap;
    }

    String pathPrefix = null;
    Set<String> pathSet = null;
    for (Object o5 : resourceList) {
      Element tmpPC = (Element) o5;
      pathPrefix = tmpPC.getAttributeValue("uriTemplate");
      pathSet = new TreeSet<>();
      fillJavaSet(tmpPC, pathSet, source);
      for (String s : pathSet) {
        apiMap.put(s, pathPrefix);
      }
    }
    return apiMap;
  }
  
  /**
   * Fill pathSet with content of list of file/directory element
   * 
   * @param pathSet
   * @param fileList
   * @param prefix
   * @param tag
   *          "file"/"directory"
   * @param update
   */
  protected void fillElementPath(Collection<String> pathSet,
      List<Element> fileList,
      String prefix,
      String tag,
      boolean update, String attrFilter, String valueFilter) {
    if (Util.isEmpty(fileList)) {
      return;
    }

    for (Element fileElt : fileList) {
      if (!fileElt.getQualifiedName().equals(tag)) {
        if (update) {
          fillElementPath(pathSet, fileElt.getChildren(), prefix, tag, update, attrFilter, valueFilter);
        }
        continue;
      }
      String path = fileElt.getAttributeValue("path");
      if (path == null) {
        logger.warn("Missing attribute 'path' while parsing file paths (bypassing...)");
        continue;
      }
      if (attrFilter == null || valueFilter == null) {
        pathSet.add(prefix + path);
      } else {
        String[] fileFilterValues = Util.split(Util.getString(fileElt.getAttributeValue(attrFilter), ""), "|");
        for (String fileFilterValue : fileFilterValues) {
          if (valueFilter.equals(fileFilterValue)) {
            pathSet.add(prefix + path);
          }
        }
      }
    }
  }

  /**
   * Fill pathSet with class or classes in a given java Element
   * 
   * @param javaElt
   * @param pathSet
   * @param source
   */
  protected void fillJavaSet(Element javaElt, Set<String> pathSet, boolean source) {
    // A class attribute takes precedence; otherwise package, with optional excludes, selects every
    // class of a package. One of the two must be present.
    String path = javaElt.getAttributeValue("class");
    if (path != null) {
      pathSet.addAll(Util.getClassFiles(channel.getWebappPath(), path, source));
    } else {
      path = javaElt.getAttributeValue("package");
      if (path != null) {
        String excludes = javaElt.getAttributeValue("excludes");
        pathSet.addAll(Util.getPackageClassFiles(channel.getWebappPath(), path, source, excludes));
      } else {
        logger.warn("Missing attribute 'class' or 'package' while parsing java (bypassing...)");
      }
    }
  }

  /**
   * Fill map of 'components' which got a listener of given type
   * 
   * @param componentsMap
   *          is the map where path are stored
   * @param tagName
   *          is the key used to find given type
   * @param source
   */
  protected void fillPluginComponentPath(Map<String, String> componentsMap, String tagName, boolean source) {
    if(config == null) {
      return;
    }
    
    Element pluginComponents = config.getRootElement().getChild(XML_COMPONENTS);
    if (pluginComponents == null) {
      return;
    }
    List<?> pcList = pluginComponents.getChildren(tagName);
    if (Util.isEmpty(pcList)) {
      return;
    }
    // Use TreeSet to have a stable order (good to do a test)
    Set<String> classSet = new TreeSet<>();
    for (Object o5 : pcList) {
      Element tmpPC = (Element) o5;
      fillJavaSet(tmpPC, classSet, source);
    }
    for (String s : classSet) {
      componentsMap.put(s, tagName);
    }
  }

  /**
   * Create configToSave as a copy of config
   */
  public void resetConfigToSave() {
    // Clones only when no copy exists, so calling it again keeps edits already pending in
    // configToSave.
    if (configToSave == null) {
      configToSave = (Document) config.clone();
    }
  }

  /**
   * Save configToSave in plugin.xml file
   */
  public void saveConfig() {
    PluginManager.getPluginManager().saveConfig(this);
  }

  /**
   * Update the label in configToSave with the given Map
   * 
   * @param newLabelMap The map of new labels
   */
  public void updateLabel(Map<String, String> newLabelMap) {
    XmlUtil.updateLangElement(configToSave.getRootElement(), "label", newLabelMap);
  }

  /**
   * Update the description in configToSave with the given Map
   * 
   * @param newDescriptionMap The {@link Map} containing the new descriptions
   */
  public void updateDescription(Map<String, String> newDescriptionMap) {
    XmlUtil.updateLangElement(configToSave.getRootElement(), "description", newDescriptionMap);
  }

  /**
   * Update the initialized attribute in configToSave
   * 
   * @param state the new state
   */
  public void updateInitialized(boolean state) {
    XmlUtil.updateAttribute(configToSave.getRootElement(), "initialize", "" + state);
  }

  /**
   * Update the version attribute in configToSave
   * 
   * @param newVersion The new version of the plugin
   */
  public void updateVersion(String newVersion) {
    XmlUtil.updateAttribute(configToSave.getRootElement(), "version", newVersion);
  }

  /**
   * Update the jcms attribute in configToSave
   * 
   * @param newJCMSVersion The new JCMS version for the plugin
   */
  public void updateJCMSVersion(String newJCMSVersion) {
    XmlUtil.updateAttribute(configToSave.getRootElement(), "jcms", newJCMSVersion);
  }

  /**
   * Update the order attribute in configToSave
   * 
   * @param newOrder The new order of the plugin
   */
  public void updateOrder(int newOrder) {
    XmlUtil.updateAttribute(configToSave.getRootElement(), "order", "" + newOrder);
  }

  /**
   * Update the url attribute in configToSave
   * 
   * @param newUrl The new url of the plugin
   */
  public void updateUrl(String newUrl) {
    XmlUtil.updateAttribute(configToSave.getRootElement(), "url", newUrl);
  }

  /**
   * Update the author attribute in configToSave
   * 
   * @param newAuthor The new author of the plugin
   */
  public void updateAuthor(String newAuthor) {
    XmlUtil.updateAttribute(configToSave.getRootElement(), "author", newAuthor);
  }

  /**
   * Update the license attribute in configToSave
   * 
   * @param newLicense The new license of the plugin
   */
  public void updateLicense(String newLicense) {
    XmlUtil.updateAttribute(configToSave.getRootElement(), "license", newLicense);
  }

  /**
   * Update the jsync attribute in configToSave
   * 
   * @param newJsync New jsync value
   */
  public void updateJSync(boolean newJsync) {
    XmlUtil.updateAttribute(configToSave.getRootElement(), "jsync", "" + newJsync);
  }

  /**
   * Update the appserver attribute in configToSave
   * 
   * @param newAppServer the array of appserver to put in the plugin.xml
   */
  public void updateAppServer(String[] newAppServer) {
    // Values are trimmed and joined with "|", the separator load splits on.
    XmlUtil.updateAttribute(configToSave.getRootElement(), "appserver", Util.join(Util.trim(newAppServer), "|"));
  }

  /**
   * Replaces the workflow id elements under workflows with the given set, then applies
   * removeEmptyElement to that parent; updateJarSet below does the same for jars/jar path values.
   */
  public void updateWorkflowSet(Set<String> workflowSet) {
    Element parent = XmlUtil.getFirstChild(configToSave.getRootElement(), "workflows");
    XmlUtil.updateElements(parent, "workflow", "id", workflowSet);
    XmlUtil.removeEmptyElement(parent);
  }

  public void updateJarSet(Set<String> jarSet) {
    Element parent = XmlUtil.getFirstChild(configToSave.getRootElement(), "jars");
    XmlUtil.updateElements(parent, "jar", "path", jarSet);
    XmlUtil.removeEmptyElement(parent);
  }

  /**
   * @param fileSet
   */
  public void updatePrivateSet(Set<String> fileSet) {
    Element parent = XmlUtil.getFirstChild(configToSave.getRootElement(), XML_PRIVATE);
    updateFileElements(parent, fileSet, "WEB-INF/plugins/" + name + "/");
    XmlUtil.removeEmptyElement(parent);
  }

  /**
   * @param fileSet
   */
  public void updatePublicSet(Set<String> fileSet) {
    Element parent = XmlUtil.getFirstChild(configToSave.getRootElement(), XML_PUBLIC);
    updateFileElements(parent, fileSet, "plugins/" + name + "/");
    XmlUtil.removeEmptyElement(parent);
  }

  /**
   * @param fileSet
   */
  public void updateWebappSet(Set<String> fileSet) {
    Element parent = XmlUtil.getFirstChild(configToSave.getRootElement(), XML_WEBAPP);
    updateFileElements(parent, fileSet, "");
    XmlUtil.removeEmptyElement(parent);
  }

  /**
   * Update a parentElement with file and directory elements
   * 
   * @param parentElement
   * @param pathSet
   * @param prefixDir
   *          directory prefix that will be ignored
   */
  private void updateFileElements(Element parentElement, Set<String> pathSet, String prefixDir) {
    if (Util.isEmpty(pathSet)) {
      return;
    }
    // Get all directories
    Set<String> dirSet = new HashSet<>();
    for (Iterator<String> iter = pathSet.iterator(); iter.hasNext();) {
      String path = iter.next();
      // For public files of FooPlugin, "css/a.css" is checked at plugins/FooPlugin/css/a.css.
      File f = new File(channel.getRealPath(prefixDir + path));
      if (f.isDirectory()) {
        // Update dir
        dirSet.add(path);
        iter.remove();
      }
    }
    XmlUtil.updateElements(parentElement, "file", "path", pathSet);
    XmlUtil.updateElements(parentElement, "directory", "path", dirSet);
  }

  /**
   * @param typeMap
   */
  public void updateTypeMap(Map<String, Set<String>> typeMap) {
    Element typesElement = configToSave.getRootElement().getChild(XML_TYPES);
    if (typesElement == null) {
      return;
    }

    List<?> typeList = typesElement.getChildren(XML_TYPE);
    if (Util.isEmpty(typeList)) {
      return;
    }
    // Update existing types
    for (Object o1 : typeList) {
      Element typeElt = (Element) o1;
      // Check Name
      String typeName = typeElt.getAttributeValue("name");
      if (typeName == null) {
        logger.warn("Missing attribute 'name' while parsing types (bypassing...)");
        continue;
      }

      Set<String> typePathSet = typeMap.get(typeName);
      if (typePathSet == null) {
        typesElement.removeContent(typeElt);
        continue;
      }

      // remove standard file
      typePathSet.remove("WEB-INF/data/types/" + typeName + '/' + typeName + ".xml");
      typePathSet.remove("WEB-INF/data/types/" + typeName + '/' + typeName + "-templates.xml");

      // Update file/directory element
      List<?> fileDirList = typeElt.getChildren();
      // Iterates over a copy because updateTypeElement can remove children from the live list.
      for (Iterator<?> iterator = new ArrayList<>(fileDirList).iterator(); iterator.hasNext();) {
        updateTypeElement(typeName, typeElt, (Element) iterator.next(), typePathSet);
      }
      // Remaining element in typePathSet are new one
      for (String path : typePathSet) {
        createTypeElement(typeName, typeElt, path, typePathSet);
      }

    }
    XmlUtil.removeEmptyElement(typesElement);
  }

  /**
   * Update typeElt using typeName and typePathSet.
   * Remove redundant item in typePathSet
   * 
   * @param typeName
   * @param typesElt
   * @param typeElt
   * @param typePathSet
   */
  private void updateTypeElement(String typeName, Element typesElt, Element typeElt, Set<String> typePathSet) {
    if (typeElt.getName().equals("file")) {
      String totalPath = "types/" + typeName + '/' + typeElt.getAttributeValue("path");
      if (!typePathSet.remove(totalPath)) {
        typesElt.removeContent(typeElt);
      }
    }
    // Java
    else if (typeElt.getName().equals("java") && typeElt.getAttributeValue("class") != null) {
      // For class "com.x.A" the paths are WEB-INF/classes/com/x/A.class and the matching .java;
      // source is set to whether the .java file is still listed.
      String className = typeElt.getAttributeValue("class").replace('.', '/');
      String classPath = "WEB-INF/classes/" + className + ".class";
      String sourcePath = "WEB-INF/classes/" + className + ".java";
      if (!typePathSet.remove(classPath)) {
        typesElt.removeContent(typeElt);
      } else {
        typeElt.setAttribute("source", "" + (typePathSet.contains(sourcePath)));
      }
    }
  }

  /**
   * Create element in typeElt from path, specialized content depending on path
   * 
   * @param typeName
   * @param typeElt
   * @param path
   * @param pathSet
   */
  private void createTypeElement(String typeName, Element typeElt, String path, Set<String> pathSet) {
    Element elt = null;
    if (path.endsWith(".java")) {
      return;
    }
    if (path.endsWith(".class")) {
      if (path.indexOf('$') > 0) {
        return;
      }
      elt = new Element("java");
      String class_dir = "WEB-INF/classes";
      if (path.startsWith(class_dir)) {
        String path_base = path.substring(0, path.length() - ".class".length());
        elt.setAttribute("class", path_base.substring(class_dir.length() + 1).replace('/', '.'));
        if (!pathSet.contains(path_base + ".java")) {
          elt.setAttribute("source", "false");
        }
      }
    } else {
      elt = new Element("file");
      String type_dir = "types/" + typeName;
      if (path.startsWith(type_dir)) {
        elt.setAttribute("path", path.substring(type_dir.length() + 1));
      }
    }
    typeElt.addContent(elt);
  }

  /**
   * Any failure, including linkage errors, is logged and turned into null, so callers only need a
   * null check.
   */
  private <T> Class<T> resolveClass(String className) {
    try {
      return channel.getClass(className);
    } catch (Throwable t) {
      logger.warn("Cannot resolve class: " + className, t);
    }
    return null;
  }

  public Logger getLogger() {
    return this.logger;
  }

  @Override
  public String toString() {
    return this.name;
  }

  public boolean isDeployed() {
    return isDeployed;
  }

  public boolean isStopped() {
    return isStopped;
  }

  public boolean isLoaded() {
    return isLoaded;
  }

  public boolean isInitialized() {
    return isInitialized;
  }

  public void setInitialized(boolean isInitialized) {
    this.isInitialized = isInitialized;
  }

  public boolean isEnabled() {
    return isEnabled;
  }

  public void setEnabled(boolean isEnabled) {
    this.isEnabled = isEnabled;
  }
  
  public Date getActivationRequestDate() {
    return activationRequestDate;
  }
  
  public Date getDeactivationRequestDate() {
    return deactivationRequestDate;
  }

  public void setStopped() {
    this.isStopped = true;
    this.isInitialized = false;
  }

  public void setRestart(boolean isRestart) {
    this.isRestart = isRestart;
  }
  
  public boolean mustRestart() {
    return isRestart;
  }
  
  public boolean isWarned() {
    return this.isWarned;
  }

  public void setWarned(boolean isWarned) {
    this.isWarned = isWarned;
  }

  public String getName() {
    return name;
  }

  public String getVersion() {
    return version;
  }

  /**
   * Active means both initialized and enabled; a disabled or uninitialized plugin is not active.
   */
  public boolean isActive() {
    return isInitialized() && isEnabled();
  }

  /**
   * Loads build.prop at most once and only for a deployed plugin. An IO error leaves an empty but
   * non-null build, so the getters below return empty strings and the load is not retried.
   */
  protected void initBuild() {
    if (this.build == null && this.isDeployed) {
      String path = "WEB-INF/plugins/" + name + "/build.prop";
      File file = new File(channel.getRealPath(path));
      if (file.exists()) {
        build = new JProperties();
        try {
          build.load(file);
        } catch (IOException e) {
        }
      }
    }
  }
  
  /**
   * Formats the localized build description from the timestamp, revision and tag; returns an empty
   * string when there is no build data.
   */
  public String getBuild(Locale locale) {
    initBuild();
    String res = null;
    if (build != null) {
      res = JcmsUtil.glp(I18nUtil.getLanguageKey(locale), "ui.adm.plugin.lbl.build.desc", getBuildTime(locale), getSvnRevision(), getJenkinsTag());
    }
    return Util.getString(res, "");
  }
  
  public String getSvnRevision() {
    initBuild();
    return build == null ? "" : build.getProperty(name + ".svn.revision", "");
  }
  
  public String getJenkinsTag() {
    initBuild();
    return build == null ? "" : build.getProperty(name + ".hudson.tag", "");
  }

  public String getBuildTime(Locale locale) {
    initBuild();
    return build == null ? "" : build.getProperty(name + ".timestamp", "");
  }

  public String getBuildTime() {
    return getBuildTime(null);
  }

  public String getJCMSVersion() {
    return jcms;
  }
  
  public int getOrder() {
    return order;
  }

  public boolean getJSync() {
    return jsync;
  }

  public String[] getAppServer() {
    return appserver;
  }

  public String getUrl() {
    return url;
  }

  public String getAuthor() {
    return author;
  }

  public String getLicense() {
    return license;
  }

  public String getLabel(String lang) {
    return Util.getString(JcmsUtil.getLangValue(labelMap, lang), name);
  }

  public String getDescription(String lang) {
    return Util.getString(JcmsUtil.getLangValue(descriptionMap, lang), "");
  }

  public Set<Plugin> getDependenceSet() {
    return dependenceSet;
  }

  public Set<Plugin> getActiveDependenceSet() {
    return activeDependenceSet;
  }
  
  public Map<String, String> getLabelMap() {
    return labelMap;
  }

  protected Map<String, String> getDescriptionMap() {
    return descriptionMap;
  }

  /**
   * For FooPlugin at version 1.0 this gives "FooPlugin_1.0.zip"; with an empty version it is
   * "FooPlugin.zip".
   */
  public String getPackageName() {
    String suffix = Util.notEmpty(version) ? ("_" + version) : "";
    return name + suffix + ".zip";
  }
  
  public String getPackagePath() {
    return "WEB-INF/plugins/" + getPackageName();
  }

  /**
   * English status text chosen by the first matching case: pending activation, pending
   * deactivation, active, disabled, initialized, stopped, loaded, exists. For an enabled plugin
   * that is neither initialized nor stopped but loaded, the result is the "loaded" label.
   */
  public String getStatus() {
    if (activationRequestDate != null) {
      return JcmsUtil.glp("en", "ui.adm.plugin.lbl.activationRequested");
    } else if (deactivationRequestDate != null) {
      return JcmsUtil.glp("en", "ui.adm.plugin.lbl.deactivationRequested");
    } else if (isActive()) {
      return JcmsUtil.glp("en", "ui.adm.plugin.lbl.enabled");
    } else if (!isEnabled) {
      return JcmsUtil.glp("en", "ui.adm.plugin.lbl.disabled");
    } else if (isInitialized) {
      return JcmsUtil.glp("en", "ui.adm.plugin.lbl.initialized");
    } else if (isStopped) {
      return JcmsUtil.glp("en", "ui.adm.plugin.lbl.stopped");
    } else if (isLoaded) {
      return JcmsUtil.glp("en", "ui.adm.plugin.lbl.loaded");
    } else {
      return JcmsUtil.glp("en", "ui.adm.plugin.lbl.exists");
    }
  }

  public String getStatus(String lang) {
    return getDisplayedStatus(lang);
  }

  /**
   * Same order of cases as getStatus, in the requested language and wrapped in a span whose class
   * reflects the state; the final "exists" case has no span.
   */
  public String getDisplayedStatus(String lang) {
    if (activationRequestDate != null) {
      return "<span class='label label-info'>" + JcmsUtil.glp(lang, "ui.adm.plugin.lbl.activationRequested") + "</span>";
    } else if (deactivationRequestDate != null) {
      return "<span class='label label-info'>" + JcmsUtil.glp(lang, "ui.adm.plugin.lbl.deactivationRequested") + "</span>";
    } else if (isActive()) {
      return "<span class='label label-success'>" + JcmsUtil.glp(lang, "ui.adm.plugin.lbl.enabled") + "</span>";
    } else if (!isEnabled) {
      return "<span class='label label-warning'>" + JcmsUtil.glp(lang, "ui.adm.plugin.lbl.disabled") + "</span>";
    } else if (isInitialized) {
      return "<span class='label label-warning'>" + JcmsUtil.glp(lang, "ui.adm.plugin.lbl.initialized") + "</span>";
    } else if (isStopped) {
      return "<span class='label label-danger'>" + JcmsUtil.glp(lang, "ui.adm.plugin.lbl.stopped") + "</span>";
    } else if (isLoaded) {
      return "<span class='label label-default'>" + JcmsUtil.glp(lang, "ui.adm.plugin.lbl.loaded") + "</span>";
    } else {
      return JcmsUtil.glp(lang, "ui.adm.plugin.lbl.exists");
    }
  }

  /**
   * Concatenates a warning icon, a restart icon and a link to the plugin URL, each only when its
   * condition holds; the result is empty when none applies.
   */
  public String getStatusIcons(String lang) {
    String icons = "";
    if (isWarned) {
      icons += IconManager.getInstance().getHtmlIcon("warning", null, JcmsUtil.glp(lang, "ui.adm.plugin.lbl.warn"), null);
    }
    if (isRestart) {
     icons += IconManager.getInstance().getHtmlIcon("refresh", null, JcmsUtil.glp(lang, "ui.adm.plugin.lbl.restart"), null);
    }
    if (Util.notEmpty(url)) {
      icons += "<a href='" + url + "' title=\"" + JcmsUtil.glp(lang, "ui.adm.plugin.lbl.visit")
          + "\">" + IconManager.getInstance().getHtmlIcon("permalink", null) + "</a>";
    }
    return icons;
  }

  public String getPropertiesEditor() {
    return getPublicPath(PROPERTIES_EDITOR, DEFAULT_PROPERTIES_EDITOR);
  }

  /**
   * A PNG preview is preferred, then the JPEG, then the shared default image; getIcon follows the
   * same order.
   */
  public String getPreview() {
    String png = getPublicPath(PREVIEW_PNG, null);
    if (png != null) {
      return png;
    }
    return getPublicPath(PREVIEW, DEFAULT_PREVIEW);
  }

  public String getIcon() {
    String png = getPublicPath(ICON_PNG, null);
    if (png != null) {
      return png;
    }
    return getPublicPath(ICON, DEFAULT_ICON);
  }

  public String getChangeLog() {
    return getPublicPath(CHANGELOG, null);
  }

  public String getTextLicense() {
    return getPublicPath(LICENSE, null);
  }

  public String getDocumentation() {
    return getPublicPath(DOCUMENTATION, null);
  }

  /**
   * When the file is missing, getPublicPath returns null; the following lookup either fails the
   * exists test or throws, and both give an empty string.
   */
  public String getJavadocHtmlLink() {
    String href = getPublicPath(JAVADOC, null);
    try {
      File javadocFile = new File(channel.getRealPath(href));
      if (!javadocFile.exists()) {
        return "";
      }
      return "<a href='" + href + "'>" + href + "</a>";
    } catch (Exception e) {
      return "";
    }
  }

  public String getConfiguration() {
    return getPublicPath(CONFIGURATION, null);
  }

  public String getSignaturePath() {
    return "WEB-INF/plugins/" + name + "/" + SIGNATURE;
  }

  /**
   * Returns the webapp-relative path under plugins/<name>/ when that file exists, otherwise
   * altPath, which may be null.
   */
  protected String getPublicPath(String path, String altPath) {
    path = "plugins/" + name + "/" + path;
    File file = new File(channel.getRealPath(path));
    if (!file.exists()) {
      return altPath;
    }
    return path;
  }

  /**
   * Compares by identity with PluginManager's main plugin.
   */
  public boolean isMainPlugin() {
    return PluginManager.getPluginManager().getMainPlugin() == this;
  }
  
  @Deprecated
  public static class PluginComparator implements Comparator<Plugin> {

    @Override
    public int compare(Plugin o1, Plugin o2) {
      Set<Plugin> dependenceSet1 = o1.getAllDependenceSet();
      Set<Plugin> dependenceSet2 = o2.getAllDependenceSet();
      if (dependenceSet1.contains(o2) && !dependenceSet2.contains(o1)) {
        return 1;
      }
      if (dependenceSet2.contains(o1) && !dependenceSet1.contains(o2)) {
        return -1;
      }
      return o1.compareTo(o2);
    }
    
  }
  
  /**
   * Orders by the order attribute, then by name: order 1 sorts before order 2 whatever the names,
   * and equal orders compare "Alpha" before "Beta".
   */
  @Override
  public int compareTo(Plugin o2) {
    if (getOrder() != o2.getOrder()) {
      return Integer.compare(getOrder(), o2.getOrder());
    }
    return getName().compareTo(o2.getName());
  }

  public static class LabelComparator implements Comparator<Plugin> {
    private String lang = null;

    /**
     * An empty language is replaced once, at construction, by the channel's default language.
     */
    public LabelComparator(String lang) {
      this.lang = lang;
      if (Util.isEmpty(this.lang)) {
        this.lang = Channel.getChannel().getLanguage();
      }
    }

    @Override
    public int compare(Plugin o1, Plugin o2) {
      return (o1.getLabel(this.lang)).compareTo(o2.getLabel(this.lang));
    }
  }
  
  /**
   * Check if the current plugin exports the given type
   *
   * @param  type name of the type to check
   * @return      {@code true} if the current plugin exports the given type, {@code false} otherwise
   */
  public boolean isProvidingType(String type) {
    return typeNameSet.contains(type);
  }
  
  /**
   * Check if the current plugin exports the given workflow
   *
   * @param  workflowId identifier of the workflow to check
   * @return            {@code true} if the current plugin exports the given workflow, {@code false} otherwise
   */
  public boolean isProvidingWorkflow(String workflowId) {
    return workflowIdSet.contains(workflowId);
  }
  
  // -- JSync
  
  private void notifyJSyncCluster() {
    if (!channel.isJSyncEnabled()) {
      return;
    }
    
    if (!channel.isMainLeader()) {
      return;
    }
    
    if (!PluginManager.getInstance().isPluginSyncEnabled()) {
      return;
    }
    
    sendReplicaMessage(isEnabled() ? "enable" : "disable");
  }
  
  /**
   * Send a JSYNC ReplicaMessage to require a plugin activation
   * Used for example to ask JSync cluster to enable plugin 
   * (as current node needs for example to access to new generated types) 
   */
  public void sendRequestForActivation() {
    sendReplicaMessage("request-for-activation");
    
    activationRequestDate = new Date();
  }
  
  /**
   * Send a JSYNC ReplicaMessage to require a plugin deactivation
   * Used for example to ask JSync cluster to disable plugin 
   * (as current node needs for example to ensure no new data will be added on the plugin types)
   */
  public void sendRequestForDeactivation() {
    // The date makes getStatus report a pending deactivation until disablePlugin clears it.
    sendReplicaMessage("request-for-deactivation");
    
    deactivationRequestDate = new Date();
  }
  
  /**
   * Every plugin message has type "core/plugin" and the plugin name as scope, so only the payload
   * tells the receiving node what to do.
   */
  private void sendReplicaMessage(String payload) {
    logger.debug("Send ReplicaMessage for " + getName() + ": " + payload);
    
    ReplicaMessage msg = new ReplicaMessage();
    msg.setType("core/plugin");
    msg.setScope(getName());
    msg.setPayload(payload);
    msg.send();
  }
}
