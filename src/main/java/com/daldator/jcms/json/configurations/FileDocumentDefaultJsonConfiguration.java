/*
 * File document configuration that keeps every publication exclusion and applies the file document
 * mix-in.
 */
package com.daldator.jcms.json.configurations;

import com.daldator.jcms.json.mixin.FileDocumentMixIn;
import com.daldator.util.Util;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FileDocumentDefaultJsonConfiguration extends PublicationDefaultJsonConfiguration {

	@Override
	public Class getMixin() {
		return FileDocumentMixIn.class;
	}
	
	public Set<String> getAttributesExclusionSet() {
		Set<String> propertySet = new HashSet<>();
		
		// Copies the publication chain's result, which already holds the generic data exclusions,
		// into a fresh set before adding to it.
		Set<String> dataPropertySet = super.getAttributesExclusionSet();
		if (Util.notEmpty(dataPropertySet)) {
			propertySet.addAll(dataPropertySet);
		}
		
		propertySet.addAll(Stream.of("").collect(Collectors.toSet()));
		return propertySet;
	}

}
