/*
 * Member configuration that hides many account, login, relation and preference properties on top
 * of the generic data exclusions, with the member mix-in; the database member configuration
 * extends it further.
 */
package com.daldator.jcms.json.configurations;

import com.daldator.jcms.json.mixin.MemberMixIn;
import com.daldator.util.Util;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class MemberDefaultJsonConfiguration extends DataDefaultJsonConfiguration {

	@Override
	public Class getMixin() {
		return MemberMixIn.class;
	}
	
	
	/**
	 * Builds a new set on each call, parent exclusions first and then the member names; authorDBID
	 * and authorId also appear in the parent list, and the set keeps each name once.
	 */
	public Set<String> getAttributesExclusionSet() {
		Set<String> propertySet = new HashSet<>();
		
		Set<String> dataPropertySet = super.getAttributesExclusionSet();
		if (Util.notEmpty(dataPropertySet)) {
			propertySet.addAll(dataPropertySet);
		}
		
		// A caller can still expose any of these names again with addIncludedProperties, because
		// the builder subtracts included names from this set.
		propertySet.addAll(Stream.of("admin", "administratedWorkspaceSet", "alertList", "allCategoryRootSet", "authorDBID", "authorId", 
				"categoryRootSet", "contentSet", "cookieMaxAge", "declaredGroupSet", "delegateMemberSet", "delegateMemberSetDBID", 
				"delegationHolderSet", "editCategoryMode", "expandedUseCategorySet", "followedPublicationList", "friendlyName", 
				"fullEmail", "fullName", "groups", "icon", "initials", "initialsColor", "importUpdated", "indexingDate", "lastLoginDate", 
				"lastLoginDateSet", "manager", "assistant", "organizationAndDepartment", "organizationGroupSet", "password", 
				"publicationSet", "rightFromClassMap", "salutation", "status", "urid", "validAccount", "webdavAccess", "workAdmin", 
				"worker", "workspacePublicationSet", "workspaceSet", "externalAuthentication", "allAuthentication").collect(Collectors.toSet()));
		return propertySet;
	}

}
