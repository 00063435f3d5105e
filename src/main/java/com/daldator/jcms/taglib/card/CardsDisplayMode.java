package com.daldator.jcms.taglib.card;

/**
 * <code>CardsDisplayMode</code> enumeration for the cards display mode
 */
public enum CardsDisplayMode {
  DECK,
  INLINE,
  COLUMNS,
  CAROUSEL;

  /**
   * The lower-case name builds resource keys, e.g. CAROUSEL gives "carousel".
   */
  @Override
  public String toString() {
    return super.toString().toLowerCase();
  }
}
