package com.daldator.jcms;
import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.alert.AlertBuilder;
import com.daldator.jcms.authentication.AuthenticationHandler;
import com.daldator.jcms.authentication.AuthenticationManager;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.db.DBListener;
import com.daldator.jcms.db.HibernateManager;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcms.search.LuceneMemberSearchEngine;
import com.daldator.jcms.workspace.WSTypeEntry;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jstore.CleanFilter;
import com.daldator.jstore.LoadReport;
import com.daldator.jstore.Store;
import com.daldator.jstore.StoreListener;
import com.daldator.jstore.jsync.JSyncListener;
import com.daldator.jstore.jsync.JSyncReplica;
import com.daldator.util.DateUtil;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import javax.servlet.ServletRequest;
import org.apache.log4j.Logger;

public class Channel implements JcmsConstants, JPropertiesListener {

  private static final Logger logger = Logger.getLogger(Channel.class);

  protected static Channel channel = null;

  // JCMS information
  protected JcmsInfo jcmsInfo;

  // Channel URID
  protected String urid;

  // Whether the channel is available
  protected boolean isAvailable = false;

  // ClassLoader used to load classes by name
  protected ClassLoader classLoader;

  // JCMS store
  protected Store store;

  // TypeProcessor handle cached info on types
  protected TypeProcessor typeProcessor;

  // Whether data writes are enabled
  protected boolean isDataWriteEnabled = false;

  // Workspace attachment on publications (cached property value)
  protected boolean isAttachWSEnabled = false;
  /**
   * Set once the attach-ws property has been read; see isWSAttachmentEnabled.
   */
  protected boolean isAttachWSEnabledComputed = false;

  // Authentication manager
  protected AuthenticationManager authMgr;

  // JSync replica
  protected JSyncReplica jsyncReplica;

  // Store data listener
  protected DataListener dataListener;

  // Channel listeners
  protected TreeSet<ChannelListener> channelListenerSet = new TreeSet<>();

  private HibernateManager hibernateMgr;

  // Per-type caches of field entries (all fields / exact fields)
  protected HashMap<Class<?>, Map<String, TypeFieldEntry>> allTypeFieldEntriesCacheMap = new HashMap<Class<?>, Map<String, TypeFieldEntry>>();
  protected HashMap<Class<?>, Map<String, TypeFieldEntry>> exactTypeFieldEntriesCacheMap = new HashMap<Class<?>, Map<String, TypeFieldEntry>>();

  // DataControllers
  protected HashMap<Class<?>, Set<DataController>> dataControllerMap = new HashMap<Class<?>, Set<DataController>>();

  // Search
  protected QueryManager queryMgr;

  // User search
  protected LuceneMemberSearchEngine mbrSearchEngine;

  protected List<CustomCleanFilter> cleanFilterList = new ArrayList<CustomCleanFilter>();

  /**
   * Appends one line per rejected operation to rejectedWrite.txt under the data path. The data id
   * is left out for "create", and toString is cut to 40 characters. An IOException is only logged,
   * never rethrown.
   */
  private void addRejectedDataWrite(String actionName, Data data, Member author, Member delegate) {
    try {
      FileOutputStream stream = new FileOutputStream(getDataPath("rejectedWrite.txt"), true);
      PrintStream out = new PrintStream(stream, false, "UTF-8");
      SimpleDateFormat dateFormatter = getDateTimeFormat("en");
      String date = dateFormatter.format(new Date());
      String caller = '[' + getName() + "] [" + getUrid() + ']';
      caller += " [" + date + "]";
      caller += " [op: " + actionName + "]";
      caller += " [opAuthor: " + author + "] [opDelegate: " + delegate + "]";
      caller += " [data class: " + data.getClass().getName() + ("create".equals(actionName) ? "" : "] [data id:" + data.getId()) + "]";
      caller += " [data toString: " + Util.truncate(data.toString(), 40, "...") + "]";
      out.println(caller);
      out.close();
    } catch (IOException e) {
      logger.warn("An exception occured while logging rejected data write", e);
    }
  }

  /**
   * The property is read only on the first call. Later calls return the cached value until
   * isAttachWSEnabledComputed is reset. The default is true.
   */
  public boolean isWSAttachmentEnabled() {
    if (!isAttachWSEnabledComputed) {
      isAttachWSEnabled = getBooleanProperty("publication.attach-ws.enabled", true);
      isAttachWSEnabledComputed = true;
    }
    return isAttachWSEnabled;
  }

  /**
   * Writes are disabled before the alert goes out, so any later create, update or delete is only
   * appended to rejectedWrite.txt. Nothing in this class re-enables writes.
   */
  public void handleStoreError(String msg, Throwable t) {
    disableDataWrite("Store Fatal Error");
    sendStoreOrJcmsDBErrorAlert(msg, t, "store-error");
  }

  public void handleJcmsDBError(String msg, Throwable t) {
    disableDataWrite("JcmsDB Fatal Error");
    sendStoreOrJcmsDBErrorAlert(msg, t, "jcmsdb-error");
  }

  private void sendStoreOrJcmsDBErrorAlert(String msg, Throwable t, String alertName) {
    logger.fatal(msg, t);
    final String errorMsg;
    // The throwable may be null. Even when it is not, getMessage() can return null and that value
    // is put into the alert params.
    if (t == null) {
      errorMsg = "The exception is null";
    } else {
      errorMsg = t.getMessage();
    }
    logger.info("To avoid data inconsistency, from now on, all data writes are disabled. An alert is sent to all the administrators.");
    new AlertBuilder(Alert.Level.WARNING, "admin", alertName) {
      @Override
      protected void addParams(Member delegate, Map<String, String> params, String lang) {
        params.put("channel", Channel.this.getName());
        params.put("urid", Channel.this.getUrid());
        params.put("error", errorMsg);
      }

      // The alert is not persisted, since data writes have just been disabled.
      @Override
      public boolean canBeSaved() {
        return false;
      }

    }.sendAlert(getAdminSet());

  }

  public Set<Member> getAdminSet() {
    DataSelector selector = new DataSelector() {
      @Override
      public boolean isSelected(Data d) {
        return (((Member) d).isAdmin());
      }
    };
    // Reads the members through the static channel instance, not this one. Returns only members
    // whose isAdmin() is true.
    return JcmsUtil.select(channel.getDataSet(Member.class), selector, null);
  }

  // Create data and store it in the Store

  public void createData(Data data, Member opAuthor) {
    Member opDelegate = getCurrentDelegateMember();
    if (!isDataWriteEnabled()) {
      addRejectedDataWrite("create", data, opAuthor, opDelegate);
      return;
    }
    if (opAuthor != null) {
      data.setOpAuthor(opAuthor);
    }
    // On create, a null delegate leaves the field untouched. Update and delete instead always
    // overwrite it, so a null delegate clears any earlier value.
    if (opDelegate != null) {
      data.setOpDelegate(opDelegate);
    }
    // DBData goes through Hibernate and never reaches the store. The IOException handling below
    // therefore applies only to store data.
    if (data instanceof DBData) {
      // JCMSDB
      HibernateUtil.save(data);
    } else {
      // JCMS Store
      try {
        store.create(data);
      } catch (IOException e) {
        handleStoreError("An exception occured while storing a create operation for " + data.getClass().getName() + " (" + data + ").", e);
      }
    }
  }

  // Update data and store it in the Store

  public void updateData(Data data, Member opAuthor) {
    Member opDelegate = getCurrentDelegateMember();
    if (!isDataWriteEnabled()) {
      addRejectedDataWrite("update", data, opAuthor, opDelegate);
      return;
    }
    if (opAuthor != null) {
      data.setOpAuthor(opAuthor);
    }
    data.setOpDelegate(opDelegate);

    if (data instanceof DBData) {
      // JCMSDB
      HibernateUtil.save(data);
    } else {
      // JCMS Store
      Data ancestor = channel.getData(data.getId());

      try {
        store.update(ancestor, data);
      } catch (com.daldator.jstore.NoUpdateException e) {
        logger.error("Could not update Data " + ancestor.getClass().getName() + " " + ancestor.getId() + " (" + ancestor + ").", e);
      } catch (IOException e) {
        handleStoreError("The following exception occured while storing an update operation for " + ancestor.getClass().getName() + " ("
            + ancestor + ").", e);
      }
    }
  }

  // Delete data and store it in the Store

  public void deleteData(Data data, Member opAuthor) {
    Member opDelegate = getCurrentDelegateMember();
    if (!isDataWriteEnabled()) {
      addRejectedDataWrite("delete", data, opAuthor, opDelegate);
      return;
    }
    if (opAuthor != null) {
      data.setOpAuthor(opAuthor);
    }
    data.setOpDelegate(opDelegate);

    if (data instanceof DBData) {
      // JCMSDB
      HibernateUtil.delete((DBData) data);
    } else {
      // JCMS Store
      try {
        store.delete(data);
      } catch (IOException e) {
        handleStoreError("The following exception occured while storing a delete operation for " + data.getClass().getName() + " (" + data
            + ").", e);
      }
    }
  }

  public <T> TreeSet<T> select(Collection<? extends T> dataSet, DataSelector selector, Comparator c) {
    return JcmsUtil.select(dataSet, selector, c);
  }

  public QueryManager getQueryManager() {
    return this.queryMgr;
  }

  public QueryResultSet query(QueryHandler handler, ServletRequest request, Set<? extends Publication> pubSet) {
    return this.queryMgr.query(handler, request, pubSet);
  }

  public LuceneMemberSearchEngine getMemberSearchEngine() {
    return mbrSearchEngine;
  }

  public WSTypeEntry getWSTypeEntry(Class type, Workspace ws) {
    // Without a workspace, a new entry with no workspace is built on every call.
    return ws == null ? new WSTypeEntry(type, null) : ws.getWSTypeEntry(type);
  }

  public WSTypeEntry getWSTypeEntry(String type, Workspace ws) {
    return ws == null ? new WSTypeEntry(type, null) : ws.getWSTypeEntry(type);
  }

  // TypeEntry accessors

  public TypeEntry getTypeEntry(Class<?> clazz) {
    return typeProcessor.getTypeEntry(clazz);
  }

  public TypeEntry getTypeEntry(String className) {
    return typeProcessor.getTypeEntry(className);
  }

  /**
   * Returns the first abstract entry in declaration order, or null when there is none.
   */
  public TypeFieldEntry getTypeAbstractFieldEntry(Class<?> clazz) {
    TypeFieldEntry[] entries = getAllTypeFieldEntries(clazz);
    for (int i = 0; i < entries.length; i++) {
      if (entries[i].isAbstract()) {
        return entries[i];
      }
    }
    return null;
  }

  public TypeFieldEntry getTypeFieldEntry(Class<?> clazz, String fieldName, boolean allEntries) {
    if (clazz == null || Util.isEmpty(fieldName)) {
      return null;
    }
    // Two independent caches: "all" includes fields held inside abstract field entries, "exact"
    // does not. For example, asking for "title" with allEntries true fills only
    // allTypeFieldEntriesCacheMap.
    HashMap<Class<?>, Map<String, TypeFieldEntry>> cacheMap = allEntries ? allTypeFieldEntriesCacheMap : exactTypeFieldEntriesCacheMap;
    Map<String, TypeFieldEntry> fieldMap = cacheMap.get(clazz);
    if (fieldMap == null) {
      fieldMap = new HashMap<String, TypeFieldEntry>();
      cacheMap.put(clazz, fieldMap);
      if (logger.isTraceEnabled()) {
        logger.trace("[TFE] Initialize '" + (allEntries ? "ALL" : "EXACT") + "' TypeFieldEntry map for " + clazz);
      }
    }
    // containsKey is tested separately from get because a field that does not exist is cached as
    // null. Without this check, every lookup of a missing field would rescan the entries.
    boolean isAlreadyComputed = fieldMap.containsKey(fieldName);
    TypeFieldEntry fieldEntry = fieldMap.get(fieldName);
    if (!isAlreadyComputed) {
      TypeFieldEntry[] entries = allEntries ? getAllTypeFieldEntries(clazz) : getTypeFieldEntries(clazz);
      for (int i = 0; i < entries.length; i++) {
        if (fieldName.equals(entries[i].getName())) {
          fieldEntry = entries[i];
          break;
        }
      }
      fieldMap.put(fieldName, fieldEntry);
      if (logger.isTraceEnabled()) {
        logger.trace("[TFE] - Add field " + clazz + "." + fieldName);
      }
    }
    return fieldEntry;
  }

  public TypeFieldEntry getTypeFieldEntry(Class<?> clazz, String fieldName) {
    // Return the field whatever contained in an abstract field entry or not
    return getTypeFieldEntry(clazz, fieldName, true);
  }

  public String getTypeFieldLabel(Class<?> clazz, String fieldName, String userLang) {
    TypeFieldEntry entry = getTypeFieldEntry(clazz, fieldName);
    // Falls back to the raw field name when the field is unknown.
    return entry != null ? entry.getLabel(userLang) : fieldName;
  }

  public String getTypeFieldLabel(Class<?> clazz, String fieldName) {
    return getTypeFieldLabel(clazz, fieldName, getCurrentUserLang());
  }

  public String getTypeFieldLabel(Data data, String fieldName, String userLang) {
    return getTypeFieldLabel(data.getClass(), fieldName, userLang);
  }

  public String getTypeFieldLabel(Data data, String fieldName) {
    return getTypeFieldLabel(data, fieldName, getCurrentUserLang());
  }

  public TypeFieldEntry[] getTypeFieldEntries(Class<?> clazz) {
    return typeProcessor.getTypeFieldEntries(clazz);
  }

  public TypeFieldEntry[] getTypeFieldEntries(String className) {
    return typeProcessor.getTypeFieldEntries(className);
  }

  /**
   * @return the complete list of field including the fields of the abstractTypeFieldEntries
   */
  public TypeFieldEntry[] getAllTypeFieldEntries(Class<?> clazz) {
    return typeProcessor.getAllTypeFieldEntries(clazz);
  }

  /**
   * @return the complete list of field including the fields of the abstractTypeFieldEntries
   */
  public TypeFieldEntry[] getAllTypeFieldEntries(String className) {
    return typeProcessor.getAllTypeFieldEntries(className);
  }

  // Type labels and descriptions, optionally overridden by a workspace

  public String getTypeLabel(Class<?> type, String lang) {
    return typeProcessor.getTypeLabel(type, lang);
  }

  public String getTypeLabel(Class<?> type, Workspace ws, String lang) {
    if (type == null) {
      return null;
    }
    // The workspace label wins, and the channel label is used only when the workspace has none.
    if (ws != null) {
      String label = ws.getTypeLabel(type, lang);
      if (label != null) {
        return label;
      }
    }
    return getTypeLabel(type, lang);
  }

  public String getTypeDescription(Class clazz, String lang) {
    return typeProcessor.getTypeDescription(clazz, lang);
  }

  public String getTypeDescription(Class clazz, Workspace ws, String lang) {
    // Unlike getTypeLabel, there is no fallback here: with a workspace, its result is returned
    // even when it is null.
    return (ws == null) ? getTypeDescription(clazz, lang) : ws.getTypeDescription(clazz, lang);
  }

  // Restart the webapp by touching the app server's restart file

  public void restart() {
    // Availability is turned off and the multiple-launch check removed before the restart file is
    // touched, so both are already done when the webapp restarts.
    File restartFile = new File(getRealPath(getAppServerInfo().getRestartFile()));
    logger.info("Restart the site: touch file " + restartFile);
    isAvailable = false;
    removeMultipleLaunchCheck();
    JcmsUtil.restartWebapp(restartFile);
  }

  // Channel is running normally

  public boolean isAvailable() {
    return isAvailable;
  }

  // Set whether the channel is available

  public void setAvailable(boolean isAvailable) {
    this.isAvailable = isAvailable;
  }

  // Retourne le ClassLoader utilise par ce JCMS

  public ClassLoader getClassLoader() {
    return classLoader;
  }

  /**
   * Null or empty input gives an empty array. Names that cannot be resolved leave null at their
   * index, so the result always has the same length as the input.
   */
  public Class[] getClass(String[] className) {
    if (Util.isEmpty(className)) {
      return new Class[0];
    }
    Class[] classes = new Class[className.length];
    for (int i = 0; i < className.length; i++) {
      try {
        classes[i] = getClass(className[i]);
      } catch (ClassNotFoundException e) {
        logger.warn("An exception occured while retrieving class from class name \"" + className[i] + "\"", e);
      }
    }
    return classes;
  }

  /**
   * Any exception, including the IllegalStateException for generated classes, becomes null.
   */
  public Class getClassOrNull(String className) {
    try {
      return getClass(className);
    } catch (Exception e) {
      return null;
    }
  }

  private HashMap<String, Class<?>> classNameToClassMap = new HashMap<String, Class<?>>();
  private Set<String> notFoundClassSet = new HashSet<>();

  /**
   * Lookup order is the positive cache, then the negative cache, then a real search. A name that
   * missed once is kept in notFoundClassSet, and nothing in this class clears it. From then on it
   * throws ClassNotFoundException without searching again, even if the class becomes loadable
   * later.
   */
  public Class getClass(String className) throws ClassNotFoundException {
    if (className == null) {
      return null;
    }
    // First, check in the cache
    {
      Class<?> c = classNameToClassMap.get(className);
      if (c != null) {
        return c;
      }
    }
    // Second, check in the "not found class set"
    if (!notFoundClassSet.contains(className)) {
      // If not found, then search it
      Class<?> res = getClassInternal(className);
      if (res != null) {
        classNameToClassMap.put(className, res);
        return res;
      }
      notFoundClassSet.add(className);
    }
    // Else, fail
    throw new ClassNotFoundException(className);
  }

  /**
   * Resolves a name in this order: as a fully qualified name, then under each package prefix below
   * in turn. Returns null when nothing matches. Before TypeProcessor compilation, a name starting
   * with "generated." throws IllegalStateException, and so does an unqualified capitalised name
   * that is not found. That exception is unchecked, so it passes through getClass and
   * getClass(String[]); getClassOrNull turns it into null.
   */
  private Class getClassInternal(String className) {
    // Are we done with generated objects?
    boolean isCompilationDone = typeProcessor != null && typeProcessor.isCompilationDone();

    if (!isCompilationDone && className.startsWith("generated.")) {
      String mess = "getClassInternal() must not be called for generated classes before TypeProcessor's compilation step (className=" + className + ")";
      logger.warn(mess);
      throw new IllegalStateException(mess);
    }

    // indexOf must be greater than 0, so a name with a leading dot such as ".Foo" is not treated
    // as fully qualified.
    boolean containsDot = className.indexOf(".") > 0 ? true : false;

    if (containsDot) {
      // className is FQN
      // Try to find the class directly
      try {
        if (classLoader == null) {
          return Class.forName(className);
        } else {
          return Class.forName(className, true, classLoader);
        }
      } catch (ClassNotFoundException ignore) {
      }
    }

    // Then, try to find it in different packages
    String[] packageArray = { "generated.", "com.daldator.jcms.", "com.daldator.jcms.workspace.",
        "com.daldator.jcms.portlet.", "java.lang." };
    for (String classPrefix : packageArray) {
      // The generated package is skipped before compilation so that lookup cannot load generated
      // classes too early. Such a miss still ends up in notFoundClassSet.
      if (!isCompilationDone && "generated.".equals(classPrefix)) {
        continue;
      }
      try {
        if (classLoader == null) {
          return Class.forName(classPrefix + className);
        } else {
          return classLoader.loadClass(classPrefix + className);
        }
      } catch (ClassNotFoundException ignore) {
      }
    }

    // Finally, if class has not been found and it does not contain the package, we are maybe looking for a generated object
    if (!isCompilationDone && !containsDot) {
      // This check is active only when class name is not FQN
      boolean isClassNameUpperCase = Character.isUpperCase(className.charAt(0));
      if (isClassNameUpperCase) {
        String mess = "getClassInternal() must not be called for generated classes before TypeProcessor's compilation step (className=" + className + ")";
        logger.warn(mess);
        throw new IllegalStateException(mess);
      }
    }
    return null;
  }

  public List getCustomTypeList() {
    return typeProcessor.getCustomTypeList();
  }

  // List of the Custom Class extensions

  public Map<String, Class<?>> getCustomExtensionMap() {
    return typeProcessor.getCustomExtensionMap();
  }

  public Collection<Class<?>> getCustomExtensionCollection() {
    return getCustomExtensionMap().values();
  }

  // Channel URL (property channel.url, read once)

  protected String url;

  public String getUrl() {
    // Read on first use only. If the property is absent, url stays null and the property is read
    // again on each call.
    if (url == null) {
      url = getProperty("channel.url", null);
    }
    return url;
  }

  // Channel name

  protected String name;

  public String getName() {
    // Falls back to "JCMS" when no name is set.
    return name != null ? name : "JCMS";
  }

  // Get channel's URID

  public String getUrid() {
    return urid;
  }

  public String toString() {
    return getName();
  }

  // JCMS information

  public JcmsInfo getJcmsInfo() {
    return jcmsInfo;
  }

  public int getHierarchicalWorkspaceLimit() {
    // Defaults to 20 when the property is not set.
    return getIntegerProperty("hierarchical-ws.menu-limit", 20);
  }

  /**
   * channelListenerSet is a TreeSet: listeners must be comparable, and ones that compare equal are
   * not added twice.
   */
  public void addChannelListener(ChannelListener listener) {
    channelListenerSet.add(listener);
  }

  public void removeChannelListener(ChannelListener listener) {
    channelListenerSet.remove(listener);
  }

  public void addStoreListener(StoreListener listener, Class<?> clazz, boolean includedGeneratedChild) {
    store.addStoreListener(listener, clazz, includedGeneratedChild);
  }

  public void addStoreListener(StoreListener listener, boolean weak) {
    store.addStoreListener(listener, weak);
  }

  public void removeStoreListener(StoreListener listener, Class<?> clazz) {
    store.removeStoreListener(listener, clazz);
  }

  public void removeStoreListener(StoreListener listener) {
    store.removeStoreListener(listener);
  }

  public Set<StoreListener> getStoreListenerSet() {
    return store.getStoreListeners(false);
  }

  public Map<Class<?>, Set<StoreListener>> getStoreListenerClassMap() {
    return store.getStoreClassListeners(false);
  }

  public void addDBListener(DBListener listener) {
    // DB listeners are silently ignored when no HibernateManager is present.
    if (hibernateMgr == null) {
      return;
    }
    hibernateMgr.addDBListener(listener);
  }

  public void addDBListener(DBListener listener, Class<?> clazz) {
    if (hibernateMgr == null) {
      return;
    }
    hibernateMgr.addDBListener(listener, clazz);
  }

  public void removeDBListener(DBListener listener) {
    if (hibernateMgr == null) {
      return;
    }
    hibernateMgr.removeDBListener(listener);
  }

  public void removeDBListener(DBListener listener, Class<?> clazz) {
    if (hibernateMgr == null) {
      return;
    }
    hibernateMgr.removeDBListener(listener, clazz);
  }

  public void addJSyncListener(JSyncListener listener) {
    jsyncReplica.addListener(listener);
  }

  public void removeJSyncListener(JSyncListener listener) {
    jsyncReplica.removeListener(listener);
  }

  /**
   * Controllers are kept in a TreeSet, so they must be comparable. Two controllers that compare
   * equal count as one.
   */
  public void addDataController(DataController controller, Class<?> clazz) {
    Set<DataController> l = dataControllerMap.get(clazz);
    if (l == null) {
      l = new TreeSet<DataController>();
      dataControllerMap.put(clazz, l);
    }
    l.add(controller);
  }

  public void removeDataController(DataController controller, Class<?> clazz) {
    Set<DataController> l = dataControllerMap.get(clazz);
    if (l == null) {
      return;
    }
    l.remove(controller);
  }

  /**
   * Returns null, not an empty set, for a class with no controllers.
   */
  public Set<DataController> getDataControllerSet(Class<?> clazz) {
    return dataControllerMap.get(clazz);
  }

  public Map<Class<?>, Set<DataController>> getDataControllerMap() {
    return dataControllerMap;
  }

  public void addQueryFilter(QueryFilter filter) {
    queryMgr.addQueryFilter(filter);
  }

  public void removeQueryFilter(QueryFilter filter) {
    queryMgr.removeQueryFilter(filter);
  }

  public void addAuthenticationHandler(AuthenticationHandler handler) {
    authMgr.addAuthenticationHandler(handler);
  }

  public void removeAuthenticationHandler(AuthenticationHandler handler) {
    authMgr.removeAuthenticationHandler(handler);
  }

  protected TreeMap<Data, ControllerStatus> dataIntegrityReport = null;

  protected Date dataIntegrityReportDate = null;

  /**
   * Rebuilds only when forced or when no report has been built yet. Otherwise it returns the
   * earlier map unchanged. Every data item is checked, but only those whose status has failed are
   * kept.
   */
  public Map<Data, ControllerStatus> getDataIntegrityReport(boolean forceUpdate) {
    if (forceUpdate || dataIntegrityReportDate == null) {
      logger.debug("Update data integrity report");
      dataIntegrityReport = new TreeMap<Data, ControllerStatus>();
      for (Data d : channel.getAllDataSet()) {
        ControllerStatus status = d.checkIntegrity();
        if (status.hasFailed()) {
          dataIntegrityReport.put(d, status);
        }
      }
      dataIntegrityReportDate = new Date();
    }
    return dataIntegrityReport;
  }

  /**
   * Précise la date de la dernière mise à jour de l'intégrité des données
   */
  public Date getDataIntegrityReportDate() {
    return dataIntegrityReportDate;
  }

  /**
   * The log is regenerated into a new file named after the current log with a dated ".backup-"
   * suffix.
   */
  public void generateLogFromMemory() {
    try {
      store.generateLogFromMemory(store.getLogFilename() + ".backup-" + DateUtil.formatNoSpaceDate(new Date()));
    } catch (IOException e) {
      handleStoreError("An exception occured while cleaning the store", e);
    }
  }

  /**
   * Data writes are disabled before cleaning and stay disabled afterwards. Custom filters are
   * initialised before the cleaner runs. The backup name is the log file name plus ".backup-" and
   * a date with no spaces.
   */
  public void cleanStore(CleanFilter filter, JcmsContext desc) {
    try {
      disableDataWrite("Clean the store");
      initCleanFilters(desc);
      String backupName = store.getLogFilename() + ".backup-" + DateUtil.formatNoSpaceDate(new Date());
      store.getLogCleaner().clean(backupName, filter);
    } catch (IOException e) {
      handleStoreError("An exception occured while compacting the store", e);
    }
  }

  private void initCleanFilters(JcmsContext desc) {
    for (CustomCleanFilter filter : this.cleanFilterList) {
      filter.init(desc);
    }
  }

  public void addCleanFilter(CustomCleanFilter processor) {
    cleanFilterList.add(processor);
  }

  public void removeCleanFilter(CustomCleanFilter processor) {
    cleanFilterList.remove(processor);
  }

  public List<CustomCleanFilter> getCleanFilterList() {
    return cleanFilterList;
  }

  public void appendMilestone(String milestoneName) {
    try {
      store.appendMilestone(milestoneName);
      logger.info("appendMilestone: " + milestoneName);
    } catch (IOException e) {
      handleStoreError("An exception occured while appending a milestone", e);
    }
  }

  public LoadReport getStoreLoadReport() {
    return store.getLoadReport();
  }

  public int getStoreSize() {
    return store.getSize();
  }

  public int getStoreCreateCount() {
    return dataListener.getStoreCreateCount();
  }

  public int getStoreUpdateCount() {
    return dataListener.getStoreUpdateCount();
  }

  public int getStoreDeleteCount() {
    return dataListener.getStoreDeleteCount();
  }

  public Store getStore() {
    return store;
  }

}
