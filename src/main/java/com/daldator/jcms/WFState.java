package com.daldator.jcms;

import com.daldator.jcms.workspace.WKRole;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.ObjectIntTreeMap;
import com.daldator.util.Util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * 
 * Class that represents a state in a workflow. A state is characterized by a
 * list of transition to other states
 * 
 */
public class WFState implements Comparable {

  private static final Logger logger           = Logger.getLogger(WFState.class);

  public static final String REVISION         = "$Revision: 128539 $";

  private Map<String, String> labelMap;

  /**
   * 0 is the start state. Odd values and negative odd values are visible. Non-zero even values are
   * hidden.
   */
  private int                pstatus;
  private Map<String, String> descriptionMap;

  /**
   * WFTransition does not override equals, so duplicates are avoided only because addTransition
   * looks up an existing transition by target.
   */
  private Set<WFTransition> transitionSet      = new HashSet<WFTransition>();
  private Set<WFAction>     actionInSet        = new HashSet<WFAction>();
  private Set<WFAction>     actionOutSet       = new HashSet<WFAction>();

  /**
   * The duration of the state
   */
  private int                duration;

  /**
   * The pstatus to reach after the duration.
   */
  private int                targetPstatus;

  /**
   * If > 0 a reminder is set for this pstatus.
   */
  private int                reminder;

  /**
   * The color to use to draw the state background.
   */
  private String             color;

  // Special run-time values
  // *********************************************************************

  /**
   * This field is maintained only for the UI.
   */
  private boolean            isNew             = false;

  /**
   * This field is maintained only for the UI.
   */
  private boolean            isUpdated         = false;

  // Non persistent
  // *********************************************************************
  String                     wfId;
  /**
   * Both wfId and xmlElt must be set before loadI18NLabelAndDescription does anything.
   */
  Element                    xmlElt;

  /**
   * Minimal constructor that is OK to construct a WFState describing a
   * workflow's unmanaged state.
   * @param pstatus
   * @param labelMap
   * @param descriptionMap
   */
  public WFState(int pstatus, Map<String, String> labelMap, Map<String, String> descriptionMap) {
    // Zero duration and zero reminder mean the state is neither express nor reminded.
    this(pstatus, labelMap, descriptionMap, 0, 0, 0, null, null);
  }

  public WFState(int pstatus, Map<String, String> labelMap, Map<String, String> descriptionMap, int duration,
      int targetPstatus, int reminder, String color, String wfId) {
    this.pstatus = pstatus;
    this.labelMap = labelMap;
    this.descriptionMap = descriptionMap;
    this.duration = duration;
    this.targetPstatus = targetPstatus;
    this.reminder = reminder;
    this.color = color;
    this.wfId = wfId;
  }

  /**
   * Constructor which does not set labelMap and descriptionMap because these
   * properties will be set in {@link #loadI18NLabelAndDescription()}.
   */
  public WFState(int pstatus, int duration, int targetPstatus, int reminder, String color) {
    // labelMap stays null until loaded, so getLabel returns "" and toString prints "null" for the
    // labels.
    this.pstatus = pstatus;
    this.duration = duration;
    this.targetPstatus = targetPstatus;
    this.reminder = reminder;
    this.color = color;
  }

  @Override
  public Object clone() {
    // The maps are shared. Transitions, actions, xmlElt and the UI flags are not carried over, so
    // the clone starts with empty sets.
    return new WFState(pstatus, labelMap, descriptionMap, duration, targetPstatus, reminder, color, wfId);
  }

  // @formatter:off
  /**
   * Load the labels and descriptions for all languages from the localization
   * files.
   */
  // @formatter:on
  void loadI18NLabelAndDescription() {
    if (wfId == null || xmlElt == null) {
      return;
    }
    // Retrieving localized labels
    String msgKey = "workflows." + wfId + ".states." + pstatus + ".label";
    Map labelMap = JcmsUtil.getLangMap(xmlElt, "label", msgKey, true, "WF " + wfId + " > state " + pstatus);
    String descriptionKey = "workflows." + wfId + ".states." + pstatus + ".description";
    Map descriptionMap = JcmsUtil.getLangMap(xmlElt, "description", descriptionKey, false, null);
    setLabelMap(labelMap);
    setDescriptionMap(descriptionMap);
  }

  // @formatter:off
  /**
   * Reload the labels and descriptions for all languages based on localization
   * files.
   */
  // @formatter:on
  public void reloadI18N() {
    loadI18NLabelAndDescription();
  }

  public String getLabel(String language) {
    if (labelMap == null) {
      return "";
    }
    if (language != null) {
      String l = labelMap.get(language);
      if (l != null) {
        return l;
      }
    }
    // May return null when neither the requested language nor the channel language has a label.
    return labelMap.get(Channel.getChannel().getLanguage());
  }

  /**
   * Helper method which format a span html element which the given label.
   */
  public String getLabelHtml(String language) {
    String label = getLabel(language);

    // An empty label produces no span at all.
    if (Util.isEmpty(label)) {
      return "";
    }

    StringBuilder sb = new StringBuilder("<span class='wfstate ");
    // For example, wfId "review" and pstatus 3, if special, give class "wfstate review-pstatus3
    // pstatus3 pstatus-visible".
    sb.append(wfId + "-pstatus").append(pstatus);

    if (isSpecialState()) {
      sb.append(" pstatus").append(pstatus);
    }

    if (isVisible()) {
      sb.append(" pstatus-visible");
    }

    sb.append("'");

    if (color != null) {
      sb.append(" style='background-color: " + color + "'"); 
    }

    sb.append(">").append(HttpUtil.encodeForHTML(label)).append("</span>");

    return sb.toString();
  }

  public String getDescription(String language) {
    if (descriptionMap == null) {
      return "";
    }
    if (language != null) {
      String d = descriptionMap.get(language);
      if (d != null) {
        return d;
      }
    }
    String d = descriptionMap.get(Channel.getChannel().getLanguage());
    return (d == null ? "" : d);
  }

  public boolean isSpecialState() {
    // Only pstatus is compared, so any state sharing a special state's pstatus counts as special.
    Map<String, WFState> m = WorkflowManager.getInstance().getSpecialStateMap();
    for (WFState specialState : m.values()) {
      if (pstatus == specialState.getPstatus())
        return true;
    }
    return false;
  }

  public void addTransition(WFState target, WFRole role) {
    if (target == null || role == null) {
      return;
    }
    // There is at most one transition per target object. A further role is added to the existing
    // transition.
    WFTransition transition = findTransition(target);
    if (transition == null) {
      transitionSet.add(new WFTransition(this, target, role));
    } else {
      transition.addRole(role);
    }
  }

  public void removeTransition(WFState target, WFRole role) {
    if (target == null || role == null) {
      return;
    }
    WFTransition transition = findTransition(target);
    if (transition == null) {
      return;
    }
    transition.removeRole(role);
    // A transition whose last role is removed is dropped, so no transition without roles remains
    // in the set.
    if (transition.getRoleSet().isEmpty()) {
      transitionSet.remove(transition);
    }
  }

  WFTransition findTransition(WFState target) {
    if (target == null) {
      return null;
    }
    Iterator it = transitionSet.iterator();
    while (it.hasNext()) {
      WFTransition transition = (WFTransition) it.next();
      // WFState does not override equals, so this matches the same object only. A clone with the
      // same pstatus does not match.
      if (transition.getTarget().equals(target)) {
        return transition;
      }
    }
    return null;
  }

  Set<WFTransition> getIncomingTransitionSet() {
    HashSet<WFTransition> incomingSet = new HashSet<WFTransition>();
    Iterator it = transitionSet.iterator();
    while (it.hasNext()) {
      WFTransition wt = (WFTransition) it.next();
      if (wt.getSource().equals(this)) {
        incomingSet.add(wt);
      }
    }
    return incomingSet;
  }

  /**
   * This is the live set, so changes made by callers alter this state's transitions.
   */
  public Set<WFTransition> getTransitionSet() {
    return transitionSet;
  }

  // Removes all the transitions
  public void removeAllTransitions() {
    transitionSet.clear();
  }

  /**
   * Calls the check rule for all transitions of this pstatus. Returns true as
   * soon as one rule return true.
   */
  public boolean checkTransition(int targetPstatus, ObjectIntTreeMap groupMap, TreeSet<Member> memberList, Publication pub, Member user) {
    Iterator it = transitionSet.iterator();
    while (it.hasNext()) {
      WFTransition t = (WFTransition) it.next();
      // Targets are matched by pstatus, so separate target objects sharing a pstatus are all
      // tried.
      if (t.getTarget().getPstatus() == targetPstatus) {
        if (t.checkRule(groupMap, memberList, pub, user)) {
          return true;
        }
      }
    }

    return false;
  }

  public TreeSet<WFRole> getRoleSet() {
    // Roles are merged in id order, and roles with the same full id collapse into one.
    TreeSet<WFRole> roleSet = new TreeSet<WFRole>();
    Iterator it = transitionSet.iterator();
    while (it.hasNext()) {
      WFTransition transition = (WFTransition) it.next();
      if (transition.getRoleSet() != null) {
        roleSet.addAll(transition.getRoleSet());
      }
    }
    return roleSet;
  }

  public boolean hasOpenRole(Workspace ws) {
    for (WFRole role : getRoleSet()) {
      WKRole wkRole = ws.getRole(role);

      if (WKRole.isOpen(wkRole)) {
        return true;
      }
    }
    return false;
  }

  public void addActionIn(WFAction action) {
    actionInSet.add(action);
  }

  public Set<WFAction> getActionInSet() {
    return actionInSet;
  }

  public void addActionOut(WFAction action) {
    actionOutSet.add(action);
  }

  public Set<WFAction> getActionOutSet() {
    return actionOutSet;
  }

  public void removeAllActions() {
    actionInSet.clear();
    actionOutSet.clear();
  }

  /**
   * Every action runs even if earlier ones throw; failures are only logged. The reminder alarm
   * passes beginState true.
   */
  public void performActionIn(Publication pub, boolean beginState) {
    Iterator it = getActionInSet().iterator();
    while (it.hasNext()) {
      WFAction action = (WFAction) it.next();
      // Let's catch the exceptions so that we don't stop the process just
      // because one of the action failed.
      try {
        action.perform(pub, beginState, "state-in");
      } catch (Exception ex) {
        logger.warn("An exception occured while doing all incoming action for publication " + pub.getId(), ex);
      }
    }
  }

  public void performActionOut(Publication pub) {
    Iterator it = getActionOutSet().iterator();
    while (it.hasNext()) {
      WFAction action = (WFAction) it.next();
      // Let's catch the exceptions so that we don't stop the process just
      // because one of the action failed.
      try {
        // Outgoing actions always receive beginState false.
        action.perform(pub, false, "state-out");
      } catch (Exception ex) {
        logger.warn("An exception occured while doing all outgoing action for publication " + pub.getId(), ex);
      }
    }
  }

  public WFAction getActionIn(String type) {
    Iterator it = getActionInSet().iterator();
    while (it.hasNext()) {
      WFAction action = (WFAction) it.next();
      // The set is a HashSet, so if several actions share a type, which one is returned is not
      // fixed.
      if (action.getType().equals(type)) {
        return action;
      }
    }
    return null;
  }

  public WFAction getActionOut(String type) {
    Iterator it = getActionOutSet().iterator();
    while (it.hasNext()) {
      WFAction action = (WFAction) it.next();
      if (action.getType().equals(type)) {
        return action;
      }
    }
    return null;
  }

  public boolean isActionIn(String type) {
    return getActionIn(type) != null;
  }

  public boolean isActionOut(String type) {
    return getActionOut(type) != null;
  }

  public boolean isVisible() {
    // The start state is visible
    if (pstatus == 0) {
      return true;
    }

    // even pstatus are not visible (empty states)
    return (pstatus % 2) != 0;
  }

  public String toString() {
    // For example, labels "Draft" and "Brouillon" with pstatus 1 print "Draft/Brouillon (1)", in
    // the map's iteration order.
    return (labelMap != null ? Util.join(labelMap.values(), "/") : "null") + " (" + pstatus + ")";
  }

  // Comparable interface
  // *********************************************************************

  /**
   * compare WFState based on their pstatus: useful for ordered collection
   */
  public int compareTo(Object o) {
    if (o != null && o instanceof WFState) {
      // The result is ordered by pstatus difference. Any non-WFState or null argument compares as
      // greater (1).
      return pstatus - ((WFState) o).pstatus;
    }
    return 1;
  }

  // *********************************************************************
  // Generated Getter and Setter
  // *********************************************************************

  /**
   * Map of the label for each language (all languages)
   */
  public Map<String, String> getLabelMap() {
    return labelMap;
  }

  public void setLabelMap(Map<String, String> label) {
    this.labelMap = label;
  }

  /**
   * State id within the WF. Even numbers other than zero denote non-visible
   * states
   */
  public int getPstatus() {
    return pstatus;
  }

  public void setPstatus(int pstatus) {
    this.pstatus = pstatus;
  }

  /**
   * Map of the description for each language (all languages)
   */
  public Map<String, String> getDescriptionMap() {
    return descriptionMap;
  }

  public void setDescriptionMap(Map<String, String> description) {
    this.descriptionMap = description;
  }

  /**
   * Returns true if the current pstatus is transitionnary (= duration > 0).
   */
  public boolean isExpress() {
    return duration > 0;
  }

  public void setDuration(int duration) {
    this.duration = duration;
  }

  public int getDuration() {
    return duration;
  }

  public void setTargetPstatus(int targetPstatus) {
    this.targetPstatus = targetPstatus;
  }

  public int getTargetPstatus() {
    return targetPstatus;
  }

  public int getReminder() {
    return reminder;
  }

  public void setReminder(int reminder) {
    this.reminder = reminder;
  }

  /**
   * Returns true if the reminder is activated for this pstatus.
   */
  public boolean hasReminder() {
    return reminder > 0;
  }

  public String getColor() {
    return color;
  }

  public void setColor(String color) {
    this.color = color;
  }

  public boolean isNew() {
    return isNew;
  }

  public void setNew(boolean isNew) {
    this.isNew = isNew;
  }

  public boolean isUpdated() {
    return isUpdated;
  }

  public void setUpdated(boolean isUpdated) {
    this.isUpdated = isUpdated;
  }

}
