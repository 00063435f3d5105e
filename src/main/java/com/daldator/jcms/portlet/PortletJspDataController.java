/*
 * Integrity check that, for data implementing PortletJspInterface, returns a failing checkJsp
 * status before running the inherited checks.
 */
package com.daldator.jcms.portlet;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;

public class PortletJspDataController extends BasicDataController {
  @Override
  public ControllerStatus checkIntegrity(Data d) {
    // Other data get only the inherited check.
    if (!(d instanceof PortletJspInterface)) {
      return super.checkIntegrity(d);
    }
    PortletJspInterface portletJsp = (PortletJspInterface) d;
    ControllerStatus myCtrlStatus = portletJsp.checkJsp(); 
    if (myCtrlStatus.hasFailed()) {
      return myCtrlStatus;
    }
    
    return super.checkIntegrity(d);
  }
}
