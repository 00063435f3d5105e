package com.daldator.jcms.alert;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.daldator.jcms.JcmsUtil;
import com.daldator.util.Util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

@JsonPropertyOrder({"levelKey", "domain", "name", "alertChannels"})
public class AlertRule implements AlertConstants, Comparable<AlertRule> {

  public static final String REVISION = "$Revision: 133420 $";
  
  private static final Logger logger = Logger.getLogger(AlertRule.class);
  
  private final String SEPARATOR = " ";
  private final String ANY_VALUE_REGEX = "\\S+";
  
  private Alert.Level level;
  private String domain;
  private String name;
  
  private String regex;
  
  private Set<AlertChannel> alertChannelSet;
  
  private int order = -1;
  
  private static final Function<? super AlertChannel, ? extends String> ALERT_CHANNEL_NAME_MAPPER = (alertChannel) -> alertChannel.getName(); 
  
  /**
   * Return true if the given {@link Alert} matches this {@link AlertRule}.
   * <p>
   * The alert matches if all the 3 elements which identify it
   * <ul>
   * <li>level
   * <li>domain
   * <li>name
   * </ul>
   * are matching the rule. Any element the rule doesn't specify accepts any
   * value.
   */
  public boolean matches(Alert a) {
    if (a == null) {
      return false;
    }
    String line = getAlertRuleString(a);
    
    // String.matches needs the whole line to match. Example: a rule with only a domain gives the
    // pattern "\S+ <domain> \S+".
    return line.matches(this.getRegex());
  }
  
  private String getAlertRuleString(Alert a) {
    return a.getLevel().getKey() + SEPARATOR + a.getDomain() + SEPARATOR + a.getName();
  }
  
  private String getRegex() {
    if (this.regex == null) {
      StringBuilder builder = new StringBuilder();
      
      // Domain and name are inserted into the pattern as regex text. An unset element becomes one
      // token of non-blank characters.
      builder.append(this.level == null ? ANY_VALUE_REGEX : this.level.getKey()).append(SEPARATOR);
      builder.append(this.domain == null ? ANY_VALUE_REGEX : this.domain).append(SEPARATOR);
      builder.append(this.name == null ? ANY_VALUE_REGEX : this.name);
      
      this.regex = builder.toString();
    }
    return this.regex;
  }
  
  // Counts how specific the rule is: level adds 1, domain adds 2 and name adds 2. Example: level
  // plus domain gives 3, and domain plus name gives 4. The value -1 means not yet computed.
  private int getOrder() {
    if (this.order == -1) {
      int order = 0;
      if (this.level != null) {
        order += 1;
      }
      if (this.domain != null) {
        order += 2;
      }
      if (this.name != null) {
        order += 2;
      }
      this.order = order;
    }
    return this.order;
  }
  
  /**
   * Compare 2 AlertRule for a TreeSet.
   * <p>
   * A rule A is lesser than a rule B if :
   * <ul>
   * <li>A contains less wildcards
   * <li>A has a greater level than B (if both the alert levels are defined both
   * in A and B)
   * <li>Both of them have the same set of wildcards but their domain + name are
   * different of B
   * <li>Both of them have the same domain + name but A has different channels
   * than B
   * </ul>
   */
  @Override
  public int compareTo(AlertRule otherAlertRule) {
    // A rule with a higher order, which is more specific, sorts first. In a TreeSet it is
    // therefore iterated before the wildcard rules.
    int orderA  = this.getOrder();
    int orderB = otherAlertRule.getOrder();
    if (orderA < orderB) {
      return 1;
    }
    if (orderA > orderB) {
      return -1;
    }
    
    // Same order
    if (this.level != null && otherAlertRule.level != null && this.level != otherAlertRule.level) {
      // A rule with an higher level has priority over another with an lower
      // level.
      // A rule with an level should be processed before a rule without level if
      // the domain is null in both.
      int lc = -this.level.compareTo(otherAlertRule.level);
      if (lc != 0) {
        return lc;
      }
    }
    
    // When the orders are equal, a rule with a level comes before a rule without one.
    if (this.level != null && otherAlertRule.level == null) {
      return -1;
    }
    if (this.level == null && otherAlertRule.level != null) {
      return 1;
    }
    
    // Same level
    int compareDomainName = (this.domain + "." + this.name).compareTo(otherAlertRule.domain + "." + otherAlertRule.name);
    if (compareDomainName != 0) {
      return compareDomainName;
    }
    
    // Same domain+name
    int diffSize = Util.getSize(this.alertChannelSet) - Util.getSize(otherAlertRule.alertChannelSet);
    
    if (diffSize != 0) {
      return diffSize;
    }
    
    String thisAlertChannelNames = "" ; 
    if(Util.notEmpty(this.alertChannelSet)) {
      thisAlertChannelNames = String.join("_" , this.alertChannelSet.stream().map(ALERT_CHANNEL_NAME_MAPPER).collect(Collectors.toCollection(TreeSet::new)));
    }
    String otherAlertChannelNames = "" ;
    if(Util.notEmpty(otherAlertRule.alertChannelSet)) {
      otherAlertChannelNames = String.join("_" , otherAlertRule.alertChannelSet.stream().map(ALERT_CHANNEL_NAME_MAPPER).collect(Collectors.toCollection(TreeSet::new)));
    }
    
    
    if(logger.isDebugEnabled()) {
      logger.debug(MessageFormat.format("Compare alertRule channels name: {0} and {1}", thisAlertChannelNames, otherAlertChannelNames));
    }
    
    return Util.getString(thisAlertChannelNames, "").compareTo(Util.getString(otherAlertChannelNames, "")) ;
  }
  
  @Override
  public boolean equals(Object otherAlertRule) {
    if (otherAlertRule instanceof AlertRule) {
      return this.compareTo((AlertRule) otherAlertRule) == 0;
    }
    return false;
  }
  
  /**
   * Return the level
   */
  @JsonIgnore
  public Alert.Level getLevel() {
    return this.level;
  }
  
  /**
   * Define the level
   */
  public void setLevel(Alert.Level level) {
    this.level = level;
  }
  
  // FOR JSON
  public String getLevelKey() {
    return this.level == null ? null : this.level.getKey();
  }
  
  // FOR JSON
  public void setLevelKey(String levelKey) {
    this.level = Alert.Level.getFromKey(levelKey);
  }
  
  /**
   * Return the domain filter (a {@link String})
   */
  public String getDomain() {
    return this.domain;
  }
  
  /**
   * Define the domain filter
   */
  public void setDomain(String domain) {
    this.domain = domain;
  }
  
  /**
   * Return the name filter
   */
  public String getName() {
    return this.name;
  }
  
  /**
   * Define the name filter
   */
  public void setName(String name) {
    this.name = name;
    this.order = -1;
  }
  
  /**
   * Return the set of {@link AlertChannel}
   */
  @JsonIgnore
  public Set<AlertChannel> getAlertChannelSet() {
    return this.alertChannelSet;
  }
  
  /**
   * Define the set of {@link AlertChannel}
   */
  public void setAlertChannelSet(Set<AlertChannel> alertChannelSet) {
    this.alertChannelSet = alertChannelSet;
  }
  
  // FOR JSON
  public String[] getAlertChannels() {
    if (this.alertChannelSet == null) {
      return null;
    }
    
    // The names are sorted so the JSON output is stable whatever order the set has.
    Set<String> channels = new TreeSet<>();
    
    for (AlertChannel channel : this.alertChannelSet) {
      channels.add(channel.getName());
    }
    
    return channels.toArray(new String[0]);
  }
  
  // FOR JSON
  public void setAlertChannels(String[] channels) {
    if (channels == null) {
      return;
    }
    
    this.alertChannelSet = new HashSet<>();
    AlertManager am = AlertManager.getInstance();
    
    // Names are resolved through AlertManager, and an unknown name leaves no entry.
    for (String name : channels) {
      AlertChannel ac = am.getAlertChannel(name);
      if (ac != null) {// Unknown channel names are skipped
        this.alertChannelSet.add(ac);
      }
    }
  }
  
  @JsonIgnore
  public boolean isEmpty() {
    
    if (this.level != null) {
      return false;
    }
    if (this.domain != null) {
      return false;
    }
    if (Util.notEmpty(this.alertChannelSet)) {
      return false;
    }
    
    return true;
  }
  
  @JsonIgnore
  public boolean notEmpty() {
    return !isEmpty();
  }
  
  public boolean containsAlertChannel(AlertChannel ac) {
    return this.alertChannelSet == null ? false : this.alertChannelSet.contains(ac);
  }
  
  @JsonIgnore
  public String getAlertFullName() {
    if (this.domain == null) {
      return "";
    }
    if (this.name == null) {
      return this.domain;
    }
    return this.domain + "." + this.name;
  }
  
  @JsonIgnore
  public String getAlertLabel(String lang) {
    if (this.domain == null) {
      return "";
    }
    
    if (this.name == null) {
      return JcmsUtil.glp(lang, "alert.name." + this.domain);
    } else {
      return JcmsUtil.glp(lang, "alert.name." + this.domain) + " - " + JcmsUtil.glp(lang, "alert.name." + this.domain + "." + this.name);
    }
  }
  
  @Override
  public String toString() {
    return "[level:" + (this.level == null ? null : this.level.getKey()) + ", domain:" + this.domain + ", name:" + this.name + ", order:" + this.getOrder() + ", channels:" + Util.join(getAlertChannels(), ",") + "]";
  }
  
  // ---------------------------------------------------------------
  // Static methods
  // ---------------------------------------------------------------
  
  // Serialisation => Object to JSON
  public String toJSON() {
    
    try {
      ObjectMapper mapper = new ObjectMapper();
      mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
      return mapper.writeValueAsString(this);
    } catch (Exception e) {
      logger.warn("An exception occurred while converting " + this + " to JSON", e);
    }
    
    return null;
  }
  
  // Serialisation => Object to JSON
  public static String toJSON(Set<AlertRule> ruleSet) {
    
    // "no-alert" marks a null set. getAlertRuleSet turns it back into null, while an empty string
    // gives an empty set.
    if (ruleSet == null) {
      return "no-alert";
    }
    
    try {
      ObjectMapper mapper = new ObjectMapper();
      mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
      return mapper.writeValueAsString(ruleSet);
    } catch (Exception e) {
      logger.warn("An exception occurred while converting ruleSet to JSON", e);
    }
    
    return null;
  }
  
  // Deserialisation => JSON to Object
  public static Set<AlertRule> getAlertRuleSet(String json) {
    
    if (Util.isEmpty(json)) {
      return Collections.emptySet();
    }
    
    if ("no-alert".equals(json)) {
      return null;
    }
    
    try {
      // The JSON is read into a TreeSet, so the compareTo ordering applies and duplicates are
      // merged.
      Set<AlertRule> ruleSet = new ObjectMapper().readValue(json, new TypeReference<TreeSet<AlertRule>>() {
      });
      convertOldAlertRules(ruleSet);
      return new TreeSet<>(new ArrayList<>(ruleSet));
    } catch (Exception e) {
      logger.warn(MessageFormat.format("An exception occurred while converting ''{0}'' to a Set of {1}", json, AlertRule.class.getSimpleName()), e);
    }
    
    // A parse failure is logged and returns null, the same value "no-alert" gives.
    return null;
  }
  
  private static void convertOldAlertRules(Set<AlertRule> alertRuleSet) {
    if (Util.isEmpty(alertRuleSet)) {
      return;
    }
    
    for (AlertRule ar : alertRuleSet) {
      convertOldAlertRule(ar);
    }
  }
  
  // Maps legacy domains to their current domain and name
  private static void convertOldAlertRule(AlertRule ar) {
    if(ar == null || Util.isEmpty(ar.getDomain())) {
      return;
    }
    
    switch (ar.getDomain()) {
      // These domains become "publication" and keep their name.
      case "lock":
      case "vote":  
      case "publication-follower":
        ar.setDomain("publication");
        break;
      // These domains move to a new domain and also get a fixed name.
      case "jcms-appstore":
        ar.setDomain("recommendation");
        ar.setName("appstore");
        break;
      case "attach-ws":
        ar.setDomain("publication");
        ar.setName("attach-ws");
        break;
      default:
        break;
    }
  }
  
  public static AlertRule fromJSON(String json) {
    
    try {
      AlertRule ar = new ObjectMapper().readValue(json, AlertRule.class);
      convertOldAlertRule(ar);
      return ar;
    } catch (Exception e) {
      logger.warn(MessageFormat.format("An exception occurred while converting ''{0}'' to {1}", json, AlertRule.class.getSimpleName()), e);
    }
    
    return null;
  }
  
}
