/*
 * Implements a JSP tag that builds a pager handler on one use and drives it on later uses with the
 * same name in the request. The init action builds a PagerHandler from the tag attributes and
 * stores it as a request attribute. Every other action finds that handler again through
 * checkState, computes it from size if needed, then prints all or part of the pager. doStartTag
 * maps the action string to a state and dispatches. It can also expose the handler in page scope,
 * and it always resets the attributes through clean, so a reused tag instance starts from
 * defaults. An init use must therefore come before any other action for the same name.
 */
package com.daldator.jcms.taglib;

import com.daldator.jcms.handler.PagerHandler;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;

/**
 * PagerTag can write on the out stream instead of only being displayed
 * through the pager resource. To do so, the parameter action is used.
 * <ul>
 * 	<li>
 * The init action will <strong>only</strong> parse the parameters, instantiate and init a PagerHandler and set it as a 
 * request attribute.
 * </li>
 * <li>
 * 	The compute action will compute the total number of items desplayed by the pager. 
 * </li>
 * <li>
 * The display action will display the whole pager according to the specified style given by the <code>template</code> parameter.
 * </li>
 * <li>
 * 	Other actions like showAll, showFirst, showPrevious, showPages, showNext, showLast,
 * showSort are available and display their respective blocks of code of the pager.
 * </li>
 * </ul>
 * Notice that every action other than <code>init</code> will
 * only work if parameter <code>size</code> is defined or if the pager
 * has already been computed.
 * You can use <code>action="init"</code> to create the pager.
 *
 * <p>
 * Notice that the {@code declare} attribute make the pager instance available via
 * pageContext attribute.
 * 
 * <p>
 * A specific pager resource page can also be used by setting the parameter {@code resourcePath} to a path where pager resources should be found.
 * <p>
 * The {@code template} parameter is given to the pager handler when the pager is displayed.
 *
 * @small
 */
public class PagerTag extends TagSupport {

  //---------------------------------------------------------------------
  // Fields
  //---------------------------------------------------------------------

  public static final String REVISION  = "$Revision: 107554 $";

  private static final Logger logger = Logger.getLogger(PagerTag.class);

  /**
   * The request key is this prefix plus the tag name, so name "results" is stored as
   * "PagerTagHandler_results". This keeps it apart from the page-scope attribute, which uses the
   * plain name.
   */
  private static final String REQUEST_ATTRIBUTE_PREFIX = "PagerTagHandler_";

  private String              name            = null;
  /**
   * clean resets neither name, action nor pagesDisplayed, so these keep their last value on a
   * reused instance unless the next use sets them again.
   */
  private String              action          = "display";
  private boolean             declare         = false;
  private String              paramPrefix     = null;
  private int                 size            = 0;
  private int                 pageSize        = 0;
  private String              sort            = null;
  private String              sortTitle       = null;
  private boolean             reverse         = false;
  private int[]               pageSizes       = null;
  private int                 pagerAllLimit   = -1;
  private Map<String, String> parameterMap    = null;
  private int[]               pagesDisplayed  = null;
  private boolean             showFirstLink   = true;
  private boolean             showLastLink    = true;
  private boolean             isSizeAccurate  = true;
  private String              resourcePath    = null;
  private String              template        = null;
  private String              linkCss         = "ajax-refresh";

  /**
   * Reassigned by init and by checkState on each use; doStartTag reads it afterwards to decide
   * whether to expose it.
   */
  PagerHandler                handler         = null;
  /**
   * These flags record whether the setters were called at all, so an explicit size of 0 can be
   * told apart from no size.
   */
  boolean                     isSortSet       = false;
  boolean                     isSizeSet       = false;

  /**
   * Codes chosen in doStartTag from the action string; STATE_DISPLAY has no case of its own and
   * reaches display through the switch default.
   */
  private static final int    STATE_INIT          = 0;
  private static final int    STATE_COMPUTE       = 1;
  private static final int    STATE_DISPLAY       = 2;
  private static final int    STATE_SHOW_ALL      = 3;
  private static final int    STATE_SHOW_FIRST    = 4;
  private static final int    STATE_SHOW_PREVIOUS = 5;
  private static final int    STATE_SHOW_PAGES    = 6;
  private static final int    STATE_SHOW_NEXT     = 7;
  private static final int    STATE_SHOW_LAST     = 8;
  private static final int    STATE_SHOW_SORT     = 9;

  /**
   * Called in the finally block of doStartTag, so attributes from one tag use never leak into the
   * next, whether the use succeeded or failed.
   */
  private void clean() {
    declare         = false;
    paramPrefix     = null;
    size            = 0;
    pageSize        = 0;
    sort            = null;
    sortTitle       = null;
    reverse         = false;
    pageSizes       = null;
    pagerAllLimit   = -1;
    parameterMap    = null;
    showFirstLink   = true;  
    showLastLink    = true;
    isSizeAccurate  = true;
    handler         = null;
    isSortSet       = false;
    isSizeSet       = false;
    resourcePath    = null;
    template        = null;
    linkCss         = "ajax-refresh";
  }

  //---------------------------------------------------------------------
  // Setters
  //---------------------------------------------------------------------

  public void setName(String name) {
    this.name = name;
  }

  public void setDeclare(boolean declare) {
    this.declare = declare;
  }

  public void setAction(String action) {
    this.action = action;
  }

  public void setParamPrefix(String paramPrefix) {
    this.paramPrefix = paramPrefix;
  }

  public void setSize(int size) {
    this.isSizeSet = true;
    this.size = size;
  }

  public void setPageSize(int pageSize) {
    this.pageSize = pageSize;
  }

  public void setSort(String sort) {
    this.isSortSet = true;
    this.sort = sort;
  }

  public void setSortTitle(String sortTitle) {
    this.sortTitle = sortTitle;
  }

  public void setReverse(boolean reverse) {
    this.reverse = reverse;
  }

  public void setPageSizes(String pageSizes) {
    this.pageSizes = Util.splitToIntArray(pageSizes, ",");
  }

  public void setPagerAllLimit(int pagerAllLimit) {
    this.pagerAllLimit = pagerAllLimit;
  }

  public void setParameterMap(Map<String, String> parameterMap) {
    this.parameterMap = parameterMap;
  }

  public void setPagesDisplayed(String pagesDisplayed) {
    this.pagesDisplayed = Util.splitToIntArray(pagesDisplayed, ",");
  }
  
  /**
   * If a handler is already held, the flag is pushed to it at once; init applies the stored flag
   * again after building a new handler.
   */
  public void setShowFirstLink(boolean showFirstLink){
    this.showFirstLink = showFirstLink;
    if (handler != null) {
      handler.setShowFirstLink(showFirstLink);
    }
  }
  
  public void setShowLastLink(boolean showLastLink){
    this.showLastLink = showLastLink;
    if (handler != null) {
      handler.setShowLastLink(showLastLink);
    }
  }
  
  public void setSizeAccurate(boolean isSizeAccurate) {
    this.isSizeAccurate = isSizeAccurate;
    if (handler != null) {
      handler.setSizeAccurate(isSizeAccurate);
    }
  }
  
  public void setResourcePath(String resourcePath) {
    this.resourcePath = resourcePath;
  }
  
  public void setTemplate(String template) {
    this.template = template;
  }
  
  public void setLinkCss(String linkCss) {
    this.linkCss = linkCss;
  }

  //---------------------------------------------------------------------
  // Actions
  //---------------------------------------------------------------------

  public void init(HttpServletRequest req, HttpServletResponse res, JspWriter out) throws IOException {
    // The name is required because it forms both the request key and the page-scope key that later
    // actions look up.
    if (Util.isEmpty(name)) {
      throw new IllegalArgumentException("The name attribute of the pager tag cannot empty.");
    }
    handler = new PagerHandler(req, res, paramPrefix, pageSize, sort, reverse, pageSizes, pagerAllLimit, parameterMap,
        pagesDisplayed, isSizeAccurate);
    // Only a non-null resourcePath replaces the handler's own resource path.
    if(resourcePath!=null)
      handler.setResourcePath(resourcePath);
    // linkCss defaults to "ajax-refresh" and clean restores that value, so it is null only when
    // the attribute is explicitly set to null.
    if(linkCss != null)
      handler.setLinkCss(linkCss);
    // Computing here is optional; without a size, each later action must give size itself or
    // checkState fails.
    if (isSizeSet) {
      handler.compute(size);
    }
    
    handler.setShowFirstLink(showFirstLink);
    handler.setShowLastLink(showLastLink);
    handler.setSizeAccurate(isSizeAccurate);
    
    // Stored in request scope so later uses of the tag with the same name during this request can
    // find the handler.
    req.setAttribute(REQUEST_ATTRIBUTE_PREFIX + name, handler);
  }

  public void compute(HttpServletRequest req, HttpServletResponse res, JspWriter out) throws IOException {
    // Has no work of its own: checkState computes the handler from size when it is not yet
    // computed, and leaves an already computed handler as it is.
    checkState(req, "compute");
  }

  private void display(HttpServletRequest req, HttpServletResponse res, JspWriter out) throws ServletException, IOException {
    checkState(req, "display");
    // Unlike the show actions, display receives the page context and the template rather than the
    // writer.
    handler.display(pageContext, template);
  }

  public void showAll(HttpServletRequest req, HttpServletResponse res, JspWriter out) throws IOException {
    checkState(req, "showAll");
    handler.printAllPager(out);
  }

  public void showFirst(HttpServletRequest req, HttpServletResponse res, JspWriter out) throws IOException {
    checkState(req, "showFirst");
    handler.printFirstLink(out);
  }

  public void showPrevious(HttpServletRequest req, HttpServletResponse res, JspWriter out) throws IOException {
    checkState(req, "showPrevious");
    handler.printPreviousLink(out);
  }

  public void showPages(HttpServletRequest req, HttpServletResponse res, JspWriter out) throws IOException {
    checkState(req, "showPages");
    handler.printPagesLinks(out);
  }

  public void showNext(HttpServletRequest req, HttpServletResponse res, JspWriter out) throws IOException {
    checkState(req, "showNext");
    handler.printNextLink(out);
  }

  public void showLast(HttpServletRequest req, HttpServletResponse res, JspWriter out) throws IOException {
    checkState(req, "showLast");
    handler.printLastLink(out);
  }

  public void showSort(HttpServletRequest req, HttpServletResponse res, JspWriter out) throws IOException {
    checkState(req, "showSort");
    // Both conditions are needed: the sort attribute must have been set in this use, and its value
    // must be non-empty.
    if (isSortSet && !Util.isEmpty(sort)) {
      handler.printSortLink(out, sort, sortTitle);
    } else {
      throw new IllegalStateException("The pager tag (\"" + name + "\") cannot be used with action 'showSort' "
          + "without setting sort attribute to non empty value.");
    }
  }

  private void checkState(HttpServletRequest req, String action) {
    // Page scope is checked first; it holds the handler only if an earlier use set declare.
    // Otherwise the request attribute written by init is used.
    handler = (PagerHandler) pageContext.getAttribute(name);
    if (handler == null) {
      handler = (PagerHandler) req.getAttribute(REQUEST_ATTRIBUTE_PREFIX + name);
    }
    if (handler == null) {
      throw new IllegalStateException("The pager tag (\"" + name + "\") cannot be used with action '"
          + action + "' until a prior use with action 'init' has been done.");
    }
    // A handler is computed once; if it is already computed, any size given on this use is
    // ignored.
    if (!handler.isComputed()) {
      if (! isSizeSet) {
        throw new IllegalStateException("The pager tag (\"" + name + "\") cannot be used with action '"
                + action + "' without setting size attribute.");
      } else {
        handler.compute(size);
      }
    }
  }

  //---------------------------------------------------------------------
  // Custom Tag Mechanism
  //---------------------------------------------------------------------

  // doStartTag() is called when tag is opened. At this time, body is not
  // yet evaluated.
  public int doStartTag() throws JspException{
    
    HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
    HttpServletResponse res = (HttpServletResponse)pageContext.getResponse();
    JspWriter out = pageContext.getOut();

    int currentAction = -1;

    // The match is case-sensitive. An unknown action throws here, before the try block, so it is
    // not wrapped in a JspException and clean is not run for it.
    if ("init".equals(action))              {currentAction = STATE_INIT;}
    else if ("compute".equals(action))      {currentAction = STATE_COMPUTE;}
    else if ("display".equals(action))      {currentAction = STATE_DISPLAY;}
    else if ("showAll".equals(action))      {currentAction = STATE_SHOW_ALL;}
    else if ("showFirst".equals(action))    {currentAction = STATE_SHOW_FIRST;}
    else if ("showPrevious".equals(action)) {currentAction = STATE_SHOW_PREVIOUS;}
    else if ("showPages".equals(action))    {currentAction = STATE_SHOW_PAGES;}
    else if ("showNext".equals(action))     {currentAction = STATE_SHOW_NEXT;}
    else if ("showLast".equals(action))     {currentAction = STATE_SHOW_LAST;}
    else if ("showSort".equals(action))     {currentAction = STATE_SHOW_SORT;}

    else {throw new IllegalArgumentException("\"" + action + "\" is not a valid action for PagerTag");}

    try {
      
      switch (currentAction) {
        case STATE_INIT : 
          init(req, res, out);
          break;
        case STATE_COMPUTE : 
          compute(req, res, out);
          break;
        case STATE_SHOW_ALL : 
          showAll(req, res, out);
          break;
        case STATE_SHOW_FIRST : 
          showFirst(req, res, out);
          break;
        case STATE_SHOW_PREVIOUS : 
          showPrevious(req, res, out);
          break;
        case STATE_SHOW_PAGES : 
          showPages(req, res, out);
          break;
        case STATE_SHOW_NEXT : 
          showNext(req, res, out);
          break;
        case STATE_SHOW_LAST : 
          showLast(req, res, out);
          break;
        case STATE_SHOW_SORT : 
          showSort(req, res, out);
          break;
        // Reached only for STATE_DISPLAY, since every other value was either matched above or
        // rejected before the switch.
        default :
          display(req, res, out);
          break;
      }
      // Expose the pager object to JSP
      if (declare && handler != null) {
        pageContext.setAttribute(name, handler);
      }
      
    } catch (Exception ex) {
      // Catches every failure, including the IllegalStateException from checkState and the
      // IllegalArgumentException from init. It logs only the message and rethrows with that
      // message, without the cause.
      logger.warn(ex.getMessage());
      throw new JspException("PagerTag: " + ex.getMessage());
    } finally {
      // Runs on success and on failure, so the next use of this instance starts from default
      // attributes.
      clean();
    }

    // Any body of the tag is never evaluated.
    return SKIP_BODY;
  }

}
