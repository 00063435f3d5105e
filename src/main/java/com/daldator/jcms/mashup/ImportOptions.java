/*
 * Holds the settings for one import run: flags for files, categories, local import, self-import
 * and milestone, the author and workspace, plus an open map of extra named options. Every setter
 * and the add and remove methods return this, so calls can be chained when building options.
 * toString gives a one-line summary of these settings.
 */
package com.daldator.jcms.mashup;

import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.workspace.Workspace;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ImportOptions {

  public static final String            REVISION      = "$Revision: 135984 $";
  
  /**
   * Files and categories are imported by default; local import, self-import and milestone default
   * to off, and author and workspace start null.
   */
  private boolean                       importFiles      = true;
  private boolean                       importCategories = true;
  private boolean                       importAsLocal    = false;
  private Member                        importAuthor;
  private Workspace                     importWorkspace;
  
  private boolean                       selfImport       = false;
  private boolean                       appendMilestone  = false;
  
  /** Use of an LinkedHashMap in order to get persistent entry order when iterating */
  private HashMap<String, ? super Object> optionMap       = new LinkedHashMap<String, Object>();

  /*--------------------------------------------------------------------------------------------
   (  Build 
   ;-------------------------------------------------------------------------------------------*/
  
  @Override
  public String toString() {
    // A copy is filtered so the real options are untouched; the raw LinkedHashMap constructor
    // keeps entry order.
    Map<String, Object> map = new LinkedHashMap(optionMap);
    // Nested ImportOptions values are left out of the summary, since printing one that is this
    // object would recurse without end.
    map.values().removeIf(value -> value instanceof ImportOptions );
    // The summary covers the flags, author, workspace and map, but not appendMilestone.
    return   "[importFiles: " + importFiles + "] "                
           + "[importCategories: " + importCategories + "] "      
           + "[importAsLocal: " + importAsLocal + "] "            
           + "[importAuthor: " + JcmsUtil.dataToString(importAuthor) + "] " 
           + "[importWorkspace: " + JcmsUtil.dataToString(importWorkspace) + "] "        
           + "[selfImport: " + selfImport + "] "     
           + "[optionMap: " + map + "]";
  }

  
  /*--------------------------------------------------------------------------------------------
   (  Accessors 
   ;-------------------------------------------------------------------------------------------*/
   
  public Workspace getImportWorkspace() {
    return importWorkspace;
  }

  public ImportOptions setImportWorkspace(Workspace importWs) {
    this.importWorkspace = importWs;
    return this;
  }

  public Member getImportAuthor() {
    return importAuthor;
  }

  public ImportOptions setImportAuthor(Member importUserProfile) {
    this.importAuthor = importUserProfile;
    return this;
  }

  public boolean isImportFiles() {
    return importFiles;
  }

  public ImportOptions setImportFiles(boolean importMedia) {
    this.importFiles = importMedia;
    return this;
  }

  public boolean isImportCategories() {
    return importCategories;
  }

  public ImportOptions setImportCategories(boolean importCat) {
    this.importCategories = importCat;
    return this;
  }
  
  public boolean isImportAsLocal() {
    return importAsLocal;
  }

  public ImportOptions setImportAsLocal(boolean importAsLocal) {
    this.importAsLocal = importAsLocal;
    return this;
  }
  
  public ImportOptions addOption(String key, Object value) {
    // A repeated key replaces the earlier value, keeping the key's original position in the
    // iteration order.
    optionMap.put(key, value);
    return this;
  }
  
  public ImportOptions removeOption(String key) {
    optionMap.remove(key);
    return this;
  }
  
  public Object getOption(String key) {
    return optionMap.get(key);
  }
  
  /**
   * Returns the live map rather than a copy, so changes made through it alter these options.
   */
  public Map getOptionMap() {
    return optionMap;
  }
  
  public boolean isAppendMilestone() {
    return appendMilestone;
  }

  public ImportOptions setAppendMilestone(boolean appendMilestone) {
    this.appendMilestone = appendMilestone;
    return this;
  }
  
  public ImportOptions setSelfImport(boolean selfImport) {
    this.selfImport = selfImport;
    return this;
  }
  
  public boolean isSelfImport() {
    return selfImport;
  }

}
