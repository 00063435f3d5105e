/*
 * JSP tag that renders a browser download link and WebDAV links for a file document, a folder, a
 * workspace and the WebDAV root, all collected into one buffer and printed at once. doStartTag
 * returns early when the channel has WebDAV disabled. It then decides once, from the session's
 * clientBrowser, whether file and folder WebDAV icons apply, and hands HTML building to the nested
 * Webdav helper, which checks the logged member's rights before each link. Attributes persist
 * until clean() runs at the end and restores the defaults, so a pooled handler does not carry them
 * into its next use.
 */
package com.daldator.jcms.taglib;

import com.daldator.io.IOUtil;
import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.ui.IconManager;
import com.daldator.jcms.webdav.WebdavContext;
import com.daldator.jcms.webdav.cat.CatWebdavUtil;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Browser;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;

/**
 * Displays the download and WebDAV icons for a document, a folder, a workspace or the root
 */
public class FileWebdavTag extends TagSupport {

  private static final Logger logger = Logger.getLogger( FileWebdavTag.class );

  public static final String REVISION = "$Revision: 119523 $";

  //
  // Attributes
  //
  protected FileDocument doc = null;
  protected Category cat = null;
  protected Workspace ws = null;

  /**
   * Both open modes default to true, and clean() restores true rather than false.
   */
  protected boolean openByWebdav = true;
  protected boolean openByBrowser = true;

  protected String title = null;

  /**
   * Both are off by default: showRoot adds a link to the WebDAV root and showParentFolder a link
   * to the document's parent folder.
   */
  protected boolean showRoot = false;
  protected boolean showParentFolder = false;

  
  /**
   * A null workspace is ignored, so a value set earlier in the same use stays until clean().
   */
  public void setWorkspace(Workspace ws) {
    if (ws != null) {
      this.ws = ws;
    }
  }

  /**
   * Same null handling as setWorkspace: a null folder leaves the current one unchanged.
   */
  public void setFolder(Category cat) {
    if (cat != null) {
      this.cat = cat;
    }
  }

  public void setDoc(FileDocument doc) {
    this.doc = doc;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setOpenByBrowser(boolean openByBrowser) {
    this.openByBrowser = openByBrowser;
  }

  public void setOpenByWebdav(boolean openByWebdav) {
    this.openByWebdav = openByWebdav;
  }
  
  public void setShowRoot(boolean b) {
    this.showRoot = b;
  }
  
  public void setShowParentFolder(boolean b) {
    this.showParentFolder = b;
  }

  
  public void clean() {
    doc = null;
    cat = null;
    ws = null;
    openByWebdav = true;
    openByBrowser = true;
    title = null;
    showRoot = false;
    showParentFolder = false;
  }

  /**
   * Each enabled section appends a newline after its call, even when the helper wrote nothing
   * because access was denied.
   */
  public int doStartTag() throws JspException {
    Channel chan = Channel.getChannel();
    // With WebDAV disabled nothing is printed, but the attributes are still cleared so they do not
    // reach the next use.
    if (!chan.isWebdavEnabled()) {
      clean();
      return SKIP_BODY;
    }
    
    try {
      JcmsJspContext jjctx = new JcmsJspContext( pageContext );
      Member loggedMember = jjctx.getLoggedMember();

      StringBuffer htmlBuf = new StringBuffer();
     
      // Browser checks are made once up front because they depend only on the current request's
      // session, not on the target.
      boolean printWebdavIcon = Webdav.canUseWebdavFileIcon();
      boolean printWebdavFolderIcon = Webdav.canUseWebdavFolderIcon();
      // The helper turns a null title into an empty string and builds every WebDAV href from this
      // base URL.
      Webdav webdav = new Webdav(this.title, jjctx.getUserLang(), ServletUtil.getBaseUrl(jjctx.getRequest()), loggedMember);
      
      if (doc != null) {
        if (openByBrowser){
          webdav.printDownloadIcon(htmlBuf, doc);
          htmlBuf.append( "\n");
        }
        // The file icon needs both the attribute and a supported browser, and the helper also
        // drops it when the member cannot edit the document over WebDAV.
        if (openByWebdav && printWebdavIcon){
          webdav.printWebdavFileIcon(htmlBuf, doc);
          htmlBuf.append( "\n");
        }
        if (showParentFolder && printWebdavFolderIcon) {
          webdav.printWebdavFolderIcon(htmlBuf, doc);
          htmlBuf.append( "\n");
        }
      }
      
      if (cat != null && printWebdavFolderIcon) {
        // The folder path is resolved in the explicit workspace when one was set, otherwise in the
        // workspace of the current JSP context.
        webdav.printWebdavFolderIcon(htmlBuf, cat, ws != null ? ws : jjctx.getWorkspace());
        htmlBuf.append( "\n");
      }
      
      // With both a folder and a workspace set, both links print: the workspace is used for the
      // folder path above and also gets its own link here.
      if (ws != null && printWebdavFolderIcon) {
        webdav.printWebdavFolderIcon(htmlBuf, ws);
        htmlBuf.append( "\n");
      }
      
      if (showRoot && printWebdavFolderIcon) {
        webdav.printWebdavFolderIcon(htmlBuf);
        htmlBuf.append( "\n");
      }
      
      pageContext.getOut().print(htmlBuf.toString());
      
      
    } catch (IOException e) {
      throw new JspException("FileIconTag: " + e.getMessage());
    }
    // Reached only on success, so an IOException leaves the attributes as they were set.
    clean();
    return SKIP_BODY;
  }

  public int doEndTag() {
    return EVAL_PAGE;
  }

  
  //
  // Utility methods to render Webdav Icons
  //

  public static class Webdav {
  
    //
    // Attributes
    //
    protected String title = null;
    protected String userLang = null;
    protected String baseUrl = null;
    protected Member loggedMember = null;
    
    /**
     * The title falls back to an empty string via Util.getString so link text never prints null.
     */
    public Webdav(String title, String userLang, String baseUrl, Member loggedMember) {
      this.title = Util.getString(title, "");
      this.userLang = userLang;
      this.baseUrl = baseUrl;
      this.loggedMember = loggedMember;
    }
    
    /**
     * Download link to the document's HTML-attribute-encoded filename, with the localized download
     * label as the icon tooltip and the title as link text.
     */
    public void printDownloadIcon(StringBuffer  out, FileDocument doc){
  
      out.append("<a href='" + HttpUtil.encodeForHTMLAttribute(doc.getFilename()) + "'>")
      .append(IconManager.getInstance().getHtmlIcon("download", "D", JcmsUtil.glp(userLang, "ui.com.btn.download"), null))
      .append(Util.getString(title, ""))
      .append("</a>");
    }
  
    /**
     * Returns false outside a request or when the session has no clientBrowser attribute.
     * Otherwise, with the custom protocol any Windows client qualifies; without it, only clients
     * that are both Windows and isIE do.
     */
    public static boolean canUseWebdavFileIcon(){
      
      HttpServletRequest req = Channel.getChannel().getCurrentServletRequest();
  
      Browser browser = 
        req != null ? (Browser)req.getSession().getAttribute("clientBrowser") : null;
      
      if (browser == null) return false;
      
      
      boolean printWebdavFileIcon;
      boolean isWindows = browser.getPlatform() == "Windows";
      boolean isIE = browser.isIE();
      
      if (CatWebdavUtil.isCustomProtocolEnabled()) {
        // The custom WebDAV protocol is available on Windows whatever the browser
        printWebdavFileIcon = isWindows;
      } else {
        printWebdavFileIcon = isWindows && isIE;
      }
      
      return printWebdavFileIcon;
      
    }
    
    /**
     * Prints nothing unless the member may edit this document over WebDAV, then renders without
     * repeating the check.
     */
    public void printWebdavFileIcon(StringBuffer out, FileDocument doc) {
      if (!CatWebdavUtil.isWebdavEditable(doc, loggedMember)) {
        return;
      }
      printWebdavFileIcon(out, doc, false);
    }
    
    /**
     * A true checkEditable goes through the checked overload, which calls back here with false, so
     * the recursion stops after one round.
     */
    public void printWebdavFileIcon(StringBuffer out, FileDocument doc, boolean checkEditable) {
      if (checkEditable) {
        printWebdavFileIcon(out, doc);
        return;
      }
      String href = "";
      // With the custom protocol the href is scheme, colon, base URL, webdav/ and the document
      // path; for example scheme S, base B and path P give S:Bwebdav/P. The path is encoded only
      // when the channel property is true.
      if (CatWebdavUtil.isCustomProtocolEnabled()) {
        // use custom protocol scheme, if setup
        String scheme = CatWebdavUtil.getCustomProtocolScheme();
        String path = CatWebdavUtil.getPath(doc);
        boolean encodePathProperty = Channel.getChannel().getBooleanProperty("channel.webdav.custom-protocol.encode-path", false);
        if(encodePathProperty){
          path = WebdavContext.encodePath(path); 
        }
        href = scheme + ":" + baseUrl + "webdav/" + path;
      } else {  
        // By default, use WebDAV shortcut servlet to enable WebDAV icon
        String extension = IOUtil.getExtension(doc.getFilename());
        // Otherwise the link targets the relative shortcut servlet and passes the id-based file
        // name and the URL-encoded WebDAV base path.
        String path = ServletUtil.encodeURL(baseUrl + "webdav/");
        // For example, id "c_1" with extension "pdf" gives file=c_1.pdf. The &amp; keeps the query
        // valid inside the HTML attribute.
        href= "shortcut?file=" + doc.getId() + "." + ServletUtil.encodeURL(extension) + "&amp;path=" + path;
      }
      if (logger.isDebugEnabled())
        logger.debug("WebdavFile url: " + href);
      // Link text is the title as set by the constructor, placed after the icon with spaces around
      // it.
      out.append("<a class=\"list-group-item pub-action-optional pub-action-webdav\" href=\"")
      .append(href)
      .append("\">")
      .append(" ")
      .append(IconManager.getInstance().getHtmlIcon("webdav-file"))
      .append(" ")
      .append(title)
      .append("</a>");
    }
  
    /**
     * Same browser lookup as for files, but folder links always require Windows and isIE, whether
     * or not the custom protocol is on.
     */
    public static boolean canUseWebdavFolderIcon(){
      
      HttpServletRequest req = Channel.getChannel().getCurrentServletRequest();
  
      Browser browser = 
        req != null ? (Browser) req.getSession().getAttribute("clientBrowser") : null;
      
      if (browser == null) return false;
      
      boolean printWebdavFolderIcon;
      boolean isWindows = browser.getPlatform() == "Windows";
      boolean isIE = browser.isIE();
      
      printWebdavFolderIcon = isWindows && isIE;
      // No custom protocol implementation for this use case 
      
      return printWebdavFolderIcon;
    }
    
    /**
     * Folder link for a category inside a workspace, shown only to a member with WebDAV access who
     * can manage the category and publish file documents.
     */
    public void printWebdavFolderIcon(StringBuffer out, Category cat, Workspace ws) {
      if (logger.isDebugEnabled()) {
        logger.debug("printWebdavFolderIcon() cat:'"+cat  +"' ws:'"+ws+"'");
      }
    
      if(loggedMember==null || 
         !loggedMember.hasWebdavAccess() || 
         !loggedMember.canManageCategory(cat) ||
         !loggedMember.canPublish(FileDocument.class)){
        logger.debug("printWebdavFolderIcon() => access denied.");
        return;
      }
      
      String path = CatWebdavUtil.getPath(cat, ws);
      // A null path means the category has no WebDAV location in this workspace, so nothing is
      // printed.
      if (path == null) {
        if (logger.isDebugEnabled()) {
          logger.debug("Category '"+cat.getName() +"' ("+cat.getId()+") cannot be displayed in workspace '"+ws.getTitle()+"' ("+ws.getId()+") using WebDAV.");
        } 
        return;
      } else if (baseUrl.length() + "webdav/".length() + path.length() > CatWebdavUtil.getMaxWebFolderLength()) {
        path = CatWebdavUtil.getPathShort(cat, ws);
      }
        
      printWebdavFolderIcon(out, path);
    }
  
    /**
     * Workspace link, shown only to a member with WebDAV access who belongs to the workspace and
     * can publish file documents.
     */
    public void printWebdavFolderIcon(StringBuffer out, Workspace ws){
      
      if (logger.isDebugEnabled()) {
        logger.debug("printWebdavFolderIcon() ws:'"+ws+"'");
      }
    
      if(loggedMember==null  || 
         !loggedMember.hasWebdavAccess() ||
         !loggedMember.belongsToWorkspace(ws) ||
         !loggedMember.canPublish(FileDocument.class)){
        logger.debug("printWebdavFolderIcon() => access denied.");
        return;
      }
      
      String path = CatWebdavUtil.getPath(ws);      
      
      printWebdavFolderIcon(out, path);
    }
  
    /**
     * Link to the folder holding the document; membership is checked against the document's
     * workspace rather than a category.
     */
    public void printWebdavFolderIcon(StringBuffer out, FileDocument doc){
      
      if (logger.isDebugEnabled()) {
        logger.debug("printWebdavFolderIcon() doc:'"+doc+"'");
      }
    
      if(loggedMember==null 
        || !loggedMember.hasWebdavAccess()
        || !loggedMember.belongsToWorkspace(doc.getWorkspace())
        || !loggedMember.canPublish(FileDocument.class)){
        logger.debug("printWebdavFolderIcon() => access denied.");
        return;
      }
      
      String path = CatWebdavUtil.getParentPath(doc);
      
      printWebdavFolderIcon(out, path);
    }
    /**
     * The root link needs only WebDAV access and file publishing rights, and its empty path makes
     * the href end at webdav/.
     */
    public void printWebdavFolderIcon(StringBuffer out){
    
      if (logger.isDebugEnabled()) {
        logger.debug("printWebdavFolderIcon()");
      }
    
      if(loggedMember==null
        ||!loggedMember.hasWebdavAccess()
        ||!loggedMember.canPublish(FileDocument.class)){
        logger.debug("printWebdavFolderIcon() => access denied.");
        return;
      }
      
      String path = ""; // from root
      
      printWebdavFolderIcon(out, path);
    }
    
    /**
     * Shared renderer for every folder link. The path is encoded only when the web-folder property
     * is true. The same href goes into both the href and folder attributes, so the target is the
     * same whether the link is followed normally or through the AnchorClick behavior named in the
     * style.
     */
    private void printWebdavFolderIcon(StringBuffer out, String path){
      
      boolean encodePathProperty = Channel.getChannel().getBooleanProperty("channel.webdav.web-folder.encode-path", false);
      if (encodePathProperty){
        path = WebdavContext.encodePath(path);
      }
  
      // For example, base B and path ws/docs give Bwebdav/ws/docs.
      String href = baseUrl + "webdav/" + path;
      
      out.append("<a href=\"")
         .append(href)
         .append("\" ")
         .append("folder=\"")
         .append(href)
         .append("\" ")
         .append("target=\"_blank\" style=\"behavior: url(#default#AnchorClick);\">")
         .append(" ")
         .append(IconManager.getInstance().getHtmlIcon("webdav-folder"))
         .append(" ")
         .append(Util.getString(title, ""))
         .append("</a>");
    }
  }
}
