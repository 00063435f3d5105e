package com.daldator.jcms.quota;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.daldator.jcms.AssociatedFileEvent;
import com.daldator.jcms.AssociatedFilesEventListener;
import com.daldator.jcms.AssociatedFilesManager;
import com.daldator.jcms.Channel;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.FileSize;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.alert.AlertBuilder;
import com.daldator.jcms.comparator.ComparatorManager;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.context.JcmsMessage;
import com.daldator.jcms.upload.DocUploadInfo;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jdring.AlarmEntry;
import com.daldator.jdring.AlarmListener;
import com.daldator.jdring.PastDateException;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.ObjectLongTreeMap;
import com.daldator.util.Util;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Class handling the global quota computation.
 *
 */
public class QuotaManager implements JPropertiesListener, AssociatedFilesEventListener, AlarmListener {

  // Properties name
  public static final String ADMIN_QUOTA_DEFAULT_WORKSPACE_QUOTA           = "admin.quota.default-workspace-quota";
  public static final String ADMIN_QUOTA_MAXIMUM_SITE_QUOTA                = "admin.quota.maximum-site-quota";
  public static final String ADMIN_QUOTA_DEFAULT_WORKSPACE_ALERT_THRESHOLD = "admin.quota.default-workspace-alert-threshold";
  public static final String ADMIN_QUOTA_SITE_ALERT_THRESHOLD              = "admin.quota.site-alert-threshold";
  public static final String ADMIN_QUOTA_DELAY_BETWEEN_QUOTA_ALERT         = "admin.quota.delay-between-quota-alert";
  public static final String ADMIN_QUOTA_CHECK_SCHEDULE                    = "admin.quota.checkSchedule";
  public static final String CHANNEL_FILE_ANALYZER_THREAD_POOL_SIZE        = "channel.file-analyzer-thread-pool-size";
  public static final String CHANNEL_WS_UPDATER_THREAD_POOL_SIZE           = "channel.ws-updater-thread-pool-size";
  public static final String CHANNEL_QUOTA_MANAGEMENT_ENABLED              = "channel.quota-management.enabled";
  public static final String REJECT_UPLOAD_OVER_QUOTA_PROPERTIES_NAME      = "channel.quota.reject-upload-over-quota";

  public static final String CHANNEL_QUOTA_FEATURE = "channel.feature.quota-management.enabled";

  /**
   * This is the pool size used when no channel is available, and the updater pool's default with
   * one.
   */
  private static final int DEFAULT_THREAD_POOL = 2;

  // Default alert threshold
  public static final int DEFAULT_ALERT_THRESHOLD = 80;

  // Default check schedule
  private static final String DEFAULT_CHECK_SCHEDULE = "0 1 * * * *";

  // Default quota size
  public static final long DEFAULT_WORKSPACE_QUOTA = Util.FILE_SIZE_UNIT_DIV
                                                     * Util.FILE_SIZE_UNIT_DIV
                                                     * Util.FILE_SIZE_UNIT_DIV; // bytes
  // Default channel quota
  public static final long DEFAULT_SITE_QUOTA = 100L * DEFAULT_WORKSPACE_QUOTA; // bytes

  // Default delay (one day)
  public static final long DEFAULT_DELAY = 86400000L; // ms

  // Embedded logger
  private static Logger logger = Logger.getLogger(QuotaManager.class);

  // Default thread name
  private static final ThreadFactory analyzerThreadFactory = new ThreadFactoryBuilder().setNameFormat("QuotaManager-Analyzer-%d").build();
  private static final ThreadFactory wsUpdaterThreadFactory = new ThreadFactoryBuilder().setNameFormat("QuotaManager-WsUpdater-%d").build();

  private Channel                           channel;
  private long                              defaultQuotaSize            = 0;
  private long                              maximumSiteQuotaSize        = 0;
  private int                               defaultAlertThreshold       = DEFAULT_ALERT_THRESHOLD;
  private int                               siteAlertThreshold          = DEFAULT_ALERT_THRESHOLD;
  /**
   * The minimum time between two alert notifications for the same workspace, or for the site: 24 ×
   * 60 × 60 × 1000 ms.
   */
  private long                              delayBetweenQuotaAlert      = DEFAULT_DELAY;
  private String                            checkSchedule               = null;
  private boolean                           isQuotaEnabled              = false;
  private boolean                           checkQuotaAtUpload          = true;
  private int                               wsUpdaterPoolSize           = -1;
  private int                               analyzePoolSize             = -1;
  private boolean                           isQuotaFeatureEnabled       = true;

  /**
   * Give the last result of the file size for the channel
   */
  protected transient WorkspaceFileSizeResult channelFileAnalyzer;

  /**
   * Give the previous result of the file size for the channel. The previous result is updated each time
   * the channel analysis ends.
   */
  protected transient WorkspaceFileSizeResult previousChannelFileAnalyzer;

  /**
   * Current file size analyzing. Null if no analyzer process is running
   */
  protected transient FileAnalyzerThread currentChannelAnalyzerThread;

  protected transient ExecutorService       analyzerThreadPool          = null;
  protected transient ExecutorService       wsUpdaterThreadPool         = null;
  protected transient long                  lastChannelQuotaNotificationDate     = 0;

  protected transient QuotaElement          channelQuotaAlert;
  /**
   * The last known sizes per file, used to turn a file change into a delta instead of a full
   * recomputation.
   */
  protected transient Map<String, FileSize> cacheFileSize                        = Collections.synchronizedMap(new HashMap<String, FileSize>());

  // Unique instance
  private static QuotaManager SINGLETON = new QuotaManager();

  //------------------------------------------------------------------
  // INTERNAL
  //------------------------------------------------------------------
  private QuotaManager() {
    init();
  }

  public static QuotaManager getInstance() {
    return SINGLETON;
  }

  /**
   * Init the manager
   */
  private void init() {
    if (channel == null) {
      channel = Channel.getChannel();
    }

    // Read properties
    readProperties();

    // Without a channel, readProperties sets the feature flag to false. In that case no pools or
    // alarm are created, and every feature-guarded method returns early.
    if (isQuotaFeatureEnabled) {
      // Create thread pool
      analyzerThreadPool = Executors.newFixedThreadPool(analyzePoolSize, analyzerThreadFactory);
      wsUpdaterThreadPool = Executors.newFixedThreadPool(wsUpdaterPoolSize, wsUpdaterThreadFactory);
      if (channel != null) {
        channel.addPropertiesListener(this);

        // Register execution
        try {
          // If the schedule cannot be parsed or lies in the past, the problem is only logged.
          // Periodic recomputation then does not happen.
          channel.getCommonAlarmManager().addAlarm(new AlarmEntry(checkSchedule, this));
        } catch (PastDateException e) {
          logger.warn(e.getMessage(), e);
        } catch (ParseException e) {
          logger.warn(e.getMessage(), e);
        }
      }

    } else {
      isQuotaEnabled = false;
      if (logger.isDebugEnabled()) {
        logger.debug("Disable quota management feature");
      }
    }

  }

  /**
   * Update quota elements if properties about quota are modified
   */
  @Override
  public void propertiesChange(JProperties props) {
    // Save old properties
    long oldDefaultQuotaSize = defaultQuotaSize;
    // The previous values are captured before readProperties overwrites them, so that changes can
    // be detected.
    long oldMaximumQuotaSize = maximumSiteQuotaSize;
    int oldDefaultAlertThreshold = defaultAlertThreshold;
    int oldSiteAlertThreshold = siteAlertThreshold;
    int oldWsUpdaterPoolSize = wsUpdaterPoolSize;
    int oldAnalyzePoolSize = analyzePoolSize;

    // Read new properties
    readProperties();

    if (isQuotaFeatureEnabled) {
      // A pool is rebuilt only when its size changed. shutdownNow interrupts the analyses running
      // in the old pool.
      if (oldAnalyzePoolSize != analyzePoolSize) {
        if (analyzerThreadPool != null) {
          analyzerThreadPool.shutdownNow();
        }
        analyzerThreadPool = Executors.newFixedThreadPool(analyzePoolSize, analyzerThreadFactory);
      }

      if (oldWsUpdaterPoolSize != wsUpdaterPoolSize) {
        if (wsUpdaterThreadPool != null) {
          wsUpdaterThreadPool.shutdownNow();
        }
        wsUpdaterThreadPool = Executors.newFixedThreadPool(wsUpdaterPoolSize, wsUpdaterThreadFactory);
      }

      // A change to any quota or threshold setting triggers a full recomputation of the channel
      // and of all workspaces.
      if (oldDefaultQuotaSize != defaultQuotaSize ||
          oldMaximumQuotaSize != maximumSiteQuotaSize ||
          oldDefaultAlertThreshold != defaultAlertThreshold ||
          oldSiteAlertThreshold != siteAlertThreshold) {
        // Reset all workspace quota
        updateWorkspacesQuota();
      }
    } else {
      isQuotaEnabled = false;
      if (logger.isDebugEnabled()) {
        logger.debug("Disable quota management feature");
      }
    }
  }

  protected void readProperties() {
    defaultQuotaSize = channel == null ? DEFAULT_WORKSPACE_QUOTA
                                      : channel.getLongProperty(ADMIN_QUOTA_DEFAULT_WORKSPACE_QUOTA,
                                                                DEFAULT_WORKSPACE_QUOTA);
    maximumSiteQuotaSize = channel == null ? DEFAULT_SITE_QUOTA
                                          : channel.getLongProperty(ADMIN_QUOTA_MAXIMUM_SITE_QUOTA, DEFAULT_SITE_QUOTA);
    defaultAlertThreshold = channel == null ? DEFAULT_ALERT_THRESHOLD
                                           : channel.getIntegerProperty(ADMIN_QUOTA_DEFAULT_WORKSPACE_ALERT_THRESHOLD,
                                                                        DEFAULT_ALERT_THRESHOLD);
    siteAlertThreshold = channel == null ? DEFAULT_ALERT_THRESHOLD
                                        : channel.getIntegerProperty(ADMIN_QUOTA_SITE_ALERT_THRESHOLD,
                                                                     DEFAULT_ALERT_THRESHOLD);
    delayBetweenQuotaAlert = channel == null ? DEFAULT_DELAY
                                            : channel.getLongProperty(ADMIN_QUOTA_DELAY_BETWEEN_QUOTA_ALERT,
                                                                      DEFAULT_DELAY);
    checkSchedule = channel == null ? DEFAULT_CHECK_SCHEDULE
                                   : channel.getProperty(ADMIN_QUOTA_CHECK_SCHEDULE, DEFAULT_CHECK_SCHEDULE);
    // With a channel, the analyzer pool defaults to 10, while the updater pool defaults to
    // DEFAULT_THREAD_POOL.
    analyzePoolSize = channel == null ? DEFAULT_THREAD_POOL
                                     : channel.getIntegerProperty(CHANNEL_FILE_ANALYZER_THREAD_POOL_SIZE, 10);
    wsUpdaterPoolSize = channel == null ? DEFAULT_THREAD_POOL
                                       : channel.getIntegerProperty(CHANNEL_WS_UPDATER_THREAD_POOL_SIZE, DEFAULT_THREAD_POOL);
    // With a channel, quota checks and alerts are off unless enabled. The feature flag below
    // controls only whether computation runs.
    isQuotaEnabled = channel == null ? true : channel.getBooleanProperty(CHANNEL_QUOTA_MANAGEMENT_ENABLED, false);

    // When true, uploads are tested against the quotas in isUploadEnabled and isUploadAccepted.
    checkQuotaAtUpload = channel == null ? true : Channel.getChannel()
                                                         .getBooleanProperty(REJECT_UPLOAD_OVER_QUOTA_PROPERTIES_NAME,
                                                                             true);
    isQuotaFeatureEnabled = channel == null ? false : channel.getBooleanProperty(CHANNEL_QUOTA_FEATURE,
                                                                                 true);
  }

  /**
   * Test whether the feature quota-management is enabled inside the platform,
   * this is applied during the method init.
   * @return true if the quota-management feature is enabled
   */
  public boolean isQuotaFeatureEnabled() {
    return isQuotaFeatureEnabled;
  }

  /**
   * Access the element of the specified workspace.
   *
   */
  public QuotaElement getElement(Workspace wk) {
    // Test whether the feature is enabled
    if (!isQuotaFeatureEnabled()) {
      // return null as the feature is disabled
      return null;
    }

    if (wk == null) {
      // No workspace, no element
      return null;
    }

    // Try to get fileAnalyser
    WorkspaceFileSizeResult fileAnalyzer = wk.getFileAnalyzer(false /* doCompute */);
    if (logger.isTraceEnabled()) {
      logger.trace("[getElement]  Getting fileAnalyzer " + fileAnalyzer);
    }

    long qMaxSize = wk.getQuota();
    int alertThreshold = wk.getAlertThreshold();

    // A stored quota or threshold of 0 means "use the manager default". With the defaults, that is
    // the cube of FILE_SIZE_UNIT_DIV bytes and 80.
    if (qMaxSize == 0) {
      qMaxSize = defaultQuotaSize;
    }
    if (alertThreshold == 0) {
      alertThreshold = defaultAlertThreshold;
    }

    // While a workspace is being recomputed, the previous result is used so that the element does
    // not vanish. It is null only before the first analysis has completed.
    if (fileAnalyzer == null) {
      // FileAnalyzer is not yet computed. Return the previous one.
      fileAnalyzer = wk.getPreviousFileAnalyzer();
      if (logger.isTraceEnabled()) {
        logger.trace("[getElement] Getting previousFileAnalyzer " + fileAnalyzer);
      }

      if (fileAnalyzer == null) {
        // If the previousFileAnalyser is null, return null also.
        if (logger.isTraceEnabled()) {
          logger.trace("[getElement] Previous file analyzer is null. Return null");
        }

        return null;
      }
    }

    if (logger.isTraceEnabled()) {
      logger.trace("[getElement] Constructs QuotaElement instance");
    }
    return createQuotaElement(wk, fileAnalyzer, qMaxSize, alertThreshold);
  }

  /**
   * Access the element of the site.
   */
  public QuotaElement getSiteElement() {
    // Test whether the feature is enabled
    if (!isQuotaFeatureEnabled()) {
      // return null as the feature is disabled
      return null;
    }
    
    WorkspaceFileSizeResult fileAnalyzer = getGlobalFileAnalyzer(false /* doCompute */);
    if (fileAnalyzer == null) {
      // Return previous file size if possible. Return null otherwise
      return previousChannelFileAnalyzer != null ? createQuotaElement(null,
                                                                      previousChannelFileAnalyzer,
                                                                      maximumSiteQuotaSize,
                                                                      siteAlertThreshold)
                                                : null;
    }

    return createQuotaElement(null, fileAnalyzer, maximumSiteQuotaSize, siteAlertThreshold);
  }

  /**
   * Build the quota element from the sizes (with satellite files) of the given analyzer result.
   */
  private QuotaElement createQuotaElement(Workspace wk, WorkspaceFileSizeResult fileAnalyzer, long qMaxSize, int alertThreshold) {
    if (fileAnalyzer == null) {
      return null;
    }

    ObjectLongTreeMap map = fileAnalyzer.getFileSizeMapWithSatellite();
    if (map == null) {
      return null;
    }

    // Compute the querySize
    long qSize = 0;
    // The map is locked while it is iterated, because analyzers may increment it concurrently. The
    // quota size is the sum of all per-type sizes including satellite files. Example: {pdf: 700,
    // png: 300} gives 1000.
    synchronized (map) {
      for (Map.Entry entry : (Set<Map.Entry>) (Set) map.entrySet()) {
        qSize += map.getLong((String) entry.getKey(), 0L);
      }
    }
    if (logger.isTraceEnabled()) {
      logger.trace("[createQuotaElement] Compute quota for " + (wk == null ? "site" : "workspace " + wk.getId()) + " : "
                   + qSize);
    }

    // A new QuotaElement is built on every call. Callers may change it, as isUploadAccepted does,
    // without touching any stored state.
    return new QuotaElement(wk, qSize, qMaxSize, alertThreshold);
  }

  /**
   * Return the element for all the channel (un-managed data are not counted)
   */
  public Map<Workspace, QuotaElement> getElements() {
    // The site element is stored under the null key, which HashMap allows. Values may be null for
    // workspaces with no result yet.
    Map<Workspace, QuotaElement> result = new HashMap<Workspace, QuotaElement>();

    // Add channel element
    result.put(null, getSiteElement());

    // Get all workspaces
    Set<Workspace> channelWorkspaces = channel.getDataSet(Workspace.class);
    if (Util.notEmpty(channelWorkspaces)) {
      // Add quotaElement for all workspaces
      for (Workspace wk : channelWorkspaces) {
        result.put(wk, getElement(wk));
      }
    }

    return result;
  }

  /**
   * Return element for the specified workspace (null for the channel).
   */
  public Map<Workspace, QuotaElement> getElements(Workspace wk) {
    Map<Workspace, QuotaElement> result = new HashMap<Workspace, QuotaElement>();

    if (wk == null) {
      result.put(null, getSiteElement());
    } else {
      result.put(wk, getElement(wk));
    }

    return result;
  }

  /**
   * Returns <code>true</code> if quota management is enabled.
   *
   * @see #CHANNEL_QUOTA_MANAGEMENT_ENABLED
   */
  public boolean isQuotaEnabled() {
    return isQuotaEnabled;
  }

  /**
   * Gets the default quota in bytes for a workspace.
   *
   * @return the defaultQuotaSize is bytes
   * @see #ADMIN_QUOTA_DEFAULT_WORKSPACE_QUOTA
   */
  public long getDefaultQuotaSize() {
    return defaultQuotaSize;
  }

  /**
   * Sets the given size in bytes for the default workspace quota.
   *
   * @param defaultQuotaSize
   *          the defaultQuotaSize to set in Bytes
   * @see #ADMIN_QUOTA_DEFAULT_WORKSPACE_QUOTA
   */
  public void setDefaultQuotaSize(long defaultQuotaSize) {
    this.defaultQuotaSize = defaultQuotaSize;
  }

  /**
   * @return the defaultAlertThreshold
   * @see #ADMIN_QUOTA_DEFAULT_WORKSPACE_ALERT_THRESHOLD
   */
  public int getDefaultAlertThreshold() {
    return defaultAlertThreshold;
  }

  /**
   * @param defaultAlertThreshold the defaultAlertThreshold to set
   * @see #ADMIN_QUOTA_DEFAULT_WORKSPACE_ALERT_THRESHOLD
   */
  public void setDefaultAlertThreshold(int defaultAlertThreshold) {
    this.defaultAlertThreshold = defaultAlertThreshold;
  }

  /**
   * Return the associated files event listener (this manager).
   */
  public AssociatedFilesEventListener createAssociatedFilesEventListener() {
    return this;
  }

  //------------------------------------------------------------------
  // WORKSPACE QUOTA UPDATE
  //------------------------------------------------------------------

  /**
   * Build file size for all the workspace. This method is used when quota management is activate to refresh quota for
   * all the existing workspaces. This method does nothing if quota management is disabled.
   */
  public void updateWorkspacesQuota() {
    // Test whether the feature is enabled
    if (!isQuotaFeatureEnabled()) {
      // return null as the feature is disabled
      return;
    }   
    
    /*
     * Register the associated files listener
     */
    AssociatedFilesManager
                           .getInstance()
                           .addAssociatedFilesEventListener(getInstance().createAssociatedFilesEventListener());

    logger.info("Update workspaces quota ");

    // For the channel, force a re-computation of the filesizeresult
    getGlobalFileAnalyzer(true);

    // For each workspace re-compute the fileanalyze result
    for (Workspace ws : (Set<Workspace>) channel.getDataSet(Workspace.class)) {
      updateQuota(ws);
    }

  }

  /**
   * Update the quota associated with the workspace. This method must be called when a document is modified
   */
  public void updateQuota(Workspace ws) {
    // Test whether the feature is enabled
    if (!isQuotaFeatureEnabled()) {
      // return null as the feature is disabled
      return;
    }   
    
    if (ws == null) {
      return;
    }

    // The workspace is looked up again by id, so the computation runs on the channel's own
    // instance rather than on the argument.
    ws = channel.getWorkspace(ws.getId());

    // re-compute the fileanalyze result in background
    ws.getFileAnalyzer(true);
  }

  //
  // ASSOCIATED FILES EVENT LISTENER
  //

  @Override
  public void associatedFileEventFired(AssociatedFileEvent evt) {
    // Test whether the feature is enabled
    if (!isQuotaFeatureEnabled()) {
      // return null as the feature is disabled
      return;
    }

    if (evt == null) {
      return;
    }

    File f = evt.getFileDoc();
    if (f == null) {
      return;
    }

    // Get associated fileDocument
    FileDocument fd = FileDocument.getFileDocumentFromFile(f);
    if (fd == null) {
      // f is not a FileDocument, maybe JCatalog or other
      updateAfterFileChange(f);
      return;
    }

    // f is a fileDocument
    // Update quota with the file document method
    updateAfterFileDocumentChange(fd);
  }

  /**
   * Update the channel file sizes after a change of a file that is not a FileDocument.
   */
  public void updateAfterFileChange(File f) {
    // Test whether the feature is enabled
    if (!isQuotaFeatureEnabled()) {
      // return null as the feature is disabled
      return;
    }   
    
    if (f == null) {
      return;
    }

    // Associated files manager
    AssociatedFilesManager fm = AssociatedFilesManager.getInstance();

    // Get content type
    String contentType = FileDocument.getRealContentType(null/* contentType */, FileDocument.getExtension(f.getName()));

    QuotaManager qm = QuotaManager.getInstance();

    // Get previous associated file sizes
    FileSize originFileSize = qm.getCacheFileSize(f);

    // Compute new file sizes
    FileSize newFileSize = computeFileSizes(f, fm);

    // Update channel fileAnalyser
    WorkspaceFileSizeResult channelFileAnalyser = getGlobalFileAnalyzer(false /* doCompute */);
    // With no channel result yet, no delta is applied. A full recompute is started instead, unless
    // one is already running, and it will count this file from disk.
    if (channelFileAnalyser == null) {

      // Test if a new fileAnalyserThread has to be launched. Launch one only if the
      // channelFileAnalyserThread is not running

      if (getCurrentChannelAnalyzerThread() == null) {
        getGlobalFileAnalyzer(true /* doCompute */);
      }

    } else {
      // channel fileAnalyser exists : update it
      if (contentType != null) {
        // The delta is taken against the cached sizes, which are zero the first time a file is
        // seen. Example: cached (size 200, full 500) and new (300, 900) add +100 to the plain
        // total and +400 to the satellite total. A deleted file gives (0, 0) and so a negative
        // delta.
        channelFileAnalyser.incrementFileSize(contentType, newFileSize.getSize() - originFileSize.getSize());
      }
      // The satellite total is updated even when no content type is known. Only the plain per-type
      // total needs a key.
      channelFileAnalyser.incrementFileSizeWithSatellite(contentType,
                                                         newFileSize.getFullSize() - originFileSize.getFullSize());
    }

    // Update associated files cache
    qm.updateCacheFileSize(f, newFileSize);

    // Propagate update
    QuotaManager.getInstance().checkQuotas();

  }

  /**
   * Update the workspace and channel file sizes after a change of a FileDocument.
   */
  public void updateAfterFileDocumentChange(FileDocument fd) {
    // Test whether the feature is enabled
    if (!isQuotaFeatureEnabled()) {
      // return null as the feature is disabled
      return;
    }   
    
    Workspace wk = fd.getWorkspace();
    // A document without a workspace is not counted at all, not even in the channel total.
    if (wk == null) {
      return;
    }

    // Associated files manager
    AssociatedFilesManager fm = AssociatedFilesManager.getInstance();

    // Get content type
    String contentType = fd.getContentType();
    File f = fd.getFile();
    if (f == null) {
      return;
    }

    // When the document has no content type, it is derived from the file extension so that the
    // per-type totals get a key.
    if (Util.isEmpty(contentType)) {
      contentType = FileDocument.getRealContentType(contentType, FileDocument.getExtension(f.getName()));
    }

    QuotaManager qm = QuotaManager.getInstance();

    // Get previous associated file sizes
    FileSize originFileSize = qm.getCacheFileSize(f);

    // Compute new file sizes
    FileSize newFileSize = computeFileSizes(f, fm);

    // Update channel and workspace fileAnalyser
    WorkspaceFileSizeResult wsFileAnalyser = wk.getFileAnalyzer(false /* doCompute */);
    if (wsFileAnalyser == null) {

      // Test if a new fileAnalyserThread has to be launched. Launch one only if the
      // wsFileAnalyserThread is not running

      if (wk.getCurrentAnalyzerThread() == null) {
        wk.getFileAnalyzer(true /* doCompute */);
      }

    } else {
      // wk fileAnalyser is not null : update it
      if (contentType != null) {
        wsFileAnalyser.incrementFileSize(contentType, newFileSize.getSize() - originFileSize.getSize());
      }
      wsFileAnalyser.incrementFileSizeWithSatellite(contentType, newFileSize.getFullSize() - originFileSize.getFullSize());
    }

    WorkspaceFileSizeResult channelFileAnalyser = getGlobalFileAnalyzer(false /* doCompute */);
    if (channelFileAnalyser == null) {

      // Test if a new fileAnalyserThread has to be launched. Launch one only if the
      // channelFileAnalyserThread is not running

      if (getCurrentChannelAnalyzerThread() == null) {
        getGlobalFileAnalyzer(true /* doCompute */);
      }

    } else {
      // channel fileAnalyser exists : update it
      if (contentType != null) {
        channelFileAnalyser.incrementFileSize(contentType, newFileSize.getSize() - originFileSize.getSize());
      }
      channelFileAnalyser.incrementFileSizeWithSatellite(contentType, newFileSize.getFullSize() - originFileSize.getFullSize());
    }

    // Update associated files cache
    qm.updateCacheFileSize(f, newFileSize);

    // Propagate update
    QuotaManager.getInstance().checkQuotas();

  }

  //------------------------------------------------------------------
  // QUOTA CHECK FOR NOTIFICATION AFTER UPDATE
  //------------------------------------------------------------------

  /**
   * Alarm listener to check quotas
   */
  @Override
  public void handleAlarm(AlarmEntry ae) {
    // Simply re-create all the quota as it has been done during
    // the start up
    updateWorkspacesQuota();
  }

  /**
   * Check all workspace quota if alert should be sent and send them.
   */
  public void checkQuotas() {
    // If quota management is disabled, do nothing
    if (!isQuotaEnabled()) {
      return;
    }
    checkQuotas(getElements());
  }

  /**
   * Check specified workspace quota and send alert if needed.
   */
  public void checkQuotas(Workspace wk) {
    // If quota management is disabled, do nothing
    if (!isQuotaEnabled()) {
      return;
    }
    checkQuotas(getElements(wk));
  }

  /**
   * Check if the elementSet is over-quota or not.
   *
   * In case of the elementSet wpkOr site is overload send a notification if this is no already done
   *
   * In case of the elementSet wpkOr site is not overload anymore, send a notification if this alternance have not been
   * already done.
   */
  private void checkQuotas(Map<Workspace, QuotaElement> elementsSet) {
    if (elementsSet == null) {
      return;
    }

    for (QuotaElement element : elementsSet.values()) {
      if (element == null) {
        continue;
      }

      // The element is alerting when its usage reaches the alert threshold, and an alert is sent
      // at that point. When it is not alerting, an "ok" notice goes out only if an alert state was
      // previously stored.
      if (element.isAlert()) {
        // Over or close to it... alert
        doQuotaNotification(element);
      } else {
        // Reset alert
        if (element.getWorkspace() != null) {
          if (element.getWorkspace().getQuotaAlert() != null) {
            // Send ok message.
            doQuotaNotification(element);
          }
          // This must stay after the doQuotaNotification call above, because that call records the
          // element as the workspace's alert state. Clearing afterwards leaves null, which marks
          // the workspace as back to normal.
          element.getWorkspace().setQuotaAlert(null);
        } else {
          // Channel case
          if (getChannelQuotaAlert() != null) {
            // Send ok message
            doQuotaNotification(element);
          }

          // Reset Channel alert
          setChannelQuotaAlert(null);

        }
      }
    }
  }

  /**
   * Send a notification to administrators.
   */
  private synchronized void doQuotaNotification(QuotaElement elt) {
    if (elt == null) {
      return;
    }

    Workspace wk = elt.getWorkspace();

    if (elt.isAlert()) {
      JcmsUtil.logSecurityIssue("Quota " + (elt.isOver() ? "exceeded" : "warning") + " for "
                                + (wk == null ? "whole site"
                                              : "workspace \"" + wk.getTitle() + "\" (" + wk.getId() + ")"));
      
      // Test if notification have already been done
      long lastNotifDate = wk == null ? getLastChannelQuotaNotificationDate()
                                      : wk.getLastQuotaNotificationDate();
      // Alerts are throttled per workspace, and separately for the site. With the default delay of
      // 86400000 ms, an alert at T+1h after one sent at T is only logged. The date starts at 0, so
      // the first alert passes. The date is updated only inside sendNotification, so a suppressed
      // or non-leader attempt does not restart the delay.
      if (System.currentTimeMillis() - lastNotifDate > delayBetweenQuotaAlert) {
        // Send notification
        sendNotification(elt);
      } else if (logger.isDebugEnabled()) {
        logger.debug("Quota notification is not sent, because last notification was to recent");
      }

    } else {
      // If last status is alert. Send a back to normal notification
      JcmsUtil.logSecurityIssue("Quota alert cancelled for "
                                + (wk == null ? "whole site" : wk.getTitle() + " (" + wk.getId() + ")"));
      // A back-to-normal notice is never throttled. checkQuotas calls this branch only when an
      // alert state was stored, so it goes out once per alert cycle.
      sendNotification(elt);
    }

    // Update Alert for Workspace or channel repectively
    if (wk == null) {
      // The alert state is stored even when the notification above was suppressed by the delay. A
      // later return to normal then still produces the "ok" notice.
      setChannelQuotaAlert(elt);
    } else {
      wk.setQuotaAlert(elt);
    }
  }

  /**
   * Send notification
   */
  private void sendNotification(QuotaElement elt) {
    // if current node is not a main leader don't send it because it's done by the main leader
    if (!channel.isMainLeader()) {
      logger.warn("Quota notification is not sent, because this node is not the main leader");
      return;
    }

    final Workspace wk = elt.getWorkspace();

    final Set<Member> receivers = new HashSet<Member>();

    // Here the site case
    if (wk == null) {
      // Add all administrators
      for (Member admin : channel.getAdminSet()) {
        // Only members with an email are kept. The set removes duplicates.
        if (admin == null || Util.isEmpty(admin.getEmail())) {
          continue;
        }
        receivers.add(admin);
      }
    } else {
      List<Member> administrators = wk.getAdministrators();

      if (Util.notEmpty(administrators)) {
        for (Member m : administrators) {
          if (m == null || Util.isEmpty(m.getEmail())) {
            continue;
          }
          receivers.add(m);
        }
      }

      // The default admin is a fallback for workspaces only. The site case uses just the channel
      // administrators.
      if (Util.isEmpty(receivers)
          && channel.getDefaultAdmin() != null
          && Util.notEmpty(channel.getDefaultAdmin().getEmail())) {
        receivers.add(channel.getDefaultAdmin());
      }
    }

    if (Util.isEmpty(receivers)) {
      // Do nothing, no receiver
      logger.warn("Cannot send quota notification because no administrator with valid email can be found, please check configuration");
      return;
    }

    // The alert names are "site-quota-overflow", "site-quota-ok", "ws-quota-overflow" and
    // "ws-quota-ok". The level is WARNING for the overflow alerts and INFO for the "ok" ones.
    String prefix = wk == null ? "site" : "ws";
    String alertName;
    if (elt.isAlert()) {
      alertName = prefix + "-quota-overflow";
    } else {
      alertName = prefix + "-quota-ok";
    }
    final Alert.Level level = elt.isAlert() ? Alert.Level.WARNING : Alert.Level.INFO;

    new AlertBuilder(level, "admin", alertName, wk) {

      @Override
      protected void addParams(Member m, Map<String, String> params, String markup) {

        Locale countryLocale = m.getLocale();
        final boolean isHtml = "html".equals(markup);

        params.put("threshold", "" + elt.getAlertThreshold());
        params.put("currentSize", Util.formatFileSize(elt.getQuota(), countryLocale, isHtml));
        params.put("maxSize", Util.formatFileSize(elt.getQuotaMaxValue(), countryLocale, isHtml));

        if (wk != null) {
          params.put("ws", getDataRepresentation(wk, markup, m));
          params.put("documentReportUrl",
                     QuotaManager.this.channel.getUrl() + "work/wsDataReport.jsp?openTab=3&ws="
                         + wk.getId());
        } else {
          params.put("channelName", QuotaManager.this.channel.getName());
          params.put("quotaReportUrl", QuotaManager.this.channel.getUrl() + "admin/viewQuota.jsp");

        }
      }
    }.sendAlert(receivers);

    // Don't forget to set the last notification date
    if (wk == null) {
      setLastChannelQuotaNotificationDate(System.currentTimeMillis());
    } else {
      wk.setLastQuotaNotificationDate(System.currentTimeMillis());
    }

  }

  //------------------------------------------------------------------
  // FILE ANALYZER
  //------------------------------------------------------------------

  /**
   * Execute a new fileAnalyserThread
   */
  public synchronized FileAnalyzerThread executeFileAnalyzerThread(Workspace wk) {
    // Test whether the feature is enabled
    if (!isQuotaFeatureEnabled()) {
      // return null as the feature is disabled
      return null;
    }   
    
    // Build new thread
    final FileAnalyzerThread currentAnalyzerThread = new FileAnalyzerThread(wk);

    // Run it in the updater pool
    wsUpdaterThreadPool.submit(new Runnable() {

      @Override
      public void run() {
        currentAnalyzerThread.execute();
      }
    });
    return currentAnalyzerThread;
  }

  /**
   * Return the thread pool for file analyzing
   */
  public ExecutorService getAnalyzerThreadPool() {
    return analyzerThreadPool;
  }

  /**
   * Returns the cached file analyzer of the channel unless <code>doCompute == true</code>. Otherwise starts a new
   * analyzer execution if none is running, and returns null.
   */
  public synchronized WorkspaceFileSizeResult getGlobalFileAnalyzer(boolean doCompute) {
    // Without doCompute this returns the cached result. Otherwise, and when none is cached, it
    // starts at most one channel analysis and returns null until handleFileAnalyzeEnd stores the
    // result. Callers must treat null as "not available yet".
    if (!doCompute && channelFileAnalyzer != null) {
      return channelFileAnalyzer;
    }

    if (currentChannelAnalyzerThread != null) {
      // Already loading.
      return null;
    }

    // Reset fileAnalyzer
    channelFileAnalyzer = null;

    // executeFileAnalyzerThread returns null when the feature is disabled. In that case nothing is
    // marked as running, and a later call will try again.
    currentChannelAnalyzerThread = executeFileAnalyzerThread(null /* wk */);

    return null;
  }

  /**
   * Return the current analyzerThread for the channel
   */
  public FileAnalyzerThread getCurrentChannelAnalyzerThread() {
    return currentChannelAnalyzerThread;
  }

  /**
   * Tells the manager that the file analyze of the channel is over and keeps track of the result
   */
  public void handleFileAnalyzeEnd(WorkspaceFileSizeResult fileAnalyzer) {
    // Only a result with no workspace is the channel result. It also clears the running marker so
    // that getGlobalFileAnalyzer can start a new analysis. Workspace results only trigger the
    // quota check.
    Workspace wk = fileAnalyzer.getWorkspace();
    if (wk == null) {
      previousChannelFileAnalyzer = fileAnalyzer;
      channelFileAnalyzer = fileAnalyzer;
      currentChannelAnalyzerThread = null;
    }

    // Check if quota have to be managed
    checkQuotas(wk);
  }

  /**
   * The last date when a quota alert notification has been sent
   */
  public long getLastChannelQuotaNotificationDate() {
    return lastChannelQuotaNotificationDate;
  }

  public void setLastChannelQuotaNotificationDate(long lastDate) {
    lastChannelQuotaNotificationDate = lastDate;
  }

  /**
   * Return the queue alert channel state. Null if the channel is normal
   */
  public QuotaElement getChannelQuotaAlert() {
    return channelQuotaAlert;
  }

  /**
   * Store the last quota state for the channel
   */
  public void setChannelQuotaAlert(QuotaElement lastAlertState) {
    channelQuotaAlert = lastAlertState;
  }

  /**
   * Shutdown pool of threads for file analyse and different update.
   */
  public void shutdownThreads() {
    // Stop threads pools
    if (analyzerThreadPool != null) {
      analyzerThreadPool.shutdownNow();
      analyzerThreadPool = null;
    }

    // Stop threads pools
    if (wsUpdaterThreadPool != null) {
      // Setting the pools to null after shutdown means a later submit in executeFileAnalyzerThread
      // would find no pool.
      wsUpdaterThreadPool.shutdownNow();
      wsUpdaterThreadPool = null;
    }
  }

  //------------------------------------------------------------------
  // ASSOCIATED FILE CACHE
  //------------------------------------------------------------------

  /**
   * Store in cache the fileSize information about associatedFiles for the given file.
   */
  public void updateCacheFileSize(File f, FileSize fs) {
    if (f == null) {
      return;
    }

    String fileIdentifier = generateFileKey(f);

    // Entries are keyed by absolute path, so two File objects for the same path share one entry.
    cacheFileSize.put(fileIdentifier, fs);
  }

  /**
   * Generates a file key for the cache based on file absolute path.
   */
  private String generateFileKey(File f) {
    if (f == null) {
      return null;
    }

    return f.getAbsolutePath();
  }

  /**
   * Return the file size cache information for associated files on the given file. Never return
   * null. Return empty values if nothing in cache.
   */
  public FileSize getCacheFileSize(File f) {
    // An empty FileSize, rather than null, lets the callers subtract it directly.
    if (f == null) {
      return new FileSize();
    }

    String fileIdentifier = generateFileKey(f);

    FileSize fs = cacheFileSize.get(fileIdentifier);
    if (fs == null) {
      return new FileSize();
    }

    return fs;
  }

  //------------------------------------------------------------------
  // HELPER
  //------------------------------------------------------------------
  /**
   * Compute the size of file and its associated files
   */
  public static FileSize computeFileSizes(File f, AssociatedFilesManager fm) {
    // A missing file counts as (0, 0), which makes a deletion subtract the sizes previously
    // cached.
    if (!f.exists()) {
      return new FileSize(0, 0);
    }

    long size = f.length();

    // Get all associated files
    if (fm == null) {
      fm = AssociatedFilesManager.getInstance();
    }

    // Get file size for different format
    Set<File> formats = fm.getFiles(f);

    // Accumulate evenutal associated files size
    long associatedFileSize = 0;

    // Test if there are associated files bu formats
    File associatedDir = fm.getAssociatedDirectory(f, true);
    if (associatedDir != null) {
      // Directory lengths are added as reported by File.length, which gives the space directories
      // use for metadata.
      associatedFileSize += associatedDir.length();

      if (Util.notEmpty(formats)) {
        // Get different intermediate dir to build a filter
        Set<File> intermediateDirectories = new HashSet<File>();
        for (File format : formats) {
          // Intermediate directory will be empty directoy, get their size used metadata
          fillIntermediateDirSet(format, associatedDir, intermediateDirectories);

          associatedFileSize += format.length();
        }

        // Accumulate the size
        if (Util.notEmpty(intermediateDirectories)) {
          for (File dir : intermediateDirectories) {
            associatedFileSize += dir.length();
          }
        }
      }
    }

    // The first value is the file alone and the second includes its associated files.
    return new FileSize(size, size + associatedFileSize);
  }

  /**
   * Get directory corresponding to parent of file until associatedDir
   */
  private static void fillIntermediateDirSet(File file, File associatedDir, Set<File> dirs) {
    if (file == null) {
      return;
    }

    File parent = file.getParentFile();
    // Recursion stops at the associated directory itself, or at a directory already collected,
    // because its ancestors were added then.
    if (associatedDir.equals(parent)) {
      return;
    }

    if (dirs.contains(parent)) {
      return;
    }

    dirs.add(parent);

    fillIntermediateDirSet(parent, associatedDir, dirs);
  }

  /**
   * Generates the list of workspace nodes in tree order, each level sorted by name.
   */
  public static List<WorkspaceNode> generateWorkspaceTreeList() {
    // The result is depth-first pre-order: each root is followed by its subtree, with siblings
    // sorted by name in the current user's language.
    List<WorkspaceNode> root = new ArrayList<QuotaManager.WorkspaceNode>();
    Set<Workspace> allWorkspaceSet = Workspace.getAllWorkspaceSet();
    TreeSet<Workspace> rootSetTree = new TreeSet<Workspace>(Workspace.getNameComparator(Channel.getChannel()
                                                                                               .getCurrentUserLang()));
    rootSetTree.addAll(allWorkspaceSet);
    if (Util.notEmpty(rootSetTree)) {
      for (Workspace ws : rootSetTree) {
        // Only workspaces without a parent start a branch. The others are reached through
        // getSubWorkspaces.
        if (ws.getParent() == null) {
          addWorkspaceNode(root, ws, 1);
        }
      }
    }
    return root;
  }

  /**
   * Add a workspace in a the workspace tree list for display
   * @param root the root list that will contain all workspace node
   * @param ws the current workspace to add
   * @param level the current level in the hierarchy (1 for root)
   */
  private static void addWorkspaceNode(List<WorkspaceNode> root, Workspace ws, int level) {
    if (ws == null) {
      return;
    }
    // Levels start at 1 for roots and grow by 1 at each step down.
    root.add(new WorkspaceNode(ws, level));

    Set<Workspace> subWorkspaceSet = ws.getSubWorkspaces();
    TreeSet<Workspace> subWorkspaceSetTree = new TreeSet<Workspace>(Workspace.getNameComparator(Channel.getChannel()
                                                                                                       .getCurrentUserLang()));
    subWorkspaceSetTree.addAll(subWorkspaceSet);

    if (Util.notEmpty(subWorkspaceSetTree)) {
      for (Workspace subWS : subWorkspaceSetTree) {
        addWorkspaceNode(root, subWS, level + 1);
      }
    }
  }

  /**
   * A workspace with its level in the workspace hierarchy.
   */
  public static class WorkspaceNode {

    private Workspace wk;

    private int       level;

    public WorkspaceNode(Workspace wk, int level) {
      this.wk = wk;
      this.level = level;
    }

    /**
     * @return the wk
     */
    public Workspace getWorkspace() {
      return wk;
    }

    /**
     * @param wk the wk to set
     */
    public void setWorkspace(Workspace wk) {
      this.wk = wk;
    }

    /**
     * @return the level
     */
    public int getLevel() {
      return level;
    }

    /**
     * @param level the level to set
     */
    public void setLevel(int level) {
      this.level = level;
    }

  }
  
  /**
   * Compares workspace nodes by name, size, maximum size, state or level.
   */
  public static class WorkspaceNodeComparator implements Comparator<QuotaManager.WorkspaceNode> {
    
    public static enum WorkspaceNodeComparatorType {
      
      NAME("workspaceNodeName"),
      SIZE("workspaceNodeSize"),
      MAX_SIZE("workspaceNodeMaxSize"),
      STATE("workspaceNodeState"),
      LEVEL("workspaceNodeLevel");

      private final String label;

      private WorkspaceNodeComparatorType(String label) {
        this.label = label;
      }

      @Override
      public String toString() {
        return label;
      }

      /**
       * Get a WorkspaceNodeComparatorType from String
       * @param type
       * @return WorkspaceNodeComparatorType corresponding to type, STATE by default
       */
      public static WorkspaceNodeComparatorType fromString(String type) {
        // Matching is done on the label, not on the enum name. An unknown or null label yields
        // STATE.
        for (WorkspaceNodeComparatorType t : WorkspaceNodeComparatorType.values()) {
          if (t.toString().equals(type)) {
            return t;
          }
        }
        return STATE;
      }

    } 
    
    private WorkspaceNodeComparatorType sortCriteria = WorkspaceNodeComparatorType.STATE;
    private Map<Workspace, QuotaElement> elements = null;
    private boolean reverse = false;
    
    public WorkspaceNodeComparator(Map<Workspace, QuotaElement> elements, WorkspaceNodeComparatorType sortCriteria, boolean reverse) {
      this.elements = elements;
      this.sortCriteria = sortCriteria;
      this.reverse = reverse;
    }
    
    @Override
    public int compare(WorkspaceNode o1, WorkspaceNode o2) {
      // reverse flips the sign of every result, including the null orderings below.
      return (reverse ? -1 : 1) * internalCompare(o1, o2);
    }
    
    private int internalCompare(WorkspaceNode o1, WorkspaceNode o2) {
      // Null nodes sort first, and so do nodes with no quota element.
      if (o1 == null) {
        if (o2 == null) {
          return 0;
        } else {
          return -1;
        }
      }
      if (o2 == null) {
        return 1;
      }
      
      // Name comparing
      if (sortCriteria == WorkspaceNodeComparatorType.NAME) {
        // NAME ordering ignores the quota elements entirely.
        return ComparatorManager.getComparator(Workspace.class, "name").compare(o1.getWorkspace(), o2.getWorkspace());
      }
      
      // By Quota cases
      
      QuotaElement qe1 = elements.get(o1.getWorkspace());
      QuotaElement qe2 = elements.get(o2.getWorkspace());
      
      if (qe1 == null) {
        if (qe2 == null) {
          return 0;
        } else {
          // Only qe1 is null
          return -1;
        }
      } else if (qe2 == null) {
        // Only qe2 is null
        return 1;
      }
      
      if (sortCriteria == WorkspaceNodeComparatorType.MAX_SIZE) {
        // Compares the quota max value
        long qe2MaxValue = qe2.getQuotaMaxValue();
        long qe1MaxValue = qe1.getQuotaMaxValue();
        // The subtraction is qe2 minus qe1, so larger maximum sizes sort first. SIZE follows the
        // same rule.
        long diff = qe2MaxValue - qe1MaxValue;
        if (diff == 0) {
          return 0;
        } else if (diff > 0) {
          return 1;
        } else {
          return -1;
        }
       
      } else if (sortCriteria == WorkspaceNodeComparatorType.SIZE) {
        // Compares the quota
        long qe2Value = qe2.getQuota();
        long qe1Value = qe1.getQuota();
        long diff = qe2Value - qe1Value;
        if (diff == 0) {
          return 0;
        } else if (diff > 0) {
          return 1;
        } else {
          return -1;
        }
      } else if (sortCriteria == WorkspaceNodeComparatorType.STATE) {
        // Notice that the result is inverser - here qe2 - pourcentage before qe1 pourcentage
        return Float.compare(100.0F * qe2.getPercentage(), 100.0F * qe1.getPercentage());
      } else if (sortCriteria == WorkspaceNodeComparatorType.LEVEL) {
        // Compare hierarchy level
        return getLevel(o2.getWorkspace()) - getLevel(o1.getWorkspace());
      }
      
      return 0;
    }
    
    private int getLevel(Workspace wk) {
      if (wk == null) {
        return 0;
      }
      if (wk.getParent() == null) {
        return 1;
      }
      return 1 + getLevel(wk.getParent());
    }

  }
  
  //------------------------------------------------------------------
  // VERSION CACHE
  //------------------------------------------------------------------

  private ConcurrentHashMap<String, List<String>> documentVersionMap = new ConcurrentHashMap<String, List<String>>();

  /**
   * Return the cached version list for the given document
   */
  public List<String> getCachedVersionList(FileDocument fd) {
    if (fd == null) {
      return null;
    }

    // See if already in cache
    String id = fd.getId();

    return documentVersionMap.get(id);
  }

  /**
   * Add the filename of the given document to the cache list
   */
  public void addDocumentToVersionCache(FileDocument fd) {
    if (fd == null) {
      return;
    }

    String storedVersion = fd.getFilename();
    if (Util.isEmpty(storedVersion)) {
      return;
    }

    // Test if ID is currently in cache
    String id = fd.getId();

    // A copy-on-write list lets readers iterate over a cached list while other threads add to
    // it. The same filename may be stored twice.
    List<String> versionToAdd = documentVersionMap.computeIfAbsent(id, k -> new CopyOnWriteArrayList<String>());

    versionToAdd.add(storedVersion);

    documentVersionMap.put(fd.getId(), versionToAdd);
  }

  /**
   * Add the filename of the given document to the cache list from the original version
   */
  public void addDocumentVersionToVersionCache(FileDocument origin, FileDocument newDoc) {
    // Only newDoc is recorded. origin is not read.
    addDocumentToVersionCache(newDoc);
  }

  /**
   * Remove the filename of the given document from the cache list
   */
  public void deleteDocumentFromVersionCache(FileDocument fd) {
    if (fd == null) {
      return;
    }

    String storedVersion = fd.getFilename();
    if (Util.isEmpty(storedVersion)) {
      return;
    }

    // Test if ID is currently in cache
    String id = fd.getId();

    List<String> versionToRemove = documentVersionMap.get(id);
    if (versionToRemove == null) {
      return;
    }

    // Only the first matching filename is removed. An id whose list becomes empty is dropped from
    // the map.
    versionToRemove.remove(storedVersion);

    if (versionToRemove.isEmpty()) {
      documentVersionMap.remove(id);
    }
  }

  public ControllerStatus isUploadEnabled() {
    return isUploadEnabled(null);
  }

  /**
   * Check whether uploads are allowed regarding the site and the given workspace quota.
   */
  public ControllerStatus isUploadEnabled(Workspace workspace) {
    // Uploads are refused only when a quota is strictly over, as judged by isOver. Reaching the
    // alert threshold alone does not block. The site is tested before the workspace.
    if (!isQuotaEnabled()
        || !checkQuotaAtUpload) {
      return ControllerStatus.OK;
    }

    String lang = Channel.getChannel().getCurrentUserLang();

    QuotaManager qm = QuotaManager.getInstance();
    QuotaElement element = qm.getSiteElement();

    String status = null;
    if (element != null
        && element.isOver()) {
      status = JcmsUtil.glp(lang, "quota.upload-forbidden-over-quota");
    }

    if (status != null) {
      return new ControllerStatus(status);
    }

    // Also test workspace otes
    if (workspace != null) {
      element = qm.getElement(workspace);
      if (element != null
          && element.isOver()) {
        status = JcmsUtil.glp(lang, "quota.upload-forbidden-workspace-over-quota", workspace.getTitle(lang));
      }
      if (status != null) {
        return new ControllerStatus(status);
      }
    }

    return ControllerStatus.OK;
  }

  public boolean isUploadAccepted(DocUploadInfo docUploadInfo) {
    return isUploadAccepted(docUploadInfo, null);
  }

  public boolean isUploadAccepted(DocUploadInfo docUploadInfo, Workspace workspace) {
    if (docUploadInfo == null) {
      return true;
    }

    return isUploadAccepted(docUploadInfo.getFileLength(), workspace);
  }

  public boolean isUploadAccepted(long fileLength, Workspace workspace) {
    // Only checkQuotaAtUpload gates this check. isQuotaEnabled is not read here, unlike in
    // isUploadEnabled.
    if (!checkQuotaAtUpload) {
      // Don't bother with the quota
      return true;
    }

    Channel channel = Channel.getChannel();
    String lang = channel.getCurrentUserLang();

    QuotaManager qm = QuotaManager.getInstance();
    QuotaElement element = qm.getSiteElement();

    String status = null;
    if (element != null) {
      // Simply add the fileLength to the quota
      element.setQuota(element.getQuota() + fileLength);

      if (element.isOver()) {
        status = JcmsUtil.glp(lang, "quota.upload-forbidden-no-enough-space");
      }
    }

    if (status != null) {
      JcmsMessage msg = new JcmsMessage(JcmsMessage.Level.WARN, status);
      JcmsContext.addMsg(channel.getCurrentServletRequest(), msg);
      return false;
    }

    // Also test workspace otes
    if (workspace != null) {
      element = qm.getElement(workspace);
      if (element != null) {
        // Simply add the fileLength to the quota
        element.setQuota(element.getQuota() + fileLength);

        if (element.isOver()) {
          status = JcmsUtil.glp(lang, "quota.upload-forbidden-workspace-no-enough-space", workspace.getTitle(lang));
        }
      }
      if (status != null) {
        JcmsMessage msg = new JcmsMessage(JcmsMessage.Level.WARN, status);
        HttpServletRequest req = channel.getCurrentServletRequest();
        List<JcmsMessage> jMsgList = JcmsContext.getWarningMsgList(req);

        // The workspace message is added only if an identical warning is already absent from the
        // request. The site message above is added unconditionally.
        boolean foundMessage = false;
        if (Util.notEmpty(jMsgList)) {
          for (JcmsMessage jMsg : jMsgList) {
            if (status.equals(jMsg.getMessage())) {
              foundMessage = true;
              break;
            }
          }
        }

        if (!foundMessage) {
          JcmsContext.addMsg(req, msg);
        }
        return false;
      }
    }

    return true;
  }
  
}
