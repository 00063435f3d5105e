/*
 * Keeps a Lucene index of uploaded file contents on disk and turns its hits into publication
 * search results. The constructor opens the index directory, creating an empty index if none
 * exists, and registers a scheduled optimize(). getLuceneDocument builds a document for one file,
 * which index() writes and remove() deletes, both keyed by the file's channel-relative path and
 * both dropping that path from the fileDocMap lookup cache. The search methods build one query
 * from the QueryHandler with getLuceneQuery and map each hit to publication ids, either from the
 * id stored in the document or through the file index manager using the stored file path. Every
 * reader, searcher and writer is opened and closed within a single call, and index, remove and
 * optimize are synchronized on the instance.
 */
package com.daldator.jcms.search;

import com.daldator.jcms.Channel;
import com.daldator.jcms.DBFileDocument;
import com.daldator.jcms.Data;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.FileIndexManager;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.QueryManager;
import com.daldator.jcms.QueryResultSet;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jdring.AlarmEntry;
import com.daldator.jdring.AlarmListener;
import com.daldator.util.Util;

import custom.LuceneSearchEnginePolicy;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;

public class LuceneFileSearchEngine implements FileSearchEngine, JcmsConstants {
  
  public static final String REVISION = "$Revision: 29913 $";

  private static final Logger logger = Logger.getLogger(LuceneFileSearchEngine.class);

  /**
   * Directory name under the channel's Lucene path where the files index lives.
   */
  public static final String FILE_INDEX_DIRECTORY = "FilesIndex";
  /**
   * Field names shared by getLuceneDocument, index, remove and the queries; they must stay in step
   * with documents already written to the index.
   */
  public static final String PATH_FIELD = "path";
  public static final String CONTENTS_FIELD = "contents";
  public static final String MODIFIED_FIELD = "modified";
  public static final String DALDATOR_DATE_FIELD = "daldatorDate";
  /**
   * Indexed untokenized, so each relative path is one exact term; it is the key for lookups,
   * updates and deletes.
   */
  public static final String JCMS_PATH_FIELD = "jcmsPath";
  public static final String JCMS_ID_FIELD = "id";
  public static final String AUTHORID_FIELD = "authorId";
  public static final String PSTATUS_FIELD = "pstatus";
  public static final String WORKSPACEID_FIELD = "workspaceId";
  public static final String CLASSNAME_FIELD = "className";

  Channel channel = Channel.getChannel();

  FileIndexManager fim;
  /**
   * Synchronized map because getDocumentFromJcmsPath reads and fills it without holding the
   * instance lock that index() and remove() hold.
   */
  final Map<String, Document> fileDocMap = Collections.synchronizedMap(new HashMap<String, Document>());
  
  FSDirectory indexDirectory;
  
  public LuceneFileSearchEngine() throws Exception {
    fim = channel.getFileIndexManager();
 
    indexDirectory = FSDirectory.getDirectory(new File(channel.getLucenePath(FILE_INDEX_DIRECTORY)));
    
    // Forcibly clears a write lock left in the directory, which would otherwise make every later
    // IndexWriter fail to obtain the lock.
    IndexReader.unlock(indexDirectory);
    // An empty index is created with create=true so that isAvailable reports true and searchers
    // can open the directory before any file is indexed.
    if (!IndexReader.indexExists(indexDirectory)) {
      new IndexWriter(indexDirectory, 
          channel.getPolicyManager().getAnalyzer(channel.getLanguage(), true ), 
          true).close();
    }
    
    // Cron-like schedule read from the channel properties, falling back to the default shown when
    // the property is unset.
    String schedule = channel.getProperty("search-engine.optimize-schedule", "30 2 * * 2 *");
    AlarmEntry optimizeAlarm = new AlarmEntry(
        schedule,
        new AlarmListener() {
          @Override
          public void handleAlarm(AlarmEntry alarmEntry) {
            logger.info("Running scheduled operation: Files Index Optimization...");
            optimize();
            logger.info("Files Index Optimization done.");
          }
        }
    );
    channel.getAlarmManager("JCMS AlarmManager SearchEngine").addAlarm(optimizeAlarm);
    
    // alarmTime holds the next trigger time in milliseconds, so it is logged as a Date.
    logger.info("Files Index Optimization scheduled on " + new Date(optimizeAlarm.alarmTime));
    if (isAvailable()) {
      logger.info("LuceneFileSearchEngine is enabled");
    } else {
      logger.info("LuceneFileSearchEngine is disabled");
    }
  }
  
  public FSDirectory getDirectory() {
    return indexDirectory;
  }
  
  @Override
  public boolean isAvailable() {
    // An IOException while checking is treated as no index, which makes the engine unavailable.
    boolean indexExists = false;
    try {
      indexExists = IndexReader.indexExists(indexDirectory);
    } catch (IOException ex) {
      // ignore
    }
    // Both the file index manager and an existing index are needed; without the manager, hit paths
    // cannot be resolved to data.
    return fim != null && indexExists;
  }

  @Override
  public Document getDocument(String fileRelativePath) {
 
    if (!isAvailable()) {
      return null;
    }
    
    Document doc = null;
    
    doc = getDocumentFromJcmsPath(fileRelativePath);
    if (doc != null) {
      return doc;
    }
    
    // Falls back to the same path with ".pdf" appended, unless it already ends with "pdf". For
    // example "upload/a.doc" is tried first, then "upload/a.doc.pdf".
    if(!fileRelativePath.endsWith("pdf")) {
      doc = getDocumentFromJcmsPath(fileRelativePath + ".pdf");
    
      if (doc != null) {
        return doc;
      }
    }

    return null;    
  }
  
  private Document getDocumentFromJcmsPath(String jcmsPath) {
    

    // Only hits are cached, keyed by the path asked for; misses are searched again each time.
    // index() and remove() drop the entry of their path.
    Document doc = fileDocMap.get(jcmsPath);
    if (doc!=null) {
      return doc;
    }
    
    Searcher searcher = null;
    
    try {
      // A fresh searcher per lookup sees the index as last written by index() or remove().
      searcher = new IndexSearcher(indexDirectory);

      // Exact term match works only because jcmsPath is indexed untokenized.
      Query query = new TermQuery(new Term (JCMS_PATH_FIELD, jcmsPath));

      Hits hits = searcher.search(query);
      // Only the first hit is used and cached.
      if (hits.length() > 0) {
        Document doc2 = hits.doc(0);
        fileDocMap.put(jcmsPath, doc2);
        return doc2;
      }
    } catch (Exception e) {
      // A search error is logged and then reported as a miss, so nothing is cached.
      logger.warn("getDocument(): An Exception occured when searching for document " + jcmsPath + ": " + e.getMessage());
    } finally {
      if(searcher!=null) {
        try {
          searcher.close();
        } catch (Exception e) {
          // silently fail
        }
      }
    }

    return null;
  }
  
  /**
   * Returns false when it cannot answer, so the caller searches some other way; returns true after
   * a search, even with no hits. Matches are added to qrs with their Lucene scores.
   */
  @Override
  public boolean search(QueryHandler qh,
      HashSet<? extends Publication> publications, QueryResultSet qrs, boolean ignoreUploadDate) {

    if (!isAvailable()) {
      return false;
    }
    
    // A null set means no restriction; a non-null empty set can match nothing, so the search is
    // declined.
    if (publications != null && publications.isEmpty()) {
      return false;
    }
    
    Query query = getLuceneQuery(qh);
    if (query == null) {
      return false;
    }
    
    Searcher searcher = null;
    
    try {

      searcher = new IndexSearcher(indexDirectory);

      Hits hits = searcher.search(query);

      if (hits.length() == 0) {
        return true;
      }
      
      // Load the result : Publications refer by the files upload by the API
      for (int i = 0; i < hits.length(); i++) {
        float score = hits.score(i);

        Document doc = hits.doc(i);
        String path = doc.get(PATH_FIELD);
        addPublicationsResultFromPath(qh, publications, qrs, path, score, ignoreUploadDate);
      }
      

    } catch (Exception e) {
      // on search errors the caller must search some other way
      logger.warn("search(): An Exception occured when searching the files index: " + e.getMessage(), e);
      return false;
    }  finally {
      if(searcher!=null) {
        try {
          searcher.close();
        } catch (Exception e) {
          // silently fail
        }
      }
    }
    return true;
  }
  
  /**
   * Same return contract as the other search, but results go into data as publication id to score.
   */
  @Override
  public boolean search(QueryHandler qh, HashSet<? extends Publication> publications, LinkedHashMap<String, Float> data) {
    
    if (!isAvailable()) {
      return false;
    }
    
    if (publications != null && publications.isEmpty()) {
      return false;
    }
    
    Query query = getLuceneQuery(qh);
    if (query == null) {
      return false;
    }
    Searcher searcher = null;
    
    try {

      searcher = new IndexSearcher(indexDirectory);

      Hits hits = searcher.search(query);

      if (hits.length() == 0) {
        return true;
      }
      
      QueryResultSet qrs = new QueryResultSet();
      // Load the result : Publications refer by the files upload by the API
      for (int i = 0; i < hits.length(); i++) {
        float score = hits.score(i);

        Document doc = hits.doc(i);
        String path = doc.get(PATH_FIELD);
        String pubId = doc.get(JCMS_ID_FIELD);
        // Hits with a stored id are taken directly, so the publications filter and the refinement
        // check apply only to hits resolved by path.
        if (Util.notEmpty(pubId)) {
          data.put(pubId, score);
        } else {
          addPublicationsResultFromPath(qh, publications, qrs, path, score, true); // ignore upload date criterion
        }
      }
      // Path-resolved scores are put last; an id already present keeps its position in the
      // LinkedHashMap but gets this later score.
      for (Publication pub : qrs ) {
        data.put(pub.getId(), qrs.getScore(pub));
      }
      
    } catch (Exception e) {
      // on search errors the caller must search some other way
      logger.warn("search(): An Exception occured when searching the files index: " + e.getMessage(), e);
      return false;
    }  finally {
      if(searcher!=null) {
        try {
          searcher.close();
        } catch (Exception e) {
          // silently fail
        }
      }
    }
    return true;
  }

  
  /**
   * Each criterion becomes one sub-query and all of them are joined with MUST, so a file must
   * match every criterion. Returns null when there is no criterion or the text cannot be parsed.
   */
  Query getLuceneQuery(QueryHandler qh) {

    List<Query> queryList = new ArrayList<Query>();
    
    String text =  qh.getText();
    if (Util.notEmpty(text)) {
      LuceneSearchEnginePolicy.ParseOptions options = new LuceneSearchEnginePolicy.ParseOptions(
          new String[] { CONTENTS_FIELD },
          qh
      );
      Analyzer analyzer = channel.getPolicyManager().getAnalyzer(channel.getLanguage(), false);
      
      Query tQuery;
      try {
        tQuery = LuceneSearchEnginePolicy.parse(text, options, analyzer);
        queryList.add(tQuery);
      } catch (ParseException e) {
        // unparsable text yields no query, so the caller searches some other way
        return null;
      }
    }
    
    // Author ids are ORed; for example mids {m1, m2} becomes (authorId:m1 authorId:m2), which then
    // must match as a whole.
    if (Util.notEmpty(qh.getMids())) {
      BooleanQuery tQuery = new BooleanQuery();
      for (String mid: qh.getMids()) {
        Term term = new Term(AUTHORID_FIELD, mid);
        tQuery.add(new TermQuery(term), BooleanClause.Occur.SHOULD);
      }      
      queryList.add(tQuery);
    }
    
    if (Util.notEmpty(qh.getPstatus())) {
      BooleanQuery tQuery = new BooleanQuery();
      for (String status: qh.getPstatus()) {
        Term term = new Term(PSTATUS_FIELD, status);
        tQuery.add(new TermQuery(term), BooleanClause.Occur.SHOULD);
      }      
      queryList.add(tQuery);
    }
    
    // The workspace limits the results only when the handler forces it.
    if (qh.isWorkspaceForced() && Util.notEmpty(qh.getWorkspace())) {
      Term term = new Term(WORKSPACEID_FIELD, qh.getWorkspace().getId());
      queryList.add(new TermQuery(term));
    }
    
    // The class restriction is added only when another criterion exists, so a class alone never
    // yields a query.
    if (Util.notEmpty(queryList)) {
      String className = null;
      QueryManager.QueryStep qs = (QueryManager.QueryStep) qh.getAttribute("query-manager-step");
      // Steps other than JSTORE and DB leave className null and add no class restriction.
      switch (qs){
        case JSTORE :
          className = FileDocument.class.getName();
          break;
        case DB:
          className = DBFileDocument.class.getName();
          break;
      }
      if (className != null) {
        Term term = new Term(CLASSNAME_FIELD, className);
        queryList.add(new TermQuery(term));
      }
    }
    
    if (queryList.isEmpty() ) {
      return null;
    }
    
    Query finalQuery;
    
    // A single criterion is used as it is rather than wrapped in a one-clause BooleanQuery.
    if(queryList.size() == 1) {
      finalQuery = queryList.get(0);
    } else {
      BooleanQuery q = new BooleanQuery();
      for (Query query : queryList ) {
        q.add(query, BooleanClause.Occur.MUST);
      }
      finalQuery = q;
    }

    if(logger.isDebugEnabled()) {
      String uid = Integer.toHexString(qh.hashCode());
      logger.info(uid+" [search3] lucene query = " + finalQuery);
    }
    
    return finalQuery;
  }

  @Override
  public LinkedHashMap<String, Float> search(QueryHandler qh, List<String> pubFilterIdList) {
    // A non-null empty id filter allows nothing, so no search is run.
    if (pubFilterIdList != null && pubFilterIdList.isEmpty()) {
      return new LinkedHashMap<String, Float>();
    }
    return HibernateUtil.filterSearchResultByIdList(search(qh), pubFilterIdList);
  }

  @Override
  public LinkedHashMap<String, Float> search(QueryHandler qh) {
    LinkedHashMap<String, Float> data = new LinkedHashMap<String, Float>();
    // A null publications set means no filter; the boolean result is ignored, so a declined or
    // failed search yields an empty map.
    search(qh, (HashSet<Publication>) null, data);
    return data;
  }

  private void addPublicationsResultFromPath(QueryHandler qh,
      HashSet<? extends Publication> publications, QueryResultSet qrs,
      String path, float score, boolean ignoreUploadDate) {

    // Path holds the absolute file path stored by getLuceneDocument.
    if (Util.isEmpty(path)) {
      return;
    }
    
    // The stored path must contain "upload". Otherwise indexOf returns -1 and substring throws,
    // which the calling search logs before returning false. Backslashes are normalised so Windows
    // paths match the forward-slash keys of the file index manager.
    String fileRelativePath = path.substring(path.indexOf("upload")).replace('\\', '/');

    // Drops the last four characters, for example "upload/docs/report.pdf" gives
    // "upload/docs/report". Both forms are looked up below.
    String fileName = fileRelativePath.substring(0, fileRelativePath.length() - 4);

    // The HashSet merges data returned by both lookups, so each item is scored once per hit.
    HashSet<Data> dataSet = new HashSet<Data>();
    dataSet.addAll(fim.getIndexedDataSet(fileRelativePath, ignoreUploadDate));
    dataSet.addAll(fim.getIndexedDataSet(fileName, ignoreUploadDate));

    if (publications != null) {
      // Keeps only data also present in the allowed publications.
      dataSet.retainAll(publications);
    }

    Publication pub = null;
    // Data that are not publications are skipped, and each publication must also pass the query
    // manager refinement before it is added with this hit's score.
    for (Data data : dataSet) {
      if (data instanceof Publication) {
        pub = (Publication) data;
        if (!QueryManager.matchLucenePublicationRefinement(qh, pub)) {
          continue;
        }
        qrs.add(pub, score);
      }
    }

    if (logger.isDebugEnabled()) {
      String uid = Integer.toHexString(qh.hashCode());
      logger.debug(uid + " Lucene returned " + path);
      logger.debug(uid + " Search publications attached with " + fileRelativePath + " and " + fileName);
      logger.debug(uid + " Found: " + Util.join(dataSet, ","));
    }
  }
  
  public int getFileCount() {

    if (!isAvailable()) {
      return 0;
    }
    
    IndexReader reader = null;
    int numDocs = 0;
    try {
      reader = IndexReader.open(indexDirectory);
      // numDocs leaves out deleted documents. Zero is returned when the engine is unavailable or
      // the index cannot be opened.
      numDocs = reader.numDocs();
    } catch (IOException e) {
      logger.warn("getFileCount(): An Exception occured when opening the index: " + e.getMessage());
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (Exception e) {
          // Ignore close error
        }
      }
    }
    
    return numDocs;
  }
  
  /**
   * Returns null for a missing file or one with no channel-relative path. Otherwise the document
   * carries stored fields for display and lookup, and unstored indexed fields used only as query
   * filters.
   */
  public Document getLuceneDocument(File file, String contents) {
    
    if (file == null || !file.exists()) {
      logger.debug("Skip missing file: "+ file);
      return null;
    }
    
    String jcmsPath = channel.getRelativePath(file);
    if (jcmsPath == null) {
      return null;
    }

    Document doc = new Document();

    String path = file.getPath();

    // Add the path of the file as a field named "path". The field is stored
    // but not indexed.
    doc.add(new Field(PATH_FIELD, path, Field.Store.YES, Field.Index.NO));

    // Add the last modified date of the file a field named "modified".
    long fileModifiedTime = file.lastModified();
    // Stored as the decimal string of the millisecond timestamp.
    doc.add(new Field(MODIFIED_FIELD,
        String.valueOf(fileModifiedTime),
        Field.Store.YES, Field.Index.TOKENIZED));

    // Records when the document was built, not when the file changed.
    long daldatorDate = System.currentTimeMillis();
    doc.add(new Field(DALDATOR_DATE_FIELD,
        String.valueOf(daldatorDate),
        Field.Store.YES, Field.Index.NO));
    
    doc.add(new Field(JCMS_PATH_FIELD, jcmsPath, Field.Store.YES, Field.Index.UN_TOKENIZED));

    // The first element in the TreeSet's order supplies the id; with no attached data the id is
    // empty and index() will refuse the document.
    TreeSet<Data> attachedDataSet = Channel.getChannel().getFileIndexManager().getIndexedDataSet(jcmsPath, true);
    Data firstData = Util.notEmpty(attachedDataSet) ? Util.getFirst(attachedDataSet) : null;
    String id = Util.notEmpty(firstData) ? firstData.getId() : "";
    doc.add(new Field(JCMS_ID_FIELD, id, Field.Store.YES, Field.Index.UN_TOKENIZED));
    
    String className = Util.notEmpty(firstData) ? firstData.getClass().getName() : "";
    // Indexed but not stored, so it can restrict queries yet cannot be read back from a hit.
    doc.add(new Field(CLASSNAME_FIELD, className, Field.Store.NO, Field.Index.UN_TOKENIZED));
    
    // Author, status and workspace are added only when the id resolves to a FileDocument;
    // String.valueOf on a null status gives "null".
    FileDocument fileDoc = Channel.getChannel().getData(FileDocument.class, id);
    if (fileDoc != null) {
      Member mid = fileDoc.getAuthor();
      if (mid != null) {
        doc.add(new Field(AUTHORID_FIELD, mid.getId(), Field.Store.NO, Field.Index.UN_TOKENIZED));
      }
      
      Integer pstatus = fileDoc.getPstatus();
      doc.add(new Field(PSTATUS_FIELD, String.valueOf(pstatus), Field.Store.NO, Field.Index.UN_TOKENIZED));
      
      Workspace ws = fileDoc.getWorkspace();
      if (ws != null) {
        doc.add(new Field(WORKSPACEID_FIELD, ws.getId(), Field.Store.NO, Field.Index.UN_TOKENIZED));
      }
    }

    // Add the contents as a Reader-valued Text field so it will
    // get tokenized and indexed.

    if (Util.notEmpty(contents)) {
      StringReader read = new StringReader(contents);
      // A Reader-valued field is tokenized and indexed but not stored, so contents cannot be read
      // back from hits.
      doc.add(new Field(CONTENTS_FIELD, read));
    }

    return doc;
  }

  @Override
  public synchronized void index(File file, Document doc) {
    IndexWriter writer = null;
    String fileRelativePath = channel.getRelativePath(file);
    if (fileRelativePath == null) {
      logger.warn("File '' will not be indexed, could not retrieve JCMS relative path.");
      return;
    }
    
    // Refuses documents with an empty id, which getLuceneDocument produces when no data is
    // attached to the path.
    if(Util.isEmpty(doc.getField(JCMS_ID_FIELD).stringValue())) {
      logger.warn("empty id for file " + fileRelativePath +" don't index !");
      return;
    }
    
    try {
      // The create flag is true only when no index exists, so an existing index is opened and kept
      // rather than replaced.
      writer = new IndexWriter(indexDirectory, channel.getPolicyManager().getAnalyzer(channel.getLanguage(), true), !IndexReader.indexExists(indexDirectory));
      LuceneDataSearchEngine.setIndexWriterOptions(writer);
      
      // The policy manager may change the document for this file before it is written.
      channel.getPolicyManager().filterFileDocument(doc, file);
      // updateDocument deletes any document with the same jcmsPath term and adds this one, so
      // reindexing a file replaces it instead of adding a duplicate.
      writer.updateDocument(new Term(JCMS_PATH_FIELD, fileRelativePath), doc);
      // The cache entry is dropped only after a successful write, so the next lookup reads the new
      // document.
      fileDocMap.remove(fileRelativePath);
      
    } catch (IOException e) {
      logger.warn("IOException while adding Document to Lucene index", e);
    } finally {
      if (writer != null) {
        try {
          writer.close();
        } catch (Exception e) {
          // Ignore close error
        }
      }
    }
  }
  
  @Override
  public synchronized void remove(File file) {
    
    if (file == null) {
      return;
    }
    
    IndexWriter writer = null;
    String fileRelativePath = channel.getRelativePath(file);
    if (fileRelativePath == null) {
      logger.debug("File '' will not be removed from index, could not retrieve JCMS relative path.");
      return;
    }
    
    try {
      // Opened with create=false so the existing index is kept.
      writer = new IndexWriter(indexDirectory, channel.getPolicyManager().getAnalyzer(channel.getLanguage(), true), false);
      // Deletes every document whose jcmsPath term equals this path.
      writer.deleteDocuments(new Term(JCMS_PATH_FIELD, fileRelativePath));
      fileDocMap.remove(fileRelativePath);
    } catch (IOException e) {
      logger.warn("IOException while removing File '" + file + "' from to Lucene index", e);
    } finally {
      if (writer != null) {
        try {
          writer.close();
        } catch (Exception e) {
          // Ignore close error
        }
      }
    }
  }

  /**
   * Optimizes the Lucene files index, if it exists.
   */
  public synchronized void optimize() {
    // Resolves the directory from the channel path again instead of using the indexDirectory
    // field.
    File indexFile = new File(channel.getLucenePath(FILE_INDEX_DIRECTORY));
    FSDirectory dir = null;
    IndexWriter writer = null;
    try {
      dir = FSDirectory.getDirectory(indexFile);
      // Does nothing when no index exists.
      if(IndexReader.indexExists(dir)) {
        logger.info("Starting Lucene Files index optimization.");
        writer = new IndexWriter(dir, 
            channel.getPolicyManager().getAnalyzer(channel.getLanguage(), true), 
            false);
        LuceneDataSearchEngine.setIndexWriterOptions(writer);
        writer.optimize();
        logger.info("Lucene Files index optimization done.");
      }
    } catch (Exception e) {
      // Errors are only logged, so the scheduled alarm keeps running.
      logger.warn("Exception occured while optimizing file index", e);
    } finally {
      if (writer != null) {
        try {
          writer.close();
        } catch (Exception e) {
          // Ignore close error
        }
      }
    }
  }
}
