package com.daldator.jcms.taglib;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.Member;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.workspace.Workspace;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Generic widget for forms.
 *
 */
public abstract class FormWidgetTag extends TagSupport implements JcmsConstants {

  public static final String REVISION = "$Revision: 27753 $";

  protected String formName = "editForm";

  protected String widgetName = "input";

  protected int formElementCount = -1;

  protected String css = "";

  protected String contextPath = "";

  protected Channel channel = null;

  protected String userLang = null;

  protected Member loggedMember = null;

  protected Workspace workspace = null;

  protected JcmsJspContext jcmsContext = null;

  public FormWidgetTag() {
    super();
  }
  
  /**
   * Sets the name of the form
   * @param formName form name
   */
  public void setFormName(String formName) {
    this.formName = formName;
  }

  /**
   * Sets the name of the widget
   * @param widgetName widget name
   */
  public void setWidgetName(String widgetName) {
    this.widgetName = widgetName;
  }
  
  /**
   * Sets the form element count, written back to the jcmsContext on clean
   * @param formElementCount form element count
   */
  public void setFormElementCount(int formElementCount) {
    this.formElementCount = formElementCount;
  }
  
  /**
   * Sets the css class for the tag generated
   * @param css css class name
   */
  public void setCss(String css) {
    this.css = css;
  }

  protected void clean() {
    jcmsContext.setFormElementCount(this.formElementCount);
    this.formName = "editForm";
    this.widgetName = "input";
    this.formElementCount = -1;
    this.css = "";
    this.contextPath = "";
    channel = null;
    userLang = null;
    loggedMember = null;
    workspace = null;
    jcmsContext = null;
  }

  /*
   * (non-Javadoc)
   * @see javax.servlet.jsp.tagext.TagSupport#doStartTag()
   */
  @Override
  public int doStartTag() throws JspException {
    jcmsContext = (JcmsJspContext) pageContext.getRequest().getAttribute("jcmsContext");
    if(jcmsContext.getPageContext() != pageContext) {
      jcmsContext = new JcmsJspContext(pageContext);
    }
    channel = Channel.getChannel();
    loggedMember = jcmsContext.getLoggedMember();
    workspace = jcmsContext.getWorkspace();
    userLang = jcmsContext.getUserLang();
    contextPath = jcmsContext.getContextPath();
    
    if(formElementCount == -1) {
      formElementCount = jcmsContext.getFormElementCount();
    }

    return SKIP_BODY;
  }

  /*
   * (non-Javadoc)
   * @see javax.servlet.jsp.tagext.TagSupport#doEndTag()
   */
  @Override
  public int doEndTag() {
    return EVAL_PAGE;
  }
}
