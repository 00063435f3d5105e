package com.daldator.jcms.webdav;

import com.daldator.jcms.policy.AbstractPolicyManager;
import com.daldator.jcms.policy.WebdavPolicyFilter;

import java.util.Map;
import java.util.Set;

/**
 * Dispatches each WebDAV hook to every registered WebdavPolicyFilter in turn; the single shared
 * instance comes from getInstance().
 */
public class WebdavPolicyManager extends AbstractPolicyManager<WebdavPolicyFilter> {    

  // Singleton
  private static final WebdavPolicyManager SINGLETON = new WebdavPolicyManager();
  private WebdavPolicyManager() {}
  public final static WebdavPolicyManager getInstance() { return SINGLETON; }

  @Override
  protected String getStatusXmlTagName() {
    return "webdav-policy-filter";
  }
  
  /**
   * Apply all Webdav headers filters
   * @param webdavHeaders Map of headers name to their value
   * @param context webdav context
   */
  public void handleWebdavHeaders(Map<String, String> webdavHeaders, WebdavContext context) {
    // Each filter runs in its own try block, so an exception goes to handleException and the
    // remaining filters still run.
    for (WebdavPolicyFilter wpf : getPolicyFilters()) {
      try {
        wpf.handleWebdavHeaders(webdavHeaders, context);     
      } catch (Exception e) {
        handleException(e, wpf);
      }
    }
  }
  
  /**
   * Clean the list of WebDAV properties to return with all filters
   * @param properties list of WebDAV properties
   */
  public void handleWebdavProperties(Set<String> properties) {
    for (WebdavPolicyFilter wpf : getPolicyFilters()) {
      try {
        // Filters edit the given set in place; nothing is returned.
        wpf.handleWebdavProperties(properties);    
      } catch (Exception e) {
        handleException(e, wpf);
      }
    }
  }
  
  /**
   * Clean the WebDAV property value with all filters 
   * @param name name of the property passed as parameter
   * @param text value of the property
   * @param resource webdav resource owning the property
   * @param context webdav context
   */  
  public String handleWebdavProperty(String name, String text, WebdavResource resource, WebdavContext context) {
    String result = text;
    for (WebdavPolicyFilter wpf : getPolicyFilters()) {
      try {
        // Filters are chained: each receives the value returned by the previous one, so filter
        // order decides the final text. A filter that throws leaves the value unchanged.
        result = wpf.handleWebdavProperty(name, result, resource, context);      
      } catch (Exception e) {
        handleException(e, wpf);
      }
    }
    return result;
  }
  
  /**
   * Check with all filters if a resource should be silently filtered
   * @param silentfilter if we want to filter the resource
   * @param resource resource we want to filter
   * @param context webdav context
   */
  public boolean silentFilterResource(boolean silentfilter, WebdavResource resource, WebdavContext context) {
    boolean result = silentfilter;
    for (WebdavPolicyFilter wpf : getPolicyFilters()) {
      try {
        // Same chaining as for property values: the flag starts at the caller's value, and each
        // filter may override the decision before it.
        result = wpf.silentFilterResource(result, resource, context);    
      } catch (Exception e) {
        handleException(e, wpf);
      }
    }
    
    return result;
  }
  
}
