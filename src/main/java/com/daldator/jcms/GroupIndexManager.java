package com.daldator.jcms;

import com.daldator.jcms.db.HibernateUtil;
import com.daldator.util.Util;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;

/**
 * Singleton holding in-memory indexes of group membership, hierarchy, authorized publications and
 * managers. Only the explicitly managed group index uses concurrent collections.
 */
public class GroupIndexManager extends AbstractIndexManager {

  public static final String REVISION = "$Revision: 134962 $";

  private static final Logger LOGGER = Logger.getLogger( GroupIndexManager.class );

  private static final GroupIndexManager SINGLETON = new GroupIndexManager(); 
  
  private GroupIndexManager() {}
  
  public static GroupIndexManager getInstance() {
    return SINGLETON;
  }
  
  //---------------------------------------------------------------------------
  // memberSetIndex : Group->[Member]
  //
  
  private Map<Group, Set<Member>> memberSetIndex = new HashMap();
  
  public Set<Member> getMemberSet(Group group) {
    return getIndexWithSet(memberSetIndex, group);
  }
  
  public boolean addMember(Group group, Member member) {
    return addIndexWithSet(memberSetIndex, group, member);
  }
  
  public boolean removeMember(Group group, Member member) {
    return removeIndexWithSet(memberSetIndex, group, member);
  }
  
  public boolean addMembers(Group group, Set<Member> memberSet) {
    return addIndexWithSet(memberSetIndex, group, memberSet);
  }
  
  public boolean removeMembers(Group group, Set<Member> memberSet) {
    return removeIndexWithSet(memberSetIndex, group, memberSet);
  }
  
  //---------------------------------------------------------------------------
  // declaredMemberSetIndex : Group->[Member]
  //
  
  private Map<Group, Set<Member>> declaredMemberSetIndex = new HashMap();
  
  public Set<Member> getDeclaredMemberSet(Group group) {
    return getIndexWithSet(declaredMemberSetIndex, group);
  }
  
  public boolean addDeclaredMember(Group group, Member member) {
    return addIndexWithSet(declaredMemberSetIndex, group, member);
  }
  
  public boolean removeDeclaredMember(Group group, Member member) {
    return removeIndexWithSet(declaredMemberSetIndex, group, member);
  }
  
  public boolean addDeclaredMembers(Group group, Set<Member> memberSet) {
    return addIndexWithSet(declaredMemberSetIndex, group, memberSet);
  }
  
  public boolean removeDeclaredMembers(Group group, Set<Member> memberSet) {
    return removeIndexWithSet(declaredMemberSetIndex, group, memberSet);
  }
  
  //---------------------------------------------------------------------------
  // childrenSetIndex : Group->[Group]
  //
  
  private Map<Group, Set<Group>> childrenSetIndex = new HashMap();
  
  public Set<Group> getChildrenSet(Group group) {
    return getIndexWithSet(childrenSetIndex, group);
  }
  
  
  //---------------------------------------------------------------------------
  // Group Ancestor/Descendant management
  //
  
 public void refreshIndexForCreation( Group group ) {
    
    if( group == null ) {
      return;
    }
    
    // Each group is its own ancestor
    
    setIndexWithSet( ancestorAndMeSetIndex, group, new HashSet() );
    addIndexWithSet( ancestorAndMeSetIndex, group, group );
    
    // If the group has no parent then we're done
    
    if( Util.isEmpty( group.getParentSet() ) ) {
      // A root group gets no ancestorSetIndex entry, only its ancestorAndMe entry.
      return;
    }
    
    // Update children map
    // And lookup all ancestors in the same time
    
    Set<Group> ancestorSet = new TreeSet();
    
    for( Group parent : group.getParentSet() ) {
      // Ancestors come from each parent, so a shared grand-parent reached through two parents is
      // kept once.
      ancestorSet.addAll( parent.getAncestorSet( true ) );
      
      addIndexWithSet( childrenSetIndex, parent, group );
    }
    
    // Initialize ancestor index
    
    if( Util.notEmpty( ancestorSet ) ) {
      // If we have ancestors, check if the new group ancestors have been initiated
      
      if( isUndefinedIndexWithSet( ancestorSetIndex, group ) ) {
        // An existing entry is kept and extended rather than replaced.
        setIndexWithSet( ancestorSetIndex, group, new HashSet() );
      }
    }

    // Regenerate ancestors/descendant index
    
    for( Group ancestor : ancestorSet ) {
      
      // Update descendants relation
      if( isUndefinedIndexWithSet( descendantSetIndex, ancestor ) ) {
        // The descendant set must exist before the group is added to it below.
        setIndexWithSet( descendantSetIndex, ancestor, new HashSet() );
      }
      addIndexWithSet( descendantSetIndex, ancestor, group );
      
      // Add ancestor to ancestor map
      addIndexWithSet( ancestorSetIndex, group, ancestor );
      
      // And ancestor and me
      addIndexWithSet( ancestorAndMeSetIndex, group, ancestor );
    }    
  }
  
  /**
   * Children entries are removed and added under newGroup, so oldGroup and newGroup must be equal
   * keys for the same group.
   */
  public void refreshIndexForUpdate( Group oldGroup, Group newGroup ) {
    
    // Update children map
    // And lookup all ancestors in the same time
    
    Set<Group> newParentSet = newGroup.getParentSet();
    Set<Group> oldParentSet = oldGroup.getParentSet();
    
    // Update parent data: Remove old parents and add new ones
    
    if( Util.notEmpty( oldParentSet ) ) {
      for( Group parent : oldParentSet ) {
        // Removal runs before addition, so a parent present in both sets still ends with newGroup
        // as a child.
        removeIndexWithSet( childrenSetIndex, parent, newGroup );
      }
    }
    
    if( Util.notEmpty( newParentSet ) ) {
      for( Group parent : newParentSet ) {
        addIndexWithSet( childrenSetIndex, parent, newGroup );
      }
    }
    
    // Retrieve descendants and ancestors

    Set<Group> descendantSet = new TreeSet();
    Set<Group> ancestorSet   = new TreeSet();
    
    // Snapshot the current relations before the indexes are cleared below. Old ancestors stay in
    // the set, so groups that lose newGroup as a descendant are recomputed too.
    descendantSet.addAll( getIndexWithSet( descendantSetIndex, newGroup ) );
    ancestorSet.addAll( getIndexWithSet( ancestorSetIndex, newGroup ) );

    // Retrieve new ancestors: new parents and their ancestors
    
    if( Util.notEmpty( newParentSet ) ) {
      for( Group parent : newParentSet ) {
        // ancestorAndMe includes the parent itself, so new parents and all their ancestors are
        // added.
        ancestorSet.addAll( getIndexWithSet( ancestorAndMeSetIndex, parent ) );
      }
    }
    
    // Clear index for given group 
    clearIndex( ancestorSetIndex, newGroup );
    clearIndex( ancestorAndMeSetIndex, newGroup );
    
    // Clear indexes for groups involved in update
    for( Group ancestor : ancestorSet ) {
      // Clearing is required because refreshDescendantSet writes nothing for a group with no
      // children, so an old entry would survive.
      clearIndex( descendantSetIndex, ancestor );
    }
    
    for( Group descendant : descendantSet ) {
      clearIndex( ancestorSetIndex, descendant );
      clearIndex( ancestorAndMeSetIndex, descendant );
    }
    
    // Regenerate descendants of all ancestors
    for( Group ancestor : ancestorSet ) {
      refreshDescendantSet( ancestor );
    }
    
    // Regenerate ancestors of all descendants
    for( Group descendant : descendantSet ) {
      refreshAncestorSet( descendant );
    }
    
    // Refresh
    refreshAncestorSet( newGroup );
  }
  
  /**
   * Update indexes when a group is deleted.
   */
  public void refreshIndexForDelete( Group group ) {
    // The deleted group's own children entry is dropped.
    clearIndex( childrenSetIndex, group );
    
    if( Util.notEmpty( group.getParentSet() ) ) {
      for( Group parent : group.getParentSet() ) {
        removeIndexWithSet( childrenSetIndex, parent, group );
      }
    }    
    
    // Retrieve descendants and ancestors

    Set<Group> descendantSet = new TreeSet();
    Set<Group> ancestorSet   = new TreeSet();
    
    descendantSet.addAll( getIndexWithSet( descendantSetIndex, group ) );
    ancestorSet.addAll( getIndexWithSet( ancestorSetIndex, group ) );
    
    // Clear descendants and ancestors index
    clearIndex( ancestorSetIndex, group );
    clearIndex( ancestorAndMeSetIndex, group );
    
    // Clear indexes for groups involved in update
    
    for( Group ancestor : ancestorSet ) {
      clearIndex( descendantSetIndex, ancestor );
    }
    
    for( Group descendant : descendantSet ) {
      clearIndex( ancestorSetIndex, descendant );
      clearIndex( ancestorAndMeSetIndex, descendant );
    }
    
    // Regenerate descendants of all ancestors
    for( Group ancestor : ancestorSet ) {
      refreshDescendantSet( ancestor );
    }
    
    // Regenerate ancestors of all descendants
    for( Group descendant : descendantSet ) {
      refreshAncestorSet( descendant );
    }
    
    // Refresh
    refreshAncestorSet( group );
  }
  
  /**
   * Rebuilds the children, descendant and ancestor indexes of all groups,
   * with the given group added to or removed from the group set.
   */
  public void refreshAllChildrenDescendantsAndAncestors( Group group, boolean add ) {
    // Full rebuild: all four hierarchy indexes are emptied, then rebuilt from the group set.
    childrenSetIndex.clear();
    descendantSetIndex.clear();
    ancestorSetIndex.clear();
    ancestorAndMeSetIndex.clear();
    
    Set<Group> groupSet = channel.getDataSet( Group.class );
    // The channel set is copied before adding or removing, so it is never modified. With a null
    // group the channel set is used as-is.
    if( group != null ) {
      groupSet = groupSet == null ? new TreeSet() : new TreeSet( groupSet );
      // add=true includes a group not yet in the channel set; add=false leaves it out even if
      // still present.
      if( add ) {
        groupSet.add( group );
      } else {
        groupSet.remove( group );
      }
    }
    
    // Update children map
    for( Group current : groupSet ) {
      // A null parent set marks a root group, which adds no children entry.
      if( current.getParentSet() != null ) {
        for( Group parent : current.getParentSet() ) {
          addIndexWithSet( childrenSetIndex, parent, current );
        }
      }
    }
    
    // Update decendants and ancestors map
    for( Group current : groupSet ) {
      refreshDescendantSet( current );
      refreshAncestorSet  ( current );
    }
    
  }
  
  //---------------------------------------------------------------------------
  // descendantSetIndex : Group->[Group] 
  //
  
  private Map<Group, Set<Group>> descendantSetIndex = new HashMap();
  
  public Set<Group> getDescendantSet(Group group) {
    return getIndexWithSet(descendantSetIndex, group);
  }
  
  /**
   * Leaves any existing entry untouched when there are no descendants; callers clear the entry
   * first when it must disappear.
   */
  private void refreshDescendantSet( Group group ) {
    if( !group.hasChildren() )  {
      return;
    }
    
    Set set = new HashSet();
    for( Group child : group.getChildrenSet() ) {
      // The group itself appears in the result only if a cycle leads back to it.
      getDescendantSetVisitor( child, set );
    }
        
    if( set.isEmpty() ) {
      return;
    }

    setIndexWithSet( descendantSetIndex, group, set );
  }  
  
  private void getDescendantSetVisitor( Group group, Set result ) {
    // Visited check stops cycles and avoids walking a subgroup reached through several parents
    // again.
    if( result.contains( group ) ) {
      return;
    }
    
    result.add( group );

    if( group.hasChildren() ) {
      for( Group child : group.getChildrenSet() ) {
        getDescendantSetVisitor( child, result );
      }
    }
  }
  
  //---------------------------------------------------------------------------
  // ancestorSetIndex : Group->[Group] 
  //
  
  private Map<Group, Set<Group>> ancestorSetIndex = new HashMap();
  
  public Set<Group> getAncestorSet(Group group) {
    return getIndexWithSet(ancestorSetIndex, group);
  }
  
  /**
   * Builds both ancestor entries in one walk. Example: C has parent B, B has parent A. Then
   * ancestorAndMe(C) is {A, B, C} and ancestor(C) is {A, B}.
   */
  private void refreshAncestorSet( Group group ) {

    TreeSet set = new TreeSet();
    getAncestorSetVisitor( group, set );
    
    setIndexWithSet( ancestorAndMeSetIndex, group, set ); // Keep group itself
    
    // A separate copy is needed: removing the group from the shared set would also remove it from
    // the ancestorAndMe entry.
    set = new TreeSet( set ); // Copy source set in order not to pollute
    set.remove( group );      // Remove group
    
    setIndexWithSet( ancestorSetIndex, group, set );
  }  
  
  private void getAncestorSetVisitor( Group group, Set result ) {
    // Visited check stops parent cycles.
    if( result.contains( group ) ) {
      return;
    }
    
    result.add( group );

    // A null parent set marks a root group.
    if( group.getParentSet() == null ) {
      return;
    }

    for( Group parent : group.getParentSet() ) {
      getAncestorSetVisitor( parent, result );
    }
  }
  
  //---------------------------------------------------------------------------
  // ancestorAndMeSetIndex : Group->[Group] 
  //
  
  private Map<Group, Set<Group>> ancestorAndMeSetIndex = new HashMap();
  
  public Set<Group> getAncestorAndMeSet(Group group) {
    return getIndexWithSet(ancestorAndMeSetIndex, group);
  }  


  //---------------------------------------------------------------------------
  // authGroupPublicationSet : Group->[Publication]
  //
  
  private DataIndexSet<Group, Publication> authGroupPublicationSet = new DataIndexSet<Group, Publication>();

  /**
   * Returns a new set: the union of the in-memory index and contents whose stored group IDs
   * include this group. The group must not be null, since its ID is read for the query.
   */
  public Set<Publication> getAuthGroupPublicationSet(Group group){
    Set<Publication> result = new HashSet<Publication>();
    

    Set<Publication> authorizedGroupSet = authGroupPublicationSet.get(group);
    if(Util.notEmpty(authorizedGroupSet)) {
      result.addAll(authorizedGroupSet);
    }
    
    Criteria criteria = HibernateUtil.createCriteria(Content.class);
    // Matches contents whose authGrpIdSet collection has an element equal to the group ID.
    criteria.add(HibernateUtil.buildCollectionCriterion("authGrpIdSet", Collections.singleton(group.getId())));
    // Marked cacheable, so Hibernate's query cache may answer repeated calls.
    criteria.setCacheable(true);
    
    @SuppressWarnings("unchecked")
    List<Publication> authorizedGroupCriteriaSet = criteria.list();
    if(Util.notEmpty(authorizedGroupCriteriaSet)) {
      result.addAll(authorizedGroupCriteriaSet);
    }
    
    
    return result;
  }
  
  public boolean addAuthGroupPublication(Group group, Publication publication) {
    if (LOGGER.isDebugEnabled())  LOGGER.debug( "Add " + JcmsUtil.dataToString( publication ) + " referrer on " + JcmsUtil.dataToString( group ) );
    return authGroupPublicationSet.add(group, publication);
  }
  
  public boolean removeAuthGroupPublication(Group group, Publication publication) {
    if (LOGGER.isDebugEnabled())  LOGGER.debug( "Remove " + JcmsUtil.dataToString( publication ) + " referrer on " + JcmsUtil.dataToString( group ) );
    return authGroupPublicationSet.remove(group, publication);
  }
  
  
  /**
   * Scans every category on each call; a null group gives an immutable empty set.
   */
  public Set<Category> getAuthGroupCategorySet(final Group group) {

    if (group == null) {
      return Collections.emptySet();
    }

    final Predicate<Category> predicate = new Predicate<Category>() {
      @Override
      public boolean test(Category category) {
        // A category matches only if it has read rights and its authorized group set holds this
        // group.
        return category.hasAnyReadRights() &&
               Util.notEmpty(category.getAuthorizedGroupSet()) &&
               category.getAuthorizedGroupSet().contains(group);
      }
    };

    return channel.getDataSet(Category.class).stream()
                                             .filter(predicate)
                                             .collect(Collectors.toSet());
  }
  
  
  //---------------------------------------------------------------------------
  // groupManagerMap : Group->Optional<UserId>
  // Index works as follow:
  // * if no value in Map, the Group manager is not known by this index
  // * if an empty Optional, the Group has no manager
  // * if an Optional resolving to an ID, that ID is the Group manager
  //
  private Map<Group, Optional<String>> groupManagerMap = new HashMap<Group, Optional<String>>();

  /**
   * Three-state result: null means unknown to this index, empty Optional means no manager,
   * otherwise the manager ID.
   */
  public Optional<String> getManager(Group group) {
    return groupManagerMap.get(group);
  }
  
  public void setManager(Group group, String managerId){
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("setManager: " + managerId + " on " + JcmsUtil.dataToString(group));
    }
    // A null ID is stored as "no manager", like setNoManager. removeManager instead makes the
    // group unknown again.
    if (managerId == null) {
      groupManagerMap.put(group, Optional.empty());
    } else {
      groupManagerMap.put(group, Optional.of(managerId));
    }
  }
  
  public void clearManagerIndex() {
    groupManagerMap.clear();
  }

  public void setNoManager(Group group){
    groupManagerMap.put(group, Optional.empty());
  }

  public void removeManager(Group group) {
    groupManagerMap.remove(group);
  }

  //---------------------------------------------------------------------------
  // explicitelyManagedGroupSetIndex : Member.id -> [Group] 
  // This index handles a Member explicitely managed Group
  // The index works as follow:
  // * if no map value for a given member ID => the member do not managed any group.
  // * if a Set<Group> is returned:
  //      > if Set<Group> is empty, the member do not manage any group
  //      > if Set<Group> contains elements, the member manage those groups.
  private ConcurrentHashMap<String, Set<Group>> explicitelyManagedGroupSetIndex = new ConcurrentHashMap<String, Set<Group>>();

  /**
   * False for a null member or a member with no entry.
   */
  public boolean isExplicitGroupManager(Member member) {
    return getExplicitelyManagedGroupSet(member).size() > 0;
  }
  
  public Set<Group> getExplicitelyManagedGroupSet(Member member) {
    if (member == null) {
      return Collections.emptySet();
    } else {
      // The default is an immutable empty set, so callers must not modify the result.
      return explicitelyManagedGroupSetIndex.getOrDefault(member.getId(), Collections.emptySet());
    }
  }
  
  // To Clear any explicitely managed group for a given Member
  void clearExplicitelyManagedGroupSet(Member member) {
    if (member == null) {
      return;
    }
    explicitelyManagedGroupSetIndex.remove(member.getId());
  }

  boolean addExplicitelyManagedGroup(String memberId, Group managedGroup) {
    if (memberId == null || managedGroup == null) {
      return false;
    }
    // computeIfAbsent creates the set atomically. CopyOnWriteArraySet lets readers iterate while
    // groups are added or removed. Returns false for null arguments or a group already present.
    return explicitelyManagedGroupSetIndex.computeIfAbsent(memberId, k -> new CopyOnWriteArraySet<>()).add(managedGroup);
  }

  void removeExplicitelyManagedGroup(String memberId, Group managedGroup) {
    if (memberId == null || managedGroup == null) {
      return;
    }
    // The entry is kept even when its set becomes empty, which the index treats as "manages no
    // group".
    explicitelyManagedGroupSetIndex.computeIfPresent(memberId,
                                                     (k, groupSet) -> {
                                                       if (groupSet != null) {
                                                         groupSet.remove(managedGroup);
                                                       }
                                                       return groupSet;
                                                     });
  }

} // com.daldator.jcms.GroupIndexManager
