package com.daldator.jcms.policy;

import com.daldator.jcms.Category;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.search.queryparser.ParseOptions;

import java.util.HashSet;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Query;

public interface LuceneSearchEnginePolicyFilter extends PolicyFilter {

  public static final String REVISION = "$Revision: 92461 $";

  /**
   * Allows to filter/override the default list of stop words for a particular language
   *
   * @param language language of the stop words
   * @param defaultStopWords default stop words
   * @return A set of stop words to use
   */
  public HashSet<String> getLanguageStopWordsSet(String language, HashSet<String> defaultStopWords);

  /**
   * Allows creating a custom analyzer based on the language
   *
   * @param language language of the analyzer
   * @param forIndex Whether this analyzer is used to index the document or to parse the query
   * @param defaultAnalyzer the default analyzer corresponding to the language
   * @return the analyzer to use
   */
  public Analyzer getAnalyzer(String language, boolean forIndex, Analyzer defaultAnalyzer);

  /**
   * Allows to filter the index document generated for a publication
   *
   * @param doc
   * @param content
   * @param language
   */
  public void filterPublicationDocument(Document doc, Publication content, String language);

  /**
   * Allows to filter the index document generated for a category
   *
   * @param doc
   * @param cat
   * @param language
   */
  public void filterCategoryDocument(Document doc, Category cat, String language);

  /**
   * Allows to filter the index document generated for a member
   *
   * @param doc
   * @param member
   */
  public void filterMemberDocument(Document doc, Member member);
  
  public Query parseQuery(String luceneQueryText, ParseOptions parseOptions, Analyzer analyzer, Query luceneQuery) throws ParseException;
}
