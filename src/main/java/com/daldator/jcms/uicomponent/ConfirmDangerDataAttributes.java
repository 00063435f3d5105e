package com.daldator.jcms.uicomponent;

import com.daldator.util.Util;

/**
 * The main purpose of this class is to let developers fill these 4 different data attributes in a
 * programmatic way.<br>
 * For an easier developer's intented use of this class, we propose a chained writing :<br>
 * {@code new ConfirmDangerDataAttributes().title("Title").message("Message").cancelButtonLabel("Cancel").confirmButtonLabel("Confirm")}
 * <br>
 * This method returns the 4 previous data attributes as a String (the same as we use in our js code) to insert into tag's options.
 * <br>
 * These data attributes are used by daldator-confirm.js "button actions" (bootbox popup).
 * <br>
 * All these data attributes are optional but you still need to build a {@link DataAttribute} to creates data attributes.
 */
public class ConfirmDangerDataAttributes {

  /**
   * Each field stays null until its setter is called; null or empty values are left out of the
   * rendered string entirely.
   */
  private String title;
  private String message;
  private String cancelButtonLabel;
  private String confirmButtonLabel;

  /**
  * Use this method to define your "confirm" popup title
  * 
  * @param title title of your confirm popup
  * @return instance of ConfirmDangerDataAttributes
  */
  public ConfirmDangerDataAttributes title(String title) {
    this.title = title;
    return this;
  }

  /**
  * Use this method to define your "confirm" popup message
  * 
  * @param message the message of your confirm popup
  * @return instance of ConfirmDangerDataAttributes
  */
  public ConfirmDangerDataAttributes message(String message) {
    this.message = message;
    return this;
  }

  /**
  * Use this method to define your "cancel" button of confirm popup label.
  * 
  * @param cancelButtonLabel label of your "cancel" button confirm popup
  * @return instance of ConfirmDangerDataAttributes
  */
  public ConfirmDangerDataAttributes cancelButtonLabel(String cancelButtonLabel) {
    this.cancelButtonLabel = cancelButtonLabel;
    return this;
  }

  /**
  * Use this method to define your "confirm" button of confirm popup label.
  * 
  * @param confirmButtonLabel label of your "confirm" button confirm popup
  * @return instance of ConfirmDangerDataAttributes
  */
  public ConfirmDangerDataAttributes confirmButtonLabel(String confirmButtonLabel) {
    this.confirmButtonLabel = confirmButtonLabel;
    return this;
  }

  /**
  * Use this method to get a String version of your built previous data attributes
  * 
  * @return the data attributes written in the described way and as a String
  */
  public String getDataAttributes() {
    // A new DataAttribute is built on every call, so setters used after a first rendering still
    // change the next result.
    DataAttribute dataAttribute = new DataAttribute();
    
    // First option : title
    if (Util.notEmpty(title)) {
      dataAttribute.addData("daldator-confirm-title", title);
    }

    // Second option : message
    if (Util.notEmpty(message)) {
      dataAttribute.addData("daldator-confirm-message", message);
    }

    // Third option : cancel button label
    if (Util.notEmpty(cancelButtonLabel)) {
      dataAttribute.addData("daldator-cancel-button-label", cancelButtonLabel);
    }

    // Fourth option : confirm button label
    if (Util.notEmpty(confirmButtonLabel)) {
      // The confirm label is written under the "daldator-delete-button-label" key, so it is rendered
      // as "data-daldator-delete-button-label".
      dataAttribute.addData("daldator-delete-button-label", confirmButtonLabel);
    }
      
    // With no field set, the result is an empty string. Values are HTML-attribute encoded by
    // DataAttribute.
    return dataAttribute.toString();
  }

  @Override
  public String toString() {
    // Renders the same string as getDataAttributes, so the object can be concatenated straight
    // into markup.
    return getDataAttributes();
  }

}
