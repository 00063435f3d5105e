package com.daldator.jcms.search;

import com.daldator.jcms.Channel;
import com.daldator.jcms.ChannelListener;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.db.DerbyManager;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.logging.Log4jPrintStream;
import com.daldator.jcms.search.analysis.ContextualTokenFilterFactory;
import com.daldator.jdring.AlarmEntry;
import com.daldator.jdring.AlarmListener;
import com.daldator.jdring.AlarmManager;
import com.daldator.util.DateUtil;
import com.daldator.util.Util;
import com.daldator.util.XmlUtil;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.custom.CustomAnalyzer;
import org.apache.lucene.analysis.standard.ClassicAnalyzer;
import org.apache.lucene.analysis.util.CharFilterFactory;
import org.apache.lucene.analysis.util.TokenFilterFactory;
import org.apache.lucene.analysis.util.TokenizerFactory;
import org.apache.lucene.index.ConcurrentMergeScheduler;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexCommit;
import org.apache.lucene.index.IndexDeletionPolicy;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.MergeScheduler;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.index.PersistentSnapshotDeletionPolicy;
import org.apache.lucene.index.SnapshotDeletionPolicy;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.SearcherFactory;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.similarities.Similarity;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.FSLockFactory;
import org.apache.lucene.store.SimpleFSLockFactory;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.TransientObjectException;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.SimpleExpression;
import org.jdom.Document;
import org.jdom.Element;

/**
 * <p>
 * This class manages a set of Lucene {@link IndexWriter indexes} in various languages for a specific group of data type. It offers
 * methods to add data into the indexes, as well as remove it. It manages the access to these categories of data, but also to read
 * these indexes (with a {@link IndexSearcher}).
 * </p>
 */
public abstract class LuceneDataSearchEngine implements JcmsConstants {

  public static final String REVISION = "$Revision: 135658 $";

  /**
   * A field storing the unique identifier of the {@link Data} added into the {@link IndexWriter}. Field value is unique in the
   * search engine.
   * 
   * @see Data#getId()
   * @see #getPrimaryTerm(Data)
   */
  public static final String ID_FIELD = "_id_";
  
  /**
   * A field storing the indexing date of the {@link Data} into Lucene {@link IndexWriter}, as milliseconds.
   * 
   * @see #getIndexingDate(Data, String)
   */
  public static final String INDEXING_DATE_FIELD = "_idxdate_";
  /**
   * Extra-info key under which getIndexingDate(Data) caches the date on the data.
   */
  public static final String INDEXING_DATE_EXTRAINFO = "lucene.indexing-date";
  
  /** Lucene index directory last modification date stored as {@link IndexCommit} user data. */
  private static final String INDEX_LAST_MODIFIED = "lastModified";
  
  protected final Channel channel;
  protected final AlarmManager alarmMgr;
  protected final String engineName;

  /** Lucene directory name within lucene storage directory */
  protected final String directoryName;

  /** Multilingual flag */
  protected final boolean multilingual;

  private final File conf_defaultFile;
  private long conf_defaultFileLoadTime = 0;
  private final File conf_engineDefaultFile;
  private long conf_engineDefaultFileLoadTime = 0;
  private final File conf_engineCustomFile;
  private long conf_engineCustomFileLoadTime = 0;

  private Analyzer indexAnalyzer;
  private Analyzer queryAnalyzer;
  private HashMap<String, Analyzer> langToIndexAnalyzerMap;
  private HashMap<String, Analyzer> langToQueryAnalyzerMap;
  private Similarity similarity;

  // Configuration and data paths
  protected final List<String> langList;
  protected final Map<String, FSDirectory> langToIndexDirMap;

  // Access on directories and index
  protected final Map<String, IndexWriter> langToIndexWriterMap;
  private final Map<String, SnapshotDeletionPolicy> langToSnapshotDeletionPolicyMap;
  protected final Object indexAccessLock;

  private Map<String, SearcherManager> langToSearcherManagerMap;

  // Producer / consumer attributes

  private final Object cpLock = new Object();
  /**
   * Pending requests, guarded by cpLock. Add and update entries are written again, delete entries
   * are only removed from the index.
   */
  private final HashSet<Data> cpAddDataSet = new HashSet<>();
  private final HashSet<Data> cpUpdateDataSet = new HashSet<>();
  private final HashSet<Data> cpDeleteDataSet = new HashSet<>();

  /**
   * Guarded by cpLock. Lets the consumer skip waiting when requests arrived while it was busy.
   */
  private boolean cpAvailable = false;
  private Thread consumerThread = null;
  private boolean consumerThreadLoop = true;
  private final Thread shutdownHook;

  protected LuceneDataSearchEngine(String engineName, String directoryName, boolean multilingual) throws Exception {
    channel = Channel.getChannel();
    alarmMgr = channel.getAlarmManager("JCMS AlarmManager SearchEngine");

    // Lucene conf
    this.indexAnalyzer = new ClassicAnalyzer();
    this.queryAnalyzer = new ClassicAnalyzer();
    this.langToIndexAnalyzerMap = new HashMap<>();
    this.langToQueryAnalyzerMap = new HashMap<>();
    this.similarity = IndexSearcher.getDefaultSimilarity();
    this.langToSearcherManagerMap = Collections.synchronizedMap(new HashMap<String, SearcherManager>());

    this.engineName = engineName;
    this.directoryName = directoryName;
    this.multilingual = multilingual;
    // Monolingual engines keep a single index under the channel language, stored directly in the
    // engine directory, not in a language subdirectory.
    this.langList = multilingual ? channel.getLanguageList() : new ArrayList<String>() {
      { add(channel.getLanguage()); }
    };

    this.conf_defaultFile = new File(channel.getDaldatorPath("lucene/lucene.xml"));
    this.conf_engineDefaultFile = new File(channel.getDaldatorPath("lucene/lucene-" + engineName + ".xml"));
    this.conf_engineCustomFile = new File(channel.getDataPath("lucene-" + engineName + ".xml"));
    
    this.langToIndexDirMap = Collections.synchronizedMap(new HashMap<String, FSDirectory>());
    this.langToIndexWriterMap = Collections.synchronizedMap(new HashMap<String, IndexWriter>());
    this.langToSnapshotDeletionPolicyMap = Collections.synchronizedMap(new HashMap<String, SnapshotDeletionPolicy>());

    this.indexAccessLock = new Object();

    getLogger().info("Init " + directoryName);
    // Load lucene configuration from file, else use defaults
    loadConfiguration();

    // Check directory existence to know if we must launch re-indexing at startup
    // Launch full re-indexing if no index found
    final File luceneDir = new File(channel.getLucenePath(directoryName));
    // Checked before FSDirectory.open and the IndexWriter create the directory. Once they run, the
    // directory always exists.
    final boolean noLuceneDir = !luceneDir.exists();
    final boolean autoReindexing = Util.toBoolean(channel.getProperty("search-engine.auto-indexing-on-first-startup", ""), true);
    if (noLuceneDir && autoReindexing) {
      getLogger().trace("Index not found. Schedule full reindexing, after store load. You can disable this behavior with property 'search-engine.auto-indexing-on-first-startup: false'");
      reindexAllAfterStoreLoad();
    }
    
    // Launch re-indexing of data modified since last index modification date
    final Date indexDate = getDirectoryLastModifiedDate();
    final boolean autoReindexModifiedData = Util.toBoolean(channel.getProperty("search-engine.auto-indexing-data-modified", ""), true);
    
    // Enable only if index found
    if (indexDate != null && autoReindexModifiedData) {
      getLogger().trace("Index found. Schedule reindexing, after store load, of any data created since its last update. You can disable this behavior with property 'search-engine.auto-indexing-data-modified: false'");
      // The two schedules never both run. When there is no index directory, the date is null, so
      // only the full reindexing is registered. Both listeners run only after the store is loaded,
      // by which time the writers below exist.
      reindexAllModifiedAfterStoreLoad(indexDate);
    }

    // Open index directory, writer and searcher manager for each language
    final boolean simpleFsLock = Util.toBoolean(channel.getProperty("search-engine.simple-fs-lock", ""), false);
    for (String lang : this.langList) {
      // In multilingual mode, each language has its own subdirectory.
      File indexDir = multilingual ? new File(luceneDir, lang) : luceneDir;
      getLogger().trace("Create index directory and writer for " + indexDir);
      final FSDirectory indexDirectory = FSDirectory.open(indexDir.toPath(), simpleFsLock ? SimpleFSLockFactory.INSTANCE : FSLockFactory.getDefault());
      
      // Delete lock if any
      if (simpleFsLock) {
        // With the simple lock factory, a write.lock left behind by a process that stopped
        // abruptly would make the IndexWriter constructor fail to obtain the lock. The file is
        // removed before the writer is created.
        new File(indexDir, IndexWriter.WRITE_LOCK_NAME).delete();
      }
      // This call also registers the language's snapshot deletion policy, which createSnapshot()
      // looks up. It uses the analyzer and similarity, which is why the configuration is loaded
      // before any writer is opened.
      final IndexWriterConfig indexWriterConfig = getIndexWriterConfig(lang, indexDirectory);
      // NB: IndexWriter's {@code add} and {@code updateDocument} methods are thread-safe:
      // there is no need to lock our calls, we just need to handle OpenSearcher requesting using SearchManager
      final IndexWriter indexWriter = new IndexWriter(indexDirectory, indexWriterConfig);
      // The commit data is built again at every commit, so the stored value is the time of that
      // commit, not the time the writer was created. getDirectoryLastModifiedDate() reads this
      // value at the next startup to decide what to reindex.
      indexWriter.setLiveCommitData(() -> {
        final Map<String, String> commitData = new HashMap<>();
        commitData.put(INDEX_LAST_MODIFIED, String.valueOf(new Date().getTime()));
        return commitData.entrySet().iterator();
      });
      // The factory applies the configured similarity to every searcher the manager opens.
      final SearcherManager searcherManager = new SearcherManager(indexWriter, new SearcherFactory() {
        @Override
        public IndexSearcher newSearcher(IndexReader reader, IndexReader previousReader) throws IOException {
          final IndexSearcher searcher = new IndexSearcher(reader);
          searcher.setSimilarity(getSimilarity());
          return searcher;
        }
      });
      this.langToIndexWriterMap.put(lang, indexWriter);
      this.langToIndexDirMap.put(lang, indexDirectory);

      this.langToSearcherManagerMap.put(lang, searcherManager);
    }

    // ALARM
    String alarmSchedule = channel.getProperty("search-engine.optimize-schedule", "30 2 * * 2 *" /* every week, 2nd day, 2:30 */);
    AlarmEntry entry = new AlarmEntry(alarmSchedule, new AlarmListener() {
      @Override
      public void handleAlarm(AlarmEntry entry) {
        getLogger().info("Running scheduled operation: Index Optimization...");
        optimizeIndices();
        getLogger().info("Index Optimization done.");
      }
    });
    alarmMgr.addAlarm(entry);
    getLogger().info("Optimization scheduled on " + new Date(entry.alarmTime));

    // Closes the indexes if the JVM exits without the channel being finalized.
    this.shutdownHook = new Thread() {
      @Override
      public void run() {
        closeAll();
      }
    };
    Runtime.getRuntime().addShutdownHook(this.shutdownHook);

    // Threaded consumer for collection indexing
    consumerThread = new Thread() {
      @Override
      public void run() {
        consumerThread();
      }
    };
    consumerThread.setName("LuceneIndexer " + directoryName);
    // Daemon, so a waiting consumer never keeps the JVM alive.
    consumerThread.setDaemon(true);
    consumerThread.start();

    registerChannelListener();
  }

  // --------------------------------------------------------------- 
  // Configuration
  // --------------------------------------------------------------- 

  private void loadConfiguration() {
    // If custom configuration file exists and has changed
    if (conf_engineCustomFile.exists()) {
      // 0 means the file was never loaded. If the custom file exists but has not changed since it
      // was loaded, the method returns here without looking at the lower-priority files.
      // Lower-priority files are only tried when a higher one is absent or fails to load.
      if (conf_engineCustomFile.lastModified() <= conf_engineCustomFileLoadTime) {
        return;
      }
      conf_engineCustomFileLoadTime = conf_engineCustomFile.lastModified();
      // Try to load from custom
      if (loadConfiguration(conf_engineCustomFile)) {
        return;
      }
    }

    // If engine default configuration file exists and has changed
    if (conf_engineDefaultFile.exists()) {
      if (conf_engineDefaultFile.lastModified() <= conf_engineDefaultFileLoadTime) {
        return;
      }
      conf_engineDefaultFileLoadTime = conf_engineDefaultFile.lastModified();
      // Try to load from default
      if (loadConfiguration(conf_engineDefaultFile)) {
        return;
      }
    }

    // If multi engine default configuration file exists and has changed
    if (conf_defaultFile.exists()) {
      if (conf_defaultFile.lastModified() <= conf_defaultFileLoadTime) {
        return;
      }
      conf_defaultFileLoadTime = conf_defaultFile.lastModified();
      // Try to load from multi engine default
      if (loadConfiguration(conf_defaultFile)) {
        return;
      }
    }
  }

  /**
   * Load configuration of elements usually used by this implementation
   * 
   * @param file the configuration file
   * @return true if successfully loaded
   */
  private boolean loadConfiguration(File file) {
    try {
      // Scan for config file and indicate loading to admin
      getLogger().info("Loading lucene configuration from '" + file + "' ...");
      // 0- Get JDOM document
      Document doc = XmlUtil.getDocument(file);

      // An analyzer without a type attribute is the fallback for both index and query when no
      // typed analyzer is present.
      Element elNoTypeAnalyzer = (Element) XmlUtil.getSingleNode(doc, "/lucene/analyzer[not(@type)]");
      Element elIndexAnalyzer = (Element) XmlUtil.getSingleNode(doc, "/lucene/analyzer[@type='index']"); // Can be null
      Element elQueryAnalyzer = (Element) XmlUtil.getSingleNode(doc, "/lucene/analyzer[@type='query']"); // Can be null

      // In case no index or no query analyzer found, set it as found default analyzer
      if (elIndexAnalyzer == null) {
        elIndexAnalyzer = elNoTypeAnalyzer;
      }
      if (elQueryAnalyzer == null) {
        elQueryAnalyzer = elNoTypeAnalyzer;
      }

      this.indexAnalyzer = loadAnalyzer(elIndexAnalyzer);
      this.queryAnalyzer = loadAnalyzer(elQueryAnalyzer);

      if (this.multilingual) {
        // Clear current map
        this.langToIndexAnalyzerMap.clear();
        this.langToQueryAnalyzerMap.clear();

        for (String lang : channel.getJcmsLanguageList()) {
          // The current language is set before each build, so filters created by the builder are
          // bound to that language. This gives one analyzer pair per language.
          ContextualTokenFilterFactory.setCurrentLanguage(lang);
          // Set contextual (language) analyzer and query analyzer
          this.langToIndexAnalyzerMap.put(lang, loadAnalyzer(elIndexAnalyzer));
          this.langToQueryAnalyzerMap.put(lang, loadAnalyzer(elQueryAnalyzer));
        }
      }

      Element elSimilarity = (Element) XmlUtil.getSingleNode(doc, "/lucene/similarity");
      this.similarity = loadSimilarity(elSimilarity);
      getLogger().info("Lucene configuration successfully loaded.");

      return true;
    } catch (Exception e) {
      // On failure, analyzers and similarity go back to defaults, and false lets the caller try
      // the next configuration file.
      getLogger().warn("lucene configuration '" + file + "' could not be loaded", e);
      // FAIL: set all settings to default
      this.indexAnalyzer = new ClassicAnalyzer();
      this.queryAnalyzer = new ClassicAnalyzer();
      this.similarity = IndexSearcher.getDefaultSimilarity();
    }

    return false;
  }

  private Analyzer loadAnalyzer(Element analyzerConf) throws Exception {
    ClassLoader classLoader = MethodHandles.lookup().lookupClass().getClassLoader();
    // Resource files named in factory parameters are resolved relative to WEB-INF.
    CustomAnalyzer.Builder customAnalyzerBuilder = CustomAnalyzer.builder(new File(channel.getWebInfPath("")).toPath());

    Map<String, String> generalConf = XmlUtil.getAttributesAsMap(analyzerConf);
    // Defaults: position increment gap 0, offset gap 1.
    customAnalyzerBuilder.withPositionIncrementGap(Util.toInt(generalConf.get("positionIncrementGap"), 0));
    customAnalyzerBuilder.withOffsetGap(Util.toInt(generalConf.get("offsetGap"), 1));

    for (Element elCharFilter : (List<Element>) (List<?>) XmlUtil.getNodeList(analyzerConf, "./charFilter")) {
      Map<String, String> filterMap = XmlUtil.getAttributesAsMap(elCharFilter);
      // "class" takes precedence over "name". Both are removed so they are not passed to the
      // factory as parameters. An element with neither is ignored.
      String clazz = filterMap.remove("class");
      String name = filterMap.remove("name");
      if (Util.notEmpty(clazz)) {
        customAnalyzerBuilder.addCharFilter(classLoader.loadClass(clazz).asSubclass(CharFilterFactory.class), filterMap);
      } else if (Util.notEmpty(name)) {
        customAnalyzerBuilder.addCharFilter(name, filterMap);
      }
    }

    Element elTokenizer = (Element) XmlUtil.getSingleNode(analyzerConf, "./tokenizer");
    Map<String, String> attrMap = XmlUtil.getAttributesAsMap(elTokenizer);
    String clazz = attrMap.remove("class");
    String name = attrMap.remove("name");
    if (Util.notEmpty(clazz)) {
      customAnalyzerBuilder.withTokenizer(classLoader.loadClass(clazz).asSubclass(TokenizerFactory.class), attrMap);
    } else if (Util.notEmpty(name)) {
      customAnalyzerBuilder.withTokenizer(name, attrMap);
    }
    
    for (Element elFilter : (List<Element>) (List<?>) XmlUtil.getNodeList(analyzerConf, "./filter")) {
      Map<String, String> filterMap = XmlUtil.getAttributesAsMap(elFilter);
      String clazzF = filterMap.remove("class");
      String nameF = filterMap.remove("name");
      if (Util.notEmpty(clazzF)) {
        customAnalyzerBuilder.addTokenFilter(classLoader.loadClass(clazzF).asSubclass(TokenFilterFactory.class), filterMap);
      } else if (Util.notEmpty(nameF)) {
        customAnalyzerBuilder.addTokenFilter(nameF, filterMap);
      }
    }
    
    // build() throws if no tokenizer was set. loadConfiguration() catches that and falls back to
    // defaults.
    return customAnalyzerBuilder.build();
  }

  private Similarity loadSimilarity(Element simi) throws Exception {
    // With no similarity element, the current similarity is kept.
    if (simi == null) {
      return this.similarity;
    }
    ClassLoader classLoader = MethodHandles.lookup().lookupClass().getClassLoader();
    Map<String, String> simiAttrs = XmlUtil.getAttributesAsMap(simi);
    String clazzName = simiAttrs.remove("class");
    Class<?> clazzSimi = classLoader.loadClass(clazzName);
    // The class needs a no-argument constructor. Other attributes of the element are not used.
    Constructor<?> cstr = clazzSimi.getDeclaredConstructor();
    return (Similarity) cstr.newInstance();
  }

  // --------------------------------------------------------------- 
  // Initialization helper
  // --------------------------------------------------------------- 

  /**
   * Schedules a full reindexing once the store is loaded.
   */
  private void reindexAllAfterStoreLoad() {
    channel.addChannelListener(new ChannelListener() {
      @Override
      public void initAfterStoreLoad() throws Exception {
        try {
          // Skipped when data writes are disabled. A Throwable is logged so the other store-load
          // listeners still run.
          if (channel != null && channel.isDataWriteEnabled()) {
            getLogger().info("Automatic indexing of all Data in search engine on startup...");
            // reindexAll() clears all indices before indexing.
            reindexAll(); // reindexAllAfterStoreLoad()
          }
        } catch (Throwable t) {
          getLogger().warn("An exception occured during automatic indexing of data on startup" + " - "
              + Util.getClassShortName(getClass()), t);
        }
      }
    });
  }
  
  /**
   * Schedules, once the store is loaded, the reindexing of the data modified after the given date.
   */
  private void reindexAllModifiedAfterStoreLoad(final Date indexDate) {
    if (indexDate == null) {
      return;
    }
    channel.addChannelListener(new ChannelListener() {
      @Override
      public void initAfterStoreLoad() throws Exception {
        try {
          if (channel != null && channel.isDataWriteEnabled()) {
            getLogger().info("Automatic indexing of all created or modified Data since last index modification (" + indexDate + ") ...");
        
            reindex(ReindexOptions.after(indexDate));
          }
        } catch (Throwable t) {
          getLogger().warn("An exception occured during automatic indexing of all created or modified Data since last index modification"
              + " - " + Util.getClassShortName(getClass()), t);
        }
      }
    });
  }
  
  /**
   * Returns the oldest last modification date of the index directories, or null if one of them is missing or unreadable.
   */
  private Date getDirectoryLastModifiedDate() {
    File luceneDir;
    File indexDir;
    DirectoryReader indexReader = null;
    Directory indexDirectory = null;
    Date lastModified = new Date();

    luceneDir = new File(channel.getLucenePath(directoryName));
    final boolean simpleFsLock = Util.toBoolean(channel.getProperty("search-engine.simple-fs-lock", ""), false);
    if (this.multilingual) {
      for (String lang : langList) {
        indexDir = new File(luceneDir, lang);
        // Any missing language directory returns null, which disables the modified-data
        // reindexing. The directory is opened here separately because the writers are not open
        // yet.
        if (!indexDir.exists()) {
          // Could not found at least one language directory
          return null;
        }
        try {
          indexDirectory = FSDirectory.open(indexDir.toPath(), simpleFsLock ? SimpleFSLockFactory.INSTANCE : FSLockFactory.getDefault());
          indexReader = DirectoryReader.open(indexDirectory);
          // A commit without the lastModified user data gives -1, and then null is returned. With
          // null, no reindexing of modified data is scheduled.
          final long lastModifiedMillis = Util.toLong(indexReader.getIndexCommit().getUserData().get(INDEX_LAST_MODIFIED), -1);
          if (lastModifiedMillis < 0) {
            return null;
          }
          final Date indexDate = new Date(lastModifiedMillis);
          // Keeps the oldest commit time over all languages, so every language gets the data
          // modified since its own last commit. For example, fr committed at 10:00 and en at 10:05
          // gives 10:00. The starting value is the current time.
          lastModified = indexDate.before(lastModified) ? indexDate : lastModified;
        } catch (IOException e) {
          if (getLogger().isTraceEnabled()) {
            getLogger().trace("Directory " + indexDir + " could not be read to check its last modification date");
          }
          return null;
        } finally {
          if (indexReader != null) {
            try {
              indexReader.close();
            } catch (IOException ioe) {
              getLogger().debug("Exception occured while closing reader '" + indexDir + "'", ioe);
            }
          }
          if (indexDirectory != null) {
            try {
              indexDirectory.close();
            } catch (IOException ioe) {
              getLogger().debug("Exception occured while closing directory '" + indexDir + "'", ioe);
            }
          }
        }
      }
    } else {
      indexDir = luceneDir;
      if (!indexDir.exists()) {
        // root doesnt exist
        return null;
      }
      try {
        indexDirectory = FSDirectory.open(indexDir.toPath(), simpleFsLock ? SimpleFSLockFactory.INSTANCE : FSLockFactory.getDefault());
        indexReader = DirectoryReader.open(indexDirectory);
        final long lastModifiedMillis = Util.toLong(indexReader.getIndexCommit().getUserData().get(INDEX_LAST_MODIFIED), -1);
        if (lastModifiedMillis < 0) {
          return null;
        }
        final Date indexDate = new Date(lastModifiedMillis);
        lastModified = indexDate.before(lastModified) ? indexDate : lastModified;
      } catch (IOException e) {
        if (getLogger().isTraceEnabled()) {
          getLogger().trace("Directory " + indexDir + " could not be read to check its last modification date");
        }
        return null;
      } finally {
        if (indexReader != null) {
          try {
            indexReader.close();
          } catch (IOException ioe) {
            getLogger().debug("Exception occured while closing reader '" + indexDir + "'", ioe);
          }
        }
        if (indexDirectory != null) {
          try {
            indexDirectory.close();
          } catch (IOException ioe) {
            getLogger().debug("Exception occured while closing directory '" + indexDir + "'", ioe);
          }
        }
      }
    }
    return lastModified;
  }
  
  private void registerChannelListener() {
    channel.addChannelListener(new ChannelListener() {
      @Override
      public void handleFinalize() {
        // Remove shutdown hook
        try {
          // From now on the consumer thread closes the index, not the shutdown hook. Removal fails
          // if the JVM is already shutting down, and that failure is ignored.
          Runtime.getRuntime().removeShutdownHook(shutdownHook);
        } catch (Exception e) {
          // Empty
        }
        getLogger().debug("Requesting consumer thread to terminate... ");
        // Clearing the flag and notifying under cpLock wakes the consumer. The join waits until it
        // has processed the last batch and run closeAll().
        consumerThreadLoop = false;
        synchronized (cpLock) {
          cpLock.notifyAll();
        }
        try {
          consumerThread.join();
        } catch (InterruptedException ex) {
          getLogger().info("Could not wait for consumer thread to terminate", ex);
        }
      }
    });
  }

  // --------------------------------------------------------------- 
  // Snapshot management
  // --------------------------------------------------------------- 

  /**
   * Save the latest Lucene commit point in all searched directories and copy the related files to the given destination {@link File}
   * <p>
   * Copies all files held on the commit point to the given destination.
   * 
   * @param destDir the File where the snapshot is created
   * @throws IOException Throws an IOException if there was a problem copying the files.
   */
  public void createSnapshot(File destDir) throws IOException {
    File luceneDir = new File(channel.getLucenePath(directoryName));
    File snapshotDir = new File(destDir, this.directoryName);
    long startTime = System.currentTimeMillis();

    getLogger().info(this.directoryName + " Snapshot started " + snapshotDir);

    for (String lang : this.langList) {

      File curLuceneDir;
      File curSnapshotDir;

      if (multilingual) {
        curLuceneDir = new File(luceneDir, lang);
        curSnapshotDir = new File(snapshotDir, lang);
      } else {
        curLuceneDir = luceneDir;
        curSnapshotDir = snapshotDir;
      }

      SnapshotDeletionPolicy snapshotter = this.langToSnapshotDeletionPolicyMap.get(lang);
      // The snapshot pins the commit's files so merges cannot delete them while they are copied.
      // It is released in the finally block even if a copy fails.
      IndexCommit commit = snapshotter.snapshot();

      try {
        curSnapshotDir.mkdirs();
        for (String fileName : commit.getFileNames()) {
          // Files are copied by name from the live index directory into a per-language
          // subdirectory only when multilingual.
          FileUtils.copyFile(new File(curLuceneDir, fileName), new File(curSnapshotDir, fileName));
        }
      } finally {
        snapshotter.release(commit);
      }
    }
    getLogger().info(this.directoryName + " Snapshot finished in " + DateUtil.formatDuration((System.currentTimeMillis() - startTime)));
  }

  // --------------------------------------------------------------- 
  // Producer / Consumer
  // --------------------------------------------------------------- 

  /**
   * The consumer thread doing the indexing from the add/update/delete request from the other threads
   */
  private void consumerThread() {
    while (true) {
      // Build dataToRemoveSet & dataToAddSet
      final HashSet<Data> dataToRemoveSet = new HashSet<>();
      final HashSet<Data> dataToAddSet = new HashSet<>();

      // Wait for add / update / delete request
      synchronized (cpLock) {
        // Waits only when no request is pending. A notify with nothing queued, such as the one
        // sent at shutdown, produces empty sets, which cpTreatUpdateSets() ignores.
        if (!cpAvailable && consumerThreadLoop) {
          try {
            cpLock.wait();
          } catch (InterruptedException e) {
            // Empty
          }
        }
        getLogger().debug("cpLock obtained by consumerThread");
        // The pending sets are drained under cpLock, but the index is written outside it, so
        // producers are not blocked by disk I/O.
        cpBuildUpdateSets(/* OUT */dataToRemoveSet, /* OUT */dataToAddSet);
      }

      // Here we are out of the synchronized block to refer to the filled collections
      // For (partially) avoiding races and exceptions, we don't update the FileSystem or Searcher
      // in this synchronized block.
      cpTreatUpdateSets(/* IN */dataToRemoveSet, /* IN */dataToAddSet);

      // Check loop condition
      if (!consumerThreadLoop) {
        // The stop flag is checked after processing, so requests taken in the last wake-up are
        // written before everything is closed.
        closeAll();
        // endConsumerThread
        getLogger().info("*** STOPPING *** Thread \"" + consumerThread.getName() + "\" terminated");
        return;
      }

      NDC.remove();
    } // while
  }

  /**
   * Close every Lucene objects
   */
  private void closeAll() {
    getLogger().debug("Closing " + this.directoryName);

    // Searcher managers are closed first because they hold readers taken from the writers. Writers
    // are closed next, then directories. Each close failure is logged and ignored, so the
    // remaining objects are still closed.
    if (this.langToSearcherManagerMap != null) {
      for (Entry<String, SearcherManager> entry : this.langToSearcherManagerMap.entrySet()) {
        String lang = entry.getKey();
        SearcherManager manager = entry.getValue();

        if (manager != null) {
          // close() method of SearcherManager will also close and release
          // references of underlying readers made by this manager.
          getLogger().debug("Closing searcher manager for language '" + lang + "'...");
          try {
            manager.close();
          } catch (Exception exc) {
            // Ignore
            getLogger().debug("Exception occured while closing searcher for language '" + lang + "'", exc);
          }
          manager = null;
        }
      }
      this.langToSearcherManagerMap.clear();
    }

    // Close Writers
    if (this.langToIndexWriterMap != null) {
      for (Entry<String, IndexWriter> entry : this.langToIndexWriterMap.entrySet()) {
        String lang = entry.getKey();
        IndexWriter indexWriter = entry.getValue();
        if (indexWriter != null) {
          getLogger().debug("Closing writer for language '" + lang + "'...");
          try {
            indexWriter.close();
          } catch (Exception exc) {
            // Ignore
            getLogger().debug("Exception occured while closing writer for language '" + lang + "'", exc);
          }
          indexWriter = null;
        }
      }
    }

    // Close dirs
    if (this.langToIndexDirMap != null) {
      for (Iterator<Entry<String, FSDirectory>> iter = this.langToIndexDirMap.entrySet().iterator(); iter.hasNext();) {
        Entry<String, FSDirectory> entry = iter.next();
        String lang = entry.getKey();
        Directory dir = entry.getValue();

        getLogger().debug("Closing " + lang + " directory " + dir);
        try {
          dir.close();
        } catch (Exception exc) {
          // Ignore
          getLogger().debug("Exception occured while closing directory " + lang, exc);
        }
        iter.remove();
      }
    }
    getLogger().debug(this.directoryName + " closed");
  }

  /**
   * Fill remove and add set
   *
   * @param removeSet the removed documents, to fill
   * @param addSet the added documents, to fill
   */
  private void cpBuildUpdateSets(final HashSet<Data> removeSet, final HashSet<Data> addSet) {
    // Order doesn't matter : an add, update or delete request is done or redone
    // element with equivalent id are equal thanks to Data.equals()
    if (!this.cpAddDataSet.isEmpty()) {
      // Add and update requests both become a delete followed by an add, so adding data that is
      // already indexed replaces its document instead of duplicating it. Delete requests only
      // delete. The producers remove each data from the other two sets, so a data is in at most
      // one pending set and the last request wins. For example, an update then a delete of the
      // same id before the consumer runs leaves only the delete.
      removeSet.addAll(this.cpAddDataSet);
      addSet.addAll(this.cpAddDataSet);
      this.cpAddDataSet.clear();
    }

    if (!this.cpUpdateDataSet.isEmpty()) {
      removeSet.addAll(this.cpUpdateDataSet);
      addSet.addAll(this.cpUpdateDataSet);
      this.cpUpdateDataSet.clear();
    }

    if (!this.cpDeleteDataSet.isEmpty()) {
      removeSet.addAll(this.cpDeleteDataSet);
      this.cpDeleteDataSet.clear();
    }

    // Clean flag
    this.cpAvailable = false;
  }

  /**
   * Process to indexing operation.
   *
   * @param removeSet the removed documents
   * @param addSet the added documents
   */
  private void cpTreatUpdateSets(HashSet<Data> removeSet, HashSet<Data> addSet) {
    if (Util.isEmpty(removeSet) && Util.isEmpty(addSet)) {
      return;
    }
    // Pushed only after the empty check, matching the pop at the end.
    NDC.push("[cpTreatUpdateSets]");
    if (getLogger().isDebugEnabled()) {
      getLogger().debug("starts indexing");
      getLogger().debug("dataToRemoveSet : " + (removeSet.size() > 10 ? "" + removeSet.size() : Util.join(removeSet, ",")));
      getLogger().debug("dataToAddSet    : " + (addSet.size() > 10 ? "" + addSet.size() : Util.join(addSet, ",")));
    }

    // Configure and open
    synchronized (this.indexAccessLock) {
      // Hibernate transaction for data access during indexing
      HibernateUtil.beginTransaction();
      // The Hibernate transaction covers the DBData reloads done while indexing.
      try {
        getLogger().debug("indexAccessLock obtained");

        for (String lang : this.langList) {
          IndexWriter indexWriter = getIndexWriter(lang);

          try {
            if (Util.notEmpty(removeSet)) {
              remove(indexWriter, removeSet, lang);
            }
            if (Util.notEmpty(addSet)) {
              index(indexWriter, addSet, lang);
            }
          } catch (IOException e) {
            getLogger().warn("Could not process operation on lucene index!", e);
          }
        }

        clearSearcher();
        // Latches are counted down only after clearSearcher() has refreshed the searchers, so a
        // thread released by a latch sees the change in a newly acquired searcher. An IOException
        // on one language is caught above, so latches still count down even if that language was
        // not written. Latches are counted down only when this point is reached.
        countDownIndexingLatches(removeSet);
        countDownIndexingLatches(addSet);
        HibernateUtil.commitTransaction();
      } catch (Throwable ex) {
        getLogger().warn("cpTreatUpdateSets: an exception occured ", ex);
        HibernateUtil.rollbackTransaction();
      } finally {
        HibernateUtil.closeSession();
      }
    }
    getLogger().debug("ends indexing");
    NDC.pop();
  }

  private IndexWriterConfig getIndexWriterConfig(String language, Directory directory) throws IOException {
    Analyzer analyzer = getAnalyzer(language, true);
    IndexWriterConfig iwc = new IndexWriterConfig(analyzer);
    if (Logger.getLogger("com.daldator.jcms.search.LUCENE_INFO_STREAM").isTraceEnabled()) {
      iwc.setInfoStream(new Log4jPrintStream(getLogger(), Level.TRACE));
    }
    Channel ch = Channel.getChannel();
    iwc.setSimilarity(getSimilarity());
    // The writer flushes when either the document count or the RAM limit is reached. Without
    // properties, Lucene's defaults are kept.
    int maxBufferedDocs = ch.getIntegerProperty(MAX_BUFFERED_DOCS, iwc.getMaxBufferedDocs());
    double ramBufferSizeMB = ch.getDoubleProperty(RAM_BUFFER_SIZE_MB, iwc.getRAMBufferSizeMB());
    if (getLogger().isTraceEnabled()) {
      getLogger().trace("\t maxBufferedDocs : " + maxBufferedDocs);
      getLogger().trace("\t ramBufferSizeMB : " + ramBufferSizeMB);
    }
    iwc.setMaxBufferedDocs(maxBufferedDocs);
    iwc.setRAMBufferSizeMB(ramBufferSizeMB);
    MergeScheduler mergeScheduler = iwc.getMergeScheduler();
    if (mergeScheduler instanceof ConcurrentMergeScheduler) {
      ConcurrentMergeScheduler conMergeSched = (ConcurrentMergeScheduler) mergeScheduler;
      // The getters return Lucene's defaults when no property is set. The merge count and the
      // thread count must either both stay auto-detected or both be set, with the thread count no
      // larger than the merge count. Otherwise setMaxMergesAndThreads rejects them.
      int maxMergeCount = ch.getIntegerProperty(CMS_MAX_MERGE_COUNT, conMergeSched.getMaxMergeCount());
      int maxThreadCount = ch.getIntegerProperty(CMS_MAX_THREAD_COUNT, conMergeSched.getMaxThreadCount());
      if (getLogger().isTraceEnabled()) {
        getLogger().trace("\t maxMergeCount  : " + maxMergeCount);
        getLogger().trace("\t maxThreadCount  : " + maxThreadCount);
      }
      conMergeSched.setMaxMergesAndThreads(maxMergeCount, maxThreadCount);
    }
    // Wraps the writer's default deletion policy so that createSnapshot() can pin commits. The
    // snapshot state is stored in the index directory itself.
    IndexDeletionPolicy indexDeletionPolicy = new PersistentSnapshotDeletionPolicy(iwc.getIndexDeletionPolicy(), directory);
    iwc.setIndexDeletionPolicy(indexDeletionPolicy);
    this.langToSnapshotDeletionPolicyMap.put(language, (SnapshotDeletionPolicy) indexDeletionPolicy);
    return iwc;
  }

  // --------------------------------------------------------------- 
  // Indexing
  // --------------------------------------------------------------- 

  /**
   * Add collection of objects into lucene index
   * 
   * @param indexWriter IndexWriter to be updated
   * @param coll Collection of objects to be added to the index
   * @param lang code of the language to use to do the index
   * 
   * @throws IOException thrown by Lucene
   */
  protected void index(IndexWriter indexWriter, Collection<? extends Data> coll, String lang) throws IOException {
    index(indexWriter, coll.iterator(), coll.size(), lang);
  }

  /**
   * Add collection of objects into lucene index
   * 
   * @param indexWriter IndexWriter to be updated
   * @param itr Iterator of objects to be added to the index
   * @param size the size the objects fetch through the iterator
   * @param lang code of the language to use to do the index
   * 
   * @throws IOException thrown by Lucene
   */
  protected void index(IndexWriter indexWriter, Iterator<? extends Data> itr, int size, String lang) throws IOException {

    // Eviction is on only during a reindexing. Once a setReadOnly failure turns it off, it stays
    // off for the rest of this iterator.
    boolean evictAfterData = this.reindexAllInProgress;

    // This loop could also be a Stream
    while (itr.hasNext()) {
      evictAfterData = index(indexWriter, itr.next(), lang, evictAfterData);
    }
    
    // A single commit is made after the whole batch, not one per data.
    indexWriter.commit();
  }

  /**
   * Add a {@link Data} instance in the Index
   * 
   * @param indexWriter the index on which the data will be added
   * @param data the data to add
   * @param lang the language of the index
   * @param evictAfterData A flag indicating if {@link Data} instances must be set read only in the Hibernate session
   * 
   * @return the flag to use for the next {@link Data}
   */
  private boolean index(IndexWriter indexWriter, Data data, String lang, boolean evictAfterData) {
    if (data == null) {
      return evictAfterData;
    }

    try {
      if (evictAfterData && data instanceof DBData) {
        try {
          // Set the instance as ReadOnly to avoid Hibernate to dirty check it
          HibernateUtil.getSession().setReadOnly(data, true);
        } catch (TransientObjectException toe) {
          // Sometimes, it occurs that this object is not known by Hibernate Session and it could not set it as read only
          // Doing only a get would not help, so we deactivate the option for further objects
          // Anyway, activating this inner flag which is set for an iteration will disable this option for the next iterations
          // of the reindex process since we share the iterator
          getLogger().trace("Could not invoke SetReadOnly for " + data.getClass() + " - " + data.getId(), toe);
          // The returned flag is passed to the next data, which turns off setReadOnly for the rest
          // of the shared iterator.
          evictAfterData = false;
        }

      }

      // DBData is reloaded through the channel unless the Derby server is started. Data that can
      // no longer be loaded is skipped, not indexed.
      if (!DerbyManager.getInstance().isServerStarted() && data instanceof DBData) { // only DB data need a reload

        Data reloadedData = channel.getData(data.getId()); // reload could change the data due to marshalling

        if (reloadedData == null) {
          getLogger().trace("DBData could not be reloaded from Database and will not be indexed " + data.getClass() + " - " + data.getId());
          return evictAfterData;
        }

        data = reloadedData;
      }

      if (getLogger().isTraceEnabled()) {
        getLogger().trace("[" + lang + "] Indexing " + Util.getClassShortName(data.getClass()) + " " + data.getId() + " ("
            + data.getDataName(channel.getLanguage()) + ")");
      }
      indexData(indexWriter, data, lang);
    } catch (Exception ex) {
      if (data != null) {
        getLogger().warn("Data could not be indexed " + data.getClass() + " - " + data.getId(), ex);
      }
    } finally {
      // Progress advances even when indexing fails, so the total reaches data count times
      // languages. Null data returns earlier and does not advance it.
      this.incrementOperationProgress(1);

      // During a reindexing, each DBData is evicted after use so the Hibernate session does not
      // grow with the number of data.
      if (this.reindexAllInProgress && data instanceof DBData) {
        // If Data instance is a DBData, we must evict it from the persistence context
        // This way, when loading many objects, we guarantee a constant memory consumption
        HibernateUtil.evict(data);
      }
    }
    
    return evictAfterData;
  }
  
  /**
   * Remove collection of objects from lucene index
   *
   * @param indexWriter the IndexWriter to be updated
   * @param coll Collection of objects to be removed from the index
   * @param lang the language of the index
   *
   * @throws IOException thrown by Lucene
   */
  protected void remove(IndexWriter indexWriter, Collection<? extends Data> coll, String lang) throws IOException {
    // This loop could also be a Stream
    for (Data data : coll) {
      // Data without an id is skipped. The delete removes every document with that id from this
      // language's index.
      if (data == null || Util.isEmpty(data.getId())) {
        continue;
      }
      indexWriter.deleteDocuments(getPrimaryTerm(data));
    }
    indexWriter.commit();
  }

  /**
   * Returns the Term identifying the given {@link Data} in Lucene index
   * 
   * @param data the data
   * @return the lucene Term corresponding to the data
   */
  protected Term getPrimaryTerm(Data data) {
    return new Term(ID_FIELD, data.getId());
  }
  
  /**
   * Abstract method where implementations add their specific metadata to the Lucene document.
   * 
   * <p>
   * This method is invoked for each {@link Data} processed by the indexing.
   * 
   * @param writer the Lucene IndexWriter
   * @param data The object that must be Lucene indexed
   * @param lang the language of the index
   */
  protected abstract void indexData(IndexWriter writer, Data data, String lang) throws IOException;

  // --------------------------------------------------------------- 
  // Directory methods
  // --------------------------------------------------------------- 

  /**
   * Returns the {@link Directory} in which the lucene index is stored in the specified language
   * <p>
   * Output can be null if the index is closed by lucene.
   *
   * @param lang the Lucene language
   * @return the index directory associated to the language (given in parameter)
   */
  public FSDirectory getDirectory(String lang) {
    // In monolingual mode, lang is ignored, and the single index is stored under the channel
    // language, as in the constructor. In multilingual mode, an unknown language gives null.
    return this.multilingual ? this.langToIndexDirMap.get(lang) : this.langToIndexDirMap.get(channel.getLanguage());
  }

  /**
   * Returns the {@link IndexWriter} used to write in the Lucene index for the specified language
   * <p>
   * Output can be null if the index is not yet open with the indexerWriter.
   *
   * @param lang the Lucene language
   * @return the IndexWriter associated to the language (given in parameter)
   */
  public IndexWriter getIndexWriter(String lang) {
    return this.multilingual ? this.langToIndexWriterMap.get(lang) : this.langToIndexWriterMap.get(channel.getLanguage());
  }

  /**
   * Returns the {@link SearcherManager} used to search in the Lucene index for the specified language
   * <p>
   * Output can be null if the index is not yet open with the indexerManager.
   *
   * @param lang the Lucene language
   * @return the SearcherManager used to configure the IndexSearcher for the Lucene index application
   */
  public SearcherManager getSearcherManager(String lang) {
    return this.multilingual ? this.langToSearcherManagerMap.get(lang) : this.langToSearcherManagerMap.get(channel.getLanguage());
  }

  /**
   * Returns the {@link Analyzer} of the specified language
   * 
   * @param lang the Lucene language
   * @param indexing analyze for index or query (true is special behaviour is desired to index field, false to query field)
   * 
   * @return the Analyser of the specified language
   * 
   * @see LuceneSearchEnginePolicyManager#getAnalyzer(String, boolean)
   * 
   */
  public Analyzer getAnalyzer(String lang, boolean indexing) {
    // Configuration files are checked for changes only when debug logging is enabled. Otherwise
    // the configuration loaded at construction is kept.
    if (getLogger().isDebugEnabled()) {
      loadConfiguration();
    }

    // Priority order: the policy manager's analyzer first, then the per-language analyzer
    // (multilingual only, non-null lang), then the global index or query analyzer.
    final LuceneSearchEnginePolicyManager manager = LuceneSearchEnginePolicyManager.getInstance();
    Analyzer output = manager.getAnalyzer(lang, indexing);

    if (output != null) {
      return output;
    }

    if (this.multilingual) {
      if (lang != null) {
        if (indexing) {
          output = this.langToIndexAnalyzerMap.get(lang);
        } else {
          output = this.langToQueryAnalyzerMap.get(lang);
        }
      }
      if (output != null) {
        return output;
      }
    }
    if (indexing) {
      return this.indexAnalyzer;
    }
    return this.queryAnalyzer;
  }

  /**
   * Return the {@link Similarity} used for search and indexing in the Lucene
   * 
   * @return the Lucene {@link Similarity}
   */
  public Similarity getSimilarity() {
    return this.similarity;
  }

  // --------------------------------------------------------------- 
  // Lucene Document methods
  // --------------------------------------------------------------- 
  
  /**
   * 
   * @param data a {@link Data} instance
   * @param lang a language
   * @return the Lucene document indexed for the input {@link Data}, or null if not found
   * 
   */
  public org.apache.lucene.document.Document getLuceneDocument(Data data, String lang) {
    final SearcherManager manager = this.getSearcherManager(lang);
    IndexSearcher searcher = null;
    try {
      searcher = manager.acquire();
      final TermQuery query = new TermQuery(getPrimaryTerm(data));
      final TopDocs results = searcher.search(query, 1);
      // Ids are unique, so exactly one hit is expected. Zero or several hits return null.
      if (results.totalHits == 1) {
        return searcher.doc(results.scoreDocs[0].doc);
      }
    } catch (IOException e) {
      getLogger().debug("Exception occured while retrieving LuceneDocument for data " + data.getId(), e);
    } finally {
      if (searcher != null) {
        try {
          manager.release(searcher);
        } catch (IOException e) {
          getLogger().debug("Exception occured while release reader" + data.getId(), e);
        }
      }
    }
    return null;
  }
  
  public Date getIndexingDate(Data data, String lang) {
    final org.apache.lucene.document.Document luceneDocument = this.getLuceneDocument(data, lang);
    if (luceneDocument == null) {
      return null;
    }
    // A missing or unparsable field gives -1, which returns null.
    final long timeInMillis = Util.toLong(luceneDocument.get(INDEXING_DATE_FIELD), -1);
    if (timeInMillis < 0) {
      return null;
    }
    return new Date(timeInMillis);
  }

  public Date getIndexingDate(Data data) {
    // The date is cached in the data's extra info. A null result is stored too, which leaves the
    // next call to query the index again.
    Date indexingDate = (Date) data.getExtraInfo(INDEXING_DATE_EXTRAINFO);
    if (indexingDate == null) {
      // Only the channel language's index is consulted.
      indexingDate = this.getIndexingDate(data, channel.getLanguage());
      data.setExtraInfo(INDEXING_DATE_EXTRAINFO, indexingDate);
    }
    return indexingDate;
  }
  
  // --------------------------------------------------------------- 
  // Producer methods
  // --------------------------------------------------------------- 

  /**
   * Indexes a new object
   * 
   * @param data the object to be indexed
   */
  protected void addData(Data data) {
    if (data == null) {
      return;
    }
    NDC.push("[addData]");
    if (getLogger().isDebugEnabled()) {
      getLogger().debug("starts add request for \"" + data + "\"");
    }

    if (data instanceof DBData) {
      // Initialization of DBData multivalued collections
      // in order to avoid database access at each index try
      data.initializeDBDataCollections();
      // Hibernate data cloning to avoid thread concurrent access exception
      data = (Data) data.clone();
      // The consumer thread works on this detached clone, not on the caller's session-bound
      // instance. Collections are initialized before cloning so indexing does not need database
      // access.
      HibernateUtil.evict(data);
    }

    synchronized (this.cpLock) {
      getLogger().debug("cpLock obtained");
      // Sets use Data.equals, which compares ids, so the clone matches earlier requests for the
      // same data.
      this.cpUpdateDataSet.remove(data); // avoid to remove data from index if it exists in both update and add sets
      this.cpDeleteDataSet.remove(data); // avoid to remove data from index if it exists in both delete and add sets
      this.cpAddDataSet.add(data);
      this.cpAvailable = true;
      this.cpLock.notifyAll();
    }
    getLogger().debug("ends add request");
    NDC.pop();
  }

  /**
   * Updates an already indexed object
   * 
   * @param data the object to be updated in the indexes
   */
  protected void updateData(Data data) {
    if (data == null) {
      return;
    }
    NDC.push("[updateData]");
    if (getLogger().isDebugEnabled()) {
      getLogger().debug("starts update request for \"" + data + "\"");
    }

    if (data instanceof DBData) {
      // Initialization of DBData multivalued collections in order to avoid database access at each try to index
      data.initializeDBDataCollections();
      // Hibernate data cloning to avoid thread concurrent access exception
      data = (Data) data.clone();
      HibernateUtil.evict(data);
    }

    synchronized (this.cpLock) {
      getLogger().debug("cpLock obtained");
      this.cpAddDataSet.remove(data); // avoid duplicate objects in index if they already exist in add set
      this.cpDeleteDataSet.remove(data); // avoid to remove data from index if it exists in both delete and update sets
      this.cpUpdateDataSet.add(data);
      this.cpAvailable = true;
      this.cpLock.notifyAll();
    }
    getLogger().debug("ends update request");
    NDC.pop();
  }

  /**
   * Removes an object from the indexes
   * <p>
   * This method is the opposite of {@link #addData(Data) addData}
   * 
   * @param data the object to be deleted from indexes
   */
  protected void deleteData(Data data) {
    if (data == null) {
      return;
    }
    NDC.push("[deleteData]");
    if (getLogger().isDebugEnabled()) {
      getLogger().debug("starts delete request for \"" + data + "\"");
    }

    // Only the id is needed for a delete. Collections are not initialized because the data may no
    // longer be in the database.
    if (data instanceof DBData) {
      // Don't query database
      // because this data may not be in the database anymore
      data = (Data) data.clone();
      HibernateUtil.evict(data);
    }

    synchronized (this.cpLock) {
      getLogger().debug("cpLock obtained");
      this.cpAddDataSet.remove(data); // avoid duplicate objects in index if they already exist in add set
      this.cpUpdateDataSet.remove(data); // avoid to remove data from index if it exists in both delete and update sets
      this.cpDeleteDataSet.add(data);
      this.cpAvailable = true;
      this.cpLock.notifyAll();
    }
    getLogger().debug("ends delete request");
    NDC.pop();
  }

  /**
   * Indexes the objects of the specified Collection
   * 
   * @param coll the objects to index
   */
  protected void addDataCollection(Collection<? extends Data> coll) {
    synchronized (this.cpLock) {
      // Collections are queued as given: no null filtering, no cloning and no eviction. Null
      // entries are skipped later by remove() and index().
      this.cpUpdateDataSet.removeAll(coll);
      this.cpDeleteDataSet.removeAll(coll);
      this.cpAddDataSet.addAll(coll);

      this.cpAvailable = true;
      this.cpLock.notifyAll();
    }
  }

  /**
   * Updates the objects specified in the Collection
   * 
   * @param coll the objects to reindex
   */
  protected void updateDataCollection(Collection<? extends Data> coll) {
    synchronized (this.cpLock) {
      this.cpAddDataSet.removeAll(coll);
      this.cpDeleteDataSet.removeAll(coll);
      this.cpUpdateDataSet.addAll(coll);

      this.cpAvailable = true;
      this.cpLock.notifyAll();
    }
  }

  /**
   * Removes the objects specified in the Collection from the indexes
   * 
   * @param coll the objects to remove from the indexes
   */
  protected void deleteDataCollection(Collection<? extends Data> coll) {
    synchronized (this.cpLock) {
      this.cpAddDataSet.removeAll(coll);
      this.cpUpdateDataSet.removeAll(coll);
      this.cpDeleteDataSet.addAll(coll);

      this.cpAvailable = true;
      this.cpLock.notifyAll();
    }
  }

  /**
   * Clears every indices
   */
  protected void clearIndices() {
    // Each language is emptied and committed separately. A failure in one is logged and the others
    // are still cleared.
    synchronized (this.indexAccessLock) {
      for (String lang : this.langList) {

        FSDirectory dir = getDirectory(lang);

        if (getLogger().isDebugEnabled()) {
          getLogger().debug("Delete " + dir);
        }

        try {
          IndexWriter writer = getIndexWriter(lang);
          writer.deleteAll();
          writer.commit();
        } catch (Exception ie) {
          getLogger().error("Could not delete lucene index in language '" + lang + "'", ie);
        }
      }
      clearSearcher();
    }
  }

  // --------------------------------------------------------------- 
  // Index optimize
  // --------------------------------------------------------------- 

  private Date lastOptimizeDateSinceRestart = null;
  private long lastOptimizeDuration = 0L;

  /**
   * Optimize each directory of the lucene index
   */
  public void optimizeIndices() {
    synchronized (this.indexAccessLock) {
      getLogger().info("Optimizing lucene search engine...");
      lastOptimizeDateSinceRestart = new Date();
      this.lastOptimizeDuration = 0L;

      // Optimize each directory
      for (String lang : this.langList) {

        FSDirectory dir = getDirectory(lang);

        if (getLogger().isDebugEnabled()) {
          getLogger().debug("Optimizing " + dir);
        }

        IndexWriter writer = getIndexWriter(lang);
        try {
          // Merges each index down to at most 10 segments. Holding indexAccessLock makes the
          // consumer thread wait until every language is done.
          writer.forceMerge(10);
          writer.commit();
        } catch (Exception ie) {
          getLogger().error("Could not optimize lucene index in language '" + lang + "'", ie);
        }
      }

      this.lastOptimizeDuration = System.currentTimeMillis() - lastOptimizeDateSinceRestart.getTime();
      // A finished run never records 0, so 0 means no optimization has completed since restart or
      // one is in progress.
      if (this.lastOptimizeDuration == 0) {
        this.lastOptimizeDuration = 1;
      }
      getLogger().info("Optimization took " + DateUtil.formatDuration(this.lastOptimizeDuration, Locale.ENGLISH));

      // Clear the searcher instance after all index has been optimized
      clearSearcher();
    }
  }

  public Date getLastOptimizeDateSinceRestart() {
    return this.lastOptimizeDateSinceRestart;
  }

  public long getLastOptimizeDuration() {
    return this.lastOptimizeDuration;
  }

  // ---------------------------------------------------------------
  // Re-Indexing
  // ---------------------------------------------------------------

  /**
   * An class representing the options of a re-indexing process
   */
  public static class ReindexOptions {

    private boolean clearIndicesFirst = false;
    private Date modifiedAfterDate = null;

    /**
     * 
     * @param mainClass the class of the data to load from the channel
     * @param dbClasses the database classes of the data to load, may be null
     * @return an iterator over the data to reindex
     */
    public final DataIterator<Data> getDataIterator(Class<? extends Data> mainClass, Collection<Class<? extends Data>> dbClasses) {
      final DataIterator<Data> iterator = new DataIterator<Data>();
      Collection<? extends Data> coll = null;

      // Add all iterators located into Data.class instances
      if (modifiedAfterDate != null) {
        coll = Channel.getChannel().getDataSet(mainClass).stream()
            .filter(d -> d != null && d.getMdate() != null && d.getMdate().after(modifiedAfterDate)).collect(Collectors.toList());
        // TODO should be fine to avoid this collect and pass directly the stream
      } else {
        // We must copy the collection because
        // channel internal data collection could be modified on the fly by
        // other threads
        // (Scrollable Resultset put into the iterator are managed differently
        // with an isolated session)
        coll = new LinkedList<Data>(Channel.getChannel().getDataSet(mainClass)); // TODO: See if this copy is really useful anymore
      }
      iterator.addCollection(coll);

      // Also, add all iterators located into DB
      if (dbClasses != null) {
        for (Class<? extends Data> dbClass : dbClasses) {
          if (modifiedAfterDate != null) {
            // The database query uses ge (on or after the date), while the channel filter above
            // uses after (strictly later). Channel data whose mdate equals the date is therefore
            // skipped, and database data with that mdate is included.
            final SimpleExpression filterDate = Restrictions.ge("mdate", modifiedAfterDate);
            final ScrollableResults scrollable = HibernateUtil.getSession().createCriteria(dbClass).add(filterDate)
                .scroll(ScrollMode.FORWARD_ONLY);
            // A forward-only scroll cannot report its size, so the size comes from a separate
            // count query with the same restriction.
            iterator.addScrollableResults(scrollable, HibernateUtil.queryCount(dbClass, filterDate));
          } else {
            iterator.addDBClass(dbClass);
          }
        }
      }
      return iterator;
    }
    
    /**
     * 
     * @return an {@link ReindexOptions} allowing the whole reindexing process
     */
    public static ReindexOptions all() {
      final ReindexOptions output = new ReindexOptions();
      // A full reindexing clears the indices first. after() keeps existing documents and only
      // writes the modified ones again.
      output.clearIndicesFirst = true;
      return output;
    }

    /**
     * 
     * @param date the date from which {@link Data} must be indexed
     * @return a {@link ReindexOptions} allowing the reindexing of data located into the repository modified after the {@code date}
     */
    public static ReindexOptions after(Date date) {
      final ReindexOptions output = new ReindexOptions();
      output.clearIndicesFirst = false;
      output.modifiedAfterDate = date;
      return output;
    }
  }
  
  public void reindexAll() throws IOException {
    this.reindex(ReindexOptions.all());
  }
  
  /**
   * Reindexes the repository according to the given options, clearing all indices first if requested.
   * <p>
   * Note : Do not forget to cancel indexing latches for all current Datas prior to invoking this method.
   *
   * @throws IOException thrown by Lucene
   */
  public void reindex(ReindexOptions operations) throws IOException {
    if (operations.clearIndicesFirst) {
      this.clearIndices();
    }
    synchronized (this.indexAccessLock) {
      DataIterator<Data> iterator = getDataIterator(operations);
      // An empty iterator returns before any progress or flag is set. If clearing was requested,
      // the indices have already been cleared by then.
      if (iterator.size() == 0) {
        return;
      }

      if (operations.modifiedAfterDate != null) {
        getLogger().info("Reindexing " + iterator.size() + " Data modified since last index update (" + operations.modifiedAfterDate + ") in search engine...");
      } else {
        getLogger().info("Reindexing all " + iterator.size() + " Data in search engine...");
      }

      // Turns on setReadOnly and eviction in index(), which keeps memory use steady over large
      // reindexings.
      this.reindexAllInProgress = true;
      this.lastReindexDateSinceRestart = new Date();

      // One step per data per language. For example, 500 data in 3 languages gives 1500 steps.
      this.startOperationProgress(iterator.size() * langList.size());

      try {
        Iterator<String> langItr = this.langList.iterator();
        while (langItr.hasNext()) {
          String lang = langItr.next();
          IndexWriter indexWriter = this.getIndexWriter(lang);
          
          if (getLogger().isDebugEnabled()) {
            getLogger().debug("Reindex in '" + lang + "'");
          }
          
          index(indexWriter, iterator, iterator.size(), lang);
          
          // If there is still other languages to index, we must refetch a new iterator from the database
          if (langItr.hasNext()) {
            // The iterator is consumed by each language's pass, so a fresh one is fetched for the
            // next language.
            iterator = getDataIterator(operations);
          }
          
        }
      } finally {
        // The size logged is that of the last iterator fetched.
        this.lastReindexDuration = System.currentTimeMillis() - lastReindexDateSinceRestart.getTime();
        getLogger().info("Indexing took " + DateUtil.formatDuration(this.lastReindexDuration, Locale.ENGLISH) + " for " + iterator.size()
            + " Objects");
        this.endOperationProgress();

        this.clearSearcher();
        this.reindexAllInProgress = false;
      }
    }
  }

  /**
   * @return an iterator over all the data to reindex
   */
  protected DataIterator<Data> getAllDataIterator() {
    return getDataIterator(ReindexOptions.all());
  }

  /**
   * Returns the iterator over the data to reindex according to the given options
   * 
   * @param options the reindexing options
   * @return an iterator over the data to reindex
   */
  protected abstract DataIterator<Data> getDataIterator(ReindexOptions options);

  /**
   * Returns the date of the last reindexation (since restart, not serialized)
   *
   * @return Date
   */
  public Date getLastReindexDateSinceRestart() {
    return this.lastReindexDateSinceRestart;
  }

  public long getLastReindexDuration() {
    return this.lastReindexDuration;
  }

  private Date lastReindexDateSinceRestart = null;
  private long lastReindexDuration = 0L;

  /**
   * Flag set while a reindexing is in progress
   */
  private boolean reindexAllInProgress = false;

  // --------------------------------------------------------------- 
  // Search methods
  // --------------------------------------------------------------- 

  List<String> getSearchedLanguageList(String[] languages, String defaultLanguage) {
    List<String> languageList;

    if (Util.isEmpty(languages)) {
      boolean currentByDefault = channel.getBooleanProperty("query.lucene.default-search-in-current-language", true);
      HttpServletRequest request = channel.getCurrentServletRequest();
      // The userLang attribute of the current request takes precedence over defaultLanguage.
      String currentLang = Util.getString(request != null ? ((String) request.getAttribute("userLang")) : null, defaultLanguage);

      if (currentByDefault && Util.notEmpty(currentLang) && this.langList.contains(currentLang)) {
        languageList = Util.getArrayList(new String[] { currentLang });
      } else {
        // This may return the engine's own language list, so callers must not modify it.
        languageList = this.langList;
      }
    } else {
      languageList = new ArrayList<>();
      // check languages
      for (String language : languages) {
        if (this.langList.contains(language)) {
          languageList.add(language);
        }
      }

      // Language not found, use all the engine languages
      if (Util.isEmpty(languageList)) {
        // When none of the requested languages belongs to this engine, all engine languages are
        // searched.
        languageList.addAll(this.langList);
      }
    }
    return languageList;
  }

  // ---------------------------------------------------------------
  // Searcher management
  //
  // Opened unique (if not in multiple languages) lucene IndexSearcher from SearcherManager
  //
  // ---------------------------------------------------------------

  private Object searcherAccessLock = new Object();

  private Map<String, LuceneUtils.IndexSearcherWrapper> languagesToSearcherMap = new HashMap<>();
  
  private static final String MAX_BUFFERED_DOCS = "lucene.indexing.writer.max-buffered-docs";
  private static final String RAM_BUFFER_SIZE_MB = "lucene.indexing.writer.ram-buffer-size-mb";

  private static final String CMS_MAX_MERGE_COUNT = "lucene.indexing.cms.max-merge-count";
  private static final String CMS_MAX_THREAD_COUNT = "lucene.indexing.cms.max-thread-count";

  /**
   * Get the {@link IndexSearcher} to search in the languages given in parameters
   * <p> When searching only in one language, the output is the shared {@link IndexSearcher} managed by this Lucene engine
   * <p> When searching in multiple languages, the method will try to reuse an existing one or create a new one. This one is only
   * usable for the languages it was created for.
   *   
   * @param languages the languages to search in
   * @param defaultLanguage the language used when none is requested
   * @return an {@link IndexSearcher} instance
   * @throws IOException 
   */
  protected IndexSearcher acquireSearcher(String[] languages, String defaultLanguage) throws IOException {
    List<String> languageList = getSearchedLanguageList(languages, defaultLanguage);

    if (getLogger().isTraceEnabled()) {
      getLogger().trace("[acquireSearcher()] languages requested: " + (languages != null ? Util.join(languages, ",") : "null")
          + ", default language: " + defaultLanguage + ", languages used: " + Util.join(languageList, ","));
    }

    // A single-language searcher comes from that language's SearcherManager and must be given back
    // through releaseSearcher() with the same languages.
    if (languageList.size() == 1) {
      final String lang = languageList.get(0);
      final SearcherManager manager = this.getSearcherManager(lang);
      return manager.acquire();
    } else {

      LuceneUtils.IndexSearcherWrapper multiSearcher = null;
      synchronized (this.searcherAccessLock) {

        // The cache key depends on order, so "en,fr" and "fr,en" get separate multi-language
        // searchers.
        final String key = Util.join(languageList, ",");
        multiSearcher = this.languagesToSearcherMap.get(key);

        if (multiSearcher == null) {
          final IndexReader[] readerIndex = new IndexReader[languageList.size()];
          int i = 0;
          for (Iterator<String> iter = languageList.iterator(); iter.hasNext(); i++) {
            final String lang = iter.next();
            IndexWriter indexWriter = getIndexWriter(lang);
            // Readers are opened from the writers, so they include changes not yet committed at
            // the time they open.
            readerIndex[i] = DirectoryReader.open(indexWriter);
          }
          MultiReader superReader = new MultiReader(readerIndex);
          multiSearcher = new LuceneUtils.IndexSearcherWrapper(superReader);
          multiSearcher.setSimilarity(this.getSimilarity());
          this.languagesToSearcherMap.put(key, multiSearcher);
        }
        // Each caller gets its own reference through getReference(), and releaseSearcher() closes
        // that reference.
        multiSearcher = multiSearcher.getReference();
      }
      return multiSearcher;
    }
  }
  
  /**
   * Release the {@link IndexSearcher} acquired in the indicated languages
   * <p> A multi-language searcher is closed, a single language searcher is released to its {@link SearcherManager}
   *     
   * @param languages the languages to release
   * @param defaultLanguage the language used when none is requested
   * @param acquired the searcher to release
   */
  protected void releaseSearcher(String[] languages, String defaultLanguage, IndexSearcher acquired) {

    if (getLogger().isTraceEnabled()) {
      getLogger().trace("[releaseSearcher()] languages requested: " + (languages != null ? Util.join(languages, ",") : "null")
          + ", default language: " + defaultLanguage);
    }

    if (acquired instanceof LuceneUtils.IndexSearcherWrapper) {
      try {
        ((LuceneUtils.IndexSearcherWrapper) acquired).close();
      } catch (IOException e) {
        getLogger().warn("Could not close IndexSearcherWrapper", e);
      }
    } else {
      // The language list is computed again from the arguments and the current request. The
      // arguments must be the same as at acquire. If they now resolve to more than one language,
      // an IllegalStateException is thrown. If they resolve to another single language, the
      // searcher is released to a different manager.
      List<String> languageList = getSearchedLanguageList(languages, defaultLanguage);
      if (languageList.size() == 1) {
        try {
          SearcherManager manager = this.getSearcherManager(languageList.get(0));
          if (manager != null && acquired != null) {
            manager.release(acquired);
          }
        } catch (IOException e) {
          getLogger().warn("Could not release searcher", e);
        }
      } else {
        throw new IllegalStateException("An IndexSearcher was requested for release with an different languages set than used for acquire.");
      }
    }
  }

  /**
   * Refresh the {@link SearcherManager}s after an index modification
   * <p> close all current lucene IndexSearcher created for multiple languages
   * 
   * Such method doesn't care about already acquired, yet.
   */
  protected void clearSearcher() {
    for (SearcherManager manager : this.langToSearcherManagerMap.values()) {
      try {
        // Waits for the refresh, so searchers acquired after this call see the commits already
        // made.
        manager.maybeRefreshBlocking();
      } catch (IOException e) {
        getLogger().warn("Could not request refresh of SearcherManager", e);
      }
    }

    synchronized (searcherAccessLock) {
      if (this.languagesToSearcherMap != null) {
        for (Iterator<Entry<String, LuceneUtils.IndexSearcherWrapper>> iter = this.languagesToSearcherMap.entrySet().iterator(); iter
            .hasNext();) {
          Entry<String, LuceneUtils.IndexSearcherWrapper> entry = iter.next();
          String languages = entry.getKey();
          LuceneUtils.IndexSearcherWrapper multiSearcher = entry.getValue();
          if (multiSearcher != null) {
            // Only can decrement the refCount of a matched getReference().
            // be carrefull, we are unsure that other threads made getReference() for this mutiSearcher.
            if (getLogger().isDebugEnabled()) {
              getLogger().debug("Closing searcher for languages '" + languages + "'...");
            }

            try {
              multiSearcher.close();
            } catch (Exception exc) {
              // Ignore
              getLogger().debug("Exception occured while closing searcher for languages '" + languages + "'", exc);
            }
            multiSearcher = null;
          }
        }
        // Cached multi-language searchers are closed and dropped. The next acquireSearcher()
        // builds new ones over fresh readers.
        this.languagesToSearcherMap.clear();
      }
    }
  }

  // --------------------------------------------------------------- 
  // Indexing Latch
  // --------------------------------------------------------------- 

  public static class IndexingLatch extends CountDownLatch {

    final String directoryName;
    final Data data;

    /**
     * @param directoryName the name of the index directory
     * @param data the data waited for
     */
    private IndexingLatch(String directoryName, Data data) {
      // Count of 1: released by the first indexing pass that handles the data.
      super(1);
      this.directoryName = directoryName;
      this.data = data;
    }

    @Override
    public String toString() {
      return this.directoryName + " IndexingLatch for " + (this.data != null ? "'" + this.data.toString() + "' (id:" + this.data.getId() + ")" : " missing data!");
    }
  }

  /**
   * Returns a new latch counted down once the given data has been processed by the indexing thread
   * 
   */
  public IndexingLatch getIndexingLatch(Data data) {
    if (data == null) {
      return null;
    }

    // The latch list is stored in the data's extra info under a key that includes the directory
    // name, so each engine keeps its own latches.
    List<IndexingLatch> indexingLatchList = (List<IndexingLatch>) data.getExtraInfo(getIndexingLatchListExtraInfoKey());
    if (indexingLatchList == null) {
      indexingLatchList = Collections.synchronizedList(new LinkedList<IndexingLatch>());
      data.setExtraInfo(getIndexingLatchListExtraInfoKey(), indexingLatchList);
    }

    // Request the latch before queuing the change. A latch created after the consumer has
    // processed the data is only counted down by a later request for that data.
    IndexingLatch indexingLatch = new IndexingLatch(this.directoryName, data);
    synchronized (indexingLatchList) {
      indexingLatchList.add(indexingLatch);
    }
    return indexingLatch;
  }

  private void countDownIndexingLatches(HashSet<Data> setData) {
    if (setData == null) {
      return;
    }
    for (Data data : setData) {
      List<IndexingLatch> indexingLatchList = (List<IndexingLatch>) data.getExtraInfo(getIndexingLatchListExtraInfoKey());
      if (indexingLatchList != null) {
        synchronized (indexingLatchList) {
          for (Iterator<IndexingLatch> iter = indexingLatchList.iterator(); iter.hasNext();) {
            // Each latch is counted down once and removed, so a data processed again does not
            // affect latches already released.
            iter.next().countDown();
            iter.remove(); // So we avoid two countDown() for the same indexSearchLatch (in updateData case...)
          }
        }
      }
    }
  }

  String indexingLatchListExtraInfoKey = null;

  private String getIndexingLatchListExtraInfoKey() {
    if (this.indexingLatchListExtraInfoKey == null) {
      // For example, the directory name "idx" gives "idx.indexingLatchList".
      this.indexingLatchListExtraInfoKey = this.directoryName + ".indexingLatchList";
    }
    return this.indexingLatchListExtraInfoKey;
  }

  // ---------------------------------------------------------------
  // Operation progress handling
  // ---------------------------------------------------------------

  private Object operationProgressAccessLock = new Object();
  private boolean operationRunning = false;
  private int operationCurStep = 0;
  private int operationTotalSteps = 0;
  private long operationStartTime = 0;

  public boolean isOperationRunning() {
    synchronized (this.operationProgressAccessLock) {
      return this.operationRunning;
    }
  }

  public int getProgressState() {
    synchronized (this.operationProgressAccessLock) {
      if (this.operationRunning) {
        // Whole percent. For example, 750 of 1500 steps gives 50.
        return (this.operationCurStep * 100) / this.operationTotalSteps;
      }
    }
    // 100 is returned whenever no operation is running.
    return 100;
  }

  public long getOperationStartTime() {
    synchronized (this.operationProgressAccessLock) {
      if (this.operationRunning) {
        return this.operationStartTime;
      }
    }
    return 0;
  }

  private void startOperationProgress(int totalSteps) {
    synchronized (this.operationProgressAccessLock) {
      this.operationRunning = true;
      this.operationCurStep = 0;
      this.operationTotalSteps = totalSteps;
      this.operationStartTime = System.currentTimeMillis();
    }
  }

  private void incrementOperationProgress(int steps) {
    synchronized (this.operationProgressAccessLock) {
      this.operationCurStep += steps;
    }
  }

  private void endOperationProgress() {
    synchronized (this.operationProgressAccessLock) {
      this.operationRunning = false;
    }
  }

  // ---------------------------------------------------------------
  // Logger
  // ---------------------------------------------------------------

  /**
   * Get the Logger
   */
  protected abstract Logger getLogger();
}
