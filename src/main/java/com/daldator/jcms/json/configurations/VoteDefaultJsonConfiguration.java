/*
 * Vote configuration made of the generic data exclusions plus the vote mix-in.
 */
package com.daldator.jcms.json.configurations;

import com.daldator.jcms.json.mixin.VoteMixIn;

public class VoteDefaultJsonConfiguration extends DataDefaultJsonConfiguration {

	@Override
	public Class getMixin() {
		return VoteMixIn.class;
	}

}
