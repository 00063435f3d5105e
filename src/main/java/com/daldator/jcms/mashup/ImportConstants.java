/*
 * Shared constants for the import manager: storage paths under the import directory, the alarm
 * manager name, property keys, attribute names and the numbered import steps.
 */
package com.daldator.jcms.mashup;

/**
 * Import mashup constants.
 */
public interface ImportConstants extends MashupConstants {

  public static final String IMPORT_DIR                   = "mashup/import/";
  /**
   * Paths are built by concatenation, e.g. IMPORT_LOG_FILE is "mashup/import/import.log" and
   * IMPORT_SOURCE_FILE is "mashup/import/sources/sources.prop".
   */
  public static final String IMPORT_LOG_FILE              = IMPORT_DIR + "import.log";
  public static final String IMPORT_SOURCES_DIR           = IMPORT_DIR + "sources/";
  public static final String IMPORT_SOURCE_FILE           = IMPORT_SOURCES_DIR + "sources.prop";
  public static final String IMPORT_ALARM_MGR             = "JCMS Import Manager";
  public static final int    IMPORT_LOG_MAX               = 20;
  
  public static final String IMPORT_ENABLED               = "import-mgr.enabled";
  /**
   * The "$id" prefix is kept literally in these three keys, unlike IMPORT_ENABLED and
   * IMPORT_SOURCE_PREFIX_PROP.
   */
  public static final String IMPORT_AUTHOR_PROP           = "$id.import-mgr.import-author";
  public static final String IMPORT_WS_PROP               = "$id.import-mgr.import-ws";
  public static final String IMPORT_ROOT_PROP             = "$id.import-mgr.import-root";
  public static final String IMPORT_SOURCE_PREFIX_PROP    = "import.source.";
  public static final String IMPORT_CATEGORY_DEFAULT      = "Import";
  
  public static final String IMPORT_DC_ATTR               = "daldator.import"; 
  public static final String IMPORT_JDOM_ELEMENT          = "daldator.import.jdom-elt";
  public static final String IMPORT_OPTIONS               = "daldator.import.options";
  public static final String IMPORT_DC_STEP               = "daldator.import.step";
  /**
   * Three distinct step values, 1 to 3; any code that compares or switches on steps depends on
   * them staying distinct.
   */
  public static final int    IMPORT_STEP_IMPORT           = 1;
  public static final int    IMPORT_STEP_UPDATE_REF       = 2;
  public static final int    IMPORT_STEP_CLEAN            = 3;
  
  public static final String IMPORT_OPTIONS_DC_CONTEXT    = "DC_CONTEXT";
  
}
