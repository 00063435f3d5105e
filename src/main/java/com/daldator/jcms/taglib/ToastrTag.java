/*
 * Renders the "toastr" include resource for a notification message, passing the message, its level
 * and an option map to the included page through the context. Before rendering, the caller's
 * options are merged over a default that places the notification at top center.
 */
package com.daldator.jcms.taglib;

import com.daldator.jcms.context.MessageLevel;
import com.daldator.util.Util;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.JspException;

/**
 * {@code <daldator:toastr>} tag.
 */
public class ToastrTag extends IncludeTag {

  public static final String REVISION = "$Revision: 75168 $";

  
  private static final long serialVersionUID = 1L;

  
  //--------ATTRIBUTES--------//
  
  private String message;
  
  /**
   * Holds the caller's options before doStartTag and the merged map afterwards.
   */
  private Map<String, ? extends Object> optionMap;
  
  private MessageLevel level;

  
  //--------CONSTRUCTOR--------//
  
  public ToastrTag() {
    super();
  }

  //--------INTERNAL METHODS---------//
  
  public void clean() {
    // Clears the parent's state before this tag's own fields, so the next use starts without a
    // previous message or options.
    super.clean();
    this.message = null;
    this.optionMap = null;
    this.level = null;
  }

  public void setContext(Map<String, Object> context, String iid) {
    // The three values are added under fixed keys after the parent has filled the context.
    super.setContext(context, iid);
    context.put("message", this.message);
    context.put("optionMap", this.optionMap);
    context.put("level", this.level);
  }
  
  public int doStartTag() throws JspException {
    // A page can set another resource; only when none is set is the default used.
    if (getResource() == null) {
      setResource("toastr");
    }

    Map<String, Object> defaultOptionMap = new HashMap<>();
    defaultOptionMap.put("positionClass", "toast-top-center");

    if (Util.isEmpty(this.optionMap)) {
      this.optionMap = defaultOptionMap;
    } else {
      // Caller options override the default, e.g. {positionClass: "toast-bottom-right"} replaces
      // "toast-top-center", while other caller keys are simply added.
      defaultOptionMap.putAll(this.optionMap);
      this.optionMap = defaultOptionMap;
    }

    return super.doStartTag();
  }

  //--------GETTERS / SETTERS--------//
  
  public String getMessage() {
    return this.message;
  }
  
  public void setMessage(String message) {
    this.message = message;
  }

  public Map<String, ? extends Object> getOptionMap() {
    return optionMap;
  }

  public void setOptionMap(Map<String, ? extends Object> optionMap) {
    this.optionMap = optionMap;
  }

  public MessageLevel getLevel() {
    return level;
  }

  public void setLevel(MessageLevel level) {
    this.level = level;
  }
}
