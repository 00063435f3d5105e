/*
 * Form handler that edits one alert rule of the logged member and builds the select, radio and
 * checkbox controls for domain, alert name, level, receive flag and channels. init loads, in
 * order, the domain properties for the user language, the locale-sorted domain and alert-name
 * maps, the member's channel list and the receive default. The domain and alert values must
 * therefore be set before init for them to shape the maps. On save, the new rule replaces any rule
 * with the same level, domain and name in a copy of the member's rule set, or of the default set,
 * and the member is updated. getNewAlertRuleData returns the rule as an escaped JSON-like string
 * for the client.
 */
package com.daldator.jcms.alert;

import com.daldator.jcms.Member;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.taglib.settings.ControlSettings;
import com.daldator.jcms.taglib.settings.impl.BooleanSettings;
import com.daldator.jcms.taglib.settings.impl.EnumerateSettings;
import com.daldator.jcms.taglib.settings.impl.SelectOption;
import com.daldator.jcms.taglib.settings.impl.SelectSettings;
import com.daldator.jcms.ui.IconManager;
import com.daldator.util.JProperties;
import com.daldator.util.Util;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class EditAlertRuleHandler extends JcmsFormHandler {
  /** Managers */
  protected AlertManager          alertMgr     = AlertManager.getInstance();
  protected IconManager           iconMgr      = IconManager.getInstance();

  // Form attributes
  protected Map<String, Object>   domainPropMap;
  /**
   * Empty until init. Keys are localized display names and values are domain keys, sorted with the
   * user locale's collator.
   */
  protected SortedMap<String, String> domainMap    = Collections.emptySortedMap();
  /**
   * Maps alert label to alert key within the selected domain, and stays empty when no valid domain
   * is selected.
   */
  protected SortedMap<String, String> alertMap     = Collections.emptySortedMap();
  protected List<AlertChannel>    alertChannelList;
  /**
   * opMode, isOpModeAdd and isOpModeSave are kept consistent by setOpMode.
   */
  protected String                opMode           = "opSave";
  protected boolean               isOpModeAdd      = false;
  protected boolean               isOpModeSave     = true;

  protected boolean               opAdd;
  protected boolean               opSave;

  protected String                alertLevel;
  protected String                alertDomain;
  protected String                alertName;
  protected boolean               alertReceive;
  protected String[]              alertChannels;

  // The alert used as a default for the form values.
  protected Alert                 alert;

  @Override
  protected void init() {
    super.init();
    
    // initDomainMap and initAlertMap both read domainPropMap, so it must be loaded first.
    initDomainPropMap();
    initDomainMap();
    initAlertMap();
    initAlertChannelList();
    initAlertReceive();
  }

  private void initDomainPropMap() {
    // Sub-properties under "<lang>.alert.name.", keyed by domain. initAlertMap and showLevel cast
    // each value to JProperties of alert keys to labels.
    domainPropMap = channel.getChannelProperties().getSubProperties(userLang + ".alert.name.");
  }

  private void initDomainMap() {
    // The admin domain is offered only to administrators, or when the edited alert itself belongs
    // to it.
    final boolean hasAdminAlert = isAdmin || (alert != null && "admin".equals(alert.getDomain()));
    domainMap = new TreeMap<>(Collator.getInstance(userLocale));
    for (String domain : domainPropMap.keySet()) {
      if (!hasAdminAlert && "admin".equals(domain)) {
        continue;
      }

      String displayName = glp("alert.name." + domain);
      // The display name is the key so the TreeMap sorts by label. Two domains with the same label
      // collapse into one entry.
      domainMap.put(displayName, domain);
    }
  }

  private void initAlertMap() {
    if (Util.isEmpty(alertDomain)) {
      return;
    }

    // An unknown domain is cleared, so later steps behave as if no domain had been chosen.
    JProperties domainProp = (JProperties) domainPropMap.get(alertDomain);
    if (domainProp == null) {
      alertDomain = null;
      return;
    }

    alertMap = new TreeMap<>(Collator.getInstance(userLocale));
    for (Map.Entry<?, ?> entry : domainProp.entrySet()) {

      // Alerts that define a non-empty ".channels" property are left out of the selectable names.
      if (Util.notEmpty(channel.getProperty("alert.name." + alertDomain + "." + entry.getKey() + ".channels", ""))) {
        continue;
      }

      String key = (String) entry.getKey();
      String label = (String) entry.getValue();
      // Keyed by label for locale-sorted display, and the value is the alert key.
      alertMap.put(label, key);
    }
  }

  private void initAlertReceive() {
    // If the form did not send alertReceive, it defaults to true only when some channel is
    // available. An explicit false clears the chosen channels.
    if (isFieldMissing("alertReceive")) {
      // If no available channels, default value is false.
      alertReceive = Util.notEmpty(getAvailableAlertChannels());
    } else if (!alertReceive) {
      alertChannels = null;
    }
  }

  private void initAlertChannelList() {
    alertChannelList = alertMgr.getAlertChannelList(loggedMember);
  }

  @Override
  public boolean processAction() throws IOException {
    // Add is checked first, so when both flags are set only the add branch runs, and it only
    // reports success.
    if (validateAdd()) {
      return performAdd();
    }
    if (validateSave()) {
      return performSave();
    }
    return false;
  }

  private boolean validateAdd() {
    return opAdd;
  }

  private boolean performAdd() {
    return true;
  }

  private boolean validateSave() {
    return opSave;
  }

  private boolean performSave() {

    AlertRule newAr = getNewAlertRule();

    // A member without its own rules starts from the manager's default rule set.
    Set<AlertRule> origSet = loggedMember.getAlertRuleSet();
    if (origSet == null) {
      origSet = AlertManager.getInstance().getDefaultAlertRuleSet();
    }

    // Work on a copy of the rule set.
    Set<AlertRule> set = new HashSet<>(origSet);

    // Replace any rule with the same level, domain and name.
    removeSameRule(set, newAr);
    // Added after the removal, so the new rule replaces a matching one instead of sitting beside
    // it.
    set.add(newAr);

    // The rule set goes onto an update instance, not onto loggedMember directly, and performUpdate
    // is then called with the logged member.
    Member updateInstance = (Member) loggedMember.getUpdateInstance();
    updateInstance.setAlertRuleSet(set);
    updateInstance.performUpdate(loggedMember);

    return true;
  }

  private void removeSameRule(Set<AlertRule> set, AlertRule ar) {
    Iterator<AlertRule> it = set.iterator();
    while (it.hasNext()) {
      AlertRule currAr = it.next();
      if (isSameRule(currAr, ar)) {
        it.remove();
      }
    }
  }

  private boolean isSameRule(AlertRule ar1, AlertRule ar2) {
    // Rules match on level (compared with ==), domain and name, ignoring channels. Saving new
    // channels for an existing rule therefore replaces it.
    return (ar1.getLevel() == ar2.getLevel()) && (Util.isSameContent(ar1.getDomain(), ar2.getDomain())) && (Util.isSameContent(ar1.getName(), ar2.getName()));
  }

  public AlertRule getNewAlertRule() {
    AlertRule ar = new AlertRule();
    // Empty form values are not set on the rule, which keeps its own defaults for them.
    if (Util.notEmpty(alertLevel)) {
      ar.setLevel(Alert.Level.getFromKey(alertLevel));
    }

    if (Util.notEmpty(alertDomain)) {
      ar.setDomain(alertDomain);
    }

    if (Util.notEmpty(alertName)) {
      ar.setName(alertName);
    }

    // Channels are always set, including null after receive was switched off.
    ar.setAlertChannels(alertChannels);

    return ar;
  }

  public boolean isTableUpdate() {
    return isOpModeAdd;
  }

  public String getNewAlertRuleData() {
    StringBuilder sb = new StringBuilder();

    String domainName = "";
    String domainIcon = null;

    if (Util.notEmpty(alertDomain)) {
      // domainName becomes "domain" or "domain.name", so domain forum with name reply gives
      // forum.reply. The icon is looked up by domain only.
      domainName = domainName + alertDomain;

      domainIcon = channel.getProperty("icon.alert." + domainName, null);

      if (Util.notEmpty(alertName)) {
        domainName = domainName + "." + alertName;
      }
    }

    // Without a domain, the label is the generic "all alerts" text.
    String domainLabel = (Util.notEmpty(alertDomain)) ? getNewAlertRule().getAlertLabel(userLang) : glp("alert.rule-editor.lbl.alert-name.all");

    sb.append("{\n");

    // A missing level is sent as any.
    sb.append("\"level\": \"" + escapeJsString(Util.getString(alertLevel, "any")) + "\",\n");

    sb.append("\"domainName\": \"" + escapeJsString(domainName) + "\",\n");
    sb.append("\"domainNameLabel\": \"" + escapeJsString(domainLabel) + "\",\n");

    if (domainIcon != null) {
      sb.append("\"domainIcon\": \"" + escapeJsString(domainIcon) + "\",\n");
    }

    // Channels end up inside single quotes, so each is escaped before joining.
    String[] channelValues = alertChannels == null ? null : Arrays.stream(alertChannels).map(EditAlertRuleHandler::escapeJsString).toArray(String[]::new);
    sb.append("\"channels\": ['" + Util.join(channelValues, "', '") + "']\n");

    sb.append("}\n");

    return sb.toString();
  }

  private static String escapeJsString(String s) {
    if (s == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(s.length());
    for (char c : s.toCharArray()) {
      if (c < 0x20 || c == '"' || c == '\'' || c == '\\' || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029') {
        sb.append(String.format("\\u%04x", (int) c));
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  @Override
  public String getFormStepHiddenFields() {
    StringBuilder sb = new StringBuilder();

    // The hidden opMode carries the current mode to the next request, where setOpMode restores the
    // flags.
    sb.append(getHiddenField("opMode", isOpModeAdd ? "opAdd" : "opSave"));
    return sb.toString();
  }

  public ControlSettings getAlertDomainSettings() {
    // Settings for the select.
    List<SelectOption> options = new ArrayList<SelectOption>();
    // The first option has an empty value, meaning all domains.
    options.add(new SelectOption("alert.rule-editor.lbl.domain.all", ""));
    for (Map.Entry<String, String> entry : domainMap.entrySet()) {
      String label = entry.getKey();
      String domain = entry.getValue();
      // Icon
      String icon = channel.getProperty("icon.alert." + domain, "s.gif");
      options.add(new SelectOption(label, domain, icon));
    }
    return new SelectSettings().enumItems(options).value(alertDomain).required().onChange("ajax-refresh");
  }

  public ControlSettings getAlertNameSettings() {
    // Settings for the select.
    List<SelectOption> options = new ArrayList<SelectOption>();
    int size = alertMap.size();
    // The "all" option is left out only when the domain has exactly one alert, which is then the
    // only choice.
    if (size == 0 || size > 1) {
      options.add(new SelectOption("alert.rule-editor.lbl.alert-name.all", ""));
    }

    for (Map.Entry<String, String> entry : alertMap.entrySet()) {
      String key = entry.getKey();
      String label = entry.getValue();
      // alertMap keys are labels and values are alert keys, so the option shows the label and
      // submits the key.
      options.add(new SelectOption(key, label));
    }

    EnumerateSettings enumSettings = new SelectSettings().enumItems(options).value(alertName).required().onChange("ajax-refresh");

    // Name selection is disabled without a domain, and also whenever a level is chosen.
    if (Util.isEmpty(alertDomain) || Util.notEmpty(alertLevel)) {
      enumSettings.disable();
    }

    return enumSettings;
  }

  public ControlSettings getAlertLevelSettings() {
    // Each list starts with the "any level" entry, so values, labels and badge wrappers stay
    // aligned by index.
    List<String> alertValues = Util.getArrayList("");
    List<String> alertLabels = Util.getArrayList("alert.rule-editor.lbl.level.all");
    List<String> alertLabelPrepends = Util.getArrayList("<span class=\"badge alert-level alert-level-any\">");
    List<String> alertLabelAppends = Util.getArrayList("</span>");

    for (Alert.Level alertLevel : alertMgr.getAlertLevelList()) {
      alertValues.add(alertLevel.getKey());
      alertLabels.add(alertLevel.getLabel(userLang));
      alertLabelPrepends.add("<span class=\"badge alert-level alert-level-" + alertLevel.getKey() + "\">");
      alertLabelAppends.add("</span>");
    }

    return new EnumerateSettings().value(this.alertLevel).enumValues(alertValues).enumLabels(alertLabels).enumLabelPreprends(alertLabelPrepends).enumLabelAppends(alertLabelAppends).radio().inline().onChange("ajax-refresh");
  }

  public ControlSettings getAlertReceiveSettings() {
    return new BooleanSettings().value(alertReceive).onChange("ajax-refresh");
  }

  public ControlSettings getAlertChannelSettings() {

    List<String> alertChannelValues = new ArrayList<>();
    List<String> alertChannelLabels = new ArrayList<>();
    List<String> alertIcons = new ArrayList<>();

    for (AlertChannel alertChannel : alertChannelList) {
      alertChannelValues.add(alertChannel.getName());
      alertChannelLabels.add(alertChannel.getLabel(userLang));
      alertIcons.add(iconMgr.getHtmlIcon(alertChannel.getIcon()));
    }

    // Checked values come from getAvailableAlertChannels, so they come from the form first, then
    // the edited alert, then the web channel.
    String[] channels = getAvailableAlertChannels();
    EnumerateSettings enumSettings = new EnumerateSettings().value(channels).enumValues(alertChannelValues).enumLabels(alertChannelLabels).enumLabelPreprends(alertIcons).checkbox().multiple();

    // Channels cannot be chosen while receive is off.
    if (!alertReceive) {
      enumSettings.disable();
    }

    return enumSettings;
  }

  public String getOpMode() {
    return opMode;
  }

  public String getButtonLabel() {
    return isOpModeAdd ? glp("ui.com.btn.add") : glp("ui.com.btn.save");
  }

  /**
   * Level is hidden when the chosen name is one of the domain's alerts or when the domain has a
   * single alert. With no domain it is shown.
   */
  public boolean showLevel() {
    if (Util.notEmpty(alertDomain)) {
      @SuppressWarnings("unchecked")
      JProperties domainProp = (JProperties) domainPropMap.get(alertDomain);

      if (alertName != null && domainProp.containsKey(alertName)) {
        return false;
      } else {
        if (Util.getSize(domainProp) == 1) {
          return false;
        } else {
          return true;
        }
      }
    } else {
      return true;
    }
  }

  public boolean showViewRules() {
    return isOpModeSave;
  }

  // Setter

  public void setOpMode(String opMode) {
    this.opMode = opMode;
    // Any mode other than opAdd counts as save.
    isOpModeAdd = "opAdd".equals(opMode);
    isOpModeSave = !isOpModeAdd;
  }

  /**
   * Only the parameter's presence matters, and its value is ignored.
   */
  public void setOpAdd(String dummy) {
    opAdd = true;
  }

  public void setOpSave(String dummy) {
    opSave = true;
  }

  public void setAlertLevel(String alertLevel) {
    this.alertLevel = alertLevel;
  }

  public void setAlertDomain(String alertDomain) {
    this.alertDomain = alertDomain;
  }

  public void setAlertName(String alertName) {
    this.alertName = alertName;
  }

  public void setAlertReceive(String alertReceive) {
    this.alertReceive = Util.toBoolean(alertReceive, false);
  }

  public void setAlertChannels(String[] alertChannels) {
    this.alertChannels = alertChannels;
  }

  /**
   * Resolves channels by priority: the form selection first, then the edited alert's channels from
   * the manager, then the web channel when no alert is edited. It returns null when the edited
   * alert has no channels.
   */
  public String[] getAvailableAlertChannels() {
    if (Util.notEmpty(alertChannels)) {
      return alertChannels;
    }

    if (alert == null) {
      return new String[] { alertMgr.getWebAlertChannel().getName() };
    }

    Set<AlertChannel> channels = alertMgr.getAlertChannelSet(alert);
    if (Util.isEmpty(channels)) {
      return null;
    }

    // The computed names are stored in alertChannels, so later calls return them directly.
    this.alertChannels = channels.stream().map(c -> c.getName()).toArray(String[]::new);
    return this.alertChannels;
  }

  public void setAlert(String alertId) {
    // An unknown id leaves alert null and the domain and name untouched. Otherwise both are
    // prefilled from the alert.
    this.alert = channel.getData(Alert.class, alertId);
    if (this.alert == null) {
      return;
    }
    this.alertDomain = alert.getDomain();
    this.alertName = alert.getName();
  }
}
