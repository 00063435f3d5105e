package com.daldator.jcms;

import com.daldator.jcms.comparator.BasicComparator;
import com.daldator.jcms.comparator.ComparatorManager;
import com.daldator.jcms.db.PageResult;
import com.daldator.jstore.BasicStorable;
import com.daldator.util.ObjectFloatHashMap;
import com.daldator.util.Util;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * <p>
 * A {@link QueryResultSet} is a <code>Set</code> for a query result.<br>
 * A {@link QueryResultSet} has also a map of attributes and a score for each publication.
 * </p>
 */
public class QueryResultSet extends HashSet<Publication> {

  public static final String REVISION = "$Revision: 133461 $";

  // Attributes from QueryHandler
  private final HashMap<String, Object> attributeMap;
  /**
   * Scores are kept beside the set. A publication without an entry scores 0.
   */
  private final ObjectFloatHashMap<Publication> pubScoreMap;

  {
    attributeMap = new HashMap<String, Object>();
    pubScoreMap = new ObjectFloatHashMap<Publication>();
  }

  /**
   * -1 means no total has been set, and getTotalSize then falls back to size().
   */
  private int totalSize = -1;
  /**
   * The number of publications that came from database pages; getResultSize subtracts it.
   */
  private int dbSliceSize = 0;
  private boolean isHybrid;

  private PageResult.Status status = PageResult.Status.OK;
  private boolean isTotalAccurate = true;

  /**
   * Set a result attribute. A null value removes the attribute.
   * 
   * @param attribute
   *          the attribute key
   * @param value
   *          the attribute value
   * @return the previous value associated with attribute, or <tt>null</tt> if there was no mapping for attribute.
   */
  public Object setAttribute(String attribute, Object value) {
    // A null value removes the attribute instead of storing null.
    if (value != null) {
      return attributeMap.put(attribute, value);
    }
    return removeAttribute(attribute);
  }

  /**
   * Allows to remove an attribute by passing the key <i>attribute</i> of the entry that needs to be removed.
   * 
   * @param attribute
   *          the attribute key
   * @return the removed value, or <tt>null</tt> if there was none.
   * 
   */
  public Object removeAttribute(String attribute) {
    return attributeMap.remove(attribute);
  }

  /**
   * Allows to get the result attribute by passing the key <i>attribute</i> of the entry.
   * 
   * @param attribute
   *          the attribute key
   * @return the value stored for <i>attribute</i> key, <tt>null</tt> if there is not any.
   */
  public Object getAttribute(String attribute) {
    return attributeMap.get(attribute);
  }

  /**
   * Returns the attribute map of this result set as a map of {@link String} to {@link Object}.
   * This map is live: its modifications are reflected by the result set and vice versa.
   * 
   * @return the map of {@link String} to {@link Object} values associated with the attribute map of this result set.
   * @see #getAttribute
   * @see #setAttribute
   * @see #removeAttribute
   */
  public Map<String, Object> getAttributeMap() {
    return attributeMap;
  }

  public boolean add(Publication pub, float score) {
    // A score of 0 is not stored, since 0 is the default read back. Re-adding a publication
    // replaces its previous score.
    if (score != 0) {
      pubScoreMap.put(pub, score);
    } else {
      pubScoreMap.remove(pub);
    }

    return add(pub);
  }

  public boolean addAll(Collection<? extends Publication> col, float score) {
    boolean changed = false;

    for (final Publication pub : col) {
      changed |= add(pub, score);
    }

    return changed;
  }

  /**
   * 
   * @param res
   *          the {@link QueryResultSet} to add to this {@link QueryResultSet}.
   * @return <tt>true</tt> if the {@link QueryResultSet} changed as a result of this call.
   */
  public boolean addAll(QueryResultSet res) {
    // Attributes are merged even when res is empty. Totals and slice size change only for a
    // non-empty res.
    attributeMap.putAll(res.attributeMap);
    if (Util.isEmpty(res)) {
      return false;
    }

    // Example: starting unset, adding a total of 40 gives 40, and a further 10 gives 50.
    if (totalSize < 0) {
      totalSize = res.totalSize;
    } else {
      totalSize += res.getTotalSize();
    }
    // The slice size is replaced here, not summed as in the PageResult variant.
    dbSliceSize = res.dbSliceSize;

    boolean changed = false;
    for (final Publication pub : res) {
      changed |= add(pub, res.getScore(pub));
    }

    return changed;
  }

  /**
   * Retains only the elements in this collection that are contained in the specified QueryResultSet (optional operation).
   * 
   * @param res
   *          {@link QueryResultSet} containing elements to be retained in this collection.
   * @return <tt>true</tt> if this QueryResultSet changed as a result of this call
   */
  public boolean retainAll(QueryResultSet res) {
    // Keeps the intersection, and each kept publication takes the higher of its two scores.
    // Example: 0.3 here and 0.7 in res gives 0.7.
    boolean changed = false;
    for (Iterator<Publication> it = iterator(); it.hasNext();) {
      Publication pub = it.next();
      if (!res.contains(pub)) {
        it.remove();
        changed = true;
      } else {
        // Update score if necessary
        float scoreRes = res.getScore(pub);

        if (getScore(pub) < scoreRes) {
          pubScoreMap.put(pub, scoreRes); // Score Max
        }
      }
    }
    return changed;
  }

  // Override of method to keep track of any removal
  @Override
  public Iterator<Publication> iterator() {
    // Wrapped so that removal through the iterator also drops the score. retainAll and the
    // inherited bulk removals depend on this.
    final java.util.Iterator<Publication> superIterator = super.iterator();
    return new Iterator<Publication>() {
      Publication currentPubIterated = null;

      @Override
      public void remove() {
        pubScoreMap.remove(currentPubIterated);
        superIterator.remove();
      }

      @Override
      public boolean hasNext() {
        return superIterator.hasNext();
      }

      @Override
      public Publication next() {
        currentPubIterated = superIterator.next();
        return currentPubIterated;
      }
    };
  }

  @Override
  public boolean addAll(Collection<? extends Publication> col) {
    boolean changed = false;
    if (col instanceof QueryResultSet) {
      // Adds elements with their scores and attributes first. The inherited addAll then finds them
      // already present.
      changed = addAll((QueryResultSet) col); // To keep attribute
    }
    return super.addAll(col) | changed;
  }

  @Override
  public boolean retainAll(Collection<?> col) {
    boolean changed = false;
    if (col instanceof QueryResultSet) {
      // Merges scores first. The inherited retainAll then removes through the wrapped iterator,
      // which also drops scores.
      changed = retainAll((QueryResultSet) col); // To keep score
    }
    return super.retainAll(col) | changed;
  }

  public boolean addAll(PageResult<Publication> res) {
    if (res == null) {
      return false;
    }
    // The status is overwritten by each page. It and the total are updated even when the page's
    // result list is null.
    status = res.getStatus();
    if (totalSize == -1) {
      totalSize = res.getTotalSize();
    } else {
      totalSize += res.getTotalSize();
    }

    if (res.getResultList() == null) {
      return false;
    }

    // Summed over all pages added.
    dbSliceSize += res.getResultList().size();

    boolean changed = false;
    for (final Publication pub : res.getResultList()) {
      changed |= add(pub, res.getScore(pub));
    }
    return changed;
  }

  @Override
  public boolean remove(Object o) {
    ((ObjectFloatHashMap) pubScoreMap).remove(o);
    return super.remove(o);
  }

  @Override
  public void clear() {
    pubScoreMap.clear();
    super.clear();
  }

  // --------------------------------------------------------------------------
  // Score Management
  // --------------------------------------------------------------------------

  @Deprecated
  public float getScore(Object pub) {
    // A non-Publication argument throws ClassCastException.
    return pubScoreMap.getFloat((Publication) pub, 0);
  }

  public float getScore(Publication pub) {
    return pubScoreMap.getFloat(pub, 0);
  }

  public float getMaxScore() {
    return pubScoreMap.getMax();
  }

  // --------------------------------------------------------------------------
  // Sort
  // --------------------------------------------------------------------------

  public SortedSet<Publication> getAsSortedSet() {
    // Highest score first, with ties ordered by modification date.
    Comparator comparator = getScoreComparator(this, null);
    return getAsSortedSet(comparator);
  }

  public SortedSet<Publication> getAsSortedSet(Comparator comparator) {
    TreeSet<Publication> res;

    // Without a comparator, Publication's natural ordering applies. Elements that compare as 0
    // collapse into one.
    if (comparator != null) {
      res = new TreeSet<Publication>(comparator);
    } else {
      res = new TreeSet<Publication>();
    }

    res.addAll(this);

    return res;
  }

  public SortedSet<Publication> getAsSortedSet(String property, boolean ascending) {
    // The context map carries this set, so the comparator that gets built can read scores.
    HashMap map = Util.getHashMap(ScoreComparator.QUERY_RESULT_SET, this);
    return getAsSortedSet(ComparatorManager.getComparator(Publication.class, property, ascending, map));
  }

  public SortedSet<Publication> getAsSortedSet(Class<? extends Publication> pubClass, String property, boolean ascending) {
    HashMap map = Util.getHashMap(ScoreComparator.QUERY_RESULT_SET, this);
    return getAsSortedSet(ComparatorManager.getComparator(pubClass, property, ascending, map));
  }

  public static Comparator getScoreComparator(QueryResultSet res, Comparator comparator) {
    if (res == null) {
      return comparator;
    }

    return new ScoreComparator(res, comparator);
  }

  public static class ScoreComparator<T extends Publication> extends BasicComparator<T> {
    public static final String PARENT_COMPARATOR = "ScoreComparator.parentComparator";
    public static final String QUERY_RESULT_SET = "ScoreComparator.queryResultSet";

    final QueryResultSet res;
    final Comparator parentComparator;

    /**
     * Takes the result set from contextMap and throws when it is missing. With no parent
     * comparator, ties fall back to modification date.
     */
    public ScoreComparator() {
      res = (QueryResultSet) contextMap.get(QUERY_RESULT_SET);
      if (res == null) {
        throw new IllegalArgumentException("QueryResultSet cannot be null");
      }

      Comparator comparator = (Comparator) contextMap.get(PARENT_COMPARATOR);
      if (comparator == null) {
        comparator = new BasicStorable.MdateComparator();
      }
      parentComparator = comparator;
    }

    public ScoreComparator(final QueryResultSet res, Comparator parentComparator) {
      if (res == null) {
        throw new IllegalArgumentException("QueryResultSet cannot be null");
      }
      this.res = res;

      if (parentComparator == null) {
        parentComparator = new BasicStorable.MdateComparator();
      }
      this.parentComparator = parentComparator;
    }

    @Override
    public int compare(T pub1, T pub2) {
      // Nulls sort first and higher scores come first. Equal scores defer to the parent
      // comparator.
      if (pub1 == null) {
        return pub2 == null ? 0 : -1;
      }
      if (pub2 == null) {
        return 1;
      }

      float pub1Score = res.getScore(pub1);
      float pub2Score = res.getScore(pub2);

      if (pub1Score == pub2Score) {
        return parentComparator.compare(pub1, pub2);
      }

      return pub1Score < pub2Score ? 1 : -1;
    }
  }

  public int getTotalSize() {
    return totalSize == -1 ? size() : totalSize;
  }

  public void setTotalSize(int totalSize) {
    this.totalSize = totalSize;
  }

  /**
   * Example: a database total of 200, with 20 of the 25 elements here coming from database pages,
   * gives 200 + 25 - 20 = 205.
   */
  public int getResultSize() {
    int set = size();
    if (totalSize == -1) { // Short-cut
      return set;
    }

    return totalSize + set - dbSliceSize;
  }

  public boolean isHybrid() {
    return isHybrid;
  }

  public void setHybrid(boolean hybrid) {
    isHybrid = hybrid;
  }

  public void setStatus(PageResult.Status status) {
    this.status = status;
  }

  public PageResult.Status getStatus() {
    return status;
  }

  public boolean isTotalAccurate() {
    return isTotalAccurate;
  }

  public void setTotalAccurate(boolean isTotalAccurate) {
    this.isTotalAccurate = isTotalAccurate;
  }
}
