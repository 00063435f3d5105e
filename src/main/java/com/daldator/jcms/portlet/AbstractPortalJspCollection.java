/*
 * Base for portals whose children are portal elements each tagged with a binding name, the
 * subclass storing them as two parallel arrays behind the abstract getters and setters. Two lookup
 * maps, id to binding and binding to ids, are derived lazily from those arrays and rebuilt
 * whenever either array reference changes. setChildrenMap rebuilds the arrays from an
 * id-to-binding map, and handleSortable feeds it from drag-and-drop request parameters through a
 * cloned copy that is checked and then updated.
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

import generated.PortalJspCollection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * A portal holding children portal elements, each one bound to a binding name.
 */
public abstract class AbstractPortalJspCollection extends Portal {

  /**
   * Child id to binding name, in child order; null children appear under a synthetic "Empty-" plus
   * index id.
   */
  protected transient LinkedHashMap<String, String> cachedChildrenMap;

  /**
   * Binding name to the list of child ids under it, filled through Util.updateListMap.
   */
  protected transient LinkedHashMap<String, String> cachedBindingMap;

  /**
   * The arrays the two maps were built from, compared by reference to notice that the subclass
   * replaced an array.
   */
  protected transient PortalElement[] cachedChildren;

  protected transient String[] cachedBindings;

  @Override
  protected void duplicateDeep(WizardContext ctx, PortalElement dupData) {
    // With no children the copy's children are left as they are; otherwise each non-null child is
    // duplicated and null slots stay null, so positions still line up with the bindings array.
    if (Util.isEmpty(getChildren())) {
      return;
    }
    PortalElement[] newChildren = new PortalElement[getChildren().length];
    for (int i = 0; i < getChildren().length; i++) {
      PortalElement pe = getChildren()[i];
      if (pe != null) {
        pe = pe.duplicate(ctx, true);
        newChildren[i] = pe;
      }
    }
    ((AbstractPortalJspCollection) dupData).setChildren(newChildren);
  }

  @Override
  public Collection getTreeChildren() {
    return Util.notEmpty(getChildren()) ? Arrays.asList(getChildren()) : new ArrayList();
  }

  @Override
  public ControllerStatus checkWrite(final int op, final Member m, final boolean checkIntegrity,
      Map params) {
    // A portal found among its own descendants forms a cycle, so the write is refused with a
    // localized message before the inherited checks run.
    if (containsTreeDescendant(this)) {
      return new ControllerStatus(JcmsUtil.glp(Channel.getChannel().getCurrentUserLang(),
          "msg.portal.child-cycle"));
    }
    return super.checkWrite(op, m, checkIntegrity, params);
  }

  public AbstractPortalJspCollection() {
  }

  public AbstractPortalJspCollection(final Publication p) {
    super(p);
  }

  public AbstractPortalJspCollection(final PortalElement portalElement) {
    super(portalElement);
  }

  public AbstractPortalJspCollection(final Portlet portlet) {
    super(portlet);
  }

  public AbstractPortalJspCollection(final PortletCollection pc) {
    super(pc);
  }

  public String getBinding(final PortalElement child) {
    if (child == null) {
      return null;
    }
    return getCachedChildrenMap().get(child.getId());
  }

  public PortalElement getChild(final String binding) {
    return channel
        .getData(PortalElement.class, (String) Util.getChildListMap(getCachedBindingMap(), binding));
  }

  public List<PortalElement> getChildrenList(final String binding) {
    List<String> newChildren = Util.getChildrenListMap(getCachedBindingMap(), binding);
    if (newChildren == null) {
      return null;
    }
    return channel.getDataList(newChildren.toArray(new String[0]), false, PortalElement.class);
  }

  public List getChildrenList(final String[] bindings) {
    List<String> childrenList = Util.getChildrenListMap(getCachedBindingMap(), bindings);
    if (childrenList == null) {
      return null;
    }
    return channel.getDataList(childrenList.toArray(new String[0]), false, null);
  }

  public PortalElement[] getChildren(String[] bindings) {
    PortalElement[] children = new PortalElement[0];
    List childrenList = getChildrenList(bindings);
    if (Util.isEmpty(childrenList)) {
      return children;
    }
    return (PortalElement[]) childrenList.toArray(children);
  }

  public abstract PortalElement[] getChildren();

  public abstract void setChildren(PortalElement[] newChildren);

  public LinkedHashMap<String, String> getCachedBindingMap() {
    // The test is by reference: replacing either array rebuilds both maps, but changing an element
    // inside the same array leaves them stale. getCachedChildrenMap uses the same test, so one
    // refresh serves both.
    if (cachedBindingMap == null || cachedChildren != getChildren()
        || cachedBindings != getChildrenBindings()) {
      cachedChildren = getChildren();
      cachedBindings = getChildrenBindings();
      performChildrenBindings(cachedChildren, cachedBindings);
    }
    return cachedBindingMap;
  }

  public LinkedHashMap<String, String> getCachedChildrenMap() {
    if (cachedChildrenMap == null || cachedChildren != getChildren()
        || cachedBindings != getChildrenBindings()) {
      cachedChildren = getChildren();
      cachedBindings = getChildrenBindings();
      performChildrenBindings(cachedChildren, cachedBindings);
    }
    return cachedChildrenMap;
  }

  public abstract String[] getChildrenBindings();

  public abstract void setChildrenBindings(String[] newChildrenBindings);

  protected void performChildrenBindings(final PortalElement[] currentChildren,
      final String[] newChildrenBindings) {
    // Build new bindings
    LinkedHashMap<String, String> newBindingMap = new LinkedHashMap<>();
    LinkedHashMap<String, String> newChildrenMap = new LinkedHashMap<>();

    // With no children both maps become empty rather than null, so the getters do not return null
    // after a refresh.
    if (Util.isEmpty(currentChildren)) {
      cachedBindingMap = newBindingMap;
      cachedChildrenMap = newChildrenMap;
      return;
    }

    for (int i = 0; i < currentChildren.length; i++) {
      String binding;
      String childId;
      // A null slot gets the id "Empty-" plus its index, the same form handleSortable produces for
      // blank entries, so empty slots keep their place.
      if (currentChildren[i] == null) {
        childId = "Empty-" + i;
      } else {
        childId = currentChildren[i].getId();
      }
      // The child id is the fallback passed for the binding; for example children [a, null] with
      // bindings [left, left] give the id map {a=left, Empty-1=left}, both ids listed under left.
      binding = Util.getString(newChildrenBindings, i, childId);

      // Update cachedChildrenMap
      newChildrenMap.put(childId, binding);
      Util.updateListMap(newBindingMap, binding, childId, true);
    }

    cachedBindingMap = newBindingMap;
    cachedChildrenMap = newChildrenMap;

  }

  /**
   * Set the new children map managed by this Portal.
   */
  public void setChildrenMap(Map<String, String> newChildrenMap) {
    List newChildren = new ArrayList();
    List newChildrenBindings = new ArrayList();

    // A null or empty map leaves both lists empty, so every child and binding is removed.
    if (Util.notEmpty(newChildrenMap)) {
      // First add new children id in order
      List childBindings = new ArrayList();
      for (Map.Entry<String, String> me : newChildrenMap.entrySet()) {
        String childID = me.getKey();
        String childBinding = me.getValue();
        PortalElement child = channel.getData(PortalElement.class, childID);
        newChildren.add(child);
        newChildrenBindings.add(childBinding);
        childBindings.add(childBinding);
      }

      // Then retreive currentChildren and add remaining elements in order
      for (Map.Entry<String, String> me : getCachedChildrenMap().entrySet()) {
        String childID = me.getKey();
        String childBinding = me.getValue();
        PortalElement child = channel.getData(PortalElement.class, childID);
        // A binding equal to the child's own id marks a child with no explicit binding, so it is
        // carried over under the empty binding.
        if (childID.equals(childBinding)) {
          childBinding = "";
        }
        // Add only entries not already binded to a child
        if (childBindings.contains(childBinding)) {
          continue;
        }
        // Have we already seen the same child?
        if (newChildrenMap.containsKey(childID)) {
          continue;
        }
        newChildren.add(child);
        newChildrenBindings.add(childBinding);
      }

      // NB This method is also used in detail/edit view and modifies only with the visible sortable.
      // Others children - not visible in sortable
      // should be there too (i.e. workspace or personnal hp)
    }

    // Both arrays get new references, so the cached maps are rebuilt on next access.
    setChildren((PortalElement[]) newChildren.toArray(new PortalElement[newChildren.size()]));
    setChildrenBindings((String[]) newChildrenBindings
        .toArray(new String[newChildrenBindings.size()]));
  }

  // Serializes concurrent sortable updates of this portal
  private transient Object sortableLock = new Object();

  /**
   * Handle sortable (Drag and drop of children) Parameter map is like
   *
   * <pre>
   * ...
   * pc427976440-p53064=pid11382-p53065&amp;pid11377-p51050&amp;
   * pc427976328-p51024=pid52241-p38921&amp;pc565154443-p79435&amp;
   * pc427976441-p53066=pc427976441-p53066-drop&amp;pid11359-p51018&amp;
   * pc76702384-p52303=pid11423-p53229&amp;
   * pc427976442-p53067=pc427976442-p53067-drop&amp;
   * pc427976443-p53068=pc427976443-p53068-drop&amp;
   * _p=pc427976440&amp;id2=427976440&amp;isAjaxRequest=true&amp;
   * dnd-sortable=dnd-sortable&amp;
   * ...
   * </pre>
   *
   * @param context the JspContext
   * @return the ajax response
   */
  public ControllerStatus handleSortable(JcmsJspContext context) {
    HttpServletRequest request = context.getRequest();
    Member loggedMember = context.getLoggedMember();
    String thisPortalId = this.getId();

    synchronized (sortableLock) {
      // Get all parameters
      Map newChildren = new LinkedHashMap();
      // The cast assumes the request is an AjaxRequestWrapper whenever isAjaxRequest is true.
      Map parameterMap = context.isAjaxRequest() ? ((AjaxRequestWrapper) request)
          .getOriginalParameterMap() : request.getParameterMap();

      Set<Map.Entry<String, String[]>> paramEntrySet = parameterMap.entrySet();

      nextParameter: for (Map.Entry<String, String[]> me : paramEntrySet) {
        String key = me.getKey();
        String[] values = me.getValue();
        // Continue if parameter is not associated to sortable elements
        if ("id".equals(key) || "cid".equals(key) || "jsp".equals(key) || "portletId".equals(key)
            || "dnd-sortable".equals(key) || Util.getSize(key) < 2) {
          continue nextParameter;
        }

        // Map this portal to an empty binding
        key = thisPortalId.equals(key) ? "" : key;
        // Get all children of the binding
        for (int i = 0; i < values.length; i++) {
          String value = values[i];
          // Continue if one sortable element has not been found in the data repository
          if (!Util.isEmpty(value) && channel.getData(value) == null) {
            continue nextParameter;
          }
        }
        // Add children contained in the binding to newChildren
        for (int i = 0; i < values.length; i++) {
          String value = values[i];
          // Blank values become "Empty-" plus index ids; an id repeated under a later binding
          // keeps its first position but takes the later binding, as LinkedHashMap keeps insertion
          // order on re-put.
          newChildren.put(Util.getString(value, "Empty-" + i), key);
        }
      }

      // Clone modified/new data
      PortalJspCollection dup = (PortalJspCollection) this.clone();

      // Update dup with newChildren
      dup.setChildrenMap(newChildren);

      // Update
      ControllerStatus cs = dup.checkUpdate(loggedMember);
      if (cs.hasFailed()) {
        return cs;
      }
      dup.performUpdate(loggedMember);
      return ControllerStatus.OK;
    }
  }

}
