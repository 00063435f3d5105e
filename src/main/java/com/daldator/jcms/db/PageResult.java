/*
 * Holds one page of query results: the elements, an optional score per element, a total count with
 * a flag saying whether that count is exact, a flag for further elements, and a Status telling how
 * the query ended. Every constructor delegates to one of two full constructors. The first takes
 * the list as given. The second builds the list from a LinkedHashMap's keys and keeps the map so
 * getScore can look scores up.
 */
package com.daldator.jcms.db;

import com.daldator.jcms.JcmsUtil;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PageResult<E>  {

  public static final String REVISION = "$Revision: 113967 $";

  /**
   * Levels rank the outcomes (OK 0, TIMEOUT 1, TOO_MANY_PUBLICATIONS 2) so callers can compare
   * them with isWorseThan; prop is the message property key, empty for OK.
   */
  public static enum Status {

    OK                    ("OK", 0, ""),
    TIMEOUT               ("Timeout", 1,  "ui.work.query.db.msg.timeout"),
    TOO_MANY_PUBLICATIONS ("Too many publications", 2,  "ui.work.query.db.msg.too-many-pub");

    private String label;
    private String prop;
    private int level;

    private Status(String label, int level, String prop) {
      this.label = label;
      this.level = level;
      this.prop = prop;
    }

    public String getLabel() {
      return label;
    }
    
   

    public int getLevel() {
      return level;
    }

    public boolean equalsIgnoreCase(String string) {
      return this.label.equalsIgnoreCase(string);
    }
    
    /**
     * Compares against labels, not enum names, ignoring case: "timeout" gives TIMEOUT, while
     * "TOO_MANY_PUBLICATIONS" matches nothing because that label is "Too many publications".
     * Returns null when no label matches, including for null input.
     */
    public static Status getFromString(String statusString) {
      for (Status status : values()) {
        if (status.equalsIgnoreCase(statusString)) {
          return status;
        }
      }
      return null;
    }
    
    /**
     * A null argument counts as better than every status. For example, TIMEOUT.isWorseThan(OK) is
     * true because 1 > 0, while OK.isWorseThan(OK) is false.
     */
    public boolean isWorseThan(Status status) {
      return status == null || this.level > status.getLevel();
    }

    /**
     * Passes the caller's default label and this status's property key to JcmsUtil.glp.
     */
    public String getMessage(String defaultLabel) {
      return JcmsUtil.glp(defaultLabel, this.prop);
    }

  }
    
  private int totalSize;
  private List<E> resultList;
  private Map<E, Float> scoreMap;
  private Status status = Status.OK;
  private boolean isTotalAccurate = true;
  private boolean hasMoreElements = false;

  /**
   * An empty, exact result: total 0, empty list, no more elements, status OK.
   */
  public PageResult() {
    this(0, true, Collections.emptyList(), false, Status.OK);
  }

  public PageResult(int totalSize, boolean isTotalAccurate, Status status) {
    this(totalSize, isTotalAccurate, false, status);
  }

  /**
   * Leaves resultList null, so getResultList returns null until setResultList is called.
   */
  public PageResult(int totalSize, boolean isTotalAccurate, boolean hasMoreElements, Status status) {
    this(totalSize, isTotalAccurate, (List<E>) null, hasMoreElements, status);
  }

  public PageResult(int totalSize, boolean isTotalAccurate, List<E> resultList) {
    this(totalSize, isTotalAccurate, resultList, false, Status.OK);
  }

  public PageResult(int totalSize, boolean isTotalAccurate, List<E> resultList, Status status) {
    this(totalSize, isTotalAccurate, resultList, false, status);
  }
  
  public PageResult(int totalSize, boolean isTotalAccurate, List<E> resultList, boolean hasMoreElements, Status status) {
    this.totalSize = totalSize;
    this.isTotalAccurate = isTotalAccurate;
    this.resultList = resultList;
    this.status = status;
    this.hasMoreElements = hasMoreElements;
  }

  public PageResult(int totalSize, boolean isTotalAccurate, LinkedHashMap<E, Float> scoreMap) {
    this(totalSize, isTotalAccurate, scoreMap, Status.OK);
  }

  public PageResult(int totalSize, boolean isTotalAccurate, LinkedHashMap<E, Float> scoreMap, Status status) {
    this(totalSize, isTotalAccurate, scoreMap, false, status);
  }
  
  /**
   * scoreMap must not be null, since its keys are iterated here. The list is a new LinkedList of
   * the keys in the map's iteration order, while the map itself is stored as passed.
   */
  public PageResult(int totalSize, boolean isTotalAccurate, LinkedHashMap<E, Float> scoreMap, boolean hasMoreElements, Status status) {
    this.totalSize = totalSize;
    this.isTotalAccurate = isTotalAccurate;
    this.resultList = new LinkedList<E>();
    for (Object item : scoreMap.keySet()) {
      resultList.add((E) item);
    }
    this.scoreMap = scoreMap;
    this.status = status;
    this.hasMoreElements = hasMoreElements;
  }

  public int getTotalSize() {
    return totalSize;
  }

  public void setTotalSize(int totalSize) {
    this.totalSize = totalSize;
  }

  public List<E> getResultList() {
    return resultList;
  }

  public void setResultList(List<E> resultList) {
    this.resultList = resultList;
  }

  /**
   * Returns 0 when the result was built without a score map, or when the map has no score for the
   * element.
   */
  public float getScore(E element) {
    Float score = scoreMap != null ? scoreMap.get(element) : null;
    return score != null ? score.floatValue() : 0f;
  }

  public void setStatus(Status status) {
    this.status = status;
  }

  public Status getStatus() {
    return status;
  }

  public boolean isTotalAccurate() {
    return isTotalAccurate;
  }
  
  public void setTotalAccurate(boolean isTotalAccurate) {
    this.isTotalAccurate = isTotalAccurate;
  }

  public boolean hasMoreElements() {
    return hasMoreElements;
  }

  public void setHasMoreElements(boolean hasMoreElements) {
    this.hasMoreElements = hasMoreElements;
  }
  
}
