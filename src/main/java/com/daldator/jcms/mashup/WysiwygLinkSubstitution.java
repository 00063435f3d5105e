/*
 * Rewrites a regex match found in WYSIWYG content. It keeps the matched prefix (group 1) and
 * replaces the id (group 2) with the id of the data imported from the same source under that id,
 * if such data exists. When trace logging is enabled, each part of the substitution is written to
 * the log.
 */
package com.daldator.jcms.mashup;

import com.daldator.jcms.Data;
import com.daldator.util.RegexpSubstitution;

import java.text.MessageFormat;

import org.apache.log4j.Logger;
import org.apache.oro.text.regex.MatchResult;

public class WysiwygLinkSubstitution implements RegexpSubstitution {

  private static final Logger LOGGER = Logger.getLogger(WysiwygLinkSubstitution.class);

  String sourceName;

  public WysiwygLinkSubstitution(String sourceName) {
    this.sourceName = sourceName;
  }

  @Override
  public String substitute(MatchResult match) {
    // Retrieve components
    String prefix = match.group(1);
    String rawid = match.group(2);

    // Look for new id (if exists)
    Data newData = ImportManager.getInstance().getImportedData(sourceName, rawid);
    String newid = rawid;
    if (newData != null) {
      newid = newData.getId();
    }

    // Rebuild string

    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("Substitution gives:");
      LOGGER.trace(MessageFormat.format("\tprefix: \"{0}\"", prefix));
      LOGGER.trace(MessageFormat.format("\tinitial id\u00a0: \"{0}\"", match.group(2)));
      LOGGER.trace(MessageFormat.format("\tnew id: \"{0}\"", newid));
    }

    // No separator is inserted between the two parts. For example, prefix abc with new id x1 gives
    // abcx1.
    String rewrittenString = prefix + newid;
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(MessageFormat.format("\trewritten string: \"{0}\"", rewrittenString));
    }
    return rewrittenString;
  }

}
