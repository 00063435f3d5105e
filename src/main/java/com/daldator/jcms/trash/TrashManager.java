package com.daldator.jcms.trash;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Content;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.RightPolicyManager;
import com.daldator.jcms.UserContent;
import com.daldator.jcms.db.TransactionalAlarmListener;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcms.media.MediaQueryFilter;
import com.daldator.jdring.AlarmEntry;
import com.daldator.jdring.AlarmListener;
import com.daldator.jdring.AlarmManager;
import com.daldator.util.DateUtil;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Manage trash behavior
 */
public class TrashManager implements JPropertiesListener {


  private static final Logger LOGGER = Logger.getLogger(TrashManager.class);

  private static final Channel CHANNEL = Channel.getChannel();


  // Workflow parameters name
  public static final String IS_AUTOMATIC_TRASH_DELETE = "jcms.trash.is-automatic-delete";

  // Properties
  public static final String PROP_AUTOMATIC_DELETE_ENABLED = "jcms.trash.automatic-delete.enabled";
  public static final String PROP_AUTOMATIC_DELETE_DELAY = "jcms.trash.automatic-delete.delay";
  public static final String PROP_AUTOMATIC_DELETE_SCHEDULE = "jcms.trash.automatic-delete.schedule";

  public static final String PROP_TRASHABLE_TYPES = "jcms.trash.trashable-types.types";
  public static final String PROP_UNTRASHABLE_TYPES = "jcms.trash.untrashable-types.types";

  public static final String PROP_FINAL_DELETE_ENABLED = "jcms.trash.final-delete.enabled";

  public static final Set<Class<? extends Publication>> TRASHABLE_TYPES_DEFAULT = Collections
      .unmodifiableSet(Util.getHashSet(Content.class, UserContent.class));

  public static final Set<Class<? extends Publication>> UNTRASHABLE_TYPES_DEFAULT = Collections
      .unmodifiableSet(Util.getHashSet());

  private static final AlarmManager ALARM_MGR = CHANNEL.getAlarmManager("JCMS Trash");

  /**
   * Field initialisers, including autoDeleteAlarmListener, run before this body, so loadProperties
   * can register the listener. Later property reloads go through propertiesChange.
   */
  private TrashManager() {
    loadProperties();
    CHANNEL.addPropertiesListener(this);

    RightPolicyManager.getInstance().addPolicyFilter(new TrashRightPolicyFilter());
  }

  /**
   * INSTANCE is declared after LOGGER, CHANNEL and ALARM_MGR. Static fields initialise in textual
   * order, so moving it above them would run the constructor against null fields.
   */
  private static final TrashManager INSTANCE = new TrashManager();

  public static TrashManager getInstance() {
    return INSTANCE;
  }

  // ------------------------------------------------------------------------
  // Automatic Delete of Trash Content
  // ------------------------------------------------------------------------

  /** Alarm listener that performs the automatic delete of trash content. */
  final AlarmListener autoDeleteAlarmListener = new TransactionalAlarmListener() {
    // The alarm stays registered when the feature is disabled, so the enabled flag is checked on
    // every run.
    @Override
    public void handleTransactionalAlarm(AlarmEntry ae) {
      // If disabled, we stop immediately
      if (!autoDeleteEnabled) {
        LOGGER.info("Automatic deletion of trashed publication is disabled");
        return;
      }

      final Set<Publication> toDelete = getPublicationsToDelete();
      if (Util.notEmpty(toDelete)) {
        LOGGER.info(
            "Starting automatic deletion of " + toDelete.size()
            + " publications currently in trash for more than " + autoDeleteDelay.toDays()
            + " days");

        // Collect ids of publications to delete
        final List<String> ids = JcmsUtil.dataCollectionToIdList(toDelete);

        // Process the deletion one by one, fetching the current version of each publication
        for (String pubId : ids) {
          Publication pub = CHANNEL.getPublication(pubId);

          // Publication no longer exists, probably deleted along with a previously deleted publication
          if (pub == null) {
            LOGGER.trace(
                "Publication " + pubId + " was no longer found during iteration, probably deleted by other invocation to performDelete on previous pub");
            continue;
          }

          // A failure on one publication is logged and the loop goes on with the next id.
          try {
            LOGGER.trace("Deleting... " + JcmsUtil.dataToString(pub));

            // Delete as the publication's op author, flagged as automatic delete
            pub.performDelete(pub.getOpAuthor(), Util.getHashMap(IS_AUTOMATIC_TRASH_DELETE, true));
          } catch (Exception e) {
            LOGGER.warn("Publication " + pubId + " could not be deleted automatically", e);
          }
        }

        LOGGER.info("Done.");

        // Reporting of next execution
        logNextAutomaticDeleteDate(ae, Level.INFO);
      } else {
        LOGGER.trace(
            "There are no publications in the trash older than " + autoDeleteDelay.toDays()
            + " days");

        // Reporting of next execution
        logNextAutomaticDeleteDate(ae, Level.TRACE);
      }
    }
  };

  /**
   * A null entry means registration failed. The alarm time is updated before the next date is
   * read.
   */
  private static void logNextAutomaticDeleteDate(AlarmEntry ae, Level level) {
    if (ae == null) {
      return;
    }

    ae.updateAlarmTime();
    Date nextAlarmDate = ae.getNextAlarmDate();
    if (nextAlarmDate != null) {
      LOGGER.log(
          level,
          "Next automatic deletion of Trash content is scheduled on "
              + DateUtil.formatRfc822Date(nextAlarmDate));
    }
  }

  // ------------------------------------------------------------------------
  // Properties management
  // ------------------------------------------------------------------------

  boolean autoDeleteEnabled = true;
  Duration autoDeleteDelay = Duration.ofDays(15);
  AlarmEntry autoDeleteAlarmEntry = null;
  Set<Class<? extends Publication>> trashableTypesSet = TRASHABLE_TYPES_DEFAULT;
  Set<Class<? extends Publication>> untrashableTypesSet = UNTRASHABLE_TYPES_DEFAULT;
  boolean finalDeleteEnabled = true;

  /**
   * Handle reload of properties and start alarm below when leader
   */
  public void propertiesChange(JProperties props) {
    loadProperties();
  }

  /**
   * Load properties and start alarm below when leader
   */
  void loadProperties() {
    autoDeleteEnabled = CHANNEL.getBooleanProperty(PROP_AUTOMATIC_DELETE_ENABLED, true);
    LOGGER.info(
        "Automatic deletion of trashed publication is "
            + (autoDeleteEnabled ? "enabled" : "disabled"));

    // The delay is read in days with a default of 15. For example, 30 gives a 30-day Duration used
    // as the age limit in getPublicationsToDelete.
    autoDeleteDelay = Duration.ofDays(CHANNEL.getIntegerProperty(PROP_AUTOMATIC_DELETE_DELAY, 15));
    LOGGER.info(
        "Publication are kept in trash for " + autoDeleteDelay.toDays()
            + " days before being permanently deleted automatically (if auto delete is enabled)");

    // Only the main leader schedules the alarm. Other nodes leave autoDeleteAlarmEntry as it was.
    if (CHANNEL.isMainLeader()) {
      autoDeleteAlarmEntry = registerAlarm(
          "Trash Automatic Delete",
          PROP_AUTOMATIC_DELETE_SCHEDULE,
          "00 6 * * * *",
          autoDeleteAlarmListener,
          autoDeleteAlarmEntry);
    }

    // Once properties are loaded, final delete stays off unless the property enables it.
    finalDeleteEnabled = CHANNEL.getBooleanProperty(PROP_FINAL_DELETE_ENABLED, false);

    trashableTypesSet = loadTypeSet(PROP_TRASHABLE_TYPES, TRASHABLE_TYPES_DEFAULT);
    LOGGER.info(
        "The following Publication class (and their subclasses) are authorized in trash : "
            + trashableTypesSet.stream().map(Class::getName).collect(Collectors.joining(", ")));

    untrashableTypesSet = loadTypeSet(PROP_UNTRASHABLE_TYPES, UNTRASHABLE_TYPES_DEFAULT);
    LOGGER.info(
        "The following Publication class (and their subclasses) are NOT authorized in trash : "
            + untrashableTypesSet.stream().map(Class::getName).collect(Collectors.joining(", ")));
  }

  /**
   * The previous entry is removed first so reloads do not stack alarms. On an invalid schedule,
   * null is returned and the task stays unscheduled until a valid reload.
   */
  private static AlarmEntry registerAlarm(
      String friendlyName,
      String propertyName,
      String defaultSchedule,
      AlarmListener alarmListener,
      AlarmEntry currentAlarmEntry) {
    if (currentAlarmEntry != null) {
      ALARM_MGR.removeAlarm(currentAlarmEntry);
    }

    String schedule = Util.getString(CHANNEL.getProperty(propertyName, ""), defaultSchedule);
    try {
      currentAlarmEntry = new AlarmEntry(schedule, alarmListener);
      ALARM_MGR.addAlarm(currentAlarmEntry);

      LOGGER.info(friendlyName + " schedule: " + schedule);

      // Reporting of next execution
      logNextAutomaticDeleteDate(currentAlarmEntry, Level.INFO);

      return currentAlarmEntry;
    } catch (Exception e) {
      LOGGER.warn(
          friendlyName + " Alarm could not be registered, check schedule specified in "
              + propertyName,
          e);
      return null;
    }
  }

  /**
   * Load a property value as a list of JCMS classes and convert them into a {@link Set}.
   * 
   * @param propertyName the name of the property to load
   * @param defaultTypes default value if the property is not specified or if all names of types are wrong.
   */
  @SuppressWarnings("unchecked")
  private static Set<Class<? extends Publication>> loadTypeSet(
      String propertyName,
      Set<Class<? extends Publication>> defaultTypes) {
    // Load valid classes from given type names
    Set<Class<? extends Publication>> result = new HashSet<>();
    // A missing property gives no names. Names that cannot be loaded, or that are not Publication
    // classes, are logged and skipped.
    List<String> typeNames = Util.splitToList(CHANNEL.getProperty(propertyName, null), null);
    if (typeNames != null) {
      for (String typeName : typeNames) {
        try {
          Class<?> typeClass = CHANNEL.getClass(typeName);
          if (Publication.class.isAssignableFrom(typeClass)) {
            result.add((Class<? extends Publication>) typeClass);
          } else {
            LOGGER.warn(
                "'" + typeName + "' is not a valid Publication class and will be ignored. Fix this class name in property '"
                    + propertyName + "'");
          }
        } catch (Exception e) {
          LOGGER.warn(
              "'" + typeName
                  + "' could not be loaded and will be ignored. Fix this class name in property '"
                  + propertyName + "'");
        }
      }
    }

    // We use default types if we have no valid types
    if (result.isEmpty()) {
      // The shared unmodifiable default set is returned as is, so callers must not modify the
      // result.
      result = defaultTypes;
    }

    return result;
  }

  // ------------------------------------------------------------------------
  // Main methods for usage
  // ------------------------------------------------------------------------

  public boolean isAutoDeleteEnabled() {
    return autoDeleteEnabled;
  }

  public Duration getAutoDeleteDelay() {
    return autoDeleteDelay;
  }

  public Set<Class<? extends Publication>> getTrashableTypes() {
    return trashableTypesSet;
  }

  public Set<Class<? extends Publication>> getUntrashableTypes() {
    return untrashableTypesSet;
  }

  /**
   * Precedence is exact untrashable, then exact trashable, then untrashable superclass, then
   * trashable superclass. With Content trashable, a listed untrashable subclass is refused. With
   * Content untrashable, a subclass listed as trashable is accepted.
   */
  public boolean isTrashableClass(Class<? extends Publication> type) {
    if (type == null) {
      return false;
    }

    if (untrashableTypesSet.contains(type)) {
      return false;
    } else if (trashableTypesSet.contains(type)) {
      return true;
    } else if (untrashableTypesSet.stream().anyMatch(t -> t.isAssignableFrom(type))) {
      return false;
    } else {
      return trashableTypesSet.stream().anyMatch(t -> t.isAssignableFrom(type));
    }
  }

  public boolean isFinalDeleteEnabled() {
    return finalDeleteEnabled;
  }

  public boolean proposeTrashAction(Publication pub) {
    if (pub == null) {
      return false;
    }

    // The runtime class is checked, so subclasses are matched by isTrashableClass.
    Class<? extends Publication> pubType = pub.getClass();
    // 1884: pstatus of trashed publications
    return isTrashableClass(pubType) && pub.getPstatus() != 1884;
  }

  /**
   * A publication that cannot be trashed is always offered final delete, so every non-null
   * publication gets at least one of the two actions.
   */
  public boolean proposeFinalDeleteAction(Publication pub, Member loggedMember) {
    if (pub == null || loggedMember == null) {
      // Something wrong has happened
      return false;
    }

    if (loggedMember.isAdmin()) {
      // Admin can do whatever he wants
      return true;
    }

    if (isFinalDeleteEnabled()) {
      // Final delete is enabled by configuration
      return true;
    }

    // Final delete is enabled if trash action is disabled
    return !proposeTrashAction(pub);
  }


  /**
   * Computes the list of publications that should be deleted because they are older than 'PROP_AUTOMATIC_DELETE_DELAY'
   * days. This method does not remove them, it only prepares the list.
   */
  Set<Publication> getPublicationsToDelete() {
    // Rights come from the default admin, plus the thread flag read by TrashRightPolicyFilter.
    QueryHandler qh = new QueryHandler();

    // This enable flag is used to identify Automatic delete and adapt the way we handle some management (right-policy)
    qh.setAttribute(IS_AUTOMATIC_TRASH_DELETE, true);

    // As the QueryHandler is not created with loggedMember, we indicate that
    // we call it as an admin so we have all rights for this query.
    qh.setLoggedMember(Channel.getChannel().getDefaultAdmin());

    // Search all publication types
    qh.setTypes(Publication.class.getName());
    qh.getQueryFilterContext().put(MediaQueryFilter.CTXT_SHOW_ALL_MEDIA, Boolean.TRUE);
    // Ignoring default types keeps the search on every Publication type.
    qh.setIgnoreDefaultTypes(true);

    // We only want the ones that are in the trash
    qh.setSearchInTrash(true);
    qh.setCheckPstatus(false);
    qh.setPstatus(String.valueOf(1884));

    // We only want those that are older than PROP_AUTOMATIC_DELETE_DELAY days
    qh.setDateType("mdate");
    // Only publications whose mdate is before now minus the delay are selected. With 15 days,
    // anything modified within the last 15 days is kept.
    qh.setEndDate(DateUtil.asDate(Instant.now().minus(autoDeleteDelay)));

    // Don't want only a portion of the results
    qh.setPagerAll(true);

    // Flag the thread as running an automatic delete while the query is executed
    try {
      // The flag is set only while the query runs, not during the deletions. It is removed in
      // finally so a reused thread never keeps it after an exception.
      isAutomaticTrashDelete.set(true);
      return qh.getResultSet();
    } finally {
      isAutomaticTrashDelete.remove();
    }
  }

  /**
   * Check if we are currently running an automatic deletion of trash content, otherwise returns "false".
   * 
   * @see #getPublicationsToDelete()
   */
  static ThreadLocal<Boolean> isAutomaticTrashDelete = new ThreadLocal<>();

  /**
   * An unset flag counts as false.
   */
  static boolean isAutomaticTrashDelete() {
    Boolean bool = isAutomaticTrashDelete.get();
    return bool != null && bool;
  }

}
