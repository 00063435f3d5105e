package com.daldator.jcms.portlet;

import com.daldator.jcms.Category;
import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.policy.AbstractPolicyManager;
import com.daldator.jcms.policy.PortalPolicyFilter;
import com.daldator.jcms.workspace.Workspace;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Policy Filter Manager for {@link PortalPolicyFilter} objects.
 * <p>
 * Each manager method invokes every registered filter in turn; an exception thrown
 * by a filter is handled and the remaining filters are still invoked.
 */
public class PortalPolicyManager extends AbstractPolicyManager<PortalPolicyFilter> {

  // The unique instance of this class
  private static final PortalPolicyManager SINGLETON = new PortalPolicyManager();

  /**
   * Private so that the only instance is SINGLETON, reached through getInstance(); every caller
   * then shares one filter list.
   */
  private PortalPolicyManager() {
    super();
  }
  
  /**
   * Returns the unique instance of this class
   * @return the singleton
   */
  public static final PortalPolicyManager getInstance() {
    return SINGLETON;
  }
  
  @Override
  protected String getStatusXmlTagName() {
    // Tag name this manager reports to AbstractPolicyManager for its status XML.
    return "portal-policy-filter";
  }

  /**
   * Returns the home {@link Category} associated with the provided {@link Member}.
   * 
   * @param member the member to get home category for.
   * @param superCategory the super category to compute home category on.
   * @return the home category associated.
   */
  public Category getHomeCategory(Category superCategory, Member member) {
    // The result is chained: each filter gets the category returned by the filter before it. With
    // no filters, superCategory comes back unchanged.
    Category ret = superCategory;
    for (PortalPolicyFilter ppf : getPolicyFilters()) {
      try {
        // Filter order matters, because a later filter sees and may replace an earlier one's
        // result.
        ret = ppf.getHomeCategory(ret, member);
      } catch (Exception e) {
        // When a filter throws, ret keeps the value from the previous filter and the loop goes on
        // to the next one.
        handleException(e, ppf);
      }
    }
    return ret;
  }

  /**
   * Returns the default portal associated with the provided {@link Member}.
   * 
   * @param member the member to get default portal for.
   * @param pi the portal to apply the filters on.
   * @return the default portal associated.
   */
  public PortalInterface getDefaultPortal(PortalInterface pi, Member member) {
    // Chained like getHomeCategory: each filter gets the previous portal; with no filters, pi is
    // returned as given.
    PortalInterface ret = pi;
    for (PortalPolicyFilter ppf : getPolicyFilters()) {
      try {
        ret = ppf.getDefaultPortal(ret, member);
      } catch (Exception e) {
        handleException(e, ppf);
      }
    }
    return ret;
  }

  /**
   * Manager method for configuring the {@link DisplayContext Display Context}
   * through the provided parameters.
   * 
   * @param param The context parameters for DC modification.
   */
  public void filterDisplayContext(PortalManager.DisplayContextParameters param) {
    // Nothing is returned; filters change param in place, so each one sees the changes made by the
    // filters before it.
    for (PortalPolicyFilter ppf : getPolicyFilters()) {
      try {
        ppf.filterDisplayContext(param);
      } catch (Exception e) {
        handleException(e, ppf);
      }
    }
  }

  /**
   * Manager method for checking whether a {@link Category} is allowed to be browsed by a {@link Member} or not.
   * 
   * <p>
   * The method can return another category which will be used instead.
   * 
   * @param category the category to be browsed
   * @param member the member trying to browse the category
   * @return a category which will be used instead; can be the provided category or another one
   */
  public Category checkCategory(Category category, Member member) {
    // Chained: a filter may swap the category, and the next filter checks the swapped one. A
    // throwing filter leaves the previous category in place.
    Category ret = category;
    for (PortalPolicyFilter ppf : getPolicyFilters()) {
      try {
        ret = ppf.checkCategory(ret, member);
      } catch (Exception e) {
        handleException(e, ppf);
      }
    }
    return ret;
  }

  /**
   * Manager method for checking whether a {@link Publication} is allowed to be displayed by a {@link Member} or not.
   * 
   * <p>
   * The method can return another publication which will be used instead.
   * 
   * @param publication the publication to be displayed
   * @param member the member trying to display it
   * @param load flag passed to each filter
   * @return a publication which will be used instead; can be the provided publication or another one
   */
  public Publication checkPublication(Publication publication, Member member, boolean load) {
    // Chained like checkCategory; load is passed unchanged to every filter.
    Publication ret = publication;
    for (PortalPolicyFilter ppf : getPolicyFilters()) {
      try {
        ret = ppf.checkPublication(ret, member, load);
      } catch (Exception e) {
        handleException(e, ppf);
      }
    }
    return ret;
  }

  /**
   * @param contextCategories the context categories to check.
   */
  public void checkCtxCategories(List<Category> contextCategories) {
    // The same list goes to every filter, so entries one filter adds or removes are visible to the
    // next.
    for (PortalPolicyFilter ppf : getPolicyFilters()) {
      try {
        ppf.checkCtxCategories(contextCategories);
      } catch (Exception e) {
        handleException(e, ppf);
      }
    }
  }

  /**
   * Manager method for checking whether a {@link PortalInterface} is allowed to be browsed by a {@link Member} or not.
   * 
   * <p>
   * Can be used to control portal accesses through a {@link Publication} or a {@link DisplayContext}.
   * 
   * @param portal the portal to be browsed
   * @param publi the publication used by the system
   * @param context the display context used by the system
   * @param member the member trying to browse the portal
   * @param refererCheck whether the referer checks are activated
   * @param contextCheck whether the url context checks are activated
   * @param writeCheck write check flag passed to each filter
   * @param checkPubli the initial result passed to the first filter
   * @return whether the provided portal can be accessed by the provided member
   */
  public boolean checkPortal(PortalInterface portal, Publication publi, DisplayContext context, Member member,
                             boolean refererCheck, boolean contextCheck, boolean writeCheck, boolean checkPubli) {
    // checkPubli only seeds the chain. Each filter gets the previous decision and may overturn it,
    // so the last filter that returns decides. A filter that throws leaves the previous decision.
    // With no filters, checkPubli is returned.
    boolean ret = checkPubli;
    for (PortalPolicyFilter ppf : getPolicyFilters()) {
      try {
        ret = ppf.checkPortal(portal, publi, context, member, refererCheck, contextCheck, writeCheck, ret);
      } catch (Exception e) {
        handleException(e, ppf);
      }
    }
    return ret;
  }
  
  /** 
   * Manager method for checking the categories used for the portal selection.
   * 
   * <p>
   * The filters may update the provided <i>categories</i> list.
   * 
   * @param categories all categories used by the system, can be updated within the method
   * @param portal the publication used by the system
   * @param member the member trying to browse the portal
   * @param refererCheck whether the referer checks are activated
   * @param contextCheck whether the url context checks are activated
   * @param writeCheck write check flag passed to each filter
   * @param found objects used by the system
   */
  public void checkWorkingCategories(List<Category> categories, Publication portal, Member member,
                             boolean refererCheck, boolean contextCheck, boolean writeCheck, Category[] found) {
    // categories and found are shared by every filter, so changes made by earlier filters carry
    // over to later ones.
    for (PortalPolicyFilter ppf : getPolicyFilters()) {
      try {
        ppf.checkWorkingCategories(categories, portal, member, refererCheck, contextCheck, writeCheck, found);
      } catch (Exception e) {
        handleException(e, ppf);
      }
    }
  }
  
  /**
   * Manager method for checking whether a {@link Category} is allowed to be browsed by a {@link Member} or not.
   * 
   * @param context the display context used by the system
   * @param category the portal category to be browsed
   * @param member the member trying to browse the category
   */
  public void checkDisplay(DisplayContext context, Category category, Member member) {
    // Void check; filters work by side effect on the shown arguments, and an exception from one
    // filter does not stop the others.
    for (PortalPolicyFilter ppf : getPolicyFilters()) {
      try {
        ppf.checkDisplay(context, category, member);
      } catch (Exception e) {
        handleException(e, ppf);
      }
    }
  }
  
  /**
   * Manager method for checking whether a {@link Publication} is allowed to be displayed by a {@link Member} or not.
   * 
   * @param context the display context used by the system
   * @param publi the publication to be browsed
   * @param member the member trying to display it
   */
  public void checkDisplay(DisplayContext context, Publication publi, Member member) {
    for (PortalPolicyFilter ppf : getPolicyFilters()) {
      try {
        ppf.checkDisplay(context, publi, member);
      } catch (Exception e) {
        handleException(e, ppf);
      }
    }
  }
  
  /**
   * Manager method for checking whether a {@link Category} is allowed to be browsed by a {@link Member} or not.
   *  
   * @param context the display context used by the system
   * @param owner the member passed to the filters as owner
   * @param cat the portal category to be browsed
   * @param member the member trying to browse the category
   */
  public void checkDisplay(DisplayContext context, Member owner, Category cat, Member member) {
    for (PortalPolicyFilter ppf : getPolicyFilters()) {
      try {
        ppf.checkDisplay(context, owner, cat, member);
      } catch (Exception e) {
        handleException(e, ppf);
      }
    }
  }


  /**
   * Manager method for checking whether a given {@link Workspace} is allowed to be displayed 
   * in a given {@link DisplayContext} or not.
   * 
   * @param context The display context.
   * @param ws The workspace to check.
   * @param m The displaying context member.
   * @return The workspace allowed to be displayed.
   */
  public Workspace checkWorkspace(DisplayContext context, Workspace ws, Member m) {
    // Chained: each filter gets the workspace returned by the previous one; with no filters, ws
    // comes back unchanged.
    Workspace ret = ws;
    for (PortalPolicyFilter ppf : getPolicyFilters()) {
      try {
        ret = ppf.checkWorkspace(context, ret, m);
      } catch (Exception e) {
        handleException(e, ppf);
      }
    }
    return ret;
  }

  /**
   * Each filter inspects or changes the same DisplayContext in turn.
   */
  public void checkDisplayContext(DisplayContext context) {
    for (PortalPolicyFilter ppf : getPolicyFilters()) {
      try {
        ppf.checkDisplayContext(context);
      } catch (Exception e) {
        handleException(e, ppf);
      }
    }
  }
  
  /**
   * Manager method for checking whether an url is allowed to be reached by a {@link Member} in a {@link DisplayContext}.
   * 
   * @param url the url to be browsed
   * @param pr the portal redirection associated to the url
   * @param dc the display context associated to the redirection
   * @param member the member trying to browse the url
   * @return the url to be used
   * @see PortalPolicyFilter#checkRedirect(String, PortalRedirect, DisplayContext, Member)
   */
  public String checkRedirect(String url, PortalRedirect pr, DisplayContext dc, Member member) {
    // Chained: a filter may rewrite the URL and the next filter gets the rewritten one. pr, dc and
    // member are passed unchanged.
    String ret = url;
    for (PortalPolicyFilter ppf : getPolicyFilters()) {
      try {
        ret = ppf.checkRedirect(ret, pr, dc, member);
      } catch (Exception e) {
        handleException(e, ppf);
      }
    }
    return ret;
  }

  /**
   * Returns the permalink of the provided {@link Data}.
   * 
   * @param permalink the permalink computed for the parameters.
   * @param data the Data targeted by the permalink
   * @return the permalink of the provided {@link Data}.
   */
  public String checkPermalink(String permalink, Data data) {
    // Chained on the permalink string only; data is the same for every filter.
    String ret = permalink;
    for (PortalPolicyFilter ppf : getPolicyFilters()) {
      try {
        ret = ppf.checkPermalink(ret, data);
      } catch (Exception e) {
        handleException(e, ppf);
      }
    }
    return ret;
  }

  /**
   * Returns the permalink of the provided {@link Data} in the specified language.
   * 
   * @param permalink the permalink computed for the parameters.
   * @param data the Data targeted by the permalink
   * @param locale the locale specifying language
   * @return a permalink
   */
  public String checkPermalink(String permalink, Data data, Locale locale) {
    // Same chaining as the two-argument form, with locale also passed through.
    String ret = permalink;
    for (PortalPolicyFilter ppf : getPolicyFilters()) {
      try {
        ret = ppf.checkPermalink(ret, data, locale);
      } catch (Exception e) {
        handleException(e, ppf);
      }
    }
    return ret;
  }

  /**
   * Get the descriptive URL of the provided {@link Data}.
   * 
   * @param text the value of the descriptive URL.
   * @param data the Data associated.
   * @param locale the locale used to compute the description.
   * @return the final descriptive URL.
   */
  public String getDescriptiveURLText(String text, Data data, Locale locale) {
    // Chained on text; each filter may rewrite the descriptive text produced by the filters before
    // it.
    String ret = text;
    for (PortalPolicyFilter ppf : getPolicyFilters()) {
      try {
        ret = ppf.getDescriptiveURLText(ret, data, locale);
      } catch (Exception e) {
        handleException(e, ppf);
      }
    }
    return ret;
  }

  /**
   * Get the URL path part if needed of the provided {@link Data}.
   * <p>Last result can override a previous if not null.
   * 
   * @param data the Data associated.
   * @param locale the locale used to compute the description.
   * @return the URL path value.
   */
  public String getDescriptiveURLPath(Data data, Locale locale) {
    // Starts from null and is not chained: each filter computes its path on its own. A non-null
    // result replaces the current one, and null is ignored, so a filter cannot clear a path set
    // earlier. With results "a", null, "b" the method returns "b"; with no filters or only nulls
    // it returns null.
    String ret = null;
    for (PortalPolicyFilter ppf : getPolicyFilters()) {
      try {
        String curRet = ppf.getDescriptiveURLPath(data, locale);
        if (curRet != null) {
          ret = curRet;
        }
      } catch (Exception e) {
        handleException(e, ppf);
      }
    }
    return ret;
  }

  /**
   * Get the descriptive URL ID of the provided {@link Data}.
   * 
   * @param text the :id part of a descriptive URL.
   * @param id the id associated with the parameters.
   * @return the final descriptive URL id.
   */
  public String getDescriptiveURLId(String id, String text) {
    // Only text is chained; id is handed unchanged to every filter. The parameter order is (id,
    // text), matching the filter call.
    String ret = text;
    for (PortalPolicyFilter ppf : getPolicyFilters()) {
      try {
        ret = ppf.getDescriptiveURLId(id, ret);
      } catch (Exception e) {
        handleException(e, ppf);
      }
    }
    return ret;
  }

  /**
   * Get the descriptive URL language associated with the current id.
   * 
   * @param lang the :lang part of a descriptive URL.
   * @param id the id associated with the parameters.
   * @return the language on use.
   */
  public String getDescriptiveURLLanguage(String id, String lang) {
    // Only lang is chained; id goes unchanged to every filter.
    String ret = lang;
    for (PortalPolicyFilter ppf : getPolicyFilters()) {
      try {
        ret = ppf.getDescriptiveURLLanguage(id, ret);
      } catch (Exception e) {
        handleException(e, ppf);
      }
    }
    return ret;
  }

  /**
   * Fill the descriptive URL parameters map.
   * 
   * @param paramsMap the descriptive URL map, each value will be used.
   * @param data the Data associated.
   */
  public void fillDescriptiveURLParamMap(Map<String, String> paramsMap, Data data) {
    // One map is filled by all filters in order, so a later filter can overwrite a key set by an
    // earlier one.
    for (PortalPolicyFilter ppf : getPolicyFilters()) {
      try {
        ppf.fillDescriptiveURLParameterMap(paramsMap, data);
      } catch (Exception e) {
        handleException(e, ppf);
      }
    }
  }

  /**
   * Manager method to get the value of a content field.
   * @param jcmsContext the jcms context.
   * @param fieldName the field name to return the value according to the data.
   * @param data the data to compute the field value for.
   * @param fieldValue the current field value.
   */
  public Object getFieldValue(JcmsJspContext jcmsContext, String fieldName,
                                      Data data,  Object fieldValue) {
    
    // Chained: each filter gets the value left by the previous one; with no filters, fieldValue
    // comes back unchanged.
    Object res = fieldValue;
    for (PortalPolicyFilter ppf : getPolicyFilters()) {
      try {
        res = ppf.getFieldValue(jcmsContext, fieldName, data, res);
      } catch (Exception e) {
        handleException(e, ppf);
      }
    }
    return res;
  }
  
  /**
   * @see #getFieldValue(JcmsJspContext, String, Data, Object)
   */
  public int getIntFieldValue(JcmsJspContext jcmsContext, String fieldName,
                              Data data, int fieldIntValue) {
    // Same chaining as getFieldValue, on a primitive int; a throwing filter leaves the previous
    // value.
    int res = fieldIntValue;
    for (PortalPolicyFilter ppf : getPolicyFilters()) {
      try {
        res = ppf.getIntFieldValue(jcmsContext, fieldName, data, res);
      } catch (Exception e) {
        handleException(e, ppf);
      }
    }
    return res;
  }

  /**
   * @see #getFieldValue(JcmsJspContext, String, Data, Object)
   */
  public long getLongFieldValue(JcmsJspContext jcmsContext, String fieldName,
                                   Data data, long fieldLongValue) {
    long res = fieldLongValue;
    for (PortalPolicyFilter ppf : getPolicyFilters()) {
      try {
        res = ppf.getLongFieldValue(jcmsContext, fieldName, data, res);
      } catch (Exception e) {
        handleException(e, ppf);
      }
    }
    return res;
  }

  /**
   * @see #getFieldValue(JcmsJspContext, String, Data, Object)
   */
  public double getDoubleFieldValue(JcmsJspContext jcmsContext, String fieldName,
                                    Data data, double fieldDoubleValue) {
    double res = fieldDoubleValue;
    for (PortalPolicyFilter ppf : getPolicyFilters()) {
      try {
        res = ppf.getDoubleFieldValue(jcmsContext, fieldName, data, res);
      } catch (Exception e) {
        handleException(e, ppf);
      }
    }
    return res;
  }

  /**
   * @see #getFieldValue(JcmsJspContext, String, Data, Object)
   */
  public boolean getBooleanFieldValue(JcmsJspContext jcmsContext, String fieldName,
                                         Data data, boolean fieldBooleanValue) {
    boolean res = fieldBooleanValue;
    for (PortalPolicyFilter ppf : getPolicyFilters()) {
      try {
        res = ppf.getBooleanFieldValue(jcmsContext, fieldName, data, res);
      } catch (Exception e) {
        handleException(e, ppf);
      }
    }
    return res;
  }

  /**
   * @see #getFieldValue(JcmsJspContext, String, Data, Object)
   */
  public TreeSet<Category> getCategoryFieldValue(JcmsJspContext jcmsContext, String fieldName,
                                                  Data data, TreeSet<Category> fieldCategoryValue) {
    // A filter may return a different set rather than change the one it receives, so callers
    // should use the returned set.
    TreeSet<Category> res = fieldCategoryValue;
    for (PortalPolicyFilter ppf : getPolicyFilters()) {
      try {
        res = ppf.getCategoryFieldValue(jcmsContext, fieldName, data, res);
      } catch (Exception e) {
        handleException(e, ppf);
      }
    }
    return res;
  }


  /**
   * Manager method for adding default HTTP headers
   * @param headers each value will be used for file head
   * @param currentURL the current url
   * @param jspContext the current jsp context
   * @see PortalPolicyFilter#initHeaders(Map, String, JcmsJspContext)
   */
  public void initHeaders(Map<String, String> headers, String currentURL, JcmsJspContext jspContext) {
    // All filters write into the same headers map, so the last filter to set a key wins.
    for (PortalPolicyFilter ppf : getPolicyFilters()) {
      try {
        ppf.initHeaders(headers, currentURL, jspContext);
      } catch (Exception e) {
        handleException(e, ppf);
      }
    }
  }

  /**
   * Manager method for setting up HTTP headers.
   * 
   * @param headers each value will be used for file head
   * @param currentURL the current url
   * @param jspContext the current jsp context
   */
  public void setupHeaders(Map<String, String> headers, String currentURL, JcmsJspContext jspContext) {
    for (PortalPolicyFilter ppf : getPolicyFilters()) {
      try {
        ppf.setupHeaders(headers, currentURL, jspContext);
      } catch (Exception e) {
        handleException(e, ppf);
      }
    }
  }

  /**
   * Manager method for getting a list of javascript files used within a given display context.
   * @param javaScriptURLSet the set to find all javascripts files to load
   * @param jspContext the current jsp context
   */
  public void initJavaScriptSet(Set<String> javaScriptURLSet, JcmsJspContext jspContext) {
    // Because a Set is used, a URL added by several filters is stored only once.
    for (PortalPolicyFilter ppf : getPolicyFilters()) {
      try {
        ppf.initJavaScriptSet(javaScriptURLSet, jspContext);
      } catch (Exception e) {
        handleException(e, ppf);
      }
    }
  }
  
  /**
   * Manager method for getting a list of javascript code fragment used within a given display context.
   * @param javaScriptCodeSet the set to find all mini java script code to load
   * @param jspContext the current jsp context
   */
  public void initJavaScriptCodeSet(Set<String> javaScriptCodeSet, JcmsJspContext jspContext) {
    for (PortalPolicyFilter ppf : getPolicyFilters()) {
      try {
        ppf.initJavaScriptCodeSet(javaScriptCodeSet, jspContext);
      } catch (Exception e) {
        handleException(e, ppf);
      }
    }
  }

}
