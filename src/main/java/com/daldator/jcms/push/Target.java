package com.daldator.jcms.push;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.daldator.jcms.Member;

import java.util.Set;

/**
 * Scope of a notification: any member, some groups or some members.
 * 
 */
@JsonTypeInfo(
    use       = JsonTypeInfo.Id.NAME, 
    include   = JsonTypeInfo.As.PROPERTY, 
    property  = "type")
@JsonSubTypes({
    // These names are written to the "type" JSON property of replica messages, so every server
    // must agree on them.
    @JsonSubTypes.Type(value = AnyTarget.class,     name = "any"),
    @JsonSubTypes.Type(value = MemberTarget.class,  name = "member"),
    @JsonSubTypes.Type(value = GroupTarget.class,   name = "group")
}) 
public abstract class Target {
    
  /**
   * @param mbr the member to check
   * @return True iff the given notification is applicable to the given member
   */
  public boolean isApplicable(Member mbr) {
    // Any non-null member matches here; AnyTarget relies on this default.
    if (mbr == null) {
      return false;
    }
    return true;
  }
  
  /**
   * @param mbrIdCommitedSet ids of the members the notification was already sent to
   * @return True iff the given notification has been send to all targeted members
   */
  public boolean isCompletelySend(Set<String> mbrIdCommitedSet) {
    // The base target never completes, so notifications for AnyTarget are only removed by
    // expiration or explicit deletion.
    return false;
  }
}
