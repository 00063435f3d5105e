package com.daldator.jcms;

import com.daldator.util.Util;

import java.util.ArrayList;

/** Return status of a controller */
public class ControllerStatus implements JcmsConstants {

  public static final String REVISION = "$Revision: 113984 $";

  String prop = "";

  String msg = null;

  Object[] propParams;

  int topic = 1;

  boolean isForbidden = false;

  /**
   * A new status counts as failed. Only OK clears this flag, and FORBIDDEN also counts as failed.
   */
  boolean hasFailed = true;
  
  ArrayList<ControllerStatus> nestedStatusList = null;

  public ControllerStatus() {}

  public ControllerStatus(int topic) {
    this.topic = topic;
  }

  public ControllerStatus(String msg) {
    this.msg = msg;
  }

  /** Returns {@code true} if returned request authorization is FORBIDDEN */
  public boolean isForbidden() {
    return isForbidden;
  }

  /** Returns {@code true} if returned request authorization failed */
  public boolean hasFailed() {
    return hasFailed;
  }

  /** Returns {@code true} if returned request authorization has not failed */
  public boolean isOK() {
    return !hasFailed;
  }

  public void setProp(String prop, Object... p) {
    this.prop = prop;
    this.propParams = p;
  }

  /**  @return Error message property key */
  public String getProp() {
    return prop;
  }

  /**  @return Error message property key parameters */
  public Object[] getPropParams() {
    return propParams;
  }

  /**  @return Formatted error message in given lang */
  public String getMessage(String lang) {
    // An explicit message takes precedence over the property key lookup.
    String baseMsg = msg != null ? msg : JcmsUtil.glp(lang, prop, propParams);
    if (Util.isEmpty(nestedStatusList)) {
      return baseMsg;
    }

    StringBuffer sb = new StringBuffer(baseMsg.length() + 1024);
    // With an empty base message, the heading and ": " are left out and only the HTML list is
    // produced. Nested statuses are rendered recursively.
    if (Util.notEmpty(baseMsg)) {
      sb.append(baseMsg);
      sb.append(": \n");
    }
    
    sb.append("<ul class='list-unstyled'>\n");
    for (ControllerStatus nested : nestedStatusList) {
      sb.append(" <li>");
      sb.append(nested.getMessage(lang));
      sb.append(" </li>\n");
    }
    sb.append("</ul>\n");
    
    return sb.toString();
  }


  /** Sets the message of this ControllerStatus, forcing its value */
  public void setMessage(String msg) {
    this.msg = msg;
  }

  /** @return topic associated with this control */
  public int getTopic() {
    return topic;
  }

  /** Register topic for this control */
  public void setTopic(int topic) {
    this.topic = topic;
  }

  @Override
  public String toString() {
    // Requires an initialized Channel for its language.
    return getMessage(Channel.getChannel().getLanguage());
  }

  /**
   * OK and FORBIDDEN are shared instances, so setMessage or addNestedStatus on them affects every
   * caller.
   */
  public static final ControllerStatus OK = new ControllerStatus();
  public static final ControllerStatus FORBIDDEN = new ControllerStatus();

  static {
    OK.msg = "OK";
    OK.hasFailed = false;

    FORBIDDEN.msg = "FORBIDDEN";
    FORBIDDEN.isForbidden = true;
  }

  /**
   * @return list of {@link ControllerStatus} nested by current one
   */
  public ArrayList<ControllerStatus> getNestedStatusList() {
    return nestedStatusList;
  }

  /**
   * add a nested ControllerStatus 
   * @param nestedStatus the status to nest, ignored if null
   */
  public void addNestedStatus(ControllerStatus nestedStatus) {
    // The list is created lazily, so getNestedStatusList returns null until the first non-null
    // status is added.
    if (nestedStatus != null) {
      if (nestedStatusList == null) {
        nestedStatusList = new ArrayList<ControllerStatus>();
      }
      nestedStatusList.add(nestedStatus);
    }
  }

}
