/*
 * Caches the rendered output of a JSP body under a content id, optionally scoped to the HTTP
 * session. On a cache hit, doStartTag writes the stored text and replays the page-level side
 * effects the body had (header changes, title, zone, doctype, JavaScript URLs and code) into the
 * JcmsJspContext, then skips the body. On a miss, doStartTag snapshots that context state and asks
 * for a buffered body. doAfterBody then compares the context against the snapshot and stores the
 * content with the differences in the CacheManager. The request, context and snapshot fields carry
 * state from doStartTag to doAfterBody, so doStartTag must run first, and clean resets them
 * afterwards.
 */
package com.daldator.jcms.taglib;

import com.daldator.jcms.CacheManager;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.util.DaldatorConstants;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.log4j.Logger;

/**
 * Example :<br>
 * 
 * <pre>
 * &lt;cache id=&quot;&lt;%= contentId %&gt;&quot; session=&quot;&lt;% true %&gt;&quot; timeout=&quot;&lt;% 60 %&gt;&quot; classes=&quot;&lt;% new Class[]{Procedure.class} %&gt;&quot;&gt;
 *   &lt;%= HTMLTableTag.getDocListHTMLTable(....) %&gt;
 * &lt;/cache&gt;
 * </pre>
 */
public class CacheTag extends BodyTagSupport implements DaldatorConstants {
  public static final String REVISION = "$Revision: 136082 $";

  private static final Logger logger = Logger.getLogger(CacheTag.class);
  
  /**
   * These keys index the cache entry's extra info map. doAfterBody writes them and doStartTag
   * reads them back on a hit, so both sides must use the same constants.
   */
  private static final String HEADER_DIFF_LIST = "headerDiffList";

  private static final String CACHED_PAGE_TITLE = "cachedPageTitle";

  private static final String CACHED_PAGE_ZONE = "cachedPageZone";

  private static final String CACHED_DOCTYPE = "cachedDocType";

  private static final String CACHED_JAVASCRIPT = "cachedJavaScript";

  private static final String CACHED_JAVASCRIPT_CODE = "cachedJavaScriptCode";

  CacheManager cacheMgr;

  String  contentId;
  boolean sessionScope = false;
  Class[] classes;
  String[] classesStr;
  /**
   * Expressed in minutes. doAfterBody multiplies it by 60000, so a timeout of 60 is passed to
   * addEntry as 3,600,000 ms.
   */
  long    timeout      = -1;
  boolean refresh      = false;
  boolean disabled     = false;
  boolean trim         = true;
  String  configuration = null;
  
  /**
   * These are snapshots of the JcmsJspContext taken in doStartTag before the body runs.
   * doAfterBody compares them with the context after the body to find what the body changed.
   */
  Map           headerMap  = null;
  String        pageTitle  = null;
  String        pageZone   = null;
  String        docType    = null;
  Set<String>   javascriptSet   = null;
  Set<String>   javascriptCodeSet   = null;
  HttpServletRequest  request    = null;
  JcmsJspContext      jcmsContext = null;

  public void setId(String contentId) {
    this.contentId = contentId;
  }

  public void setSession(boolean sessionScope) {
    this.sessionScope = sessionScope;
  }

  public void setClasses(Class[] classes) {
    this.classes = classes;
  }

  public void setClassesStr(String[] classesStr) {
    this.classesStr = classesStr;
  }

  public void setTimeout(long timeout) {
    this.timeout = timeout;
  }

  public void setRefresh(boolean refresh) {
    this.refresh = refresh;
  }

  public void setDisabled(boolean disabled) {
    this.disabled = disabled;
  }

  public void setTrim(boolean trim) {
    this.trim = trim;
  }

  public void setConfiguration(String configuration) {
    this.configuration = configuration;
  }

  // --------------------------------------------------------------
  // Misc methods
  CacheManager getCacheMgr() {
    // Resolved lazily from the Channel the first time it is needed, then reused by this tag
    // instance.
    if (cacheMgr == null) {
      cacheMgr = Channel.getChannel().getCacheManager();
    }
    return cacheMgr;
  }

  /**
   * Resets per-request state so a reused tag instance carries no request data. It also restores
   * trim to true and configuration to null.
   */
  void clean() {
    request       = null;
    jcmsContext   = null;
    headerMap     = null;
    pageTitle     = null;
    pageZone      = null;
    docType       = null;
    javascriptSet = null;
    javascriptCodeSet = null;
    trim          = true;
    configuration = null;
  }
  
  // --------------------------------------------------------------
  @Override
  public int doStartTag() throws JspTagException {
    request = (HttpServletRequest)pageContext.getRequest();
    jcmsContext = (JcmsJspContext)pageContext.getRequest().getAttribute("jcmsContext");
    // A context whose page context is not this tag's pageContext is replaced by a new one wrapping
    // the current pageContext.
    if (jcmsContext.getPageContext() != pageContext) {
      jcmsContext = new JcmsJspContext(pageContext);
    }
    
    // Caching is bypassed when either the tag attribute or the CacheManager itself is disabled.
    if (!disabled && ! getCacheMgr().isDisabled()) {
      try {
        String cachedContent = null;
        Map extraInfo = null;
        
        // This reads the cacheMgr field directly and relies on the getCacheMgr call just above
        // having initialised it. The session id is only part of the key when sessionScope is set,
        // which gives each session its own entry.
        String entryId = cacheMgr.buildEntryId(contentId, sessionScope ? request.getSession().getId() : null, configuration);
        CacheManager.CacheEntry cacheEntry = getCacheMgr().getCacheEntry(entryId);
        if (cacheEntry != null) {
          cachedContent = cacheEntry.getContent();
          extraInfo = cacheEntry.getExtraInfoMap();
        }
        
        // With refresh set, a cached entry is ignored and the body is re-rendered. doAfterBody
        // then stores a new entry with the fresh content.
        if (!refresh && cachedContent != null) {
          pageContext.getOut().write(cachedContent);

          // Replays the side effects recorded when the entry was stored, because the skipped body
          // will not produce them this time.
          if (Util.notEmpty(extraInfo)) {
            
            // HEADER DIFF
            Map headerDiff = (Map)extraInfo.get(HEADER_DIFF_LIST);
            if (headerDiff != null) {
              jcmsContext.setAllHeadersDiffMap(headerDiff);
            }
            
            // PAGE TITLE
            String cachedTitle = (String)extraInfo.get(CACHED_PAGE_TITLE);
            if (cachedTitle != null) {
              jcmsContext.setPageTitle(cachedTitle);
            }

            // PAGE ZONE
            String cachedZone = (String)extraInfo.get(CACHED_PAGE_ZONE);
            if (cachedZone != null) {
              jcmsContext.setPageZone(cachedZone);
            }
            
            // DOCTYPE
            String cachedDocType = (String)extraInfo.get(CACHED_DOCTYPE);
            if (cachedDocType != null) {
              jcmsContext.setDocType(cachedDocType);
            }
            
            // JavaScript urls
            Set javascript = (Set)extraInfo.get(CACHED_JAVASCRIPT);
            if (javascript != null) {
              jcmsContext.addJavaScript(javascript);
            }

            // JavaScript code
            Set javascriptCode = (Set)extraInfo.get(CACHED_JAVASCRIPT_CODE);
            if (javascriptCode != null) {
              // URLs are added as one set, while code snippets are added one at a time.
              for (String code : (Set<String>) javascriptCode) {
                jcmsContext.addJavaScriptCode(code);
              }
            }
          }
          
          // SKIP_BODY means doAfterBody will not run for this hit, so state is cleaned here.
          clean();
          return SKIP_BODY;
        }
        
        // else
        headerMap     = jcmsContext.getAllHeadersMap();
        pageTitle     = jcmsContext.getPageTitle(null);
        pageZone      = jcmsContext.getPageZone(null);
        docType       = jcmsContext.getDocType(null);
        // The sets are copied so that scripts the body adds to the live context sets do not also
        // appear in the snapshot.
        javascriptSet = new LinkedHashSet<String>(jcmsContext.getJavaScriptSet());
        javascriptCodeSet = new LinkedHashSet<String>(jcmsContext.getJavaScriptCodeSet());

        return EVAL_BODY_BUFFERED;
      } catch (Exception e) {
        // Any failure becomes a JspTagException that keeps only the original message.
        throw new JspTagException("CacheTag: " + e.getMessage());
      }
    }
    
    // When caching is disabled the body is still buffered, and doAfterBody prints it without
    // storing it.
    return EVAL_BODY_BUFFERED;
  }

  @Override
  public int doEndTag() {
    clean();
    return EVAL_PAGE;
  }

  /**
   * Explicit Class objects take precedence over class names. Names are resolved through the
   * Channel, and null names are skipped. A name that fails to resolve is logged with the current
   * PortalElement, if any, and then dropped. For example, {"A", null, "Bad"} yields only A's class
   * when "Bad" fails. The method returns null when both inputs are empty.
   */
  public Class[] getInvalidClass() {
    if (Util.notEmpty(classes))
      return classes;
    if (Util.isEmpty(classesStr))
      return null;
    List list = new ArrayList();
    for (int i = 0; i < classesStr.length; i++) {
      if (classesStr[i] != null) {
        try {
          list.add(Channel.getChannel().getClass(classesStr[i]));
        } catch (Exception e) {
          Data d = (Data)request.getAttribute("PortalElement");
          logger.warn("An exception occured while resolving invalid class" + (d != null ? " in " + JcmsUtil.dataToString(d) : ""),
                      e);
        }
      }
    }
    return (Class[])list.toArray(new Class[list.size()]);
  }

  @Override
  public int doAfterBody() throws JspTagException {
    try {
      BodyContent bodyContent = getBodyContent();
      JspWriter jspWriter = bodyContent.getEnclosingWriter();

      String content = bodyContent.getString();
      // When a redirect attribute is set, the content is still printed but is not stored.
      boolean errorInRequest = request.getAttribute("redirect") != null;
      if (!errorInRequest && !disabled && ! getCacheMgr().isDisabled()) {

        if (trim) {
          // Trimming happens before both storing and printing, so the page output is trimmed too.
          content = Util.removeBlankLines(content);
        }

        HttpSession session = request.getSession();
        Class[] invalidClass = getInvalidClass();
        // Computed relative to the header map snapshotted in doStartTag.
        Map allHeadersDiffMap = jcmsContext.getAllHeadersDiffMap(headerMap);
        Map optionInfo = new HashMap();
        if (allHeadersDiffMap != null) {
          optionInfo.put(HEADER_DIFF_LIST, allHeadersDiffMap);
        }

        // If pageTitle has changed
        String newPageTitle = jcmsContext.getPageTitle(null);
        // A value is stored only when it is non-null and differs from the snapshot. For example,
        // snapshot "Home" and body-set "News" stores "News", while an unchanged title stores
        // nothing, so a later hit leaves the title alone.
        if (newPageTitle != null && !newPageTitle.equals(pageTitle)) {
          optionInfo.put(CACHED_PAGE_TITLE, newPageTitle);
        }

        // If pageZone has changed
        String newPageZone = jcmsContext.getPageZone(null);
        if (newPageZone != null && !newPageZone.equals(pageZone)) {
          optionInfo.put(CACHED_PAGE_ZONE, newPageZone);
        }        
        
        // If docType has changed
        String newDocType = jcmsContext.getDocType(null);
        if (newDocType != null && !newDocType.equals(docType)) {
          optionInfo.put(CACHED_DOCTYPE, newDocType);
        }
        // If javascript has changed
        Set<String> newJavaScript = Util.subSet(jcmsContext.getJavaScriptSet(), javascriptSet);
        if (Util.notEmpty(newJavaScript)) {
          optionInfo.put(CACHED_JAVASCRIPT, newJavaScript);
        }
        // If javascript code has changed
        Set<String> newJavaScriptCode = Util.subSet(jcmsContext.getJavaScriptCodeSet(), javascriptCodeSet);
        if (Util.notEmpty(newJavaScriptCode)) {
          optionInfo.put(CACHED_JAVASCRIPT_CODE, newJavaScriptCode);
        }
        
        // optionInfo may be empty, in which case a hit replays nothing beyond the content.
        getCacheMgr().addEntry(contentId, session, sessionScope, content, invalidClass, timeout * 60_000L, optionInfo, configuration);
      }

      // The body was buffered, so it must be written to the enclosing writer explicitly or it
      // would not appear.
      jspWriter.print(content);

      try {
        // Clears the buffer after its text has been written out, and ignores an IOException from
        // clearing.
        bodyContent.clear();
      } catch (IOException ioe) {
        // Ignored
      }
    } catch (Exception e) {
      throw new JspTagException("CacheTag: " + e.getMessage());
    }

    // Cleans the state now. doEndTag cleans again, which has no further effect.
    clean();
    return EVAL_PAGE;
  }
}
