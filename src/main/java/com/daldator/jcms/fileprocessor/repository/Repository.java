package com.daldator.jcms.fileprocessor.repository;

import com.daldator.io.IOUtil;
import com.daldator.jcms.Channel;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.fileprocessor.DirectoryScanner;
import com.daldator.jcms.fileprocessor.FPUtil;
import com.daldator.jcms.fileprocessor.FileActionComponent;
import com.daldator.jcms.fileprocessor.FileParser;
import com.daldator.jcms.fileprocessor.FileProcessor;
import com.daldator.jcms.fileprocessor.ProcessingEvent;
import com.daldator.jcms.fileprocessor.processingmanagement.FileProcessingInfo;
import com.daldator.jcms.fileprocessor.processingmanagement.FileProcessingLog;
import com.daldator.jcms.fileprocessor.processingmanagement.ProcessingStatus;
import com.daldator.jcms.fileprocessor.processingmanagement.ProcessingType;
import com.daldator.util.JProperties;
import com.daldator.util.Util;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.exception.GenericJDBCException;

/**
 * Configuration of one scanned directory tree: scheduling, exclusion, limits and indexer settings,
 * plus the extension-to-component mapping with lazily built instance caches. Processing logs and
 * info are stored through Hibernate, keyed by repository id and, for node-specific rows, the
 * channel urid.
 */
public class Repository {

  public static final String REVISION = "$Revision: 118093 $";
  private static Logger logger = Logger.getLogger(Repository.class);

  /**
   * To be stored in server variable for JSP Access at the process start
   */
  public static final String CURRENT_REPOSITORY = "FileActionComponent.CURRENT_REPOSITORY";

  /**
   * Identifying text for this repository configuration.
   */
  private String id;

  /**
   * Purely-decorative name of the repository.
   */
  private String name;

  /**
   * Base directory of the repository.
   */
  private File baseDirectory;
  /**
   * Base directory path of the repository.
   */
  private String baseDirectoryPath;

  /**
   * Name of a AlarmManager to associate to the repository.
   */
  private String alarmManagerName;

  /**
   * Next Scan Period
   */
  private int schedulePeriod = -1;

  /**
   * Next Scan CRON expression
   * <p/>
   * Default : null
   */
  private String scheduleCron = null;

  /**
   * Excluded Directory regexp.
   */
  private String excludedDirRegExp;

  /**
   * Store compiled excluded Directory pattern.
   */
  private Pattern patternExcludedDir;

  /**
   * Maximum number of files to visit for each scan.
   */
  private long maxFilesPerScan;

  /**
   * Name of a AlarmManager to associate to the repository for postponed
   * processing.
   */
  private String postponedAlarmManagerName;

  /**
   * Next Scan Period for postponed processing.
   */
  private int postponedSchedulePeriod = -1;

  /**
   * Next Scan CRON expression for postponed processing.
   * <p/>
   * Default : null
   */
  private String postponedScheduleCron = null;

  /**
   * Maximum processing duration for parser or processor for a file.
   */
  private int processingLimitDuration = 120;

  /**
   * Maximum number of processing attempts in case of error before blacklisting
   * a file.
   */
  private int processingMaximumAttempts = 5;

  /**
   * Full text search index path
   */
  private File luceneIndex;

  /**
   * if not null and valid, then this configuration is fulltext searchable.
   */
  private Class<? extends RepositoryIndexer> indexerClass;

  /**
   * Properties configuration of this repository.
   */
  private JProperties properties;

  /**
   * Map of free stored attribute.
   */
  private Map<String, Object> attributeMap = new TreeMap<>();

  /**
   * The repository is indexable and can be searched through a search engine
   */
  private boolean indexable = false;

  /**
   * Scanner for this repository.
   */
  DirectoryScanner scanner = new DirectoryScanner(this);

  /**
   * Store fulltext index configuration.
   * <p/>
   * Only available when {@link #isIndexable()} is true.
   */
  private RepositoryIndexer indexer;

  /**
   * Check if the directory is wanted or has to be ignored.
   *
   * @param dir dir to test
   * @return true if the dir has to be ignored, false otherwise
   */
  public boolean directoryIgnored(File dir) {
    // An empty expression excludes nothing.
    if (Util.isEmpty(excludedDirRegExp)) {
      return false;
    }

    // The pattern is compiled lazily when validate() has not run. A syntax error is caught in
    // validate() only; here it would propagate.
    if (Util.isEmpty(patternExcludedDir)) {
      patternExcludedDir = Pattern.compile(getExcludedDirRegExp());
    }

    // The whole directory name must match, not its path or a substring. With the default pattern
    // "logs" is ignored, but "old-logs" is not.
    String dirName = dir.getName();
    return patternExcludedDir.matcher(dirName).matches();
  }

  /**
   * Constructor with direct assignement of properties
   *
   * @param id
   * @param properties
   */
  public Repository(String id, JProperties properties) {
    // The id must be assigned before reloadProperties, because applySubstitutions and the name
    // fallback read getId().
    this.id = id;
    this.properties = properties;

    reloadProperties();
    // The constructor does not validate. The indexer instance and the indexable flag exist only
    // after the caller runs validate().
    reloadComponents();
    // validate should be applied by caller
  }

  /**
   * Extract declared regular properties (not component properties) from main
   * {@link #properties}.
   */
  private void reloadProperties() {
    // Name
    setName(Util.getString(properties.get("name"), Util.getString(getName(), getId())));

    // Optional base directory.
    String baseDirectoryValue = Util.getString(properties.get("baseDirectory"), "");
    // The base directory is optional here; validate() rejects a repository without one.
    if (Util.notEmpty(baseDirectoryValue)) {
      String s = applySubstitutions(baseDirectoryValue, this);
      setBaseDirectory(new File(s));
    }

    // Name of AlarmManager that execute the scans.
    String alarmManagerNameValue = Util.getString(properties.get("alarmMgrName"), "");
    if (Util.notEmpty(alarmManagerNameValue)) {
      setAlarmManagerName(alarmManagerNameValue);
    }

    String schedulePeriodValue = Util.getString(properties.get("schedulePeriod"), "");
    if (Util.notEmpty(schedulePeriodValue)) {
      // An unparsable value gives -1, which hasSchedule treats as no period.
      setSchedulePeriod(Util.toInt(schedulePeriodValue, -1));
    }

    String scheduleCronValue = Util.getString(properties.get("scheduleCron"), "");
    if (Util.notEmpty(scheduleCronValue)) {
      setScheduleCron(scheduleCronValue);
    }

    // By default the stats, CVS, .svn and logs directories are excluded.
    String excludedDirRegExpValue = Util.getString(properties.get("excludedDirRegExp"),
        "(^stats$)|(^CVS$)|(^\\.svn$)|(^logs$)");
    if (Util.notEmpty(excludedDirRegExpValue)) {
      setExcludedDirRegExp(excludedDirRegExpValue);
    }

    String maxFilesPerScanValue = Util.getString(properties.get("maxFilesPerScan"), "10000");
    if (Util.notEmpty(maxFilesPerScanValue)) {
      // The default is 10000 files, also used when the value is unparsable.
      setMaxFilesPerScan(Util.toLong(maxFilesPerScanValue, 10000));
    }

    // Name of AlarmManager to associate to the repository for postponed
    // processing
    String postponedAlarmManagerNameValue = Util.getString(properties.get("postponed-alarmMgrName"), "");
    if (Util.notEmpty(postponedAlarmManagerNameValue)) {
      setPostponedAlarmManagerName(postponedAlarmManagerNameValue);
    }

    // Postponed processing : Next Scan Period.
    String postponedSchedulePeriodValue = Util.getString(properties.get("postponed-schedulePeriod"), "");
    if (Util.notEmpty(postponedSchedulePeriodValue)) {
      setPostponedSchedulePeriod(Util.toInt(postponedSchedulePeriodValue, -1));
    }

    // Postponed processing : Next Scan CRON expression.
    String postponedScheduleCronValue = Util.getString(properties.get("postponed-scheduleCron"), "");
    if (Util.notEmpty(postponedScheduleCronValue)) {
      setPostponedScheduleCron(postponedScheduleCronValue);
    }

    // Option : maximum time period for processing a file
    String processingLimitDurationValue = Util.getString(properties.get("processingLimitDuration"), "120");
    if (Util.notEmpty(processingLimitDurationValue)) {
      setProcessingLimitDuration(Util.toInt(processingLimitDurationValue, -1));
    }

    // Option : Maximum number of processing attempts in case of error before
    // blacklisting a file.
    String processingMaximumAttemptsValue = Util.getString(properties.get("processingMaximumAttempts"), "5");
    // The default is 5 when absent; an unparsable value becomes -1.
    if (Util.notEmpty(processingMaximumAttemptsValue)) {
      setProcessingMaximumAttempts(Util.toInt(processingMaximumAttemptsValue, -1));
    }

    // Option : Full text index base directory configuration.
    String luceneIndexValue = Util.getString(properties.get("luceneIndex"), "");
    if (Util.notEmpty(luceneIndexValue)) {
      String s = applySubstitutions(luceneIndexValue, this);
      setLuceneIndex(new File(s));
    }

    // Option : Full text indexer configuration.
    String indexerClassName = Util.getString(properties.get("indexerClass"), "");
    // A class that does not extend RepositoryIndexer is ignored without a log entry. The instance
    // is created in validate().
    if (Util.notEmpty(indexerClassName)) {
      try {
        Class<?> c = Class.forName(indexerClassName);
        if (c != null && RepositoryIndexer.class.isAssignableFrom(c)) {
          setIndexerClass((Class<? extends RepositoryIndexer>) c);
        }
      } catch (ClassNotFoundException e1) {
        logger.info("[" + this.id + "] Indexer class not found for '" + indexerClassName + "'");
      }
    }
  }

  /**
   * Extract configured action components (FileParser or FileProcessor) from the
   * main JProperties configuration, then synchronize the cached structures.
   */
  private void reloadComponents() {
    // Extract all components;
    Map<String, JProperties> componentSubProperties = properties.getSubProperties("component.");
    // Returning here skips the sync. The flag is still false, so the first getter builds the empty
    // caches.
    if (Util.isEmpty(componentSubProperties)) {
      logger.info("[" + this.id + "] No component (processor or parser) configured for this repository.");
      return;
    }

    Class<?> c = null;
    for (Map.Entry<String, JProperties> entry : componentSubProperties.entrySet()) {
      String key = entry.getKey();
      JProperties cp = entry.getValue();

      // Sub-properties with neither class nor extensions are other settings under the "component."
      // prefix.
      if (!cp.containsKey("class") && !cp.containsKey("extensions")) {
        // This is not a component declaration
        logger.trace("[" + this.id + "] [" + key + "] No or class or extensions defined for this component ID, considering it is not a component declaration and skip it.");
        continue;
      }
      // Components are enabled unless "enabled" is explicitly false.
      if (!cp.getBooleanProperty("enabled", true)) {
        logger.info("[" + this.id + "] [" + key + "] Component is disabled in properties. Skip it.");
        continue;
      }

      // A missing class becomes "", for which Class.forName throws ClassNotFoundException.
      String classS = Util.getString(cp.get("class"), "").trim();
      c = null;
      try {
        c = Class.forName(classS);
      } catch (ClassNotFoundException e) {
        logger.warn("[" + this.id + "] [" + key + "] Could not found component class : '" + classS + "'");
        // continue to next component.
        continue;
      }
      if (c == null) {
        logger.warn("[" + this.id + "] [" + key + "] Missing or empty component class");
        // continue to next component.
        continue;
      }
      if (!FileActionComponent.class.isAssignableFrom(c)) {
        logger.warn("[" + this.id + "] [" + key + "] Component class does not implement '" + FileActionComponent.class + "'");
        // continue to next component.
        continue;
      }

      // Extensions are split using comma, space and tab as separators. No extensions means
      // addActionComponent logs a warning and registers nothing.
      String s = Util.getString(cp.get("extensions"), "");
      String[] extensions = Util.split(s, ", \t");

      addActionComponent((Class<? extends FileActionComponent>) c, extensions);
    }

    // Can trigger access to all instances
    syncProcessorsClassAndInstances();
  }

  /**
   * Perform object validation. Should be applied by the caller of the
   * constructor.
   *
   * @return true if the configuration is valid, false otherwise.
   */
  public boolean validate() {
    // id
    if (Util.isEmpty(id)) {
      logger.warn("Empty id for RepositoryConfiguration");
      return false;
    }
    // Only id, name, base directory and regexp failures make the configuration invalid. All
    // indexer problems below still return true and only leave indexable false.
    if (Util.isEmpty(name)) {
      logger.warn("[" + id + "] Missing repository name.");
      return false;
    }
    // base directory
    if (baseDirectory == null || !baseDirectory.exists() || !baseDirectory.isDirectory()) {
      logger.warn("[" + this.id + "] Base directory is missing, does not exist or is not a directory : '" + Util.getString(baseDirectory, "") + "'");
      return false;
    }

    // Check excludedDirRegExp
    if (Util.notEmpty(excludedDirRegExp)) {
      try {
        // This recompiles on every validation, replacing any pattern cached by directoryIgnored.
        patternExcludedDir = Pattern.compile(excludedDirRegExp);
      } catch (PatternSyntaxException e1) {
        logger.warn("[" + this.id + "] Invalid perl regexp '" + excludedDirRegExp + "' in RepositoryConfiguration : '" + getName() + "'", e1);
        return false;
      }
    }

    // Without a usable indexer class the repository is valid but not indexable.
    if (indexerClass == null || !(RepositoryIndexer.class.isAssignableFrom(indexerClass))) {
      logger.debug("[" + this.id + "] No indexerClass or invalid indexerClass specifier: " + indexerClass);
      // No index but still valid
      return true;
    }

    // create the RepositoryIndexer instance.
    try {
      // A new indexer instance is created on every validate() call.
      indexer = indexerClass.getConstructor().newInstance();
    } catch (IllegalArgumentException e) {
      logger.warn("FileRepository class '" + indexerClass.getName() + "' has no public constructor with no argument", e);
      return true;
    } catch (SecurityException e) {
      logger.warn(e);
      return true;
    } catch (InstantiationException e) {
      logger.warn("It seems FileRepository class '" + indexerClass.getName() + "' is abstract or an interface", e);
      return true;
    } catch (IllegalAccessException e) {
      logger.warn(e);
      return true;
    } catch (InvocationTargetException e) {
      logger.warn("An exception occured while instanciationg a class '" + indexerClass.getName() + "'", e);
      return true;
    } catch (NoSuchMethodException e) {
      logger.warn("FileRepository class '" + indexerClass.getName() + "' has no public constructor", e);
      return true;
    }

    // Validation of the possible full text index repository access.
    if (luceneIndex != null) {
      // An existing non-directory path keeps the indexer instance but leaves indexable false.
      if (luceneIndex.exists() && !luceneIndex.isDirectory()) {
        logger.debug("[" + this.id + "] Lucene index directory path is not a directory : " + luceneIndex);
        return true;
      } else if (!luceneIndex.exists() && !luceneIndex.mkdir()) {
        logger.warn("[" + this.id + "] Could not create the Lucene index directory : " + luceneIndex);
        return true;
      }

      // With no luceneIndex configured, the indexer is used without an index path and the
      // repository still becomes indexable.
      indexer.setLuceneIndex(luceneIndex);
    }

    if (indexer == null) {
      return true;
    }

    // This is reached only when the indexer was instantiated and the index directory exists, was
    // created, or is not configured.
    this.indexable = true;
    return true;
  }

  /**
   * Get fulltext indexer configuration
   *
   * @return indexer configuration for this configuration. Null if not
   *         configured.
   */
  public RepositoryIndexer getIndexer() {
    return indexer;
  }

  /**
   * Indicate if the configuration is fulltext searchable.
   *
   * @return true if searchable, false otherwise.
   */
  public boolean isIndexable() {
    return indexable;
  }

  /**
   * @param indexerClass the indexerClass to set
   */
  public void setIndexerClass(Class<? extends RepositoryIndexer> indexerClass) {
    this.indexerClass = indexerClass;
  }

  /**
   * @return the id
   */
  public String getId() {
    return id;
  }

  /**
   * @param id the id to set
   */
  public void setId(String id) {
    this.id = id;
  }

  /**
   * @return the name
   */
  public String getName() {
    return name;
  }

  /**
   * @param name the name to set
   */
  public void setName(String name) {
    this.name = name;
  }

  /*
   * Components (FileParser and FileProcessor)
   */

  /**
   * Map of extensions to the declared components class.
   * <p/>
   * Contains for each entry the declared components class that can process
   * files with the current extension. This set is extracted from the loaded
   * repository configuration.
   * <p/>
   * </p>
   */
  private Map<String, Set<Class<? extends FileActionComponent>>> extensionToComponentClassSet = new TreeMap<>();

  /**
   * Store state status of synchronization between {@link #extensionToComponentClassSet}
   * and {@link #extensionToProcessorSet}.
   */
  private boolean componentClassAndInstancesSyncDone = false;

  /**
   * Map of extensions to the set of {@link FileProcessor} that can process the
   * extension.
   * <p/>
   * Can be empty if there are no component declared with
   * {@link #extensionToComponentClassSet}.<br>
   * This set is computed from {@link #extensionToComponentClassSet} thanks to
   * getter.
   */
  private Map<String, SortedSet<? extends FileProcessor>> extensionToProcessorSet;

  /**
   * Map of extensions to the set of {@link FileParser} that can process the
   * extension.
   * <p/>
   * Can be empty if there are no component declared with
   * {@link #extensionToComponentClassSet}.<br>
   * This set is computed from {@link #extensionToComponentClassSet} thanks to
   * getter.
   */
  private Map<String, SortedSet<? extends FileParser>> extensionToParserSet;

  /**
   * Cache of component class to its instance.
   */
  private Map<Class<? extends FileActionComponent>, FileActionComponent> componentClassToInstanceMap;


  /**
   * Cache of component class to all supported extensions.
   */
  private Map<Class<? extends FileActionComponent>, SortedSet<String>> componentClassToExtensionSetMap;


  /**
   * Configured {@link FileActionComponent} for the current repository
   * configuration.
   *
   * @param componentClass
   * @return the configured instances of component for the given component
   *         classe, null if no instance has been created.
   */
  public synchronized FileActionComponent getActionComponent(Class<? extends FileActionComponent> componentClass) {
    if (componentClass == null) {
      return null;
    }

    if (!componentClassAndInstancesSyncDone) {
      syncProcessorsClassAndInstances();
    }

    // This is null for a class not declared for any extension, or one whose instantiation failed.
    return componentClassToInstanceMap.get(componentClass);
  }

  /**
   * Add a {@link FileActionComponent} configuration to this repository.
   * <p/>
   * Existing configuration is upadted for new supported extensions.
   *
   * @param componentClass
   * @param extensions
   */
  public synchronized void addActionComponent(Class<? extends FileActionComponent> componentClass, String[] extensions) {
    if (Util.isEmpty(componentClass)) {
      logger.warn("[" + this.id + "] invalid component class");
      return;
    }
    if (Util.isEmpty(extensions)) {
      logger.warn("Repository.addActionComponent() : empty extensions for component class " + componentClass);
      return;
    }

    for (int i = 0; i < extensions.length; i++) {
      // Extension keys are stored lower case, and the getters lowercase their argument before
      // lookup.
      String extension = extensions[i].toLowerCase();

      Set<Class<? extends FileActionComponent>> componentClassSet = extensionToComponentClassSet.get(extension);

      if (componentClassSet == null) {
        componentClassSet = new HashSet<Class<? extends FileActionComponent>>();
        extensionToComponentClassSet.put(extension, componentClassSet);
        // Any change to the mapping invalidates the instance caches, which are rebuilt on the next
        // getter call.
        componentClassAndInstancesSyncDone = false;
      }
      if (!componentClassSet.contains(componentClass)) {
        componentClassSet.add(componentClass);
        componentClassAndInstancesSyncDone = false;
      }
    }
  }

  /**
   * Remove a {@link FileActionComponent} configuration for all supported
   * extensions to this repository.
   * <p/>
   * This method call {@link #removeActionComponent(Class, String[])} with null
   * extensions.
   *
   * @param componentClass
   * @return true if there was a configuration removed.
   */
  public boolean removeActionComponent(Class<? extends FileActionComponent> componentClass) {
    // Null extensions means every extension.
    return removeActionComponent(componentClass, null);
  }

  /**
   * Remove a {@link FileActionComponent} configuration for the list of
   * extensions.
   *
   * @param componentClass
   * @param extensions     list of supported extensions for which we wan't to remove the
   *                       configuration.
   * @return true if there was a configuration removed.
   */
  public synchronized boolean removeActionComponent(Class<? extends FileActionComponent> componentClass, String extensions[]) {
    if (componentClass == null) {
      logger.warn("Repository.removeActionComponent() : invalid component class");
      return false;
    }

    Set<Class<? extends FileActionComponent>> componentClassSet;
    String fileExtension = null;
    boolean hasComponent = false;
    for (Iterator<Map.Entry<String, Set<Class<? extends FileActionComponent>>>> it = extensionToComponentClassSet.entrySet().iterator(); it.hasNext();) {
      Map.Entry<String, Set<Class<? extends FileActionComponent>>> entry = it.next();
      fileExtension = entry.getKey();
      componentClassSet = entry.getValue();

      // Is extensions parameter is defined, we need to match including only a
      // list of known extensions.
      if (extensions != null && !Util.arrayContains(extensions, fileExtension)) {
        continue;
      }

      // Removal leaves the extension key, possibly with an empty set. The sync then stores nothing
      // for it.
      if (componentClassSet != null && componentClassSet.contains(componentClass)) {
        componentClassSet.remove(componentClass);
        componentClassAndInstancesSyncDone = false;
        hasComponent = true;
      }
    }

    return hasComponent;
  }

  /**
   * Indicate if the given file should be processed by the given
   * {@code componentClass}.
   *
   * @param file      file to test
   * @param componentClass component to check if it matches the processor
   * @return true if the file will be processed by the component, false
   *         otherwise.
   */
  public boolean isProcessedByActionComponentClass(File file, Class<? extends FileActionComponent> componentClass) {
    String currentExtension = IOUtil.getExtension(file);
    Set<Class<? extends FileActionComponent>> s = extensionToComponentClassSet.get(currentExtension);

    return Util.notEmpty(s) && s.contains(componentClass);
  }

  /**
   * @return set of all declared component classes, whatever the extension.
   */
  public synchronized Set<Class<? extends FileActionComponent>> getActionComponentClassSet() {
    // This is the union over all extensions, so a class declared for several extensions appears
    // once.
    Set<Class<? extends FileActionComponent>> s = new HashSet<>();
    for (Map.Entry<String, Set<Class<? extends FileActionComponent>>> entry : extensionToComponentClassSet.entrySet()) {
      s.addAll(entry.getValue());
    }

    return s;
  }

  /**
   * Get all {@link FileProcessor} registered for {@code fileExtension}.
   *
   * @param fileExtension
   * @return Set of {@link FileProcessor}.
   */
  public synchronized SortedSet<? extends FileProcessor> getFileProcessorSet(String fileExtension) {
    if (fileExtension == null) {
      return null;
    }

    // Check if Instances and class are synchronized.
    if (!componentClassAndInstancesSyncDone) {
      syncProcessorsClassAndInstances();
    }

    return extensionToProcessorSet.get(fileExtension.toLowerCase());
  }

  /**
   * Get the list of declared extensions for {@link FileProcessor}.
   *
   * @return Sorted set of extensions that can be processed by a processor.
   */
  public synchronized SortedSet<String> getFileProcessorExtensionSet() {
    // Check if Instances and class are synchronized.
    if (!componentClassAndInstancesSyncDone) {
      syncProcessorsClassAndInstances();
    }

    // A copy is returned, so callers cannot alter the cached keys.
    return new TreeSet<String>(extensionToProcessorSet.keySet());
  }

  /**
   * Get the list of declared component class for {@link FileProcessor}.
   *
   * @return set of declared file processor class.
   */
  public Set<Class<? extends FileProcessor>> getFileProcessorClassSet() {
    Set<Class<? extends FileProcessor>> result = new HashSet<>();
    for (Class<? extends FileActionComponent> componentClass : this.getActionComponentClassSet()) {
      if (FileProcessor.class.isAssignableFrom(componentClass)) {
        result.add((Class<? extends FileProcessor>) componentClass);
      }
    }

    return result;
  }

  /**
   * Get all {@link FileParser} registered for {@code fileExtension}.
   *
   * @param fileExtension
   * @return Set of {@link FileParser}.
   */
  public synchronized SortedSet<? extends FileParser> getFileParserSet(String fileExtension) {
    if (fileExtension == null) {
      return null;
    }

    // Check if Instances and class are synchronized.
    if (!componentClassAndInstancesSyncDone) {
      syncProcessorsClassAndInstances();
    }

    return extensionToParserSet.get(fileExtension.toLowerCase());
  }

  /**
   * @return Sorted set of extensions that can be handled by a parser.
   */
  public synchronized SortedSet<String> getFileParserExtensionSet() {
    // Check if Instances and class are synchronized.
    if (!componentClassAndInstancesSyncDone) {
      syncProcessorsClassAndInstances();
    }

    return new TreeSet<String>(extensionToParserSet.keySet());
  }

  /**
   * Get the list of declared component class for {@link FileParser}.
   *
   * @return set of declared file parser class.
   */
  public Set<Class<? extends FileParser>> getFileParserClassSet() {
    Set<Class<? extends FileParser>> result = new HashSet<>();
    for (Class<? extends FileActionComponent> componentClass : this.getActionComponentClassSet()) {
      if (FileParser.class.isAssignableFrom(componentClass)) {
        result.add((Class<? extends FileParser>) componentClass);
      }
    }

    return result;
  }

  /**
   * Sync related caches using Instances, {@link FileProcessor} and
   * {@link FileParser}.
   */
  private synchronized void syncProcessorsClassAndInstances() {
    // Every cache is rebuilt from scratch. Because the instance map is emptied here, the lookup
    // below only reuses instances created earlier in this same pass. A class declared for several
    // extensions is instantiated once per sync, but each sync creates new instances.
    extensionToProcessorSet = new TreeMap<String, SortedSet<? extends FileProcessor>>();
    extensionToParserSet = new TreeMap<String, SortedSet<? extends FileParser>>();
    componentClassToInstanceMap = new HashMap<Class<? extends FileActionComponent>, FileActionComponent>();
    componentClassToExtensionSetMap = new HashMap<Class<? extends FileActionComponent>, SortedSet<String>>();

    if (Util.notEmpty(extensionToComponentClassSet)) {
      for (Map.Entry<String, Set<Class<? extends FileActionComponent>>> entry : extensionToComponentClassSet.entrySet()) {
        String key = entry.getKey();
        Set<Class<? extends FileActionComponent>> classSet = entry.getValue();

        // Both sets are ordered by the shared component comparator, and a TreeSet keeps only one
        // of two components that compare equal.
        SortedSet<FileProcessor> actionComponentSet = new TreeSet<FileProcessor>(FPUtil.getActionComponentComparator());
        SortedSet<FileParser> parserComponentSet = new TreeSet<FileParser>(FPUtil.getActionComponentComparator());

        if (classSet != null) {
          for (Class<? extends FileActionComponent> componentClass : classSet) {
            // Cached relationship class->instance
            FileActionComponent instance = this.componentClassToInstanceMap.get(componentClass);
            instance = instance != null ? instance : FPUtil.getActionComponentInstance(componentClass);
            if (instance == null) {
              logger.warn("[" + this.id + "] Could not instanciate component '" + componentClass + "'");
              continue;
            }

            componentClassToInstanceMap.put(componentClass, instance);
            // A component implementing both FileProcessor and FileParser goes into both maps.
            if (instance instanceof FileProcessor) {
              actionComponentSet.add((FileProcessor) instance);
            }
            if (instance instanceof FileParser) {
              parserComponentSet.add((FileParser) instance);
            }

            // Register supported extension for component class
            SortedSet<String> s = componentClassToExtensionSetMap.get(componentClass);
            if (s == null) {
              s = new TreeSet<>();
              componentClassToExtensionSetMap.put(componentClass, s);
            }
            s.add(key);
          }
        }

        // Only non-empty sets are stored. An extension without processors, or whose classes were
        // removed, yields null from the getters rather than an empty set.
        if (Util.notEmpty(actionComponentSet)) {
          this.extensionToProcessorSet.put(key, actionComponentSet);
        }
        if (Util.notEmpty(parserComponentSet)) {
          this.extensionToParserSet.put(key, parserComponentSet);
        }
      }
    }

    // The flag is set only after all maps are complete. The mutators reset it, so the next getter
    // rebuilds.
    this.componentClassAndInstancesSyncDone = true;
  }

  /**
   * Get the registered extension for Parser/Processor component from the
   * configuration.
   * <p>
   * Cached structure is used by this method.
   * </p>
   *
   * @return list of registered extension by component identification.
   */
  public synchronized Map<Class<? extends FileActionComponent>, SortedSet<String>> getComponentClassToExtensionSetMap() {
    // Load instances to cache map.
    if (!componentClassAndInstancesSyncDone) {
      syncProcessorsClassAndInstances();
    }

    // Only the outer map is copied; the extension sets are the cached ones.
    return new HashMap<>(componentClassToExtensionSetMap);
  }

  /*
   * Others properties
   */

  /**
   * @return the baseDirectory
   */
  public File getBaseDirectory() {
    return baseDirectory;
  }

  /**
   * @param baseDirectory the baseDirectory to set
   */
  public void setBaseDirectory(File baseDirectory) {
    this.baseDirectory = baseDirectory;

    if (baseDirectory != null) {
      // The path always ends with a separator. A null directory leaves the previous path in place.
      this.baseDirectoryPath = baseDirectory.getAbsolutePath() + FileActionComponent.FILE_SEPARATOR;
    }
  }

  /**
   * @return the luceneIndex
   */
  public File getLuceneIndex() {
    return luceneIndex;
  }

  /**
   * @param luceneIndex the luceneIndex to set
   */
  public void setLuceneIndex(File luceneIndex) {
    this.luceneIndex = luceneIndex;
  }

  /**
   * @return the schedulePeriod
   */
  public int getSchedulePeriod() {
    return schedulePeriod;
  }

  /**
   * @param schedulePeriod the schedulePeriod to set
   */
  public void setSchedulePeriod(int schedulePeriod) {
    this.schedulePeriod = schedulePeriod;
  }

  /**
   * @return the scheduleCron
   */
  public String getScheduleCron() {
    return scheduleCron;
  }

  /**
   * @param scheduleCron the scheduleCron to set
   */
  public void setScheduleCron(String scheduleCron) {
    this.scheduleCron = scheduleCron;
  }

  /**
   * Check if the repository has something to scan on schedule.
   *
   * @return true if there are conditions to execute scan on this repository, false otherwise.
   */
  public boolean hasSchedule() {
    // A period of zero or less with no cron means nothing is scheduled.
    return Util.notEmpty(getScheduleCron()) || getSchedulePeriod() > 0;
  }

  /**
   * @return the excludedDirRegExp
   */
  public String getExcludedDirRegExp() {
    return excludedDirRegExp;
  }

  /**
   * @param excludedDirRegExp the excludedDirRegExp to set
   */
  public void setExcludedDirRegExp(String excludedDirRegExp) {
    this.excludedDirRegExp = excludedDirRegExp;
  }


  /**
   * @return the maxFilesPerScan
   */
  public long getMaxFilesPerScan() {
    return maxFilesPerScan;
  }

  /**
   * @param maxFilesPerScan the maxFilesPerScan to set
   */
  public void setMaxFilesPerScan(long maxFilesPerScan) {
    this.maxFilesPerScan = maxFilesPerScan;
  }

  /**
   * @return the name of AlarmManager that executes postponed processings.
   */
  public String getPostponedAlarmManagerName() {
    if (Util.isEmpty(this.postponedAlarmManagerName)) {
      return null;
    }
    // For example, "scan-<repositoryid>" with id "docs" gives "scan-docs". Id and name are used as
    // replaceAll replacement strings.
    return this.postponedAlarmManagerName.replaceAll("<repositoryid>", this.getId()).replaceAll("<repositoryname>", this.getName());
  }

  /**
   * @param postponedAlarmManagerName the name of AlarmManager that executes postponed processings to set
   */
  public void setPostponedAlarmManagerName(String postponedAlarmManagerName) {
    this.postponedAlarmManagerName = postponedAlarmManagerName;
  }

  /**
   * @return the postponedSchedulePeriod
   */
  public int getPostponedSchedulePeriod() {
    return postponedSchedulePeriod;
  }

  /**
   * @param postponedSchedulePeriod the postponedSchedulePeriod to set
   */
  public void setPostponedSchedulePeriod(int postponedSchedulePeriod) {
    this.postponedSchedulePeriod = postponedSchedulePeriod;
  }

  /**
   * @return the postponedScheduleCron
   */
  public String getPostponedScheduleCron() {
    return postponedScheduleCron;
  }

  /**
   * @param postponedScheduleCron the postponedScheduleCron to set
   */
  public void setPostponedScheduleCron(String postponedScheduleCron) {
    this.postponedScheduleCron = postponedScheduleCron;
  }

  /**
   * Describes the configuration of this repository.
   *
   * @return a textual description of the configuration.
   */
  public String toStringConfiguration() {
    StringBuffer sb = new StringBuffer();
    sb.append("[RepositoryConfiguration");
    sb.append("[id:").append(this.id).append("]");
    sb.append("[baseDirectory:").append(this.baseDirectory).append("]");
    sb.append("[schedulePeriod:").append(this.schedulePeriod).append("]");
    sb.append("[scheduleCron:").append(this.scheduleCron).append("]");
    sb.append("[processingLimitDuration:").append(this.processingLimitDuration).append("]");
    sb.append("[excludedDirRegExp:").append(this.excludedDirRegExp).append("]");
    if (this.isIndexable()) {
      sb.append("[luceneIndex:").append(this.luceneIndex).append("]");
    }
    sb.append("]");
    return sb.toString();
  }

  /**
   * @return the repositoryProperties
   */
  public JProperties getRepositoryProperties() {
    return properties;
  }

  /**
   * @param properties the repositoryProperties to set
   */
  public void setRepositoryProperties(JProperties properties) {
    this.properties = properties;
  }

  /**
   * @return the name of AlarmManager that executes this repository.
   */
  public String getAlarmManagerName() {
    if (Util.isEmpty(this.alarmManagerName)) {
      return null;
    }
    // Same substitution as for the postponed manager name. An empty name gives null.
    return this.alarmManagerName.replaceAll("<repositoryid>", this.getId()).replaceAll("<repositoryname>", this.getName());
  }

  /**
   * @param alarmManagerName the name of AlarmManager that executes tis repository to set
   */
  public void setAlarmManagerName(String alarmManagerName) {
    this.alarmManagerName = alarmManagerName;
  }

  /*
   * Others methods
   */

  /**
   * Get the file name of the specified file relative to the base directory of
   * the repository.
   *
   * @param file file to get the name of.
   * @return File name relative to the base directory. Null if the file is null.
   */
  public String getFilenameRelativeToBaseDirectory(File file) {
    if (null == file) {
      return null;
    }
    return IOUtil.getRelativePath(this.baseDirectory, file);
  }

  /**
   * Get the file object from the file name relative to the base directory of
   * the repository.
   *
   * @param fileName file name relative to the base directory
   * @return File
   */
  public File getFile(String fileName) {
    if (null == fileName) {
      return null;
    }
    // The name is resolved against the base directory.
    return new File(this.baseDirectory, fileName);
  }

  /**
   * @return the baseDirectoryPath
   */
  public String getBaseDirectoryPath() {
    return baseDirectoryPath;
  }

  /**
   * @return the processingLimitDuration
   */
  public int getProcessingLimitDuration() {
    return processingLimitDuration;
  }

  /**
   * @param processingLimitDuration the processingLimitDuration to set
   */
  public void setProcessingLimitDuration(int processingLimitDuration) {
    this.processingLimitDuration = processingLimitDuration;
  }

  /**
   * @return the processingMaximumAttempts
   */
  public int getProcessingMaximumAttempts() {
    return processingMaximumAttempts;
  }

  /**
   * @param processingMaximumAttempts the processingMaximumAttempts to set
   */
  public void setProcessingMaximumAttempts(int processingMaximumAttempts) {
    this.processingMaximumAttempts = processingMaximumAttempts;
  }

  /*
   * Generic Errors or Postponed logs stuff.
   */

  /**
   * Gets the all log of the given file ordered by date desc.
   *
   * @param file to get errors.
   * @return List of FileProcessingLog. Can be an empty list.
   */
  public List<FileProcessingLog> getFileProcessingLogs(File file) {
    return getFileProcessingLogs(getFilenameRelativeToBaseDirectory(file));
  }

  /**
   * Gets the all log of the given file ordered by date desc.
   *
   * @param fileName name to get errors of.
   * @return List of FileProcessingLog. Can be an empty list.
   */
  public List<FileProcessingLog> getFileProcessingLogs(String fileName) {
    // An empty name returns an empty list without querying.
    if (Util.isEmpty(fileName)) {
      return new ArrayList<FileProcessingLog>();
    }

    Criteria criteria = HibernateUtil.getSession().createCriteria(FileProcessingLog.class);
    criteria.setCacheable(false);

    Map<String, String> propertyNameToValue = new HashMap<>();
    propertyNameToValue.put("repository", this.getId());
    propertyNameToValue.put("filename", fileName);

    // This matches logs of the current node plus node-independent logs, which are the blacklist
    // entries created without a urid.
    criteria.add(Restrictions.and(Restrictions.allEq(propertyNameToValue),
        Restrictions.or(Restrictions.eq("urid", Channel.getChannel().getUrid()), Restrictions.isNull("urid"))));

    // Newest first.
    criteria.addOrder(Order.desc("cdate"));

    try {
      // A GenericJDBCException is logged and then propagated, like other exceptions.
      return (List<FileProcessingLog>) criteria.list();
    } catch (GenericJDBCException e) {
      logger.warn("An exception occured while retrieving FileProcessingLog for " + fileName, e);
      throw e;
    }
  }

  /**
   * Gets the list of all postponed logs ordered by date desc.
   *
   * @return List of FileProcessingLog. Can be an empty list.
   */
  public List<FileProcessingLog> getPostponedProcessingLogs() {
    Criteria criteria = HibernateUtil.getSession().createCriteria(FileProcessingLog.class);
    criteria.setCacheable(false);

    Map<String, Object> propertyNameToValue = new HashMap<>();
    propertyNameToValue.put("repository", this.getId());
    propertyNameToValue.put("status", ProcessingStatus.POSTPONED.getCode());

    criteria.add(Restrictions.and(Restrictions.allEq(propertyNameToValue),
        Restrictions.or(Restrictions.eq("urid", Channel.getChannel().getUrid()), Restrictions.isNull("urid"))));

    criteria.addOrder(Order.desc("cdate"));

    try {
      return (List<FileProcessingLog>) criteria.list();
    } catch (GenericJDBCException e) {
      logger.warn("An exception occured while retrieving postponed FileProcessingLog", e);
    }

    return new ArrayList<FileProcessingLog>();
  }

  /**
   * Update all FileProcessingInfo from the associated logs.
   */
  public void updateAllFileProcessingInfo() {
    Criteria criteria = HibernateUtil.getSession().createCriteria(FileProcessingLog.class);
    criteria.setCacheable(false);

    // Unlike getFileProcessingLogs, this matches only the current node's urid. Files that have
    // only urid-less logs are not revisited here.
    criteria.add(Restrictions.and(Restrictions.eq("repository", this.getId()),
        Restrictions.eq("urid", Channel.getChannel().getUrid())));

    criteria.setProjection(Projections.distinct(Projections.property("filename")));
    // Distinct filenames are read forward-only, 100 rows per fetch. Each one triggers its own log
    // query and info update.
    criteria.setFetchSize(100);

    ScrollableResults sr = criteria.scroll(ScrollMode.FORWARD_ONLY);
    try {
      while (sr.next()) {
        String filename = sr.getString(0);
        List<FileProcessingLog> fpLogs = getFileProcessingLogs(filename);

        updateFileProcessingInfo(filename, fpLogs);
      }
    } finally {
      sr.close();
    }
  }

  /**
   * Update the related FileProcessingInfo of the given file regarding the
   * related list of FileProcessingLog.
   *
   * @param file file related to the processing logs.
   * @param logs list of logs on the file.
   * @return Updated {@link FileProcessingInfo}, or null if there is no logs.
   */
  public FileProcessingInfo updateFileProcessingInfo(File file, List<FileProcessingLog> logs) {
    return updateFileProcessingInfo(getFilenameRelativeToBaseDirectory(file), logs);
  }

  /**
   * Update the related FileProcessingInfo of the given file regarding the
   * related list of FileProcessingLog.
   *
   * @param filename name of the related processed file.
   * @param logs     list of logs on the file.
   * @return Updated {@link FileProcessingInfo}, or null if there is no logs.
   */
  public FileProcessingInfo updateFileProcessingInfo(String filename, List<FileProcessingLog> logs) {
    String repoId = this.getId();
    String urid = Channel.getChannel().getUrid();
    // The info is keyed by repository, node urid and filename. The logs list must be non-null.
    FileProcessingInfo fpi = getFileProcessingInfo(filename);
    // No logs means no info: an existing record is deleted and null is returned.
    if (logs.isEmpty()) {
      if (fpi != null) {
        fpi.performDelete(Channel.getChannel().getDefaultAdmin());
      }

      return null;
    }

    boolean creation = fpi == null;

    if (creation) {
      fpi = new FileProcessingInfo();
    }

    // Init
    long globalDuration = 0;
    EnumSet<ProcessingStatus> procsStatus = EnumSet.noneOf(ProcessingStatus.class);
    EnumSet<ProcessingStatus> parsStatus = EnumSet.noneOf(ProcessingStatus.class);
    List<String> components = new LinkedList<String>();
    // The date starts at now for a new record, or at the stored date otherwise, and is raised to
    // the latest log date. For example, if the stored date is t1 and the logs carry t0 < t1 < t2,
    // the result is t2.
    Date udate = creation ? HibernateUtil.getCurrentDate() : fpi.getUdate();

    // Complete
    for (FileProcessingLog l : logs) {
      // Durations add up across all logs and components; for example, logs of 30 and 45 give 75.
      globalDuration += l.getDuration();
      if (l.getComponent() != null) {
        components.add(l.getComponent());
      }

      // Each processing type feeds its own status set. Logs of any other type affect only the
      // duration, components and date.
      switch (l.getProcessingTypeEnum()) {
        case PROCESSING:
          procsStatus.add(l.getStatusEnum());
          break;
        case PARSING:
          parsStatus.add(l.getStatusEnum());
          break;
      }

      udate = udate.after(l.getUdate()) ? udate : l.getUdate();
    }

    ProcessingStatus procsGlobalStatus = ProcessingStatus.mergeStatuses(procsStatus);
    ProcessingStatus parsGlobalStatus = ProcessingStatus.mergeStatuses(parsStatus);

    // Update
    fpi.setRepository(repoId);
    // The info always carries the current node's urid, even when some of the logs have none.
    fpi.setUrid(urid);
    fpi.setDuration(globalDuration);
    fpi.setFilename(filename);
    fpi.setComponentList(components);
    fpi.setProcessingStatus(procsGlobalStatus);
    fpi.setIndexingStatus(parsGlobalStatus);
    fpi.setUdate(udate);

    // Persist
    if (creation) {
      fpi.performCreate(Channel.getChannel().getDefaultAdmin());
    } else {
      fpi.performUpdate(Channel.getChannel().getDefaultAdmin());
    }

    return fpi;
  }


  public FileProcessingInfo getFileProcessingInfo(File file) {
    return getFileProcessingInfo(getFilenameRelativeToBaseDirectory(file));
  }

  /**
   * @param filename name of the file relative to the base directory
   * @return the FileProcessingInfo of the file for this repository and node, or null
   */
  public FileProcessingInfo getFileProcessingInfo(String filename) {
    String repoId = this.getId();
    String urid = Channel.getChannel().getUrid();

    return HibernateUtil.queryUnique(FileProcessingInfo.class, new String[]{"repository", "urid", "filename"}, new String[]{repoId, urid, filename});
  }

  /**
   * @param filename name of the file whose FileProcessingInfo is deleted
   */
  public void deleteFileProcessingInfo(String filename) {
    String repoId = this.getId();

    // This deletes on all nodes, because urid is not part of the criteria.
    HibernateUtil.deleteQuery(FileProcessingInfo.class, new String[]{"repository", "filename"}, new Object[]{repoId, filename});
  }

  /**
   * Add FileProcessingLog related to the fields of the param list.
   *
   * @param file          file to be processed
   * @param component     component instance that process the file
   * @param procType      parsing OR processing
   * @param status        status of the processing
   * @param duration      duration of processing
   * @param e             exception thrown during processing, may be null
   * @param attemptNumber number of attempts to process a file
   * @return newly created FileProcessingLog
   */
  public FileProcessingLog addFileProcessingLog(File file, FileActionComponent component, ProcessingType procType, ProcessingStatus status, long duration, Exception e, int attemptNumber) {
    // The component must be non-null. Only the exception message is kept.
    return addFileProcessingLog(getFilenameRelativeToBaseDirectory(file), component.getClass(), procType, status, duration, (e != null) ? e.getMessage() : null, attemptNumber);
  }

  /**
   * Add FileProcessingLog related to the fields of the param list.
   *
   * @param filename      name of the file to be processed
   * @param component     component class that process the file
   * @param procType      parsing OR processing
   * @param status        status of the processing
   * @param duration      duration of processing
   * @param message       message to show what happened, may be the
   *                      Exception.getMessage()
   * @param attemptNumber number of attempts to process a file
   * @return FileProcessingLog newly created
   */
  public FileProcessingLog addFileProcessingLog(String filename, Class<? extends FileActionComponent> component, ProcessingType procType, ProcessingStatus status, long duration, String message, int attemptNumber) {
    FileProcessingLog fpl = new FileProcessingLog();

    // Blacklisted entries, and entries with a null status, get no urid. The log queries accept
    // "this urid or null urid", so such entries apply on every node.
    if (status != null && !status.isBlacklisted()) {
      fpl.setUrid(Channel.getChannel().getUrid());
    }

    fpl.setRepository(this.getId());
    fpl.setUdate(HibernateUtil.getCurrentDate());
    fpl.setFilename(filename);

    if (component != null) {
      fpl.setComponent(component.getName());
    }

    fpl.setStatus(status);
    fpl.setProcessingType(procType);
    fpl.setDuration(duration);
    fpl.setMessage(message);
    fpl.setAttempt(attemptNumber);

    fpl.performCreate(Channel.getChannel().getDefaultAdmin());

    return fpl;
  }

  /**
   * Delete all FileProcessingLog related to a given file.
   *
   * @param filename  name of the file
   * @param component null if deletion for all components.
   */
  public void deleteFileProcessingLog(String filename, Class<? extends FileActionComponent> component) {
    deleteFileProcessingLog(filename, component != null ? component.getName() : null);
  }

  /**
   * Delete all FileProcessingLog related to a given file.
   *
   * @param fileName  name of the file
   * @param component component class name, null if deletion for all components.
   */
  public void deleteFileProcessingLog(String fileName, String component) {
    String repoId = this.getId();

    if (component == null) {
      // With no component, all logs of the file on every node are removed, together with its info.
      HibernateUtil.deleteQuery(FileProcessingLog.class, new String[]{"repository", "filename"}, new Object[]{repoId, fileName});

      deleteFileProcessingInfo(fileName);
    } else {
      HibernateUtil.deleteQuery(FileProcessingLog.class, new String[]{"repository", "filename", "component"}, new Object[]{repoId, fileName, component});

      // commit to propagate deletion
      HibernateUtil.commitTransaction();
      HibernateUtil.beginTransaction();

      // The transaction was committed first so this query sees the deletion. If no logs remain,
      // the info is deleted.
      updateFileProcessingInfo(fileName, this.getFileProcessingLogs(fileName));
    }
  }

  /**
   * mark the file as blacklisted.
   *
   * @param filename  name of the file
   * @param component null if the blacklist applies to all components (Parsers
   *                  AND Processors)
   */
  public void blacklistFile(String filename, Class<? extends FileActionComponent> component) {
    // Existing logs for the component, or for all components, are cleared first. One log per
    // processing type is then added, with duration 0 and attempt 0.
    deleteFileProcessingLog(filename, component);

    List<FileProcessingLog> fpLogs = new ArrayList<FileProcessingLog>();
    fpLogs.add(addFileProcessingLog(filename, component, ProcessingType.PARSING, component != null ? ProcessingStatus.PARTIALLY_BLACKLISTED : ProcessingStatus.GLOBALLY_BLACKLISTED, 0, null, 0));
    fpLogs.add(addFileProcessingLog(filename, component, ProcessingType.PROCESSING, component != null ? ProcessingStatus.PARTIALLY_BLACKLISTED : ProcessingStatus.GLOBALLY_BLACKLISTED, 0, null, 0));

    // The info is rebuilt from these two blacklist logs only.
    updateFileProcessingInfo(filename, fpLogs);
  }

  /**
   * unmark the file as blacklisted.
   *
   * @param fileName    name of the file
   * @param component null if to remove blacklist for all components.
   */
  public void unBlacklistFile(String fileName, Class<? extends FileActionComponent> component) {
    // This removes every log of the component, or of the file, not only the blacklist entries.
    deleteFileProcessingLog(fileName, component);
  }

  /**
   * Utility method that delete the successful FileProcessingLog of the current
   * repository and node, then updates all FileProcessingInfo.
   */
  public void deleteAllNonBlacklistedLogs() {
    String repoId = this.getId();
    String urid = Channel.getChannel().getUrid();

    // Only SUCCESSFUL logs of this node are removed. Errors, postponed and blacklist entries stay.
    HibernateUtil.deleteQuery(FileProcessingLog.class, new String[]{"repository", "urid", "status"}, new Object[]{repoId, urid, ProcessingStatus.SUCCESSFUL.getCode()});

    this.updateAllFileProcessingInfo();
  }

  /**
   * Store temporary free attribute on the current configuration.
   * <p>
   * Stored attributes are not persisted on filesystem.
   * </p>
   *
   * @param key   unique key.
   * @param value value to store, if null remove the associated value.
   * @return the previous value associated with key, or null if there was no
   *         mapping for key. (A null return can also indicate that the map
   *         previously associated null with key, if the implementation
   *         supports null values.)
   */
  public Object setAttribute(String key, Object value) {
    // A null value removes the key. The map is a TreeMap, so a null key throws.
    if (value != null) {
      return attributeMap.put(key, value);
    }

    // Remove value if value = null
    return removeAttribute(key);
  }

  /**
   * @param key key of the attribute
   * @return the stored value, or null
   */
  public Object getAttribute(Object key) {
    return attributeMap.get(key);
  }

  /**
   * @param key key of the attribute
   * @return the removed value, or null
   */
  public Object removeAttribute(String key) {
    return attributeMap.remove(key);
  }

  private LinkedList<ProcessingEvent> eventHistoryList = new LinkedList<>();

  private static final int MAX_EVENT_HISTORY = 100;

  /**
   * Gets the list of Processing Events .
   *
   * @return list of {@link ProcessingEvent} for this repository.
   */
  public List<ProcessingEvent> getEventList() {
    synchronized (eventHistoryList) {
      // A copy is taken under the lock so callers can iterate without holding it.
      return new LinkedList<>(eventHistoryList);
    }
  }

  /**
   * Log a Processing Event.
   * <p>
   * Implementation of this method is synchronized.
   * </p>
   *
   * @param pe ProcessingEvent to log.
   */
  public void logProcessingEvent(ProcessingEvent pe) {
    synchronized (eventHistoryList) {
      int maxsize = MAX_EVENT_HISTORY;
      // The history holds at most 100 events; the oldest is dropped first.
      if (eventHistoryList.size() >= maxsize) {
        eventHistoryList.removeFirst();
      }
      eventHistoryList.add(pe);
    }
  }

  /**
   * Get the scanner related to this repository.
   *
   * @return the scanner related to this repository, should not be null.
   */
  public DirectoryScanner getDirectoryScanner() {
    return scanner;
  }

  /**
   * Force this repository to be scanned on schedule.
   *
   * @return true if the scan operation has been scheduled, false otherwise.
   */
  public boolean scanNow() {
    // pre-check
    if (!RepositoryManager.getInstance().isLaunched(getId()) || scanner.isRunning()) {
      // Nothing is scheduled when the repository is not launched or a scan is already running.
      return false;
    }

    return RepositoryManager.getInstance().executeNextScanAlarmNow(this.getId());
  }

  /**
   * Only one leading tag is resolved, and only at the very start, by handing the rest of the
   * string to the matching Channel path method. The tags <repositoryid> and <junit> are replaced
   * anywhere, after that call, on its result. For example, "<datapath>fp/<repositoryid>" with id
   * "docs" calls getDataPath("fp/<repositoryid>") and then turns the tag into "docs". The conf
   * argument must be non-null whenever s is non-null.
   */
  public static String applySubstitutions(String s, Repository conf) {
    if (s == null) {
      return null;
    }

    // Basic substitutions : realPath, dataPath, ...
    Channel channel = Channel.getChannel();
    String repositoryId = conf.getId();

    String result = s;
    if (result.startsWith("<realpath>")) {
      result = channel.getRealPath(result.replaceFirst("<realpath>", ""));
    } else if (result.startsWith("<datapath>")) {
      result = channel.getDataPath(result.replaceFirst("<datapath>", ""));
    } else if (result.startsWith("<webinfpath>")) {
      result = channel.getWebInfPath(result.replaceFirst("<webinfpath>", ""));
    } else if (result.startsWith("<uploadpath>")) {
      result = channel.getUploadPath(result.replaceFirst("<uploadpath>", ""));
    }

    // <junit> becomes "-junit" when the system property daldator.junit is true; otherwise it is
    // removed. A '$' or '\' in the repository id is read by replaceAll as replacement syntax.
    return result.replaceAll("<repositoryid>", repositoryId).replaceAll("<junit>", Util.toBoolean(System.getProperty("daldator.junit"), false) ? "-junit" : "");
  }
}
