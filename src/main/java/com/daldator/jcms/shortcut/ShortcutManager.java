/*
 * Creates and deletes shortcut data from channel properties, and maps shortcut links to portal
 * elements that can display them. A shortcut is declared by properties such as shortcut.foo.icon,
 * shortcut.foo.link and shortcut.foo.pub. On the main leader, each declared shortcut without data
 * is built and created, and its id is written back under $id.shortcut.foo, the key later lookups
 * use. Property writes go into a JProperties batch that is saved once, and the link-to-portal map
 * is built lazily and dropped when channel properties change.
 */
package com.daldator.jcms.shortcut;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.RightPolicyManager;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.LangProperties;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * <br>
 * Shortcut Manager
 *
 */
public class ShortcutManager implements JPropertiesListener {

  /** JCMS Revision Number. */
  public static final String REVISION               = "$Revision: 135161 $";

  private static final Logger logger                    = Logger.getLogger(ShortcutManager.class);
  /**
   * Built eagerly when the class loads, so init, with its data creation and listener registration,
   * runs on the first use of the class.
   */
  private static final ShortcutManager SINGLETON                 = new ShortcutManager();

  private static final String SHORTCUT_PREFIX         = "shortcut.";
  /**
   * Put before a virtual id to form the property key that stores the created shortcut's id, e.g.
   * $id.shortcut.foo.
   */
  private static final String VID_PREFIX              = "$id.";
  private static final String LINK_SUFFIX             = ".link";
  private static final String PUB_SUFFIX              = ".pub";
  private static final String ICON_SUFFIX             = ".icon";
  private static final String IMAGE_SUFFIX            = ".image";
  private static final String TITLE_SUFFIX            = ".title";
  private static final String TEXT_SUFFIX             = ".text";
  private static final String KEYWORDS_SUFFIX         = ".keywords";
  private static final String PARAMETERS_SUFFIX       = ".parameters";
  private static final String OPENMODE_SUFFIX         = ".open-mode";
  private static final String SHOWINTOOLSPAGE_SUFFIX  = ".show-in-apps";

  private static final String SHORTCUT_PROP_PREFIX    = SHORTCUT_PREFIX;
  private static final String SHORTCUT_LINK_PROP_SUFFIX = ".link";
  private static final String SHORTCUT_PORTAL_SUFFIX    = ".portal";

  /**
   * Channel flag written once updateOldShortcuts has run on a non-empty set of shortcuts, so the
   * migration does not repeat.
   */
  private static final String SHORTCUT_SHOW_IN_TOOLS_PAGE_UPDATED = "applications.shortcut.show-in-tools-page-updated";

  private Channel                 channel                   = Channel.getChannel();
  private ShortcutRightPolicyFilter shortcutRPF              = new ShortcutRightPolicyFilter();

  /** Map between a shortcut inside the application menu and portal alternative */
  private Map<String,PortalInterface> displayPortalMap;
  
  private ShortcutManager() {
    init();
  }
  
  public static ShortcutManager getInstance() {
    return SINGLETON;
  }
  
  /**
   * Migration and generation add to the same batch, which is saved once. Both do nothing unless
   * this node is the main leader, whereas the rights filter and the properties listener are
   * registered on every node.
   */
  public void init() {
    JProperties props = new JProperties();
    updateOldShortcuts(props);
    generateShortcuts(props);
    saveProperties(props);

    // Add shortcut Right PolicyFilter to manage visibility
    RightPolicyManager.getInstance().addPolicyFilter(shortcutRPF);
    channel.addPropertiesListener(this);
  }

  private void updateOldShortcuts(JProperties props) {
    /* We ensure that only the main leader will manage those old shortcuts */
    if (!channel.isMainLeader()) {
      return;
    }
    
    /* The update has already been executed and thus we won't execute it anymore */
    if (channel.getBooleanProperty(SHORTCUT_SHOW_IN_TOOLS_PAGE_UPDATED, false)) {
      return;
    }

    /* If the shortcut table is empty, we can just ignore this part (the update will be retried later) */
    Set dataSet = channel.getDataSet(AbstractShortcut.class);
    // Returning here leaves the flag unset, so the migration runs again at a later init once
    // shortcuts exist.
    if (Util.isEmpty(dataSet)) {
      return;
    }

    /* We search all shortcuts that have to be updated, meaning that their showInToolsPage
     * is not set and which are not declared in properties */
    Member admin = channel.getDefaultAdmin();
    AbstractShortcut updatedShortcut;
    for (AbstractShortcut shortcut : (Set<AbstractShortcut>) dataSet) {
      // Shortcuts already shown in the tools page, or carrying virtual ids, are skipped; each of
      // the others is switched to shown through an update instance saved as the default admin.
      if (shortcut.getShowInToolsPage() || Util.notEmpty(shortcut.getVirtualIDSet())) {
        continue;
      }
      
      updatedShortcut = (AbstractShortcut) shortcut.getUpdateInstance();
      updatedShortcut.setShowInToolsPage(true);
      updatedShortcut.performUpdate(admin);
    }
    
    // The flag only goes into the batch, so it persists only when the caller saves the properties.
    props.put(SHORTCUT_SHOW_IN_TOOLS_PAGE_UPDATED, Boolean.TRUE.toString());
  }

  /**
   * <br>
   * Generate shortcuts from JProperties.
   * <br>This may be called after property modifications.
   * <br> Only Main leader will generate shortcuts
   *
   */
  public void generateShortcuts() {
    // Unlike generateShortcut, this saves the batch only when something was written to it.
    JProperties props = new JProperties();
    generateShortcuts(props);
    saveProperties(props);
  }

  private void generateShortcuts(JProperties props) {

    // Only Main leader will generate shortcuts
    if (!channel.isMainLeader()) {
      return;
    }
    
    // Each property ending in .icon declares one shortcut: "shortcut.foo.icon" yields the virtual
    // id "shortcut.foo", which is kept only when no data is found under "$id.shortcut.foo". A
    // shortcut declared without an icon property is never generated here.
    Set<String> shortcuts = channel.getProperties(SHORTCUT_PREFIX).keySet().stream()
        .filter(currentPropertyKey -> currentPropertyKey.endsWith(ICON_SUFFIX))
        .map(currentPropertyKey -> currentPropertyKey.substring(0, currentPropertyKey.length()-ICON_SUFFIX.length()))
        .filter(virtualId -> channel.getData(AbstractShortcut.class, VID_PREFIX+virtualId) == null)
        .collect(Collectors.toSet());
    

    if (Util.isEmpty(shortcuts)) {
      return;
    }
    
    // Generate Shortcut
    generateShortcuts(props, shortcuts);
  }

  private void generateShortcuts(JProperties props, Set<String> shortcuts) {
    
    AbstractShortcut shortcut;
    
    // Failures are caught and logged per shortcut, so one bad declaration does not stop the
    // others.
    for (String virtualId: shortcuts) {
      try {
        shortcut = buildShortcut(virtualId);
        saveShortcut(shortcut, VID_PREFIX+virtualId, props);
      } catch (Exception e) {
        logger.warn("Cannot generate shortcut for " +virtualId, e);
      }
    }
  }

  /**
   * 
   * <br>
   * Generates a Shortcut from a virtual Id, based on properties
   * 
   * @param virtualId - The Shortcut virtual id
   * @return The generated Shortcut (maybe null)
   *
   */
  public AbstractShortcut generateShortcut(String virtualId) {
    // Unlike the batch path, this saves properties right away, even when nothing was added, and it
    // returns null only when building or saving threw.
    JProperties props = new JProperties();
    String propertyKey = VID_PREFIX + virtualId;
    
    try {
      AbstractShortcut shortcut = buildShortcut(virtualId);
      saveShortcut(shortcut, propertyKey, props);
      channel.updateAndSaveProperties(props);
      return shortcut;
    } catch (Exception e) {
      logger.warn("Cannot generate shortcut for " +virtualId, e);
      return null;
    }
  }

  @SuppressWarnings({ "rawtypes", "unchecked" })
  private AbstractShortcut buildShortcut(String virtualId) throws ReflectiveOperationException {

    // Existing data under the $id key is returned as it is, without applying the current
    // properties again.
    String propertyKey = VID_PREFIX + virtualId;
    AbstractShortcut existingShortcut = channel.getData(AbstractShortcut.class, propertyKey);
    if (existingShortcut != null) {
      return existingShortcut;
    }

    // The concrete class is looked up by name through the channel and built with its no-argument
    // constructor; reflection failures reach the callers' catch blocks.
    AbstractShortcut shortcut = (AbstractShortcut) channel.getClass("generated.Shortcut").getDeclaredConstructor().newInstance();

    // Compute title
    String titleKey = "data." + VID_PREFIX + virtualId + TITLE_SUFFIX;
    String defaultTitleValue = JcmsUtil.glp(channel.getLanguage(), titleKey);
    // A result still starting with "data." counts as a missing entry, and the title key then falls
    // back to the plain form, e.g. shortcut.foo.title.
    if (defaultTitleValue.startsWith("data.")) {
      // Fallback without need (potential) $id.
      titleKey =  virtualId + TITLE_SUFFIX;
    }

    String title = JcmsUtil.glp(channel.getLanguage(), titleKey);
    shortcut.setTitle(channel.getLanguage(), title);
    // Besides the title in the channel language, the multilingual title map is filled from
    // JcmsUtil.getJcmsLanguageMap for the same key.
    shortcut.setTitleML((HashMap) JcmsUtil.getJcmsLanguageMap(titleKey));

    // Compute text
    String textKey = "data." + VID_PREFIX + virtualId + TEXT_SUFFIX;
    String defaultTextValue = JcmsUtil.glp(channel.getLanguage(), textKey);
    String text = JcmsUtil.glp(channel.getLanguage(), textKey);
    // Text and keywords are set only when the lookup returns something other than the key itself;
    // unlike the title, neither has a fallback key.
    if (!text.equals(textKey)) {
      shortcut.setText(channel.getLanguage(), text);
      shortcut.setTextML((HashMap) JcmsUtil.getJcmsLanguageMap(textKey));
    }

    // Compute keywords
    String keywordsKey = "data." + VID_PREFIX + virtualId + KEYWORDS_SUFFIX;
    String defaultKeywordsValue = JcmsUtil.glp(channel.getLanguage(), keywordsKey);
    String keywords = JcmsUtil.glp(channel.getLanguage(), keywordsKey);
    if (!keywords.equals(keywordsKey)) {
      shortcut.setKeywords(channel.getLanguage(), keywords);
      shortcut.setKeywordsML((HashMap) JcmsUtil.getJcmsLanguageMap(keywordsKey));
    }
    
    shortcut.setLink(channel.getProperty(virtualId + LINK_SUFFIX, null));
    // Both link and publication are read; when the .pub property names a publication, getType
    // makes this a publication shortcut whatever the link says.
    shortcut.setPub(channel.getPublication(channel.getProperty(virtualId + PUB_SUFFIX, null)));
    shortcut.setIcon(channel.getProperty(virtualId + ICON_SUFFIX, null));
    shortcut.setImage(channel.getProperty(virtualId + IMAGE_SUFFIX, null));
    shortcut.setAuthor(channel.getDefaultAdmin());
    shortcut.setParameters(channel.getProperty(virtualId + PARAMETERS_SUFFIX, null));
    shortcut.setOpenMode(channel.getProperty(virtualId + OPENMODE_SUFFIX, null));
    // Shortcuts declared in properties are shown in the tools page unless their .show-in-apps
    // property is false.
    shortcut.setShowInToolsPage(channel.getBooleanProperty(virtualId + SHOWINTOOLSPAGE_SUFFIX, true));

    return shortcut;
  }

  private void saveShortcut(AbstractShortcut shortcut, String propertyKey, JProperties props) {
    if (shortcut == null) {
      return;
    }
    HashMap context = Util.getHashMap("isSilentWrite", Boolean.TRUE);
    shortcut.performCreate(channel.getDefaultAdmin(), context);
    // The $id key is written only for a persisted shortcut, so a failed creation is tried again on
    // the next generation.
    if (shortcut.isPersisted()) {
      logger.info("Shortcut '" + shortcut + "' created");
      props.setProperty(propertyKey, shortcut.getId());
    } else {
      logger.warn("Shortcut '" + shortcut + "' creation failed");
    }
  }

  /**
   * Deletes the data of each shortcut declared in the given properties, found through the same
   * .icon keys and $id lookup that generation uses. Does nothing for null input or on a node that
   * is not the main leader.
   */
  public void deleteShortcuts(JProperties props) {

    if (props == null) {
      return;
    }
    
    // Only Main leader will delete shortcuts
    if (!channel.isMainLeader()) {
      return;
    }
    
    props.keySet().stream()
      .filter(currentPropertyKey -> currentPropertyKey.startsWith(SHORTCUT_PREFIX))
      .filter(currentPropertyKey -> currentPropertyKey.endsWith(ICON_SUFFIX))
      .map(currentPropertyKey -> VID_PREFIX + currentPropertyKey.substring(0, currentPropertyKey.length() - ICON_SUFFIX.length()))
      .map(propertyKey -> channel.getData(AbstractShortcut.class, propertyKey))
      .filter(Objects::nonNull)
      .forEach(shortcut -> {
        logger.info("Delete shortcut: " + shortcut);
        shortcut.performDelete(null);
      });
  }

  private void saveProperties(JProperties props) {
    if (Util.notEmpty(props)) {
      channel.updateAndSaveProperties(props);
    }
  }

  /* (non-Javadoc)
   * @see com.daldator.util.JPropertiesListener#propertiesChange(com.daldator.util.JProperties)
   */
  @Override
  public void propertiesChange(JProperties props) {
    // Regenerate shortcut portal mapping
    displayPortalMap = null;
  }

  /**
   * 
   * <br>
   * 
   * @param request
   * @return The PortalElement that can replace the shortcut inside the PortalInterface,
   *         <code>null</code> if <strong>request</strong> doesn't match any shortcut
   *         in the portlalElements
   *
   */
  public PortalInterface findDisplayPortal(HttpServletRequest request) {
    return findDisplayPortal(ServletUtil.getResourcePath(request));
  }

  /**
   * 
   * <br>
   * 
   * @param resourceSelfPath
   * @return The PortalElement that can replace the shortcut inside the PortalInterface,
   *         <code>null</code> if <strong>resourceSelfPath</strong> doesn't match any shortcut
   *         in the portlalElements
   *
   */
  public PortalInterface findDisplayPortal(String resourceSelfPath) {
    // Empty paths return null before the map is touched, so no map is built for them.
    if (Util.isEmpty(resourceSelfPath)) {
      return null;
    }
      
    // Read into a local first, so a propertiesChange that nulls the field cannot cause a
    // NullPointerException between the check and the lookup.
    Map<String, PortalInterface> map = displayPortalMap;
    if (map == null) {
      map = initDisplayPortalMap();
    }

    return map.get(resourceSelfPath);
  }

  /**
   * Pairs keys such as shortcut.foo.link and shortcut.foo.portal: the map runs from the link's
   * value to the portal element that the .portal property names. Links whose element is not a
   * PortalInterface are left out.
   */
  private Map<String, PortalInterface> initDisplayPortalMap() {
    Map<String, PortalInterface> map = new HashMap<>();
    
    
    LangProperties props = channel.getProperties(SHORTCUT_PROP_PREFIX);
    int shortcutProprefixSize = SHORTCUT_PROP_PREFIX.length();
    int shortcutProplinkSuffixSize = SHORTCUT_LINK_PROP_SUFFIX.length();
    
    // search all links that have a display portal
    for (Map.Entry<?, ?> entry : props.entrySet()) {
      String propKey = (String) entry.getKey();
      if (!propKey.endsWith(SHORTCUT_LINK_PROP_SUFFIX)) {
        continue;
      }
      String url = (String) entry.getValue();
      
      // Strips the prefix and the .link suffix, so shortcut.foo.link gives foo, which is then
      // rebuilt into shortcut.foo.portal.
      String vid = propKey.substring(shortcutProprefixSize);
      vid = vid.substring(0, vid.length() - shortcutProplinkSuffixSize);

      String portalLocator = SHORTCUT_PREFIX + vid + SHORTCUT_PORTAL_SUFFIX;
      String portalId = channel.getProperty(portalLocator, null);
      PortalElement portalElement = channel.getData(PortalElement.class, portalId);
      if (portalElement instanceof PortalInterface) {
        map.put(url, (PortalInterface) portalElement);
      }
    }

    // Cached until the next properties change resets the field.
    displayPortalMap = map;
    return map;
  }

}
