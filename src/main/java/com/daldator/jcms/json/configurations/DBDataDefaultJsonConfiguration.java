/*
 * Configuration for database-backed data that excludes nothing by default, so only the DB data
 * mix-in shapes the output.
 */
package com.daldator.jcms.json.configurations;

import com.daldator.jcms.json.mixin.DBDataMixIn;

import java.util.HashSet;
import java.util.Set;

public class DBDataDefaultJsonConfiguration extends JsonConfiguration {

	@Override
	public Set<String> getAttributesExclusionSet() {
		return new HashSet<>();
	}

	@Override
	public Class getMixin() {
		return DBDataMixIn.class;
	}

}
