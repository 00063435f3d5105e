package com.daldator.jcms.fileprocessor.repository.jcmsupload;

import com.daldator.jcms.Channel;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.fileprocessor.FPUtil;
import com.daldator.jcms.fileprocessor.repository.Repository;
import com.daldator.jcms.fileprocessor.repository.RepositoryIndexer;
import com.daldator.jcms.search.LucenePublicationSearchEngine;
import com.daldator.util.ServletUtil;

import java.io.File;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * The {@link JCMSUploadIndexer} is a specific {@link RepositoryIndexer} for files in the "upload" directory
 * of a JCMS Server.
 * <p>
 * {@link #addFile(File, File, Map)} adds the corresponding FileDocument to the JCMS Lucene Index, unless
 * no FileDocument can be found for the file.
 * </p>
 * <p>
 * {@link #removeFile(File, Map)} does nothing.
 * </p>
 */
public class JCMSUploadIndexer implements RepositoryIndexer {

  /**
   * Revision keyword string, expanded by the version control system.
   */
  public static final String REVISION = "$Revision: 106034 $";

  private static final Logger logger = Logger.getLogger(JCMSUploadIndexer.class);

  LucenePublicationSearchEngine pubse;

  /**
   * Requires an initialised Channel. The cast fails with ClassCastException if the configured
   * publication search engine is not the Lucene one.
   */
  public JCMSUploadIndexer() {
    pubse = (LucenePublicationSearchEngine) Channel.getChannel().getQueryManager().getPublicationSearchEngine();
  }

  /**
   * {@inheritDoc}
   * <p>
   * Tries to recover the {@link FileDocument} for the current file and adds this element to the JCMS Lucene Index.
   * </p>
   */
  @Override
  public void addFile(File file, File baseDirectory, Map<String, Object> context) {
    // The caller must put the FileDocument under this context key. A null entry, an orphan file or
    // a file outside upload, is logged and skipped.
    FileDocument fd = (FileDocument) context.get("FileActionComponent.CURRENT_FILE_DOCUMENT");
    if (fd == null) {
      logger.warn("Could not find FileDocument instance corresponding to file '" + file + "'. Either this is an orphan file or else file is not located in the upload directory. File will not be indexed.");
    } else {
      // Indexes through the channel search engine, not through the luceneIndex field.
      pubse.add(fd);
    }
  }

  @Override
  public void removeFile(File file, Map<String, Object> context) {
    // Does nothing.
  }

  /**
   * Only stored and returned here; addFile does not read it.
   */
  @Override
  public void setLuceneIndex(File luceneIndex) {
    this.luceneIndex = luceneIndex;
  }

  @Override
  public File getLuceneIndex() {
    return luceneIndex;
  }

  @Override
  public String getExternalURL(File file, HttpServletRequest request, Repository repo) {
    // The URL is the request base URL plus "upload/" plus the repository-relative path, with
    // separators converted by FPUtil.
    return ServletUtil.getBaseUrl(request) + "upload/" + FPUtil.fromSystemFileSeparatorToInnerFileSeparator(repo.getFilenameRelativeToBaseDirectory(file));
  }

  @Override
  public boolean provideExternalURLForFiles() {
    return true;
  }

  // Private use

  private File luceneIndex;
}
