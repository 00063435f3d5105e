/*
 * Keeps a member's notification settings as an array of NotificationCriteria and passes lifecycle
 * actions on to them. Criteria are added or removed by rebuilding the array through Util helpers.
 * toFullString prints every entry after the selection mode. performCreate and performDelete run
 * the same action on each non-null criterion before the inherited Data action.
 */
package com.daldator.jcms;

import com.daldator.util.Util;

import java.util.Map;

/**
 * Holds the notification criteria of a member.
 *
 * @see NotificationManager
 */

public class Notification extends Data {

  public static final String REVISION = "$Revision: 47632 $";

  /**
   * Starts as an empty array, but setCriteria and the constructors can store null here, so every
   * reader below checks for null.
   */
  NotificationCriteria[] criteria = new NotificationCriteria[0];

  public Notification() {
  }
  
  public Notification(Notification notif) {
    super(notif);
    // Copies the array reference, not its elements, so until either object reassigns its field,
    // element changes made through getCriteria on one are seen by the other.
    criteria = notif.criteria;
  }
  
  public Notification(int code, NotificationCriteria[] crit, Member auth) {
    criteria = crit;
    author = auth;
  }

  public NotificationCriteria[] getCriteria() {
    return criteria;
  }

  public void setCriteria(NotificationCriteria[] criteria) {
    this.criteria = criteria;
  }

  public void addCriteria(NotificationCriteria criterion) {
    // A null array is replaced by a one-element array holding the criterion, even when the
    // criterion itself is null.
    if (criteria == null) {
      criteria = new NotificationCriteria[1];
      criteria[0] = criterion;
    } else {
      // Otherwise the array is passed through Util.cleanObjectArray, and the criterion is inserted
      // with Util.insertArray at position criteria.length, the end of the current array.
      criteria = (NotificationCriteria[]) Util.insertArray(Util.cleanObjectArray(criteria), criteria.length, criterion);
    }
  }

  public void removeCriteria(NotificationCriteria criterion) {
    // A null argument returns at once, so the array is left untouched.
    if (criterion == null) {
      return;
    }
    criteria = (NotificationCriteria[]) Util.removeArray(Util.cleanObjectArray(criteria), criterion);
  }
  
  @Override
  public String toFullString() {
    StringBuffer sb =  new StringBuffer("[selectionCriteriaMode: ").append(this.getSelectionCriteriaMode()).append("] ");
    // The null check in the loop condition means a null array prints only the mode prefix, and a
    // null slot prints "null" before the loop moves on.
    for (int i = 0; (criteria != null) && (i < criteria.length); i++) {
      sb.append("Criteria[").append(i).append("]: ");
      if (criteria[i] == null) {
        sb.append("null");
        continue;
      }
      sb.append("query=").append(criteria[i].getQuery()).
         append(" mutationType=").append(criteria[i].getMutationType()).
         append(" periodType=").append(criteria[i].getPeriodType());
    }
    return sb.toString();
  }
  
  public int getSelectionCriteriaMode() {
    // Subclasses may override
    return 0;
  }
  
  //---------------------------------------------------------------
  // ACTIONS
  //---------------------------------------------------------------

  @Override
  public void performCreate(Member loggedMember, Map context) {
    // Children first: each criterion runs its own performCreate before the notification's
    // inherited create.
    if (criteria != null) {
      for (int i = 0; i < criteria.length; i++) {
        if (criteria[i] != null) {
          criteria[i].performCreate(loggedMember, context);
        }
      }
    }

    super.performCreate(loggedMember, context);
  }

  @Override
  public void performDelete(Member loggedMember, Map context) {
    // Deletion also goes through the children first, then the notification itself.
    if (criteria != null) {
      for (int i = 0; i < criteria.length; i++) {
        if (criteria[i] != null) {
          criteria[i].performDelete(loggedMember, context);
        }
      }
    }
    
    super.performDelete(loggedMember, context);
  }

}
