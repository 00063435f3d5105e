package com.daldator.jcms.memberpreference;

import com.daldator.jcms.Data;
import com.daldator.jcms.db.DBData;

/**
 * A preference of a member stored in the database: a key and its value as a String. The member is
 * the author of the preference; a preference with no author is a default preference.
 *
 * @see MemberPreferenceManager
 */
public class MemberPreference extends Data implements DBData {

  private static final long serialVersionUID = 1L;

  /** The key of the preference, at most 255 characters. */
  private String key;

  /** The value of the preference. */
  private String value;

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

}
