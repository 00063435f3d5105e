/*
 * Rewrites a matched wiki link so that it points at the id the data received when it was imported
 * from the named source. If no imported data is found, the original id is kept. Group 1 holds the
 * id and group 2 holds the optional label.
 */
package com.daldator.jcms.mashup;

import com.daldator.jcms.Data;
import com.daldator.util.RegexpSubstitution;
import com.daldator.util.Util;

import org.apache.oro.text.regex.MatchResult;

public class WikiLinkSubstitution implements RegexpSubstitution {

  String sourceName;

  public WikiLinkSubstitution(String sourceName) {
    this.sourceName = sourceName;
  }

  @Override
  public String substitute(MatchResult match) {
    // Retrieve components
    String rawid = match.group(1);
    String label = Util.getString(match.group(2), "");

    // Look for new id (if exists)
    Data newData = ImportManager.getInstance().getImportedData(sourceName, rawid);
    String newid = rawid;
    if (newData != null) {
      newid = newData.getId();
    }

    // Rebuild string
    return new StringBuilder().append("[[").append(newid).append("]").append(label).append("]").toString();
  }

}
