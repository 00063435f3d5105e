/*
 * Builds Hibernate Criterion restrictions for querying DBMember rows: free-text search, group and
 * workspace membership, usage, enabled state, authentication mode, guest status, LDAP flags and
 * declared manager. Every method is static and stateless, and most return null when their input is
 * null or empty, leaving the caller to decide what no restriction means. Callers combine the
 * results themselves. Group and workspace filters are raw SQL LIKE tests on the j_gids column,
 * while the rest go through mapped properties.
 */
package com.daldator.jcms.dbmember;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;

public class DBMemberQueryUtil {
  
  /**
   * Splits the text on spaces; every word must appear, case-insensitively and anywhere, in at
   * least one of firstName, lastName, email or organization. For "ann smith" the result is (any
   * field ilike %ann%) AND (any field ilike %smith%). Empty text returns null.
   */
  public static Criterion getTextCriterion(String text) {
    if (Util.isEmpty(text)) {
      return null;
    }
    
    Criterion crit = null;
    for (String value : Util.splitToList(text, " ")) {
      HashSet<Criterion> subCritSet = new HashSet<>();
      subCritSet.add(Restrictions.ilike("firstName", value, MatchMode.ANYWHERE));
      subCritSet.add(Restrictions.ilike("lastName", value, MatchMode.ANYWHERE));
      subCritSet.add(Restrictions.ilike("email", value, MatchMode.ANYWHERE));
      subCritSet.add(Restrictions.ilike("organization", value, MatchMode.ANYWHERE));
      Criterion subCrit = null;
      // HashSet iteration order is unspecified, but the fields are only OR-ed together, so the
      // order of the disjuncts does not change the result.
      for (Criterion subSubCrit : subCritSet) {
        subCrit = HibernateUtil.buildOrCriterion(subCrit, subSubCrit);
      }
      
      crit = HibernateUtil.buildAndCriterion(crit, subCrit);
    }
    
    return crit;
  }
  
  public static Criterion getGroupCriterion(Collection<Group> groups) {
    return getGroupCriterion(groups, true);
  }
  
  public static Criterion getGroupCriterion(Collection<Group> groups, boolean withChildren) {
    return getGroupCriterion(groups, withChildren, false);
  }
  
  public static Criterion getGroupOffCriterion(Collection<Group> groups) {
    return getGroupOffCriterion(groups, true);
  }
  
  public static Criterion getGroupOffCriterion(Collection<Group> groups, boolean withChildren) {
    return getGroupCriterion(groups, withChildren, true);
  }
  
  /**
   * Collects the distinct non-null groups, plus their descendants when withChildren is set. It
   * emits one LIKE '%,id,%' per group, so a row matches only when the id appears between commas in
   * j_gids. With groups A and B this gives (j_gids LIKE '%,A,%' OR j_gids LIKE '%,B,%'). The off
   * variant gives NOT LIKE terms joined by AND. A null or empty collection returns null.
   */
  private static Criterion getGroupCriterion(Collection<Group> groups, boolean withChildren,
                                             boolean off) {
    if (Util.notEmpty(groups)) {
      
      HashSet<Group> groupSet = new HashSet<>();
      for (Group g : groups) {
        if (g == null) {
          continue;
        }
        
        groupSet.add(g);
        if (withChildren) {
          // The set removes duplicates when a listed group is also a descendant of another listed
          // group.
          for (Group gg : g.getDescendantSet()) {
            groupSet.add(gg);
          }
        }
      }
      
      // Raw SQL restriction on the j_gids column
      StringBuilder buffer = new StringBuilder();
      buffer.append("(");
      for (Iterator<Group> i = groupSet.iterator(); i.hasNext();) {
        Group group = i.next();
        buffer.append("j_gids").append(off ? " NOT LIKE " : " LIKE ").append(" '%,")
              .append(group.getId()).append(",%'");
        if (i.hasNext()) {
          buffer.append(off ? " AND " : " OR ");
        }
      }
      buffer.append(")");
      
      Criterion crit = Restrictions.sqlRestriction(buffer.toString());
      if (off) {
        // In SQL, NOT LIKE on a NULL column is never true, so members with no groups at all would
        // be excluded without this explicit null test.
        return Restrictions.or(Restrictions.isNull("gids"), crit);
      } else {
        return crit;
      }
    }
    return null;
  }
  
  /**
   * Matches members in any of the workspace's groups or their descendants, using the same j_gids
   * LIKE pattern joined by OR. A null workspace returns null.
   */
  public static Criterion getWorkspaceCriterion(Workspace ws) {
    if (ws == null) {
      return null;
    }
    
    Set<Group> groupSet = ws.getGroupSet();
    if (Util.notEmpty(groupSet)) {
      HashSet<Group> members = new HashSet<>();
      for (Group group : groupSet) {
        members.add(group);
        members.addAll(group.getDescendantSet());
      }
      
      // Raw SQL restriction on the j_gids column
      StringBuilder buffer = new StringBuilder();
      buffer.append("(");
      for (Iterator<Group> i = members.iterator(); i.hasNext();) {
        Group group = i.next();
        buffer.append("j_gids LIKE '%,").append(group.getId()).append(",%'");
        if (i.hasNext()) {
          buffer.append(" OR ");
        }
      }
      buffer.append(")");
      
      return Restrictions.sqlRestriction(buffer.toString());
    }
    
    // When the workspace has no groups, this returns an equality test on usage against a fixed
    // constant instead of null, so the caller still receives a restriction.
    return Restrictions.eq("usage", -42);
  }
  
  /**
   * A negative usage means no filter and returns null; zero and above give an exact match.
   */
  public static Criterion getUsageCriterion(int usage) {
    if (usage < 0) {
      return null;
    }
    
    return Restrictions.eq("usage", usage);
  }
  
  /**
   * A password equal to "x" marks a disabled member. True matches a null password or any other
   * value, false matches exactly "x", and null returns null.
   */
  public static Criterion getEnabledCriterion(Boolean enabled) {
    if (enabled == null) {
      return null;
    }
    
    Criterion disableCrit = Restrictions.eq("password", "x");
    
    if (Boolean.TRUE.equals(enabled)) {
      return Restrictions.or(Restrictions.isNull("password"), Restrictions.not(disableCrit));
    }
      
    return disableCrit;
  }
  
  /**
   * Both branches require usage 0 and an enabled password. True then adds a password that is null
   * or does not start with "$"; false requires a password that starts with "$".
   */
  public static Criterion getExternalAuthCriterion(Boolean external) {
    if (external == null) {
      return null;
    }
    
    Criterion crit = null;
    crit = HibernateUtil.buildAndCriterion(crit, DBMemberQueryUtil.getUsageCriterion(0));
    crit = HibernateUtil.buildAndCriterion(crit,
                                           DBMemberQueryUtil.getEnabledCriterion(Boolean.TRUE));
    Criterion extAuthCrit = Restrictions.like("password", "$", MatchMode.START);
    Criterion specificCrit;
    if (external) {
      specificCrit = HibernateUtil.buildOrCriterion(Restrictions.isNull("password"),
                                                    Restrictions.not(extAuthCrit));
    } else {
      specificCrit = extAuthCrit;
    }
    
    return HibernateUtil.buildAndCriterion(crit, specificCrit);
  }
  
  /**
   * Filters on the channel's guest group and its descendants: true gives membership, false gives
   * non-membership. It returns null when no guest group is configured.
   */
  public static Criterion getGuestCriterion(Boolean guest) {
    if (guest == null) {
      return null;
    }    
    Group guestGroup = Channel.getChannel().getGuestGroup();
    if (guestGroup == null) {
      return null;
    }
    
    Set<Group> guestGroups = Util.getHashSet(guestGroup);
    return guest ? getGroupCriterion(guestGroups) : getGroupOffCriterion(guestGroups);
  }
  
  public static Criterion getLdapAccountCriterion(Boolean ldapAccount) {
    if (ldapAccount == null) {
      return null;
    }
    
    if (ldapAccount) {
      return Restrictions.isNotNull("lastLdapSynchro");
    }
    
    return Restrictions.isNull("lastLdapSynchro");
  }
  
  public static Criterion getLdapSyncCriterion(Boolean synchro) {
    if (synchro == null) {
      return null;
    }
    
    if (synchro) {
      return Restrictions.eq("ldapSynchro", Boolean.TRUE);
    }
    return Restrictions.eq("ldapSynchro", Boolean.FALSE);
  }
  
  /**
   * Requires usage 0, a non-null lastLdapSynchro and ldapSynchro true. A non-null group adds
   * membership in that group or its descendants.
   */
  public static Criterion getLdapSynchronizedCriterion(Group group) {
    Criterion crit = Restrictions.and(getUsageCriterion(0),
                                      Restrictions.and(getLdapAccountCriterion(true),
                                                       getLdapSyncCriterion(true)));
    Criterion subCrit = null;
    if (group != null) {
      subCrit = getGroupCriterion(Util.getHashSet(group));
    }
    return HibernateUtil.buildAndCriterion(crit, subCrit);
  }
  
  public static Criterion getHasDeclaredManagerCriterion(Boolean hasDeclaredManager) {
    if (hasDeclaredManager == null) {
      return null;
    }
    
    if (hasDeclaredManager) {
      return Restrictions.isNotNull("declaredManagerId");
    }
    
    return Restrictions.isNull("declaredManagerId");
  }
  
  /**
   * Compares declaredManagerId with the given member's id; a null member returns null.
   */
  public static Criterion getDeclaredManagerCriterion(Member m) {
    if (m == null) {
      return null;
    }
    
    return Restrictions.eq("declaredManagerId", m.getId());
  }
  
}
