/*
 * Collects the settings of an ajax-refresh button through chained setters, and getDataAttributes
 * renders them as a DataAttribute. Simple settings become separate data entries. Options and
 * params are merged into one map that is written as JSON.
 */
package com.daldator.jcms.uicomponent;

import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * <pre>
 *  .addOption(AjaxRefreshOption.NO_SCROLL)
 *  .target("#id")
 *  .url(...)
 *  .params(params)
 *  .innerTarget(".container")
 * </pre>
 * 
 */
public class AjaxRefreshButtonDataAttribute {

  protected String             url;
  protected List<AjaxRefreshOption> ajaxRefreshOptions = new ArrayList<>();
  /**
   * Zero by default. Only positive values are written, so zero or a negative timeout leaves the
   * entry out.
   */
  protected int timeout ;
  protected Map<String, Object> params;
  protected String target;
  protected String innerTarget;
  /**
   * Written through getTargetPositionValue, so CLOSEST gives "closest". When null, the entry is
   * left out.
   */
  protected TargetPosition targetPosition;

  public DataAttribute getDataAttributes() {

    DataAttribute dataAttribute = new DataAttribute();
    // Always added, so even an unconfigured instance produces an ajax-refresh action.
    dataAttribute.addData("daldator-action", "ajax-refresh");

    if (Util.notEmpty(url)) {
      dataAttribute.addData("daldator-ajax-refresh-url", url);
    }

    if (Util.notEmpty(target)) {
      dataAttribute.addData("data-daldator-target", target);
    }
    
    if (Util.notEmpty(targetPosition)) {
      dataAttribute.addData("data-daldator-target-position", targetPosition.getTargetPositionValue());
    }
    
    if (Util.notEmpty(innerTarget)) {
      dataAttribute.addData("data-daldator-ajax-refresh-inner", innerTarget);
    }
    
    if (timeout > 0) {
      dataAttribute.addData("data-daldator-ajax-refresh-timeout", timeout);
    }
    
    // Options become boolean flags in one map. For example, NO_SCROLL plus SHOW_LOADER with params
    // {id=1} gives noscroll=true, waiting=true and params={id=1} before JSON conversion.
    Map<String, Object> options = new HashMap<>();
    if (Util.notEmpty(ajaxRefreshOptions)) {

      // A repeated option just puts the same flag again, so listing it twice has no further
      // effect.
      for (AjaxRefreshOption option : ajaxRefreshOptions) {
        if (option == AjaxRefreshOption.NO_HISTORY) {
          options.put("nohistory", true);
        }
        else if (option == AjaxRefreshOption.NO_SCROLL) {
          options.put("noscroll", true);
        }
        else if (option == AjaxRefreshOption.IS_FORM) {
          options.put("isform", true);
        }
        else if (option == AjaxRefreshOption.SHOW_LOADER) {
          options.put("waiting", true);
        }
        else if (option == AjaxRefreshOption.REPLACE_TARGET) {
          options.put("replaceTarget", true);
        }
        else if (option == AjaxRefreshOption.APPEND) {
          options.put("append", true);
        }
      }
    }

    if (Util.notEmpty(params)) {
      // The params map is nested whole under "params". Because the setter keeps the caller's
      // reference, changes the caller makes to it before this call are included.
      options.put("params", params);
    }

    // With no options and no params, no data-daldator-options attribute is written.
    if (Util.notEmpty(options)) {
      dataAttribute.addData("data-daldator-options", UIComponentsUtils.getJsonString(options));
    }

    return dataAttribute;

  }

  public AjaxRefreshButtonDataAttribute url(String url) {
    this.url = url;
    return this;
  }

  public AjaxRefreshButtonDataAttribute addOption(AjaxRefreshOption option) {
    // Options build up in call order, and nothing here removes them.
    ajaxRefreshOptions.add(option);
    return this;
  }

  public AjaxRefreshButtonDataAttribute timeout(int timeout) {
    this.timeout = timeout;
    return this;
  }

  public AjaxRefreshButtonDataAttribute params(Map<String, Object> params) {
    this.params = params;
    return this;
  }

  public AjaxRefreshButtonDataAttribute target(String target) {
    this.target = target;
    return this;
  }
  
  public AjaxRefreshButtonDataAttribute innerTarget(String innerTarget) {
    this.innerTarget = innerTarget;
    return this;
  }

  public enum AjaxRefreshOption {
    NO_HISTORY, NO_SCROLL, IS_FORM, SHOW_LOADER, REPLACE_TARGET, APPEND

  }
  
  public enum TargetPosition {
    /**
     * Each constant carries the lowercase string written to the target-position data entry.
     */
    PREV("prev"), NEXT("next"), SIBLINGS("siblings"), CLOSEST("closest");

    private String value;

    private TargetPosition(String value) {
      this.value = value;
    }

    public String getTargetPositionValue() {
      return this.value;
    }
  }

}
