/*
 * Base exclusion list for generic data objects, hiding icons, lock state, referrers, storage flags
 * and extra maps; most configurations in this package build on it.
 */
package com.daldator.jcms.json.configurations;

import com.daldator.jcms.json.mixin.DataMixIn;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DataDefaultJsonConfiguration extends JsonConfiguration {

	@Override
	public Set<String> getAttributesExclusionSet() {
		// Returns a new set on each call; ObjectMapperBuilder copies it, adds its own exclusions
		// and removes the included names before building the filter.
		return Stream.of("allReferrerSet", "authorDBID", "authorId", "dataIcon", "dataIconCss", "dataIconHtml", "dataImage", "dbdata", 
				"extraDataMap", "extraDBDataMap", "extraInfoMap", "genericThumbnail", "imported", "inDatabase", "linkCount", 
				"referrerSet", "stored", "strongLock", "strongLocked", "strongLockMember", "strongLockDate", "strongLockContext", "strongLockContextData", 
				"updateInstance").collect(Collectors.toSet());
	}

	@Override
	public Class getMixin() {
		return DataMixIn.class;
	}
	
}
