/*
 * Workspace configuration that hides group, member, role and workflow collections and maps on top
 * of the generic data exclusions, with the workspace mix-in.
 */
package com.daldator.jcms.json.configurations;

import com.daldator.jcms.json.mixin.WorkspaceMixIn;
import com.daldator.util.Util;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class WorkspaceDefaultJsonConfiguration extends DataDefaultJsonConfiguration {

	@Override
	public Class getMixin() {
		return WorkspaceMixIn.class;
	}
	
	
	/**
	 * Parent names are copied first into a new set; the builder later subtracts any names the
	 * caller asked to include.
	 */
	public Set<String> getAttributesExclusionSet() {
		Set<String> propertySet = new HashSet<>();
		
		Set<String> dataPropertySet = super.getAttributesExclusionSet();
		if (Util.notEmpty(dataPropertySet)) {
			propertySet.addAll(dataPropertySet);
		}
		
		propertySet.addAll(Stream.of("groupSet", "instanceWorkflowIdMap", "instanceWorkflowGroupMap", "memberSet", 
				"wfroleSet", "wfByInstanceMap", "wkroleSet", "workflowSet").collect(Collectors.toSet()));
		return propertySet;
	}

}
