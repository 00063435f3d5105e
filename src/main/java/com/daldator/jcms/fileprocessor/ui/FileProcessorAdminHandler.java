/*
 * Form handler behind the File Processor admin page. Setters take the submitted form values, and
 * each setOpXxx setter flags one requested operation. processAction checks the admin right,
 * resolves the target repository and runs at most one operation, chosen by a fixed precedence. It
 * then copies the shown repository's settings into fields that the getAvailableXxx getters hand to
 * the page. File operations go through the static processAction, which applies the action here and
 * then sends it to replicas. Each operation that runs ends with a redirect built by
 * getRedirectUrl, so a browser refresh does not resubmit the form.
 */
package com.daldator.jcms.fileprocessor.ui;

import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.fileprocessor.FPUtil;
import com.daldator.jcms.fileprocessor.FileActionComponent;
import com.daldator.jcms.fileprocessor.FileProcessorReplicaMessageManager;
import com.daldator.jcms.fileprocessor.repository.Repository;
import com.daldator.jcms.fileprocessor.repository.RepositoryManager;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Handler for the administration of File Processor.
 */
public class FileProcessorAdminHandler extends JcmsFormHandler {

  public static final String REVISION = "$Revision: 112713 $";

  private static Logger logger = Logger.getLogger(FileProcessorAdminHandler.class);

  /**
   * Set by every op setter, so processAction can tell that some operation was requested and refuse
   * it when no repository matches.
   */
  protected boolean op = false;

  protected boolean opStop;
  protected boolean opStart;

  protected boolean opGlobalBlacklist;
  protected boolean opPartialBlacklist;
  protected boolean opUnBlacklist;

  protected boolean opExecuteNextAlarmNow;

  protected boolean opSubmitAgain;
  protected boolean opReProcessNonBlackListedFiles;

  /**
   * Comes from the form, or from the first available repository when processAction has to fall
   * back; the resolved object is kept in repository.
   */
  private String repositoryId;
  private Repository repository;
  private String name;
  private String alarmMgrName;
  private String baseDirectory;
  /**
   * -1 means no value: the field keeps it until a setter parses an integer or processAction copies
   * the repository's own setting.
   */
  private int schedulePeriod = -1;
  private String scheduleCron;
  private int processingLimitDuration = -1;
  private String excludedDirRegExp;

  private int postponedSchedulePeriod = -1;
  private String postponedScheduleCron;

  private String indexerClass;
  private String luceneIndex;

  private String text = "";

  private String status = "";
  private String actionComponent = "";

  /**
   * Index of the admin tab to reopen, one of the TABINDEX_ constants; each perform method sets it
   * so the redirect returns to the tab the action came from.
   */
  private int mainTab = 0;

  public static final int TABINDEX_GENERAL = 0;
  public static final int TABINDEX_FILES_STATUS = 1;
  public static final int TABINDEX_EXTENSIONS_AND_PROCESSORS = 2;
  public static final int TABINDEX_EXTENSIONS = 3;
  public static final int TABINDEX_PROCESSING_EVENT = 4;
  public static final int TABINDEX_CONFIGURATION = 5;

  public static final String FP_ADMIN_JSP = "admin/fileprocessor/adminFileProcessor.jsp";

  @Override
  public boolean processAction() throws IOException {
    // Without the admin right nothing else runs: the handler answers forbidden and returns
    // straight away.
    if (!checkAccess("admin/operation/file-processor")) {
      sendForbidden();
      return true;
    }

    // Get repository
    repository = RepositoryManager.getInstance().getRepository(Util.getString(repositoryId, "JCMSUpload"));

    // The lookup above falls back to the id "JCMSUpload" when none was submitted. If an operation
    // was requested but no repository matched, the handler warns and stops before dispatch,
    // because every perform method dereferences repository.
    if (op && repository == null) {
      setWarningMsg(glp("fileprocessor.adm.prop.repositorynotset"));
      return false;
    }

    boolean result = false;
    // Only the first flag set in this order runs, even if several were submitted. Global and
    // partial blacklisting share one path and both send the same BLACKLIST action.
    if (opGlobalBlacklist || opPartialBlacklist) {
      result = performBlacklist();
    } else if (opUnBlacklist) {
      result = performUnBlacklist();
    } else if (opSubmitAgain) {
      result = performSubmitAgain();
    } else if (opReProcessNonBlackListedFiles) {
      result = performReProcessNonBlackListedFiles();
    } else if (opStart) {
      result = performStart();
    } else if (opStop) {
      result = performStop();
    } else if (opExecuteNextAlarmNow) {
      result = performExecuteNextAlarmNow();
    }

    // Load available situation
    Collection repositories = RepositoryManager.getInstance().getRepositories();
    // This fallback runs only when no operation was requested, since a requested operation with a
    // null repository returned above. It shows the first repository and updates repositoryId, so
    // the selector and redirect URL point to it.
    if (repository == null && Util.notEmpty(repositories)) {
      repository = (Repository) repositories.iterator().next();
      repositoryId = repository.getId();
    }
    // These copies overwrite any values the setters received, so the page always shows the
    // repository's stored configuration rather than what was submitted.
    if (repository != null) {
      name = repository.getName();
      alarmMgrName = repository.getAlarmManagerName();
      baseDirectory = repository.getBaseDirectory().getAbsolutePath();

      postponedSchedulePeriod = repository.getPostponedSchedulePeriod();
      postponedScheduleCron = repository.getPostponedScheduleCron();

      schedulePeriod = repository.getSchedulePeriod();
      scheduleCron = repository.getScheduleCron();
      processingLimitDuration = repository.getProcessingLimitDuration();
      excludedDirRegExp = repository.getExcludedDirRegExp();

      // Indexer fields are filled only for indexable repositories; otherwise they keep whatever a
      // setter put there, and the getters turn null into "".
      if (repository.isIndexable()) {
        indexerClass = repository.getIndexer() == null ? "" : repository.getIndexer().getClass().getName();
        luceneIndex = repository.getLuceneIndex() != null ? repository.getLuceneIndex().getAbsolutePath() : null;
      }
    }

    return result;
  }

  /**
   * Retrieve the list of repository
   */
  public Collection<Repository> getAvailableRepositories() {
    return RepositoryManager.getInstance().getRepositories();
  }

  /**
   * Resolves the component class used by file actions. When the class name is unknown, the failure
   * is logged at debug level and actionComponentClass keeps its earlier value, null if never set,
   * which is then passed on to the action.
   */
  @SuppressWarnings({ "cast" })
  public void setActionComponentClassName(String className) {
    try {
      actionComponentClass = (Class<? extends FileActionComponent>) Class.forName(className);
    } catch (ClassNotFoundException e) {
      logger.debug("Class not found for classname '" + className + "'");
    } catch (ClassCastException e) {
      logger.debug("Class does not implements FileActionComponent '" + className + "'");
    }
  }

  public void setFileShortName(String[] filesShortName) {
    this.filesShortName = filesShortName;
  }

  /**
   * Short names of the files a file action applies to; shortened again by FPUtil for the messages
   * shown to the user.
   */
  private String[] filesShortName;
  private Class<? extends FileActionComponent> actionComponentClass;

  public String[] getAvailableFilesShortName() {
    return filesShortName;
  }

  /**
   * On an empty file list the warning goes on the request and no redirect happens, so the page
   * renders directly on the files tab. Otherwise the action runs, a session message is stored
   * because a redirect follows, and the redirect is sent.
   */
  private boolean performBlacklist() throws IOException {
    mainTab = TABINDEX_FILES_STATUS;

    // Check if a file has been specified for blacklist action
    if (Util.isEmpty(filesShortName)) {
      JcmsContext.setWarningMsg(glp("fileprocessor.adm.prop.filenotset"), request);
      return false;
    } else {
      processAction(FileProcessorAction.BLACKLIST, repository, filesShortName, actionComponentClass);
    }

    JcmsContext.setInfoMsgSession(glp("fileprocessor.adm.prop.fileblacklisted", Util.join(FPUtil.getFilesVeryShortName(filesShortName), ", ")), request);
    // Redirect (to avoid re-submitting the data on refresh)
    sendRedirect();
    return true;
  }

  /**
   * Same flow as performBlacklist, with the UNBLACKLIST action and its own confirmation message.
   */
  private boolean performUnBlacklist() throws IOException {
    mainTab = TABINDEX_FILES_STATUS;

    if (Util.isEmpty(filesShortName)) {
      JcmsContext.setWarningMsg(glp("fileprocessor.adm.prop.filenotset"), request);
      return false;
    } else {
      processAction(FileProcessorAction.UNBLACKLIST, repository, filesShortName, actionComponentClass);
    }

    JcmsContext.setInfoMsgSession(glp("fileprocessor.adm.prop.fileunblacklisted", Util.join(FPUtil.getFilesVeryShortName(filesShortName), ", ")), request);
    // Redirect (to avoid re-submitting the data on refresh)
    sendRedirect();
    return true;
  }

  private boolean performSubmitAgain() throws IOException {
    mainTab = TABINDEX_FILES_STATUS;

    // Check if a file has been specified for reprocessing action
    if (Util.isEmpty(filesShortName)) {
      JcmsContext.setWarningMsg(glp("fileprocessor.adm.prop.filenotset"), request);
      return false;
    } else {
      processAction(FileProcessorAction.SUBMIT_AGAIN, repository, filesShortName, actionComponentClass);
    }

    // Display message if all is ok
    if (filesShortName.length == 1) {
      JcmsContext.setInfoMsgSession(glp("fileprocessor.adm.prop.filesubmittedagain", FPUtil.getFileVeryShortName(filesShortName[0])), request); //$NON-NLS-1$
    } else {
      JcmsContext.setInfoMsgSession(glp("fileprocessor.adm.prop.filessubmittedagain", filesShortName.length), request); //$NON-NLS-1$
    }
    // Redirect to avoid a new reprocess if the user hit f5
    sendRedirect();
    return true;
  }

  private boolean performReProcessNonBlackListedFiles() throws IOException {
    mainTab = TABINDEX_FILES_STATUS;

    // The upload repository is reprocessed through reprocess.jsp
    if ("JCMSUpload".equals(repository.getId())) {
      sendRedirect(HttpUtil.getUrlWithCSRFToken("admin/fileprocessor/reprocess.jsp?opCleanAndReprocess=true&redirect=" + ServletUtil.encodeURL(this.getRedirectUrl()), request, false)); //$NON-NLS-1$
      return true;
    }

    // 1. Delete logs of all non blacklisted files
    repository.deleteAllNonBlacklistedLogs();
    // 2. Re-scan
    boolean scanNow = repository.scanNow();
    // 3. Display message if all is ok
    JcmsContext.setInfoMsgSession(glp("fileprocessor.adm.prop.allfilessubmittedagain"), request); //$NON-NLS-1$
    // 4. Redirect
    sendRedirect();
    return scanNow;
  }

  private boolean performStart() throws IOException {
    mainTab = TABINDEX_GENERAL;
    // The manager's result is returned, but the redirect is sent whether or not the launch
    // succeeded; performStop follows the same pattern.
    boolean launchRepository = RepositoryManager.getInstance().launchRepository(repository.getId());
    sendRedirect();
    return launchRepository;
  }

  private boolean performStop() throws IOException {
    mainTab = TABINDEX_GENERAL;
    boolean stopRepository = RepositoryManager.getInstance().stopRepository(repository.getId());
    sendRedirect();
    return stopRepository;
  }

  private boolean performExecuteNextAlarmNow() throws IOException {
    mainTab = TABINDEX_GENERAL;
    // Triggers an immediate scan of the repository instead of waiting for its schedule.
    boolean scanNow = repository.scanNow();
    sendRedirect();
    return scanNow;
  }

  /**
   * The value is ignored: for this and every other op setter, the parameter's presence alone
   * requests the operation.
   */
  public void setOpStart(String value) {
    this.opStart = true;
    this.op = true;
  }

  public void setOpStop(String value) {
    this.opStop = true;
    this.op = true;
  }

  public void setOpExecuteNextAlarmNow(String value) {
    this.opExecuteNextAlarmNow = true;
    this.op = true;
  }

  public void setOpGlobalBlacklist(String value) {
    this.opGlobalBlacklist = true;
    this.op = true;
  }

  public void setOpPartialBlacklist(String value) {
    this.opPartialBlacklist = true;
    this.op = true;
  }

  public void setOpUnBlacklist(String value) {
    this.opUnBlacklist = true;
    this.op = true;
  }

  public void setOpSubmitAgain(String value) {
    this.opSubmitAgain = true;
    this.op = true;
  }

  public void setOpReProcessNonBlackListedFiles(String value) {
    this.opReProcessNonBlackListedFiles = true;
    this.op = true;
  }

  /**
   * Used to keep the repository selector
   */
  public String getAvailableRepositoryId() {
    // Returns the id of the repository actually resolved, which after the fallback in
    // processAction can be the first available one; null when no repository exists.
    if (repository != null) {
      return repository.getId();
    }

    return null;
  }

  public String getRepositoryId() {
    return repositoryId;
  }

  public void setRepositoryId(String repositoryId) {
    this.repositoryId = repositoryId;
  }

  public Repository getRepository() {
    return repository;
  }

  /**
   * This and the other getAvailable string getters return "" for null or empty fields, so the page
   * never receives null.
   */
  public String getAvailableIndexerClass() {
    if (Util.notEmpty(indexerClass)) {
      return indexerClass;
    }
    return "";
  }

  public void setIndexerClass(String indexerClass) {
    this.indexerClass = indexerClass;
  }

  public String getAvailableName() {
    if (Util.notEmpty(name)) {
      return name;
    }
    return "";
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getAvailableAlarmMgrName() {
    if (Util.notEmpty(alarmMgrName)) {
      return alarmMgrName;
    }
    return "";
  }

  public void setAlarmMgrName(String alarmMgrName) {
    this.alarmMgrName = alarmMgrName;
  }

  public String getAvailableBaseDirectory() {
    if (Util.notEmpty(baseDirectory)) {
      return baseDirectory;
    }
    return "";
  }

  public void setBaseDirectory(String baseDirectory) {
    this.baseDirectory = baseDirectory;
  }

  public String getAvailableLuceneIndex() {
    if (Util.notEmpty(luceneIndex)) {
      return luceneIndex;
    }
    return "";
  }

  public void setLuceneIndex(String luceneIndex) {
    this.luceneIndex = luceneIndex;
  }

  /**
   * Returned as is, so the page may receive -1 when no value was set or loaded.
   */
  public int getAvailablePostponedSchedulePeriod() {
    return postponedSchedulePeriod;
  }

  public void setPostponedSchedulePeriod(String value) {
    try {
      // A non-integer such as "abc" leaves the previous value in place (-1 by default) and adds an
      // info message. Any value set here is later overwritten in processAction when a repository
      // is loaded.
      postponedSchedulePeriod = Integer.parseInt(value);
    } catch (NumberFormatException e) {
      JcmsContext.setInfoMsg(JcmsUtil.glp(userLang, "fileprocessor.adm.prop.nonintegervalueset", value), request);
    }
  }

  public String getAvailablePostponedScheduleCron() {
    if (Util.notEmpty(postponedScheduleCron)) {
      return postponedScheduleCron;
    }
    return "";
  }

  public void setPostponedScheduleCron(String postponedScheduleCron) {
    this.postponedScheduleCron = postponedScheduleCron;
  }

  public int getAvailableSchedulePeriod() {
    return schedulePeriod;
  }

  public void setSchedulePeriod(String value) {
    try {
      // Same parsing and error handling as setPostponedSchedulePeriod.
      schedulePeriod = Integer.parseInt(value);
    } catch (NumberFormatException e) {
      JcmsContext.setInfoMsg(JcmsUtil.glp(userLang, "fileprocessor.adm.prop.nonintegervalueset", value), request);
    }
  }

  public String getAvailableScheduleCron() {
    if (Util.notEmpty(scheduleCron)) {
      return scheduleCron;
    }
    return "";
  }

  public void setScheduleCron(String scheduleCron) {
    this.scheduleCron = scheduleCron;
  }

  public String getAvailableExcludedDirRegExp() {
    if (Util.notEmpty(excludedDirRegExp)) {
      return excludedDirRegExp;
    }
    return "";
  }

  public void setExcludedDirRegExp(String excludedDirRegExp) {
    this.excludedDirRegExp = excludedDirRegExp;
  }

  public int getAvailableProcessingLimitDuration() {
    return processingLimitDuration;
  }

  public void setProcessingLimitDuration(String value) {
    try {
      // Same parsing and error handling as setPostponedSchedulePeriod.
      processingLimitDuration = Integer.parseInt(value);
    } catch (NumberFormatException e) {
      JcmsContext.setInfoMsg(JcmsUtil.glp(userLang, "fileprocessor.adm.prop.nonintegervalueset", value), request);
    }
  }

  public int getMainTab() {
    return mainTab;
  }

  public void setMainTab(int mainTab) {
    this.mainTab = mainTab;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  // ================================================================
  // Redirect utility
  // ================================================================

  public String getRedirectUrl() {
    // Builds the admin page URL from non-empty handler state and from the paging and sort request
    // parameters, which are read in alphanumeric form only. Example: mainTab 1 and repositoryId
    // "JCMSUpload" give
    // "admin/fileprocessor/adminFileProcessor.jsp?mainTab=1&repositoryId=JCMSUpload"; because the
    // parameters are kept in a HashSet, their order is not fixed.
    String redirectUrl = FP_ADMIN_JSP;

    Set parameters = new HashSet();
    // Always true unless setMainTab stored a negative index.
    if (mainTab >= 0) {
      parameters.add("mainTab=" + mainTab);
    }
    if (Util.notEmpty(repositoryId)) {
      parameters.add("repositoryId=" + ServletUtil.encodeURL(repositoryId));
    }
    if (Util.notEmpty(status)) {
      parameters.add("status=" + ServletUtil.encodeURL(status));
    }
    if (Util.notEmpty(actionComponent)) {
      parameters.add("actionComponent=" + ServletUtil.encodeURL(actionComponent));
    }
    if (Util.notEmpty(text)) {
      parameters.add("text=" + ServletUtil.encodeURL(text));
    }
    String sortParameter = HttpUtil.getAlphaNumParameter(request, "sort", null); //$NON-NLS-1$
    if (Util.notEmpty(sortParameter)) {
      parameters.add("sort=" + ServletUtil.encodeURL(sortParameter));
    }
    String reverseParameter = HttpUtil.getAlphaNumParameter(request, "reverse", null); //$NON-NLS-1$
    if (Util.notEmpty(reverseParameter)) {
      parameters.add("reverse=" + ServletUtil.encodeURL(reverseParameter));
    }
    String pageSizeParameter = HttpUtil.getAlphaNumParameter(request, "pageSize", null); //$NON-NLS-1$
    if (Util.notEmpty(pageSizeParameter)) {
      parameters.add("pageSize=" + ServletUtil.encodeURL(pageSizeParameter));
    }
    String startParameter = HttpUtil.getAlphaNumParameter(request, "start", null); //$NON-NLS-1$
    if (Util.notEmpty(startParameter)) {
      parameters.add("start=" + ServletUtil.encodeURL(startParameter));
    }

    // The "?" is added only when at least one parameter was collected.
    if (Util.notEmpty(parameters)) {
      redirectUrl += "?";
    }
    redirectUrl += Util.join(parameters, "&");

    // A non-empty redirect takes precedence over the URL built above.
    return Util.isEmpty(redirect) ? redirectUrl : redirect;
  }

  public void sendRedirect() throws IOException {
    super.sendRedirect(this.getRedirectUrl());
  }
  
  // ================================================================
  // Actions against files
  // ================================================================

  public String getActionComponent() {
    return actionComponent;
  }

  public void setActionComponent(String actionComponent) {
    this.actionComponent = actionComponent;
  }

  /**
   * Runs the action on this node, then sends the same action, files and component class through
   * the replica message manager.
   */
  private static void processAction(FileProcessorAction action, Repository repository, String[] files, Class<? extends FileActionComponent> componentClass) {
    action.process(true, repository, files, componentClass);
    FileProcessorReplicaMessageManager.sendActionMsg(action, repository, files, componentClass);
  }

}
