/*
 * Workflow role configuration with no default exclusions; its JSON form comes from the role mix-in
 * alone.
 */
package com.daldator.jcms.json.configurations;

import com.daldator.jcms.json.mixin.WFRoleMixIn;

import java.util.HashSet;
import java.util.Set;

public class WFRoleDefaultJsonConfiguration extends JsonConfiguration {

	@Override
	public Set<String> getAttributesExclusionSet() {
		return new HashSet<>();
	}

	@Override
	public Class getMixin() {
		return WFRoleMixIn.class;
	}

}
