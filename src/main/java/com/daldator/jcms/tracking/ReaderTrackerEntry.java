package com.daldator.jcms.tracking;

import com.daldator.jcms.Member;

import java.util.Comparator;
import java.util.Date;
import java.util.Map;

import org.apache.commons.collections.comparators.ReverseComparator;

/**
 * Aggregated row per member. The date setters keep the oldest and newest values, and
 * setAccessCount accumulates.
 */
public class ReaderTrackerEntry {

  //
  // Sorting enum definition
  //

  public static enum Sort {
    LAST_ACCESS_DATE("mdate", 1), FIRST_ACCESS_DATE("cdate", 2), ACCESS_COUNT("accessCount", 3), ACK_DATE("ackDate", 4);

    private String key;
    private int value;

    private Sort(String key, int value) {
      this.key = key;
      this.value = value;
    }

    public String getKey() {
      return key;
    }

    public int getValue() {
      return value;
    }

    public boolean equalsIgnoreCase(String key) {
      return this.key.equalsIgnoreCase(key);
    }

    /**
     * Case-insensitive match on the key; returns null when nothing matches.
     */
    public static Sort getFromKey(String key) {
      for (Sort sort : values()) {
        if (sort.equalsIgnoreCase(key)) {
         return sort;
        }
      }
      return null;
    }
    
  }

  //
  // Class methods
  //

  public static Comparator getComparator(Map values, Sort sort, boolean reverse) {
    // A null or unmatched sort falls back to access-count order.
    if (sort == Sort.ACCESS_COUNT) {
      return reverse ? new ReverseComparator(new AccessCountComparator()) : new AccessCountComparator();
    } else if (sort == Sort.FIRST_ACCESS_DATE) {
      return reverse ? new ReverseComparator(new FirstAccessDateComparator()) : new FirstAccessDateComparator();
    } else if (sort == Sort.LAST_ACCESS_DATE) {
      return reverse ? new ReverseComparator(new LastAccessDateComparator()) : new LastAccessDateComparator();
    } else if (sort == Sort.ACK_DATE) {
      return reverse ? new ReverseComparator(new AckDateComparator()) : new AckDateComparator();
    } else {
      return reverse ? new ReverseComparator(new AccessCountComparator()) : new AccessCountComparator();
    }
  }

  //
  // Class variables
  //

  public Member member;

  public Date firstAccessDate;
  public Date lastAccessDate;

  public Date ackDate;
  public String ackVersion;
  public boolean ackUptodate;

  public int accessCount;

  //
  // Class comparator
  //

  public static class FirstAccessDateComparator implements Comparator<ReaderTrackerEntry> {
    /**
     * Newest first access first, with ties ordered by member. A null entry compares equal to
     * anything. Both firstAccessDate values must be set.
     */
    public int compare(ReaderTrackerEntry o1, ReaderTrackerEntry o2) {
      // check if both are not null
      if (o1 == null || o2 == null) {
        return 0;
      }
      Date d1 = o1.firstAccessDate;
      Date d2 = o2.firstAccessDate;
      // the first is the newest
      if (d1.after(d2)) {
        return -1;
      }
      // the first is older
      if (d1.before(d2)) {
        return 1;
      }
      // same date: compare members
      if (o1.member == null) {
        return 0;
      }
      return o1.member.compareTo(o2.member);
    }
  }

  public static class LastAccessDateComparator extends FirstAccessDateComparator {
    /**
     * Oldest last access first, the opposite of the first-access order. A null date on the left
     * compares equal, and ties fall through to the first-access order.
     */
    public int compare(ReaderTrackerEntry o1, ReaderTrackerEntry o2) {
      // check if both are not null
      if (o1 == null || o2 == null) {
        return 0;
      }
      Date d1 = o1.lastAccessDate;
      Date d2 = o2.lastAccessDate;
      if (d1 == null) {
        return 0;
      }
      if (d1.after(d2)) {
        return 1;
      }
      // the first is older
      if (d1.before(d2)) {
        return -1;
      }
      return super.compare(o1, o2);
    }
  }

  public static class AckDateComparator extends FirstAccessDateComparator {
    /**
     * Oldest ack first; entries without an ack sort last, and ties (two acks at the same date or
     * no ack on either side) use the first-access order.
     */
    public int compare(ReaderTrackerEntry o1, ReaderTrackerEntry o2) {
      // check if both are not null
      if (o1 == null || o2 == null) {
        return 0;
      }
      Date d1 = o1.ackDate;
      Date d2 = o2.ackDate;
      if (d1 == null || d2 == null) {
        return d1 == d2 ? super.compare(o1, o2) : (d1 == null ? 1 : -1);
      }
      if (d1.after(d2)) {
        return 1;
      }
      // the first is older
      if (d1.before(d2)) {
        return -1;
      }
      return super.compare(o1, o2);
    }
  }

  public static class AccessCountComparator extends LastAccessDateComparator {
    /**
     * Highest count first, then last access, then first access, then member.
     */
    public int compare(ReaderTrackerEntry o1, ReaderTrackerEntry o2) {
      // check if both are not null
      if (o1 == null || o2 == null) {
        return 0;
      }
      int count1 = o1.accessCount;
      int count2 = o2.accessCount;
      // the first has more logs
      if (count1 > count2) {
        return -1;
      }
      // the first has less logs
      if (count1 < count2) {
        return 1;
      }
      return super.compare(o1, o2);
    }
  }

  //
  // Accessors
  //

  public void setMember(Member m) {
    member = m;
  }

  /**
   * Keeps the oldest date seen. When a date is already set, the argument must not be null.
   */
  public void setFirstAccessDate(Date date) {
    // State the oldest date
    firstAccessDate = firstAccessDate == null || date.before(firstAccessDate) ? date : firstAccessDate;
  }

  /**
   * Keeps the newest date seen; an equal date replaces the stored one.
   */
  public void setLastAccessDate(Date date) {
    // State the newest
    lastAccessDate = lastAccessDate == null || !date.before(lastAccessDate) ? date : lastAccessDate;
  }

  public void setAckDate(Date date) {
    ackDate = date;
  }

  public void setAckUptodate(boolean bool) {
    ackUptodate = bool;
  }

  public void setAckVersion(String s) {
    ackVersion = s;
  }

  /**
   * Adds rather than replaces: calls with 2 then 3 leave 5.
   */
  public void setAccessCount(int count) {
    accessCount += count;
  }
}
