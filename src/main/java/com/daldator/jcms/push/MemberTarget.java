package com.daldator.jcms.push;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.util.Util;

import java.util.HashSet;
import java.util.Set;

/**
 * Restrict the concerned member to a single member or a set of members.
 * 
 */
public class MemberTarget extends Target {
  
  /**
   * Set of member id target by this notification
   */
  private Set<String> mbrIdSet = new HashSet<String>();
  
  /**
   * Leaves the id set empty. Jackson needs this constructor to rebuild a member target from a
   * replica message.
   */
  public MemberTarget() {
    super();
  }
  
  /**
   * @param mbr Member targeted by this notification (mandatory)
   * @throws IllegalArgumentException When mbr is null
   */
  public MemberTarget(Member mbr) throws IllegalArgumentException {
    super();
    if (mbr == null) {
      throw new IllegalArgumentException("Mbr parameter must not be null");
    }
    mbrIdSet.add(mbr.getId());
  }

  /**
   * @param mbrSet Set of member targeted by this notification (mandatory)
   * @throws IllegalArgumentException When mbr set  is null or empty.
   */
  public MemberTarget(Set<Member> mbrSet) throws IllegalArgumentException {
    super();
    if (mbrSet == null) {
      throw new IllegalArgumentException("Mbr Set must not be null");
    }
    if (mbrSet.size() == 0) {
      throw new IllegalArgumentException("Mbr Set must not be empty");
    }
    // Only ids are kept. Duplicates collapse, and they compare directly with the committed id set.
    mbrIdSet.addAll(JcmsUtil.dataCollectionToIdSet(mbrSet));
  }
  
  /**
   * @param mbrIdSet Comma separated list of member ids targeted by this notification (mandatory)
   * @throws IllegalArgumentException When member id list is null or empty or when associated member list (after validation of member ids) is empty
   */
  public MemberTarget(String mbrIdSet) throws IllegalArgumentException {
    super();
    
    if (mbrIdSet == null) {
      throw new IllegalArgumentException("Member Id Set must not be null");
    }
    if (mbrIdSet.length() == 0) {
      throw new IllegalArgumentException("Member Id Set must not be empty");
    }
    
    Channel channel = Channel.getChannel();
    // Ids are split on commas and looked up exactly as written. Unknown ids are dropped, and the
    // resolved member's own id is what gets stored.
    String[] id = mbrIdSet.split(",");
    for (String mbrId : id) {
      Member mbr = channel.getMember(mbrId);
      if (mbr != null) {
        this.mbrIdSet.add(mbr.getId());
      }
    }

    if (this.mbrIdSet.size() == 0) {
      throw new IllegalArgumentException("Member Id Set must not be empty (after member id validation)");
    }
  } 
  
  public boolean isApplicable(Member mbr) {
    // The base check rejects a null member before getId() is called on it.
    if (!super.isApplicable(mbr)) {
      return false;
    }
    return mbrIdSet.contains(mbr.getId());
  }
  
  public boolean isCompletelySend(Set<String> mbrIdCommitedSet) {
    // With no committed member, the notification counts as complete only when the id set is empty.
    if (Util.isEmpty(mbrIdCommitedSet))  {
      return Util.isEmpty(mbrIdSet);
    }
    
    for (String mbrId: mbrIdSet) {
      if (!mbrIdCommitedSet.contains(mbrId)) {
        return false;
      }
    }
    
    return true;
  }
}
