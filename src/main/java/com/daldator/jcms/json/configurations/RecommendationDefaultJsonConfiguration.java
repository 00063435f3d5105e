/*
 * Recommendation configuration that uses the generic data exclusions unchanged, with the
 * recommendation mix-in.
 */
package com.daldator.jcms.json.configurations;

import com.daldator.jcms.json.mixin.RecommendationMixIn;

public class RecommendationDefaultJsonConfiguration extends DataDefaultJsonConfiguration {

	@Override
	public Class getMixin() {
		return RecommendationMixIn.class;
	}
	
}
