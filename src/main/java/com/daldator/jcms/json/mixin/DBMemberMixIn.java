package com.daldator.jcms.json.mixin;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Used as mixin for {@link com.daldator.jcms.DBMember}.
 * <ul>
 *   <li>Ignores {@link #getUrid()}</li>
 *   <li>Ignores {@link #getGids()}</li>
 *   <li>Ignores {@link #getLdapSynchro()}</li>
 * </ul>
 */
public interface DBMemberMixIn extends MemberMixIn {

  @Override
  @JsonIgnore
  public String getUrid();
  @JsonIgnore
  public String getGids();
  @JsonIgnore
  public Boolean getLdapSynchro();

}
