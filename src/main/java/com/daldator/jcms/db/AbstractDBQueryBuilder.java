/*
 * Builds Hibernate Criteria queries for one DBData subclass. The fluent setters store the author
 * filter, paging and order on the builder, and subclasses add their own restrictions in
 * addCriterions. build() creates the criteria first, then adds the author restriction, then the
 * subclass restrictions. The counting flag is shared state: count() sets it, and list(), first()
 * and scroll() clear it. It stays set on the builder between calls and decides whether paging and
 * ordering are applied.
 */
package com.daldator.jcms.db;

import com.daldator.jcms.Member;
import com.daldator.util.Util;

import java.lang.reflect.ParameterizedType;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public abstract class AbstractDBQueryBuilder <T extends DBData>{
  
  protected Member author;
  protected int firstResult;
  /**
   * Default row limit for build(); noPaging() turns it off, and it is not applied while counting.
   */
  protected int maxResults = 1000;
  protected Order order;
  protected Order defaultOrder;
  protected boolean counting;
  protected boolean noPaging;
  
  @SuppressWarnings("unchecked")
  protected Class<T> getDBDataClass() {
    // Reads the type argument from the direct superclass, so a concrete builder must extend
    // AbstractDBQueryBuilder directly with a concrete type; for example, extends
    // AbstractDBQueryBuilder<Foo> yields Foo.class. A deeper subclass or a raw extension makes the
    // cast fail.
    return (Class<T>)((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
  }
  
  protected void setDefaultOrder(Order defaultOrder) {
    this.defaultOrder = defaultOrder;
  }
  
  public AbstractDBQueryBuilder<T> author(Member author) {
    this.author = author;
    return this;
  }
  
  public AbstractDBQueryBuilder<T> firstResult(int firstResult) {
    this.firstResult = firstResult;
    return this;
  }
  
  public AbstractDBQueryBuilder<T> maxResults(int maxResults) {
    this.maxResults = maxResults;
    return this;
  }
  
  public AbstractDBQueryBuilder<T> noPaging() {
    this.noPaging = true;
    return this;
  }
  
  public AbstractDBQueryBuilder<T> orderBy(Order order) {
    this.order = order;
    return this;
  }
  
  protected AbstractDBQueryBuilder<T> counting(boolean counting) {
    this.counting = counting;
    return this;
  }
  
  public Criteria build() {
    return build(maxResults);
  }

  private Criteria build(int maxResults) {
    Criteria criteria = createCriteria(firstResult, maxResults);
     addAuthorCriterion(criteria);
     addCriterions(criteria);
     return criteria;
  }

  protected Criteria createCriteria(int firstResult, int maxResults) {
    Criteria criteria = HibernateUtil.getSession().createCriteria(getDBDataClass());
    if (!counting) {
      if (!noPaging) {
        // A negative firstResult or maxResults leaves that bound unset instead of failing.
        if (firstResult >= 0) {
          criteria.setFirstResult(firstResult);
        }
        if (maxResults >= 0) {
          criteria.setMaxResults(maxResults);
        }
      }
      if (order == null) {
        // The fallback is written into order, so once it has been used it stays in place for later
        // builds of this builder.
        order = defaultOrder;
      }
      if (order != null) {
        criteria.addOrder(order);
      }
    }
    return criteria;
  }
  
  protected abstract void addCriterions(Criteria criteria);
  
  protected void addAuthorCriterion(Criteria criteria) {
    if (author != null) {
      // Matches the authorId property against the author's id, and is added before the subclass
      // criteria.
      criteria.add(Restrictions.eq(DBConstants.AUTHOR_ID_FIELD, author.getId()));
    }
  }
  
  public List<T> list() {
    return cast(counting(false).build().list());
  }
  
  @SuppressWarnings("unchecked")
  // Here we cast to List<T>. This should be secured
  private List<T> cast(List<?> list) {
    return (List<T>)list;
  }

  public T first() {
    // The limit of 1 applies to this call only; the maxResults setting is left unchanged.
    return Util.getFirst(cast(counting(false).build(1).list()));
  }
    
  public int count() {
    // counting(true) drops paging and ordering and stays set after this call until list, first or
    // scroll reset it.
    return HibernateUtil.queryCount(counting(true).build());
  }
  
  @SuppressWarnings("unchecked")
  public ScrollableResults scroll() {
    return counting(false).build().scroll();
  }
  
  public ScrollableResults scroll(ScrollMode scrollMode, int scrollFetchSize) {
    // The fetch size is set on the criteria before scrolling, so it applies to this scroll only.
    return counting(false).build().setFetchSize(scrollFetchSize).scroll(scrollMode);
  }
}
