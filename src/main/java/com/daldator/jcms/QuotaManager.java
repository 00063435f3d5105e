package com.daldator.jcms;

import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.alert.AlertBuilder;
import com.daldator.jcms.comparator.ComparatorManager;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.context.JcmsMessage;
import com.daldator.jcms.upload.DocUploadInfo;
import com.daldator.jcms.workspace.FileAnalyzerThread;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcms.workspace.WorkspaceFileAnalyzer;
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
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * Singleton computing and checking the file size quotas of the site and of its workspaces.
 */
public class QuotaManager implements JPropertiesListener, AssociatedFilesEventListener, AlarmListener {

  public static final String ADMIN_QUOTA_DEFAULT_WORKSPACE_QUOTA = "admin.quota.default-workspace-quota";
  public static final String ADMIN_QUOTA_MAXIMUM_SITE_QUOTA = "admin.quota.maximum-site-quota";
  public static final String ADMIN_QUOTA_DEFAULT_WORKSPACE_ALERT_THRESHOLD = "admin.quota.default-workspace-alert-threshold";
  public static final String ADMIN_QUOTA_SITE_ALERT_THRESHOLD = "admin.quota.site-alert-threshold";
  public static final String ADMIN_QUOTA_DELAY_BETWEEN_QUOTA_ALERT = "admin.quota.delay-between-quota-alert";
  public static final String ADMIN_QUOTA_CHECK_SCHEDULE = "admin.quota.checkSchedule";
  public static final String CHANNEL_FILE_ANALYZER_THREAD_POOL_SIZE = "channel.file-analyzer-thread-pool-size";
  public static final String CHANNEL_QUOTA_MANAGEMENT_ENABLED = "channel.quota-management.enabled";
  public static final String REJECT_UPLOAD_OVER_QUOTA_PROPERTIES_NAME = "channel.quota.reject-upload-over-quota";
  
  private static final int DEFAULT_THREAD_POOL = 2;
  public static final int DEFAULT_ALERT_THRESHOLD = 80;
  private static final String DEFAULT_CHECK_SCHEDULE = "0 1 * * * *";
  /**
   * The file size unit cubed; the site default below is 100 times this.
   */
  public static final long DEFAULT_WORKSPACE_QUOTA = Util.FILE_SIZE_UNIT_DIV * Util.FILE_SIZE_UNIT_DIV * Util.FILE_SIZE_UNIT_DIV;
  public static final long DEFAULT_SITE_QUOTA = 100 * DEFAULT_WORKSPACE_QUOTA;
  /**
   * 24 × 60 × 60 × 1000 = 86,400,000, which fits in int arithmetic before widening to long.
   */
  public static final long DEFAULT_DELAY = 24 * 60 * 60 * 1000; // 1 day
  public static final boolean ENABLED_DEFAULT = false;

  private static Logger logger = Logger.getLogger(QuotaManager.class);

  private Channel channel;
  private long defaultQuotaSize        = 0;
  private long maximumSiteQuotaSize    = 0;
  private int defaultAlertThreshold    = DEFAULT_ALERT_THRESHOLD;
  private int siteAlertThreshold       = DEFAULT_ALERT_THRESHOLD;
  private long delayBetweenQuotaAlert  = DEFAULT_DELAY;
  private String checkSchedule         = null;
  private boolean isQuotaEnabled       = ENABLED_DEFAULT;
  private boolean checkQuotaAtUpload = true;

  protected transient WorkspaceFileAnalyzer channelFileAnalyzer; // null if not computed yet
  protected transient WorkspaceFileAnalyzer previousChannelFileAnalyzer; // null if not computed yet
  
  protected transient FileAnalyzerThread currentChannelAnalyzerThread = null;
  protected transient ExecutorService analyzerThreadPool = null;
  
  protected transient long lastChannelQuotaNotificationDate = 0;
  protected transient QuotaElement channelQuotaAlert; // null -> no alert

  // Used by AssociatedFilesEventListener
  protected transient Map<String, FileSize> cacheFileSize = Collections.synchronizedMap(new HashMap<String, FileSize>()); 

  /**
   * The logger above is declared first, so it is already set when this constructor runs. If the
   * channel is not available at class load, defaults are used and no listener or alarm is
   * registered.
   */
  private static QuotaManager SINGLETON = new QuotaManager();

  private QuotaManager() {
    init();
  }

  public static QuotaManager getInstance() {
    return SINGLETON;
  }

  private void init() {

    this.channel = Channel.getChannel();
    readProperties();
    if (this.channel == null) {
      return;
    }

    channel.addPropertiesListener(this);

    try {
      // On a bad or past schedule the error is only logged. The manager still works, but periodic
      // recomputation never runs.
      channel.getCommonAlarmManager().addAlarm(new AlarmEntry(this.checkSchedule, this));
    } catch (PastDateException e) {
      logger.warn(e.getMessage(), e);
    } catch (ParseException e) {
      logger.warn(e.getMessage(), e);
    }
  }

  @Override
  public void propertiesChange(JProperties props) {
    // Only quota sizes and thresholds trigger a full recomputation. Changing the delay, the
    // schedule or the enabled flag does not. The alarm keeps the schedule string it was built with
    // in init.
    final long oldDefaultQuotaSize         = this.defaultQuotaSize;
    final long oldMaximumSiteQuotaSize     = this.maximumSiteQuotaSize;
    final int oldDefaultAlertThreshold     = this.defaultAlertThreshold;
    final int oldSiteAlertThreshold        = this.siteAlertThreshold;
    
    // Update fields with last properties value 
    readProperties();

    // Update quotas only if a property has changed
    if(oldDefaultQuotaSize     != this.defaultQuotaSize    || 
       oldMaximumSiteQuotaSize != this.maximumSiteQuotaSize||
       oldDefaultAlertThreshold!= this.defaultAlertThreshold|| 
       oldSiteAlertThreshold   != this.siteAlertThreshold    ) {
      updateWorkspacesQuota(); 
    }
  }

  protected void readProperties() {
    this.defaultQuotaSize        = (this.channel == null)?  DEFAULT_WORKSPACE_QUOTA : this.channel.getLongProperty(ADMIN_QUOTA_DEFAULT_WORKSPACE_QUOTA    , DEFAULT_WORKSPACE_QUOTA);    
    this.maximumSiteQuotaSize    = (this.channel == null)?  DEFAULT_SITE_QUOTA      : this.channel.getLongProperty(ADMIN_QUOTA_MAXIMUM_SITE_QUOTA       , DEFAULT_SITE_QUOTA);
    this.defaultAlertThreshold   = (this.channel == null)?  DEFAULT_ALERT_THRESHOLD : this.channel.getIntegerProperty(ADMIN_QUOTA_DEFAULT_WORKSPACE_ALERT_THRESHOLD, DEFAULT_ALERT_THRESHOLD);
    this.siteAlertThreshold      = (this.channel == null)?  DEFAULT_ALERT_THRESHOLD : this.channel.getIntegerProperty(ADMIN_QUOTA_SITE_ALERT_THRESHOLD      , DEFAULT_ALERT_THRESHOLD);
    this.delayBetweenQuotaAlert  = (this.channel == null)?  DEFAULT_DELAY           : this.channel.getLongProperty(ADMIN_QUOTA_DELAY_BETWEEN_QUOTA_ALERT, DEFAULT_DELAY);
    this.checkSchedule           = (this.channel == null)?  DEFAULT_CHECK_SCHEDULE  : this.channel.getProperty(ADMIN_QUOTA_CHECK_SCHEDULE          , DEFAULT_CHECK_SCHEDULE);
    // Each call builds a new fixed pool of the configured size and shuts down the previous one once
    // its queued analyses finish. executeFileAnalyzerThread uses whichever pool the field holds at
    // that moment.
    ExecutorService previousPool = this.analyzerThreadPool;
    this.analyzerThreadPool      = Executors.newFixedThreadPool((this.channel == null)?  DEFAULT_THREAD_POOL : this.channel.getIntegerProperty(CHANNEL_FILE_ANALYZER_THREAD_POOL_SIZE, DEFAULT_THREAD_POOL));
    if (previousPool != null) {
      previousPool.shutdown();
    }
    // Without a channel, quotas count as enabled; with one, the default is disabled.
    this.isQuotaEnabled          = (this.channel == null)?  true                    : this.channel.getBooleanProperty(CHANNEL_QUOTA_MANAGEMENT_ENABLED, ENABLED_DEFAULT);
    // Reads the static channel rather than the field, defaulting to rejecting over-quota uploads.
    this.checkQuotaAtUpload      = (this.channel == null)   ? true                     : Channel.getChannel().getBooleanProperty(REJECT_UPLOAD_OVER_QUOTA_PROPERTIES_NAME,true);
    
  }

  /**
   * 
   * @param workspace if null, <code>null</code> is returned
   * @return could return <code>null</code>
   */
  public QuotaElement getElement(Workspace workspace) {

    if(workspace == null) {
      return null;
    }

    // Trace getElement() at Workspace level
    WorkspaceFileAnalyzer currentFA = workspace.getFileAnalyzer(false);
    if (logger.isTraceEnabled()) {
      logger.trace("[getElement]  Getting fileAnalyzer " + currentFA);
    }

    long quotaSize = workspace.getQuota();
    int alertThreshold = workspace.getAlertThreshold();

    // A workspace value of 0 means that the site-wide default applies; the same holds for the
    // threshold below.
    if(quotaSize == 0) {
      quotaSize = this.defaultQuotaSize;      
    }

    if(alertThreshold == 0) {
      alertThreshold = this.defaultAlertThreshold;      
    }

    // While a new analysis runs, the last completed one is used, so the quota stays visible. Null
    // is returned only before any analysis has finished.
    if (currentFA == null) { // analyzer not computed yet
      currentFA = workspace.getPreviousFileAnalyzer();
      if (logger.isTraceEnabled()) {
        logger.trace("[getElement] Getting previousFileAnalyzer " + currentFA);
      }
      if (currentFA == null) { // analyzer not computed yet (before 1st calculation launched)
        if (logger.isTraceEnabled()) {
          logger.trace("[getElement] Previous file analyzer is null. Return null");
        }
        return null;
      }
    }

    if (logger.isTraceEnabled()) {
      logger.trace("[getElement] Constructs QuotaElement instance");
    }
    return createQuotaElement(workspace, currentFA, quotaSize, alertThreshold);
  }

  public QuotaElement getSiteElement() {
    WorkspaceFileAnalyzer siteFA = getGlobalFileAnalyzer(false);
    if (siteFA == null) { // analyzer not computed yet
      if (this.previousChannelFileAnalyzer != null) {
        return createQuotaElement(null, this.previousChannelFileAnalyzer, this.maximumSiteQuotaSize, this.siteAlertThreshold);
      }
      return null;
    }
    return createQuotaElement(null, siteFA, this.maximumSiteQuotaSize, this.siteAlertThreshold);
  }

  private QuotaElement createQuotaElement(Workspace workspace, WorkspaceFileAnalyzer currentFA, long quotaSize, int alertThreshold) {
    if( currentFA == null) {
      return null;
    }

    ObjectLongTreeMap fileSizeMap = currentFA.getFileSizeMapWithSatellite();

    if (fileSizeMap == null) { // analyzer not computed yet
      return null;
    }
    
    // Compute quota from FA map
    long size = 0;
    // Sums the map that includes associated (satellite) files, so the quota counts them too. The
    // raw casts are needed because the map's entry set is untyped.
    for (Map.Entry entry : (Set<Map.Entry>) (Set) fileSizeMap.entrySet()) {
      size += fileSizeMap.getLong((String)entry.getKey(), 0); 
    }
    
    if (logger.isTraceEnabled()) {
      logger.trace("[createQuotaElement] Compute quota for " + (workspace == null ? "site" : ("workspace " + workspace.getId())) + " : " + size);
    }
    
    QuotaElement quotaElement = new QuotaElement(workspace, size, quotaSize, alertThreshold);

    return quotaElement;
  }

  public Map<Workspace, QuotaElement> getElements(){
    Map<Workspace, QuotaElement> elements = new HashMap<Workspace, QuotaElement>();
    // The null key stands for the whole site; HashMap accepts a null key.
    elements.put(null, getSiteElement());
    Set<Workspace> wkChannel = (Set<Workspace>)channel.getDataSet(Workspace.class);
    if (Util.notEmpty(wkChannel)) {
      for (Workspace workspace : wkChannel) {
        elements.put(workspace, getElement(workspace));
      }
    }

    return elements;
  }
  
  public Map<Workspace, QuotaElement> getElements(Workspace workspace){
    Map<Workspace, QuotaElement> elements = new HashMap<Workspace, QuotaElement>();
    if (workspace == null) {
      elements.put(null, getSiteElement());
    } else {
      elements.put(workspace, getElement(workspace));
    }

    return elements;
  }
  
  public boolean isQuotaEnabled() {
    return isQuotaEnabled;
  }

  public long getDefaultQuotaSize() {
    return defaultQuotaSize;
  }

  public void setDefaultQuotaSize(long defaultQuotaSize) {
    this.defaultQuotaSize = defaultQuotaSize;
  }

  public int getDefaultAlertThreshold() {
    return defaultAlertThreshold;
  }

  public void setDefaultAlertThreshold(int defaultAlertThreshold) {
    this.defaultAlertThreshold = defaultAlertThreshold;
  }


  public AssociatedFilesEventListener createAssociatedFilesEventListener() {
    return this;
  }

  /**
   * Launches the computation of the site quota and of each workspace quota.
   */
  public void updateWorkspacesQuota() {
    // Register the listener to catch all associated FS changes in Channel world.
    AssociatedFilesManager.getInstance().addAssociatedFilesEventListener(QuotaManager.getInstance().createAssociatedFilesEventListener());

    logger.info("Update workspaces quota in separate thread");

    // At channel level
    getGlobalFileAnalyzer(true);
    // At each workspace level
    for (Workspace wk : (Set<Workspace>)this.channel.getDataSet(Workspace.class)) {
      updateQuota(wk);
    }
  }

  public void updateQuota(Workspace wk){
    if (wk == null) {
      return;
    }
    // Fetches the channel's current instance by id and forces a new analysis for it.
    this.channel.getWorkspace(wk.getId()).getFileAnalyzer(true);
  }

  @Override
  public void associatedFileEventFired(AssociatedFileEvent afe) {
    if (afe == null) {
      return;
    }
    File f = afe.getFileDoc();
    if (f == null) {
      return;
    }
    
    // A file with no FileDocument only updates the site totals, since no workspace is known.
    FileDocument fd = FileDocument.getFileDocumentFromFile(f);
    
    if (fd == null) {
      updateAfterFileChange(f);
      return;
    }
    updateAfterFileDocumentChange(fd);
  }

  public void updateAfterFileChange(File f){
    if (f == null) {
      return;
    }

    AssociatedFilesManager afm = AssociatedFilesManager.getInstance();

    // Get type
    String cType = FileDocument.getRealContentType(null, FileDocument.getExtension(f.getName()));

    QuotaManager qm = QuotaManager.getInstance();
    FileSize oldFileSize = qm.getCacheFileSize(f);
    FileSize newFileSize = computeFileSizes(f, afm);

    WorkspaceFileAnalyzer siteFA = getGlobalFileAnalyzer(false);

    // While no site analysis exists, no increment is applied; the full analysis launched here
    // measures the file itself. The cache is still updated below.
    if (siteFA == null) { // Analyzer not computed yet
      // If no analysis is running, launch a new one : 
      if (getCurrentChannelAnalyzerThread() == null) {
        getGlobalFileAnalyzer(true);
      }
    } else { // siteFA already loaded -> UPDATE
      if(cType != null){
        // The delta is new minus cached size. Cached 10 and now 12 increments by 2; an uncached
        // file is compared with a new FileSize(). The plain map only takes a non-null type, while
        // the satellite map always gets the increment.
        siteFA.getFileSizeMap().inc(cType, newFileSize.getSize() - oldFileSize.getSize());
      }
      siteFA.getFileSizeMapWithSatellite().inc(cType, newFileSize.getFullSize() - oldFileSize.getFullSize());
    }

    // Must run after the increments: the next event for this file computes its delta against this
    // size, and skipping it would count the same growth again.
    qm.updateCacheFileSize(f, newFileSize);

    QuotaManager.getInstance().checkQuotas();
  }
  
  public void updateAfterFileDocumentChange(FileDocument fd) {
    Workspace wk = fd.getWorkspace();

    if (wk == null) {
      return;
    }

    AssociatedFilesManager afm = AssociatedFilesManager.getInstance();

    // - Get type
    String cType = fd.getContentType();
    File f = fd.getFile();
    if (f == null) {
      return;
    }

    // Derives the type from the file extension only when the document has none.
    if (Util.isEmpty(cType)) {
      cType = FileDocument.getRealContentType(cType, FileDocument.getExtension(f.getName()));
    }

    // Read cached sizes (previous values) and compute new ones
    QuotaManager qm = QuotaManager.getInstance();
    FileSize oldFileSize = qm.getCacheFileSize(f);
    FileSize newFileSize = computeFileSizes(f, afm);

    // Update Workspace file size map
    WorkspaceFileAnalyzer wsFA = wk.getFileAnalyzer(false);

    if (wsFA == null) { // Analyzer not computed yet
      // If no analysis is running, launch a new one : 
      if (wk.getCurrentAnalyzerThread() == null) {
        wk.getFileAnalyzer(true);
      }
    } else { // wsFA already loaded -> UPDATE
      if (cType != null) {
        wsFA.getFileSizeMap().inc(cType, newFileSize.getSize() - oldFileSize.getSize());
      }
      wsFA.getFileSizeMapWithSatellite().inc(cType, newFileSize.getFullSize() - oldFileSize.getFullSize());
    }


    // Update Channel file size map
    WorkspaceFileAnalyzer siteFA = getGlobalFileAnalyzer(false);

    if (siteFA == null) { // Analyzer not computed yet
      // If no analysis is running, launch a new one : 
      if (getCurrentChannelAnalyzerThread() == null) {
        getGlobalFileAnalyzer(true);
      }
    } else { // siteFA already loaded -> UPDATE
      if(cType != null){
        siteFA.getFileSizeMap().inc(cType, newFileSize.getSize() - oldFileSize.getSize());
      }
      siteFA.getFileSizeMapWithSatellite().inc(cType, newFileSize.getFullSize() - oldFileSize.getFullSize());
    }

    qm.updateCacheFileSize(f, newFileSize);

    // Do check quotas
    QuotaManager.getInstance().checkQuotas();
  }



  @Override
  public void handleAlarm(AlarmEntry ae) {
    updateWorkspacesQuota();
  }
  
  public void checkQuotas() {
    if(!isQuotaEnabled()){
      return;
    }
    
    checkQuotas(getElements());
  }

  public void checkQuotas(Workspace wk) {
    if(!isQuotaEnabled()){
      return;
    }

    checkQuotas(getElements(wk));
  }

  /**
   * Checks whether a quota notification must be sent for current Workspace's QuotaElement
   * 
   * @param elements nullable
   */
  private void checkQuotas(Map<Workspace, QuotaElement> elements) {

    if(elements == null){
      return;
    }
    
    for (QuotaElement qe : elements.values()) {

      if(qe == null){
        continue;
      }

      // An alert element is notified each check (the delay is applied inside). A non-alert element
      // is notified only if an alert was recorded before, and the record is then cleared.
      if (qe.isAlert()) { // Alert raised
        doQuotaNotification(qe);
      } else if (qe.getWorkspace() != null) { // Try disable alert only at Workspace level -> no site

        // Remove alert on Workspace : 
        // - if Workspace quotaAlert is null, it will do nothing
        // - else -> it will disable quota alert
        if (qe.getWorkspace().getQuotaAlert() != null){
          doQuotaNotification(qe);
        }
        
        qe.getWorkspace().setQuotaAlert(null);
        
      } else { // Try disable alert only on Site level
        
        if (getChannelQuotaAlert() != null) {
          doQuotaNotification(qe);
        }
        
        setChannelQuotaAlert(null);
      }
    }
  }

  /**
   * 
   * @param elt nullable
   */
  private synchronized void doQuotaNotification(QuotaElement elt) {

    if (elt == null) {
      return;
    }

    // Get workspace for current QuotaElement
    Workspace w = elt.getWorkspace();
    
    // Quota Exceeded
    if (elt.isAlert()) { 

      // Logged on every check of an alert element, even when the mail is suppressed by the delay.
      JcmsUtil.logSecurityIssue("Quota " + (elt.isOver() ? "exceeded" : "warning") + " for " + (w == null? "whole site" : ("workspace \"" + w.getTitle() + "\" (" + w.getId() + ")")));

      // Get the date of the last notification for this QuotaElement
      long quotaNotificationDate = 0;
      
      if (w == null) {
        quotaNotificationDate = getLastChannelQuotaNotificationDate();
      } else {
        quotaNotificationDate = w.getLastQuotaNotificationDate();
      }

      // Send notification if delay time is over
      if((System.currentTimeMillis() - quotaNotificationDate) > this.delayBetweenQuotaAlert) {
        sendNotification(elt);
      } else {
        logger.warn("Quota notification is not sent, because last notification was to recent");
      }

    } 
    // No (more) quota alert raised
    else { 
      // A cancellation is sent whatever the delay, so admins always learn that an alert ended.
      JcmsUtil.logSecurityIssue("Quota alert cancelled for "+ (w == null ? "whole site" : w.getTitle() + " (" + w.getId() + ")"));
      // Always send notification -> DO NOT CHECK DELAY
      sendNotification(elt);
    }

    // Set QuotaElement object as new notification
    if (w == null) {
      setChannelQuotaAlert(elt);
    } else {
      w.setQuotaAlert(elt);
    }
  }

  private void sendNotification(QuotaElement elt){
    
    // Non-leader nodes return before the last notification date is set, so only the main leader's
    // dates advance.
    if (!this.channel.isMainLeader()) {
      logger.warn("Quota notification is not sent, because this node is not the main leader");
      return;
    }
    
    Workspace currentWk = elt.getWorkspace();

    // Get recipients
    Set<Member> recipients = new HashSet<Member>();

    if (currentWk == null) {
      // -> get Channel Admins (system channel admin and channel admins)
      for(Member o : this.channel.getAdminSet()) {
        if (o == null || Util.isEmpty(o.getEmail())) {
          continue;
        }
        recipients.add((Member)o);                 
      }  
    } else {
      // - Get Workspace admins list
      // - If is empty set -> try default admin
      List<Member> mList = currentWk.getAdministrators();
      if(Util.notEmpty(mList)){
        for (Member m : mList) {
          if (m == null || Util.isEmpty(m.getEmail())) {
            continue;
          }
          recipients.add(m); 
        }
      }
      
      // The default admin is the fallback only for workspace alerts, and only when no workspace
      // admin has an email.
      if(Util.isEmpty(recipients) && this.channel.getDefaultAdmin() != null && Util.notEmpty(this.channel.getDefaultAdmin().getEmail())){
        recipients.add(this.channel.getDefaultAdmin());
      }
    }

    if (Util.isEmpty(recipients)) {
      logger.warn("Cannot send quota notification because no administrator with valid email can be found, please check configuration");
      return;
    }

    // - Format previous gathered information for mail content
    String url = this.channel.getUrl();
    String reportUrl;
    if(currentWk != null){
      reportUrl = url + "/work/wsDataReport.jsp?openTab=3&ws="+currentWk.getId();
    } else {
      reportUrl = url + "admin/fileSizeMap.jsp";
    }

    // - Set documentKey
    String docKey = currentWk == null ? "site": "ws";
    
    // - Format notification alert label def
    String alertName;
    if (elt.isAlert()){
      alertName = docKey + "-quota-overflow";
    } else {
      alertName = docKey + "-quota-ok";
    }

    Alert.Level level = elt.isAlert() ? Alert.Level.WARNING : Alert.Level.INFO;

    // Send alert mail
    AlertBuilder alertBuilder = new AlertBuilder(level, "admin", alertName, currentWk) {
      @Override
      protected void addParams(Member m, Map<String, String> params, String markup) {
        Locale locale = m.getLocale();
        boolean isHtml = "html".equals(markup);
        // currentSize is the used size; maxSize is the quota limit.
        params.put("threshold", elt.getAlertThreshold() + "");
        params.put("currentSize", Util.formatFileSize(elt.getQuota(), locale, isHtml));
        params.put("maxSize", Util.formatFileSize(elt.getQuotaMaxValue(), locale, isHtml));

        if (currentWk != null) {
          params.put("ws", getDataRepresentation(currentWk, markup, m)); // object representation
          params.put("documentReportUrl", QuotaManager.this.channel.getUrl() + "work/wsDataReport.jsp?openTab=3&ws=" + currentWk.getId());
        } else {
          params.put("channelName", QuotaManager.this.channel.getName());
          params.put("quotaReportUrl", QuotaManager.this.channel.getUrl() + "admin/viewQuota.jsp");
        }
      }
    };

    alertBuilder.sendAlert(recipients);

    // Set Last notification date
    if (currentWk == null) {
      // Set only after an actual send, so a suppressed or leaderless attempt leaves the delay
      // running from the previous mail.
      setLastChannelQuotaNotificationDate(System.currentTimeMillis());
    } else {
      currentWk.setLastQuotaNotificationDate(System.currentTimeMillis());   
    }   
  }

  /**
   * @param wk Can be <code>null</code> (whole site)
   * @return Workspace analyzer thread launched.
   */
  public synchronized FileAnalyzerThread executeFileAnalyzerThread(Workspace wk) {
    // A null workspace runs the analysis for the whole site.
    FileAnalyzerThread execThread = new FileAnalyzerThread(wk);
    getAnalyzerThreadPool().execute(execThread);
    return execThread;
  }
  
  public ExecutorService getAnalyzerThreadPool() {
    return this.analyzerThreadPool;
  }

  /**
   * 
   * @param forceExecution
   * @return <code>null</code> if analyzer does not exists or needs to be computed 
   *          (in this case, a thread is automatically launched)
   */
  public synchronized WorkspaceFileAnalyzer getGlobalFileAnalyzer(boolean forceExecution) {
    // If no forceExecution & analyzer is not null ==> Return FA
    if (!forceExecution && this.channelFileAnalyzer != null) {
      return this.channelFileAnalyzer;
    }

    // Check if anything is running
    if (this.currentChannelAnalyzerThread != null) {
      return null;
    }
    this.channelFileAnalyzer = null;
    this.currentChannelAnalyzerThread = executeFileAnalyzerThread(null);
    return null;
  }

  public FileAnalyzerThread getCurrentChannelAnalyzerThread() {
    return this.currentChannelAnalyzerThread;
  }
  
  /**
   * Only a site result, with no workspace, is stored here and frees the site thread slot so a
   * later forced run can start. A workspace result only triggers the check for that workspace.
   */
  public void handleFileAnalyzeEnd(WorkspaceFileAnalyzer result) {
    Workspace w = result.getWorkspace();
    if (w == null) {
      this.previousChannelFileAnalyzer = result;
      this.channelFileAnalyzer= result;
      this.currentChannelAnalyzerThread = null;
    }

    // Check quota for this Workspace
    QuotaManager.getInstance().checkQuotas(w);
  }

  public long getLastChannelQuotaNotificationDate() {
    return lastChannelQuotaNotificationDate;
  }

  public void setLastChannelQuotaNotificationDate(long lastChannelQuotaNotificationDate) {
    this.lastChannelQuotaNotificationDate = lastChannelQuotaNotificationDate;
  }

  public QuotaElement getChannelQuotaAlert() {
    return channelQuotaAlert;
  }

  public void setChannelQuotaAlert(QuotaElement channelQuotaAlert) {
    this.channelQuotaAlert = channelQuotaAlert;
  }





  public void shutdownThreads() {
    if(this.analyzerThreadPool != null){
      // shutdownNow interrupts running analyses. With the pool set to null,
      // executeFileAnalyzerThread fails until readProperties builds a new pool.
      this.analyzerThreadPool.shutdownNow();
      this.analyzerThreadPool = null;
    }

  }

  public void updateCacheFileSize(File f, FileSize newFs){
    if (f == null) {
      return;
    }
    String fileKey = generateFileKey(f);
    this.cacheFileSize.put(fileKey, newFs);
  }

  private String generateFileKey(File f) {
    if (f == null) {
      return null;
    }
    // Keying by absolute path makes the same file reached through different relative paths share
    // one cache entry.
    return f.getAbsolutePath();
  }

  public FileSize getCacheFileSize(File f){
    if (f == null) {
      // An unknown or null file yields a new FileSize, so the first event counts the file's whole
      // size as growth.
      return new FileSize();
    }
    String fileKey = generateFileKey(f);
    FileSize fs = this.cacheFileSize.get(fileKey);
    if (fs == null) {
      return new FileSize();
    }
    return fs;
  }

  public static FileSize computeFileSizes(File f, AssociatedFilesManager afm){
    long fileSize = f.length();
    long satelliteFileSizes = 0;

    if(afm == null){
      afm = AssociatedFilesManager.getInstance();
    }

    Set<File> fileList = afm.getFiles(f);
    File associatedFolder = afm.getAssociatedDirectory(f);
    // Satellite sizes count only when an associated folder exists. The folder's own length is
    // added to its files, so 5 for the file plus 1 and 2 gives FileSize(5, 8) when the folder
    // length is 0.
    if(associatedFolder != null){
      satelliteFileSizes = associatedFolder.length();
      if(Util.notEmpty(fileList)){
        for (File file : fileList) {
          satelliteFileSizes += file.length();
        }
      }
    }

    return new FileSize(fileSize,fileSize+satelliteFileSizes);
  }
  
  public static List<WorkspaceNode> generateWorkspaceTreeList() {
    List<WorkspaceNode> list = new ArrayList<WorkspaceNode>();

    Set<Workspace> wkSet = Workspace.getAllWorkspaceSet();

    // A TreeSet keeps one workspace per name-comparator equality class, so workspaces the
    // comparator sees as equal collapse into one node.
    TreeSet<Workspace> rootWkSet = new TreeSet<Workspace>(Workspace.getNameComparator(Channel.getChannel().getCurrentUserLang()));
    rootWkSet.addAll(wkSet);

    if(Util.notEmpty(rootWkSet)){
      for (Workspace wk : rootWkSet) {
        // Only roots start a branch; addWorkspaceNode adds children depth-first below their parent
        // with level plus one.
        if(wk.getParent() != null){
          continue;
        }
        addWorkspaceNode(list,wk,1);
      }
    }

    return list;
  }
  
  private static void addWorkspaceNode(List<WorkspaceNode> list, Workspace wk, int level){
    if(wk == null){
      return;
    }

    WorkspaceNode wn = new WorkspaceNode(wk, level);
    list.add(wn);
    
    Set<Workspace> subWkSet = wk.getSubWorkspaces();
    TreeSet<Workspace> treeSubWkSet = new TreeSet<Workspace>(Workspace.getNameComparator(Channel.getChannel().getCurrentUserLang()));
    treeSubWkSet.addAll(subWkSet);

    if(Util.notEmpty(treeSubWkSet)){
      for (Workspace subWk : treeSubWkSet) {
        addWorkspaceNode(list,subWk, level+1);
      }
    }
  }
  
  public static class WorkspaceNode {
    private Workspace wk;
    private int level;
    
    public WorkspaceNode(Workspace wk, int level){
      this.wk = wk;
      this.level = level;
    }
    
    public Workspace getWorkspace() {
      return wk;
    }
    public void setWorkspace(Workspace wk) {
      this.wk = wk;
    }
    public int getLevel() {
      return level;
    }
    public void setLevel(int level) {
      this.level = level;
    }
    
  }

  
  public static class WorkspaceNodeComparator implements Comparator<WorkspaceNode> {
    /**
     * Tags for special criteria.
     * 
     * <ul>
     * <li><code>workspaceNodeName</code>: </li>
     * <li><code>workspaceNodeSize</code>: </li>
     * <li><code>workspaceNodeMaxSize</code>: </li>
     * <li><code>workspaceNodeState</code>: A composition of quota and ratio</li>
     * <li><code>workspaceNodeLevel</code>: </li>
     * </ul>
     * 
     * @jcms.jcmslabel.category scope_category
     */
    public static enum WorkspaceNodeComparatorType {
      NAME("workspaceNodeName"), 
      SIZE("workspaceNodeSize"), 
      MAX_SIZE("workspaceNodeMaxSize"), 
      STATE("workspaceNodeState"), 
      LEVEL("workspaceNodeLevel");

      private final String label;

      WorkspaceNodeComparatorType(String label) {
        this.label = label;
      }
      @Override
      public String toString() {
        return label;
      }

      /**
       * 
       * @param label
       * @return <code>STATE</code> when not found
       */
      public static WorkspaceNodeComparatorType fromString(String label) {
        for (WorkspaceNodeComparatorType r : WorkspaceNodeComparatorType.values()) {
          if (r.toString().equals(label)) {
            return r;
          }
        }
        // Unknown labels fall back to STATE, the same as the comparator's default criterion.
        return WorkspaceNodeComparatorType.STATE;
      }
    }

    private WorkspaceNodeComparatorType sortCriteria = WorkspaceNodeComparatorType.STATE;
    private Map<Workspace,QuotaElement> elements = null;
    private boolean reverse = false;
    
    public WorkspaceNodeComparator(Map<Workspace,QuotaElement> elements, WorkspaceNodeComparatorType sortCriteria, boolean reverse) {
      this.elements = elements;
      this.sortCriteria = sortCriteria;
      this.reverse = reverse;
    }

    public int compare(WorkspaceNode wkn1, WorkspaceNode wkn2) {
      // Reversing also flips the null placement below, so null nodes then come last.
      return (this.reverse ? -1 : 1) * internalCompare(wkn1, wkn2);
    }
    
    private int internalCompare(WorkspaceNode wkn1, WorkspaceNode wkn2) {

      // ======= Comparison of workpace nulls =======
      /* Any null object is placed before the non-null objects. 
       * We use the following policy: workspace > null
       */
      if (wkn1 == null) {
        // A null node sorts before any node; both null compare as equal.
        if (wkn2 == null) {
          return 0;
        } else { // considers workspace>null
          return -1;
        }
      }
      if (wkn2 == null) { // considers workspace>null
        return 1;
      }
      
      
      // ======= Name  =======
      if (this.sortCriteria == WorkspaceNodeComparatorType.NAME) {
        // Name sorting needs no quota element, so workspaces without one still sort by name.
        return ComparatorManager.getComparator(Workspace.class, "name").compare(wkn1.getWorkspace(), wkn2.getWorkspace());
      }
      
      
      QuotaElement qe1 = elements.get(wkn1.getWorkspace());
      QuotaElement qe2 = elements.get(wkn2.getWorkspace());
      
      // ======= Comparison of QuotaElement nulls =======
      /* Any null object is placed before the non-null objects. 
       * We use the following policy: quota > null
       */
      if (qe1 == null) {
        // A workspace without a quota element sorts before one that has it.
        if (qe2 == null) {
          return 0;
        } else { // considers quota>null
          return -1;
        }
      }
      if (qe2 == null) { // considers quota>null
        return 1;
      }

      // ======= Max size ========
      if (this.sortCriteria == WorkspaceNodeComparatorType.MAX_SIZE) {
        // Subtracting qe1 from qe2 sorts larger values first unless reversed; size below does the
        // same.
        long delta = qe2.getQuotaMaxValue() - qe1.getQuotaMaxValue();
        return delta == 0 ? 0 : delta > 0 ? 1 : -1;
        
      }

      // ======= Size ========
      if (this.sortCriteria == WorkspaceNodeComparatorType.SIZE) {
        long delta = qe2.getQuota() - qe1.getQuota();
        return delta == 0 ? 0 : delta > 0 ? 1 : -1;
      }  
      
      // ======= State =======
      if (sortCriteria == WorkspaceNodeComparatorType.STATE) {
        // Base -> sort by percentage
        return Double.compare(100f*qe2.getPercentage(), 100f*qe1.getPercentage()); // for a better accuracy
      }

      // ======= Level  =======
      if (this.sortCriteria == WorkspaceNodeComparatorType.LEVEL) {
        // Deeper workspaces come first. getLevel counts a root as 1 and a child as 2.
        return getLevel(wkn2.getWorkspace()) - getLevel(wkn1.getWorkspace());
      }

      // Reached only when the criterion is null.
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
  
  
  /**
   * Map containing the file names of the versions of each document, by document id
   */
  private Map<String, List<String>> documentVersionMap = new HashMap<String, List<String>>();
  private List<String> deletedDocumentList = new LinkedList<String>();
  
  /**
   * 
   * @param fd
   * @return nullable
   */
  public List<String> getCachedVersionList(FileDocument fd) {
    if (fd == null) {
      return null;
    }
    String dataId = fd.getId();
    return this.documentVersionMap.get(dataId);
  }
  
  public void addDocumentToVersionCache(FileDocument fd) {
    if (fd == null) {
      return;
    }
    String fileName = fd.getFilename();
    if (Util.isEmpty(fileName)) {
      return;
    }
    List<String> files = new LinkedList<String>();
    files.add(fileName);
    // Replaces any list already cached for this id with a single file name.
    this.documentVersionMap.put(fd.getId(), files);
  }
  
  public void addDocumentVersionToVersionCache(FileDocument fd, FileDocument newFd) {
    if (newFd == null) {
      return;
    }
    String dataId = newFd.getId();
    // Requires addDocumentToVersionCache to have run for this id; otherwise get returns null and
    // this throws.
    this.documentVersionMap.get(dataId).add(newFd.getFilename());
  }

  public void deleteDocumentFromVersionCache(FileDocument fd) {
    if (fd == null) {
      return;
    }
    String dataId = fd.getId();
    // Only the id is recorded; the version list stays in documentVersionMap.
    this.deletedDocumentList.add(dataId);
  }
  
  
  /**
   * Return <code>true</code> if current member can upload documents.
   * <code>false</code> otherwise.
   * 
   * <p>
   * If you want to check if the current user can upload a document 
   * in a given workspace use method {@link #isUploadEnabled(Workspace)}.
   * </p>
   * 
   * @return <code>true</code> unless the site is over quota.
   */
  public boolean isUploadEnabled() {

    return isUploadEnabled(null); // Quota at channel level
  }
  
  /**
   * Return <code>true</code> if current member can upload documents in given workspace.
   * <code>false</code> otherwise.
   *  
   * @param wk: The workspace in which the current user wants to upload a document.
   *            <code>null</code> to check for whole channel.
   * @return <code>false</code> if the channel/workspace is over quota.
   */
  public boolean isUploadEnabled(Workspace wk) {
    
    // This check honours the global enabled flag. isUploadAccepted below checks only the upload
    // flag.
    if(!isQuotaEnabled() || !this.checkQuotaAtUpload){
      return true;
    }
    
    Channel channel = Channel.getChannel();
    
    String lang = channel.getCurrentUserLang();
    QuotaManager qm = getInstance();
    
    QuotaElement elt = null;
    String errorMessage = null;
    
    // Check upload quota for whole channel
    elt = qm.getSiteElement();
    // The site is checked first; when the site is over quota, the workspace is not checked. The
    // message goes to the current request.
    if (elt != null && elt.isOver()) {
      errorMessage = JcmsUtil.glp(lang, "quota.upload-forbidden-over-quota");
    }
    
    if (errorMessage != null) {
      JcmsMessage msg = new JcmsMessage(JcmsMessage.Level.WARN, errorMessage);
      JcmsContext.addMsg(channel.getCurrentServletRequest(), msg);
      return false;
    }
    
    // Check upload quota for workspace 
    if (wk != null) { // Checking quota only if workspace != null
      elt = qm.getElement(wk);
      if (elt != null && elt.isOver()) {
        errorMessage = JcmsUtil.glp(lang, "quota.upload-forbidden-workspace-over-quota", wk.getTitle(lang));
      }

      if (errorMessage != null) {
        JcmsMessage msg = new JcmsMessage(JcmsMessage.Level.WARN, errorMessage);
        JcmsContext.addMsg(channel.getCurrentServletRequest(), msg);
        return false;
      }
    }
    
    return true;
  }

  
  /**
   * Return <code>true</code> if current member can upload documents in given
   * workspace. <code>false</code> otherwise.
   * 
   * @param upload The uploaded document (can be of type DocUploadInfo.NEW_VERSION_FILE)
   * @return <code>false</code> if the channel/workspace available free space is less than the upload file size
   */
  public boolean isUploadAccepted(DocUploadInfo upload) {
    return isUploadAccepted(upload, null); // Check at channel level
  }

  /**
   * Return <code>true</code> if current member can upload documents in given
   * workspace. <code>false</code> otherwise.
   * 
   * @param upload The uploaded document (can be of type DocUploadInfo.NEW_VERSION_FILE)
   * @param wk: the workspace (can be <code>null</code>)
   * @return <code>false</code> if the channel/workspace available free space is less than the upload file size
   */
  public boolean isUploadAccepted(DocUploadInfo upload, Workspace wk) {
    if (upload == null) {
      // A null upload is always accepted.
      return true;
    }
    return isUploadAccepted(upload.getFileLength(), wk);
  }
  
  /**
   * Return <code>true</code> if file size can be uploaded in given workspace.
   * <code>false</code> otherwise.
   * 
   * @param fileLength
   * @param wk: the workspace (can be <code>null</code>)
   * @return <code>false</code> if the channel/workspace available free space is less than the file size
   */
  public boolean isUploadAccepted(long fileLength, Workspace wk) {
    
    if (!this.checkQuotaAtUpload) {
      return true;
    }
    
    Channel channel = Channel.getChannel();
    
    String lang = channel.getCurrentUserLang();
    QuotaManager qm = getInstance();
    
    QuotaElement elt   = null;
    String errorMessage = null;
    
    // Check upload quota for whole channel
    elt = qm.getSiteElement();
    
    if (elt != null) {
      // The site element is built fresh by each getSiteElement call, so raising its used size here
      // only affects this check, never the stored channel alert. For example, 95 used plus a 10
      // upload makes 105, which isOver then tests.
      elt.setQuota(elt.getQuota()+fileLength); // Add file size to used quota size, to check for free space
      if (elt.isOver()) {
        errorMessage = JcmsUtil.glp(lang, "quota.upload-forbidden-no-enough-space");
      }
    }
    
    if (errorMessage != null) {
      JcmsMessage msg = new JcmsMessage(JcmsMessage.Level.WARN, errorMessage);
      JcmsContext.addMsg(channel.getCurrentServletRequest(), msg);
      return false;
    }
    
    // Check upload quota for workspace 
    if (wk != null) { // Checking quota only if workspace != null
      elt = qm.getElement(wk);
      
      if (elt != null) {
        // Likewise a fresh element from getElement, so adding the upload length leaves the
        // workspace's stored alert unchanged.
        elt.setQuota(elt.getQuota()+fileLength); // Add file size to used quota size, to check for free space
        if (elt.isOver()) {
          errorMessage = JcmsUtil.glp(lang, "quota.upload-forbidden-workspace-no-enough-space", wk.getTitle(lang));
        }
      }
      
      if (errorMessage != null) {
        JcmsMessage msg = new JcmsMessage(JcmsMessage.Level.WARN, errorMessage);
        JcmsContext.addMsg(channel.getCurrentServletRequest(), msg);
        return false;
      }
      
    }
    
    return true;
  }
}
