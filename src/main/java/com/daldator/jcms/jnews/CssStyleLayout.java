package com.daldator.jcms.jnews;

/**
 * <p>
 * <b>CssStyleLayout</b> allows to store all parameters needed to create a CSS
 * Style of the publication's card.
 * </p>
 * 
 */
public class CssStyleLayout {

  private String cardStyle;
  /**
   * Both fields stay null until set, and nothing here checks the style against the keys of
   * getMapCssLayout.
   */
  private Integer step;
  
  public void setCardStyle(String cardStyle) {
    this.cardStyle = cardStyle;
  }

  public String getCardStyle() {
    return this.cardStyle;
  }

  public void setStep(Integer step) {
    this.step = step;
  }

  public Integer getStep() {
    return this.step;
  }

}
