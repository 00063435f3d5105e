package com.daldator.jcms.jnews;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Publication;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds configuration for a list of Publication that will be disposed to be displayed. 
 * Contains the publication and its style configuration for each publication in the list
 */
public class PubDisplayStyleBuilder {
	private List<PubDisplayStyle> pubsDisplayStyle;
	private int sizePubsHeadlines;
	
	/**
	 * Read once when the class loads, so a later change to this property only takes effect after a
	 * restart.
	 */
	private static final Channel CHANNEL = Channel.getChannel(); 
	public static final int PAGESIZESPOTLIGHTS = CHANNEL.getIntegerProperty("jcms.jnews.layout.config.pub-headlines.pagesize", 5);
	
	/**
	 * Replaces the whole list. A null or empty input gives an empty list, never null, and keeps
	 * the input order.
	 */
	public void setSettingsAllPublicationCard(List<Publication> pubs) {
		List<PubDisplayStyle> displayStyles = new ArrayList<PubDisplayStyle>();
		if (Util.notEmpty(pubs)) {
			for (Publication pub : pubs) {
				PubDisplayStyle pubDisplayStyle = new PubDisplayStyle();
				pubDisplayStyle.setSettingsPublicationCard(pub);
				displayStyles.add(pubDisplayStyle);
			}
		}
		this.pubsDisplayStyle = displayStyles;
	}
	
	public void setPubsDisplayStyle(List<PubDisplayStyle> pubsDisplayStyle) {
		this.pubsDisplayStyle = pubsDisplayStyle;
	}
	
	public List<PubDisplayStyle> getPubsDisplayStyle() {
		return pubsDisplayStyle;
	}
	
	public void setSizePubsHeadlines(int sizePubsHeadlines) {
		this.sizePubsHeadlines = sizePubsHeadlines;
	}
	
	public int getSizePubsHeadlines() {
		return sizePubsHeadlines;
	}
}
