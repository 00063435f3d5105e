package com.daldator.jcms.jportal.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The portlet placed in a block: its id, its title (kept for the editor) and its display
 * settings. Unmapped keys are skipped instead of failing the parse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JPortletMapping {

	private String id;
	private String title;
	private JPortletUIMapping ui;

	public JPortletMapping() {
		super();
	}

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public JPortletUIMapping getUi() {
		return ui;
	}
	public void setUi(JPortletUIMapping ui) {
		this.ui = ui;
	}

}
