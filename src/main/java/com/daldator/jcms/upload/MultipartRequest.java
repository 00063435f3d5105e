/*
 * Wraps an HTTP request whose multipart body is parsed once, in the constructor, with Commons
 * FileUpload, so that form fields and uploaded files read like ordinary parameters and attributes.
 * parseRequest queues a ProgressMonitorStatus in the session list under
 * MultipartFilter.PROGRESS_STATUS while parsing and hands it to a ProgressMonitorFileItemFactory.
 * It then sorts the parsed items: field text goes into the params map, and non-empty files add a
 * marker value and are stored as request attributes. The parameter getters merge params with the
 * wrapped request's own parameters, putting params first.
 */
package com.daldator.jcms.upload;

import com.daldator.servlet.http.CachedServletRequest;
import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.ProgressListener;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;

public class MultipartRequest extends HttpServletRequestWrapper implements ProgressListener {
  
  public static final String REVISION = "$Revision: 135933 $";

  public static final String MULTIPART_UPLOAD = "MultipartUpload";
  
  private static final Logger logger = Logger.getLogger(MultipartRequest.class); 
  
  
  private final File directory;
  private final int sizeThreshold;
  private final long sizeMax;
  private final long countMax;

  /**
   * The request that is parsed and whose input stream getInputStream returns: a
   * CachedServletRequest when cache is true, otherwise the wrapped request itself.
   */
  private final HttpServletRequest multipartServletRequest;
  
  private List<FileItem> items = null;
  /**
   * Un HashMap permet d'avoir des clés null
   */
  private HashMap<String, String[]> params = new HashMap<String, String[]>();

  
  /**
   * @deprecated Use {@link #MultipartRequest(HttpServletRequest, File, int, long, long, boolean)}
   */
  @Deprecated
  public MultipartRequest(HttpServletRequest request, File directory, int sizeThreshold, long sizeMax, boolean cache) throws UnsupportedEncodingException, FileUploadException {
    // A countMax of -1 means Commons FileUpload applies no limit on the number of parts.
    this(request, directory, sizeThreshold, sizeMax, -1, cache);
  }
  
  public MultipartRequest(HttpServletRequest request, File directory, int sizeThreshold, long sizeMax, long countMax, boolean cache) throws UnsupportedEncodingException, FileUploadException {
    super(request);    
    this.directory = directory;
    this.sizeThreshold = sizeThreshold;
    this.sizeMax = sizeMax;
    this.countMax = countMax;
    
    multipartServletRequest = cache ? new CachedServletRequest(request) : request;
    // Parsing here means any FileUploadException or UnsupportedEncodingException is thrown out of
    // the constructor, so no half-built wrapper is ever returned.
    parseRequest();
  }
 
  
  private void parseRequest() throws FileUploadException, UnsupportedEncodingException {
    // Token ProgressMonitor
    List<ProgressMonitorStatus> list = (List<ProgressMonitorStatus>) getSession().getAttribute(MultipartFilter.PROGRESS_STATUS);
    // The list is synchronized because MultipartFilter.getFileUploadStatus, running for another
    // request of the same session, takes entries from it under synchronized(list).
    if (list == null) {
      list = Collections.synchronizedList(new ArrayList<ProgressMonitorStatus>());
      getSession().setAttribute(MultipartFilter.PROGRESS_STATUS, list);
    }    
    // A missing content-length header falls back to 0, which ProgressMonitorStatus then reports as
    // 100 percent.
    long contentLength = Util.toLong(getHeader("content-length"), 0);
    ProgressMonitorStatus pms = new ProgressMonitorStatus(contentLength);
    // Queued so that a status poll without a token can claim this upload.
    list.add(pms);

    // Parse Multipart Request    
    ProgressMonitorFileItemFactory factory = new ProgressMonitorFileItemFactory(pms);
    factory.setRepository(directory);
    factory.setSizeThreshold(sizeThreshold);
    
    ServletFileUpload upload = new ServletFileUpload(factory);
    // setFileSizeMax limits each file part, not the whole request; an oversized file raises
    // FileSizeLimitExceededException, which the filter turns into a 413.
    upload.setFileSizeMax(sizeMax);
    upload.setFileCountMax(countMax);
    upload.setHeaderEncoding("UTF-8");
    if (logger.isDebugEnabled()) {
      // The listener only logs at trace level, so it is attached only when debug logging is on.
      upload.setProgressListener(this);
    }

    try {
      items = upload.parseRequest(multipartServletRequest);
    } finally {
      // Runs whether parsing succeeds or fails, so the status stays queued only while the body is
      // read; removing an entry a poll has already taken changes nothing.
      list.remove(pms);
    }

    for (FileItem item : items) {
      // Fields
      if (item.isFormField()) {
        // The raw bytes of the part are read as UTF-8, whether or not the part declares a
        // charset: bytes C3 A9 become "é".
        addValue(item.getFieldName(), item.getString("UTF-8"));
      }
      // Files
      else {
        // Empty file, set value to empty
        if (item.getSize() == 0) {
          // A file input left blank becomes an empty parameter value and stores no attribute.
          addValue(item.getFieldName(), "");
        } else {
          if (logger.isTraceEnabled()) {
            logger.debug("[MultipartRequest] " 
                + " field: " + item.getFieldName() 
                + " name: " + item.getName()
                + " size: " + item.getSize()
                + " content-type: " + item.getContentType());
          }

          // Ajout classique
          addValue(item.getFieldName(), MULTIPART_UPLOAD);
          // The attribute holds the FileItem itself, so a handler can read the stored content from
          // it.
          addAttribute(item.getFieldName(), item);
        }
      }
    }
  }

  /**
   * ProgressListener callback; the items parameter hides the field of the same name.
   */
  public void update(long pBytesRead, long contentLength, int items) {
    logger.trace("pBytesRead: " +  pBytesRead + " pContentLength: " + contentLength + " pItems: " + items);
  }
  
  /**
   * Appends in arrival order: field "tag" sent as "a" then "b" ends as {"a", "b"}.
   */
  private void addValue(String name, String value) {
    String[] values = params.get(name);
    if (values == null) {
      params.put(name, new String[]{value});
    }
    else {
      String[] newv = new String[values.length + 1];
      System.arraycopy(values, 0, newv, 0, values.length);
      newv[values.length] = value;
      params.put(name, newv);
    }
  }
  
  /**
   * The first value is stored as is; a second turns the attribute into a List of both, and later
   * ones are appended to that List.
   */
  private void addAttribute(String name, Object value) {
    Object oldValue = getAttribute(name);
    if (oldValue == null) {
      setAttribute(name, value);
    }
    else if (oldValue instanceof List) {
      ((List) oldValue).add(value);
    }
    else {
      List list = new ArrayList();
      list.add(oldValue);
      list.add(value);
      setAttribute(name, list);
    }
  }
  
  public HttpServletRequest getMultipartServletRequest() {
    return multipartServletRequest;
  }
  
  /**
   * Replaces every value parsed for the name; the wrapped request's own values still show through
   * getParameterValues.
   */
  public void setParameter(String name, String value) {
    params.put(name, new String[]{value});
  }

  public void setParameter(String name, String[] values) {
    params.put(name, values);
  }

  @Override
  public ServletInputStream getInputStream() throws IOException {
    // Returns the stream of the request that was parsed, which may differ from the wrapped one.
    return multipartServletRequest.getInputStream();
  }

  @Override
  public String getParameter(String name) {
    String[] values = params.get(name);
    if (values != null) {
      // A parsed value takes precedence over a parameter of the wrapped request.
      return values[0];
    }
    return super.getParameter(name);
  }

  @Override
  public Map<String, String[]> getParameterMap() {
    // A fresh map is built on each call, so changing it does not change params.
    Map<String, String[]> toReturn = new HashMap<String, String[]>();
    final Enumeration<String> e = getParameterNames();
    String nextName;
    while (e.hasMoreElements()) {
      nextName = e.nextElement();
      toReturn.put(nextName, getParameterValues(nextName));
    }
    return toReturn;
  }

  @Override
  public Enumeration<String> getParameterNames() {
    // Wrapped names come first in their own order, then parsed names not already present; a name
    // held by both appears once.
    Set<String> set = new LinkedHashSet<String>();
    
    Enumeration<String> en = super.getParameterNames();
    while (en.hasMoreElements()) {
      set.add(en.nextElement());
    }
    
    set.addAll(params.keySet());
    return Collections.enumeration(set);
  }

  @Override
  public String[] getParameterValues(String name) {
    String[] vals = params.get(name);
    String[] parentVals = super.getParameterValues(name);
    if (vals == null) {
      return parentVals;
    }
    
    if (parentVals == null) {
      return vals;
    }
   
    // Both sources hold the name here; they are combined with Util.addAll, the parsed values
    // passed first.
    return (String[]) Util.addAll(vals, parentVals);
  }
  
}
