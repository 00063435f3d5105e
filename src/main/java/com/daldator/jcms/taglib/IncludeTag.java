/*
 * Implements a JSP body tag that writes included content into the page from one of several
 * sources: a file's raw text, a plugin target, a publication template, a Form class's edit form, a
 * JSP path or a configured resource key. doStartTag snapshots the request's BUFFER_CONTEXT map,
 * the body is buffered, and doAfterBody passes the body HTML to include(html); doEndTag then calls
 * include(), which returns at once if the include already ran. include installs a fresh
 * INCLUDE_CONTEXT built from the resource, body and BUFFER_CONTEXT, runs the chosen source, and
 * restores the previous context, buffer map and template usage in a finally block.
 * setIncludeString writes into BUFFER_CONTEXT, and include copies those entries into
 * INCLUDE_CONTEXT, where getIncludeString and getIncludeObject read them.
 */
package com.daldator.jcms.taglib;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Form;
import com.daldator.jcms.Publication;
import com.daldator.jcms.ajax.AjaxRequestWrapper;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.plugin.PluginManager;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.portlet.PortalManager;
import com.daldator.jcms.ui.IconManager;
import com.daldator.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public class IncludeTag extends BodyTagSupport {

  public static final String REVISION = "$Revision: 119523 $";
  
  private static final long serialVersionUID = 1L;
   
  private static final Logger LOG = Logger.getLogger(IncludeTag.class);
  
  /**
   * To access the content between begin tag and this tag
   */
  public static final String INCLUDE_BODY = "INCLUDE_BODY";

  /**
   * Context containing attributes to be passed to the class that will
   * be instantiated or the JSP that will be run.
   */
  public static final String INCLUDE_CONTEXT = "INCLUDE_CONTEXT";
  
  /**
   * Ressource key prefix
   */
  public static final String JCMS_RESOURCE_INCLUDE_PREFIX_PROP = "jcms.resource.include.";
  
  /**
   * When true, doAfterBody forwards the buffered body to the enclosing writer after including;
   * during doAfterBody the page's out is still the body content, so the included output lands
   * there and is copied out by writeOut.
   */
  private boolean injectContent = true;
  
  
  /**
   * Add a String in the INCLUDE_CONTEXT. This String can then
   * be retrieved using {@link #getIncludeString(ServletRequest, String, String)}.<br/>
   * <pre>
   * E.g.: IncludeTag.setIncludeString(request, "env", "prod");
   * </pre>
   * will be set in a map in request attribute BUFFER_CONTEXT, and can be read
   * in a JSP run by {@link IncludeTag}:
   * <pre>
   * E.g.: <% String env = IncludeTag.getIncludeString(request, "env", "dev"); %>
   * </pre>
   * @param request
   * @param key
   * @param value
   */
  public static void setIncludeString(ServletRequest request, String key, String value) {
    // The map is created on the first call and shared by later calls on the same request, and a
    // repeated key overwrites the earlier value; the next include copies these entries into its
    // INCLUDE_CONTEXT and removes this attribute.
    Map<String, Object> map = (Map<String, Object>) request.getAttribute("BUFFER_CONTEXT");
    if (map == null) {
      map = new HashMap<>();
      request.setAttribute("BUFFER_CONTEXT", map);
    }
    map.put(key, value);
  }
  
  /**
   * Get a String from the include context.
   * 
   * @see IncludeTag#setIncludeString(ServletRequest, String, String)
   * @param request
   * @param key
   * @param defaultValue
   * @return
   */
  public static String getIncludeString(ServletRequest request, String key, String defaultValue) {
    // A missing key, a null request or key, or a stored null all end in defaultValue here; any
    // other value is converted by Util.getString with the same default.
    Object o = getIncludeObject(request, key, defaultValue);
    if (o == null) {
      return defaultValue;
    }

    return Util.getString(o, defaultValue);
  }

  
  /**
   * Get an Object from the include context.
   * 
   * @see #INCLUDE_CONTEXT
   * @see IncludeTag#setIncludeString(ServletRequest, String, String)
   * 
   * @param request must not be <code>null</code>
   * @param key must not be <code>null</code>
   * @param defaultValue
   * @return
   */
  public static Object getIncludeObject(ServletRequest request, String key, Object defaultValue) {

    // Null inputs give the default instead of failing, so JSPs may call this outside any include.
    if (key == null  || request == null) {
      return defaultValue;
    }

    // Only INCLUDE_CONTEXT is read, so values from setIncludeString are visible only while an
    // include runs, because include copies them in and restores the old context afterwards.
    Map<String, Object> context = (Map<String, Object>) request.getAttribute(INCLUDE_CONTEXT);
    if (context == null) {
      return defaultValue;
    }

    Object res = context.get(key);
    // A key mapped to null is treated the same as an absent key.
    return res != null ? res : defaultValue;
  }
  
  // **************************************************
  //
  // Attributes
  //
  // **************************************************

  private String  file;
  
  /**
   * Path relative to the web root, prefixed with "/" at include time; it can be replaced by the
   * path computed from the publication or class.
   */
  private String  jsp;

  /**
   * Class name resolved through Channel; only Form subclasses produce an edit form path.
   */
  private String  clazz;
  
  /**
   * When set, include looks up the publication by this id and replaces pub with the result.
   */
  private String  id; // OId
  
  private Publication pub;

  /**
   * Plugin target name; it is checked after file but before the publication, class and jsp
   * sources.
   */
  private String  target;
  
  /**
   * Whitespace-separated keywords that shape the developer target marker and are exposed to
   * plugins as a request attribute during the include.
   */
  private String targetContext;
  
  /**
   * Template usage set on the JcmsJspContext for the duration of the include.
   */
  private String usage;
  
  /**
   * Usage that was active before the include, put back in include's finally block.
   */
  private String usageBackup;
  
  /**
   * Stored in the include context under "resource" and also used as the suffix of a property key
   * when no jsp is found.
   */
  private String resource;
  
  /**
   * Guards against a second include in one tag run, since both doAfterBody and doEndTag call
   * include; doEndTag resets it for the next run.
   */
  private boolean included;

  // **************************************************
  //
  // Getters / Setters
  //
  // **************************************************

  // #file
  public String getFile() {
    return file;
  }
  
  public void setFile(String file) {
    this.file = file;
  }

  // #jsp
  public String getJsp() {
    return jsp;
  }

  public void setJsp(String jsp) {
    this.jsp = jsp;
  }
  
  // #resource
  public String getResource() {
    return resource;
  }
  
  public void setResource(String resource) {
    this.resource = resource;
  }

  // #clazz
  public String getClazz() {
    return clazz;
  }

  public void setClazz(String clazz) {
    this.clazz = clazz;
  }

  // #id
  public String getId() {
    return id;
  }
  
  public void setId(String id) {
    this.id = id;
  }
  
  // #pub
  public Publication getPub() {
    return pub;
  }
  
  public void setPub(Publication pub) {
    this.pub = pub;
  }

  // #target
  public String getTarget() {
    return target;
  }
  
  public void setTarget(String target) {
    this.target = target;
  }
  
  // #targetContext
  public String getTargetContext() {
    return targetContext;
  }
  
  public void setTargetContext(String targetContext) {
    this.targetContext = targetContext;
  }

  // #usage
  public String getUsage() {
    return usage;
  }
  
  public void setUsage(String usage) {
    this.usage = usage;
  }
  
  /**
   * Runs at the end of every include, so the attributes only serve the first include of a tag run;
   * included is left alone here so the guard still holds until doEndTag.
   */
  public void clean() {
    // Reset attributes for tag reusing
    file           = null;
    jsp            = null;
    clazz          = null;
    id             = null;
    pub            = null;
    target         = null;
    targetContext  = null;
    usage          = null;
    usageBackup    = null;
    resource       = null;
    backupBufferMap = null;
  }

  // **************************************************
  //
  // Constructor
  //
  // **************************************************

  public IncludeTag() {
    super();
  }

  /**
   * Hook for filling the include context; it runs before BUFFER_CONTEXT is copied in, so buffer
   * entries override keys it puts. doEndTag's include() passes a null body, so no INCLUDE_BODY is
   * added then.
   */
  protected void setContext(Map<String, Object> map, String body) {
    if (body != null) {
      map.put(INCLUDE_BODY, body);
    }
  }

  // **************************************************
  //
  // Tag Handler
  //
  // **************************************************
  
  Map<String, Object> backupBufferMap = null;

  @Override
  public int doStartTag() throws JspException {
    // A copy is taken rather than the reference, because include removes the request attribute and
    // later merges child entries into this snapshot before putting it back.
    ServletRequest request = pageContext.getRequest();
    Map<String, Object> buffercontext = (Map<String, Object>) request.getAttribute("BUFFER_CONTEXT");
    if (buffercontext != null) {
      backupBufferMap = new HashMap<>(buffercontext);
    }

    // Buffering the body lets doAfterBody capture it as a string instead of letting it reach the
    // page.
    return EVAL_BODY_BUFFERED;
  }
  
  @Override
  public void doInitBody() throws JspException {
    // The hook runs before the first body evaluation; the container skips body evaluation for an
    // empty body, and then the include happens from doEndTag instead.
    doBeforeBody();
    super.doInitBody();
  }

  @Override
  public int doAfterBody() throws JspException {
    BodyContent body = getBodyContent();
    // The raw body text is taken first and the buffer cleared, so the body reaches the included
    // page only through INCLUDE_BODY and is not mixed with the included output.
    String html = body.getString();
    try {
      // clear body
      body.clear();
    } catch (IOException ioe) {
      // ignored
    }
    // Runs the include with the captured body; the tag's attributes are cleared on return.
    include(html); // clean() and include(String)

    if (injectContent) {
      try {
        body.writeOut(body.getEnclosingWriter());
      } catch (IOException e) {
        printErrorMessage(jsp, clazz, e, pageContext);
      }
    }

    // clear buffer
    try {
      // Clearing after writeOut keeps the content from being written to the page a second time.
      body.clear();
    } catch (IOException e) {
      // ignored
    }
    // The body is evaluated once; repeating it would be stopped by the included guard anyway.
    return SKIP_BODY;
  }

  @Override
  public int doEndTag() {
    // Does the include for tags whose body was not evaluated; after doAfterBody it returns at once
    // because of the included guard.
    include(); // clean() and include()
    // Reset so a reused handler instance can include again on its next run.
    included = false;
    return EVAL_PAGE;
  }
  
  // **************************************************
  //
  // Main behaviour
  //
  // **************************************************
  
  protected void doBeforeBody() {
  }
 
  /**
   * Inside a portlet (a PortalElement request attribute), the include is refused when the current
   * element is among pub's tree descendants; for example, if publication A contains portlet B and
   * B's rendering includes A, allowing it would nest rendering without end.
   */
  protected boolean notRecusiveInclude(Publication pub) {

    PageContext pc = pageContext;
    ServletRequest request = pc.getRequest();
    PortalElement pe = (PortalElement)request.getAttribute("PortalElement");
    if (pe != null) { // inside includePortlet
      // avoid recursiveInclude with portal-element and include-to include-from
      if (Util.getTreeDescendantSet(pub).contains(pe)) {
        LOG.warn("Recursive Include of PortalElement: " + pe);
        return false;
      }
    }
    return true;
  }
  
  /**
   * Used from doEndTag, where there is no body string to pass.
   */
  protected void include() {
    include(null);
  }
  
  protected void include(String html) {

    // The guard is set before any work, so a nested or repeated call during this run returns at
    // once.
    if (included) {
      return;
    }
    
    included = true;
    
    // Save old context
    ServletRequest request         = pageContext.getRequest();
    // The outer context is kept and a fresh map installed, so the included page sees only this
    // include's values; the finally block restores the outer one.
    Map<String, Object> oldctx     = (Map<String, Object>) request.getAttribute(INCLUDE_CONTEXT);
    Map<String, Object> ctx        = new HashMap<>();
    request.setAttribute(INCLUDE_CONTEXT, ctx);
    if (Util.notEmpty(resource)) {
      ctx.put("resource", resource);
    }
    // Save buffer context
    Map<String, Object> buffercontext            = (Map<String, Object>) request.getAttribute("BUFFER_CONTEXT");
    
    // put the content and contexts in ctx
    setContext(ctx, html);
    
    // Copied after setContext, so buffered values win over "resource" and INCLUDE_BODY when keys
    // match.
    if (buffercontext != null) {
      ctx.putAll(buffercontext);
    } 
    
    // Remove unwanted objects
    request.removeAttribute("BUFFER_CONTEXT");

    // Grab JcmsContext
    JcmsJspContext ctx2 = (JcmsJspContext) request.getAttribute("jcmsContext");
    // The request's context is reused only when it is bound to this page context; otherwise a new
    // one is built for this page.
    if (ctx2.getPageContext() != pageContext) {
      ctx2 = new JcmsJspContext(pageContext);
    }
    
    // The previous usage is saved only when this tag sets one, and the finally block restores it
    // under the same condition.
    if (usage != null) {
      usageBackup = ctx2.getTemplateUsage();
      ctx2.setTemplateUsage(usage);
    }

    try {

      // Source precedence: file, then target, then the publication, class, jsp and resource chain.
      if (file != null) {
        includeFile(file);
      } else if (target != null) {
        includeTarget(request, target);
      } else {
        // #pub
        if (id != null) {
          // An id overrides any pub attribute; the lookup result is used as it comes back.
          pub = Channel.getChannel().getPublication(id);
        }
        
        // Publication and Class take precedence over jsp; the resource key is only a fallback
        jsp = Util.getString(includePub(ctx2, pub), jsp);

        // The class lookup runs after the publication lookup, with the current jsp as the fallback
        // each time.
        jsp = Util.getString(includeClass(clazz), jsp);
        
        // Fallback only when nothing else yielded a path; resource "news" reads the property
        // "jcms.resource.include.news".
        if (Util.notEmpty(resource) && Util.isEmpty(jsp)) {
          String resKey = JCMS_RESOURCE_INCLUDE_PREFIX_PROP + resource;
          jsp = Channel.getChannel().getProperty(resKey, null);
          if (Util.isEmpty(jsp)) {
            LOG.warn("The resource '" + resKey + "' could not be found.");
          }
        }
        
        if (Util.notEmpty(jsp)) {
          
          // Daldator Context could be changed by included pages during pageContext.include in case of encapsulated daldator:include in another one
          // If context is changed put it back by manually add "forceJcmsContextUpdate" attribute and restore it after
          JcmsJspContext forceJcmsContextUpdateBackup = null;
          // A query string in the path means the included request gets new parameters, so the
          // context is forced to rebuild and the current one is kept for restoring.
          boolean hasQueryString = jsp.contains("?");
          if (hasQueryString) {
            // Query extraction is make by #include
            request.setAttribute("forceJcmsContextUpdate", Boolean.TRUE); // Force update of Daldator Context
            forceJcmsContextUpdateBackup = (JcmsJspContext)request.getAttribute("jcmsContext");
            
            // Disable parameter propagation in URL encoding propagation during <daldator:include> with attribute jsp
            AjaxRequestWrapper.disableParameterPropagation(request);
          }
          try {
            // The path is trimmed and made absolute, so " types/A/editFormA.jsp" becomes
            // "/types/A/editFormA.jsp".
            pageContext.include("/" + jsp.trim());
          } finally {
            // Undoes each change made for a query string, even when the include throws, so the
            // outer page continues with its own context and request.
            if (hasQueryString) {
              AjaxRequestWrapper.restoreDefaultParameterPropagation(request);
              request.removeAttribute("forceJcmsContextUpdate");
              // Restore original Daldator Context
              request.setAttribute("jcmsContext", forceJcmsContextUpdateBackup);
              // Restore the current servlet request
              Channel.getChannel().setCurrentServletRequest((HttpServletRequest) request);
            }
          }
        }
      }
    } catch (ClassNotFoundException exc) {
      // Errors are written into the page rather than rethrown, so one failed include does not
      // abort the whole page; jsp and clazz show the values at the time of failure.
      printErrorMessage(jsp, clazz, exc, pageContext);
    } catch (ServletException exc) {
      printErrorMessage(jsp, clazz, exc, pageContext);
    } catch (IOException exc) {
      printErrorMessage(jsp, clazz, exc, pageContext);
    } finally {
      // The outer context is put back, or the attribute removed if there was none, so it never
      // leaks past this tag.
      if (oldctx != null) { // Set old context
        request.setAttribute(INCLUDE_CONTEXT, oldctx);
      } else { // Remove INCLUDE_CONTEXT
        request.removeAttribute(INCLUDE_CONTEXT);
      }

      // Entries set by the included page are merged into the snapshot, so they stay visible to the
      // outer page after the include.
      if (backupBufferMap != null) { // restore buffer context
        Map<String, Object> value = (Map<String, Object>) request.getAttribute("BUFFER_CONTEXT");
        if (value != null) {
          // put child context inside restored one
          backupBufferMap.putAll(value);
        }
        request.setAttribute("BUFFER_CONTEXT", backupBufferMap);
      } 
            
      if (usage != null) { // Set old usage info
        ctx2.setTemplateUsage(usageBackup);
      }
      // Clean
      clean();
    }
  }
  
  /**
   * Copies the file's characters into the page without executing them, decoding with the
   * response's character encoding; the path goes through Channel's getRealPath, and the reader is
   * closed even when reading fails.
   */
  private void includeFile(String filename) throws IOException {
    
    InputStreamReader isr = null;

    try {
      File f = new File(Channel.getChannel().getRealPath(filename));
      isr = new InputStreamReader(new FileInputStream(f), pageContext.getResponse().getCharacterEncoding());
      JspWriter jspWriter = pageContext.getOut();
      char[] buf = new char[1024];
      
      int nRead = 0;
      while ((nRead = isr.read(buf)) != -1) {
        jspWriter.write(buf, 0, nRead);
      }
    } finally {
      if (isr != null) {
        isr.close();
      }
    }
  }
  
  /**
   * The target and its context are request attributes only while the plugins run, and the
   * developer marker is written first so it precedes their output.
   */
  private void includeTarget(ServletRequest request, String target) {
    request.setAttribute("IncludeTag", target);
    displayTarget(target, targetContext, pageContext);

    if (Util.notEmpty(targetContext)) {
      request.setAttribute("IncludeTagTargetContext", targetContext);
    }
    PluginManager.getPluginManager().performInclude(target, pageContext);
    if (Util.notEmpty(targetContext)) {
      request.removeAttribute("IncludeTagTargetContext");
    }
    request.removeAttribute("IncludeTag");
  }
  
  /**
   * For a Form subclass whose short name is News, the result is "types/News/editFormNews.jsp"; an
   * unknown class name raises ClassNotFoundException, which include reports in the page.
   */
  private String includeClass(String className) throws ClassNotFoundException {
    if (className == null) {
      return null;
    }

    Class<?> clazz = Channel.getChannel().getClass(className);

    // Only Form classes have an edit form JSP
    if (!Form.class.isAssignableFrom(clazz)) {
      return null;
    }

    String classNameShort = Util.getClassShortName(className);
    return "types/" + classNameShort + "/editForm" + classNameShort + ".jsp";
  }
  
  /**
   * Returns null for no publication or a recursive include; portal elements go through a
   * dispatcher JSP that reads the displayPortlet and templateUsage attributes, and other
   * publications use their own template path.
   */
  private String includePub(JcmsJspContext ctx2, Publication pub) {
    if (pub == null) {
      return null;
    }
    
    if (!notRecusiveInclude(pub)) { // no recursive include
      return null;
    }
    
    ServletRequest request = ctx2.getRequest();
    if (pub instanceof PortalElement) { 
      request.setAttribute("displayPortlet", pub);
      request.setAttribute("templateUsage", usage);
      return "jcore/portal/doDynIncludePortlet.jsp"; 
    } 
    
    // #pub
    request.setAttribute("publication", pub);
    return pub.getTemplatePath(ctx2);
  }
  
  /**
   * Marks the include as done so that the tag skips its include processing.
   */
  protected void skipInclude() {
    // Lets subclasses, for example from doBeforeBody, suppress the include: both include calls
    // then return at once until doEndTag resets the guard.
    included = true;
  }

  // Prints an include error into the page output
  public static void printErrorMessage(String jspPage, String className, Exception e, PageContext pageContext) {
    // The error is rendered through PortalManager into the current output; if writing fails, it is
    // only logged.
    try {
      PortalManager.printPortletException(pageContext.getOut(), e, jspPage, LOG);
    } catch (IOException ex) {
      LOG.warn("printErrorMessage: an exception occured: ", ex);
    }   
  }
  
  /**
   * Writes a visual marker for a plugin target, but only when the session attribute
   * channel.dev-tools.targets is true.
   */
  private static void displayTarget(String target, String targetContext, PageContext pageContext) {

    // Development tools
    if (!Util.toBoolean(pageContext.getSession().getAttribute("channel.dev-tools.targets"), false)) {
      return;
    }

    JspWriter out = pageContext.getOut();

    boolean tr = false;
    boolean th = false;
    boolean li = false;
    boolean skin = false;
    boolean td = false;
    boolean div = false;
    boolean span = false;
    boolean tabPage = false;
    boolean empty = false;
    boolean htmlcomments = false;

    if (Util.notEmpty(targetContext)) {
      // The context is split on single whitespace characters; "header" sets th, which wraps the
      // marker in an HTML comment, and "bloc" and "inline" are aliases for div and span.
      List<String> list = Arrays.asList(targetContext.split("\\s"));
      tr = list.contains("tr");
      th = list.contains("header");
      li = list.contains("li");
      skin = list.contains("skin");
      td = list.contains("td");
      div = list.contains("div") || list.contains("bloc");
      span = list.contains("span") || list.contains("inline");
      tabPage = list.contains("tab-page");
      empty = list.contains("empty");
      htmlcomments = list.contains("htmlcomments");
    }

    // "empty" suppresses the marker entirely.
    if (empty) {
      return;
    }

    try {

      // The skin variant is shown only when the channel property channel.dev-tools.targets.fo is
      // true, and it renders a single icon titled with the target and context.
      if (skin) {
        // Do not display by default when targetContext="skin"
        if (!Channel.getChannel().getBooleanProperty("channel.dev-tools.targets.fo", false)) {
          return;
        }

        if (th || htmlcomments) {
          out.println("<!--");
        }
        if (tr) {
          out.println("<tr><td>");
        }
        if (td) {
          out.println("<td nowrap='nowrap'>");
        }
        if (li) {
          out.println("<li>");
        }
        if (div) {
          out.println("<div>");
        }
        if (span) {
          out.println("<span>");
        }
        // Generate the Target Icon
        String title = target + (Util.notEmpty(targetContext) ? ("(" + targetContext + ")") : "");
        out.println(IconManager.getInstance().getHtmlIcon("target", target, title, null));

        if (span) {
          out.println("</span>");
        }
        if (div) {
          out.println("</div>");
        }
        if (li) {
          out.println("</li>");
        }
        if (td) {
          out.println("</td>");
        }
        if (tr) {
          out.println("</td></tr>");
        }
        if (th || htmlcomments) {
          out.println("-->");
        }

        return;
      }

      // Wrappers open in one order and close in reverse, so the marker's HTML nests correctly
      // inside table rows, lists or comments.
      if (th || htmlcomments) {
        out.println("<!--");
      }
      if (tr) {
        out.println("<tr><td>");
      }
      if (td) {
        out.println("<td nowrap='nowrap'>");
      }
      if (li) {
        out.println("<li>");
      }
      if (div) {
        out.println("<div>");
      }
      if (span) {
        out.println("<span>");
      }
      // The tab-page variant adds a heading and a tabinfo block that repeat the target name.
      if (tabPage) {
        out.println("<div class='tab-page'><h2 class='tab'>");
      }

      out.print(IconManager.getInstance().getHtmlIcon("target", null));
      out.print("<span style='font: bold 7pt Verdana,sans-serif; color: #CC0000;' "
          + (Util.notEmpty(targetContext) ? "title='targetContext=(" + targetContext + ")'" : "") + ">" + target + "</span>");
      out.print(IconManager.getInstance().getHtmlIcon("target", null));

      if (tabPage) {
        out.print("</h2>" + "<div class='tabinfo'>");

        out.print(IconManager.getInstance().getHtmlIcon("target", null));
        out.print("<span style='font: bold 7pt Verdana,sans-serif; color: #CC0000;' >" + target + "</span>");
        out.print(IconManager.getInstance().getHtmlIcon("target", null));

        out.print("</div></div>");
      }

      if (span) {
        out.println("</span>");
      }
      if (div) {
        out.println("</div>");
      }
      if (li) {
        out.println("</li>");
      }
      if (td) {
        out.println("</td>");
      }
      if (tr) {
        out.println("</td></tr>");
      }
      if (th || htmlcomments) {
        out.println("-->");
      }
    } catch (IOException ioe) {
      // Write failures are logged at debug level only, since the marker is a development aid.
      LOG.debug("Exception while displaying target '" + target + "'", ioe);
    }

  }
  
}
