/*
 * Creates, finds and deletes the database records behind authentication cookies, where each record
 * pairs an author with a digest and an expiration date. Lookup and single deletion both match on
 * author and digest, while expired records are removed in bulk by date.
 */
package com.daldator.jcms.authentication.cookie;

import com.daldator.jcms.Member;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.util.Util;

import java.util.Date;

import org.hibernate.Query;

/**
 * Manager class of authentication cookies saved in jcms-db
 */
public class AuthenticationCookieManager {

  public static final AuthenticationCookie createAuthenticationCookie(Member author, String digest,
      Date expirationDate) {
    AuthenticationCookie authCookieInfo = new AuthenticationCookie();
    authCookieInfo.setAuthor(author);
    authCookieInfo.setDigest(digest);
    authCookieInfo.setExpirationDate(expirationDate);
    // Create this data
    authCookieInfo.performCreate(author);

    return authCookieInfo;
  }

  public static final AuthenticationCookie getAuthenticationCookie(Member author, String digest) {
    // Returns null without querying when the author is null or the digest is empty, so
    // deleteAuthenticationCookie then deletes nothing.
    if (author == null) {
      return null;
    }
    if (Util.isEmpty(digest)) {
      return null;
    }

    // Both authorId and digest must match; an author with several cookies is told apart by digest.
    return HibernateUtil.queryUnique(AuthenticationCookie.class, new String[] {
        AuthenticationCookie.Fields.AUTHORID_COLUMN, AuthenticationCookie.Fields.DIGEST_COLUMN },
        new String[] { author.getId(), digest });
  }

  public static void deleteAuthenticationCookie(Member author, String digest) {
    AuthenticationCookie objDigestCookieInfo = getAuthenticationCookie(author, digest);
    if (objDigestCookieInfo != null) {
      objDigestCookieInfo.performDelete(author);
    }
  }

  public static void deleteExpiredAuthenticationCookie() {
    // Deletes every row whose expiration date is at or before the current time in one HQL
    // statement, without going through performDelete.
    String hql = "delete from " + AuthenticationCookie.class.getName() + " where "
        + AuthenticationCookie.Fields.EXPIRATION_DATE_COLUMN + " <= :now ";

    Query query = HibernateUtil.getSession().createQuery(hql);
    query.setParameter("now", new Date());
    query.executeUpdate();
  }
}
