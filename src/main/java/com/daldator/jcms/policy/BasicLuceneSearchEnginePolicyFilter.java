/*
 * Identity LuceneSearchEnginePolicyFilter: each hook hands back the stop-word set, analyzer or
 * query it was given, and the three document filters leave the Lucene Document unchanged, so a
 * subclass can alter just one step of indexing or searching.
 */
package com.daldator.jcms.policy;

import com.daldator.jcms.Category;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginComponent;
import com.daldator.jcms.search.queryparser.ParseOptions;

import java.util.HashSet;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Query;

/**
 * 
 * A search engine policy filter. All the methods return passed parameter without
 * modifying it
 * 
 */
public class BasicLuceneSearchEnginePolicyFilter extends AbstractPolicyFilter implements LuceneSearchEnginePolicyFilter, PluginComponent {
  public static final String REVISION = "$Revision: 92461 $";
  
  @Override
  public boolean init(Plugin plugin) {
    return true;
  }
  
  /**
   * The same HashSet instance is returned, so the caller sees exactly the stop words it passed in,
   * including null if null was given.
   */
  @Override
  public HashSet<String> getLanguageStopWordsSet(String lang, HashSet<String> stopWords) {
    return stopWords;
  }
  
  @Override
  public Analyzer getAnalyzer(String lang, boolean forAutocomplete, Analyzer analyzer) {
    return analyzer;
  }
  
  @Override
  public void filterPublicationDocument(Document doc, Publication pub, String lang) {
    // Do nothing 
  }
  
  @Override
  public void filterCategoryDocument(Document doc, Category cat, String lang) {
    // Do nothing  
  }
  
  @Override
  public void filterMemberDocument(Document doc, Member member) {
    // Do nothing  
  }

  /**
   * Declared to throw ParseException but never does here; the query argument is returned as is,
   * and queryKeyword, options and myAnalyzer are ignored.
   */
  @Override
  public Query parseQuery(String queryKeyword, ParseOptions options, Analyzer myAnalyzer, Query query) throws ParseException {
    return query;
  }
}
