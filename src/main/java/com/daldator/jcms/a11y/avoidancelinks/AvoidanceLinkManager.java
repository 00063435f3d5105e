/*
 * Holds the avoidance-link settings read from channel properties in one shared instance: two
 * enabled flags (both default true) and the JSON property parsed with Jackson into an
 * AvoidanceLinkPropJSon. The instance registers itself as a properties listener when it is built,
 * so each properties change re-reads the flags and parses the JSON again. A parse failure leaves
 * the parsed object null. getAvoidanceLinks turns the parsed targets into AvoidanceLink entries
 * for one language.
 */
package com.daldator.jcms.a11y.avoidancelinks;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.a11y.A11YConstants;
import com.daldator.jcms.a11y.avoidancelinks.json.AvoidanceLinkPropJSon;
import com.daldator.jcms.a11y.avoidancelinks.json.AvoidanceLinkTargetJson;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public final class AvoidanceLinkManager implements JPropertiesListener {
  private static final Logger LOGGER = Logger.getLogger(AvoidanceLinkManager.class);
  /**
   * Created eagerly when the class loads; the constructor runs init, so the settings are read at
   * that moment.
   */
  private static final AvoidanceLinkManager SINGLETON = new AvoidanceLinkManager();

  /**
   * The channel is captured once, when the singleton is built.
   */
  private final Channel CHANNEL = Channel.getChannel();

  private boolean isAvoidanceLinksEnabled;
  private boolean isAvoidanceContextualLinksEnabled;

  private AvoidanceLinkPropJSon avoidancePropObject;

  public static AvoidanceLinkManager getInstance() {
    return SINGLETON;
  }

  private AvoidanceLinkManager() {
    super();
    init();
  }

  private void init() {
    this.initProperties();
    // Registered only after the first read, so the fields hold values before any change
    // notification arrives.
    CHANNEL.addPropertiesListener(this);
  }

  @Override
  public void propertiesChange(JProperties properties) {
    initProperties();
  }

  private void initProperties() {
    isAvoidanceLinksEnabled = CHANNEL.getBooleanProperty(A11YConstants.AVOIDANCE_LINKS_ENABLED_PROP, true);
    isAvoidanceContextualLinksEnabled = CHANNEL.getBooleanProperty(A11YConstants.AVOIDANCE_CONTEXTUAL_LINKS_ENABLED_PROP, true);
    // jsonToAvoidanceLinkProp already catches IOException and returns null. This catch covers any
    // other exception and also resets the object to null, so stale targets do not survive a failed
    // reparse.
    try {
      avoidancePropObject = jsonToAvoidanceLinkProp();
    } catch (Exception e) {
      LOGGER.warn("Couldn't parse json of avoidance links property", e);
      avoidancePropObject = null;
    }
  }

  /**
   * Getter for avoidance global flag.
   *
   * @return {@value A11YConstants#AVOIDANCE_LINKS_ENABLED_PROP} property flag.
   *         Default value is true.
   */
  public boolean isAvoidanceLinksEnabled() {
    return isAvoidanceLinksEnabled;
  }

  /**
   * Getter for contextual avoidance links.
   *
   * @return {@value A11YConstants#AVOIDANCE_CONTEXTUAL_LINKS_ENABLED_PROP}
   *         property flag. Default value is true.
   */
  public boolean isAvoidanceContextualLinksEnabled() {
    return isAvoidanceContextualLinksEnabled;
  }

  /**
   * Returns an empty list when no object is parsed. Otherwise it builds one link per target that
   * has a non-empty label in the given language, keeping the target order.
   */
  public List<AvoidanceLink> getAvoidanceLinks(String lang) {
    AvoidanceLinkPropJSon listOfAvoidanceProp = getAvoidanceLinkPropObject();
    if (listOfAvoidanceProp == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("No avoidance link has been set through properties");
      }
      return Collections.<AvoidanceLink>emptyList();
    }

    List<AvoidanceLink> list = new ArrayList<>();
    for (AvoidanceLinkTargetJson json : listOfAvoidanceProp.getTargets()) {
      // parsing labels to avoidance obj
      // PRIORITY: global `labelProperty`, then `labelMl`
      String label = "";
      // labelProperty wins: its key is resolved through JcmsUtil.glp for the language. Only when
      // it is empty are the labelML entries used.
      if (Util.notEmpty(json.getLabelProperty())) {
        label = JcmsUtil.glp(lang, json.getLabelProperty());
      } else if (Util.notEmpty(json.getLabelML())) {
        // Takes the first labelML entry whose lang equals the requested language exactly. For lang
        // "fr" with only an "en" entry, the label is "", and the target is left out below.
        label = json.getLabelML().stream().filter(labelJson -> {
          return labelJson.getLang().equals(lang);
        }).map(labelJson -> {
          return labelJson.getLabel();
        }).findFirst().orElse("");
      }
      // Targets with no label for this language are skipped rather than added with an empty text.
      if (Util.notEmpty(label)) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Adding target '" + json.getTarget() + "' With label '" + label);
        }
        list.add(new AvoidanceLink(json.getTarget(), label));
      }
    }
    return list;
  }

  /**
   * Returns null when the property is empty, and also when Jackson cannot read it; both cases end
   * with no avoidance links.
   */
  private AvoidanceLinkPropJSon jsonToAvoidanceLinkProp() {
    String jsonProp = Channel.getChannel().getProperty(A11YConstants.AVOIDANCE_LINKS_PROP);
    if (Util.isEmpty(jsonProp)) {
      return null;
    }

    AvoidanceLinkPropJSon o = null;

    // A new ObjectMapper is built on each parse, which runs only at start-up and on property
    // changes.
    ObjectMapper mapper = new ObjectMapper();

    try {
      o = mapper.readValue(jsonProp, AvoidanceLinkPropJSon.class);
    } catch (IOException e) {
      LOGGER.warn("Cannot parse json from properties", e);
    }

    return o;
  }

  /**
   * Returns the current shared object. A property change replaces it with a new parse result or
   * with null, so callers should not keep it across requests.
   */
  public AvoidanceLinkPropJSon getAvoidanceLinkPropObject() {
    return avoidancePropObject;
  }

}
