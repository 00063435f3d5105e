/*
 * Runs the integrity check of the data given as attribute and, when the check fails, writes a
 * warning icon whose tooltip holds the failure message. The tag never evaluates a body, and with
 * no data it prints nothing. Any exception from the check or the output is logged as a warning so
 * the page still renders.
 */
package com.daldator.jcms.taglib;

import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.ui.IconManager;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;

/**
 * Check the integrity of the Data, and display a icon if the Data has fail the check
 *
 */
public class CheckIntegrityTag extends TagSupport implements JcmsConstants{
  
  public static final String REVISION = "$Revision: 119523 $";
  
  private static final Logger logger = Logger.getLogger(CheckIntegrityTag.class);

  Data data;
  
  public void setData(Data data){
    this.data = data;
  }

  public int doStartTag() throws JspException {
    try{
      if (data == null){
        return SKIP_BODY;
      } else {
        ControllerStatus controllerStatus = data.checkIntegrity();
        if (controllerStatus.hasFailed()){
          printIcon(controllerStatus);
        }
      }
    } catch (Exception e){
      logger.warn("CheckIntegrityTag: ", e);
    }
    return SKIP_BODY;
  }

  public int doEndTag() {
    return EVAL_PAGE;
  }
  
  void printIcon(ControllerStatus controllerStatus) throws IOException {
    // The message language comes from the userLang request attribute, which is null when nothing
    // set it.
    String entry = (String)pageContext.getRequest().getAttribute("userLang");
    pageContext.getOut().print(IconManager.getInstance().getHtmlIcon("warning","", controllerStatus.getMessage(entry),"ctxTooltipMenu"));
  }

}
