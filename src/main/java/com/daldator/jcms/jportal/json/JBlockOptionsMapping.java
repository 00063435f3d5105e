/*
 * Jackson binding bean for the display options of a block: a portlet-selection flag, a header
 * flag, two condition strings, four removal flags by screen size, a periodical value and a list of
 * languages. Only displaySelectionHeaders gets a non-default starting value. Every other boolean
 * starts false and every string or array starts null, so JSON that omits them leaves them that
 * way.
 */
package com.daldator.jcms.jportal.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JBlockOptionsMapping {
	
	private boolean isPortletSelection;
	private boolean displaySelectionHeaders;
	private String publicationDisplayCondition;
	private String loggedDisplayCondition;
	private boolean removeOnPhone;
	private boolean removeOnTablet;
	private boolean removeOnMediumScreen;
	private boolean removeOnLargeScreen;
	private String periodicalValue;
	/**
	 * The getter returns this same array instance, so a caller that changes its elements changes
	 * this bean.
	 */
	private String[] languagesRemoved;
	
	/**
	 * Runs before Jackson applies the JSON, so displaySelectionHeaders stays true when the
	 * property is absent, unlike every other flag here.
	 */
	public JBlockOptionsMapping() {
		this.displaySelectionHeaders = true;
	}
	
	/**
	 * Without this annotation Jackson would strip the "is" prefix and expose this getter as
	 * "portletSelection". With it, the JSON name is "isPortletSelection".
	 */
	@JsonProperty("isPortletSelection")
	public boolean isPortletSelection() {
		return isPortletSelection;
	}
	public void setPortletSelection(boolean portletSelection) {
		this.isPortletSelection = portletSelection;
	}
	public boolean isDisplaySelectionHeaders() {
		return displaySelectionHeaders;
	}
	public String getPublicationDisplayCondition() {
		return publicationDisplayCondition;
	}
	public void setDisplaySelectionHeaders(boolean displaySelectionHeaders) {
		this.displaySelectionHeaders = displaySelectionHeaders;
	}
	public void setPublicationDisplayCondition(String publicationDisplayCondition) {
		this.publicationDisplayCondition = publicationDisplayCondition;
	}
	public String getLoggedDisplayCondition() {
		return loggedDisplayCondition;
	}
	public void setLoggedDisplayCondition(String loggedDisplayCondition) {
		this.loggedDisplayCondition = loggedDisplayCondition;
	}
	public boolean isRemoveOnPhone() {
		return removeOnPhone;
	}
	public void setRemoveOnPhone(boolean removeOnPhone) {
		this.removeOnPhone = removeOnPhone;
	}
	public boolean isRemoveOnTablet() {
		return removeOnTablet;
	}
	public void setRemoveOnTablet(boolean removeOnTablet) {
		this.removeOnTablet = removeOnTablet;
	}
	public boolean isRemoveOnMediumScreen() {
		return removeOnMediumScreen;
	}
	public void setRemoveOnMediumScreen(boolean removeOnMediumScreen) {
		this.removeOnMediumScreen = removeOnMediumScreen;
	}
	public boolean isRemoveOnLargeScreen() {
		return removeOnLargeScreen;
	}
	public void setRemoveOnLargeScreen(boolean removeOnLargeScreen) {
		this.removeOnLargeScreen = removeOnLargeScreen;
	}
	public String getPeriodicalValue() {
		return periodicalValue;
	}
	public void setPeriodicalValue(String periodicalValue) {
		this.periodicalValue = periodicalValue;
	}
	public String[] getLanguagesRemoved() {
		return languagesRemoved;
	}
	public void setLanguagesRemoved(String[] languagesRemoved) {
		this.languagesRemoved = languagesRemoved;
	}
	
	
	
	
	
}
