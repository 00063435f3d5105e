package com.daldator.jcms.wiki;

import com.daldator.jcms.policy.AbstractPolicyManager;
import com.daldator.jcms.policy.WikiPolicyFilter;
import com.daldator.jcms.widget.WikiToolbar;

import java.util.Locale;

/**
 * This class manages policy filters related to wiki rendering.
 */
public class WikiPolicyManager extends AbstractPolicyManager<WikiPolicyFilter> {
  private static final WikiPolicyManager SINGLETON = new WikiPolicyManager();
  
  private WikiPolicyManager() {}

  /**
   * Returns an instance of the PolicyManager
   */
  public static final WikiPolicyManager getInstance() {
    return SINGLETON;
  }
  
  @Override
  protected String getStatusXmlTagName() {
    return "wiki-policy-filter";
  }

  /**
   * Run each defined filter on wiki code.
   * Filters are run before any rendering process.
   *
   * @param wiki wiki code to filter.
   * @param loc locale of the user as we got it but can be null.
   * @param hints additional hints of the rendering context.
   *
   * @return filtered wiki code.
   */
  public String beforeRendering(String wiki, Locale loc, WikiRenderingHints hints) {
    String wikiWorkingCopy = wiki;

    for (WikiPolicyFilter filter: getPolicyFilters()) {
      try {
        wikiWorkingCopy = filter.beforeRendering(wikiWorkingCopy, loc, hints);
      } catch (Exception e) {
        handleException(e, filter);
      }
    }
    return wikiWorkingCopy;
  }
  
  /**
   * Run each defined filter on wiki code.
   * Filters are run after any rendering process.
   *
   * @param wiki wiki code to filter.
   * @param loc locale of the user as we got it but can be null.
   * @param hints additional hints of the rendering context.
   *
   * @return filtered wiki code.
   */
  public String afterRendering(String wiki, Locale loc, WikiRenderingHints hints) {
    String wikiWorkingCopy = wiki;
    
    for (WikiPolicyFilter filter: getPolicyFilters()) {
      try {
        wikiWorkingCopy = filter.afterRendering(wikiWorkingCopy, loc, hints);
      } catch (Exception e) {
        handleException(e, filter);
      }
    } 
    return wikiWorkingCopy;
  }

  
  /**
   * Extends wiki toolbar with policy filters.
   * @param tb WikiToolbar to extend.
   * @param sb StringBuffer use to build HTML.
   */
  public void handleWikiToolbar(WikiToolbar tb, StringBuffer sb) {
    for (WikiPolicyFilter filter: getPolicyFilters()) {
      try {
        filter.handleWikiToolbar(tb, sb);
      } catch (Exception e) {
        handleException(e, filter);
      }
    }
  }
  
}
