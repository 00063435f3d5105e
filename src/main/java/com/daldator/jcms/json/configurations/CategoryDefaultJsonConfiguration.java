/*
 * Category configuration that extends the generic data exclusions with category relation
 * collections, such as children, descendants and published contents, and applies the category
 * mix-in.
 */
package com.daldator.jcms.json.configurations;

import com.daldator.jcms.json.mixin.CategoryMixIn;
import com.daldator.util.Util;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CategoryDefaultJsonConfiguration extends DataDefaultJsonConfiguration {

	@Override
	public Class getMixin() {
		return CategoryMixIn.class;
	}
	
	/**
	 * Builds a fresh set on each call, so the parent's returned set is not modified here; the
	 * empty check skips a null parent result.
	 */
	public Set<String> getAttributesExclusionSet() {
		Set<String> propertySet = new HashSet<>();
		
		Set<String> dataPropertySet = super.getAttributesExclusionSet();
		if (Util.notEmpty(dataPropertySet)) {
			propertySet.addAll(dataPropertySet);
		}
		
		propertySet.addAll(Stream.of("allPublicationSet", "allContentSet", "ancestorList", "childrenSet", "contentSet", "descendantSet", "publicationSet").collect(Collectors.toSet()));
		return propertySet;
	}

}
