package com.daldator.jcms.handler;

import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class PagerHandler extends JcmsContext {
  
  public static final String REVISION = "$Revision: 135631 $";

  // Icon properties
  private static final String     PROP_SORT_ICON_PREFIX          = "pager-sort-";
  
  // GLP properties
  private static final String     PROP_SORT_TEXT                 = "ui.pager.sort.text.";          // + propertyName
  private static final String     PROP_SORT_ORDER                = "ui.pager.sort.order.";         // + [ascending|descending]
  
  private static final String     PROP_FIRST                     = "ui.pager.first";
  private static final String     PROP_PREVIOUS                  = "ui.pager.previous";
  private static final String     PROP_NEXT                      = "ui.pager.next";
  private static final String     PROP_LAST                      = "ui.pager.last";
  private static final String     PROP_FIRST_DISABLED            = "ui.pager.first.disabled";
  private static final String     PROP_PREVIOUS_DISABLED         = "ui.pager.previous.disabled";
  private static final String     PROP_NEXT_DISABLED             = "ui.pager.next.disabled";
  private static final String     PROP_LAST_DISABLED             = "ui.pager.last.disabled";
  private static final String     PROP_SHOW_BY                   = "ui.pager.show-by";
  private static final String     PROP_ALL                       = "ui.pager.all";
  private static final String     PROP_SHOW                      = "ui.pager.show";
  
  private static final String     PROP_FIRST_TITLE               = "ui.pager.txt.first";
  private static final String     PROP_PREVIOUS_TITLE            = "ui.pager.txt.previous";
  private static final String     PROP_NEXT_TITLE                = "ui.pager.txt.next";
  private static final String     PROP_LAST_TITLE                = "ui.pager.txt.last";
  private static final String     PROP_GOTO_PAGE                 = "ui.pager.goto-page";
  private static final String     PROP_PER_PAGE_TITLE            = "ui.pager.per-page.long";
  private static final String     PROP_ALL_TITLE                 = "ui.pager.all.long";
  
  // Defaults, read from channel properties when available
  public static int[]             PAGE_SIZES;
  public static int               PAGER_ALL_LIMIT;
  public static int               DEFAULT_PAGE_SIZE;
  public static String            DEFAULT_SORT;
  
  static {
    // Without channel, the defaults below are used.
    if (channel != null) {
      PAGE_SIZES = channel.getIntArrayProperty("pager.page-sizes", new int[] { 10, 20, 50 });
      PAGER_ALL_LIMIT = channel.getIntegerProperty("pager.pager-all-limit", 500);
      DEFAULT_PAGE_SIZE = channel.getIntegerProperty("pager.default-page-size", 10);
      DEFAULT_SORT = channel.getProperty("pager.default-sort", "");
    }
    else {
      PAGE_SIZES = new int[] { 10, 20, 50 };
      PAGER_ALL_LIMIT = 500;
      DEFAULT_PAGE_SIZE = 10;
      DEFAULT_SORT = "";
    }
  }
  
  // HttpServletRequest attribute prefix
  public static final String      FORCED_PARAM_PREFIX            = "pager.forced-param.";
  public static final String      HANDLER_ATTRIBUTE              = "pager.handler";
  public static final String      TEMPLATE_NAME_ATTRIBUTE        = "pager.template-name";
  
  // Configuration parameters
  private final String            paramPrefix;
  private final int               defaultPageSize;
  private final String            defaultSort;
  private final boolean           defaultReverse;
  private final int[]             pageSizes;
  private final int               pagerAllLimit;
  private final int[]             pagesDisplayed;
  private final Map<String, String> parameterMap;
  private String                  resourcePath;
  private String                  linkCss;
  private final boolean           readParameterFromSession;
  
  // Parameters
  private final int               pageSize;
  private final String            sort;
  private final boolean           reverse;
  private int                     start = 0;
  private boolean                 pagerAll = false;
  
  // Configurable variable
  private boolean                 showFirstLink = true;
  private boolean                 showLastLink = true;
  private boolean                 isSizeAccurate = true;
  
  // Computed variable
  private boolean                 variableComputed = false;
  /**
   * itemsNbr stays -1 until compute sets it to a non negative count.
   */
  private int                     itemsNbr = -1;
  private int                     pagesNbr = 1;
  private int                     curPageNbr = 1;
  private boolean                 isFirstPage = true;
  private boolean                 isLastPage = true;
  private boolean                 canShowPagerAll = false;
  private int                     pagesLinksStartNbr = 1;
  private int                     pagesLinksEndNbr = 1;
  private String                  urlPrefix = "";
  private int[]                   displayedPageSizes;
  
  //
  // Constructors
  //
  
  /**
   * Builds a new pager helper class from provided arguments. It also
   * tries to retrieve needed parameters from current jcmsContext
   * request. Once built the helper is read-only, the only way to
   * update a parameter is to build a new one.
   * 
   * @param request The current HttpServletRequest.
   * @param response The curent HttpServletResponse.
   * @param pParamPrefix The string prefix for request/session/action parameters.
   * @param pDefaultPageSize The default page size, if non positive the
   *          <code>DEFAULT_PAGE_SIZE</code> will be used.
   * @param pDefaultSort The default sort, if <code>null</code> or
   *          empty, the <code>DEFAULT_SORT</code> value will be used.
   * @param pDefaultReverse The default reverse value.
   * @param pPageSizes An array of positive integers that represent page sizes
   *          options.
   * @param pPagerAllLimit If strictly positive the "All" page size option will
   *          be displayed if and only if there are <code>pPagerAllLimit</code>
   *          or less items. A 0 value disables the "All" page size option.
   * @param pParameterMap A Map containing request parameters that will not be
   *          modified.
   * @param pPagesDisplayed An array of two non negative integers that represent
   *          the number of pages to display on the left and the right of the
   *          current page.
   * @param pIsSizeAccurate The iteration/query that creates this pager is
   *          accurate (expensive).
   */
  public PagerHandler(HttpServletRequest request, HttpServletResponse response, String pParamPrefix,
      int pDefaultPageSize, String pDefaultSort, boolean pDefaultReverse, int[] pPageSizes,
      int pPagerAllLimit, Map<String, String> pParameterMap, int[] pPagesDisplayed,
      boolean pIsSizeAccurate) {
    super(request, response);

    // Parameters configuration
    this.paramPrefix = Util.getString(pParamPrefix, "");
    this.defaultPageSize = pDefaultPageSize > 0 ? pDefaultPageSize : PagerHandler.DEFAULT_PAGE_SIZE;
    this.defaultSort = Util.notEmpty(pDefaultSort) ? pDefaultSort : PagerHandler.DEFAULT_SORT;
    this.defaultReverse = pDefaultReverse;
    this.isSizeAccurate = pIsSizeAccurate;

    // The default page size is always merged into the options. Sizes that are not strictly
    // positive are dropped.
    this.pageSizes = buildPageSizesArray(this.defaultPageSize, Util.notEmpty(pPageSizes) ? pPageSizes : PagerHandler.PAGE_SIZES);
    // A negative limit means "use the configured default". 0 keeps the "All" option disabled.
    this.pagerAllLimit = pPagerAllLimit >= 0 ? pPagerAllLimit : PagerHandler.PAGER_ALL_LIMIT;
    
    // An array of any length other than two is ignored. A negative entry falls back to 2 on its
    // own side only.
    this.pagesDisplayed = new int[] { 2, 2 };
    if (pPagesDisplayed != null && pPagesDisplayed.length == 2) {
      if (pPagesDisplayed[0] >= 0) { this.pagesDisplayed[0] = pPagesDisplayed[0]; }
      if (pPagesDisplayed[1] >= 0) { this.pagesDisplayed[1] = pPagesDisplayed[1]; }
    }
    
    this.parameterMap = pParameterMap;
    
    // Read parameters from session for processes
    this.readParameterFromSession = this.paramPrefix.startsWith("PortalAction");

    // Read parameters from jcmsContext request
    int requestedPageSize = Util.toInt(getParameter(this.paramPrefix + "pageSize"), 0); 
    // Any size not listed in isAllowedPageSize, including a missing or non numeric value (read as
    // 0), falls back to the default page size.
    this.pageSize = this.isAllowedPageSize(requestedPageSize) ? requestedPageSize : this.defaultPageSize;
    this.sort = Util.getString(getParameter(this.paramPrefix + "sort"), this.defaultSort);
    this.reverse = Util.toBoolean(getParameter(this.paramPrefix + "reverse"), this.defaultReverse);
  }

  /**
   * Returns parameter coming from <code>FORCED_PARAM_PREFIX</code> request
   * attribute, session if this helper was built from a process or current HTTP
   * request.
   * 
   * @param pName The parameter name.
   * @return The forced request attribute if not empty, otherwise the session
   *         value or the request parameter value.
   */
  private Object getParameter(String pName) {
    String paramName = FORCED_PARAM_PREFIX + pName;
    if (Util.notEmpty(request.getAttribute(paramName))) {
      return request.getAttribute(paramName);
    }
    else if (this.readParameterFromSession) {
      return request.getSession().getAttribute(pName);
    }
    else {
      return HttpUtil.getAlphaNumParameter(request, pName, null);
    }
  }

  /**
   * Returns an array of allowed page size options.<br>
   * The resulting array is ordered from the smallest to the largest. Default
   * page size is added if it is strictly positive and if it does not belongs to
   * the provided <code>pPageSizes</code> argument. Non strictly positive values
   * in <code>pPageSizes</code> are excluded.
   * 
   * @param pDefaultPageSize The default page size used in the UI.
   * @param pPageSizes The collection of page size options.
   * @return An ordered array of allowed page sizes;
   */
  private int[] buildPageSizesArray(int pDefaultPageSize, int[] pPageSizes) {
    TreeSet<Integer> pageSizesSet = new TreeSet<Integer>();
    if (pDefaultPageSize > 0) { pageSizesSet.add(new Integer(pDefaultPageSize)); }
    for (int i=0; i<pPageSizes.length; i++) {
      if (pPageSizes[i] > 0) {
        pageSizesSet.add(new Integer(pPageSizes[i]));
      }
    }
    
    int[] pageSizesArray = new int[pageSizesSet.size()]; 
    int i = 0;
    for (Iterator<Integer> it=pageSizesSet.iterator(); it.hasNext(); ) {
      pageSizesArray[i] = it.next().intValue();
      i++;
    }

    return pageSizesArray;
  }
  
  /**
   * Tests whether provided <code>pPageSize</code> is allowed as a page size.
   * The default page size is allowed in any situation, as is the pager all
   * limit when it is not 0. Any other page size is allowed only if it is one
   * of the page size options previously set.
   * 
   * @param pPageSize The size to be tested.
   * @return <code>true</code> if the provided <code>pPageSize</code> is allowed.
   */
  private boolean isAllowedPageSize(int pPageSize) {
    // The limit check is guarded by "!= 0", so a requested size of 0 is never accepted through a
    // disabled limit.
    if ((pPageSize == this.defaultPageSize) || (pPageSize == this.pagerAllLimit && this.pagerAllLimit != 0)) {
      return true;
    }
    
    for (int i=0; i<this.pageSizes.length; i++) {
      if (pPageSize == this.pageSizes[i]) {
        return true;
      }
    }
    
    return false;
  }

  /**
   * Builds the prefix of all the parameters that should be added to an URL to
   * update paging and sorting (include parameterMap values).
   * 
   * @return The parameter string prefix to update paging and sorting.
   */
  private String buildUrlPrefix() {
    int parameterMapSize = this.parameterMap != null ? this.parameterMap.size() : 0;
    // The first five slots are the paging and sorting names, each with a null value. getURL always
    // appends fresh values for these five after this prefix.
    String[] names = new String[5 + parameterMapSize];
    String[] values = new String[5 + parameterMapSize];

    names[0] = this.paramPrefix + "start";
    values[0] = null;
    
    names[1] = this.paramPrefix + "pageSize";
    values[1] = null;

    names[2] = this.paramPrefix + "pagerAll";
    values[2] = null;

    names[3] = this.paramPrefix + "sort";
    values[3] = null;

    names[4] = this.paramPrefix + "reverse";
    values[4] = null;
    
    if (this.parameterMap != null) {
      int i = 5;
      List<String> paramNames = new ArrayList<String>();
      paramNames.addAll(this.parameterMap.keySet());
      // Keys are sorted so the prefix does not depend on the map's iteration order.
      Collections.sort(paramNames);
      for (String paramName : paramNames) {
        String paramValue = this.parameterMap.get(paramName);
        names[i] = paramName;
        values[i] = paramValue;
        i++;
      }
    }
    
    String url = null;
    // When no resource path is set, the URL is built from the current request.
    if (this.resourcePath == null) {
      url = ServletUtil.getUrlWithUpdatedParams(request, names, values);
    }
    else {
      url = ServletUtil.getUrlWithUpdatedParams(this.resourcePath, new HashMap(), names, values, null, true);
    }
    
    // The separator added is the HTML escaped ampersand, because these URLs are written into HTML
    // attributes. getURL appends its parameters directly after it.
    return url + (url.indexOf("?") == -1 ? "?" : "&amp;");
  }
  
  /**
   * Builds depending on <code>itemsNbr</code> the displayed page size options. 
   */
  private int[] buildDisplayedPageSizesArray() {
    TreeSet<Integer> pageSizesSet = new TreeSet<Integer>();
    
    for (int i=0; i<this.pageSizes.length; i++) {
      if (this.pageSizes[i] <= this.itemsNbr) {
        pageSizesSet.add(new Integer(this.pageSizes[i]));
      }
      else if (pageSizesSet.isEmpty()
              || pageSizesSet.last().intValue() < this.itemsNbr) {
        pageSizesSet.add(new Integer(this.pageSizes[i]));
      }
    }
    
    // The pager all limit is offered as a plain page size only when the "All" link cannot be shown
    // and the limit is non zero. With a limit of 500 and 600 items the options become {10, 20, 50,
    // 500}. isAllowedPageSize accepts the limit for this reason.
    if (!this.canShowPagerAll
        && this.pagerAllLimit != 0
        && (this.pagerAllLimit <= this.itemsNbr
            || pageSizesSet.isEmpty() 
            || pageSizesSet.last().intValue() < this.pagerAllLimit)) {
      pageSizesSet.add(new Integer(this.pagerAllLimit));
    }
    
    int[] pageSizesArray = new int[pageSizesSet.size()]; 
    int i = 0;
    for (Integer ps : pageSizesSet) {
      pageSizesArray[i++] = ps;
    }

    return pageSizesArray;
  }
  
  /**
   * Computing all helper's variables that cannot be computed until all
   * parameters have been set with <code>setXXX</code> or constructor.
   * 
   * @param pItemsNbr The global number of items.
   */
  public void compute(int pItemsNbr) {
    // The lifecycle is: construct, call the optional setters, call compute once, then use getters
    // and print methods. Most of those methods throw until compute has run.
    if (this.variableComputed) {
      throw new IllegalStateException("PagerHandler computation cannot be called twice");
    }
    
    // -- Items data --
    this.itemsNbr = Math.max(0, pItemsNbr);
    // A start from the request that is not a number falls back to 0.
    this.start = Util.toInt(getParameter(this.paramPrefix + "start"), 0);
    // The start is clamped to the last item index, then floored to a multiple of the page size.
    // With 45 items, page size 10 and a requested start of 37: min(44, 37) = 37, then 37 - 37 % 10
    // = 30, so the current page is 4. With 0 items, min(-1, start) is -1 and max brings it back to
    // 0.
    this.start = Math.max(0, Math.min(this.itemsNbr - 1, this.start));
    // This divides by pageSize, so the default page size must resolve to a strictly positive
    // value.
    this.start -= this.start % this.pageSize;
    // With a limit of 0 this is true only when there are no items.
    this.canShowPagerAll = this.itemsNbr <= this.pagerAllLimit;
    this.pagerAll = this.canShowPagerAll && Util.toBoolean(getParameter(this.paramPrefix + "pagerAll"), false);
    
    // -- Page data --
    this.pagesNbr = Math.max((this.itemsNbr + this.pageSize - 1) / this.pageSize, 1);
    this.curPageNbr = (this.start / this.pageSize) + 1;
    this.isFirstPage = this.curPageNbr == 1;
    this.isLastPage = this.curPageNbr == this.pagesNbr;
    
    // -- Pages links data --
    int pagesLinksWindow = this.pagesDisplayed[0] + 1 + this.pagesDisplayed[1];
    // pagesLinksStartNbr is zero based and inclusive, while pagesLinksEndNbr ends up as the one
    // based number of the last link. The window is first placed so that the current page has
    // pagesDisplayed[0] pages on its left. It is then cut at the last page and shifted back so it
    // keeps its full width where possible. With 10 pages and current page 7: start 7 - 3 = 4, end
    // min(9, 10) = 9, start 9 - 5 = 4, so pages 5 to 9 are shown. With current page 9: start 6,
    // end min(11, 10) = 10, start 10 - 5 = 5, so pages 6 to 10 are shown.
    this.pagesLinksStartNbr = this.curPageNbr > this.pagesDisplayed[0] + 1 ? this.curPageNbr - (this.pagesDisplayed[0] + 1) : 0;
    int newPagesLinksEndNbr = (this.pagesLinksStartNbr + pagesLinksWindow);
    this.pagesLinksEndNbr = newPagesLinksEndNbr <= this.pagesNbr ? newPagesLinksEndNbr : this.pagesNbr;
    int newPagesLinksStartNbr = (this.pagesLinksEndNbr - pagesLinksWindow); 
    this.pagesLinksStartNbr = newPagesLinksStartNbr > 0 ? newPagesLinksStartNbr : 0;
    
    // -- URLs data --
    this.urlPrefix = buildUrlPrefix();
    
    this.displayedPageSizes = buildDisplayedPageSizesArray();
    
    this.variableComputed = true;
  }
  
  /**
   * Returns <code>true</code> if all helper parameters have been set.
   */
  public boolean isComputed() {
    return this.variableComputed;
  }
  
  private void checkVariableComputed(String pMethodName) {
    if (!this.variableComputed) {
      throw new IllegalStateException("Method " + pMethodName + " of PagerHandler cannot be used until all parameter have been set");
    }
  }
  
  private void checkVariableNotComputed(String pMethodName) {
    if (this.variableComputed) {
      throw new IllegalStateException("Method " + pMethodName + " of PagerHandler cannot be used after parameters have computation");
    }
  }

  /**
   * Sets the path of the resource where the pager is displayed. This resource
   * path is only used to generate URLs. If the resource path is not set, current
   * request URI is used.
   * 
   * @param pResourcePath The resource path.
   */
  public void setResourcePath(String pResourcePath) {
    checkVariableNotComputed("setResourcePath(String)");

    this.resourcePath = pResourcePath;
  }
  
  public void setLinkCss(String pLinkCss) {
    this.linkCss = pLinkCss;
  }
  
  public String getLinkCss() {
    return this.linkCss;
  }
  
  /**
   * A pStart or pPageSize of -1 means "keep the current value". The pager all and reverse flags
   * are always written as passed. The sort parameter is left out when empty and URL encoded
   * otherwise.
   */
  private String  getURL(int pStart, int pPageSize, boolean pPagerAll, String pSort, boolean pReverse) {
    StringBuffer url = new StringBuffer();

    url.append(this.urlPrefix);
    
    // Start
    int start = pStart != -1 ? pStart : this.start;
    url.append(this.paramPrefix).append("start=");
    url.append(start);
    
    // Page size and Pager All
    int pageSize = pPageSize != -1 ? pPageSize : this.pageSize;
    boolean pagerAll = pPagerAll;
    url.append("&amp;").append(this.paramPrefix).append("pageSize=");
    url.append(pageSize);
    url.append("&amp;").append(this.paramPrefix).append("pagerAll=");
    url.append(pagerAll);
   
    // Sort and reverse
    String sort = pSort != null ? pSort : this.sort;
    boolean reverse = pReverse;
    if (Util.notEmpty(sort)) {
      url.append("&amp;").append(this.paramPrefix).append("sort=");
      url.append(HttpUtil.encodeForURL(sort));
    }
    url.append("&amp;").append(this.paramPrefix).append("reverse=");
    url.append(reverse);
    
    return url.toString();
  }
  
  /**
   * Returns the url to sort items on property <code>pSort</code>. If
   * <code>pSort</code> equals current sort property, same sort property is used
   * but reverse is toggled. If <code>pSort</code> does not equal current sort
   * property, new sort property is used but default reverse state is used.
   * 
   * @param pSort The new sort property.
   * @return The URL to sort items on property <code>pSort</code>.
   */
  public String getSortURL(String pSort) {
    checkVariableComputed("getSortURL(String)");

    // Clicking the active sort column toggles reverse. Any other column starts with the default
    // reverse state.
    boolean reverse;
    if (this.sort.equals(pSort)) { reverse = !this.reverse;     }
    else                         { reverse = this.defaultReverse; }
    
    return getSortURL(pSort, reverse);
  }
  
  /**
   * Returns the url to sort items on property <code>pSort</code> with
   * <code>pReverse</code> state.
   * 
   * @param pSort The new sort property.
   * @param pReverse The reverse state.
   * @return The URL to sort items on property <code>pSort</code> with
   *         <code>pReverse</code> state.
   */
  public String getSortURL(String pSort, boolean pReverse) {
    checkVariableComputed("getSortURL(String, boolean)");
    
    // Start, page size and pager all mode are kept when the sort changes.
    return getURL(this.start, this.pageSize, this.pagerAll, pSort, pReverse);
  }
  
  /**
   * Prints on provided <code>pOut</code> the anchor that modify current sort
   * property to <code>pSort</code>, using the URL returned by
   * <code>getSortURL(String)</code>.
   * 
   * @param pOut The JspWriter to write into.
   * @param pSort The new sort property.
   * @param pLabel An optional special label for this sort link. If <code>null</code> or empty nothing is printed.
   * 
   * @throw IOException If it was not possible to write into <code>pOut</code>.
   * @throw IllegalArgumentException If <code>pSort</code> is <code>null</code>
   *        or empty.
   */
  public void printSortLink(JspWriter pOut, String pSort, String pLabel) throws IOException {
    checkVariableComputed("printSortLink(JspWriter, String, String)");
    
    // An empty sort property is rejected before any output, so nothing partial is written.
    if (Util.isEmpty(pSort)) {
      throw new IllegalArgumentException("printSortLink() argument 'pSort' cannot be empty");
    }
    
    String propertyName = glp(PROP_SORT_TEXT + pSort);
    String iconRef, iconCSS, orderLabel;
    if (this.sort.equals(pSort)) {
      iconRef = PROP_SORT_ICON_PREFIX + (isReverse() ? "asc" : "dsc");
      iconCSS = "pager-sort-active";
      orderLabel = PROP_SORT_ORDER + (isReverse() ? "ascending" : "descending");
    }
    else {
      iconRef = PROP_SORT_ICON_PREFIX + "not-selected";
      iconCSS = "pager-sort-inactive";
      orderLabel = PROP_SORT_ORDER + (this.defaultReverse ? "descending" : "ascending");
    }
    
    pOut.print("<a href='");
    pOut.print(getSortURL(pSort));
    // The title attribute is written only when the text returned for the sort key no longer starts
    // with PROP_SORT_TEXT.
    if (!propertyName.startsWith(PROP_SORT_TEXT)) {
      pOut.print("' title='");
      pOut.print(HttpUtil.encodeForHTMLAttribute(propertyName));
      pOut.print(" ");
      pOut.print(HttpUtil.encodeForHTMLAttribute(glp(orderLabel)));
    }
    pOut.print("' class='");
    if (Util.notEmpty(getLinkCss())) {
      pOut.print(getLinkCss());
      pOut.print(" sort-link sort-link-" + pSort);
    }
    pOut.print("'>");
    if (Util.notEmpty(pLabel)) {
      pOut.print(glp(pLabel));
      pOut.print(" ");
    }
    pOut.print(JcmsUtil.getHtmlIcon(iconRef, propertyName, null, iconCSS, null, this.userLang));
    pOut.print("</a>");
  }
  
  private String firstLinkURL = null;
  
  /**
   * Returns the hyperlink URL to go to the first page.
   * 
   * @return the hyperlink URL to go to the first page.
   */
  public String getFirstLinkURL() {
    checkVariableComputed("getFirstLinkURL()");
    // The link URLs are cached after their first use. This is valid because every value they
    // depend on is fixed once compute has run.
    if (this.firstLinkURL == null) {
      this.firstLinkURL = getURL(0, this.pageSize, this.pagerAll, this.sort, this.reverse);
    }
    return this.firstLinkURL;
  }
  
  /**
   * Writes in <code>pOut</code> the hyperlink to the first page and its title.
   * If current page is the first one a disabled label is written instead.
   */
  public void printFirstLink(JspWriter pOut) throws IOException {
    checkVariableComputed("printFirstLink(JspWriter)");
    
    if (this.isFirstPage) {
      pOut.print(glp(PROP_FIRST_DISABLED));
    }
    else {
      pOut.print("<a href='");
      pOut.print(getFirstLinkURL());
      pOut.print("' title='");
      pOut.print(glp(PROP_FIRST_TITLE));
      if (Util.notEmpty(getLinkCss())) {
        pOut.print("' class='");
        pOut.print(getLinkCss());
      }
      pOut.print("' rel='prev'>");
      pOut.print(glp(PROP_FIRST));
      pOut.print("</a>");
    }
  }
  
  private String previousLinkURL = null;

  /**
   * Returns the hyperlink URL to go to the previous page.
   * 
   * @return the hyperlink URL to go to the previous page.
   */
  public String getPreviousLinkURL() {
    checkVariableComputed("getPreviousLinkURL()");
    if (this.previousLinkURL == null) {
      // With start 30 and page size 10 this points to start 20. On the first page it stays at 0.
      this.previousLinkURL = getURL(Math.min(this.itemsNbr, Math.max(0, this.start - this.pageSize)), this.pageSize, this.pagerAll, this.sort, this.reverse);
    }
    return this.previousLinkURL;
  }

  /**
   * Writes in <code>pOut</code> the hyperlink to the previous page and its
   * title. If current page is the first one a disabled label is written instead.
   */
  public void printPreviousLink(JspWriter pOut) throws IOException {
    checkVariableComputed("printPreviousLink(JspWriter)");
    
    if (this.isFirstPage){
      pOut.print(glp(PROP_PREVIOUS_DISABLED));
    }
    else {
      pOut.print("<a href='");
      pOut.print(getPreviousLinkURL());
      pOut.print("' title='");
      pOut.print(glp(PROP_PREVIOUS_TITLE));
      if (Util.notEmpty(getLinkCss())) {
        pOut.print("' class='");
        pOut.print(getLinkCss());
      }
      pOut.print("' rel='prev'>");
      pOut.print(glp(PROP_PREVIOUS));
      pOut.print("</a>");
    }
  }
  
  /**
   * Returns the hyperlink URL to go to the <code>pageIdx</code>th page.
   * 
   * @param pPageIdx The index of the page to go to, it must be between 1 and
   *                 the number of pages.
   */
  public String getPageLinkURL(int pPageIdx) {
    checkVariableComputed("getPageLinkURL(int)");
    
    // The page index is one based and must lie in 1..pagesNbr.
    if (pPageIdx < 1 || pPageIdx > this.pagesNbr) {
      throw new IllegalArgumentException("pageIdx: " + pPageIdx + " is not is the range of available pages (1 <= idx <= " + this.pagesNbr + ")");
    }
    
    // Page 3 with page size 10 gives start 20.
    return getURL(Math.min(this.itemsNbr, Math.max(0, (pPageIdx - 1) * this.pageSize)), this.pageSize, this.pagerAll, this.sort, this.reverse);
  }

  /**
   * Writes in <code>pOut</code> the pages links characterized by their numbers for the page range defined by
   * [<code>pagesLinksNbrs</code>]. The current page number is written like in <code>[12]</code>.
   */
  public void printPagesLinks(JspWriter pOut) throws IOException {
    checkVariableComputed("printPagesLinks(JspWriter)");
    
    // Leading dots are printed when the window does not begin at page 1.
    if (this.pagesLinksStartNbr + 1 > 1) {
      pOut.print(" ... ");
    }
    for (int i = this.pagesLinksStartNbr; i < this.pagesLinksEndNbr; i++) {
      int linkNbr = i + 1;
      if (linkNbr == this.curPageNbr) {
        pOut.print(" <span class='currentPage'>[" + linkNbr + "]</span> "); 
      }
      else {
        pOut.print(" <a href='");
        pOut.print(getPageLinkURL(linkNbr));
        pOut.print("' title='");
        pOut.print(glp(PROP_GOTO_PAGE, Integer.valueOf(linkNbr)));
        if (Util.notEmpty(getLinkCss())) {
          pOut.print("' class='");
          pOut.print(getLinkCss());
        }
        pOut.print("' rel='");
        pOut.print(linkNbr < this.curPageNbr ? "prev" : "next");
        pOut.print("'>");
        pOut.print(linkNbr);
        pOut.print("</a> "); 
      }
    }
    // Trailing dots are printed when the window ends before the last page.
    if (this.pagesLinksEndNbr < this.pagesNbr) {
      pOut.print(" ... ");
    }
  }

  private String nextLinkURL = null;

  /**
   * Returns the hyperlink URL to go to the next page.
   * 
   * @return the hyperlink URL to go to the next page.
   */
  public String getNextLinkURL() {
    checkVariableComputed("getNextLinkURL()");
    if (this.nextLinkURL == null) {
      // On the last page this may point at itemsNbr. The next compute then clamps it back to the
      // last item.
      this.nextLinkURL = getURL(Math.min(this.itemsNbr, Math.max(0, this.start + this.pageSize)), this.pageSize, this.pagerAll, this.sort, this.reverse);
    }
    return this.nextLinkURL;
  }

  /**
   * Writes in <code>pOut</code> the hyperlink to the next page and its title.
   * If current page is the last one a disabled label is written instead.
   */
  public void printNextLink(JspWriter pOut) throws IOException {
    checkVariableComputed("printNextLink(JspWriter)");
    
    if (this.isLastPage) {
      pOut.print(glp(PROP_NEXT_DISABLED));
    }
    else {
      pOut.print("<a href='");
      pOut.print(getNextLinkURL());
      pOut.print("' title='");
      pOut.print(glp(PROP_NEXT_TITLE));
      if (Util.notEmpty(getLinkCss())) {
        pOut.print("' class='");
        pOut.print(getLinkCss());
      }
      pOut.print("' rel='next'>");
      pOut.print(glp(PROP_NEXT));
      pOut.print("</a>");
    }
  }
  

  private String lastLinkURL = null;

  /**
   * Returns the hyperlink URL to go to the last page.
   * 
   * @return the hyperlink URL to go to the last page.
   */
  public String getLastLinkURL() {
    checkVariableComputed("getLastLinkURL()");
    if (this.lastLinkURL == null) {
      // 45 items with page size 10 give (5 - 1) * 10 = 40.
      this.lastLinkURL = getURL(Math.min(this.itemsNbr, Math.max(0, (this.pagesNbr - 1) * this.pageSize)), this.pageSize, this.pagerAll, this.sort, this.reverse);
    }
    return this.lastLinkURL;
  }

  /**
   * Writes in <code>pOut</code> the hyperlink to the last page and its title. If current
   * page is the last one a disabled label is written instead.
   */
  public void printLastLink(JspWriter pOut) throws IOException {
    checkVariableComputed("printLastLink(JspWriter)");
    
    if (this.isLastPage) {
      pOut.print(glp(PROP_LAST_DISABLED));
    }
    else {
      pOut.print("<a href='");
      pOut.print(getLastLinkURL());
      pOut.print("' title='");
      pOut.print(glp(PROP_LAST_TITLE));
      if (Util.notEmpty(getLinkCss())) {
        pOut.print("' class='");
        pOut.print(getLinkCss());
      }
      pOut.print("' rel='next'>");
      pOut.print(glp(PROP_LAST));
      pOut.print("</a>");
    }
  }
  
  /**
   * Returns the URL to change the page size.
   * 
   * @param pPageSize The new page size.
   * @return The URL to change the page size.
   * @throws IllegalArgumentException If provided <code>pPageSize</code> was not
   *                                  allowed as a page size.
   */
  public String getShowPageSizeURL(int pPageSize) {
    checkVariableComputed("getShowPageSizeURL()");
    
    if (!isAllowedPageSize(pPageSize)) {
      throw new IllegalArgumentException(pPageSize + " is not a valid page size (" + Util.join(this.pageSizes, ",") + ")");
    }
    
    // The current start is kept. The next compute floors it to the new size, so start 30 with size
    // 20 becomes 20.
    return getURL(this.start, pPageSize, this.pagerAll, this.sort, this.reverse);
  }

  /**
   * Writes in <code>pOut</code> a list of the authorized page sizes.
   * <p>
   * The link to change the page size for current page size is not written.
   */
  public boolean printShowPageSizesLink(JspWriter pOut) throws IOException {
    checkVariableComputed("printShowPageSizesLink(JspWriter)");
    
    int[] pageSizes = getPageSizes();
    
    // Returns false when there are one or fewer options, so the caller prints no separator.
    if (pageSizes.length <= 1) { return false; }
    
    pOut.print(glp(PROP_SHOW_BY));
    
    for (int i=0; i<pageSizes.length; i++) {
      if (this.pageSize == pageSizes[i]) {
        pOut.print(" ");
        pOut.print(pageSizes[i]);
      }
      else {
        pOut.print(" <a href='");
        pOut.print(getShowPageSizeURL(pageSizes[i]));
        pOut.print("' title='");
        pOut.print(glp(PROP_PER_PAGE_TITLE, Integer.valueOf(pageSizes[i])));
        if (Util.notEmpty(getLinkCss())) {
          pOut.print("' class='");
          pOut.print(getLinkCss());
        }
        pOut.print("'>");
        pOut.print(pageSizes[i]);
        pOut.print("</a>");
      }
      if (i+1 < pageSizes.length) {
        pOut.print(", ");
      } else {
        pOut.print(" ");
      }
    }
    
    return true;
  }

  private String pagerAllURL = null;
  
  /**
   * Returns the URL to force displaying all results on a single page. Note that
   * is only possible if <code>pItemsNbr</code> is guarantied to be lower or
   * equals to the pager all limit.
   * 
   * @return The URL to force displaying all results on a single page.
   */
  public String getPagerAllURL() {
    checkVariableComputed("getPagerAllURL()");
    if (this.pagerAllURL == null) {
      // The pager all flag is set only when the item count allows it.
      this.pagerAllURL = getURL(this.start, this.pageSize, this.canShowPagerAll, this.sort, this.reverse);
    }
    return this.pagerAllURL;
  }
  
  /**
   * Writes in <code>pOut</code> an hyperlink to force displaying all results on a single page. Note that
   * it is only possible if <code>pItemsNbr</code> is guarantied to be lower or equals to the
   * pager all limit.
   */
  public void printPagerAllLink(JspWriter pOut) throws IOException {
    checkVariableComputed("printPagerAllLink(JspWriter)");
    
    if (this.canShowPagerAll) {
      pOut.print("<a href='");
      pOut.print(getPagerAllURL());
      pOut.print("' title='");
      pOut.print(glp(PROP_ALL_TITLE));
      if (Util.notEmpty(getLinkCss())) {
        pOut.print("' class='");
        pOut.print(getLinkCss());
      }
      pOut.print("'>");
      pOut.print(glp(PROP_ALL));
      pOut.print("</a>");
    }
  }
  
  private String showPagerURL = null;
  
  /**
   * Returns the URL to return to pager mode after using the "see all" link.
   * 
   * @return the URL to return to pager mode after using the "see all" link.
   * @see printPagerAllLink()
   */
  public String getShowPagerURL() {
    checkVariableComputed("getShowPagerURL()");
    if (this.showPagerURL == null) {
      this.showPagerURL = getURL(this.start, this.pageSize, false, this.sort, this.reverse);
    }
    return this.showPagerURL;
  }
  
  /**
   * Writes in <code>pOut</code> an hyperlink to return to pager mode after using the "see all" link.
   * 
   * @see printPagerAllLink()
   */
  public void printShowPagerLink(JspWriter pOut) throws IOException {
    checkVariableComputed("printShowPagerLink(JspWriter)");
    
    if (this.canShowPagerAll) {
      pOut.print("<a href='");
      pOut.print(getShowPagerURL());
      pOut.print("' title='");
      pOut.print(glp(PROP_SHOW));
      if (Util.notEmpty(getLinkCss())) {
        pOut.print("' class='");
        pOut.print(getLinkCss());
      }
      pOut.print("'>");
      pOut.print(glp(PROP_SHOW));
      pOut.print("</a>");
    }
  }

  /**
   * Directly writes in <code>pOut</code> the pager.
   */
  public void printAllPager(JspWriter pOut) throws IOException {
    checkVariableComputed("printAllPager(JspWriter)");
    
    // The pager is not printed when all the items fit in the smallest page size option.
    if (this.itemsNbr < this.pageSizes[0]) { return; }
    
    pOut.print("<div class='pager'>");
    if (!isPagerAll()) {
      if (this.pagesNbr != 1) {
        printFirstLink(pOut);          pOut.print(" ");
        printPreviousLink(pOut);       pOut.print(" ");
        printPagesLinks(pOut);         pOut.print(" ");
        printNextLink(pOut);           pOut.print(" ");
        printLastLink(pOut);
        pOut.print("<br />");
      }
      boolean printShowPageSizesLink = printShowPageSizesLink(pOut);

      if (this.canShowPagerAll) {
        if (printShowPageSizesLink) {
          pOut.print(" - ");
        }
        // The "All" link is offered only when there is more than one page.
        if (this.pagesNbr != 1) {
          printPagerAllLink(pOut);
        }
      }
    }
    else {
      printShowPagerLink(pOut);
    }
    pOut.print("</div>");
  }
  
  /**
   * Executes a RequestDispatcher including template path specified by
   * template attribute. This method is supposed to be 
   * called inside a JSP page.
   * 
   * @param pContext The page context.
   * @param pTemplate The template attribute.
   * 
   * @throw IllegalArgumentException If provided template attribute does not
   *        refer to a known template.
   * @throw ServletException If included page throws any exception.
   * @throw IOException If some error occurs while writing data into to related
   *        JspWriter.
   */
  public void display(PageContext pContext, String pTemplate) throws ServletException, IOException {
    checkVariableComputed("display(PageContext, String)");
    
    // An empty template name resolves to "default". Its path is read from the "pager.template."
    // property, and an unknown name throws.
    String templateName = Util.isEmpty(pTemplate) ? "default" : pTemplate;
    
    String templatePath = channel.getProperty("pager.template." + templateName, "");

    if (Util.isEmpty(templatePath)) {
      throw new IllegalArgumentException("Pager template '" + templateName + "' is not defined");
    }
    
    // The two request attributes are backed up before the include and restored after it, so values
    // already set under these names are put back afterwards.
    ServletUtil.backupAttribute(pContext, HANDLER_ATTRIBUTE);
    ServletUtil.backupAttribute(pContext, TEMPLATE_NAME_ATTRIBUTE);
    
    pContext.getRequest().setAttribute(HANDLER_ATTRIBUTE, this);
    pContext.getRequest().setAttribute(TEMPLATE_NAME_ATTRIBUTE, templateName);
    
    pContext.include(templatePath);
    
    ServletUtil.restoreAttribute(pContext, HANDLER_ATTRIBUTE);
    ServletUtil.restoreAttribute(pContext, TEMPLATE_NAME_ATTRIBUTE);
  }

  //
  // Getters
  //
  
  public String getSort() {
    return this.sort;
  }
  
  public boolean isReverse() {
    return this.reverse;
  }
  
  public int getPageSize() {
    checkVariableComputed("getPageSize()");
    // In pager all mode the page size equals the item count and the start is 0, so a single page
    // holds everything.
    return isPagerAll() ? this.itemsNbr : this.pageSize;
  }
  
  public int[] getPageSizes() {
    checkVariableComputed("getPageSizes()");
    return this.displayedPageSizes;
  }
  
  public boolean canShowPagerAll() {
    checkVariableComputed("canShowPagerAll()");
    return this.canShowPagerAll;
  }
  
  public boolean isPagerAll() {
    checkVariableComputed("isPagerAll()");
    return this.canShowPagerAll && this.pagerAll;
  }
 
  public int getStart() {
    checkVariableComputed("getStart()");
    return isPagerAll() ? 0 : this.start; 
  }
 
  public int getItemsNbr() {
    checkVariableComputed("getItemsNbr()");
    return this.itemsNbr;
  }
  
  public int getPageItemsNbr() {
    checkVariableComputed("getPageItemsSize()");
    // On the last page this returns the remainder: with 45 items and start 40 it is 5.
    return isLastPage() ? getItemsNbr() - getStart() : getPageSize();
  }
  
  public int getPagesNbr() {
    checkVariableComputed("getPagesNbr()");
    return isPagerAll() ? 1 : this.pagesNbr;
  }
  
  public int getCurrentPage() {
    checkVariableComputed("getCurrentPage()");
    return isPagerAll() ? 1 : this.curPageNbr;
  }
  
  public boolean isFirstPage() {
    checkVariableComputed("isFirstPage()");
    return isPagerAll() ? true: this.isFirstPage;
  }
  
  public boolean isLastPage() {
    checkVariableComputed("isLastPage()");
    return isPagerAll() ? true: this.isLastPage;
  }
  
  public int getPagesLinksStartNbr() {
    checkVariableComputed("getPagesLinksStartNbr()");
    // Converts the zero based inclusive start to a one based page number.
    return this.pagesLinksStartNbr + 1;
  }
  
  public int[] getPagesLinksNbrs() {
    checkVariableComputed("getPagesLinksNbrs()");
    
    // The numbers are one based. With a zero based start of 4 and an end of 9 this gives {5, 6, 7,
    // 8, 9}.
    int[] pagesLinksNbrs = new int[this.pagesLinksEndNbr - this.pagesLinksStartNbr];
    for (int i=0; i<pagesLinksNbrs.length; i++) {
      pagesLinksNbrs[i] = this.pagesLinksStartNbr + 1 + i;
    }
    
    return pagesLinksNbrs;
  }
  public int getPagesLinksEndNbr() {
    checkVariableComputed("getPagesLinksEndNbr()");
    // This value is already one based and is the last page link shown.
    return this.pagesLinksEndNbr;
  }
  
  //
  // Properties
  //
  
  public boolean getShowFirstLink(){
    return this.showFirstLink;
  }
  
  public void setShowFirstLink(boolean pShowFirstLink){
    this.showFirstLink = pShowFirstLink;
  }
  
  public boolean getShowLastLink(){
    return this.showLastLink;
  }
  
  public void setShowLastLink(boolean pShowLastLink){
    this.showLastLink = pShowLastLink;
  }
  
  public boolean isSizeAccurate() {
    return this.isSizeAccurate;
  }
  
  public void setSizeAccurate(boolean pIsSizeAccurate) {
    this.isSizeAccurate = pIsSizeAccurate;
  }

  public void clearSessionParams() {
    checkVariableComputed("clearSessionParams()");
    
    // Only handlers that read their parameters from the session have anything to remove.
    if (!this.readParameterFromSession) {
      return;
    }
    
    request.getSession().removeAttribute(this.paramPrefix + "sort");
    request.getSession().removeAttribute(this.paramPrefix + "reverse");
    request.getSession().removeAttribute(this.paramPrefix + "start");
    request.getSession().removeAttribute(this.paramPrefix + "pageSize");
    request.getSession().removeAttribute(this.paramPrefix + "pagerAll");
    request.getSession().removeAttribute(this.paramPrefix + "sort");
  }
  
  //
  // Utility methods
  //
  
  @Override
  public String toString() {
    ReflectionToStringBuilder builder = new ReflectionToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE);
    // Only fields declared by PagerHandler are listed. Fields inherited from JcmsContext are left
    // out.
    builder.setUpToClass(PagerHandler.class);
    return builder.toString();
  }

}
