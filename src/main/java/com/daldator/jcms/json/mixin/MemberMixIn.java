package com.daldator.jcms.json.mixin;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.daldator.jcms.i18n.PhoneNumber;

/**
 * Used as mixin for {@link com.daldator.jcms.Member}.
 * <ul>
 *   <li>Ignores {@link #getPhoneNumber()}, {@link #getMobilePhoneNumber()}<br>
 * </ul>
 */
public interface MemberMixIn extends DataMixIn {

  /**
   * PhoneNumber objects are left out of serialized members.
   */
  @JsonIgnore
  public PhoneNumber getPhoneNumber();
  @JsonIgnore
  public PhoneNumber getMobilePhoneNumber();
}
