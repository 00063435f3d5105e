/*
 * Creates DBFileDocuments in the default workspace with given reader groups or members, and checks
 * which of them QueryHandler and PublicationCriteria queries return. setUp gives each test a
 * Readers group, a member of it and a member outside it. Documents are created in their own
 * transactions and registered for deletion at tear down. Most results are compared as sets, so
 * only membership counts; the ordering test compares lists.
 */
package com.daldator.jcms.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.DBFileDocument;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcms.media.MediaQueryFilter;
import com.daldator.jcms.test.JcmsTestCase4;
import com.daldator.jcms.test.JcmsTestCaseUtil;
import com.daldator.jcms.workspace.Workspace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

/**
 * Publications stored in the database (DBFileDocument) with read rights, found by the queries of the
 * search and workspace pages (QueryHandler, PublicationCriteria), which apply the read rights and
 * the workspace attachments in SQL.
 */
public class DBPublicationRightsTest extends JcmsTestCase4 {

  private Group readers;
  private Member reader;
  private Member outsider;

  @Before
  public void setUp() {
    readers = JcmsTestCaseUtil.createGroupTx("Readers");
    reader = JcmsTestCaseUtil.createMember("dbreader", readers);
    outsider = JcmsTestCaseUtil.createMember("dboutsider");
  }

  /**
   * A null group or member leaves that reader set null; a document with both null is expected to
   * be readable by every member, as the open document shows.
   */
  private static DBFileDocument createDocument(String title, Group group, Member member) {
    DBFileDocument doc = JcmsTestCaseUtil.getDBFileDocument(admin, defaultWorkspace, title, "upload/docs/text/plain/" + title + ".txt");
    doc.setAuthorizedGroupSet(group == null ? null : new TreeSet<>(Collections.singleton(group)));
    doc.setAuthorizedMemberSet(member == null ? null : new TreeSet<>(Collections.singleton(member)));
    beginTransaction();
    doc.performCreate(admin);
    commitTransaction();
    JcmsTestCaseUtil.deleteOnTearDown(doc);
    return doc;
  }

  /**
   * Queries DBFileDocuments as the given member sees them; a null ws sets no workspace, while a
   * workspace asks for what its pages show.
   */
  private static HashSet<Publication> find(Member member, Workspace ws) {
    QueryHandler qh = new QueryHandler();
    qh.setTypes("DBFileDocument");
    qh.setLoggedMember(member);
    qh.setWorkspace(ws);
    return new HashSet<>(qh.getResultSet());
  }

  private static HashSet<Publication> setOf(Publication... pubs) {
    return new HashSet<>(Arrays.asList(pubs));
  }

  @Test
  public void eachMemberFindsTheDBDocumentsThatHisGroupsOrHimselfMayRead() {
    DBFileDocument open = createDocument("dbopen", null, null);
    DBFileDocument forReaders = createDocument("dbreaders", readers, null);
    DBFileDocument forOutsider = createDocument("dbforoutsider", null, outsider);
    DBFileDocument forMembers = createDocument("dbmembers", defaultGroup, null);

    // The reader gets the open document and the one for its group; the outsider gets the open one
    // and the one naming it; the admin gets all four, including the one for the default group,
    // which neither created member is expected to see.
    assertEquals(setOf(open, forReaders), find(reader, null));
    assertEquals(setOf(open, forOutsider), find(outsider, null));
    assertEquals(setOf(open, forReaders, forOutsider, forMembers), find(admin, null));
    // a member of most groups: the query names the groups that he is not in
    JcmsTestCaseUtil.setProperty("dbpub.search.groups.not-in.limit", "1");
    assertEquals(setOf(open, forReaders), find(reader, null));
  }

  @Test
  public void theWorkspacePagesFindTheDBDocumentsOfTheWorkspaceOrAttachedToIt() {
    DBFileDocument open = createDocument("dbwsopen", null, null);
    DBFileDocument forOutsider = createDocument("dbwsoutsider", null, outsider);

    // In the workspace query, the reader gets only the open document and the admin also gets the
    // one for the outsider.
    assertEquals(setOf(open), find(reader, defaultWorkspace));
    assertEquals(setOf(open, forOutsider), find(admin, defaultWorkspace));
    // contents of other workspaces attached to this one: none here (a second workspace is beyond
    // the default limits)
    assertFalse(defaultWorkspace.getOtherWorkspaceContentList(admin, 0, 10).contains(open));
  }

  @Test
  public void aQueryWithMaxResultsZeroGivesAPageOfTheDefaultSize() {
    DBFileDocument doc = createDocument("dbdefaultpage", null, null);
    // Zero is not an empty page: the query still returns the new document.
    PublicationCriteria criteria = new PublicationCriteria(DBFileDocument.class).setMaxResults(0);
    assertTrue(HibernateUtil.queryPublication(criteria).getResultList().contains(doc));
  }

  @Test
  public void aQueryByTitleRunTwiceKeepsItsOrder() {
    DBFileDocument first = createDocument("dbtitlea", null, null);
    DBFileDocument second = createDocument("dbtitleb", null, null);
    PublicationCriteria criteria = new PublicationCriteria(DBFileDocument.class).setOrder("title");
    List<Publication> once = HibernateUtil.queryPublication(criteria).getResultList();
    // Title order puts dbtitlea before dbtitleb, and a second run of the same criteria must give
    // the same list.
    assertTrue(once.contains(first) && once.indexOf(first) < once.indexOf(second));
    assertEquals(once, HibernateUtil.queryPublication(criteria).getResultList());
  }

  @Test
  public void aRelevanceSearchForAPageOfTwoCutsTheTypeWithoutTheBestHitsToThePage() {
    // Media without a category are kept, so the two media can count as hits.
    JcmsTestCaseUtil.setProperty(MediaQueryFilter.SKIP_UNCATEGORIZED_MEDIA_PROP, "false");
    List<Publication> pubs = new ArrayList<>();
    beginTransaction();
    // Equal scores: the last created come first, so the two media are the best hits
    for (int i = 0; i < 5; i++) {
      String file = "upload/docs/text/plain/bilby" + i + ".txt";
      // Three DB documents, then two media, all with the same word; the search waits until Lucene
      // has indexed all five.
      pubs.add(i < 3 ? JcmsTestCaseUtil.createDBFileDocument(admin, defaultWorkspace, "bilbyword", file)
          : JcmsTestCaseUtil.createMedia(admin, defaultWorkspace, "bilbyword", file));
    }
    commitTransaction();
    JcmsTestCaseUtil.waitForLuceneIndexation(pubs.toArray(new Publication[0]));
    QueryHandler qh = new QueryHandler();
    qh.setText("bilbyword");
    qh.setSort("relevance");
    qh.setLoggedMember(admin);
    PageResult<Publication> page = HibernateUtil.queryPublication(new PublicationCriteria(Publication.class, qh).setMaxResults(2));
    // The total counts all five hits; with a page size of two, the list holds four, both media
    // among them.
    assertEquals(5, page.getTotalSize());
    assertTrue(page.getResultList().containsAll(pubs.subList(3, 5)));
    assertEquals(4, page.getResultList().size());
  }

  @Test
  public void aReaderGroupAddedToAStoredDBDocumentKeepsItsReaderGroups() {
    DBFileDocument doc = createDocument("dbaddgroup", readers, null);
    // Closing the session makes getData load the document anew, so the group is added to a stored
    // instance rather than to the one created here.
    HibernateUtil.closeSession();
    beginTransaction();
    DBFileDocument stored = channel.getData(DBFileDocument.class, doc.getId());
    stored.addAuthorizedGroup(defaultGroup);
    commitTransaction();
    // Both groups must be in the set after the commit, so the earlier group is kept.
    assertEquals(new HashSet<>(Arrays.asList(readers, defaultGroup)), new HashSet<>(stored.getAuthorizedGroupSet()));
  }
}
