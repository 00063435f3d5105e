package custom;

import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcms.search.LuceneSearchEnginePolicyManager;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Query;

/**
 * The site's parsing of the text of a search. By default the text goes to the query parser of the
 * search engine policy manager, with the options of the query.
 */
public class LuceneSearchEnginePolicy {

  /**
   * Parse options of a publication search: the fields to search and the text mode of the query.
   */
  public static class ParseOptions extends com.daldator.jcms.search.queryparser.ParseOptions {
    public ParseOptions(String[] fields, QueryHandler queryHandler) {
      super(fields, queryHandler, Engine.PUBLICATION);
    }
  }

  /**
   * Parses the search text into a Lucene query.
   */
  public static Query parse(String text, ParseOptions options, Analyzer analyzer) throws ParseException {
    return LuceneSearchEnginePolicyManager.getInstance().parseQuery(text, options, analyzer);
  }
}
