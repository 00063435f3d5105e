package com.daldator.jcms.context;

import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Model to manage Toastr messages.
 */
public class JcmsToastr {

  private MessageLevel          level;
  private String                message;
  private Map<String, ?> optionMap;

  /**
   * Constructor with message : Level.INFO will be set to the JcmsToastr
   * 
   * @param message
   */
  public JcmsToastr(String message) {
    // The level defaults to INFO and the option map is null.
    this(MessageLevel.INFO, message, null);
  }

  /**
   * Default Constructor
   * 
   * @param level
   *     level of the toastr to display
   * @param message
   *     message to display.
   * @param optionMap
   *     optionMap use to set toastr options limited to this display
   *     example of options http://codeseven.github.io/toastr/demo.html
   */
  public JcmsToastr(MessageLevel level, String message, Map<String, String> optionMap) {
    this.level = level;
    this.message = message;
    // The caller's map is kept by reference, so later changes to it show up here and in equals and
    // hashCode.
    this.optionMap = optionMap;
  }

  /**
   * @return level enum
   */
  public MessageLevel getLevel() {
    return this.level;
  }

  /**
   * Setter of level : will allow to set toastr level
   * @param level
   *          !!Not null
   * @return This JcmsToastr
   */
  public JcmsToastr setLevel(MessageLevel level) {
    this.level = level;
    // Setters return this so that calls can be chained.
    return this;
  }

  /**
   * @return message text.
   */
  public String getMessage() {
    return message;
  }

  /**
   * Setter of message
   * @param message
   *          text message
   * @return This JcmsToastr
   */
  public JcmsToastr setMessage(String message) {
    this.message = message;
    return this;
  }

  /**
   * @return
   *     set of options for display.
   */
  public Map<String, ?> getOptionMap() {
    return optionMap;
  }

  /**
   * Set bunch of options for this this JcmsToastr.
   * All known Toastr options https://codeseven.github.io/toastr/demo.html
   * 
   * @param optionMap
   *     Bunch of options attached to the display
   * @return This JcmsToastr
   */
  public JcmsToastr setOptionMap(Map<String, ?> optionMap) {
    this.optionMap = optionMap;
    return this;
  }

  /**
   * Method overridden. Use reflection to check if all attributes are equals
   * @param obj object to check
   * @return true if all attributes of both objects are equal
   */
  @Override
  public boolean equals(Object obj) {
    // Reflection compares level, message and optionMap, so two toastrs with the same text but
    // different options are not equal.
    return EqualsBuilder.reflectionEquals(this, obj);
  }
  
  /**
   * Method overridden. Use reflection to check the hashCode.
   * 
   * @return the generated hashCode value of this JcmsToastr
   */
  @Override
  public int hashCode() {
    // Built from the same fields as equals, which keeps the two consistent.
    return HashCodeBuilder.reflectionHashCode(this);
  }

}
