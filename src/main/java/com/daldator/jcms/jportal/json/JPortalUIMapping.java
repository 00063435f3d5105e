/*
 * Jackson binding bean for portal-wide presentation settings. It holds a map of CSS values, custom
 * CSS and script text, a container value, header and footer toggles with the blocks used for them,
 * and sets and lists of stylesheet and script files. It only stores values, and nothing here
 * checks them or keeps the file sets and path lists consistent with each other.
 */
package com.daldator.jcms.jportal.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;
import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JPortalUIMapping {
	
	private Map<String,String> css;
	private String customCss;
	private String customJS;
	private String container;
	/**
	 * Both toggles default to false when the JSON omits them. They are stored independently of
	 * whether jblockHeader or jblockFooter is present.
	 */
	private boolean displayHeader;
	private boolean displayFooter;
	private JBlockMapping jblockHeader;
	private JBlockMapping jblockFooter;

	/**
	 * These file names are held in sets, so duplicates collapse on binding. The path lists below
	 * keep order and duplicates exactly as given.
	 */
	private Set<String> cssFiles;
	private Set<String> jsFiles;
	private List<String> cssFilesPaths;
	private List<String> jsFilesPaths;
	
	public JPortalUIMapping() {
		super();
	}

	public Map<String, String> getCss() {
		return css;
	}

	public void setCss(Map<String, String> css) {
		this.css = css;
	}

	public String getCustomJS() {
		return customJS;
	}

	public void setCustomJS(String customJS) {
		this.customJS = customJS;
	}

	public String getCustomCss() {
		return customCss;
	}

	public void setCustomCss(String customCss) {
		this.customCss = customCss;
	}

	public String getContainer() {
		return container;
	}

	public void setContainer(String container) {
		this.container = container;
	}

	public boolean isDisplayHeader() {
		return displayHeader;
	}

	public void setDisplayHeader(boolean displayHeader) {
		this.displayHeader = displayHeader;
	}

	public boolean isDisplayFooter() {
		return displayFooter;
	}

	public void setDisplayFooter(boolean displayFooter) {
		this.displayFooter = displayFooter;
	}

	public JBlockMapping getJblockHeader() {
		return jblockHeader;
	}

	public void setJblockHeader(JBlockMapping jblockHeader) {
		this.jblockHeader = jblockHeader;
	}

	public JBlockMapping getJblockFooter() {
		return jblockFooter;
	}

	public void setJblockFooter(JBlockMapping jblockFooter) {
		this.jblockFooter = jblockFooter;
	}

	public Set<String> getCssFiles() {
		return cssFiles;
	}

	public void setCssFiles(Set<String> cssFiles) {
		this.cssFiles = cssFiles;
	}

	public Set<String> getJsFiles() {
		return jsFiles;
	}

	public void setJsFiles(Set<String> jsFiles) {
		this.jsFiles = jsFiles;
	}

	public List<String> getCssFilesPaths() {
		return cssFilesPaths;
	}

	public void setCssFilesPaths(List<String> cssFilesPaths) {
		this.cssFilesPaths = cssFilesPaths;
	}

	public List<String> getJsFilesPaths() {
		return jsFilesPaths;
	}

	public void setJsFilesPaths(List<String> jsFilesPaths) {
		this.jsFilesPaths = jsFilesPaths;
	}
	
	
	
	
}
