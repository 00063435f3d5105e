package com.daldator.jcms.uicomponent;

/**
 * Usages of the default display templates of a type. A template entry is named by its usage and
 * its internal name, e.g. FULL + ".default" is "full.default".
 *
 * @see com.daldator.jcms.TypeEntry#getDefaultTypeTemplateEntryMap(String, String)
 */
public final class TypeEntryDefaultTemplates {

  /** Usage of the full display of a publication. */
  public static final String FULL = "full";

  /**
   * Usage of the display of a publication in the body of an application. A type without such a
   * template falls back to its FULL + ".default" template.
   */
  public static final String APP_BODY = "appBody";

  private TypeEntryDefaultTemplates() {
  }

}
