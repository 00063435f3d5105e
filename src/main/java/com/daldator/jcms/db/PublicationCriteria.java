/*
 * Builds a Hibernate Criteria that selects persistent publications of one class by workspace,
 * author, status, date, row id, document kind, categories and member read rights, then sorts them.
 * Settings arrive through chained setters or are copied in one pass from a QueryHandler by
 * setQueryHandler. buildCriteria then applies them in a fixed order: the category restriction
 * first, which can end the build with null or narrow rowIdSet through native SQL, then the AND of
 * field restrictions, then the read-rights OR group, the distinct transformer and the ordering.
 * Building also sets filterDuplicates and filterCatSet, which queryCount, isScrollRequired and
 * checkPublicationCategories read afterwards. Static defaults and the parent groups used for read
 * rights are loaded from channel properties once, when the class loads.
 */
package com.daldator.jcms.db;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Content;
import com.daldator.jcms.DBFileDocument;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Form;
import com.daldator.jcms.Group;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.QueryManager;
import com.daldator.jcms.UserContent;
import com.daldator.jcms.comparator.ComparatorManager;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.DaldatorConstants;
import com.daldator.util.ReverseComparator;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.ArrayUtils;
import org.hibernate.Criteria;
import org.hibernate.Hibernate;
import org.hibernate.SQLQuery;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.SimpleExpression;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Property;

/**
 * Enables filtering instances of a given class, matching several attribute values.
 */
public class PublicationCriteria implements DaldatorConstants, DBConstants {

  /**
   * Channel property keys, read only by the static initializer, so later changes to these
   * properties do not reach this class until it is loaded again.
   */
  private static final String EXACT_CAT_PROP = "dbpub.search.category.exact";
  private static final String AUTH_GRP_PARENTS_PROP = "dbpub.search.auth-group.parents";
  private static final String SCROLL_REQUIRED = "dbpub.search.scroll-required";

  public static final String REVISION = "$Revision: 135286 $";

  // ~~~~~~~~~~~~~~~~
  // Static members
  // ~~~~~~~~~~~~~~~~

  private static Set<String> orderSet;
  /**
   * Date properties accepted by setDateType for every publication class; the two sets below are
   * accepted only when clazz is a DBFileDocument or HistorizedDBData subtype.
   */
  private static Set<String> dateTypeSet;
  private static Set<String> historizedDateTypeSet;
  private static Set<String> documentDateTypeSet;
  /**
   * Stays null when the property gives no names, and then every group passes checkAuthorizedGroup;
   * if names are given but none resolve, the set is empty and no group passes.
   */
  private static Set<Group>  parentAuthGrpSet;
  
  private static Channel channel = Channel.getChannel();
  /**
   * Class-wide default copied into each new instance's isExactCat field.
   */
  private static boolean isExactCatSearch = false;
  /**
   * Fallback answer of isScrollRequired when none of its other conditions holds.
   */
  private static boolean scrollRequired = true;
  
  // ~~~~~~~~~~~~~~~~
  // Members
  // ~~~~~~~~~~~~~~~~  
  
  private Map<String, Object>   queryFilterContext;
  /**
   * Can be replaced by DBFileDocument in setQueryHandler when document kinds are requested;
   * setDateType, setOrder and the category and read-rights checks all depend on it.
   */
  private Class<? extends Publication> clazz;
  private Set<String>           workspaceIdSet;
  private String[]              authorIds;
  private String[]              authorIdsOff;
  private String[]              opAuthorIds;
  /**
   * Together with includePstatus, chooses pstatus IN (list) or NOT IN (list); null means no status
   * filter.
   */
  private int[]                 pstatusArray;
  private boolean               includePstatus;
  private String                text;
  private String[]              documentKinds;
  private Date                  beginDate;
  private Date                  endDate;
  private String                dateType;
  /**
   * Limits results to these ids; AND-mode category filtering intersects its own matches into this
   * field during buildCriteria, so the field changes as a side effect of building.
   */
  private Set<Long>             rowIdSet;
  /**
   * buildCriteria reads neither paging value; they are only stored for callers, and
   * setQueryHandler uses -1 for the maximum when every result is wanted.
   */
  private int                   firstResult;
  private int                   maxResults          = 1000;
  /**
   * Default sort is mdate, newest first.
   */
  private String                order               = "mdate";
  private boolean               ascendingOrder      = false;
  private Member                member;
  private boolean               checkReadRights     = false;
  private Criterion             customCriterion;
  private QueryHandler          qh;
  private Comparator            mergeComparator     = null;
  private boolean               isHybridSearch;
  private boolean               filterOnMemberWorkspaces = false;
  /**
   * Only the lower-case value "or" selects OR mode; any other value, including the empty default,
   * uses AND mode when more than one category is given.
   */
  private String                catMode             = ""; // AND or OR
  /**
   * When false, addCategoryRestriction may overwrite it with the result of its node check, and
   * that value persists for later builds and for checkPublicationCategories.
   */
  private boolean               isExactCat          = isExactCatSearch;
  private Set<Category>         catSet              = null;
  /**
   * Non-null only when some categories cannot be enforced in SQL and must be checked on the
   * results with checkPublicationCategories.
   */
  private Set<Category>         filterCatSet        = null;
  /**
   * Rebuilt at the start of every buildCriteria call from workspaceIdSet or the member's
   * workspaces.
   */
  private Set<Workspace>        refineWsSet;
  private boolean               searchInAttachWS    = true;
  private String                criteriaAlias;
  private boolean               searchInTrash       = true;

  /**
   * Package-visible switch set by setQueryHandler or setMember; it gates both
   * addReadRightsRestriction and the QueryManager filter hook.
   */
  boolean                       doReadRightsControls = false;

  // ~~~~~~~~~~~~~~~~
  // Internal flags
  // ~~~~~~~~~~~~~~~~
  /**
   * true if we are using DISTINCT_ROOT_ENTITY with Hibernate query.
   */
  private boolean filterDuplicatesComputed = false;
  /**
   * Set to true by the OR-mode category, read-rights and attached-workspace restrictions; no code
   * here ever sets it back to false.
   */
  private boolean filterDuplicates = false;

  // ~~~~~~~~~~~~~~~~~
  // Static methods
  // ~~~~~~~~~~~~~~~~~

  static {
    // Sort names that setOrder accepts directly, without looking at the Hibernate mapping.
    orderSet = new HashSet<String>();
    orderSet.add("mdate");
    orderSet.add("cdate");
    orderSet.add("pdate");
    orderSet.add("edate");
    orderSet.add("adate");
    orderSet.add("title");
    orderSet.add("pstatus");
    orderSet.add("readerCount");
    orderSet.add("voteCount");
    orderSet.add("rowId");

    dateTypeSet = new HashSet<String>();
    dateTypeSet.add("mdate");
    dateTypeSet.add("cdate");
    dateTypeSet.add("pdate");
    dateTypeSet.add("edate");
    dateTypeSet.add("adate");
    
    historizedDateTypeSet = new HashSet<String>();
    historizedDateTypeSet.add("udate");
    
    documentDateTypeSet = new HashSet<String>();
    documentDateTypeSet.add("uploadDate");
    documentDateTypeSet.add("pdfUploadDate");
    
    // Both defaults are read once, at class load.
    isExactCatSearch = channel.getBooleanProperty(EXACT_CAT_PROP, false);
    scrollRequired = channel.getBooleanProperty(SCROLL_REQUIRED, true);
    
    // Retrieve parents group
    String[] parentGrpNames = Util.split(channel.getProperty(AUTH_GRP_PARENTS_PROP, " "), ", ");
    // Names that do not resolve to a group are skipped silently.
    if (Util.notEmpty(parentGrpNames)) {
      parentAuthGrpSet = new HashSet<Group>();
      for (String parentGrpName : parentGrpNames) {
        Group parentGrp = channel.getGroup(parentGrpName);
        if (parentGrp != null) {
          parentAuthGrpSet.add(parentGrp);
        }
      }
    }
  }

  // ~~~~~~~~~~~~~~~~~~
  // Ctor 
  // ~~~~~~~~~~~~~~~~~~
  
  /**
   * Builds instance from provided <code>clazz</code> only.
   */
  public PublicationCriteria(Class<? extends Publication> clazz) {
    // With this constructor doReadRightsControls stays false until setMember or setQueryHandler is
    // called.
    this.clazz = clazz;
  }

  /**
   * Builds instance with default from {@link QueryHandler}.
   */
  public PublicationCriteria(Class<? extends Publication> clazz, QueryHandler qh) {
    this.clazz = clazz;
    // setQueryHandler switches read-rights controls on and copies every search setting from qh.
    setQueryHandler(qh);
  }

  // ~~~~~~~~~~~~~~~~~~~~~~
  // Builder methods
  // ~~~~~~~~~~~~~~~~~~~~~~

  public String toString() {
    // Lists only part of the state; dates, excluded authors, document kinds and row ids are not
    // shown.
    return "[class: " + this.clazz.getName() + "]" + " [wsIds: "
        + (Util.notEmpty(workspaceIdSet) ? "{" + Util.join(workspaceIdSet, ", ") + "}" : "") + "]" + " [authorIds: "
        + Util.join(this.authorIds, ",") + "]" + " [text: " + this.text + "]" + " [includePstatus: "
        + this.includePstatus + "]" + " [pstatusArray: " + Util.join(this.pstatusArray, ",") + "]" + " [catMode: "
        + catMode  + "][exactCat: " + isExactCat  + "]" + " [catSet: "
        + Util.join(JcmsUtil.dataCollectionToIdList(catSet, true), ",")  + "]" + " [order: " + this.order + "]" + " [ascendingOrder: "
        + this.ascendingOrder + "]" + " [member: " + this.member + "]" + " [first: " + this.firstResult + "]"
        + " [max: " + this.maxResults + "] ";
  }

  /**
   * Build {@link Criteria} from the current member data.
   * 
   * @param countOnly
   *          {@code true} if the search is only done to count {@link Publication}
   * @return built criteria, or {@code null} when refinement detects empty results
   */
  public Criteria buildCriteria(boolean countOnly) {

    // A non-empty alias lets custom criteria refer to the root entity by that name.
    Criteria criteria = Util.isEmpty(criteriaAlias) ? HibernateUtil.getSession().createCriteria(clazz)
                                                    : HibernateUtil.getSession().createCriteria(clazz, criteriaAlias);

    criteria.setCacheable(true);

    // No need to continue when we know results are empty
    if (addCategoryRestriction(criteria)) {
      // Callers must handle null, which stands for an empty result without querying the database.
      return null;
    }

    // Workspace and field filters are built first; addReadRightsRestriction reassigns its own
    // parameter and adds its criterion directly, so the two groups reach the query as separate
    // ANDed entries.
    Criterion criterion = buildCriterion(criteria);

    addReadRightsRestriction(criteria, criterion);

    // buildCriterion returns null when no filter is set.
    if (criterion != null) {
      criteria.add(criterion);
    }
    
    // The category, read right and attachWS restrictions set this flag. They are sub-selects on
    // the collections, which return each publication once, and DISTINCT_ROOT_ENTITY is kept.
    if (filterDuplicates) {
      criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
    }

    // Hands the partly built criteria to QueryManager for further rights filtering, only when
    // read-rights controls are on.
    if (doReadRightsControls) {
      // Call for other rights controls
      QueryManager.getInstance().filterCriteria(this, criteria);
    }

    // Order must not be defined when we only want a count
    if (!countOnly) {
      // Ordering is added last and is skipped for counts, as the comment above says.
      addOrder(criteria);
    }

    return criteria;
  }

  /**
   * Returns true when the result is known to be empty. An empty catSet adds nothing and returns
   * false; categories on a class that is neither Content nor CategorizedDBData return true, so
   * buildCriteria returns null.
   */
  private boolean addCategoryRestriction(Criteria criteria) {
    if (Util.isEmpty(this.catSet)) {
      return false;
    }
    
    if (!Content.class.isAssignableFrom(clazz) && !CategorizedDBData.class.isAssignableFrom(clazz)) {
      return true;
    }

    // Becomes true only if no category in catSet is a node; null entries count as non-nodes.
    // Example: {leafA, leafB} gives true and uses catIdSet, {leafA, nodeB} gives false and uses
    // allCatIdSet.
    if (!isExactCat) {
      for (Category category : catSet) {
        if (category != null && category.isNode()) {
          isExactCat = false;
          break;
        }
        isExactCat = true;
      }
    }
    
    // There is no real difference between catIdSet and allCatIdSet when search within a single category.
    String cathList = isExactCat ? "catIdSet" : "allCatIdSet";
    // A single category always takes OR mode, since matching any one of one category is the same
    // as matching all of them.
    if ("or".equals(catMode) || Util.getSize(catSet) == 1) {
      return addCategoryRestrictionORMode(criteria, catSet, cathList);
    } else {
      return addCategoryRestrictionANDMode(criteria, catSet, cathList);
    }
  }

  private boolean addCategoryRestrictionORMode(Criteria criteria, Set<Category> filterCatSet, String cathList) {
    // One collection restriction over all category ids; filterDuplicates is set so the distinct
    // transformer is applied.
    criteria.add(HibernateUtil.buildCollectionCriterion(cathList, JcmsUtil.dataCollectionToIdSet(filterCatSet)));

    this.filterDuplicates = true;

    return false;
  }

  private boolean addCategoryRestrictionANDMode(Criteria criteria, Set<Category> filterCatSet, String cathList) {
    // polymorphic query: filter on the most restrictive category only,
    // the other categories are checked afterwards
    if (this.isPolymorphicQuery()) {
      // A polymorphic query cannot use the native SQL below, so only one category is enforced in
      // SQL and filterCatSet keeps the full set for checking the results afterwards.
      this.filterCatSet = filterCatSet;
      Category category = this.findMostRestrictiveCategory(filterCatSet);
      criteria.add(HibernateUtil.buildCollectionCriterion(cathList, Collections.singleton(category.getId())));
      return false;
    } else {
      // text search results must also be checked against the categories afterwards
      if (this.isTextSearch()) {
        // Text searches keep filterCatSet so results can be checked again after the SQL narrowing.
        this.filterCatSet = filterCatSet;
      }

      // Returns ids of rows linked to every category; null (collection not mapped) or an empty
      // list both end the build with no results.
      List<Long> idCatRowIdList = this.getRowIdListMatchingCategories(filterCatSet, cathList);
      if (Util.isEmpty(idCatRowIdList)) {
        return true;
      }
      // Intersects with any rowIdSet already set. Example: existing {1,2,3} and matches {2,3,4}
      // give {2,3}.
      Set<Long> tmpRowIdSet = new HashSet<Long>(idCatRowIdList);
      if (rowIdSet == null) {
        this.setRowIdSet(tmpRowIdSet);
      } else {
        this.setRowIdSet(Util.interSet(rowIdSet, tmpRowIdSet));
      }
      return false;
    }
  }

  private Category findMostRestrictiveCategory(Set<Category> filterCatSet) {
    // Sorting by the reversed DeepOrderComparator puts first the category that compares greatest
    // under that comparator; categories it considers equal collapse into one entry.
    Set<Category> sortedCatSet = new TreeSet<Category>(new ReverseComparator(new Category.DeepOrderComparator<Category>()));
    sortedCatSet.addAll(filterCatSet);
    return (Category) Util.getFirst(sortedCatSet);
  }

  boolean getFilterDuplicates() {
    // The comment below describes this; until the first call, the flag is false.
    if (!filterDuplicatesComputed) {
      // buildCriteria is called here only for its side effect of setting
      // filterDuplicates. The returned Criteria is thrown away. The flag is
      // computed once, so later setter calls do not change the cached answer.
      buildCriteria(true);
      filterDuplicatesComputed = true;
    }

    return filterDuplicates;
  }

  @SuppressWarnings("unchecked")
  private List<Long> getRowIdListMatchingCategories(Set<Category> filterCatSet, String cathList) {
    HibernateManager hbm = HibernateManager.getInstance();
    if (this.isPolymorphicQuery()) {
      return null;
    }

    // Maps the collection property (catIdSet or allCatIdSet) to its join table and columns; null
    // when clazz has no such mapping.
    CollectionMappingInfo cmi = hbm.getCollectionMappingInfo(clazz, cathList);
    if (cmi == null) {
      return null;
    }
    String tableName = cmi.getCollectionTable();
    String colName1 = cmi.getItemIdColumn();
    String colName2 = cmi.getValueColumn();
    // The three identifiers are validated before being put into SQL text; a non-empty message
    // aborts with IllegalArgumentException.
    String errorMsg = HibernateUtil.checkSQLInjection(tableName, colName1, colName2);
    if (Util.notEmpty(errorMsg)) {
      throw new IllegalArgumentException("Bad argument (possible SQL Injection): " + errorMsg);
    }

    Set idSet = JcmsUtil.dataCollectionToIdSet(filterCatSet);
    // For ids {c1, c2} this gives "catset.<col>='c1' or catset.<col>='c2'".
    String whereClause = catSetAlias + '.' + colName2 + "='" + Util.join(idSet, "' or " + catSetAlias + '.' + colName2 + "='") + "'";
    // Items having all the requested categories
    String sqlString = "SELECT " + colName1 + " as itemId FROM " + tableName + " " + catSetAlias + " WHERE " + whereClause + " group by " + colName1 + " having count(*)=" + idSet.size();
    SQLQuery query = HibernateUtil.getSession().createSQLQuery(sqlString);
    String itemId = "itemId";
    // Declares the alias column as a long so the list holds Long values.
    query.addScalar(itemId, Hibernate.LONG);
    List<Long> rowIdList = query.list();
    return rowIdList;

  }

  /**
   * Table alias used inside the native category SQL.
   */
  private static final String catSetAlias = "catset";

  private void addReadRightsRestriction(Criteria criteria, Criterion criterion) {
    if (!this.doReadRightsControls) { return; }

    // Only Content and Form classes carry these rights; for any other class checkReadRights is
    // cleared in the else branch.
    if (Content.class.isAssignableFrom(clazz) || Form.class.isAssignableFrom(clazz)) {
      if (!checkReadRights()) { return; }
      // Administrators see everything, so no restriction is added.
      if (this.member != null && this.member.isAdmin()) { return; }

      // Publications with no read rights are visible to everyone; this criterion is shared by the
      // anonymous and member branches.
      Criterion adminCriterion = Restrictions.eq("hasNoReadRights", true);

      // ---- anonymous readrights ----
      if (this.member == null) {
        // On a private site, anonymous visitors are restricted to workspaceId "none", the same
        // value buildCriterion uses when requested workspaces do not resolve.
        if(Channel.getChannel().isAuthenticationRequired() && Channel.getChannel().getBooleanProperty("channel.forbid-anonymous-access-to-private-site", true)) {
          criteria.add(Restrictions.eq("workspaceId", "none"));
          return;
        }
        // Anonymous visitors otherwise see only publications with no read rights.
        criteria.add(adminCriterion);
        return;
      }
      // ---- /anonymous readrights ----



      // ---- admin workspace readrights ----
      Criterion memberCriterion = null;
      Criterion wsCriterion = null;
      Criterion grpCriterion = null;
      this.filterDuplicates = true;

      // The authMbrIdSet and authGrpIdSet tests are sub-selects, so publications whose sets are
      // empty can still match through the author, workspace-admin and hasNoReadRights branches.

      SortedSet<Workspace> adminWorkspaceSet = this.member.getAdministratedWorkspaceSet();
      // Members see every publication in the workspaces they administer.
      if (Util.notEmpty(adminWorkspaceSet)) {
        wsCriterion = Restrictions.in("workspaceId", JcmsUtil.dataCollectionToIdList(adminWorkspaceSet));
      }
      // ---- /admin workspace readrights ----



      // ---- author readrights ----
      memberCriterion = Restrictions.eq("authorId", this.member.getId());
      // ---- /author readrights ----



      // ---- readrights member readrights ----
      Criterion memberCriterion2 = HibernateUtil.buildCollectionCriterion("authMbrIdSet", Collections.singleton(this.member.getId()));
      // ---- /readrights member readrights ----



      // ---- readrights group readrights ----
      List<String> grpIdList = new ArrayList<String>();
      // Only groups passing checkAuthorizedGroup count toward read rights; their ids and objects
      // are collected side by side.
      Set<Group> authorizedGrpSet = new HashSet<Group>();
      if(this.member.getGroups() != null) {
        for (Group group : this.member.getGroups()) {
          if (checkAuthorizedGroup(group)) {
            authorizedGrpSet.add(group);
            grpIdList.add(group.getId());
          }
        }
      }
      if (Util.notEmpty(grpIdList)) {
        int grpIdNb = grpIdList.size();
        // For large memberships the complement is used. Example with the default limit of 100: 120
        // of 200 groups (200/2 = 100) builds from the other 80 groups with the extra false
        // argument; 120 of 300 groups is below 150, so the 120 ids are listed directly.
        if (grpIdNb >= channel.getIntegerProperty("dbpub.search.groups.not-in.limit", 100)
            && grpIdNb >= (channel.getDataCount(Group.class) / 2)) {
          Set<Group> subGrpSet = Util.subSet(channel.getDataSet(Group.class), authorizedGrpSet);
          grpCriterion = HibernateUtil.buildCollectionCriterion("authGrpIdSet", JcmsUtil.dataCollectionToIdList(subGrpSet), false);
        } else {
          grpCriterion = HibernateUtil.buildCollectionCriterion("authGrpIdSet", grpIdList);
        }
      }
      // ---- /readrights group readrights ----



      // add global match criterion
      criterion = HibernateUtil.buildOrCriterion(wsCriterion,
                                                  HibernateUtil.buildOrCriterion(HibernateUtil.buildOrCriterion(HibernateUtil.buildOrCriterion(memberCriterion, memberCriterion2), grpCriterion),
                                                                                  adminCriterion));

      // add the result criterion to criteria query
      criteria.add(criterion);
    } else {
      // ---- Any content wide readrights ----
      checkReadRights = false;
      // ---- /Any content wide readrights ----
    }
  }

  /** Check if authorized group is one of sub group */
  private boolean checkAuthorizedGroup(Group group) {
    // With no configured parents every group is authorized.
    if(parentAuthGrpSet == null) {
      return true;
    }
    
    // A group passes when any entry of getAncestorSet(true) is one of the configured parent
    // groups.
    for(Group ancestorGroup : group.getAncestorSet(true)) {
      if(parentAuthGrpSet.contains(ancestorGroup)) {
        return true;
      }
    }
    return false;
  }

  private Criterion buildCriterion(Criteria criteria) {
    refineWsSet = new HashSet<Workspace>();
    
    Criterion criterion = null;

    // If none of the requested ids resolves to a workspace, this returns at once with workspaceId
    // "none", and every other filter below, the custom criterion included, is skipped.
    if (Util.notEmpty(workspaceIdSet)) {
      refineWsSet.addAll(JcmsUtil.idCollectionToDataSet(workspaceIdSet, Workspace.class));
      if (Util.isEmpty(refineWsSet)) {
        return Restrictions.eq("workspaceId", "none");
      }
    }
    else if(this.filterOnMemberWorkspaces){
      // Needs a non-null member; the member's workspaces are used only when no workspace ids were
      // given.
      refineWsSet.addAll(this.member.getWorkspaceSet());
    }
    
    if(Util.notEmpty(refineWsSet)) {
      int wsIdNb = refineWsSet.size();
      // Same complement switch as for groups: with 150 of 200 workspaces selected (limit 100, half
      // 100) the query excludes the other 50. If the complement is empty, because every workspace
      // is selected, no workspace criterion is added.
      if (wsIdNb >= channel.getIntegerProperty("dbpub.search.workspaces.not-in.limit", 100)
              && wsIdNb >= (channel.getDataCount(Workspace.class) / 2)) {
        Set<Workspace> subWsSet = Util.subSet(channel.getDataSet(Workspace.class), refineWsSet);
        if(Util.notEmpty(subWsSet)) {
          criterion = Restrictions.not(HibernateUtil.buildInCriterion("workspaceId", JcmsUtil.dataCollectionToIdList(subWsSet)));
        }
      } else {
        criterion = HibernateUtil.buildInCriterion("workspaceId", JcmsUtil.dataCollectionToIdList(refineWsSet));
      }
    
      // Contents attached to a selected workspace also match; that sub-select is why
      // filterDuplicates is set.
      if(searchInAttachWS && channel.isWSAttachmentEnabled() && Content.class.isAssignableFrom(clazz)) {
        this.filterDuplicates = true;
        Criterion attachCriterion = HibernateUtil.buildCollectionCriterion("attachWSIdSet", JcmsUtil.dataCollectionToIdList(refineWsSet));
        // Contents attached to a selected workspace also match.
        criterion = HibernateUtil.buildOrCriterion(criterion, HibernateUtil.buildAndCriterion(Restrictions.eq("hasAttachWS", Boolean.TRUE), attachCriterion));
      }
    }

    Criterion authorCriterion = null;
    // Each author filter is added only when its array is non-empty after setter cleaning.
    if (Util.notEmpty(authorIds)) {
      authorCriterion = Restrictions.in("authorId", authorIds);
    }

    Criterion authorOffCriterion = null;
    if (Util.notEmpty(authorIdsOff)) {
      authorOffCriterion = Restrictions.not(Restrictions.in("authorId", authorIdsOff));
    }

    Criterion opAuthorCriterion = null;
    if (Util.notEmpty(opAuthorIds)) {
      opAuthorCriterion = Restrictions.in("opAuthorId", opAuthorIds);
    }

    Criterion pstatusCriterion = getPStatusCriterion();

    Criterion excludePstatusCriterion = null;
    if(!this.searchInTrash) {
      // With searchInTrash false, rows with pstatus 1884 are left out, on top of any status list.
      excludePstatusCriterion= Restrictions.ne("pstatus", 1884);
    }
    
    SimpleExpression gteBeginDateCriterion = null;
    if (beginDate != null) {
      // dateType is the property name compared, so it must be set, as setQueryHandler does through
      // setDateType, before dates are used.
      gteBeginDateCriterion = Restrictions.ge(dateType, beginDate);
    }

    SimpleExpression lteEndDateCriterion = null;
    if (endDate != null) {
      lteEndDateCriterion = Restrictions.le(dateType, endDate);
    }

    Criterion rowIdCriterion = getRowIdCriterion();

    Criterion documentKindCriterion = null;
    // Each document kind expands to content types through QueryHandler; the LinkedHashSet drops
    // duplicates and keeps their order.
    if (Util.notEmpty(this.documentKinds)) {
      Set<String> contentTypeSet = new LinkedHashSet<String>();
      for (int i = 0; i < this.documentKinds.length; i++) {
        contentTypeSet.addAll(QueryHandler.getContentTypesFromDocumentKind(this.documentKinds[i]));
      }

      if (Util.notEmpty(contentTypeSet)) {
        Set<String> contentTypeEqualSet = new LinkedHashSet<String>();
        Set<String> contentTypeLikeSet = new LinkedHashSet<String>();
        for (String contentType : contentTypeSet) {
          if (contentType.endsWith("/*")) {
            contentTypeLikeSet.add(contentType.substring(0, contentType.length() - 2));
          } else {
            contentTypeEqualSet.add(contentType);
          }
        }

        if (Util.notEmpty(contentTypeLikeSet)) {
          Disjunction contentTypeDisjunction = Restrictions.disjunction();
          for (String contentTypeLike : contentTypeLikeSet) {
            contentTypeDisjunction.add(Restrictions.like("contentType", contentTypeLike, MatchMode.START));
          }
          documentKindCriterion = contentTypeDisjunction;
        }

        // Prefix matches and exact types are joined by OR, so a row matching either kind passes.
        if (Util.notEmpty(contentTypeEqualSet)) { // in is equivalent to the disjunction without like operator
          documentKindCriterion = HibernateUtil.buildOrCriterion(documentKindCriterion, Restrictions.in("contentType", contentTypeEqualSet));
        }
      }

    }

    // Every non-null piece is ANDed; customCriterion is ANDed last, after the built-in filters.
    Criterion criterionWithoutCustom = HibernateUtil.buildAndCriterion(HibernateUtil.buildAndCriterion(HibernateUtil.buildAndCriterion(HibernateUtil.buildAndCriterion(HibernateUtil.buildAndCriterion(HibernateUtil.buildAndCriterion(HibernateUtil.buildAndCriterion(HibernateUtil.buildAndCriterion(HibernateUtil.buildAndCriterion(criterion,
                                                                                                                                                                                                                              authorCriterion),
                                                                                                                                                                                                  authorOffCriterion),
                                                                                                                                                                        opAuthorCriterion),
                                                                                                                                                  pstatusCriterion), excludePstatusCriterion),
                                                                                                            gteBeginDateCriterion),
                                                                                      lteEndDateCriterion),
                                                                rowIdCriterion),
                                                  documentKindCriterion);

    criterion = HibernateUtil.buildAndCriterion(criterionWithoutCustom, customCriterion);

    return criterion;
  }

  private Criterion getRowIdCriterion() {
    // Matches the id property against rowIdSet, which AND-mode category filtering may have
    // narrowed.
    return HibernateUtil.buildInCriterion("id", rowIdSet);
  }

  private void addOrder(Criteria criteria) {
    // Title sorting uses the opposite flag: ascendingOrder false sorts titles A to Z.
    boolean ascending = this.ascendingOrder;
    // Order on the title is inverted
    if ("title".equals(this.order)) {    
      ascending = !ascending;
    }
    
    if (ascending) {
      criteria.addOrder(Order.asc(this.order));
    } else {
      criteria.addOrder(Order.desc(this.order));
    }

    // Secondary ordering is added only when the QueryHandler, not this object's own flag, asks for
    // hybrid search.
    if (this.qh == null || !this.qh.isHybridSearch()) {
      return;
    }

    if (HibernateUtil.supportDateMillis()) {
      // database supports millis. We don't need secondary sort order
      return;
    }

    // Secondary sort order, as the database does not keep millis
    if ("rowId".equals(order)) {
      return;
    }
    // For these orders equal values are broken by cdate, in the same direction as the primary
    // order.
    if ("pdate".equals(order) || "edate".equals(order) || "adate".equals(order) || "title".equals(order)
        || "pstatus".equals(order)) {
      if (ascending) {
        criteria.addOrder(Order.asc("cdate"));
      } else {
        criteria.addOrder(Order.desc("cdate"));
      }
    }
    // The final rowId tie-breaker runs opposite to the primary direction: a descending primary
    // gives ascending rowId.
    if (!ascending) {
      criteria.addOrder(Order.asc("rowId"));
    } else {
      criteria.addOrder(Order.desc("rowId"));
    }
  }

  public boolean isTextSearch() {
    return Util.notEmpty(this.text);
  }

  private Criterion getPStatusCriterion() {
    if (this.pstatusArray == null) {
      return null;
    }
    // Example: [0, 1] with includePstatus false gives NOT (pstatus IN (0, 1)).
    Criterion criterion = HibernateUtil.buildInCriterion("pstatus", Arrays.asList(ArrayUtils.toObject(this.pstatusArray)));
    if (this.includePstatus) {
      return criterion;
    } else {
      return Restrictions.not(criterion);
    }
  }

  // ~~~~~~~~~~~~~~
  // Getters-Setters
  // ~~~~~~~~~~~~~~

  public Class<? extends Publication> getPubClass() {
    return clazz;
  }

  public PublicationCriteria setPubClass(Class<? extends Publication> clazz) {
    this.clazz = clazz;
    return this;
  }

  public QueryHandler getQueryHandler() {
    return qh;
  }

  @SuppressWarnings("unchecked")
  public PublicationCriteria setQueryHandler(QueryHandler qh) {

    // qh must be non-null; read-rights controls are on unless qh has the attribute below set to
    // false.
    this.qh = qh;
    doReadRightsControls = true;
    String doReadRightsControlsKeyName = "PublicationCriteria-do-read-rights-controls";
    // Special case of a queryHandler where read rights controls should not be applied
    if(!Util.toBoolean(qh.getAttribute(doReadRightsControlsKeyName), true)) {
      doReadRightsControls = false;
    }

    // Filter on DocumentKinds
    if (Util.notEmpty(qh.getDocumentKinds())) {
      // Document kinds exist only on DBFileDocument, so clazz is narrowed first; that change
      // happens before setDateType, so document date types are checked against the new class.
      this.setDocumentKinds(qh.getDocumentKinds());
      if (!DBFileDocument.class.isAssignableFrom(clazz)) {
        clazz = DBFileDocument.class;
      }
    }
    
    // Resolved workspaces win; otherwise a single refined workspace is used, and a null one leaves
    // the set as it was.
    Set<Workspace> wsSet = qh.getResolvedWorkspaceSet();
    if (Util.notEmpty(wsSet)) {
      this.setWorkspaceIdSet(JcmsUtil.dataCollectionToIdList(wsSet));
    } else {
      this.setWorkspace(qh.getRefinedWorkspace());
    }
    this.setPstatusArray(qh.getIntPstatus());
    this.setText(qh.getText());
    // Status values from qh are always used as an inclusion list.
    this.setIncludePstatus(true);
    this.setSearchInTrash(qh.getSearchInTrash());
    this.setDateType(qh.getDateType());
    this.setHybridSearch(qh.isHybridSearch());
    if (qh.getBeginDate() != null) {
      this.beginDate = qh.getBeginDate();
    } else {
      // A begin date is built only when day, month and year are all given, none of them -1.
      if (qh.getBeginDay() != -1 && qh.getBeginMonth() != -1 && qh.getBeginYear() != -1) {
        Calendar cal = Calendar.getInstance();
        // Setting the day to 1 first stops the month change from rolling over: with today on the
        // 31st, moving to February would otherwise land in March. Each getTime() forces the
        // calendar to recompute before the next field is set.
        cal.set(Calendar.DATE, 1);
        cal.getTime();
        // Calendar.MONTH counts January as 0, and the value is passed through unchanged.
        cal.set(Calendar.MONTH, qh.getBeginMonth());
        cal.getTime();
        cal.set(Calendar.DATE, qh.getBeginDay());
        cal.getTime(); // Force update
        cal.set(Calendar.YEAR, qh.getBeginYear());
        cal.getTime();

        // Begins at 00:00:00; milliseconds are not set, so they keep the current clock value.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.getTime();
        cal.set(Calendar.MINUTE, 0);
        cal.getTime();
        cal.set(Calendar.SECOND, 0);
        this.beginDate = cal.getTime();
      }
    }

    if (qh.getEndDate() != null) {
      this.endDate = qh.getEndDate();
    } else {
      if (qh.getEndDay() != -1 && qh.getEndMonth() != -1 && qh.getEndYear() != -1) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DATE, 1);
        cal.getTime();
        cal.set(Calendar.MONTH, qh.getEndMonth());
        cal.getTime();
        cal.set(Calendar.DATE, qh.getEndDay());
        cal.getTime(); // Force update
        cal.set(Calendar.YEAR, qh.getEndYear());
        cal.getTime();
        // Ends at 23:59:59 of the given day.
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.getTime();
        cal.set(Calendar.MINUTE, 59);
        cal.getTime();
        cal.set(Calendar.SECOND, 59);
        this.endDate = cal.getTime();
      }
    }
    int dateSince = qh.getDateSinceInt();
    // A positive day count replaces both dates. Example: 7 sets beginDate to now minus 604800000
    // ms and clears endDate.
    if (dateSince > 0) {
      this.endDate = null;    
      beginDate = new Date(System.currentTimeMillis() - (((dateSince) * 86400000L)));
    }

    // Author id
    if (Util.notEmpty(qh.getMids())) {
      this.setAuthorIds(qh.getMids());
    }

    if (Util.notEmpty(qh.getMidsOff())) {
      this.setAuthorIdsOff(qh.getMidsOff());
    }

    // Opauthor id
    if (Util.notEmpty(qh.getMidsOpAuthor())) {
      this.setOpAuthorIds(qh.getMidsOpAuthor());
    }

    this.setCatMode(qh.getCatMode());
    this.setExactCat(qh.getExactCat());
    
    // Category ids from qh are resolved to Category objects; an empty result means no category
    // filter.
    this.setCategorySet(channel.getDataSet(qh.getCids(), Category.class, true));
    
    this.setOrder(qh.getSort());
    // The reverse flag becomes ascendingOrder directly.
    this.setAscendingOrder(qh.getReverse());

    if (qh.getPagerAll()) {
      this.setFirstResult(0);
      // Paging all results uses -1 as the maximum.
      this.setMaxResults(-1);
    } else {
      this.setFirstResult(qh.getStart());
      this.setMaxResults(qh.getPageSize());
    }
    // Assigned directly rather than through setMember, so an opt-out of read-rights controls made
    // above is not turned back on.
    this.member = qh.getLoggedMember();

    Set<Class<? extends Publication>> classSet = qh.getClassSet();
    if(classSet != null) {
      // checkReadRights is set when any requested class is a Content or Form type.
      for (Class clazzImmutable : classSet) {
        if (Content.class.isAssignableFrom(clazzImmutable) || Form.class.isAssignableFrom(clazzImmutable)) {
          setCheckReadRights(true);
          break;
        }
      }
    }

    HttpServletRequest request = channel.getCurrentServletRequest();
    // Only for logged-in non-admin members with a current request: workspaceFilter=false turns
    // filtering on member workspaces on, and true turns it off.
    if (this.member != null && !this.member.isAdmin() && request != null && HttpUtil.hasParameter(request, "workspaceFilter")) {
      setFilterOnMemberWorkspaces(!HttpUtil.getBooleanParameter(request, "workspaceFilter", false));
    }
    return this;
  }

  public String getWorkspaceId() {
    // The set is a TreeSet, so this returns the smallest id in sort order.
    if (this.workspaceIdSet != null && this.workspaceIdSet.size() > 0) {
      return (String) Util.getFirst(workspaceIdSet);
    }
    return null;
  }

  public PublicationCriteria setWorkspaceId(String workspaceId) {
    // Replaces any previous set with a single id.
    this.workspaceIdSet= new TreeSet<String>();
    this.workspaceIdSet.add(workspaceId);
    return this;
  }

  public PublicationCriteria setWorkspace(Workspace refinedWorkspace) {
    if (refinedWorkspace == null) {
      return this;
    }
    return this.setWorkspaceId(refinedWorkspace.getId());
  }

  public void setWorkspaceIdSet(Collection<String> workspaceIdList) {
    // A null or empty collection leaves the previous set unchanged.
    if(Util.notEmpty(workspaceIdList)){
      this.workspaceIdSet = new TreeSet<String>();
      this.workspaceIdSet.addAll(workspaceIdList);
    }
  }

  public Set<String> getWorkspaceIdSet () {
    return workspaceIdSet;
  }

  public String getAuthorId() {
    // Returns null when there are zero or several authors.
    if (authorIds != null && authorIds.length == 1) {
      return authorIds[0];
    }
    return null;
  }

  public PublicationCriteria setAuthorId(String authorId) {
    setAuthorIds(authorId);
    return this;
  }

  public PublicationCriteria setAuthor(Member author) {
    if (author == null) {
      return this;
    }
    // Sets the id directly, without the cleaning and placeholder resolution of setAuthorIds.
    this.authorIds = new String[] { author.getId() };
    return this;
  }

  public String[] getAuthorIds() {
    return authorIds;
  }

  public PublicationCriteria setAuthorIds(String... authorIds) {
    // Ids starting with "$", and "loggedMember", are resolved through channel.getData and replaced
    // by the resulting data's id.
    this.authorIds = Util.cleanStringArray(authorIds);
    if (this.authorIds != null) {
      for (int i = 0; i < this.authorIds.length; i++) {
        String authorId = this.authorIds[i];
        if (authorId.startsWith("$") || "loggedMember".equals(authorId)) {
          this.authorIds[i] = JcmsUtil.getId(channel.getData(authorId));
        }
      }
    }
    return this;
  }

  public PublicationCriteria setOpAuthorId(String opAuthorId) {
    setOpAuthorIds(opAuthorId);
    return this;
  }

  public PublicationCriteria setOpAuthor(Member opAuthor) {
    if (opAuthor == null) {
      return this;
    }
    this.opAuthorIds = new String[] { opAuthor.getId() };
    return this;
  }

  public String[] getOpAuthorIds() {
    return this.opAuthorIds;
  }

  public PublicationCriteria setOpAuthorIds(String... opAuthorIds) {
    // Same placeholder resolution as setAuthorIds, applied to operating authors.
    this.opAuthorIds = Util.cleanStringArray(opAuthorIds);
    if (this.opAuthorIds != null) {
      for (int i = 0; i < this.opAuthorIds.length; i++) {
        String opauthorId = this.opAuthorIds[i];
        if (opauthorId.startsWith("$") || "loggedMember".equals(opauthorId)) {
          this.opAuthorIds[i] = JcmsUtil.getId(channel.getData(opauthorId));
        }
      }
    }
    return this;
  }

  public String[] getAuthorIdsOff() {
    return authorIdsOff;
  }

  public PublicationCriteria setAuthorIdsOff(String... authorIdsOff) {
    // Excluded author ids are cleaned but not resolved from placeholders.
    this.authorIdsOff = Util.cleanStringArray(authorIdsOff);
    return this;
  }
  
  /**
   * Search only in workspaces where Member has Read Right if true (only used when
   * no workspace is given in the search)
   */
  public void setFilterOnMemberWorkspaces(boolean filterOnMemberWorkspaces) {
    this.filterOnMemberWorkspaces = filterOnMemberWorkspaces;
  }

  public int[] getPstatusArray() {
    return this.pstatusArray;
  }

  public PublicationCriteria setPstatusArray(int... pstatusArray) {
    this.pstatusArray = pstatusArray;
    return this;
  }

  public boolean isIncludePstatus() {
    return this.includePstatus;
  }

  public PublicationCriteria setIncludePstatus(boolean includePstatus) {
    this.includePstatus = includePstatus;
    return this;
  }

  public String getText() {
    return text;
  }

  public PublicationCriteria setText(String text) {
    this.text = text;
    return this;
  }

  public PublicationCriteria setDocumentKinds(String... documentKinds) {
    this.documentKinds = documentKinds;
    return this;
  }

  public Date getBeginDate() {
    return this.beginDate;
  }

  public PublicationCriteria setBeginDate(Date beginDate) {
    this.beginDate = beginDate;
    return this;
  }

  public Date getEndDate() {
    return this.endDate;
  }

  public PublicationCriteria setEndDate(Date endDate) {
    this.endDate = endDate;
    return this;
  }

  public String getDateType() {
    return dateType;
  }
  
  public PublicationCriteria setDateType(String dateType) {
    // Valid names depend on clazz, so this must run after the class is set. Example: "udate" on a
    // class that is not HistorizedDBData becomes "cdate"; a null value becomes "cdate" too.
    boolean isValidDateType = false;
    
    if(dateTypeSet.contains(dateType)) {
      isValidDateType = true;
    }
    else if(DBFileDocument.class.isAssignableFrom(clazz) && documentDateTypeSet.contains(dateType)) {
      isValidDateType = true;
    }
    else if(HistorizedDBData.class.isAssignableFrom(clazz) && historizedDateTypeSet.contains(dateType)) {
      isValidDateType = true;
    }
    
    if(!isValidDateType) {
      dateType = "cdate";
    }
    
    this.dateType = dateType;
    return this;
  }

  public PublicationCriteria setRowIdSet(Set<Long> rowIdSet) {
    this.rowIdSet = rowIdSet;
    return this;
  }

  public void setMember(Member member) {
    // Setting a member also switches read-rights controls on.
    this.member = member;
    this.doReadRightsControls = true;
  }

  public Member getMember() {
    return this.member;
  }

  public boolean checkReadRights() {
    return this.checkReadRights;
  }

  public void setCheckReadRights(boolean checkReadRights) {
    this.checkReadRights = checkReadRights;
  }

  public int getFirstResult() {
    return firstResult;
  }

  public PublicationCriteria setFirstResult(int firstResult) {
    this.firstResult = firstResult;
    return this;
  }

  public int getMaxResults() {
    return maxResults;
  }

  public PublicationCriteria setMaxResults(int maxResults) {
    this.maxResults = maxResults;
    return this;
  }

  public String getOrder() {
    return order;
  }
  
  public PublicationCriteria setOrder(String order) {
    // allow sorting only if class is not null
    if (this.clazz == null) {
      return this;
    }
    if (Util.isEmpty(order)) {
      return this;
    }
    // Aliases: "reader" becomes readerCount and "id" becomes rowId.
    if ("reader".equals(order)) {
      this.order = "readerCount";
      return this;
    }
    if ("id".equals(order)) {
      this.order = "rowId";
      return this;
    }
    if (orderSet.contains(order)) {
      this.order = order;
      return this;
    }
    // maybe we can sort by property name
    HibernateManager hbm = HibernateManager.getInstance();
    // For a mapped class, a name is accepted only if the mapping has that property; getProperty
    // throws when it does not, and the exception is caught. A rejected name keeps the previous
    // order.
    PersistentClass pc = hbm.getConfiguration().getClassMapping(clazz.getName());
    if (pc != null) {
      Property prop = null;
      try {
        prop = pc.getProperty(order);
      } catch (Exception ex) {
        // we continue
      }
      if (prop != null)
        this.order = order;
      return this;
    }
    // For an unmapped class, every mapped subclass that has a mapping must have the property; with
    // no such subclasses the name is accepted.
    List<Class<? extends Publication>> dbPublicationClassList = hbm.getDBPublicationClassList();
    boolean addOk = true;
    for (Class<? extends Publication> clazz2 : dbPublicationClassList) {
      if (this.clazz.isAssignableFrom(clazz2)) {
        PersistentClass pc2 = hbm.getConfiguration().getClassMapping(clazz2.getName());
        if (pc2 == null) {
          continue;
        }
        Property prop = null;
        try {
          prop = pc2.getProperty(order);
        } catch (Exception ex) {
          // we continue
        }
        if (prop == null) {
          addOk = false;
          break;
        }
      }

    }
    if (addOk)
      this.order = order;
    return this;
  }

  public boolean isAscendingOrder() {
    return ascendingOrder;
  }

  public PublicationCriteria setAscendingOrder(boolean ascendingOrder) {
    this.ascendingOrder = ascendingOrder;
    return this;
  }

  public PublicationCriteria setCustomCriterion(Criterion customCriterion) {
    this.customCriterion = customCriterion;
    return this;
  }

  public Comparator getMergeComparator() {
    if (mergeComparator != null) {
      return mergeComparator;
    }
    // Without an explicit comparator, one is chosen from the class, the sort name and the
    // direction.
    return ComparatorManager.getComparator(getPubClass(), order, ascendingOrder);
  }

  public PublicationCriteria setMergeComparator(Comparator mergeComparator) {
    this.mergeComparator = mergeComparator;
    // Giving a merge comparator also marks the search as hybrid.
    this.isHybridSearch = true;
    return this;
  }

  public boolean isHybridSearch() {
    return isHybridSearch;
  }

  public void setHybridSearch(boolean isHybridSearch) {
    this.isHybridSearch = isHybridSearch;
  }

  public boolean isPolymorphicQuery() {
    if (this.clazz == null) {
      return false;
    }

    // Do not use polymorphic query if exacttype is set
    if (this.qh != null && this.qh.getExactType()) {
      return false;
    }

    // Content is a polymorphic class
    if (this.clazz == Publication.class || this.clazz == Content.class || this.clazz == UserContent.class || this.clazz == com.daldator.jcms.Form.class || this.clazz == FileDocument.class) {
      return true;
    }

    // Check if there is a subclass mapped in HBM
    HibernateManager hbm = HibernateManager.getInstance();

    boolean foundHbmClass = false;
    // Example: for class A, mappings A and B extends A return true on B; mapping only A returns
    // false; mapping only B returns true at once.
    Iterator classMappings = hbm.getConfiguration().getClassMappings();
    while (classMappings.hasNext()) {
      PersistentClass pc = (PersistentClass) classMappings.next();
      Class<?> clazz2 = pc.getMappedClass();
      if (this.clazz.isAssignableFrom(clazz2)) {
        if (foundHbmClass == true) {
          // two mapped classes: the class itself and a real sub-class
          return true;
        } else if (this.clazz != clazz2) {
          // Only one mapped sub class but it is real sub-class
          return true;
        } else {
          // We found only one mapped subclass that is not a real sub-class
          // => continue
          foundHbmClass = true;
        }
      }
    }
    // We found only zero, or one mapped subclass that is the class itself
    return false;
  }

  public boolean isScrollRequired() {
    // getFilterDuplicates may build the criteria once, which also sets filterCatSet, so it must
    // run before the partial-category test.
    if (getFilterDuplicates()) {
      return true;
    }
    if (isPartialCategoryRestriction()) {
      return true;
    }
    if (isPolymorphicQuery()) {
      return true;
    }
    return scrollRequired;
  }

  // ~~~~~~~~~~~~~~~~~~
  // Query methods
  // ~~~~~~~~~~~~~~~~~~

  public int queryCount() {
    // Java evaluates arguments left to right, so buildCriteria(true) has already set
    // filterDuplicates before the flag is read. Swapping the arguments would
    // pass the flag's previous value.
    return HibernateUtil.queryCount(buildCriteria(true), filterDuplicates);
  }

  public boolean isPartialCategoryRestriction() {
    // True once a build has deferred category checks to checkPublicationCategories.
    return filterCatSet != null;
  }

  public boolean checkPublicationCategories(Publication pub) {
    if (filterCatSet == null) {
      return true;
    }
    
    // In exact mode the publication must hold every filter category itself.
    if (isExactCat) {
      return pub.getCategorySet().containsAll(filterCatSet);
    }
    
    // Otherwise each filter category must be on the publication itself or be an ancestor of one of
    // its categories. Example: filtering on "Sports" accepts a publication tagged "Football" when
    // Football has Sports as an ancestor.
    for (Category catToContain : filterCatSet) {
      boolean pubContainCurCatOrDescendant = false;
      for (Category category : pub.getCategorySet()) {
        if(category == catToContain || category.hasAncestor(catToContain)) {
          pubContainCurCatOrDescendant = true;
          break;
        }
      }
      if(!pubContainCurCatOrDescendant) {
        return false;
      }
    }
    return true;
  }

  public Map<String, Object> getQueryFilterContext() {
    // Built lazily, once, from the handler's context; the handler itself is stored under
    // "publicationCriteria.queryHandler".
    if (queryFilterContext == null) {
      queryFilterContext = new HashMap<String, Object>();
      if (qh != null) {
        queryFilterContext.putAll(this.qh.getQueryFilterContext());
        queryFilterContext.put("publicationCriteria.queryHandler", qh);
      }
    }
    return queryFilterContext;
  }

  protected void clearQueryFilterContext() {
      if (queryFilterContext == null) {
          return;
      }
      // The map is emptied but kept, so a later getQueryFilterContext returns it empty and does
      // not fill it again.
      queryFilterContext.clear();
  }

  public PublicationCriteria setSearchInAttachWS(boolean searchInAttachWS) {
    this.searchInAttachWS = searchInAttachWS;
    return this;
  }

  public PublicationCriteria setSearchInTrash(boolean searchInTrash) {
    this.searchInTrash = searchInTrash;
    return this;
  }

  public String getCriteriaAlias() {
    return criteriaAlias;
  }

  public void setCriteriaAlias(String criteriaAlias) {
    this.criteriaAlias = criteriaAlias;
  }

  public void setCatMode(String catMode) {
    // Only the lower-case value "or" selects OR mode in addCategoryRestriction.
    this.catMode = catMode;
  }

  public void setExactCat(boolean exactCat) {
    // An explicit true stops addCategoryRestriction from recomputing it; false lets the node check
    // decide.
    this.isExactCat = exactCat;
  }

  public void setCategorySet(Set<Category> catSet) {
    // A null or empty set means no category filter.
    this.catSet = catSet;
  }

}
