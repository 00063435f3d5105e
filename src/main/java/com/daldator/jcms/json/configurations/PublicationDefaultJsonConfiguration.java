/*
 * Publication configuration that adds workflow, template, indexing, merge and search properties to
 * the generic data exclusions, with the publication mix-in; the file document configuration builds
 * on it.
 */
package com.daldator.jcms.json.configurations;

import com.daldator.jcms.json.mixin.PublicationMixIn;
import com.daldator.util.Util;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class PublicationDefaultJsonConfiguration extends DataDefaultJsonConfiguration {

	@Override
	public Class getMixin() {
		return PublicationMixIn.class;
	}
	
	/**
	 * Each call returns a new mutable set, so a caller can add to it without touching the parent's
	 * result.
	 */
	public Set<String> getAttributesExclusionSet() {
		Set<String> propertySet = new HashSet<>();
		
		Set<String> dataPropertySet = super.getAttributesExclusionSet();
		if (Util.notEmpty(dataPropertySet)) {
			propertySet.addAll(dataPropertySet);
		}
		
		propertySet.addAll(Stream.of("allFilePath", "indexingDate", "mergeDate", "mergeId", "searchString", "templateEntry", "templateEntrySet", "readerTrackerList", "wfnoteList", "workflowId", "workflow", "workspaceId").collect(Collectors.toSet()));
		return propertySet;
	}
}
