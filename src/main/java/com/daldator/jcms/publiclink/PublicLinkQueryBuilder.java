/*
 * Builds Hibernate criteria queries for public links, ordered newest creation date first. Each
 * setter stores one optional filter. addCriterions applies the document, active or expired, and
 * expired-since conditions; a filter that was never set adds nothing.
 */
package com.daldator.jcms.publiclink;

import com.daldator.jcms.FileDocument;
import com.daldator.jcms.db.AbstractDBQueryBuilder;
import com.daldator.jcms.db.HibernateUtil;

import java.util.Date;

import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class PublicLinkQueryBuilder extends AbstractDBQueryBuilder<PublicLink> {

  private FileDocument doc;

  /**
   * Set by active() so that calling active(false) still filters; without any call to active(),
   * expiry is ignored.
   */
  private boolean      checkExpiryDate;

  private boolean      active;

  private Date expiredSince;

  public PublicLinkQueryBuilder() {
    super();

    setDefaultOrder(Order.desc("cdate"));
  }

  @Override
  protected Class<PublicLink> getDBDataClass() {
    return PublicLink.class;
  }

  public PublicLinkQueryBuilder document(FileDocument doc) {
    this.doc = doc;
    return this;
  }

  public PublicLinkQueryBuilder active(boolean active) {
    this.active = active;
    checkExpiryDate = true;
    return this;
  }

  public PublicLinkQueryBuilder expiredSince(Date expiredSince) {
    this.expiredSince = expiredSince;
    return this;
  }

  @Override
  protected void addCriterions(Criteria criteria) {
    addDocCriterion(criteria);
    addExpiryDateCriterion(criteria);
    addExpiredSinceCriterion(criteria);
  }

  private void addDocCriterion(Criteria criteria) {
    if (doc == null) {
      return;
    }

    // Matches links whose document ID collection contains this document's ID.
    criteria.add(HibernateUtil.buildCollectionCriterion(PublicLink.class, "docListId", doc.getId()));
  }

  private void addExpiryDateCriterion(Criteria criteria) {
    if (!checkExpiryDate) {
      return;
    }

    if (active) {
      addActiveCriterion(criteria);
    }
    else {
      addExpiredCriterion(criteria);
    }
  }

  private void addActiveCriterion(Criteria criteria) {
    // Strictly after now counts as active, while addExpiredCriterion uses less-or-equal, so a link
    // expiring exactly now counts as expired and never falls in both sets.
    criteria.add(Restrictions.gt("expiryDate", new Date()));
  }

  private void addExpiredCriterion(Criteria criteria) {
    criteria.add(Restrictions.le("expiryDate", new Date()));
  }

  private void addExpiredSinceCriterion(Criteria criteria) {
    if (expiredSince == null) {
      return;
    }

    // Inclusive bound: links whose expiry is on or before the given date match, as used by the
    // purge.
    criteria.add(Restrictions.le("expiryDate", expiredSince));
  }
}
