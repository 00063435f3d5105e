package com.daldator.jcms.db;

import com.daldator.jcms.Channel;
import com.daldator.jcms.ChannelListener;
import com.daldator.jcms.Content;
import com.daldator.jcms.Data;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Form;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Publication;
import com.daldator.jcms.UserContent;
import com.daldator.util.DBUtil;
import com.daldator.util.DatabaseInfo;
import com.daldator.util.JProperties;
import com.daldator.util.Util;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.MappingException;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.mapping.Collection;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.PersistentClass;

/**
 * Encapsulates Hibernate initialisation, configuration and meta-information.
 */
public class HibernateManager implements JcmsConstants {

  public static final String REVISION = "$Revision: 135703 $";

  private static final Logger logger = Logger.getLogger(HibernateManager.class);
  
  private static final String HIBERNATE_CFG_COMMON_SUFFIX_PROP          = "hibernate.cfg.common.";
  private static final String HIBERNATE_CFG_SUFFIX_PROP                 = "hibernate.cfg.";
  private static final String HIBERNATE_HBM2DDL_AUTO_PROP               = "hibernate.hbm2ddl.auto";
  private static final String HIBERNATE_CONNECTION_URL_PROP             = "hibernate.connection.url";
  private static final String HIBERNATE_CONNECTION_USERNAME_PROP        = "hibernate.connection.username";
  private static final String HIBERNATE_CONNECTION_PASSWORD_PROP        = "hibernate.connection.password";
  private static final String HIBERNATE_CONNECTION_DRIVER_CLASS_PROP    = "hibernate.connection.driver_class";
  private static final String HIBERNATE_CONNECTION_DATASOURCE_PROP      = "hibernate.connection.datasource";
  private static final String HIBERNATE_CONNECTION_PROVIDER_CLASS_PROP  = "hibernate.connection.provider_class";
  private static final String HIBERNATE_MAX_RESULTS_PROP                = "hibernate.query.default-max-results";

  private static final String CONNECTION_PROVIDER_CLASS_PROP            = HIBERNATE_CFG_COMMON_SUFFIX_PROP + "prop." + HIBERNATE_CONNECTION_PROVIDER_CLASS_PROP;
  private static final String SECOND_LEVEL_CACHE_PROP                   = HIBERNATE_CFG_COMMON_SUFFIX_PROP + "prop." + "hibernate.cache.use_second_level_cache";
  private static final String QUERY_CACHE_PROP                          = HIBERNATE_CFG_COMMON_SUFFIX_PROP + "prop." + "hibernate.cache.use_query_cache";

  private static int DEFAULT_MAX_RESULTS = 1000;

  // --------------------------------------------------------------------------
  // Singleton
  //
  private static HibernateManager singleton;
  /**
   * @return the unique instance of {@link HibernateManager}.
   */
  public static HibernateManager getInstance() {
    // Creates the instance on first call and runs init(), which configures cfg and checks the
    // connection but builds no SessionFactory; buildSessionFactory() is a separate step.
    if (singleton == null) {
      singleton = new HibernateManager();
      singleton.init();
    }
    return singleton;
  } // getInstance()
  // --------------------------------------------------------------------------

  // --------------------------------------------------------------------------
  // Members
  //
  private SessionFactory       sessionFactory;
  private Configuration        cfg;
  private Channel              channel;

  private List<Class<? extends Publication>> dbPubClassList;
  private int                  defaultMaxResults             = -1;
  
  private Map<String, Class<?>> shortNameMap                 = null;

  private Map<Class<?>, Map<String, CollectionMappingInfo>> collectionMappingInfoMap = new HashMap<>();

  private boolean              isJDBCConnection;

  private Map<Class, Boolean>  searchInDBMap;

  /**
   * Create one instance of {@link HibernateManager}.
   * 
   * @see #init()
   */
  private HibernateManager() {
  }

  /**
   * Invoked by {@link #getInstance()}, when the singleton is instantiated and not already
   * initialized.
   */
  private void init() {
    // Order matters: initProperties() fills cfg and sets isJDBCConnection, and checkDBConnection()
    // reads both to choose and test the connection mode.
    channel = Channel.getChannel();
    cfg = new Configuration();

    initProperties();
    checkDBConnection();

    initJcmsHibernateEventListener();
    cfg.setNamingStrategy(new JcmsHibernateNamingStrategy());

    final DatabaseInfo databaseInfo = getDatabaseInfo();
    if (databaseInfo != null) {
      logger.info("Database engine: " + databaseInfo.getProductName() + " " + databaseInfo.getProductVersion());
    } else {
      logger.info("Cannot retreive database engine info.");
    }
  }
  
  /**
   * Set the properties of {@link #cfg} from the database configuration used by JCMS.
   * The database configuration corresponds to the {@code prop} sub-properties of
   * {@code hibernate.cfg.<profile>.} and {@code hibernate.cfg.common.}.
   */
  private void initProperties() {
    // Without a channel no property reaches cfg and isJDBCConnection stays false, so the
    // datasource check runs.
    if (channel == null) {
      return;
    }

    // Check the junit mode
    final boolean junit = Util.toBoolean(System.getProperty("daldator.junit"), false);

    // Retrieve the database profile name
    String profile = channel.getProperty("channel.jcmsdb");
    // In junit mode a profile named X is read from hibernate.cfg.X-unit. instead of
    // hibernate.cfg.X.
    if (junit) {
      profile = profile + "-unit";
    }
    logger.info("jcmsdb profile: " + profile);

    // Retrieve the prop/ values for both profile and common nodes
    // and merge them in a unique JProperties
    final Map subProperties = channel.getSubProperties(HIBERNATE_CFG_SUFFIX_PROP + profile + ".");
    final Map commonSubProperties = channel.getSubProperties(HIBERNATE_CFG_COMMON_SUFFIX_PROP);
    final JProperties props = new JProperties();
    Object profileProp = subProperties.get("prop");
    Object commonProp = commonSubProperties.get("prop");
    // Profile values are added first and common values second. A node that is missing or not a
    // JProperties is skipped.
    if (profileProp instanceof JProperties) {
      props.addProperties((JProperties) profileProp);
    }
    if (commonProp instanceof JProperties) {
      props.addProperties((JProperties) commonProp);
    }

    // Choose Connection Mode
    // -----------------------------------------------------------------------------------
    final String dataSource = props.getProperty(HIBERNATE_CONNECTION_DATASOURCE_PROP, null);
    // A non-empty datasource selects JNDI mode: URL, user, password and provider class are dropped
    // so that only the datasource settings reach cfg.
    if (Util.notEmpty(dataSource)) {
      logger.info(HIBERNATE_CONNECTION_DATASOURCE_PROP + ": " + dataSource);
      props.remove(HIBERNATE_CONNECTION_URL_PROP);
      props.remove(HIBERNATE_CONNECTION_USERNAME_PROP);
      props.remove(HIBERNATE_CONNECTION_PROVIDER_CLASS_PROP);
      props.remove(HIBERNATE_CONNECTION_PASSWORD_PROP);
      isJDBCConnection = false;
    } else {
      // Drops an empty datasource value so getConnectionDataSource() never returns it in JDBC
      // mode.
      props.remove(HIBERNATE_CONNECTION_DATASOURCE_PROP);
      String url = props.getProperty(HIBERNATE_CONNECTION_URL_PROP);
      logger.info("hibernate.connection.url: " + url);
      // The configured password goes through Util.reveal; a null result leaves the stored value in
      // place.
      String revealedPassword = Util.reveal(props.getProperty(HIBERNATE_CONNECTION_PASSWORD_PROP, null));
      if (revealedPassword != null) {
        props.put(HIBERNATE_CONNECTION_PASSWORD_PROP, revealedPassword);
      }
      isJDBCConnection = true;
    }

    // Recreate database schemas if junit mode
    // -----------------------------------------------------------------------------------
    if (junit) {
      // Re-create the database schema for unit-test
      props.setProperty(HIBERNATE_HBM2DDL_AUTO_PROP, "create");
    }

    // Add properties in Hibernate Configuration
    // -----------------------------------------------------------------------------------
    for (Map.Entry entry : (Set<Map.Entry>) (Set) props.entrySet()) {
      // Values must be Strings, or the cast fails. Each value is trimmed before it is set.
      String key = (String) entry.getKey();
      String value = ((String) entry.getValue()).trim();
      cfg.setProperty(key, value);
      if (logger.isDebugEnabled()) {
        logger.debug("init(): set property " + key + ": " + value);
      }
    }

    // Activate the nulls-last interceptor only if the property
    // workaround.hibernate.nulls-last is set to true
    // --------------------------------------------------------------------
    if (channel.getBooleanProperty("workaround.hibernate.nulls-last", false)) {
      // Disabled by default; only an explicit true for this channel property installs the
      // interceptor.
      cfg.setInterceptor(new CustomNullsLastInterceptor());
    }
    
    // JVM-wide system property, set again on every call.
    System.setProperty("net.sf.ehcache.skipUpdateCheck", "true");
  }

  private void checkDBConnection() {
    if (isJDBCConnection) {
      checkJDBCConnection();
    }
    else {
      checkDataSourceConnection();
    }
  }

  private void checkJDBCConnection() {
    final String driver = getConnectionDriver();
    final String url  = getConnectionUrl();
    final String username  = getConnectionUsername();
    final String password  = getConnectionPassword();

    try {
      JcmsUtil.checkJDBCConnection(driver, url, username, password);
    } 
    catch(Exception ex) {
      // Only the driver, URL and user are logged. The cause stays in the log, and the
      // IllegalStateException aborts init().
      logger.fatal("Cannot establish the JDBC connection [Driver: " + driver + "] [URL: " + url + "] [User: " + username + "]", ex);
      throw new IllegalStateException("Cannot establish the JDBC connection.");
    }
  }

  private void checkDataSourceConnection() {
    final String jndiName = getConnectionDataSource();
    final boolean isValid = DBUtil.checkDataSource(jndiName, true);
    
    // Check the Connexion
    if (!isValid) {

      // An invalid datasource aborts init() in the same way as a failed JDBC check.
      final String errorMessage = "Cannot establish connection to the datasource " + jndiName;
      logger.fatal(errorMessage);
      throw new IllegalStateException(errorMessage);
    }
  }

  public DatabaseInfo getDatabaseInfo() {
    if (isJDBCConnection) {
      return getDatabaseInfoWithJDBC();
    }
    return getDatabaseInfoWithDataSource();
  }

  private DatabaseInfo getDatabaseInfoWithJDBC() {
    // Load the driver class through the channel before reading the database info.

    String driver = getConnectionDriver();
    String url = getConnectionUrl();
    String username = getConnectionUsername();
    String password = getConnectionPassword();

    try {
      // The driver class is loaded through the channel first. If it is not found, null is returned
      // and init() logs that no engine info is available.
      channel.getClass(driver);
      return DBUtil.getDatabaseInfo(url, username, password);
    } 
    catch (ClassNotFoundException ex) {
      logger.warn("An exception occured while getting driver", ex);
    }

    return null;
  }

  private DatabaseInfo getDatabaseInfoWithDataSource() {
    return DBUtil.getDatabaseInfo(getConnectionDataSource(), true);
  }

  private void initJcmsHibernateEventListener() {
    // The same listener instance serves all four events and forwards them to DBEventLogManager and
    // to listeners added through addDBListener().
    JcmsHibernateEventListener listener = JcmsHibernateEventListener.getInstance();
    cfg.setListener("post-commit-insert", listener);
    cfg.setListener("pre-update",         listener);
    cfg.setListener("post-commit-update", listener);
    cfg.setListener("post-commit-delete", listener);
    listener.addListener(DBEventLogManager.getInstance());
  }
  
  /**
   * Returns the persistent class for a given short name.
   *
   * @param name the short name (e.g. {@code Content}).
   * @return the persistent class.
   */
  public Class<?> getPersistentClass(final String name) {
    // Built once, on the first call after the SessionFactory exists. addClass() and addResource()
    // refuse new mappings from then on, so the cache cannot go stale. If two mapped classes share
    // a short name, the later one wins. An unknown name returns null.
    if (this.shortNameMap == null) {
      if (this.getSessionFactory() == null) {
        throw new IllegalStateException("Do not call getPersistentClass() until Hibernate has been fully initialized.");
      }
      HashMap<String, Class<?>> map = new HashMap<>();
      Iterator<PersistentClass> mappings = cfg.getClassMappings();
      while (mappings.hasNext()) {
        PersistentClass mapping = mappings.next();
        Class<?> c = mapping.getMappedClass();
        String shortName = Util.getClassShortName(c);
        map.put(shortName, c);
        if (logger.isDebugEnabled()) {
          logger.debug("Add shortName mapping : '" + shortName + "' to '" + c.getName() + "'");
        }
      }
      this.shortNameMap = map;
    }
    return this.shortNameMap.get(name);
  }
  
  public CollectionMappingInfo getCollectionMappingInfo(Class<?> clazz, String colName) {
    // The per-class map is created even for a class that is not mapped. A null result is not
    // cached, so that lookup repeats on every call.
    Map<String, CollectionMappingInfo> map = this.collectionMappingInfoMap.get(clazz);
    if (map == null) {
      map = new HashMap<>();
      this.collectionMappingInfoMap.put(clazz, map);
    }
    
    CollectionMappingInfo info = map.get(colName);
    if (info != null) {
      return info;
    }
    
    info = new CollectionMappingInfo();

    PersistentClass ref = cfg.getClassMapping(clazz.getName());
    if (ref == null) {
      return null;
    }
    
    // Only the first identifier column is used.
    Column col = (Column) ref.getIdentifier().getColumnIterator().next();
    String idColumn = col.getName();
    info.setIdColumn(idColumn);
    
    String entityTableName = ref.getTable().getName();
    info.setEntitiyTable(entityTableName);
    
    // colName must name a collection-valued property of the mapped class; without it, null.
    Collection collection;
    try {
      collection = (Collection) ref.getProperty(colName).getValue();
    } catch (MappingException e) {
      return null;
    }
    String collectionTable = collection.getCollectionTable().getName();
    info.setCollectionTable(collectionTable);

    // The item-id and value column names are fixed here, not read from the mapping.
    String itemIdColumn = "J_ITEM_ID";
    info.setItemIdColumn(itemIdColumn);
    
    String valueColumn = "J_VALUE";
    info.setValueColumn(valueColumn);
    
    map.put(colName, info);
    return info;
  }

  /**
   * Construct, store and return a new {@link SessionFactory}, based on the current
   * Hibernate {@link Configuration}. The factory is closed when the channel is finalized.<br>
   * <i>It's not recommended to use this method directly. Use
   * {@link HibernateUtil} static methods instead.</i>
   * 
   * @return a {@link SessionFactory} to generate {@link Session} instances.
   */
  public SessionFactory buildSessionFactory() {
    try {
      // Any failure, Errors included, is rethrown as ExceptionInInitializerError. On success the
      // factory is closed when the channel is finalized.
      sessionFactory = cfg.configure().buildSessionFactory();
      channel.addChannelListener(new ChannelListener() {

        @Override
        public void handleFinalize() {
          logger.info("Closing Hibernate SessionFactory");
          sessionFactory.close();
        }
      });
      return sessionFactory;
    } catch (Throwable ex) {
      logger.error("Initial SessionFactory creation failed. " + ex);
      throw new ExceptionInInitializerError(ex);
    }
  }

  /**
   * Returns the {@link SessionFactory} used by the session.
   * 
   * @see #buildSessionFactory()
   */
  public SessionFactory getSessionFactory() {
    return sessionFactory;
  }

  public Configuration getConfiguration() {
    return cfg;
  }

  public void addClass(Class<?> persistentClass) {
    if (persistentClass == null) {
      return;
    }

    // Null and abstract classes are ignored without a message.
    if (Modifier.isAbstract(persistentClass.getModifiers())) {
      return;
    }

    // Mappings must all be added before buildSessionFactory(); cached lookups such as
    // getPersistentClass() depend on this.
    if (sessionFactory != null) {
      throw new IllegalStateException("Cannot add persistent class after the session has been built.");
    }

    cfg.addClass(persistentClass);
  }

  /**
   * Adds an entity to the Hibernate configuration.
   * 
   * @param persistentClassName
   *          the entity classname.
   */
  public void addClass(String persistentClassName) {
    try {
      // An unknown class name is only logged, and no mapping is added.
      addClass(channel.getClass(persistentClassName));
    } catch (ClassNotFoundException ex) {
      logger.warn("An exception occured while adding class " + persistentClassName, ex);
    }
  }

  /**
   * Adds a resource to be mapped based on a relative path.
   * 
   * @param path
   *          the resource path.
   */
  public void addResource(String path) {
    if (sessionFactory != null) {
      throw new IllegalStateException("Cannot add resource after the session has been built.");
    }

    cfg.addResource(path);
  }

  /**
   * Checks if the current Hibernate configuration is valid.
   * 
   * @throws Exception
   *           if the configuration is not valid.
   */
  public void checkConfiguration() throws Exception {
    // Opens and commits an empty transaction; any connection or mapping error propagates to the
    // caller.
    HibernateUtil.getSession().beginTransaction();
    HibernateUtil.getSession().getTransaction().commit();
  }

  public String getDialect() {
    return cfg.getProperty("hibernate.dialect");
  }

  /**
   * @return the JDBC connection URL.
   */
  public String getConnectionUrl() {
    return cfg.getProperty(HIBERNATE_CONNECTION_URL_PROP);
  }

  /**
   * @return the JDBC connection username.
   */
  public String getConnectionUsername() {
    return cfg.getProperty(HIBERNATE_CONNECTION_USERNAME_PROP);
  }

  /**
   * @return the JDBC connection password.
   */
  public String getConnectionPassword() {
    return cfg.getProperty(HIBERNATE_CONNECTION_PASSWORD_PROP);
  }

  /**
   * @return the JDBC connection driver (not the driver of the application
   *         server).
   */
  public String getConnectionDriver() {
    return cfg.getProperty(HIBERNATE_CONNECTION_DRIVER_CLASS_PROP);
  }

  /**
   * @return true if connect through jdbc.
   */
  public boolean isJDBCConnection() {
    return isJDBCConnection;
  }

  /**
   * @return true if connect through a datasource.
   */
  public boolean isDataSourceConnection() {
    return !isJDBCConnection();
  }

  /**
   * @return the JDBC connection JNDI name of the datasource.
   */
  public String getConnectionDataSource() {
    return cfg.getProperty(HIBERNATE_CONNECTION_DATASOURCE_PROP);
  }

  /**
   * @return the {@link ConnectionProvider} class name.
   */
  public String getConnectionPool() {
    // Read from the channel's common node, not from cfg, so the profile node and the datasource
    // mode do not affect the result.
    return channel.getProperty(CONNECTION_PROVIDER_CLASS_PROP, "");
  }

  /**
   * @return if a {@link ConnectionProvider} is enabled.
   */
  public boolean isConnectionPoolEnabled() {
    return Util.notEmpty(getConnectionPool());
  }

  /**
   * @return if the second-level cache is enabled.
   */
  public boolean isSecondLevelCacheEnabled() {
    // Like getConnectionPool(), this reads only the common node; a missing value means false.
    return Util.toBoolean(channel.getProperty(SECOND_LEVEL_CACHE_PROP, ""), false);
  }

  /**
   * @return if the query cache is enabled.
   */
  public boolean isQueryCacheEnabled() {
    return Util.toBoolean(channel.getProperty(QUERY_CACHE_PROP, ""), false);
  }

  /**
   * @return every {@link Publication} mapped with a DB table.
   */
  public List<Class<? extends Publication>> getDBPublicationClassList() {
    // Fail-safe mode returns a new empty list on each call and does not fill the cache.
    if (Channel.getChannel().isFailSafeMode()) {
      // In fail-safe mode, return an empty list.
      return new ArrayList<>();
    }
    // Cached on first call from cfg's mappings, so classes added afterwards are missed. Callers
    // receive the cached list itself, so changes they make persist.
    if (dbPubClassList == null) {
      dbPubClassList = new ArrayList<>();
      Iterator<PersistentClass> classMappings = cfg.getClassMappings();
      while (classMappings.hasNext()) {
        PersistentClass mapping = classMappings.next();
        Class<?> c = mapping.getMappedClass();
        if (Publication.class.isAssignableFrom(c)) {
          dbPubClassList.add((Class<? extends Publication>)c);
        }
      }
    }
    return dbPubClassList;
  }

  /**
   * Returns the default max-results value defined by applying the following
   * priority order :
   * <ol>
   *  <li>Channel Property</li>
   *  <li>{@link #DEFAULT_MAX_RESULTS}</li>
   * </ol>
   * 
   * @see #HIBERNATE_MAX_RESULTS_PROP
   * @return the default max results value.
   */
  public int getDefaultMaxResults() {
    // -1 marks "not read yet". With the property unset the result is 1000. A negative property
    // value is re-read on every call.
    if (defaultMaxResults < 0) {
      defaultMaxResults = channel.getIntegerProperty(HIBERNATE_MAX_RESULTS_PROP, DEFAULT_MAX_RESULTS);
    }
    return defaultMaxResults;
  }

  /**
   * Checks if a class can be searched in DB.
   * 
   * @param c
   *          the class.
   * @return {@code true} if a class can be searched in DB, {@code false} otherwise.
   */
  public boolean canBeSearchedInDB(Class c) {
    // A null class counts as searchable.
    if (c == null) {
      return true;
    }

    if (searchInDBMap == null) {
      searchInDBMap = new HashMap<>();
      // The base publication types are always searchable.
      searchInDBMap.put(Publication.class, true);
      searchInDBMap.put(Content.class, true);
      searchInDBMap.put(UserContent.class, true);
      searchInDBMap.put(Form.class, true);
      searchInDBMap.put(FileDocument.class, true);
    }

    Boolean result = searchInDBMap.get(c);
    if (result != null) {
      return result;
    }

    // DBData implementors are searchable, and Data types with no DBData subtype are not.
    if (DBData.class.isAssignableFrom(c)) {
      searchInDBMap.put(c, true);
      return true;
    }
    
    if (!Data.class.isAssignableFrom(c)) {
      searchInDBMap.put(c, false);
      return false;
    }
    
    // A Data type is searchable if any subtype the channel reports implements DBData. The result
    // is cached per class, so later changes to the subtype list are not seen.
    for (Iterator it = channel.getSubTypeList(c).iterator(); it.hasNext();) {
      Class s = (Class) it.next();
      if (DBData.class.isAssignableFrom(s)) {
        searchInDBMap.put(c, true);
        return true;
      }
    }

    searchInDBMap.put(c, false);
    return false;
  }

  public void addDBListener(DBListener listener) {
    JcmsHibernateEventListener.getInstance().addListener(listener);
  }

  public void addDBListener(DBListener listener, Class<?> c) {
    JcmsHibernateEventListener.getInstance().addListener(listener, c);
  }

  public void removeDBListener(DBListener listener) {
    JcmsHibernateEventListener.getInstance().removeListener(listener);
  }

  public void removeDBListener(DBListener listener, Class<?> c) {
    JcmsHibernateEventListener.getInstance().removeListener(listener, c);
  }
  
}
