/*
 * Renders a button as a buffered body tag in three steps. doStartTag builds a Button from the tag
 * attributes, unless one was set directly, passing label, confirm text and title through
 * JcmsUtil.glp for the user's language, and writes its start HTML. doAfterBody copies the body to
 * the page, or the button's inner HTML when the body is empty, and records that it did so.
 * doEndTag writes the inner HTML if no body was written, then the end HTML, and calls clean so the
 * next use of the instance starts from defaults. In print view nothing is written, and subclasses
 * set the protected fields before calling super.doStartTag.
 */
package com.daldator.jcms.taglib.button;

import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.portlet.PortalManager;
import com.daldator.jcms.uicomponent.Button;
import com.daldator.jcms.uicomponent.DataAttribute;
import com.daldator.util.Util;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.log4j.Logger;

/**
  * Jsp Tag use to display a button
  */
public class ButtonTag extends BodyTagSupport  {

  private static final long serialVersionUID = 1L;

  private static final Logger logger = Logger.getLogger(ButtonTag.class);

  // Button tag arguments

  protected String label = "";

  protected String css = "";

  protected String icon = "";

  protected String iconSuffix = "";

  protected Button.ButtonType buttonType = Button.DEFAULT_BUTTON_TYPE;

  protected DataAttribute dataAttribute = null;

  protected String htmlAttributes = "";

  protected boolean confirm = false;

  protected String confirmText = "";

  protected String url = "";

  /**
   * When set through setButton, this Button is rendered as is, and the other attributes are not
   * used to build it.
   */
  protected Button button;

  protected String title;

  protected String name = "";

  protected String value = "";

  private boolean addUrlAsHref = true;

  /**
   * Tells doEndTag whether the body or inner HTML was already written, so that content is not
   * written twice.
   */
  private boolean bodyWritten = false;

  protected void clean() {
    label = "";
    css = "";
    icon = "";
    iconSuffix = "";
    buttonType = Button.DEFAULT_BUTTON_TYPE;
    dataAttribute = null;
    htmlAttributes = "";
    confirm = false;
    confirmText = "";
    url = "";
    title = "";
    addUrlAsHref = true;
    button = null;
    name = "";
    value = "";
    bodyWritten = false;
  }

  @Override
  public int doStartTag() throws JspException {
    // The request must carry a jcmsContext attribute. It is reused only when it wraps this page
    // context; otherwise, as in an included page, a new one is built around the current page
    // context.
    JcmsJspContext jcmsContext = (JcmsJspContext) pageContext.getRequest().getAttribute("jcmsContext") ;
    if (jcmsContext.getPageContext() != pageContext) {
      jcmsContext = new JcmsJspContext(pageContext);
    }
    String userLang = jcmsContext.getUserLang();
    // Print view renders nothing: clean sets button to null, so doEndTag also writes nothing.
    if (jcmsContext.isPrintView()) {
      clean();
      return SKIP_BODY;
    }

    try {
      JspWriter out = pageContext.getOut();

      if (Util.isEmpty(button)) {
        button = new Button.ButtonBuilder()
                .label(JcmsUtil.glp(userLang, label))
                .htmlAttributes(htmlAttributes)
                .css(css)
                .confirm(confirm)
                .confirmText(JcmsUtil.glp(userLang, confirmText))
                .addUrlAsHref(addUrlAsHref)
                .buttonType(buttonType)
                .dataAttribute(dataAttribute)
                .icon(icon)
                .title(JcmsUtil.glp(userLang, title))
                .iconSuffix(iconSuffix)
                .url(url)
                .name(name)
                .value(value)
                .build();
      }

      out.append(button.getStartHtml());

    } catch (IOException e) {
      // A write failure is printed into the page through PortalManager, and the tag carries on.
      printErrorMessage("ButtonTag : ", e, pageContext);
    }

    // Buffering hands the body to doAfterBody as BodyContent instead of writing it straight out.
    return EVAL_BODY_BUFFERED;
  }

  @Override
  public int doAfterBody() throws JspException {
    try {
      BodyContent bodyContent = getBodyContent();
      if (bodyContent == null) {
        return SKIP_BODY;
      }

      JspWriter enclosingWriter = bodyContent.getEnclosingWriter();
      String string = bodyContent.getString();

      // A non-empty body replaces the button's inner HTML, and an empty one falls back to it. Both
      // go to the enclosing writer, since the buffer itself is not sent to the page.
      if (Util.notEmpty(string)) {
        enclosingWriter.print(string);
      } else {
        enclosingWriter.print(button.getInnerHtml());
      }
      bodyWritten = true;
    } catch (Exception ex) {
      logger.warn(ex.getMessage(), ex);
      throw new JspException("ButtonTag: " + ex.getMessage(), ex);
    }

    // Any value other than EVAL_BODY_AGAIN ends body evaluation, so the body is processed once.
    return EVAL_BODY_INCLUDE;
  }

  @Override
  public int doEndTag() throws JspException {
    try {
      JspWriter out = pageContext.getOut();
      // Button is null when print view skipped building it. A tag without body never ran
      // doAfterBody, so its inner html is written here.
      if (button != null) {
        out.append(bodyWritten ? "" : button.getInnerHtml());
        out.append(button.getEndHtml());
      }
    } catch (IOException e) {
      printErrorMessage("ButtonTag : ", e, pageContext);
    }

    clean();

    return super.doEndTag();
  }

  /**
   * An IOException raised while printing the error is only logged, never rethrown.
   */
  public static void printErrorMessage(String message, Exception e, PageContext pageContext) {
    try {
      PortalManager.printPortletException(pageContext.getOut(), e, message, logger);
    } catch (IOException ex) {
      logger.warn("printErrorMessage: an exception occured: ", ex);
    }
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public void setCss(String css) {
    this.css = css;
  }

  public void setIcon(String icon) {
    this.icon = icon;
  }

  public void setIconSuffix(String iconSuffix) {
    this.iconSuffix = iconSuffix;
  }

  public void setButtonType(Button.ButtonType buttonType) {
    this.buttonType = buttonType;
  }

  public void setDataAttribute(DataAttribute dataAttribute) {
    this.dataAttribute = dataAttribute;
  }

  public void setHtmlAttributes(String htmlAttributes) {
    this.htmlAttributes = htmlAttributes;
  }

  public void setConfirm(boolean confirm) {
    this.confirm = confirm;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setConfirmText(String confirmText) {
    this.confirmText = confirmText;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public void setButton(Button button) {
    this.button = button;
  }

  public void setAddUrlAsHref(boolean addUrlAsHref) {
    this.addUrlAsHref = addUrlAsHref;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setValue(String value) {
    this.value = value;
  }

}
