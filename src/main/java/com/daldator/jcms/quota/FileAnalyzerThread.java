/*
 * Measures the disk use of file documents, for one workspace or the whole site, and sums the bytes
 * per content type into a shared result. execute builds a tree of document classes and attaches to
 * each node its in-memory documents and open database scrolls. It then walks the tree bottom-up,
 * turning each node's files into batches submitted to the quota manager's pool. Each
 * InternalFileAnalyzerTask adds the sizes of existing files into fileResult. A set of analyzed ids
 * keeps a document from being batched twice, and a counter of finished files drives the
 * completeness percentage.
 */
package com.daldator.jcms.quota;

import com.daldator.jcms.AssociatedFilesManager;
import com.daldator.jcms.Channel;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.FileSize;
import com.daldator.jcms.Publication;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.db.DBDataRevisionManager;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.DateUtil;
import com.daldator.util.TreeNode;
import com.daldator.util.Util;

import java.io.File;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class FileAnalyzerThread {

  private static Logger logger = Logger.getLogger(FileAnalyzerThread.class);
  private static Channel channel = Channel.getChannel();

  private Workspace workspace = null;
  private WorkspaceFileSizeResult fileResult = new WorkspaceFileSizeResult();
  /**
   * Holds plain document ids for stored documents and "rowId_SimpleName" keys for database rows.
   * It is filled on the thread that runs execute, while tasks are being built.
   */
  private Set<String> alreadyAnalyzedIdSet = Collections.synchronizedSet(new HashSet<>());
  /**
   * Sum of the file counts returned by finished tasks; divided by nbTotalElement to give
   * completeness.
   */
  private AtomicInteger counter = new AtomicInteger(0);

  /**
   * Read from other threads through getCompleteness. It ends at 100 on every path out of execute.
   */
  private volatile int completeness = 0;
  /**
   * Documents plus database rows counted before any task starts. Stored-document batches also hold
   * version files, so task counts can exceed it.
   */
  private long nbTotalElement = 0;
  private String scopeMsg = null;

  public FileAnalyzerThread(Workspace ws) {
    workspace = ws;
    scopeMsg = (ws == null) ? "all the site" : "'" + ws.getTitle() + "' (" + ws.getId() + ")";
  }

  public int getCompleteness() {
    return completeness;
  }

  public void execute() {
    // If the site is not started, nothing is measured and no end handler runs. Completeness still
    // goes to 100, so anyone polling sees the run as finished.
    if (!channel.isAvailable() || channel.isFailSafeMode()) {
      logger.debug("Site not started properly, skip file analysis...");
      completeness = 100;
      return;
    }

    long startTime = System.currentTimeMillis();

    try {
      if (logger.isDebugEnabled()) {
        logger.debug("Starting files quota analysis for " + scopeMsg);
      }

      // Count queries and scrolls run inside the current transaction, which is started here if
      // none is active.
      if (!HibernateUtil.hasActiveTransaction()) {
        HibernateUtil.beginTransaction();
      }
      completeness = 0;

      // Prepare the workers by building the class tree
      ClassTreeNode rootClassTree = QuotaUtil.getSubClassTree(FileDocument.class);
      if (logger.isTraceEnabled()) {
        logger.trace("Dump  returned Class tree from " + FileDocument.class + " for " + scopeMsg);
        logger.trace(QuotaUtil.dumpClassTreeNode(rootClassTree));
      }

      // Returns the size of the root node's own set; the recursion fills the subclass nodes too.
      int nbJstoreDocument = addJStoreContentToNode(rootClassTree);
      if (logger.isDebugEnabled()) {
        logger.debug("Number of document for " + scopeMsg + " : " + nbJstoreDocument);
      }

      // Opens scrolls on each concrete database class and on its revision class; their row counts
      // add into the total.
      int nbDbDocument = addDbDocumentResultToNode(rootClassTree);
      if (logger.isDebugEnabled()) {
        logger.debug("Number of DB document for " + scopeMsg + " : " + nbDbDocument);
      }

      Collection<Future<Integer>> futureCollection = prepareWorkers(rootClassTree, nbJstoreDocument, nbDbDocument);

      // Every scroll has already been read to its end on this thread while tasks were built, so
      // the session can close now. The tasks hold only file paths.
      HibernateUtil.rollbackTransaction(); // just in case
      HibernateUtil.closeSession();

      // Child nodes' tasks were already awaited inside prepareWorkers; this waits for the root
      // node's own tasks.
      waitForFutureEnd(futureCollection);

      long duration = System.currentTimeMillis() - startTime;

      logger.info("Files quota analysis of " + scopeMsg + " processed in " + DateUtil.formatDuration(duration));

      // Handle file analyzer end
      if (workspace == null) {
        // A site-wide result goes to the quota manager and a workspace result to its workspace.
        // Neither handler runs when an exception is caught below.
        QuotaManager.getInstance().handleFileAnalyzeEnd(fileResult);
      } else {
        workspace.handleFileAnalyzeEnd(fileResult);
      }

    } catch (Throwable e) {
      logger.warn("Exception occured during files quota analysis of " + scopeMsg, e);

      HibernateUtil.rollbackTransaction();
    } finally {
      completeness = 100;
      HibernateUtil.closeSession();
    }
  }

  /**
   * Polls every 100 ms until no future is still running. Each finished future is removed and its
   * file count added to counter. Example: with nbTotalElement 2000, a task returning 1000 sets
   * completeness to round(100 × 1000 / 2000) = 50. A future whose get throws is logged, adds
   * nothing and stays in the collection.
   */
  private void waitForFutureEnd(Collection<Future<Integer>> futureCollection) {
    boolean analyzeEnded = false;
    while (!analyzeEnded) {
      analyzeEnded = true;

      for (Iterator<Future<Integer>> iterator = futureCollection.iterator(); iterator.hasNext();) {
        Future<Integer> future = iterator.next();
        if (future.isDone()) {
          try {
            Integer i = future.get();
            completeness = (int) Math.round(100.0 * ((float) counter.addAndGet(i) / nbTotalElement));

            // Capped, because version files make the finished count larger than the up-front
            // total.
            if (completeness > 100) {
              completeness = 100;
            }

            iterator.remove();
          } catch (InterruptedException e) {
            logger.error(e);
          } catch (ExecutionException e) {
            logger.error(e);
          }
        } else {
          analyzeEnded = false;
        }
      }
      try {
        // An interrupt during the sleep is ignored, so only finished futures end the loop.
        Thread.sleep(100);
      } catch (InterruptedException e) {
      }
    }
  }

  @SuppressWarnings({ "rawtypes", "unchecked" })
  private int addJStoreContentToNode(ClassTreeNode linkedClassNode) {
    Class clazz = linkedClassNode.getLinkedClass();
    for (TreeNode treeNode : linkedClassNode.getTreeChildren()) {
      addJStoreContentToNode((ClassTreeNode) treeNode);
    }

    if (Modifier.isAbstract(clazz.getModifiers())) {
      return Util.getSize(linkedClassNode.getDocSet());
    }

    // go up in class tree to affect documents to each class node
    Set<? extends Publication> publicationSet = null;
    if (workspace != null) {
      publicationSet = workspace.getPublicationSet(clazz);
    } else {
      if (!DBData.class.isAssignableFrom(clazz)) {
        publicationSet = channel.getDataSet(clazz);
      }
    }
    Set<FileDocument> pubSet = linkedClassNode.getDocSet();
    if (publicationSet != null) {
      for (Publication pub : publicationSet) {
        // Each publication is cast to FileDocument, so a class's publication set must hold file
        // documents only.
        pubSet.add((FileDocument) pub);
      }
    }
    return Util.getSize(pubSet);
  }

  @SuppressWarnings("unchecked")
  private int addDbDocumentResultToNode(ClassTreeNode linkedClassNode) {
    int retVal = 0;
    Class<?> clazz = linkedClassNode.getLinkedClass();
    for (TreeNode treeNode : linkedClassNode.getTreeChildren()) {
      retVal += addDbDocumentResultToNode((ClassTreeNode) treeNode);
    }

    if (DBData.class.isAssignableFrom(clazz)) {
      if (Modifier.isAbstract(clazz.getModifiers())) {
        return retVal;
      }

      Criteria crit = HibernateUtil.getSession().createCriteria(clazz);
      crit.setCacheable(false);
      if (workspace != null) {
        crit.add(Restrictions.eq("workspaceId", workspace.getId()));
      }
      retVal += HibernateUtil.queryCount(crit);

      // Column order matters: addDBFileSizeWorker reads rowId, filename and contentType by index
      // 0, 1 and 2.
      crit.setProjection(Projections.projectionList().add(Projections.groupProperty("rowId"))
          .add(Projections.groupProperty("filename")).add(Projections.groupProperty("contentType")));

      // Forward-only with fetch size 100 streams rows instead of loading them all. The scroll
      // stays open until addDBFileSizeWorker reads it or the session closes.
      ScrollableResults sr = crit.setFetchSize(100).scroll(ScrollMode.FORWARD_ONLY);
      linkedClassNode.getScrollableResultMap().put(clazz, sr);

      Class<? extends DBData> revClazz = DBDataRevisionManager.getInstance().getRevisionClass((Class<? extends DBData>) clazz);
      if (revClazz != null) {
        Criteria crit2 = HibernateUtil.getSession().createCriteria(revClazz);
        crit2.setCacheable(false);
        if (workspace != null) {
          crit2.add(Restrictions.eq("workspaceId", workspace.getId()));
        }
        retVal += HibernateUtil.queryCount(crit2);

        crit2.setProjection(Projections.projectionList().add(Projections.groupProperty("rowId"))
            .add(Projections.groupProperty("filename")).add(Projections.groupProperty("contentType")));

        ScrollableResults sr2 = crit2.setFetchSize(100).scroll(ScrollMode.FORWARD_ONLY);
        linkedClassNode.getScrollableResultMap().put(revClazz, sr2);
      }
    }

    return retVal;
  }

  /**
   * With zero documents no task is built and the wait loop never divides by nbTotalElement. Unread
   * scrolls are then closed only with the session.
   */
  private Collection<Future<Integer>> prepareWorkers(ClassTreeNode linkedClassNode, int jStoreDocCount, int dbDocCount) {
    nbTotalElement = jStoreDocCount + dbDocCount;
    if (nbTotalElement == 0) {
      if (logger.isDebugEnabled()) {
        logger.debug("No documents to analyse in " + scopeMsg);
      }
      completeness = 100;
      return Collections.emptyList();
    }

    Collection<Future<Integer>> futureCollection = updateFileSizeMap(linkedClassNode);

    return futureCollection;
  }

  /**
   * Post-order walk: the tasks of each child subtree are awaited before this node's tasks are
   * built, so lower classes are read first. Only this node's futures are returned.
   */
  private Collection<Future<Integer>> updateFileSizeMap(ClassTreeNode linkedClassNode) {
    Collection<Future<Integer>> localFutureCollection = new ArrayList<>();

    for (TreeNode treeNode : linkedClassNode.getTreeChildren()) {
      localFutureCollection.addAll(updateFileSizeMap((ClassTreeNode) treeNode));
    }
    waitForFutureEnd(localFutureCollection);

    if (logger.isDebugEnabled()) {
      logger.debug("update file size map from class " + linkedClassNode.getId() + " for " + scopeMsg);
    }
    Collection<Future<Integer>> childLocalFutureCollection = new ArrayList<>();
    childLocalFutureCollection.addAll(computeClassFileSize(linkedClassNode, scopeMsg));

    return childLocalFutureCollection;
  }

  /**
   * A node with neither documents nor scrolls yields an empty collection.
   */
  private Collection<Future<Integer>> computeClassFileSize(ClassTreeNode linkedClassNode, String scopeMsg) {
    Collection<Future<Integer>> retColl = new ArrayList<>();

    Set<FileDocument> localNodeDocSet = linkedClassNode.getDocSet();
    if (Util.notEmpty(localNodeDocSet)) {
      retColl.addAll(addJStoreFileSizeWorker(localNodeDocSet, linkedClassNode.getId(), scopeMsg));
    }

    Map<Class<?>, ScrollableResults> scrollableResultMap = linkedClassNode.getScrollableResultMap();
    if (Util.notEmpty(scrollableResultMap)) {
      retColl.addAll(addDBFileSizeWorker(scrollableResultMap, linkedClassNode.getId(), scopeMsg));
    }

    return retColl;
  }

  /**
   * Cuts a batch after every 1000 documents looked at, skipped ones included, and always submits
   * the remainder as a last task, which may be empty. Example: 2500 new documents give batches of
   * 1000, 1000 and 500. A document whose id was seen under any node is left out.
   */
  private Collection<Future<Integer>> addJStoreFileSizeWorker(Set<FileDocument> docSet, String linkedClassId, String scopeMsg) {
    int count = 0;
    Collection<Future<Integer>> retColl = new ArrayList<>();
    Set<FileDocument> localDocSet = new HashSet<>();

    for (FileDocument doc : docSet) {
      String docId = doc.getId();

      if (!alreadyAnalyzedIdSet.contains(docId)) {
        localDocSet.add(doc);
        alreadyAnalyzedIdSet.add(docId);
      }

      count++;
      if (count % 1000 == 0) {
        retColl.add(QuotaManager.getInstance().getAnalyzerThreadPool().submit(getJStoreWorker(localDocSet, linkedClassId, scopeMsg)));
        localDocSet = new HashSet<>();
      }
    }

    retColl.add(QuotaManager.getInstance().getAnalyzerThreadPool().submit(getJStoreWorker(localDocSet, linkedClassId, scopeMsg)));

    return retColl;
  }

  /**
   * Resolves files on this thread, before submission. It takes each document's main file when
   * present and every cached version path under the channel's real path, all tagged with the
   * document's content type. The map is keyed by File, so a path listed twice is measured once.
   */
  private Callable<Integer> getJStoreWorker(Set<FileDocument> localDocSet, String linkedClassId, String scopeMsg) {
    Map<File, String> filesMap = new HashMap<>();
    for (FileDocument doc : localDocSet) {
      String docId = doc.getId();

      File docFile = doc.getFile();
      if (docFile != null) {
        filesMap.put(docFile, doc.getContentType());
        alreadyAnalyzedIdSet.add(docId);
      }

      // go in the past to find documents revisions
      List<String> versionList = QuotaManager.getInstance().getCachedVersionList(doc);
      if (Util.notEmpty(versionList)) {
        for (String versionPath : versionList) {
          filesMap.put(new File(channel.getRealPath(versionPath)), doc.getContentType());
        }
      }
    }

    if (logger.isDebugEnabled()) {
      logger.debug(String.format("add JStore  file analyzer task for  " + Util.getSize(filesMap) + " files of (type '%s', scope '%s').",
          linkedClassId, scopeMsg));
    }
    return new InternalFileAnalyzerTask(filesMap, AssociatedFilesManager.getInstance(), linkedClassId, scopeMsg);
  }

  /**
   * Reads each scroll fully on this thread, at most 10000 files per task, plus one last task per
   * scroll, even if empty. Rows without a filename, or whose id is already recorded (row 42 of
   * class Foo gives "42_Foo"), are skipped. A row read is recorded under its class and the DB
   * classes above it, whose scrolls, read later, return it again. Files resolve under the upload
   * parent path.
   */
  private Collection<? extends Future<Integer>> addDBFileSizeWorker(Map<Class<?>, ScrollableResults> scrollableResultMap,
      String linkedClassId, String scopeMsg) {
    List<Future<Integer>> futureList = new ArrayList<>();
    if (Util.notEmpty(scrollableResultMap)) {
      for (Map.Entry<Class<?>, ScrollableResults> entry : scrollableResultMap.entrySet()) {
        Map<File, String> filesMap = new HashMap<>();
        int count = 0;
        ScrollableResults results = entry.getValue();
        while (results.next()) {
          long rowId = results.getLong(0);
          String id = Long.toString(rowId) + "_" + entry.getKey().getSimpleName();
          if (alreadyAnalyzedIdSet.contains(id)) {
            continue;
          }
          alreadyAnalyzedIdSet.add(id);
          for (Class<?> c = entry.getKey().getSuperclass(); DBData.class.isAssignableFrom(c); c = c.getSuperclass()) {
            alreadyAnalyzedIdSet.add(Long.toString(rowId) + "_" + c.getSimpleName());
          }

          String filename = results.getString(1);
          if (filename == null) {
            continue;
          }

          String filetype = results.getString(2);
          filesMap.put(new File(channel.getUploadParentPath(), filename), filetype);

          count++;
          if (count == 10000) {
            if (logger.isDebugEnabled()) {
              logger.debug(String.format("add DB file analyzer task for  " + Util.getSize(filesMap) + " files of (type '%s', scope '%s').",
                  linkedClassId, scopeMsg));
            }
            futureList.add(QuotaManager.getInstance().getAnalyzerThreadPool()
                .submit(new InternalFileAnalyzerTask(filesMap, AssociatedFilesManager.getInstance(), linkedClassId, scopeMsg)));
            count = 0;
            filesMap = new HashMap<File, String>();
          }
        }

        if (logger.isDebugEnabled()) {
          logger.debug(String.format("add DB file analyzer task for  " + Util.getSize(filesMap) + " files of (type '%s', scope '%s').",
              linkedClassId, scopeMsg));
        }
        futureList.add(QuotaManager.getInstance().getAnalyzerThreadPool()
            .submit(new InternalFileAnalyzerTask(filesMap, AssociatedFilesManager.getInstance(), linkedClassId, scopeMsg)));
      }
    }

    return futureList;
  }

  /**
   * Runs on a pool thread and writes into the outer fileResult, which all tasks share.
   */
  private class InternalFileAnalyzerTask implements Callable<Integer> {
    Map<File, String> fileMap = new HashMap<File, String>();
    AssociatedFilesManager afMgr = null;
    String type;
    String scope;

    public InternalFileAnalyzerTask(Map<File, String> fileMap, AssociatedFilesManager afMgr, String type, String scope) {
      this.afMgr = afMgr;
      this.fileMap = fileMap;
      this.type = type;
      this.scope = scope;
    }

    @Override
    public Integer call() {
      Integer retVal = 0;
      File filePath = null;
      for (Map.Entry<File, String> entry : fileMap.entrySet()) {
        filePath = entry.getKey();
        // A missing file counts toward progress without being measured.
        if (!filePath.exists()) {
          retVal++;
          continue;
        }
        computeSizes(filePath, entry.getValue(), afMgr, fileResult, type, scope);
        retVal++;
      }
      return retVal;
    }
  }

  /**
   * Skips entries with no path or content type, though the caller has already counted them. Adds
   * the plain size and the size with satellites to the two maps and refreshes the cached size for
   * the path.
   */
  private static void computeSizes(File filePath, String fileType, AssociatedFilesManager afMgr, WorkspaceFileSizeResult localFileResult,
      String objectType, String scopeMsg) {

    if (filePath == null || fileType == null) {
      return;
    }

    FileSize fileSize = QuotaManager.computeFileSizes(filePath, afMgr);
    if (logger.isTraceEnabled()) {
      logger.trace(String.format(
          "add file size to fileResult (type '%s', scope '%s') -- file : '%s', content-type : '%s',size : '%s' : with satellites : '%s' ",
          objectType, scopeMsg, filePath.getPath(), fileType, fileSize.getSize(), fileSize.getFullSize()));
    }
    localFileResult.incrementFileSize(fileType, fileSize.getSize());
    QuotaManager.getInstance().updateCacheFileSize(filePath, fileSize);
    localFileResult.incrementFileSizeWithSatellite(fileType, fileSize.getFullSize());
  }
}
