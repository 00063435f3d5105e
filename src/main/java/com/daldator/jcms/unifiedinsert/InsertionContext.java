/*
 * Pairs a unified-insert configuration id with an AJAX JSP context, and registers the page scripts
 * the insert menu needs. The static addScripts always adds the base unified-insert script, then
 * any extra scripts named by a request attribute.
 */
package com.daldator.jcms.unifiedinsert;

import com.daldator.jcms.ajax.JcmsJspAjaxContext;
import com.daldator.jcms.context.JcmsJspContext;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

public class InsertionContext extends JcmsJspAjaxContext{

  private static final long serialVersionUID = 1L;

  public static final String UNIFIED_INSERT_ATTR              = "UnifiedInsert";
  public static final String UNIFIED_INSERT_TRIGGER_CLASS_ATTR = "UnifiedInsert_Trigger_Class";
  public static final String UNIFIED_INSERT_SCRIPTS_ATTR      = "UnifiedInsert_Scripts";
  
  private String configurationId;
  
  /**
   * Built without a wrapped JSP context; the handler takes this path for mock requests.
   */
  public InsertionContext(String configurationId) {
    this.configurationId = configurationId;    
  }
  
  public InsertionContext(String configurationId, JcmsJspContext ctx) {
    super(ctx);
    this.configurationId = configurationId;
  }
  
  public String getConfigurationId() {
    return configurationId;
  }
  
  public static void addScripts(JcmsJspContext pageContext, HttpServletRequest request) {
    pageContext.addJavaScript("js/daldator/ux/daldator-unifiedinsert.js");
    // The attribute may hold one script path, a collection of paths or an array of paths. Any
    // other type, or no attribute, adds nothing beyond the base script.
    Object extraScripts = request.getAttribute(InsertionContext.UNIFIED_INSERT_SCRIPTS_ATTR);
    if(extraScripts != null) {
      if (extraScripts instanceof String) {
        pageContext.addJavaScript((String)extraScripts);
      } else if (extraScripts instanceof Collection) {
        pageContext.addJavaScript((Collection<String>)extraScripts);
      } else if (extraScripts instanceof String[]) {
        pageContext.addJavaScript((String[])extraScripts);
      }
    }
  }
}
