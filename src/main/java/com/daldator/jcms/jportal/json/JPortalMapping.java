/*
 * Jackson binding bean for a whole portal: its top-level list of blocks, its portal-wide UI
 * settings and options of the same type a single block uses. The getjBlocks/setjBlocks accessors
 * give the block list the JSON name "jBlocks".
 */
package com.daldator.jcms.jportal.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JPortalMapping {
	
	private List<JBlockMapping> jBlocks;
	private JPortalUIMapping ui;
	private JBlockOptionsMapping options;
	
	public List<JBlockMapping> getjBlocks() {
		return jBlocks;
	}
	public void setjBlocks(List<JBlockMapping> jBlocks) {
		this.jBlocks = jBlocks;
	}
	public JPortalUIMapping getUi() {
		return ui;
	}
	public void setUi(JPortalUIMapping ui) {
		this.ui = ui;
	}
	public JBlockOptionsMapping getOptions() {
		return options;
	}
	public void setOptions(JBlockOptionsMapping options) {
		this.options = options;
	}
	
	

}
