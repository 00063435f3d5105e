/*
 * Chains the registered LuceneSearchEnginePolicyFilter instances for each search-engine hook.
 * Value-building methods pass each filter the previous filter's result, starting from the caller's
 * value or null, and return the last one. Document methods let every filter edit the same document
 * in turn. A filter's exception goes to handleException and the chain continues with the value as
 * it stood.
 */
package com.daldator.jcms.search;

import com.daldator.jcms.Category;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.policy.AbstractPolicyManager;
import com.daldator.jcms.policy.LuceneSearchEnginePolicyFilter;
import com.daldator.jcms.search.queryparser.DefaultQueryParser;
import com.daldator.jcms.search.queryparser.ParseOptions;

import java.util.HashSet;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Query;

public class LuceneSearchEnginePolicyManager extends AbstractPolicyManager<LuceneSearchEnginePolicyFilter> {

  private static final LuceneSearchEnginePolicyManager SINGLETON = new LuceneSearchEnginePolicyManager();

  private LuceneSearchEnginePolicyManager() {}

  public static final LuceneSearchEnginePolicyManager getInstance() {
    return SINGLETON;
  }

  @Override
  protected String getStatusXmlTagName() {
    return "lucenesearchengine-policy-filter";
  }

  public HashSet<String> getLanguageStopWordsSet(final String lang, final HashSet<String> set) {

    HashSet<String> currentSet = set;
    for (LuceneSearchEnginePolicyFilter filter : getPolicyFilters()) {
      try {
        currentSet = filter.getLanguageStopWordsSet(lang, currentSet);
      } catch (Exception e) { handleException(e, filter); }
    }
    return currentSet;
  }

  public Analyzer getAnalyzer(final String lang, final boolean isQueryParser) {

    // Starts from null, so without filters, or when every filter returns null, the result is null.
    Analyzer currentAnalyzer = null;
    for (LuceneSearchEnginePolicyFilter filter : getPolicyFilters()) {
      try {
        currentAnalyzer = filter.getAnalyzer(lang, isQueryParser, currentAnalyzer);
      } catch (Exception e) { handleException(e, filter); }
    }
    return currentAnalyzer;
  }

  public void filterPublicationDocument(Document doc, Publication pub, String lang) {

    for (LuceneSearchEnginePolicyFilter filter : getPolicyFilters()) {
      try {
        filter.filterPublicationDocument(doc, pub, lang);
      } catch (Exception e) { handleException(e, filter); }
    }
  }

  public void filterCategoryDocument(Document doc, Category cat, String lang) {

    for (LuceneSearchEnginePolicyFilter filter : getPolicyFilters()) {
      try {
        filter.filterCategoryDocument(doc, cat, lang);
      } catch (Exception e) { handleException(e, filter); }
    }
  }

  public void filterMemberDocument(Document doc, Member member) {

    for (LuceneSearchEnginePolicyFilter filter : getPolicyFilters()) {
      try {
        filter.filterMemberDocument(doc, member);
      } catch (Exception e) { handleException(e, filter); }
    }
  }

  public Query parseQuery(final String      qs,
                          final ParseOptions options,
                          final Analyzer     analyzer) throws ParseException {

    Query currentQuery = null;
    for (LuceneSearchEnginePolicyFilter filter : getPolicyFilters()) {
      try {
        currentQuery = filter.parseQuery(qs, options, analyzer, currentQuery);
      } catch (Exception e) { handleException(e, filter); }

    }

    // Fallback to default parse query
    if (currentQuery == null) {
      currentQuery = DefaultQueryParser.parse(qs, options, analyzer);
    }
    return currentQuery;
  }

}
