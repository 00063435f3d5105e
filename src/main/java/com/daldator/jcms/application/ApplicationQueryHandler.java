/*
 * Backs the app store listing. Request values set the mode, sort mode, categories and search text,
 * then init fetches the applications once through ApplicationFetcher for the logged member.
 * getApplications only returns what init stored, so the setters must run before init.
 */
package com.daldator.jcms.application;

import com.daldator.jcms.application.json.Application;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.util.Util;

import java.util.Collection;

/**
 * Handler used to query installable application from a given member point of view<br>
 * By default, the handler is in ALL mode, with POPULARITY sort mode, and not filtered by Category
 * Application List is accessible through {@link #getApplications()}
 */
@SuppressWarnings("serial")
public class ApplicationQueryHandler extends JcmsFormHandler {

  
  public static final String ALL_TYPE_VALUE              = "ALL";
  public static final String APPSTORE_MODE_LANG_PROP_PREFIX = "appstore.mode.";

  protected ApplicationFetcher.Mode mode = ApplicationFetcher.Mode.ALL;
  protected String[] cids;
  protected ApplicationFetcher.SortMode sortMode = ApplicationFetcher.SortMode.POPULARITY;
  protected String appstoreSearch;

  private   boolean isApplicationsInitialized = false;
  protected Collection<Application> applications;
  
  public ApplicationFetcher.Mode getAvailableMode() {
    return mode;
  }
  
  public ApplicationFetcher.SortMode getAvailableSortMode() {
    return sortMode;
  }

  /**
   * valueOf throws IllegalArgumentException for an unknown name and NullPointerException for null.
   */
  public void setSortMode(String sortModeName) {
    sortMode = ApplicationFetcher.SortMode.valueOf(sortModeName);
  }
  
  public void setMode(String modeName) {
    mode = ApplicationFetcher.Mode.valueOf(modeName);
    // Categories only filter in ALL mode, so any other mode drops them; the order of the setMode
    // and setCids calls therefore matters.
    if(mode != ApplicationFetcher.Mode.ALL) {
      setCids(null);  
    }
  }

  public Collection<Application> getApplications() {
    return applications;
  }
  
  public String getAppstoreSearch() {
    return appstoreSearch;
  }
  
  public void setAppstoreSearch(String appstoreSearch) {
    this.appstoreSearch = appstoreSearch;
  }
  
  @Override
  protected void init() {
    super.init();
    initApplications();
  }
  
  /**
   * The flag makes repeated init calls reuse the first result instead of querying again.
   */
  private void initApplications() {
    
    // A text search always looks in all applications
    if(!isApplicationsInitialized) {
      // A non-empty search switches to ALL, because only that mode applies the text; categories
      // set earlier are kept.
      if (Util.notEmpty(getAppstoreSearch())) {
        setMode(ApplicationFetcher.Mode.ALL.toString());
      }
      applications = new ApplicationFetcher()
       .member(getLoggedMember())
       .sortMode(getAvailableSortMode())
       .mode(getAvailableMode())
       .text(getAppstoreSearch())
       .cids(getCids())
       .getApplications();
      
      isApplicationsInitialized = true;
    }
  }

  public String[] getCids() {
    return cids;
  }

  public void setCids(String[] cids) {
    this.cids = cids;
  }
  
  
}
