/*
 * Holds in-memory indexes per publication: the work copies of a base publication, the publications
 * that weakly refer to one, and its pstatus alarm entries keyed by an integer pstatus. Each group
 * of methods only passes its own map to AbstractIndexManager helpers or to a DataIndexMap, so set
 * handling and empty results come from those helpers. Keys are matched by Publication's equals and
 * hashCode, since the set indexes are HashMaps. A single instance is created lazily through a
 * synchronized accessor.
 */
package com.daldator.jcms;

import com.daldator.jdring.AlarmEntry;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Index of Publication attributes.
 * 
 */
public class PublicationIndexManager extends AbstractIndexManager {

  private PublicationIndexManager() {
    super();
  }

  private static PublicationIndexManager singleton;

  /**
   * Synchronized so that concurrent first calls create only one instance.
   */
  public static synchronized PublicationIndexManager getInstance() {
    if (singleton == null) {
      singleton = new PublicationIndexManager();
    }
    return singleton;
  }

  // ----------------------------------------------------------------------
  // WORKCOPY INDEX
  // ----------------------------------------------------------------------

  private Map<Publication, Set<Publication>> workCopySetIndex = new HashMap<>();

  public Set<Publication> getWorkCopySet(Publication pub) {
    return getIndexWithSet(workCopySetIndex, pub);
  }

  public void setWorkCopySet(Publication pub, Set<Publication> set) {
    setIndexWithSet(workCopySetIndex, pub, set);
  }

  public void clearWorkCopySet(Publication pub) {
    clearIndex(workCopySetIndex, pub);
  }

  /**
   * Adds workCopy to the set indexed under basepub; the boolean comes from the shared helper.
   */
  public boolean addWorkCopy(Publication basepub, Publication workCopy) {
    return addIndexWithSet(workCopySetIndex, basepub, workCopy);
  }

  public boolean removeWorkCopy(Publication basepub, Publication workCopy) {
    return removeIndexWithSet(workCopySetIndex, basepub, workCopy);
  }



  // ----------------------------------------------------------------------
  // WEAKREFERRER INDEX
  // ----------------------------------------------------------------------
  private Map<Publication, Set<Publication>> weakReferrerSetIndex = new HashMap<>();

  public Set<Publication> getWeakReferrerSet(Publication pub) {
    return getIndexWithSet(weakReferrerSetIndex, pub);
  }

  public void setWeakReferrerSet(Publication pub, Set<Publication> set) {
    setIndexWithSet(weakReferrerSetIndex, pub, set);
  }

  public void clearWeakReferrerSet(Publication pub) {
    clearIndex(weakReferrerSetIndex, pub);
  }

  public boolean addWeakReferrer(Publication pub, Publication value) {
    return addIndexWithSet(weakReferrerSetIndex, pub, value);
  }

  public boolean removeWeakReferrer(Publication pub, Publication value) {
    return removeIndexWithSet(weakReferrerSetIndex, pub, value);
  }

  // ----------------------------------------------------------------------
  // ALARM PSTATUS
  // ----------------------------------------------------------------------

  private DataIndexMap<Publication, Integer, AlarmEntry> pstatusAlarmEntryIndex = new DataIndexMap<>();

  /**
   * Returns the alarm entries of one publication, keyed by pstatus.
   */
  public Map<Integer, AlarmEntry> getPstatusAlarmEntryMap(Publication pub) {
    return pstatusAlarmEntryIndex.getIndexCollection(pub);
  }

  public AlarmEntry getPstatusAlarmEntry(Publication pub, int key) {
    return pstatusAlarmEntryIndex.get(pub, key);
  }

  public void clearPstatusAlarmEntryMap(Publication pub) {
    pstatusAlarmEntryIndex.clear(pub);
  }

  public void putPstatusAlarmEntry(Publication pub, int key, AlarmEntry value) {
    pstatusAlarmEntryIndex.put(pub, key, value);
  }

  public AlarmEntry removePstatusAlarmEntry(Publication pub, int key) {
    return pstatusAlarmEntryIndex.remove(pub, key);
  }
}
