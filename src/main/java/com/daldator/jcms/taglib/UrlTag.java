package com.daldator.jcms.taglib;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.util.Util;

import java.io.Writer;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.log4j.Logger;

/**
 * Display the URL of a {@link Data} object.
 * <p>
 * The body of this tag is not processed.
 */
public class UrlTag extends BodyTagSupport {
  public static final String REVISION = "$Revision: 38443 $";

  public static final String BASE_URL = UrlTag.class.getName() + ".BASE_URL";

  private static final Logger logger = Logger.getLogger(UrlTag.class);

  /**
   * The data parameter
   * 
   * @param data
   *          The data to set.
   */
  public void setData(Data data) {
    this.data = data;
  }

  /**
   * The id parameter
   * 
   * @param id
   *          The id (jcmsId) to set.
   */
  public void setId(String id) {
    // setData and setId write the same field, so the last one set wins.
    data = Channel.getChannel().getData(id);
  }

  /**
   * Base URL used when no base URL is forced in the request
   */
  public void setBaseUrl(String baseURL) {
    this.baseURL = baseURL;
  }

  /**
   * update params
   */
  public void setUpdate(boolean update) {
    this.update = update;
  }

  /**
   * set params names
   */
  public void setParamNames(String[] paramNames) {
    this.paramNames = paramNames;
  }

  /**
   * set params values
   */
  public void setParamValues(String[] paramValues) {
    this.paramValues = paramValues;
  }

  /**
   * set params to remove
   */
  public void setParamRemove(String[] paramRemove) {
    this.paramRemove = paramRemove;
  }

  /**
   * set parameters
   */
  public void setParams(String params) {
    this.params = params;
  }

  public void setAnchor(String anchor) {
    this.anchor = anchor;
  }

  /**
   * Clean all the properties
   */
  void clean() {
    data = null;
    update = false;
    paramNames = null;
    paramValues = null;
    paramRemove = null;
    params = null;
    anchor = null;
    baseURL = null;
  }

  Data data = null;

  String baseURL = null;

  boolean update = false;

  String[] paramNames = null;
  String[] paramValues = null;
  String[] paramRemove = null;
  String params = null;
  String anchor = null;

  public void printUrl(HttpServletRequest request, Writer out, Locale lg) throws Exception {
    StringBuilder result = new StringBuilder();
    data.printDisplayUrl(result, lg, getBaseURL(request), params, anchor, request, update, paramNames, paramValues, paramRemove);
    out.append(result);
  }
  
  protected String getBaseURL(HttpServletRequest request) { 
    String forcedBase = Util.getString(request.getAttribute(BASE_URL), null);
    // A non-empty BASE_URL request attribute overrides the baseUrl attribute; an empty one is
    // ignored.
    if (Util.notEmpty(forcedBase)) {
      return forcedBase;
    }
    
    return baseURL;
  }

  public int doStartTag() throws javax.servlet.jsp.JspException {
    if (data == null) {
      // setId with an unknown id also leaves data null. This exception is thrown before the try
      // block, so it is not wrapped in a JspException.
      throw new IllegalStateException("either data or id argument must be specified and non null.");
    }
    try {
      HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
      // The locale comes from the userLocale request attribute and may be null.
      printUrl(request, pageContext.getOut(), (Locale) request.getAttribute("userLocale"));
    } catch (Exception ex) {
      logger.warn(ex.getMessage(), ex);
      throw new javax.servlet.jsp.JspException("UrlTag: " + ex.getMessage(), ex);
    }
    return SKIP_BODY;
  }

  public int doAfterBody() throws javax.servlet.jsp.JspException {
    return SKIP_BODY;
  }

  @Override
  public int doEndTag() throws javax.servlet.jsp.JspException {
    // Tag handlers may be pooled and reused, so every attribute is reset after each use. Otherwise
    // a later tag could print with this one's data or parameters.
    clean();
    return EVAL_PAGE;
  }

}
