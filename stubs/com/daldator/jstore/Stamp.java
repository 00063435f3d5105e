/*
 * Replacement, written for this project, for the maker's object store library: the stamp that
 * orders every operation of the store log. A stamp is "<urid>_<time>", where urid names the
 * replica that wrote the operation and time is a logical clock that only grows.
 */
package com.daldator.jstore;

public class Stamp implements Comparable<Stamp> {

  private final String urid;
  private final long   time;

  public Stamp(String urid, long time) {
    this.urid = urid == null ? "" : urid;
    this.time = time;
  }

  /**
   * Parses "urid_time". Text that is not a stamp gives an empty urid or a time of 0, never an
   * exception.
   */
  public Stamp(String stamp) {
    String u = "";
    long t = 0L;
    if (stamp != null) {
      int sep = stamp.lastIndexOf('_');
      u = sep < 0 ? "" : stamp.substring(0, sep);
      try {
        t = Long.parseLong(stamp.substring(sep + 1));
      } catch (NumberFormatException e) {
        t = 0L;
      }
    }
    this.urid = u;
    this.time = t < 0 ? 0L : t;
  }

  public String getUrid() {
    return urid;
  }

  public long getTime() {
    return time;
  }

  /** Orders by time, then by urid. */
  public int compareTo(Stamp other) {
    if (other == null) {
      return 1;
    }
    if (time != other.time) {
      return time < other.time ? -1 : 1;
    }
    return urid.compareTo(other.urid);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Stamp)) {
      return false;
    }
    Stamp s = (Stamp) o;
    return time == s.time && urid.equals(s.urid);
  }

  @Override
  public int hashCode() {
    return urid.hashCode() * 31 + (int) (time ^ (time >>> 32));
  }

  @Override
  public String toString() {
    return urid + "_" + time;
  }
}
