/*
 * Keeps RssTracker objects in an insertion-ordered list and treats two trackers as the same
 * element when equalsIgnoreRowIdAndState matches them, not when equals does. add, contains, remove
 * and containsAll each find elements by scanning the whole list, either in their own loop or
 * through searchForObject, so their cost grows with the size. Bulk operations are built from the
 * single-element ones: addAll calls add, and retainAll gathers the trackers to drop and hands them
 * to removeAll, which calls remove.
 */
package com.daldator.jcms.rss;

import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class RssTrackerSet implements Set<RssTracker> {
  
  /**
   * Backing list; the only guard against duplicates is the check made in add.
   */
  private List<RssTracker> data = new ArrayList<>();
  
  @Override
  public boolean add(RssTracker e) {
    // A tracker that matches a held one except for row id or state is rejected, and false is
    // returned.
    for (RssTracker tracker : this) {
      if (tracker.equalsIgnoreRowIdAndState(e)) {
        return false;
      }
    }
    return data.add(e);
  }

  @Override
  public boolean containsAll(Collection<?> c) {
    boolean result = true;
    for (Object object : c) {
      if (object == null) {
        result = false;
        break;
      }
      
      if (!(object instanceof RssTracker)) {
        result = false;
        break;
      }

      if (searchForObject(object) == null) {
        result = false;
        break;
      }
    }
    
    return result;
  }

  @Override
  public boolean addAll(Collection<? extends RssTracker> c) {
    boolean result = false;
    for (RssTracker rssTracker : c) {
      if (add(rssTracker)) {
        result = true;
      }
    }

    return result;
  }

  @Override
  public boolean retainAll(Collection<?> c) {
    // An empty argument keeps nothing, so the set is cleared; true is returned even when the set
    // was already empty.
    if (Util.isEmpty(c)) { // empty collection : clear
      clear();
      return true;
    }
    
    // Removals are collected first and applied afterwards, because removing from data while
    // iterating over it would make the list iterator fail.
    List toRemove = new ArrayList();
    for (RssTracker rssTracker : this) {
      boolean found = false;
      for (Object objectFromC : c) {
        if (objectFromC instanceof RssTracker) {
          if (rssTracker.equalsIgnoreRowIdAndState(objectFromC)) {
            found = true;
            break;
          }
        }
      }
      if (!found) {
        toRemove.add(rssTracker);
      }
    }
    
    return removeAll(toRemove);
  }

  @Override
  public boolean removeAll(Collection<?> c) {
    boolean result = false;
    for (RssTracker rssTracker : (Collection<RssTracker>) c) {
      if (remove(rssTracker)) {
        result = true;
      }
    }
    return result;
  }

  @Override
  public int size() {
    return data.size();
  }

  @Override
  public boolean isEmpty() {
    return size() == 0;
  }

  @Override
  public boolean contains(Object o) {
    return searchForObject(o) != null;
  }

  @Override
  public Iterator<RssTracker> iterator() {
    return data.iterator();
  }

  @Override
  public Object[] toArray() {
    return data.toArray();
  }

  @Override
  public <T> T[] toArray(T[] a) {
    return data.toArray(a);
  }

  @Override
  public boolean remove(Object o) {
    RssTracker searchForObject = searchForObject(o);
    // The stored instance found by the relaxed match is removed, not o itself, so the list's
    // equals-based removal finds that exact entry.
    return searchForObject == null ? false : data.remove(searchForObject);
  }

  /**
   * Returns the first stored tracker that equalsIgnoreRowIdAndState matches against o, or null
   * when none matches or the list is empty.
   */
  private RssTracker searchForObject(Object o) {
    RssTracker searchForObject = null;
    if (data.isEmpty()) {
      return null;
    }
    for (RssTracker rssTracker : this) {
      if (rssTracker.equalsIgnoreRowIdAndState(o)) {
        searchForObject = rssTracker;
        break;
      }
    }
    
    return searchForObject;
  }

  @Override
  public void clear() {
    data.clear();
  }
}
