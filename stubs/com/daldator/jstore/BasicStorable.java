/*
 * Replacement, written for this project, for the maker's object store library: the base class of
 * the stored objects. Of its fields only cdate and mdate are written to the log by the handlers;
 * the id is the "id" attribute of the entries, the rest is kept in memory.
 */
package com.daldator.jstore;

import java.util.Comparator;
import java.util.Date;
import java.util.Map;

public abstract class BasicStorable implements Storable, Cloneable, Comparable<Object> {

  protected String id;
  protected Date cdate;
  protected Date mdate;

  /** The store that holds this object (or a copy of it). */
  protected transient Store store;
  /** Encoded attributes as last written to the log, the base of the next update. */
  protected transient Map<String, String> attributes;

  public BasicStorable() {
  }

  /** A copy of the given object, identity included (see {@link #clearId()} for a new object). */
  public BasicStorable(BasicStorable other) {
    if (other != null) {
      this.id = other.id;
      this.store = other.store;
      this.attributes = other.attributes;
      this.cdate = other.cdate;
      this.mdate = other.mdate;
    }
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  /** Forgets the identity, so that the object can be created again as a new one. */
  public void clearId() {
    id = null;
    store = null;
    attributes = null;
  }

  public Date getCdate() {
    return cdate;
  }

  public void setCdate(Date cdate) {
    this.cdate = cdate;
  }

  public Date getMdate() {
    return mdate;
  }

  public void setMdate(Date mdate) {
    this.mdate = mdate;
  }

  public Store getStore() {
    return store;
  }

  public void setStore(Store store) {
    this.store = store;
  }

  public Map<String, String> getAttributes() {
    return attributes;
  }

  public void setAttributes(Map<String, String> attributes) {
    this.attributes = attributes;
  }

  /** Sets the fields carried by the entry, through the handler of this class. */
  public void setAttributes(StorableLogEntry entry) {
    Store.getHandler(getClass(), store).setAttributes(this, entry, store);
  }

  /** The urid of the replica that created this object (the prefix of its id). */
  public String getUrid() {
    return id == null ? null : new Stamp(id).getUrid();
  }

  /** True while the store holds an object with this id (this object or the one it copies). */
  public boolean isStored() {
    return store != null && id != null && store.isRegistered(id);
  }

  /** True if the object has been modified after its creation. */
  public boolean hasBeenUpdated() {
    return cdate != null && mdate != null && cdate.getTime() != mdate.getTime();
  }

  /** A shallow copy. */
  @Override
  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Objects with the same id are equal (a copy equals its original, as the id indexes of the
   * callers expect, see Data.setId); an object without id is equal only to itself.
   */
  @Override
  public boolean equals(Object o) {
    return this == o || id != null && o instanceof Storable && id.equals(((Storable) o).getId());
  }

  @Override
  public int hashCode() {
    return id == null ? System.identityHashCode(this) : id.hashCode();
  }

  /** Natural order: creation date, then id. */
  public int compareTo(Object o) {
    return new CdateComparator<Storable>().compare(this, (Storable) o);
  }

  @Override
  public String toString() {
    return getClass().getName() + "[" + id + "]";
  }

  public static <T extends Storable> Comparator<T> getCdateComparator() {
    return new CdateComparator<T>();
  }

  public static <T extends Storable> Comparator<T> getMdateComparator() {
    return new MdateComparator<T>();
  }

  public static <T extends Storable> Comparator<T> getIdComparator() {
    return new IdComparator<T>();
  }

  /** Orders by id: ids that are stamps by their stamp, others as text. Null first. */
  public static class IdComparator<T extends Storable> implements Comparator<T> {

    public int compare(T o1, T o2) {
      return compareStorableId(o1, o2);
    }

    public static int compareStorableId(Storable o1, Storable o2) {
      if (o1 == o2) {
        return 0;
      }
      if (o1 == null || o2 == null) {
        return o1 == null ? -1 : 1;
      }
      String id1 = o1.getId();
      String id2 = o2.getId();
      if (id1 == null || id2 == null) {
        if (id1 != id2) {
          return id1 == null ? -1 : 1;
        }
        // Two objects without id are distinct objects.
        return Integer.compare(System.identityHashCode(o1), System.identityHashCode(o2));
      }
      if (id1.equals(id2)) {
        return 0;
      }
      Stamp s1 = new Stamp(id1);
      Stamp s2 = new Stamp(id2);
      if (s1.getTime() > 0 && s2.getTime() > 0) {
        int diff = s1.compareTo(s2);
        if (diff != 0) {
          return diff;
        }
      }
      return id1.compareTo(id2);
    }
  }

  /** Orders by creation date, then by id. Null first. */
  public static class CdateComparator<T extends Storable> implements Comparator<T> {

    public int compare(T o1, T o2) {
      if (o1 == null || o2 == null) {
        return IdComparator.compareStorableId(o1, o2);
      }
      int diff = compareDate(o1.getCdate(), o2.getCdate());
      return diff != 0 ? diff : IdComparator.compareStorableId(o1, o2);
    }

    /** Null dates first. */
    public static int compareDate(Date d1, Date d2) {
      if (d1 == null || d2 == null) {
        return d1 == d2 ? 0 : (d1 == null ? -1 : 1);
      }
      return Long.compare(d1.getTime(), d2.getTime());
    }
  }

  /** Orders by modification date, then by id. Null first. */
  public static class MdateComparator<T extends Storable> implements Comparator<T> {

    public int compare(T o1, T o2) {
      if (o1 == null || o2 == null) {
        return IdComparator.compareStorableId(o1, o2);
      }
      int diff = CdateComparator.compareDate(o1.getMdate(), o2.getMdate());
      return diff != 0 ? diff : IdComparator.compareStorableId(o1, o2);
    }
  }
}
