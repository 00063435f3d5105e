/*
 * Declares hooks for changing a data item's icon, its alt and title text and its icon HTML; each
 * receives the data and a defaultValue, and all but getDataIcon also take a key.
 */
package com.daldator.jcms.policy;

import com.daldator.jcms.Data;

/**
 * Allow to change data icon display on webSite.
 *
 */
public interface DataIconPolicyFilter extends PolicyFilter {
	public String getDataIcon(Data data, String defaultValue);
	public String getDataIconAlt(Data data, String key, String defaultValue);
	public String getDataIconTitle(Data data, String key, String defaultValue);

	public String getDataIconHtml(Data data, String key, String defaultValue);
}
