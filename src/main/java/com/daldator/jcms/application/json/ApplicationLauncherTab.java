/*
 * A named tab of the application launcher, mapped to JSON by Jackson, holding an ordered list of
 * Application entries. Its display name comes from nameML for the current user's language when
 * that entry exists, else from the plain name. Setting nameProperty refills nameML from that
 * property's language map. getShortcutIds derives the held applications' ids, and getNameMLJSon
 * exports nameML as JSON text.
 */
package com.daldator.jcms.application.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ApplicationLauncherTab {

  private String                      name;

  private Map<String, String>         nameML;

  private String                      nameProperty;

  private List<Application> applications = new ArrayList<>();

  /**
   * Gets the applications.
   * 
   * @return applications
   */
  public List<Application> getApplications() {
    return applications;
  }

  /**
   * @param applications
   *          the applications to set
   */
  public void setApplications(List<Application> applications) {
    // Null entries are dropped, and an empty list leaves the current list as it is.
    if (Util.notEmpty(applications)) {
      this.applications = applications.stream().filter(Objects::nonNull)
          .collect(Collectors.toList());
    }
  }

  public String getName() {

    String lang = Channel.getChannel().getCurrentUserLang();

    // With nameML set, getLangName returns nameML.get(lang). A language missing from the map falls
    // back to name: for example, a map holding only "en" with user language "fr" gives name.
    if (Util.notEmpty(getNameML()) && Util.notEmpty(getLangName(lang))) {
      return getLangName(lang);
    }

    return name;
  }

  public String getLangName(String lang) {
    // With an empty nameML, getName skips its nameML branch and returns name, so the two methods
    // do not call each other endlessly.
    if (Util.isEmpty(nameML)) {
      return getName();
    }
    return nameML.get(lang);
  }

  /**
   * Sets the name.
   * 
   * @param name
   *          the name to set
   */
  public void setName(final String name) {
    this.name = name;
  }

  /**
   * Gets the shortcutIds.
   * 
   * @return shortcutIds
   */
  public List<String> getShortcutIds() {
    if (Util.notEmpty(getApplications())) {
      return getApplications().stream().filter(Objects::nonNull).map(s -> s.getShortcutId())
          .collect(Collectors.toList());
    }
    return Collections.emptyList();
  }

  /**
   * Gets the name ml.
   * 
   * @return nameML
   */
  public Map<String, String> getNameML() {
    return nameML;
  }

  /**
   * Sets the name ml.
   * 
   * @param nameML
   *          the nameML to set
   */
  public void setNameML(Map<String, String> nameML) {
    this.nameML = nameML;
  }

  @JsonIgnore
  public String getNameMLJSon() {
    // Returns null if serialization fails; a null nameML is written as the JSON text "null".
    ObjectMapper mapper = new ObjectMapper();
    try {
      return mapper.writeValueAsString(getNameML());
    } catch (JsonProcessingException e) {
      return null;
    }
  }

  /**
   * @return the nameProperty
   */
  public String getNameProperty() {
    return nameProperty;
  }

  /**
   * @param nameProperty
   *          the nameProperty to set
   */
  public void setNameProperty(String nameProperty) {
    this.nameProperty = nameProperty;
    // nameML is replaced each time nameProperty is set, overriding any earlier setNameML value.
    setNameML(JcmsUtil.getJcmsLanguageMap(nameProperty));
  }

  /**
   * toString
   *
   * @return a <code>String</code>
   */
  @Override
  public String toString() {
    if (Util.notEmpty(this.getName())) {
      return this.getName();
    } else {
      return super.toString();
    }
  }
}
