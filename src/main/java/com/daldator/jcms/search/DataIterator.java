/*
 * Chains several sources into one iterator: in-memory collections first, then Hibernate
 * ScrollableResults, then whole entity classes, which are scrolled one at a time on demand. All
 * sources must be added before the first hasNext call, because that call sets iterationStarted and
 * the add methods then throw IllegalStateException. next does not advance the iterator itself; it
 * reads from whichever source the latest hasNext call left current.
 */
package com.daldator.jcms.search;

import com.daldator.jcms.db.HibernateUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.hibernate.ScrollableResults;

public class DataIterator<E> implements Iterator<E> {
  
  boolean iterationStarted = false;
  
  Iterator<? extends E> curIt;

  ScrollableResults curSr;

  List<Iterator<? extends E>> itList = new ArrayList<>();

  List<ScrollableResults> srList = new ArrayList<>();

  List<Class<?>> dbClazzList = new ArrayList<>();

  /**
   * Sum of the sizes announced as sources are added, and it does not shrink during iteration; for
   * example, a 3-item collection, a scroll given size 10 and a class with 5 rows give 18.
   */
  int size;

  public DataIterator() {}

  public DataIterator(Collection<? extends E> items) {
    addCollection(items);
  }

  public DataIterator(ScrollableResults sr, int size) {
    addScrollableResults(sr, size);
  }

  public DataIterator(Collection<? extends E> items, ScrollableResults sr, int size) {
    addCollection(items);
    addScrollableResults(sr, size);
  }

  public void addCollection(Collection<? extends E> items) {
    if (iterationStarted) {
      throw new IllegalStateException("Cannot add a Collection when the iteration has already begun.");
    }
    
    if (items == null) {
      return;
    }
    itList.add(items.iterator());
    size += items.size();
  }

  public void addScrollableResults(ScrollableResults sr, int size) {
    if (iterationStarted) {
      throw new IllegalStateException("Cannot add a ScrollableResults when the iteration has already begun.");
    }
    
    if (sr == null) {
      return;
    }
    srList.add(sr);
    this.size += size;
  }

  public void addDBClass(Class<?> clazz) {
    if (iterationStarted) {
      throw new IllegalStateException("Cannot add a ScrollableResults when the iteration has already begun.");
    }
    
    if (clazz == null) {
      return;
    }
    
    // Rows are counted now so that size() is known up front; the rows themselves are scrolled only
    // when hasNext reaches this class.
    long count = HibernateUtil.queryCountExact(clazz);
    size += count;
    dbClazzList.add(clazz);
  }

  @Override
  public boolean hasNext() {
    iterationStarted = true;
    
    // Collections are drained in the order they were added; an exhausted one is dropped and
    // hasNext recurses to the next source.
    if (curIt == null && itList.size() > 0) {
      curIt = itList.remove(0);
    }
    
    if (curIt != null) {
      if (curIt.hasNext()) {
        return true;
      } else {
        curIt = null;
        return hasNext();
      }
    }
    
    // ScrollableResults that were added directly are used before any per-class scroll is opened.
    if (curSr == null) {
      if (srList.size() > 0) {
        curSr = srList.remove(0);
      } else if (dbClazzList.size() > 0) {
        curSr = HibernateUtil.scroll(dbClazzList.remove(0));
      }
    }
    
    if (curSr != null) {
      // The cursor moves here, so the row that next returns is the one reached by the latest
      // hasNext call.
      if (curSr.next()) {
        return true;
      } else {
        curSr = null;
        return hasNext();
      }
    }
    
    return false;
  }

  @Override
  public E next() {
    if (curIt != null) {
      return curIt.next();
    }
    
    if (curSr != null) {
      // Returns the first column of the current row, with an unchecked cast to E.
      return (E) curSr.get(0);
    }

    
    throw new NoSuchElementException();
  }

  public int size() {
    return size;
  }

  @Override
  public void remove() {
    // Removal is not supported
    throw new UnsupportedOperationException();
  }

}
