/*
 * Exercises publication search inside the test channel. Helpers create articles as the admin,
 * schedule their deletion at teardown and wait for their indexing, then run QueryHandler searches
 * as a given member. Each test uses its own invented keyword, so its hits do not mix with those of
 * other tests. indexHits reads the Lucene index of each channel language directly, to wait until a
 * deletion has left the index rather than relying on search results.
 */
package com.daldator.jcms.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.Category;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.QueryResultSet;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.handler.AllMemberQueryHandler;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcms.test.JcmsTestCase4;
import com.daldator.jcms.test.JcmsTestCaseUtil;

import generated.Article;

import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.TermQuery;
import org.junit.Test;

/**
 * Publications created through the program are indexed by the search listener that the Channel
 * registers, and found by the text queries of the search pages (QueryHandler through QueryManager
 * and LucenePublicationSearchEngine), with the type, category and read right filters.
 */
public class PublicationSearchTest extends JcmsTestCase4 {

  /**
   * Only builds the article, with the same title in en and fr; create stores it.
   */
  private static Article createArticle(String title) {
    Article art = JcmsTestCaseUtil.getArticle(admin, defaultWorkspace);
    art.setTitle("en", title);
    art.setTitle("fr", title);
    return art;
  }

  private static Article create(Article art) {
    // Stores it, registers it for deletion at teardown, and waits for its indexation before
    // returning, so the tests search only afterwards.
    art.performCreate(admin);
    JcmsTestCaseUtil.deleteOnTearDown(art);
    JcmsTestCaseUtil.waitForLuceneIndexation(art);
    return art;
  }

  /**
   * Sets the text and the member whose rights filter the results; mode, types, categories and
   * status are left at their defaults.
   */
  private static QueryHandler query(String text, Member member) {
    QueryHandler qh = new QueryHandler();
    qh.setText(text);
    qh.setLoggedMember(member);
    return qh;
  }

  private static QueryResultSet search(String text, String mode, Member member) {
    QueryHandler qh = query(text, member);
    // A null mode keeps the default, which the test of text modes treats as all words.
    qh.setMode(mode);
    return qh.getResultSet();
  }

  private static long indexHits(String id) throws Exception {
    // The cast expects the channel's engine to be the Lucene one; any other engine throws
    // ClassCastException.
    LucenePublicationSearchEngine engine = (LucenePublicationSearchEngine) channel.getQueryManager().getPublicationSearchEngine();
    long hits = 0;
    for (String lang : channel.getLanguageList()) {
      SearcherManager sm = engine.getSearcherManager(lang);
      // Refreshes before acquiring, so changes already committed to the index are seen.
      sm.maybeRefreshBlocking();
      IndexSearcher is = sm.acquire();
      try {
        hits += is.search(new TermQuery(new Term("_id_", id)), 10).totalHits;
      } finally {
        // Each acquire is matched by a release in finally, even when the search throws.
        sm.release(is);
      }
    }
    // Summed over every language, so the result is zero only when no language's index holds the
    // id.
    return hits;
  }

  @Test
  public void createdPublicationIsFoundAndDeletedOneIsNot() throws Exception {
    Article art = create(createArticle("Quokkaword alpha"));
    assertTrue(search("quokkaword", null, admin).contains(art));

    art.performDelete(admin);
    // Polls up to 150 times with 100 ms pauses, about 15 seconds, and stops once no index holds
    // the id; the assertion below fails if that never happens.
    for (int i = 0; i < 150 && indexHits(art.getId()) > 0; i++) {
      Thread.sleep(100);
    }
    assertEquals("the deleted publication stays in the index", 0, indexHits(art.getId()));
    assertFalse(search("quokkaword", null, admin).contains(art));
  }

  @Test
  public void queryTextModes() {
    Article alpha = create(createArticle("Wombatword alpha"));
    Article beta = create(createArticle("Wombatword beta"));

    // all words (default), with right truncation
    QueryResultSet all = search("wombatw beta", null, admin);
    // wombatw matches wombatword by truncation and both words are required, so only beta matches.
    assertTrue(all.contains(beta));
    assertFalse(all.contains(alpha));
    // any word
    QueryResultSet any = search("alpha beta", "any", admin);
    assertTrue(any.contains(alpha) && any.contains(beta));
    // exact phrase: the words in another order do not match
    assertTrue(search("wombatword alpha", "exact", admin).contains(alpha));
    assertFalse(search("alpha wombatword", "exact", admin).contains(alpha));
    // advanced: the Lucene syntax, operators and wildcards
    QueryResultSet adv = search("wombat* AND NOT beta", "advanced", admin);
    assertTrue(adv.contains(alpha));
    assertFalse(adv.contains(beta));
    // a syntax error is reported to the search page, not thrown
    HttpServletRequest request = JcmsTestCaseUtil.getMockHttpServletRequest();
    // The text decodes to title:(wombatword, an unclosed parenthesis in the advanced syntax.
    QueryHandler qh = new QueryHandler("text=title%3A%28wombatword&mode=advanced", request);
    qh.setLoggedMember(admin);
    qh.getResultSet();
    // The syntax error shows up as a warning on the request, and getResultSet returns normally.
    assertNotNull(JcmsContext.getWarningMsg(request));
    // in the other modes the operators are plain text
    assertTrue(search("wombatword (alpha", null, admin).contains(alpha));
  }

  @Test
  public void typeAndCategoryFilters() {
    // Two new categories under the root; only cat gets an article, so other has no match.
    Category cat = JcmsTestCaseUtil.createCategory("Koalacat", channel.getRootCategory());
    Category other = JcmsTestCaseUtil.createCategory("Koalaother", channel.getRootCategory());
    Article art = createArticle("Koalaword one");
    // The category is added before create, so the stored and indexed article already carries it.
    art.addCategory(cat);
    art = create(art);
    Article plain = create(createArticle("Koalaword two"));

    QueryHandler qh = query("koalaword", admin);
    qh.setCids(cat.getId());
    QueryResultSet inCat = qh.getResultSet();
    assertTrue(inCat.contains(art));
    assertFalse(inCat.contains(plain));

    qh = query("koalaword", admin);
    qh.setCids(other.getId());
    assertTrue(qh.getResultSet().isEmpty());

    qh = query("koalaword", admin);
    // The keyword only appears in articles, so restricting to SmallNews leaves nothing.
    qh.setTypes("SmallNews");
    assertTrue(qh.getResultSet().isEmpty());

    qh = query("koalaword", admin);
    qh.setTypes("Article");
    QueryResultSet articles = qh.getResultSet();
    assertTrue(articles.contains(art) && articles.contains(plain));
  }

  @Test
  public void readRightsAreApplied() {
    Member reader = JcmsTestCaseUtil.createMember("searchreader");
    Article restricted = createArticle("Dingoword restricted");
    TreeSet<Member> readers = new TreeSet<Member>();
    readers.add(admin);
    // Only admin is authorized to read this article, so reader must not find it.
    restricted.setAuthorizedMemberSet(readers);
    restricted = create(restricted);
    Article open = create(createArticle("Dingoword open"));
    Article expired = createArticle("Dingoword expired");
    // Status 10 keeps this article out of the default search, as the assertions below show.
    expired.setPstatus(10);
    expired = create(expired);

    QueryResultSet forReader = search("dingoword", null, reader);
    assertTrue(forReader.contains(open));
    assertFalse(forReader.contains(restricted));
    assertFalse(forReader.contains(expired));
    QueryResultSet forAdmin = search("dingoword", null, admin);
    assertTrue(forAdmin.contains(open) && forAdmin.contains(restricted));
    // only visible states by default; an expired publication is readable by workers only
    assertFalse(forAdmin.contains(expired));
    QueryHandler qh = query("dingoword", admin);
    // Asking for status 10 explicitly brings the article back for the admin but not for the
    // reader.
    qh.setPstatus("10");
    assertTrue(qh.getResultSet().contains(expired));
    qh = query("dingoword", reader);
    qh.setPstatus("10");
    assertTrue(qh.getResultSet().isEmpty());
  }

  @Test
  public void membersAreFoundByName() throws Exception {
    Member mbr = JcmsTestCaseUtil.createMember("platypuslogin");
    // Renamed through an update instance, then reloaded from the channel, so the search result is
    // compared with the stored member.
    Member upd = (Member) mbr.getUpdateInstance();
    upd.setName("Platypusname");
    upd.performUpdate(admin);
    mbr = channel.getMember(mbr.getId());
    JcmsTestCaseUtil.waitForMemberLuceneIndexation(mbr);

    AllMemberQueryHandler mqh = new AllMemberQueryHandler();
    mqh.setText("platypusname");
    mqh.setLoggedMember(admin);
    assertTrue(mqh.getPageResult().getResultList().contains(mbr));
  }

  @Test
  public void aQueryWithoutTypesThatReplacesFileDocumentsFindsTheArticle() {
    Article art = create(createArticle("Numbatword one"));
    // as the query tag builds it when no types are given
    QueryHandler qh = query("numbatword", admin);
    // The cast passes the null as a null array of types rather than as a single null type name.
    qh.setTypes((String[]) null);
    qh.setReplaceFileDoc(true);
    assertTrue(qh.getResultSet().contains(art));
  }
}
