/*
 * Reads the channel's add-pack property, verifies and parses it into limits and an optional
 * expiration date, and builds the version string that shows the pack's name when a valid pack is
 * active. The constructor captures the channel and calls init, which parses the pack before
 * scheduling reminders and building the version, because both of those read addPack. A future
 * expiration date schedules a one-shot alarm that clears addPack, rebuilds the version and alerts
 * administrators. The pack code is Base64 of "digest|fields". The digest is an MD5 Base64 of the
 * channel name followed by the fields, so generateAddPackProp and AdditionalPack.decrypt are
 * inverse steps. Build properties are loaded from WEB-INF into a map.
 */
package com.daldator.jcms;

import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.alert.AlertBuilder;
import com.daldator.jcms.db.TransactionalAlarmListener;
import com.daldator.jdring.AlarmEntry;
import com.daldator.jdring.AlarmManager;
import com.daldator.jdring.PastDateException;
import com.daldator.util.DaldatorConstants;
import com.daldator.util.Util;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Miscellaneous information for Jcms
 * 
 */
public class JcmsInfo implements DaldatorConstants {

  private static final Logger logger = Logger.getLogger(JcmsInfo.class);
  
  /** The svn revision of JcmsInfo.java */
  public static final String REVISION = "$Revision: 136314 $";

  /** The Additional Pack expiration schedule */
  private static final String ADDPACK_EXPIRATION_SCHEDULE_PROP = "channel.add-pack.expiration.schedule"; // NOSONAR

  /** The major of JCMS version */
  public static final int   RELEASE_MAJOR = 10;

  /** The minor of JCMS version */
  public static final int   RELEASE_MINOR = 0;

  /** The maintenance version of JCMS */
  public static final int   RELEASE_MAINTENANCE = 7;

  /** The release candidate value of JCMS */
  public static final String RELEASE_CANDIDATE = "";
  
  /** The current version of JCMS */
  public static final String RELEASE = RELEASE_MAJOR + "." + RELEASE_MINOR + "." + RELEASE_MAINTENANCE + RELEASE_CANDIDATE;

  /** The build number */
  public static final String BUILD = "20230504092642";

  /** The svn revision associated to a release */
  public static final String SVN_REVISION = "136314";

  
  /**
   * Captured at construction; initAddPack and initAddPackExpirationReminder return early when it
   * is null.
   */
  private Channel channel;
  
  private String version;
  
  /** Additionnal Pack */
  private AdditionalPack addPack;
  
  /**
   * Filled once by initBuildPropertiesMap and stays empty if the file cannot be read;
   * getBuildPropertiesMap returns this same instance.
   */
  private Map<String, String> buildPropMap = new HashMap<>();
  
  /** Default constructor */
  public JcmsInfo() {
    channel = Channel.getChannel();
    init();
  }
  
  /** Init Informations */
  public void init() {
    // Order matters: the reminder alarm and the version suffix both depend on addPack, so it must
    // be settled first.
    initAddPack();
    initAddPackExpirationReminder();
    initVersion();
    initBuildPropertiesMap();
  }
  
  private void initAddPack() {
    if (channel == null) {
      return;
    }

    // A null or empty property leaves addPack untouched, which is null on first construction.
    String addpackString = channel.getProperty("channel.add-pack", null);
    if (Util.notEmpty(addpackString)) {
      try {
        addPack = new AdditionalPack(addpackString);
        // validated is true only when the digest matched and the field count was one of the
        // supported layouts; anything else is discarded here.
        if (!addPack.validated) {
          getLogger().warn("Invalid addPack " + addpackString);
          addPack = null;
        }
        
        if (addPack != null && addPack.expirationDate != null) {
          final String expirationMsg = "[IMPORTANT] Specified addPack has reached its expiration date (" + addPack.expirationDate + ")."
                                       + " All features are now limited to their minimum value."
                                       + " Contact Daldator sales representative to obtain new valid addPack.";
          // An already elapsed date drops the pack at once, so initVersion, which runs later in
          // init, adds no add-pack suffix.
          if(addPack.expirationDate.before(new Date())) {
            getLogger().warn(expirationMsg);
            addPack = null;
          } else {
            try {
              // Copied to a final local so the listener can still name the pack, since it sets the
              // field to null when it fires.
              final String addpackName = addPack.name;
              // One-shot alarm at the expiration instant; the listener clears addPack, calls
              // initVersion to remove the suffix, and sends a warning alert to the channel's admin
              // set.
              channel.getCommonAlarmManager().addAlarm(addPack.expirationDate, new TransactionalAlarmListener() {
                @Override
                public void handleTransactionalAlarm(AlarmEntry ae) {
                  getLogger().warn("Add-pack has expired: " + addpackName);
                  addPack = null;
                  initVersion(); 
                  new AlertBuilder(Alert.Level.WARNING, "admin" , "add-pack-expired") {
                    @Override
                    protected void addParams(Member member, Map<String, String> params, String type) {
                      params.put("channel", Channel.getChannel().getName());
                      params.put("urid", Channel.getChannel().getUrid());
                    }
                  }.sendAlert(Channel.getChannel().getAdminSet());
                  getLogger().warn(expirationMsg);
                }
              });
            } catch (PastDateException pde) {
              // The date passed between the before() check and scheduling, so this is treated like
              // an already expired pack.
              getLogger().warn(expirationMsg);
              addPack = null;
            }
          }
        }
      } catch (IOException ex) {
        // The constructor threw before assignment, so addPack keeps its earlier value.
        getLogger().warn(ex);
      }
    }
  }

  private void initAddPackExpirationReminder() {
    if (channel == null) {
      return;
    }
    
    if (addPack == null) {
      return;
    }
    if (addPack.expirationDate == null) {
      return;
    }
    
    // The schedule text is handed as-is to the AlarmEntry constructor; without it no reminders are
    // scheduled.
    String schedule = channel.getProperty(ADDPACK_EXPIRATION_SCHEDULE_PROP);
    if (Util.isEmpty(schedule)) {
      return;
    }
    
    AlarmManager alarmManager = Channel.getChannel().getCommonAlarmManager();
    // Any failure while building or adding the alarm is only logged, so a malformed schedule does
    // not stop init.
    try {
      alarmManager.addAlarm(new AlarmEntry(schedule, new AddPackExpirationAlarmListener(addPack.expirationDate)));
    } catch (Exception ex) {
      getLogger().warn("An exception occurs while setting the Add-Pack expiration alarm", ex);
    }
  }

  private void initVersion() {
    // RELEASE is "10.0.7" because the candidate suffix is empty; the build stamp follows in
    // parentheses, and a valid pack appends its name.
    version = "JCMS " + RELEASE + " (build-" + BUILD + ")";
    if (addPack != null) {
      version += " add-pack " + addPack.name;
    }
  }
  
  private void initBuildPropertiesMap() {
    final String buildFileName = "daldator/build.prop";
    // The path is resolved by the channel under WEB-INF; try-with-resources closes the stream even
    // when load fails.
    try (FileInputStream fis = new FileInputStream(channel.getWebInfPath(buildFileName))) {
      Properties props = new Properties();
      props.load(fis);
      for (Object key : props.keySet()) {
        // Values are copied only after a complete load, and a null value becomes "".
        buildPropMap.put(key.toString(), Util.toString(props.get(key), ""));
      }
    } catch (IOException ex) {
      getLogger().warn("Cannot read WEB-INF/" + buildFileName, ex);
    }
    
  }

  /**
   * Return class logger
   */
  public static Logger getLogger() {
    return logger;
  }
  
  /**
   * Returns the full version of JCMS.
   * 
   * @return a string containing the full version string
   */
  public String getVersion() {
    return version;
  }

  /**
   * get the major JCMS version information
   * 
   * @return the major version of JCMS
   */
  public static int getVersionMajor() {
    return RELEASE_MAJOR;
  }

  /**
   * get the minor version
   * 
   * @return the minor version of JCMS
   */
  public static int getVersionMinor() {
    return RELEASE_MINOR;
  }

  /**
   * get the maintenance value of JCMS version
   * 
   * @return the maintenance value
   */
  public static int getVersionMaintenance() {
    return RELEASE_MAINTENANCE;
  }
  
  /**
   * The live map is returned, so changes made by a caller are seen by every other caller.
   */
  public Map<String, String> getBuildPropertiesMap() {
    return buildPropMap;
  }
  
  /**
   *  Generate encrypted AddPack property for this channel
   */
  String generateAddPackProp(String addPack) { // NOSONAR
    // Binds the pack to the current channel's name.
    return generateAddPackProp(addPack, Channel.getChannel().getName());
  }
  
  /**
   * Null or empty input is returned unchanged. Otherwise, for channel "c" and pack "p|1|2|3|4" the
   * result is Base64 of md5Base64("cp|1|2|3|4") + "|p|1|2|3|4", which is the form decrypt accepts.
   */
  public static String generateAddPackProp(String addPack, String channelName) {
    if (Util.isEmpty(addPack)) {
      return addPack;
    }
    
    String digest = getDigest(addPack, channelName);
    String encryptedAddPack = digest + "|" + addPack;

    return Util.encodeBASE64(encryptedAddPack, false);
  }

  /**
   * Because the channel name is part of the hashed input, a pack produced for one channel fails
   * the digest check on a channel with another name.
   */
  static String getDigest(String addPack, String channelName) {
    return Util.md5Base64(channelName + addPack);
  }
  
  /**
   * Fields are package-private and read directly by JcmsInfo; a limit that is missing or
   * unparsable stays at 0.
   */
  static class AdditionalPack {
    boolean validated = false;

    String name;
    
    int workspaceLimit;
    int collaborativeSpaceLimit;
    int memberLimit;
    int dbmemberLimit;
    int guestLimit;
    int documentLimit;
    int languageLimit;
    Date expirationDate;

    AdditionalPack(String code) throws IOException {
      this(code, true);
    }
    
    /**
     * With a null result from decrypt or an unsupported field count, the constructor returns early
     * with validated still false.
     */
    AdditionalPack(String code, boolean checkDigest) throws IOException {
      final Logger logger = getLogger();
      if (logger.isDebugEnabled()) {
        logger.debug("Cryptogram: " + code);
      }
      
      String[] props = decrypt(code, checkDigest);
      if (props == null) {
        return;
      }

      // Layouts by count: 5 is name, workspace, collaborative, member, language; 7 inserts
      // dbmember and document before language; 8 adds the expiration time at the end; 9 also
      // inserts guest after dbmember.
      boolean obsolete = props.length == 5;
      boolean jcms601Obsolete = props.length == 7;
      boolean validFormat = props.length == 8;
      boolean alphaFormat = props.length == 9;
      
      if (!obsolete && !jcms601Obsolete && !validFormat && !alphaFormat) {
        return;
      }

      // index walks the tokens in order, and each optional block consumes a token only for the
      // layouts that contain it, so the block order must match the layouts.
      int index = 0;
      name = props[index++];
      if (logger.isDebugEnabled()) {
        logger.debug("Add-Pack Name: " + name);
      }
            
      // Workspace limit
      int workspace = Util.toInt(props[index++], -1);
      // Util.toInt's default is -1, so an unparsable token, or a literal -1, leaves the limit at
      // 0; the same rule applies to every limit below.
      if (workspace != -1) {
        workspaceLimit = workspace;
      }
      if (logger.isDebugEnabled()) {
        logger.debug(" * Workspace Limit: " + workspaceLimit);
      }
      
      // Collaborative space limit
      int collaborativeSpace = Util.toInt(props[index++], -1);
      if (collaborativeSpace != -1) {
        collaborativeSpaceLimit = collaborativeSpace;
      }
      if (logger.isDebugEnabled()) {
        logger.debug(" * Collaborative space Limit: " + collaborativeSpaceLimit);
      }
      
      // Member limit
      int member = Util.toInt(props[index++], -1);
      if (member != -1) {
        memberLimit = member;
      }
      if (logger.isDebugEnabled()) {
        logger.debug(" * Member Limit: " + memberLimit);
      }
      
      // DBMember limit
      if (jcms601Obsolete || validFormat || alphaFormat) {
        int dbMember = Util.toInt(props[index++], -1);
        if (dbMember != -1) {
          dbmemberLimit = dbMember;
        }
        if (logger.isDebugEnabled()) {
          logger.debug(" * DBMember Limit: " + dbmemberLimit);
        }
      }
      
      // Guest limit
      if (alphaFormat) {
        int guest = Util.toInt(props[index++], -1);
        if (guest != -1) {
          guestLimit = guest;
        }
        if (logger.isDebugEnabled()) {
          logger.debug(" * Guest Limit: " + guestLimit);
        }
      } else {
        // Layouts without a guest field get a fixed limit of 3.
        guestLimit = 3;
      }
      
      // DBFileDocument limit
      if (jcms601Obsolete || validFormat || alphaFormat) {
        int document = Util.toInt(props[index++], -1);
        if (document != -1) {
          documentLimit = document;
        }
        if (logger.isDebugEnabled()) {
          logger.debug(" * DBFileDocument Limit: " + documentLimit);
        }
      }

      // Language limit
      int language = Util.toInt(props[index++], -1);
      if (language != -1) {
        languageLimit = language;
      }
      if (logger.isDebugEnabled()) {
        logger.debug(" * Language Limit: " + languageLimit);
      }
      
      // Expiration date
      if (validFormat || alphaFormat) {
        long refreshTime = Util.toLong(props[index++], -1L);
        // The token is epoch milliseconds; zero, negative or unparsable means no expiration.
        if (refreshTime > 0) {
          expirationDate = new Date(refreshTime);
        }
        if (logger.isDebugEnabled()) {
          logger.debug(" * Expiration Date : " + (expirationDate == null ? "none" : expirationDate));
        }
      }

      
      // With checkDigest false the fields are parsed but the pack stays unvalidated, so
      // initAddPack would discard it.
      this.validated = checkDigest;
    }

    /**
     * Check Add-Pack method
     * 
     * @return array of parameter (digest removed) or null
     * @throws IOException
     */
    String[] decrypt(String key, boolean checkDigest) throws IOException {
      String decrypted = Util.decodeBASE64(key);
      String[] tokens = Util.split(decrypted, "|");
      // Covers a decoded string that splits to nothing.
      if (tokens == null || tokens.length < 1) {
        return null;
      }

      String digest = tokens[0];
      if (digest == null) {
        return null;
      }
      
      // Drops the digest token; the rest is the payload returned to the constructor.
      String[] addPack = (String[]) Util.removeArray(tokens, 0);
      if (checkDigest) {
        // The payload is re-joined with "|" so the hash covers the same text generateAddPackProp
        // hashed, and the current channel's name is used.
        String expectedDigest = getDigest(Util.join(addPack, "|"), Channel.getChannel().getName());
        if (digest.equals(expectedDigest)) {
          return addPack;
        }
        getLogger().warn("Bad digest");
        return null;
      }
      return addPack;
    }
    
  }
  
  /**
   * Return Additional Pack Params
   * 
   * @return Additional Pack Params
   */
  public AdditionalPack getAdditionalPack(){
    return addPack;
  }
  
  /**
   * Gives the additionnal pack expiration date
   * if any.
   * @return a date
   */
  public Date getAddPackExpirationDate() {
    // Null when there is no pack, or when the pack has no expiration.
    return addPack != null? addPack.expirationDate : null;
  }

  /**
   * Gives the additional pack name
   * @return an empty string if none
   * or the additioanl pack name
   */
  public String getAddPackName() {
    // Returns "" rather than null when no pack is active.
    return addPack != null? addPack.name : "";
  }

  /**
   * Alarm Listener for sending alerts when
   * the Add-Pack is about to expire
   */
  static class AddPackExpirationAlarmListener extends TransactionalAlarmListener implements DaldatorConstants {

    /**
     * Property used to give a list of number of days until 
     * expiration date
     */
    private static final String ADDPACK_EXPIRATION_REMINDERS_PROP = "channel.add-pack.expiration.reminders";

    /** Expiration time in milliseconds */
    long expirationTime;
    
    /** List of days until expiration to raise an alert */
    Set<Integer> reminderSet = new HashSet<>();

    /**
     * Stores the instant as milliseconds for the day arithmetic in handleTransactionalAlarm.
     */
    public AddPackExpirationAlarmListener(Date expirationDate) {
      this.expirationTime = expirationDate.getTime();

      String[] reminders = Util.split(Channel.getChannel().getProperty(ADDPACK_EXPIRATION_REMINDERS_PROP), ", ");
      if (reminders != null) {
        for (String s : reminders) {
          // Only positive integers become reminders; zero, negatives and non-numbers are dropped.
          int reminder = Util.toInt(s, -1);
          if(reminder > 0) {
            reminderSet.add(reminder);
          }
        }
      }
    }

    /**
     * Runs on each firing of the configured schedule, and alerts only when the whole-day count is
     * a configured reminder. Integer division truncates toward zero: 7.9 days left gives 7, and
     * half a day after expiry gives 0, which never matches because reminders are positive.
     */
    @Override
    public void handleTransactionalAlarm(AlarmEntry ae) {
      // 86400000 ms = one day
      int remainingDays = (int)((expirationTime - System.currentTimeMillis()) / 86400000L);

      if (!reminderSet.contains(remainingDays)) {
        return;
      }
      
      new AlertBuilder(Alert.Level.WARNING, "admin" , "add-pack-expiration") {
        @Override
        protected void addParams(Member member, Map<String, String> params, String type) {
          params.put("channel", Channel.getChannel().getName());
          params.put("urid", Channel.getChannel().getUrid());
          params.put("remainingDays", String.valueOf(remainingDays));
        }
      }.sendAlert(Channel.getChannel().getAdminSet());

    }
    
  }
  
  /**
   * Compares major, then minor, then maintenance, and returns 1, -1 or 0. The running 10.0.7
   * against (10, 1, 0) gives -1 because minor 0 < 1, and against (10, 0, 5) gives 1.
   */
  public int compareToVersion(int major, int minor, int maintenance) {
    int currentMajor = getVersionMajor();
    int currentMinor = getVersionMinor();
    int currentMaintenance = getVersionMaintenance();
    
    if (currentMajor > major) {
      return 1;
    }
      
    if (currentMajor < major) {
      return -1;
    }
    
    if (currentMinor > minor) {
      return 1;
    }
    
    if (currentMinor < minor) {
      return -1;
    }
    
    if (currentMaintenance > maintenance) {
      return 1;
    }
    
    if (currentMaintenance < maintenance) {
      return -1;
    }
    
    return 0;
  }
  
}
