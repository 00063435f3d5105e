/*
 * QueryHandler that also carries a context map; WebPageQueryBuilder sets it to a copy of its own
 * context before running the query.
 */
package com.daldator.jcms.webpage;

import com.daldator.jcms.handler.QueryHandler;

import java.util.Map;

public class WebPageQueryHandler extends QueryHandler {

  @SuppressWarnings("rawtypes")
  private Map context;

  @SuppressWarnings("rawtypes")
  public Map getContext() {
    return context;
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  public void setContext(Map context) {
    this.context = context;
  }

}
