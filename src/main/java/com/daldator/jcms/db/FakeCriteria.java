/*
 * Implements a Hibernate Criteria that ignores every restriction, ordering, projection and option
 * and yields nothing. Each configuring method returns this same instance, so fluent chains such as
 * add(...).addOrder(...).setMaxResults(...) compile and run without building a query. The terminal
 * calls give empty results: list returns an empty list, uniqueResult returns null, and both scroll
 * methods return a new empty ScrollableResults. No state is kept, so an instance behaves the same
 * however it was configured.
 */
package com.daldator.jcms.db;

import com.daldator.jcms.Channel;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.hibernate.CacheMode;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.FlushMode;
import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projection;
import org.hibernate.transform.ResultTransformer;
import org.hibernate.type.AnyType;
import org.hibernate.type.Type;

public class FakeCriteria implements Criteria {

  /**
   * No alias is recorded, so this is null.
   */
  public String getAlias() {
    return null;
  }

  /**
   * Ignored; a projection never changes what list or uniqueResult return.
   */
  @Override
  public Criteria setProjection(Projection projection) {
    return this;
  }

  @Override
  public Criteria add(Criterion criterion) {
    return this;
  }

  @Override
  public Criteria addOrder(Order order) {
    return this;
  }

  public Criteria setFetchMode(String associationPath, FetchMode mode) throws HibernateException {
    return this;
  }

  public Criteria setLockMode(LockMode lockMode) {
    return this;
  }

  public Criteria setLockMode(String alias, LockMode lockMode) {
    return this;
  }

  /**
   * Joins are not modelled: the alias is dropped, and later criteria on it apply to this same
   * instance.
   */
  @Override
  public Criteria createAlias(String associationPath, String alias) throws HibernateException {
    return this;
  }

  @Override
  public Criteria createAlias(String associationPath, String alias, int joinType) throws HibernateException {
    return this;
  }

  /**
   * Returns this instead of a sub-criteria, so restrictions meant for an association land here and
   * are ignored as well.
   */
  @Override
  public Criteria createCriteria(String associationPath) throws HibernateException {
    return this;
  }

  public Criteria createCriteria(String associationPath, int joinType) throws HibernateException {
    return this;
  }

  public Criteria createCriteria(String associationPath, String alias) throws HibernateException {
    return this;
  }

  public Criteria createCriteria(String associationPath, String alias, int joinType) throws HibernateException {
    return this;
  }

  @Override
  public Criteria createCriteria(String associationPath, String alias, int joinType, Criterion withClause) throws HibernateException {
    return this;
  }

  @Override
  public Criteria createAlias(String associationPath, String alias, int joinType, Criterion withClause) throws HibernateException {
    return this;
  }

  @Override
  public Criteria setResultTransformer(ResultTransformer resultTransformer) {
    return this;
  }

  /**
   * Paging has no effect; the result is empty whatever the limits.
   */
  @Override
  public Criteria setMaxResults(int maxResults) {
    return this;
  }

  @Override
  public Criteria setFirstResult(int firstResult) {
    return this;
  }

  @Override
  public Criteria setFetchSize(int fetchSize) {
    return this;
  }

  public Criteria setTimeout(int timeout) {
    return this;
  }

  @Override
  public Criteria setCacheable(boolean cacheable) {
    return this;
  }

  /**
   * The flag is not stored: isReadOnly below still answers false after setReadOnly(true).
   */
  @Override
  public Criteria setReadOnly(boolean readOnly) {
    return this;
  }

  @Override
  public boolean isReadOnly() {
    return false;
  }

  /**
   * Returns false, because no read-only setting is ever recorded.
   */
  @Override
  public boolean isReadOnlyInitialized() {
    return false;
  }

  public Criteria setCacheRegion(String cacheRegion) {
    return this;
  }

  public Criteria setComment(String comment) {
    return this;
  }

  public Criteria setFlushMode(FlushMode flushMode) {
    return this;
  }

  public Criteria setCacheMode(CacheMode cacheMode) {
    return this;
  }

  /**
   * Collections.emptyList is immutable, so a caller that tries to add to the result gets
   * UnsupportedOperationException.
   */
  @SuppressWarnings("rawtypes")
  @Override
  public List list() throws HibernateException {
    return Collections.emptyList();
  }

  @Override
  public ScrollableResults scroll() throws HibernateException {
    // Delegates with a null mode, which the overload below never reads.
    return scroll(null);
  }

  @Override
  public ScrollableResults scroll(ScrollMode scrollMode) throws HibernateException {
    // An empty result like DummyScrollableResult with two differences. getType returns an
    // AnyType and getTimeZone returns a zone.
    return new ScrollableResults() {

      @Override
      public boolean next() throws HibernateException {
        // There are no rows, so iteration stops on the first call.
        return false;
      }

      public boolean previous() throws HibernateException {
        return false;
      }

      public boolean scroll(int positionFromCurrent) throws HibernateException {
        return false;
      }

      public boolean last() throws HibernateException {
        return false;
      }

      public boolean first() throws HibernateException {
        return false;
      }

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

      @Override
      public void close() throws HibernateException {
        // Nothing
      }

      // Returns null rather than an empty row, as in DummyScrollableResult.
      public Object[] get() throws HibernateException {
        return null;
      }

      @Override
      public Object get(int col) throws HibernateException {
        return null;
      }

      // Built afresh on each call, with both constructor arguments null.
      public Type getType(int col) {
        return new AnyType(null, null);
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
        // Calendar.getInstance(Locale) uses the JVM default time zone, so the user locale doesn't
        // affect the result. Each call also looks up the channel again through Channel.getChannel.
        return Calendar.getInstance(Channel.getChannel().getCurrentUserLocale()).getTimeZone();
      }

      // No cursor is kept, so the row number is always 0.
      public int getRowNumber() throws HibernateException {
        return 0;
      }

      public boolean setRowNumber(int rowNumber) throws HibernateException {
        return false;
      }

    };
  }

  @Override
  public Object uniqueResult() throws HibernateException {
    // This matches Hibernate's answer for a query with no matching row.
    return null;
  }

}
