package com.daldator.jcms;

import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.db.TransactionalAlarmListener;
import com.daldator.jdring.AlarmEntry;
import com.daldator.jdring.AlarmManager;
import com.daldator.jdring.PastDateException;
import com.daldator.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * <p>Runs a Thread associated with each Notification period type.</p>
 * <p>{@link #processNotification(int period)} get called when period is reached by default:</p>
 * <ul>
 *  <li>hourly</li>
 *  <li>daily (at 9 am)</li>
 *  <li>weekly (monday at 9 am)</li>
 *  <li>monthly (first day of the month at 9 am)</li>
 * </ul>
 */
public class NotificationManager implements JcmsConstants {

  public static final String REVISION = "$Revision: 136308 $";

  private static final Logger LOGGER = Logger.getLogger(NotificationManager.class);

  protected static final String NOTIFICATION_FOLLOWED_TYPES     = "notification.followed-types";

  protected static final String NOTIFICATION_FOLLOWED_TYPES_OFF = "notification.followed-types-off";

  /**
   * Reference to the {@link AlarmManager} to retrieve alarm information.
   */
  protected AlarmManager        alarmMgr;

  /**
   * Reference to the current Channel object.
   */
  protected Channel             channel;

  /** Selection mode: criteria of the member and of his groups */
  public static final int     USE_CRITERIA_GROUP_AND_MEMBER = 0;

  /** Selection mode: criteria of the member only */
  public static final int     USE_CRITERIA_MEMBER_ONLY      = 1;

  /** Selection mode: criteria of the groups only */
  public static final int     USE_CRITERIA_GROUP_ONLY       = 2;

  /**
   * Constructor for the NotificationManager.
   */
  public NotificationManager() {
    channel = Channel.getChannel();
    init();
  }

  /**
   * Start threads related to a period of time.
   *
   * @see #processNotification(int) where alarms call to perform tasks.
   */
  public void init() {
    LOGGER.info("Init the Notification Manager");
    // Counts every call, including retries. PastDateException retries stop once it reaches 10, and
    // it is never reset, so later explicit init() calls share the same budget.
    reinit++;
    alarmMgr = channel.getCommonAlarmManager();

    try {
      // Compute the period in minutes
      // We have to check if minuted notification is enabled
      if (channel.getBooleanProperty("notification.period.minute.enabled", false)) {
        // -1 leaves every schedule field open, so this fires every minute. It is registered only
        // when the property is true; otherwise minuteAlarmEntry stays null.
        minuteAlarmEntry = alarmMgr.addAlarm(-1, -1, -1, -1, -1, -1, new TransactionalAlarmListener() {
          @Override
          public void handleTransactionalAlarm(AlarmEntry entry) {
            processNotification(MINUTED);
          }
        });
      }

      SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

      // Compute the period in hours
      int hour = 0;
      // Keeps the start minute within one hour, e.g. 75 becomes 15. The alarm then fires once an
      // hour at that minute.
      int minutes = channel.getIntegerProperty("notification.period.hour.start.minutes", 0) % 60;

      hourAlarmEntry = alarmMgr.addAlarm(minutes, -1, -1, -1, -1, -1, new TransactionalAlarmListener() {
        @Override
        public void handleTransactionalAlarm(AlarmEntry entry) {
          processNotification(HOURLY);
        }
      });

      // Compute the period in days
      // Note: default start day-time is 9:00
      Calendar cal = Calendar.getInstance();
      // A value that cannot be parsed throws ParseException, which skips every alarm registered
      // after this point. The hourly alarm and any minute alarm stay active.
      cal.setTime(sdf.parse(channel.getProperty("notification.period.day.start.time", "9:00")));
      hour = cal.get(Calendar.HOUR_OF_DAY);
      int min = cal.get(Calendar.MINUTE);

      dayAlarmEntry = alarmMgr.addAlarm(min, hour, -1, -1, -1, -1, new TransactionalAlarmListener() {
        @Override
        public void handleTransactionalAlarm(AlarmEntry entry) {
          processNotification(DAILY);
        }
      });

      // Compute the period in weeks
      // Note: default start week-time is 9:00
      cal = Calendar.getInstance();
      cal.setTime(sdf.parse(channel.getProperty("notification.period.week.start.time", "9:00")));
      hour = cal.get(Calendar.HOUR_OF_DAY);
      min = cal.get(Calendar.MINUTE);
      // Note: default start week-day is 2 (MONDAY)
      int dayOfWeek = channel.getIntegerProperty("notification.period.week.start.day-of-week", 2);

      weekAlarmEntry = alarmMgr.addAlarm(min, hour, -1, -1, dayOfWeek, -1, new TransactionalAlarmListener() {
        @Override
        public void handleTransactionalAlarm(AlarmEntry entry) {
          processNotification(WEEKLY);
        }
      });

      // Compute the period in months
      // Note: default start month-time is 9:00
      Date date = sdf.parse(channel.getProperty("notification.period.month.start.time", "9:00"));
      cal = Calendar.getInstance();
      cal.setTime(date);
      hour = cal.get(Calendar.HOUR_OF_DAY);
      min = cal.get(Calendar.MINUTE);
      // Note: default start month-day is 1
      int dayOfMonth = channel.getIntegerProperty("notification.period.month.start.day-of-month", 1);

      // The day of month is passed through unchecked.
      monthAlarmEntry = alarmMgr.addAlarm(min, hour, dayOfMonth, -1, -1, -1, new TransactionalAlarmListener() {
        @Override
        public void handleTransactionalAlarm(AlarmEntry entry) {
          processNotification(MONTHLY);
        }
      });

      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Minuted notification : " + (minuteAlarmEntry == null ? "disabled" : minuteAlarmEntry));
        LOGGER.debug("Hourly  notification : " + (hourAlarmEntry == null ? "disabled" : hourAlarmEntry));
        LOGGER.debug("Daily   notification : " + (dayAlarmEntry == null ? "disabled" : dayAlarmEntry));
        LOGGER.debug("Weekly  notification : " + (weekAlarmEntry == null ? "disabled" : weekAlarmEntry));
        LOGGER.debug("Monthly notification : " + (monthAlarmEntry == null ? "disabled" : monthAlarmEntry));
      }
    } catch (ParseException e) {
      LOGGER.warn("ParseException while initializing the NotificationManager", e);
    } catch (final PastDateException e) {
      LOGGER.warn("PastDateException while initializing the NotificationManager");
      // Retries only after removing the alarms already added in this attempt, so a successful
      // retry leaves a single alarm per period.
      if (reinit < 10) {
        LOGGER.warn("Reinitializing the NotificationManager");
        removeAllAlarms(alarmMgr); // do not forget to remove the previous
                                   // alarms
        try {
          Thread.sleep(100); // just wait 100 ms before retrying
          // This re-enters init(), which increments reinit again and overwrites the alarm entry
          // fields.
          init();
        } catch (InterruptedException e1) {
          // On interruption the retry is abandoned and the manager may be left with no alarms.
          LOGGER.warn("An InterruptedException occured while trying to reinitialize the NotificationManager", e1);
        }
      }
    }
  }

  protected int        reinit = 0;

  protected AlarmEntry minuteAlarmEntry;

  protected AlarmEntry hourAlarmEntry;

  protected AlarmEntry dayAlarmEntry;

  protected AlarmEntry weekAlarmEntry;

  protected AlarmEntry monthAlarmEntry;

  /**
   * Remove all alarms (from the given AlarmManager)
   *
   * @param theManager
   *          . AlarmManager used as reference to the alarm removal
   */
  void removeAllAlarms(AlarmManager theManager) {
    theManager.removeAlarm(minuteAlarmEntry);
    theManager.removeAlarm(hourAlarmEntry);
    theManager.removeAlarm(dayAlarmEntry);
    theManager.removeAlarm(weekAlarmEntry);
    theManager.removeAlarm(monthAlarmEntry);
  }

  /**
   * Process notification for the given period type.
   *
   * @param period
   *          . Period to process the notification from
   */
  public void processNotification(int period) {

    // Mail goes out only when notification is enabled and this replica is the main leader. Other
    // replicas only log the call.
    boolean doSendMail = channel.isNotificationEnabled() && channel.isMainLeader();

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug((doSendMail ? "DO" : "DONT") + " processNotification(" + period + ") for urid '" + channel.getUrid() + "' (Notification " + (channel.isNotificationEnabled() ? "enabled" : "disabled") + ", Replica " + (channel.isMainLeader() ? "can" : "cannot") + " send mail)");
    }

    if (doSendMail) {
      // Each alarm firing starts its own thread, so the alarm callback returns at once and slow
      // runs for different periods can overlap.
      new NotificationThread(period).start();
    }
  }

  /** Define HOURLY period constant */
  public static final int     HOURLY          = 10;

  /** Define DAILY period constant */
  public static final int     DAILY           = 5;

  /** Define WEEKLY period constant */
  public static final int     WEEKLY          = 3;

  /** Define MONTHLY period constant */
  public static final int     MONTHLY         = 2;
  
  /** Define MINUTED period constant */
  public static final int     MINUTED         = 12;
  
  /**
   * Period values are not array indices; getPeriodLabel maps them to positions in PERIOD_LABELS,
   * where minute comes last.
   */
  public static final int[] PERIODS_1 = { MINUTED, HOURLY , DAILY , WEEKLY , MONTHLY };
  public static final int[] PERIODS_2 = {          HOURLY , DAILY , WEEKLY , MONTHLY };
  

  /** Define CREATE mutation type */
  @Deprecated
  public static final int     MUTATION_CREATE = 0;

  /**
   * Shares the value 0 with the deprecated MUTATION_CREATE, so the two are indistinguishable once
   * stored. A switch may name only one of them.
   */
  public static final int     MUTATION_PUBLISH = 0;
  /** Define MAJOR mutation type */
  public static final int     MUTATION_MAJOR  = 1;

  /** Define ALL mutation type */
  public static final int     MUTATION_ALL    = 2;


  /** Array of available mutation types */
  public static final int[]  MUTATION_TYPES = { MUTATION_PUBLISH, MUTATION_MAJOR, MUTATION_ALL }; 

  /** Array of available period labels */
  public static final String[] PERIOD_LABELS   = { "ui.work.notification.sch.hour", "ui.work.notification.sch.day", "ui.work.notification.sch.week", "ui.work.notification.sch.month", "ui.work.notification.sch.minute" };

  /** Define CHANGES specialUrid */
  public static final String  CHANGES         = "CHANGES";

  /** Define DELETIONS specialUrid */
  public static final String  DELETIONS       = "DELETIONS";

  /** Define PUB_COUNT specialUrid */
  public static final String  PUBCOUNT        = "PUBCOUNT";

  /**
   * Gets all available periods as defined for the possible notification periods in the properties:
   * notification.period.???.enabled
   *
   * @return the array of the available periods to listen notifications from
   */
  public static int[] getAvailablePeriods() {
    // Reads the property on every call, while init() reads it once. After a property change the
    // returned periods can disagree with the registered alarms until init() runs again.
    if (Channel.getChannel().getBooleanProperty("notification.period.minute.enabled", false)) {
      // The same shared array is returned on every call, so modifying it changes it for all
      // callers.
      return PERIODS_1;
    } else {
      return PERIODS_2;
    }
  }
  
  /**
   * Gets all available mutation types
   *
   * @return the array of the available mutation types 
   */
  public static int[] getAvailableMutationTypes() {
    // Returns the shared static array, not a copy.
    return MUTATION_TYPES;
  }

  /**
   * Get the period labels array
   *
   * @return the Array of labels for periods
   */
  public static String[] getPeriodLabels() {
    return PERIOD_LABELS;
  }

  /**
   * Retrieve the label to display for a given period index
   *
   * @param period
   *          . the period index (as defined into NotificationManager)
   * @return the String value of the label to display
   */
  public static String getPeriodLabel(int period) {
    switch (period) {
    case MINUTED:
      return PERIOD_LABELS[4];
    case HOURLY:
      return PERIOD_LABELS[0];
    case DAILY:
      return PERIOD_LABELS[1];
    case WEEKLY:
      return PERIOD_LABELS[2];
    case MONTHLY:
      return PERIOD_LABELS[3];
    default:
      return "-";
    }
  }

  /**
   * Retrieve the label to display for a given mutation type
   * 
   * @param mutationType
   * @return the String value of the label to display
   */
  public static String getMutationTypeLabel(int mutationType) {
    switch (mutationType) {
    case MUTATION_PUBLISH:
      return "ui.work.notification.mutation-publish";
    case MUTATION_MAJOR:
      return "ui.work.notification.mutation-major";
    case MUTATION_ALL:
      return "ui.work.notification.mutation-all";
    default:
      return "-";
    }
  }

  /**
   * Retrieve, from the given Member, the notification criteria that correspond to his own criteria if it does not use
   * any, or the set of union of criteria to get from groups if any, or if SELECTION_CRITERIA_USE_GROUP_AND_MEMBER is
   * outed, a merge of the criteria members uses and the ones of his groups (they overwrite members one)
   *
   * @param theMember
   *          . The member to send the notification to
   * @return the array of NotificationCriteria to perform a notification search on
   */
  public static NotificationCriteria[] getNotificationCriteria(Member theMember) {
    if (theMember == null) {
      return null;
    }

    Notification notification = theMember.getNotification();

    // A member without a Notification is treated as USE_CRITERIA_GROUP_AND_MEMBER, so it still
    // receives its groups' criteria.
    switch (notification == null ? USE_CRITERIA_GROUP_AND_MEMBER : notification.getSelectionCriteriaMode()) {
    case USE_CRITERIA_GROUP_ONLY:
      Set<NotificationCriteria> groupsCriteriaSet = getGroupsCriteriaSet(theMember);

      if (groupsCriteriaSet == null) {
        return null;
      }
      // getGroupsCriteriaSet returns a non-null set for a non-null member, so this yields an empty
      // array rather than null when no group has criteria.
      return groupsCriteriaSet.toArray(new NotificationCriteria[groupsCriteriaSet.size()]);

    case USE_CRITERIA_MEMBER_ONLY:
      return notification != null ? notification.getCriteria() : null;

    case USE_CRITERIA_GROUP_AND_MEMBER:
      groupsCriteriaSet = getGroupsCriteriaSet(theMember);
      if (groupsCriteriaSet == null) {
        groupsCriteriaSet = new HashSet<NotificationCriteria>();
      }
      if (notification != null) {
        for (int i = 0; notification.getCriteria() != null && i < Util.getSize(notification.getCriteria()); i++) {
          // Merging into a HashSet drops duplicates by NotificationCriteria equality and loses
          // ordering. Null entries in the member's array are kept as a null element.
          groupsCriteriaSet.add(notification.getCriteria()[i]);
        }
      }
      return groupsCriteriaSet.toArray(new NotificationCriteria[groupsCriteriaSet.size()]);

    default:
      // An unknown selection mode yields null, not an empty array.
      return null;
    }
  }

  /**
   * Retrieve, from the given Member, the set of unique notification criteria uses by his own groups.
   *
   * @param theMember
   *          . The member to send the notification to
   * @return the array of NotificationCriteria to perform a notification search on
   */
  public static Set<NotificationCriteria> getGroupsCriteriaSet(Member theMember) {
    if (theMember == null) {
      return null;
    }
    Group[] groups = theMember.getGroups();
    // Skips null groups and groups without a Notification. Returns an empty set, not null, when
    // nothing is found.
    Set<NotificationCriteria> groupsCriterias = new HashSet<NotificationCriteria>();
    for (int i = 0; groups != null && i < groups.length; i++) {
      if (groups[i] == null || groups[i].getNotification() == null) {
        continue;
      }
      NotificationCriteria[] groupCriterias = groups[i].getNotification().getCriteria();
      for (int j = 0; groupCriterias != null && j < groupCriterias.length; j++) {
        groupsCriterias.add(groupCriterias[j]);
      }
    }
    return groupsCriterias;
  }

  /**
   * Is the notification defined as default (all articles and reports, no criteria)
   *
   * @param notification
   * @return isDefault
   */
  public static boolean isDefault(Notification notification) {
    // A missing Notification counts as default.
    return notification == null || isDefault(notification.getCriteria(), notification.getSelectionCriteriaMode());
  }

  /**
   * Is the notification defined as default (all articles and reports, no criteria)
   *
   * @param criterias
   *          the criterias list
   * @param selectionMode
   *          the selection mode
   * @return isDefault
   */
  public static boolean isDefault(NotificationCriteria[] criterias, int selectionMode) {
    // Both conditions are required: empty criteria under any other selection mode is not default.
    return Util.isEmpty(criterias) && selectionMode == NotificationManager.USE_CRITERIA_GROUP_AND_MEMBER;
  }

  /**
   * Comparison is order-sensitive and pairwise, so the same criteria in a different order are not
   * the same. Null and zero-length arrays count as equal.
   */
  public static boolean isSameCriteria(NotificationCriteria[] criterias1, NotificationCriteria[] criterias2) {

    if (Util.isEmpty(criterias1) && Util.isEmpty(criterias2)) {
      return true;
    }
    if (Util.isEmpty(criterias1) && Util.notEmpty(criterias2) || Util.isEmpty(criterias2) && Util.notEmpty(criterias1)) {
      return false;
    }
    // Both arrays are non-empty here, so their lengths can be read.
    if (criterias1.length != criterias2.length) {
      return false;
    }

    for (int i = 0; i < criterias1.length; i++) {
      if (!isSameCriteria(criterias1[i], criterias2[i])) {
        return false;
      }
    }
    return true;
  }

  /**
   * Only mutation type, period type and query are compared. Author, dates, extension and maps are
   * ignored.
   */
  public static boolean isSameCriteria(NotificationCriteria nc1, NotificationCriteria nc2) {

    if (Util.isEmpty(nc1) && Util.isEmpty(nc2)) {
      return true;
    }
    if (nc1 != null && nc2 != null) {
      if (nc1.getMutationType() == nc2.getMutationType() &&
          nc1.getPeriodType() == nc2.getPeriodType()) {
        if (nc1.getQuery() == nc2.getQuery()) {
          return true;
        }
        // A null query and a non-null query are never the same.
        if (nc1.getQuery() != null && nc2.getQuery() != null) {
          return nc1.getQuery().equals(nc2.getQuery());
        }
      }
    }
    return false;
  }

  /**
   * Gets the notification mail subject in the given member language.
   * 
   * @param member
   * @return the notification mail subject
   */
  public static String getNotificationMailSubject(Member member) {
    // member must not be null.
    String language = member.getLanguage();
    String chName = Channel.getChannel().getName();
    String info = Alert.Level.INFO.getLabel(language);
    return JcmsUtil.glp(language, "ui.fo.notification.subject", chName, info);
  }

  /**
   * Get the List of types to be followed for a specific specialUrid. Combines system sub-type list and followed types
   * list
   *
   * @param specialUrid
   *          . The special URID referencing the type of tab needed (Creation or Update)
   * @return a List of types to be followed for a specific specialUrid
   */
  public static List getFollowedTypeList(String specialUrid) {
    Channel channel = Channel.getChannel();

    // default followed Types
    Collection followedTypesOn = getFollowedTypesOn();
    // When notification.followed-types names no usable type, every Content and UserContent subtype
    // is taken as the starting set.
    if (Util.isEmpty(followedTypesOn)) {
      followedTypesOn = new HashSet();
      followedTypesOn.addAll(channel.getSubTypeList(Content.class));
      followedTypesOn.addAll(channel.getSubTypeList(UserContent.class));
    }

    // remove types not followable
    Iterator iter = followedTypesOn.iterator();
    while (iter.hasNext()) {
      Class cl = (Class) iter.next();
      // canBeFollowed re-reads and re-parses both type properties for every candidate class.
      if (!canBeFollowed(cl)) {
        iter.remove();
      }
    }

    List followedTypeList = new ArrayList();

    // The result keeps the order of the channel's publication type list for specialUrid, not the
    // order of the property.
    List pubTypes = channel.getPublicationTypeList(specialUrid);
    Iterator typeIter = pubTypes.iterator();
    while (typeIter.hasNext()) {
      Class type = (Class) typeIter.next();
      if (followedTypesOn.contains(type)) {
        followedTypeList.add(type);
      }
    }

    return followedTypeList;
  }

  /**
   * @return the followedTypesOn
   */
  protected static Collection<Class<?>> getFollowedTypesOn() {
    Channel channel = Channel.getChannel();

    String[] followedTypeArray = Util.split(channel.getProperty(NOTIFICATION_FOLLOWED_TYPES, null), ", ");

    Set<Class<?>> followedTypesOn = new HashSet<Class<?>>();

    if (Util.notEmpty(followedTypeArray)) {
      for (int i = 0; i < followedTypeArray.length; i++) {
        try {
          // Unknown class names and classes that are not Publication subtypes are dropped
          // silently.
          Class type = channel.getClass(followedTypeArray[i]);
          if (Publication.class.isAssignableFrom(type)) {
            followedTypesOn.add(type);
          }
        } catch (ClassNotFoundException e) {
          // do nothing
        }
      }
    }
    return followedTypesOn;
  }

  /**
   * @return the followedTypesOff
   */
  protected static Collection<Class<?>> getFollowedTypesOff() {
    Channel channel = Channel.getChannel();

    String[] followedTypesArray = Util.split(channel.getProperty(NOTIFICATION_FOLLOWED_TYPES_OFF, null), ", ");

    Set<Class<?>> followedTypeOff = new HashSet<Class<?>>();

    if (Util.notEmpty(followedTypesArray)) {
      for (int i = 0; i < followedTypesArray.length; i++) {
        try {
          // Same filtering as getFollowedTypesOn: unresolvable names and non-Publication classes
          // are skipped.
          Class type = channel.getClass(followedTypesArray[i]);
          if (Publication.class.isAssignableFrom(type)) {
            followedTypeOff.add(type);
          }
        } catch (ClassNotFoundException e) {
          // do nothing
        }
      }
    }

    return followedTypeOff;
  }

  protected static Collection<Class<? extends Publication>> getInternalQueryHandlerDefaultFollowedTypes() {
    Set<Class<? extends Publication>> internalDefaultTypes = new HashSet<Class<? extends Publication>>();
    internalDefaultTypes.add(Content.class);
    internalDefaultTypes.add(UserContent.class);
    return internalDefaultTypes;
  }

  /**
   * @param type
   * @return whether the given Class can be followed by INTERNAL QUERY HANDLER
   */
  protected static boolean canBeFollowed(Class<?> type) {
    if (type == null) {
      return false;
    }
    
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("canBeFollowed: check class: " + type.getSimpleName());
    }

    // Check default followable types
    boolean followable = false;
    Collection defaultFollowedTypes = getInternalQueryHandlerDefaultFollowedTypes();
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("\tValidating default followed types ("+ Util.join(defaultFollowedTypes, ", ") +")");
    }
    for (Class followedType : (Collection<Class>)defaultFollowedTypes) {
      if (followedType.equals(type) || followedType.isAssignableFrom(type)) {
        if (LOGGER.isTraceEnabled()) {
          LOGGER.trace("\tdoes validate default class: " + followedType.getSimpleName());
        }
        followable = true;
        break;
      }
    }

    if (!followable) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("\tdoes NOT validate default classes");
      }
      return false;
    }

    // FollowedTypesOn check is open if the property is missing or empty
    followable = false;
    Collection followedTypesOn = getFollowedTypesOn();
    if (Util.isEmpty(followedTypesOn)) {
      followable = true;
    }
    else {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("\tValidating followed types ON ("+ Util.join(followedTypesOn, ", ") +")");
      }
      for (Class followedType : (Collection<Class>)followedTypesOn) {
        if (followedType.equals(type) || followedType.isAssignableFrom(type)) {
          if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("\tdoes validate followedTypesOn (" + followedType.getSimpleName() + ")");
          }
          followable = true;
          break;
        }
      }
      if (!followable && LOGGER.isTraceEnabled()) {
        LOGGER.trace("\tdoes NOT validate followedTypesOn (" + Util.join(followedTypesOn, ", ") + ")");
      }
    }

    // Check followedTypesOff only if followable is true
    if (followable) {
      Collection followedTypesOff = getFollowedTypesOff();
      if (Util.notEmpty(followedTypesOff)) {
        if (LOGGER.isTraceEnabled()) {
          LOGGER.trace("\tValidating followed types OFF ("+ Util.join(followedTypesOff, ", ") +")");
        }
        for (Class nonFollowedType : (Collection<Class>)followedTypesOff) {
          // Only the exact class is excluded. A subclass of an OFF type stays followable.
          if (nonFollowedType.equals(type)) {
            // strict comparison with type
            if (LOGGER.isTraceEnabled()) {
              LOGGER.trace("\tdoes NOT validate non-followable type: " + nonFollowedType.getSimpleName());
            }
            followable = false;
            break;
          }
        }
      }
    }
    
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("\tcanBeFollowed? " + followable);
    }
    return followable;
  }

  /**
   * Map used by JCMS Query Handler about NotificationCriteria to know which origin (member or one of its groups) are
   * responsible for this notification.
   * <p>
   * The map is formated this way:
   * Key = notificationCriteria.id and Value = member or one if its groups id
   *
   * @param member
   * @return
   */
  public static Map<String, String> getNotificationOriginMap(Member member) {
    // Returns an empty map, never null, for a null member.
    Map<String, String> originMap = new HashMap<String, String>();
    if (member == null) {
      return originMap;
    }
    Notification notification = member.getNotification();
    if (notification != null) {
      NotificationCriteria[] criterias = notification.getCriteria();
      if (criterias != null) {
        for (int i = 0; i < Util.getSize(criterias); i++) {
          if (criterias[i] != null) {
            originMap.put(criterias[i].getId(), member.getId());
          }
        }
      }
    }

    // Group entries are written after the member's own, so a criteria id shared with a group maps
    // to the group. Among groups, the last one in getGroups() order wins.
    Group[] groups = member.getGroups();
    if (Util.notEmpty(groups)) {
      for (int i = 0; i < groups.length; i++) {
        if (groups[i] != null && groups[i].getNotification() != null) {
          NotificationCriteria[] criterias = groups[i].getNotification().getCriteria();
          for (int j = 0; criterias != null && j < criterias.length; j++) {
            if (criterias[j] != null) {
              originMap.put(criterias[j].getId(), groups[i].getId());
            }
          }
        }
      }
    }

    return originMap;
  }

} // NotificationManager
