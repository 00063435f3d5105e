/*
 * Builds a paged, sorted list of categories from query criteria. The criteria arrive as
 * query-string parameters through parseQueryStringParam or through setters, and printParams can
 * write them back as parameters. getPageResult takes the descendants of the root categories and
 * removes the excluded categories and their descendants. It then keeps only what passes an AND of
 * selectors for authorization, name text, selectability and usage filter, sorts the rest and
 * slices a page. The object-valued setters also fill their string counterparts, and in
 * getPageResult the objects take precedence over those strings.
 */
package com.daldator.jcms.handler;

import com.daldator.jcms.AndDataSelector;
import com.daldator.jcms.Category;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.ReverseDataSelector;
import com.daldator.jcms.comparator.ComparatorManager;
import com.daldator.jcms.db.PageResult;
import com.daldator.jcms.taglib.CategoryFilter;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Handler to set criteria for Categories query.
 */
public class CategoryQueryHandler extends AbstractQueryHandler<Category> {
  
  public static final String REVISION = "$Revision: 112713 $";
  
  private static final Logger logger = Logger.getLogger(CategoryQueryHandler.class);
  
  @Override
  protected Logger getLogger() {
    return logger;
  }

  protected String filter;

  protected String   text;

  /**
   * Used as roots only when rootCategories is empty; with neither set, the channel root category
   * is the single root.
   */
  protected String[] rootCids;

  /**
   * Null means unset, so no selectability selector is added even though isSelectable then reports
   * true.
   */
  protected Boolean  selectable;

  protected Boolean  addRoot;

  protected String[] removeCids;

  /**
   * Transient, so it is left out of Java serialization. After deserialization only the id arrays
   * remain, and getPageResult falls back to them.
   */
  protected transient Set<Category> rootCategories;

  protected transient Set<Category> removeCategories;

  protected transient CategoryFilter categoryFilter;

  /**
   * "name" (any case) uses a language-aware name comparator; any other value is looked up in
   * ComparatorManager together with reverse.
   */
  protected String sort      = "cdate";

  protected boolean reverse  = false;

  /**
   * An offset into the sorted results, not a page number. With pageStart 20 and pageSize 10, items
   * 20 to 29 are returned.
   */
  protected int pageStart = 0;

  protected int pageSize  = 10;

  protected boolean pagerAll = false;

  public CategoryQueryHandler() {
  }

  public CategoryQueryHandler(String queryString) {
    this(queryString, null);
  }

  public CategoryQueryHandler(String queryString, HttpServletRequest request) {
    init(queryString, request);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void parseQueryStringParam(String key, String[] values) {
    // Single-valued keys use only the first value. rootCid and rootCids (likewise removeCid and
    // removeCids) are synonyms that take all values, and unknown keys are ignored.
    if (key.equals("filter")) {
      setFilter(values[0]);
    } 
    else if (key.equals("text")) {
      setText(values[0]);
    } 
    else if (key.equals("addRoot")) {
      setAddRoot(Util.toBoolean(values[0], false));
    } 
    else if (key.equals("selectable")) {
      setSelectable(Util.toBoolean(values[0], true));
    } 
    else if (key.equals("rootCid")) {
      setRootCids(values);
    } 
    else if (key.equals("rootCids")) {
      setRootCids(values);
    } 
    else if (key.equals("removeCid")) {
      setRemoveCids(values);
    } 
    else if (key.equals("removeCids")) {
      setRemoveCids(values);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String printParams(QueryHandlerPrinter printer) {

    // Only criteria that are set get printed. Ids are written under the singular keys, which
    // parseQueryStringParam accepts on the way back in.
    if (Util.notEmpty(filter)) {
      printer.printParam("filter", getFilter());
    }
    if (Util.notEmpty(text)) {
      printer.printParam("text", getText());
    }
    if (Util.notEmpty(addRoot)) {
      printer.printParam("addRoot", isAddRoot());
    }
    if (Util.notEmpty(selectable)) {
      printer.printParam("selectable", isSelectable());
    }
    if (Util.notEmpty(rootCids)) {
      for(String id : rootCids) {
        printer.printParam("rootCid", id);
      }
    }
    if (Util.notEmpty(removeCids)) {
      for(String id : removeCids) {
        printer.printParam("removeCid", id);
      }
    }
    return printer.toString();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    return "loggedMember=[" + getLoggedMember() + "] " + "filter=[" + getFilter() + "] " + "text=[" + getText() + "] " + "selectable=[" + isSelectable() + "] " + "addRoot=[" + isAddRoot()
        + "] " + "rootCid=[" + Util.join(getRootCids()) + "] " + "removeCid=[" + Util.join(getRemoveCids()) + "]";
  }

  /**
   * @return PageResult of Categories according to criteria 
   */
  public PageResult<Category> getPageResult() {
    /* 0. Init Domain */
    Set<Category> rootSet;
    if (Util.notEmpty(rootCategories)) {
      rootSet = new HashSet<>(rootCategories);
    } else if (Util.notEmpty(rootCids)) {
      rootSet = channel.getDataSet(rootCids, Category.class, true);
    } else {
      rootSet = new HashSet<>(Arrays.asList(channel.getRootCategory()));
    }

    // Descendants of the roots, plus the roots themselves if requested
    Set<Category> domain = new HashSet<>();
    // Each root contributes its descendant set; the root itself is added only when addRoot is
    // true.
    if (Util.notEmpty(rootSet)) {
      for (Category e : rootSet) {
        domain.addAll(e.getDescendantSet());
        if (isAddRoot()) {
          domain.add(e);
        }
      }
    }
    
    Set<Category> excludeSet;
    if (Util.notEmpty(removeCategories)) {
      excludeSet = removeCategories;
    } else if (Util.notEmpty(removeCids)) {
      excludeSet = channel.getDataSet(removeCids, Category.class, true);
    } else {
      excludeSet = null;
    }
    
    // Exclusion always covers the removed category itself as well as its descendants, so removing
    // B where B has child D drops both B and D from the domain.
    Set<Category> exclude = new HashSet<>();
    if (Util.notEmpty(excludeSet)) {
      for (Category e : excludeSet) {
        exclude.add(e);
        exclude.addAll(e.getDescendantSet());
      }
    }
    
    if (Util.notEmpty(exclude)) {
      domain.removeAll(exclude);
    }
    
    /* 1. Init selector */
    List<DataSelector> selectorList = new ArrayList<>();

    // Authorize
    boolean isAdmin = loggedMember != null && loggedMember.isAdmin();
    // A null logged member is treated as non-admin and gets the authorization selector built with
    // null.
    if (!isAdmin) {
      selectorList.add(new Category.AuthorizedSelector(loggedMember));
    }
    // Filter name
    if (Util.notEmpty(getText())) {
      selectorList.add(new Category.NameSelector(getText(), userLang, true));
    }
    // Selectable
    if (selectable != null) {
      if (isSelectable()) {
        selectorList.add( new Category.SelectableCategorySelector() );
      } else {
        // An explicit false keeps only categories the selectable selector rejects.
        selectorList.add( new ReverseDataSelector(new Category.SelectableCategorySelector()) );
      }
    }
    // Filter
    CategoryFilter ftr = categoryFilter != null ? categoryFilter : (Util.isEmpty(filter) ? null : CategoryFilter.valueOf(filter));
    if (ftr != null) {
      selectorList.add(new Category.CategoryUsageSelector(loggedMember, ftr));
    }

    /* 2. select */
    DataSelector selector;
    // Several selectors are combined with AND, a single one is used as is, and none gives a null
    // selector.
    if (selectorList.size() > 1) {
      selector = new AndDataSelector(selectorList.toArray(new DataSelector[selectorList.size()]));
    } else if (selectorList.size() == 1) {
      selector = selectorList.get(0);
    } else {
      selector = null;
    }

    // Get and sort with comparator.
    Comparator<? super Category> comparator;
    if ("name".equalsIgnoreCase(getSort())) {
      comparator = Category.getNameComparator(userLang);
    } else {
      comparator = ComparatorManager.getComparator(Category.class, getSort(), isReverse(), null);
    }

    Set<Category> result = JcmsUtil.select(domain, selector, comparator);

    // return all
    if (isPagerAll()) {
      // pagerAll returns the whole sorted result and ignores pageStart and pageSize.
      return new PageResult<>(Util.getSize(result), true, new ArrayList<Category>(result));
    }
    
    // pageStart and pageSize.
    List<Category> finalResult = result.stream().skip(pageStart).limit(pageSize).collect(Collectors.toList());
    return new PageResult<>(Util.getSize(result), true, finalResult);
  }

  public void setStart(int pageStart) {
    this.pageStart = pageStart;
  }

  public int getStart() {
    return pageStart;
  }

  public void setPageSize(int pageSize) {
    this.pageSize = pageSize;
  }

  public int getPageSize() {
    return pageSize;
  }

  public void setSort(String sort) {
    this.sort = sort;
  }

  public String getSort() {
    return sort;
  }

  public void setReverse(boolean reverse) {
    this.reverse = reverse;
  }

  public boolean isReverse() {
    return reverse;
  }

  public void setPagerAll(boolean pagerAll) {
    this.pagerAll = pagerAll;
  }

  public boolean isPagerAll() {
    return pagerAll;
  }

  public String getFilter() {
    return filter;
  }

  public void setFilter(String filter) {
    this.filter = filter;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public String[] getRootCids() {
    return rootCids;
  }

  public void setRootCids(String[] rootCids) {
    this.rootCids = rootCids;
  }

  public boolean isSelectable() {
    // Null reads as true, matching the fallback used when parsing the query string.
    return selectable == null ? true : selectable;
  }

  public void setSelectable(boolean selectable) {
    this.selectable = selectable;
  }

  public boolean isAddRoot() {
    return addRoot == null ? false : addRoot;
  }

  public void setAddRoot(boolean addRoot) {
    this.addRoot = addRoot;
  }

  public String[] getRemoveCids() {
    return removeCids;
  }

  public void setRemoveCids(String[] removeCids) {
    this.removeCids = removeCids;
  }

  /**
   * Keeps rootCids in step with the set so that printParams and toString reflect it. A null or
   * empty set clears rootCids.
   */
  public void setRootCategories(Set<Category> rootCategories) {
    if (Util.isEmpty(rootCategories)) {
      this.rootCids = null;
    } else {
      List<String> ids = JcmsUtil.dataCollectionToIdList(rootCategories);
      this.rootCids = ids.toArray(new String[ids.size()]);
    }
    this.rootCategories = rootCategories;
  }

  public void setRemoveCategories(Set<Category> removeCategories) {
    if (Util.isEmpty(removeCategories)) {
      this.removeCids = null;
    } else {
      List<String> ids = JcmsUtil.dataCollectionToIdList(removeCategories);
      this.removeCids = ids.toArray(new String[ids.size()]);
    }
    this.removeCategories = removeCategories;
  }

  public void setCategoryFilter(CategoryFilter categoryFilter) {
    // Stores the enum name in filter so it prints as a parameter; null clears both.
    this.filter = categoryFilter == null ? null : categoryFilter.name();
    this.categoryFilter = categoryFilter;
  }

}
