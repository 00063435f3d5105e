/*
 * Runs a Derby network server for the channel's jcmsdb database and makes scheduled zip backups of
 * it. getInstance creates the single instance and calls init, which does four things in order: it
 * reads the backup settings, starts the server, schedules the backup alarm and registers for
 * channel events. startServer picks the host, port and credentials, sets Derby system properties
 * and starts and pings the server. It then rewrites the Hibernate connection URL property so that
 * it carries the chosen port. Freeze, unfreeze and backup go through execUpdate over a fresh JDBC
 * connection, and all of them return at once while derbyServer is null.
 */
package com.daldator.jcms.db;

import com.daldator.io.FileDateComparator;
import com.daldator.io.IOUtil;
import com.daldator.jcms.Channel;
import com.daldator.jcms.ChannelListener;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jdring.AlarmEntry;
import com.daldator.jdring.AlarmListener;
import com.daldator.util.DateUtil;
import com.daldator.util.NetUtil;
import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;

import org.apache.derby.drda.NetworkServerControl;
import org.apache.log4j.Logger;

/**
 * Added as a channel listener only when Derby is enabled, so handleFinalize only reaches instances
 * that got through init.
 */
public class DerbyManager extends ChannelListener implements JcmsConstants {

  //---------------------------------------------------------------------
  // CONSTANTS
  //---------------------------------------------------------------------
  public static final String REVISION = "$Revision: 105123 $";

  private static final Logger logger = Logger.getLogger(DerbyManager.class);
  
  /**
   * Derby reads this system property to find the directory that holds its databases; startServer
   * sets it to the channel data path "derby".
   */
  private static final String DERBY_HOME_PROP = "derby.system.home";
  private static final String DERBY_HOST_PROP = "derby.host";
  private static final String DERBY_PORT_PROP = "derby.port";
  /**
   * When false, the server binds to localhost whatever derby.host says, and no authentication is
   * set up.
   */
  private static final String DERBY_NETWORK_ENABLED_PROP = "derby.network-enabled";
  /**
   * The value is passed through Util.reveal before it is registered as the Derby user password and
   * before it is written to the Hibernate properties.
   */
  private static final String DERBY_PASSWORD_PROP = "derby.password";
  /**
   * A schedule string handed to AlarmEntry; when it is empty or absent, no backup alarm is
   * registered.
   */
  private static final String BACKUP_SCHEDULE_PROP   = "derby.backup.schedule";
  private static final String BACKUP_DIR_PROP = "derby.backup.dir";
  /**
   * The number of backup zips kept after each backup; zero or less turns pruning off.
   */
  private static final String BACKUP_MAX_PROP = "derby.backup.max";
  private static final String BACKUP_ENABLED_PROP = "derby.backup.enabled";

  /**
   * Derby built-in authentication settings; derby.user.<name> holds that user's password and is
   * set only for APP.
   */
  private static final String DERBY_REQUIRE_AUTHENTICATION = "derby.connection.requireAuthentication";
  private static final String DERBY_AUTH_PROVIDER = "derby.authentication.provider";
  private static final String DERBY_USER_PREFIX = "derby.user.";
  
  /**
   * Derby system procedures: freeze stops writes to the database files until unfreeze is called,
   * and backup takes the target directory as its one parameter.
   */
  private static final String SQL_FREEZE = "CALL SYSCS_UTIL.SYSCS_FREEZE_DATABASE()";
  private static final String SQL_UNFREEZE = "CALL SYSCS_UTIL.SYSCS_UNFREEZE_DATABASE()";
  private static final String SQL_BACKUP = "CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE(?)";
  
  /**
   * Created lazily by getInstance and never reassigned in this class.
   */
  private static DerbyManager singleton;
  
  /**
   * Fetched when the instance is built; every property, data path and the alarm manager used here
   * come from it.
   */
  private Channel         channel                    = Channel.getChannel();
  
  //---------------------------------------------------------------------
  // INSTANCE FIELDS
  //---------------------------------------------------------------------

  private NetworkServerControl derbyServer;
  private String derbyPath;
  private String jdbcUrl;
  /**
   * Taken from derby.port, or a free port when that value is negative; it is spliced into the JDBC
   * URL.
   */
  private int    port;
  private String host;
  /**
   * username and password are only set in network mode; password keeps the raw property value and
   * goes through Util.reveal on each use.
   */
  private String username;
  private String password;
  private boolean derbyNetworkEnabled = false;
  
  /**
   * True only when channel.jcmsdb is exactly "derby"; any other value, or none, skips all setup in
   * init.
   */
  private boolean isDerbyEnabled;
  /**
   * Cleared when scheduling the alarm fails, which makes performBackup a no-op.
   */
  private boolean isBackupEnabled;

  private int    backupMax;

  /**
   * Created with mkdirs in initProperties; backup zips are written here and pruned here.
   */
  private File   backupDir;

  //---------------------------------------------------------------------
  // INITIALISATION
  //---------------------------------------------------------------------
  
  public static DerbyManager getInstance() {
    // The first call builds and initialises the instance; later calls return it without running
    // init again.
    if (singleton == null) {
      singleton = new DerbyManager();
      singleton.init();
    }
    return singleton;
  }

  private void init() {
    this.isDerbyEnabled = "derby".equals(channel.getProperty("channel.jcmsdb"));
    
    if (!isDerbyEnabled) {
      logger.info("Internal Derby Server is disabled.");
      return;
    }

    // Backup settings are read first so that backupDir exists before any alarm can fire.
    initProperties();

    // Throws IllegalStateException when the server cannot start, which stops init before the alarm
    // and the listener are registered.
    startServer();

    initBackupAlarm();

    // Registering last means the finalize callback is only wired up once start-up has finished.
    channel.addChannelListener(this);
  }
  
  private DerbyManager() {}

  private void initProperties() {
    this.isBackupEnabled = Util.toBoolean(channel.getProperty(BACKUP_ENABLED_PROP), false);
    
    this.backupMax = Util.toInt(channel.getProperty(BACKUP_MAX_PROP), 10);
    if (logger.isDebugEnabled()) {
      logger.debug("Derby backup maxBackup: " +  backupMax);
    }
    // derby.backup.dir overrides the default "backups" folder under the channel data path.
    this.backupDir = new File(channel.getProperty(BACKUP_DIR_PROP, channel.getDataPath("backups")));
    this.backupDir.mkdirs();
    logger.debug("Derby backup dir: " + backupDir);

    if (!this.isBackupEnabled) {
      logger.info("Derby backup is disabled");
    } else {
      logger.info("Derby backup is enabled");
    }
  }

  private void initBackupAlarm() {
    try {
      String backupSchedule =  getBackupSchedule();;
      // With no schedule, no alarm is added, but isBackupEnabled keeps its configured value.
      if (Util.isEmpty(backupSchedule)) {
        logger.warn("No " + BACKUP_SCHEDULE_PROP);
        return;
      }
      
      // The alarm calls performBackup, which checks isBackupEnabled again on every firing.
      AlarmListener listener  = new AlarmListener() {
          @Override
          public void handleAlarm(AlarmEntry e) {
            performBackup();
          }
        };

      // Any exception from building or adding the entry is caught below and turns backup off for
      // this run.
      AlarmEntry entry = new AlarmEntry(backupSchedule, listener);
      channel.getCommonAlarmManager().addAlarm(entry);
      
      if (logger.isDebugEnabled()) {
        logger.debug("Derby backup schedule: " +  entry);
        logger.debug("Next backup in " + DateUtil.formatDuration(entry.getNextAlarmDate().getTime() - System.currentTimeMillis()));
      }
      
    } catch (Exception e) {
      // Catch exception to allow to continue the initialization.
      logger.warn("An exception occured while scheduling Derby backup. Derby backup is disabled.", e);
      this.isBackupEnabled = false;
    }
  }

  /**
   * Start the Derby Server.
   * Only the cluster's main leader starts the server.
   */
  private void startServer() {
    try {
      // On other cluster nodes derbyServer stays null, so freeze, backupDatabase and shutdown
      // return at once there.
      if (!channel.isMainLeader()) {
        return;
      }

      this.host = channel.getProperty(DERBY_HOST_PROP, "localhost");
      this.derbyNetworkEnabled = Util.toBoolean(channel.getProperty(DERBY_NETWORK_ENABLED_PROP, "false"), false); 
      if (!derbyNetworkEnabled) {
        // Without network mode the server never listens on the configured host, only on localhost.
        this.host = "localhost";
      }

      // Resolved before the port is chosen; an unknown host name throws and is reported as a start
      // failure.
      InetAddress inetAddress = InetAddress.getByName(host);
      if (logger.isDebugEnabled()) {
        logger.debug("inetAddress=" + inetAddress);
      }

      // The default of -1 forces a free-port lookup; 0 or any larger value is used as given.
      this.port = channel.getIntegerProperty(DERBY_PORT_PROP, -1);
      if (port < 0) {
          this.port = NetUtil.getFreePort();
      }
      
      this.derbyPath = channel.getDataPath("derby");
      // Set before the server starts so that Derby creates and finds jcmsdb under this directory.
      System.setProperty(DERBY_HOME_PROP, derbyPath);

      logger.info(DERBY_HOME_PROP + ": " + derbyPath);

      // The daldator.junit system property switches to a throw-away in-memory test database.
      boolean isJunit =  Util.toBoolean(System.getProperty("daldator.junit"), false);

      if (isJunit) {
        // Supress old db used only by JUnit
        logger.info("Delete the previous jcmsdbunit database");
        // Clears an on-disk jcmsdbunit folder left under the Derby home.
        IOUtil.deepDelete(new File(derbyPath, "jcmsdbunit"));
      }
      
      String revealedPassword = null;
      if (derbyNetworkEnabled) {
          // Stand-alone network server security model
          
          this.username = "APP";
          this.password = channel.getProperty(DERBY_PASSWORD_PROP, "");
          revealedPassword = Util.reveal(password);
          // These Derby properties must be in place before start, so that the server requires a
          // login and checks it against derby.user.APP.
          System.setProperty(DERBY_REQUIRE_AUTHENTICATION, "true");
          System.setProperty(DERBY_AUTH_PROVIDER, "BUILTIN");
          System.setProperty(DERBY_USER_PREFIX + username, revealedPassword);
      }
      
      // Instantiate the Derby server class: call the constructor
      if (derbyNetworkEnabled) {
          derbyServer = new NetworkServerControl(inetAddress, port, username, password);
      } else {
          derbyServer = new NetworkServerControl(inetAddress, port);
      }

      // Server output goes to System.out; start returns before the server is ready, hence the ping
      // check that follows.
      derbyServer.start(new PrintWriter(System.out));
      // Check connection established.
      if (!checkServerConnection()) {
        // When this throws, checkServerConnection has already cleared derbyServer, so the instance
        // reports the server as not started.
        throw new IllegalStateException("Cannot established connection with Derby");
      }
      
      logger.info("Start Derby Server on " + host + ":" + port);
      
      String configName = "derby";

      // Network client URL; create=true makes Derby create jcmsdb on the first connection.
      String defaultUrl = "jdbc:derby://" + host + ":" + port + "/jcmsdb;create=true;";
      if (isJunit) {
        configName += "-unit";
        // In JUnit mode the database lives in memory on the same server, under the config name
        // "derby-unit".
        defaultUrl = "jdbc:derby://" + host + ":" + port + "/memory:jcmsdbunit;create=true;";
      }
      
      // A URL configured for Hibernate takes precedence over the built default.
      this.jdbcUrl = channel.getProperty("hibernate.cfg." + configName + ".prop.hibernate.connection.url",
                                         defaultUrl);

      this.jdbcUrl = jdbcUrl.replaceFirst("(jdbc):([^/]+)//([^:]+):([^/]+)/([^;]+)(;(.*);)?", "$1:$2//$3:" + port +"/$5$6");

      // Writing the URL back makes Hibernate connect to the port actually chosen here.
      channel.setProperty("hibernate.cfg." + configName + ".prop.hibernate.connection.url", jdbcUrl);
      if (derbyNetworkEnabled) {
          channel.setProperty("hibernate.cfg.derby.prop.hibernate.connection.username", username); 
          // Hibernate gets the revealed password, not the stored property value.
          channel.setProperty("hibernate.cfg.derby.prop.hibernate.connection.password", revealedPassword); 
          
      }

      logger.info("JDBC URL: " + jdbcUrl);
    } catch (Exception e) {
      logger.warn("An exception occured while starting Derby: ", e);
      // The original exception is only logged; callers see a plain IllegalStateException with no
      // cause.
      throw new IllegalStateException("An exception occured while starting Derby");
    }
  }
  
  /**
   * Checks that the started server answers a ping, retrying once after a delay.
   * @return true if the server is reachable
   */
  public boolean checkServerConnection() {
    if (!isServerStarted()) {
      return false;
    }
    // Try to ping the server, which will establish the connections
    try {
      derbyServer.ping();
    } catch (Exception e) {
      logger.info("Waiting server start...");
      // The server may not be ready yet: wait and ping again
      try {
        // The delay is in seconds from derby.check-connection-delay, with a default of 6, so the
        // retry waits 6000 ms unless configured otherwise.
        Thread.sleep(Util.toInt(channel.getProperty("derby.check-connection-delay", null), 6) * 1000);
        derbyServer.ping();
      } catch (Exception e2) {
        logger.error("Derby Server is started but connection cannot be established.");
        // Clearing the server makes isServerStarted false, so later database calls here become
        // no-ops.
        derbyServer = null;
        return false;
      }
    }
    return true;
  }
  
  //---------------------------------------------------------------------
  // GETTER / SETTER
  //---------------------------------------------------------------------
  
  public String getDerbyPath() {
    return derbyPath;
  }

  public String getJdbcUrl() {
    return jdbcUrl;
  }

  /**
   * Every database operation in this class returns early when this is false.
   */
  public boolean isServerStarted() {
    return derbyServer != null;
  }

  public int getServerPort() {
    return port;
  }

  public boolean isBackupEnabled() {
    return isBackupEnabled;
  }

  /**
   * Read from the channel on each call, so it reflects the current property value.
   */
  public String getBackupSchedule() {
    return channel.getProperty(BACKUP_SCHEDULE_PROP, null);
  }

  public File getBackupDir() {
    return backupDir;
  }

  //---------------------------------------------------------------------
  // METHODS
  //---------------------------------------------------------------------
  
  public String getSysInfo() {
    try {
      // Returns an empty string when no server exists or when the call fails.
      return derbyServer == null ? "" : derbyServer.getSysinfo();
    } catch (Exception e) {
      logger.warn("An exception occured while calling getSysInfo():", e);
      return "";
    }
  }

  public String getRuntimeInfo() {
    try {
      return derbyServer == null ? "" : derbyServer.getRuntimeInfo();
    } catch (Exception e) {
      logger.warn("An exception occured while calling getRuntimeInfo():", e);
      return "";
    }
  }
  
  public void freezeDatabase() {
    if (!isServerStarted()) {
      return;
    }
    try {
      logger.info("Freeze the database");
      // Leaves the database frozen until unfreezeDatabase runs; SQL errors are logged, not thrown.
      execUpdate(SQL_FREEZE);
    } catch (SQLException e) {
      logger.error("An exception occured while freezing Derby database (" + jdbcUrl + ").", e);
    }
  }

  public void unfreezeDatabase() {
    if (!isServerStarted()) {
      return;
    }
    
    try {
      logger.info("Unfreeze the database");
      execUpdate(SQL_UNFREEZE);
    } catch (SQLException e) {
      logger.error("An exception occured while freezing Derby database (" + jdbcUrl + ").", e);
    }
  }
  
  public void backupDatabase(String backupPath) {
    if (!isServerStarted()) {
      return;
    }
    
    try {
      logger.info("Start backuping the database...");
      long t0 = System.currentTimeMillis();
      // Derby writes a copy of the database into backupPath; a failure is only logged, and the
      // caller is not told.
      execUpdate(SQL_BACKUP, backupPath);
      long dt = System.currentTimeMillis() - t0;
      logger.info("Database backup done in " + DateUtil.formatDuration(dt));
    } catch (SQLException e) {
      logger.error("An exception occured while backuping Derby database (" + jdbcUrl + "). The database has not been backuped.", e);
    }
  }
  
  /**
   * Opens a new connection for each call and binds params as strings at positions 1, 2 and so on;
   * the connection is closed whatever happens, and errors on close are swallowed.
   */
  private void execUpdate(String sql, String... params) throws SQLException {
    if (!isServerStarted()) {
      return;
    }

    Connection conn = null;
    try {
      if (derbyNetworkEnabled) {
        // Network mode needs the APP login, revealed the same way as in startServer.
        conn = DriverManager.getConnection(jdbcUrl, username, Util.reveal(password));
      } else {
        conn = DriverManager.getConnection(jdbcUrl);
      }
      CallableStatement cs = conn.prepareCall(sql);
      // A varargs call always passes an array, possibly empty; this check matters only for an
      // explicit null.
      if (params != null) {
        for (int i = 0; i < params.length; i++) {
          cs.setString(i + 1, params[i]);
        }
      }
      
      cs.execute();
      cs.close();
    } finally {
      if (conn != null) {
        try {
          conn.close();
        } catch (Exception e) {
          //Nothing
        }
      }
    }
  }
  
  public void shutdown() {
    if (!isServerStarted()) {
      return;
    }

    try {
      logger.info("Shutdown Internal Derby Server...");
      derbyServer.shutdown();

      // After the network server stops, this shuts down jcmsdb through the embedded driver.
      DriverManager.getConnection("jdbc:derby:jcmsdb;shutdown=true");
    } catch (SQLException e) {
      logger.info("Internal Derby Server has been shutdown successfully");
      // A successful shutdown is reported as an SQLException
    } catch (Exception e) {
      logger.warn("An exception occured while shutdowning Internal Derby Server: ", e);
    }
  }
  
  public void performBackup() {
    if (!this.isBackupEnabled) {
      // Skip if not enabled
      return;
    }
    try {
      // A temporary folder that receives Derby's raw backup before it is zipped.
      File backFile = IOUtil.createTempDir("derby", null, null, true);
      // Removes the folder at JVM exit if the deepDelete calls below never run; a directory is
      // only removed this way if it is empty.
      backFile.deleteOnExit();
      String backFilePath = backFile.getAbsolutePath();
      backupDatabase(backFilePath);
      // Covers a backup that wrote nothing, such as when the server is not running on this node.
      if (Util.isEmpty(backFile.list())) {
        logger.error("Derby backup produced no files. No backup archive is stored.");
        IOUtil.deepDelete(backFile);
        return;
      }
      // The zip name carries the current date, and the pruning step below matches this prefix and
      // suffix, so other files in the folder are left alone.
      String filename = "derby.backup-" + DateUtil.formatNoSpaceDate(new Date()) + ".zip";
      File destFile = new File(this.backupDir, filename);
      IOUtil.zip(backFilePath, destFile.getAbsolutePath(), true);
      
      IOUtil.deepDelete(backFile);

      // Keep only the backupMax newest backups
      File[] backups = backupDir.listFiles((dir, name) -> name.startsWith("derby.backup-") && name.endsWith(".zip"));
      // The sort order comes from FileDateComparator. With backupMax 10 and 12 matching zips, the
      // entries at indices 10 and 11 are deleted; 10 zips or fewer, or a backupMax of 0 or less,
      // deletes nothing.
      if (backups != null && backupMax > 0 && backups.length > backupMax) {
        Arrays.sort(backups, new FileDateComparator());
        for (int i = backupMax; i < backups.length; i++) {
          // The result of delete is ignored, so a file that cannot be removed simply stays.
          backups[i].delete();
        }
      }
    } catch (IOException e) {
      // Only IOException is caught here; other exceptions reach whoever fired the alarm.
      logger.error("An exception occured while backuping the internal database", e);
      e.printStackTrace();
    }
  }
  
  //---------------------------------------------------------------------
  // CHANNEL LISTENER IMPLEMENTS
  //---------------------------------------------------------------------

  @Override
  public void handleFinalize() {
    // Called by the channel on finalize; shutdown returns at once if no server is running.
    shutdown();
  }

  /**
   * Nothing to do at store load, because all setup happens in init when the instance is first
   * requested.
   */
  @Override
  public void initAfterStoreLoad() throws Exception {
    // Do nothing
  }

  @Override
  public void initBeforeStoreLoad() throws Exception {
    // Do nothing
  }

}
