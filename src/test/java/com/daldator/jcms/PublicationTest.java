/*
 * Runs the publication life cycle against the channel. setUp builds a writers group with two
 * members, a member outside it, and a category whose use is limited to the writers; createArticle
 * files an article by the author in that category. The tests check the stores and indexes that
 * reflect each write, and the update, delete and read checks for the different members. They also
 * cover the file processing of new documents, the file and link indexes after an update, and the
 * strong lock cache. Tests that change shared state, such as action components, properties or
 * locks, undo it in a finally block.
 */
package com.daldator.jcms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.fileprocessor.FPUtil;
import com.daldator.jcms.fileprocessor.ProcessingEvent;
import com.daldator.jcms.fileprocessor.processingmanagement.FileProcessorManager;
import com.daldator.jcms.fileprocessor.processingmanagement.ProcessingStatus;
import com.daldator.jcms.fileprocessor.repository.Repository;
import com.daldator.jcms.fileprocessor.test.SampleProcessor;
import com.daldator.jcms.test.JcmsTestCase4;
import com.daldator.jcms.test.JcmsTestCaseUtil;
import com.daldator.jcms.workspace.WorkspaceTest;
import com.daldator.util.JProperties;
import com.daldator.util.Util;

import generated.Article;
import generated.PortletIndicator;
import generated.SmallNews;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

/**
 * Articles of the default workspace written by its workers: creation with categories, update,
 * deletion, and who may read, update or delete them; the processing of a new document.
 */
public class PublicationTest extends JcmsTestCase4 {

  private Group writers;
  private Member author;
  private Member other;
  private Member outsider;
  private Category topic;

  @Before
  public void setUp() {
    // author and other are both in writers. outsider belongs to no group, so it is the member that
    // rights can exclude.
    writers = WorkspaceTest.createWriters("Writers", false);
    author = JcmsTestCaseUtil.createMember("author", writers);
    other = JcmsTestCaseUtil.createMember("other", writers);
    outsider = JcmsTestCaseUtil.createMember("outsider");
    topic = new Category();
    topic.setName("Topic");
    topic.setParent(channel.getRootCategory());
    // Limiting the category's use to writers makes it usable by author and other.
    topic.setUseGroupSet(new HashSet<>(Collections.singleton(writers)));
    JcmsTestCaseUtil.checkAndCreate(topic, null, admin);
  }

  private Article createArticle() {
    Article article = JcmsTestCaseUtil.getArticle(author, defaultWorkspace);
    article.setCategories(new Category[] { topic });
    // The article is created by the author, not the admin, so the author's own rights must allow
    // it.
    JcmsTestCaseUtil.checkAndCreate(article, null, author);
    return article;
  }

  @Test
  public void aWorkerCreatesUpdatesAndDeletesHisArticle() throws Exception {
    Article article = createArticle();
    assertSame(article, channel.getPublication(article.getId()));
    assertTrue(defaultWorkspace.getPubSet().contains(article));
    assertTrue(topic.getPublicationSet(Article.class).contains(article));

    Date mdate = article.getMdate();
    int minorVersion = article.getMinorVersion();
    // The pause makes the update's modification date strictly later than the one read before it.
    Thread.sleep(10);
    JcmsTestCaseUtil.checkAndUpdate(article, (Article update) -> update.setTitle("en", "Updated"), author);
    assertEquals("Updated", article.getTitle("en"));
    // An update raises the minor version by exactly one.
    assertEquals(minorVersion + 1, article.getMinorVersion());
    assertTrue(article.getMdate().after(mdate));

    // The delete removes the article from the channel, the workspace's publication set and the
    // category's index.
    assertTrue(article.checkAndPerformDelete(author, new HashMap<>()).isOK());
    assertNull(channel.getData(article.getId()));
    assertFalse(defaultWorkspace.getPubSet().contains(article));
    assertFalse(topic.getPublicationSet(Article.class).contains(article));
  }

  @Test
  public void onlyItsAuthorAndTheAdministratorsUpdateOrDeleteAnArticle() {
    Article article = createArticle();
    Article update = (Article) article.getUpdateInstance();
    update.setTitle("en", "Changed");
    // other shares the author's group and workspace and is still forbidden to update or delete.
    // The administrator passes both checks.
    assertSame(ControllerStatus.FORBIDDEN, update.checkUpdate(other, new HashMap<>()));
    assertSame(ControllerStatus.FORBIDDEN, article.checkDelete(other, new HashMap<>()));
    assertTrue(update.checkUpdate(admin, new HashMap<>()).isOK());
    assertTrue(article.checkDelete(admin, new HashMap<>()).isOK());

    // no publication outside one's workspace or rights, nor in a category one may not use
    assertSame(ControllerStatus.FORBIDDEN, JcmsTestCaseUtil.getArticle(outsider, defaultWorkspace).checkCreate(outsider, new HashMap<>()));
    SmallNews news = new SmallNews();
    news.setWorkspace(defaultWorkspace);
    news.setAuthor(author);
    news.setTitle("en", "News");
    // A SmallNews by the same author in the same workspace is forbidden, while an Article passes.
    assertSame(ControllerStatus.FORBIDDEN, news.checkCreate(author, new HashMap<>()));
    Article elsewhere = JcmsTestCaseUtil.getArticle(author, defaultWorkspace);
    elsewhere.setCategories(new Category[] { JcmsTestCaseUtil.createCategory("Closed", channel.getRootCategory()) });
    // A category the author may not use gives its own message rather than a plain forbidden
    // status.
    assertEquals("msg.edit.use-cat-forbidden", elsewhere.checkCreate(author, new HashMap<>()).getProp());
  }

  @Test
  public void readRightsAndAnInvisibleStateHideAnArticleFromOutsiders() {
    Article article = createArticle();
    assertTrue(article.canBeReadBy(outsider));

    // Limiting readers to writers hides the article from outsider, and RightInfo gives the group
    // rights as the reason.
    JcmsTestCaseUtil.checkAndUpdate(article, (Article update) -> update.setAuthorizedGroupSet(new TreeSet<>(Collections.singleton(writers))), author);
    RightInfo info = new RightInfo();
    assertFalse(article.canBeReadBy(outsider, true, info));
    assertEquals(RightInfo.Explanation.PUBLICATION_MBR_GRP_RIGHTS, info.getExplanation());
    assertTrue(article.canBeReadBy(other));
    assertTrue(article.canBeReadBy(admin));

    JcmsTestCaseUtil.checkAndUpdate(article, (Article update) -> {
      update.setAuthorizedGroupSet(null);
      // Next the group restriction is removed and the status set to 10. The outsider is refused
      // again, now for the state, while other and the author can still read it.
      update.setPstatus(10);
    }, author);
    info = new RightInfo();
    assertFalse(article.canBeReadBy(outsider, true, info));
    assertEquals(RightInfo.Explanation.PUBLICATION_NOT_IN_VISIBLE_STATE, info.getExplanation());
    assertTrue(article.canBeReadBy(other));
    assertTrue(article.canBeReadBy(author));
  }

  /**
   * A new document is handed to the file processing of the upload folder: ignored while no
   * component takes its extension, parsed (its text written beside it, then indexed) by one that
   * does.
   */
  @Test
  public void aNewDocumentIsProcessedByTheUploadRepository() throws Exception {
    Repository upload = FPUtil.getJCMSMainRepository();
    // The test needs the main repository to be indexable.
    assertTrue(upload.isIndexable());
    FileDocument plain = JcmsTestCaseUtil.createFileDocument(admin, defaultWorkspace, "Plain", null);
    waitProcessed(upload, plain.getFile());
    // The newest event of the repository must be the one for this file.
    ProcessingEvent event = Util.getLast(upload.getEventList());
    assertEquals(plain.getFile(), event.getFile());
    assertSame(ProcessingStatus.IGNORED, event.getStatus());

    // Registering a processor for the parseme extension makes the next such document get parsed.
    // The finally removes the processor so other tests see the repository unchanged.
    upload.addActionComponent(SampleProcessor.class, new String[] { "parseme" });
    try {
      FileDocument parsed = JcmsTestCaseUtil.createFileDocument(admin, defaultWorkspace, "Parsed", "upload/docs/application/octet-stream/process.parseme");
      waitProcessed(upload, parsed.getFile());
      // Success shows as a text file next to the document and a successful indexing status.
      assertTrue(FPUtil.getAssociatedTextFile(parsed.getFile()).exists());
      assertSame(ProcessingStatus.SUCCESSFUL, upload.getFileProcessingInfo(parsed.getFile()).getIndexingStatusEnum());
    } finally {
      upload.removeActionComponent(SampleProcessor.class);
    }
  }

  /** A replaced file and a changed link are indexed under their new value, not the old one. */
  @Test
  public void replacedFileAndLinkAreIndexedUnderTheirNewValue() {
    FileDocument doc = JcmsTestCaseUtil.createFileDocument(admin, defaultWorkspace, "Doc", null);
    String oldFile = doc.getFilename();
    FileDocument updDoc = (FileDocument) doc.getUpdateInstance();
    // After the file is replaced, the index holds the document under the new file name only.
    updDoc.setFilename(JcmsTestCaseUtil.createFile(null));
    updDoc.performUpdate(admin);
    assertTrue(channel.getFileIndexedDataSet(updDoc.getFilename()).contains(doc));
    assertTrue(Util.isEmpty(channel.getFileIndexedDataSet(oldFile)));

    Article first = createArticle();
    Article second = createArticle();
    PortletIndicator indicator = new PortletIndicator();
    indicator.setTitle("Indicator");
    indicator.setAuthor(admin);
    indicator.setWorkspace(defaultWorkspace);
    indicator.setPublicationLink(first);
    indicator.performCreate(admin);
    JcmsTestCaseUtil.deleteOnTearDown(indicator);
    PortletIndicator updIndicator = (PortletIndicator) indicator.getUpdateInstance();
    // The same check for a link: after the update the indicator is indexed under second and no
    // longer under first.
    updIndicator.setPublicationLink(second);
    updIndicator.performUpdate(admin);
    assertTrue(channel.getLinkIndexedDataSet(second, PortletIndicator.class).contains(indicator));
    assertTrue(Util.isEmpty(channel.getLinkIndexedDataSet(first, PortletIndicator.class)));
  }

  /**
   * Polls the processing queue every 100 ms, at most 100 times (about 10 seconds), then fails if
   * the file is still queued.
   */
  private static void waitProcessed(Repository repository, File file) throws InterruptedException {
    for (int i = 0; i < 100 && FileProcessorManager.getInstance().queueContains(repository, null, file); i++) {
      Thread.sleep(100);
    }
    assertFalse(FileProcessorManager.getInstance().queueContains(repository, null, file));
  }

  /** A document that its own read rights open to a member stays readable when a closed portlet links it. */
  @Test
  public void aDocumentOpenedByItsOwnRightsStaysReadableWhenAClosedPortletLinksIt() {
    FileDocument doc = JcmsTestCaseUtil.createFileDocument(admin, defaultWorkspace, "Doc", null);
    JcmsTestCaseUtil.addReadRights(doc, outsider);
    PortletIndicator indicator = new PortletIndicator();
    indicator.setTitle("Indicator");
    indicator.setAuthor(admin);
    indicator.setWorkspace(defaultWorkspace);
    indicator.setPublicationLink(doc);
    // The indicator linking the document is closed to outsider, but the document's own read rights
    // still let outsider read it.
    indicator.setAuthorizedGroupSet(new TreeSet<>(Collections.singleton(writers)));
    indicator.performCreate(admin);
    JcmsTestCaseUtil.deleteOnTearDown(indicator);
    assertFalse(indicator.canBeReadBy(outsider));
    assertTrue(doc.canBeReadBy(outsider));
  }

  /** With more locks than the lock cache keeps, a lock that it dropped still shows. */
  @Test
  public void aLockThatTheFullLockCacheDroppedStillShows() {
    StrongLockManager manager = StrongLockManager.getInstance();
    JProperties props = new JProperties();
    // The cache keeps one entry, so locking two articles forces one of them out.
    props.put(StrongLockManager.CACHE_ENABLED_PROP, "true");
    props.put(StrongLockManager.CACHE_MAX_ENTRIES_PROP, "1");
    JcmsTestCaseUtil.setProperties(props);
    Article first = createArticle();
    Article second = createArticle();
    try {
      manager.resetCache();
      // Locks are taken inside a transaction, and both must show as locked even though the cache
      // holds only one.
      beginTransaction();
      manager.lock(first, author);
      manager.lock(second, author);
      commitTransaction();
      assertTrue(first.isStrongLocked());
      assertTrue(second.isStrongLocked());
    } finally {
      // Unlocks both, restores the properties and empties the cache so later tests start with the
      // default lock settings.
      beginTransaction();
      manager.unlock(first);
      manager.unlock(second);
      commitTransaction();
      JcmsTestCaseUtil.restoreProperties(props.keySet());
      manager.resetCache();
    }
  }
}
