/*
 * Holds per-member caches behind one shared instance. They cover related publications, contents,
 * workspaces, delegates, per-workspace publish and update rights, worker flags, and managed-member
 * relations. Most caches delegate to the DataIndexSet, DataIndexMap and DataIndex helpers, and
 * this class adds null guards and DBMember exclusions. The explicit-manager indexes are keyed by
 * manager id and use ConcurrentHashMap with CopyOnWriteArraySet values. The database-member one is
 * loaded by initAfterDB on a separate thread while the caller waits. The caches change only
 * through the add, remove, set and clear calls made by callers.
 */
package com.daldator.jcms;

import com.daldator.jcms.AbstractIndexManager.DataIndex;
import com.daldator.jcms.AbstractIndexManager.DataIndexMap;
import com.daldator.jcms.AbstractIndexManager.DataIndexSet;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.db.Transaction;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.jcms.dbmember.DBMemberQueryUtil;
import com.daldator.jcms.workspace.Workspace;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.criterion.Projections;

public class MemberIndexManager {

  /**
   * Created eagerly at class load; the private constructor leaves getInstance as the only access.
   */
  private static final MemberIndexManager SINGLETON = new MemberIndexManager();

  private static final Logger LOGGER = Logger.getLogger(MemberIndexManager.class);

  private MemberIndexManager() {
    // Do nothing
  }

  public static MemberIndexManager getInstance() {
    return SINGLETON;
  }

  //
  // PUBLICATION SET
  //

  private DataIndexSet<Member, Publication> publicationSetIndex = new DataIndexSet<>();

  public Set<Publication> getPublicationSet(Member m) {
    return publicationSetIndex.get(m);
  }

  public boolean addPublication(Member m, Publication p) {
    return publicationSetIndex.add(m, p);
  }

  public boolean removePublication(Member m, Publication p) {
    return publicationSetIndex.remove(m, p);
  }

  //
  // CONTENT SET
  //

  private DataIndexSet<Member, Content> contentSetIndex = new DataIndexSet<>();

  public Set<Content> getContentSet(Member m) {
    return contentSetIndex.get(m);
  }

  public boolean addContent(Member m, Content c) {
    return contentSetIndex.add(m, c);
  }

  public boolean removeContent(Member m, Content c) {
    return contentSetIndex.remove(m, c);
  }

  //
  // WORKSPACE SET
  //

  private DataIndexSet<Member, Workspace> workspaceSetIndex = new DataIndexSet<>();

  public Set<Workspace> getWorkspaceSet(Member m) {
    return workspaceSetIndex.get(m);
  }

  public void setWorkspaceSet(Member m, Set<Workspace> wksSet) {
    workspaceSetIndex.set(m, wksSet);
  }

  public void clearWorkspaceSet(Member m) {
    workspaceSetIndex.clear(m);
  }

  public boolean addWorkspace(Member m, Workspace w) {
    return workspaceSetIndex.add(m, w);
  }

  public boolean removeWorkspace(Member m, Workspace w) {
    return workspaceSetIndex.remove(m, w);
  }

  //
  // DELEGATE SET
  //

  private DataIndexSet<Member, Member> delegateSetIndex = new DataIndexSet<>();

  public Set<Member> getDelegateSet(Member m) {
    return delegateSetIndex.get(m);
  }
  
  public boolean addDelegate(Member m, Member dm) {
    return delegateSetIndex.add(m, dm);
  }

  public boolean removeDelegate(Member m, Member dm) {
    return delegateSetIndex.remove(m, dm);
  }

  //
  // CAN PUBLISH CONTENT
  //

  private DataIndexMap<Member, Workspace, Boolean> canPublishContentIndex = new DataIndexMap<>();

  public Map<Workspace, Boolean> getCanPublishContentMap(Member m) {
    return canPublishContentIndex.get(m);
  }

  public void clearCanPublishContentMap(Member m) {
    canPublishContentIndex.clear(m);
  }

  public void putCanPublishContent(Member m, Workspace w, boolean canPublish) {
    this.canPublishContentIndex.put(m, w, canPublish);
  }

  public void removeCanPublishContent(Member m, Workspace w) {
    canPublishContentIndex.remove(m, w);
  }

  //
  // CAN UPDATE DELETE CONTENT
  //

  private DataIndexMap<Member, Workspace, Boolean> canUpdateDeleteContentIndex = new DataIndexMap<>();

  public Map<Workspace, Boolean> getCanUpdateDeleteContentMap(Member m) {
    return canUpdateDeleteContentIndex.get(m);
  }

  public void clearCanUpdateDeleteContentMap(Member m) {
    canUpdateDeleteContentIndex.clear(m);
  }

  public void putCanUpdateDeleteContent(Member m, Workspace w, boolean canUpdateDelete) {
    this.canUpdateDeleteContentIndex.put(m, w, canUpdateDelete);
  }

  public void removeCanUpdateDeleteContent(Member m, Workspace w) {
    canUpdateDeleteContentIndex.remove(m, w);
  }

  //
  // IS WORKER
  //

  private volatile DataIndex<Member, Boolean>                       isWorkerIndex          = new DataIndex<>();

  private volatile DataIndexMap<Member, Workspace, Boolean> isWorkerWorkspaceIndex = new DataIndexMap<>();

  /**
   * A null workspace reads the member's global worker flag; otherwise the per-workspace map is
   * read. Null comes back when the member has no per-workspace map.
   */
  public Boolean getIsWorker(Member m, Workspace w) {
    if (w == null) {
      return isWorkerIndex.getIndexCollection(m);
    } else {
      Map<Workspace, Boolean> tmpMap = isWorkerWorkspaceIndex.get(m);
      if (tmpMap != null) {
        return tmpMap.get(w);
      }
    }

    return null;
  }

  /**
   * The workspace argument chooses the index in the same way as getIsWorker.
   */
  public void putIsWorker(Member m, Workspace w, boolean isWorker) {
    if (w == null) {
      isWorkerIndex.putIndexCollection(m, isWorker);
    } else {
      isWorkerWorkspaceIndex.put(m, w, isWorker);
    }
  }

  public void clearIsWorker(Member m) {
    if (m == null) {
      // A null member drops both indexes by replacing them; the fields are volatile so other
      // threads see the new instances.
      isWorkerIndex = new DataIndex<>();
      isWorkerWorkspaceIndex = new DataIndexMap<>();
    } else {
      isWorkerIndex.removeIndexCollection(m);
      isWorkerWorkspaceIndex.clear(m);
    }
  }

  //
  // is explicit MEMBER manager
  // explicitelyManagedMemberSetIndex : Map<Manager Id, Managed Members>
  //

  private ConcurrentHashMap<String, Set<Member>> explicitelyManagedMemberSetIndex = new ConcurrentHashMap<>();

  public boolean isExplicitMemberManager(Member manager) {
    // False for a null manager or when no set or only an empty set is stored for the manager's id.
    return getExplicitelyManagedMemberSet(manager).size() > 0;
  }

  Set<Member> getExplicitelyManagedMemberSet(Member manager) {
    if (manager == null) { return Collections.emptySet(); }
    // Keyed by the manager's id string, not by the Member object.
    return explicitelyManagedMemberSetIndex.getOrDefault(manager.getId(),
                                                         Collections.emptySet());
  }

  void clearExplicitelyManagedMemberSet(String memberId) {
    if (memberId == null) { return; }
    explicitelyManagedMemberSetIndex.remove(memberId);
  }

  void addExplicitelyManagedMember(String memberId, Member m) {
    if ((memberId == null) || (m == null)) { return; }
    // computeIfAbsent creates the set atomically, so concurrent first adds for the same id share
    // one set.
    explicitelyManagedMemberSetIndex.computeIfAbsent(memberId,
                                                     s -> new CopyOnWriteArraySet<>())
                                    .add(m);
  }

  void removeExplicitelyManagedMember(String memberId, Member m) {
    if ((memberId == null) || (m == null)) { return; }
    // The set stays in the map even after its last member is removed; isExplicitMemberManager
    // still returns false because its size is 0.
    explicitelyManagedMemberSetIndex.computeIfPresent(memberId,
                                                      (s, sm) -> {
                                                        if (sm != null) {
                                                          sm.remove(m);
                                                        }
                                                        return sm;
                                                      });
  }

  //
  // INIT
  //

  void initAfterDB() {
    initAfterDB_ExplicitelyManagedDBMemberIdSetIndex();
  }

  //
  // is explicit DBMEMBER manager
  // explicitelyManagedDBMemberIdSetIndex : Map<Manager Id, Managed DBMember
  // Ids>
  //

  private ConcurrentHashMap<String, Set<String>> explicitelyManagedDBMemberIdSetIndex = new ConcurrentHashMap<>();

  private void initAfterDB_ExplicitelyManagedDBMemberIdSetIndex() {
    // In fail-safe mode nothing is loaded and the index stays as it is, initially empty.
    if (Channel.getChannel().isFailSafeMode()) { return; }
    // The latch is counted down in finally, so the caller is released whether loading succeeds or
    // fails.
    CountDownLatch latch = new CountDownLatch(1);
    Runnable r = () -> {
      try {
        HibernateUtil.executeTransaction(new Transaction<Void>() {
          @Override
          public Void execute(Session s) {
            Criteria crit = HibernateUtil.getSession().createCriteria(DBMember.class);
            // Restricts the query to members that have a declared manager.
            crit.add(DBMemberQueryUtil.getHasDeclaredManagerCriterion(true));

            // Only two columns, rowId and declaredManagerId, are projected and scrolled forward in
            // batches of 100 rather than loading whole entities.
            ScrollableResults sr = crit.setProjection(Projections.projectionList()
                                                                 .add(Projections.property("rowId"))
                                                                 .add(Projections.property("declaredManagerId")))
                                       .setFetchSize(100)
                                       .scroll(ScrollMode.FORWARD_ONLY);

            // group DBMember ids by declared manager id
            Map<String, Set<String>> tmpValues = new HashMap<>();
            while (sr.next()) {
              Long id = sr.getLong(0);
              // Turns the numeric row id into the same id string form that Member.getId() values
              // are compared with.
              String tmpJcmsId = HibernateUtil.buildJcmsId(DBMember.class,
                                                           id);

              String tmpDeclaredManager = sr.getString(1);
              // Groups ids by manager. For example, rows (1,m1), (2,m1) and (3,m2) give m1 mapped
              // to the ids for rows 1 and 2, and m2 mapped to the id for row 3.
              tmpValues.computeIfAbsent(tmpDeclaredManager,
                                        k -> new HashSet<>())
                       .add(tmpJcmsId);
            }
            // transform after init for thread safety
            ConcurrentHashMap<String, Set<String>> chmValues = new ConcurrentHashMap<>();
            // The concurrent map is fully built first and then replaces the field in one
            // assignment instead of being filled in place.
            tmpValues.entrySet().forEach(t -> chmValues.put(t.getKey(),
                                                            new CopyOnWriteArraySet<>(t.getValue())));
            explicitelyManagedDBMemberIdSetIndex = chmValues;
            return null;
          }
        });

      } catch (Exception e) {
        // On failure the index keeps its previous content.
        LOGGER.info("Could not initialize ExplicitelyManaged DBMember Index",
                    e);
      } finally {
        latch.countDown();
      }
    };

    try {
      Thread t = new Thread(r, "MemberIndexManagerDBDeclaredManagerInit");
      t.start();
      // The caller blocks until the worker thread releases the latch, so loading is finished when
      // initAfterDB returns unless the wait is interrupted.
      latch.await();
    } catch (InterruptedException e) {
      // After an interrupt the caller stops waiting, while the worker may still assign the index
      // later.
      LOGGER.debug("Could not await thread initializing ExplicitelyManaged DBMember Index",
                   e);
    }

  }

  public boolean isExplicitDBMemberManager(Member manager) {
    return getExplicitelyManagedDBMemberIdSet(manager).size() > 0;
  }

  Set<String> getExplicitelyManagedDBMemberIdSet(Member manager) {
    if (manager == null) { return Collections.emptySet(); }
    return explicitelyManagedDBMemberIdSetIndex.getOrDefault(manager.getId(),
                                                             Collections.emptySet());
  }

  void clearExplicitelyManagedDBMemberIdSet(String memberId) {
    if (memberId == null) { return; }
    explicitelyManagedDBMemberIdSetIndex.remove(memberId);
  }

  void addExplicitelyManagedDBMember(String memberId, Member m) {
    if ((memberId == null) || (m == null)) { return; }
    // Stores the member's id, not the Member object, unlike addExplicitelyManagedMember.
    explicitelyManagedDBMemberIdSetIndex.computeIfAbsent(memberId,
                                                         s -> new CopyOnWriteArraySet<>())
                                        .add(m.getId());
  }

  void removeExplicitelyManagedDBMember(String memberId, Member m) {
    if ((memberId == null) || (m == null)) { return; }
    // As with the Member variant, an emptied set stays under its key and still reads as not a
    // manager.
    explicitelyManagedDBMemberIdSetIndex.computeIfPresent(memberId,
                                                          (s, sm) -> {
                                                            if (sm != null) {
                                                              sm.remove(m.getId());
                                                            }
                                                            return sm;
                                                          });
  }

  //
  // getManagedMemberSet
  //
  private DataIndexSet<Member, String> managedMemberSetIndex = new DataIndexSet<>();

  /**
   * Returns a {@link Set} of {@link Member} IDs managed by the given member
   * 
   * @param manager
   * @return null for a DBMember, the indexed set otherwise
   */
  public Set<String> getManagedMemberSet(Member manager) {
    // A DBMember manager always gets null and setManagedMemberSet ignores it, while
    // clearManagedMemberSet has no such check.
    if (manager instanceof DBMember) { return null; }
    return managedMemberSetIndex.get(manager);
  }

  public void setManagedMemberSet(Member m, Set<String> memberSet) {
    if (m instanceof DBMember) { return; }
    managedMemberSetIndex.set(m, memberSet);
  }

  public void clearManagedMemberSet(Member manager) {
    managedMemberSetIndex.clear(manager);
  }

  public void clearManagedMemberIndex() {
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("clear managedMemberSetIndex");
    }
    // Drops the entries of every member at once.
    managedMemberSetIndex.clear();
  }

  /**
   * A second index with the same DBMember rules, reachable only from within the package.
   */
  private DataIndexSet<Member, String> managedMemberSetIndex_NoDBMember = new DataIndexSet<>();

  Set<String> getManagedMemberSet_NoDBMember(Member m) {
    if (m instanceof DBMember) { return null; }
    return managedMemberSetIndex_NoDBMember.get(m);
  }

  void setManagedMemberSet_NoDBMember(Member m, Set<String> memberSet) {
    if (m instanceof DBMember) { return; }
    managedMemberSetIndex_NoDBMember.set(m, memberSet);
  }

  void clearManagedMemberSet_NoDBMember(Member m) {
    managedMemberSetIndex_NoDBMember.clear(m);
  }

  void clearManagedMemberIndex_NoDBMember() {
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("clear clearManagedMemberIndex_NoDBMember");
    }
    managedMemberSetIndex_NoDBMember.clear();
  }

}
