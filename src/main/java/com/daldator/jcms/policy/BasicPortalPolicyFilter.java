/*
 * Default PortalPolicyFilter that leaves portal decisions as the caller computed them. Apart from
 * getDescriptiveURLPath, which answers null, each value-returning hook hands back its matching
 * argument. The void display checks, header hooks and JavaScript hooks change nothing, and init
 * always succeeds. A plugin subclass overrides single hooks such as the home category, the
 * redirect or the permalink.
 */
package com.daldator.jcms.policy;

import com.daldator.jcms.Category;
import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginComponent;
import com.daldator.jcms.portlet.DisplayContext;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.jcms.portlet.PortalManager;
import com.daldator.jcms.portlet.PortalRedirect;
import com.daldator.jcms.workspace.Workspace;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Basic implementation of {@link PortalPolicyFilter}. All method are empty
 * implementation. Subclass could extend this class to implement only the need
 * policies to handle.
 * 
 * @version $Revision: 72474 $
 */
public class BasicPortalPolicyFilter extends AbstractPolicyFilter implements PortalPolicyFilter, PluginComponent {
  public static final String REVISION = "$Revision: 72474 $";
  
  @Override
  public boolean init(Plugin plugin) {
    return true;
  }
  
  /**
   * The parameter named strHomeCat holds a Category and is returned as is, so the home category
   * stays whatever the caller passed for member m.
   */
  public Category getHomeCategory(Category strHomeCat, Member m) {
    return strHomeCat;
  }
  
  public PortalInterface getDefaultPortal(PortalInterface defaultPortal, Member m) {
    return defaultPortal;
  }
  
  public void filterDisplayContext(PortalManager.DisplayContextParameters dcp) {
  }
  
  public Category checkCategory(Category cat, Member m) {
    return cat;
  }
  
  public Publication checkPublication(Publication pub, Member m, boolean forceDisplay) {
    return pub;
  }
  
  public void checkCtxCategories(List listCtxCat) {
  }
  
  /**
   * Of the eight arguments only mayDisplayPortal decides the result, e.g. false stays false even
   * when autoCheckPortal and forceDisplay are true.
   */
  public boolean checkPortal(PortalInterface port, Publication pub, DisplayContext ctx, Member m, boolean autoCheckPortal,
                             boolean checkNonEmpty, boolean forceDisplay, boolean mayDisplayPortal) {
    return mayDisplayPortal;
  }
  
  /**
   * Nothing is added to or removed from resultList.
   */
  public void checkWorkingCategories(List resultList, Publication pub, Member m, boolean exclusive, boolean onlyRead, boolean recursive, Category[] rootCats) {
  }
  
  public void checkDisplay(DisplayContext dc, Category cat, Member m) {
  }
  
  public void checkDisplay(DisplayContext dc, Publication pub, Member m) {
  }
  
  public void checkDisplay(DisplayContext dc1, Member m1, Category cat, Member m2) {
  }
  
  public Workspace checkWorkspace(DisplayContext ctx, Workspace wsp, Member m) {
    return wsp;
  }
  
  public void checkDisplayContext(DisplayContext ctx) {
  }
  
  /**
   * redirectUrl comes back unchanged, null included; pr, ctx and m are not consulted.
   */
  public String checkRedirect(String redirectUrl, PortalRedirect pr, DisplayContext ctx, Member m) {
    return redirectUrl;
  }
  
  public String checkPermalink(String url, Data d) {
    return url;
  }
  
  public String checkPermalink(String url, Data d, Locale locale) {
    return url;
  }
  
  public String getDescriptiveURLText(String str, Data data, Locale locale) {
    return str;
  }
  
  /**
   * Unlike the other URL hooks, this one has no incoming value to pass through, so it answers null
   * for any data and locale.
   */
  public String getDescriptiveURLPath(Data data, Locale locale) {
    return null;
  }
  
  /**
   * Returns id and ignores the parameter name param; getDescriptiveURLLanguage below does likewise
   * with language.
   */
  public String getDescriptiveURLId(String param, String id) {
    return id;
  }
  
  public String getDescriptiveURLLanguage(String param, String language) {
    return language;
  }
  
  public void fillDescriptiveURLParameterMap(Map<String, String> map, Data d) {
  }
  
  /**
   * This Object version and the int, long, double, boolean and category-set variants below each
   * return fieldValue unchanged, e.g. getIntFieldValue given 42 yields 42.
   */
  public Object getFieldValue(JcmsJspContext jcmsContext, String fieldName, Data d, Object fieldValue) {
    return fieldValue;
  }
  
  public int getIntFieldValue(JcmsJspContext jcmsContext, String fieldName, Data d, int fieldValue) {
    return fieldValue;
  }
  
  public long getLongFieldValue(JcmsJspContext jcmsContext, String fieldName, Data d, long fieldValue) {
    return fieldValue;
  }
  
  public double getDoubleFieldValue(JcmsJspContext jcmsContext, String fieldName, Data d, double fieldValue) {
    return fieldValue;
  }
  
  public boolean getBooleanFieldValue(JcmsJspContext jcmsContext, String fieldName, Data d, boolean fieldValue) {
    return fieldValue;
  }
  
  public TreeSet<Category> getCategoryFieldValue(JcmsJspContext jcmsContext, String fieldName, Data d, TreeSet<Category> fieldValue) {
    return fieldValue;
  }
  
  /**
   * initHeaders and setupHeaders leave headersMap untouched for every key, and the two JavaScript
   * set hooks below add no entries.
   */
  public void initHeaders(Map headersMap, String key, JcmsJspContext jcmsContext) {
  }
  
  public void setupHeaders(Map headersMap, String key, JcmsJspContext jcmsContext) {
  }
  
  public void initJavaScriptSet(Set<String> jsSet, JcmsJspContext jcmsContext) {
  }
  
  public void initJavaScriptCodeSet(Set<String> jsSet, JcmsJspContext jcmsContext) {
  }

}
