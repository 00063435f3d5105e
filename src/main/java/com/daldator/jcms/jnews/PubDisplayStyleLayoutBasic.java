/*
 * Splits the builder's publication display styles into consecutive groups and gives each group a
 * card CSS model and a step, which is the number of publications that group covers. The headlines
 * are laid out first, capped at PAGESIZESPOTLIGHTS, with getBestPubsLayout in headline mode. The
 * remaining publications are then taken in windows of at most MAXPUBCSSSTYLE items.
 * JNewsUtils.getMapCssLayout gives how many publications each model consumes, and that count moves
 * the shared cursor forward.
 */
package com.daldator.jcms.jnews;

import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Chooses the best layout for headlines and publications to be displayed.
 */
public class PubDisplayStyleLayoutBasic implements PubDisplayStyleLayout {
	/**
	 * Largest window of publications passed to the layout chooser for each non-headline group.
	 */
	public static final int MAXPUBCSSSTYLE = 8;
	
	@Override
	public List<CssStyleLayout> runLayoutEngine(PubDisplayStyleBuilder pubDisplayStyleBuilder, boolean isWizard) {
		
		List<CssStyleLayout> cssStyleLayouts = new ArrayList<CssStyleLayout>();
		int pageSize = PubDisplayStyleBuilder.PAGESIZESPOTLIGHTS;
		
		int sizePubsHeadlines = pubDisplayStyleBuilder.getSizePubsHeadlines();
		int sizePubsRemainingMax = sizePubsHeadlines;
		// This counts every unplaced publication, headlines included, so the headline loop
		// decrements it too; a null or empty list gives 0.
		int sizePubsRemainingFormated = Util.notEmpty(pubDisplayStyleBuilder.getPubsDisplayStyle()) ? pubDisplayStyleBuilder.getPubsDisplayStyle().size() : 0;
		
		String chosenModel = "";
		int chosenCount = 0;
		int currentIndex = 0;
		int chosenIndexOffset = 0;
		LinkedHashMap<String, Integer> mapCssLayout = JNewsUtils.getMapCssLayout();
		
		// Trancating headlines size if higher than headlines page size.
		if (sizePubsHeadlines > pageSize) {
			// Example: with a page size of 5 and 8 headlines, only 5 are laid out as headlines and
			// the other 3 go through the second loop.
			sizePubsRemainingMax = pageSize;
		}
		
		// Headlines
		while(sizePubsRemainingMax > 0) {
			CssStyleLayout cssStyleLayout = new CssStyleLayout();
			List<PubDisplayStyle> listPubDisplayStyle = pubDisplayStyleBuilder.getPubsDisplayStyle().subList(currentIndex, currentIndex + sizePubsRemainingMax);
			chosenModel = PreviewPubDisplay.getBestPubsLayout(listPubDisplayStyle, true);
			// The model's entry in the map says how many publications it consumes, and that value
			// drives all three counters below.
			chosenCount = mapCssLayout.get(chosenModel);
			
			sizePubsRemainingMax -= chosenCount;
			sizePubsRemainingFormated -= chosenCount;
			currentIndex += chosenCount;
			
			cssStyleLayout.setCardStyle(chosenModel);
			cssStyleLayout.setStep(chosenCount);
			cssStyleLayouts.add(cssStyleLayout);
		}
		
		// Other publications
		while(sizePubsRemainingFormated > 0) {
			CssStyleLayout cssStyleLayout = new CssStyleLayout();
			// Clamps the window end to the list size; with currentIndex 10 and 14 items, the
			// window is 10 to 14 instead of 10 to 18.
			int currentIndexMax = currentIndex + MAXPUBCSSSTYLE > pubDisplayStyleBuilder.getPubsDisplayStyle().size() ? pubDisplayStyleBuilder.getPubsDisplayStyle().size() : currentIndex +MAXPUBCSSSTYLE;
			List<PubDisplayStyle> listPubDisplayStyle = pubDisplayStyleBuilder.getPubsDisplayStyle().subList(currentIndex, (currentIndexMax));
			chosenModel = PreviewPubDisplay.getBestPubsLayout(listPubDisplayStyle, false);
			// A single-card model, or fewer than 4 publications left, is replaced by the 4-card
			// model. In wizard mode the loop ends instead, and those publications get no entry.
			if(chosenModel.equals("card-count-1-model-1") || sizePubsRemainingFormated < 4) {
				if(isWizard) {
					break;
				}
				chosenModel = "card-count-4-model-1"; 
			}
			chosenCount = mapCssLayout.get(chosenModel);
		
			sizePubsRemainingFormated -= chosenCount;
			currentIndex += chosenCount;
		
			cssStyleLayout.setCardStyle(chosenModel);
			cssStyleLayout.setStep(chosenCount);
			cssStyleLayouts.add(cssStyleLayout);
		}
		
		return cssStyleLayouts;
	
	}
}
