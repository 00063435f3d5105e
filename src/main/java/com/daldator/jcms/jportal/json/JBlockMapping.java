/*
 * Jackson binding bean for one block of a portal layout: an id, child blocks of the same type, a
 * portlet reference, display options and UI settings. JSON properties it does not know are skipped
 * when binding.
 */
package com.daldator.jcms.jportal.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JBlockMapping {
	
	private String id;
	/**
	 * Child blocks nest recursively. Jackson takes the JSON name from getJBlocks/setJBlocks, and
	 * its default naming lower-cases the leading capitals to "jblocks".
	 */
	private List<JBlockMapping> JBlocks;
	private JPortletMapping jportlet;
	private JBlockOptionsMapping options;
	private JBlockUIMapping ui;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public JPortletMapping getJportlet() {
		return jportlet;
	}
	public void setJportlet(JPortletMapping jportlet) {
		this.jportlet = jportlet;
	}
	public List<JBlockMapping> getJBlocks() {
		return JBlocks;
	}
	public void setJBlocks(List<JBlockMapping> jBlocks) {
		JBlocks = jBlocks;
	}
	public JBlockOptionsMapping getOptions() {
		return options;
	}
	public void setOptions(JBlockOptionsMapping options) {
		this.options = options;
	}
	public JBlockUIMapping getUi() {
		return ui;
	}
	public void setUi(JBlockUIMapping ui) {
		this.ui = ui;
	}
	
	
}
