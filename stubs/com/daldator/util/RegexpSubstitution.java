/*
 * Replacement, written for this project, for the maker's com.daldator.util library.
 */
package com.daldator.util;

import org.apache.oro.text.regex.MatchResult;

/**
 * Gives the replacement text of one match, for {@link Util#replace(String, org.apache.oro.text.regex.Pattern, RegexpSubstitution)}.
 */
public interface RegexpSubstitution {

  String substitute(MatchResult match);
}
