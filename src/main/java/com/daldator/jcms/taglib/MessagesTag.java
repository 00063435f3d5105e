/*
 * Renders the request's and session's pending messages as HTML divs and then removes each message
 * it rendered. doStartTag asks getJcmsMessages for the combined list and only calls
 * generateDisplay when that list is not empty. generateDisplay filters by the optional level and
 * by isSelected, wraps each kept message in a div styled for its level, and writes the result.
 * Subclasses can narrow the selection by overriding isSelected, or change the text by overriding
 * formatMessage.
 */
package com.daldator.jcms.taglib;

import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.context.JcmsMessage;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class MessagesTag extends TagSupport {

  protected JcmsJspContext jcmsContext = null;
  
  /**
   * A null level shows messages of every level; setLevel sets it from the tag attribute.
   */
  protected JcmsMessage.Level level;

  protected String infoClass;
  protected String infoStyle;

  protected String warnClass;
  protected String warnStyle;

  protected String errorClass;
  protected String errorStyle;

  protected String styleClass;

  protected String style;


  @Override
  public int doEndTag() {
    return EVAL_PAGE;
  }

  @Override
  public int doStartTag() throws JspException {

    // Get all messages
    List<JcmsMessage> jcmsMessages = getJcmsMessages();
    // With no messages nothing is written, but if messages exist and none pass the filter, an
    // empty wrapper div is still written.
    if (jcmsMessages.size() > 0) {
      generateDisplay(jcmsMessages);
    }
    return SKIP_BODY;
  }


  protected void generateDisplay(List<JcmsMessage> jcmsMessages) throws JspException {
    StringBuffer html = new StringBuffer();
    html.append("<div style='").append(style).append("' class='").append(styleClass).append("'>");
    // Rendered messages are collected here so they can be removed only after the HTML has been
    // written.
    List<JcmsMessage> msgsDisplayed = new LinkedList<JcmsMessage>();
    for (JcmsMessage msg : jcmsMessages) {
      JcmsMessage.Level dspLevel = msg.getLevel();
      // A message is shown when there is no level filter or its level equals the filter, and
      // isSelected also accepts it.
      if ((level == null || level.equals(dspLevel)) && isSelected(msg)) {
        html.append("<div ");
        // Levels other than INFO, WARN and ERROR get no style or class, leaving a bare div.
        addStyleAndClassToDiv(html, dspLevel);
        html.append(" >").append(formatMessage(msg)).append("</div>");
        msgsDisplayed.add(msg);
      }
    }
    html.append("</div>");
    // Removal follows the println, so if writing throws IOException the messages stay in the
    // request or session.
    try {
      pageContext.getOut().println(html.toString());
      for (JcmsMessage m : msgsDisplayed) {
        // This uses the jcmsContext that getJcmsMessages stored, so that method must run before
        // generateDisplay.
        JcmsContext.removeMessage(jcmsContext.getRequest(), m);
      }
    } catch (IOException e) {
      throw new JspException("ImageTag: " + e.getMessage());
    }
  }

  /**
   * Can be useful to encode if necessary.
   * 
   * @param jcmsMessage
   * @return
   */
  protected String formatMessage(JcmsMessage jcmsMessage) {
    StringBuilder sb = new StringBuilder();
    // For example, a message with id save and text Done is rendered as save:Done.
    sb.append(jcmsMessage.getId());
    sb.append(":");
    sb.append(jcmsMessage.getMessage());
    return sb.toString();
  }

  /**
   * This method allows to select (true) or not (false) an JcmsMessage to be
   * displayed
   * 
   * @param msg
   * @return
   */
  protected boolean isSelected(JcmsMessage msg) {
    // The default accepts every message.
    return true;
  }

  /**
   * Get application messages, from either the {@link JcmsContext} or the current
   * {@link HttpSession}
   * 
   * @return a list of {@link JcmsMessage}
   */
  protected List<JcmsMessage> getJcmsMessages() {
    // The context stored in the request is used only when it belongs to this page; otherwise a new
    // context is built around this pageContext.
    jcmsContext = (JcmsJspContext) pageContext.getRequest().getAttribute("jcmsContext");
    if(jcmsContext.getPageContext() != pageContext) {
      jcmsContext = new JcmsJspContext(pageContext);
    }
    
    // Request messages are added first and session messages after them, so request messages are
    // rendered first; a null list adds nothing.
    List<JcmsMessage> messagesList = new LinkedList<JcmsMessage>();

    // Try to get messages from the current context
    List<JcmsMessage> msgList = JcmsContext.getMsgList(jcmsContext.getRequest());
    if (msgList != null) {
      for (JcmsMessage m : msgList) {
        messagesList.add(m);
      }
    }

    // Try to get messages from the current session
    List<JcmsMessage> msgSessionList = JcmsContext.getMsgSessionList(jcmsContext.getRequest());
    if (msgSessionList != null) {
      for (JcmsMessage m : msgSessionList) {
        messagesList.add(m);
      }
    }

    return messagesList;
  }

  protected void addStyleAndClassToDiv(StringBuffer html, JcmsMessage.Level dspLevel) {

    if (JcmsMessage.Level.INFO.equals(dspLevel)) {
      if (!Util.isEmpty(infoStyle)) {
        html.append("style='").append(infoStyle).append("'");
      }
      if (!Util.isEmpty(infoClass)) {
        html.append("class='").append(infoClass).append("'");
      }
    } else if (JcmsMessage.Level.WARN.equals(dspLevel)) {
      if (!Util.isEmpty(warnStyle)) {
        html.append("style='").append(warnStyle).append("'");
      }
      if (!Util.isEmpty(warnClass)) {
        html.append("class='").append(warnClass).append("'");
      }
    } else if (JcmsMessage.Level.ERROR.equals(dspLevel)) {
      if (!Util.isEmpty(errorStyle)) {
        html.append("style='").append(errorStyle).append("'");
      }
      if (!Util.isEmpty(errorClass)) {
        html.append("class='").append(errorClass).append("'");
      }
    }
  }

  public void setStyleClass(String dspStyleClass) {
    this.styleClass = dspStyleClass;
  }

  public void setStyle(String dspStyle) {
    this.style = dspStyle;
  }

  public void setLevel(String dspLevel) {
    if (dspLevel == null) {
      this.level = null;
    } else {
      // The value is upper-cased before lookup, so warn maps to WARN; a name with no matching
      // constant makes Enum.valueOf throw IllegalArgumentException.
      this.level = JcmsMessage.Level.valueOf(dspLevel.toUpperCase());
    }
  }

  public void setInfoClass(String dspInfoClass) {
    this.infoClass = dspInfoClass;
  }

  public void setInfoStyle(String dspInfoStyle) {
    this.infoStyle = dspInfoStyle;
  }

  public void setWarnClass(String dspWarnClass) {
    this.warnClass = dspWarnClass;
  }

  public void setWarnStyle(String dspWarnStyle) {
    this.warnStyle = dspWarnStyle;
  }

  public void setErrorClass(String dspErrorClass) {
    this.errorClass = dspErrorClass;
  }

  public void setErrorStyle(String dspErrorStyle) {
    this.errorStyle = dspErrorStyle;
  }

}
