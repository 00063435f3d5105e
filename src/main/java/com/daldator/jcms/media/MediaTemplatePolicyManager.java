package com.daldator.jcms.media;

import com.daldator.jcms.Data;
import com.daldator.jcms.policy.AbstractPolicyManager;
import com.daldator.jcms.policy.MediaTemplatePolicyFilter;

import org.apache.log4j.Logger;

/**
 * Singleton holding a list of {@link MediaTemplatePolicyFilter}. Each policy
 * filter is executed sequentially.
 */
public final class MediaTemplatePolicyManager extends AbstractPolicyManager<MediaTemplatePolicyFilter> {

  public static final String REVISION   = "$Revision: 118678 $";

  private static Logger      LOGGER     = Logger.getLogger(MediaTemplatePolicyManager.class);

  private static final MediaTemplatePolicyManager SINGLETON  = new MediaTemplatePolicyManager();

  private MediaTemplatePolicyManager() {
  }

  public static final MediaTemplatePolicyManager getInstance() {
    return SINGLETON;
  }

  // ================== XML persistence

  @Override
  protected String getStatusXmlTagName() {
    // Tag name under which these filters appear in the policy status XML.
    return "media-template-policy-filter";
  }

  /**
   * Apply all the filters for media template using the specified parameters
   * 
   * @param mediaTemplatePath (nullable) media template path before execution of
   *          policy filters
   * @param templateName (nullable) name of the template used to display the
   *          media
   * @param mediaSource (not null) Media source (URL or File Path)
   * @param mediaContentType (nullable) Media content type if known
   * @return the generated media template path or mediaTemplatePath if no media
   *         template has been generated
   */
  public String getMediaTemplatePath(String mediaTemplatePath,
                                     String templateName,
                                     String mediaSource,
                                     String mediaContentType) {
    // Filters run in order, each receiving the previous filter's result, so the last filter's
    // return value wins. A filter returning null discards earlier results.
    String result = mediaTemplatePath;
    for (MediaTemplatePolicyFilter filter : getPolicyFilters()) {
      try {
        result = filter.getMediaTemplatePath(result, templateName, mediaSource, mediaContentType);
      } catch (Exception e) {
        // A failing filter leaves the result as it was, and the remaining filters still run.
        handleException(e, filter);
      }
    }
    return result;
  }

  /**
   * Apply all the filters for media template using the specified parameters
   * 
   * @param mediaTemplatePath (nullable) media template path before execution of
   *          policy filters
   * @param templateName (nullable) name of the template used to display the
   *          media
   * @param data (not null) the related Data
   * @return the generated media template path or mediaTemplatePath if no media
   *         template has been generated
   */
  public String getMediaTemplatePath(String mediaTemplatePath, String templateName, Data data) {
    // Same chaining rule as the source-based overload, applied to a Data.
    String result = mediaTemplatePath;
    for (MediaTemplatePolicyFilter filter : getPolicyFilters()) {
      try {
        result = filter.getMediaTemplatePath(result, templateName, data);
      } catch (Exception e) {
        handleException(e, filter);
      }
    }
    return result;
  }

}
