package com.daldator.jcms.uicomponent;

import com.daldator.jcms.AndDataSelector;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.Member;
import com.daldator.jcms.ReverseDataSelector;
import com.daldator.jcms.accesscontrol.AccessControlManager;
import com.daldator.jcms.portlet.Portal;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Util class to lookup Topbar logic
 */
public final class TopbarUtil {
  
  /**
   * Used to define the cache timeout for the topbar publish-menu generation
   * 
   * The value must be entered in minutes.
   */
  public static final String TOPBAR_PUBLISHMENU_CACHE_TIMEOUT_PROP = "channel.topbar.publish-menu.cache.timeout";
  
  /**
   * Default value of the property: {@link TopbarUtil#TOPBAR_PUBLISHMENU_CACHE_TIMEOUT_PROP}
   * 
   * @see TopbarUtil#TOPBAR_PUBLISHMENU_CACHE_TIMEOUT_PROP
   */
  public static final long TOPBAR_PUBLISHMENU_CACHE_TIMEOUT_DEFAULT_VALUE = 15;
  
  private TopbarUtil() {
    // Not instantiable utility class
  }
  
  /**
   * Return all the member's initial workspaces.
   * Used for the workspace combo in the topbar.
   * 
   * @param mbr return the initial workspaces for this member.
   * @param lang get workspaces names in this language
   * @param filterByHomePortal indicates we want to return portal related workspaces.
   * @param includeModels indicates we to include models available to the member.
   * @return a sorted workspaces {@link TreeSet}
   */
  public static SortedSet<Workspace> getMemberInitialWorkspaceSet(Member mbr, String lang, boolean filterByHomePortal, boolean includeModels) {
    // A null member gives an empty TreeSet with natural ordering, not the name comparator.
    if (mbr == null) {
      return new TreeSet<Workspace>();
    }
    // A null selector means no filtering, so model workspaces stay in.
    DataSelector ws_selector = includeModels ? null : new ReverseDataSelector(new Workspace.ModelWorkspaceSelector());
    // Works on a copy, so filtering never touches the member's own set.
    return getFilteredWorkspaceSet(new HashSet<Workspace>(mbr.getWorkspaceSet()), ws_selector, mbr, lang, filterByHomePortal);
  }
  
  /**
   * Return all workspace matching a searched title.
   * Used for results appended to the workspace combo in the topbar.
   * 
   * @param mbr return included workspaces for this member only.
   * @param lang computing workspaces names and ordering in this language
   * @param filterByHomePortal indicates we want to return portal related workspaces.
   * @param includeModels indicates we to include models available to the member.
   * @return a sorted workspaces {@link TreeSet}
   */
  public static SortedSet<Workspace> getMemberSearchedWorkspaceSet(Member mbr, String lang, String title, boolean filterByHomePortal, boolean includeModels) {
    if (mbr == null) {
      return new TreeSet<Workspace>();
    }
    // The title is trimmed. A null title is passed to TitleSelector as null.
    DataSelector selector = new Workspace.TitleSelector(title != null ? title.trim() : null, lang);
    DataSelector titleSelector;
    // Without models, every model workspace is excluded. With models, only those models mbr may
    // work on are kept.
    if (!includeModels) {
      titleSelector = new AndDataSelector(new ReverseDataSelector(new Workspace.ModelWorkspaceSelector()), selector);
    } else  {
      titleSelector = new AndDataSelector(new CanWorkOnModelWorkspaceSelector(mbr), selector);
    }
    // Starts from Workspace.getRootWorkspaces(null), not from the member's workspaces. Here mbr
    // only affects model selection and portal read rights.
    return getFilteredWorkspaceSet(new HashSet<Workspace>(Workspace.getRootWorkspaces(null)), titleSelector, mbr, lang, filterByHomePortal);
  }
  
  
  /**
   * Filter logic for the topbar workspace combo
   * 
   * @param workspaceSet
   * @param filter
   * @param mbr
   * @param lang
   * @param filterByHomePortal
   * @return the filtered workspaces sorted by name
   */
  private static SortedSet<Workspace> getFilteredWorkspaceSet(Set<Workspace> workspaceSet, DataSelector filter, Member mbr, String lang, boolean filterByHomePortal) {
    // Sorted by name in lang. Two workspaces the comparator ranks equal keep only the first, as
    // TreeSet drops the second.
    SortedSet<Workspace> wsSet = new TreeSet<Workspace>(Workspace.getNameComparator(lang));
    if (filterByHomePortal) {
      // HasPortalWorkspaceSelector comes first, so workspaces without a home portal are rejected
      // before the given filter runs.
      filter = new AndDataSelector(new HasPortalWorkspaceSelector(), filter);
    }
    for (Workspace current : workspaceSet) {
      if (filter != null && !filter.isSelected(current)) {
        continue;
      }
      // The home portal must also be readable by mbr, or the workspace is skipped.
      if (filterByHomePortal) {
        PortalInterface portal = current.getHomePortal();
        if ((portal == null) ||
            (portal instanceof Portal && !((Portal) portal).canBeReadBy(mbr)) ||
            !((PortalElement) portal).canBeReadBy(mbr)) {
          continue;
        }
      }
      wsSet.add(current);
    }
    return wsSet;
  }
  
  /**
   * Used to filter workspaces by Home Portal for the getFilteredWorkspaceSet method
   */
  public static class HasPortalWorkspaceSelector implements DataSelector {
    @Override
    public boolean isSelected(Data d) {
      // Assumes every Data passed in is a Workspace; any other type throws ClassCastException.
      Workspace current = (Workspace) d;
      return current != null && current.getHomePortal() != null;
    }
  }
  
  /**
   * Used to filter workspaces by Model
   */
  public static class CanWorkOnModelWorkspaceSelector implements DataSelector {
    Member mbr;
    
    public CanWorkOnModelWorkspaceSelector(Member mbr) {
      this.mbr = mbr;
    }
    
    @Override
    public boolean isSelected(Data d) {
      Workspace current = (Workspace) d;
      if (current == null) {
        return false;
      }
      // Non-model workspaces always pass.
      if (!current.isModel()) {
        return true;
      }
      boolean isModelAdmin = current.isAdmin(mbr);
      boolean canWorkModel = AccessControlManager.getInstance().checkAccess(mbr, "admin/work/workspace", null);
      boolean canConfigModel    = AccessControlManager.getInstance().checkAccess(mbr, UIComponentsConstants.ADMIN_WS_CONF_WS, null);
      // Any one of workspace admin, the work right or the configuration right is enough for a
      // model.
      if (isModelAdmin || canWorkModel || canConfigModel) {
        return true;
      } else {
        return false;
      }
    }
  }
  
  /**
   * The topbar workspace publish-menu cache timeout in minute. This method retrieve the config channel property for this purpose.
   * 
   * @return the cache timeout in minute
   */
  public static long getPublishMenuCacheTimeout() {
    String topbarPublishMenuCachePropValue = Channel.getChannel().getProperty(TOPBAR_PUBLISHMENU_CACHE_TIMEOUT_PROP, null);
    // A missing or non-numeric value falls back to 15 minutes.
    return Util.toLong(topbarPublishMenuCachePropValue, TOPBAR_PUBLISHMENU_CACHE_TIMEOUT_DEFAULT_VALUE);
  }
  
}
