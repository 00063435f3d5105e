package com.daldator.jcms.jnews;

import com.daldator.jcms.Channel;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Chooses the best layout for headlines and publications to be displayed.
 */
public class PubDisplayStyleLayoutPredictive implements PubDisplayStyleLayout {
	private int maxPub;
	/**
	 * Empty or null is handled as "model1". Any other value, such as "auto", reserves no index.
	 */
	private String layoutModel;
	
	/**
	 * Layout engine choosing the card model from the images of the publications.
	 * 
	 * @param layoutModel auto or model1..3
	 * @param maxPub the page size of the layout
	 */
	public PubDisplayStyleLayoutPredictive(String layoutModel, int maxPub) {
		this.layoutModel = layoutModel;
		this.maxPub = maxPub;
	}
	
	@Override
	public List<CssStyleLayout> runLayoutEngine(PubDisplayStyleBuilder pubDisplayStyleBuilder, boolean isWizard) {
		
		List<CssStyleLayout> cssStyleLayouts = new ArrayList<CssStyleLayout>();
		int pageSize = PubDisplayStyleBuilder.PAGESIZESPOTLIGHTS;
		
		final int sizePubsHeadlines = pubDisplayStyleBuilder.getSizePubsHeadlines();
		int sizePubsRemainingMax = sizePubsHeadlines;
		int sizePubsRemainingFormated = Util.notEmpty(pubDisplayStyleBuilder.getPubsDisplayStyle()) ? pubDisplayStyleBuilder.getPubsDisplayStyle().size() : 0;
		
		String chosenModel = "";
		int chosenCount = 0;
		int currentIndex = 0;
		
		LinkedHashMap<String, Integer> mapCssLayout = JNewsUtils.getMapCssLayout();
		
		// Trancating headlines size if higher than headlines page size.
		if (sizePubsHeadlines > pageSize) {
			sizePubsRemainingMax = pageSize;
		}
		
		// Headlines
		while(sizePubsRemainingMax > 0) {
			CssStyleLayout cssStyleLayout = new CssStyleLayout();
			List<PubDisplayStyle> listPubDisplayStyle = pubDisplayStyleBuilder.getPubsDisplayStyle().subList(currentIndex, currentIndex + sizePubsRemainingMax);
			chosenModel = PreviewPubDisplay.getBestPubsLayout(listPubDisplayStyle, true);
			chosenCount = mapCssLayout.get(chosenModel);
			
			sizePubsRemainingMax -= chosenCount;
			sizePubsRemainingFormated -= chosenCount;
			currentIndex += chosenCount;
			
			cssStyleLayout.setCardStyle(chosenModel);
			cssStyleLayout.setStep(chosenCount);
			cssStyleLayouts.add(cssStyleLayout);
		}
		
		// Other Publications
		while(sizePubsRemainingFormated > 0) {
			CssStyleLayout cssStyleLayout = new CssStyleLayout();
			
			int currentIndexMax = 0;
			// The window is clamped to the list size, so the last window can be shorter than
			// maxPub.
			if(currentIndex + maxPub  > pubDisplayStyleBuilder.getPubsDisplayStyle().size()) {
				currentIndexMax = pubDisplayStyleBuilder.getPubsDisplayStyle().size();
			} else {
				currentIndexMax = currentIndex + maxPub;
			}
			
			List<PubDisplayStyle> listPubDisplayStyle = pubDisplayStyleBuilder.getPubsDisplayStyle().subList(currentIndex, (currentIndexMax));
			// The 1-based image index picks the model suffix, so the image choice decides the card
			// model.
			int chosenModelOffset = getBestItemImage(listPubDisplayStyle);
			chosenModel = getBestPubsModel(chosenModelOffset);
			// A model name missing from the map returns null, and unboxing it into int throws
			// NullPointerException.
			chosenCount = mapCssLayout.get(chosenModel);
		
			sizePubsRemainingFormated -= chosenCount;
			currentIndex += chosenCount;
		
			cssStyleLayout.setCardStyle(chosenModel);
			cssStyleLayout.setStep(chosenCount);
			cssStyleLayouts.add(cssStyleLayout);
		}
		
		return cssStyleLayouts;
	
	}
	
	/**
	 * Returns the 1-based index of the publication whose image best fits the big card,
	 * skipping the index reserved by the current layout model.
	 *  
	 * @param listPubDisplayStyle the publications to examine
	 * @return the chosen start index, 1 by default
	 */
	private int getBestItemImage(List<PubDisplayStyle> listPubDisplayStyle) {
		// The start of 100 lets the first big image qualify. After that, a candidate replaces the
		// best only if its ratio difference is smaller by more than diffWithOffset.
		float bestRatioWithOffset = 100f;
		// This value is overwritten below with |2 - 1.7777778| = 0.2222222.
		float diffWithOffset = 0.8888889f;
		
		// Best Ratio For Big Cover
		float idealImageRatio = 1.7777778f;

		float offMinImageRatio = 1.5f;
		float offMaxImageRatio = 2f;

		// For example, a best diff of 0.778 (ratio 1.0) is beaten by 0.278 (ratio 1.5), since
		// 0.278 < 0.556.
		diffWithOffset = Math.abs(offMaxImageRatio - idealImageRatio);
		
		int chosenStartIndex = 1;

		// A big image must be at least this wide, default 575, to be taken at once.
		final int thumbnailSize = Channel.getChannel().getIntegerProperty("jcms.jnews.image.default-thumbnail-width", 575);
		
		String currentLayoutModel = "";
		if(Util.notEmpty(layoutModel)) {
			currentLayoutModel = layoutModel;
		}
		else {
			currentLayoutModel = "model1";
		}

		int index = 1;
		for(PubDisplayStyle pubDisplayStyle : listPubDisplayStyle) {
			boolean exceptModel = false;
			// Reserved positions: 4 for model1, 5 for model2, 3 for model3.
			if (currentLayoutModel.equals("model1") && index == 4
					|| currentLayoutModel.equals("model2") && index == 5
					|| currentLayoutModel.equals("model3") && index == 3 ) {
				exceptModel = true;
			}
			// Skip the index reserved by the current layout model
			if (!exceptModel) {
				// A zero height is skipped, which keeps the ratio division from dividing by zero.
				if (pubDisplayStyle.getImage() && pubDisplayStyle.getImageHeight() > 0) {
					boolean isBigImage = pubDisplayStyle.getIsBigImage();
					// The cast avoids integer division. For example, 1600x900 gives 1.7777778.
					float imageRatio = (float)pubDisplayStyle.getImageWidth() / pubDisplayStyle.getImageHeight();
					float diff = Math.abs(idealImageRatio - imageRatio);

					// Conditions in ordered priority :
					boolean isCompliant = (isBigImage && pubDisplayStyle.getImageWidth() >= thumbnailSize);
					boolean isInRange = (imageRatio >= offMinImageRatio && imageRatio <= offMaxImageRatio);

					// A big image wide enough and within the ratio range is taken at once
					if (isCompliant && isInRange) {
						return index;
					}
					// Otherwise keep the big image whose ratio is closest to the ideal one
					else if (diff < bestRatioWithOffset - diffWithOffset) {
						// Images that are not big never become the default choice, however close
						// their ratio is.
						if (isBigImage) {
							bestRatioWithOffset = diff;
							chosenStartIndex = index;
						}
					}
				}
			}
			index++;
		}

		return chosenStartIndex;
	}

	private String getBestPubsModel(int chosenLayoutStartIndex) {
		// This default equals model1. For start index 2: model1 gives card-count-7-model-5, model2
		// gives card-count-9-model-4, and model3 gives card-count-5-model-6.
		String currentModel = "card-count-7-model-" + (3 + chosenLayoutStartIndex);

		if(Util.notEmpty(layoutModel)) {
			if(layoutModel.equals("model1")) {
				currentModel = "card-count-7-model-" + (3 + chosenLayoutStartIndex);
			} else if(layoutModel.equals("model2")) {
				currentModel = "card-count-9-model-" + (2 + chosenLayoutStartIndex);
			} else if(layoutModel.equals("model3")) {
				currentModel = "card-count-5-model-" + (4 + chosenLayoutStartIndex);
			}
		}
		
		return currentModel;
	}
}
