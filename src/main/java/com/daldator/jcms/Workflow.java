package com.daldator.jcms;

import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginManager;
import com.daldator.jcms.workspace.WKRole;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.jdom.Element;

/**
 * The Workflow class. Handle a publication workflow and persistence mechanism.
 * 
 * @see com.daldator.jcms.WorkflowConstants
 * @see com.daldator.jcms.WFState
 * @see com.daldator.jcms.WFAction
 */
public class Workflow implements WorkflowConstants, JcmsConstants, Comparable {

  public static final String REVISION = "$Revision: 135644 $";

  Element xmlElt;

  // ///////////////
  // Variables //
  String id;

  Map<String, String> labelMap;

  String type = "publish";

  int version = 4;

  WFState initState;

  TreeMap<String, WFRole> roleMap = new TreeMap<String, WFRole>();

  Set<WFState> stateSet = new TreeSet<WFState>();

  HashMap<Integer, WFState> stateFromPstatusMap = new HashMap<Integer, WFState>();

  boolean isNew;

  boolean isUpdated;

  Plugin plugin;

  private Date mdate;

  // ///////////////////
  // Constructors //

  /**
   * Compute workflow identifier from a specific label map. The map associates
   * each label to a language. The method does the
   * following:
   * <ol>
   * <li>
   * Look for the label of the current language.</li>
   * <li>
   * Build a UID from this label, so that the ID is not already taken by the
   * workflows for the moment.</li>
   * </ol>
   */
  static String getIdFromLabelMap(Map<String, String> labelMap) {
    Channel channel = Channel.getChannel();
    String name = labelMap.get(channel.getLanguage());

    // Build a formatted ID and return it.
    return Util.buildUID(name, WorkflowManager.getInstance().getWorkflowIdSet());
  }

  /**
   * Construct a <b>brand new</b> workflow object. It is a publication
   * workflow if its type is <tt>"publish"</tt>. Otherwise, a process workflow
   * is created.
   * <p>
   * The special states are added in both cases.
   * 
   * @param id The workflow ID.
   * @param type The workflow type ( might be PUBLISH or PROCESS )
   * @param labelMap A map which associates each workflow name to a language.
   * @param initStateToo Whether a default init state must be created.
   * @see #addSpecialStates()
   */
  public Workflow(String id, String type, Map<String, String> labelMap, boolean initStateToo) {
    this.labelMap = labelMap;
    this.id = id;
    // type must be set before addSpecialStates, which reads it to add either all special states or
    // only the archived and trashed ones.
    this.type = type;

    Channel channel = Channel.getChannel();

    if ("publish".equals(type)) {
      // This is a publication workflow :
      addSpecialStates();

      if (initStateToo) {
        // Add an init state labeled " Draft ", with pstatus = -100
        Map<String, String> stateLabelMap = new HashMap<String, String>();
        for (String lang : channel.getJcmsLanguageList()) {
          stateLabelMap.put(lang, JcmsUtil.glp(lang, "ui.adm.wf-edit.draft-state"));
        }
        this.initState = new WFState(-100, stateLabelMap, null);
        addState(this.initState);
      } else {
        // Without a draft state, the init state is whichever state has pstatus 0 after
        // addSpecialStates, or null if none does.
        this.initState = this.getState(0);
      }
    } else {
      // This is a process workflow :
      addSpecialStates();
      // When initStateToo is false, initState stays null and must be set with setInitState before
      // toXml or toString, which dereference it.
      if (initStateToo) {
        // Add an init state labeled " Submit ", with pstatus = -200
        Map<String, String> stateLabelMap = new HashMap<String, String>();
        for (String lang : channel.getJcmsLanguageList()) {
          stateLabelMap.put(lang, JcmsUtil.glp(lang, "ui.adm.wf-edit.submit-state"));
        }
        this.initState = new WFState(-200, stateLabelMap, null);
        addState(this.initState);
      }
    }
  }

  /**
   * Duplicate an existing workflow object, given the reference to it. The new
   * object keeps the labels and the ID of the existing workflow. The duplicated
   * objects must have the same initial state pstatus and transition set ;
   * <p>
   * The {@link #Workflow(Map, Workflow, boolean)} constructor does not make any
   * verification about labels that are already in an existing workflow.
   * 
   * @param wfo The existing workflow object.
   */
  public Workflow(Workflow wfo) {
    this(wfo.getLabelMap(), wfo, true);
  }

  /**
   * Duplicate an existing workflow object, given the reference to it, and a set
   * of localized labels for the new object. The duplicated objects must have
   * the same initial state pstatus and transition set.
   * <p>
   * Parameter <tt>keepStatesPstatus</tt> decides whether the duplicated
   * workflow keeps the ID and the roles identifiers of the model, or gets new
   * ones.
   * 
   * @param labelMap A map that associates each workflow name to a language.
   * @param wfo The existing workflow object.
   * @param keepStatesPstatus Whether the new objects have to be constructed with
   *          the same identifiers than the models, or not. When false, the new
   *          roles are also registered in the workflow manager.
   */
  public Workflow(Map<String, String> labelMap, Workflow wfo, boolean keepStatesPstatus) {
    this.labelMap = labelMap;

    // Special id construction
    this.id = keepStatesPstatus ? wfo.getId() : Workflow.getIdFromLabelMap(labelMap);

    this.type = wfo.getType();
    this.version = wfo.getVersion();
    this.plugin = wfo.getPlugin();

    Map<WFState, WFState> duplicateWFStates = new TreeMap<WFState, WFState>();

    // Duplicate workflow states
    for (WFState state : wfo.getStateSet()) {
      // Each action is rebuilt from its type for newState so the copy's actions belong to the
      // copy. The action's repeat time is passed on with it.
      WFState newState = (WFState) state.clone();

      // Clone state actions
      for (WFAction action : state.getActionInSet()) {
        WFAction newAction = WFAction.getInstance(action.getType(), newState);
        newAction.setRepeatTime(action.getRepeatTime());
        newState.addActionIn(newAction);
      }

      for (WFAction action : state.getActionOutSet()) {
        WFAction newAction = WFAction.getInstance(action.getType(), newState);
        newAction.setRepeatTime(action.getRepeatTime());
        newState.addActionOut(newAction);
      }

      duplicateWFStates.put(state, newState);
      // All states are indexed before the transitions are copied, because transition endpoints are
      // found by pstatus.
      this.addState(newState);
    }

    Map<WFRole, WFRole> duplicateWFRole = new TreeMap<WFRole, WFRole>();

    // Duplicate workflow roles
    for (WFRole role : wfo.getRoleSet()) {
      // Roles are copied before the transitions so duplicateWFRole can map every old role to its
      // copy.
      WFRole newRole = new WFRole(role, keepStatesPstatus);
      duplicateWFRole.put(role, newRole);
      // Roles are registered in the manager only when they get new identifiers.
      addRole(newRole, !keepStatesPstatus);
    }

    // Clone state transition
    for (WFState oldState : wfo.getStateSet()) {

      for (WFTransition oldTransition : oldState.getTransitionSet()) {
        // Source and target are looked up by pstatus among this workflow's states. They are then
        // mapped through duplicateWFStates, whose TreeMap matches keys by comparison rather than
        // by identity.
        WFState oldSource = this.getState(oldTransition.getSource().getPstatus());
        WFState oldTarget = this.getState(oldTransition.getTarget().getPstatus());
        WFState newSource = duplicateWFStates.get(oldSource);
        WFState newTarget = duplicateWFStates.get(oldTarget);

        // One transition is added per role, so a transition without roles is not copied.
        for (WFRole oldRole : oldTransition.getRoleSet()) {
          newSource.addTransition(newTarget, duplicateWFRole.get(oldRole));
        }
      }
    }

    // The init state is resolved by pstatus so it refers to this workflow's own state, not the
    // model's.
    this.initState = this.getState(wfo.getInitState().getPstatus());
  }

  /**
   * Construct a workflow object with a specified JDOM element. The states,
   * roles and transitions are parsed from this element.
   */
  public Workflow(Element xmlElt) {
    this.xmlElt = xmlElt;

    this.id = xmlElt.getAttributeValue("id");
    this.type = xmlElt.getAttributeValue("type");
    this.version = Util.toInt(xmlElt.getAttributeValue("version"), 4);
    // mdate is set only for a positive time. A missing or unparsable attribute gives 0, leaving
    // mdate null so toXml omits it.
    long time = Util.toLong(xmlElt.getAttributeValue("mdate"), 0L);
    if (time > 0) {
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(time);
      this.mdate = calendar.getTime();
    }
    // set the plugin providing the workflow
    this.plugin = PluginManager.getInstance().findPluginProvidingWorkflow(this.id);

    // Special states must exist before parseStates runs. A state element whose pstatus matches a
    // special state then updates that state instead of creating a new one.
    this.addSpecialStates();
    // loadI18NLabel returns early without xmlElt, so xmlElt must be assigned before this call.
    this.loadI18NLabel();
    this.parseStates(xmlElt);
    // The init state is resolved after the states are parsed so its pstatus is already indexed. A
    // missing or unparsable init attribute gives 0, and initState is null if no state has that
    // pstatus.
    this.setInitState(this.getState(Util.toInt(xmlElt.getAttributeValue("init"), 0)));
    // Roles are parsed before transitions because parseTransitions looks each role up by a UID
    // built from this workflow's id.
    this.parseRoles(xmlElt);
    this.parseTransitions(xmlElt);
  }

  // ////////////
  // Parsing //

  /**
   * Parse current <workflow> workflow tag and recursively its <states> states.
   * Destined to perform an exhaustive overview of the states set and to add each
   * one to the workflow.
   * 
   * @param elt The Xml element object with which the object is build.
   */
  private void parseStates(Element elt) {

    for (Element stateElt : (List<Element>) (elt.getChildren("state"))) {

      // Get each attribute.
      int pstatus = Util.toInt(stateElt.getAttributeValue("pstatus"), -1);
      int reminder = Util.toInt(stateElt.getAttributeValue("reminder"), 0);
      int duration = Util.toInt(stateElt.getAttributeValue("duration"), 0);
      int targetPstatus = Util.toInt(stateElt.getAttributeValue("targetPstatus"), 0);
      String color = Util.getString(stateElt.getAttributeValue("color"), null);

      // Build a new workflow state with these attribute values.
      WFState state = this.getState(pstatus);
      // For a pstatus already present, such as a special state, only duration, target pstatus and
      // reminder come from the XML, and its labels and color are kept. This matches toXml, which
      // writes neither for special states. A missing pstatus attribute becomes -1.
      if (state == null) {
        state = new WFState(pstatus, duration, targetPstatus, reminder, color);
        state.wfId = this.getId();
        state.xmlElt = stateElt;
        state.loadI18NLabelAndDescription();
        this.addState(state);
      } else {
        state.setDuration(duration);
        state.setTargetPstatus(targetPstatus);
        state.setReminder(reminder);
      }

      // Parse each action.
      for (Element actionElt : (List<Element>) (stateElt.getChildren("action"))) {
        // Get each attribute.
        String when = actionElt.getAttributeValue("when");
        String typeAttribute = actionElt.getAttributeValue("type");
        WFAction action = WFAction.getInstance(typeAttribute, state);

        // An action whose type attribute is missing or unknown to WFAction is dropped.
        if (action != null && typeAttribute != null) {
          long actionRepeatTime = Util.toLong(actionElt.getAttributeValue("repeat"), 0);
          action.setRepeatTime(actionRepeatTime);
          // Test whether this action is performed when entering into
          // the state, or when leaving the state.
          if (when.equals("in")) {
            // A when value other than in or out drops the action.
            state.addActionIn(action);
          } else if (when.equals("out")) {
            state.addActionOut(action);
          }
        }
      }
    }
  }

  /**
   * Parse current <workflow> workflow tag and recursively its <roles> roles
   * set. Each role loads its localized label and description.
   * 
   * @param elt The Xml element object with which the object is build.
   */
  private void parseRoles(Element elt) {

    // Parse each role of the set of roles.
    for (Element roleElt : ((List<Element>) elt.getChildren("role"))) {

      // Build the role object, with the ID got from its attribute.
      String roleId = roleElt.getAttributeValue("roleId");
      WFRole role = new WFRole();
      role.setRoleId(roleId);
      role.setWfId(this.getId());
      role.setXmlElt(roleElt);
      role.loadI18NLabelAndDescription();

      // Add the role to the workflow.
      addRole(role);
    }
  }

  /**
   * Parse the <workflow>'s <transitions> set. For each transition of the
   * workflow, build it with the specific source, target and roleId attribute.
   * The method used to register the transition is <it>addTransition()</it>.
   * 
   * @param elt The Xml element object with which the object is build.
   */
  private void parseTransitions(Element elt) {

    // Parse each transition of the <transition> element.
    for (Element transitionElt : (List<Element>) elt.getChildren("transition")) {

      // Get each attribute.
      int source = Util.toInt(transitionElt.getAttributeValue("source"), -1);
      // A missing or unparsable source or target becomes -1.
      int target = Util.toInt(transitionElt.getAttributeValue("target"), -1);
      String roleId = transitionElt.getAttributeValue("roleId");

      // An unknown roleId yields a null role, which is passed on to the transition. toXml skips
      // null roles when writing.
      WFRole role = getRole(WFRole.buildRoleUID(this.id, roleId));

      addTransition(getState(source), getState(target), role);
    }
  }

  /**
   * Convert an existing process workflow in a publish type workflow. If the
   * workflow is already of publish type, then nothing is done.
   * <p>
   * To do this type of conversion the method must add the special states that
   * are needed in the publication workflows.
   * 
   * @see #addSpecialStates()
   */
  public void convertToPublishWorkflow() {
    if (isPublishWorkflow()) {
      return;
    }
    // type is switched first so addSpecialStates adds the full publication set.
    type = "publish";
    addSpecialStates();
  }

  /**
   * Convert an existing publish workflow in a process type workflow. If the
   * workflow is already of process type, then nothing is done.
   * <p>
   * To do this conversion the method removes the special states, except the
   * ones of pstatus 20 and 1884.
   * 
   * @see #removeState(WFState)
   * @see WFState#isSpecialState()
   */
  public void convertToProcessWorkflow() {
    if (isProcessWorkflow()) {
      return;
    }
    type = "process";
    for (WFState state : WorkflowManager.getInstance().getSpecialStateMap().values()) {
      if (state.getPstatus() == 20 || state.getPstatus() == 1884) {
        continue;
      }
      // Removing a clone works because the TreeSet matches by comparison and the index matches by
      // pstatus, not by object identity.
      this.removeState((WFState) state.clone());
    }
  }

  /**
   * Add the special states into the workflow: all of them for a publication
   * workflow, only the archived and trashed ones otherwise. Each one is added
   * by cloning the <it>state</it> object that is stored and referenced into
   * the workflow manager.
   */
  private void addSpecialStates() {
    Map<String, WFState> specialStateMap = WorkflowManager.getInstance().getSpecialStateMap();

    // The process branch requires the manager's map to hold entries under "archived" and
    // "trashed".
    if (isPublishWorkflow()) {
      for (WFState state : specialStateMap.values()) {
        this.addState((WFState) state.clone());
      }
    } else {
      this.addState((WFState) specialStateMap.get("archived").clone());
      this.addState((WFState) specialStateMap.get("trashed").clone());
    }
  }

  /**
   * Load a localized label.
   */
  private void loadI18NLabel() {

    if (xmlElt == null) {
      return;
    }

    String labelKey = "workflows." + getId() + ".label";
    labelMap = JcmsUtil.getLangMap(xmlElt, "label", labelKey, true, "WF " + this.id);
  }

  /**
   * reload all states labels and description. Used at update.
   */
  private void reloadI18NStateLabelAndDescription() {
    for (WFState state: getStateSet()) {
      state.loadI18NLabelAndDescription();
    }
  }

  /**
   * reload all roles labels and description. Used at update.
   */
  private void reloadI18NRolesLabelAndDescription() {
    for (WFRole role: getRoleSet()) {
      role.loadI18NLabelAndDescription();
    }
  }

  /**
   * Reload all wf i18n. Used at update;
   */
  public void reloadI18N() {
    loadI18NLabel();
    reloadI18NStateLabelAndDescription();
    reloadI18NRolesLabelAndDescription();
  }

  /**
   * Return the localized workflow label corresponding to the required language.
   * <p>
   * If no label is available for the required language, the workflow label
   * corresponding to the channel language is taken.
   * 
   * @param lang The required language.
   * @return The workflow label.
   */
  public String getLabel(String lang) {
    if (lang != null) {
      String label = labelMap.get(lang);
      if (label != null) {
        return label;
      }
    }
    // The result may be null when there is no label in either the requested or the channel
    // language.
    return labelMap.get(Channel.getChannel().getLanguage());
  }

  /**
   * Get the representation of the workflow in XML format.
   * 
   * @return A <tt>String</tt> which contains the <it>workflow</it> object in XML
   *         format.
   */
  public String toXml() {
    return toXml(true);
  }

  /**
   * Get the representation of the workflow in XML format.
   * 
   * @param emitHeader Whether the string which contains the XML representation
   *          of the object must have its header or not
   * @return A <tt>String</tt> which contains the <it>workflow</it> object in XML
   *         format, with the XML header if <tt>emitHeader</tt> is true
   */
  public String toXml(boolean emitHeader) {
    // The default workflow is never serialized, so an empty string is returned even when a header
    // is asked for.
    if (this == WorkflowManager.DEFAULT_WORKFLOW) {
      return "";
    }
    StringBuffer sb = new StringBuffer();
    if (emitHeader) {
      sb.append("<?xml version='1.0' encoding='UTF-8'?>\n");
    }
    Date d = getMdate();
    // initState must be non-null here. MessageFormat turns the doubled quotes into single quotes,
    // so an mdate of 1234 ms is written as mdate='1234' followed by a space. The attribute is
    // omitted when mdate is null.
    sb.append("<workflow " +
              "id='" + this.id + "' " +
              "type='" + this.type + "' " +
              "init='" + this.initState.getPstatus() + "' " +
              "version='" + this.version + "' " +
              (d != null ? MessageFormat.format("{0}=''{1}'' ", "mdate", String.valueOf(d.getTime())) : "") +
              ">" + CRLF + CRLF);

    // label
    for (Map.Entry<String, String> entry : labelMap.entrySet()) {
      // Labels are unescaped before XML encoding so a value stored with HTML entities is not
      // encoded twice.
      sb.append("  <label xml:lang='" + entry.getKey() + "'>"
          + HttpUtil.encodeForXML(JcmsUtil.unescapeHtml(entry.getValue())) + "</label>" + CRLF);
    }
    sb.append(CRLF);

    // a special treatment for the label and the description of the states
    // in the order to always use the default labelKeys.
    for (WFState state : this.stateSet) {

      // Special states are written without labels, description or color so they keep their default
      // label keys.
      if (state.isSpecialState()) {

        sb.append("  <state "
            + "pstatus='" + state.getPstatus() + "' "
            + "reminder='" + state.getReminder() + "' "
            + "duration='" + state.getDuration() + "' "
            + "targetPstatus='" + state.getTargetPstatus() + "' "
            + ">" + CRLF);
      } else {

        sb.append("  <state pstatus='" + state.getPstatus() + "'\treminder='"
            + state.getReminder() + "' duration='" + state.getDuration() + "' targetPstatus"
            + "='" + state.getTargetPstatus() + "' ");
        if (state.getColor() != null) {
          sb.append("color='" + Util.getString(state.getColor(), "") + "' ");
        }
        sb.append(">" + CRLF);

        // Write Labels and Description
        if (state.getLabelMap() != null) {
          for (Map.Entry<String, String> entry : state.getLabelMap().entrySet()) {
            sb.append("    <label xml:lang='" + entry.getKey() + "'>"
                + HttpUtil.encodeForXML(JcmsUtil.unescapeHtml(entry.getValue())) + "</label>" + CRLF);
          }
        }
        if (state.getDescriptionMap() != null) {
          for (Map.Entry<String, String> entry : state.getDescriptionMap().entrySet()) {
            sb.append("    <description xml:lang='" + entry.getKey() + "'>"
                + HttpUtil.encodeForXML(JcmsUtil.unescapeHtml(entry.getValue())) + "</description>" + CRLF);
          }
        }
      }

      // Write Action
      for (WFAction action : state.getActionInSet()) {
        sb.append("    <action when='in'\ttype='"
            + action.getType() + "'\trepeat='" + action.getRepeatTime() + "' />" + CRLF);
      }
      for (WFAction action : state.getActionOutSet()) {
        sb.append("    <action when='out'\ttype='"
            + action.getType() + "'\trepeat='" + action.getRepeatTime() + "' />" + CRLF);
      }

      sb.append("  </state>" + CRLF + CRLF);
    }
    sb.append(CRLF);

    // transitions
    for (Iterator<WFState> i1 = this.stateSet.iterator(); i1.hasNext();) {
      WFState source = i1.next();
      Set<WFTransition> transitions = source.getTransitionSet();
      for (Iterator<WFTransition> i2 = transitions.iterator(); i2.hasNext();) {
        WFTransition transition = i2.next();
        Set<WFRole> roles = transition.getRoleSet();
        // One transition element is written per role, and null roles are skipped. For example, a 0
        // to 10 transition with roles A and B gives two lines, while a transition with no role is
        // not written at all.
        for (Iterator<WFRole> i3 = roles.iterator(); i3.hasNext();) {
          WFRole role = i3.next();
          if (role != null) {
            sb.append("  <transition source='" + transition.getSource().getPstatus()
                + "'\ttarget='" + transition.getTarget().getPstatus() + "'\troleId='"
                + role.getRoleId() + "' />" + CRLF);
          }
        }
      }
    }
    sb.append(CRLF);

    // roles
    for (Iterator<WFRole> i = this.getRoleSet().iterator(); i.hasNext();) {
      WFRole role = i.next();
      sb.append("  <role roleId='" + role.getRoleId() + "'" + ">"
          + CRLF);
      if (role.getNameMap() != null) {
        for (Map.Entry<String, String> entry : role.getNameMap().entrySet()) {
          sb.append("    <name xml:lang='" + entry.getKey() + "'>"
              + HttpUtil.encodeForXML(JcmsUtil.unescapeHtml(entry.getValue())) + "</name>" + CRLF);
        }
      }
      if (role.getDescriptionMap() != null) {
        for (Map.Entry<String, String> entry : role.getDescriptionMap().entrySet()) {
          sb.append("    <description xml:lang='" + entry.getKey() + "'>"
              + HttpUtil.encodeForXML(JcmsUtil.unescapeHtml(entry.getValue())) + "</description>"
              + CRLF);
        }
      }
      sb.append("  </role>" + CRLF + CRLF);
    }
    sb.append(CRLF);

    sb.append("</workflow>" + CRLF);
    return sb.toString();
  }

  // //////////////////////////////
  // Representation Methods //

  // Debug.
  @Override
  public String toString() {
    // initState must be non-null here.
    StringBuffer sb = new StringBuffer("Workflow " + id + ". [Init state=" + Util.join(initState.getLabelMap().values(), "/") + "]\n");
    for (Iterator<WFState> i = this.stateSet.iterator(); i.hasNext();) {
      WFState state = i.next();
      sb.append("\t" + state + ". Transition set:\n");
      for (Iterator<WFTransition> i2 = state.getTransitionSet().iterator(); i2.hasNext();) {
        sb.append("\t\t" + i2.next() + "\n");
      }
    }
    return sb.toString();
  }

  // //////////////////////////////
  // Some Instance Methods //

  /**
   * Whether the workflow has no transitions within any moment.
   * 
   * @return <i>true</i> if the transition set is empty, <i>false</i> otherwise.
   */
  public boolean isEmpty() {
    // A workflow with states but no transitions counts as empty.
    return Util.isEmpty(this.getTransitionSet());
  }

  /**
   * Test whether the workflow is a publication workflow or not.
   * <p>
   * The method <it>isProcessWorkflow()</it> has a complementary method written
   * with the same semantic.
   * 
   * @return <b>true</b> if the current workflow type is <tt>"publish"</tt>,
   *         <b>false</b> else.
   */
  public boolean isPublishWorkflow() {
    return "publish".equals(type);
  }

  /**
   * Similar to <it>isPublishWorkflow()</it>, for the <tt>"process"</tt> type.
   */
  public boolean isProcessWorkflow() {
    return "process".equals(type);
  }

  /**
   * Test whether a specified role is involved in at least one workstate or not.
   * 
   * @param role The role to test.
   * @return true if the role is involved, false if not.
   */
  public boolean isRoleInvolved(WFRole role) {
    return !getWorkStateSet(role).isEmpty();
  }

  // //////////////////////////////
  // Basic Accessors //

  // Autres
  @Override
  public int compareTo(Object obj) {

    Workflow wf2 = (Workflow) obj;

    // A null argument orders this workflow first. A non-Workflow argument fails at the cast above.
    if (wf2 == null) {
      return -1;
    }

    String lang = Channel.getChannel().getLanguage();

    String wf1name = this.getLabel(lang);

    // Only when this workflow's label is empty, or the other's is missing, is the id used.
    // Workflows are ordered by their label in the channel language.
    if (Util.notEmpty(wf1name) && wf2.getLabel(lang) != null) {
      return wf1name.compareTo(wf2.getLabel(lang));
    } else {
      return this.getId().compareTo(wf2.getId());
    }
  }

  @Override
  public boolean equals(Object o) {
    // Equality follows compareTo, so two workflows with the same label in the channel language are
    // equal even with different ids.
    return compareTo(o) == 0;
  }

  // Id
  public String getId() {
    return id;
  }

  public void setId(String newId) {
    this.id = newId;
  }

  // Label
  public Map<String, String> getLabelMap() {
    return labelMap;
  }

  public void setLabelMap(Map<String, String> names) {
    this.labelMap = names;
  }

  // Type
  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  // Init
  public WFState getInitState() {
    return initState;
  }

  public void setInitState(WFState newInitState) {
    this.initState = newInitState;
  }

  // Version
  public int getVersion() {
    return version;
  }

  public void setVersion(int version) {
    this.version = version;
  }

  // Modify date
  public Date getMdate() {
    return mdate;
  }

  public void setMdate(Date mdate) {
    this.mdate = mdate;
  }

  // //////////////////////////////////////
  // Accessors for dynamic attributes //

  /**
   * Return the transition collection. This method is a composition of all gets
   * on the transitions tables of each state in the states collection
   * encapsulated into the workflow.
   * 
   * @return A <b>collection of transitions</b> <tt>TransitionSet</tt>, which
   *         may be empty.
   */
  public Set<WFTransition> getTransitionSet() {
    // A new set is built on each call, so changing it does not affect the states. Equal
    // transitions are merged.
    Set<WFTransition> result = new HashSet<WFTransition>();
    for (WFState state : stateSet) {
      result.addAll(state.getTransitionSet());
    }
    return result;
  }

  /**
   * Returns the set of <tt>states</tt> (references to <tt>WFState</tt>
   * objects) of the workflow.
   * 
   * @return The set of <tt>states</tt> of the workflow.
   */
  public Set<WFState> getStateSet() {
    return stateSet;
  }

  /**
   * Get the corresponding state when a pstatus is known.
   * 
   * @param pstatus The pstatus of the state.
   * @return The corresponding state, if find, null otherwise.
   */
  public WFState getState(int pstatus) {
    return stateFromPstatusMap.get(new Integer(pstatus));
  }

  /**
   * Get the label associated with the state which references the given
   * pstatus .
   * 
   * @param pstatus The pstatus of the state to get.
   * @param lang The required language.
   * @return The label of the corresponding state, if found, a placeholder
   *         containing the pstatus otherwise.
   */
  public String getStateLabel(int pstatus, String lang) {
    WFState state = this.getState(pstatus);
    if (state != null) {
      return state.getLabel(lang);
    }

    // on error, returns the pstatus value in order to avoid JSP crashing
    return "??? (" + pstatus + ")";
  }

  /**
   * Get the collection of states in which a member can work on the given
   * publication, over all the workspaces of the member.
   * 
   * @param pub The specified publication.
   * @param theMember , the user involved with this operation.
   * @return A set of states (sources of transitions labeled with possessed
   *         roles). If the user would not possess one role at least which is
   *         to perform a state change action, then the set is empty.
   */
  public Set<WFState> getWorkStateSet(Publication pub, Member theMember) {
    TreeSet<WFState> workStates = new TreeSet<WFState>();
    // The result is the union over all workspaces of the member.
    Set<Workspace> workSet = Workspace.getAllWorkspaceSet(theMember);

    for (Workspace workSpace : workSet) {
      workStates.addAll(this.getWorkStateSet(pub, theMember, workSpace));
    }

    return workStates;
  }

  /**
   * Get the collection of states in which a member of a workspace can work on
   * the given publication. Administrators can work in every state. Otherwise,
   * the method browses each role of the workflow: if the role is assigned on
   * the publication, the member must be in it; else the member must be
   * involved in the corresponding workspace role.
   * 
   * @param pub The specified publication.
   * @param theMember , the user involved with this operation.
   * @param ws The workspace which is involved of this operation.
   * @return A set of states (sources of transitions labeled with possessed
   *         roles). If the user would not possess one role at least which is
   *         to perform a state change action, then the set is empty.
   */
  public Set<WFState> getWorkStateSet(Publication pub, Member theMember, Workspace ws) {
    TreeSet<WFState> workStates = new TreeSet<WFState>();

    if (theMember == null || ws == null) {
      return workStates;
    }

    boolean admin = theMember.isAdmin() || ws.isAdmin(theMember);
    if (admin) {
      // For administrators the returned set is the workflow's own stateSet rather than a copy, so
      // a caller that changes it changes the workflow. The cast holds because stateSet is always
      // created as a TreeSet.
      workStates = (TreeSet<WFState>) stateSet; // can possibly work everywhere
    } else {
      for (WFRole tmpRole : this.getRoleSet()) {
        // A role assigned on the publication takes precedence over the workspace role. A member
        // outside the assigned role gets nothing from it, even if the workspace role would include
        // them.
        if (pub.isRoleAssigned(tmpRole.getId())) {
          if (pub.isInRole(tmpRole.getId(), theMember)) {
            workStates.addAll(getWorkStateSet(tmpRole));
          }
          continue;
        }
        WKRole role = ws.getRole(tmpRole);
        if (role != null && role.isInvolved(pub, theMember, true)) {
          workStates.addAll(getWorkStateSet(tmpRole));
        }
      }
    }

    return workStates;
  }

  /**
   * Get a set of states in which a specific group can work. For this, the group
   * and the workspace must be precised, in order the method browse
   * each role of the workflow's role and to search in the collaborative
   * workspace the roles which possesses the group in parameter.
   * 
   * @param group The related group involved with this operation.
   * @param workSpace The workspace which is involved of this operation.
   * @return A set of states of the current workflow, which are processed by at
   *         least one role that embeds the group. At least the set may be empty.
   */
  public Set<WFState> getWorkStateSet(Group group, Workspace workSpace) {
    TreeSet<WFState> workStates = new TreeSet<WFState>();

    if (group == null || workSpace == null) {
      return workStates;
    }

    // browse the set of roles of the workflow, and add to the set of return the
    // corresponding workstates if group is involved in one role at least.
    for (WFRole tmpRole : this.getRoleSet()) {
      WKRole role = workSpace.getRole(tmpRole);
      if (role != null && role.isInvolved(group)) {
        workStates.addAll(getWorkStateSet(tmpRole));
      }
    }

    return workStates;
  }

  /**
   * Get the collection of states having a transition which gives the way to act
   * with on a role. The method browses each transition set of each state
   * from the workflow's state collection, and verifies if the role is in the
   * transition roles collection.
   * 
   * @param theRole , the role involved with this operation. (one of the roles of
   *          the worflow)
   * @return A set of states (sources of transitions labeled with the role).
   *         The set may be <i>empty</i> if no transition is found.
   */
  public Set<WFState> getWorkStateSet(WFRole theRole) {
    TreeSet<WFState> workStates = new TreeSet<WFState>();
    Iterator<WFState> goThrough = this.stateSet.iterator();
    WFState tmpState = null;
    while (goThrough.hasNext()) {
      tmpState = goThrough.next();
      for (WFTransition t : tmpState.getTransitionSet()) {
        // The source state is collected, so the result lists the states the role can move a
        // publication out of.
        if (t.contains(theRole)) {
          workStates.add(t.getSource());
        }
      }
    }
    return workStates;
  }

  /**
   * Verify if a publication can enter or change to the specified workstate.
   * 
   * @param theContrib The specified publication for which we want to perform
   *          the action.
   * @param theMember The current user player.
   * @param theState The future state to enter into.
   * @return <i>true</i> if the state is in the publication workStates collection
   *         (both objects from arguments), <i>false</i> else.
   */
  public boolean canWorkInState(Publication theContrib, Member theMember, WFState theState) {
    return canWorkInState(theContrib, theMember, theState, null);
  }

  /**
   * Verify if a contribution can enter or change to the specified workstate.
   * 
   * @param theContrib The specified contribution for which we want to perform the
   *          action.
   * @param theMember The current user player.
   * @param theState The future state to enter into.
   * @param theAuthor The author in the object contribution which author attribute
   *          update would be done.
   * @return <i>true</i> if the state is in the contribution workStates collection
   *         (both objects from arguments), <i>false</i> else.
   */
  public boolean canWorkInState(Publication theContrib, Member theMember, WFState theState, Member theAuthor) {
    if (theContrib == null || theMember == null || theState == null) {
      return false;
    }
    // Authors are compared by reference. The publication is cloned so the role checks see the
    // other author without altering theContrib.
    if (theAuthor != null && theAuthor != theContrib.getAuthor()) {
      Publication authorContrib = (Publication) theContrib.clone();
      authorContrib.setAuthor(theAuthor);
      return getWorkStateSet(authorContrib, theMember, theContrib.getWorkspace()).contains(theState);
    }
    return getWorkStateSet(theContrib, theMember, (theContrib).getWorkspace()).contains(theState);
  }

  /**
   * Get a boolean value which indicates if it is authorized for an actor of
   * role=<tt>role</tt> to transit from the <tt>startState</tt> state to the
   * <tt>endState</tt> state in the workflow.
   * 
   * @param role The role related to the actor.
   * @param startState The current state of the contribution.
   * @param endState The state to transit in.
   * @return <tt>true</tt> if the actor can make the transition, <tt>false</tt>
   *         otherwise.
   */
  public boolean canChangeState(WFRole role, WFState startState, WFState endState) {
    for (WFTransition transition: startState.getTransitionSet()) {
      // The first transition reaching the target decides the result, so there is expected to be at
      // most one transition per source and target pair, with its roles kept in the transition's
      // role set.
      if(transition.getTarget().getPstatus() == endState.getPstatus()) {
        return transition.contains(role);
      }
    }
    return false;
  }

  /**
   * Verify if the contribution can enter, or change, into the specified workstate.
   * In other words, this method makes the same task as 'canWorkInState()' but
   * does not do the verification according to the author of the contribution.
   * 
   * @param member The current user player
   * @param contribution The contribution checked
   * @param aimState An aimed state to enter into.
   * @return <i>true</i> if the aimed state can be reach by the actor on the
   *         contribution, <i>false</i> else.
   * @see #canChangeState(Member, Publication, WFState, WFState)
   */
  public boolean canChangeState(Member member, Publication contribution, WFState aimState) {
    
    return canChangeState(member, contribution, contribution == null ? getInitState() : getState(contribution.getPstatus()), aimState);
  }

  /**
   * Very same as 'canChangeState()' but with an explicit current state.
   * 
   * @param member The current user player
   * @param contribution The contribution checked
   * @param currentState The current state of the contribution
   * @param aimState An aimed state to enter into.
   * @return <i>true</i> if the aimed state can be reach by the actor on the
   *         contribution, <i>false</i> else.
   * @see #getNextStateSet(Publication, Member, WFState, Workspace)
   */
  public boolean canChangeState(Member member, Publication contribution, WFState currentState, WFState aimState) {
    if (member == null || contribution == null || currentState == null || aimState == null) {
      return false;
    }

    // Staying in the same state, or being administrator, is always allowed
    if (currentState == aimState || member.isAdmin()) {
      return true;
    }

    return getNextStateSet(contribution, member, currentState, (contribution).getWorkspace()).contains(aimState);
  }

  /**
   * Get the next states available in the workflow for the given contribution and
   * member.
   * 
   * @param pub The contribution.
   * @param member The contribution's member.
   * @return The next available in the workflow for the given contribution and
   *         member.
   */
  public Set<WFState> getNextStateSet(Publication pub, Member member) {
    // Without a publication, the init state and the channel's default workspace are used.
    return getNextStateSet(pub, member, pub == null ? getInitState() : getState(pub.getPstatus()), pub == null ? Channel.getChannel().getDefaultWorkspace() : pub.getWorkspace());
  }

  /**
   * Get the next states available in the workflow for the given contribution,
   * workingState and member.
   * 
   * @param pub The contribution.
   * @param member The contribution's member.
   * @param workingState The contribution's workingState.
   * @param workspace The workspace involved in this operation.
   * @return The next states available in the workflow for the given
   *         contribution, workingState and member.
   */
  public Set<WFState> getNextStateSet(Publication pub, Member member, WFState workingState, Workspace workspace) {
    TreeSet<WFState> nextStates = new TreeSet<WFState>();

    if (member == null || workspace == null) {
      return nextStates;
    }

    // Workspace administrators get every state. The live stateSet is returned, not a copy, so
    // callers must not modify it.
    if (member.isAdmin(workspace)) {
      return getStateSet();
    }

    if (workingState == null) {
      // pub must be non-null here, since the init state comes from its own workflow.
      nextStates.add(pub.getWorkflow().getInitState());
      return nextStates;
    }

    Set<WFTransition> transitions = workingState.getTransitionSet();
    for (WFTransition transition: transitions) {
      for (WFRole role: transition.getRoleSet()) {
        WFState aim = transition.getTarget();
        // Membership in a role assigned on the publication is checked before the pstatus 20 rights
        // test, so it grants that target without archive or attach rights. Unlike getWorkStateSet,
        // not being in the assigned role does not stop the workspace role check below.
        if (pub != null && pub.isInRole(role.getId(), member)) {
          nextStates.add(aim);
          continue;
        }
        
        // Reaching pstatus 20 requires archive and attach rights on the publication
        if (20 == aim.getPstatus() && (pub == null || (!member.canArchive(pub) || !pub.canBeAttachedBy(member)))) {
          continue;
        }

        WKRole wkRole = workspace.getRole(role);
        if (wkRole == null) {
          continue;
        }

        if (wkRole.isInvolved(pub, member, true)) {
          nextStates.add(aim);
        }
      }
    }
    
    // The default workflow always offers these four states whatever the member's rights. Each one
    // must exist, since a TreeSet ordered by natural ordering rejects null.
    if (this == WorkflowManager.DEFAULT_WORKFLOW) {
      nextStates.add(this.getState(-10));
      nextStates.add(this.getState(0));
      nextStates.add(this.getState(10));
      nextStates.add(this.getState(20));
    }
    return nextStates;
  }

  // ///////////////////////////
  // Mutators for dynamic attributes //

  /**
   * Add the state to the set of workflow states, and index it by its pstatus.
   * 
   * @param newState the WFState to register in the workflow set of states.
   */
  public void addState(WFState newState) {
    stateSet.add(newState);
    // Keyed by boxed pstatus, so a second state with the same pstatus replaces the index entry. If
    // stateSet already holds an equal state, TreeSet.add keeps the old one while the index points
    // at newState.
    stateFromPstatusMap.put(new Integer(newState.getPstatus()), newState);
  }

  /**
   * Remove the state from the set of workflow states and from the pstatus
   * index. Note that any transitions with this original state are NOT
   * modified.
   * 
   * @param oldState the WFState to remove the workflow set of states.
   */
  public void removeState(WFState oldState) {
    stateSet.remove(oldState);
    stateFromPstatusMap.remove(new Integer(oldState.getPstatus()));
  }

  /**
   * Add the current transition part of a state set.
   * 
   * @param source source of the new transition.
   * @param target target of the new transition.
   * @param role role that can perform the change state action.
   */
  public void addTransition(WFState source, WFState target, WFRole role) {
    source.addTransition(target, role);
  }

  /**
   * Remove all the transitions of the set in any state of the workflow.
   */
  public void removeAllTransitions() {
    for (WFState state : stateSet) {
      state.removeAllTransitions();
    }
  }

  /**
   * Return the collection of transitions that aim the given state.
   * 
   * @param targetState The aim state.
   * @return The collection of transitions that aim the given state.
   */
  public Set<WFTransition> getIncomingTransitionSet(WFState targetState) {
    Set<WFTransition> result = new HashSet<WFTransition>();

    for (WFState state : stateSet) {
      // Self-transitions of the target state are not counted as incoming.
      if (state == targetState) {
        continue;
      }

      for (WFTransition transition : state.getTransitionSet()) {
        if (transition.getTarget() == targetState) {
          result.add(transition);
          // At most one transition per source is collected.
          break;
        }
      }
    }

    return result;
  }

  /**
   * Clone the states of a specified workflow and add the clones to the set of
   * states of the current workflow.
   * 
   * @param otherWf The other workflow from which states ares copied into the
   *          current.
   */
  public void cloneStates(Workflow otherWf) {
    for (WFState state : otherWf.getStateSet()) {
      // Clones go into stateSet only and are not indexed by pstatus, so getState does not find
      // them.
      this.stateSet.add((WFState) state.clone());
    }
  }

  // /////////////////////////////////////////
  // Accessors for roles //
  public WFRole getRole(String theRoleUID) {
    return roleMap.get(theRoleUID);
  }

  /**
   * Get the corresponding role from its roleId.
   * 
   * @param theRoleId The roleId of the role to retrieve.
   * @return The role or null if the role is not found.
   */
  public WFRole getRoleByRoleId(String theRoleId) {
    return roleMap.get(WFRole.buildRoleUID(this.id, theRoleId));
  }

  /**
   * Get all the roles belonging to the current workflow.
   * 
   * @return the set of roles.
   */
  public Set<WFRole> getRoleSet() {
    // The result is a copy, so changing it does not change the roles of this workflow.
    return new TreeSet<WFRole>(roleMap.values());
  }

  /**
   * Register a new role in the workflow and in the workflow manager.
   * 
   * @param role The role to add to the workflow,
   */
  public void addRole(WFRole role) {
    addRole(role, true);
  }

  /**
   * Register a new role in the workflow.
   * 
   * @param role The role to add to the workflow.
   * @param registerInManager Whether the role must also be registered in the
   *          workflow manager.
   */
  public void addRole(WFRole role, boolean registerInManager) {
    // Roles are keyed by role.getId(), which getRole expects, while getRoleByRoleId builds the UID
    // from this workflow's id.
    roleMap.put(role.getId(), role);
    if (registerInManager) {
      WorkflowManager.getInstance().addRole(role);
    }
  }

  /**
   * Delete a specified role.
   * 
   * @param role The role to delete.
   * @param currentMember The member who initiate the action.
   */
  public void deleteRole(WFRole role, Member currentMember) {
    // The role leaves this workflow first, then each workspace role referring to it, then the
    // manager.
    roleMap.remove(role.getId());
    for (WKRole wkRole : WorkflowManager.getInstance().getWKRoles(role)) {
      // workspace update
      Workspace wk = new Workspace(wkRole.getWorkspace());
      HashMap<String, WKRole> roleMap = new HashMap<String, WKRole>(wk.getRoleMap());
      roleMap.remove(role.getId());
      wk.setRoleMap(roleMap);
      wk.performUpdate(currentMember);

      // role update
      wkRole.performDelete(currentMember);
    }
    WorkflowManager.getInstance().removeRole(role);
  }

  // //////////////////////////
  // Reserved Accessors //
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

  /**
   * @return Returns the plugin.
   */
  public Plugin getPlugin() {
    return plugin;
  }

  /**
   * return true if the plugin is active or if there is no plugin attached
   */
  public boolean isActive() {
    // A workflow without a providing plugin is always active.
    if (plugin == null) {
      return true;
    }
    return plugin.isActive();
  }
}
