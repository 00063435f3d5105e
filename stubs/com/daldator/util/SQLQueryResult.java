/*
 * Replacement, written for this project, for the maker's com.daldator.util library.
 */
package com.daldator.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of an SQL query run for a page: the column names and the rows, or the error.
 */
public class SQLQueryResult {

  private final List<String> columnNames = new ArrayList<String>();
  private final List<Object[]> rows = new ArrayList<Object[]>();
  private Exception exception;

  public List<String> getColumnNames() {
    return columnNames;
  }

  public List<Object[]> getRows() {
    return rows;
  }

  /** The error of the query, or null when it ran. */
  public Exception getException() {
    return exception;
  }

  void setException(Exception exception) {
    this.exception = exception;
  }
}
