/*
 * Keeps, for each HTTP session, the data items an operator has selected, in one ordered set per
 * kind: publications, categories, workspaces, groups and members. Publications that are DBData and
 * members that are DBMember are held only by id. Add, remove and contains route each item by its
 * runtime type. The list and size getters first drop items the channel's store no longer
 * registers. Serialization flattens every set into one id list, and deserialization rebuilds the
 * sets by looking up each id in the channel and passing the result back through add. Every public
 * instance method is synchronized, so concurrent requests of one session act on consistent sets.
 */
package com.daldator.jcms.caddy;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.accesscontrol.AccessControlUtil;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Caddy is the temporary storage of the data selected by an operator
 * (Publication, Category, Workspace, Group, Member). It is kept in the
 * HTTP Session. Only the IDs are serialized, the data are retrieved
 * from the Channel when the Caddy is deserialized.
 */

public class Caddy implements Serializable {

  public static final String REVISION = "$Revision: 119923 $";

  /**
   * Session attribute key used by getCaddy, so every request of the same session shares one Caddy
   * instance.
   */
  private static final String CADDY_SESSION_ATTR = "JCMS_CADDY";

  /**
   * The sets are transient: writeObject turns them into serializedIdList and readObject rebuilds
   * them. LinkedHashSet ignores duplicates and keeps insertion order, so lists come back in the
   * order items were added.
   */
  transient LinkedHashSet<Publication> publicationSet;
  /**
   * DBData publications are kept as id strings, so equality goes by id. getPublicationList loads
   * them through the channel on each call.
   */
  transient LinkedHashSet<String> dbPublicationIdSet;
  transient LinkedHashSet<Category> categorySet;
  transient LinkedHashSet<Workspace> workspaceSet;
  transient LinkedHashSet<Group> groupSet;
  transient LinkedHashSet<Member> memberSet;
  /**
   * DBMember ids, returned as raw strings by getDBMemberList and counted without loading.
   */
  transient LinkedHashSet<String> dbMemberIdSet;

  /* IDs of the caddy content, used to serialize and rebuild the caddy */
  private ArrayList<String> serializedIdList;

  /**
   * Private, so instances come only from getCaddy, which stores each new one in the session.
   */
  private Caddy() {
    super();
    initSet();
  }

  /**
   * Called from the constructor and again from readObject, because default deserialization leaves
   * transient fields null.
   */
  private void initSet() {
    publicationSet = new LinkedHashSet<>();
    dbPublicationIdSet = new LinkedHashSet<>();
    categorySet = new LinkedHashSet<>();
    workspaceSet = new LinkedHashSet<>();
    groupSet = new LinkedHashSet<>();
    memberSet = new LinkedHashSet<>();
    dbMemberIdSet = new LinkedHashSet<>();
  }

  /**
   * Ids are written per set in this order: publications, DB publication ids, categories,
   * workspaces, groups, members, DB member ids. Null entries are skipped. For example, a caddy
   * holding publication p1 and member m1 writes [p1-id, m1-id]. On reading, the type of each id
   * comes from the channel lookup and not from its position.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    synchronized (this) {
      // The list is rebuilt on every write, so it reflects the current sets rather than what was
      // last read in.
      serializedIdList = new ArrayList<>();
      for (Publication pb : publicationSet) {
        if (pb != null) {
          serializedIdList.add(pb.getId());
        }
      }
      serializedIdList.addAll(dbPublicationIdSet);
      for (Category cat : categorySet) {
        if (cat != null) {
          serializedIdList.add(cat.getId());
        }
      }
      for (Workspace wks : workspaceSet) {
        if (wks != null) {
          serializedIdList.add(wks.getId());
        }
      }
      for (Group gp : groupSet) {
        if (gp != null) {
          serializedIdList.add(gp.getId());
        }
      }
      for (Member mb : memberSet) {
        if (mb != null) {
          serializedIdList.add(mb.getId());
        }
      }
      serializedIdList.addAll(dbMemberIdSet);
      
      // Writes only the non-transient state, which is the id list just built.
      out.defaultWriteObject();
    }
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    synchronized (this) {
      in.defaultReadObject();
      // Must follow defaultReadObject and come before any add; otherwise the sets are null and add
      // throws a NullPointerException.
      initSet();

      Channel channel = Channel.getChannel();
      // If no channel is available or no ids were stored, the caddy stays empty but usable.
      if (channel == null || Util.isEmpty(serializedIdList)) {
        return;
      }

      Iterator<String> it = serializedIdList.iterator();
      while (it.hasNext()) {
        String id = it.next();
        // add sorts each resolved item back into its set, so a DBData publication returns to
        // dbPublicationIdSet. Ids the channel no longer resolves are also pruned from
        // serializedIdList.
        Data d = channel.getData(id);
        if (d != null) {
          add(d);
        } else {
          it.remove();
        }
      }
    }
  }

  /**
   * Gets the caddy stored in the session of the given request,
   * creating it if needed.
   */
  public static Caddy getCaddy(HttpServletRequest req) {
    // getSession() creates a session when none exists, so a caddy is always returned.
    Object obj = req.getSession().getAttribute(CADDY_SESSION_ATTR);
    // A missing value, or a value under the key that is not a Caddy, is replaced by a new empty
    // caddy stored in the session.
    if (null == obj || !(obj instanceof Caddy)) {
      Caddy newCaddy = new Caddy();
      req.getSession().setAttribute(CADDY_SESSION_ATTR, newCaddy);
      return newCaddy;
    }

    return (Caddy) obj;
  }
  
  /**
   * Adds the objects of the given collection to the Caddy.
   * 
   * Returns true if Caddy changed (object added)
   */
  public synchronized boolean addAll(Collection<? extends Data> coll) {
    // Uses |= rather than a short-circuit so every element is added. For example, adding [a, b]
    // when a is already present gives false | true = true.
    boolean caddyChanged = false;
    for (Data element : coll) {
      caddyChanged |= add(element);
    }
    return caddyChanged;
  }
  
  /**
   * Removes the objects form the Caddy of the given collection.
   * 
   * Returns true if Caddy changed (object removed)
   */
  public synchronized boolean removeAll(Collection<? extends Data> coll) {
    // Same accumulation as addAll: true if at least one element was actually removed.
    boolean caddyChanged = false;
    for (Data element : coll) {
      caddyChanged |= remove(element);
    }
    return caddyChanged;    
  }

  /**
   *
   * @param element
   * @return True if Caddy changed (object added), false otherwise
   */
  public synchronized boolean add(Data element) {
    // Publication is tested before DBData, so only DB publications go to the id set. Any other
    // type, and null (instanceof is false for null), returns false and stores nothing.
    if (element instanceof Publication) {
      return element instanceof DBData ? dbPublicationIdSet.add(element.getId()) : publicationSet.add((Publication)element);
    } else if (element instanceof Category) {
      return categorySet.add((Category)element);
    } else if (element instanceof Workspace) {
      return workspaceSet.add((Workspace)element);
    } else if (element instanceof Group) {
      return groupSet.add((Group)element);
    } else if (element instanceof Member) {
      return element instanceof DBMember ? dbMemberIdSet.add(element.getId()) : memberSet.add((Member)element);
    }
    return false;
  }

  /**
   * @param element
   * @return True if Caddy changed (object removed), false otherwise
   */
  public synchronized boolean remove(Data element) {
    if (element instanceof Publication) {
      // DB publications are matched by id, so a different instance with the same id removes the
      // entry.
      return element instanceof DBData ? dbPublicationIdSet.remove(element.getId()) : publicationSet.remove(element);
    } else if (element instanceof Category) {
      return categorySet.remove(element);
    } else if (element instanceof Workspace) {
      return workspaceSet.remove(element);
    } else if (element instanceof Group) {
      return groupSet.remove(element);
    } else if (element instanceof Member) {
      return element instanceof DBMember ? dbMemberIdSet.remove(element.getId()) : memberSet.remove(element);
    }
    return false;
  }

  /**
   * @param element
   * @return True if Caddy contains the specified element, false otherwise
   */
  public synchronized boolean contains(Data element) {
    // Mirrors add, so membership is checked in the same set the item would be stored in.
    if (element instanceof Publication) {
      return element instanceof DBData ? dbPublicationIdSet.contains(element.getId()) : publicationSet.contains(element);
    } else if (element instanceof Category) {
      return categorySet.contains(element);
    } else if (element instanceof Workspace) {
      return workspaceSet.contains(element);
    } else if (element instanceof Group) {
      return groupSet.contains(element);
    } else if (element instanceof Member) {
      return element instanceof DBMember ? dbMemberIdSet.contains(element.getId()) : memberSet.contains(element);
    }
    return false;
  }

  /**
   * Matching uses exact class equality, so a subclass such as a concrete publication type falls to
   * the empty-list branch. DBMember.class yields id strings rather than objects, hence the
   * wildcard element type.
   */
  public synchronized ArrayList<? extends Object> getList(Class<? extends Data> o) {
    if (o.equals(Publication.class)) {
      return getPublicationList();
    } else if (o.equals(Category.class)) {
      return getCategoryList();
    } else if (o.equals(Workspace.class)) {
      return getWorkspaceList();
    } else if (o.equals(Group.class)) {
      return getGroupList();
    } else if (o.equals(Member.class)) {
      return getMemberList();
    } else if (o.equals(DBMember.class)) {
      return getDBMemberList();
    } else {
      return new ArrayList<>();
    }
  }

  /**
   * Counts come after the same pruning as the matching list getter; DB member ids are counted as
   * stored.
   */
  public synchronized int getListSize(Class<? extends Data> o) {
    if (o.equals(Publication.class)) {
      return getPublicationListSize();
    } else if (o.equals(Category.class)) {
      return getCategoryListSize();
    } else if (o.equals(Workspace.class)) {
      return getWorkspaceListSize();
    } else if (o.equals(Group.class)) {
      return getGroupListSize();
    } else if (o.equals(Member.class)) {
      return getMemberListSize();
    } else if (o.equals(DBMember.class)) {
      return getDBMemberListSize();
    } else {
      return 0;
    }
  }

  public synchronized void clear() {
    clearPublications();
    clearCategories();
    clearWorkspaces();
    clearGroups();
    clearMembers();
    clearDBMembers();
  }

  public synchronized boolean isEmpty() {
    return Util.isEmpty(publicationSet)
      && Util.isEmpty(dbPublicationIdSet)
      && Util.isEmpty(categorySet)
      && Util.isEmpty(workspaceSet)
      && Util.isEmpty(groupSet)
      && Util.isEmpty(memberSet)
      && Util.isEmpty(dbMemberIdSet);
  }

  /**
   * Helper method checking the access on caddy management.
   *
   * @param o
   *          the managed data class
   * @param loggedMember
   *          the logged member
   * @return true if caddy may be managed
   */
  public synchronized boolean canManage(Class<? extends Data> o, Member loggedMember) {
    // Passes a null workspace, so the access context is built without a specific workspace.
    return checkCaddyAccess(o, loggedMember, null);
  }
  
  /**
   * Check the access on caddy management
   */
  public static boolean checkCaddyAccess(Class<? extends Data> o, Member loggedMember, Workspace wks) {
    // Non-workers are refused and administrators accepted before the data class is looked at.
    if (null == loggedMember || !loggedMember.isWorker()) {
      return false;
    }

    if (loggedMember.isAdmin()) {
      return true;
    }

    // The context is built once and reused by each checkAccess call below.
    Map<String, Object> ctxt = AccessControlUtil.getContext(wks);

    // A worker who reaches this point always passes for publications.
    if (o.equals(Publication.class)) {
      return loggedMember.isWorker();
    } else if (o.equals(Category.class)) {
      return loggedMember.canEditCategories();
    } else if (o.equals(Workspace.class)) {
      return loggedMember.isAdmin()
          || loggedMember.checkAccess("admin/work/workspace", ctxt);
    } else if (o.equals(Group.class)) {
      return loggedMember.isAdmin()
          || loggedMember.isWorkAdmin()
          || loggedMember.checkAccess("admin/users/group", ctxt);
    } else if (o.equals(Member.class)) {
      return loggedMember.isAdmin()
          || loggedMember.checkAccess("admin/users/member", ctxt)
          || loggedMember.checkAccess("admin-ws/member-edit", ctxt);
    } else if (o.equals(DBMember.class)) {
      // DB members accept the member rights plus a dedicated DB member right.
      return loggedMember.isAdmin()
              || loggedMember.checkAccess("admin/users/member", ctxt)
              || loggedMember.checkAccess("admin-ws/member-edit", ctxt)
              || loggedMember.checkAccess("admin/users/dbmember", ctxt);
    } else {
      return false;
    }
  }

  public synchronized void clearPublications() {
    publicationSet.clear();
    dbPublicationIdSet.clear();
  }

  /**
   * Stale in-memory publications are pruned first. They come first in the result in insertion
   * order, followed by the DB publications the channel loads from the stored ids.
   */
  public synchronized ArrayList<Publication> getPublicationList() {
    removeDeletedPublications();
    ArrayList<Publication> list = new ArrayList<>();
    list.addAll(publicationSet);
    // There should be no DBData in publication set.
    String[] dbIds = dbPublicationIdSet.toArray(new String[dbPublicationIdSet.size()]);
    list.addAll(Channel.getChannel().getDataSet(dbIds, Publication.class,true));
    return list;
  }

  public synchronized int getPublicationListSize() {
    removeDeletedPublications();
    // DB publication ids are counted without loading them.
    return publicationSet.size() + dbPublicationIdSet.size();
  }

  /**
   * Private and only called from synchronized methods, so it runs under the caddy's lock. It uses
   * the iterator's remove, which avoids a ConcurrentModificationException while pruning items the
   * store no longer registers.
   */
  private void removeDeletedPublications() {
    // Remove deleted publication
    for (Iterator<Publication> it  = publicationSet.iterator(); it.hasNext(); ) {
      Publication pub = it.next();
      if (!Channel.getChannel().getStore().isRegistered(pub)) {
        it.remove();
      }
    }
  }

  public synchronized void clearCategories() {
    categorySet.clear();
  }

  public synchronized ArrayList<Category> getCategoryList() {
    removeDeletedCategories();
    return new ArrayList<>(categorySet);
  }

  public synchronized int getCategoryListSize() {
    removeDeletedCategories();
    return categorySet.size();
  }

  /**
   * Same pruning as for publications, applied to categories.
   */
  private void removeDeletedCategories() {
    // Remove deleted categories
    for (Iterator<Category> it  = categorySet.iterator(); it.hasNext(); ) {
      Category cat = it.next();
      if (!Channel.getChannel().getStore().isRegistered(cat)) {
        it.remove();
      }
    }
  }

  public synchronized void clearWorkspaces() {
    workspaceSet.clear();
  }

  public synchronized ArrayList<Workspace> getWorkspaceList() {
    removeDeletedWorkspaces();
    return new ArrayList<>(workspaceSet);
  }

  public synchronized int getWorkspaceListSize() {
    removeDeletedWorkspaces();
    return workspaceSet.size();
  }

  private void removeDeletedWorkspaces() {
    // Remove deleted workspaces
    for (Iterator<Workspace> it  = workspaceSet.iterator(); it.hasNext(); ) {
      Workspace wks = it.next();
      if (!Channel.getChannel().getStore().isRegistered(wks)) {
        it.remove();
      }
    }
  }

  public synchronized void clearGroups() {
    groupSet.clear();
  }

  public synchronized ArrayList<Group> getGroupList() {
    removeDeletedGroups();
    return new ArrayList<>(groupSet);
  }

  public synchronized int getGroupListSize() {
    removeDeletedGroups();
    return groupSet.size();
  }
  
  private void removeDeletedGroups(){
    // Remove deleted groupSet
    for (Iterator<Group> it  = groupSet.iterator(); it.hasNext(); ) {
      Group gp = it.next();
      if (!Channel.getChannel().getStore().isRegistered(gp)) {
        it.remove();
      }
    }
  }

  public synchronized void clearMembers() {
    memberSet.clear();
  }

  public synchronized ArrayList<Member> getMemberList() {
    removeDeletedMembers();
    return new ArrayList<>(memberSet);
  }

  public synchronized int getMemberListSize() {
    removeDeletedMembers();
    return memberSet.size();
  }
  
  private void removeDeletedMembers(){
    // Remove deleted members
    for (Iterator<Member> it  = memberSet.iterator(); it.hasNext(); ) {
      Member mb = it.next();
      if (!Channel.getChannel().getStore().isRegistered(mb)) {
        it.remove();
      }
    }
  }

  public synchronized void clearDBMembers() {
    dbMemberIdSet.clear();
  }

  /**
   * Returns a copy of the ids; unlike the other getters, nothing is pruned.
   */
  public synchronized ArrayList<String> getDBMemberList() {
    return new ArrayList<>(dbMemberIdSet);
  }
  
  public synchronized int getDBMemberListSize(){
    return dbMemberIdSet.size();
  }

  /**
   * Returns true if at least one id was new.
   */
  public synchronized boolean addDBMemberIds(Collection<? extends String> dbMemberIdList) {
    return dbMemberIdSet.addAll(dbMemberIdList);
  }
  
  /**
   * Returns true if at least one listed id was present.
   */
  public synchronized boolean removeDBMemberIds(Collection<? extends String> dbMemberIdList) {
    return dbMemberIdSet.removeAll(dbMemberIdList);
  }
  
  public synchronized boolean addDBMemberId(String id) {
    return dbMemberIdSet.add(id);
  }
}
