package com.daldator.jcms.analytics;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.workspace.Workspace;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * An analytics event: what happened (type and action), who did it (actor), on which data, when,
 * and a context map of string values (request environment, workflow and member states...).
 * <p>
 * Events are written by the storage handlers as JSON with the analytics object mapper of
 * {@link AnalyticsManager}, which keeps only the id of the actor and of the data, and read back
 * with the same mapper for the statistic agents. The class and id of the data are also kept as
 * plain strings, so an event still tells what it was about once the data is deleted.
 * <p>
 * Types: {@link AnalyticsManager#CORE} for data writes and security events,
 * {@link AnalyticsManager#ACCESS} for page accesses, {@link AnalyticsManager#OPENAPI} for REST
 * calls, and others such as "Download" or "AC_SEARCH". The action of a data write is the name of
 * its operation ({@link AnalyticsManager#getActionFromOp(int)}).
 */
public class EventData {

  private static final Logger logger = Logger.getLogger(EventData.class);

  private String type;
  private String action;
  private Member actor;
  private Data data;
  private String objectId;
  private String objectClass;
  private long date;
  private long startDate;
  private long endDate;
  private long duration;
  private String urid;
  private Map<String, String> context = new HashMap<String, String>();

  /**
   * Empty event, used when an event is read back from the storage.
   */
  public EventData() {
  }

  /**
   * An event with no actor nor data, dated now: a security or REST event.
   *
   * @param type the event type, e.g. "core" or "OPENAPI"
   * @param action the action, e.g. "CSRF_ERROR" or "OPENAPI_OK"
   */
  public EventData(String type, String action) {
    this(type, null, action, null, null);
  }

  /**
   * An operation of a member on a data, dated now.
   *
   * @param type the event type, e.g. "core"
   * @param actor the member who performed the operation, may be null
   * @param op the operation code (OP_CREATE...); a code that is not an operation gives an empty
   *          action
   * @param data the data on which the operation was performed
   */
  public EventData(String type, Member actor, int op, Data data) {
    this(type, actor, AnalyticsManager.getActionFromOp(op), data, null);
  }

  /**
   * An event of a member on a data, dated now.
   *
   * @param type the event type
   * @param actor the member, may be null
   * @param action the action, may be null
   * @param data the data, may be null
   * @param request the request being served, may be null; its environment is added to the
   *          context by AnalyticsManager, not here
   */
  public EventData(String type, Member actor, String action, Data data, HttpServletRequest request) {
    long now = System.currentTimeMillis();
    this.type = type;
    this.actor = actor;
    this.action = action;
    setData(data);
    this.date = now;
    this.startDate = now;
    this.endDate = now;
    Channel channel = Channel.getChannel();
    this.urid = channel == null ? null : channel.getUrid();
  }

  /**
   * An access served in the given time.
   *
   * @param type the event type, e.g. "access"
   * @param actor the logged member, may be null
   * @param action the action, may be null
   * @param data the data accessed, may be null
   * @param request the request served
   * @param duration the time taken to serve the request, in milliseconds
   * @param startDate the start of the request, in milliseconds; it also dates the event
   * @param endDate the end of the request, in milliseconds
   */
  public EventData(String type, Member actor, String action, Data data, HttpServletRequest request, long duration, long startDate, long endDate) {
    this(type, actor, action, data, request);
    this.duration = duration;
    this.date = startDate;
    this.startDate = startDate;
    this.endDate = endDate;
  }

  /**
   * An event rebuilt from recorded values (migration of former statistics), with the data given
   * by its id and class name only.
   */
  public EventData(String type, Member actor, String action, String objectId, String objectClass, long date, String urid, long startDate, long endDate) {
    this.type = type;
    this.actor = actor;
    this.action = action;
    this.objectId = objectId;
    this.objectClass = objectClass;
    this.date = date;
    this.urid = urid;
    this.startDate = startDate;
    this.endDate = endDate;
    this.duration = endDate - startDate;
  }

  // --------------------------------------------------------------------------------------------
  // Type and action
  // --------------------------------------------------------------------------------------------

  /**
   * @return true for a "core" event (data writes and security events)
   */
  @JsonIgnore
  public boolean isCore() {
    return AnalyticsManager.CORE.equals(type);
  }

  /**
   * @return true for an "access" event (page accesses)
   */
  @JsonIgnore
  public boolean isAccess() {
    return AnalyticsManager.ACCESS.equals(type);
  }

  /**
   * @return true for an "OPENAPI" event (REST calls)
   */
  @JsonIgnore
  public boolean isOpenApi() {
    return AnalyticsManager.OPENAPI.equals(type);
  }

  /**
   * @return true when the action is a creation (OP_CREATE)
   */
  @JsonIgnore
  public boolean isCreate() {
    return "OP_CREATE".equals(action);
  }

  /**
   * @return true when the action is an update (OP_UPDATE, or OP_MERGE which updates the target)
   */
  @JsonIgnore
  public boolean isUpdate() {
    return "OP_UPDATE".equals(action) || "OP_MERGE".equals(action);
  }

  /**
   * @return true when the action is a deletion (OP_DELETE or OP_DEEP_DELETE)
   */
  @JsonIgnore
  public boolean isDelete() {
    return "OP_DELETE".equals(action) || "OP_DEEP_DELETE".equals(action);
  }

  // --------------------------------------------------------------------------------------------
  // Data
  // --------------------------------------------------------------------------------------------

  /**
   * Returns the class of the data of this event, loaded from its recorded name.
   *
   * @return the class, or null when no class is recorded or when it cannot be loaded
   */
  @JsonIgnore
  public Class<?> getRealObjectClass() {
    if (objectClass == null || objectClass.length() == 0) {
      return null;
    }
    try {
      return Class.forName(objectClass);
    } catch (ClassNotFoundException | LinkageError e) {
      if (logger.isDebugEnabled()) {
        logger.debug("Cannot load class " + objectClass + " of event data " + objectId);
      }
      return null;
    }
  }

  /**
   * @param clazz a class
   * @return true when the data of this event is an instance of the given class (or of a subclass)
   */
  public boolean isInstanceOf(Class<?> clazz) {
    Class<?> realClass = getRealObjectClass();
    return clazz != null && realClass != null && clazz.isAssignableFrom(realClass);
  }

  @JsonIgnore
  public Data getData() {
    return data;
  }

  /**
   * Sets the data of this event, and records its id and class name. For a publication, the id of
   * its workspace is put in the context under "workspace", so that the agents of a workspace
   * count it; a workspace counts as its own.
   */
  public void setData(Data data) {
    this.data = data;
    if (data == null) {
      return;
    }
    this.objectId = data.getId();
    this.objectClass = data.getClass().getName();
    Workspace workspace = null;
    if (data instanceof Publication) {
      workspace = ((Publication) data).getWorkspace();
    } else if (data instanceof Workspace) {
      workspace = (Workspace) data;
    }
    if (workspace != null && !context.containsKey(AnalyticsManager.WORKSPACE)) {
      context.put(AnalyticsManager.WORKSPACE, workspace.getId());
    }
  }

  // --------------------------------------------------------------------------------------------
  // Bean accessors
  // --------------------------------------------------------------------------------------------

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getAction() {
    return action;
  }

  public void setAction(String action) {
    this.action = action;
  }

  public Member getActor() {
    return actor;
  }

  public void setActor(Member actor) {
    this.actor = actor;
  }

  public String getObjectId() {
    return objectId;
  }

  public void setObjectId(String objectId) {
    this.objectId = objectId;
  }

  public String getObjectClass() {
    return objectClass;
  }

  public void setObjectClass(String objectClass) {
    this.objectClass = objectClass;
  }

  /**
   * @return the date of the event, in milliseconds
   */
  public long getDate() {
    return date;
  }

  public void setDate(long date) {
    this.date = date;
  }

  public long getStartDate() {
    return startDate;
  }

  public void setStartDate(long startDate) {
    this.startDate = startDate;
  }

  public long getEndDate() {
    return endDate;
  }

  public void setEndDate(long endDate) {
    this.endDate = endDate;
  }

  public long getDuration() {
    return duration;
  }

  public void setDuration(long duration) {
    this.duration = duration;
  }

  /**
   * @return the urid of the replica where the event occurred
   */
  public String getUrid() {
    return urid;
  }

  public void setUrid(String urid) {
    this.urid = urid;
  }

  /**
   * @return the context map, never null
   */
  public Map<String, String> getContext() {
    return context;
  }

  /**
   * @param context the new context map; null sets an empty one
   */
  public void setContext(Map<String, String> context) {
    this.context = context == null ? new HashMap<String, String>() : context;
  }

  @Override
  public String toString() {
    return "EventData[type=" + type + ", action=" + action + ", actor=" + (actor == null ? null : actor.getId()) + ", object=" + objectClass + ":" + objectId + ", date=" + date + "]";
  }

}
