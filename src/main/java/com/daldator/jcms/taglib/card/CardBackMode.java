package com.daldator.jcms.taglib.card;

/**
 * Enumerated types for the mode of the back of a card : flip or flip on hover
 * 
 * @see CardBackTag
 */
public enum CardBackMode {
  /**
   * FLIP is CardBackTag's default. The chosen value is forwarded in the request under
   * CARD_BACK_MODE_ATTR.
   */
  FLIP,
  FLIP_HOVER;
}
