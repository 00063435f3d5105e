package com.daldator.jcms.search.queryparser;

import com.daldator.jcms.handler.AbstractQueryHandler;
import com.daldator.jcms.handler.AllMemberQueryHandler;
import com.daldator.jcms.handler.QueryHandler;

import java.util.Locale;

/**
 * Option holder for queryString rewriting parsing
 */
public class ParseOptions {

  /**
   * Default TextMode mode.
   * The mode could be definied by {@link QueryHandler}
   * Default to {@link TextMode#ANY_WORD}
   */
  TextMode                    mode         = TextMode.ANY_WORD;
  
  public enum TextMode {
    
    /**
     * The AND operator is the default conjunction operator. This mean we want at least one document to contain all the words.
     * A quoted search is not made.
     */
    ALL_WORDS,
    
    /**
     * The OR operator is the default conjunction operator. Documents containing at least one word match.
     */
    ANY_WORD,
    
    /**
     * Exact search. Text string is parsed as a Lucene Phrase query
     */
    EXACT,
    
    /**
     * Advanced query, tries to parse querystring, Lucene is used as is.
     * <br/>
     * No operator name (AND, OR) is modified in the searchString.  
     * <br>
     * AND, OR, also special character like +, - will have a special meaning. 
     */
    ADVANCED
  }
  
  /**
   * @return The querystring interpretation mode
   */
  public TextMode getMode() {
    return mode;
  }
  
  /**
   * List of fields to target
   */
  final String[]              fields;

  /**
   * @return the fields
   */
  public String[] getFields() {
    // Returns the held array itself, so changes made by the caller are visible to later parses.
    return fields;
  }
  
  /**
   * associated {@link QueryHandler}
   */
  final AbstractQueryHandler<?> queryHandler;
  
  /**
   * @return the queryHandler
   */
  public AbstractQueryHandler<?> getQueryHandler() {
    return queryHandler;
  }
  
  final Locale                locale;

  public Locale getLocale() {
    return locale;
  }
  
  final String                lang;

  public String getLang() {
    return lang;
  }

  public enum Engine {
    PUBLICATION,
    MEMBER,
    CATEGORY

  }
  
  /**
   * Its name is part of the per-field boost property key.
   */
  final Engine engine;
  
  public Engine getEngine() {
    return engine;
  }

/**
   * Create parse options for publication search.
   * A {@link QueryHandler} is needed to Gain insight about default field, mode, and user's locale
   * 
   * @param fields
   * @param queryHandler
   * @param engine
   */
  public ParseOptions(String[] fields, QueryHandler queryHandler, Engine engine) {
    // The delegate dereferences queryHandler first, so a null handler fails there.
    this(fields, (AbstractQueryHandler<?>) queryHandler, engine);
    if ("all".equals(queryHandler.getMode())) {
      mode = TextMode.ALL_WORDS;
    }
    else if ("any".equals(queryHandler.getMode())) {
      mode = TextMode.ANY_WORD;
    }
    else if ("exact".equals(queryHandler.getMode())) {
      mode = TextMode.EXACT;
    }
    else if ("advanced".equals(queryHandler.getMode())) {
      mode = TextMode.ADVANCED;
    }
    else {
      // A null or unrecognised handler mode means ALL_WORDS here, not the ANY_WORD field default.
      mode = TextMode.ALL_WORDS;
    }
  }


  
  /**
   * Create parse options for member search.
   * A {@link AllMemberQueryHandler} is needed to Gain insight about default field, mode, and user's locale
   * 
   * @param fields
   * @param queryHandler
   */  
  public ParseOptions(String[] fields, AllMemberQueryHandler queryHandler) {
    this(fields, queryHandler, Engine.MEMBER);
    // Member searches always use ALL_WORDS, whatever the handler says.
    mode = TextMode.ALL_WORDS;
  }
  
  /**
   * This keeps the ANY_WORD default mode. queryHandler must be non-null. Locale and language are
   * captured once, here.
   */
  protected ParseOptions(String[] fields, AbstractQueryHandler<?> queryHandler, Engine engine) {    
    if (fields != null) {
      this.fields = fields;
    } else {
      // Null fields become an empty array, so parse yields an empty BooleanQuery instead of
      // failing.
      this.fields = new String[0];
    }
    this.queryHandler = queryHandler;
    this.locale = queryHandler.getUserLocale();
    this.lang = queryHandler.getUserLang();
    this.engine = engine;
  }
  
}
