package com.daldator.jcms.taglib.card;

/**
 * Class containing constants use for card tag
 * 
 * @see CardTag
 */
public final class CardConstants {
  
  /**
   * Not instantiable; holds only request attribute keys.
   */
  private CardConstants(){};

  /**
   * Mode of the back card. Value is a {@link CardBackMode} object
   * 
   * @see CardBackMode
   */
  public static final String CARD_BACK_MODE_ATTR = "card.back.mode";
  
  /**
   * Mode of the card block. Value is a {@link CardBlockMode} object
   * 
   * @see CardBlockMode
   */
  public static final String CARD_BLOCK_MODE_ATTR = "card.block.mode";
}
