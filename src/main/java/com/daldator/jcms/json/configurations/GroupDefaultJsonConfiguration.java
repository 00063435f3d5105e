/*
 * Group configuration that adds child groups, members, publications, the rights map and used
 * categories to the generic data exclusions, and applies the group mix-in.
 */
package com.daldator.jcms.json.configurations;

import com.daldator.jcms.json.mixin.GroupMixIn;
import com.daldator.util.Util;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class GroupDefaultJsonConfiguration extends DataDefaultJsonConfiguration {

	@Override
	public Class getMixin() {
		return GroupMixIn.class;
	}
	
	
	public Set<String> getAttributesExclusionSet() {
		Set<String> propertySet = new HashSet<>();
		
		Set<String> dataPropertySet = super.getAttributesExclusionSet();
		if (Util.notEmpty(dataPropertySet)) {
			propertySet.addAll(dataPropertySet);
		}
		
		// Any of these names that is also in a caller's included set for this class is removed
		// again when the mapper is built.
		propertySet.addAll(Stream.of("childrenSet", "memberSet", "publicationSet", "rightFromClassMap", "useCategorySet").collect(Collectors.toSet()));
		return propertySet;
	}

}
