/*
 * Shared constants for reading, writing and compiling type definitions. They cover file and
 * directory names, XML tag and element names, and double-underscore markers that flag new or
 * updated types and fields. Three integer change levels rise from none to JSP to class.
 */
package com.daldator.jcms;

/**
 * This interface groups common constants that are used to
 * parse, generate and compile Types.
 *
 */
public interface TypeConstants {
  public static final String TYPES_XML = "types.xml";
  public static final String TYPES_DIR = "types/";
  public static final String OLD_TYPES_DIR = "oldTypes/";

  public static final String EXTENSIONS_XML   = "extensions.xml";

  public static final String TEMPLATES_SUFFIX = "-templates";
  // Package name for generated stuff
  public static final String PACKAGE_NAME = "generated";

  public static final String LINK_INDEX_LISTENER = "LinkIndexListener";
  public static final String FILE_INDEX_LISTENER = "FileIndexListener";

  public static final String TEMPLATES_TAG = "templates";
  public static final String TEMPLATE_TAG = "template";

  public static final String TYPE_ELT = "type";
  public static final String FIELDS_ELT = "fields";
  public static final String FIELD_ELT = "field";

  public static final String TITLE_ELT = "title";

  public static final String DISPLAY_TPLT_TAG = "displayTemplate";
  public static final String QUERY_TPLT_TAG   = "queryTemplate";

  public static final String TABS_ELT = "tabs";
  public static final String TAB_ELT = "tab";

  /**
   * These marker strings all use the double-underscore form.
   */
  public static final String TYPE_NEW_MARK = "__type_new__";
  public static final String TYPE_UPDATED_MARK = "__type_updated__";
  public static final String TYPE_FORCE_UPDATE_MARK = "__type_force_update__";
  public static final String FIELD_NEW_MARK = "__field_new__";
  public static final String FIELD_UPDATED_MARK = "__field_updated__";

  /**
   * The change levels are ordered 0, 1 and 2, so two levels can be compared by their numbers.
   */
  public static final int CHANGE_LEVEL_NONE = 0;
  public static final int CHANGE_LEVEL_JSP = 1;
  public static final int CHANGE_LEVEL_CLASS = 2;

}
