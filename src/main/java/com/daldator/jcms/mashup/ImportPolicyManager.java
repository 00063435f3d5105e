/*
 * Singleton that runs the registered ImportPolicyFilter instances around an import, taking the
 * filters from the base class's getPolicyFilters. beforeImportData lets any filter cancel the
 * import by returning false, while afterImportData notifies every filter in turn. In both hooks an
 * exception from one filter goes to handleException and the loop moves on to the next filter.
 */
package com.daldator.jcms.mashup;

import com.daldator.jcms.policy.AbstractPolicyManager;
import com.daldator.jcms.policy.ImportPolicyFilter;

import java.util.Map;

import org.jdom.Document;

/**
 * Filter Manager used by mashup to handle import filter.
 */
public class ImportPolicyManager extends AbstractPolicyManager<ImportPolicyFilter> {

  /*--------------------------------------------------------------------------------------------
   (  Attributes 
   ;-------------------------------------------------------------------------------------------*/
    
  // Singleton
  private static final ImportPolicyManager SINGLETON = new ImportPolicyManager();
  
  /*--------------------------------------------------------------------------------------------
   (  Constructor 
   ;-------------------------------------------------------------------------------------------*/
  
  private ImportPolicyManager() {}
  
  /*--------------------------------------------------------------------------------------------
   (  Static methods
   ;-------------------------------------------------------------------------------------------*/

  /**
   * Get the singleton.
   * 
   * @return the singleton
   */
  public final static ImportPolicyManager getInstance() {
    return SINGLETON;
  }
  
  /*--------------------------------------------------------------------------------------------
   (  Management Methods 
   ;-------------------------------------------------------------------------------------------*/
  
  @Override
  protected String getStatusXmlTagName() {
    // Returned to the base class as this manager's status XML tag name.
    return "import-policy-filter";
  }

  /*--------------------------------------------------------------------------------------------
   (  doAction
   ;-------------------------------------------------------------------------------------------*/
  
  public boolean beforeImportData(Document doc, ImportOptions options, ImportStatus status, Map jdomById) {
    for (ImportPolicyFilter filter : getPolicyFilters()) {
      try {
        // The first filter returning false ends the loop: with filters A, B and C, if B returns
        // false then C is never called and the result is false.
        if (!filter.beforeImportData(doc, options, status, jdomById)) return false;
      } catch(Exception ex){
        // A throwing filter is handled and skipped, so it counts as not cancelling the import.
        handleException(ex, filter);
      }
    }
    // True when there are no filters or none of them returned false.
    return true;
  }
  
  public void afterImportData(Document doc, ImportOptions options, ImportStatus status, Map jdomById) {
    for (ImportPolicyFilter filter : getPolicyFilters()) {
      try {
        // Every filter is called regardless of what the others do, since there is no return value
        // to stop on.
        filter.afterImportData(doc, options, status, jdomById);
      } catch(Exception ex){
        handleException(ex, filter);
      }
    }
  }

}
