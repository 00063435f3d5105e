package com.daldator.jcms.uicomponent.topbar;

import com.daldator.jcms.Content;
import com.daldator.jcms.Data;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.ResourceHelper;
import com.daldator.jcms.caddy.Caddy;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.jcms.portlet.PortalManager;
import com.daldator.jcms.shortcut.AbstractShortcut;
import com.daldator.jcms.uicomponent.DataAttribute;
import com.daldator.jcms.uicomponent.WebAssetsUtils;
import com.daldator.util.Util;

import generated.PortletSearch;

import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class TopbarHandler extends JcmsFormHandler {

  public static final String JCMS_TOPBAR_DISPLAY_REQUEST_ATTR       = "jcms.topbar.display";
  
  public static final String HIDE_NAVIGATION_REQUEST_ATTR       = "jcms.topbar.hide-navigation";

  public static final String WRAP_LOGO_WITH_H1_REQUEST_ATTR = "jcms.topbar.wrap-logo-with-h1";

  public static final String REVISION = "$Revision: 136311 $";
  
  private static final String TOPBAR_NAVIGATION_PORTLET_PROP = "channel.topbar.navigation-portlet";
  
  private static final Logger LOGGER = Logger.getLogger(TopbarHandler.class);

  public enum Zone {
    AdminArea,
    WorkArea,
    FrontArea
  }
  
  /**
   * Add topbar dependencies
   */
  public void addFrontEndDependencies() { 
    addJavaScript("js/daldator/core/components/daldator-topbar.js");
    addJavaScript("js/daldator/core/a11y/daldator-a11y-topbar.js");
    
    addCSSHeader("css/daldator/core/components/loading/daldator-loading-circle.css");
    addJavaScript("js/daldator/core/components/daldator-loading-circle.js");
    
    // Search assets are added only when a topbar search portlet is configured.
    if (Util.notEmpty(PortalManager.getPortletSearchTopbar())) {
      addCSSHeader("css/daldator/core/components/topbar/daldator-topbar-search-menu.css");
      addJavaScript("js/daldator/core/components/daldator-topbar-search.js");
      addJavaScript("js/daldator/core/components/daldator-loading-waves.js");
      addCSSHeader("css/daldator/core/components/loading/daldator-loading-waves.css");

      // Scrollbar assets for the search menu
      WebAssetsUtils.addScrollbarWebAssets(this);
    }
  }
  
  /**
   * Retourne les attributs data-* de la recherche
   * @return DataAttribute
   */
  public DataAttribute getSearchDataAttributes() {
    DataAttribute attr = new DataAttribute();
    if (Util.notEmpty(PortalManager.getPortletSearchTopbar())) {
      // The search action targets the front or work query resource depending on the office.
      attr.addData("portlet-search-action", inFO? ResourceHelper.getQuery() : ResourceHelper.getQueryWork());
    }
    // The filter applies outside the front office only; the parameter defaults to true when
    // absent.
    if (!inFO && HttpUtil.getBooleanParameter(request, "workspaceFilter", true) && workspace != null) {
      attr.addData("workspace-filter-hidden-field", workspace.getId());
    }
    return attr;
  }
  
  
  /**
   * Renvoi la ressource de la topbar
   * @return String
   */
  public static String getTopbarResource(Zone zone) {
    // A zone-specific resource wins over the generic topbar; with none configured the result is
    // null.
    if (zone == Zone.FrontArea && Util.notEmpty(ResourceHelper.getSiteTopbar())) {
      return ResourceHelper.getSiteTopbar();
    } else if (zone == Zone.AdminArea && Util.notEmpty(ResourceHelper.getAdminTopbar())) {
      return ResourceHelper.getAdminTopbar();
    } else if (zone == Zone.WorkArea && Util.notEmpty(ResourceHelper.getWorkTopbar())) {
      return ResourceHelper.getWorkTopbar();
    } else if (Util.notEmpty(ResourceHelper.getTopbar())) {
      return ResourceHelper.getTopbar();
    }
    return null;
  }
  
  /**
   * Renvoi vrai si la zone est au niveau administration
   * @return boolean
   */
  @Override
  public boolean isAdminZone() {
    return super.isAdminZone();
  }
  
  /**
   * Renvoi vrai si la zone est au niveau espace de travail
   * @return boolean
   */
  @Override
  public boolean isWorkZone() {
    return super.isWorkZone();
  }
  
  /**
   * Renvoi vrai si la zone est au niveau front
   * @return boolean
   */
  public boolean isFrontZone() {
    return isInFrontOffice();
  }
  
  /**
   * Renvoi vrai si topbar en fullwidth
   * @return boolean
   */
  public boolean isFullWidth() {
    return channel.getBooleanProperty("channel.topbar.front.full-width", false);
  }
  
  /**
   * Renvoi le css du wrapper de la topbar
   * @return String
   */
  public String getTopbarWrapperCss() {
    if (workspace == null) {
      return null;
    }
    // Classes carry a leading space so they can be appended. With the app portal, a collaborative
    // space or no navigation this starts empty, and delegation may still add " is-delegated".
    String css = (!isAppPortal() && !workspace.isCollaborativeSpace() && showNavigationMenu() ? " is-expanded": "");
    if(channel.getCurrentDelegateMember() != null) {
      css += " is-delegated";
    }
    return css;
  }
  
  /**
   * Renvoi le css de la topbar
   * @return String
   */
  public String getTopbarCss() {
    String css = "";
    // Admin and work zones are always full width and hide navigation; the front zone is full width
    // only by property.
    if (isFullWidth() || isAdminZone() || isWorkZone()) {
      css += " is-full-width";
    }
    if (isAdminZone() || isWorkZone()) {
      css += " is-navigation-hidden";
    }
    return css;
  }
  
  /**
   * Renvoi l'ensemble trié des items de la topbar
   * @return Set<TopbarItem>
   */
  public Set<TopbarItem> getTopbarItemSet() {
    return TopbarManager.getInstance().getSortedTopbarItemSet(getUserLang());
  }
  
  /**
   * Renvoi vrai si la topbar est affichée
   * @return boolean
   */
  public boolean displayTopbar() {
    // Checks run in order: the global switch, print view, then the request attribute, which shows
    // the topbar when absent. The per-zone switches all default to false, so each zone must be
    // enabled explicitly.
    if (!(channel.getBooleanProperty("channel.topbar.enabled", false))) {
      return false;
    } else if(isPrintView()) {
      return false;
    } else if(!Util.toBoolean(getRequest().getAttribute(JCMS_TOPBAR_DISPLAY_REQUEST_ATTR), true)) {
      return false;
    } else if (isFrontZone() && !channel.getBooleanProperty("channel.topbar.site.enabled", false)) {
      return false;
    } else if (isWorkZone() && !channel.getBooleanProperty("channel.topbar.work.enabled", false)) {
      return false;
    } else if (isAdminZone() && !channel.getBooleanProperty("channel.topbar.admin.enabled", false)) {
      return false;
    }
    return true;
  }
  
  
  /**
   * Renvoi la liste des applications favorites du membre
   * @return Set<TopbarApplicationItem>
   */
  public Set<TopbarApplicationItem> getFavoriteMemberApps() {
    return TopbarManager.getInstance().getFavoriteApplicationSet(getLoggedMember(), getUserLang());
  }
  
  /**
   * Renvoi la liste globale des applications du membre
   * @return Set<TopbarApplicationItem>
   */
  public Set<TopbarApplicationItem> getGlobalMemberApps() {
    return TopbarManager.getInstance().getGlobalApplicationSet(getLoggedMember(), getUserLang());
  }
  
  public static class ApplicationSelector implements DataSelector {
    @Override
    public boolean isSelected(Data d) {
      // Any Data that is not an AbstractShortcut fails this cast.
      return ((AbstractShortcut)d).getShowInToolsPage();
    }
  }
  
  /**
   * Renvoi l'url du home de la topbar
   * @return String
   */
  public String getTopbarHomeUrl() {
    // A non-empty request attribute overrides every computed home URL.
    String topbarHomeUrl = (String) request.getAttribute("topbar.home-url");
    if (Util.notEmpty(topbarHomeUrl)) {
      return topbarHomeUrl;
    }
    
    String homeUrl = "index.jsp";
    if (workspace == null) {
      return homeUrl;
    }
    
    // Only the work zone uses the workspace home; other zones keep "index.jsp".
    if (isWorkZone()) {
      homeUrl = workspace.getHomeUrl(userLocale);
    }
    return homeUrl;
  }
  
  /**
   * Renvoi le titre du home de la topbar
   * @return String
   */
  public String getTopbarHomeTitle() {
    String homeTitle = glp("ui.topbar.logo.title-channel-name", channel.getName());
    
    if (workspace == null) {
      return homeTitle;
    }
    
    if (isWorkZone()) {
      // Only the work zone shows the workspace title; other zones keep the channel name.
      homeTitle = glp("ui.topbar.logo.title-workspace", workspace.getTitle(getUserLang()));
    }
    return homeTitle;
  }
  
  /**
   * Renvoi vrai si portal est en app-menu
   * @return boolean
   */
  public boolean isAppPortal() {
    PortalInterface appPortal = PortalManager.getAppPortal();
    // This is a reference comparison with the portal stored in the "Portal" request attribute.
    return (appPortal != null && appPortal == getCurrentPortal());
  }
  
  public PortalInterface getCurrentPortal() {
    return  (PortalInterface) request.getAttribute("Portal");
  }
  
  /**
   * Renvoi vrai si l'entrée de menu du portail peut être affichée
   * @return boolean
   */
  public boolean showPortalMenuEntry() {
    // && binds tighter than ||, so a non-admin must be logged and able to work on the current
    // portal.
    return isFrontZone() && channel.isDataWriteEnabled() && getCurrentPortal() != null &&
           !getCurrentPortal().getWorkspace().isCollaborativeSpace() && 
           (isAdmin || isLogged && PortalManager.canWorkOnSome(getCurrentPortal(), loggedMember));
  }
  
  /**
   * Renvoi vrai si l'item peut être affiché
   * @return boolean
   */
  public boolean showToolsMenu() {
    return checkAccess("admin/topbar/tools");
  }
  
  /**
   * Renvoi vrai si l'item peut être affiché
   * @return boolean
   */
  public boolean showAdminMenuEntry() {
    return checkAccess("admin/");
  }
  
  /**
   * Renvoi vrai si l'item peut être affiché
   * @return boolean
   */
  public boolean showCaddyMenuEntry() {
    Caddy c = Caddy.getCaddy(getRequest());
    if (isFrontZone() && c != null) {
      return true;
    } else if (isWorkZone() || isAdminZone()) {
      // In work or admin zones the entry shows only when a workspace is set and not closed. The
      // front zone instead requires an existing caddy.
      return (workspace == null || workspace.isClosed()) == false;
    }
    return false;
  }
  
  /**
   * Renvoi vrai si l'item peut être affiché
   * @return boolean
   */
  public boolean showPublishMenuEntry() {
    return isLogged() && channel.isDataWriteEnabled() && getLoggedMember().isWorker() && TopbarManager.getInstance().canUsePublishMenu(getLoggedMember());
  }
  
  /**
   * Renvoi le nombre d'éléments du caddy
   * @return int
   */
  public int getCaddyCount() {
    Caddy caddy = Caddy.getCaddy(request);
    // Sums all six caddy lists, e.g. 2 publications, 1 category and 3 members give 6.
    return (caddy.getPublicationListSize() + caddy.getCategoryListSize() + caddy.getWorkspaceListSize() + caddy.getGroupListSize() + caddy.getMemberListSize() + caddy.getDBMemberListSize());
  }
  
  /**
   * Renvoi vrai si l'item peut être affiché
   * @return boolean
   */
  public boolean showWorkMenuEntry() {
    // Admins qualify directly; other members must be workers with at least one workspace.
    return isLogged && (isAdmin() || getLoggedMember().isWorker() && Util.notEmpty(getLoggedMember().getWorkspaceSet()));
  }
  
  /**
   * Renvoi vrai si l'item peut être affiché
   * @return boolean
   */
  public boolean showInspectDataMenuEntry() {
    return checkAccess("admin/dev");
  }
  
  /**
   * Renvoi vrai si l'item peut être affiché
   * @return boolean
   */
  public boolean showApplicationMenu() {
    return isLogged();
  }
  
  /**
   * Renvoi vrai si l'item peut être affiché
   * @return boolean
   */
  public boolean showMemberMenu() {
    return isLogged();
  }
  
  /**
   * Renvoi vrai si l'item peut être affiché
   * @return boolean
   */
  public boolean showLoginMenu() {
    return !isLogged() && isFrontZone();
  }
  
  /**
   * Renvoi vrai si l'item peut être affiché
   * @return boolean
   */
  public boolean showWorkspaceMenu() {
    if (!isLogged()) {
      return false;
    } else if (isFrontZone()) {
      return false;
    } else if (isAdmin()) {
      return true;
    }
    // Admins always see the menu; other members need more than one workspace.
    Set workspaces = new TreeSet<>();
    workspaces.addAll(loggedMember.getWorkspaceSet());
    if (Util.getSize(workspaces) <= 1) {
      return false;
    } else if (getLoggedMember().isGuest() && Util.getSize(workspaces) <= 1) {
      return false;
    } 
    return true;

  }
  
  /**
   * Renvoi vrai si l'item peut être affiché
   * @return boolean
   */
  public boolean showNavigationMenu() {
    if (!isFrontZone()) {
      return false;
    }
    
    if (getTopbarPortlet() == null) {
      return false;
    }
    
    // Navigation shows unless the request attribute is set to true; absent means shown.
    return !Util.toBoolean(request.getAttribute(HIDE_NAVIGATION_REQUEST_ATTR), false);
  }
  
  public boolean isNavigationExpanded() {
    // Same test as the wrapper's " is-expanded" class, restricted to the front zone and a set
    // workspace.
    return isFrontZone() && !isAppPortal() && workspace != null && !workspace.isCollaborativeSpace() && showNavigationMenu();
  }
  
  /**
   * Renvoi le prefixe du target selon la zone courante
   * @return String
   */
  public String getTargetPrefix() {
    // This reads the raw "zone" request attribute instead of isWorkZone(); any other or missing
    // value gives SITE_TOPBAR.
    boolean isWorkZone = Util.toBoolean("WorkArea".equals(getRequest().getAttribute("zone")), false);
    boolean isAdminZone = Util.toBoolean("AdminArea".equals(getRequest().getAttribute("zone")), false);
    String prefixTarget = "SITE_TOPBAR";
    if (isWorkZone) {
      prefixTarget = "WORK_TOPBAR";
    } else if (isAdminZone) {
      prefixTarget = "ADMIN_TOPBAR";
    }
   return prefixTarget;
  }
  
  /**
   * Returns the TopbarPortlet
   * @return the PortalElement
   */
  public PortalElement getTopbarPortlet() {
    PortalElement topbarPortlet = (PortalElement) channel.getData(channel.getProperty(TOPBAR_NAVIGATION_PORTLET_PROP));
    if (topbarPortlet == null) {
      return null;
    }
    
    // The portlet is returned only if the member can read it; a logged guest never gets it, while
    // an anonymous visitor can.
    return topbarPortlet.canBeReadBy(getLoggedMember()) && (!isLogged || !getLoggedMember().isGuest()) ? topbarPortlet : null;
  }
  
  /**
   * Renvoi l'url mobile du portletSearch pour la search-menu
   * @return String
   */
  public String getPortletSearchMobileUrl() {
    PortletSearch portletSearch = (PortletSearch) PortalManager.getPortletSearchTopbar();
    if (portletSearch == null) {
      return null;
    }
    // Starts from the portlet's stored query if any. The search mode defaults to "all", types are
    // limited to Content, and the workspace is set only for "CurrentWS".
    QueryHandler qh = Util.notEmpty(portletSearch.getQuery()) ? new QueryHandler(portletSearch.getQuery()) : new QueryHandler();
    qh.setTextSearch(true);
    qh.setMode(Util.getString(portletSearch.getSearchWith(), "all"));
    qh.setCatName(Util.arrayContains(portletSearch.getSearchIn(), "catName"));
    qh.setSearchInFiles(Util.arrayContains(portletSearch.getSearchIn(), "searchInFiles"));
    qh.setSearchInMembers(Util.arrayContains(portletSearch.getSearchIn(), "searchInMembers"));
    qh.setTypes(Content.class.getName());
    if("CurrentWS".equals(portletSearch.getRefineQueries())){
      qh.setWorkspace(workspace);
    }
    // The base URL follows the office, with the built query string appended.
    return (isInFrontOffice() ? ResourceHelper.getQuery() : ResourceHelper.getQueryWork()) + "?" + qh.getQueryString();
  }
  
  public String getLogoStyle() {
    String logoWidth  = channel.getProperty("jcms.topbar.logo-width",  null);
    String logoHeight = channel.getProperty("jcms.topbar.logo-height", null);
    // Returns an empty string when neither size is set; otherwise only the configured sizes are
    // emitted. For example, width "120px" alone gives "width: 120px;".
    if (!Util.notEmpty(logoWidth) && !Util.notEmpty(logoHeight)) {
      return "";
    }

    String style = "<style>" +
                   "  .topbar .topbar-item > A.topbar-logo IMG," +
                   "  .topbar A.topbar-item.topbar-logo IMG  {";
    style += (Util.notEmpty(logoWidth)  ? "width: "  + logoWidth  + ";" : "");
    style += (Util.notEmpty(logoHeight) ? "height: " + logoHeight + ";" : "");
    style += "}";
    style += "</style>";

    return style;
  }

  public boolean wrapLogoWithH1() {
    TopbarManager topbarManager = TopbarManager.getInstance();
    // Precedence: the global switch, then the always flag, then the collaborative and app portal
    // exclusions, then a displayed publication, then the request attribute, else true.
    if (!topbarManager.wrapLogoWithH1()) {
      return false;
    }
    
    // Always return the topbar property value in such case
    if (topbarManager.alwaysWrapLogoWithH1()) {
      return true;
    }
    
    PortalInterface currentPortal = getCurrentPortal();
    PortalInterface appPortal     = PortalManager.getAppPortal();    
    if (currentPortal != null && appPortal != null) {
      try {
        // Collaborative space case is ignored
         if (channel.getClass("generated.CollaborativeSpace").isAssignableFrom(currentPortal.getClass())) {
           return false;
         }
      } catch (ClassNotFoundException e) {
        LOGGER.debug("Cannot instanciate class collaborative space");
      }
      
      // Do not apply property for app portal
      if (appPortal.getId() == currentPortal.getId()) {
        return false;
      }
    }
    
    // Do not apply when a publication is displayed
    if (Util.notEmpty(request.getAttribute("publication"))) {
      return false;
    }
    // The attribute is read only when non-empty, so an absent value keeps the default of wrapping.
    if (Util.notEmpty(request.getAttribute(WRAP_LOGO_WITH_H1_REQUEST_ATTR))) {
      return Util.toBoolean(request.getAttribute(WRAP_LOGO_WITH_H1_REQUEST_ATTR), true);
    }
    return true;
  }
}
