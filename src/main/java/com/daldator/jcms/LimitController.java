package com.daldator.jcms;

import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.alert.AlertBuilder;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.jcms.handler.DBMemberQueryHandler;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcms.workspace.WorkspaceManager;
import com.daldator.util.Util;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * The LimitController ensures that limits for members, workspaces, etc. are respected.
 * 
 */
public class LimitController implements JcmsConstants {
  
  /** The CVS version of this file */
  public static final String REVISION = "$Revision: 119193 $";

  /** The maximum number of workspaces in the default JCMS version */
  protected static final int MAX_WORKSPACES            =   1;
  
  /** The maximum number of collaborative spaces in the default JCMS version */
  protected static final int MAX_COLLABORATIVE_SPACES  =   1;
  
  /** The maximum number of members in the default JCMS version */
  protected static final int MAX_MEMBERS               =  10;

  /** The maximum number of DB-stored members in the default JCMS version */
  protected static final int MAX_DBMEMBERS             =   0;
  
  /** The maximum number of guests (external users) in the default JCMS version */
  protected static final int MAX_GUESTS                =   3;
  
  /** The maximum number of documents in the DB */
  protected static final int MAX_DBFILEDOCUMENT        = 100;
  
  /** The maximum number of languages */
  protected static final int MAX_LANGUAGES             = 2;  
  
  
  protected static final String THRESHOLD_ALERT_NAME = "add-pack-threshold";
  /**
   * Property keys are this prefix plus the short class name, plus "Guest" for guests and
   * "alert-freq" for the alert interval in minutes.
   */
  protected static final String THRESHOLD_PREFIX_PROP = "channel.add-pack.threshold.";
  protected static final String THRESHOLD_GUEST_PROP = THRESHOLD_PREFIX_PROP + "Guest";
  protected static final String THRESHOLD_ALERT_FREQ_PROP = THRESHOLD_PREFIX_PROP + "alert-freq";
  
  
  
  //
  // Members
  // 
  
  /** The channel */
  private Channel channel;
  
  /** The current workspace limit, taking into account any additional pack */
  private int workspaceLimit;
  
  /** The current collaborative space limit, taking into account any additional pack */
  private int collaborativeSpaceLimit;
  
  /** The current member limit, taking into account any additional pack */
  private int memberLimit;
  
  /** The current DBMember limit, taking into account any additional pack */
  private int dbmemberLimit;
  
  /** The current guest limit, taking into account any additional pack */
  private int guestLimit;
  
  /** The current document limit, taking into account any additional pack */  
  private int documentLimit;  

  /** The current language limit, taking into account any additional pack */  
  private int languageLimit;  
  
  /** The warning message generated in case of a limit breach */
  private String warningMsg;


  /** Acts as a cache for threshold notifications; time of last notification, per type */
  private Map<String, Date> thresholdSendingMap = new HashMap<String, Date>();
  
  // - Init
  // --------------------------------------------------------------------------
  
  /** The group of guest accounts */
  private Group guestGroup;

  /**
   * Creates the controller and initializes its limits
   */
  public LimitController() {
    init();
  }

  /**
   * Initializes the channel configuration and the current member/workspace limits
   */
  @SuppressWarnings("deprecation")
  public void init() {
    // Channel and current version
    channel = Channel.getChannel();
    JcmsInfo jcmsInfo = channel.getJcmsInfo();
    
    // Initializes the current limits with the default
    workspaceLimit            = MAX_WORKSPACES;
    collaborativeSpaceLimit   = MAX_COLLABORATIVE_SPACES;
    memberLimit               = MAX_MEMBERS;
    dbmemberLimit             = MAX_DBMEMBERS;
    guestLimit                = MAX_GUESTS;
    documentLimit             = MAX_DBFILEDOCUMENT;
    languageLimit             = MAX_LANGUAGES;
    // The group may be null. The counting methods then skip the guest handling.
    guestGroup                = channel.getGroup("$id.jcmsplugin.collaborativespace.guestaccounts.group");
    
    // if there are additional packs...
    JcmsInfo.AdditionalPack additionalPack = jcmsInfo.getAdditionalPack();
    // A pack can only raise a limit, never lower it below the default. The defaults are assigned
    // first, so calling init again gives the same result.
    if (additionalPack != null) {
      // ...updates the limits if the pack limit is greater than the current limit
      if(additionalPack.workspaceLimit > workspaceLimit) {
        workspaceLimit          = additionalPack.workspaceLimit;
      }
      if(additionalPack.collaborativeSpaceLimit > collaborativeSpaceLimit) {
        collaborativeSpaceLimit = additionalPack.collaborativeSpaceLimit;
      }
      if(additionalPack.memberLimit > memberLimit) {
        memberLimit             = additionalPack.memberLimit;
      }
      if(additionalPack.dbmemberLimit > dbmemberLimit) {
        dbmemberLimit           = additionalPack.dbmemberLimit;
      }
      if(additionalPack.guestLimit > guestLimit) {
        guestLimit              = additionalPack.guestLimit;
      }
      if(additionalPack.documentLimit > documentLimit) {
        documentLimit = additionalPack.documentLimit;
      }  
      if (additionalPack.languageLimit > languageLimit) {
        languageLimit = additionalPack.languageLimit;
      }
    }

    // Every FAIL status built by checkLimit starts with this message.
    warningMsg = "This site does not respect the limits of this version of JCMS";
  }

  /**
   * Registers a {@link LimitControllerListener} on the limited types
   */
  public void registerLimitControllerListener() {
    // Registers this controller to the storables that are limited
    LimitControllerListener listener = new LimitControllerListener(this);
    // Store-based types get store listeners and Hibernate types get DB listeners; both paths end
    // in checkAlertThreshold.
    channel.addStoreListener(listener, Workspace.class, false);
    channel.addStoreListener(listener, Member.class, false);
    channel.addDBListener(listener, DBMember.class);
    channel.addDBListener(listener, DBFileDocument.class);
    try {
      // The collaborative space type is optional: when the class cannot be resolved, only the
      // other types are watched and the controller still works.
      Class collabspace = channel.getClass("generated.CollaborativeSpace");
      if (collabspace != null) {
        channel.addStoreListener(listener, collabspace, false);
      }
    } catch(ClassNotFoundException e) {}
  }

  
  // - Check all limits 
  // --------------------------------------------------------------------------
  
  /**
   * Checks all limits
   * 
   * @return the controller status; the first failed status found, 
   *         or OK if no limit has been breached
   */
  public ControllerStatus checkAllLimits() {
    
    // Verifies the workspace limit
    ControllerStatus workspaceStatus = checkWorkspaceLimit(false);
    // Checks run in this order with failAtLimit false, so only a count strictly above its limit
    // fails, and only the first breached limit is reported.
    if (workspaceStatus.hasFailed()) {
      return workspaceStatus;
    }
    // Verifies the collaborative space limit
    ControllerStatus collaborativeSpaceStatus = checkCollaborativeSpaceLimit(false);
    if (collaborativeSpaceStatus.hasFailed()) {
      return collaborativeSpaceStatus;
    }
    
    // Verifies the member limit
    ControllerStatus memberStatus = checkMemberLimit(false);
    if (memberStatus.hasFailed()) {
      return memberStatus;
    }
    // Verifies the DBMember limit
    ControllerStatus dbmemberStatus = checkDBMemberLimit(false);
    if (dbmemberStatus.hasFailed()) {
      return dbmemberStatus;
    }
    // Verifies the guest limit
    ControllerStatus guestStatus = checkGuestLimit(false);
    if (guestStatus.hasFailed()) {
      return guestStatus;
    }
    // Verifies the DBFileDocument limit
    ControllerStatus documentStatus = checkDBFileDocumentLimit(false);
    if (documentStatus.hasFailed()) {
      return documentStatus;
    }
    // Verifies the language limit
    ControllerStatus languageStatus = checkLanguageLimit(false);
    if (languageStatus.hasFailed()) {
      return languageStatus;
    }
    
    // returns the OK status if no limit has been breached
    return ControllerStatus.OK;
  }
  
  
  
  // - Generic limits
  // --------------------------------------------------------------------------
  
  /**
   *  
   * Generic check for a limit 
   * 
   * @param count the current number of elements
   * @param limit the max number 
   * @param name  the name of the elements checked
   * 
   * @param failAtLimit if true, computes the status FAIL for max <= number; 
   *                    if false, computes FAIL for max < number.  
   * @return the controller status that should be returned by DataController 
   *         implementations; FAIL if a failure occurred; OK otherwise.
   */
  private ControllerStatus checkLimit(int count, int limit, String name, boolean failAtLimit) {
    // Verifies the limit
    if (count >= limit && (failAtLimit || count != limit)) {
      return new ControllerStatus(warningMsg +  ": too many " + name + " (" + count + " / " + limit + ").");
    }
    return ControllerStatus.OK;
  }


  
  // - Workspace and collaborative space limits
  // --------------------------------------------------------------------------

  /**
   * Checks the workspace limit
   * 
   * @param failAtLimit if true, computes the status FAIL for max <= number; if false, computes FAIL for max < number.  
   * @return the controller status that should be returned by DataController 
   *         implementations ; OK if the creation of the workspace can be performed; 
   *         FAIL if a failure occurred
   */
  public ControllerStatus checkWorkspaceLimit(boolean failAtLimit) {
    return checkLimit(WorkspaceManager.getNonCollaborativeWorkspaceCount(), workspaceLimit, "workspaces", failAtLimit);
  }

  /**
   * Checks the collaborative space limit
   * 
   * @param failAtLimit if true, computes the status FAIL for max <= number; if false, computes FAIL for max < number. 
   * @return the controller status that should be returned by DataController 
   *         implementations ; OK if the creation of the collaborative space can be performed; 
   *         FAIL if a failure occurred
   */  
  public ControllerStatus checkCollaborativeSpaceLimit(boolean failAtLimit) {
    return checkLimit(WorkspaceManager.getCollaborativeSpaceCount(), collaborativeSpaceLimit, "collaborative spaces", failAtLimit);
  }

  
  
  // - Member limit
  // ------------------------------------------------------------------------
  
  /**
   * Checks the member limit
   * 
   * @param failAtLimit if true, computes the status FAIL for max <= number; if false, computes FAIL for max < number. 
   * @return the controller status that should be returned by DataController 
   *         implementations ; OK if the creation of the member can be performed; 
   *         FAIL if a failure occurred
   */    
  public ControllerStatus checkMemberLimit(boolean failAtLimit) {
    return checkLimit(getActiveMemberCount(), memberLimit, "members", failAtLimit);
  }
  
  public int getActiveMemberCount() {
    // Counts enabled account members, excluding guest group members when that group exists.
    AndDataSelector sel = new AndDataSelector(new Member.AccountSelector(),new Member.EnabledSelector());
    if (guestGroup != null) {
      sel = new AndDataSelector(sel, new ReverseDataSelector(new Member.GroupSelector(guestGroup)));
    }
    return Util.getSize(JcmsUtil.select(channel.getDataSet(Member.class), sel, null));    
  }

  //  - DBMember limit
  // ------------------------------------------------------------------------

  /**
   * Checks the DBMember limit
   * 
   * @param failAtLimit if true, computes the status FAIL for max <= number; if false, computes FAIL for max < number. 
   * @return the controller status that should be returned by DataController 
   *         implementations ; OK if the creation of the DBMember can be performed; 
   *         FAIL if a failure occurred
   */    
  public ControllerStatus checkDBMemberLimit(boolean failAtLimit) {
    return checkLimit(getActiveDBMemberCount(), dbmemberLimit, "DBMembers", failAtLimit);
  }

  
  @SuppressWarnings("unchecked")
  public int getActiveDBMemberCount() {
    // In fail-safe mode the database is not queried and the count is 0, so this limit cannot fail.
    if(Channel.getChannel().isFailSafeMode()) {
       return 0;
    }
    
    // All DBMember with usage 0 and a known password
    Criterion cBase = HibernateUtil.buildAndCriterion(
        Restrictions.eq("usage", 0),
        Restrictions.ne("password", "x")
    );
    // Base count: DBMembers with usage 0 whose password is not "x".
    int base = HibernateUtil.queryCount(DBMember.class, cBase);
    
    // No need to check guests if there is no guest group in the current app
    if(guestGroup == null) {
      // With no guest group, no DBMember is treated as a guest.
      return base;
    }
    
    // Use a criteria first to retrieve the ids of DBMembers with "x" passwords
    Criteria c = HibernateUtil.getSession().createCriteria(DBMember.class);
    c.add(Restrictions.eq("password", "x"));
    c.setProjection(Projections.id());

    // Transform the list of ids to a set of storable ids
    Set<Object> guestsDB = (Set<Object>) c.list().stream().map( id -> id + "_DBMember").collect(Collectors.toSet());
    
    // Use query handler on DBMember to retrieve the members of the guest group
    DBMemberQueryHandler qh = new DBMemberQueryHandler();
    qh.setGid(guestGroup.getId());
    qh.setUsage(0);
    // Collect results in a set for better performance in subSet operation
    Set<Object> activeDBMembers = qh.getIdResultList().stream().collect(Collectors.toSet());
    
    // Use subSet to get the guest group members that do not have an "x" password
    Set<Object> activeNotRegistered = Util.subSet(activeDBMembers, guestsDB);
    
    // Subtract them from the base
    return base - activeNotRegistered.size();
  }
  
  // - Guest limit
  // ------------------------------------------------------------------------

  /**
   * Checks the guest limit
   * 
   * @param failAtLimit if true, computes the status FAIL for max <= number; 
   *                    if false, computes FAIL for max < number. 
   * @return the controller status that should be returned by DataController 
   *         implementations ; OK if the creation of the guest can be performed; 
   *         FAIL if a failure occurred
   */    
  public ControllerStatus checkGuestLimit(boolean failAtLimit) {
    return checkLimit(getGuestCount(), guestLimit, "Guest", failAtLimit);
  }
  
  @SuppressWarnings("unchecked")
  public int getGuestCount()  {
    // In fail-safe mode no database query is made and no guests are counted.
    if(Channel.getChannel().isFailSafeMode()) {
       return 0;
    }
  
    if(guestGroup == null) {
      return 0;
    }
    
    Criteria c = HibernateUtil.getSession().createCriteria(DBMember.class);
    c.add(Restrictions.eq("password", "x"));
    c.setProjection(Projections.id());

    // Members with an "x" password, plus disabled members added below, form the set removed from
    // the guest set.
    Set<Object> ids = (Set<Object>) c.list().stream().map(id -> id + "_DBMember").collect(Collectors.toSet());
    
    // Excludes the ids of disabled members
    JcmsUtil.select(channel.getDataSet(Member.class), new Member.DisabledSelector(), null).stream()
      .map(member -> member.getId()).forEach(id -> ids.add(id));
    
    DBMemberQueryHandler qh = new DBMemberQueryHandler();
    qh.setGid(guestGroup.getId());
    qh.setUsage(0);
    
    Set<Object> dbGuests = qh.getIdResultList().stream().collect(Collectors.toSet());

    // Adds account guests
    JcmsUtil.select(channel.getDataSet(Member.class), new Member.GuestSelector(), null).stream()
       .map(member -> member.getId()).forEach(id -> dbGuests.add(id));
        
    // Guests are members of the guest group (usage 0) plus account guests, minus every id in the
    // exclusion set.
    return Util.getSize(Util.subSet(dbGuests, ids));
  }

  
  // - DBFileDocument limit
  // ------------------------------------------------------------------------

  /**
   * Checks the DB file document limit
   * 
   * @param failAtLimit if true, computes the status FAIL for max <= number; if false, computes FAIL for max < number. 
   * @return the controller status that should be returned by DataController 
   *         implementations ; OK if the creation of the document can be performed; 
   *         FAIL if a failure occurred
   */    
  public ControllerStatus checkDBFileDocumentLimit(boolean failAtLimit) {
    // Counts through Hibernate, while checkAlertThreshold counts the same type with
    // channel.getDataCount.
    return checkLimit(HibernateUtil.queryCount(DBFileDocument.class), documentLimit, "DBFileDocument", failAtLimit);
  }  

  
  // - Language limit
  // ------------------------------------------------------------------------

  /**
   * Checks the language limit
   * 
   * @param failAtLimit if true, computes the status FAIL for max <= number; if false, computes FAIL for max < number. 
   * @return the controller status that should be returned by DataController 
   *         implementations ; OK if the addition of the language can be performed; 
   *         FAIL if a failure occurred
   */    
  public ControllerStatus checkLanguageLimit(boolean failAtLimit) {
    int count = Util.getSize(channel.getLanguageList());
    return checkLimit(count, languageLimit, "languages", failAtLimit);
  }  

  /**
   * @return the maximum number of languages allowed in JCMS
   */
  public int getLanguageLimit() {
    return languageLimit;
  }

  
  // - Generic getters/setters for a limit
  // ------------------------------------------------------------------------  
  
  public int getLimit(Class<? extends Data> c) {
    if(c == Member.class)         return getMemberLimit();
    if(c == DBMember.class)       return getDBMemberLimit();
    if(c == DBFileDocument.class) return getDBFileDocumentLimit();
    if(c == Workspace.class)      return getWorkspaceLimit();
    // Compared by name since the collaborative space class is generated and may be absent. Guest
    // and language limits are not served here, and any other type gives 0.
    if("generated.CollaborativeSpace".equals(c.getName())) return getCollaborativeSpaceLimit();
    return 0;
  }
  
  void setLimit(Class<? extends Data> c, int limit) {
    // No-op unless the system property daldator.junit is true.
    if(!Util.toBoolean(System.getProperty("daldator.junit"), false)) {
      return;
    }
    if (c == Member.class)         this.memberLimit = limit;
    if(c == DBMember.class)       this.dbmemberLimit = limit;
    if(c == DBFileDocument.class) this.documentLimit = limit;
    if(c == Workspace.class)      this.workspaceLimit = limit;
    if("generated.CollaborativeSpace".equals(c.getName())) this.collaborativeSpaceLimit = limit;  
  }

  // - Member limit
  // ------------------------------------------------------------------------  
  
  /**
   * @return the maximum number of members allowed in JCMS
   */
  public int getMemberLimit() {
    return memberLimit;
  }

  // - DBMember limit
  // ------------------------------------------------------------------------
  
  /**
   * @return the maximum number of DBMembers allowed in JCMS
   */
  public int getDBMemberLimit() {
    return dbmemberLimit;
  }

  // - Guest limit
  // ------------------------------------------------------------------------  
  
  /**
   * @return the maximum number of guests (external users) allowed in JCMS
   */
  public int getGuestLimit() {
    return guestLimit;
  }

  /**
   * Sets the Guest max to limit.
   * This method should only be used for tests.
   * @param guestLimit the new guest limit
   */
  public void setGuestLimit(int guestLimit) {
    // No-op unless the system property daldator.junit is true.
    if(!Util.toBoolean(System.getProperty("daldator.junit"), false)) {
      return;
    }
    this.guestLimit = guestLimit;
  }
  
  // - DBFileDocument limit
  // ------------------------------------------------------------------------
  
  /**
   * @return the maximum number of documents in the DB allowed in JCMS
   */
  public int getDBFileDocumentLimit() {
    return documentLimit;
  }
  
  // - Workspace limit
  // ------------------------------------------------------------------------
  
  /**
   * @return the maximum number of workspaces allowed in JCMS
   */
  public int getWorkspaceLimit() {
    return workspaceLimit;
  }
  
  /**
   * @return the maximum number of collaborative spaces allowed in JCMS
   */
  public int getCollaborativeSpaceLimit() {
    return collaborativeSpaceLimit;
  }
  
  
  
  // - Threshold methods
  // --------------------------------------------------------------------------
  
  /**
   * Checks for limit threshold overflow and sends an alert
   * @param data Data whose type we have to check for limits and warnings
   */
  public void checkAlertThreshold(Data data) {
    // Only the main leader sends alerts, so other nodes of a cluster do not send the same alert
    // again.
    if (!channel.isMainLeader()) {
      // allows to avoid alert sending on multiple slaves
      return;
    }
    Class<? extends Data> clazz = data.getClass();
    boolean isGuest = false;
    if (data instanceof Workspace
        && ((Workspace) data).isCollaborativeSpace()) {
      try {
        clazz = (Class<? extends Data>) channel.getClass("generated.CollaborativeSpace");
      } catch (ClassNotFoundException e) {
        // not in the context of a collaborative space
        return;
      }
    } else if (data instanceof Member) {
      isGuest = ((Member) data).isGuest();
    }
    // name of the data type as defined in properties: 
    // "channel.add-pack.threshold.<name>=percent"
    String name = Util.getClassShortName(clazz);
    
    // The property value is a percentage of the limit. The default of 100 alerts only when the
    // count reaches the limit.
    int threshold = channel.getIntegerProperty(THRESHOLD_PREFIX_PROP + name, 100);
    
    long current;
    int limit;
    // Guests are members too, so this branch has to come before the Member branch. Otherwise
    // guests would be checked against the member limit.
    if (isGuest) {
      // guests are members too, so this case is checked first
      current = getGuestCount();
      limit = guestLimit;
      // guests have their own threshold property
      threshold = channel.getIntegerProperty(THRESHOLD_GUEST_PROP, 100);
    } else if (clazz == Member.class && !isGuest) {
      current = getActiveMemberCount();
      limit = memberLimit;
    } else if (clazz == DBMember.class && !isGuest) {
      current = getActiveDBMemberCount();
      limit = dbmemberLimit;
    } else if (clazz == DBFileDocument.class) {
      current = channel.getDataCount(DBFileDocument.class);
      limit = documentLimit;
    } else if (clazz == Workspace.class) {
      current = WorkspaceManager.getNonCollaborativeWorkspaceCount();
      limit = workspaceLimit;
    } else if ("CollaborativeSpace".equals(name)) {
      current = WorkspaceManager.getCollaborativeSpaceCount();
      limit = collaborativeSpaceLimit;
    } else {
      return;
    }
    
    // if creating the object reaches the limit, add it here.
    // NOTE: for DBMembers, if they already existed, they would already be counted
    // in the counting methods, and would not be taken into account in the call
    // channel.getDataSet(...).contains(data)
    if (!DBData.class.isAssignableFrom(clazz)              // it is not a DBData
        && !channel.getDataSet(data.getClass()).contains(data)) { // and it does not exist yet
      ++current; // we are creating it now
    }
    
    // Worked example: 9 of 10 gives 90, so a threshold of 90 alerts. With a limit of 0, a non-zero
    // count divides to Infinity and casts to Integer.MAX_VALUE, which always alerts, while a count
    // of 0 gives NaN, which casts to 0.
    int percentage = (int)(100d * ((double) current / limit));
    if (percentage < threshold) {
      return; // we don't reach the threshold
    }
    
    // This type string is also the throttling key, so guests and regular members are throttled
    // separately.
    sendThresholdAlert(isGuest ? "Guest" : Util.getClassShortName(clazz), percentage, current, limit);
  }
  
  /**
   * Sends an alert for the overflow of a threshold, if we're not subject to the time
   * buffer that limits the frequency of alerts
   * @param type        "Member", "DBMember",...
   * @param percentage  the effective percentage that has overflowed the set threshold
   * @param current     the current amount of objects
   * @param limit       the maximum amount allowed
   */
  private void sendThresholdAlert(final String type, final int percentage, final long current, final int limit) {
    // Alerts are throttled per type; within the interval, further threshold crossings are dropped,
    // not queued.
    if (!checkSendingMap(type)) {
      // the last message is too recent
      return;
    }
    
    new AlertBuilder(Alert.Level.WARNING, "admin", THRESHOLD_ALERT_NAME) {
      protected void addParams(Member recipient, Map<String, String> params, String lang) {
        params.put("percent", String.valueOf(percentage));
        params.put("currentSize", String.valueOf(current));
        params.put("maxSize", String.valueOf(limit));
        params.put("type", type);
      }
    }.sendAlert(channel.getAdminSet());
    
    // notifies the sending
    updateSendingMap(type);
  }

  /**
   * Checks whether a given type of object is allowed to send an alert.
   * In other words, has an alert already been sent recently for this type?
   * @param type the type of object, in its String name equivalent
   * @return true if a new message can be sent, false otherwise
   */
  private boolean checkSendingMap(String type) {
    Date before = thresholdSendingMap.get(type);
    if (before == null) {
      return true;
    }
    // The property is in minutes. The default 24 * 60 = 1440 minutes is 86,400,000 ms, one day.
    // The long factor keeps the product from overflowing int.
    return System.currentTimeMillis() - before.getTime() > channel.getIntegerProperty(THRESHOLD_ALERT_FREQ_PROP, 24 * 60) * 60000L;
  }

  /**
   * Records that an alert has just been sent, by notifying its type and date
   * @param type the type of object, in its String name equivalent
   */
  private void updateSendingMap(String type) {
    thresholdSendingMap.put(type, new Date());
  }
  
  /**
   * Resets the sending map, allowing immediate sending of alerts for all types
   */
  public void resetSendingMap() {
    // The next threshold crossing of any type sends an alert at once.
    thresholdSendingMap.clear();
  }
}
