/*
 * Each test runs with three members: an author in one writers group, a validator in a second group
 * and an outsider in none. After each test the article workflow of the default workspace goes back
 * to the default one, with an empty role map. State changes go through
 * ValidateStateChangePublicationHandler on a mock request, as a form submit would. The test then
 * rereads the stored publication to see whether the change took effect, and canBeReadBy shows who
 * may read it in each state.
 */
package com.daldator.jcms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.handler.ValidateStateChangePublicationHandler;
import com.daldator.jcms.test.JcmsTestCase4;
import com.daldator.jcms.test.JcmsTestCaseUtil;
import com.daldator.jcms.test.MockHttpServletRequest;
import com.daldator.jcms.workspace.WKRole;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcms.workspace.WorkspaceTest;

import generated.Article;

import java.util.Collections;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * State changes of articles through the workflow of their workspace: the default workflow, and the
 * "validation" workflow of WEB-INF/data/workflows, whose drafts only a validator publishes.
 */
public class WorkflowTest extends JcmsTestCase4 {

  private Member author;
  private Member validator;
  private Member outsider;

  @Before
  public void setUp() {
    author = JcmsTestCaseUtil.createMember("author", WorkspaceTest.createWriters("Writers", false));
    validator = JcmsTestCaseUtil.createMember("validator", WorkspaceTest.createWriters("Validators", true));
    outsider = JcmsTestCaseUtil.createMember("outsider");
  }

  @After
  public void restoreDefaultWorkflow() {
    // With a null role the helper sets an empty role map, so later tests start from the default
    // workflow and no roles.
    setArticleWorkflow(WorkflowManager.getInstance().getDefaultWorkflow(), null);
  }

  private static void setArticleWorkflow(Workflow workflow, WKRole validatorRole) {
    // The workspace changes through an update instance, and a new role map is set each time.
    Workspace update = (Workspace) defaultWorkspace.getUpdateInstance();
    update.setTypeWorkflow(Article.class, workflow);
    HashMap<String, WKRole> roleMap = new HashMap<>();
    if (validatorRole != null) {
      // Maps the workflow's role with id validator, keyed by that role's id, to the given
      // workspace role. This assumes the workflow defines a role with that id.
      roleMap.put(workflow.getRoleByRoleId("validator").getId(), validatorRole);
    }
    update.setRoleMap(roleMap);
    // The update must succeed, so a failing setup stops the test here.
    assertTrue(update.checkAndPerformUpdate(admin, new HashMap<>()).isOK());
  }

  /** The validation workflow for the articles of the default workspace, the validator in its role. */
  private Workflow useValidationWorkflow() {
    Workflow workflow = WorkflowManager.getInstance().getWorkflow("validation");
    // A workspace role holding only the validator is created, then mapped to the workflow's
    // validator role.
    WKRole role = new WKRole();
    role.addMember(validator);
    role.setWorkspace(defaultWorkspace);
    JcmsTestCaseUtil.checkAndCreate(role, null, admin);
    setArticleWorkflow(workflow, role);
    return workflow;
  }

  private Article createArticle(int pstatus) {
    Article article = JcmsTestCaseUtil.getArticle(author, defaultWorkspace);
    // The state is set before creation, so the article is stored directly in that state.
    article.setPstatus(pstatus);
    JcmsTestCaseUtil.checkAndCreate(article, null, author);
    return article;
  }

  /** Asks for a new state as the state change form does in a request, and gives the publication as stored then. */
  private static Publication changeState(Publication pub, Member member, int pstatus) throws Exception {
    ValidateStateChangePublicationHandler handler = new ValidateStateChangePublicationHandler();
    MockHttpServletRequest request = (MockHttpServletRequest) JcmsTestCaseUtil.getMockHttpServletRequest();
    // The handler reads the acting member from the loggedMember attribute. pstatus is given both
    // in the query string and on the handler.
    request.setAttribute("loggedMember", member);
    request.setQueryString("pstatus=" + pstatus);
    handler.setRequest(request);
    handler.setResponse(JcmsTestCaseUtil.getMockHttpServletResponse());
    handler.setInternalClass(pub.getClass());
    handler.setId(pub.getId());
    handler.setPstatus(pstatus);
    handler.setOpUpdate("true");
    // validate runs inside a transaction. Whether it accepts or refuses, the publication is reread
    // from the channel, so the caller sees the stored state.
    beginTransaction();
    handler.validate();
    commitTransaction();
    return channel.getPublication(pub.getId());
  }

  @Test
  public void theAuthorExpiresHisArticleInTheDefaultWorkflow() throws Exception {
    Article article = createArticle(0);
    assertSame(WorkflowManager.getInstance().getDefaultWorkflow(), article.getWorkflow());
    assertTrue(article.canBeReadBy(outsider));

    // Moving to 10 sets an expiry date, and the outsider can then no longer read the article.
    Publication expired = changeState(article, author, 10);
    assertEquals(10, expired.getPstatus());
    assertNotNull(expired.getEdate());
    assertFalse(expired.canBeReadBy(outsider));
  }

  @Test
  public void aValidatorPublishesADraftOfTheValidationWorkflow() throws Exception {
    Workflow workflow = useValidationWorkflow();
    assertSame(workflow, defaultWorkspace.getWorkflow(Article.class));
    // The draft starts in the workflow's initial state, -100. In that state the validator can read
    // it and the outsider cannot.
    Article draft = createArticle(workflow.getInitState().getPstatus());
    assertEquals(-100, draft.getPstatus());
    assertFalse(draft.canBeReadBy(outsider));
    assertTrue(draft.canBeReadBy(validator));

    Publication published = changeState(draft, validator, 0);
    assertEquals(0, published.getPstatus());
    // The last workflow note records who made the change, the state it left and that the vote was
    // final.
    WFNote note = WorkflowManager.getInstance().getLastWFNote(published);
    assertSame(validator, note.getAuthor());
    assertEquals(-100, note.getPrevPstatus());
    assertTrue(note.getFinalVote());
    assertTrue(published.canBeReadBy(outsider));
  }

  @Test
  public void noStateChangeOutsideTheTransitionsAndRolesOfTheWorkflow() throws Exception {
    Workflow workflow = useValidationWorkflow();
    Article draft = createArticle(-100);

    // the author has no role in the draft state: his request is refused and the draft stays
    RightInfo info = new RightInfo();
    // RightInfo receives the reason for the refusal.
    assertFalse(author.canWorkOn(draft, info));
    assertEquals(RightInfo.Explanation.CANNOT_WORK_IN_STATE, info.getExplanation());
    // The handler is asked anyway and leaves the draft at -100.
    assertEquals(-100, changeState(draft, author, 0).getPstatus());

    // the validator may only publish it, no transition leads a draft to the expired state
    assertEquals(Collections.singleton(workflow.getState(0)), draft.getNextWFStateSet(validator));
    // The first element of the returned array is the verdict as a Boolean. The arguments are the
    // member, the target state and the current state.
    assertFalse((Boolean) draft.checkStateChange(validator, 10, -100)[0]);
    assertTrue((Boolean) draft.checkStateChange(validator, 0, -100)[0]);
    // an administrator of the workspace may go to any state
    assertEquals(workflow.getStateSet(), draft.getNextWFStateSet(admin));
  }
}
