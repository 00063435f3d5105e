package com.daldator.jcms.recommendation;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.db.DBConstants;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.db.DataSetHelper;
import com.daldator.jcms.mashup.ExportUtil;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * <p>
 * The Class Recommendation.
 * </p>
 * <p>
 * This is class contains information about a recommendation that has been done,
 * i.e. the message, the publication, the recipients and user groups that
 * received the alert.
 * </p>
 */
public class Recommendation extends com.daldator.jcms.Data implements DBData, DBConstants {

  /** The Constant REVISION. */
  public static final String                  REVISION = "$Revision: 130960 $";
  /** The logger */
  private static final Logger                 logger   = Logger.getLogger(Recommendation.class);

  /** The recommendation manager */
  private final RecommendationManager         recoMgr  = RecommendationManager.getInstance();

  private static final long                   serialVersionUID                 = 1L;

  /** The data id. */
  protected transient String                  dataId;

  /** The data. */
  protected transient Data                    data;

  /** The workspace id. */
  protected transient String                  workspaceId;

  /** The workspace. */
  protected transient Workspace               workspace;

  /** The message. */
  protected String                            message;

  /** The level. */
  protected Alert.Level                       level;

  /**
   * Leaves level null, and getLevelValue then reports INFO.
   */
  public Recommendation() {
  }

  /**
   * <p>
   * Recommendation.
   * </p>
   *
   * @param level The Alert level
   * @param data  The recommended publication
   * @param member The author of the recommendation
   * @param rset The recipients set
   * @param gset The groups set
   * @param message The message
   */
  public Recommendation(final Alert.Level level, final Data data, final Member member, final Set<Member> rset, final Set<Group> gset, final String message) {
    // A null level falls back to INFO.
    setLevel(level != null ? level : Alert.Level.INFO);
    setData(data);
    setAuthor(member);
    setRecipientSet(rset);
    setGroupSet(gset);
    setMessage(message);
    // The creation date is taken at construction time.
    setCdate(new Date());
  }

  @Override
  public ControllerStatus checkIntegrity(final Map map) {
    // A failure from the parent check is returned unchanged, before any recommendation rule.
    final ControllerStatus status = super.checkIntegrity(map);
    if(status.hasFailed()) {
      return status;
    } else if(Util.isEmpty(getData())) {
      final ControllerStatus s = new ControllerStatus();
      s.setProp("msg.edit.empty-field", "data");
      return s;
    } else if(Util.isEmpty(getRecipientSet()) && Util.notEmpty(getGroupSet()) && !RecommendationManager.getInstance().isGroupContainsMember(getGroupSet())) {
      final ControllerStatus s = new ControllerStatus();
      s.setProp("ui.recommendation.modal.warning.empty-group");
      return s;
    } else if (Util.isEmpty(getRecipientSet()) && Util.isEmpty(getGroupSet())) {
      final ControllerStatus s = new ControllerStatus();
      s.setProp("ui.recommendation.modal.warning.members");
      return s;
    } else if(Util.isEmpty(getAuthor())) {
      final ControllerStatus s = new ControllerStatus();
      s.setProp("msg.edit.empty-field", "author");
      return s;
    } else if(getData() instanceof Publication && (Util.notEmpty(getGroupSet()) || Util.notEmpty(getRecipientSet()))) {
      boolean hasReader = false;
      final Set removedGroupSet = new HashSet();
      if (Util.notEmpty(getGroupSet())) {
        for (Group group : getGroupSet()) {
          final Set groupMemberSet = recoMgr.getGroupMemberSet(group);
          boolean groupReadable = false;
          // A group counts as readable as soon as one of its members can read the publication.
          // After that, canBeReadBy is not called for the remaining members.
          for (Member member : (Set<Member>) groupMemberSet) {
            if(!groupReadable) {
              groupReadable = ((Publication)getData()).canBeReadBy(member);
            }
          }
          if(!groupReadable) {
            removedGroupSet.add(group);
          } else if(!hasReader) {
            hasReader = true;
          }
        }
      }
      final Set removedRecipientSet = new HashSet();
      if (Util.notEmpty(getRecipientSet())) {
        for (Member member : getRecipientSet()) {
          boolean canBeReadBy = ((Publication)getData()).canBeReadBy(member);
          // Once a reader is found, hasReader stays true, and later recipients cannot reset it.
          if(!hasReader) {
            hasReader = canBeReadBy;
          }
          if(!canBeReadBy) {
            removedRecipientSet.add(member);
          }
        }
      }
      // Fails only when nobody at all can read. If at least one group or recipient can read, the
      // check passes and the unreadable ones are pruned below.
      if(!hasReader) {
        final ControllerStatus s = new ControllerStatus();
        s.setProp("ui.recommendation.modal.warning.members.read-right");
        return s;
      }
      // Pruning changes this recommendation during the integrity check. What was dropped is
      // reported in the caller's map under these keys, so the caller can show who was left out.
      if(Util.notEmpty(removedGroupSet)) {
        setGroupSet(Util.subSet(getGroupSet(), removedGroupSet));
        map.put("jcms.recommendation.removedGroupSet", removedGroupSet);
      }
      if(Util.notEmpty(removedRecipientSet)) {
        setRecipientSet(Util.subSet(getRecipientSet(), removedRecipientSet));
        map.put("jcms.recommendation.removedMemberSet", removedRecipientSet);
      }
    }

    return ControllerStatus.OK;
  }

  /**
   * @return the unique member set in recipientSet & groupSet
   */
  public Set<Member> getRecipientAndGroupMemberSet() {
    getRecipientIdSet();
    getGroupIdSet();
    // Returns an immutable empty set, which callers must not add to.
    if(Util.isEmpty(getRecipientSet()) && Util.isEmpty(getGroupSet())) {
      return Collections.emptySet();
    }

    // A HashSet is used, so a member listed directly and also reached through one or more groups
    // appears once.
    final Set memberSet = new HashSet();
    if (Util.notEmpty(getRecipientSet())) {
      memberSet.addAll(getRecipientSet());
    }
    if (Util.notEmpty(getGroupSet())) {
      for (Group group : getGroupSet()) {
        memberSet.addAll(recoMgr.getGroupMemberSet(group));
      }
    }
    return memberSet;
  }
  // *************************************************
  //
  // Publication loading
  //
  // *************************************************

  /**
   * Gets the data.
   *
   * @return the data
   */
  public Data getData() {
    return this.data;
  }

  /**
   * Sets the data.
   *
   * @param data the new data
   */
  public void setData(final Data data) {
    // Clearing dataId makes getDataId follow the new data object. The workspace follows a
    // publication's workspace and is cleared for any other data.
    dataId = null;
    this.data = data;
    if (data instanceof Publication) {
      setWorkspace(((Publication) this.data).getWorkspace());
    } else {
      setWorkspace(null);
    }
  }

  /**
   * Gets the data id.
   *
   * @return the data id
   */
  public String getDataId() {
    if (data == null) {
      return dataId;
    } else {
      return data.getId();
    }
  }

  /**
   * Sets the data id.
   *
   * @param dataId the new data id
   */
  public void setDataId(final String dataId) {
    this.dataId = dataId;
    // If the id does not resolve, data becomes null and getDataId still returns the stored id.
    this.data = channel.getData(dataId);
  }

  @Override
  public void initializeDBDataCollections() {
    super.initializeDBDataCollections();
    // Transient helpers are not restored by Java deserialization, so they may be null here.
    if (recipientSetHelper != null) {
      recipientSetHelper.initializeHibernateCollection();
    }
    if (groupSetHelper != null) {
      groupSetHelper.initializeHibernateCollection();
    }
  }

  // *************************************************
  //
  // Message
  //
  // *************************************************

  /**
   * Gets the message.
   *
   * @return the message
   */
  public String getMessage() {
    return message;
  }

  /**
   * Sets the message.
   *
   * @param message the new message
   */
  public void setMessage(final String message) {
    this.message = message;
  }

  protected transient Set<Member>         recipientSet = new HashSet<>();
  /**
   * DataSetHelper for recipientSet
   */
  private transient DataSetHelper<Member> recipientSetHelper = DataSetHelper.build(this, Member.class, this::setRecipientSet);

  // *************************************************
  //
  // Recipients
  //
  // *************************************************
  /**
   * @return recipientSet
   */
  public Set<Member> getRecipientSet() {
    // For stored instances, the set is refreshed from the helper's id set before it is returned.
    if (isDBData()) {
      recipientSetHelper.refreshDataCollectionIfNeeded();
    }
    return this.recipientSet;
  }
  /**
   * @param recipientSet
   */
  public void setRecipientSet(final Set<Member> recipientSet) {
    this.recipientSet = recipientSet;
    // Keeps the helper's id set in step with the object set, so the persisted ids match what was
    // assigned.
    if (isDBData()) {
      this.recipientSetHelper.updateIdSet(recipientSet);
    }
  }

  /**
   * @return recipientSet ids
   */
  @JsonIgnore
  public Set<String> getRecipientIdSet() {
    return this.recipientSetHelper.getIdSet();
  }
  /**
   * @param idSet The ids to set
   */
  public void setRecipientIdSet(final Set<String> idSet) {
    this.recipientSetHelper.setIdSet(idSet);
  }

  /** The group set. */
  protected transient Set<Group>         groupSet = new HashSet<>();
  /**
   * DataSetHelper for groupSet
   */
  private transient DataSetHelper<Group> groupSetHelper = DataSetHelper.build(this, Group.class, this::setGroupSet);

  // *************************************************
  //
  // Groups
  //
  // *************************************************
  /**
   * @return groupSet
   */
  public Set<Group> getGroupSet() {
    if (isDBData()) {
      groupSetHelper.refreshDataCollectionIfNeeded();
    }
    return this.groupSet;
  }
  /**
   * @param groupSet
   */
  public void setGroupSet(final Set<Group> groupSet) {
    this.groupSet = groupSet;
    // Keeps the group id set in step in the same way as the recipients.
    if (isDBData()) {
      this.groupSetHelper.updateIdSet(groupSet);
    }
  }

  /**
   * @return ids from groupSet
   */
  @JsonIgnore
  public Set<String> getGroupIdSet() {
    return this.groupSetHelper.getIdSet();
  }
  /**
   * @param idSet The ids to set
   */
  public void setGroupIdSet(final Set<String> idSet) {
    this.groupSetHelper.setIdSet(idSet);
  }

  // *************************************************
  //
  // Alert Level
  //
  // *************************************************

  /**
   * Gets the level value.
   *
   * @return the level value
   */
  public int getLevelValue() {
    // A null level is reported as INFO's value, so a level value is always returned.
    if(level == null) {
      return Alert.Level.INFO.getValue();
    } else {
      return level.getValue();
    }
  }

  /**
   * Sets the level value.
   *
   * @param levelValue the new level value
   */
  public void setLevelValue(final int levelValue) {
    level = Alert.Level.getFromValue(levelValue);
  }

  /**
   * Sets the level value.
   *
   * @param levelValue the new level value
   */
  public void setLevelValue(final Integer levelValue) {
    // A null Integer is treated as 0 before the lookup.
    level = Alert.Level.getFromValue(Util.toInt(levelValue, 0));
  }

  /**
   * Gets the level.
   *
   * @return the level
   */
  public Alert.Level getLevel() {
    return level;
  }

  /**
   * Sets the level.
   *
   * @param level the new level
   */
  public void setLevel(final Alert.Level level) {
    this.level = level;
  }

  // *************************************************
  //
  // Workspace
  //
  // *************************************************

  /**
   * @return the workspace
   */
  public Workspace getWorkspace() {
    // A workspace set explicitly wins. Otherwise it is derived from the publication on each call
    // and never stored.
    if(this.workspace != null) {
      return this.workspace;
    } else if(this.data instanceof Publication) {
      // Fix data (9 -> 10)
      final Publication p = (Publication) this.data;
      if (logger.isDebugEnabled()) {
        // The doubled apostrophe is MessageFormat escaping for a single quote.
        logger.debug(MessageFormat.format("Fix Recommendation workspace with data''s one: did you migrate from 9 to 10 without executing update script? (jcore/alert/updateRecommendationWorkspace.jsp) Or data ({0}) may have changed workspace and previous workspace no-longer exists.", JcmsUtil.dataToString(p)));
      }
      return p.getWorkspace();
    } else {
      return null;
    }
  }

  /**
   * @param workspace the workspace to set
   */
  private void setWorkspace(final Workspace workspace) {
    // Clearing the stored id makes getWorkspaceId follow the workspace object.
    workspaceId = null;
    this.workspace = workspace;
  }

  /**
   * @return workspace id
   */
  public String getWorkspaceId() {
    if (workspace == null) {
      return workspaceId;
    } else {
      return workspace.getId();
    }
  }

  /**
   * @param workspaceId
   */
  public void setWorkspaceId(final String workspaceId) {
    this.workspaceId = workspaceId;
    // An id that does not resolve leaves workspace null, and getWorkspaceId then returns the
    // stored id.
    this.workspace = channel.getWorkspace(workspaceId);
  }

  /**
   * {@inheritDoc}
   *
   * @see com.daldator.jcms.Data#toString()
   */
  @Override
  public String toString() {
    // Avoids calling getDataName when data was never resolved.
    if (data != null) {
      return "Recommendation on : " + getData().getDataName(channel.getLanguage()) + " by " + getAuthor();
    }

    return "Recommendation on null Data by " + getAuthor();
  }

  @Override
  public void exportXmlField(final StringBuffer sb, final int spaceLength) {
    super.exportXmlField(sb, spaceLength);

    sb.append(ExportUtil.exportField(spaceLength, "data", getData()));
    sb.append(ExportUtil.exportField(spaceLength, "message", getMessage()));
    // The level is written only when set, with its key as text and its numeric value in the
    // "value" attribute.
    if (getLevel() != null) {
      sb.append(ExportUtil.exportField(spaceLength, "level", getLevel().getKey(), new String[] {"value"}, new String[] {Integer.toString(getLevel().getValue())}));
    }
    // Uses getWorkspace, so the publication fallback also applies to the export.
    sb.append(ExportUtil.exportField(spaceLength, "workspace", getWorkspace()));
    sb.append(ExportUtil.exportField(spaceLength, "recipients", getRecipientSet()));
    sb.append(ExportUtil.exportField(spaceLength, "groups", getGroupSet()));
  }

}
