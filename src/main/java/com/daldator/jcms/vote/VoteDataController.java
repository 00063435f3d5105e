package com.daldator.jcms.vote;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;

import java.util.Map;

public class VoteDataController extends BasicDataController {
  
  public static final String REVISION = "$Revision: 118678 $";
  
  @SuppressWarnings("unchecked")
  public void afterWrite(Data data, int action, Member member, Map params) {
    // Nothing to do unless modify (1) or delete (2), return
    if (action != OP_UPDATE && action != OP_DELETE) {
      return;
    }

    if (action == OP_UPDATE && data instanceof Publication) {
      // Retrieve the Publication
      Publication publication = (Publication) data;
      // Check if there is a workspace change on the publication
      // Note: params.get("Data.previous") contains a copy of the Publication prior modification
      Publication previousPublication = (Publication) params.get("Data.previous");
      // If no previous copy is supplied, the check is skipped. Only a change of workspace id is
      // pushed down to the publication's votes.
      if (previousPublication != null && !JcmsUtil.isSameId(previousPublication.getWorkspace(), publication.getWorkspace())) {
        // Forward this to the manager
        VoteManager.getInstance().updatePubVoteWorkspace(publication);
      }
    }
    // Check for delete
    else if (action == OP_DELETE) {
      // Member
      if (data instanceof Member) {
        // Retrieve the Member
        Member deletedMember = (Member) data;
        // Forward this to the manager
        VoteManager.getInstance().deleteAllVote(deletedMember);
      }
      // Delete all publication votes
      else if (data instanceof Publication) {
        // Retrieve the Publication
        Publication publication = (Publication) data;
        // Forward this to the manager
        VoteManager.getInstance().deleteAllVote(publication, member);
      }
    }
  }

}
