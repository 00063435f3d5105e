package com.daldator.jcms;

import com.daldator.jcms.handler.PagerHandler;

/**
 * Struct class to store pager parameters. To use with the fluent setter :
 * 
 * <blockquote>
 * 
 * <pre>
 *   {@code
 * 	  PagerParams pagerParams = new PagerParams()
 * 	      .sort(PagerHandler.SORT_PDATE_VALUE)
 * 	      .reverse(true)
 * 	      .start(30)
 * 	      .pageSize(20)
 * 	      .pagerAll(true);
 *  }
 * </pre>
 * 
 * </blockquote>
 * 
 * or the copy constructor :
 * 
 * <blockquote>
 * 
 * <pre>
 *   {@code
 * 	  PagerParams pagerParams = new PagerParams(anotherPagerParams);
 *  }
 * </pre>
 * 
 * </blockquote>
 * 
 * <br>
 * Can be logged using toString in one line.
 *
 */
public class PagerParams {
  public static final String REVISION = "$Revision: 126844 $";

  private String sort;
  private boolean reverse = false;
  private int start = 0;
  /**
   * pageSize starts at PagerHandler.DEFAULT_PAGE_SIZE and sort stays null until set, so a bare new
   * PagerParams() gives the first default-size page with no sort.
   */
  private int pageSize = PagerHandler.DEFAULT_PAGE_SIZE;
  private boolean pagerAll = false;

  public PagerParams() {

  }

  /**
   * Simple copy constructor
   */
  public PagerParams(PagerParams pagerParams) {
    // Copies field by field; a null argument throws NullPointerException. The copy shares only the
    // sort String, which is immutable.
    sort = pagerParams.sort;
    reverse = pagerParams.reverse;
    start = pagerParams.start;
    pageSize = pagerParams.pageSize;
    pagerAll = pagerParams.pagerAll;
  }

  public String getSort() {
    return sort;
  }

  /**
   * No setter checks its value; each returns this so calls can be chained.
   */
  public PagerParams sort(String sort) {
    this.sort = sort;
    return this;
  }

  public boolean isReverse() {
    return reverse;
  }

  public PagerParams reverse(boolean reverse) {
    this.reverse = reverse;
    return this;
  }

  public int getStart() {
    return start;
  }

  public PagerParams start(int start) {
    this.start = start;
    return this;
  }

  public int getPageSize() {
    return pageSize;
  }

  public PagerParams pageSize(int pageSize) {
    this.pageSize = pageSize;
    return this;
  }

  public boolean isPagerAll() {
    return pagerAll;
  }

  public PagerParams pagerAll(boolean pagerAll) {
    this.pagerAll = pagerAll;
    return this;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append(PagerParams.class.getSimpleName());
    builder.append(" [");
    builder.append("start=");
    builder.append(start);
    builder.append(", pageSize=");
    builder.append(pageSize);
    // A null sort is left out of the output, e.g. "PagerParams [start=30, pageSize=20,
    // reverse=true, pagerAll=true]".
    if (sort != null) {
      builder.append(", sort=");
      builder.append(sort);
    }
    builder.append(", reverse=");
    builder.append(reverse);
    builder.append(", pagerAll=");
    builder.append(pagerAll);
    builder.append("]");
    return builder.toString();
  }

}
