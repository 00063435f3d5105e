/*
 * Picks a card layout name for a group of publication previews by estimating how tall each card
 * would be and testing which arrangement keeps those heights within a fixed tolerance.
 * getBestPubsLayout tries card counts from 8 downward. For each count it runs a fixed, ordered
 * chain of boolean predicates on the first n entries, and the first predicate that holds supplies
 * the returned name. Every predicate measures its cards through previewHeightOfCard, passing the
 * width and characters-per-line constants of the slot each card would fill. It then compares
 * differences, sums, maxima and minima of those heights against LIMITBLANKHEIGHT. All members are
 * static and no state is kept between calls.
 */
package com.daldator.jcms.jnews;

import java.util.List;

/**
 * Static-only utility. The private constructor below stops instantiation, so every entry point is
 * called on the class itself.
 */
public class PreviewPubDisplay {

	// Variables into code for adjustment
	private static final long WIDTHTWOPUBSPERROWMODEL1 = 480;
	/**
	 * Characters that fit on one title line in this slot. A title's line count is estimated as
	 * titleLength divided by this value, with no rounding up, so 70 characters at 47 per line
	 * count as about 1.49 lines.
	 */
	private static final int LENGTHLINETITLETWOPUBSPERROWMODEL1 = 47;
	private static final int LENGTHLINEABSTRACTTWOPUBSPERROWMODEL1 = 72;
	/**
	 * Model 2 pairs a wide slot (ITEM1, 605) with a narrow one (ITEM2, 355).
	 * activeCardsCount2Model2 and activeCardsCount2Model3 swap which card is measured in which
	 * slot.
	 */
	private static final long WIDTHTWOPUBSPERROWMODEL2ITEM1 = 605;
	private static final int LENGTHLINETITLETWOPUBSPERROWMODEL2ITEM1 = 64;
	private static final int LENGTHLINEABSTRACTTWOPUBSPERROWMODEL2ITEM1 = 96;
	private static final long WIDTHTWOPUBSPERROWMODEL2ITEM2 = 355;
	private static final int LENGTHLINETITLETWOPUBSPERROWMODEL2ITEM2 = 34;
	private static final int LENGTHLINEABSTRACTTWOPUBSPERROWMODEL2ITEM2 = 54;
	/**
	 * Three-per-row slot, always used with a fixed image height of 200 or 150 and without the
	 * long-title rule.
	 */
	private static final long WIDTHTHREEPUBSPERROWMODEL1 = 313;
	private static final int LENGTHLINETITLETHREEPUBSPERROWMODEL1 = 29;
	private static final int LENGTHLINEABSTRACTTHREEPUBSPERROWMODEL1 = 48;
	/**
	 * Four-per-row slot, always used with a fixed image height of 150 and the long-title rule
	 * switched on.
	 */
	private static final long WIDTHFOURPUBSPERROWMODEL1 = 230;
	private static final int LENGTHLINETITLEFOURPUBSPERROWMODEL1 = 21;
	public static final int LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1 = 35;
	/**
	 * Title length at or above which previewHeightOfCard, when called with limit=true, ignores any
	 * image and estimates the card as text only.
	 */
	public static final int LENGTHBIGTITLE = 120;
	/**
	 * Tolerance in the same units as the estimated heights. Every layout test accepts two heights,
	 * or a height and a sum of heights, whose difference is at most 40. Example: 360 and 395
	 * differ by 35 and pass, while 360 and 401 do not.
	 */
	private static final long LIMITBLANKHEIGHT = 40;
	/**
	 * Used as the height of one estimated title line, so a title spanning 2.5 lines adds 60.
	 * FONTSIZEABSTRACT plays the same role for abstract lines, so 2 abstract lines add 32.
	 */
	private static final float FONTSIZETITLE = 24.0f;
	private static final float FONTSIZEABSTRACT = 16.0f;
	/**
	 * Fixed spacing terms added in previewHeightOfCard. With the current values a text card always
	 * carries 16 + 16 + 0 + 0 + 40 = 72 beyond its title and abstract lines. A big-image card
	 * outside headlines mode carries 16 + 40 = 56 beyond its image and title.
	 */
	private static final float MARGINBOTTOMIMAGE = 16.0f;
	private static final float PADDINGBOTTOMTITLE = 16.0f;
	private static final float PADDINGTOPTITLE = 16.0f;
	private static final float PADDINGTOPABSTRACT = 0.0f;
	private static final float PADDINGBOTTOMABSTRACT = 0.0f;
	private static final float FOOTER = 40.0f;
	
	
	
	/**
	 * Private so the class cannot be instantiated; every member is reached statically.
	 */
	private PreviewPubDisplay() { 
      // To avoid call
	}
	
	
	/**
	 * Returns the layout name for the given previews, or null for an empty list. A single preview
	 * gets the count-1 name without any measuring. For two or more, the loop tries counts from 8
	 * downward, skipping counts larger than the list, and runs that count's predicates in a fixed
	 * order on subList(0, n). The first true predicate decides the name. headlines selects a
	 * different, smaller set of predicates and the card-headlines names. Only the first eight
	 * entries can ever be examined; any further entries are never read.
	 */
	public static String getBestPubsLayout(List<PubDisplayStyle> pubsPreviewStyle, boolean headlines) {
		
		// Always 0 here, so the loop below always starts at 8.
		int countSpeciallyCard = 0;
		// A null list throws NullPointerException at this call.
		int countAllPubsPreview = pubsPreviewStyle.size();

		
		// With one preview there is nothing to compare, so the name depends only on the headlines
		// flag.
		if(countAllPubsPreview == 1) {
			
			if(headlines) return "card-headlines-count-1-model-1";
			
			else return "card-count-1-model-1";
		}
		
		else if(countAllPubsPreview > 1) {
			
			// Descends so that layouts using more cards are preferred. Example with 5 previews and
			// headlines=false: 8, 7 and 6 exceed the list and are skipped. At 5 the chain Model4,
			// Model3, Model2, Model1 runs on all five entries. If every test fails, 4 runs its
			// chain on the first four entries, then 3, then 2, and the loop ends. Each iteration
			// can enter at most one of the if blocks below, because each block tests a different
			// value of maxSpeciallyCard.
			for(int maxSpeciallyCard = (8 - countSpeciallyCard); maxSpeciallyCard >= 1; maxSpeciallyCard--) {

				// The eight-card layout exists only outside headlines mode.
				if(maxSpeciallyCard == 8 && maxSpeciallyCard <= countAllPubsPreview) {
                    
                    if(!headlines) {
                    	
                        // subList returns a view of the first n entries, so each predicate reads
                        // indices 0 to n-1 of the caller's list without copying it.
                        if(activeCardsCount8Model3(pubsPreviewStyle.subList(0, maxSpeciallyCard)))
                            return "card-count-8-model-3";
                    }
                }
				

				
				// Seven cards, non-headlines only, tried in the order Model2, Model1, Model3.
				if(maxSpeciallyCard == 7 && maxSpeciallyCard <= countAllPubsPreview) {

					if(!headlines) {

						if(activeCardsCount7Model2(pubsPreviewStyle.subList(0, maxSpeciallyCard)))
							return "card-count-7-model-2";

						else if(activeCardsCount7Model1(pubsPreviewStyle.subList(0, maxSpeciallyCard)))
							return "card-count-7-model-1";


						else if(activeCardsCount7Model3(pubsPreviewStyle.subList(0, maxSpeciallyCard)))
							return "card-count-7-model-3";
					}
				}

				
				
				// Six cards, non-headlines only, tried in the order Model5, Model2, Model1.
				if(maxSpeciallyCard == 6 && maxSpeciallyCard <= countAllPubsPreview) {

					if(!headlines) {

						if(activeCardsCount6Model5(pubsPreviewStyle.subList(0, maxSpeciallyCard)))
							return "card-count-6-model-5";

						else if(activeCardsCount6Model2(pubsPreviewStyle.subList(0, maxSpeciallyCard)))
							return "card-count-6-model-2";

						else if(activeCardsCount6Model1(pubsPreviewStyle.subList(0, maxSpeciallyCard)))
							return "card-count-6-model-1";
					}
				}
				
				// Five cards: four non-headlines predicates in order, or, in headlines mode, the
				// single headlines predicate, which reads only entries 0, 1, 3 and 4.
				if(maxSpeciallyCard == 5 && maxSpeciallyCard <= countAllPubsPreview) {

					if(!headlines) {

						if(activeCardsCount5Model4(pubsPreviewStyle.subList(0, maxSpeciallyCard)))
							return "card-count-5-model-4";

						else if(activeCardsCount5Model3(pubsPreviewStyle.subList(0, maxSpeciallyCard)))
							return "card-count-5-model-3";

						else if(activeCardsCount5Model2(pubsPreviewStyle.subList(0, maxSpeciallyCard)))
							return "card-count-5-model-2";

						else if(activeCardsCount5Model1(pubsPreviewStyle.subList(0, maxSpeciallyCard)))
							return "card-count-5-model-1";
					}

					else {
						
						if(activeCardsHeadlinesCount5Model1(pubsPreviewStyle.subList(0, maxSpeciallyCard)))
							return "card-headlines-count-5-model-1";
					}
				}
				
				
				// Four cards in non-headlines mode first try Model8 down to Model4. If none holds,
				// or in headlines mode, control falls through to the Model3 test below, which
				// serves both modes. Model1 is tried last and only outside headlines mode.
				if(maxSpeciallyCard == 4 && maxSpeciallyCard <= countAllPubsPreview) {

					if(!headlines) {

						if(activeCardsCount4Model8(pubsPreviewStyle.subList(0, maxSpeciallyCard)))
							return "card-count-4-model-8";

						else if(activeCardsCount4Model7(pubsPreviewStyle.subList(0, maxSpeciallyCard)))
							return "card-count-4-model-7";

						else if(activeCardsCount4Model6(pubsPreviewStyle.subList(0, maxSpeciallyCard)))
							return "card-count-4-model-6";

						else if(activeCardsCount4Model5(pubsPreviewStyle.subList(0, maxSpeciallyCard)))
							return "card-count-4-model-5";

						else if(activeCardsCount4Model4(pubsPreviewStyle.subList(0, maxSpeciallyCard)))
							return "card-count-4-model-4";
					}		
                                            
                    
					
					// activeCardsCount4Model3 is shared: the same height and content checks yield
					// card-headlines-count-4-model-1 in headlines mode and card-count-4-model-3
					// otherwise.
					if(activeCardsCount4Model3(pubsPreviewStyle.subList(0, maxSpeciallyCard))) {


						if(headlines)
							return "card-headlines-count-4-model-1";

						else
							return "card-count-4-model-3";
					}
					
					else if(!headlines && activeCardsCount4Model1(pubsPreviewStyle.subList(0, maxSpeciallyCard)))
						return "card-count-4-model-1";
				}
				
				
				// Three cards. The non-headlines order is Model5, Model3, Model2, Model6, Model1.
				if(maxSpeciallyCard == 3 && maxSpeciallyCard <= countAllPubsPreview) {

					if(!headlines) {

						if(activeCardsCount3Model5(pubsPreviewStyle.subList(0, maxSpeciallyCard)))
							return "card-count-3-model-5";

						else if(activeCardsCount3Model3(pubsPreviewStyle.subList(0, maxSpeciallyCard)))
							return "card-count-3-model-3";

						else if(activeCardsCount3Model2(pubsPreviewStyle.subList(0, maxSpeciallyCard)))
							return "card-count-3-model-2";

						else if(activeCardsCount3Model6(pubsPreviewStyle.subList(0, maxSpeciallyCard)))
							return "card-count-3-model-6";

						else if(activeCardsCount3Model1(pubsPreviewStyle.subList(0, maxSpeciallyCard)))
							return "card-count-3-model-1";

					}

					else {
						
						// Headlines mode reuses activeCardsCount3Model3 but returns the headlines
						// name for it. After that it tries the two headlines-only three-card
						// predicates.
						if(activeCardsCount3Model3(pubsPreviewStyle.subList(0, maxSpeciallyCard)))
							return "card-headlines-count-3-model-3";
						
						else if(activeCardsHeadlinesCount3Model2(pubsPreviewStyle.subList(0, maxSpeciallyCard)))
							return "card-headlines-count-3-model-2";
						
						else if(activeCardsHeadlinesCount3Model1(pubsPreviewStyle.subList(0, maxSpeciallyCard)))
							return "card-headlines-count-3-model-1";
					}

				}
                                                
				// Two cards. Model2 and Model3, which measure the cards in unequal slots, are
				// non-headlines only and are tried before Model1, so when several hold the
				// unequal-width name is returned. Model1 serves both modes.
				if(maxSpeciallyCard == 2 && maxSpeciallyCard <= countAllPubsPreview) {
                                            
                    if(!headlines && activeCardsCount2Model2(pubsPreviewStyle.subList(0, maxSpeciallyCard)))
                        return "card-count-2-model-2";
                                                
                    if(!headlines && activeCardsCount2Model3(pubsPreviewStyle.subList(0, maxSpeciallyCard)))
                        return "card-count-2-model-3";
                                                
                    // When this fails too, the loop continues to 1, which matches no block, and
                    // control reaches the default below.
                    if(activeCardsCount2Model1(pubsPreviewStyle.subList(0, maxSpeciallyCard))) {
                                                    
                        if(headlines) {
                                                        
                            return "card-headlines-count-2-model-1";
                        } 
                                                    
                        else return "card-count-2-model-1";
                    }
				}
            }
			
			// Reached when no predicate held for any tested count. Non-headlines returns
			// card-count-4-model-1 whatever the list size, and headlines returns
			// card-headlines-count-2-model-1.
			if(headlines)
				return "card-headlines-count-2-model-1";
			
			else
				return "card-count-4-model-1";
		}

		// Only an empty list reaches here, since size() is never negative.
		return null;
	}
	

	
	/**
	 *  Function to calculate the height of card on the front
	 */
	public static float previewHeightOfCard(PubDisplayStyle pubPreviewStyle, long width, int limitcharstitle, int limitcharsabstract, boolean headlines, float increaseHeight, boolean limit) {
		
		// Estimates a card's height from its text lengths and image proportions. Three cases are
		// checked in order. First, a long title with limit=true is treated as text only.
		// Otherwise, a preview with both an image and the big-image flag is sized from its image.
		// Anything else is treated as text only. width is read only in the image case, and
		// limitcharsabstract only in the two text cases.
		float height = 0.0f;
		
		// limit=true with a title of 120 or more characters takes precedence over the image case,
		// so even a big-image card is then estimated without its image. Example: 130 characters at
		// 21 per line give 6.19 lines, times 24, for about 148.6.
		if(limit && pubPreviewStyle.getTitleLength() >= LENGTHBIGTITLE) {
			
			float heightPubTitle = 0.0f;
			float heightPubAbstract = 0.0f;
			
			// Title lines are a fractional count, not rounded: 94 characters at 47 per line give
			// 2.0 lines, times 24, for 48.
			heightPubTitle = ((float)pubPreviewStyle.getTitleLength()/(float)limitcharstitle)*FONTSIZETITLE;
			
			// Only the part of the abstract that will be shown counts, because the length is
			// capped at getAbstractTruncate(). Example: length 300, truncate 144 and 72 per line
			// give 144 / 72 = 2 lines, times 16, for 32.
			if(pubPreviewStyle.getAbstractLength() > pubPreviewStyle.getAbstractTruncate()) 
				heightPubAbstract = ((float)pubPreviewStyle.getAbstractTruncate()/(float)limitcharsabstract)*FONTSIZEABSTRACT;
			
			else
				heightPubAbstract = ((float)pubPreviewStyle.getAbstractLength()/(float)limitcharsabstract)*FONTSIZEABSTRACT;
			
			// With no abstract, the top abstract padding is taken back out. PADDINGTOPABSTRACT is
			// 0, so the term added and the term removed are both zero.
			if(heightPubAbstract == 0.0f)
				heightPubAbstract = heightPubAbstract - PADDINGTOPABSTRACT;

			// Sum for the 48 and 32 above: 16 + 48 + 16 + 0 + 32 + 0 + 40 = 152.
			height = MARGINBOTTOMIMAGE+heightPubTitle+PADDINGBOTTOMTITLE+PADDINGTOPABSTRACT+heightPubAbstract+PADDINGBOTTOMABSTRACT+FOOTER;
			
		}
		
		else if(pubPreviewStyle.getImage() && pubPreviewStyle.getIsBigImage()) {
			
			// Dividing the slot width by the width-over-height ratio gives the image height once
			// scaled to the slot width, so despite its name this variable holds a height. Example:
			// a 1200x800 image in the 480 slot gives 480 / 1.5 = 320.
			float imageWidth = ((float)width/getRatioImage(pubPreviewStyle.getImageWidth(), pubPreviewStyle.getImageHeight()));
			// Computed in both sub-cases but added only outside headlines mode. The abstract is
			// not counted at all in the image case.
			float heightPubTitle = ((float)pubPreviewStyle.getTitleLength()/(float)limitcharstitle)*FONTSIZETITLE;
			
			// Headlines cards are measured by their image alone, capped at 500, with no title,
			// margin or footer. The 320 above stays 320, while a 600x1000 image in the 480 slot
			// gives 480 / 0.6 = 800, which is cut to 500.
			if(headlines) {
				
				if(imageWidth > 500)
					imageWidth = 500;
				
				height = imageWidth;
			}
			
			else {
				
				// A positive increaseHeight replaces the scaled height with a fixed one, so every
				// big-image card measured with it gets the same image height. Callers pass 150 or
				// 200 for the narrow slots, or 0 to keep the scaled value. Example: 150 + 16 + a
				// 42-character title at 21 per line (2 lines, 48) + 40 = 254.
				if(increaseHeight > 0.0f) 
					imageWidth = increaseHeight;
				
				height = imageWidth+MARGINBOTTOMIMAGE+heightPubTitle+FOOTER;
			}
		}
		
		else {
			
			// Text-only estimate, computed the same way as the long-title case. It covers previews
			// without an image and those whose image lacks the big-image flag.
			float heightPubTitle = ((float)pubPreviewStyle.getTitleLength()/(float)limitcharstitle)*FONTSIZETITLE;
			float heightPubAbstract = 0.0f;
			
			if(pubPreviewStyle.getAbstractLength() > pubPreviewStyle.getAbstractTruncate()) 
				heightPubAbstract = ((float)pubPreviewStyle.getAbstractTruncate()/(float)limitcharsabstract)*FONTSIZEABSTRACT;
			
			else
				heightPubAbstract = ((float)pubPreviewStyle.getAbstractLength()/(float)limitcharsabstract)*FONTSIZEABSTRACT;
			
			if(heightPubAbstract == 0.0f)
				heightPubAbstract = heightPubAbstract - PADDINGTOPABSTRACT;
			
			height = MARGINBOTTOMIMAGE+heightPubTitle+PADDINGBOTTOMTITLE+PADDINGTOPABSTRACT+heightPubAbstract+PADDINGBOTTOMABSTRACT+FOOTER;
		}
		
		return height;
	}
	
	
	/**
	 * Aspect ratio as width over height. The division is done in float, so a zero height gives
	 * Infinity, which makes the scaled image height 0, or NaN when both are zero, rather than
	 * throwing.
	 */
	private static float getRatioImage(long pubWidth, long pubHeight) {
		
		float ratio = (float)pubWidth/(float)pubHeight;
		
		return ratio;
	}
	
	
	/**
	 * Smallest of the arguments. Callers here pass two to four heights. Throws
	 * IllegalArgumentException when called with no arguments.
	 */
	private static float min(float... values) {
		if (values.length == 0) {
			throw new IllegalArgumentException("Can't determine smallest element in an empty set");
		}
		float smallest = values[0];
		for (int i = 1; i < values.length; i++) {
			smallest = Math.min(smallest, values[i]);
		}
		return smallest;
	}
	
	
	/**
	 * Largest of the arguments, found by the same loop as min but with Math.max. The same
	 * exception is thrown for an empty call.
	 */
	private static float max(float... values) {
		if (values.length == 0) {
			throw new IllegalArgumentException("Can't determine smallest element in an empty set");
		}
		float smallest = values[0];
		for (int i = 1; i < values.length; i++) {
			smallest = Math.max(smallest, values[i]);
		}
		return smallest;
	}
	
	
	// * Two cards


	
	/**
	 * 2 cards, 1 card big img + 1 card big img, same size
	 * --> Layout: card-count-2-model-1 
	 * --> Layout: card-headlines-count-2-model-1
	 */
	private static boolean activeCardsCount2Model1(List<PubDisplayStyle> pubsPreviewStyle) {
		
		// Both cards are measured as two-per-row headlines cards (width 480, no fixed image
		// height, no long-title rule), even when the caller is in non-headlines mode. A big-image
		// card therefore counts only its scaled image, capped at 500, and any other card gets the
		// text estimate.
		float heightCard1 = previewHeightOfCard(pubsPreviewStyle.get(0), WIDTHTWOPUBSPERROWMODEL1, LENGTHLINETITLETWOPUBSPERROWMODEL1, LENGTHLINEABSTRACTTWOPUBSPERROWMODEL1, true, 0.0f, false);
		float heightCard2 = previewHeightOfCard(pubsPreviewStyle.get(1), WIDTHTWOPUBSPERROWMODEL1, LENGTHLINETITLETWOPUBSPERROWMODEL1, LENGTHLINEABSTRACTTWOPUBSPERROWMODEL1, true, 0.0f, false);
		
		// Passes when the two heights differ by at most 40, for example 320 and 350.
		boolean differenceHeightCard = (Math.abs(heightCard2 - heightCard1) <= LIMITBLANKHEIGHT);
		// True when both cards have a big image or neither does. A mixed pair fails even when the
		// heights match.
		boolean bigImageInCard1 = (pubsPreviewStyle.get(0).getIsBigImage() && pubsPreviewStyle.get(1).getIsBigImage() || (!pubsPreviewStyle.get(0).getIsBigImage() && !pubsPreviewStyle.get(1).getIsBigImage()));
		
		if(differenceHeightCard && bigImageInCard1)

			return true;
		
		else
			return false;
	}
	
	
	
	/**
	 * 2 cards, 1 card big img + 1 card small img, different size
	 * --> Layout: card-count-2-model-2
	 */
	private static boolean activeCardsCount2Model2(List<PubDisplayStyle> pubsPreviewStyle) {
		
		// The first card is measured in the wide 605 slot with headlines=true, so only its image
		// counts. The second card is measured in the 355 slot with headlines=false and no fixed
		// image height, so it counts its scaled image plus 56 plus title lines. Example: two 3:2
		// images give 403.3 and 236.7 + 16 + 24 + 40 = 316.7. They are 86.6 apart, so the test
		// fails.
		float heightCard1 = previewHeightOfCard(pubsPreviewStyle.get(0), WIDTHTWOPUBSPERROWMODEL2ITEM1, LENGTHLINETITLETWOPUBSPERROWMODEL2ITEM1, LENGTHLINEABSTRACTTWOPUBSPERROWMODEL2ITEM1, true, 0.0f, false);
		float heightCard2 = previewHeightOfCard(pubsPreviewStyle.get(1), WIDTHTWOPUBSPERROWMODEL2ITEM2, LENGTHLINETITLETWOPUBSPERROWMODEL2ITEM2, LENGTHLINEABSTRACTTWOPUBSPERROWMODEL2ITEM2, false, 0.0f, false);
		
		boolean differenceHeightCard = (Math.abs(heightCard2 - heightCard1) <= LIMITBLANKHEIGHT);
		// Requires both cards, not only the first, to carry the big-image flag.
		boolean bigImageInCard1 = (pubsPreviewStyle.get(0).getIsBigImage() && pubsPreviewStyle.get(1).getIsBigImage());
		
		if(differenceHeightCard && bigImageInCard1)

			return true;
		
		else
			return false;
	}
	
	
	
	/**
	 * 2 cards, 1 card small img + 1 card big img, different size
	 * --> Layout: card-count-2-model-3  
	 */
	private static boolean activeCardsCount2Model3(List<PubDisplayStyle> pubsPreviewStyle) {
		
		// Mirror of activeCardsCount2Model2: the narrow 355 measurement applies to the first card
		// and the wide 605 one to the second. The same 40 tolerance and the same both-big-image
		// rule apply.
		float heightCard1 = previewHeightOfCard(pubsPreviewStyle.get(0), WIDTHTWOPUBSPERROWMODEL2ITEM2, LENGTHLINETITLETWOPUBSPERROWMODEL2ITEM2, LENGTHLINEABSTRACTTWOPUBSPERROWMODEL2ITEM2, false, 0.0f, false);
		float heightCard2 = previewHeightOfCard(pubsPreviewStyle.get(1), WIDTHTWOPUBSPERROWMODEL2ITEM1, LENGTHLINETITLETWOPUBSPERROWMODEL2ITEM1, LENGTHLINEABSTRACTTWOPUBSPERROWMODEL2ITEM1, true, 0.0f, false);

		boolean differenceHeightCard = (Math.abs(heightCard2 - heightCard1) <= LIMITBLANKHEIGHT);
		boolean bigImageInCard1 = (pubsPreviewStyle.get(0).getIsBigImage() && pubsPreviewStyle.get(1).getIsBigImage());
		
		if(differenceHeightCard && bigImageInCard1)

			return true;
	    
		else
			return false;
	}
	


	// * Three cards

	
	/**
	 * 2 big img, 1 blank card, different width and height
	 * --> Layout: card-headlines-count-3-model-1
	 */
	private static boolean activeCardsHeadlinesCount3Model1(List<PubDisplayStyle> pubsPreviewStyle) {
		
		// Only entries 1 and 2 are measured, and entry 0 plays no part in this test. Both use the
		// two-per-row headlines measurement and must lie within 40 of each other.
		float heightCard2 = previewHeightOfCard(pubsPreviewStyle.get(1), WIDTHTWOPUBSPERROWMODEL1, LENGTHLINETITLETWOPUBSPERROWMODEL1, LENGTHLINEABSTRACTTWOPUBSPERROWMODEL1, true, 0.0f, false);
		float heightCard3 = previewHeightOfCard(pubsPreviewStyle.get(2), WIDTHTWOPUBSPERROWMODEL1, LENGTHLINETITLETWOPUBSPERROWMODEL1, LENGTHLINEABSTRACTTWOPUBSPERROWMODEL1, true, 0.0f, false);

		if(Math.abs(heightCard3 - heightCard2) <= LIMITBLANKHEIGHT)

			return true;
	    
		else
			return false;
	}
	
	
	
	/**
	 * 1 big img, 1 blank card, different width and height
	 * --> Layout: card-headlines-count-3-model-2
	 */
	private static boolean activeCardsHeadlinesCount3Model2(List<PubDisplayStyle> pubsPreviewStyle) {

		// Compares entries 0 and 1 under the two-per-row headlines measurement, and entry 2 is not
		// read. It runs after the three-card Model3 test in headlines mode, so it decides only
		// when that test has failed.
		float heightCard1 = previewHeightOfCard(pubsPreviewStyle.get(0), WIDTHTWOPUBSPERROWMODEL1, LENGTHLINETITLETWOPUBSPERROWMODEL1, LENGTHLINEABSTRACTTWOPUBSPERROWMODEL1, true, 0.0f, false);
		float heightCard2 = previewHeightOfCard(pubsPreviewStyle.get(1), WIDTHTWOPUBSPERROWMODEL1, LENGTHLINETITLETWOPUBSPERROWMODEL1, LENGTHLINEABSTRACTTWOPUBSPERROWMODEL1, true, 0.0f, false);
		
		if(Math.abs(heightCard2 - heightCard1) <= LIMITBLANKHEIGHT )

			return true;
	    
		else
			return false;
	}
	
	
	/**
	 * 3 cards, 3 card small img +  small img + small img, same size
	 * --> Layout: card-count-3-model-1
	 */
	private static boolean activeCardsCount3Model1(List<PubDisplayStyle> pubsPreviewStyle) {
		
		// All three cards use the three-per-row slot (313 wide, 29 and 48 characters per line)
		// with a fixed image height of 200 and no long-title rule. Big-image cards therefore
		// measure 200 + 56 + title lines.
		float heightCard1 = previewHeightOfCard(pubsPreviewStyle.get(0), WIDTHTHREEPUBSPERROWMODEL1, LENGTHLINETITLETHREEPUBSPERROWMODEL1, LENGTHLINEABSTRACTTHREEPUBSPERROWMODEL1, false, 200.0f, false);
		float heightCard2 = previewHeightOfCard(pubsPreviewStyle.get(1), WIDTHTHREEPUBSPERROWMODEL1, LENGTHLINETITLETHREEPUBSPERROWMODEL1, LENGTHLINEABSTRACTTHREEPUBSPERROWMODEL1, false, 200.0f, false);
		float heightCard3 = previewHeightOfCard(pubsPreviewStyle.get(2), WIDTHTHREEPUBSPERROWMODEL1, LENGTHLINETITLETHREEPUBSPERROWMODEL1, LENGTHLINEABSTRACTTHREEPUBSPERROWMODEL1, false, 200.0f, false);

		// The spread between the tallest and shortest card must be at most 40. Heights 280, 304
		// and 310 pass with a spread of 30.
		boolean differenceHeightCard = (Math.abs(max(heightCard1, heightCard2, heightCard3) 
				 - min(heightCard1, heightCard2, heightCard3)) <= LIMITBLANKHEIGHT);

		if(differenceHeightCard)

			return true;
		
		else
			return false;
	}
	
	
	
	/**
	 * 3 cards, 1 card small img + 1 card small img + 1 card big img, different size
	 * --> Layout: card-count-3-model-2 
	 */
	private static boolean activeCardsCount3Model2(List<PubDisplayStyle> pubsPreviewStyle) {

		// The first card is measured in the 480 headlines slot. Cards 2 and 3 use the 230 slot
		// with a fixed image height of 150 and the long-title rule on.
		float heightCard1 = previewHeightOfCard(pubsPreviewStyle.get(0), WIDTHTWOPUBSPERROWMODEL1, LENGTHLINETITLETWOPUBSPERROWMODEL1, LENGTHLINEABSTRACTTWOPUBSPERROWMODEL1, true, 0.0f, false);
		float heightCard2 = previewHeightOfCard(pubsPreviewStyle.get(1), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);
		float heightCard3 = previewHeightOfCard(pubsPreviewStyle.get(2), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);

		// All three heights must lie within a spread of 40, regardless of which slot each came
		// from.
		boolean differenceHeightCard = (Math.abs(max(heightCard1, heightCard2, heightCard3) 
				 - min(heightCard1, heightCard2, heightCard3)) <= LIMITBLANKHEIGHT);
		// Only the first card's big-image flag is required; cards 2 and 3 may be text only.
		boolean bigImageInCard1 = pubsPreviewStyle.get(0).getIsBigImage();

		if(differenceHeightCard && bigImageInCard1)

			return true;
	
		else
			return false;
	}
	

	
	/**
	 * 3 cards, 1 card big img + 2 card big img, different size
	 * --> Layout: card-count-3-model-3
	 */
	private static boolean activeCardsCount3Model3(List<PubDisplayStyle> pubsPreviewStyle) {
		
		// All three cards are measured in the 480 headlines slot.
		float heightCard1 = previewHeightOfCard(pubsPreviewStyle.get(0), WIDTHTWOPUBSPERROWMODEL1, LENGTHLINETITLETWOPUBSPERROWMODEL1, LENGTHLINEABSTRACTTWOPUBSPERROWMODEL1, true, 0.0f, false);
		float heightCard2 = previewHeightOfCard(pubsPreviewStyle.get(1), WIDTHTWOPUBSPERROWMODEL1, LENGTHLINETITLETWOPUBSPERROWMODEL1, LENGTHLINEABSTRACTTWOPUBSPERROWMODEL1, true, 0.0f, false);
		float heightCard3 = previewHeightOfCard(pubsPreviewStyle.get(2), WIDTHTWOPUBSPERROWMODEL1, LENGTHLINETITLETWOPUBSPERROWMODEL1, LENGTHLINEABSTRACTTWOPUBSPERROWMODEL1, true, 0.0f, false);

		// The first card must match the other two stacked plus 20. For example, 400 against 180 +
		// 190 + 20 = 390 passes with a difference of 10. No image flags are checked, and the same
		// test also decides the headlines three-card Model3 layout.
		boolean differenceHeightCard = ((Math.abs(heightCard1 - (heightCard2 + heightCard3 + 20.0f))) <= LIMITBLANKHEIGHT);

		if(differenceHeightCard)

			return true;
	
		else
			return false;
	}
	
	

	/**
	 * 3 cards, 2 card small img + 1 card big img, different image and title position 
	 * --> Layout: card-count-3-model-5
	 */
	private static boolean activeCardsCount3Model5(List<PubDisplayStyle> pubsPreviewStyle) {

		// Cards 1 and 3 use the 230 four-per-row slot with a fixed image height of 150 and the
		// long-title rule. Card 2 uses the 480 headlines slot and must carry a big image. All
		// three heights must lie within a spread of 40.
		float heightCard1 = previewHeightOfCard(pubsPreviewStyle.get(0), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);
		float heightCard2 = previewHeightOfCard(pubsPreviewStyle.get(1), WIDTHTWOPUBSPERROWMODEL1, LENGTHLINETITLETWOPUBSPERROWMODEL1, LENGTHLINEABSTRACTTWOPUBSPERROWMODEL1, true, 0.0f, false);
		float heightCard3 = previewHeightOfCard(pubsPreviewStyle.get(2), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);

		boolean differenceHeightCard = (Math.abs(max(heightCard1, heightCard2, heightCard3) 
				 - min(heightCard1, heightCard2, heightCard3)) <= LIMITBLANKHEIGHT);
		boolean bigImageInCard2 = pubsPreviewStyle.get(1).getIsBigImage();

		if(differenceHeightCard && bigImageInCard2)

			return true;
		
		else
			return false;
	}
	
	
	
	/**
	 * 3 cards, 1 card small img + 1 card small img + 1 card big img, improved alignement
	 * --> Layout: card-count-3-model-6
	 */
	private static boolean activeCardsCount3Model6(List<PubDisplayStyle> pubsPreviewStyle) {
		
		// Same checks as activeCardsCount3Model5, but with the 480-slot card in third position,
		// and that third card must carry a big image.
		float heightCard1 = previewHeightOfCard(pubsPreviewStyle.get(0), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);
		float heightCard2 = previewHeightOfCard(pubsPreviewStyle.get(1), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);
		float heightCard3 = previewHeightOfCard(pubsPreviewStyle.get(2), WIDTHTWOPUBSPERROWMODEL1, LENGTHLINETITLETWOPUBSPERROWMODEL1, LENGTHLINEABSTRACTTWOPUBSPERROWMODEL1, true, 0.0f, false);

		boolean differenceHeightCard = (Math.abs(max(heightCard1, heightCard2, heightCard3) 
				 - min(heightCard1, heightCard2, heightCard3)) <= LIMITBLANKHEIGHT);
		boolean bigImageInCard3 = pubsPreviewStyle.get(2).getIsBigImage();

		if(differenceHeightCard && bigImageInCard3)

			return true;
		
		else
			return false;
	}
	
	

	// * Four cards

	
	
	/**
	 * 4 cards, 1 card small img + 1 card small img + 1 card small img + 1 card small img, different title position (+ blank)
	 * --> Layout: card-count-4-model-1
	 */
	private static boolean activeCardsCount4Model1(List<PubDisplayStyle> pubsPreviewStyle) {

		// All four cards use the four-per-row measurement (230 wide, fixed image height of 150,
		// long-title rule) and their spread must be at most 40. No image or content flags are
		// checked.
		float heightCard1 = previewHeightOfCard(pubsPreviewStyle.get(0), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);
		float heightCard2 = previewHeightOfCard(pubsPreviewStyle.get(1), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);
		float heightCard3 = previewHeightOfCard(pubsPreviewStyle.get(2), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);
		float heightCard4 = previewHeightOfCard(pubsPreviewStyle.get(3), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);

		boolean differenceHeightCard = (Math.abs(max(heightCard1, heightCard2, heightCard3, heightCard4) 
				 - min(heightCard1, heightCard2, heightCard3, heightCard4)) <= LIMITBLANKHEIGHT);

		if(differenceHeightCard)

			return true;
		
		else
			return false;
	}
	
	

	/**
	 * 4 cards, 1 card img + 1 card img + 2 card no img, different position title
	 * --> Layout: card-count-4-model-3
	 * --> Layout: card-headlines-count-4-model-1
	 */
	private static boolean activeCardsCount4Model3(List<PubDisplayStyle> pubsPreviewStyle) {

		// All four cards are measured in the 480 headlines slot, so big-image cards count only
		// their scaled image.
		float heightCard1 = previewHeightOfCard(pubsPreviewStyle.get(0), WIDTHTWOPUBSPERROWMODEL1, LENGTHLINETITLETWOPUBSPERROWMODEL1, LENGTHLINEABSTRACTTWOPUBSPERROWMODEL1, true, 0.0f, false);
		float heightCard2 = previewHeightOfCard(pubsPreviewStyle.get(1), WIDTHTWOPUBSPERROWMODEL1, LENGTHLINETITLETWOPUBSPERROWMODEL1, LENGTHLINEABSTRACTTWOPUBSPERROWMODEL1, true, 0.0f, false);
		float heightCard3 = previewHeightOfCard(pubsPreviewStyle.get(2), WIDTHTWOPUBSPERROWMODEL1, LENGTHLINETITLETWOPUBSPERROWMODEL1, LENGTHLINEABSTRACTTWOPUBSPERROWMODEL1, true, 0.0f, false);
		float heightCard4 = previewHeightOfCard(pubsPreviewStyle.get(3), WIDTHTWOPUBSPERROWMODEL1, LENGTHLINETITLETWOPUBSPERROWMODEL1, LENGTHLINEABSTRACTTWOPUBSPERROWMODEL1, true, 0.0f, false);

		// Spread of the four heights must be at most 40. For example, 300, 310, 320 and 335 pass.
		boolean differenceHeightCard = (Math.abs(max(heightCard1, heightCard2, heightCard3, heightCard4) 
				 - min(heightCard1, heightCard2, heightCard3, heightCard4)) <= LIMITBLANKHEIGHT);
		// Fails when any card has an empty abstract and no big image, so a text-only card holding
		// nothing but a title rejects the layout.
		boolean emptyContent = ((pubsPreviewStyle.get(0).getAbstractLength() == 0 && !pubsPreviewStyle.get(0).getIsBigImage()) || (pubsPreviewStyle.get(1).getAbstractLength() == 0 && !pubsPreviewStyle.get(1).getIsBigImage()) || (pubsPreviewStyle.get(2).getAbstractLength() == 0 && !pubsPreviewStyle.get(2).getIsBigImage()) || (pubsPreviewStyle.get(3).getAbstractLength() == 0 && !pubsPreviewStyle.get(3).getIsBigImage())? false : true); // Not empty

		if(differenceHeightCard && emptyContent)

			return true; 
		
		else
			return false;
	}
	
	
	
	/**
	 * 4 cards, 1 card no img + 1 card img + 1 card img + 1 card no img, different title position
	 * --> Layout: card-count-4-model-4 
	 */
	private static boolean activeCardsCount4Model4(List<PubDisplayStyle> pubsPreviewStyle) {	
		
		// Cards 1 and 3 use the 230 slot, and cards 2 and 4 the 480 headlines slot.
		float heightCard1 = previewHeightOfCard(pubsPreviewStyle.get(0), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);
		float heightCard2 = previewHeightOfCard(pubsPreviewStyle.get(1), WIDTHTWOPUBSPERROWMODEL1, LENGTHLINETITLETWOPUBSPERROWMODEL1, LENGTHLINEABSTRACTTWOPUBSPERROWMODEL1, true, 0.0f, false);
		float heightCard3 = previewHeightOfCard(pubsPreviewStyle.get(2), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);
		float heightCard4 = previewHeightOfCard(pubsPreviewStyle.get(3), WIDTHTWOPUBSPERROWMODEL1, LENGTHLINETITLETWOPUBSPERROWMODEL1, LENGTHLINEABSTRACTTWOPUBSPERROWMODEL1, true, 0.0f, false);

		// Each of cards 1 and 3 must match cards 2 and 4 stacked plus 20, and cards 1 and 3 must
		// lie within 40 of each other. Example: cards 2 and 4 at 150 and 160 give 330. Card 1 at
		// 340 and card 3 at 310 then pass all three checks (10, 20 and 30).
		boolean differenceHeightCard = ((Math.abs(heightCard1 - (heightCard2 + heightCard4 + 20.0f)) <= LIMITBLANKHEIGHT))
        && (Math.abs(heightCard3 - (heightCard2 + heightCard4 + 20.0f)) <= LIMITBLANKHEIGHT)
        && (Math.abs(heightCard3 - heightCard1) <= LIMITBLANKHEIGHT);

		if(differenceHeightCard)

			return true; 
		
		else
			return false;
	}
	
	
	
	/**
	 * 4 cards, 2 card no img + 1 card small img + 1 card small img, different title position (+ blank)
	 * --> Layout: card-count-4-model-5 
	 */
	private static boolean activeCardsCount4Model5(List<PubDisplayStyle> pubsPreviewStyle) {
		
		// All four cards use the three-per-row slot with a fixed image height of 150 and no
		// long-title rule.
		float heightCard1 = previewHeightOfCard(pubsPreviewStyle.get(0), WIDTHTHREEPUBSPERROWMODEL1, LENGTHLINETITLETHREEPUBSPERROWMODEL1, LENGTHLINEABSTRACTTHREEPUBSPERROWMODEL1, false, 150.0f, false);
		float heightCard2 = previewHeightOfCard(pubsPreviewStyle.get(1), WIDTHTHREEPUBSPERROWMODEL1, LENGTHLINETITLETHREEPUBSPERROWMODEL1, LENGTHLINEABSTRACTTHREEPUBSPERROWMODEL1, false, 150.0f, false);
		float heightCard3 = previewHeightOfCard(pubsPreviewStyle.get(2), WIDTHTHREEPUBSPERROWMODEL1, LENGTHLINETITLETHREEPUBSPERROWMODEL1, LENGTHLINEABSTRACTTHREEPUBSPERROWMODEL1, false, 150.0f, false);
		float heightCard4 = previewHeightOfCard(pubsPreviewStyle.get(3), WIDTHTHREEPUBSPERROWMODEL1, LENGTHLINETITLETHREEPUBSPERROWMODEL1, LENGTHLINEABSTRACTTHREEPUBSPERROWMODEL1, false, 150.0f, false);

		// Same shape as activeCardsCount4Model4: cards 1 and 3 are each compared with cards 2 + 4
		// + 20, and with each other.
		boolean differenceHeightCard = (Math.abs(heightCard1 - (heightCard2 + heightCard4 + 20.0f)) <= LIMITBLANKHEIGHT)
			        && (Math.abs(heightCard3 - (heightCard2 + heightCard4 + 20.0f)) <= LIMITBLANKHEIGHT)
			        && (Math.abs(heightCard3 - heightCard1) <= LIMITBLANKHEIGHT);
		// Cards 1 and 3 must both carry a big image. Cards 2 and 4 are unconstrained.
		boolean bigImageInCard1 = pubsPreviewStyle.get(0).getIsBigImage();
		boolean bigImageInCard3 = pubsPreviewStyle.get(2).getIsBigImage();

		if(differenceHeightCard && bigImageInCard1 && bigImageInCard3)

			return true; 
		
		else
			return false;
	}
	
	
	
	/**
	 * 4 cards, 1 card no img + 1 card small img + 1 card no img + 1 card small img, different title position
	 * --> Layout: card-count-4-model-6 
	 */
	private static boolean activeCardsCount4Model6(List<PubDisplayStyle> pubsPreviewStyle) {
		
		// Card 1 uses the 480 headlines slot, and cards 2 to 4 the 230 slot with the long-title
		// rule.
		float height1 = previewHeightOfCard(pubsPreviewStyle.get(0), WIDTHTWOPUBSPERROWMODEL1, LENGTHLINETITLETWOPUBSPERROWMODEL1, LENGTHLINEABSTRACTTWOPUBSPERROWMODEL1, true, 0.0f, false);
		float height2 = previewHeightOfCard(pubsPreviewStyle.get(1), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);
		float height3 = previewHeightOfCard(pubsPreviewStyle.get(2), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);
		float height4 = previewHeightOfCard(pubsPreviewStyle.get(3), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);

		// Cards 1 and 2 are each compared with cards 3 and 4 stacked plus 20, and with each other.
		boolean differenceHeightCard = (Math.abs(height1 - (height3 + height4 + 20.0f)) <= LIMITBLANKHEIGHT)
			        && (Math.abs(height2 - (height3 + height4 + 20.0f)) <= LIMITBLANKHEIGHT)
			        && (Math.abs(height1 - height2) <= LIMITBLANKHEIGHT);
			// Only card 2 is checked: the test fails when that card has no big image and an empty
			// abstract.
			boolean emptyContent = (!pubsPreviewStyle.get(1).getIsBigImage() && pubsPreviewStyle.get(1).getAbstractLength() == 0? false : true); // Not empty

		if(differenceHeightCard && emptyContent)

			return true; 
		
		else
			return false;
	}
	
	
	
	/**
	 * 4 card, 2 card double line img + 2 card double line img, don't keep the same height card and 2 column
	 * --> Layout: card-count-4-model-7
	 */
	private static boolean activeCardsCount4Model7(List<PubDisplayStyle> pubsPreviewStyle) {
		
		// All four cards are measured in the 480 headlines slot.
		float heightCard1 = previewHeightOfCard(pubsPreviewStyle.get(0), WIDTHTWOPUBSPERROWMODEL1, LENGTHLINETITLETWOPUBSPERROWMODEL1, LENGTHLINEABSTRACTTWOPUBSPERROWMODEL1, true, 0.0f, false);
		float heightCard2 = previewHeightOfCard(pubsPreviewStyle.get(1), WIDTHTWOPUBSPERROWMODEL1, LENGTHLINETITLETWOPUBSPERROWMODEL1, LENGTHLINEABSTRACTTWOPUBSPERROWMODEL1, true, 0.0f, false);
		float heightCard3 = previewHeightOfCard(pubsPreviewStyle.get(2), WIDTHTWOPUBSPERROWMODEL1, LENGTHLINETITLETWOPUBSPERROWMODEL1, LENGTHLINEABSTRACTTWOPUBSPERROWMODEL1, true, 0.0f, false);
		float heightCard4 = previewHeightOfCard(pubsPreviewStyle.get(3), WIDTHTWOPUBSPERROWMODEL1, LENGTHLINETITLETWOPUBSPERROWMODEL1, LENGTHLINEABSTRACTTWOPUBSPERROWMODEL1, true, 0.0f, false);

		// Pairs (1,4) and (2,3) must each lie within 40, and the sums 1+3 and 2+4 must also lie
		// within 40. Example: 300, 360, 380 and 320 give 20, 20 and |680 - 680| = 0.
		boolean differenceHeightCard = ((Math.abs(heightCard4 - heightCard1) <= LIMITBLANKHEIGHT) && (Math.abs(heightCard3 - heightCard2) <= LIMITBLANKHEIGHT))
	      && (Math.abs(heightCard1 + heightCard3 - (heightCard2 + heightCard4)) <= LIMITBLANKHEIGHT);
		// Card 3 must be strictly taller than card 1, and card 2 strictly taller than card 4, as
		// in the example above (380 > 300 and 360 > 320).
		boolean differentHeightOutCard = (heightCard3 > heightCard1 && heightCard2 > heightCard4);
		// Cards 2 and 3 must agree on the big-image flag, either both set or both clear.
		boolean sameTypeOfCard = (pubsPreviewStyle.get(1).getIsBigImage() && pubsPreviewStyle.get(2).getIsBigImage() || (!pubsPreviewStyle.get(1).getIsBigImage() && !pubsPreviewStyle.get(2).getIsBigImage()));
		// Same empty-card rule as activeCardsCount4Model3, applied to all four cards.
		boolean emptyContent = ((pubsPreviewStyle.get(0).getAbstractLength() == 0 && !pubsPreviewStyle.get(0).getIsBigImage()) || (pubsPreviewStyle.get(1).getAbstractLength() == 0 && !pubsPreviewStyle.get(1).getIsBigImage()) || (pubsPreviewStyle.get(2).getAbstractLength() == 0 && !pubsPreviewStyle.get(2).getIsBigImage()) || (pubsPreviewStyle.get(3).getAbstractLength() == 0 && !pubsPreviewStyle.get(3).getIsBigImage())? false : true); // Not empty
		
		if(differenceHeightCard && differentHeightOutCard && sameTypeOfCard && emptyContent)

			return true; 
		
		else
			return false;
	}
	
	
	
	/**
	 * 4 card, 2 card double line img + 2 card double line img, don't keep the same height card
	 * --> Layout: card-count-4-model-8
	 */
	private static boolean activeCardsCount4Model8(List<PubDisplayStyle> pubsPreviewStyle) {
		
		// Measured the same way as activeCardsCount4Model7, with all four cards in the 480
		// headlines slot.
		float heightCard1 = previewHeightOfCard(pubsPreviewStyle.get(0), WIDTHTWOPUBSPERROWMODEL1, LENGTHLINETITLETWOPUBSPERROWMODEL1, LENGTHLINEABSTRACTTWOPUBSPERROWMODEL1, true, 0.0f, false);
		float heightCard2 = previewHeightOfCard(pubsPreviewStyle.get(1), WIDTHTWOPUBSPERROWMODEL1, LENGTHLINETITLETWOPUBSPERROWMODEL1, LENGTHLINEABSTRACTTWOPUBSPERROWMODEL1, true, 0.0f, false);
		float heightCard3 = previewHeightOfCard(pubsPreviewStyle.get(2), WIDTHTWOPUBSPERROWMODEL1, LENGTHLINETITLETWOPUBSPERROWMODEL1, LENGTHLINEABSTRACTTWOPUBSPERROWMODEL1, true, 0.0f, false);
		float heightCard4 = previewHeightOfCard(pubsPreviewStyle.get(3), WIDTHTWOPUBSPERROWMODEL1, LENGTHLINETITLETWOPUBSPERROWMODEL1, LENGTHLINEABSTRACTTWOPUBSPERROWMODEL1, true, 0.0f, false);

		boolean differenceHeightCard = ((Math.abs(heightCard4 - heightCard1) <= LIMITBLANKHEIGHT) && (Math.abs(heightCard3 - heightCard2) <= LIMITBLANKHEIGHT))
	      && (Math.abs(heightCard1 + heightCard3 - (heightCard2 + heightCard4)) <= LIMITBLANKHEIGHT);
		// The opposite ordering to Model7: card 3 must be shorter than card 1, and card 2 shorter
		// than card 4. Unlike Model7, there is no shared-image-flag test here.
		boolean differentHeightOutCard = (heightCard3 < heightCard1 && heightCard2 < heightCard4);
		boolean emptyContent = ((pubsPreviewStyle.get(0).getAbstractLength() == 0 && !pubsPreviewStyle.get(0).getIsBigImage()) || (pubsPreviewStyle.get(1).getAbstractLength() == 0 && !pubsPreviewStyle.get(1).getIsBigImage()) || (pubsPreviewStyle.get(2).getAbstractLength() == 0 && !pubsPreviewStyle.get(2).getIsBigImage()) || (pubsPreviewStyle.get(3).getAbstractLength() == 0 && !pubsPreviewStyle.get(3).getIsBigImage())? false : true); // Not empty
		
		if(differenceHeightCard && differentHeightOutCard && emptyContent)

			return true; 
		
		else
			return false;
	}
	

	// * Five cards
	
	/**
	 * 5 card, 1 card double line img + 2 card small img + 2 card small img, don't keep the same height card and 2 column
	 * --> Layout: card-count-5-model-1
	 */
	private static boolean activeCardsCount5Model1(List<PubDisplayStyle> pubsPreviewStyle) {
		
		// All five cards use the 230 slot with a fixed image height of 150 and the long-title
		// rule.
		float heightCard1 = previewHeightOfCard(pubsPreviewStyle.get(0), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);
		float heightCard2 = previewHeightOfCard(pubsPreviewStyle.get(1), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);
		float heightCard3 = previewHeightOfCard(pubsPreviewStyle.get(2), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);
		float heightCard4 = previewHeightOfCard(pubsPreviewStyle.get(3), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);
		float heightCard5 = previewHeightOfCard(pubsPreviewStyle.get(4), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);

		// Cards 1 to 3 are each set against cards 4 and 5 stacked plus 20, and both the tallest
		// and the shortest of the three must lie within 40 of that sum. Example: cards 4 and 5 at
		// 130 and 140 give 290. Cards 1 to 3 at 280, 300 and 310 then pass (off by 20 and 10).
		boolean differenceHeightCardOut = (Math.abs(max(heightCard3, heightCard2, heightCard1) - (heightCard4 + heightCard5 + 20.0f)) <= LIMITBLANKHEIGHT);
		boolean differenceHeightCardInMax = (Math.abs(min(heightCard3, heightCard2, heightCard1) - (heightCard4 + heightCard5 + 20.0f)) <= LIMITBLANKHEIGHT);
		// Cards 1 to 3 must also lie within a spread of 40 among themselves.
		boolean differenceHeightCardInMaxMin = (Math.abs(max(heightCard3, heightCard2, heightCard1) - min(heightCard3, heightCard2, heightCard1)) <= LIMITBLANKHEIGHT);
		boolean differenceHeightCardRightColumn = (Math.abs(heightCard5 - heightCard4) <= LIMITBLANKHEIGHT);
		// Cards 2 and 3 must both carry a big image.
		boolean sameTypeOfCardMiddleColumn = (pubsPreviewStyle.get(1).getIsBigImage() && pubsPreviewStyle.get(2).getIsBigImage());

		if(differenceHeightCardOut && differenceHeightCardInMax && differenceHeightCardInMaxMin && differenceHeightCardRightColumn && sameTypeOfCardMiddleColumn)

			return true; 
		
		else
			return false;
	}

	
	
	/**
	 * 5 card, 1 card big img + x card small img + independant card, don't keep the same height card
	 * --> Layout: card-count-5-model-2
	 */
	private static boolean activeCardsCount5Model2(List<PubDisplayStyle> pubsPreviewStyle) {
		
		// Card 1 uses the 480 headlines slot, and cards 2 to 5 the 230 slot.
		float heightCard1 = previewHeightOfCard(pubsPreviewStyle.get(0), WIDTHTWOPUBSPERROWMODEL1, LENGTHLINETITLETWOPUBSPERROWMODEL1, LENGTHLINEABSTRACTTWOPUBSPERROWMODEL1, true, 0.0f, false);
		float heightCard2 = previewHeightOfCard(pubsPreviewStyle.get(1), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);
		float heightCard3 = previewHeightOfCard(pubsPreviewStyle.get(2), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);
		float heightCard4 = previewHeightOfCard(pubsPreviewStyle.get(3), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);
		float heightCard5 = previewHeightOfCard(pubsPreviewStyle.get(4), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);

		// Cards 4 and 5 must lie within 40 of each other.
		boolean differenceHeightCardRightColumn = (Math.abs(heightCard5 - heightCard4) <= LIMITBLANKHEIGHT);
		// Card 1 plus the taller of cards 4 and 5 plus 20 must lie within 40 of both the taller
		// and the shorter of cards 2 and 3. Example: card 1 at 200 and cards 4 and 5 at 100 and
		// 110 give 330. Cards 2 and 3 at 320 and 340 then pass.
		boolean differenceHeightCardInOut = (Math.abs((max(heightCard4, heightCard5) + heightCard1 + 20.0f) - max(heightCard3, heightCard2)) <= LIMITBLANKHEIGHT);
		boolean differenceHeightCardInMaxMin = (Math.abs((max(heightCard4, heightCard5) + heightCard1 + 20.0f) - min(heightCard3, heightCard2)) <= LIMITBLANKHEIGHT);
		// Cards 2 and 3 must lie within 40 of each other.
		boolean differenceHeightCardInMax = (Math.abs(heightCard3 - heightCard2) <= LIMITBLANKHEIGHT);

		if(differenceHeightCardInOut && differenceHeightCardInMaxMin && differenceHeightCardInMax && differenceHeightCardRightColumn)

			return true; 
		
		else
			return false;
	}
	
	
	
	/**
	 * 5 card, 2 card small img + 1 card small img + 1 card small img + independant card, don't keep the same height card but same height in column
	 * --> Layout: card-count-5-model-3
	 */
	private static boolean activeCardsCount5Model3(List<PubDisplayStyle> pubsPreviewStyle) {
		
		// All five cards are measured in the 230 slot with a fixed image height of 150 and the
		// long-title rule.
		float heightCard1 = previewHeightOfCard(pubsPreviewStyle.get(0), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);
		float heightCard2 = previewHeightOfCard(pubsPreviewStyle.get(1), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);
		float heightCard3 = previewHeightOfCard(pubsPreviewStyle.get(2), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);
		float heightCard4 = previewHeightOfCard(pubsPreviewStyle.get(3), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);
		float heightCard5 = previewHeightOfCard(pubsPreviewStyle.get(4), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);

		// Here the stacked pair is cards 2 and 5, and the group is cards 1, 3 and 4. Both the
		// tallest and the shortest of the group must lie within 40 of h2 + h5 + 20.
		boolean differenceHeightCardInOut1 = (Math.abs(max(heightCard1, heightCard3, heightCard4) - (heightCard2 + heightCard5 + 20.0f)) <= LIMITBLANKHEIGHT);
		boolean differenceHeightCardInOut2 = (Math.abs(min(heightCard1, heightCard3, heightCard4) - (heightCard2 + heightCard5 + 20.0f)) <= LIMITBLANKHEIGHT);
		// The group of cards 1, 3 and 4 must also have a spread of at most 40.
		boolean differenceHeightCardInMaxMin = (Math.abs(max(heightCard1, heightCard3, heightCard4) - min(heightCard1, heightCard3, heightCard4)) <= LIMITBLANKHEIGHT);
		// The stacked pair, cards 2 and 5, must lie within 40 of each other.
		boolean differenceHeightCardRightColumn = (Math.abs(heightCard5 - heightCard2) <= LIMITBLANKHEIGHT);

		if(differenceHeightCardInOut1 && differenceHeightCardInOut2 && differenceHeightCardInMaxMin && differenceHeightCardRightColumn)

			return true; 
		
		else
			return false;
	}
	
	

	/**
	 * 5 card, 2 card small img + 2 card small img + 1 card small img, don't keep the same height card
	 * --> Layout: card-count-5-model-4
	 */
	private static boolean activeCardsCount5Model4(List<PubDisplayStyle> pubsPreviewStyle) {
		
		// All five cards are measured in the 230 slot with a fixed image height of 150 and the
		// long-title rule.
		float heightCard1 = previewHeightOfCard(pubsPreviewStyle.get(0), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);
		float heightCard2 = previewHeightOfCard(pubsPreviewStyle.get(1), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);
		float heightCard3 = previewHeightOfCard(pubsPreviewStyle.get(2), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);
		float heightCard4 = previewHeightOfCard(pubsPreviewStyle.get(3), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);
		float heightCard5 = previewHeightOfCard(pubsPreviewStyle.get(4), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);

		// Cards 1 to 3 are compared with cards 4 and 5 stacked plus 20, in the same way as in
		// activeCardsCount5Model1, but no image flags are read.
		boolean differenceHeightCardInOut1 = (Math.abs(max(heightCard1, heightCard2, heightCard3) - (heightCard4 + heightCard5 + 20.0f)) <= LIMITBLANKHEIGHT);
		boolean differenceHeightCardInOut2 = (Math.abs(min(heightCard1, heightCard2, heightCard3) - (heightCard4 + heightCard5 + 20.0f)) <= LIMITBLANKHEIGHT);
		boolean differenceHeightCardInMaxMin = (Math.abs(max(heightCard1, heightCard2, heightCard3) - min(heightCard1, heightCard2, heightCard3)) <= LIMITBLANKHEIGHT);
		boolean differenceHeightCardRightColumn = (Math.abs(heightCard5 - heightCard4) <= LIMITBLANKHEIGHT);

		if(differenceHeightCardInOut1 && differenceHeightCardInOut2 && differenceHeightCardInMaxMin && differenceHeightCardRightColumn)

			return true; 
		
		else
			return false;
	}
	
	

	/**
	 * 5 headlines cards, 2 card big img + 2 card big img + 1 card blank, don't keep the same height card
	 * --> Layout: card-headlines-count-5-model-1
	 */
	private static boolean activeCardsHeadlinesCount5Model1(List<PubDisplayStyle> pubsPreviewStyle) {
		
		// Entry 2 is skipped, so heightCard3 and heightCard4 hold entries 3 and 4. All four
		// measured cards use the 480 headlines slot.
		float heightCard1 = previewHeightOfCard(pubsPreviewStyle.get(0), WIDTHTWOPUBSPERROWMODEL1, LENGTHLINETITLETWOPUBSPERROWMODEL1, LENGTHLINEABSTRACTTWOPUBSPERROWMODEL1, true, 0.0f, false);
		float heightCard2 = previewHeightOfCard(pubsPreviewStyle.get(1), WIDTHTWOPUBSPERROWMODEL1, LENGTHLINETITLETWOPUBSPERROWMODEL1, LENGTHLINEABSTRACTTWOPUBSPERROWMODEL1, true, 0.0f, false);
		float heightCard3 = previewHeightOfCard(pubsPreviewStyle.get(3), WIDTHTWOPUBSPERROWMODEL1, LENGTHLINETITLETWOPUBSPERROWMODEL1, LENGTHLINEABSTRACTTWOPUBSPERROWMODEL1, true, 0.0f, false);
		float heightCard4 = previewHeightOfCard(pubsPreviewStyle.get(4), WIDTHTWOPUBSPERROWMODEL1, LENGTHLINETITLETWOPUBSPERROWMODEL1, LENGTHLINEABSTRACTTWOPUBSPERROWMODEL1, true, 0.0f, false);

		// Entries 0 and 1 must lie within 40, and so must entries 3 and 4. The two pairs are not
		// compared with each other.
		boolean differenceHeightCardLeftColumn = (Math.abs(heightCard2 - heightCard1) <= LIMITBLANKHEIGHT);
		boolean differenceHeightCardRightColumn = (Math.abs(heightCard4 - heightCard3) <= LIMITBLANKHEIGHT);

		if(differenceHeightCardLeftColumn && differenceHeightCardRightColumn)

			return true; 
		
		else
			return false;
	}
	
	
	// * Six cards
	
	

	/**
	 * 6 card, 1 card big img + 2 card small img + 3 card small img, same height card in column
	 * --> Layout: card-count-6-model-1
	 */
	private static boolean activeCardsCount6Model1(List<PubDisplayStyle> pubsPreviewStyle) {
		
		// Card 1 uses the 480 headlines slot, and cards 2 to 6 the 230 slot.
		float heightCard1 = previewHeightOfCard(pubsPreviewStyle.get(0), WIDTHTWOPUBSPERROWMODEL1, LENGTHLINETITLETWOPUBSPERROWMODEL1, LENGTHLINEABSTRACTTWOPUBSPERROWMODEL1, true, 0.0f, false);
		float heightCard2 = previewHeightOfCard(pubsPreviewStyle.get(1), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);
		float heightCard3 = previewHeightOfCard(pubsPreviewStyle.get(2), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);
		float heightCard4 = previewHeightOfCard(pubsPreviewStyle.get(3), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);
		float heightCard5 = previewHeightOfCard(pubsPreviewStyle.get(4), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);
		float heightCard6 = previewHeightOfCard(pubsPreviewStyle.get(5), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);

		// Math.abs wraps only the max here, so the test reads abs(max) - min <= 40. With
		// non-negative heights this equals the spread of cards 4 to 6.
		boolean differenceHeightCardInMaxMin = (Math.abs(max(heightCard4, heightCard5, heightCard6)) - min(heightCard4, heightCard5, heightCard6) <= LIMITBLANKHEIGHT);
		// Cards 1 and 2 must lie within 40 of each other.
		boolean differenceHeightCardLeftColumn = (Math.abs(heightCard2 - heightCard1) <= LIMITBLANKHEIGHT);
		// Card 3 must match the taller of cards 1 and 2, plus the tallest of cards 4 to 6, plus
		// 20. Example: max(1,2) = 200 and max(4..6) = 150 give 370, so card 3 at 390 passes.
		boolean differenceHeightCardInOut = Math.abs(max(heightCard4, heightCard5, heightCard6) + max(heightCard1, heightCard2) + 20.0f - heightCard3) <= LIMITBLANKHEIGHT;
        
		if(differenceHeightCardInMaxMin && differenceHeightCardLeftColumn && differenceHeightCardInOut)

			return true; 
		
		else
			return false;
	}
	
	
	
	/**
	 * 6 card, 1 card big img + 3 card small img + 2 card small img, same height card in column
	 * --> Layout: card-count-6-model-2
	 */
	private static boolean activeCardsCount6Model2(List<PubDisplayStyle> pubsPreviewStyle) {
		
		// Same arrangement as activeCardsCount6Model1, except that cards 1 and 3 form the pair and
		// card 2 is the single tall card.
		float heightCard1 = previewHeightOfCard(pubsPreviewStyle.get(0), WIDTHTWOPUBSPERROWMODEL1, LENGTHLINETITLETWOPUBSPERROWMODEL1, LENGTHLINEABSTRACTTWOPUBSPERROWMODEL1, true, 0.0f, false);
		float heightCard2 = previewHeightOfCard(pubsPreviewStyle.get(1), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);
		float heightCard3 = previewHeightOfCard(pubsPreviewStyle.get(2), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);
		float heightCard4 = previewHeightOfCard(pubsPreviewStyle.get(3), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);
		float heightCard5 = previewHeightOfCard(pubsPreviewStyle.get(4), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);
		float heightCard6 = previewHeightOfCard(pubsPreviewStyle.get(5), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);

		boolean differenceHeightCardInMaxMin = (Math.abs(max(heightCard4, heightCard5, heightCard6)) - min(heightCard4, heightCard5, heightCard6) <= LIMITBLANKHEIGHT);
		// Cards 1 and 3 must lie within 40 of each other.
		boolean differenceHeightCardLeftColumn = (Math.abs(heightCard3 - heightCard1) <= LIMITBLANKHEIGHT);
		// Card 2 must lie within 40 of max(1,3) + max(4..6) + 20.
		boolean differenceHeightCardInOut = Math.abs(max(heightCard4, heightCard5, heightCard6) + max(heightCard1, heightCard3) + 20.0f - heightCard2) <= LIMITBLANKHEIGHT;
        
		if(differenceHeightCardInMaxMin && differenceHeightCardLeftColumn && differenceHeightCardInOut)

			return true; 
		
		else
			return false;
	}


	
	/**
	 * 6 card, 2 card small img + 2 card big img + 2 card small img, improved the alignement
	 * --> Layout: card-count-6-model-5
	 */
	private static boolean activeCardsCount6Model5(List<PubDisplayStyle> pubsPreviewStyle) {
		
		// Cards 1 and 6 use the 480 headlines slot, and cards 2 to 5 the 230 slot.
		float heightCard1 = previewHeightOfCard(pubsPreviewStyle.get(0), WIDTHTWOPUBSPERROWMODEL1, LENGTHLINETITLETWOPUBSPERROWMODEL1, LENGTHLINEABSTRACTTWOPUBSPERROWMODEL1, true, 0.0f, false);
		float heightCard2 = previewHeightOfCard(pubsPreviewStyle.get(1), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);
		float heightCard3 = previewHeightOfCard(pubsPreviewStyle.get(2), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);
		float heightCard4 = previewHeightOfCard(pubsPreviewStyle.get(3), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);
		float heightCard5 = previewHeightOfCard(pubsPreviewStyle.get(4), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);
		float heightCard6 = previewHeightOfCard(pubsPreviewStyle.get(5), WIDTHTWOPUBSPERROWMODEL1, LENGTHLINETITLETWOPUBSPERROWMODEL1, LENGTHLINEABSTRACTTWOPUBSPERROWMODEL1, true, 0.0f, false);

		// The two headlines-slot cards, 1 and 6, must lie within 40 of each other.
		boolean differenceHeightCardBigImages = (Math.abs(heightCard6 - heightCard1) <= LIMITBLANKHEIGHT);
		// The four 230-slot cards must lie within a spread of 40.
		boolean differenceHeightCardInMaxMin = (Math.abs(max(heightCard5, heightCard4, heightCard3, heightCard2) - min(heightCard5, heightCard4, heightCard3, heightCard2)) <= LIMITBLANKHEIGHT);
		// Card 1 plus the taller of cards 4 and 5 must lie within 40 of card 6 plus the taller of
		// cards 2 and 3. Example: 320 + 140 = 460 against 330 + 150 = 480 passes, with a
		// difference of 20.
		boolean differenceHeightCardGeneral = (Math.abs(heightCard1 + max(heightCard5, heightCard4) - (heightCard6 + max(heightCard3, heightCard2))) <= LIMITBLANKHEIGHT);
		// Each big card must be strictly taller than the pair it is summed with: card 1 taller
		// than cards 4 and 5, and card 6 taller than cards 2 and 3.
		boolean bigInCard1 = max(heightCard5, heightCard4) < heightCard1;
		boolean bigInCard6 = max(heightCard3, heightCard2) < heightCard6;
		// Cards 1 and 6 must both carry a big image.
		boolean bigImageInCards = pubsPreviewStyle.get(0).getIsBigImage() && pubsPreviewStyle.get(5).getIsBigImage();

		if(differenceHeightCardBigImages && differenceHeightCardInMaxMin && differenceHeightCardGeneral && 
				bigInCard1 && bigInCard6 && bigImageInCards)

			return true; 
		
		else
			return false;
	}
	

	// * Seven cards
	
	

	/**
	 * 7 card, 1 card big img + 2 card small img + small img + 2 card small img + small img, same height card in column
	 * --> Layout: card-count-7-model-1
	 */
	private static boolean activeCardsCount7Model1(List<PubDisplayStyle> pubsPreviewStyle) {
		
		// Card 1 uses the 480 headlines slot, and cards 2 to 7 the 230 slot.
		float heightCard1 = previewHeightOfCard(pubsPreviewStyle.get(0), WIDTHTWOPUBSPERROWMODEL1, LENGTHLINETITLETWOPUBSPERROWMODEL1, LENGTHLINEABSTRACTTWOPUBSPERROWMODEL1, true, 0.0f, false);
		float heightCard2 = previewHeightOfCard(pubsPreviewStyle.get(1), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);
		float heightCard3 = previewHeightOfCard(pubsPreviewStyle.get(2), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);
		float heightCard4 = previewHeightOfCard(pubsPreviewStyle.get(3), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);
		float heightCard5 = previewHeightOfCard(pubsPreviewStyle.get(4), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);
		float heightCard6 = previewHeightOfCard(pubsPreviewStyle.get(5), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);
		float heightCard7 = previewHeightOfCard(pubsPreviewStyle.get(6), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);

		// Cards 1 to 3 must lie within a spread of 40, and so must cards 4 to 7. The two groups
		// are not compared with each other.
		boolean differenceHeightCardInMaxMin1 = (Math.abs(max(heightCard3, heightCard2, heightCard1) - min(heightCard3, heightCard2, heightCard1)) <= LIMITBLANKHEIGHT);
		boolean differenceHeightCardInMaxMin2 = (Math.abs(max(heightCard7, heightCard6, heightCard5, heightCard4) - min(heightCard7, heightCard6, heightCard5, heightCard4)) <= LIMITBLANKHEIGHT);

		if(differenceHeightCardInMaxMin1 && differenceHeightCardInMaxMin2)

			return true; 
		
		else
			return false;
	}
	
	
	
	/**
	 * 7 card, 3 card small img + 3 card small img + 1 card big img, same height card in column
	 * --> Layout: card-count-7-model-2
	 */
	private static boolean activeCardsCount7Model2(List<PubDisplayStyle> pubsPreviewStyle) {
		
		// Card 2 uses the 480 headlines slot, and the others the 230 slot. The checks below split
		// the cards into a taller group (1, 3, 5 and 6) and a shorter group (2, 4 and 7).
		float heightCard1 = previewHeightOfCard(pubsPreviewStyle.get(0), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);
		float heightCard2 = previewHeightOfCard(pubsPreviewStyle.get(1), WIDTHTWOPUBSPERROWMODEL1, LENGTHLINETITLETWOPUBSPERROWMODEL1, LENGTHLINEABSTRACTTWOPUBSPERROWMODEL1, true, 0.0f, false);
		float heightCard3 = previewHeightOfCard(pubsPreviewStyle.get(2), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);
		float heightCard4 = previewHeightOfCard(pubsPreviewStyle.get(3), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);
		float heightCard5 = previewHeightOfCard(pubsPreviewStyle.get(4), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);
		float heightCard6 = previewHeightOfCard(pubsPreviewStyle.get(5), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);
		float heightCard7 = previewHeightOfCard(pubsPreviewStyle.get(6), WIDTHFOURPUBSPERROWMODEL1, LENGTHLINETITLEFOURPUBSPERROWMODEL1, LENGTHLINEABSTRACTFOURPUBSPERROWMODEL1, false, 150.0f, true);

		// Pairs (1,3), (4,7) and (5,6) must each lie within 40.
		boolean differenceHeightCardInLeftColumn = (Math.abs(heightCard3 - heightCard1) <= LIMITBLANKHEIGHT);
		boolean differenceHeightCardInRightColumn1 = (Math.abs(heightCard7 - heightCard4) <= LIMITBLANKHEIGHT);
		boolean differenceHeightCardInRightColumn2 = (Math.abs(heightCard6 - heightCard5) <= LIMITBLANKHEIGHT);
		// Column sums: 1 + 4 and 3 + 7 must each lie within 40 of card 2 plus the taller of cards
		// 5 and 6.
		boolean differenceHeightCardBlank1 = (Math.abs(heightCard1 + heightCard4 - (max(heightCard5, heightCard6) + heightCard2)) <= LIMITBLANKHEIGHT);
		boolean differenceHeightCardBlank2 = (Math.abs(heightCard3 + heightCard7 - (max(heightCard5, heightCard6) + heightCard2)) <= LIMITBLANKHEIGHT);
		// The taller group's maximum must lie within 40 of twice the shorter group's minimum. For
		// example, 300 against 2 × 140 = 280 passes.
		boolean differenceHeightCardWithBigImage = (Math.abs(max(heightCard1, heightCard3, heightCard5, heightCard6) - 2 * min(heightCard2, heightCard4, heightCard7)) <= LIMITBLANKHEIGHT);
		boolean differenceHeightCardInSmallImage = (Math.abs(max(heightCard2, heightCard4, heightCard7) - min(heightCard2, heightCard4, heightCard7)) <= LIMITBLANKHEIGHT);
		boolean differenceHeightCardInBigImage = (Math.abs(max(heightCard1, heightCard3, heightCard5, heightCard6) - min(heightCard1, heightCard3, heightCard5, heightCard6)) <= LIMITBLANKHEIGHT);
		// Strict separation: the shortest of cards 1, 3, 5 and 6 must be taller than the tallest
		// of cards 2, 4 and 7.
		boolean smallCardSeparated = min(heightCard1, heightCard3, heightCard5, heightCard6) > max(heightCard2, heightCard4, heightCard7);
		
		if(differenceHeightCardInLeftColumn && differenceHeightCardInRightColumn1 && differenceHeightCardInRightColumn2 && differenceHeightCardBlank1 && differenceHeightCardBlank2 && 
				differenceHeightCardWithBigImage && differenceHeightCardInSmallImage && differenceHeightCardInBigImage && smallCardSeparated)

			return true; 
		
		else
			return false;
	}
	
	
	
	/**
	 * 7 card, 3 card small img + 1 card big img + 3 card small img, same height card in column and same card size
	 * --> Layout: card-count-7-model-3 
	 */
	private static boolean activeCardsCount7Model3(List<PubDisplayStyle> pubsPreviewStyle) {
		
		// Cards 1, 2, 6 and 7 use the 480 headlines slot. Cards 3 to 5 use the 313 three-per-row
		// slot with a fixed image height of 200.
		float heightCard1 = previewHeightOfCard(pubsPreviewStyle.get(0), WIDTHTWOPUBSPERROWMODEL1, LENGTHLINETITLETWOPUBSPERROWMODEL1, LENGTHLINEABSTRACTTWOPUBSPERROWMODEL1, true, 0.0f, false);
		float heightCard2 = previewHeightOfCard(pubsPreviewStyle.get(1), WIDTHTWOPUBSPERROWMODEL1, LENGTHLINETITLETWOPUBSPERROWMODEL1, LENGTHLINEABSTRACTTWOPUBSPERROWMODEL1, true, 0.0f, false);
		float heightCard3 = previewHeightOfCard(pubsPreviewStyle.get(2), WIDTHTHREEPUBSPERROWMODEL1, LENGTHLINETITLETHREEPUBSPERROWMODEL1, LENGTHLINEABSTRACTTHREEPUBSPERROWMODEL1, false, 200.0f, false);
		float heightCard4 = previewHeightOfCard(pubsPreviewStyle.get(3), WIDTHTHREEPUBSPERROWMODEL1, LENGTHLINETITLETHREEPUBSPERROWMODEL1, LENGTHLINEABSTRACTTHREEPUBSPERROWMODEL1, false, 200.0f, false);
		float heightCard5 = previewHeightOfCard(pubsPreviewStyle.get(4), WIDTHTHREEPUBSPERROWMODEL1, LENGTHLINETITLETHREEPUBSPERROWMODEL1, LENGTHLINEABSTRACTTHREEPUBSPERROWMODEL1, false, 200.0f, false);
		float heightCard6 = previewHeightOfCard(pubsPreviewStyle.get(5), WIDTHTWOPUBSPERROWMODEL1, LENGTHLINETITLETWOPUBSPERROWMODEL1, LENGTHLINEABSTRACTTWOPUBSPERROWMODEL1, true, 0.0f, false);
		float heightCard7 = previewHeightOfCard(pubsPreviewStyle.get(6), WIDTHTWOPUBSPERROWMODEL1, LENGTHLINETITLETWOPUBSPERROWMODEL1, LENGTHLINEABSTRACTTWOPUBSPERROWMODEL1, true, 0.0f, false);

		// Pairs (1,2) and (6,7) must each lie within 40, and cards 3 to 5 must lie within a spread
		// of 40.
		boolean differenceHeightCardLeftColumn = (Math.abs(heightCard1 - heightCard2) <= LIMITBLANKHEIGHT);
		boolean differenceHeightCardRightColumn = (Math.abs(max(heightCard3, heightCard4, heightCard5) - min(heightCard3, heightCard4, heightCard5)) <= LIMITBLANKHEIGHT);
		boolean differenceHeightCardRightColumn2 = (Math.abs(heightCard6 - heightCard7) <= LIMITBLANKHEIGHT);
		// Each pair must agree on the big-image flag, either both set or both clear.
		boolean bigImageInCard1Column = (pubsPreviewStyle.get(0).getIsBigImage() && pubsPreviewStyle.get(1).getIsBigImage() || (!pubsPreviewStyle.get(0).getIsBigImage() && !pubsPreviewStyle.get(1).getIsBigImage()));
		boolean bigImageInCard6Column = (pubsPreviewStyle.get(5).getIsBigImage() && pubsPreviewStyle.get(6).getIsBigImage() || (!pubsPreviewStyle.get(5).getIsBigImage() && !pubsPreviewStyle.get(6).getIsBigImage()));
		
		if(differenceHeightCardLeftColumn && differenceHeightCardRightColumn && differenceHeightCardRightColumn2 && bigImageInCard1Column && bigImageInCard6Column)

			return true; 
		
		else
			return false;
	}
	
	
	// * Eight cards

	/**
	 * 8 card, 3 card small img + 1 card big img + 3 card small img, same height card in column and same card size
	 * --> Layout: card-count-8-model-3
	 */
	private static boolean activeCardsCount8Model3(List<PubDisplayStyle> pubsPreviewStyle) {
		
		// Cards 1 to 3 and 6 to 8 use the 313 slot with a fixed image height of 200. Cards 4 and 5
		// use the 480 headlines slot.
		float heightCard1 = previewHeightOfCard(pubsPreviewStyle.get(0), WIDTHTHREEPUBSPERROWMODEL1, LENGTHLINETITLETHREEPUBSPERROWMODEL1, LENGTHLINEABSTRACTTHREEPUBSPERROWMODEL1, false, 200.0f, false);
		float heightCard2 = previewHeightOfCard(pubsPreviewStyle.get(1), WIDTHTHREEPUBSPERROWMODEL1, LENGTHLINETITLETHREEPUBSPERROWMODEL1, LENGTHLINEABSTRACTTHREEPUBSPERROWMODEL1, false, 200.0f, false);
		float heightCard3 = previewHeightOfCard(pubsPreviewStyle.get(2), WIDTHTHREEPUBSPERROWMODEL1, LENGTHLINETITLETHREEPUBSPERROWMODEL1, LENGTHLINEABSTRACTTHREEPUBSPERROWMODEL1, false, 200.0f, false);
		float heightCard4 = previewHeightOfCard(pubsPreviewStyle.get(3), WIDTHTWOPUBSPERROWMODEL1, LENGTHLINETITLETWOPUBSPERROWMODEL1, LENGTHLINEABSTRACTTWOPUBSPERROWMODEL1, true, 0.0f, false);
		float heightCard5 = previewHeightOfCard(pubsPreviewStyle.get(4), WIDTHTWOPUBSPERROWMODEL1, LENGTHLINETITLETWOPUBSPERROWMODEL1, LENGTHLINEABSTRACTTWOPUBSPERROWMODEL1, true, 0.0f, false);
		float heightCard6 = previewHeightOfCard(pubsPreviewStyle.get(5), WIDTHTHREEPUBSPERROWMODEL1, LENGTHLINETITLETHREEPUBSPERROWMODEL1, LENGTHLINEABSTRACTTHREEPUBSPERROWMODEL1, false, 200.0f, false);
		float heightCard7 = previewHeightOfCard(pubsPreviewStyle.get(6), WIDTHTHREEPUBSPERROWMODEL1, LENGTHLINETITLETHREEPUBSPERROWMODEL1, LENGTHLINEABSTRACTTHREEPUBSPERROWMODEL1, false, 200.0f, false);
		float heightCard8 = previewHeightOfCard(pubsPreviewStyle.get(7), WIDTHTHREEPUBSPERROWMODEL1, LENGTHLINETITLETHREEPUBSPERROWMODEL1, LENGTHLINEABSTRACTTHREEPUBSPERROWMODEL1, false, 200.0f, false);

		// Three groups are checked separately, each within 40: the spread of cards 1 to 3, the
		// difference between cards 4 and 5, and the spread of cards 6 to 8. No image flags are
		// read, and the groups are never compared with each other.
		boolean differenceHeightCardLeftColumn = (Math.abs(max(heightCard1, heightCard2, heightCard3) - min(heightCard1, heightCard2, heightCard3)) <= LIMITBLANKHEIGHT);
		boolean differenceHeightCardRightColumn = (Math.abs(heightCard5 - heightCard4) <= LIMITBLANKHEIGHT);
		boolean differenceHeightCardRightColumn2 = (Math.abs(max(heightCard6, heightCard7, heightCard8) - min(heightCard6, heightCard7, heightCard8)) <= LIMITBLANKHEIGHT);
		
		if(differenceHeightCardLeftColumn && differenceHeightCardRightColumn && differenceHeightCardRightColumn2)

			return true; 
		
		else
			return false;
	}
	
}
