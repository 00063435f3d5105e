package com.daldator.jcms.policy;

import com.daldator.jcms.Data;

public interface MediaTemplatePolicyFilter extends PolicyFilter {
  
  public static final String REVISION = "$Revision: 118678 $";  
  
  /**
   * Allows choosing an arbitrary media template for a Data. It can
   * be contextual (device, visitor, ...) or not.
   * The path should be relative to the context
   * 
   * @param mediaFamily media family used by the current media request (see MediaRegistry for documentation)
   * @param mediaName media name used by the current media request (see MediaRegistry for documentation)
   * @param data Data identifier
   * @param format Any supported format (vm or jsp)
   * @return The relative or absolute template path to use to render the Data
   */
  public String getMediaTemplatePath(String mediaFamily, String mediaName, String data, String format);
  
  /**
   * Allows choosing an arbitrary media template for a Data
   * The path should be relative to the context registered in the media registry
   * 
   * @param mediaFamily
   *          media family used by the current media request (see MediaRegistry
   *          for documentation)
   * @param mediaName 
   *          media name used by the current media request (see MediaRegistry
   *          for documentation)
   * @param data The Data object
   * @return The relative or absolute template path to use to render the Data
   */
  public String getMediaTemplatePath(String mediaFamily, String mediaName, Data data);
  
}
