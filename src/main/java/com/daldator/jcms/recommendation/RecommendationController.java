/*
 * Reacts to writes on publications and to member deletions by keeping stored recommendations
 * consistent. An update of a publication moves its recommendations to the publication's current
 * workspace. A delete removes recommendations on the deleted data, and for a member also those the
 * member sent or received. Creating a publication, or writing any other data, changes nothing.
 */
package com.daldator.jcms.recommendation;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.util.Util;

import java.util.List;
import java.util.Map;

/**
 * Controller class for {@link Recommendation} objects
 */
public class RecommendationController extends BasicDataController {
  public static final String REVISION = "$Revision: 129513 $";
  
  @Override
  public void afterWrite(final Data data, final int action, final Member loggedMember, final Map context) {
    // Only publications and member deletions are handled, and writes on any other data are ignored.
    if (!(data instanceof Publication || (action == OP_DELETE && data instanceof Member))) {
      return;
    }
    
    // 1: edit, 2: delete
    if (action == OP_UPDATE) {
      // The cast holds because a member only gets past the first check on OP_DELETE, so an update
      // always reaches here with a Publication.
      syncWorkspace((Publication)data);
    } else if(action == OP_DELETE) {
      deleteRecommendations(data);
    }
  }

  private void syncWorkspace(final Publication publication) {
    final List<Recommendation> recommendationList = RecommendationManager.getInstance().getRecommendationList(publication);
    if (Util.notEmpty(recommendationList)) {
      for (Recommendation recommendation : recommendationList) {
        // Only recommendations whose workspace id differs from the publication's are rewritten,
        // each through an update instance saved by performUpdate with a null member.
        if (!JcmsUtil.isSameId(recommendation.getWorkspace(), publication.getWorkspace())) {
          final Recommendation updateInstance = (Recommendation) recommendation.getUpdateInstance();
          updateInstance.setWorkspaceId(publication.getWorkspaceId());
          updateInstance.performUpdate(null);
        }
      }
    }
  }
  
  private void deleteRecommendations(final Data data) {
    final RecommendationManager recoMgr = RecommendationManager.getInstance();
    recoMgr.deleteAllRecommendation(data);
    
    // For a member, recommendations it sent and received are also deleted one by one with
    // performDelete and a null member.
    if (data instanceof Member) {
      final Member member = (Member) data;
      recoMgr.getSentRecommendationList(member).stream()
             .forEach(recommendation -> recommendation.performDelete(null));
      
      recoMgr.getReceivedRecommendationSet(member).stream()
             .forEach(recommendation -> recommendation.performDelete(null));
    }
  }
}
