package com.daldator.jcms.archive;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.Publication;
import com.daldator.util.Util;

import custom.CustomArchiveManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.FSLockFactory;
import org.apache.lucene.store.SimpleFSLockFactory;

/**
 * The Lucene Archive Engine
 */
public class LuceneArchiveEngine implements ArchiveEngine, JcmsConstants {
  
  /**
   * Lucene index of archived publications. Each document links the original publication id to the
   * archive's database rowId.
   */
  public static final String REVISION = "$Revision: 118398 $";
  
  private static final Logger logger = Logger.getLogger(LuceneArchiveEngine.class);      
    
  //////////////////////////////////////////////////////
  
  private static final String ARCHIVES_INDEX_DIRECTORY = "ArchivesIndex";
  
  private static final String ID_FIELD = "id";
  private static final String ABSTRACT_FIELD = "abstract";
  private static final String CONTENT_FIELD = "content";
  private static final String NEWID_FIELD = "newPubId";
  
  private Channel             channel          = Channel.getChannel();
  
  private FSDirectory indexDirectory = null;
  
  
  /**
   * Initialize of the Lucene index.
   */
  public void init() throws Exception {
    File dir = new File(channel.getLucenePath(ARCHIVES_INDEX_DIRECTORY));
    boolean simplefsLock = Util.toBoolean(channel.getProperty("search-engine.simple-fs-lock", ""), false);
    indexDirectory = FSDirectory.open(dir.toPath(), (simplefsLock) ? SimpleFSLockFactory.INSTANCE : FSLockFactory.getDefault());
    if (simplefsLock) {
      // With simple file-system locks, a write.lock left by a stopped process would block every
      // later writer, so it is removed at start-up.
      new File(dir, "write.lock").delete();
    }
    // Creates an empty index so that DirectoryReader.open in search does not fail before anything
    // has been archived.
    if (!DirectoryReader.indexExists(indexDirectory)) {
      IndexWriterConfig indexWriterConfig = new IndexWriterConfig(new StandardAnalyzer());
      indexWriterConfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
      IndexWriter indexWriter = new IndexWriter(indexDirectory, indexWriterConfig);
      indexWriter.close();
    }
  }
  
  public FSDirectory getDirectory() {
    return indexDirectory;
  }
  
  //////////////////////////////////////////////////////////////////
  // 
  // Indexing
  //
  //////////////////////////////////////////////////////////////////
  /**
   * Add a Document in lucene from publication to archive a Publication
   * 
   * @param pub The original Publication
   * @param archive the ArchivedPublication that is a representation of the archivedPublication
   */
  public synchronized void indexPublication(Publication pub, ArchivedPublication archive) throws Exception {
    IndexWriter indexWriter = null;
      try {
        // Create the analyzer and writer
        IndexWriterConfig indexWriterConfig = new IndexWriterConfig(new org.apache.lucene.analysis.standard.StandardAnalyzer());
        // A new writer is opened for each call and closed in finally, which commits the document.
        // The method is synchronized so indexing calls do not open writers on this directory at
        // the same time.
        indexWriter = new IndexWriter(indexDirectory, indexWriterConfig);
        
        Document doc = new Document();
        
        // Add document id the lucene document
        doc.add(new StringField(ID_FIELD, pub.getId(), Field.Store.YES));
        
        // Add abstract the lucene document
        for (String lang : channel.getLanguageList()) {
          String abs = pub.getAbstract(lang);
          if(Util.isEmpty(abs)){
            continue;
          }
          // One stored field per language, named "abstract" plus the language code, for example
          // "abstracten". Empty abstracts are skipped.
          Field fieldABS = new TextField(ABSTRACT_FIELD + lang, abs, Field.Store.YES);
          doc.add(fieldABS);
        }
        
        // Add content the lucene document
        String content = CustomArchiveManager.getPublicationSearchText(pub);
        // The content is analyzed for search but not stored.
        Field fieldContent = new TextField(CONTENT_FIELD, content, Field.Store.NO);
        doc.add(fieldContent);
        
        // Add rowId of the new ArchivePublication to make relation between the original publication and the archive 
        Field fieldRowId = new StringField(NEWID_FIELD, String.valueOf(archive.getRowId()), Field.Store.YES);
        doc.add(fieldRowId);
        
        // Write the document to the index
        indexWriter.addDocument(doc);
      } finally {
        // Close the writer
        if(indexWriter != null) {
          indexWriter.close();
        }
      }
  }

  /**
   * Do search on index with lucene engine
   * 
   * @param query The text to query lucene
   * @param mode The search mode (all, any, exact or advanced)
   * @return The set of rowIds of the ArchivePublication stores in the database 
   */
  public Set<Long> search(String query, String mode) {
    Set<Long> result = new HashSet<>();
    
    String luceneQuery = getLuceneQuery(query, mode);
    // An empty query gives an empty set, which makes the query handler return an empty page.
    if(Util.isEmpty(luceneQuery)) {
      return result;
    }
    
    IndexReader indexReader = null;
    try {
      indexReader = DirectoryReader.open(indexDirectory);
      IndexSearcher indexSearcher = new IndexSearcher(indexReader);
      
      // Parse the query against the content index
      QueryParser qp = new QueryParser(CONTENT_FIELD, new org.apache.lucene.analysis.standard.StandardAnalyzer());
      org.apache.lucene.search.Query query2 = qp.parse(luceneQuery);
      
      // Run the query and get the best results
      TopDocs docs = indexSearcher.search(query2, getMaximumResults());
      if(docs.totalHits == 0) {
        return result;
      }
      // Collect the rowId of the archive for each match
      ScoreDoc scoreDoc;
      for(int i = 0; i < docs.scoreDocs.length; i++) {
        scoreDoc = docs.scoreDocs[i];
        int id = scoreDoc.doc;
        Document doc = indexSearcher.doc(id);
        Long docId = Util.toLong(doc.get(NEWID_FIELD), -1L);
        // Documents without a usable rowId are skipped.
        if(docId != -1) {
            result.add(docId);
        }
      }
    } catch(Exception e) {
      // Any failure, including a parse error in advanced mode, is logged. Whatever was collected
      // so far is returned instead of an exception.
      logger.warn("An exception occured while doing full-text search on archive", e);
    } finally {
      if(indexReader != null) {
        try {
          indexReader.close();
        } catch(IOException ignore) {
        }
      }
    }
    
    return result;
  }
  
  public static int getMaximumResults() {
    // Defaults to 100 when the property is not set.
    return Channel.getChannel().getIntegerProperty("query.lucene.archive.max-results", 100);
  }
  
  /**
   * Build and escape the query fron the text and the search mode
   * 
   * @param query The text to query lucene
   * @param mode The search mode (all, any, exact or advanced)
   * @return the Lucene query
   */
  public static String getLuceneQuery(String query, String mode) {
    // Parse words for the first time to escape regexp
    ArrayList<String> queryWordList = new ArrayList<String>();
    StringTokenizer st = new StringTokenizer(query);
    while (st.hasMoreTokens()) {
      // Each whitespace-separated word is escaped for regular expressions, then for Lucene syntax.
      queryWordList.add(Util.escapeLuceneQuery(Util.escapeRegexp(st.nextToken(), true)));
    }
    
    // Any unrecognized mode falls through to the raw query, the same as advanced.
    String luceneQuery = query;
    // Each word becomes a prefix search, so "foo bar" gives "foo* AND bar*" in all mode and "foo*
    // OR bar*" in any mode.
    if ("all".equals(mode)) {
      // [AND] : split words
      luceneQuery = Util.join(queryWordList, "* AND ") + "*";
    } else if ("any".equals(mode)) {
      // [OR] : split words
      luceneQuery = Util.join(queryWordList, "* OR ") + "*";
    } else if ("exact".equals(mode)) {
      // [QUOTED] : escape reserved characters, then put in quotes
      luceneQuery = "\"" + Util.escapeLuceneQuery(query) + "\"" ;
    } else if ("advanced".equals(mode)) {
      // [ADVANCED] : do not escape anything
      luceneQuery = query;
    }
    
    return luceneQuery;
  }
  
  // Delete the index of archive
  public synchronized void deleteArchiveIndex(ArchivedPublication archive) {
    IndexWriter indexWriter = null;
    try {
      // Create the analyzer and writer
      IndexWriterConfig indexWriterConfig = new IndexWriterConfig(new StandardAnalyzer());
      indexWriter = new IndexWriter(indexDirectory, indexWriterConfig);
      // Matches on the archive's rowId, so only the index document stored for this
      // archive is removed.
      Term deleteTerm = new Term(NEWID_FIELD, String.valueOf(archive.getRowId()));
      indexWriter.deleteDocuments(deleteTerm);
    } catch(Exception e) {
      logger.warn("An exception occured while deleting archive's information in lucene", e);
    } finally {
      if(indexWriter != null) {
        try {
          // Closing the writer commits the deletion. A failure to close is ignored.
          indexWriter.close();
        } catch(Exception ignore) {
        }
      }
    }
  }
}
