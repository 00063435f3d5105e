package com.daldator.jcms.jportal.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/**
 * Display settings of a portlet in a block: css values overriding the defaults of its skin
 * (e.g. daldatorSkinHeaderPrimary). Unmapped keys are skipped instead of failing the parse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JPortletUIMapping {

	private Map<String,String> css;

	public JPortletUIMapping() {
		super();
	}

	public Map<String, String> getCss() {
		return css;
	}
	public void setCss(Map<String, String> css) {
		this.css = css;
	}

}
