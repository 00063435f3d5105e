/*
 * Configuration for database members that keeps every member and generic data exclusion, also
 * hides the declared manager and assistant ids, and applies its own mix-in.
 */
package com.daldator.jcms.json.configurations;

import com.daldator.jcms.json.mixin.DBMemberMixIn;
import com.daldator.util.Util;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DBMemberDefaultJsonConfiguration extends MemberDefaultJsonConfiguration {

	@Override
	public Class getMixin() {
		return DBMemberMixIn.class;
	}
	
	public Set<String> getAttributesExclusionSet() {
		Set<String> propertySet = new HashSet<>();
		
		Set<String> dataPropertySet = super.getAttributesExclusionSet();
		if (Util.notEmpty(dataPropertySet)) {
			propertySet.addAll(dataPropertySet);
		}
		
		// These names are added after the inherited ones; because the result is a set, any repeats
		// from the parent collapse.
		propertySet.addAll(Stream.of("declaredManagerId", "assistantId").collect(Collectors.toSet()));
		return propertySet;
	}

}
