/*
 * Backs the app store page. On init it loads the logged member's installed applications and
 * launcher tabs, sets the page title from the displayed application or a default label, and
 * fetches suggestions when the mode is ALL. processAction tries three administrative operations in
 * a fixed order (recompute install-count cache, setup, reset default launcher). Each is guarded by
 * a permission check plus its op flag, and the parent query handling is the fallback. Request
 * setters resolve ids into channel objects (admin page, department group, root category, displayed
 * application), which the display methods read to build titles, radio/select settings and
 * visibility flags.
 */
package com.daldator.jcms.application;

import com.daldator.jcms.Category;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.application.ApplicationFetcher.Mode;
import com.daldator.jcms.application.ApplicationManager.InstalledApplications;
import com.daldator.jcms.application.json.Application;
import com.daldator.jcms.application.json.ApplicationLauncher;
import com.daldator.jcms.application.json.ApplicationLauncherTab;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.memberpreference.MemberPreferenceManager;
import com.daldator.jcms.shortcut.AbstractShortcut;
import com.daldator.jcms.taglib.settings.impl.EnumerateSettings;
import com.daldator.util.JProperties;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class ApplicationAppHandler extends ApplicationQueryHandler {
  
  private static final String APPSTORE_DEPLOY_ENABLED = "appstore.deploy.enabled";
  private static final String DISPLAY_SOCIAL_FOOTER_PROP = "appstore.display-social-footer";

  /**
   * Filled only in init, so getTabs, getInstalledApplications and the isApplicationInstalled
   * methods need init to have run first.
   */
  private List<ApplicationLauncherTab> tabs;
  private InstalledApplications installedApplications;
  /**
   * Op flags come from the request; each one selects a single action in processAction, but only
   * after its permission check passes.
   */
  private boolean opRecomputeInstallCountCache = false;

  private boolean opSetup;
  private boolean opResetDefaultLauncher;
  private Category applicationRootCategory;

  /**
   * Set to true only by setAdminPage on a valid page name; setMode reads it to drop the mode while
   * an admin page is shown.
   */
  private boolean isAdminPageDisplayed = false;

  private AdminPage adminPage;

  // The selected department used when editing the default department group
  private Group departmentGroup;

  private AbstractShortcut displayedApplication;

  private Collection<Application> suggestions;
  private boolean isSuggestionsInitialized = false;

  @Override
  protected void init() {
    super.init();
    // Both lookups are made for the logged member, so the page reflects that member's own
    // launcher.
    installedApplications = ApplicationManager.getInstance().getAlreadyInstalledTabsMap(getLoggedMember());
    tabs = ApplicationManager.getInstance().getTabs(getLoggedMember());
    // The displayed application is resolved by setDisplayedApplication; its title is used in
    // userLang, otherwise the generic label is used.
    if (Util.notEmpty(getAvailableDisplayedApplication())) {
      setPageTitle(getAvailableDisplayedApplication().getTitle(userLang, true));
    } else {
      setPageTitle(glp("appstore.application.label"));
    }
    // Runs last because it depends on the mode the parent init may have set.
    initSuggestions();
  }
  
  @Override
  public boolean processAction() throws IOException {
    // Only the first operation whose check passes runs. For example, with both opSetup and
    // opResetDefaultLauncher true, only setup runs and the parent processAction is skipped.
    if (validateRecomputeInstallCountCache()) {
      return performRecomputeInstallCountCache();
    }
    if (validateSetup()) {
      return performSetup();
    }
    if (validateResetDefaultLauncher()) {
      return performResetDefaultLauncher();
    }
    return super.processAction();
  }

  public String getAppTitle() {
    // Title priority: the admin page label first, then the name of the first category in cids,
    // then the generic app store title.
    if (getAvailableAdminPage() != null) {
      return getAvailableAdminPage().getLabel(getUserLang());
    } else if (Util.notEmpty(getCids())) {
      Category category = channel.getCategory(Util.getFirst(getCids()));
      // An id that resolves to no category falls through to the generic title.
      if (category != null) {
        return category.getName(getUserLang());
      }
    }
    return glp("appstore.title");
  }

  private boolean performResetDefaultLauncher() {
    // Without a department, the launcher shown and reset is the site's default one
    if (getAvailableDepartmentGroup() == null) {
      MemberPreferenceManager.getInstance().saveDefaultPreference(ApplicationManager.MBR_PREF, null);
    } else {
      ApplicationManager.getInstance().resetDefaultApplicationLauncher(getAvailableDepartmentGroup());
    }
    // To flush
    HibernateUtil.commitTransaction();
    // A new transaction is opened right after the commit so the rest of the request still has one
    // to work in.
    HibernateUtil.beginTransaction();
    setSuccessMsg(glp("appstore.admin.launcher.reset-default.done"));
    return true;
  }

  private boolean validateResetDefaultLauncher() {
    // The permission is checked before the flag, so setting the flag from the request alone is not
    // enough.
    if (!ApplicationManager.getInstance().canUseApplicationLauncherCatalogAdministration(getLoggedMember())) {
      return false;
    }
    return isOpResetDefaultLauncher();
  }
  public boolean displaySuggestions() {
    // Suggestions show only in ALL mode and only when the fetched collection holds at least one
    // application.
    if(getAvailableMode() != Mode.ALL) {
      return false;
    }
    return Util.notEmpty(getSuggestions());
  }
  
  private void initSuggestions() {
    // Requires ALL mode, and the channel property defaults to true when it is unset, so
    // suggestions are on unless explicitly disabled.
    if (!isSuggestionsInitialized &&  getAvailableMode() == Mode.ALL  && channel.getBooleanProperty("appstore.suggestions.enabled", true)) {
      ApplicationFetcher fetcher = new ApplicationFetcher();
      fetcher.mode(Mode.SUGGESTIONS).member(getLoggedMember());
      // Collected into a Set, so applications equal under equals appear once and the fetcher's
      // order is not kept.
      setSuggestions(fetcher.getApplications().stream().collect(Collectors.toSet()));
      if (Util.notEmpty(getSuggestions())) {
      }
    }
  }

  public boolean displaySocialFooter() {
    // Defaults to true when the property is absent.
    return channel.getBooleanProperty(DISPLAY_SOCIAL_FOOTER_PROP, true);
  }
  
  private boolean performSetup() {
    JProperties properties = new JProperties();
    // Stores the chosen root category id, or an empty string when none resolves. Because of the
    // getter's fallback, a request without the field saves the current type root back.
    properties.setProperty("$id.application.shortcut.category", getAvailableapplicationRootCategory()!= null ? getAvailableapplicationRootCategory().getId():"");
    channel.updateAndSaveProperties(properties);
    return true;
  }

  private boolean validateSetup() {
    // Setup needs both a logged member and catalog administration rights.
    if (!isLogged()) {
      return false;
    }
    if (!ApplicationManager.getInstance().canUseApplicationLauncherCatalogAdministration(getLoggedMember())) {
      return false;
    }
    return isOpSetup();
  }

  private boolean performRecomputeInstallCountCache() {
    ApplicationManager.getInstance().recomputeInstallCountCache();
    return true;
  }

  private boolean validateRecomputeInstallCountCache() {
    // Uses its own permission, separate from catalog administration.
    if (!ApplicationManager.getInstance().canRecomputeInstallCountCache(getLoggedMember())) {
      return false;
    }
    return isOpRecomputeInstallCountCache();
  }
  
  /**
   * Registers the scripts and stylesheets the appstore page uses, including the toastr assets for
   * notification messages and handlebars for templates.
   */
  public void addFrontEndDependencies() {
    addJavaScript("js/lib/polyfills/FormData.js");
    addCSSHeader("css/daldator/ux/daldator-appstore.css");
    addJavaScript("js/daldator/core/components/launcher/daldator-application-launcher-service.js");
    addJavaScript("js/daldator/core/components/launcher/daldator-appstore.js");
    addCSSHeader("css/lib/toastr/toastr.css");
    addCSSHeader("css/daldator/core/components/toastr/daldator-toastr.css");
    addJavaScript("js/lib/toastr/toastr.js");
    addJavaScript("js/lib/handlebars/handlebars.js");
    addCSSHeader("css/daldator/core/components/breadcrumb/daldator-breadcrumb.css");
  }

  public boolean displayAdministration() {
    // True for site admins, or for members with catalog administration rights.
    return isAdmin || ApplicationManager.getInstance().canUseApplicationLauncherCatalogAdministration(loggedMember);
  }
  public InstalledApplications getInstalledApplications() {
    return installedApplications;
  }
  
  public boolean isApplicationInstalled(Application application) {
    // Installation is looked up by the application's shortcut id.
    return installedApplications.isAppInstalled(application.getShortcutId());
  }
  
  public boolean isApplicationInstalledInTab(Application application, int tabIndex) {
    return installedApplications.isAppInstalledInTab(tabIndex, application.getShortcutId());
  }

  public List<ApplicationLauncherTab> getTabs() {
    return tabs;
  }
  
  public int getInstallCount(Application application) {
    return ApplicationManager.getInstance().getInstallCount(application);
  }

  public EnumerateSettings getModeSettings() {
    // Labels and values are built by two identical filter pipelines over Mode.values(), so they
    // line up index by index; changing one filter without the other would pair labels with the
    // wrong values. MY_DEPARTMENT is kept only when the department launcher is enabled, and
    // SUGGESTIONS is always dropped. For example, with departments disabled, both are removed from
    // both lists.
    List<String> labels = new ArrayList<>();
    boolean departmentLauncherEnabled = isDepartmentLauncherEnabled();
    Arrays.stream(Mode.values())
      .filter(mode -> mode == Mode.MY_DEPARTMENT && departmentLauncherEnabled || mode != Mode.MY_DEPARTMENT)
      .filter(mode -> mode != Mode.SUGGESTIONS) // hide the suggestions mode
      .forEach(mode -> labels.add(glp("appstore.mode." + mode.name())));
    // The selected value is the current mode, or null on an admin page so that no radio is checked
    // there.
    return new EnumerateSettings().radio().enumLabels(labels)
        .enumValues(Arrays.stream(Mode.values())
                          .filter(mode -> mode == Mode.MY_DEPARTMENT && departmentLauncherEnabled || mode != Mode.MY_DEPARTMENT)
                          .filter(mode -> mode != Mode.SUGGESTIONS) // hide the suggestions mode
                          .map(Mode::toString).toArray())
        .dataAttribute("daldator-action","ajax-refresh")
        .value(getAvailableMode() != null && Util.isEmpty(getAvailableAdminPage()) ? getAvailableMode().name(): null);
  }
  
  public ApplicationLauncher getDefaultApplicationLauncher() {
    return ApplicationManager.getInstance().getDefaultApplicationLauncher();
  }
  
  public boolean displayTypeChooser() {
    // The type chooser is hidden when there is no type root, on an admin page, or outside ALL
    // mode.
    if (Util.isEmpty(ApplicationManager.getInstance().getTypeRoot())) {
      return false;
    }
    if (Util.notEmpty(getAvailableAdminPage())) {
      return false;
    }
    if (getAvailableMode() != Mode.ALL) {
      return false;
    }
    return true;
  }
  
  public String getTypeSubTitle() {
    // Returns an empty string when no cid is given or when the first one resolves to no category.
    if (Util.isEmpty(getCids())) {
      return "";
    }
    Category category = channel.getCategory(Util.getFirst(getCids()));
    if (category == null) {
      return "";
    } else {
      return category.getName(getUserLang());
    }
  }
  
  public EnumerateSettings getTypeSettings() {
    // Returns null without a type root, so callers must handle a missing setting.
    Category typeRoot = ApplicationManager.getInstance().getTypeRoot();
    if (typeRoot == null) {
      return null;
    }
    List<String> labels = new ArrayList<>();
    List<String> values = new ArrayList<>();
    // "ALL" is a pseudo-value placed first and selected whenever no cids were submitted.
    values.add("ALL");
    labels.add(glp("appstore.mode.ALL"));
    String selected = Util.isEmpty(getCids()) ? "ALL" : Util.getFirst(getCids());
    // The TreeSet orders by the language-aware order comparator; categories that compare as equal
    // under it collapse into one entry.
    SortedSet<Category> sortedCategories = new TreeSet<>(Category.getOrderComparator(getUserLang()));
    sortedCategories.addAll(typeRoot.getDescendantSet());
    sortedCategories.stream().forEach(category -> {
        values.add(category.getId());
        labels.add(category.getName(getUserLang()));
      });
    return new EnumerateSettings().radio()
        .enumLabels(labels)
        .enumValues(values)
        .value(selected)
        .dataAttribute("daldator-action", "ajax-refresh");
  }
  
  public boolean isDepartmentLauncherEnabled() {
    return Util.notEmpty(channel.getOrganizationRootGroup()) && ApplicationManager.getInstance().isDepartmentEnabled();
  }

  public EnumerateSettings getDepartmentEnumerateSettings() {
    // Dereferences the organization root group directly, so it expects isDepartmentLauncherEnabled
    // to hold.
    Set<Group> childrenSet = channel.getOrganizationRootGroup().getChildrenSet();
    
    List<String> labels = new ArrayList<>();
    List<String> values = new ArrayList<>();

    // "DEFAULT" is placed first and stands for the site-wide default launcher.
    labels.add(glp("appstore.admin.default-launcher"));
    values.add("DEFAULT");

    populateDepartmentEnumerate(childrenSet, 0, labels, values);

    // The selected value is the chosen department group, or null when none is set.
    return new EnumerateSettings()
        .dataAttribute("daldator-action","ajax-refresh")
        .select()
        .enumLabels(labels)
        .enumValues(values)
        .value(getAvailableDepartmentGroup());
  }

  /**
   * Walks the groups depth-first, listing each group right before its descendants, with one dash
   * per depth level and a star marker for groups that have their own default launcher. For
   * example, a depth-2 group named Sales with a launcher gets the label "-- " + " ⭐ " + "Sales".
   * Order within a level follows the set's iteration order.
   */
  private void populateDepartmentEnumerate(Set<Group> groups, int depth, List<String> labels, List<String> values) {
    for (Group group:groups) {
      String indent = "";
      for (int i = 0; i < depth;i++) {
        indent += "-";
      }
      labels.add((Util.notEmpty(indent) ? indent + " " : "") + (ApplicationManager.getInstance().hasDefaultApplicationLauncher(group) ? " \u2b50 ": "") + group.getName(getUserLang()));
      values.add(group.getId());
      populateDepartmentEnumerate(group.getChildrenSet(), depth + 1, labels, values);
    }
  }
  
  public boolean isOpRecomputeInstallCountCache() {
    return opRecomputeInstallCountCache;
  }

  public void setOpRecomputeInstallCountCache(boolean opRecomputeInstallCountCache) {
    this.opRecomputeInstallCountCache = opRecomputeInstallCountCache;
  }
  
  public boolean isAdminPageDisplayed() {
    return isAdminPageDisplayed;
  }
  
  /**
   * Null unless setAdminPage received a valid constant name.
   */
  public AdminPage getAvailableAdminPage() {
    return adminPage;
  }
  
  /**
   * Appstore administration page URL
   */
  public static enum AdminPage {
    /**
     * Each constant pairs a JSP path with the property key of its sidebar label.
     */
    SETUP("jcore/appstore/app/admin/appstoreApp_adminSetup.jsp", "appstore.sidebar.admin.setup"),
    STATS("jcore/appstore/app/admin/appstoreApp_adminStats.jsp", "appstore.sidebar.admin.stats"),
    LAUNCHER("jcore/appstore/app/admin/appstoreApp_adminLauncher.jsp", "appstore.sidebar.admin.launcher");
    
    private String url;
    private String titleProp;
    
    private AdminPage(String url, String titleProp) {
      this.url = url;
      this.titleProp = titleProp;
    }
    
    public String getLabel(String language) {
      // The label is resolved in the given language at call time.
      return JcmsUtil.glp(language, titleProp);
    }
    
    public String getUrl() {
      return url;
    }
    
  };
  
  public boolean canAccessAdminPage() {
    // Since displayAdministration is isAdmin OR the permission, adding the permission again makes
    // the result equal to logged AND permission, so site admins also need the catalog right.
    return isLogged() && displayAdministration() && ApplicationManager.getInstance().canUseApplicationLauncherCatalogAdministration(getLoggedMember());
  }
  
  /**
   * Whether the application deployment option is displayed
   */
  public boolean canDeployApplication() {
    // The deploy option is off unless the channel property is explicitly true.
    return isLogged() && channel.getBooleanProperty(APPSTORE_DEPLOY_ENABLED, false) && ApplicationManager.getInstance().canUseApplicationLauncherCatalogAdministration(getLoggedMember());
  }
  
  public static String getApplicationLink(Application application) {
    // The shortcut id is passed as the displayedApplication parameter, which
    // setDisplayedApplication resolves back into a publication.
    return "jcore/appstore/app/appStoreApp.jsp?displayedApplication=" + application.getShortcutId();
  }
    
  @Override
  public void setMode(String value) {
    // This takes effect only if setAdminPage ran first, since that is what sets
    // isAdminPageDisplayed.
    if (isAdminPageDisplayed()) {
      mode = null;
    } else {
      super.setMode(value);
    }
  }
  public void setAdminPage(String name) {
    // A null or unknown name makes valueOf throw, which is ignored, leaving no admin page. On
    // success cids is cleared so the category title does not override the page label.
    try {
      adminPage = AdminPage.valueOf(name);
      isAdminPageDisplayed = true;
      cids = null;
    } catch (Exception e) {
      // No page
    }
    
  }
  public void setDepartmentGroup(String groupId) {
    // When this stays null, performResetDefaultLauncher resets the site default instead of a
    // department's launcher.
    departmentGroup = channel.getGroup(groupId);
  }

  public Group getAvailableDepartmentGroup() {
    return departmentGroup;
  }
  
  public boolean isOpSetup() {
    return opSetup;
  }
  
  public void setOpSetup(boolean opSetup) {
    this.opSetup = opSetup;
  }
  
  public void setApplicationRootCategory(String categoryId) {
    this.applicationRootCategory = channel.getCategory(categoryId);
  }
  
  public Category getAvailableapplicationRootCategory() {
    // When the request omitted the field, the manager's type root is used. When the field was
    // sent, whatever getCategory resolved is returned, possibly null.
    if (this.isFieldMissing("applicationRootCategory")) {
      return ApplicationManager.getInstance().getTypeRoot();
    }
    return this.applicationRootCategory;
  }

  public void setDisplayedApplication(String publicationId) {
    // A publication that is not an AbstractShortcut makes this cast throw ClassCastException.
    this.displayedApplication = (AbstractShortcut) channel.getPublication(publicationId);
  }
  
  public AbstractShortcut getAvailableDisplayedApplication() {
    return this.displayedApplication;
  }

  public Collection<Application> getSuggestions() {
    return suggestions;
  }

  public void setSuggestions(Collection<Application> suggestions) {
    this.suggestions = suggestions;
  }
  
  public boolean isOpResetDefaultLauncher() {
    return opResetDefaultLauncher;
  }
  
  public void setOpResetDefaultLauncher(boolean opResetDefaultLauncher) {
    this.opResetDefaultLauncher = opResetDefaultLauncher;
  }
}
