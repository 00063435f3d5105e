/*
 * Holds one message addressed to a single recipient member. Its level, domain and name identify
 * the kind of alert, and the text fields carry its content. It may also carry related data, a
 * workspace, an expiration date and a string attribute map. The related data and the workspace are
 * each kept both as an object and as an id: setting by id resolves the object through channel,
 * setting the object clears the id, and the id getters prefer the object's own id. checkIntegrity
 * gates an alert on required fields and, for publication data, on the recipient's read access.
 */
package com.daldator.jcms.alert;

import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.db.DBConstants;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.mashup.ExportUtil;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Alert to send Member.
 */
public class Alert extends Data implements DBData, DBConstants {

  public static final String REVISION = "$Revision: 130868 $";

  private static final Logger logger = Logger.getLogger(Alert.class);

  private static final long serialVersionUID = 1L;

  /**
   * Prefix for level label properties.
   */
  public static final String LEVEL_PREFIX_PROP = "alert.level.";

  public static final int SHORT_DESCRIPTION_MAXSIZE = 256;

  /**
   * Property names matching the accessor pairs below, for example recipientId to
   * getRecipientId/setRecipientId and attributeMapStr to getAttributeMapStr/setAttributeMapStr.
   */
  public static final String RECIPIEND_ID_FIELD     = "recipientId";
  public static final String LEVEL_FIELD            = "levelValue";
  public static final String DOMAIN_FIELD           = "domain";
  public static final String NAME_FIELD             = "name";
  public static final String READ_FIELD             = "read";
  public static final String DATA_ID_FIELD          = "dataId";
  public static final String WORKSPACE_ID_FIELD     = "workspaceId";
  public static final String EXPIRATION_FIELD       = "expiration";
  public static final String ATTRIBUTE_MAP_STR_FIELD = "attributeMapStr";
  
  /**
   * Consecutive indexes that start at 3, each one the previous plus one: recipientId 3, levelValue
   * 4, domain 5 and so on up to attributeMapStr 17. Inserting a constant in the middle shifts
   * every later value.
   */
  public static final int HIBERNATE_MAPPING_RECIPIENT_ID    = 3;
  public static final int HIBERNATE_MAPPING_LEVEL_VALUE     = HIBERNATE_MAPPING_RECIPIENT_ID + 1;
  public static final int HIBERNATE_MAPPING_DOMAIN          = HIBERNATE_MAPPING_LEVEL_VALUE + 1;
  public static final int HIBERNATE_MAPPING_NAME            = HIBERNATE_MAPPING_DOMAIN + 1;
  public static final int HIBERNATE_MAPPING_DATA_ID         = HIBERNATE_MAPPING_NAME + 1;
  public static final int HIBERNATE_MAPPING_READ            = HIBERNATE_MAPPING_DATA_ID + 1;
  public static final int HIBERNATE_MAPPING_TITLE           = HIBERNATE_MAPPING_READ + 1;
  public static final int HIBERNATE_MAPPING_DESCRIPTION     = HIBERNATE_MAPPING_TITLE + 1;
  public static final int HIBERNATE_MAPPING_SHORT_DESCRIPTION = HIBERNATE_MAPPING_DESCRIPTION + 1;
  public static final int HIBERNATE_MAPPING_SUMMARY         = HIBERNATE_MAPPING_SHORT_DESCRIPTION + 1;
  public static final int HIBERNATE_MAPPING_MESSAGE         = HIBERNATE_MAPPING_SUMMARY + 1;
  public static final int HIBERNATE_MAPPING_MESSAGE_MARKUP  = HIBERNATE_MAPPING_MESSAGE + 1;
  public static final int HIBERNATE_MAPPING_EXPIRATION      = HIBERNATE_MAPPING_MESSAGE_MARKUP + 1;
  public static final int HIBERNATE_MAPPING_WORKSPACE_ID    = HIBERNATE_MAPPING_EXPIRATION + 1;
  public static final int HIBERNATE_MAPPING_ATTRIBUTE_MAP_STR = HIBERNATE_MAPPING_WORKSPACE_ID + 1;
  

  /**
   * Id half of the data pair. It holds the id given to setDataId, and setData resets it to null.
   * getDataId reads it only when data is null.
   */
  protected transient String dataId;
  protected transient Data data;
  /**
   * Id half of the workspace pair, with the same rules as dataId: setWorkspaceId keeps it, and
   * setting the object clears it.
   */
  protected transient String workspaceId;
  protected transient Workspace workspace;

  protected Member recipient;
  protected Level level;
  protected String domain;
  protected String name;
  protected String title;
  protected String description;
  protected String shortDescription;
  protected String summary;
  protected String message; // plain text or html text
  protected String messageMarkup;

  protected boolean read;
  protected Date expiration;
  
  /**
   * Defaults to true. AlertBuilder.doCreateAlert overwrites it with the builder's canBeSaved(),
   * and does the same for context with getContext().
   */
  transient boolean canBeSaved = true;
  transient Map<String, Object> context;
  
  /**
   * Never null after construction, because setAttributeMap replaces a null argument with an empty
   * map.
   */
  transient Map<String, String> attributeMap = new HashMap<String, String>();
  
  public Alert() {}

  /**
   * setData runs before anything reads the workspace, because it also derives the workspace from
   * Publication data.
   */
  public Alert(Level level, String domain, String name, Member recipient, Data data, Member author) {
    setLevel(level);
    setDomain(domain);
    setName(name);
    setRecipient(recipient);
    setData(data);
    setAuthor(author);
  }

  /**
   * Joins the two parts with a dot, so domain "a" and name "b" give "a.b". A null part is rendered
   * as "null".
   */
  public String getFullName() {
    return getDomain() + "." + getName();
  }
  
  public boolean hasMessage() {
    return Util.notEmpty(getMessage());
  }

  @Override
  public ControllerStatus checkIntegrity() {
    // Checks run in a fixed order and the first failure is returned. Each empty-field failure is a
    // new status carrying "msg.edit.empty-field" with the field's name.
    ControllerStatus cs = super.checkIntegrity();
    if (cs.hasFailed()) {
      return cs;
    }
    if (getRecipient() == null) {
      cs = new ControllerStatus();
      cs.setProp("msg.edit.empty-field", "recipient");
      return cs;
    }
    if (level == null) {
      cs = new ControllerStatus();
      cs.setProp("msg.edit.empty-field", "level");
      return cs;
    }
    if (Util.isEmpty(getDomain())) {
      cs = new ControllerStatus();
      cs.setProp("msg.edit.empty-field", "domain");
      return cs;
    }
    if (Util.isEmpty(getName())) {
      cs = new ControllerStatus();
      cs.setProp("msg.edit.empty-field", "name");
      return cs;
    }
    if (Util.isEmpty(getTitle())) {
      cs = new ControllerStatus();
      cs.setProp("msg.edit.empty-field", "title");
      return cs;
    }
    if (Util.isEmpty(getDescription())) {
      cs = new ControllerStatus();
      cs.setProp("msg.edit.empty-field", "description");
      return cs;
    }
    // getShortDescription falls back to the title when the field is null. Since the title passed
    // the check above, this only fails when shortDescription was set to an empty string.
    if (Util.isEmpty(getShortDescription())) {
      cs = new ControllerStatus();
      cs.setProp("msg.edit.empty-field", "shortDescription");
      return cs;
    }
    // Only Publication data is access-checked. A recipient who cannot read it gets a status with a
    // plain message instead of a property key.
    if (getData() != null && getRecipient() != null && getData() instanceof Publication && !getData().canBeReadBy(getRecipient())) {
      cs = new ControllerStatus();
      cs.setMessage("Alert cannot be send to " + JcmsUtil.dataToString(getRecipient()) + " since he cannot read the data " + JcmsUtil.dataToString(getData()));
      return cs;
    }
    return ControllerStatus.OK;
  }

  /**
   * Test if this {@code Alert} match given {@code AlertRule}
   * @param rule the rule to check
   * @return {@code true} if Alert matches rule
   */
  public boolean matches(AlertRule rule) {
    // A null rule never matches; any other rule decides for itself.
    if (rule == null) {
      return false;
    }
    return rule.matches(this);
  }

  @Override
  public void setAuthorId(String id) {
    // Only the looked-up member is stored, not the id. This differs from setDataId and
    // setWorkspaceId.
    author = channel.getMember(id);
  }

  public Member getRecipient() {
    return recipient;
  }

  public void setRecipient(Member recipient) {
    this.recipient = recipient;
  }

  public String getRecipientId() {
    // Null when no recipient is set.
    if (recipient == null) {
      return null;
    }
    return recipient.getId();
  }

  public void setRecipientId(String id) {
    recipient = channel.getMember(id);
  }

  public int getLevelValue() {
    // A missing level reads as INFO, so an alert with a null level reports 1.
    if (level == null) {
      return Level.INFO.getValue();
    }
    return level.getValue();
  }

  public void setLevelValue(int value) {
    // An unknown value such as 5 leaves level null. getLevelValue then reports 1, and
    // checkIntegrity rejects the alert.
    level = Level.getFromValue(value);
  }

  public Level getLevel() {
    return level;
  }

  public void setLevel(Level level) {
    this.level = level;
  }

  public String getDomain() {
    return domain;
  }

  public void setDomain(String domain) {
    this.domain = domain;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Data getData() {
    return data;
  }

  public void setData(Data data) {
    // Clearing dataId makes getDataId report the new object's id. Through setWorkspace the
    // workspace follows a Publication's workspace, and for any other data or null it is reset to
    // null.
    this.dataId = null;
    this.data = data;
    if (this.data instanceof Publication) {
      setWorkspace(((Publication) this.data).getWorkspace());
    } else {
      setWorkspace(null);
    }
  }

  public String getDataId() {
    // Falls back to the stored id when no object is held, for example when setDataId was given an
    // id that channel did not resolve.
    if (data == null) {
      return dataId;
    }
    return data.getId();
  }

  public void setDataId(String dataId) {
    // Unlike setData, this leaves the workspace untouched; it is restored separately through
    // setWorkspaceId.
    this.dataId = dataId;
    this.data = channel.getData(dataId);
  }
  
  /**
   * @return the workspace of this alert, {@code null} if none is set.
   */
  public Workspace getWorkspace() {
    // The field wins when set. When it is null and the data is a Publication, this branch only
    // writes a debug trace, so the method still returns the field.
    if (this.workspace != null) {
      return this.workspace;
    } else if (this.data instanceof Publication) {
      Publication pub = (Publication) this.data;
      // Data may not have workspace set or may have changed workspace.
      if (logger.isDebugEnabled()) {
        String trace;
        // In MessageFormat the doubled apostrophe prints as a single quote, and {0} is replaced by
        // the publication's string form.
        trace = MessageFormat.format("Fix Alert workspace with data''s one: did you migrate from 9 to 10 without executing update script? (jcore/alert/updateAlertWorkspace.jsp) Or data ({0}) may have changed workspace and previous workspace no-longer exists.", JcmsUtil.dataToString(pub));
        logger.debug(trace);
      }
    }
    return workspace;
  }
  
  private void setWorkspace(Workspace workspace) {
    // Clears the id so that getWorkspaceId reports the object's id, or null when the workspace is
    // null.
    this.workspaceId = null;
    this.workspace = workspace;
  }
  
  public String getWorkspaceId() {
    // The object's id takes precedence; the stored id is used only when no workspace object is
    // held.
    if (this.workspace == null) {
      return this.workspaceId;
    } else {
      return this.workspace.getId();
    }
  }
  
  public void setWorkspaceId(String workspaceId) {
    this.workspaceId = workspaceId;
    // Keeps the id even if channel finds no workspace, so getWorkspaceId still returns it.
    this.workspace = channel.getWorkspace(workspaceId);
  }
  
  public boolean isRead() {
    return read;
  }

  public void setRead(boolean read) {
    this.read = read;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    // Only the title goes through HibernateUtil.truncateVarchar; the other text setters store
    // their input unchanged.
    this.title = HibernateUtil.truncateVarchar(title);
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getShortDescription() {
    // Only null falls back to the title; an empty string is returned as it is.
    if (shortDescription == null) {
      return getTitle();
    }
    return shortDescription;
  }

  public void setShortDescription(String shortDescription) {
    this.shortDescription = shortDescription;
  }

  public String getSummary() {
    return summary;
  }

  public void setSummary(String summary) {
    this.summary = summary;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public String getMessageMarkup() {
    return messageMarkup;
  }

  public void setMessageMarkup(String messageMarkup) {
    this.messageMarkup = messageMarkup;
  }
  
  public boolean hasExpiration() {
    return this.expiration != null;
  }
  
  public Date getExpiration() {
    return this.expiration;
  }
  
  public void setExpiration(Date expiration) {
    this.expiration = expiration;
  }

  
  public boolean canBeSaved() {
    return this.canBeSaved;
  }
  
  public void setCanBeSaved(boolean canBeSaved) {
    this.canBeSaved = canBeSaved;
  }
  
  public void setContext(Map<String, Object> context) {
    this.context = context;
  }
  
  public Map<String, Object> getContext() {
    return this.context;
  }
  
  public String setAttribute(String key, String value) {
    // A null value removes the key. Either way the previous value is returned, so
    // setAttribute("k", null) after setAttribute("k", "v") returns "v".
    if (value != null) {
      return this.attributeMap.put(key, value);
    }
    return removeAttribute(key);
  }
  
  public String removeAttribute(String key) {
    return this.attributeMap.remove(key);
  }
  
  public String getAttribute(String key) {
    return this.attributeMap.get(key);
  }
  
  public void setAttributeMap(Map<String, String> attributes) {
    // A non-null map is stored by reference, so later changes made by the caller show up in this
    // alert.
    this.attributeMap = attributes != null ? attributes : new HashMap<String, String>();
  }
  
  public Map<String, String> getAttributeMap() {
    return this.attributeMap;
  }
  
  public String getAttributeMapStr() {
    // String form of the attribute map produced by Util.map2json. It is read back by
    // setAttributeMapStr.
    return Util.map2json(this.attributeMap);
  }
  
  public void setAttributeMapStr(String json) {
    // The parsed map goes through setAttributeMap, so a null parse result leaves an empty map.
    Map<String, String> attributes = Util.<String, String> json2map(json);
    setAttributeMap(attributes);
  }
  
  /////////////////////////////////////////
  //  Level Management
  /////////////////////////////////////////

  public enum Level {
    /**
     * Values 1 to 3 order severity. The key drives getFromKey and the label property, for example
     * "alert.level.info".
     */
    INFO("info", 1),
    ACTION("action", 2),
    WARNING("warning", 3);

    private String key;
    private int value;

    private Level(String key, int value) {
      this.key = key;
      this.value = value;
    }

    public String getKey() {
      return key;
    }

    public int getValue() {
      return value;
    }

    public boolean equalsIgnoreCase(String key) {
      // Case-insensitive, and a null argument gives false rather than an exception.
      return this.key.equalsIgnoreCase(key);
    }

    public static Level getFromKey(String key) {
      // For example "WARNING" or "warning" both return WARNING. A key that matches no level
      // returns null.
      for (Level level : values()) {
        if (level.equalsIgnoreCase(key)) {
          return level;
        }
      }
      return null;
    }

    public static Level getFromValue(int value) {
      // Returns null when no level has the value, as setLevelValue relies on.
      for (Level level : values()) {
        if (level.getValue() == value) {
          return level;
        }
      }
      return null;
    }

    /**
     * Compare the severity of the level against a given level, with this level taking precedence over it on a scale starting from "info" < "action" < "warning"
     * @param level the given level
     * @return {@code true} if this level is greater than the given level
     */
    public boolean isGreaterThan(Level level) {
      // Any level outranks a null one. The comparison is strict, so INFO.isGreaterThan(INFO) is
      // false, while WARNING(3) over ACTION(2) is true.
      if(level == null) {
        return true;
      }
      return this.value > level.getValue();
    }
    
    /**
     * Return the label for the enumerate value (info, action or warning)
     * @param locale The language to use to return the label.
     * @return the label of the value
     */
    public String getLabel(String locale) {
      // Builds the property name from the prefix and key, so ACTION looks up "alert.level.action"
      // for the locale.
      return JcmsUtil.glp(locale, LEVEL_PREFIX_PROP + this.key);
    }

  }

  /////////////////////////////////////////
  //  JCMS Admin Hooks
  /////////////////////////////////////////

  /**
   * Export data specific fields in a xml string.
   */
  @Override
  public void exportXmlField(StringBuffer xml, int indent) {
    // Requires a non-null level, which checkIntegrity enforces. The level is written as its key
    // with its number in a "value" attribute, for example warning with 3. shortDescription is
    // written through its getter, so it may be the title.
    xml.append(ExportUtil.exportField(indent, "author", getAuthor()))
        .append(ExportUtil.exportField(indent, "recipient", getRecipient()))
        .append(ExportUtil.exportField(indent, "level", getLevel().key, new String[] { "value" }, new String[] { Integer.toString(getLevel().value) }))
        .append(ExportUtil.exportField(indent, "domain", getDomain()))
        .append(ExportUtil.exportField(indent, "name", getName()))
        .append(ExportUtil.exportField(indent, "title", getTitle()))
        .append(ExportUtil.exportField(indent, "description", getDescription()))
        .append(ExportUtil.exportField(indent, "shortDescription", getShortDescription()))
        .append(ExportUtil.exportField(indent, "summary", getSummary()))
        .append(ExportUtil.exportField(indent, "message", getMessage()))
        .append(ExportUtil.exportField(indent, "messageMarkup", getMessageMarkup()))
        .append(ExportUtil.exportField(indent, "data", getData()))
        .append(ExportUtil.exportField(indent, "workspace", getWorkspace()))
        .append(ExportUtil.exportField(indent, "read", isRead()));
  }

  @Override
  public String toString() {
    // Data is read through getData, so an alert set only by an unresolved id shows null here.
    return "[" + "domain:" + domain + ", name:" + name + ", level:" + level + ", recipient:" + recipient + ", data:" + getData() + ", author:" + getAuthor() + "]";
  }

}
