package com.daldator.jcms.application;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.accesscontrol.AccessControlManager;
import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.alert.AlertBuilder;
import com.daldator.jcms.application.json.Application;
import com.daldator.jcms.application.json.ApplicationLauncher;
import com.daldator.jcms.application.json.ApplicationLauncherTab;
import com.daldator.jcms.application.json.CleanedApplication;
import com.daldator.jcms.application.json.CleanedApplicationLauncher;
import com.daldator.jcms.application.json.CleanedApplicationLauncherTab;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.jcms.dbmember.DBMemberQueryUtil;
import com.daldator.jcms.handler.MemberQueryHandler;
import com.daldator.jcms.memberpreference.MemberPreference;
import com.daldator.jcms.memberpreference.MemberPreferenceManager;
import com.daldator.jcms.shortcut.AbstractShortcut;
import com.daldator.jcms.uicomponent.topbar.TopbarApplicationItem;
import com.daldator.jcms.uicomponent.topbar.TopbarManager;
import com.daldator.jdring.AlarmEntry;
import com.daldator.jdring.AlarmManager;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.ObjectIntTreeMap;
import com.daldator.util.Util;

import generated.Shortcut;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;

/**
 * <p>
 * The ApplicationManager handles the jcms core application launcher logic.
 * </p>
 */
public final class ApplicationManager implements JPropertiesListener {

  private static final String APPSTORE_DEPARTMENTS_ENABLED_PROP                     = "appstore.departments.enabled";

  private static final String LOAD_JPLATFORM10_APPLICATION_PROP                     = "applications.load-jplatform10-application";

  /**
   * VID of the type root category for shortcut
   */
  public static final String  SHORTCUT_TYPE_CATEGORY_VID                            = "$id.application.shortcut.category";

  /**
   * VID of the member preferences we use to store application launcher configuration
   */
  public static final String  MBR_PREF                                              = "core.application.launcher";

  private static final Logger LOGGER                                                = Logger.getLogger(ApplicationManager.class);

  public static final String  INSTALL_RECOMPUTE_SCHEDULE_PROP                       = "applications.install-count-recompute-schedule";

  public static final String  INSTALL_RECOMPUTE_DEFAULT_SCHEDULE                    = "00 5 * * * *";

  public static final String  INSTALL_RECOMPUTE_ALARM                               = "InstallCountRecompute";

  /**
   * Name of the alert sent when an application is deployed
   */
  public static final String  DEPLOY_ALERT_NAME                                     = "deploy";

  public static final String  ALERT_DOMAIN                                          = "application";

  public static final String  ADMIN_ALERT_DOMAIN                                          = "admin";

  /**
   * Created eagerly at class load, so the first use of the class runs init, which reads the
   * channel, may start a recompute and registers the properties listener.
   */
  private static final ApplicationManager SINGLETON = new ApplicationManager();
  
  private ObjectIntTreeMap installCountMap = new ObjectIntTreeMap();

  private Map<String, ObjectIntTreeMap> installCountPerOrganizationGroupMap = new HashMap<>();

  private static boolean isInstallCountCacheInitialized = false;

  private static volatile boolean isRecomputingInstallCountCache = false;

  private Category            typeRoot;

  /**
   * Holds true until initProperties reads the property.
   */
  private boolean isDepartmentEnabled = true;

  private ApplicationManager() {
    init();
  }

  public static ApplicationManager getInstance() {
    return SINGLETON;
  }

  private void init() {
    initProperties();
    initInstallCountMap();
    initInstallCountRecomputeAlarm();
    Channel.getChannel().addPropertiesListener(this);
  }

  private void initInstallCountRecomputeAlarm() {
    Channel channel = Channel.getChannel();
    String schedule = channel.getProperty(INSTALL_RECOMPUTE_SCHEDULE_PROP, INSTALL_RECOMPUTE_DEFAULT_SCHEDULE);
    AlarmManager alarmManager = channel.getAlarmManager(INSTALL_RECOMPUTE_ALARM);
    // Clears any alarm already registered under this name so only one schedule is active.
    alarmManager.removeAllAlarms();
    ApplicationInstallCountAlarmListener alarmListener = new ApplicationInstallCountAlarmListener();
    try {
      // A schedule string AlarmEntry cannot parse is only logged. Counts are then recomputed only
      // on demand.
      alarmManager.addAlarm(new AlarmEntry(schedule, alarmListener));
    } catch (Exception e) {
      LOGGER.info("Cannot instanciate alarm entry for given schedule (Therefore install count won't be recomputed automatically) : " + schedule, e);
    }
    LOGGER.info("Initialize install count alarm recomputing. Next recompute: " + alarmManager.getNextAlarm());
  }

  private void initInstallCountMap() {
    // Starts a recompute only if none has completed and none is already running.
    if (!isInstallCountCacheInitialized && !isRecomputingInstallCountCache) {
      recomputeInstallCountCache();
    }
  }

  // Implements JPropertiesListener
  @Override
  public void propertiesChange(JProperties props) {
    // Only typeRoot and the departments flag are refreshed. The recompute schedule is read once at
    // construction, so changing it takes effect only when a new instance is built.
    initProperties();
  }

  private void initProperties() {
    typeRoot = Channel.getChannel().getCategory(SHORTCUT_TYPE_CATEGORY_VID);
    isDepartmentEnabled = Channel.getChannel().getBooleanProperty(APPSTORE_DEPARTMENTS_ENABLED_PROP, true);
  }

  /**
   * 
   * @return if the a launcher reset is running
   */
  public boolean isResetApplicationLauncherRunning() {
    return isResetApplicationLauncherRunning;
  }
  
  /**
   * 
   * @return true if an application is being deployed
   */
  public boolean isDeployApplicationToLauncherRunning() {
    return isDeployApplicationToLauncherRunning;
  }

  /**
   * 
   * @return if the organization's departments are enabled.
   */
  public boolean isDepartmentEnabled() {
    return isDepartmentEnabled;
  }

  public static final String ACL_CAN_USE_APPLICATION_LAUNCHER    = "feature/topbar/application-launcher";
  /**
   * 
   * @param member member
   * @return true if member has access to use application launcher
   */
  public boolean canUseApplicationLauncher(Member member) {
    return AccessControlManager.getInstance().checkAccessIfAclExists(member, ACL_CAN_USE_APPLICATION_LAUNCHER, null);
  }

  public static final String ACL_CAN_USE_APPLICATION_LAUNCHER_CATALOG_ADMINISTRATION    = "feature/app-catalog/administration";
  /**
   * <p>
   * Rights to administrate the application launcher in a global way (i.e. you can add or remove apps from all users)
   * </p>
   * @param member member
   * @return true if the member can administrate applications from store appstore
   */
  public boolean canUseApplicationLauncherCatalogAdministration(Member member) {
    // A null member never gets catalog administration rights.
    if (member == null) {
      return false;
    }
    return member.checkAccess(ACL_CAN_USE_APPLICATION_LAUNCHER_CATALOG_ADMINISTRATION, null);
  }

  /**
   * 
   * @param shortcut shortcut
   * @param member member
   * @return true if app is already installed for given member
   */
  public boolean isApplicationInstalled(AbstractShortcut shortcut, Member member) {
    if (shortcut == null || member == null) {
      return false;
    }

    // Builds the member's full launcher on every call.
    InstalledApplications alreadyInstalledTabsMap = getAlreadyInstalledTabsMap(member);
    return alreadyInstalledTabsMap != null && shortcut != null && alreadyInstalledTabsMap.isAppInstalled(shortcut.getId());
  }

  /**
   * 
   * @param member member
   * @return true if the member can recompute application installed count
   */
  public boolean canRecomputeInstallCountCache(Member member) {
    return canAdministrateApplications(member);
  }

  /**
   * 
   * @param member member
   * @return true if the given member is able to administrate applications
   */
  public boolean canAdministrateApplications(Member member) {
    if (member == null) {
      return false;
    }
    if (!getInstance().canUseApplicationLauncherCatalogAdministration(member)) {
      return false;
    }
    return true;
  }

  public Category getTypeRoot() {
    return typeRoot;
  }

  /**
   * Recompute the cache of number of times each applications are installed.
   */
  public synchronized void recomputeInstallCountCache() {
    // The static flag keeps a second request from starting while one is running. The worker clears
    // it in its finally block, whatever the outcome.
    if (isRecomputingInstallCountCache) {
      return;
    }
    // The cache is marked uninitialized for the duration of the run, but the previous maps stay
    // readable until the swap below.
    isInstallCountCacheInitialized = false;
    isRecomputingInstallCountCache = true;

    // When the daldator.junit system property is true, the work runs synchronously so tests see the
    // new counts as soon as this returns.
    if (Util.toBoolean(System.getProperty("daldator.junit"), false)) {
      recomputeInCurrentThread();
    } else {
      recomputeInNewThread();
    }
  }

  private void recomputeInCurrentThread() {
    // Counts are built in fresh local maps and swapped in only after a full successful pass.
    // Readers see either the previous complete counts or the new ones, and a failed run leaves the
    // previous maps in place.
    final ObjectIntTreeMap installCountMap = new ObjectIntTreeMap();
    final Map<String, ObjectIntTreeMap> groupCountMap = new HashMap<>();
    
    boolean isJUnitTest = Util.toBoolean(System.getProperty("daldator.junit"), false);
    if (isJUnitTest) {
      // A transaction is opened only in test mode, and the finally block closes the session only
      // in that mode.
      HibernateUtil.beginTransaction();
    }

    LOGGER.info("Recomputing install count cache");
    try {
      for (ApplicationLauncher appLauncher : getAllModifiedApplicationLauncher()) {

        // The member has been deleted
        if (appLauncher.getOwner() == null) {
          continue;
        }

        List<String> shortcutIds = getApplicationLauncherShortcutIds(appLauncher);
        // Launchers with no applications contribute nothing to any count.
        if (Util.isEmpty(shortcutIds)) {
          continue;
        }

        shortcutIds.stream().forEach(shortcutId -> {
          if (Util.notEmpty(shortcutId)) {
            installCountMap.inc(shortcutId);
          }
        });
        
        if (Util.notEmpty(appLauncher.getOwner().getOrganizationGroupSet())) {
          for (Group group: appLauncher.getOwner().getOrganizationGroupSet()) {
            if (group != null) {
              ObjectIntTreeMap departmentMap = groupCountMap.computeIfAbsent(group.getId(), k -> new ObjectIntTreeMap());
              shortcutIds.stream().forEach(shortcutId -> {
                if (Util.notEmpty(shortcutId)) {
                  departmentMap.inc(shortcutId);
                }
              });
            }
          }
        }
      }

      this.installCountMap = installCountMap;
      this.installCountPerOrganizationGroupMap = groupCountMap;
      LOGGER.info("Install count cache has been updated successfully");
      // This is set only after a successful pass, so after a failure isInstallCountInitialized
      // stays false and a later call can retry.
      isInstallCountCacheInitialized = true;
    } catch (Throwable t) {
      LOGGER.warn("An exception occured while recomputing  install count", t);
    } finally {
      if (isJUnitTest) {
        HibernateUtil.closeSession();
      }
      isRecomputingInstallCountCache = false;
    }
  }

  private void recomputeInNewThread() {
    Runnable runnable = () -> {
      recomputeInCurrentThread();
    };
    Thread t = new Thread(runnable);
    // A named thread so the recompute can be spotted in thread dumps. It is not a daemon thread.
    t.setName("ApplicationManager-RecomputeInstallCountThread");
    t.start();
  }

  /**
   * 
   * @return true if the install count cache is initialized
   */
  public boolean isInstallCountInitialized() {
    return isInstallCountCacheInitialized;
  }

  /**
   * 
   * @return average number of installed application for each member
   */
  public int getAverageInstallCount() {
    // Integer division truncates: 7 installs over 3 stored launchers gives 2. The divisor counts
    // every parseable stored launcher, including those of deleted members or with no apps, and
    // reads them from the database on each call.
    int total = installCountMap.getSum();
    int installedMember = Util.getSize(getAllModifiedApplicationLauncher());
    if (total == 0 || installedMember == 0) {
      return 0;
    }
    return total / installedMember;
  }

  /**
   * 
   * @param app app
   * @return number of time app is installed
   */
  public int getInstallCount(Application app) {
    // Apps missing from the last recompute report 0.
    return installCountMap.getInt(app.getShortcutId(), 0);
  }

  /**
   * 
   * @return the total number of installed applications launcher. If a member has installed 3 different applications it counts for 3.
   */
  public int getTotalInstallCount() {
    return installCountMap.getSum();
  }
  
  public Set<String> getDepartmentShortcutIds(Group group) {
    if (group == null) {
      return null;
    }
    
    ObjectIntTreeMap groupMap = installCountPerOrganizationGroupMap.get(group.getId());
    if (Util.isEmpty(groupMap)) {
      return null;
    }
    
    return (Set) groupMap.keySet();
  }

  /**
   * @param app app
   * @param mbr member whose departments are counted
   * @return the amount of time the app was installed in all departments
   */
  public int getInstallOrganizationGroupCount(Application app, Member mbr) {
    // Zero is returned until a recompute has stored per-department counts, and for members in no
    // department.
    if (installCountPerOrganizationGroupMap == null || Util.isEmpty(installCountPerOrganizationGroupMap)) {
      return 0;
    }
    
    if (Util.isEmpty(mbr.getOrganizationGroupSet())) {
      return 0;
    }
    
    // The counts of all the member's departments are summed. An app counted 4 times in one
    // department and 2 in another gives 6 for a member of both.
    int total = 0;
    for (Group group: mbr.getOrganizationGroupSet()) {
      ObjectIntTreeMap groupMap = installCountPerOrganizationGroupMap.get(group.getId());
      if (groupMap != null) {
        total += groupMap.getInt(app.getShortcutId(), 0);
      }
    }
    
    return total;
  }

  /**
   * 
   * @return the default app launcher
   */
  public ApplicationLauncher getDefaultApplicationLauncher() {
    String rawDefaultAl = MemberPreferenceManager.getInstance().getDefaultPreference(MBR_PREF);
    ObjectMapper mapper = new ObjectMapper();

    ApplicationLauncher res = null;
    try {
      res = mapper.readValue(rawDefaultAl, ApplicationLauncher.class);
    } catch (IOException e) {
      LOGGER.warn("Cannot instanciate default application launcher", e);
    }
    return res;
  }

  /**
   * <p>
   * Set a default app launcher for the given department
   * </p>
   * @param department department
   * @param appLauncherInJson app launcher in json format
   * @return  true if the app launcher has correctly been saved
   */
  public boolean saveDefaultApplicationLauncher(Group department, String appLauncherInJson) {
    if (department == null) {
      return false;
    }
    
    // Save default application launcher
    MemberPreferenceManager.getInstance().saveDefaultPreference(MBR_PREF + department.getId(), appLauncherInJson);
    return true;
  }

  /**
   * <p>
   * Given a group, its first parent that belongs to the organization is returned.
   * </p>
   * @param group group
   * @return  the parent department group, or null if there is none
   */
  private Group getParentDepartmentGroup(Group group) {
    Group orgRootGroup = Channel.getChannel().getOrganizationRootGroup();
    if (orgRootGroup == null) {
      return null;
    }
    // Returns null when none of the group's parents lies under the organization root. With several
    // such parents, the one returned depends on set order.
    return (Group) Util.getFirst(Util.interSet(group.getParentSet(), orgRootGroup.getDescendantSet()));
  }

  /**
   * <p>
   * Check if the given department has a custom app launcher set.
   * </p>
   * @param department department
   * @return true if department has a custom app launcher.
   */
  public boolean hasCustomApplicationLauncher(Group department) {
    if (Channel.getChannel().getOrganizationRootGroup() == null) {
      return false;
    }

    if (department == null) {
      return false;
    }
    
    if (MemberPreferenceManager.getInstance().getDefaultPreference(MBR_PREF + department.getId()) == null) {
      return false;
    }

    return true;
  }
  
  /**
   * 
   * @param group group
   * @return the application launcher of the given group, inherited from its parent departments or the default one if none has been set
   */
  public ApplicationLauncher getDefaultApplicationLauncher(Group group) {
    
    if (Channel.getChannel().getOrganizationRootGroup() == null) {
      return getDefaultApplicationLauncher();
    }
    
    if (group == null) {
      return null;
    }
    
    Group orgGroup = group;
    // Department launchers are stored as default preferences keyed by MBR_PREF with the group id
    // appended, with no separator: "core.application.launcher" + groupId.
    String rawDepAl = MemberPreferenceManager.getInstance().getDefaultPreference(MBR_PREF + group.getId());
    
    // No AL specific to user's department, get first available in user's parents and last alternative being the default application launcher
    Group depGroup = getParentDepartmentGroup(orgGroup);
    // Walks up through parent departments until one has a launcher, and ends at the global default
    // when no ancestor has one.
    if (rawDepAl == null && depGroup != null) {
      return getDefaultApplicationLauncher(depGroup);
    }
    
    if (rawDepAl == null) {
      return getDefaultApplicationLauncher();
    }
    
    // Return AL specific to user's organization group
    ApplicationLauncher depAl = null;
    ObjectMapper mapper = new ObjectMapper();
    try {
      depAl = mapper.readValue(rawDepAl, ApplicationLauncher.class);
    } catch (IOException e) {
      // A department launcher that cannot be parsed yields null rather than the global default.
      LOGGER.debug(e.getMessage());
    }
    
    return depAl;
  }

  /**
   * <p>
   * Get the group that will be used to set default application launcher of given department
   * </p>
   * @param group group
   * @return group
   */
  public Group getDefaultApplicationLauncherGroup(Group group) {
    Channel channel = Channel.getChannel();

    if (channel.getOrganizationRootGroup() == null) {
      return null;
    }

    if (group == null) {
      return null;
    }

    // The organization root is never returned as the source group, even if a preference is stored
    // under its id.
    if (channel.getOrganizationRootGroup() == group) {
      return null;
    }

    // If current group has a default al, end recursion.
    if (Util.notEmpty(MemberPreferenceManager.getInstance().getDefaultPreference(MBR_PREF + group.getId()))) {
      return group;
    }

    Group depGroup = getParentDepartmentGroup(group);
    return getDefaultApplicationLauncherGroup(depGroup);
  }

  public boolean hasDefaultApplicationLauncher(Group department) {
    Channel channel = Channel.getChannel();

    if (channel.getOrganizationRootGroup() == null) {
      return false;
    }

    if (department == null) {
      return false;
    }

    return Util.notEmpty(MemberPreferenceManager.getInstance().getDefaultPreference(MBR_PREF + department.getId()));
  }

  public String getDefaultApplicationLauncherAsJson() {
    return MemberPreferenceManager.getInstance().getDefaultPreference(MBR_PREF);
  }

  /**
   * One tab, named from the property key in the site language, plus its per-language names.
   */
  public ApplicationLauncher getEmptyApplicationLauncher() {
    ApplicationLauncher res = new ApplicationLauncher();
    List<ApplicationLauncherTab> tabs = new ArrayList<>();
    ApplicationLauncherTab tab = new ApplicationLauncherTab();
    tab.setName(JcmsUtil.glp(Channel.getChannel().getLanguage(), "application-launcher.default-tab"));
    tab.setNameML(JcmsUtil.getJcmsLanguageMap("application-launcher.default-tab"));
    tabs.add(tab);
    res.setTabs(tabs);
    return res;
  }

  /**
   * 
   * @param mbr member
   * @return AL from member preference or the default member preference if not AL set for member
   */
  public ApplicationLauncher getApplicationLauncher(Member mbr) {
    if (mbr == null) {
      return null;
    }
    Channel channel = Channel.getChannel();
    String memberALAsJson = null;
    ApplicationLauncher res = null;
    memberALAsJson = MemberPreferenceManager.getInstance().getPreference(mbr, MBR_PREF, false);
    boolean hasMberALDefined = Util.notEmpty(memberALAsJson);
    Set<Group> mbrGroupSet = mbr.getOrganizationGroupSet();
    // User has no app launcher registered and user belongs to a group in organization
    if (!hasMberALDefined && Util.notEmpty(mbrGroupSet)) {
      // Each organization group is resolved through its parent chain. The loop stops at the first
      // group that holds its own launcher; otherwise res keeps the result for the last group
      // visited.
      for (Group mbrGroup: mbrGroupSet) {
        res = getDefaultApplicationLauncher(mbrGroup);
        if (res != null && hasCustomApplicationLauncher(mbrGroup)) {
          break;
        }
      }
    }

    // User has no custom application launcher, use default application launcher for anonymous user
    if (Util.isEmpty(memberALAsJson) && res == null) {
      memberALAsJson = MemberPreferenceManager.getInstance().getPreference(mbr, MBR_PREF, true);
    }

    // If there is neither member JSON nor a group launcher, the global default is used. Member
    // JSON that cannot be parsed also falls back to the global default.
    if (memberALAsJson == null && res == null) {
      res = getDefaultApplicationLauncher();
    } else if (res == null) {
      ObjectMapper mapper = new ObjectMapper();
      try {
        res = mapper.readValue(memberALAsJson, ApplicationLauncher.class);
      } catch (IOException e) {
        LOGGER.debug(e.getMessage());
        res = getDefaultApplicationLauncher();
      }
    }

    // The one-tab empty launcher is the last fallback, so for a non-null member this method never
    // returns null.
    if (res == null) {
      return getEmptyApplicationLauncher();
    }

    // Favorites are merged only for members with no launcher of their own and only when the
    // property is on. They are rebuilt on every call until some change saves the launcher, after
    // which hasMberALDefined is true and this block is skipped.
    if (!hasMberALDefined && channel.getBooleanProperty(LOAD_JPLATFORM10_APPLICATION_PROP, false)) {
      Set<TopbarApplicationItem> topbarApplications = TopbarManager.getInstance().getFavoriteApplicationSet(mbr, mbr.getLanguage());
      if (Util.notEmpty(topbarApplications)) {
        List<ApplicationLauncherTab> tabs = res.getTabs();
        List<Application> favoriteApplications = new ArrayList<>();
        ApplicationLauncherTab favoriteTab = new ApplicationLauncherTab();
        HashMap<String, String> favoriteTabTitle = (HashMap<String, String>) JcmsUtil.getJcmsLanguageMap("applications.favorite-tab.label");

        favoriteTab.setName(JcmsUtil.glp(channel.getCurrentUserLang(), "applications.favorite-tab.label"));
        favoriteTab.setNameML(favoriteTabTitle);

        for (TopbarApplicationItem topbarApplication : topbarApplications) {
          AbstractShortcut applicationShortcut = topbarApplication.getShortcut();
          if (applicationShortcut != null) {
            Application favoriteApplication = new Application();
            favoriteApplication.setShortcutId(applicationShortcut.getId());
            favoriteApplications.add(favoriteApplication);
          }
        }
        if (Util.notEmpty(favoriteApplications)) {
          favoriteTab.setApplications(favoriteApplications);
          // Inserting at index 0 shifts every other tab by one position, so tab indexes passed in
          // by callers refer to this list, favorites tab included.
          tabs.add(0, favoriteTab);
        }
      }
    }

    for (ApplicationLauncherTab tab: res.getTabs()) {
      // Remove invalid or non readable app concurrently to loop
      if (Util.isEmpty(tab.getApplications())) {
        continue;
      }
      ListIterator<Application> it = tab.getApplications().listIterator();

      while (it.hasNext()) {
        Application app = it.next();
        AbstractShortcut shortcut = (AbstractShortcut) channel.getPublication(app.getShortcutId());

        boolean isShortcutInvalid = shortcut == null || !shortcut.canBeReadBy(mbr) || shortcut.getPstatus() == 10 || shortcut.getPstatus() == 1884;
        if (isShortcutInvalid) {
          it.remove();
        }
      }
    }

    return res;
  }

  /**
   *
   * @param appLauncher launcher
   * @return given app launcher in json format
   */
  public String getApplicationLauncherAsJson(ApplicationLauncher appLauncher) {
    ObjectMapper mapper = new ObjectMapper();
    try {
      return mapper.writeValueAsString(appLauncher);
    } catch (JsonProcessingException e) {
      LOGGER.debug(e.getMessage());
    }
    return null;
  }

  public String getCleanedApplicationLauncherAsJson(ApplicationLauncher appLauncher) {
    ObjectMapper mapper = new ObjectMapper();
    CleanedApplicationLauncher cleanedAppLauncher = new CleanedApplicationLauncher();
    cleanedAppLauncher.setTabs(new ArrayList<>());

    // Every tab is kept, even with no applications, but applications with an empty shortcut id are
    // dropped.
    for (ApplicationLauncherTab tab: appLauncher.getTabs()) {
      CleanedApplicationLauncherTab cleanTab = new CleanedApplicationLauncherTab();
      cleanTab.setName(tab.getName());
      cleanedAppLauncher.getTabs().add(cleanTab);

      if (Util.notEmpty(tab.getApplications())) {
        for (Application app: tab.getApplications()) {
          if (Util.isEmpty(app.getShortcutId())) {
            continue;
          }

          CleanedApplication cleanApp = new CleanedApplication();
          cleanApp.setShortcutId(app.getShortcutId());
          cleanTab.getApplications().add(cleanApp);
        }
      }
    }

    try {
      return mapper.writeValueAsString(cleanedAppLauncher);
    } catch (JsonProcessingException e) {
      LOGGER.debug(e.getMessage());
    }
    return null;
  }

  /**
   * 
   * @param mbr member
   * @return the ApplicationLauncher of mbr as json string
   */
  public String getApplicationLauncherAsJson(Member mbr) {
    return getApplicationLauncherAsJson(getApplicationLauncher(mbr));
  }
  
  /**
   * 
   * @param mbr member
   * @return tabs associated to member
   */
  public List<ApplicationLauncherTab> getTabs(Member mbr) {
    ApplicationLauncher appLauncher = getApplicationLauncher(mbr);
    if (appLauncher == null) {
      return null;
    }
    return appLauncher.getTabs();
  }

  /**
   * <p>
   * Add an application to given launcher tab for given member
   * </p>
   * @param mbr member
   * @param tabIndex tab index in which application has to be installed
   * @param shortcutId shortcutId
   * @return true if application has been installed, false if application is already installed
   */
  @Deprecated
  public boolean addApplication(Member mbr, int tabIndex, String shortcutId) {
    // The publication must be a Shortcut, or the cast fails. No alert is sent on this path.
    return validateAndAddApplication(mbr, tabIndex, (Shortcut) Channel.getChannel().getPublication(shortcutId), false).isOK();
  }

  /**
   * 
   * @param mbr Member to install application in launcher
   * @param tabIndex tabIndex in which application is being installed
   * @param shortcut shortcut to install
   * @param alertMember if member has to be alert he has a new application installed
   * @return {@link ControllerStatus#OK} if application has been installed, an error status if not
   */
  private ControllerStatus validateAndAddApplication(Member mbr, int tabIndex, Shortcut shortcut, boolean alertMember) {
    if (shortcut == null) {
      return new ControllerStatus("Missing shortcut id");
    }

    ApplicationLauncher appLauncher = getApplicationLauncher(mbr);
    if (appLauncher == null) {
      return new ControllerStatus("Cannot find any launcher for given member");
    }

    if (isApplicationAlreadyInTab(mbr, tabIndex, shortcut.getId())) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("#### Application " + shortcut.getTitle() + " is already installed for mbr " + mbr.getFullName());
      }
      return new ControllerStatus("Application is already installed");
    }

    // tabIndex must lie within the member's tab list; List.get throws for any other value. The
    // same index then addresses appLauncher below.
    String tabName = getTabs(mbr).get(tabIndex).getName();

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("#### Deploying application " + shortcut.getTitle() + " to mbr " + mbr.getFullName() + " in tab " + tabName);
    }
    List<Application> apps = appLauncher.getTabs().get(tabIndex).getApplications();
    Application app = new Application();
    app.setShortcutId(shortcut.getId());
    apps.add(app);
    // The saved form keeps only tab names and non-empty shortcut ids, so multilingual tab names
    // are not copied. The whole launcher, including any inherited department launcher or prepended
    // favorites tab, becomes the member's own preference from here on, so the member stops
    // inheriting later department changes.
    MemberPreferenceManager.getInstance().savePreference(mbr, MBR_PREF, getCleanedApplicationLauncherAsJson(appLauncher));

    if (alertMember) {
      sendAddedApplicationAlert(mbr, shortcut, tabName);
    }

    return ControllerStatus.OK;
  }

  private void sendAddedApplicationAlert(Member member, Shortcut application, String tabName) {
    new AlertBuilder(Alert.Level.INFO, ALERT_DOMAIN, DEPLOY_ALERT_NAME, application, null, true) {
      @Override
      protected void addParams(Member recipient, Map<String, String> params, String markup) {
        super.addParams(recipient, params, markup);
        params.put("applicationName", application.getTitle(recipient.getLanguage()));
        params.put("tabName", tabName);
        String appStoreAppLink = "jcore/appstore/app/appStoreApp.jsp?displayedApplication=" + application.getId();
        params.put("applicationUrl", appStoreAppLink);
        params.put("applicationLink", appStoreAppLink);
      }

      @Override
      public boolean isRecipient(Member rcpt) {
        // Recipients who cannot read the application get no alert.
        if (!application.canBeReadBy(rcpt)) {
          return false;
        }

        return super.isRecipient(rcpt);
      }

      // Markup wiki to interpret link & co in params
      @Override
      public String getMessageMarkup() {
        return "wiki";
      }
    }.sendAlert(Util.getHashSet(new Member[]{member}));
  }

  public ApplicationLauncherTab getOrAddTab(Member mbr, ApplicationLauncher appLauncher, String tabName) {
    ApplicationLauncherTab existingTab = getTabByName(appLauncher, tabName);
    if (existingTab != null) {
      LOGGER.debug("#### Found existing tab " + existingTab.getName() + " for " + mbr.getFullName() + " launcher's");
      return existingTab;
    }

    ApplicationLauncherTab newTab = new ApplicationLauncherTab();
    newTab.setName(tabName);
    appLauncher.getTabs().add(newTab);
    MemberPreferenceManager.getInstance().savePreference(mbr, MBR_PREF, getCleanedApplicationLauncherAsJson(appLauncher));
    LOGGER.debug("#### Creating a new tab " + newTab.getName() + " for " + mbr.getFullName() + " launcher's");
    return newTab;
  }

  /**
   * <p>Deploy an application to members launcher</p>
   * @param currentMbr member that initiated the deploy action
   * @param groups groups to install the application to
   * @param users members to install the application to
   * @param targetTab name of the tab in which the application is installed
   * @param config application shortcut to be installed
   * @return {@link ControllerStatus#OK} if the deploy has been successfully launch
   */
  public ControllerStatus addApplication(Member currentMbr, Collection<Group> groups, Collection<Member> users, String targetTab, Shortcut config) {
    if (config == null) {
      return new ControllerStatus("Missing shortcut id");
    }

    if (Util.isEmpty(groups) && Util.isEmpty(users)) {
      return new ControllerStatus("No member or group provided");
    }

    if (Util.isEmpty(currentMbr)) {
      return new ControllerStatus("Member required to check rights");
    }

    if (!canUseApplicationLauncherCatalogAdministration(currentMbr)) {
      return new ControllerStatus("Member doesn't have required ACL / rights to perform this action");
    }

    // The deploy runs on a daemon thread, so OK means the deploy was started, not that it
    // finished. Failures inside are only logged.
    Runnable runnable = () -> {
      long start;
      long elapsed;
      try {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("#### Start deploying application " + config.getTitle() + " to launchers");
        }
        start = System.currentTimeMillis();
        // The flag is raised inside the worker, so it can still read false right after this method
        // returns.
        isDeployApplicationToLauncherRunning = true;

        // Members are collected in a set, so someone listed directly and also through a group gets
        // one deploy task.
        Set<Member> membersToInstall = new HashSet<>();
        Optional.ofNullable(users).ifPresent(membersToInstall::addAll);

        if (Util.notEmpty(groups)) {
          addMembersFromGroups(membersToInstall, groups);
        }

        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("#### Deploying application " + config.getTitle() + " to " + Util.getSize(membersToInstall) + " launchers");
        }
        // The pool size comes from the property and defaults to one thread.
        int nThread = Channel.getChannel().getIntegerProperty("applications.deploy-to-application-launcher.thread-count", 1);
        ExecutorService executor = Executors.newFixedThreadPool(nThread,
            new ThreadFactoryBuilder().setNameFormat("ApplicationManager-AddAppThread-%d").build());
        List<Future<?>> futureTaskList = new ArrayList<>();
        for (Member member : membersToInstall) {
          Future<?> futureTask = executor.submit(new ApplicationDeployTask(member.getId(), targetTab, config.getId()));
          futureTaskList.add(futureTask);
        }

        // shutdown the pool
        executor.shutdown();

        // wait for each task to end; the failure of a member's deploy is logged
        for (Future<?> task : futureTaskList) {
          try {
            task.get();
          } catch (ExecutionException e) {
            LOGGER.warn("#### Deploying application thread failed " + task.toString(), e.getCause());
          }
        }
        elapsed = System.currentTimeMillis() - start;
        LOGGER.info("#### Application deploy done in " + elapsed + " milliseconds");
        // deployCount is the number of distinct targeted members, whatever each task did for its
        // member.
        sendDeployApplicationAlert(currentMbr, config, membersToInstall.size());
      } catch (Exception e) {
        LOGGER.warn(e);
      } finally {
        isDeployApplicationToLauncherRunning = false;
      }
    };
    Thread deployAppThread = new Thread(runnable);
    deployAppThread.setDaemon(true);
    deployAppThread.setName("ApplicationManagerAddApplication");
    // if we are under a junit test, we dont want to start a new Thread
    if (Util.toBoolean(System.getProperty("daldator.junit"), false)) {
      // Calling run() executes the deploy on the calling thread; the thread itself is never
      // started.
      deployAppThread.run();
    } else {
      deployAppThread.start();
    }

    // Only the most recent deploy thread is kept, so waitForAddingAllApplications waits for that
    // one alone.
    lastAddApplicationThread = deployAppThread;

    return ControllerStatus.OK;
  }

  protected static Thread lastAddApplicationThread;
  
  /**
   * Waits for the last application deploy thread to finish.
   */
  public static void waitForAddingAllApplications() {
    if (lastAddApplicationThread == null) {
      return;
    }
    try {
      // join returns at once for a thread that was never started, as in the synchronous test path.
      lastAddApplicationThread.join();
    } catch (InterruptedException e) {
      LOGGER.warn("An exception occurred while waiting for sending thread to finish", e);
    }
  }
  
  private void sendDeployApplicationAlert(Member rcpt, Shortcut app, final int deployCount) {
    new AlertBuilder(Alert.Level.INFO, ADMIN_ALERT_DOMAIN, DEPLOY_ALERT_NAME, app, rcpt, true) {

      @Override
      protected void addParams(Member recipient, Map<String, String> params, String markup) {
        super.addParams(recipient, params, markup);
        params.put("applicationName", app.getTitle(recipient.getLanguage()));
        params.put("deployCount", String.valueOf(deployCount));
        String appLink = "jcore/appstore/app/appStoreApp.jsp?displayedApplication=" + app.getId();
        // This alert passes an HTML anchor, while the per-member deploy alert passes the bare
        // relative path.
        params.put("applicationLink", "<a href='" + appLink + "'>" + app.getTitle(recipient.getLanguage()) + "</a>");
      }

      @Override
      public String getMessageMarkup() {
        return "wiki";
      }
    }.sendAlert(Util.getHashSet(new Member[]{rcpt}));
  }

  public ControllerStatus addApplication(Member mbr, String tabName, Shortcut shortcut, boolean checkUserHasAppNotInstalled, boolean alertMember) {
    if (shortcut == null) {
      return new ControllerStatus("Missing shortcut id");
    }

    // An empty tab name installs into the first tab.
    if (Util.isEmpty(tabName)) {
      return validateAndAddApplication(mbr, 0, shortcut, alertMember);
    }

    ApplicationLauncher appLauncher = getApplicationLauncher(mbr);
    // getOrAddTab saves a new tab before the already-installed check below, so a rejected install
    // can still leave a newly created, empty tab stored in the member's launcher.
    ApplicationLauncherTab appTab = getOrAddTab(mbr, appLauncher, tabName);
    // indexOf yields -1 if the tab is not in the list; that falls back to the first tab.
    int tabIndex = appLauncher.getTabs().indexOf(appTab);
    if (tabIndex == -1) {
      tabIndex = 0;
    }

    // This check spans every tab, while validateAndAddApplication only rejects a duplicate within
    // the target tab. With the flag false, the same app can end up in several tabs, but never
    // twice in one tab.
    if (checkUserHasAppNotInstalled && isApplicationInstalled(shortcut, mbr)) {
      return new ControllerStatus("Application is already installed");
    }

    return validateAndAddApplication(mbr, tabIndex, shortcut, alertMember);
  }

  public ApplicationLauncherTab getTabByName(ApplicationLauncher appLauncher, String tabName) {
    if (appLauncher == null || Util.isEmpty(tabName)) {
      return null;
    }

    // Names match exactly and case-sensitively; the first tab with that name wins.
    return appLauncher.getTabs()
    .stream()
    .filter(tab -> tabName.equals(tab.getName()))
    .findFirst().orElse(null);
  }

  /**
   * <p>
   * Remove an application from given launcher tab for given member
   * </p>
   * @param mbr member
   * @param tabIndex tab index from which application has to be removed
   * @param shortcutId shortcutId
   * @return true if application has been removed, false otherwise
   */
  public boolean removeApplication(Member mbr, int tabIndex, String shortcutId) {
    if (shortcutId == null) {
      return false;
    }

    ApplicationLauncher appLauncher = getApplicationLauncher(mbr);
    if (appLauncher == null) {
      return false;
    }

    // Nothing is saved when no entry matched. tabIndex must be in range or List.get throws.
    boolean hasDeleted = appLauncher.getTabs().get(tabIndex).getApplications().removeIf(app -> app.getShortcutId().equals(shortcutId));

    if (!hasDeleted) {
      return false;
    }

    MemberPreferenceManager.getInstance().savePreference(mbr, MBR_PREF, getCleanedApplicationLauncherAsJson(appLauncher));
    return true;
  }

  public boolean removeApplicationOnAllTabs(Member mbr, String shortcutId) {
    if (shortcutId == null) {
      return false;
    }

    ApplicationLauncher appLauncher = getApplicationLauncher(mbr);
    if (appLauncher == null) {
      return false;
    }

    // This always saves and returns true for a non-null id once a launcher is found, even if
    // nothing was removed.
    for (ApplicationLauncherTab tab: appLauncher.getTabs()) {
      tab.getApplications().removeIf(app -> app.getShortcutId().equals(shortcutId));
    }

    MemberPreferenceManager.getInstance().savePreference(mbr, MBR_PREF, getCleanedApplicationLauncherAsJson(appLauncher));
    return true;
  }

  /**
   * <p>
   * Check if given application is installed in given member's tab.
   * </p>
   * @param mbr member
   * @param tabIndex tab to check
   * @param shortcutId application shortcut id
   * @return true if application is found in given tab
   */
  public boolean isApplicationAlreadyInTab(Member mbr, int tabIndex, String shortcutId) {
    if (shortcutId == null) {
      return false;
    }

    ApplicationLauncher appLauncher = getApplicationLauncher(mbr);
    if (appLauncher == null) {
      return false;
    }

    // List.get throws for an out-of-range index, so the null check only covers a null entry in the
    // list.
    ApplicationLauncherTab appTab = appLauncher.getTabs().get(tabIndex);
    if (appTab == null || Util.isEmpty(appTab.getApplications())) {
      return false;
    }

    for (Application app: appTab.getApplications()) {
      if (app.getShortcutId().equals(shortcutId)) {
        return true;
      }
    }

    return false;
  }

  /**
   * This class allows quicker search of already installed application within a member launcher
   */
  public class InstalledApplications {
    private Map<Integer, List<String>> installedAppsPerTabMap;
    private List<String> installedApps;

    public InstalledApplications(Map<Integer, List<String>> installedAppsPerTabMap, List<String> installedApps) {
      this.installedAppsPerTabMap = installedAppsPerTabMap;
      this.installedApps = installedApps;
    }

    /**
     *
     * @return the list of all the application shortcut id installed by the member
     */
    public List<String> getInstalledApps() {
      return installedApps;
    }

    public Map<Integer, List<String>> getInstalledAppsPerTabMap() {
      return installedAppsPerTabMap;
    }

    /**
     * <p>
     * Check if the given shortcutId is registered within the installed apps of given member
     * Note that the member's installed application is used and the InstalledApplications underlying map won't be recomputed
     * </p>
     * @param shortcutId app shortcut id
     * @return true if the app is installed
     */
    public boolean isAppInstalled(String shortcutId) {
      return getInstalledApps().contains(shortcutId);
    }

    /**
     * <p>
     * Check if the given shortcutId is registered within the installed apps in the given tab of given member
     * Note that the member's installed application is used and the InstalledApplications underlying map won't be recomputed
     * </p>
     * @param tabIndex tab position
     * @param shortcutId app shortcut id
     * @return true if the app is installed in given tab
     */
    public boolean isAppInstalledInTab(int tabIndex, String shortcutId) {
      List<String> installedAppsInTab = getInstalledAppsPerTabMap().get(tabIndex);
      if (Util.isEmpty(installedAppsInTab)) {
        return false;
      }

      return installedAppsInTab.contains(shortcutId);
    }
  }

  public List<Application> getInstalledApplications(Member member) {
    return getApplicationLauncher(member).getTabs().stream()
        .map(tab -> tab.getApplications())
        .distinct()
        .flatMap(List::stream)
        .collect(Collectors.toList());
  }

  /**
   *
   * @param mbr member
   * @return the installed apps, per tab index and as a whole
   */
  public InstalledApplications getAlreadyInstalledTabsMap(Member mbr) {
    ApplicationLauncher appLauncher = getApplicationLauncher(mbr);
    Map<Integer, List<String>> alreadyInstalledApps = new HashMap<>();
    List<String> allInstalledApps = new ArrayList<>();

    int tabIndex = 0;
    for (ApplicationLauncherTab tab: appLauncher.getTabs()) {
      if (Util.isEmpty(tab.getApplications())) {
        tabIndex++;
        continue;
      }

      List<String> apps = tab.getApplications().stream()
      .map(app -> app.getShortcutId())
      .collect(Collectors.toList());
      alreadyInstalledApps.put(tabIndex, apps);
      allInstalledApps.addAll(apps);
      tabIndex++;
    }

    return new InstalledApplications(alreadyInstalledApps, allInstalledApps);
  }

  /**
   * Every stored member preference under MBR_PREF is read. Null values and values that fail to
   * parse are skipped, and the preference author becomes the launcher owner.
   */
  private List<ApplicationLauncher> getAllModifiedApplicationLauncher() {
    @SuppressWarnings("unchecked")
    List<MemberPreference> rawRes = HibernateUtil.query(MemberPreference.class, "key", MBR_PREF);
    List<ApplicationLauncher> res = new ArrayList<>();

    for (MemberPreference mbrPref: rawRes) {
      ObjectMapper mapper = new ObjectMapper();
      ApplicationLauncher tmpRes = null;
      try {
        if (mbrPref.getValue() != null) {
          tmpRes = mapper.readValue(mbrPref.getValue(), ApplicationLauncher.class);
          tmpRes.setOwner(mbrPref.getAuthor());
          res.add(tmpRes);
        }
      } catch (IOException e) {
        LOGGER.debug(e.getMessage());
      }
    }
    return res;
  }

  private List<String> getApplicationLauncherShortcutIds(ApplicationLauncher appLauncher) {
    List<String> shortcutIds = new ArrayList<>();
    for (ApplicationLauncherTab tab: appLauncher.getTabs()) {
      // Shortcut ids are not de-duplicated, so an app placed in two tabs of one launcher counts as
      // two installs.
      shortcutIds.addAll(tab.getApplications().stream().map(app -> app.getShortcutId()).collect(Collectors.toList()));
    }

    return shortcutIds;
  }

  private volatile boolean isResetApplicationLauncherRunning = false;
  private boolean isDeployApplicationToLauncherRunning = false;
  /**
   * <p>Reset an application launcher with default configuration for given members and/or groups</p>
   * @param membersToReset members whose launcher is reset
   * @param groupToRestMembers groups whose members' launcher is reset
   */
  public synchronized void resetApplicationLauncher(Collection<Member> membersToReset, Collection<Group> groupToRestMembers) {
    // Does nothing when both collections are empty.
    if (Util.isEmpty(membersToReset) && Util.isEmpty(groupToRestMembers)) {
      return;
    }

    if (isResetApplicationLauncherRunning) {
      LOGGER.debug("Reset application launcher is already running");
      return;
    }
    isResetApplicationLauncherRunning = true;

    Runnable runnable = () -> {
      try {
        LOGGER.debug("#### Start reset application launcher");
        long start = System.currentTimeMillis();

        // The set ensures each member is reset once, even if listed directly and through a group.
        Set<Member> membersToInstall = new HashSet<>();
        Optional.ofNullable(membersToReset).ifPresent(membersToInstall::addAll);

        if (Util.notEmpty(groupToRestMembers)) {
          addMembersFromGroups(membersToInstall, groupToRestMembers);
        }

        LOGGER.debug("Member set to reset: " + membersToInstall);
        int nThread = Channel.getChannel().getIntegerProperty("applications.reset-application-launcher.thread-count", 1);
        ExecutorService executor = Executors.newFixedThreadPool(nThread, new ThreadFactoryBuilder().setNameFormat("ApplicationManager-ResetAppThread-%d").build());
        List<Future<?>> futureTaskList = new ArrayList<>();

        for (Member member: membersToInstall) {
          Future<?> futureTask = executor.submit(new ApplicationResetTask(member));
          futureTaskList.add(futureTask);
        }

        // shutdown the pool
        executor.shutdown();
        // loop over the tasks to check that all threads are terminated
        boolean done = false;
        while (!done) {
          done = true;

          for (Future<?> task : futureTaskList) {
            if (!task.isDone()) {
              done = false;
            }
          }
        }

        long elapsed = System.currentTimeMillis() - start;
        LOGGER.debug("#### Application launcher reset done in " + elapsed + " milliseconds");
      } catch (Exception e) {
        LOGGER.warn("An exception occured while reseting application launcher", e);
      } finally {
        isResetApplicationLauncherRunning = false;
      }
    };

    LOGGER.debug("Is reset launcher running : " + isResetApplicationLauncherRunning);
    new Thread(runnable).start();
    LOGGER.debug("Is reset launcher running : " + isResetApplicationLauncherRunning);
  }

  /**
   * <p>
   * Adds to the given set the normal members of the given groups, found by a member query and by a direct query on DB members.
   * </p>
   * @param targetSet collection that is updated with the resulting member collection
   * @param groups groups criterion
   */
  private void addMembersFromGroups(Set<Member> targetSet, Collection<Group> groups) {
    MemberQueryHandler mbrHandler = new MemberQueryHandler();
    mbrHandler.setGroupSet(new HashSet<>(groups));
    mbrHandler.setUsage(0);
    Set<Member> mbrFromHQL = mbrHandler.getResultSet();
    
    if(Util.notEmpty(mbrFromHQL)) {
      targetSet.addAll(mbrFromHQL);
    }
    
    // The second query adds enabled DB members of the groups. Members already found by the first
    // query are merged by the set.
    Criteria c = HibernateUtil.getSession().createCriteria(DBMember.class).setCacheable(true);
    c.add(DBMemberQueryUtil.getUsageCriterion(0))
      .add(DBMemberQueryUtil.getEnabledCriterion(true))
      .add(DBMemberQueryUtil.getGroupCriterion(groups));
    // iterate over the DB members
    ScrollableResults resultSet = c.scroll(ScrollMode.FORWARD_ONLY);
    try {
      while(resultSet.next()) {
        targetSet.add((Member) resultSet.get(0));
      }
    } finally {
      resultSet.close();
    }
  }

  public void resetDefaultApplicationLauncher(Group group) {
    if (Util.isEmpty(group)) {
      return;
    }
    
    // Stores a null value under the department key that the lookups above read.
    MemberPreferenceManager.getInstance().saveDefaultPreference(MBR_PREF + group.getId(), null);
  }

}
