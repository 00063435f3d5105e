/*
 * Contract that pairs a set of property names to hide with a Jackson mix-in class.
 */
package com.daldator.jcms.json.configurations;

import java.util.Set;

public abstract class JsonConfiguration {

	// abstract methods
	public abstract Set<String> getAttributesExclusionSet();
	public abstract Class getMixin();
}
