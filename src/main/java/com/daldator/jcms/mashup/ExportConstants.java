package com.daldator.jcms.mashup;

/**
 * Paths here are relative to the channel data path; the export directory is created by
 * ExportManager.init.
 */
public interface ExportConstants extends MashupConstants {
  
  public static final String REVISION = "$Revision: 20745 $";

  public static final String EXPORT_DIR = "mashup/export/";
  
  public static final String EXPORT_LOG_FILE = EXPORT_DIR + "export.log";
  
  /**
   * Value is split on spaces, tabs and commas; each entry is a regular expression matched against
   * the whole client IP.
   */
  public static final String EXPORT_IPFILTER_PROP = "export-mgr.ipfilter";

  /**
   *  Property for the configuration of the source URL to be added to the export.xml.
   *  The exported data should be able to be uniquely processed as previously exported by this source.
   *  At default, this property's value is <code>channel.getUrl()</code>.
   */
  public static final String EXPORT_SOURCE_URL_PROP = "export-mgr.source-url";
  
  /**
   *  Property for the configuration of the maximal exported data count for one export.
   *  At default, this property's value is no limit (<code>Integer.MAX_VALUE</code>).
   */
  public static final String EXPORT_MAX_DATA_PROP = "export-mgr.max-data";
  
  /**
   * Set to Boolean.TRUE on the QueryHandler of every query run for an export.
   */
  public static final String EXPORT_QH_ATTR = "daldator.export";

  /**
   * defines the data set provided to {@link ExportPolicyFilter}
   */
  public static final String EXPORT_POLICY_EXPORTSET = "exportset";

}
