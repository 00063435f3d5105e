/*
 * Alert configuration reusing the generic data exclusion set, with only its own mix-in.
 */
package com.daldator.jcms.json.configurations;

import com.daldator.jcms.json.mixin.AlertMixIn;

public class AlertDefaultJsonConfiguration extends DataDefaultJsonConfiguration {

	@Override
	public Class getMixin() {
		return AlertMixIn.class;
	}
	
}
