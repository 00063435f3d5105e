package com.daldator.jcms.taglib.card;

/**
 * Enumerated types for the card block
 * 
 * @see CardFlipperTag
 */
public enum CardBlockMode {
  DEFAULT,
  FOOTER;
  
  /**
   * Lower-case names form resource keys, e.g. FOOTER gives "cardblock.footer".
   */
  public String toString() {
    return super.toString().toLowerCase();
  }
}
