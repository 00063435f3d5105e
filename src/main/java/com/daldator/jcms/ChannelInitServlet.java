package com.daldator.jcms;

import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.quota.QuotaManager;
import com.daldator.jcms.readiness.ReadinessProbeManager;
import com.daldator.util.DateUtil;
import com.daldator.util.JProperties;
import com.daldator.util.Util;

import custom.JcmsInit;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.helpers.FileWatchdog;
import org.apache.log4j.xml.DOMConfigurator;
import org.hibernate.Criteria;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;

/**
 * Init channel and provide channel on demand type of requests
 */
public class ChannelInitServlet extends HttpServlet implements JcmsConstants {

  public static final String REVISION = "$Revision: 135751 $";

  final static Logger logger = Logger.getLogger(ChannelInitServlet.class);
  
  private static final String MIGRATION_PROPERTY = "migration-associated-files-done";

  /**
   * Init Log4j watchdog
   */
  private Log4jXMLWatchdog log4jXmlWatchdog = null;
  private Log4jXMLWatchdog jUnitLog4jXmlWatchdog = null;
  
  /**
   * Chooses the first logger configuration file that exists and stops there. With daldator.junit the
   * order is the -unit XML file, the -unit properties file, then the regular XML and properties
   * files. Without it, only the regular XML file and then the properties file are tried.
   */
  private void initLoggers(ServletContext app) throws Exception {

    boolean jUnit = Util.toBoolean(System.getProperty("daldator.junit"), false);

    // The log file paths are published as system properties before any configuration is read, so a
    // configuration file that refers to them sees these paths.
    File log_file = new File(app.getRealPath("/WEB-INF/data/logs/jcms.log"));
    log_file.getParentFile().mkdirs();
    System.setProperty("com.daldator.jcms.log-file", log_file.getAbsolutePath());

    File security_log_file = new File(app.getRealPath("/WEB-INF/data/logs/jcms-security.log"));
    security_log_file.getParentFile().mkdirs();
    System.setProperty("com.daldator.jcms.security-log-file", security_log_file.getAbsolutePath());

    // With daldator.junit, "WEB-INF/data/log4j.xml" becomes "WEB-INF/data/log4j-unit.xml"; otherwise
    // the regular name is kept.
    final String xmlPropFile = jUnit ? "WEB-INF/data/log4j.xml".replace(".xml", "-unit.xml") : "WEB-INF/data/log4j.xml";
    final String flatPropFile = jUnit ? "WEB-INF/data/log4j.properties".replace(".properties", "-unit.properties") : "WEB-INF/data/log4j.properties";

    String filename = app.getRealPath("/" + xmlPropFile);
    // The XML file wins over the flat properties file when both exist.
    if (new File(filename).exists()) {
      log4jXmlWatchdog = configureAndWatch(filename);
      logger.debug("Using XML logger property file (" + filename + ")");
      return;
    }

    filename = app.getRealPath("/" + flatPropFile);
    if (new File(filename).exists()) {
      PropertyConfigurator.configureAndWatch(filename);
      logger.debug("Using flat logger property file (" + filename + ")");
      return;
    }
    
    // Reached under JUnit only when neither -unit file exists; falls back to the regular files.
    if (jUnit) {
      filename = app.getRealPath("/WEB-INF/data/log4j.xml");
      if (new File(filename).exists()) {
        jUnitLog4jXmlWatchdog = configureAndWatch(filename);
        logger.debug("Using XML logger property file (" + filename + ")");
        return;
      }

      filename = app.getRealPath("/WEB-INF/data/log4j.properties");
      if (new File(filename).exists()) {
        PropertyConfigurator.configureAndWatch(filename);
        logger.debug("Using flat logger property file (" + filename + ")");
        return;
      }
    }

    if (jUnit) {
      throw new Exception(String.format("Could not find any logger property file (%s, %s, %s or %s)", xmlPropFile, flatPropFile, "WEB-INF/data/log4j.xml", "WEB-INF/data/log4j.properties"));
    }

    throw new Exception(String.format("Could not find any logger property file (%s, or %s)", "WEB-INF/data/log4j.xml", "WEB-INF/data/log4j.properties"));
  }

  /**
   * Init method
   */
  @Override
  public void init(ServletConfig config) throws ServletException {
    ServletContext app = config.getServletContext();
    init(app, "WEB-INF/data/store.xml", "WEB-INF/data/webapp.prop", "WEB-INF/data/custom.prop");
  }
  
  /**
   * Readiness is cleared first and set again only when startup fully succeeds. Any failure leaves
   * an error probe instead. The store file must exist, be readable and be writable before the
   * channel is initialized.
   */
  public void init(ServletContext app, String storeFilePath, String webappPropPath, String customPropPath) throws ServletException {
    ReadinessProbeManager instance = ReadinessProbeManager.getInstance();
    try {
      instance.setWebappPath(app.getRealPath("/"));
      instance.removeReadinessProbe();

      String str;

      Date restartDate = new Date();
      // Kept as the start time for the "Ready" duration logs.
      app.setAttribute("channelLastRestart", restartDate);

      // Loggers come before every other step so the rest of startup can log.
      initLoggers(app);
      logger.info("JCMS Initialization");

      String path = app.getRealPath("/");
      if (path.indexOf(" ") > -1) {
        logger.warn("The path of this webapp contains a space character. "
            + "Some application servers may not work properly in this configuration. "
            + "You should install your application server and/or this webapp in a path without any space characters.");
      }

      // Try and find data/store.xml file
      str = app.getRealPath("/" + storeFilePath);
      // getRealPath returns null when the container cannot map the path to the file system.
      if (str == null) {
        throw new Exception("No store (could not get real path for /" + storeFilePath + ")");
      }

      File file = new File(str);
      if (!file.exists()) {
        throw new FileNotFoundException(str + " does not exist.");
      }

      if (!file.canRead()) {
        throw new Exception("Cannot read " + str);
      }

      // Test writing permission on store
      if (!file.canWrite()) {
        throw new Exception("Cannot write on " + str);
      }

      // Initialize channel
      Channel.initialize(app, str, webappPropPath, customPropPath, getClass().getClassLoader());

      // Get Channel
      channel = Channel.getChannel();

      // Initialize channel before the store is loaded
      logger.debug("channel.initBeforeLoad");
      // The order is fixed: channel hooks and JcmsInit hooks run before the store load, then after
      // it.
      channel.initBeforeLoad();
      
      logger.info("JcmsInit.initBeforeStoreLoad");
      JcmsInit.initBeforeStoreLoad();

      // Load store
      logger.info("load the store");
      channel.loadStore();

      // Initialize channel after store is loaded
      logger.debug("channel.initAfterLoad");
      channel.initAfterLoad();
      
      logger.info("JcmsInit.initAfterStoreLoad");
      JcmsInit.initAfterStoreLoad();
      
      // Needs the loaded store, since it walks FileDocument data.
      migrateAssociatedFileToNewMechanism();
      
      QuotaManager.getInstance().updateWorkspacesQuota();

      // Sanity check
      logger.debug("Search roots: " + Util.join(channel.getSearchRootSet().iterator(), ", "));
      logger.debug("Refine roots: " + Util.join(channel.getRefineRootSet().iterator(), ", "));
      logger.debug("Adv Refine roots: " + Util.join(channel.getAdvRefineRootSet().iterator(), ", "));

      int errorCount = channel.getStoreLoadReport().getErrorCount();
      if (errorCount > 0) {
        logger.warn(errorCount + " error(s) detected when loading the store");
      }

      // Memory check just after startup
      Util.forceFullGarbageCollection(1000L);
      long totalMemory = Runtime.getRuntime().totalMemory();
      long freeMemory = Runtime.getRuntime().freeMemory();
      // Measured against the current heap size, not the maximum. Example: total 1000 MB with 250
      // MB free gives 75%, under the default 80% threshold.
      long percent = 100 * (totalMemory - freeMemory) / totalMemory;
      logger.info("Memory: Total: " + Util.formatFileSize(totalMemory) + " - Used: " + Util.formatFileSize(totalMemory - freeMemory) + " (" + percent + "%) - Free: " + Util.formatFileSize(freeMemory));
      long percentTh = channel.getLongProperty("channel.memory-threshold-warning", 80);
      if (percent > percentTh) {
        logger.warn(percent + "% of the memory is already being used just after startup "
            + "(expecting less than " + percentTh + "%). Increase memory allocated to the JVM.");
      }

      logger.debug("Context Name: " + app.getServletContextName());

      // Fail safe mode
      if (channel.isFailSafeMode()) {
        channel.handleDataWriteState(true, "Failsafe mode activated", false);
        logger.debug("Ready in FAILSAFE MODE at " + new Date() + " (" + DateUtil.formatDuration(restartDate, new Date()) + ")");
        String message = channel.getName() + " is ready in FAILSAFE MODE (" + channel.getJcmsInfo().getVersion() + ")";
        logger.warn(message);
        instance.setErrorProbe(message);
      }
      else {
      
        // Make sure channel is initialized and checked after startup
        channel.initAfterStartup();
  
        logger.debug("Ready at " + new Date() + " (" + DateUtil.formatDuration(restartDate, new Date()) + ")");
        logger.info(channel.getName() + " is ready (" + channel.getJcmsInfo().getVersion() + ")");
        
        instance.setReadinessProbe();
      }
    }
    catch (Throwable t) {
      if (!Util.hasAppenderDefined(logger)) {
        System.out.println("FATAL:An exception occured while initializing JCMS. The site is not available.");
        t.printStackTrace();
      }
      else {
        logger.fatal("An exception occured while initializing JCMS. The site is not available.", t);
      }

      // A failure to write the error probe is logged so it does not hide the original failure.
      try {
        instance.setErrorProbe(t.getMessage());
      } catch (Exception e) {
        logger.fatal(e.getMessage());
      }
      
      // channel is still null when the failure happened before Channel.getChannel().
      if (channel != null) {
        channel.setAvailable(false);
      }

      Channel.removeMultipleLaunchCheck();
      // Falls back to the exception class when the throwable has no message.
      app.setAttribute("failureExplanation", t.getMessage() != null ? t.getMessage() : "" + t.getClass());
      throw new ServletException("An exception occured while initializing JCMS. The site is not available.");
    }
  }

  /**
   * Migration of an old all associated files management to new associated files mechanism.
   * <p>
   * No file is deleted. Already migrated files are copied and a property is added to
   * ignore next use.
   * <p>
   * Files to migrate are : 
   *  all old files which name starts with the file name
   *  (except the one which is exactly the file linked and already a CMS associated file).
   *  <p>
   * Internal or unexpected errors are logged as warnings.
   */
  private void migrateAssociatedFileToNewMechanism() {
    if (Channel.getChannel().getBooleanProperty(MIGRATION_PROPERTY, false)) {
      logger.debug("Migration ignored due to property " + MIGRATION_PROPERTY);
      return;
    }
    
    logger.info("Starts migration of associated files to new mechanism");
    // The done property is saved only when every copy succeeded. After any failure the whole
    // migration runs again at the next startup.
    if (doMigration()) {
      // update properties to ignore next migration

      JProperties jprop = new JProperties();
      jprop.put(MIGRATION_PROPERTY, String.valueOf(true));
      Channel.getChannel().updateAndSaveProperties(jprop);
      logger.info("End of migration of associated files to new mechanism");
    }
    else {
      logger.warn("Cannot migrate associated files to new mechanism");
    }
  }
  
  /**
   * Do the job of {@link #migrateAssociatedFileToNewMechanism()}. Copy all old associated files (files located at the same level on filesystem
   * which starts with the primary file name) to the new readable associated directory. Copied files
   * in new directory have same name.On exception, return <code>false</code>.
   * @return <code>false</code> if there was an exception
   */
  private boolean doMigration() {
    // Returns false as soon as one copy fails, but keeps copying the rest. An empty FileDocument
    // set still goes on to the DBFileDocument pass.
    Channel channel = Channel.getChannel();

    // FileDocument Migration
    Set<FileDocument> fileDocument = channel.getDataSet(FileDocument.class);
    if (Util.isEmpty(fileDocument)) {
      fileDocument = Util.emptyTreeSet();
    }
    boolean ok = true;
    AssociatedFilesManager afm = AssociatedFilesManager.getInstance();
    for (FileDocument fd : fileDocument) {
      File file = fd.getFile();
      // Documents without a file on disk have nothing to migrate.
      if (file == null) {
        continue;
      }
      File[] files = file.getParentFile().listFiles(new FileDocument.AssociatedFileFilter(fd));
      File newFolder = afm.getAssociatedDirectory(fd);
      // The TreeSet processes the matched files in sorted path order.
      Set<File> allfiles = Util.getTreeSet(files);
      if (Util.notEmpty(allfiles)) {
        for (File oldAssociatedFile : allfiles) {
          // The new associated directory sits beside the file and can match the filter itself; it
          // is skipped so it is not copied into itself.
          if (oldAssociatedFile.equals(newFolder)) {
            continue;
          }
          try {
            afm.addFile(fd.getFile(), oldAssociatedFile);
          } catch (IOException e) {
            logger.warn(e.getMessage(), e);
            ok = false;
          }
        }
      }
    }

    // DBFileDocument migration
    Criteria crit = HibernateUtil.getSession().createCriteria(DBFileDocument.class);
    HibernateUtil.queryCount(crit);
    ProjectionList plist = Projections.projectionList();
    plist.add(Projections.property("filename"));
    plist.add(Projections.property("contentType"));

    Criteria c = crit.setProjection(plist);
    // A forward-only scroll with a fetch size of 100 streams the rows instead of loading every
    // DBFileDocument at once.
    c.setFetchSize(100);
    ScrollableResults scroll = c.scroll(ScrollMode.FORWARD_ONLY);
    while (scroll.next()) {
      String filename = scroll.getString(0); // filename
      scroll.getString(1); // content type

      // Stored file names are relative to the upload parent path; rows whose file is gone are
      // skipped.
      File file = new File(channel.getUploadParentPath(), filename);
      if (!file.exists()) {
        continue;
      }
      File[] files = file.getParentFile().listFiles(new FileDocument.AssociatedFileFilter(file));
      File newFolder = afm.getAssociatedDirectory(file, true);
      Set<File> allfiles = Util.getTreeSet(files);
      if (Util.notEmpty(allfiles)) {
        for (File oldAssociatedFile : allfiles) {
          if (oldAssociatedFile.equals(newFolder)) {
            continue;
          }
          try {
            afm.addFile(file, oldAssociatedFile);
          } catch (IOException e) {
            logger.warn(e.getMessage(), e);
            ok = false;
          }
        }
      }
    }
    
    return ok;
  }
  
  /**
   * Method called when server is shutdown
   */
  public void destroy() {

    logger.info("Destroy event handled. Fire channel finalization.");

    if (log4jXmlWatchdog != null) {
      log4jXmlWatchdog.stopWatchdog();
    }
    if (jUnitLog4jXmlWatchdog != null) {
      jUnitLog4jXmlWatchdog.stopWatchdog();
    }
    
    Channel.destroy();
    try {
      ReadinessProbeManager.getInstance().removeReadinessProbe();
    } catch (Throwable e) {
      logger.warn(e.getMessage(), e);
    }

    try {
      super.destroy();
    } catch (Throwable t) {
      // ignore that
    }
  }

  /**
   * Set by init; stays null until Channel.getChannel() has run.
   */
  Channel channel;

  public Channel getChannel() {
    return channel;
  }

  // ==================== Utils =======================

  @SuppressWarnings("deprecation")
  static Log4jXMLWatchdog configureAndWatch(String configFilename) {
    Log4jXMLWatchdog xmlWatchdog = new Log4jXMLWatchdog(configFilename);
    xmlWatchdog.setDelay(60000);
    xmlWatchdog.start();
    return xmlWatchdog;
  }

  /**
   * Reloads the XML configuration into the default logger repository whenever the watched file
   * changes.
   */
  static class Log4jXMLWatchdog extends FileWatchdog {

    Log4jXMLWatchdog(String filename) {
      super(filename);
      setName("Log4jXMLFileWatchdog");
    }

    @SuppressWarnings("deprecation")
    @Override
    public void doOnChange() {
      DOMConfigurator configurator = new DOMConfigurator();
      configurator.doConfigure(filename, LogManager.getLoggerRepository());
    }
    
    /**
     * Sets the superclass's private loop flag, then interrupts the thread so it leaves its sleep
     * at once instead of waiting up to the full delay. If reflection fails, the thread keeps
     * running.
     */
    public void stopWatchdog() {
      try {
        // FileWatchdog offers no public way to stop its loop
        Field interruptedField = FileWatchdog.class.getDeclaredField("interrupted");
        interruptedField.setAccessible(true);
        interruptedField.setBoolean(this, true);
        this.interrupt();
      } catch (Exception e) {
        logger.info("Could not stop log4j PropertyWatchdog", e);
      }
    }
  }

}
