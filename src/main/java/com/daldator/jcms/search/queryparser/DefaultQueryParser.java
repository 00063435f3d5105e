/*
 * Turns user search text into a Lucene query over one or more fields. The static parse rewrites
 * the text by ParseOptions mode, runs a fresh parser per field with AND or OR as the default
 * operator, and boosts each field's result from channel properties. Parsing depends on static
 * flags loaded at class load and reloaded on every channel property change, so all parsers share
 * them. In ALL_WORDS and ANY_WORD modes, newTermQuery turns plain terms into prefix queries.
 */
package com.daldator.jcms.search.queryparser;

import com.daldator.jcms.Channel;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.MailUtil;
import com.daldator.util.Util;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.MultiTermQuery;
import org.apache.lucene.search.Query;

public class DefaultQueryParser extends QueryParser {

  private static final Logger logger = Logger.getLogger(DefaultQueryParser.class);

  private static final Channel channel = Channel.getChannel();

  /**
   * These public mutable flags are overwritten by initProperties whenever channel properties
   * change, and they are read during each parse.
   */
  public static boolean LUCENE_WILDCARD_ENABLED = true;
  public static boolean LUCENE_FUZZY_ENABLED = true;
  public static boolean USE_RIGHT_TRUNCATION = true;
  public static String RIGHT_TRUNCATION_EXCLUSION_REGEX = "";
  static boolean MULTI_TERM_SCORING_BOOLEAN_REWRITE = false;
  static boolean MULTI_TERM_SCORING_BOOLEAN_REWRITE_RIGHT_TRUNCATION = false;

  static {
    initProperties();
    channel.addPropertiesListener(new JPropertiesListener() {
      @Override
      public void propertiesChange(JProperties properties) {
        initProperties();
      }
    });
  }

  private static void initProperties() {
    LUCENE_WILDCARD_ENABLED = channel.getBooleanProperty("query.lucene.wildcard.enabled", true);
    LUCENE_FUZZY_ENABLED = channel.getBooleanProperty("query.lucene.fuzzy.enabled", true);
    USE_RIGHT_TRUNCATION = channel.getBooleanProperty("query.lucene.use-right-truncation", true);
    // String.matches needs the whole term to match. With this default, '42' matches (digits only)
    // and 'c++' matches (ends in punctuation), so neither is truncated, while 'dog' does not match
    // and becomes dog*.
    RIGHT_TRUNCATION_EXCLUSION_REGEX = channel.getProperty("query.lucene.right-truncation.exclusion-regex", "^(.*\\p{Punct})|(\\d+)$");
    MULTI_TERM_SCORING_BOOLEAN_REWRITE = channel.getBooleanProperty("query.lucene.scoring-boolean-rewrite.all.enabled", false);
    MULTI_TERM_SCORING_BOOLEAN_REWRITE_RIGHT_TRUNCATION = channel.getBooleanProperty("query.lucene.scoring-boolean-rewrite.right-truncation.enabled", false);
    loadMaxClauseCountFromProperties();
  }
  
  private static void loadMaxClauseCountFromProperties() {
    // The current global limit is the fallback value, so without a usable property the limit stays
    // as it is. The setting applies to BooleanQuery globally, not to each parser.
    int maxClauseCount = Util.toInt(channel.getProperty("query.lucene.max-clause-count"),
                                    BooleanQuery.getMaxClauseCount());
    if (logger.isTraceEnabled()) {
      logger.trace("Setting Boolean max clause count to " + maxClauseCount);
    }
    BooleanQuery.setMaxClauseCount(maxClauseCount);
  }

  ParseOptions parseOptions;

  // Builds DefaultQueryParser for a given field
  public DefaultQueryParser(String field, Analyzer analyzer, ParseOptions parseOptions) {
    super(field, analyzer);
    this.parseOptions = parseOptions;
    if (MULTI_TERM_SCORING_BOOLEAN_REWRITE) {
      this.setMultiTermRewriteMethod(MultiTermQuery.SCORING_BOOLEAN_REWRITE);
    }
  }

  @Override
  protected org.apache.lucene.search.Query getWildcardQuery(String field, String termStr) throws ParseException {
    if (!LUCENE_WILDCARD_ENABLED) {
      throw new ParseException("Wildcard Query not allowed");
    }
    return super.getWildcardQuery(field, termStr);
  }

  @Override
  protected org.apache.lucene.search.Query getFuzzyQuery(String field, String termStr, float minSimilarity) throws ParseException {
    if (!LUCENE_FUZZY_ENABLED) {
      throw new ParseException("Fuzzy Query not allowed");
    }
    return super.getFuzzyQuery(field, termStr, minSimilarity);
  }

  @Override
  protected Query newTermQuery(Term term) {
    // Right truncation needs options to be present and the mode to be ALL_WORDS or ANY_WORD; EXACT
    // and ADVANCED keep exact term queries.
    if (USE_RIGHT_TRUNCATION && parseOptions != null && (parseOptions.getMode() == ParseOptions.TextMode.ALL_WORDS || parseOptions.getMode() == ParseOptions.TextMode.ANY_WORD)) {
      String text = term.text();
      // E-mail addresses stay exact terms, as do terms matching the exclusion regex.
      boolean addPrefixQuery = !text.matches(RIGHT_TRUNCATION_EXCLUSION_REGEX) && !MailUtil.checkEmail(text);
      if (addPrefixQuery) {
        Query query = newPrefixQuery(term);
        // Only a MultiTermQuery can take a rewrite method. SCORING_BOOLEAN_REWRITE scores each
        // expanded term individually.
        if (query instanceof MultiTermQuery && MULTI_TERM_SCORING_BOOLEAN_REWRITE_RIGHT_TRUNCATION) {
          ((MultiTermQuery) query).setRewriteMethod(MultiTermQuery.SCORING_BOOLEAN_REWRITE);
        }
        return query;
      }
    }

    return super.newTermQuery(term);
  }

  /**
   * parseOptions must not be null here, because its mode and fields are read directly;
   * rewriteSearchString, by contrast, accepts null.
   */
  public static Query parse(String searchString, ParseOptions parseOptions, Analyzer analyzer) throws ParseException {
    Operator op = Operator.AND;
    if (parseOptions.getMode() == ParseOptions.TextMode.ANY_WORD) {
      op = Operator.OR;
    }

    String textQueryStr = rewriteSearchString(searchString, parseOptions);
    if (logger.isDebugEnabled()) {
      logger.debug("Modified SearchString : '" + textQueryStr + "' (was : '" + searchString + "')");
    }

    BooleanQuery.Builder booleanQueryBuilder = new BooleanQuery.Builder();
    // With no fields the loop is skipped and an empty BooleanQuery is returned.
    for (String field : parseOptions.getFields()) {
      // Build simple DefaultQueryParser for each field
      QueryParser parser = new DefaultQueryParser(field, analyzer, parseOptions);
      parser.setDefaultOperator(op);
      Query query = parser.parse(textQueryStr);

      // Abuse of BooleanQuery to be removed as we got only one field
      BoostQuery boostQuery = new BoostQuery(query, DefaultQueryParser.getFieldBoost(parseOptions.getEngine(), field));
      // A single field returns its boosted query directly on the first pass. With several fields,
      // each becomes a SHOULD clause, so a match in any field is enough.
      if (parseOptions.getFields().length == 1) {
        return boostQuery;
      }

      booleanQueryBuilder.add(boostQuery, BooleanClause.Occur.SHOULD);
    }

    return booleanQueryBuilder.build();
  }

  public static String rewriteSearchString(String searchString, ParseOptions parseOptions) {
    // Null options are treated as ALL_WORDS.
    ParseOptions.TextMode textMode = parseOptions != null ? parseOptions.getMode() : ParseOptions.TextMode.ALL_WORDS;
    String textQueryStr = searchString;

    // Example: 'a+b' becomes 'a\+b' in ALL_WORDS or ANY_WORD, so + is literal, and '"a\+b"' in
    // EXACT, which parses as a phrase query. ADVANCED leaves operators and special characters
    // active.
    switch (textMode) {
      case ADVANCED:
      break;

      case ALL_WORDS:
      case ANY_WORD: {
        textQueryStr = QueryParser.escape(textQueryStr);
      }
      break;

      case EXACT: {
        textQueryStr = "\"" + QueryParser.escape(textQueryStr) + "\"";
      }
      break;
    }
    return textQueryStr;
  }

  public static float getFieldBoost(ParseOptions.Engine engine, String field) {
    // Key example: engine PUBLICATION and field title read query.lucene.boost.PUBLICATION.title.
    // Without a usable value the boost is 1, which leaves the score unchanged.
    return Util.toFloat(channel.getProperty("query.lucene.boost." + engine.toString() + "." + field), 1);
  }
}
