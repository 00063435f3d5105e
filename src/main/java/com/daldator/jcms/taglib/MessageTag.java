/*
 * Shows a message box by including the "message" resource through IncludeTag, unless another
 * resource is set. setContext passes the message fields to it under their own names, and clean()
 * restores the defaults.
 */
package com.daldator.jcms.taglib;

import com.daldator.jcms.context.MessageLevel;

import java.util.Map;

import javax.servlet.jsp.JspException;

public class MessageTag extends IncludeTag {

  private static final long serialVersionUID = 1L;

  private String msg;
  private String title;
  private MessageLevel level;

  private boolean dismissable = true;

  private String css;

  /**
   * Element name used to wrap the title; "div" unless set.
   */
  private String titleTag = "div";

  @Override
  public int doStartTag() throws JspException {
    // Falls back to the "message" resource only when no resource was set.
    if (getResource() == null) {
      setResource("message");
    }
    return super.doStartTag();
  }

  @Override
  public void setContext(Map<String, Object> context, String usageName) {
    super.setContext(context, usageName);

    context.put("msg", msg);
    context.put("title", title);
    context.put("level", level);
    context.put("dismissable", dismissable);
    context.put("css", css);
    context.put("titleTag", titleTag);
  }

  @Override
  public void clean() {
    // Defaults here match the field initialisers: dismissable true and titleTag "div".
    super.clean();
    msg = null;
    title = null;
    level = null;
    dismissable = true;
    css = null;
    titleTag = "div";
  }

  public String getMsg() {
    return msg;
  }

  public void setMsg(String msg) {
    this.msg = msg;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public MessageLevel getLevel() {
    return level;
  }

  public void setLevel(MessageLevel level) {
    this.level = level;
  }

  public boolean isDismissable() {
    return dismissable;
  }

  public void setDismissable(boolean dismissable) {
    this.dismissable = dismissable;
  }

  public void setTitleTag(String titleTag) {
    this.titleTag = titleTag;
  }

  public String getCss() {
    return css;
  }

  public void setCss(String css) {
    this.css = css;
  }

}
