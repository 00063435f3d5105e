package com.daldator.jcms.uicomponent.topbar;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.QueryResultSet;
import com.daldator.jcms.accesscontrol.AccessControlManager;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcms.shortcut.AbstractShortcut;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.LangProperties;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class TopbarManager implements JPropertiesListener {

  public static final String REVISION = "$Revision: 129704 $";

  // ------------- Singleton -------------------
  private static final TopbarManager SINGLETON = new TopbarManager();
  
  /**
   * LOGGER is assigned after SINGLETON is built, so code reached from the constructor runs while
   * LOGGER is still null and must not log.
   */
  private static final Logger LOGGER = Logger.getLogger(TopbarManager.class);

  /**
   * Instance field, so it is set before the constructor body runs and init() can use it.
   */
  private final Channel CHANNEL = Channel.getChannel();

  // ------------------ Constants ---------------------

  // ------ static final topbar related -------------------
  /**
   * This request attribute can be used to somehow influence the state of the app icon displayed in the topbar.
   * For example, as helpCenter is not a regular shortcut, It can be set a request attribute by helpCenter as follows :
   * <p>
   * request.setAttribute(TopbarManager.TOPBAR_HANDLER_REQUEST_ATTR, shortcut);
   * <p>
   * Another use case would be to have the portletHandler Effective Property provide the effective AbstractShortcut :
   * 
   * <pre>
   * {@code
   * <%@ page import="com.daldator.jcms.handler.PortletHandler" %>
   * <%@ page pageEncoding="UTF-8" %>
   * <%@ taglib uri = "jcmsFn" prefix = "jfn" %>
   * <%
   *   PortletHandler portletHandler = (PortletHandler) effectivePropValue;
   *   if (portletHandler != null) {
   *     jfn:request-attr-set(jcmsContext.getRequest(), jcmsContext.getPageContext().getOut(), "jcms.topbar.handler", portletHandler.getPortalComponent());
   *   }
   * %>
   *}
   * </pre>
   * 
   * Basically, Shortcut icons have no state on the topbar and their png icon is put there. When using a shortcut with Topbar integration with static export, this
   * object won't provide any information to the Topbar so it could be important nowadays that Shortcut have their image as a SVG with a background instead of a PNG
   * so the SVG will dynamically change according to the active state. So it should be updated to get information from the topbar to know when it should use filters
   * to change SVG color.
   */
  public static final String TOPBAR_HANDLER_REQUEST_ATTR = "jcms.topbar.handler";

  /** Property key for the application maps of the users */
  public static final String TOPBAR_APPLICATION_MEMBERPREFS_KEY = "core.application.member-application";
  /** Property prefix for the application of the topbar */
  public static final String TOPBAR_APPLICATION_PROP_PREFIX = "jcms.topbar-application.";
  public static final String TOPBAR_ITEM_PREFIX_PROP = "jcms.topbar-item.";
  public static final String ORDER_PROP_SUFFIX = ".index";

  // ---------- Configuration related ---------------
  public static final String WRAP_LOGO_WITH_H1                 = "a11y.title-hierarchy.wrap-logo-with-h1";
  public static final String ALWAYS_WRAP_LOGO_WITH_H1          = "a11y.title-hierarchy.always-wrap-logo-with-h1";
  public static final String TOPBAR_SEARCH_ITEM_PROP_PREFIX    = "channel.topbar.search.search-component";

  // ------------- JSON Key ------------
  private static final String                     MBR_IDS_JSON_KEY                  = "mbrIds";
  private static final String                     GLOBAL_IDS_JSON_KEY               = "globalIds";
  private static final String                     SHORTCUT_CLASS_NAME               = "Shortcut";

  // To be init in from properties
  private Set<TopbarItem> topbarItemSet;
  private Set<TopbarSearchItem> topbarSearchItemSet;

  /** Configuration values **/
  private boolean wrapLogoWithH1 = true;
  private boolean alwaysWrapLogoWithH1 = false;

  // ------------------ Initialization ---------------------
  private TopbarManager() {
    // Registers for property changes, so item sets and flags are rebuilt on every configuration
    // reload.
    init();
  }

  public static TopbarManager getInstance() {
    return SINGLETON;
  }

  private void init() {
    // Registering before the first read means a reload can never be missed between the two steps.
    CHANNEL.addPropertiesListener(this);
    initProperties();
  }

  private void initProperties() {
    wrapLogoWithH1 = CHANNEL.getBooleanProperty(WRAP_LOGO_WITH_H1, true);
    alwaysWrapLogoWithH1 = CHANNEL.getBooleanProperty(ALWAYS_WRAP_LOGO_WITH_H1, false);

    // Each init method fills a temporary set and swaps the field in one assignment, so a caller
    // holding the previous set keeps a complete one.
    initTopbarItems();
    initTopbarSearchItems();
  }
  
  @Override
  public void propertiesChange(JProperties properties) {
    initProperties();
  }

  private void initTopbarItems() {
    LangProperties props = CHANNEL.getProperties(TOPBAR_ITEM_PREFIX_PROP);
    Set<TopbarItem> tempTopbarItemSet = new HashSet<>();
    for (Map.Entry<String, String> entry : props.entrySet()) {

      String key = entry.getKey();

      // avoid prop like topbar-item.xxxxx.yyyyy.index
      boolean isOrderProp = key.endsWith(ORDER_PROP_SUFFIX);
      if (isOrderProp) {
        continue;
      }

      // Items whose property value is empty are disabled and left out.
      if (Util.isEmpty(CHANNEL.getProperty(entry.getKey(), ""))) {
        continue;
      }

      // Set membership depends on TopbarItem equality; duplicate keys cannot occur since keys come
      // from one property map.
      tempTopbarItemSet.add(new TopbarItem(key));
    }
    this.topbarItemSet = tempTopbarItemSet;
  }

  private void initTopbarSearchItems() {
    LangProperties props = CHANNEL.getProperties(TOPBAR_SEARCH_ITEM_PROP_PREFIX);
    // Index order, lowest first; missing .index gives 0, so such items come before any positive
    // index.
    Set<TopbarSearchItem> tempTopbarSearchItemSet = new TreeSet<>(new TopbarSearchItemIndexComparator());
    for (Map.Entry<String, String> entry : props.entrySet()) {

      String key = entry.getKey();

      // avoid prop like topbarSearchItem.xxxxx.yyyyy.index
      boolean isOrderProp = key.endsWith(ORDER_PROP_SUFFIX);
      if (isOrderProp) {
        continue;
      }

      String jsp = entry.getValue();
      if (Util.isEmpty(jsp)) {
        continue;
      }

      // For key "channel.topbar.search.search-component.E" the order is read from
      // "channel.topbar.search.search-component.E.index"; a missing or non-numeric value gives 0.
      int index = Util.toInt(CHANNEL.getProperty(key + ORDER_PROP_SUFFIX), 0);
      tempTopbarSearchItemSet.add(new TopbarSearchItem(jsp, index, key));
    }
    this.topbarSearchItemSet = tempTopbarSearchItemSet;
  }

  public boolean wrapLogoWithH1() {
    return wrapLogoWithH1;
  }

  public boolean alwaysWrapLogoWithH1() {
    return alwaysWrapLogoWithH1;
  }

  /**
   * Favor the usage of getSortedTopbarItemSet method
   * 
   * @return the unsorted set of TopbarItem
   */
  private Set<TopbarItem> getTopbarItemSet() {
    return topbarItemSet;
  }

  /**
   * 
   * @param lang
   * @return A set of TopbarItem sorted thanks to their index. An undefined index is set to default value 0
   */
  public Set<TopbarItem> getSortedTopbarItemSet(String lang) {
    // Built fresh on each call from the current unsorted set. Items with the same order and the
    // same name compare as 0, so only one of them is kept.
    Set<TopbarItem> sortedTopbarItemSet = new TreeSet<>(new TopbarItemIndexComparator(lang));
    sortedTopbarItemSet.addAll(getTopbarItemSet());
    return sortedTopbarItemSet;
  }

  public Set<TopbarSearchItem> getTopbarSearchItemSet() {
    return topbarSearchItemSet;
  }

  /**
   * Check if a shortcut has been defined for a member as one of his preferred applications
   * 
   * @param loggedMember
   * @param shortcut
   * @return
   */
  public boolean isFirstLevelApp(Member loggedMember, AbstractShortcut shortcut) {

    // No logged member found (or not in Workspace)
    // For instance in the public part of the WS
    if (loggedMember == null) {
      return false;
    }

    // Runs a shortcut query and parses member preferences on every call.
    List<TopbarApplicationItem> userAppList = getUnorderedFavoriteApplicationList(loggedMember);

    if (Util.isEmpty(userAppList)) {
      return false;
    }

    // Browse Shortcuts
    for (TopbarApplicationItem topbarApplicationItem : userAppList) {
      // Shortcut tweak, not all TopbarApplicationItem hold a Shortcut and null shortcut should be
      // skipped
      // although there is not supposed to be TopbarApplicationItem without ``hasShortcut`` on user
      // favorite applications
      if (topbarApplicationItem.getShortcut() == null) {
        continue;
      }

      // Matches by id, not by object identity.
      if (JcmsUtil.isSameId(shortcut, topbarApplicationItem.getShortcut())) {
        return true;
      }
    }
    return false;
  }

  /*
   ** Comparators
   */

  /**
   * First Entry is the title comparator for ordering ``other topbar item``
   * 
   *
   * @param1, String, TopbarItem, (Mandatory) the application to be compared
   * @param2, String, TopbarItem (Mandatory) the application to be compared
   *
   */
  public class TopbarItemNameComparator implements Comparator<TopbarItem> {

    String lang;
    
    public TopbarItemNameComparator (String lang) {
      this.lang = lang;
    }
    
    @Override
    public int compare(TopbarItem topbarItemFirst, TopbarItem topbarItemSecond) {
      return topbarItemFirst.getName().compareTo(topbarItemSecond.getName());
    }
  }

  public class TopbarItemIndexComparator extends TopbarItemNameComparator implements Comparator<TopbarItem> {
    
    public TopbarItemIndexComparator (String lang) {
      super(lang);
    }

    @Override
    public int compare(TopbarItem topbarItemFirst, TopbarItem topbarItemSecond) {
      int indexFirst = topbarItemFirst.getOrder();
      int indexSecond = topbarItemSecond.getOrder();

      if (indexFirst == indexSecond) {
        return super.compare(topbarItemFirst, topbarItemSecond);
      }

      // Compares rather than subtracts, so extreme order values cannot overflow.
      return indexFirst > indexSecond ? 1 : -1;
    }
  }

  /**
   * Orders search items by index. Items sharing an index are ordered by name, which is unique,
   * so all of them are kept in a sorted set.
   */
  public class TopbarSearchItemIndexComparator implements Comparator<TopbarSearchItem> {

    @Override
    public int compare(TopbarSearchItem searchItemFirst, TopbarSearchItem searchItemSecond) {
      int indexFirst = searchItemFirst.getIndex();
      int indexSecond = searchItemSecond.getIndex();

      if (indexFirst == indexSecond) {
        return searchItemFirst.getName().compareTo(searchItemSecond.getName());
      }

      return indexFirst > indexSecond ? 1 : -1;
    }
  }

  /**
   * Applications Comparator 
   * 
   * 1- Internal Logic under global applications Id's 
   * 2- Internal Logic under member applications's Id's
   * 3- If the two apps are in the external list of default application, then compare them with title
   * of Shortcut 
   * 4- If only one of the element is in the external application
   *
   * For Further information applist: List of Default application Id's set in the preference panel
   * lang: Member Langauge
   * 
   */
  public class TopbarApplicationItemComparator implements Comparator<TopbarApplicationItem> {

    private List<TopbarApplicationItem> userAppList;
    private String lang;

    public TopbarApplicationItemComparator(List<TopbarApplicationItem> userAppList, String lang) {
      this.userAppList = userAppList;
      this.lang = lang;
    }

    @Override
    public int compare(TopbarApplicationItem first, TopbarApplicationItem second) {
      int firstIndex = userAppList.indexOf(first);
      int secondIndex = userAppList.indexOf(second);

      // The same instance must give 0, or a TreeSet could store it twice.
      if (first == second) {
        return 0;
      }

      /**
       * If both elements are in internal list, then compare with one with index
       * Shortcut struct considered so far -> we only have Shortcut instead of the original tagpublication struct
       */
      if (firstIndex >= 0 && secondIndex >= 0) {
        // Both are list positions (0 or more), so the difference cannot overflow.
        return firstIndex - secondIndex;
      }
      /** If only the first element is in the internal list, he should come first */
      else if (firstIndex >= 0) {
        return -1;
      }
      /** If only the second element is in the internal list, then he should go first */
      else if (secondIndex >= 0) {
        return 1;
      }

      /**
       * If non was in the internal list, it means that they both come from shortcut
       * These both might be found in the external list of application
       */

      AbstractShortcut firstShortcut = first.getShortcut();
      AbstractShortcut secondShortcut = second.getShortcut();

      if (firstShortcut != null && secondShortcut != null) {
        return new Publication.TitleComparator<>(lang).compare(firstShortcut, secondShortcut);
      }

      /**
       * In the case that a an Application to be ordered is found in the external list of application, this application is
       * eligible to be in the group of application that can be pinned by the user, then in the logic we say that the Application in external group
       * lies First in the group of Applications
       */
      if (firstShortcut == null && secondShortcut != null) {
        // Items without a shortcut (property-defined apps) sort after shortcut-backed ones.
        return 1;
      }

      // Two items without a shortcut are ordered by their app ids, so a TreeSet keeps both.
      return firstShortcut == null ? first.getAppId().compareTo(second.getAppId()) : -1;
    }

  }

  /**
   * Predicate : Select AppItems that are allowed to be shown in the list of apps (generally depends on showInToolsPage)
   *
   */
  public static class ApplicationSelector implements Predicate<TopbarApplicationItem> {

    Member member;

    public ApplicationSelector(Member member) {
      this.member = member;
    }

    @Override
    public boolean test(TopbarApplicationItem appItem) {

      if (appItem.getShortcut() != null) {
        // Shortcut apps follow their showInToolsPage flag; apps without a shortcut always pass.
        return appItem.getShortcut().getShowInToolsPage();
      }

      return true;
    }

  }

  /**
   * Method to get a Map of <appId, TopbarApplicationItem> containing both StaticApplicationSet filled at channel startup and
   * The one associated to function of the logged member, the Map is there so we can retrieve application from the internal list
   * by its Id
   * 
   * @param loggedMember
   * @return
   */
  private Map<String, TopbarApplicationItem> getAllAppMemberMap(Member loggedMember) {
    Map<String, TopbarApplicationItem> appMap = new HashMap<>();
    for (TopbarApplicationItem topbarApplicationItem : getDefaultApplicationSet()) {
      appMap.put(topbarApplicationItem.getAppId(), topbarApplicationItem);
    }

    // Shortcut items are put after the property-defined ones, so a shortcut with the same app id
    // replaces the default entry.
    for (AbstractShortcut shortcut : getShortcutSet(loggedMember)) {
      TopbarApplicationItem item = new TopbarApplicationItem(shortcut);
      appMap.put(item.getAppId(), item);
    }
    return appMap;
  }

  /**
   * Thanks to the Preference Map get the Applications from preference
   * Returns an empty list in case of the absence of a preference for Application
   *
   * @param loggedMember
   * @param internalItemMap
   * @param mapKey
   * @return
   */
  protected List<TopbarApplicationItem> getApplicationsFromPreferences(Member loggedMember, Map<String, TopbarApplicationItem> internalItemMap, String mapKey) {
    Map<String, String[]> appPrefMap = new HashMap<>();
    String applicationsPreferenceStr = loggedMember.getPreference(TOPBAR_APPLICATION_MEMBERPREFS_KEY);
    // On malformed JSON the preference is reset to "" so later calls stop failing, and the empty
    // map yields an empty list.
    try {
      appPrefMap = getApplicationsFromPreferencesMap(applicationsPreferenceStr);
    } catch ( IOException e) {
      loggedMember.savePreference(TOPBAR_APPLICATION_MEMBERPREFS_KEY, "");
      LOGGER.info("Couldn't parse applications from preferences for user: " + JcmsUtil.dataToString(loggedMember) + ": ", e);
    }
    // Missing key or empty array both give an empty list.
    if (Util.isEmpty(appPrefMap.get(mapKey))) {
      return Collections.emptyList();
    }
    List<TopbarApplicationItem> applicationList = new ArrayList<>();
    String[] applicationArr = appPrefMap.get(mapKey);
    // Keeps the order stored in the preference. Ids that match no known app are dropped; repeated
    // ids give repeated entries.
    for (String appStr : applicationArr) {
      TopbarApplicationItem topbarApplicationItem = getTopbarApplicationItem(internalItemMap, appStr);
      if (topbarApplicationItem != null) {
        applicationList.add(topbarApplicationItem);
      }
    }
    return applicationList;
  }

  /**
   * From the Preference Application Json Part, return a Map
   * <appId, AppItem>
   *
   * @param appPreferencesJsonStr
   * @return
   * @throws JsonParseException
   * @throws JsonMappingException
   * @throws IOException
   */
  protected Map<String, String[]> getApplicationsFromPreferencesMap(String appPreferencesJsonStr) throws JsonParseException, JsonMappingException, IOException {
    Map<String, String[]> applicationMapPref = new HashMap<>();
    if (Util.isEmpty(appPreferencesJsonStr)) {
      return applicationMapPref;
    }

    ObjectMapper objectMapper = new ObjectMapper();
    // Expected shape: {"mbrIds":["appA","$some.prop"],"globalIds":["appB"]}; anything else raises
    // an IOException subtype.
    applicationMapPref = objectMapper.readValue(appPreferencesJsonStr, new TypeReference<Map<String, String[]>>() {
    });
    return applicationMapPref;
  }

  /**
   * From the Application string provided try to look within the internalItemMap, and if there is only a property Id (Prop key),
   * Fetch the Channel entry for the string provided, and retrieve the set key value
   * 
   * @param appStr
   * @return
   */
  private TopbarApplicationItem getTopbarApplicationItem(Map<String, TopbarApplicationItem> internalItemMap, String appStr) {
    String effectiveAppStr = appStr;
    // A value starting with "$" is a property key whose value is the app id. If the property is
    // not defined, the raw string itself is looked up.
    if (appStr.startsWith("$")) {
      effectiveAppStr = CHANNEL.getProperty(appStr, appStr);
    }
    return internalItemMap.get(effectiveAppStr);
  }

  /**
   * Get Application set from properties ( GlobalApplicationSet fetched from properties
   *
   * @return
   */
  private Set<TopbarApplicationItem> getDefaultApplicationSet() {
    Set<TopbarApplicationItem> appItemSet = new HashSet<>();
    LangProperties props = CHANNEL.getProperties(TOPBAR_APPLICATION_PROP_PREFIX);
    for (Map.Entry<String, String> entry : props.entrySet()) {

      String key = entry.getKey();
      // Empty values disable the application entry.
      String value = CHANNEL.getProperty(key, "");

      if (Util.isEmpty(value)) {
        continue;
      }

      // The app id is the key suffix: "jcms.topbar-application.foo" gives "foo".
      appItemSet.add(new TopbarApplicationItem(value, StringUtils.substringAfter(key, TOPBAR_APPLICATION_PROP_PREFIX)));
    }
    return appItemSet;
  }

  /**
   * Get ShortcutSet accessible by the loggedMember
   *
   * @param loggedMember
   * @return
   */
  private Set<AbstractShortcut> getShortcutSet(Member loggedMember) {

    if (loggedMember == null) {
      return Collections.emptySet();
    }

    QueryHandler qh = new QueryHandler();
    // By default new QueryHandler contains Publication
    // We set TypeOff so the query will include typed Object otherwise too generic
    qh.setTypes(SHORTCUT_CLASS_NAME);
    qh.setTypesOff();
    qh.setLoggedMember(loggedMember);

    QueryResultSet qrs = qh.getResultSet();
    Set<AbstractShortcut> shortcutSet = new TreeSet<>();
    for (Publication publication : qrs) {
      // The cast relies on the query being restricted to Shortcut types.
      shortcutSet.add((AbstractShortcut) publication);
    }
    return shortcutSet;
  }

  /*
   * ---- Favorite Applications ----
   */
  /**
   * Get the list of the application that the member have chosen in the favorite application
   *
   * @param loggedMember
   * @param lang
   * @return SortedSet of Shortcut
   */
  public Set<TopbarApplicationItem> getFavoriteApplicationSet(Member loggedMember, String lang) {
    if (loggedMember == null) {
      return Collections.emptySet();
    }

    Map<String, TopbarApplicationItem> allAppMemberMap = getAllAppMemberMap(loggedMember);
    List<TopbarApplicationItem> favoriteApplication = getApplicationsFromPreferences(loggedMember, allAppMemberMap, MBR_IDS_JSON_KEY);

    // Ordered by the member's mbrIds list, so favorites keep the order the member chose.
    Set<TopbarApplicationItem> favoriteAppSet = new TreeSet<>(new TopbarApplicationItemComparator(favoriteApplication, lang));

    // Select the application accessible by the logged member
    favoriteAppSet.addAll(favoriteApplication.stream().filter(new ApplicationSelector(loggedMember)).collect(Collectors.toList()));


    return favoriteAppSet;
  }
  
  public List<TopbarApplicationItem> getUnorderedFavoriteApplicationList(Member loggedMember) {
    if (loggedMember == null) {
      return Collections.emptyList();
    }
    Map<String, TopbarApplicationItem> allAppMemberMap = getAllAppMemberMap(loggedMember);
    return getApplicationsFromPreferences(loggedMember, allAppMemberMap, MBR_IDS_JSON_KEY);
  }

  
  public Set<TopbarApplicationItem> getGlobalApplicationSet(Member loggedMember, String lang) {

    if (loggedMember == null) {
      return Collections.emptySet();
    }

    Map<String, TopbarApplicationItem> allAppMemberMap = getAllAppMemberMap(loggedMember);

    List<TopbarApplicationItem> globalApp = getApplicationsFromPreferences(loggedMember, allAppMemberMap, GLOBAL_IDS_JSON_KEY);
    // Global apps are all known apps minus the favorites. They are ordered by the globalIds
    // preference first, then shortcuts by title, then the rest.
    List<TopbarApplicationItem> favoriteApplication = getApplicationsFromPreferences(loggedMember, allAppMemberMap, MBR_IDS_JSON_KEY);
    List<TopbarApplicationItem> appList = new ArrayList<>(allAppMemberMap.values());

    // Remove Favorite Applications from global app
    appList.removeAll(favoriteApplication);

    Set<TopbarApplicationItem> globalAppSet = new TreeSet<>(new TopbarApplicationItemComparator(globalApp, lang));

    // Select the application accessible by the logged member
    globalAppSet.addAll(appList.stream().filter(new ApplicationSelector(loggedMember)).collect(Collectors.toList()));

    return globalAppSet;

  }


  /**
   * ACL used to verify that a member can use the publishMenu on the topbar
   */
  public static final String ACL_CAN_USE_PUBLISH_MENU    = "feature/topbar/publish-menu";
  public boolean canUsePublishMenu(Member loggedMember) {
    return AccessControlManager.getInstance().checkAccessIfAclExists(loggedMember, ACL_CAN_USE_PUBLISH_MENU, null);
  }
}
