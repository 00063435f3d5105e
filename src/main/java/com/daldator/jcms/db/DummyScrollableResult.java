/*
 * Stands in for a Hibernate ScrollableResults that holds no rows. Every move reports failure,
 * every column getter returns null and the row number stays 0, so a caller's scroll loop ends at
 * once.
 */
package com.daldator.jcms.db;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.hibernate.HibernateException;
import org.hibernate.ScrollableResults;
import org.hibernate.type.Type;

public class DummyScrollableResult implements ScrollableResults {

  @Override
  public boolean next() throws HibernateException {
    // Returning false on the first call means a while (next()) loop runs zero times.
    return false;
  }

  public boolean previous() throws HibernateException {
    return false;
  }

  /**
   * There is no row to reach, so relative and absolute moves all fail.
   */
  public boolean scroll(int positionFromCurrent) throws HibernateException {
    return false;
  }

  public boolean last() throws HibernateException {
    return false;
  }

  public boolean first() throws HibernateException {
    return false;
  }

  /**
   * Positioning calls have no cursor to move, so they do nothing.
   */
  public void beforeFirst() throws HibernateException {
    // Nothing
  }

  public void afterLast() throws HibernateException {
    // Nothing
  }

  public boolean isFirst() throws HibernateException {
    return false;
  }

  public boolean isLast() throws HibernateException {
    return false;
  }

  /**
   * Holds no resources, so closing does nothing and can be repeated.
   */
  @Override
  public void close() throws HibernateException {
    // Nothing
  }

  /**
   * Returns null, not an empty array, so callers must check it before indexing.
   */
  public Object[] get() throws HibernateException {
    return null;
  }

  @Override
  public Object get(int col) throws HibernateException {
    return null;
  }

  /**
   * No column types exist either; this returns null, unlike the scroll result in FakeCriteria,
   * which builds an object.
   */
  public Type getType(int col) {
    return null;
  }

  public Integer getInteger(int col) throws HibernateException {
    return null;
  }

  @Override
  public Long getLong(int col) throws HibernateException {
    return null;
  }

  public Float getFloat(int col) throws HibernateException {
    return null;
  }

  public Boolean getBoolean(int col) throws HibernateException {
    return null;
  }

  public Double getDouble(int col) throws HibernateException {
    return null;
  }

  public Short getShort(int col) throws HibernateException {
    return null;
  }

  public Byte getByte(int col) throws HibernateException {
    return null;
  }

  public Character getCharacter(int col) throws HibernateException {
    return null;
  }

  public byte[] getBinary(int col) throws HibernateException {
    return null;
  }

  public String getText(int col) throws HibernateException {
    return null;
  }

  public Blob getBlob(int col) throws HibernateException {
    return null;
  }

  public Clob getClob(int col) throws HibernateException {
    return null;
  }

  @Override
  public String getString(int col) throws HibernateException {
    return null;
  }

  public BigDecimal getBigDecimal(int col) throws HibernateException {
    return null;
  }

  public BigInteger getBigInteger(int col) throws HibernateException {
    return null;
  }

  public Date getDate(int col) throws HibernateException {
    return null;
  }

  public Locale getLocale(int col) throws HibernateException {
    return null;
  }

  public Calendar getCalendar(int col) throws HibernateException {
    return null;
  }

  public TimeZone getTimeZone(int col) throws HibernateException {
    return null;
  }

  /**
   * Always 0, whatever setRowNumber was asked for, since no position is kept.
   */
  public int getRowNumber() throws HibernateException {
    return 0;
  }

  public boolean setRowNumber(int rowNumber) throws HibernateException {
    return false;
  }

}
