package com.daldator.jcms.push;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Restrict the concerned members to those part of the given groups.
 * 
 */
public class GroupTarget extends Target {
  
  /**
   * Groups target of this notification
   */
  private Group[] groupArray = new Group[0];
  
  /**
   * Leaves the group array empty. Jackson needs this constructor to rebuild a group target from a
   * replica message. With nothing committed, such a target reports itself completely sent.
   */
  public GroupTarget() {
    super();
  }
  
  /**
   * @param group Group targeted by this notification (mandatory)
   * @throws IllegalArgumentException When group is null
   */
  public GroupTarget(Group group) throws IllegalArgumentException {
    super();
    
    if (group == null) {
      throw new IllegalArgumentException("Group parameter must not be null");
    }
    groupArray = new Group[1];
    groupArray[0] = group;
  }

  /**
   * @param groupSet Set of group targeted by this notification (mandatory)
   * @throws IllegalArgumentException When group set  is null or empty.
   */
  public GroupTarget(Set<Group> groupSet) throws IllegalArgumentException {
    super();
    
    if (groupSet == null) {
      throw new IllegalArgumentException("Group Set must not be null");
    }
    if (groupSet.size() == 0) {
      throw new IllegalArgumentException("Group Set must not be empty");
    }
    groupArray = groupSet.toArray(new Group[groupSet.size()]); 
  }
  
  /**
   * @param groupIdSet Comma separated list of group ids targeted by this notification (mandatory)
   * @throws IllegalArgumentException When group id list is null or empty or when associated group list (after validation of group ids) is empty
   */
  public GroupTarget(String groupIdSet) throws IllegalArgumentException {
    super();
    
    if (groupIdSet == null) {
      throw new IllegalArgumentException("Group Id Set must not be null");
    }
    if (groupIdSet.length() == 0) {
      throw new IllegalArgumentException("Group Id Set must not be empty");
    }
    
    List<Group> groupList = new ArrayList<Group>();
    Channel channel = Channel.getChannel();
    // Ids are split on commas and looked up exactly as written, without trimming. Ids that resolve
    // to no group are skipped silently.
    String[] gid = groupIdSet.split(",");
    for (String groupId : gid) {
      Group group = channel.getGroup(groupId);
      if (group != null) {
        groupList.add(group);
      }
    }

    // Throws only when no id resolved, so one valid id among unknown ones is enough.
    if (groupList.size() == 0) {
      throw new IllegalArgumentException("Group Id Set must not be empty (after group id validation)");
    }

    groupArray = groupList.toArray(new Group[groupList.size()]); 
  } 
  
  public boolean isApplicable(Member mbr) {
    if (mbr == null) {
      return false;
    }
    return mbr.belongsToGroup(groupArray);
  }
  
  public boolean isCompletelySend(Set<String> mbrIdSet) {
    // With no committed member, the notification counts as complete only when no group is
    // targeted.
    if(Util.isEmpty(mbrIdSet))  {
      return Util.isEmpty(groupArray);
    }
    
    // Group membership is resolved again on every call, so the answer follows the groups' current
    // members rather than those at creation time.
    Set<Member> mbrSet = JcmsUtil.getMemberSetFromGroups(JcmsUtil.dataArrayToStringArray(groupArray));
    for (Member mbr: mbrSet) {
      if (!mbrIdSet.contains(mbr.getId())) {
        return false;
      }
    }
    return true;
  }
  
}
