/*
 * Sends recommendations of one article through RecommendationHandler, as the form does, then reads
 * them back through RecommendationManager and through RecommendationQueryBuilder in RECEIVED mode.
 * A recommendation reaches a member either directly or through one of the member's groups. Each
 * test starts from new members and a new article, and tearDown deletes every recommendation and
 * alert so that counts do not carry over between tests.
 */
package com.daldator.jcms.recommendation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.recommendation.RecommendationQueryBuilder.SendMode;
import com.daldator.jcms.test.JcmsTestCase4;
import com.daldator.jcms.test.JcmsTestCaseUtil;

import generated.Article;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Recommendations of an article sent through the recommendation form to members and groups, and
 * read back as the alert pages do (RecommendationManager, RecommendationQueryBuilder).
 */
public class RecommendationTest extends JcmsTestCase4 {

  private Group team;
  /**
   * direct belongs to no group, teammate belongs to team, and outsider belongs only to Others,
   * which no recommendation names.
   */
  private Member direct;
  private Member teammate;
  private Member outsider;
  private Article article;

  @Before
  public void setUp() {
    team = JcmsTestCaseUtil.createGroupTx("Team");
    direct = JcmsTestCaseUtil.createMember("recodirect");
    teammate = JcmsTestCaseUtil.createMember("recoteammate", team);
    outsider = JcmsTestCaseUtil.createMember("recooutsider", JcmsTestCaseUtil.createGroupTx("Others"));
    article = JcmsTestCaseUtil.createArticle(admin, defaultWorkspace, true);
  }

  @After
  public void tearDown() {
    JcmsTestCaseUtil.deleteAll(Recommendation.class);
    JcmsTestCaseUtil.deleteAllAlerts();
  }

  /** Sends a recommendation of the article with the form, as the administrator. */
  private Recommendation send(Member member, Group group) throws Exception {
    RecommendationHandler handler = new RecommendationHandler();
    HttpServletRequest request = JcmsTestCaseUtil.getMockHttpServletRequest();
    // The request carries the administrator as the logged member, who acts as the sender.
    request.setAttribute("loggedMember", admin);
    handler.setRequest(request);
    handler.setResponse(JcmsTestCaseUtil.getMockHttpServletResponse());
    handler.setRecommendedDataId(article.getId());
    // A null member or group becomes an empty array, so a recommendation can name members only,
    // groups only, or both.
    handler.setMembers(member == null ? new String[0] : new String[] { member.getId() });
    handler.setGroups(group == null ? new String[0] : new String[] { group.getId() });
    handler.setOpSend("true");
    // validate runs in a transaction committed right after, so the recommendation is stored before
    // any lookup; a false result fails the test here.
    beginTransaction();
    assertTrue(handler.validate());
    commitTransaction();
    // The handler's recommendation field holds what validate created.
    return handler.recommendation;
  }

  private static Set<Recommendation> received(Member recipient) {
    // The results go into a set, so the comparison ignores order.
    return new HashSet<>(new RecommendationQueryBuilder().recipient(recipient).sendMode(SendMode.RECEIVED).getResults().getResultList());
  }

  private static Set<Recommendation> setOf(Recommendation... recos) {
    return new HashSet<>(Arrays.asList(recos));
  }

  @Test
  public void membersReceiveTheRecommendationsSentToThemOrToTheirGroups() throws Exception {
    // toBoth names direct and the group team, so it reaches direct and teammate; toTeammate names
    // teammate alone. That gives teammate 2, direct 1 and outsider 0.
    Recommendation toBoth = send(direct, team);
    Recommendation toTeammate = send(teammate, null);
    RecommendationManager mgr = RecommendationManager.getInstance();

    assertEquals(setOf(toBoth), mgr.getReceivedRecommendationSet(direct));
    assertEquals(setOf(toBoth, toTeammate), mgr.getReceivedRecommendationSet(teammate));
    assertEquals(Collections.emptySet(), mgr.getReceivedRecommendationSet(outsider));
    assertEquals(2, mgr.getReceivedRecommendationCount(article, teammate));
    // Over several members the result is the union: outsider adds nothing and teammate brings
    // both.
    assertEquals(setOf(toBoth, toTeammate), mgr.getReceivedRecommendationSet(article, new HashSet<>(Arrays.asList(outsider, teammate))));

    // the alert page: a recommendation without groups still reaches its direct recipient
    assertEquals(setOf(toBoth), received(direct));
    assertEquals(setOf(toBoth, toTeammate), received(teammate));
    assertEquals(Collections.emptySet(), received(outsider));
  }

  @Test
  public void aMemberWithoutGroupsReceivesOnlyTheRecommendationsSentToThem() throws Exception {
    // direct is reached only by this one; the second recommendation names teammate and team, and
    // direct is in neither, so direct's count is 1.
    Recommendation toDirect = send(direct, null);
    send(teammate, team);
    RecommendationManager mgr = RecommendationManager.getInstance();

    assertEquals(1, mgr.getReceivedRecommendationCount(article, direct));
    assertEquals(setOf(toDirect), mgr.getReceivedRecommendationSet(article, direct));
  }
}
