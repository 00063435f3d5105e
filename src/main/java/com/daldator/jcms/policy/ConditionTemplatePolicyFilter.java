/*
 * Hides a portal element according to login state by setting the request attribute
 * ShowPortalElement to false when a condition value matches the visitor: "isLogged" for a
 * logged-in visitor, "notLogged" for an anonymous one.
 */
package com.daldator.jcms.policy;

import com.daldator.jcms.Channel;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.util.Util;

public class ConditionTemplatePolicyFilter extends BasicTemplatePolicyFilter {

  
  @Override
  public void handleCondition(String[] conditionValues) {
    
    Channel channel = Channel.getChannel();
    JcmsJspContext ctx = (JcmsJspContext)channel.getCurrentJcmsContext();
    
    boolean isLogged = (ctx != null) && ctx.isLogged();
    
    // Without a context there is no request to mark, so nothing is hidden.
    if (ctx == null) {
      return;
    }

    if(Util.isEmpty(conditionValues)) {
      return;
    }
    
    // The first matching value sets the attribute and ends the method. For example, values {"",
    // "notLogged"} for an anonymous visitor skip the empty entry and set the attribute on the
    // second. When nothing matches, the attribute is left unset.
    for (int i = 0; i < conditionValues.length; i++) {
      
      if (!Util.isEmpty(conditionValues[i])) {
        
        if (isLogged && conditionValues[i].equals("isLogged")) {
          ctx.getRequest().setAttribute("ShowPortalElement", false);
          return;
        }
        
        if (!isLogged && conditionValues[i].equals("notLogged")) {
          ctx.getRequest().setAttribute("ShowPortalElement", false);
          return;
        }
        
      }
    }
    
  }

}
