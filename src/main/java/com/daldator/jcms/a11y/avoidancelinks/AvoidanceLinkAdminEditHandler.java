/*
 * A form handler that gives an admin edit form the avoidance-link configuration: the raw JSON
 * property string, the list of target values, and the multilingual labels grouped by language. The
 * last two read the object parsed by the AvoidanceLinkManager singleton, not the raw string, so
 * they reflect the property as it was last parsed.
 */
package com.daldator.jcms.a11y.avoidancelinks;

import com.daldator.jcms.a11y.A11YConstants;
import com.daldator.jcms.a11y.avoidancelinks.json.AvoidanceLinkPropJSon;
import com.daldator.jcms.a11y.avoidancelinks.json.AvoidanceLinkPropLabelJson;
import com.daldator.jcms.a11y.avoidancelinks.json.AvoidanceLinkTargetJson;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.util.Util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class AvoidanceLinkAdminEditHandler extends JcmsFormHandler {

  public String getPropValue() {
    // Returns null when the property is not set.
    return channel.getProperty(A11YConstants.AVOIDANCE_LINKS_PROP, null);
  }

  public List<String> getAvoidanceLinksTargets() {
    AvoidanceLinkPropJSon listOfAvoidancePropObject = AvoidanceLinkManager.getInstance()
        .getAvoidanceLinkPropObject();
    // Returns null, not an empty list, when the manager holds no parsed object.
    if (Util.isEmpty(listOfAvoidancePropObject)) {
      return null;
    }
    return listOfAvoidancePropObject.getTargets().stream().map(avoidancePropJson -> avoidancePropJson.getTarget())
        .collect(Collectors.toList());
  }

  public Map<String, String[]> getAvoidanceLinksLabels() {
    AvoidanceLinkPropJSon listOfAvoidancePropObject = AvoidanceLinkManager.getInstance()
        .getAvoidanceLinkPropObject();
    if (Util.isEmpty(listOfAvoidancePropObject)) {
      return null;
    }

    // LinkedHashMap keeps languages in the order they are first met.
    Map<String, String[]> result = new LinkedHashMap<>();
    for (AvoidanceLinkTargetJson json : listOfAvoidancePropObject.getTargets()) {
      // Targets labelled through a property have no multilingual labels
      if (json.getLabelML() == null) {
        continue;
      }
      for (AvoidanceLinkPropLabelJson labelJson : json.getLabelML()) {
        labelJson.getLabel();
        labelJson.getLang();
        // For a language already present, the array is passed to Util.insertArray with a size one
        // larger, together with the new label. For example, target A labelled en "Skip" and target
        // B labelled en "Menu" give en mapped to the two labels.
        if (Util.notEmpty(result.get(labelJson.getLang()))) {
          String[] tmp = result.get(labelJson.getLang());
          int oldLength = tmp.length;
          String[] target = (String[]) Util.insertArray(tmp, oldLength + 1, labelJson.getLabel());
          result.put(labelJson.getLang(), target);
        } else {
          // The first label seen for a language starts a one-element array.
          result.put(labelJson.getLang(), new String[] { labelJson.getLabel() });
        }
      }
    }
    return result;
  }

}
