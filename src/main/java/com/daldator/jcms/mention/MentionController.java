/*
 * Hooks publication writes to send mention alerts. beforeWrite collects the members mentioned in
 * the publication and stores them in the write context. afterWrite reads that set back and has the
 * manager notify them. Both steps skip deletes, copy creation and a disabled feature.
 */
package com.daldator.jcms.mention;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.Data;
import com.daldator.jcms.DataController;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.util.Util;

import java.util.Map;
import java.util.Set;

public class MentionController extends BasicDataController {

  public MentionController() {
    super();
  }

  @Override
  public void beforeWrite(Data data, int action, Member loggedMember,
      Map context) {
    
    // 2: delete
    if (action == OP_DELETE) {
      return;
    }
    
    if (context.containsKey(DataController.CTXT_CREATE_COPY)) { 
      return;
    }    
    
    if (!MentionManager.getInstance().isMentionEnabled()) {
      return;
    }
    
    // Stays null on create, or when the context holds no previous version, so the whole set is
    // kept.
    Set<Member> check = null;
    Set<Member> mentionedMemberSet = MentionManager.getInstance().getMentionedMemberSet((Publication) data);

    // 1: update
    if (action == OP_UPDATE) {
      Data previousData = (Data) context.get("Data.previous");
      if (previousData != null) {
        check = MentionManager.getInstance().getMentionedMemberSet((Publication) previousData);
      }

      // IN UPDATE we want to notify only new members
      if (Util.notEmpty(check)) {
        mentionedMemberSet = Util.subSet(mentionedMemberSet, check);
      }
    }
    
    // Stored even when empty; the notify flag below is set only for a non-empty set.
    context.put(MentionConstants.CTXT_MENTIONED_MEMBER_SET, mentionedMemberSet);
    
   
    if (Util.notEmpty(mentionedMemberSet)) {
      context.put(MentionConstants.CTXT_MENTION_NOTIFY, true);
    }
  }

  @Override
  public void afterWrite(Data data, int action, Member loggedMember, Map context) {
    
    // 2: delete
    if (action == OP_DELETE) {
      return;
    }
    
    if (context.containsKey(DataController.CTXT_CREATE_COPY)) { 
      return;
    }  
    
    if (!MentionManager.getInstance().isMentionEnabled()) {
      return;
    }

    Set<Member> mentionedMemberSet = (Set<Member>) context.get(MentionConstants.CTXT_MENTIONED_MEMBER_SET);

    // An absent flag defaults to true, and notifyMention then returns at once on an empty set.
    if (Util.toBoolean(context.get(MentionConstants.CTXT_MENTION_NOTIFY), true)) {
      MentionManager.getInstance().notifyMention((Publication) data, loggedMember, mentionedMemberSet);
    }
  }
  
}
