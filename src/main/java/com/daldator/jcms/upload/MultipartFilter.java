package com.daldator.jcms.upload;

import com.daldator.io.IOUtil;
import com.daldator.jcms.Channel;
import com.daldator.jcms.rest.RestUtil;
import com.daldator.jcms.servlet.JcmsServletFilter;
import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileCountLimitExceededException;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.servlet.ServletRequestContext;
import org.apache.log4j.Logger;

/**
 * Implement a Servlet Filter to initialize and run a MultipartRequest.
 */
public class MultipartFilter extends JcmsServletFilter implements Filter {   
	 
  public static final String REVISION = "$Revision: 135941 $";
 
  
  /**
   * Session key for the list of pending upload statuses, and also the prefix of per-token keys,
   * e.g. "PROGRESS_STATUS" + "123".
   */
  public static final String PROGRESS_STATUS = "PROGRESS_STATUS";
  public static final String UPLOAD_ERROR = "UPLOAD_ERROR";
  
  public static final String UPLOAD_DIR = "upload.tmp";
  /**
   * Request URIs ending with this suffix get their body wrapped in a CachedServletRequest before
   * parsing.
   */
  public static final String CACHE_MULTIPART_PATHINFO = "/cache-multipart";
  
  private static final Logger logger = Logger.getLogger(MultipartFilter.class);

  /**
   * The filter configuration object we are associated with. If this value
   * is null, this filter instance is not currently configured.
   */
  protected FilterConfig config = null;
  
  /**
   * Temporary directory used by upload
   */
  protected File directory = null;
  /**
   * Defaults, overridden in initFileUpload. Items up to 4096 bytes stay in memory. sizeMax applies
   * per file (4,096,000,000 bytes), and countMax caps the number of parts.
   */
  protected int sizeThreshold = 4096;
  protected long sizeMax =  4096000000l;
  protected long countMax = 10000;
  /**
   * Flag for FilterConfig initialisation
   */
  protected volatile boolean initFilter = false;
  
  /**
   * Nothing to nitialize in FilterConfig
   * @param filterConfig The filter configuration object
   */
  @Override 
  public void init(FilterConfig filterConfig) throws ServletException {
    config = filterConfig;
  }
  
  /**
   * Runs once per initialization: synchronized, and guarded by initFilter. Any existing upload
   * directory is emptied before use, so temporary files from an earlier run do not pile up.
   */
  public synchronized void initFileUpload() throws ServletException {
    if (initFilter) {
      return;
    }
    
    Channel channel = Channel.getChannel();
    
    String uploadDir = config.getInitParameter("uploadDir");
    // Without an "uploadDir" init parameter, the channel temp dir's "upload.tmp" subfolder is
    // used.
    directory = uploadDir == null ? null : new File(uploadDir);
    if (directory == null) {
      directory = new File(channel.getTempDir(), UPLOAD_DIR);
      directory.deleteOnExit();  
    }
    
    if (directory.exists()) {
      logger.info("Cleaning upload temp directory: " + directory.getAbsolutePath());
      IOUtil.deepDelete(directory);
    }
    
    if (!directory.exists()) {
      directory.mkdirs();
    }
    
    // Order matters: filter init parameters override the built-in defaults, and the channel
    // properties below override both. The current value is passed as the fallback each time.
    sizeThreshold =  Util.toInt(config.getInitParameter("sizeThreshold"), sizeThreshold);
    sizeMax =        Util.toLong(config.getInitParameter("sizeMax"), sizeMax);
    countMax =       Util.toLong(config.getInitParameter("countMax"), countMax);

    // Priority is given to the properties
    sizeThreshold =  channel.getIntegerProperty("upload.permission.threshold.default", sizeThreshold);
    sizeMax =        channel.getLongProperty("upload.permission.size.max", sizeMax);
    countMax =       channel.getLongProperty("upload.permission.count.max", countMax);

    if (logger.isDebugEnabled()) {
      logger.debug("[MultipartRequest] Repository path: " + directory.getAbsolutePath());
      logger.debug("[MultipartRequest] size Threshold: " + sizeThreshold);
      logger.debug("[MultipartRequest] size Max: " + sizeMax);
      logger.debug("[MultipartRequest] count Max: " + countMax);
    }
    
    initFilter = true;
  }
  
  /**
   * Take this filter out of service.
   */
  @Override 
  public void destroy() {
    this.config = null;
    // Clearing the flag makes the next multipart request run initFileUpload again.
    this.initFilter = false;
  }
  
  /**
   * The filter method. The actual filtering takes place depending of the
   * processFilter() method.
   * 
   * @param request The servlet request to be processed
   * @param response The servlet response to be created
   * @param chain The filter chain we are processing
   * 
   * @throws IOException if an input/output error occurs
   * @throws ServletException if a servlet error occurs
   */
  @Override 
  public void doFilter(ServletRequest request,
                       ServletResponse response,
                       FilterChain chain)
      throws IOException, ServletException {
    // Until the channel exists, requests pass through unchanged.
    if (Channel.getChannel() == null) {
      chain.doFilter(request, response);
      return;
    }
    
    // No upload or no multipart, continue
    if (!processFilter(request)) {
      chain.doFilter(request, response); 
      return;
    }
    
    // Lazy initialization on the first processed request
    if (!initFilter) {
      // The flag is read outside the lock as a fast path; initFileUpload checks it again while
      // holding the lock.
      initFileUpload();
    }
    
    HttpServletRequest httpRequest = (HttpServletRequest) request;
    HttpServletResponse httpResponse = (HttpServletResponse) response;
    
    HttpServletRequest multiPartRequest;
    try {
      multiPartRequest =  wrapRequest(httpRequest);
    } catch (FileUploadException e) {
      // Parse failures end the request here and the chain does not run. A wrong content type gives
      // 415, a file size or file count limit gives 413, and anything else gives 400.
      if (e instanceof FileUploadBase.InvalidContentTypeException) {
        httpResponse.setStatus(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
      } else if (e instanceof FileUploadBase.FileSizeLimitExceededException || e instanceof FileCountLimitExceededException) {
        httpResponse.setStatus(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE);
      } else {
        logger.warn("Send 400 Bad request status code");
        httpResponse.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      }
      
      logger.warn("FileUpload Exception occured while wrapping FileUpload request into MultipartRequest : " + e.getMessage(), e);
      // Closing the output stream commits the status with an empty body.
      httpResponse.getOutputStream().close();
      return;
    } catch (UnsupportedEncodingException e) {
      logger.warn("Unsupported Encoding Exception occured while wrapping FileUpload request into MultipartRequest : " + e.getMessage());
      httpResponse.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      httpResponse.getOutputStream().close();
      return;
    }
    
    if (multiPartRequest != null) {
      chain.doFilter(multiPartRequest, httpResponse);
    }
  }
  
  
  /**
   * Non-multipart requests are returned unchanged, and so are REST requests, whose resources parse
   * their multipart body themselves. The directory is created again if it was removed after
   * initialization.
   */
  protected HttpServletRequest wrapRequest(HttpServletRequest httpRequest) throws FileUploadException, UnsupportedEncodingException {
    if (RestUtil.isRest(httpRequest) || !ServletFileUpload.isMultipartContent(new ServletRequestContext(httpRequest))) {
      return httpRequest;
    }
    if (directory != null && !directory.exists()) {
      directory.mkdirs();
    }

    boolean cache = httpRequest.getRequestURI().endsWith(CACHE_MULTIPART_PATHINFO);
    
    return new MultipartRequest(httpRequest, directory, sizeThreshold, sizeMax, countMax, cache);
  }


  // ------------------------------------------------------------------------
  
  public static Map<String,String> getFileUploadStatus(String fieldName, String token) {
    if (logger.isDebugEnabled()) {
      logger.debug("getFileUploadStatus(): "  + fieldName + " token: " + token);
    }
    
    HttpServletRequest request = Channel.getChannel().getCurrentServletRequest();
    HttpSession session = request.getSession();
 
    Map<String, String> map = new HashMap<String, String>();
   
    ProgressMonitorStatus pms = null;
    if (Util.isEmpty(token)) {
      // Try to find a started upload, if found, "queue" it
      List<ProgressMonitorStatus> list = (List <ProgressMonitorStatus>) session.getAttribute(PROGRESS_STATUS);
      if (Util.isEmpty(list)) {
        return map; // [Error]
      }
      
      // [Queue]
      synchronized (list) {
        if (list.isEmpty()) {
          return map; // [Error]
        }
        pms = list.remove(0);
      }
      token = System.currentTimeMillis() + "";
      session.setAttribute(PROGRESS_STATUS + token, pms);
      
    } else {
      pms = (ProgressMonitorStatus) session.getAttribute(PROGRESS_STATUS + token);
      if (pms == null) {
        return map;
      }
    }

    Map<String, String> perfMap = pms.getStatus(fieldName);
    perfMap.put("token", token);
    return perfMap;
  }
  
}
