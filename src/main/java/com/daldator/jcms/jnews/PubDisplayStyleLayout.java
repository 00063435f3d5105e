package com.daldator.jcms.jnews;

import java.util.List;

/**
 * Chooses the best layout for headlines and publications to be displayed.
 */
public interface PubDisplayStyleLayout {
	
	/**
	 * Runs the layout engine to determine the best layout for headlines and publications.
	 * 
	 * @param pubDisplayStyleBuilder the builder containing publication display styles and settings
	 * @param isWizard wizard mode flag
	 * @return the list of layout applied to the publications
	 */
	public List<CssStyleLayout> runLayoutEngine(PubDisplayStyleBuilder pubDisplayStyleBuilder, boolean isWizard);
	
}
