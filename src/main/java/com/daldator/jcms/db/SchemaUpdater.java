package com.daldator.jcms.db;

import com.daldator.jcms.Channel;
import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginManager;
import com.daldator.util.DBUtil;
import com.daldator.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.hibernate.Session;

/**
 * Class responsible for Schema Updates
 * Its methods helps to apply all SQL commands to aim the wanted version.
 * If some SQL commands fail, this class automatically perform rollback of changes
 * Version directories must match the pattern x.y.z (digits only).
 */
public class SchemaUpdater {

   //-------------------------------------------------
   //                   Constants
   //-------------------------------------------------

   public static final String DALDATOR_SQL_SEPARATOR = "//daldator - .*";

   /**
    * Property name of SchemaVersion used as the criteria field when looking up the row of a scope.
    */
   public static final String SCOPE = "scope"; 

   /**
    * Scope of the core scripts. The test suffix is appended to it before it is stored or looked
    * up.
    */
   public static final String CORE_SCOPE = "core";

   public static final String VERSION = "version"; 

   //-------------------------------------------------
   //                   Variables
   //-------------------------------------------------

   private static final Logger LOG = Logger.getLogger(SchemaUpdater.class);
   
   //-------------------------------------------------
   //                   Members
   //-------------------------------------------------
   
   private static SchemaUpdater SINGLETON = null;
   
   private String coreBaseDir;
   
   private String pluginsBaseDir;
   
   /**
    * Appended to every scope, both when a row is stored and when it is looked up; empty outside
    * tests. getPluginScriptCommand strips it again to find the plugin directory.
    */
   private String testScopeSuffix; // only used with junit test usage 
   
   //-------------------------------------------------
   //                Public Methods
   //-------------------------------------------------
   
   public static SchemaUpdater getInstance() {
      // Built on first call from the channel sql path and the WEB-INF plugins path, with an empty
      // suffix. An instance set by the test variant is returned as it is.
      if (SINGLETON == null) {
         Channel channel = Channel.getChannel();
         SINGLETON = new SchemaUpdater(channel.getDaldatorPath("sql"),
                                       channel.getWebInfPath("plugins"),
                                       ""); 
      }
      return SINGLETON;
   }

   /**
    *  Used to bypass the paths and we add a test suffix to track jUnit test elements
    * 
    *  Only available for jUnit 
    * 
    * @param coreDir base directory of the core SQL scripts
    * @param pluginsDir base directory of the plugins
    * @param testScopeSuffix suffix appended to every scope
    * @return the new singleton instance
    */
   protected static SchemaUpdater getInstance(String coreDir, String pluginsDir, String testScopeSuffix) {
      // Only allowed when the daldator.junit system property is true. Each call replaces the shared
      // instance, so later getInstance() calls return this one.
      if(!Util.toBoolean(System.getProperty("daldator.junit"),false)) {
         throw new IllegalStateException("This method must not be used outside a JUnit test");
      }
      SINGLETON = new SchemaUpdater(coreDir, pluginsDir, testScopeSuffix);
      return SINGLETON;
   }
   
   private SchemaUpdater(String coreBaseDir, String pluginsBaseDir, String testScopeSuffix) {
      this.coreBaseDir = coreBaseDir;
      this.pluginsBaseDir = pluginsBaseDir;
      this.testScopeSuffix = testScopeSuffix;
   }
   
   /**
    * Method to get our current schema version of the global application
    * @return the SchemaVersion of the core element. Null if not found
    */
   public SchemaVersion getCoreVersion() {
      // Reads the row whose scope is the core scope plus the test suffix; null when none has been
      // stored yet.
      return (SchemaVersion) HibernateUtil.buildQueryCriteria(HibernateUtil.getSession(),
                                                SchemaVersion.class,
                                                new String[] {SCOPE},
                                                new String[] {CORE_SCOPE + testScopeSuffix},
                                                null,
                                                0,
                                                1,
                                                true)
                                               .uniqueResult();
   }
   
   /**
    * Method to get our current schema version of the webapp plugin element
    * @return the SchemaVersion of the plugin element. Null if not found
    */
   public SchemaVersion getPluginVersion(String pluginName) {
      // The test suffix is added here, so pluginName is the bare plugin name.
      return (SchemaVersion) HibernateUtil.buildQueryCriteria(HibernateUtil.getSession(),
                                                SchemaVersion.class,
                                                new String[] {SCOPE},
                                                new String[] {pluginName  + testScopeSuffix},
                                                null,
                                                0,
                                                1,
                                                true)
                                               .uniqueResult();
   }
   
   // -------------------------------------------------
   // Main method
   // -------------------------------------------------

   public void doSchemaUpdate() throws Exception {
      Channel channel = Channel.getChannel();
      // No database
      String dbName = channel.getProperty("channel.jcmsdb");
      // Without a configured database name there is nothing to migrate. The name also selects the
      // script subdirectory inside each version.
      if(Util.isEmpty(dbName)) {
         return;
      }

      // Look if we are started in fail safe mode
      if(channel.isFailSafeMode()) {
         // A fail-safe start skips both the migration and the pool reset.
         return;
      }

      LOG.info("Process schema update from provided SQL files");

      HibernateUtil.beginTransaction();
      List<SchemaVersion> dbVersionList = null;
      try {
         // All stored versions are read once, up front. Later steps compare against this snapshot
         // and then reread rows by id.
         dbVersionList = HibernateUtil.getDBDataList(SchemaVersion.class);
      } catch (Exception ex) {
         LOG.warn("Can not get existing schema versions", ex);
         // On a read failure the list stays null, so neither core nor plugin updates run, but the
         // pools are still reset.
         HibernateUtil.rollbackTransaction();
      }

      // Rollback if needed
      if (HibernateUtil.hasActiveTransaction()) {
         if (channel == null || !channel.isDataWriteEnabled()) {
            LOG.debug("Data writes are disabled. Rollback Hibernate transaction.");
            HibernateUtil.rollbackTransaction();
         } else {
            // The read transaction is committed only when data writes are enabled; otherwise it is
            // rolled back.
            HibernateUtil.commitTransaction();
         }
      }

      // Core versions are always applied before any plugin version.
      if (dbVersionList != null) {
         // Update scripts for our Core code only
         doCoreUpdate(dbVersionList, dbName);

         // Update scripts for our plugins only
         doPluginsUpdate(dbVersionList,dbName);
      }

      // Reset c3p0 db pools
      DBUtil.resetC3p0Pools();
   }
   
   /**
    * Private methods
    */
   
   private void doCoreUpdate(List<SchemaVersion> dbVersionList, String dbName) throws Exception {
      // Sorted by SchemaVersion.compareTo, which is numeric per part, so 1.9.0 comes before
      // 1.10.0. Directories equal in number, such as 1.2.0 and 01.2.0, collapse into one entry.
      TreeSet<SchemaVersion> allAvailableVersionList = getAvailableCoreSchemaVersions();
   
      // For one type of sql update
      String scope = CORE_SCOPE + testScopeSuffix;

      // At most one stored row per scope is expected. Two rows with the same scope abort the whole
      // update with IllegalStateException.
      SchemaVersion currentVersion = dbVersionList.stream()
                                                  .filter(x -> scope.equals(x.getScope()))
                                                  .reduce((x,y) -> { throw new IllegalStateException("Multiple core elements: "+x+", "+y); })
                                                  .orElse(null);
      // We have multiple scripts
      if (Util.notEmpty(allAvailableVersionList)) {
         // Iterate over potential sql directory version sort naturally
         for (SchemaVersion v : allAvailableVersionList) {

            // Check if the schema version a greater to the current schema version
            if (currentVersion == null
                  || (v.getScope().equals(currentVersion.getScope()) && v.compareTo(currentVersion) > 0)) {

               // 1 - Get all SQL commands to apply
               if (LOG.isInfoEnabled()) {
                  LOG.info(String.format("Execute migration sql : scope %s, target schema version '%s'",
                                         v.getScope(),
                                         v.getVersion()));
               }
               // A missing <version>/<dbName> directory yields null, and the version is then
               // treated as having no commands.
               List<String> sqlCommands = getCoreScriptCommand(v, dbName);

               // 2 - Apply all SQL commands
               if (Util.notEmpty(sqlCommands)) {
                  // Runs in its own transaction. Failures are logged and rolled back inside
                  // applySqlCommand and then thrown, so the version is not recorded.
                  applySqlCommand(sqlCommands);
               } else if (LOG.isInfoEnabled()) {
                  LOG.info(String.format("No sql commands found core migration to schema version '%s'",
                                         v.getVersion()));
               }
               
               // 3 - Now update the Current version
               Long rowId = updateSchemaVersion(v,
                                                currentVersion == null ? null : currentVersion.getRowId());

               // Reloads the stored row so the next candidate is compared with the version just
               // recorded. The next update also reuses this row id instead of inserting again.
               currentVersion = (SchemaVersion) HibernateUtil.getObject(SchemaVersion.class, rowId);

            }
         }
      }
   }
   
   /**
    * Keeps one row per scope: it updates the version of the existing row in place when rowId is
    * given, otherwise it inserts v. Returns the row id, or null when the save step throws.
    */
   private Long updateSchemaVersion(SchemaVersion v, Long rowId) {
      Channel channel = Channel.getChannel();
      HibernateUtil.beginTransaction();
      Session session = HibernateUtil.getSession();

      Long targetRowId = null;
      try {
         
         if (rowId != null) {
            SchemaVersion currentVersionObj = (SchemaVersion) session.get(SchemaVersion.class, rowId);
            // v itself is not persisted here; only its version string is copied onto the stored
            // row.
            currentVersionObj.setVersion(v.getVersion());
            session.save(currentVersionObj);
            targetRowId = rowId;
         } else {
            // Persist the new currentVersion in the Database
            session.save(v);
            // session.save assigns the generated identifier to v, and it is read back here.
            targetRowId = v.getRowId();;
         }
         
      } catch (Exception ex) {
         LOG.warn("Can not apply SQL commands ", ex);
         HibernateUtil.rollbackTransaction();
      }

      // Rollback if needed
      if (HibernateUtil.hasActiveTransaction()) {
         if (channel == null || !channel.isDataWriteEnabled()) {
            LOG.debug("Data writes are disabled. Rollback Hibernate transaction.");
            HibernateUtil.rollbackTransaction();
         } else {
            HibernateUtil.commitTransaction();
         }
      }
      
      return targetRowId;
   }
   
   private void doPluginsUpdate(List<SchemaVersion> dbVersionList, String dbName) throws Exception {
      // Looks for schema in all plugins
      TreeMap<Plugin, TreeSet<SchemaVersion>> allAvailablePluginsSchemaVersions = getAvailablePluginsSchemaVersions();
      // If we have plugin SQL to process 
      if (Util.notEmpty(allAvailablePluginsSchemaVersions)) {
         // One iteration for one plugin
         for (Map.Entry<Plugin, TreeSet<SchemaVersion>> pluginVersion : allAvailablePluginsSchemaVersions.entrySet()) {
            
            // Plugins without any x.y.z sql directory, or whose scan failed, are skipped.
            if (Util.isEmpty(pluginVersion.getValue())) {
               continue;
            }
            // The plugin scope is the plugin name plus the test suffix. getPluginScriptCommand
            // strips the suffix again.
            String scope = pluginVersion.getKey().getName()  + testScopeSuffix;
            // Same rule as for the core: more than one stored row for a plugin scope aborts with
            // IllegalStateException.
            SchemaVersion currentVersion = dbVersionList.stream()
                                                        .filter(x -> scope.equals(x.getScope()))
                                                        .reduce((x,y) -> { throw new IllegalStateException("Multiple plugin elements: "+x+", "+y); })
                                                        .orElse(null);
            // Process all available schema version for this plugin
            for (SchemaVersion v : pluginVersion.getValue()) {

               // Check if the schema version a greater to the current schema version
               if (currentVersion == null
                     || (v.getScope().equals(currentVersion.getScope()) && v.compareTo(currentVersion) > 0)) {

                  // 1 - Get all SQL commands to apply
                  if (LOG.isInfoEnabled()) {
                     LOG.info(String.format("Execute migration sql : scope plugin '%s', target schema version '%s'",
                                            scope,
                                            v.getVersion().toString()));
                  }
                  List<String> sqlCommands = getPluginScriptCommand(v, dbName);

                  // 2 - Apply all SQL commands
                  if (Util.notEmpty(sqlCommands)) {
                     applySqlCommand(sqlCommands);
                  } else if (LOG.isInfoEnabled()) {
                     LOG.info(String.format("No sql commands found migration for plugin to schema version '%s'",
                                            v.getVersion().toString()));
                  }

                  // 3 - Now update the Current version
                  Long rowId = updateSchemaVersion(v,
                                                   currentVersion == null ? null : currentVersion.getRowId());

                  // Reloads the recorded row so later versions of this plugin compare against it
                  // and update the same row.
                  currentVersion = (SchemaVersion) HibernateUtil.getObject(SchemaVersion.class, rowId);

               }
            }
         }
      }
   }
   

   private void applySqlCommand(List<String> sqlCommands) throws Exception {
      Channel channel = Channel.getChannel();
      HibernateUtil.beginTransaction();
      Session session = HibernateUtil.getSession();
      
      try {
         for (String sql : sqlCommands) {
            // Removes the whitespace and line breaks left around each fragment by the separator
            // split.
            String sqlCmd = sql.trim();
            if (LOG.isTraceEnabled()) {
               LOG.trace(String.format("Execute sql command : '%s'", sqlCmd));
            }
            // Each fragment between separator lines is sent as one native statement.
            session.createSQLQuery(sqlCmd).executeUpdate();
         }
      } catch (Exception ex) {
         LOG.warn("Can not apply SQL commands ", ex);
         // The first failing statement rolls back every statement of this batch, including those
         // from earlier files of the same version.
         HibernateUtil.rollbackTransaction();
         throw ex;
      }

      // Rollback if needed
      if (HibernateUtil.hasActiveTransaction()) {
         if (channel == null || !channel.isDataWriteEnabled()) {
            LOG.debug("Data writes are disabled. Rollback Hibernate transaction.");
            HibernateUtil.rollbackTransaction();
         } else {
            HibernateUtil.commitTransaction();
         }
      }
   }
   
   // Get the available schema directory of our jcms/jws core code. It must have a pattern of xx.yy.zz. Otherwise directories are ignored
   private TreeSet<SchemaVersion> getAvailableCoreSchemaVersions() {
      TreeSet<SchemaVersion> ret = new TreeSet<>();
      
      // Get to path of sql root directory
      Path sqlDir = Paths.get(coreBaseDir);

      // No sql directory : stop
      if (!sqlDir.toFile().exists()) {
         // A missing directory gives an empty set, while a scan error gives null.
         return ret;
      }
      
      String finalScope = CORE_SCOPE + testScopeSuffix; // test resolution
      
      try (Stream<Path> sqlVersionDirStream = Files.walk(sqlDir
                                                         , 1 // Not recursive, enough here
                                                          )) {
         // Depth 1 lists only direct children. The regex must match the whole name, so "1.2.3"
         // qualifies but "1.2" and "1.2.3-rc" are ignored.
         ret.addAll(sqlVersionDirStream.filter(x -> Files.isDirectory(x) && x.getFileName().toString().matches("[0-9]+\\.[0-9]+\\.[0-9]+")) // match pattern x.y.z
                                       .map(x -> new SchemaVersion(finalScope, x.getFileName().toString()))
                                       .collect(Collectors.toSet()));

      } catch (IOException e) {
         LOG.warn(String.format("Can not find schema version directory in \n %s ", coreBaseDir), e);
         return null;
      }
      
      return ret;
   }
   
   // Get the available schema directories of each plugin. They must have a pattern of xx.yy.zz. Otherwise directories are ignored
   // And map them by plugin
   private TreeMap<Plugin, TreeSet<SchemaVersion>> getAvailablePluginsSchemaVersions() {
      // Keyed by Plugin in its natural ordering, which is the order in which plugins are migrated.
      TreeMap<Plugin, TreeSet<SchemaVersion>> ret = new TreeMap<>();
      
      Path pluginsDir = Paths.get(pluginsBaseDir);

      // No plugins directory : stop
      if (!pluginsDir.toFile().exists()) {
         return ret;
      }
      
      PluginManager pluginMgr = PluginManager.getInstance();

      // Only direct children of pluginsBaseDir whose name resolves to a known plugin are kept. Any
      // other directory maps to null and is dropped.
      try (Stream<Path> pluginsStream = Files.walk(Paths.get(pluginsBaseDir)
                                                  , 1 // Not recursive, enough here
                                                  )) {
         // Get all plugins
         ret.putAll(pluginsStream.filter(Files::isDirectory)
                                  .map(x -> pluginMgr.getPlugin(x.getFileName().toString()))
                                  .filter(Objects::nonNull)
                                  .collect(Collectors.toMap(Function.identity(),
                                                            plugin -> {
                                                               TreeSet<SchemaVersion> versions = new TreeSet<>();
                                                               // it gets each plugin schema version
                                                               // 1 - compute path
                                                               String scope = plugin.getName() + testScopeSuffix;
                                                               // The versions of each plugin live under
                                                               // <pluginsBaseDir>/<plugin name>/sql/<x.y.z>.
                                                               Path sqlDir = Paths.get(pluginsBaseDir).resolve(plugin.getName()).resolve("sql");
                                                               
                                                               // No sql directory : ignore plugin
                                                               if (!sqlDir.toFile().exists()) {
                                                                  return versions;
                                                               }

                                                               try (Stream<Path> sqlVersionDirStream = Files.walk(sqlDir, 1)) {
                                                                  versions.addAll(sqlVersionDirStream.filter(x -> Files.isDirectory(x) && x.getFileName().toString().matches("[0-9]+\\.[0-9]+\\.[0-9]+")) // match pattern x.y.z
                                                                                                     .map(x -> new SchemaVersion(scope, x.getFileName().toString()))
                                                                                                     .collect(Collectors.toSet()));

                                                               } catch (IOException e) {
                                                                  LOG.warn(String.format("Can not find schema version directory in \n %s ", coreBaseDir), e);
                                                                  versions = new TreeSet<>();
                                                               }
                                                               return versions;
                                                            }
                                   )));

      } catch (IOException e) {
         LOG.warn(String.format("Can not find schema version directory in \n %s ", coreBaseDir), e);
         return null;
      }
      
      return ret;
   }

   // Return all sql command from a directory with the pattern pluginsBaseDir + plugin + sql + version + dbType in alphabetic order of the directory files name
   private List<String> getPluginScriptCommand(SchemaVersion v, String dbName) {
      String scope = v.getScope();
      // apply test pattern
      if(Util.notEmpty(testScopeSuffix)) {
         // Strips the test suffix to recover the directory name; for example, scope "myplugin_t"
         // with suffix "_t" gives "myplugin".
         scope = scope.substring(0, scope.length() - testScopeSuffix.length());
      }
      // Example: pluginsBaseDir/myplugin/sql/1.4.0/<dbName>.
      String sqlDir = String.format("%s/%s/sql/%s/%s",pluginsBaseDir, scope, v.getVersion(), dbName);
      return getScriptCommand(sqlDir);
   }

   // Return all sql command from a directory with the pattern coreBaseDir + version + dbType in alphabetic order of the directory files name
   private List<String> getCoreScriptCommand(SchemaVersion v, String dbName) {
      // Example: coreBaseDir/2.0.1/<dbName>, where dbName is the value of the channel.jcmsdb
      // property.
      String sqlDir = String.format("%s/%s/%s",coreBaseDir, v.getVersion(), dbName);
      return getScriptCommand(sqlDir);
   }

   private List<String> getScriptCommand(String sqlDir) {
      // Get all sql file path in the sql directory of the version
      List<String> sqlFileList = null;
      // This walk is recursive, so .sql files in nested folders are included too.
      try (Stream<Path> walkStream = Files.walk(Paths.get(sqlDir))) {
         sqlFileList = walkStream.filter(p -> !Files.isDirectory(p)) // not a directory
                                 .map(p -> p.toString()) // convert path to string
                                 .filter(f -> f.endsWith(".sql")) // check .sql extension
                                 .collect(Collectors.toList());
      } catch (IOException e) {
         LOG.warn(String.format("Can not find files in \n %s ", sqlDir), e);
         return null;
      }
      
      // Sort files naturally
      Collections.sort(sqlFileList);
      
      // Files are applied in the order sorted above, compared as full path strings: "10_b.sql"
      // runs before "2_a.sql", so zero-padded prefixes such as "02_" keep numeric order.
      List<String> sqlResultCmd = new ArrayList<>();
      for (String sqlFile : sqlFileList) {
         List<String> cmd = getCmd(sqlFile);
         if(Util.notEmpty(cmd)) {
            sqlResultCmd.addAll(cmd);
         }
      }
      return sqlResultCmd;
   }
   
   private List<String> getCmd(String sqlFile) {
      try (InputStream is = new FileInputStream(new File(sqlFile));) {
         // The whole file is read at once as UTF-8.
         String command = IOUtils.toString(is, "UTF-8");
         // The separator is a regex: each "//daldator - " marker is removed together with the rest
         // of its line, and each non-blank piece between markers becomes one command. A file without any
         // marker is one command.
         String[] cmds = command.split(DALDATOR_SQL_SEPARATOR);
         List<String> ret = new ArrayList<>();
         for(String c : cmds) {
            if (!c.trim().isEmpty()) {
               ret.add(c);
            }
         }
         return ret;
      } catch (Exception ex) {
         LOG.warn(String.format("Can not read file '%s'", sqlFile), ex);
         throw new IllegalStateException(String.format("Can not read file '%s'", sqlFile), ex);
      }
   }

}
