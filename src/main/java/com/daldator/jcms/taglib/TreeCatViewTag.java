/*
 * Renders a category tree as a JSP tag, on top of the generic tree view tag. initTag first adjusts
 * the view. When several categories are given, it re-roots them under their first common ancestor,
 * disables the intermediate ancestors and retains the inputs. It also records checked categories
 * that stay hidden from the user. getHeader adds CSS classes and may remember an "original root"
 * from the view's memo map. getFooter turns both pieces of tag state into HTML and then clears
 * them. The nested TreeCatView holds the display options as nullable flags that merge can fill
 * from another view, and it prunes children by read rights and a CategoryFilter.
 */
package com.daldator.jcms.taglib;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.jcms.portlet.PortalManager;
import com.daldator.jcms.portlet.PortalRedirect;
import com.daldator.jcms.ui.IconManager;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.ServletUtil;
import com.daldator.util.TreeNode;
import com.daldator.util.Util;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;

/**
 * <p>JSP Tag for managing {@link Category} tree on JSP page. This tag extends {@link TreeViewTag}</p>
 */
public class TreeCatViewTag extends TreeViewTag {

  private static final long serialVersionUID = 1L;

  /**
   * Constant for "CTXCAT_URL" tree link, for the right-click context menu of the category manager
   */
  public final static String RXP_CTXCAT_URL = "_CTXCAT_URL_";

  /**
   * To keep track of the original cat root if one is set.
   */
  private Category originalCategoryRoot;

  /**
   * To keep track of hidden categories
   */
  private Set<Category> hiddenCategories;

  /**
   * Prepends state-dependent classes to the tag CSS and writes the combined string back with
   * setCss. For example, filter string form "READ", selectable on, a memo "required" of true and
   * CSS "foo" give "filter-read selectable treeview-required foo".
   */
  @Override
  public String getHeader(TreeView view) {
    TreeCatView catView = (TreeCatView) view;
    String extraCss = (catView.getFilter() != null ? "filter-" + catView.getFilter().toString().toLowerCase() + " " : "")
        + (catView.isTreeSelectable() ? "selectable " : "")
        + ((catView.getMemoMap() != null && Util.toBoolean(catView.getMemoMap().get("required"),false)) ? "treeview-required " : "")
        + (Util.getString(getCss(),""));
    setCss(extraCss);

    // Keep the original cat root if not null
    if (catView.isWrapper() && Util.isEmpty(catView.getTreeCollection())) {
      originalCategoryRoot = catView.getMemoMap() != null ? (Category)catView.getMemoMap().get("originalCategoryRoot") : null;
    }
    return super.getHeader(catView);
  }

  /**
   * Wrapper views get extra markup before the base footer: the empty-tree alert and one hidden
   * input per hidden checked category.
   */
  @Override
  public String getFooter(TreeView view) {
    TreeCatView catView = (TreeCatView) view;
    StringBuilder sb = new StringBuilder();
    // Print some message
    if (catView.isWrapper()) {
      // The message key depends on the context menu: with it, the alert invites a right click, and
      // it gets the ctxmenu classes so the menu can target the root by its data id.
      if (originalCategoryRoot != null) {
        //add alert for empty list of root
        sb.append("<li class='treecat-msg'>");
          sb.append("<div class='treecat-empty alert alert-info treecat-alert-msg").append(catView.isShowCtxMenu() ? " ctxmenu ctxmenu-right" : "").append("' data-daldator-id='").append(originalCategoryRoot.getId()).append("'>");
          sb.append(IconManager.getInstance().getHtmlIcon("treecat-info")).append(" ");
          sb.append(JcmsUtil.glp(Channel.getChannel().getCurrentUserLang(), catView.isShowCtxMenu() ? "msg.cat-editor.rightclick" : "js.treecat.no-item"));
        sb.append("</div>");
        sb.append("</li>");
        // Reset after printing so a reused tag instance does not repeat the message on its next
        // render.
        originalCategoryRoot = null;
      }


      // Each hidden category is posted under the tree's input name, so its checked value is still
      // submitted even though the user cannot toggle it.
      if (Util.notEmpty(hiddenCategories)) {
        for (Category cat : hiddenCategories) {
          sb.append("<input type='hidden' name='" + view.getTreeInput() + "' value='" + cat.getId() + "' />");
        }
        hiddenCategories = null;
      }
    }

    // Add the footer for the overall tree view tag
    sb.append(super.getFooter(catView));

    return sb.toString();
  }

  /**
   * Must run before rendering: it replaces the collection, disabled set and retained set, then
   * fills hiddenCategories for getFooter, and only then lets the base class initialise.
   */
  @SuppressWarnings("unchecked")
  @Override
  protected void initTag() {
    TreeView treeView = getTreeView();
    TreeCatView view = (TreeCatView) treeView;
    // With an exact root, the given collection is displayed as is
    if (!view.isExactRoot()) {
      Collection treeCollection = treeView.getTreeCollection();
      // When several categories are given, display them from their first common ancestor
      if (Util.notEmpty(treeCollection) && treeCollection.size() > 1) {
        Category cat = Category.getFirstCommonAncestor(treeCollection);
        Set children = cat.getChildrenSet();
        // Union of all categories to print including ancestors for which we need to recompute the transitivity and then the find the common categories to print
        Set col = new HashSet(treeCollection);
        // Null entries are skipped here; the later loop also skips empty ones through
        // Util.notEmpty.
        for (Category c : (Collection<Category>) treeCollection) {
          if (c == null) {
            continue;
          }
          col.addAll(c.getAncestorList(cat, false));
        }
        // Consider the common categories
        setCollection(new TreeSet<Category>(CollectionUtils.intersection(children, col)));

        // Consider that the ancestors except the selected ones are disabled
        Collection disabled = (Collection) treeView.getTreeDisabled();
        // An existing disabled collection from the view is extended; otherwise a fresh set is
        // used.
        if (Util.isEmpty(disabled)) {
          disabled = new HashSet();
        }

        for (Category c : (Collection<Category>) treeCollection) {
          if (!Util.notEmpty(c)) {
            continue;
          }

          // Ancestors below the common ancestor are added to the disabled list
          Category parent = c.getParent();
          // Climbs from each input's parent and stops at the common ancestor, so only the
          // categories strictly between the two become disabled. In the example, X is disabled and
          // R is not. If the common ancestor is never met, the climb runs up to the top-level
          // category.
          while (parent != null && !parent.equals(cat)) {
            disabled.add(parent);
            parent = parent.getParent();
          }
        }
        setDisabled(disabled);

        // Retain all the input categories
        Collection retains = (Collection) treeView.getTreeRetained();
        if (Util.isEmpty(retains)) {
          retains = new HashSet();
        }

        // Removing the disabled categories means that an input which is also an ancestor of
        // another input is not retained. For example, with inputs X and Y where X is Y's parent, X
        // ends up disabled and unretained.
        retains.addAll(treeCollection);
        retains.removeAll(disabled);

        setRetains(retains);
      }

      // Checked categories are rendered in hidden inputs if:
      // - they are contained in tree collection
      // - they are disabled or filtered
      // - they are not removed
      Collection checked = (Collection) treeView.getTreeChecked();
      // The match check uses the collection read before any re-rooting, so hidden inputs follow
      // the caller's original input categories.
      if (Util.notEmpty(checked)) {
        hiddenCategories = new HashSet<>();
        for (Category cat : (Collection<Category>) checked) {
          // Disabled
          boolean disabled = treeView.isDisabled(cat);
          // Filtered
          boolean filtered = CategoryFilter.isFiltered(cat, Channel.getChannel().getCurrentLoggedMember(), view.getFilter());
          boolean isMatch = isMatchCollection(cat, treeCollection, true, false);

          if (isMatch && (disabled || filtered) && !treeView.isRemoved(cat)) {
            hiddenCategories.add(cat);
          }
        }
      }

    }

    // Runs last so the base initialisation sees the replaced collection, disabled and retained
    // values.
    super.initTag();

  }

  @Override
  protected Class<? extends TreeView> getTreeViewClass() {
    return TreeCatView.class;
  }

  /**
   * Every tag attribute setter writes straight into the TreeCatView returned by getTreeView, so
   * the options live on the view and can be merged.
   */
  public void setSelectable(boolean treeSelectable) {
    getTreeCatView().treeSelectable = treeSelectable;
  }

  public void setShowReadable(boolean showReadable) {
    getTreeCatView().showReadable = showReadable;
  }

  public void setShowEdit(boolean showEdit) {
    getTreeCatView().showEdit = showEdit;
  }

  public void setShowRights(boolean showRights) {
    getTreeCatView().showRights = showRights;
  }

  public void setShowWorkspace(boolean showWorkspace) {
    getTreeCatView().showWorkspace = showWorkspace;
  }

  public void setShowWorkspaceIcon(boolean showWorkspaceIcon) {
    getTreeCatView().showWorkspaceIcon = showWorkspaceIcon;
  }

  public void setShowPortal(boolean showPortal) {
    getTreeCatView().showPortal = showPortal;
  }

  public void setShowPubCount(boolean showPubCount) {
    getTreeCatView().showPubCount = showPubCount;
  }

  public void setShowCtxMenu(boolean showCtxMenu) {
    getTreeCatView().showCtxMenu = showCtxMenu;
  }

  public void setFilter(CategoryFilter filter) {
    getTreeCatView().filter = filter;
  }

  public void setExactRoot(boolean exactRoot) {
      getTreeCatView().exactRoot = exactRoot;
  }

  public TreeCatView getTreeCatView() {
    return (TreeCatView) getTreeView();
  }

  /**
   * Each option is a nullable Boolean: null means "not set", and the getter reports it as false.
   * This lets merge tell an explicit false apart from an unset value.
   */
  public static class TreeCatView extends TreeViewTag.TreeView {

    private Boolean treeSelectable;
    private Boolean showReadable;
    private Boolean showEdit;
    private Boolean showRights;
    private Boolean showWorkspace;
    private Boolean showWorkspaceIcon;
    private Boolean showPortal;
    private Boolean showPubCount;
    private Boolean showCtxMenu;
    /**
     * The filter defaults to READ, but merge overwrites it with the other view's filter every
     * time.
     */
    private CategoryFilter filter = CategoryFilter.READ;
    private Boolean exactRoot;

    /**
     * To save member tree roots
     */
    private Collection<Category> memberRoots;

    public boolean isTreeSelectable() {
      return treeSelectable != null ? treeSelectable : false;
    }

    public void setTreeSelectable(Boolean treeSelectable) {
      this.treeSelectable = treeSelectable;
    }

    public boolean isShowReadable() {
      return showReadable != null ? showReadable : false;
    }

    public void setShowReadable(Boolean showReadable) {
      this.showReadable = showReadable;
    }

    public boolean isShowEdit() {
      return showEdit != null ? showEdit : false;
    }

    public void setShowEdit(Boolean showEdit) {
      this.showEdit = showEdit;
    }

    public boolean isShowRights() {
      return showRights != null ? showRights : false;
    }

    public void setShowRights(Boolean showRights) {
      this.showRights = showRights;
    }

    public boolean isShowWorkspace() {
      return showWorkspace != null ? showWorkspace : false;
    }

    public void setShowWorkspace(Boolean showWorkspace) {
      this.showWorkspace = showWorkspace;
    }

    public boolean isShowWorkspaceIcon() {
      return showWorkspaceIcon != null ? showWorkspaceIcon : false;
    }

    public void setShowWorkspaceIcon(Boolean showWorkspaceIcon) {
      this.showWorkspaceIcon = showWorkspaceIcon;
    }

    public boolean isShowPortal() {
      return showPortal != null ? showPortal : false;
    }

    public void setShowPortal(Boolean showPortal) {
      this.showPortal = showPortal;
    }

    public boolean isShowPubCount() {
      return showPubCount != null ? showPubCount : false;
    }

    public void setShowPubCount(Boolean showPubCount) {
      this.showPubCount = showPubCount;
    }

    public boolean isShowCtxMenu() {
      return showCtxMenu != null ? showCtxMenu : false;
    }

    public void setShowCtxMenu(Boolean showCtxMenu) {
      this.showCtxMenu = showCtxMenu;
    }

    public CategoryFilter getFilter() {
      return filter;
    }

    public void setFilter(CategoryFilter filter) {
      this.filter = filter;
    }

    public void setExactRoot(Boolean exactRoot) {
      this.exactRoot = exactRoot;
    }

    public boolean isExactRoot() {
      return exactRoot != null ? exactRoot : false;
    }

    /**
     * @return the memberRoots
     */
    public Collection<Category> getMemberRoots() {
      return memberRoots;
    }

    /**
     * @param memberRoots the memberRoots to set
     */
    public void setMemberRoots(Collection<Category> memberRoots) {
      this.memberRoots = memberRoots;
    }

    /**
     * Copies only the flags still null here, so explicit values set on this view win. The filter,
     * however, is always taken from the other view.
     */
    @Override
    protected void merge(TreeView view) {
      super.merge(view);

      if (view != null && view instanceof TreeCatView) {
        TreeCatView other = (TreeCatView) view;
        if (treeSelectable == null) {
          treeSelectable = other.treeSelectable;
        }
        if (showReadable == null) {
          showReadable = other.showReadable;
        }
        if (showEdit == null) {
          showEdit = other.showEdit;
        }
        if (showRights == null) {
          showRights = other.showRights;
        }
        if (showWorkspace == null) {
          showWorkspace = other.showWorkspace;
        }
        if (showWorkspaceIcon == null) {
          showWorkspaceIcon = other.showWorkspaceIcon;
        }
        if (showPortal == null) {
          showPortal = other.showPortal;
        }
        if (showPubCount == null) {
          showPubCount = other.showPubCount;
        }
        if (showCtxMenu == null) {
          showCtxMenu = other.showCtxMenu;
        }
        filter = other.filter;
      }
    }

    /**
     * The base filtering runs first; filterRights then removes entries from that same collection
     * in place, using the current request context.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Collection getFilteredChildren(Object node) {
      Collection children = super.getFilteredChildren(node);

      filterRights((JcmsJspContext) Channel.getChannel().getCurrentJcmsContext(), children);
      return children;
    }

    @Override
    public String getTreeLink(Data data, JcmsJspContext jcmsCtx) {
      String treeLink = getTreeLink();
      if (null == treeLink) {
        return null;
      }

      // The context-menu marker builds a URL that updates the context categories from the current
      // request. It works on a copy of the parameter map without treeId and treePrefix, so those
      // tree parameters are not carried into the link.
      if (RXP_CTXCAT_URL.equals(treeLink)) {
        // Keep current request params
        HttpServletRequest request = jcmsCtx.getRequest();
        Map params = new HashMap(request.getParameterMap());
        params.remove("treeId");
        params.remove("treePrefix");
        return PortalManager.getUrlWithUpdateCtxCategories((Category) data, PortalManager.getCtxCategories(request), ServletUtil.getResourcePath(request), params, true);
      } else {
        return super.getTreeLink(data, jcmsCtx);
      }
    }

    /**
     * Removes, in place, every category the logged member cannot read. Readable categories that
     * match memberRoots are kept before the filter is checked, so a member's own roots are exempt
     * from it. Every other category is removed when CategoryFilter.isFiltered says so.
     */
    public void filterRights(JcmsJspContext ctx, Collection<Category> collection) {
      if (collection == null) {
        return;
      }
      Member member = ctx.getLoggedMember();

      // first store member tree roots in memberRoots
      if (member != null) {
        // memberRoots is computed once per view and then cached. It is only set for the USE and
        // MANAGE filters; otherwise it stays null and no category is exempt.
        if (memberRoots == null) {
          if (filter == CategoryFilter.USE) {
            memberRoots = member.getExpandedUseCategorySet();
          }
          if (filter == CategoryFilter.MANAGE) {
            memberRoots = member.getCategoryRootSet();
          }
        }
      }

      Iterator<Category> iter = collection.iterator();
      while (iter.hasNext()) {
        Category cat = iter.next();

        if (!cat.canBeReadBy(member)) {
          iter.remove();
          continue;
        }

        // Workspace, we make an exception for member root categories
        if (isMatchCollection(cat, memberRoots, true, true)) {
          continue;
        }

        if (CategoryFilter.isFiltered(cat, member, filter)) {
          iter.remove();
        }
      }
    }

    /**
     * Runs at most once per request: the treeDragParameter attribute is set before the drag
     * category is checked, so even a call without a drag marks the request as handled.
     */
    public void handleDragDrop(JcmsJspContext ctx) {
      Channel channel = Channel.getChannel();
      HttpServletRequest request = ctx.getRequest();

      Object handledAttribute = request.getAttribute("treeDragParameter");
      if (null != handledAttribute) {
        return;
      }

      Member m = ctx.getLoggedMember();

      // Get the parameters from the request
      Category dragCat = channel.getCategory(request.getParameter("drag"));
      Category dropCat = channel.getCategory(request.getParameter("drop"));

      handledAttribute = Boolean.TRUE;
      request.setAttribute("treeDragParameter", handledAttribute);

      // For next calls of this method (if any) those parameters must not be
      // remembered
      request.removeAttribute("treeDrag");
      request.removeAttribute("treeDrop");

      if (dragCat == null) {
        return;
      }

      // Try to move the dragged category to the new place, remove if ok
      if (dragCat.moveTo(dropCat, m).isOK()) {
        Collection treeCollection = (Collection) request.getAttribute("treeCollection");
        if (null != treeCollection) {
          treeCollection.remove(dragCat);
        }
      }
    }

    /**
     * A null node counts as disabled. In selectable mode, a category that is not selectable is
     * disabled as well; this assumes the nodes are Categories.
     */
    @Override
    public boolean isDisabled(TreeNode node) {
      return node == null
          || (super.isDisabled(node) || (isTreeSelectable() && !((Category) node).isSelectable()));
    }

    /**
     * Adds " treeview-ws" when workspace display is on and the current workspace is among those
     * containing the category. Admins also count model workspaces.
     */
    @Override
    public String getItemCss(TreeNode node, Member member, Workspace currentWS) {
      StringBuilder css = new StringBuilder(super.getItemCss(node, member, currentWS));

      boolean showCurrentWsIcon = isShowWorkspace() && currentWS != null;

      if (showCurrentWsIcon) {
        boolean isAdmin = member != null && member.isAdmin();
        Set<Workspace> wsetFromLoggedMember = getWorkspaceSet((Category) node, member, isAdmin);
        css.append((Util.notEmpty(wsetFromLoggedMember) && wsetFromLoggedMember.contains(currentWS)) ? " treeview-ws" : "");
      }
      return css.toString();

    }

    /**
     * Depth-first search that returns true at the first tracked, readable publication the member
     * has not read, in this category or any descendant. Untracked or unreadable publications never
     * count, and the cost grows with the size of the subtree.
     */
    public boolean hasAnyUnread(Category cat, Member member) {
      // direct children publications
      for (Publication child : cat.getContentSet()) {
        if (!child.isTracked()) {
          continue;
        }
        if (!child.canBeReadBy(member)) {
          continue;
        }
        if (child.hasBeenReadBy(member)) {
          continue;
        }
        return true;
      }
      // recursive call to children categories
      for (Category child : cat.getChildrenSet()) {
        if (hasAnyUnread(child, member)) {
          return true;
        }
      }
      return false;
    }

    /**
     * Without a member the result is empty. Otherwise it keeps the portals that are also
     * publications of this category, then drops those the member cannot read.
     */
    public Set<PortalInterface> getPortalSet(Category cat, Member member) {
      if (member == null) {
        return Util.<PortalInterface> emptyTreeSet();
      }

      // Category Portal
      Set<PortalInterface> portals = Channel.getChannel().getAllDataSet(
          PortalInterface.class);

      portals = Util.interSet(portals, cat.getPublicationSet());
      for (Iterator<?> iter = portals.iterator(); iter.hasNext();) {
        Publication p = (Publication) iter.next();
        if (!p.canBeReadBy(member)) {
          iter.remove();
        }
      }
      return portals;
    }

    /**
     * No portals gives "", two or more give "portals", and exactly one gives "portal-redirect" or
     * "portal" depending on its type.
     */
    public String getPortalIcon(Set<PortalInterface> portals) {
      if (Util.isEmpty(portals)) {
        return "";
      }
      if (portals.size() > 1) {
        return "portals";
      }
      PortalInterface portal = Util.getFirst(portals);
      if (portal instanceof PortalRedirect) {
        return "portal-redirect";
      }

      return "portal";
    }

    /**
     * The portals argument must not be null. At most six titles are joined: for eight portals A to
     * H the result is "A, B, C, D, E, F...". Redirect portals also show their target URL in
     * parentheses.
     */
    public String getPortalIconTitle(Set<PortalInterface> portals, Member member,
        String lg) {
      StringBuilder sb = new StringBuilder();
      int i = 0;
      for (PortalInterface portal : portals) {
        // Max Portals displayed
        if (i > 5) {
          sb.append("...");
          break;
        }

        if (i > 0) {
          sb.append(", ");
        }

        sb.append(portal.getTitle(lg));

        if (portal instanceof PortalRedirect) {
          sb.append(" (" + ((PortalRedirect) portal).getRedirectURL(member) + ")");
        }

        i++;
      }
      return sb.toString();
    }

    /**
     * Scans every workspace returned for the member and keeps those whose category set contains
     * cat. Model workspaces are skipped unless includeModels is true, and workspaces without a
     * category set are ignored.
     */
    public Set<Workspace> getWorkspaceSet(Category cat, Member member,
        boolean includeModels) {
      if (member == null) {
        return Util.<Workspace> emptyTreeSet();
      }

      // model includes member's workspace ones and other workspaces in the system
      Set<Workspace> modelWspaces = Workspace.getAllWorkspaceSet(member);

      Set<Workspace> wspaces = new HashSet<>();
      for (Workspace wspace : modelWspaces) {
        if (!includeModels && wspace.isModel()) {
          continue;
        }
        if (wspace.getCatSet() == null) {
          continue;
        }

        if (wspace.getCatSet().contains(cat)) {
          wspaces.add(wspace);
        }
      }

      return wspaces;
    }

    /**
     * Two or more workspaces give "workspaces". A single one gives "workspace-model" if it is a
     * model, else "workspace"; an empty or null set gives "".
     */
    public String getWorkspaceIcon(Set<Workspace> wspaces) {
      if (Util.isEmpty(wspaces)) {
        return "";
      }

      if (wspaces.size() > 1) {
        return "workspaces";
      }

      for (Workspace wspace : wspaces) {
        if (wspace.isModel()) {
          return "workspace-model";
        }
      }

      return "workspace";
    }

    /**
     * Same six-title truncation as the portal title: seven or more workspaces end with "..." after
     * the sixth title.
     */
    public String getWorkspaceIconTitle(Set<Workspace> wspaces, String lg) {
      StringBuilder sb = new StringBuilder();
      int i = 0;
      for (Workspace wspace : wspaces) {
        // Max Workspaces displayed
        if (i > 5) {
          sb.append("...");
          break;
        }

        if (i > 0) {
          sb.append(", ");
        }

        sb.append(wspace.getTitle(lg));

        i++;
      }
      return sb.toString();
    }

  }

}
