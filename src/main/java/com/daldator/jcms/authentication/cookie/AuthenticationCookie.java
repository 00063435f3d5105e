package com.daldator.jcms.authentication.cookie;

import com.daldator.jcms.Data;
import com.daldator.jcms.db.DBData;

import java.util.Date;

/**
 * Authentication Cookie. To each authentication cookie set in the user browser corresponds an entry
 * in jcms_db. The entry in jcms_db contains the digest value associated to the cookie in the user
 * browser, this will be used to test that the cookie is the good one.
 */
public class AuthenticationCookie extends Data implements DBData {

  /**
   * These names are the mapped property names used in lookups and HQL deletes, so renaming one
   * requires the same change in the persistence mapping.
   */
  public static final class Fields {

    public static final String ROWID_COLUMN = "rowId";
    public static final String CDATE_COLUMN = "cdate";
    public static final String MDATE_COLUMN = "mdate";
    public static final String AUTHORID_COLUMN = "authorId";

    public static final String DIGEST_COLUMN = "digest";
    public static final String EXPIRATION_DATE_COLUMN = "expirationDate";

  }

  private String digest;
  private Date expirationDate;

  public AuthenticationCookie() {
  }

  /**
   * Data fields are copied by the super constructor. The expiration Date is the same object as in
   * the source, not a clone.
   */
  public AuthenticationCookie(AuthenticationCookie digestCookieInfo) {
    super(digestCookieInfo);
    this.digest = digestCookieInfo.digest;
    this.expirationDate = digestCookieInfo.expirationDate;
  }

  public String getDigest() {
    return digest;
  }

  public void setDigest(String digest) {
    this.digest = digest;
  }

  public Date getExpirationDate() {
    return expirationDate;
  }

  public void setExpirationDate(Date expirationDate) {
    this.expirationDate = expirationDate;
  }

}
