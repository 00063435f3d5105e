/*
 * Abstract portlet that keeps an ordered array of child portal elements and a parallel array of
 * binding strings, both reached only through abstract accessors. Two transient maps built from
 * these arrays (child id to binding, binding to child ids) are rebuilt lazily whenever either
 * array reference changes, and the by-binding lookups read through them. Cut, delete, past, move
 * and handleSortable change a clone and persist it with performUpdate rather than editing this
 * instance. processAction turns request actions into moves and deletes, and checkWrite refuses a
 * collection that contains itself.
 */
package com.daldator.jcms.portlet;

import com.daldator.jcms.Channel;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.ajax.AjaxRequestWrapper;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.workspace.WizardContext;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.ClassUtils;

public abstract class PortletCollection extends Portlet {

  public static final String REVISION = "$Revision: 135022 $";

  /**
   * Action names that processAction looks up for this collection through
   * PortalManager.receiveAction; each carries a child index.
   */
  public static final String PORTAL_ACTION_UP    = "Up";
  public static final String PORTAL_ACTION_DOWN  = "Down";
  public static final String PORTAL_ACTION_LEFT  = "Left";
  public static final String PORTAL_ACTION_RIGHT = "Right";
  public static final String PORTAL_ACTION_DELETE = "Delete";
  

  public PortletCollection() {
  }

  public PortletCollection(Publication pub) {
    super(pub);
  }

  public PortletCollection(PortalElement element) {
    super(element);
  }

  public PortletCollection(Portlet portlet) {
    super(portlet);
  }

  public PortletCollection(PortletCollection collec) {
    super(collec);
  }

  /*
   * Deep Duplicable
   */

  @Override
  protected void duplicateDeep(WizardContext wctx, PortalElement portalElement) {
    // With no children there is nothing to copy, so portalElement is left untouched.
    if (Util.isEmpty(getChildren())) {
      return;
    }

    // The copy has the same length as the source and null slots stay null, so positions still line
    // up with the bindings array.
    PortalElement[] children = new PortalElement[getChildren().length];
    for (int i = 0; i < getChildren().length; i++) {
      PortalElement child = getChildren()[i];
      if (child != null) {
        children[i] = child.duplicate(wctx, true);
      }
    }
    ((PortletCollection) portalElement).setChildren(children);
  }
  
  /*
   * Cycle
   */
  
  
  
  @Override
  public ControllerStatus checkWrite(int op, Member mbr, boolean checkIntegrity, Map params) {//NOSONAR
    // A collection found among its own tree descendants would form a cycle, so the write fails
    // with a localized message before the inherited checks run.
    if (containsTreeDescendant(this)) {
      return new ControllerStatus(JcmsUtil.glp(Channel.getChannel().getCurrentUserLang(), "msg.portal.child-cycle"));
    }
    return super.checkWrite(op, mbr, checkIntegrity, params);
  }

  /*
   * Bindings
   */

  public abstract String[] getChildrenBindings();

  public abstract void setChildrenBindings(String[] bindings);

  /**
   * Both maps are rebuilt together by performChildrenBindings and, being transient, are not
   * serialized.
   */
  protected transient LinkedHashMap<String, String> cachedChildrenMap;  // Linked Map ChildId -> Binding
  protected transient LinkedHashMap<String, String> cachedBindingMap;   // Linked Map Binding -> List<ChildId>

  /**
   * Array references used for the last rebuild. The getters compare by reference, so a setter that
   * installs a new array invalidates the maps, while changing elements inside the same array does
   * not.
   */
  protected transient PortalElement[] cachedChildren;
  protected transient String[]        cachedBindings;

  /**
   * Either getter rebuilds both maps when one is missing or either array was replaced, then
   * records the arrays it used.
   */
  public LinkedHashMap<String, String> getCachedBindingMap() {
    if (cachedBindingMap == null || cachedChildren != getChildren() || cachedBindings != getChildrenBindings()) {
      PortalElement[] children = getChildren();
      String[] bindings = getChildrenBindings();
      performChildrenBindings(children, bindings);
      cachedChildren = children;
      cachedBindings = bindings;
    }
    return cachedBindingMap;
  }

  public LinkedHashMap<String, String> getCachedChildrenMap() {
    if (cachedChildrenMap == null || cachedChildren != getChildren() || cachedBindings != getChildrenBindings()) {
      PortalElement[] children = getChildren();
      String[] bindings = getChildrenBindings();
      performChildrenBindings(children, bindings);
      cachedChildren = children;
      cachedBindings = bindings;
    }
    return cachedChildrenMap;
  }

  /**
   * <p>
   * Returns the binding associated to the specified child. This binding is specified when
   * the child is added and allows to group the children in the PortletCollection.
   * <p>
   * Example: displaying two sub-collections in two render bloc.
   * 
   * @param child
   *          the PortalElement
   * 
   * @return the binding
   */
  public String getBinding(PortalElement child) {
    // A null child gives null, and so does an id absent from the map, because LinkedHashMap.get
    // returns null.
    if (child == null) {
      return null;
    }
    return getCachedChildrenMap().get(child.getId());
  }

  public PortalElement getChild(String binding) {
    return channel.getData(PortalElement.class, (String) Util.getChildListMap(getCachedBindingMap(), binding));
  }

  public List<PortalElement> getChildrenList(String binding) {
    List<String> ids = Util.getChildrenListMap(getCachedBindingMap(), binding);
    // No ids for the binding yields null rather than an empty list.
    if (ids == null) {
      return null;
    }
    return channel.getDataList(ids.toArray(new String[0]), false, PortalElement.class);
  }

  public List getChildrenList(String[] bindings) {
    List<String> ids = Util.getChildrenListMap(getCachedBindingMap(), bindings);
    if (ids == null) {
      return null;
    }
    return channel.getDataList(ids.toArray(new String[0]), false, null);
  }

  public PortalElement[] getChildren(String[] bindings) {
    // Never returns null: a missing or empty list becomes a zero-length array.
    PortalElement[] empty = new PortalElement[0];

    List children = getChildrenList(bindings);

    if (Util.isEmpty(children)) {
      return empty;
    }

    return (PortalElement[]) children.toArray(new PortalElement[0]);

  }

  /**
   * Builds fresh maps and assigns them to the cache fields only at the end; the callers record the
   * array references. Example: children [A, null, C] with bindings [left, left] give A to left,
   * Empty-1 to left, and C falling back to its own id C, so the binding map groups A and Empty-1
   * under left and C under C.
   */
  @SuppressWarnings("unchecked")
  protected void performChildrenBindings(final PortalElement[] children, final String[] bindings) {
    
    final LinkedHashMap<String, String> rBindingMap = new LinkedHashMap<>();
    final LinkedHashMap<String, String> rChildrenMap = new LinkedHashMap<>();
    
    // Empty or null children still install empty maps, so the getters never return null after a
    // rebuild.
    if (Util.isEmpty(children)) {
      this.cachedBindingMap = rBindingMap;
      this.cachedChildrenMap = rChildrenMap;
      return;
    }
    
    for (int i = 0; i < children.length; i++) {
      // A null slot gets the key Empty-i so it keeps its place; handleSortable uses the same form
      // for empty slots.
      String childDataId = children[i] == null ? "Empty-" + i : children[i].getId();
      // When no binding is available for index i, the child id itself serves as the binding, which
      // setChildrenMap later reads as unbound.
      String binding = Util.getString(bindings, i, childDataId);
      rChildrenMap.put(childDataId, binding);
      Util.updateListMap(rBindingMap, binding, childDataId, true);
    }
    
    // Update
    this.cachedBindingMap = rBindingMap;
    this.cachedChildrenMap = rChildrenMap;
  }
  
  /**
   * Replaces both arrays from map, whose iteration order becomes the child order; a null or empty
   * map empties the collection. Existing children are appended after the map entries only when
   * their id is not in the map and their binding is not among the submitted values. Example:
   * current A to left, B to right, C to C; map {A: right} drops B because right was resubmitted
   * and keeps C with binding "", giving children [A, C] and bindings [right, ""].
   */
  @SuppressWarnings("unchecked")
  public void setChildrenMap(final Map<String, String> map) {

    final List<PortalElement> updatedElements = new ArrayList<>();
    final List<String>        updatedBindings = new ArrayList<>();

    if (Util.notEmpty(map)) {      
      // current value
      final List cValues = new ArrayList();
      for (Map.Entry<String, String> entry : map.entrySet()) {
        String childId = entry.getKey();
        String binding = entry.getValue();
        // Add
        updatedElements.add(channel.getData(PortalElement.class, childId));
        updatedBindings.add(binding);
        cValues.add(binding);
      }
      
      // Consistency
      for (Map.Entry<String, String> entry : getCachedChildrenMap().entrySet()) {
        String childId = entry.getKey();
        String binding = entry.getValue();
        PortalElement child = channel.getData(PortalElement.class, childId);
        // A binding equal to the child id is the fallback from performChildrenBindings, so it
        // counts as the unbound area, which handleSortable submits as "".
        if (childId.equals(binding)) {
          binding = "";
        }
        if (cValues.contains(binding) || map.containsKey(childId)) {
          continue;
        }
        // Add
        updatedElements.add(child);
        updatedBindings.add(binding);
      }
    }
    
    setChildren(updatedElements.toArray(new PortalElement[updatedElements.size()]));
    setChildrenBindings(updatedBindings.toArray(new String[updatedBindings.size()]));
  }

  /*
   * Children
   */

  public abstract PortalElement[] getChildren();

  public abstract void setChildren(PortalElement[] children);

  /*
   * Tree children
   */

  @Override
  public Collection getTreeChildren() {
    // Returns a fixed-size list view that keeps null slots, or a new empty list when there are no
    // children.
    return Util.notEmpty(getChildren()) ? Arrays.asList(getChildren()) : new ArrayList();
  }

  /**
   * Detaches the child at childNum and returns it without deleting it. Returns null when the
   * member may not update this collection, when there are no children, or when the index is
   * outside 0 to length minus one.
   */
  public Portlet cut(int childNum, Member mbr) {
    if (!mbr.canUpdateOther(this)) {
      return null;
    }

    if (Util.isEmpty(getChildren())) {
      return null;
    }

    if (childNum >= getChildren().length || childNum < 0) {
      return null;
    }

    Portlet deleted = (Portlet) getChildren()[childNum];
    PortletCollection updated = (PortletCollection) this.clone();

    updated.setChildren((PortalElement[]) Util.removeArray(updated.getChildren(), childNum));
    removeBindingAt(updated, childNum);
    updated.performUpdate(mbr);

    return deleted;

  }

  /**
   * Besides the checks of cut, this refuses when the member may not delete the child or the child
   * has more than one link. The collection update is persisted before the child is deleted, so the
   * child is no longer listed when it goes.
   */
  public boolean delete(int childNum, Member mbr) {
    if (!mbr.canUpdateOther(this)) {
      return false;
    }

    if (Util.isEmpty(getChildren())) {
      return false;
    }

    if (childNum >= getChildren().length || childNum < 0) {
      return false;
    }

    Portlet deleted = (Portlet) getChildren()[childNum];
    if (!mbr.canDeleteOther(deleted)) {
      return false;
    }

    if (deleted.getLinkCount() > 1) {
      return false;
    }

    PortletCollection updated = (PortletCollection) this.clone();

    updated.setChildren((PortalElement[]) Util.removeArray(updated.getChildren(), childNum));
    removeBindingAt(updated, childNum);
    updated.performUpdate(mbr);

    deleted.performDelete(mbr);

    return true;

  }

  /**
   * Bindings may be shorter than children, since missing entries fall back to the child id, so
   * removal happens only when the index exists; removing it keeps later bindings aligned with the
   * shifted children.
   */
  private static void removeBindingAt(PortletCollection updated, int childNum) {
    String[] bindings = updated.getChildrenBindings();
    if (bindings != null && childNum < bindings.length) {
      updated.setChildrenBindings((String[]) Util.removeArray(bindings, childNum));
    }
  }

  /**
   * Inserts portlet at childNum. An empty collection accepts only index 0 and a non-empty one only
   * 0 to length minus one, so appending after the last child is refused. The portlet may not be
   * this collection or contain it, since either would create a cycle.
   */
  public boolean past(Portlet portlet, int childNum, Member mbr) {
    if (!mbr.canUpdateOther(this)) {
      return false;
    }

    if (portlet == null) {
      return false;
    }
    if (Util.isEmpty(getChildren()) && childNum != 0) {
      return false;
    }

    if (Util.notEmpty(getChildren()) && (childNum >= getChildren().length || childNum < 0)) {
      return false;
    }

    if (portlet.containsTreeDescendant(this) || portlet.equals(this)) {
      return false;
    }

    PortletCollection updated = (PortletCollection) this.clone();
    updated.setChildren((PortalElement[]) Util.insertArray(updated.getChildren() != null ?
                                                           updated.getChildren() : new PortalElement[1],
                                                           childNum, portlet));
    updated.performUpdate(mbr);

    return true;
  }

  /**
   * Makes no rights or range check of its own; processAction checks canWorkOn before calling it
   * and passes -2 or -1 as the second index.
   */
  public void move(int id1, int id2, Member mbr) {
    PortletCollection updated = (PortletCollection) this.clone();
    updated.setChildren((PortalElement[]) Util.swapArray(this.getChildren(), id1, id2, true, true));
    updated.performUpdate(mbr);
  }
  
  /**
   * Integer.MAX_VALUE marks an action that is absent or not a number. Actions are checked in the
   * fixed order Left, Right, Up, Down, Delete, and each one present runs; Left and Up pass -2 to
   * move, while Right and Down pass -1.
   */
  public void processAction(//NOSONAR
                            Member mbr, 
                            HttpServletRequest request) {
    
    if (mbr == null) {
      return;
    }
    
    if (!mbr.canWorkOn(this)) {
      return;
    }
    
    int left = Util.toInt(PortalManager.receiveAction(request, this, PORTAL_ACTION_LEFT), Integer.MAX_VALUE );
    if (left != Integer.MAX_VALUE ) {
      move(left, -2, mbr);
      PortalManager.removeAction(request, this, PORTAL_ACTION_LEFT); 
    }
    int right = Util.toInt(PortalManager.receiveAction(request, this, PORTAL_ACTION_RIGHT), Integer.MAX_VALUE);
    if (right != Integer.MAX_VALUE) {
      move(right, -1, mbr);
      PortalManager.removeAction(request, this, PORTAL_ACTION_RIGHT); 
    }
    int up = Util.toInt(PortalManager.receiveAction(request, this, PORTAL_ACTION_UP), Integer.MAX_VALUE);
    if (up != Integer.MAX_VALUE) {
      move(up, -2, mbr);
      PortalManager.removeAction(request, this, PORTAL_ACTION_UP); 
    }
    int down = Util.toInt(PortalManager.receiveAction(request, this, PORTAL_ACTION_DOWN), Integer.MAX_VALUE);
    if (down != Integer.MAX_VALUE) {
      move(down, -1, mbr);
      PortalManager.removeAction(request, this, PORTAL_ACTION_DOWN); 
    }
    int del = Util.toInt(PortalManager.receiveAction(request, this, PORTAL_ACTION_DELETE), Integer.MAX_VALUE);
    if (del != Integer.MAX_VALUE) {
      // Delete removes its action before deleting, whereas the moves remove theirs after moving.
      PortalManager.removeAction(request, this, PORTAL_ACTION_DELETE);
      delete(del, mbr);
    }
    
  }

  /*
   * Binding
   */

  private transient Object sortableLock = new Object();

  /**
   * Manages sortable from layout elements.
   */
  public ControllerStatus handleSortable(JcmsJspContext ctx) {
    HttpServletRequest req = ctx.getRequest();
    Member member = ctx.getLoggedMember();

    String parentId = this.getId();
    // The lock is per instance, so concurrent sortable requests on the same collection build and
    // persist their clones one at a time.
    synchronized (sortableLock) {
      Map<String, String> map = new LinkedHashMap<>();

      Map<String, String[]> params = ctx.isAjaxRequest() ? ((AjaxRequestWrapper) req).getOriginalParameterMap() : req.getParameterMap(); // NOSONAR
      entries:
      for (Map.Entry<String, String[]> entry : params.entrySet()) {
        String key = entry.getKey();
        String[] value = entry.getValue();

        // Not child parameters
        if ("id".equals(key) || "cid".equals(key) || "jsp".equals(key) || "portletId".equals(key) || "dnd-sortable".equals(key)) {
          continue;
        }

        // Not sortable parameters
        if (Util.getSize(key) < 2) {
          continue;
        }

        // Binding check
        if (parentId.equals(key)) {
          // The collection's own id names the area for children without binding, stored as "",
          // which setChildrenMap treats as unbound.
          key = "";
        }

        for (int i = 0; i < value.length; i++) {
          if (Util.isEmpty(value[i])) {
            // empty slot: authorized
            continue;
          }
          if (channel.getData(value[i]) == null) {
            // Child not found: the whole parameter is ignored
            continue entries;
          }
        }

        for (int i = 0; i < value.length; i++) {
          // Empty slots become Empty-i keys indexed within this parameter, and a child listed
          // under several parameters keeps the binding of the last one. Example: right=[a, b] and
          // this id=[c] give a to right, b to right and c to "".
          map.put(Util.getString(value[i], "Empty-" + i), key);
        }
      }

      // Sortable update
      PortletCollection dataUpdate = (PortletCollection) this.clone();
      // The clone receives the new layout; if checkUpdate fails, its status is returned and
      // nothing is persisted.
      dataUpdate.setChildrenMap(map);

      ControllerStatus status = dataUpdate.checkUpdate(member);
      if (status.hasFailed()) {
        return status;
      }

      dataUpdate.performUpdate(member);

    }

    return ControllerStatus.OK;
  }

  public static final String ICON_COLLEC = "portlet-collection";
  public static final String ICON_ROW    = "portlet-row";
  public static final String ICON_COL    = "portlet-column";
  public static final String ICON_STATSREPORT = "portlet-statsreport";
  public static final String ICON_JSP_COLLECT = "portlet-jsp";
  
  /**
   * Returns the set of the children portlet that has the specified type, null
   * if children is null.
   */
  @SuppressWarnings("unchecked")
  public <T> Set<T> findPortletSet(Class<? extends T> type) {
    if (getChildren() == null) {
      return null;
    } else {
      // Null elements are skipped; the result is an unordered set of the children whose class is
      // assignable to type.
      return (Set<T>) Arrays.stream(getChildren())
                .filter(elem -> elem != null && ClassUtils.isAssignable(elem.getClass(), type))
                .collect(Collectors.toSet());
    }
  }
  
  /**
   * Returns the first children portlet that has the specified type, null
   * if children is null or does not have for member a portlet of the specified
   * type.
   */
  public <T> T findFirstPortlet(Class<? extends T> type) {
    if (getChildren() == null) {
      return null;
    } else {
      // Follows array order, so the earliest matching child wins.
      return (T) Arrays.stream(getChildren())
                .filter(elem -> elem != null && ClassUtils.isAssignable(elem.getClass(), type))
                .findFirst()
                .orElse(null);
    }
  }
}
