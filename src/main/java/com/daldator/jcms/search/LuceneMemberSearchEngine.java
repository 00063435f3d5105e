/*
 * Builds a Lucene index of members and answers member searches against it. getLuceneDocument turns
 * a Member into a document that holds exact-match keys, analyzed text, a catch-all text field, and
 * sort values, including one ICU collation field per channel language. add, update, remove and
 * indexData pass these documents to the inherited index machinery. Searches build a query with
 * getQuery and an order with getSort, run them on a searcher taken from the parent class, and
 * release that searcher in a finally block. When the member read-right policy is on, unreadable
 * members are filtered out of the results.
 */
package com.daldator.jcms.search;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.RightPolicyManager;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.db.PageResult;
import com.daldator.jcms.dbmember.DBMember;
import com.daldator.jcms.handler.AllMemberQueryHandler;
import com.daldator.jcms.handler.PagerHandler;
import com.daldator.jcms.i18n.I18nUtil;
import com.daldator.jcms.i18n.PhoneNumber;
import com.daldator.jcms.i18n.PhoneNumberUtil;
import com.daldator.jcms.search.queryparser.ParseOptions;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.collation.ICUCollationDocValuesField;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.SortField.Type;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopFieldDocs;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;

/**
 * Instances come only from getInstance, because the constructor is private. The engine name and
 * index directory passed to the parent come from MEMBER_ENGINE_NAME and MEMBER_INDEX_DIRECTORY.
 */
public class LuceneMemberSearchEngine extends LuceneDataSearchEngine implements JcmsConstants {

  public static final String REVISION = "$Revision: 135583 $";

  // Member unique ID field
  public static final String ID_FIELD = "_id_";

  // Member creation date field
  public static final String CDATE_FIELD = "cdate";

  // Usefull date field for members (not used in search)
  public static final String MDATE_FIELD = "mdate";

  // Field to collect all main field info
  public static final String ALLFIELDS_FIELD = "_allfields_";

  /**
   * Holds the time the document was built, in milliseconds, as a stored-only value. The extra-info
   * key below is removed from the member each time a document is built.
   */
  public static final String INDEXING_DATE_FIELD = "_idxdate_";
  public static final String INDEXING_DATE_EXTRAINFO = "lucene.indexing-date";

  // Member login field
  public static final String LOGIN_FIELD = "login";

  // Member first name field
  public static final String FIRSTNAME_FIELD = "firstname";

  // Member last name field
  public static final String LASTNAME_FIELD = "lastname";

  // Lucene field for member email
  public static final String EMAIL_FIELD = "email";

  // Member job position
  public static final String JOBTITLE_FIELD = "jobtitle";

  // Member department
  public static final String DEPARTMENT_FIELD = "department";

  // Member organization
  public static final String ORGANIZATION_FIELD = "organization";

  // Member postal code
  public static final String POSTALCODE_FIELD = "postalCode";

  // Member locality
  public static final String LOCALITY_FIELD = "locality";

  // Member region
  public static final String REGION_FIELD = "region";

  // Groups directly affected to member
  public static final String GROUPS_FIELD = "groups";

  // Member usage
  public static final String USAGE_FIELD = "usage";

  // Member phones and mobiles
  public static final String PHONES_FIELD = "phones";

  // Member enabled flag
  public static final String ENABLED_FIELD = "enabled";

  /**
   * Indexed as "true" for externally authenticated members and as "false" for members flagged with
   * all-authentication. Members with neither flag get no term, so a filter on either value
   * excludes them.
   */
  public static final String EXTERNALAUTH_FIELD = "externalAuth";

  /**
   * Attribute key set on the search handler with the full hit count when the hit count exceeds
   * getMaximumResults, so callers can tell that the list was cut.
   */
  public static final String MAXIMUM_RESULTS_NUMBER_REACHED = "lucene.maximum-results-reached";

  private static final Logger          logger           = Logger.getLogger(LuceneMemberSearchEngine.class);

  protected static final String        MEMBER_ENGINE_NAME    = "Member";
  protected static final String        MEMBER_INDEX_DIRECTORY = "MemberIndex";

  /**
   * Lazily created shared engine, guarded by the synchronized getInstance.
   */
  private static LuceneMemberSearchEngine engine                    = null;

  /**
   * Synchronized so that two first calls cannot build two engines. If the constructor throws,
   * engine stays null and the next call tries again.
   */
  public static synchronized LuceneMemberSearchEngine getInstance() throws Exception {
    if (engine == null) {
      engine = new LuceneMemberSearchEngine();
    }

    return engine;
  }

  private LuceneMemberSearchEngine() throws Exception {
    super(MEMBER_ENGINE_NAME, MEMBER_INDEX_DIRECTORY, false);
  }

  /**
   * Return the Lucene {@link FSDirectory} in which members are indexed.
   * 
   */
  public FSDirectory getDirectory() {
    return getDirectory(null);
  }

  /**
   * Last time member has been indexed, null if not indexed.
   * 
   * @param mbr the member
   * @return the indexing date
   */
  public Date getIndexingDate(Member mbr) {
    return super.getIndexingDate(mbr);
  }

  /* -------------------------------------------------- Search Section -------------------------------------------------- */

  public PageResult<Member> searchPage(AllMemberQueryHandler searchHandler) {
    // Returns one page of members with their scores, plus a total count reduced by the unreadable
    // hits the loop examined. Any parse error or other exception ends in an empty PageResult.
    IndexSearcher searcher = null;
    try {
      Query query = getQuery(searchHandler);

      if (logger.isDebugEnabled()) {
        String prefix = Integer.toHexString(searchHandler.hashCode());
        logger.info(prefix + " [mbrsearch2-paged] lucene query = " + query);
      }

      Sort sort = getSort(searchHandler);

      // Search for fitting docs in Lucene index using the retrieved query
      searcher = acquireSearcher(null, null);
      // Caps how many top hits Lucene returns. Hits beyond this rank are never loaded, checked or
      // returned.
      int maxResult = getMaximumResults();
      // Due to Lucene optimization while query does not explicitly contain keyword,
      // score are 0 and list is not ordered properly.
      boolean score = Util.notEmpty(searchHandler.getText());
      if(logger.isTraceEnabled()) {
        String prefix = Integer.toHexString(searchHandler.hashCode());
        logger.trace(prefix + " searcher = " + searcher);
        logger.trace(prefix + " max result = " + maxResult + ", sort = " + sort + ", computeScore = " + score);
      }
      // In this IndexSearcher overload, the two booleans ask Lucene to compute each hit's score
      // and the maximum score.
      TopFieldDocs results = searcher.search(query, maxResult, sort, score, score);
      
      if (logger.isTraceEnabled()) {
        String prefix = Integer.toHexString(searchHandler.hashCode());
        logger.trace(prefix + " totalHits = " + results.totalHits + ", maxScore = " + results.getMaxScore());
      }

      if (results.totalHits == 0) {
        return new PageResult<>();
      }

      // totalHits counts every match, while scoreDocs holds at most maxResult entries. With 2500
      // matches and the default limit of 2000, the attribute below is set to 2500 and only 2000
      // hits are reachable.
      int totalHits = (int) results.totalHits;
      int totalResults = totalHits;
      int maximumResult = getMaximumResults();

      // Not : results.totalHits can be greater than actual results length
      if (totalHits > maximumResult) {
        searchHandler.setAttribute(MAXIMUM_RESULTS_NUMBER_REACHED, totalHits);
      }

      int start;
      int pageSize;

      // "Pager all" mode starts at 0 and takes the smallest of the result cap, the hit count and
      // PagerHandler.PAGER_ALL_LIMIT.
      if (searchHandler.isPagerAll()) {
        start = 0;
        pageSize = Math.min(maximumResult, Math.min(totalHits, PagerHandler.PAGER_ALL_LIMIT));
      } else {
        // Clamps the requested start into the range 0 to totalHits-1, then rounds it down to a
        // page boundary. Start 27 with page size 10 gives 20; start 150 with 100 hits clamps to 99
        // and gives 90. A page size of 0 throws ArithmeticException here, and the generic catch
        // turns that into an empty result.
        int iStart = Math.max(0, Math.min((int) results.totalHits - 1, searchHandler.getStart()));
        int modulo = iStart % searchHandler.getPageSize();
        start = iStart - modulo;
        pageSize = searchHandler.getPageSize();
      }

      // Insertion order keeps the Lucene sort order of the hits.
      LinkedHashMap<Member, Float> mbrs = new LinkedHashMap<>();

      // With read rights on, the loop starts at hit 0 and offset counts readable members seen so
      // far. Unreadable hits before the page must be skipped to find which readable member sits at
      // position start. Without read rights, the loop jumps straight to start.
      int offset = RightPolicyManager.getInstance().isMemberReadRightEnabled() ? 0 : start;

      for (int i = offset; mbrs.size() < pageSize && i < results.scoreDocs.length; i++) {
        ScoreDoc scoreDoc = results.scoreDocs[i];
        float score0 = scoreDoc.score;
        String id = searcher.doc(scoreDoc.doc).get(ID_FIELD);
        // A hit whose id no longer resolves to a member is skipped without changing totalResults.
        Member mbr = channel.getMember(id);

        if (mbr != null) {
          // Apply des droits
          if (RightPolicyManager.getInstance().isMemberReadRightEnabled()
              && !mbr.canBeReadBy(searchHandler.getLoggedMember())) {
            // Only hits the loop actually reaches are checked. Unreadable hits after the loop
            // stops still count in the total.
            totalResults--; // Not all results are accessible. Update the total
                            // size of the collection
            continue;
          }

          // Not optimal: all documents prior to the offset are loaded again
          if (offset >= start) {
            mbrs.put(mbr, score0);
          }

          offset++;

          // Stops once more readable members than the result cap have been passed.
          if (offset > maximumResult) {
            break;
          }

          // Unless trace is on, only the first, middle and last hits are logged, which keeps debug
          // output short on large result sets.
          if (logger.isDebugEnabled() && (logger.isTraceEnabled() || i == 0 || i == results.totalHits / 2 || i + 1 == results.totalHits)) {
            String prefix = Integer.toHexString(searchHandler.hashCode());
            if (logger.isTraceEnabled()) {
              logger.trace(prefix + " Mbr#" + i + " ------------------------------------------------------- ");
            }
            logger.debug(prefix + " Mbr#" + i + " " + id + ", score = " + score0);
            if (logger.isTraceEnabled()) {
              logger.trace(prefix + " Mbr#" + i + " score explanation:\n" + searcher.explain(query, scoreDoc.doc));
            }
          }
        }
      }

      return new PageResult<>(totalResults, true, mbrs);
    } catch (ParseException e) {
      HttpServletRequest request = searchHandler.getRequest();
      if (request != null) {
        JcmsContext.setWarningMsg(JcmsUtil.glp(searchHandler.getUserLang(), "msg.query.lucene.parse-error", HttpUtil.encodeForHTML(searchHandler.getText())), request);
      }
    } catch (Exception e) {
      logger.warn("Exception occured while trying to search member for " + searchHandler.getQueryString(),
          e);
    } finally {
      // Runs on every path, including when acquireSearcher threw and searcher is still null.
      releaseSearcher(null, null, searcher);
    }

    return new PageResult<>();
  }

  public LinkedHashMap<String, Float> search(AllMemberQueryHandler searchHandler) {
    // Returns member ids mapped to scores in sort order, up to the result cap. There is no paging
    // and no Member lookup unless read rights require one.
    LinkedHashMap<String, Float> ids = new LinkedHashMap<>();
    IndexSearcher searcher = null;
    try {
      Query query = getQuery(searchHandler);
      if (logger.isDebugEnabled()) {
        String prefix = Integer.toHexString(searchHandler.hashCode());
        logger.info(prefix + " [mbrsearch1-id] lucene query = " + query);
      }

      Sort sort = getSort(searchHandler);

      // Search for fitting docs in Lucene index using the retrieved query
      searcher = acquireSearcher(null, null);
      int maximumResult = getMaximumResults();
      // Due to Lucene optimization while query does not explicitly contain keyword,
      // score are 0 and list is not ordered properly.
      boolean score = Util.notEmpty(searchHandler.getText());
      if(logger.isTraceEnabled()) {
        String prefix = Integer.toHexString(searchHandler.hashCode());
        logger.trace(prefix + " searcher = " + searcher);
        logger.trace(prefix + " max result = " + maximumResult + ", sort = " + sort + ", computeScore = " + score);
      }
      TopFieldDocs results = searcher.search(query, maximumResult, sort, score, score);
      
      if (logger.isTraceEnabled()) {
        String prefix = Integer.toHexString(searchHandler.hashCode());
        logger.trace(prefix + " totalHits = " + results.totalHits + ", maxScore = " + results.getMaxScore());
      }

      if (results.totalHits == 0) {
        return ids;
      }

      int totalHits = (int) results.totalHits;
      int maximumResultNumbers = getMaximumResults();

      // Not : results.totalHits can be greater than actual results length
      if (totalHits > maximumResultNumbers) {
        searchHandler.setAttribute(MAXIMUM_RESULTS_NUMBER_REACHED, totalHits);
      }

      // Bounds the loop by what scoreDocs can hold. With 2500 hits and a cap of 2000, last is
      // 2000.
      int last = Math.min(maximumResultNumbers, totalHits);

      int count = 0;
      for (int i = 0; i < last; i++) {
        ScoreDoc scoreDoc = results.scoreDocs[i];
        float score0 = scoreDoc.score;
        String id = searcher.doc(scoreDoc.doc).get(ID_FIELD);

        // Apply des droits
        if (RightPolicyManager.getInstance().isMemberReadRightEnabled()) {
          Member mbr = channel.getMember(id);
          if (mbr == null || !mbr.canBeReadBy(searchHandler.getLoggedMember())) {
            continue;
          }
        }

        // count tracks ids accepted so far and labels them in the first log block. The second log
        // block labels hits by their index i.
        count++;

        if (logger.isDebugEnabled() && (logger.isTraceEnabled() || i == 0 || i == results.totalHits / 2 || i + 1 == results.totalHits)) {
          String prefix = Integer.toHexString(searchHandler.hashCode());
          if (logger.isTraceEnabled()) {
            logger.trace(prefix + " Mbr#" + count + " ------------------------------------------------------- ");
          }
          logger.debug(prefix + " Mbr#" + count + " " + id + ", score = " + score0);
          if (logger.isTraceEnabled()) {
            logger.trace(prefix + " Mbr#" + count + " score explanation:\n" + searcher.explain(query, scoreDoc.doc));
          }
        }

        ids.put(id, Float.valueOf(score0));

        if (count > maximumResultNumbers) {
          return ids;
        }

        if (logger.isDebugEnabled() && (logger.isTraceEnabled() || i == 0 || i == results.totalHits / 2 || i + 1 == results.totalHits)) {
          String prefix = Integer.toHexString(searchHandler.hashCode());
          if (logger.isTraceEnabled()) {
            logger.trace(prefix + " Mbr#" + i + " ------------------------------------------------------- ");
          }
          logger.debug(prefix + " Mbr#" + i + " " + id + ", score = " + score0);
          if (logger.isTraceEnabled()) {
            logger.trace(prefix + " Mbr#" + i + " score explanation:\n" + searcher.explain(query, scoreDoc.doc));
          }
        }
      }

      return ids;
    } catch (ParseException e) {
      HttpServletRequest request = searchHandler.getRequest();
      if (request != null) {
        JcmsContext.setWarningMsg(JcmsUtil.glp(searchHandler.getUserLang(), "msg.query.lucene.parse-error", HttpUtil.encodeForHTML(searchHandler.getText())), request);
      }
    } catch (Exception e) {
      logger.warn("Exception occured while trying to search member for " + searchHandler.getQueryString(),
          e);
    } finally {
      releaseSearcher(null, null, searcher);
    }

    // Reached only after a caught exception. It returns a new empty map rather than the partly
    // filled ids.
    return new LinkedHashMap<>();
  }

  /**
   * Fetch default maximum results from channel properties.
   */
  public static int getMaximumResults() {
    // Read from channel properties on every call, defaulting to 2000, so a property change applies
    // to the next search.
    return Channel.getChannel().getIntegerProperty("query.lucene.mbr.max-results", 2000);
  }

  /**
   * Default fields for free-text parsing. _allfields_ also carries login, email, job, department,
   * postal code and unparsed phones.
   */
  private static String[] getSearchedFields() {
    return Channel.getChannel().getStringArrayProperty("query.lucene.mbr.searched-fields", new String[] {
        "lastname", "firstname", "organization", "locality", "region", "_allfields_" });
  }

  /**
   * Construct and return member Lucene search query using the given search
   * handler information.
   */
  Query getQuery(AllMemberQueryHandler searchHandler) throws ParseException {
    // Every criterion below becomes a required or prohibited clause of this outer query. A handler
    // with no criteria yields a query with no clauses.
    BooleanQuery.Builder queryBuilder = new BooleanQuery.Builder();

    String queryText = searchHandler.getText();
    if (Util.notEmpty(queryText)) {
      
      String[] searchedFields = getSearchedFields();
      // Carries the searched fields and the handler into the policy manager's parser, which reads
      // the text with the analyzer for the user's language.
      ParseOptions parseOptions = new ParseOptions(searchedFields, searchHandler);

      Analyzer analyzer = getAnalyzer(searchHandler.getUserLang(), false);
      
      org.apache.lucene.search.Query query = LuceneSearchEnginePolicyManager.getInstance().parseQuery(queryText, parseOptions, analyzer);

      // If the text also parses as a phone number, using the user's country and falling back to
      // the channel's, the parsed query is ORed with an exact E.164 term. That term matches the
      // form getLuceneDocument writes to PHONES_FIELD, so a member matches either by text or by
      // phone.
      PhoneNumber phoneNumber = PhoneNumberUtil.parseNumber(queryText, Util.getString(searchHandler.getUserCountry(), channel.getCountry()));
      if (phoneNumber != null) {
        query = new BooleanQuery.Builder()
            .add(query, Occur.SHOULD)
            .add(new TermQuery(new Term(PHONES_FIELD, phoneNumber.toE164String())), Occur.SHOULD)
            .build();
      }
      // Required, so the free text must match and is the part that carries the score.
      queryBuilder.add(query, Occur.MUST);
    }

    if (Util.notEmpty(searchHandler.getGroupSet())) {
      // In OR mode, the group clauses are SHOULD, so a member needs at least one listed group;
      // otherwise the member needs every group. With sub-groups, each group becomes "this group or
      // any descendant", because documents index only declared groups.
      Occur occur = searchHandler.isGroupModeOr() ? Occur.SHOULD : Occur.MUST;
      BooleanQuery.Builder groupSetQueryBuilder = new BooleanQuery.Builder();
      for (Group g : searchHandler.getGroupSet()) { 
        String groupId = g.getId();
        if (searchHandler.searchInSubGroup()) {
          BooleanQuery.Builder groupQueryBuilder = new BooleanQuery.Builder();
          groupQueryBuilder.add(new TermQuery(new Term(GROUPS_FIELD, groupId)), Occur.SHOULD);
          for (Group subGroup : g.getDescendantSet()) {
            String subGroupId = subGroup.getId();
            groupQueryBuilder.add(new TermQuery(new Term(GROUPS_FIELD, subGroupId)), Occur.SHOULD);
          }
          groupSetQueryBuilder.add(groupQueryBuilder.build(), occur);
        } else {
          groupSetQueryBuilder.add(new TermQuery(new Term(GROUPS_FIELD, groupId)), occur);
        }
      }
      // Filter clauses here and below are passed through LuceneUtils.zeroBoost before being added.
      queryBuilder.add(LuceneUtils.zeroBoost(groupSetQueryBuilder.build()), Occur.MUST);
    }

    if (Util.notEmpty(searchHandler.getGroupOffSet())) {
      BooleanQuery.Builder groupOffSetqueryBuilder = new BooleanQuery.Builder();
      for (Group g : searchHandler.getGroupOffSet()) {
        String groupId = g.getId();
        groupOffSetqueryBuilder.add(new TermQuery(new Term(GROUPS_FIELD, groupId)), Occur.SHOULD);
        if (searchHandler.searchInSubGroup()) {
          for (Group subGroup : g.getDescendantSet()) {
            String subGroupId = subGroup.getId();
            groupOffSetqueryBuilder.add(new TermQuery(new Term(GROUPS_FIELD, subGroupId)), Occur.SHOULD);
          }
        }
      }
      // A member in any excluded group, or in its descendants when searchInSubGroup is set, is
      // dropped by the MUST_NOT clause.
      queryBuilder.add(LuceneUtils.zeroBoost(groupOffSetqueryBuilder.build()), Occur.MUST_NOT);
    }

    // -1 means no usage filter, and getLuceneDocument writes no usage term for -1 either. -2
    // accepts usage 0 or 1, and any other value must match exactly.
    if (-1 != searchHandler.getUsage()) {
      Query q;
      if (searchHandler.getUsage() == -2) {
        q = new BooleanQuery.Builder()
            .add(new TermQuery(new Term(USAGE_FIELD, String.valueOf(0))), Occur.SHOULD)
            .add(new TermQuery(new Term(USAGE_FIELD, String.valueOf(1))), Occur.SHOULD)
            .build();
      } else {
        q = new TermQuery(new Term(USAGE_FIELD, String.valueOf(searchHandler.getUsage())));
      }
      queryBuilder.add(LuceneUtils.zeroBoost(q), Occur.MUST);
    }

    String email = searchHandler.getEmail();
    if (Util.notEmpty(email)) {
      // The email is used as a single raw term without analysis, against a field that is indexed
      // as analyzed text.
      queryBuilder.add(LuceneUtils.zeroBoost(new TermQuery(new Term(EMAIL_FIELD, email))), Occur.MUST);
    }

    // With a refined workspace, a member must belong to one of its groups or to a descendant of
    // one. A workspace with no groups instead requires the usage term -42.
    if (searchHandler.getRefinedWorkspace() != null) {
      Set<Group> wipGroupSet = searchHandler.getRefinedWorkspace().getGroupSet();
      if (Util.notEmpty(wipGroupSet)) {
        BooleanQuery.Builder queryGroupBuilder = new BooleanQuery.Builder();
        for (Group g : wipGroupSet) {
          String groupId = g.getId();
          BooleanQuery.Builder queryGroupId = new BooleanQuery.Builder();
          queryGroupId.add(new TermQuery(new Term(GROUPS_FIELD, groupId)), Occur.SHOULD);
          for(Group subGrp : g.getDescendantSet()) {
            String subGroupId = subGrp.getId();
            queryGroupId.add(new TermQuery(new Term(GROUPS_FIELD, subGroupId)), Occur.SHOULD);
          }
          queryGroupBuilder.add(queryGroupId.build(), Occur.SHOULD);
        }
        queryBuilder.add(LuceneUtils.zeroBoost(queryGroupBuilder.build()), Occur.MUST);
      } else {
        queryBuilder.add(LuceneUtils.zeroBoost(new TermQuery(new Term(USAGE_FIELD, String.valueOf(-42)))), Occur.MUST);
      }
    }
    
    // Matches the "true"/"false" string written from !isDisabled() at indexing time.
    if (searchHandler.getEnabled() != null) {
      queryBuilder.add(LuceneUtils.zeroBoost(new TermQuery(new Term(ENABLED_FIELD, String.valueOf(searchHandler.getEnabled())))), Occur.MUST);
    }
    
    // Matches the EXTERNALAUTH_FIELD values described on that constant.
    if (searchHandler.getExternalAuth() != null) {
      queryBuilder.add(LuceneUtils.zeroBoost(new TermQuery(new Term(EXTERNALAUTH_FIELD, String.valueOf(searchHandler.getExternalAuth())))), Occur.MUST);
    }

    return queryBuilder.build();
  }

  /**
   * Construct Lucene document sort order using given search handler.
   */
  Sort getSort(AllMemberQueryHandler searchHandler) {

    Sort sort;
    String s = searchHandler.getSort();
    boolean reverse = searchHandler.isReverse();
    if ("id".equals(s)) {
      sort = new Sort(new SortField(ID_FIELD, Type.STRING, reverse));
    } else if (CDATE_FIELD.equals(s)) {
      // The reverse flag is inverted for the creation date, so a request without reverse sorts
      // newest first.
      sort = new Sort(new SortField(CDATE_FIELD, Type.STRING, !reverse));
    } else if (LOGIN_FIELD.equals(s)) {
      // Sorts on the lowercased login doc value, so the order ignores case even though login
      // matching is case-sensitive.
      sort = new Sort(new SortField(LOGIN_FIELD, Type.STRING, reverse));
    } else if (FIRSTNAME_FIELD.equals(s)) {
      // First name first, with last name as the tie-break. getSortFieldName picks the ICU field
      // for the user's language when one exists.
      sort = new Sort(new SortField[] {new SortField(getSortFieldName(FIRSTNAME_FIELD, searchHandler.getUserLang()), Type.STRING, reverse), new SortField(getSortFieldName(LASTNAME_FIELD, searchHandler.getUserLang()), Type.STRING, reverse) });
    } else if ("name".equals(s) || LASTNAME_FIELD.equals(s)) {
      sort = new Sort(new SortField[] { new SortField(getSortFieldName(LASTNAME_FIELD, searchHandler.getUserLang()), Type.STRING, reverse),
          new SortField(getSortFieldName(FIRSTNAME_FIELD, searchHandler.getUserLang()), Type.STRING, reverse) });
    } else if (USAGE_FIELD.equals(s)) {
      // The id is the tie-break, so members with equal usage or equal enabled flag keep a fixed
      // order.
      sort = new Sort(new SortField[] {new SortField(USAGE_FIELD, Type.STRING, reverse), new SortField(ID_FIELD, Type.STRING, reverse) });
    } else if(ENABLED_FIELD.equals(s)) {
      sort = new Sort(new SortField[] {new SortField(ENABLED_FIELD, Type.STRING, reverse), new SortField(ID_FIELD, Type.STRING, reverse) });
    } else {
      // Score leads only when free text exists, because the searches compute scores only in that
      // case. Names give the fallback order.
      if (Util.notEmpty(searchHandler.getText())) {
        sort = new Sort(new SortField[] {
          SortField.FIELD_SCORE,
          new SortField(getSortFieldName(LASTNAME_FIELD, searchHandler.getUserLang()), Type.STRING, reverse),
          new SortField(getSortFieldName(FIRSTNAME_FIELD, searchHandler.getUserLang()), Type.STRING, reverse)
        });
      } else {
        sort = new Sort(new SortField[] {
          new SortField(getSortFieldName(LASTNAME_FIELD, searchHandler.getUserLang()), Type.STRING, reverse),
          new SortField(getSortFieldName(FIRSTNAME_FIELD, searchHandler.getUserLang()), Type.STRING, reverse)
        });
      }
    }
    return sort;
  }
  
  /* -------------------------------------------------- Indexing Section -------------------------------------------------- */

  public synchronized void add(Member mbr) {
    // Index changes through these three methods are serialized on this engine instance.
    super.addData(mbr);
  }

  public synchronized void update(Member mbr) {
    super.updateData(mbr);
  }

  public synchronized void remove(Member mbr) {
    super.deleteData(mbr);
  }

  public Document getLuceneDocument(Member mbr) {
    // A null member yields null instead of a document.
    if (mbr == null) {
      logger.debug("Skip null mbr.");
      return null;
    }

    Document doc = new Document();

    // ID field
    String id = mbr.getId();
    // The id is stored because both searches read it back from the stored document, and it is also
    // written as doc values for the "id" sort.
    doc.add(new StringField(ID_FIELD, id, Field.Store.YES));
    doc.add(new SortedDocValuesField(ID_FIELD, new BytesRef(id)));
    // Creation date field
    if (mbr.getCdate() != null) {
      // The creation time is indexed as a millisecond string, not stored, with doc values used by
      // the cdate sort.
      String cdate = String.valueOf(mbr.getCdate().getTime());
      doc.add(new StringField(CDATE_FIELD, cdate, Field.Store.NO));
      doc.add(new SortedDocValuesField(CDATE_FIELD, new BytesRef(cdate)));
    }
    // Modification date field
    if (mbr.getMdate() != null) {
      String mdate = String.valueOf(mbr.getMdate().getTime());
      // The modification time is stored only. It is neither searched nor sorted on.
      doc.add(new StringField(MDATE_FIELD, mdate, Field.Store.YES));
    }

    // Login field
    String login = mbr.getLogin();
    if (Util.notEmpty(login)) {
      // login are case sensitive so do not use lowercase normalizer
      doc.add(new StringField(LOGIN_FIELD, login, Field.Store.NO));
      // Added to the catch-all field unanalyzed, so only the whole exact login matches there.
      doc.add(new StringField(ALLFIELDS_FIELD, login, Field.Store.NO));
      doc.add(new SortedDocValuesField(LOGIN_FIELD, new BytesRef(login.toLowerCase())));
    }

    // Firs and last name field
    String firstname = mbr.getFirstName();
    if (Util.notEmpty(firstname)) {
      // Names are analyzed for search, lowercased in doc values for plain sorting, and copied into
      // per-language ICU sort fields when ICU sorting is enabled for the field.
      doc.add(new TextField(FIRSTNAME_FIELD, firstname, Field.Store.NO));
      doc.add(new TextField(ALLFIELDS_FIELD, firstname, Field.Store.NO));      
      doc.add(new SortedDocValuesField(FIRSTNAME_FIELD, new BytesRef(firstname.toLowerCase())));
      addIcuSortField(doc, FIRSTNAME_FIELD, firstname);
    }

    String lastname = mbr.getLastName();
    if (Util.notEmpty(lastname)) {
      // case insensitive analyzer
      doc.add(new TextField(LASTNAME_FIELD, lastname, Field.Store.NO));
      doc.add(new TextField(ALLFIELDS_FIELD, lastname, Field.Store.NO));      
      doc.add(new SortedDocValuesField(LASTNAME_FIELD, new BytesRef(lastname.toLowerCase())));
      addIcuSortField(doc, LASTNAME_FIELD, lastname);
    }

    // Email field
    String email = mbr.getEmail();
    if (Util.notEmpty(email)) {
      doc.add(new TextField(EMAIL_FIELD, email, Field.Store.NO));
      doc.add(new TextField(ALLFIELDS_FIELD, email, Field.Store.NO));      
    }

    // Job field
    String job = mbr.getJobTitle();
    if (Util.notEmpty(job)) {
      doc.add(new TextField(JOBTITLE_FIELD, job, Field.Store.NO));
      doc.add(new TextField(ALLFIELDS_FIELD, job, Field.Store.NO));      
    }

    // Department field
    String department = mbr.getDepartment();
    if (Util.notEmpty(department)) {
      doc.add(new TextField(DEPARTMENT_FIELD, department, Field.Store.NO));
      doc.add(new TextField(ALLFIELDS_FIELD, department, Field.Store.NO));      
    }

    // Organization field
    String organization = mbr.getOrganization();
    if (Util.notEmpty(organization)) {
      doc.add(new TextField(ORGANIZATION_FIELD, organization, Field.Store.NO));
      doc.add(new TextField(ALLFIELDS_FIELD, organization, Field.Store.NO));      
    }

    // Locality field
    String locality = mbr.getLocality();
    if (Util.notEmpty(locality)) {
      doc.add(new TextField(LOCALITY_FIELD, locality, Field.Store.NO));
      doc.add(new TextField(ALLFIELDS_FIELD, locality, Field.Store.NO));      
    }

    // Region field
    String region = mbr.getRegion();
    if (Util.notEmpty(region)) {
      doc.add(new TextField(REGION_FIELD, region, Field.Store.NO));
      doc.add(new TextField(ALLFIELDS_FIELD, region, Field.Store.NO));      
    }

    // Groups field
    if (Util.notEmpty(mbr.getDeclaredGroups())) {
      Group[] groups = mbr.getDeclaredGroups();
      for (int i = 0; i < groups.length; i++) {
        String id2 = groups[i].getId();
        doc.add(new StringField(GROUPS_FIELD, id2, Field.Store.NO));
      }
    }

    // Usage field
    int usage = mbr.getUsage();
    // A usage of -1 is not indexed, consistent with getQuery treating -1 as "no filter".
    if (-1 != usage) {
      doc.add(new StringField(USAGE_FIELD, String.valueOf(usage), Field.Store.NO));
      doc.add(new SortedDocValuesField(USAGE_FIELD, new BytesRef(String.valueOf(usage))));
    }

    // The timestamp is taken when the document is built, not when the writer commits it.
    doc.add(new StoredField(INDEXING_DATE_FIELD, System.currentTimeMillis()));
    mbr.removeExtraInfo(INDEXING_DATE_EXTRAINFO);

    // Phones field
    PhoneNumber phoneNumber = PhoneNumberUtil.parseNumber(mbr.getPhone(), Util.getString(mbr.getCountry(), channel.getCountry()));
    if (phoneNumber != null) {
      doc.add(new StringField(PHONES_FIELD, phoneNumber.toE164String(), Field.Store.NO));
    } else if(Util.notEmpty(mbr.getPhone())) {
      doc.add(new TextField(ALLFIELDS_FIELD, mbr.getPhone(), Field.Store.NO));
    }
    PhoneNumber mobilePhoneNumber = PhoneNumberUtil.parseNumber(mbr.getMobile(), Util.getString(mbr.getCountry(), channel.getCountry()));
    if (mobilePhoneNumber != null) {
      doc.add(new StringField(PHONES_FIELD, mobilePhoneNumber.toE164String(), Field.Store.NO));
    } else if(Util.notEmpty(mbr.getMobile())) {
      doc.add(new TextField(ALLFIELDS_FIELD, mbr.getMobile(), Field.Store.NO));
    }
    
    String postalCode = mbr.getPostalCode();
    if (Util.notEmpty(postalCode)) {
      // Trimmed before indexing as an exact term, so surrounding spaces do not block a match.
      postalCode = postalCode.trim();
      doc.add(new StringField(POSTALCODE_FIELD, postalCode, Field.Store.NO));
      doc.add(new StringField(ALLFIELDS_FIELD, postalCode, Field.Store.NO));
    }
    
    // Always written as "true" or "false", so the enabled filter and sort cover every member.
    doc.add(new StringField(ENABLED_FIELD, String.valueOf(!mbr.isDisabled()), Field.Store.NO));
    doc.add(new SortedDocValuesField(ENABLED_FIELD, new BytesRef(String.valueOf(!mbr.isDisabled()))));

    // If both authentication flags are set, "true" is written because the external check comes
    // first.
    if (mbr.isExternalAuthentication()) {
      doc.add(new StringField(EXTERNALAUTH_FIELD, String.valueOf(true), Field.Store.NO));
    } else if (mbr.isAllAuthentication()) {
      doc.add(new StringField(EXTERNALAUTH_FIELD, String.valueOf(false), Field.Store.NO));
    }

    // Runs last, so the policy manager sees and can change every built-in field.
    LuceneSearchEnginePolicyManager.getInstance().filterMemberDocument(doc, mbr);

    return doc;
  }
  
  private boolean useIcuSort(String fieldName) {
    // A per-field property wins over the global one, and both default to true.
    return Util.toBoolean(channel.getProperty("lucene.mbr-indexing.icu-collator."+fieldName, channel.getProperty("lucene.mbr-indexing.icu-collator", "true")), true);
  }
  
  /**
   * Keyed by the ICU sort field name. Each cached field instance is reused for every document, and
   * its value is overwritten just before it is added.
   */
  Map<String, ICUCollationDocValuesField> fieldNameToIcuFieldMap = new HashMap<>();
      
  private String getSortFieldName(String fieldName, String lang) {
    // An ICU field name is returned only when ICU sorting is on for the field and the language is
    // a channel language. For "lastname" that name is "lastname_" plus Util.buildID(lang);
    // otherwise the plain field with lowercased doc values is used.
    if (useIcuSort(fieldName)) {
      if(channel.getLanguageList().contains(lang)) {
        return getIcuSortFieldName(fieldName, lang);
      }
    }
    return fieldName;
  }
  
  private String getIcuSortFieldName(String fieldName, String lang) {
    return fieldName + "_" + Util.buildID(lang);
  }
  
  private ICUCollationDocValuesField getICUCollationDocValuesField(String fieldName, String lang) {
    String icuSortFieldName = getIcuSortFieldName(fieldName, lang);
    // Each collator is built once per field and language. An optional collation keyword is read
    // from a class-specific property, falling back to a global one.
    return fieldNameToIcuFieldMap.computeIfAbsent(icuSortFieldName, fieldNameId -> {
      Locale locale = I18nUtil.getLocale(lang);
      com.ibm.icu.util.ULocale uLocale = com.ibm.icu.util.ULocale.forLocale(locale);
      String icuCollationName = channel.getProperty("comparator-string.icu-collator.collation."+getClass().getName(), channel.getProperty("comparator-string.icu-collator.collation", ""));
      if(Util.notEmpty(icuCollationName)) {
        uLocale = uLocale.setKeywordValue("collation", icuCollationName);
      }
      com.ibm.icu.text.Collator icuCollator = com.ibm.icu.text.Collator.getInstance(uLocale);
      return new ICUCollationDocValuesField(fieldNameId, icuCollator);
    });
  }
  
  private void addIcuSortField(Document doc, String fieldName, String value) {
    if (!useIcuSort(fieldName)) {
      return;
    }
    final List<String> languageList = channel.getLanguageList();
    
    // One ICU field is written per channel language, so a user of any listed language can sort by
    // that language's collation.
    for(String lang: languageList) {
      ICUCollationDocValuesField icuCollationDocValuesField = getICUCollationDocValuesField(fieldName, lang);
      icuCollationDocValuesField.setStringValue(value);
      doc.add(icuCollationDocValuesField);
    }
  }

  public void optimize() {
    super.optimizeIndices();
  }

  @Override
  protected Logger getLogger() {
    return logger;
  }

  @Override
  protected DataIterator<Data> getDataIterator(LuceneDataSearchEngine.ReindexOptions options) {
    // Reindexing iterates over Member data, passing DBMember in the class list given to the
    // iterator.
    return options.getDataIterator(Member.class, Util.getArrayList(new Class[] { DBMember.class }));
  }
  
  @Override
  protected void indexData(IndexWriter iw, Data data, String retrieverClass) throws IOException {
    // Null arguments, non-member data and data without an id are skipped silently rather than
    // indexed.
    if (iw == null || data == null || retrieverClass == null) {
      return;
    }
    if (data.getId() == null || !(data instanceof Member)) {
      return;
    }
    iw.addDocument(getLuceneDocument((Member) data));
  }

}
