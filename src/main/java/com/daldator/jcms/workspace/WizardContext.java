package com.daldator.jcms.workspace;

import com.daldator.jcms.Category;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Context object that is passed to the data controllers
 * to find out if they are in a wizard. It also contains
 * the information needed to make a link between an old
 * data (from the WS Type) and the cloned data.
 */
public class WizardContext {

  public static final String REVISION = "$Revision: 119288 $";

  /**
   * Key under which this context is stored in the data controller context map; controllers find
   * out they are running inside a wizard by looking up this key.
   */
  public static final String CONTEXT_WIZARD = "com.daldator.jcms.workspace.WizardContext.CONTEXT_WIZARD";

  /** The working workspace */
  protected Workspace  workspace = null;

  /** Map old group of type WS to cloned group */
  protected Map<Group, Group> groupMap  = new HashMap<Group, Group>();

  /** Map old category of type WS to cloned category */
  protected Map<Category, Category> catMap    = new HashMap<Category, Category>();

  /**
   * Map old publication from type WS
   * to the cloned pub
   */
  protected Map<Publication, Publication> pubMap    = new HashMap<Publication, Publication>();

  /** Cache for extra information */
  protected Map             extraMap  = new HashMap();

  /** Tracked data that have been created */
  protected List            trackList = new ArrayList();

  /** Author for the wizard */
  protected Member          author    = null;

  /** Prefix name to add to all entity that can have name or label */
  protected String                   prefix = null;

  /** True = add the prefix to the existing name, false = replace the prefix */
  protected boolean                  append = false;

  /** The datacontroller context */
  protected Map                      ctxt   = null;

  
  /** Information about overall method status value */
  protected boolean failed = false;
  
  /** Information about overall method failing status */
  protected ControllerStatus cs = null;
  
  /**
   * failed and cs are only set together through setFailed; setFailed(false, null) clears both.
   */
  public boolean hasFailed() {
    return failed;
  }
  
  public ControllerStatus getFailStatus() {
    return cs;
  }
  
  public void setFailed(boolean state, ControllerStatus flagCS) {
    failed = state;
    cs = flagCS;
  }

  /**
   * Get the data controller context associated to the
   * Wizard context. Both should go together.
   */
  public Map getDataControllerContext() {
    // Created once and then reused, so every data created during one wizard import shares the same
    // controller context, and that context always refers back to this wizard context.
    if (ctxt == null) {
      // Create the context (only one for wizard import which create mutiples datas)
      ctxt = new HashMap();
      // Register the context in the data context
      ctxt.put(CONTEXT_WIZARD, this);
    }
    return ctxt;
  }

  public Workspace getWorkspace() {
    return workspace;
  }

  public Map<Group, Group> getGroupMap() {
    return groupMap;
  }

  public Map getExtraMap() {
    return extraMap;
  }

  public Map<Category, Category> getCategoryMap() {
    return catMap;
  }

  /**
   * Get the publications map.
   */
  public Map<Publication, Publication> getPublicationMap() {
    return pubMap;
  }

  public List getTrackedData() {
    return trackList;
  }

  /**
   * The contains check keeps the list free of duplicates according to Data.equals; it scans the
   * list on each call.
   */
  public void trackCreatedData(Data d) {
    if (!trackList.contains(d)) {
      trackList.add(d);
    }
  }

  public Member getAuthor() {
    return author;
  }

  public String getPrefix() {
    return prefix;
  }

  public boolean getAppendPrefix() {
    return append;
  }

  // Setter

  public void setWorkspace(Workspace ws) {
    workspace = ws;
  }

  /**
   * Replaces the map instance, so maps obtained earlier from getGroupMap no longer see later
   * changes. The getters return the live maps, which callers fill in directly.
   */
  public void setGroupMap(Map<Group, Group> map) {
    groupMap = map;
  }

  public void setCategoryMap(Map<Category, Category> map) {
    catMap = map;
  }

  public void setAuthor(Member m) {
    author = m;
  }

  public void setPrefix(String p) {
    prefix = p;
  }
  
  public void setAppendPrefix(boolean state) {
    append = state;
  }

}
