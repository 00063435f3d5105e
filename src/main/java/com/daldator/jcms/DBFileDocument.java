/*
 * Hibernate-mapped file document that adds a creation-limit check and filesystem cleanup after
 * each write. `checkCreate` runs the parent check first and then the channel's document limit.
 * `performAfterWrite` always calls the parent, does nothing more on create, and on update removes
 * derived files of the previous copy when the file changed. On delete it can also walk every
 * revision's distinct filename and remove those files along with the current one. Revisions come
 * from `getDBDataRevision`, which wraps this very instance, and the static `getInstance` overloads
 * all end in the inherited generic lookup with this class.
 */
package com.daldator.jcms;

import com.daldator.jcms.db.CategorizedDBData;
import com.daldator.jcms.db.DBConstants;
import com.daldator.jcms.db.DBDataRevision;
import com.daldator.jcms.db.DBDataRevisionManager;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.db.HistorizedDBData;
import com.daldator.jcms.db.OpenRoleDBData;
import com.daldator.jcms.db.TrackedDBData;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * class DBFileDocument represents a DataBase {@link com.daldator.jcms.FileDocument}
 * containing a file
 * <p>
 * 
 * It is mapped with hibernate
 * 
 */
public class DBFileDocument extends FileDocument implements CategorizedDBData, HistorizedDBData, OpenRoleDBData, TrackedDBData, DBConstants {

  public static final String REVISION = "$Revision: 129937 $";

  private static final Logger LOGGER = Logger.getLogger(DBFileDocument.class);

  // ===========================================================================
  //
  // DBFileDocument f(ields)
  //
  // ===========================================================================

  /** Field f:filename */
  public static final String FILENAME_FIELD = "filename";

  /** Field f:originalFilename (mapped to DB) */
  public static final String ORIGINAL_FILENAME_FIELD = "originalFilename";

  /** Field f:contentType (mapped to DB) */
  public static final String CONTENT_TYPE_FIELD = "contentType";

  /** Field f:remoteUri (mapped to DB) */
  public static final String REMOTE_URI_FIELD = "remoteUri";

  /** Field f:uploadDate */
  public static final String UPLOAD_DATE_FIELD = "uploadDate";

  /** Field f:description (mapped to DB) */
  public static final String DESCRIPTION_FIELD = "description";

  // ===========================================================================
  //
  // DBFileDocument h(ibernate)m(apping)
  //
  // ===========================================================================

  /** Field hm:filename (mapped with hibernate) */
  public static final int HIBERNATE_MAPPING_FILENAME = 25;

  /** Field hm:originalFilename (mapped with hibernate) */
  public static final int HIBERNATE_MAPPING_ORIGINALFILENAME = 26;

  /** Field hm:contentType (mapped with hibernate) */
  public static final int HIBERNATE_MAPPING_CONTENTTYPE = 27;

  /** Field hm:remoteUri (mapped with hibernate) */
  public static final int HIBERNATE_MAPPING_REMOTEURI = 28;

  /** Field hm:uploadDate (mapped with hibernate) */
  public static final int HIBERNATE_MAPPING_UPLOADDATE = 29;

  /** Field hm:pdfUploadDate (mapped with hibernate) */
  public static final int HIBERNATE_MAPPING_PDFUPLOADDATE = 30;

  // ===========================================================================
  //
  // CONSTRUCTORS
  //
  // ===========================================================================

  /**
   * Deserialization constructor
   */
  public DBFileDocument() {
    super();
  }

  /**
   * Creation constructor
   */
  public DBFileDocument(Publication parent) {
    super(parent);
  }

  /**
   * Duplication constructor
   */
  public DBFileDocument(FileDocument connector) {
    super(connector);
  }

  /**
   * Duplication constructor
   */
  public DBFileDocument(DBFileDocument connector) {
    super(connector);
  }

  // ===========================================================================
  //
  // DBFileDocument A(ccessor)s
  //
  // ===========================================================================

  public String getDescriptionMLE() {
    // Encodes the multilingual description map as a single string with `JcmsUtil.encodeMLE`; the
    // setter below decodes it back, and `DBFileDocumentRevision` delegates its own MLE accessors
    // to this pair.
    return JcmsUtil.encodeMLE(getDescriptionML());
  }

  public void setDescriptionMLE(String description) {
    setDescriptionML(JcmsUtil.decodeMLE(description));
  }

  // ===========================================================================
  //
  // DBFileDocument m(ethod)s
  //
  // ===========================================================================

  @Override
  public DBDataRevision getDBDataRevision(Data newerVersion, int rid) {
    // `newerVersion` is not used: the revision wraps this same instance, not a copy, and `rid`
    // becomes its base.
    return new DBFileDocumentRevision(this, rid);
  }

  // ===========================================================================
  //
  // DBData m(ethod)s
  //
  // ===========================================================================

  @Override
  public ControllerStatus checkCreate(Member u, Map ctxt) {
    // When the parent check fails, its status is returned as is and the document limit is never
    // consulted.
    ControllerStatus statusParent = super.checkCreate(u, ctxt);
    if (statusParent.hasFailed()) {
      return statusParent;
    }
    // If the limit controller fails, its status is replaced by a new internal-topic status
    // carrying `msg.limit.doc` and the JCMS version.
    ControllerStatus cstat = channel.getLimitController().checkDBFileDocumentLimit(true);
    if (cstat.hasFailed()) {
      ControllerStatus res = new ControllerStatus(CTRL_TOPIC_INTERNAL);
      res.setProp("msg.limit.doc", channel.getJcmsInfo().getVersion());
      return res;
    }
    return ControllerStatus.OK;
  }

  @Override
  protected void performAfterWrite(int writeAction, Member u, Map ctxt) {
    // The parent's after-write work runs first, whatever the action.
    super.performAfterWrite(writeAction, u, ctxt);

    // Write actions: 0 = create, 1 = update, 2 = delete
    if (writeAction == OP_CREATE) {
      // Creation has no earlier file to clean up.
      return;
    }

    if (writeAction == OP_UPDATE) {
      // Work-copy merges and writes flagged `file-merge` keep all derived files. On this path
      // `ctxt` must be non-null because it is read without a check.
      if (ctxt.containsKey(DataController.CTXT_WORK_COPY_MERGE) || ctxt.containsKey("file-merge")) {
        return;
      }

      // The previous copy is read from extra info under `CTXT_PREVIOUS_DATA`; without it there is
      // nothing to compare, so nothing is removed.
      DBFileDocument old = (DBFileDocument) getExtraInfo(DataController.CTXT_PREVIOUS_DATA);
      if (old == null) {
        return;
      }

      // Remove thumbnail if filename is updated or uploadDate
      boolean toUpdate = false;
      // File Name has changed
      toUpdate = filename == null ? true : !filename.equals(old.getFilename());
      // Upload Date has changed
      toUpdate |= uploadDate == null ? true : !HibernateUtil.dateEquals(uploadDate, old.getUploadDate());
      // Or uploading a file is selected
      toUpdate |= Util.toBoolean(ctxt.get(DataController.CTXT_DOC_UPLOAD), false);
      // A null filename or upload date counts as a change. Example: filename "a.pdf" equal to the
      // old "a.pdf", equal upload dates and no upload flag give false, so the old files stay;
      // changing the upload date alone gives true.
      if (toUpdate) {
        // The deletions run on the previous copy, so the thumbnails, PDF and associated files of
        // the former file go, while the file itself stays.
        old.deleteThumbnails();
        old.deleteAssociatedPDF();
        old.deleteAssociatedFiles();
      }
      return;
    }

    if (writeAction == OP_DELETE) {
      // Unlike the update branch, a null `ctxt` is tolerated here.
      if (ctxt != null && (ctxt.containsKey(DataController.CTXT_WORK_COPY_MERGE) || ctxt.containsKey("file-merge"))) {
        return;
      }
      boolean removeFileOnDelete = channel.getBooleanProperty("file-document.remove-file", true);
      boolean removeRevisionFilesOnDelete = channel.getBooleanProperty("file-document.remove-all-files-on-delete", true);
      // Removing revision files forces removal of the current file. Example: `remove-file` false
      // with `remove-all-files-on-delete` true makes both true. Both default to true.
      removeFileOnDelete |= removeRevisionFilesOnDelete;

      // If the current file is null or already gone, nothing is removed at all, including the
      // files of older revisions.
      if (getFile() != null && getFile().exists()) {
        // Remove all associated files of current or old version file
        if (removeRevisionFilesOnDelete) {
          // Resolves the revision entity class for this type, then selects the distinct `filename`
          // values of all revisions whose `revDataId` is this document's id.
          Class<?> clazz = DBDataRevisionManager.getInstance().getRevisionClass(this.getClass());
          // Get all distinct file names of the revisions
          Criteria cFilename = HibernateUtil.getSession().createCriteria(clazz);
          cFilename.setCacheable(false);
          cFilename.add(Restrictions.eq("revDataId", getId()));
          ProjectionList distFilenameProjection = Projections.projectionList()
                                                             .add(Projections.distinct(Projections.property(FILENAME_FIELD)));
          cFilename.setProjection(distFilenameProjection);

          // A forward-only scroll with a fetch size of 100 streams the filenames instead of
          // loading them all at once.
          cFilename.setFetchSize(100);
          ScrollableResults scrollFilenames = cFilename.scroll(ScrollMode.FORWARD_ONLY);
          try {
          while (scrollFilenames.next()) {
            String oldFilename = scrollFilenames.getString(0);

            // Do not duplicate processing on current filename which is already processed below
            if (oldFilename == null || oldFilename.equals(this.getFilename())) {
              // Null filenames are skipped too, since they have no path to resolve.
              continue;
            }

            // Old files are resolved under `/upload/`; an empty path is skipped.
            String oldFilepath = this.channel.getRealPath("/upload/", oldFilename);
            if (!Util.isEmpty(oldFilepath)) {
              File oldFile = new File(oldFilepath);
              if (oldFile.exists()) {
                try {
                  if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug(MessageFormat.format("Deletion of all associated files of a previous version File ''{0}'' for {1}",
                                                      oldFilename,
                                                      JcmsUtil.dataToString(this)));
                  }
                  // The associated files go before the file itself. The result of `delete` is not
                  // checked, so a file that cannot be removed is passed over silently.
                  AssociatedFilesManager.getInstance().deleteAllAssociatedFile(oldFile);
                  if (removeFileOnDelete) {
                    if(LOGGER.isDebugEnabled()) {
                      LOGGER.debug(MessageFormat.format("Deletion of a previous version File ''{0}'' for {1}",
                                                        oldFilename,
                                                        JcmsUtil.dataToString(this)));
                    }
                    oldFile.delete();
                  }
                } catch (IOException e) {
                  // Exception during delete of old files, must not stop the current file and process the next
                  // filename
                  LOGGER.warn(e.getMessage(), e);
                }
              }
            }
          }
          } finally {
            // The cursor is closed even when the loop throws.
            scrollFilenames.close();
          }

          // The current version's thumbnails, PDF and associated files are removed only in this
          // branch, that is, when `remove-all-files-on-delete` is on.
          deleteThumbnails();
          deleteAssociatedPDF();

          if(LOGGER.isDebugEnabled()) {
            LOGGER.debug(MessageFormat.format("Deletion of current version associated files for {0}",
                                              JcmsUtil.dataToString(this)));
          }
          deleteAssociatedFiles();
        }
        // Remove current version file
        if (removeFileOnDelete) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(MessageFormat.format("Deletion of current version File ''{0}'' for {1}",
                                              channel.getRelativePath(getFile()),
                                              JcmsUtil.dataToString(this)));
          }
          // The current file is deleted last, after everything derived from it.
          getFile().delete();
        }
      }
      return;
    }
  }

  // ===========================================================================
  //
  // DBFileDocument s(tatic) m(ethod)s ...
  //
  // ===========================================================================

  public static FileDocument getInstance(String id) {
    // Each shorter overload passes null for the arguments it omits and ends in the six-argument
    // form.
    return getInstance(id, null, null, null, null, null);
  }

  public static FileDocument getInstance(String id, Member member, Workspace ws) {
    return getInstance(id, null, null, null, member, ws);
  }

  public static FileDocument getInstance(String id, String filename, String originalFilename, Category[] cArray) {
    return getInstance(id, filename, originalFilename, cArray, null, null);
  }

  public static FileDocument getInstance(String id,
                                         String filename,
                                         String originalFilename,
                                         Category[] cArray,
                                         Member member,
                                         Workspace ws) {
    // Delegates to the inherited generic lookup, keyed on `DBFileDocument.class`.
    return getInstance(DBFileDocument.class, id, filename, originalFilename, cArray, member, ws);
  }

}
