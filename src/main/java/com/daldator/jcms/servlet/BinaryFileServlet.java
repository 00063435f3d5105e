/*
 * Delivers a server-side file only through a ticket kept in the HTTP session. A caller builds a
 * DownloadTicket, adjusts its content type, filename and flags, and calls sendToDownloadUrl. That
 * method stores the ticket under a session attribute suffixed by its random id and redirects here
 * with that id as bfsticket. doGet fetches the ticket from the same session, streams the file, and
 * then removes the ticket so its URL stops working.
 */
package com.daldator.jcms.servlet;

import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;

/**
 * Serves files registered in the session through a {@link DownloadTicket}.
 * <p>
 * A file can only be downloaded through {@link #doGet(HttpServletRequest, HttpServletResponse)}
 * when the request carries the id of a {@link DownloadTicket} stored in the current session.
 */
public class BinaryFileServlet extends JcmsServlet {

  /**
   * Source revision of this class
   */
  public static final String REVISION = "$Revision: 135374 $";
  
  /**
   * Request parameter holding the download ticket id
   */
  private static final String DOWNLOAD_TICKET_PARAM = "bfsticket";
  
  /**
   * Prefix of the session attribute holding a download ticket
   */
  private static final String DOWNLOAD_TICKET_SESSION_ATTR_PREFIX = "com.daldator.jcms.BinaryFileServlet.DOWNLOAD_TICKET_";

  /**
   * Servlet path mapping for this servlet
   */
  private static final String SERVLET_PATH = "/BinaryFile"; 
  
  /**
   * Describes one pending download; it is Serializable because it is stored as a session
   * attribute.
   */
  public static class DownloadTicket implements Serializable {
    /**
     * A random UUID per ticket serves both as the query value and as the session attribute suffix,
     * so each ticket gets its own attribute.
     */
    final String id = UUID.randomUUID().toString();
    final File file;
    String contentType = "application/octet-stream";
    String filename = null;
    boolean usePragmaNoCache = false;
    boolean deleteFileAfterDelivery = false;
    
    public DownloadTicket(File file) {
      this.file = file;
    }
    
    public DownloadTicket(File file, String contentType) {
      this.file = file;
      this.contentType = contentType;
    }
    
    public DownloadTicket(File file, String contentType, String filename) {
      this.file = file;
      this.contentType = contentType;
      this.filename = filename;
    }
    
    public void setContentType(String contentType) {
      this.contentType = contentType;
    }
    
    public void setFilename(String filename) {
      this.filename = filename;
    }
    
    public void setUsePragmaNoCache(boolean usePragmaNoCache) {
      this.usePragmaNoCache = usePragmaNoCache;
    }
    
    public void setDeleteFileAfterDelivery(boolean deleteFileAfterDelivery) {
      this.deleteFileAfterDelivery = deleteFileAfterDelivery;
    }
    
    /**
     * The ticket must be in the session before the redirect, since the following request can find
     * it only there.
     */
    public void sendToDownloadUrl(HttpServletRequest request, HttpServletResponse response) throws IOException {
      addToSession(request.getSession());
      String ownUrl = ServletUtil.getContextPath(request) + SERVLET_PATH;
      String targetUrl = ownUrl + "?" + DOWNLOAD_TICKET_PARAM + "=" + id;
      JcmsContext.sendRedirect(targetUrl, request, response);
    }
    
    void addToSession(HttpSession httpSession) {
      String sessionAttrName = DOWNLOAD_TICKET_SESSION_ATTR_PREFIX + id;
      httpSession.setAttribute(sessionAttrName, this);
    }
    
    void removeFromSession(HttpSession httpSession) {
      String sessionAttrName = DOWNLOAD_TICKET_SESSION_ATTR_PREFIX + id;
      httpSession.removeAttribute(sessionAttrName);
    }
    
    /**
     * Yields null when the request lacks a usable id or the session holds no ticket under it, as
     * after a completed download or from another session.
     */
    static DownloadTicket getDownloadTicket(HttpServletRequest request) {
      String id = HttpUtil.getAlphaNumParameter(request, DOWNLOAD_TICKET_PARAM, null);
      if (Util.isEmpty(id)) {
        return null;
      }
      String sessionAttrName = DOWNLOAD_TICKET_SESSION_ATTR_PREFIX + id;
      return (DownloadTicket) request.getSession().getAttribute(sessionAttrName);
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("DownloadTicket [id: ");
      builder.append(id);
      builder.append(", ");
      builder.append("file: ");
      builder.append(file);
      builder.append(", ");
      builder.append("contentType: ");
      builder.append(contentType);
      builder.append(", ");
      builder.append("filename: ");
      builder.append(filename);
      builder.append("]");
      return builder.toString();
    }
   
  }

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
          IOException {

    DownloadTicket downloadTicket = DownloadTicket.getDownloadTicket(request);
    
    // A missing ticket and a ticket whose file Util.isEmpty rejects both get the forbidden answer.
    if (downloadTicket == null || Util.isEmpty(downloadTicket.file)) {
      JcmsContext.sendForbidden(request, response);
      return;
    }

    // Set content type and content length header
    response.setContentType(downloadTicket.contentType);
    response.setContentLength((int) downloadTicket.file.length());

    // Add no-cache header if requested
    JcmsContext jcmsContext = new JcmsContext(request, response);
    if (downloadTicket.usePragmaNoCache &&
        (!jcmsContext.getBrowser().isIE8() || !request.isSecure())) {
      response.addHeader("Pragma", "no-cache");
    }
    
    // Add attachment header so file is downloaded
    HttpUtil.addAttachmentHeader(response, downloadTicket.filename);
    
    // Copy the file
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(downloadTicket.file);
      IOUtils.copy(fis, response.getOutputStream());
    } finally {
      // The stream closes even if copying throws; the exception then skips the deletion and
      // removal below, so the ticket stays in the session.
      IOUtils.closeQuietly(fis);
    }
    
    if (downloadTicket.deleteFileAfterDelivery) {
      downloadTicket.file.delete();
    }
    
    // From here on the same URL finds no ticket and is answered forbidden.
    downloadTicket.removeFromSession(request.getSession());
  }
}
