package com.daldator.jcms.recenthistory;

import com.daldator.util.DateDescendingComparator;

import java.io.Serializable;
import java.util.Date;

/**
 * Recent history entry.
 *
 */
public class RecentHistoryEntry implements Serializable, Comparable {

  private String id;

  private Date accessTime;

  /**
   * Constructor.
   *
   * @param id  the publication id
   */
  public RecentHistoryEntry(String id) {
    this.id         = id;
    this.accessTime = new Date();
  }

  /**
   * Constructor.
   *
   * @param id         the publication id
   * @param accessTime the access time
   */
  public RecentHistoryEntry(String id, Date accessTime) {
    this.id         = id;
    // A null time becomes now, so accessTime is never null.
    this.accessTime = accessTime == null ? new Date() : accessTime;
  }

  /**
   * Gets the publication id.
   *
   * @return the id
   */
  public String getId() {
    return id;
  }

  /**
   * Gets the date where the publication was last accessed by the user.
   *
   * @return the access time
   */
  public Date getAccessTime() {
    return accessTime;
  }

  /**
   * Sets the id.
   *
   * @param id the publication id
   */
  public void setId(String id) {
    this.id = id;
  }

  /**
   * Sets the date where the publication was last accessed by the user.
   *
   * @param accessTime the access time
   */
  public void setAccessTime(Date accessTime) {
    // Changing the time of an entry held in a sorted set leaves it out of order; remove the entry
    // and add it again instead.
    this.accessTime = accessTime == null ? new Date() : accessTime;
  }

  /**
   * Only access times are compared, never ids. In a TreeSet, two entries whose times compare equal
   * collapse into one, and the set cannot find an entry by id.
   */
  @Override
  public int compareTo(Object obj) throws ClassCastException {
    if (!(obj instanceof RecentHistoryEntry)) {
      throw new ClassCastException("A history entry object expected.");
    }
    Date date = ((RecentHistoryEntry) obj).getAccessTime();
    if (date == null) {
      return -1;
    } else {
      return DateDescendingComparator.compareDate(accessTime, date);
    }
  }

  @Override
  public String toString() {
    return "(" + id + ", " + accessTime + ")";
  }

}
