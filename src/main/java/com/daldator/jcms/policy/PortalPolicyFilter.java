/*
 * Declares the hooks a portal policy filter implements so it can take part in portal behaviour.
 * The hooks cover choosing the home category and default portal, checking categories,
 * publications, portals, workspaces and display contexts for a member, and building redirects,
 * permalinks and descriptive URLs. They also cover reading typed field values for a data object
 * and filling the header and JavaScript sets for a page. Several methods receive a value already
 * chosen as defaultValue and return a value of the same type. The void methods instead act on the
 * parameter objects or collections passed to them. PolicyManager.addPolicyFilter sends any
 * implementation of this interface to PortalPolicyManager.
 */
package com.daldator.jcms.policy;

import com.daldator.jcms.Category;
import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.context.JcmsJspContext;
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

public interface PortalPolicyFilter extends PolicyFilter {

  public static final String REVISION = "$Revision: 129031 $";
  
  public Category getHomeCategory(Category defaultValue, Member member);

  public PortalInterface getDefaultPortal(PortalInterface defaultPortal, Member member);

  public void filterDisplayContext(PortalManager.DisplayContextParameters params);

  public Category checkCategory(Category categoryParam, Member memberParam);

  public Publication checkPublication(Publication publicationParam, Member member, boolean throwException);

  public void checkCtxCategories(List ctxCategories);

  /**
   * The four boolean flags select which checks run and whether a failure raises an exception, so
   * callers must pass them in this exact order.
   */
  public boolean checkPortal(PortalInterface portal, Publication pub, DisplayContext dc, Member m,
      boolean checkCategory, boolean checkPortlet, boolean throwException, boolean allowHiddenPortal);

  /**
   * baseCategory is an array parameter. Whatever an implementation stores in its elements is
   * visible to the caller after the call.
   */
  public void checkWorkingCategories(List workCategories, Publication pub, Member member, boolean checkWysiwygStatus,
      boolean checkWysiwygPriv, boolean throwException, Category[] baseCategory);

  public void checkDisplay(DisplayContext dc, Category homeCategory, Member member);

  public void checkDisplay(DisplayContext dc, Publication pub, Member member);

  public void checkDisplay(DisplayContext dc, Member profile, Category profileHomeCategory, Member member);

  public Workspace checkWorkspace(DisplayContext dc, Workspace ws, Member m);

  public void checkDisplayContext(DisplayContext dc);

  public String checkRedirect(String defaultValue, PortalRedirect portalRedirect, DisplayContext dc, Member m);

  public String checkPermalink(String permalinkPlg, Data data);

  public String checkPermalink(String permalink, Data target, Locale locale);

  public String getDescriptiveURLText(String defaultValue, Data data, Locale locale);

  public String getDescriptiveURLPath(Data data, Locale locale);

  public String getDescriptiveURLId(String defaultValue, String url);

  public String getDescriptiveURLLanguage(String defaultValue, String url);

  public void fillDescriptiveURLParameterMap(Map<String, String> pMap, Data data);

  public Object getFieldValue(JcmsJspContext ctx, String keyField, Data data, Object defaultValue);

  /**
   * The int, long, double and boolean variants share the shape of getFieldValue, and each takes a
   * defaultValue of its own result type.
   */
  public int getIntFieldValue(JcmsJspContext ctx, String keyField, Data data, int defaultValue);

  public long getLongFieldValue(JcmsJspContext ctx, String keyField, Data data, long defaultValue);

  public double getDoubleFieldValue(JcmsJspContext ctx, String keyField, Data data, double defaultValue);

  public boolean getBooleanFieldValue(JcmsJspContext ctx, String keyField, Data data, boolean defaultValue);

  /**
   * The result is a TreeSet, so the categories come back ordered by the set's comparator or by
   * Category's natural ordering, without duplicates.
   */
  public TreeSet<Category> getCategoryFieldValue(JcmsJspContext ctx, String keyField, Data targetPub,
      TreeSet<Category> defaultValue);

  public void initHeaders(Map headerMap, String pubType, JcmsJspContext ctx);

  public void setupHeaders(Map scopeAttr, String pubType, JcmsJspContext ctx);

  public void initJavaScriptSet(Set<String> jsSet, JcmsJspContext ctx);

  public void initJavaScriptCodeSet(Set<String> jsCodeSet, com.daldator.jcms.context.JcmsJspContext ctx);

}
