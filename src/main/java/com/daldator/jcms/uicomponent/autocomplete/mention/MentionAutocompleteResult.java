package com.daldator.jcms.uicomponent.autocomplete.mention;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Member;
import com.daldator.jcms.handler.AllMemberQueryHandler;
import com.daldator.jcms.uicomponent.autocomplete.AbstractAutocompleteResult;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MentionAutocompleteResult extends AbstractAutocompleteResult<Member> {
  
  /** The id of the member */
  private String memberId;
  
  /** The logged member */
  private Member loggedMember;

  /**
   * @param memberId the memberId to set
   */
  public void setMemberId(String memberId) {
    this.memberId = memberId;
  }

  /**
   * Sets the current logged member
   */
  public void setLoggedMember(Member loggedMember) {
    this.loggedMember = loggedMember;
  }


  /**
   * With no logged member, the result is an empty list. A non-empty memberId returns only that
   * member if readable, otherwise null, never an empty list. Only then is a relevance-sorted text
   * query run.
   */
  @Override
  public List<Member> getResult() {
    if (this.loggedMember == null) {
      return Collections.emptyList();
    }
    // Scenario when we retrieve only the member from its id
    if (this.memberId != null && !this.memberId.isEmpty()) {
      Member m = Channel.getChannel().getMember(this.memberId);
      if (m != null && m.canBeReadBy(this.loggedMember)) {
        return Arrays.asList(m);
      } else {
        return null;
      }
    }
    
    AllMemberQueryHandler qh = new AllMemberQueryHandler();
    qh.setText(getSearchText());
    qh.setSort("relevance");
    qh.setEnabled(true);
    qh.setLoggedMember(loggedMember);
    qh.setUsage(0);
    return qh.getPageResult().getResultList();
  }
}
