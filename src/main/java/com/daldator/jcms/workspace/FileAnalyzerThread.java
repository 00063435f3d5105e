/*
 * Runs a file size analysis for one workspace, or for the whole site when the workspace is null,
 * and hands the totals to the workspace or the quota manager. run opens a Hibernate transaction
 * and gathers FileDocument publications. It also scrolls distinct filename and content type pairs
 * from database file revisions. It feeds both to updateFileSizeMapWithFileDocument, which adds
 * each file's sizes per content type into the WorkspaceFileAnalyzer through computeSizes. The
 * completeness field tracks progress for polling from other threads, and it is set to 100 when the
 * analysis ends, even after a failure.
 */
package com.daldator.jcms.workspace;

import com.daldator.jcms.AssociatedFilesManager;
import com.daldator.jcms.Channel;
import com.daldator.jcms.DBFileDocumentRevision;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.FileSize;
import com.daldator.jcms.QuotaManager;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.util.DateUtil;
import com.daldator.util.Util;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * This class will take care of a full file analyze (i.e. file size analyze) for one workspace or the whole site.
 */
public class FileAnalyzerThread implements Runnable {
  private static Logger      logger  = Logger.getLogger(FileAnalyzerThread.class);
  private static Channel     channel = Channel.getChannel();
  /**
   * Written by the thread running run and read through getCompleteness, hence volatile; it holds a
   * percentage from 0 to 100.
   */
  private volatile int         completeness;
  private        Workspace   workspace;
  private        WorkspaceFileAnalyzer fileAnalyzer;

  /**
   * Constructor which will create a new analyzer thread instance with no completion rate.
   * @param   pWorkspace   The workspace the analyze will be done on (null means the whole site)
   */
  public FileAnalyzerThread(Workspace pWorkspace) {
    completeness  = 0;
    workspace     = pWorkspace;
    fileAnalyzer  = new WorkspaceFileAnalyzer();
  }

  /**
   * Basic getter for the completeness field.
   * @return  An integer between 0 and 100 representing the current completion of this analyzer
   */
  public int getCompleteness() {
    return (completeness);
  }



  /*
   * (non-Javadoc)
   * @see java.lang.Runnable#run()
   */
  public void run() {
    // Returning here skips the finally block, so completeness stays at its current value instead
    // of reaching 100.
    if (!channel.isAvailable() || channel.isFailSafeMode()) {
      logger.debug("Site not started properly, skip file analysis...");
      return;
    }

    // Timing
    long   startTime = System.currentTimeMillis();

    // Description for the workspace currently analyzed    
    String description = (workspace == null) ? "all the site" : "'" + workspace.getTitle() + "' (" + workspace.getId() + ")";

    try {  
      logger.debug("Starting files quota analysis for " + description);
      HibernateUtil.beginTransaction();
      // Reset so that running the same instance again starts its progress from 0.
      completeness = 0;

      // Get the file documents
      Set<FileDocument> fileSet = null;
      if (workspace != null) {
        fileSet = workspace.getPublicationSet(FileDocument.class);
      } else {
        fileSet = channel.getDataSet(FileDocument.class);
      }
      logger.debug("Number of document for " + description + " : " + Util.getSize(fileSet));

      Criteria criteria = HibernateUtil.getSession().createCriteria(DBFileDocumentRevision.class);
      criteria.setCacheable(false);
      if (workspace != null) {
        // Without this restriction the count and cursor cover revisions of every workspace.
        criteria.add(Restrictions.eq("workspaceId", workspace.getId()));
      }
      
      // Get the db documents count
      int dbCount = HibernateUtil.queryCount(criteria);
      logger.debug("Number of DB document for " + description + " : " + dbCount);    
      
      // Properties of { FILENAME, CONTENT_TYPE }
      criteria.setProjection(Projections.projectionList()
          .add(Projections.groupProperty("filename"))
          .add(Projections.groupProperty("contentType")));
      // A forward-only cursor fetching 100 rows at a time processes rows as they arrive instead of
      // loading them all at once.
      ScrollableResults cursor = criteria.setFetchSize(100).scroll(ScrollMode.FORWARD_ONLY);

      // Process each document
      updateFileSizeMapWithFileDocument(fileAnalyzer, fileSet, cursor, dbCount);
      // Logging Output
      long duration = System.currentTimeMillis() - startTime;
      if (duration > 10000L) {
        logger.info("Files quota analysis of " + description + " processed in " + DateUtil.formatDuration(duration));
      } else {
        logger.debug("Files quota analysis of " + description + " processed in " + DateUtil.formatDuration(duration));
      }
      
      // Update the analyzer correctly of the given workspace/channel
      if (workspace == null) {
        // Site-wide totals go to the quota manager, and per-workspace totals go to the workspace
        // itself.
        QuotaManager.getInstance().handleFileAnalyzeEnd(fileAnalyzer);
      } else {
        workspace.handleFileAnalyzeEnd(fileAnalyzer);
      }
      
    } catch (Throwable t) {
      logger.warn("Exception occured during files quota analysis of " + description, t);
      // After any failure the transaction is rolled back and no totals are handed over.
      HibernateUtil.rollbackTransaction();

    } finally {
      // Complete the current completeness
      completeness = 100;
      // The session is closed whether or not the analysis succeeded.
      HibernateUtil.closeSession();
    }
  }

  /**
   * Update the given fileSizeMap given the new fileDocumentSet and dbFileDocumentRevision.
   */
  private void updateFileSizeMapWithFileDocument(WorkspaceFileAnalyzer pWorkspaceFileAnalyzer,            
                                                 Set<FileDocument> pFileDocumentSet,  
                                                 ScrollableResults pDBFileDocumentRevisionCursor,
                                                 int pTotalResultsCount) {
    
    long nbTreatedItems = 0;
    // The progress denominator is documents plus database rows. With 300 documents and 700 rows it
    // is 1000, and after 250 items completeness is round(100 * 250 / 1000) = 25.
    long baseTreatment = Util.getSize(pFileDocumentSet) + pTotalResultsCount;
    AssociatedFilesManager filesMngr = AssociatedFilesManager.getInstance();

    // Process FileDocument set
    if (pFileDocumentSet != null) {
      for (FileDocument fd : pFileDocumentSet) {
        String type = fd.getContentType();
        if (type == null) {
          // A document without a content type counts toward progress but is not sized.
          completeness = (int) Math.round(100.0 * ((float) nbTreatedItems++ / baseTreatment));
          // Every 1000 items the loop sleeps 5 ms to yield to other work, and an interruption is
          // ignored.
          if (nbTreatedItems % 1000 == 0) { try { Thread.sleep(5); } catch (InterruptedException ignored) {} }
          continue;
        }
        
        // Each cached version path is resolved to a real file and sized on its own, so a document
        // with several versions adds several sizes.
        List<String> versions = QuotaManager.getInstance().getCachedVersionList(fd);
        if (Util.notEmpty(versions)) {
          for (String path : versions) {
            computeSizes(new File(channel.getRealPath(path)), type, filesMngr, pWorkspaceFileAnalyzer);
          }
        }
        completeness = (int) Math.round(100.0 * ((float) nbTreatedItems++ / baseTreatment));
        if (nbTreatedItems % 1000 == 0) { try { Thread.sleep(5); } catch (InterruptedException ignored) {} }
      }
    }
    
    // Process DBFileDocumentRevision projection scroller
    if(pDBFileDocumentRevisionCursor != null) {
      while(pDBFileDocumentRevisionCursor.next()) {
        String filename = pDBFileDocumentRevisionCursor.getString(0);
        if (filename == null) {
          // Rows without a filename do not advance progress, so completeness can stay below 100
          // until the finally block in run sets it.
          continue;
        }
        String type = pDBFileDocumentRevisionCursor.getString(1);
        // Database filenames are relative to the upload parent path; a missing file counts toward
        // progress only.
        File df = new File(channel.getUploadParentPath(), filename);
        if (!df.exists()) {
          completeness = (int) Math.round(100.0 * ((float) nbTreatedItems++ / baseTreatment));
          if (nbTreatedItems % 1000 == 0) { try { Thread.sleep(5); } catch (InterruptedException ignored) {} }
          continue;
        }
        computeSizes(df, type, filesMngr, pWorkspaceFileAnalyzer);
        completeness = (int) Math.round(100.0 * ((float) nbTreatedItems++ / baseTreatment));
        if (nbTreatedItems % 1000 == 0) { try { Thread.sleep(5); } catch (InterruptedException ignored) {} }
      }
    }
  }

  /**
   * Compute the sizes of the given file document.
   */
  private void computeSizes(File file, String type, AssociatedFilesManager filesMngr, WorkspaceFileAnalyzer analyzer) {
    // A file without a content type has no map key to add to, so it is skipped.
    if (file == null || type == null) {
      return;
    }
    FileSize fileSize = QuotaManager.computeFileSizes(file, filesMngr);
    // The plain size and the full size go into separate maps under the same content type, and the
    // computed sizes are also stored in the quota manager's cache.
    analyzer.getFileSizeMap().inc(type, fileSize.getSize());
    QuotaManager.getInstance().updateCacheFileSize(file, fileSize);
    analyzer.getFileSizeMapWithSatellite().inc(type, fileSize.getFullSize());
  }
}
