/*
 * Exposes the channel's JSync replica over REST. The constructor requires a logged member and an
 * admin IP, then maps the "action" path attribute onto an Operations value. GET renders the query
 * operations in XML or JSON through getRepresentation. POST decodes its resource URI again and
 * runs a replica operation, reporting the int it returns as returnCode. XML is built by string
 * concatenation, while JSON serializes a JSyncResult in which only the fields for that operation
 * are set.
 */
package com.daldator.jcms.rest.resources;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.daldator.jcms.json.ObjectMapperBuilder;
import com.daldator.jcms.rest.DataRestResource;
import com.daldator.jstore.Stamp;
import com.daldator.jstore.StampTable;
import com.daldator.jstore.jsync.JSyncReplica;
import com.daldator.jstore.jsync.ReplicaInfo;
import com.daldator.util.Util;
import com.daldator.util.XmlUtil;

import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.restlet.Context;
import org.restlet.data.CharacterSet;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;

/**
 * <p>
 * The restlet resource to handle JSync replication mechanisms<br/>
 * The available operations are describe on
 * {@link com.daldator.jstore.jsync.JSyncReplica} itself
 * </p>
 *
 * <p>
 * The rest request is : <br />
 * POST http://hostname/jcms/rest/jsync/{action}<br/>
 * The {action} is one of the operation described
 * here {@link JSyncResource.Operations} (lower case)
 * </p>
 *
 * <p>
 * The POST request return a {@code returnCode} according to the
 * operation done {@link JSyncResource.Operations}
 * </p>
 *
 * <p>
 * Example of posting join action for the current Channel to the replica group:<br/>
 * http://hostname/jcms/rest/jsync/join<br/>
 * </p>
 *
 *
 */
public class JSyncResource extends DataRestResource {

  private final static Logger      logger     = Logger.getLogger(JSyncResource.class);

  // operations availables
  private enum Operations {
    /**
     * The lower-cased enum name is the URL action, e.g. "update_group". Only the GET_* and STATUS
     * values have rendering cases, and only JOIN through SUGGEST_JOIN have POST cases; any other
     * value hits the default 404 branch.
     */
    JOIN, DISJOIN, UPDATE, UPDATE_GROUP, UPDATE_LEADER, SUGGEST_JOIN, STATUS, GET_LEADER, GET_REPLICA_MAP,GET_REPLICA_STATE, GET_PROGRESS_TABLE, GET_PROGRESS_STAMP
  }

  /**
   * Decoded once by the constructor for rendering; it stays null when a constructor check fails.
   */
  private Operations operation = null;

  @Override
  public boolean allowPost() {
    return true;
  }

  @Override
  public boolean allowGet() {
    return true;
  }

  public JSyncResource(Context context, Request request, Response response) {
    super(context, request, response);
    setXmlUTF8Encoding();
    this.getVariants().add(new Variant(MediaType.TEXT_XML));

    if (getLoggedMember() == null) {
      response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
      return;
    }
    // Even a logged member is refused with 403 unless the channel accepts the client address as an
    // admin IP.
    String addr = request.getClientInfo().getAddress();
    if (!channel.isValidAdminIP(addr)) {
      response.setStatus(Status.CLIENT_ERROR_FORBIDDEN);
      return;
    }
    // An action that matches no enum value leaves operation null and gives 404.
    String actionName = (String) request.getAttributes().get("action");
    operation = decodeParams(actionName);
    if (operation == null) {
      getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND, "Bad parameter");
      return;
    }
  }

  //////////////////// Operations methods ///////////////////////

  private Operations decodeParams(String operationName) {
    Operations operationSelected = null;
    // Null or empty names decode to null, the same result as an unknown name.
    if (Util.isEmpty(operationName)) {
      return operationSelected;
    }
    for (Operations value : Operations.values()) {
      // The match ignores case, so "Get_Leader" and "get_leader" both select GET_LEADER.
      if (value.name().toLowerCase().equals(operationName.toLowerCase())) {
        operationSelected = value;
        break;
      }
    }
    return operationSelected;
  }

  @SuppressWarnings("unused")
  private class JSyncResult {
    @JsonProperty
    private String        operation;
    @JsonProperty
    private Boolean       needUpdate;
    @JsonProperty
    private String        status;
    @JsonProperty
    private String        stamp;
    @JsonProperty
    private ReplicaInfo   leader;
    @JsonProperty
    private Integer               returnCode;
    @JsonProperty
    private Map<String, ReplicaInfo> replicaMap;

    @JsonProperty
    private StampTable    progressTable;
  }
  
  //////////////////// RENDERING GET METHODS ///////////////////////

  @Override
  protected String getItemXmlRepresentation(Object item) {
    // The item is ignored; the XML body is the result of the decoded operation.
    return getRepresentation(MediaType.TEXT_XML);
  }

  @Override
  protected String getJSONRepresentation() {
    return getRepresentation(MediaType.APPLICATION_JSON);
  }
  
  private String getRepresentation(MediaType mediaType) {
    try {
      JSyncReplica replica = channel.getJSyncReplica();
      JSyncResult result = new JSyncResult();
      // Each JSON result carries the operation name in lower case, e.g. "get_leader".
      result.operation = operation.toString().toLowerCase();
  
      // Each case returns a JSON or an XML string for its media type.
      switch (operation) {
        case GET_LEADER:
          if (MediaType.APPLICATION_JSON.equals(mediaType)) {
            result.leader = replica.getLeader();
            return new ObjectMapperBuilder().getMapper().writeValueAsString(result);
          } else if (MediaType.TEXT_XML.equals(mediaType)) {
            return writeReplicaInfo(operation, replica.getLeader());
          }
        case GET_PROGRESS_STAMP:
          if (MediaType.APPLICATION_JSON.equals(mediaType)) {
            result.stamp = replica.getProgressStamp().toString();
            return new ObjectMapperBuilder().getMapper().writeValueAsString(result);
          } else if (MediaType.TEXT_XML.equals(mediaType)) {
            // Produces, for example, <jsync operation='get_progress_stamp' stamp='…' /> with the
            // stamp's toString value.
            return writeGetResponse(operation, "stamp='" + replica.getProgressStamp().toString() + "'");
          }
        case GET_PROGRESS_TABLE:
          if (MediaType.APPLICATION_JSON.equals(mediaType)) {
            result.progressTable = replica.getProgressTable();
            return new ObjectMapperBuilder().getMapper().writeValueAsString(result);
          } else if (MediaType.TEXT_XML.equals(mediaType)) {
            return writeProgressTable(operation, replica.getProgressTable());
          }
        case GET_REPLICA_MAP:
          if (MediaType.APPLICATION_JSON.equals(mediaType)) {
            result.replicaMap = replica.getReplicaMap();
            return new ObjectMapperBuilder().getMapper().writeValueAsString(result);
          } else if (MediaType.TEXT_XML.equals(mediaType)) {
            return writeReplicaMap(operation, replica.getReplicaMap());
          }
        case GET_REPLICA_STATE:
          // Replica state handles both media types itself in writeReplicaState.
          return writeReplicaState(operation, mediaType);
        case STATUS:
          if (MediaType.APPLICATION_JSON.equals(mediaType)) {
            result.status = replica.getStatus();
            return new ObjectMapperBuilder().getMapper().writeValueAsString(result);
          } else if (MediaType.TEXT_XML.equals(mediaType)) {
            return writeGetResponse(operation, "status='" + replica.getStatus() + "'");
          }
        default:
          // Reached by POST-only operations such as JOIN; the body returned is then the empty
          // string below.
          getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND, "Bad action parameter");
      }
    } catch (JsonProcessingException e) {
      String logMessage = "Cannot convert response to JSON data ";
      logger.warn(logMessage, e);
      // A JSON failure sets 500 and the method still returns "".
      getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, logMessage);
    }
    return "";
  }
  
  //////////////////// HANDLING POST METHODS ///////////////////////

  @Override
  public void doPost(String ressourceUri, Form form) {

    // POST decodes the URI it is given rather than reusing the operation field set by the
    // constructor.
    Operations newOperation = decodeParams(ressourceUri);
    if (newOperation == null) {
      getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND, "Bad parameter");
      return;
    }
    Variant mostAppropriateVariant = getPreferredVariant();
    // With no preferred variant the response falls back to XML.
    MediaType mediaType = mostAppropriateVariant == null ? MediaType.TEXT_XML : mostAppropriateVariant.getMediaType();

    //////// Apply operation
    JSyncReplica replica = channel.getJSyncReplica();
    switch (newOperation) {

      case JOIN:
        writeResponse(newOperation, replica.join(), mediaType);
        break;
      case DISJOIN:
        writeResponse(newOperation, replica.disjoin(), mediaType);
        break;
      case SUGGEST_JOIN:
        // The value of globalSuggestJoin is not used; the previous-replica manager is passed from
        // the channel.
        replica.globalSuggestJoin(channel.getJSyncPreviousReplicaManager());
        // Always reports return code 0
        writeResponse(newOperation, 0, mediaType);
        break;
      case UPDATE:
        writeResponse(newOperation, replica.update(), mediaType);
        break;
      case UPDATE_GROUP:
        writeResponse(newOperation, replica.updateGroup(), mediaType);
        break;
      case UPDATE_LEADER:
        writeResponse(newOperation, replica.updateLeader(), mediaType);
        break;
      default:
        getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND, "Bad action parameter");
    }
  }

  /**
   * nbUpdate is the int returned by the replica operation and is written unchanged as returnCode.
   * For example, XML output is the prolog followed by <jsync operation='join' returnCode='0'/>. If
   * JSON conversion fails, the status is 500 and no entity is set.
   */
  private void writeResponse(Operations operation, int nbUpdate, MediaType mediaType) {
    String ret = null;
    if (MediaType.APPLICATION_JSON.equals(mediaType)) {
      JSyncResult result = new JSyncResult();
      result.operation  = operation.toString().toLowerCase();
      result.returnCode = Integer.valueOf(nbUpdate);
      try {
        ret = new ObjectMapperBuilder().getMapper().writeValueAsString(result);
      } catch (JsonProcessingException e) {
        String logMessage = "Cannot convert response to JSON data ";
        logger.warn(logMessage, e);
        getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, logMessage);
        return;
      }
    } else if(MediaType.TEXT_XML.equals(mediaType)) {
      StringBuilder ressourceUriXmlContent = new StringBuilder();
      ressourceUriXmlContent.append("<jsync operation='").append(operation.toString().toLowerCase())
          .append("' returnCode='").append(nbUpdate).append("'/>");
      ret = getXmlProlog() + ressourceUriXmlContent.toString();
    }


    // The body is sent with the chosen media type and an explicit UTF-8 character set.
    StringRepresentation rep = new StringRepresentation(ret, mediaType, null,
                                                        CharacterSet.UTF_8);
    getResponse().setEntity(rep);
  }

  //////////////////// UTILITIES XML METHODS ///////////////////////

  private String writeGetResponse(Operations operation, String ExtraInfo) {
    StringBuilder ressourceUriXmlContent = new StringBuilder();
    ressourceUriXmlContent.append("<jsync operation='").append(operation.toString().toLowerCase()).append("' ");
    ressourceUriXmlContent.append(ExtraInfo).append(" />");
    return ressourceUriXmlContent.toString();
  }

  /**
   * A null ReplicaInfo yields an empty jsync element.
   */
  private String writeReplicaInfo(Operations operation, ReplicaInfo rep) {
    StringBuilder ressourceUriXmlContent = new StringBuilder();
    ressourceUriXmlContent.append("<jsync operation='").append(operation.toString().toLowerCase()).append("'> ");
    if (rep != null) {
      ressourceUriXmlContent.append(rep.toXml());
    }
    ressourceUriXmlContent.append("</jsync>");
    return ressourceUriXmlContent.toString();
  }

  private static final String TAG_ITEM = "item";

  /**
   * Each map entry becomes an item with a key and a value, both passed through XmlUtil.normalize;
   * the value is the ReplicaInfo's toXml output. An empty or null map gives an empty dataset
   * element.
   */
  private String writeReplicaMap(Operations operation, Map<String, ReplicaInfo> replicaMap) {
    StringBuilder ressourceUriXmlContent = new StringBuilder();
    ressourceUriXmlContent.append("<jsync operation='").append(operation.toString().toLowerCase()).append("'> ");
    ressourceUriXmlContent.append("<").append("dataset").append(">");
    if (!Util.isEmpty(replicaMap)) {
      for (Map.Entry<String, ReplicaInfo> entry : replicaMap.entrySet()) {
        ressourceUriXmlContent.append("<").append(TAG_ITEM).append(">");
        ressourceUriXmlContent.append(Util.surroundWithTag(XmlUtil.normalize(entry.getKey()), "key"));
        ressourceUriXmlContent.append(Util.surroundWithTag(XmlUtil.normalize(entry.getValue().toXml()), "value"));
        ressourceUriXmlContent.append("</").append(TAG_ITEM).append(">");
      }
    }
    ressourceUriXmlContent.append("</").append("dataset").append(">");
    ressourceUriXmlContent.append("</jsync>");
    return ressourceUriXmlContent.toString();
  }

  private String writeProgressTable(Operations operation, StampTable stampTable) {
    StringBuilder ressourceUriXmlContent = new StringBuilder();
    ressourceUriXmlContent.append("<jsync operation='").append(operation.toString().toLowerCase()).append("'> ");

    ressourceUriXmlContent.append("<").append("dataset").append(">");
    if (!Util.isEmpty(stampTable) && !Util.isEmpty(stampTable.getMap())) {
      // The entry set is cast to a typed set so keys and Stamp values can be read directly.
      for (Map.Entry<String, Stamp> entry : (Set<Map.Entry<String, Stamp>>) (Set) stampTable.getMap().entrySet()) {
        ressourceUriXmlContent.append("<").append(TAG_ITEM).append(">");
        ressourceUriXmlContent.append(Util.surroundWithTag(XmlUtil.normalize(entry.getKey()),   "key"));
        ressourceUriXmlContent.append(Util.surroundWithTag(XmlUtil.normalize(entry.getValue().toString()), "value"));
        ressourceUriXmlContent.append("</").append(TAG_ITEM).append(">");
      }
    }
    ressourceUriXmlContent.append("</").append("dataset").append(">");
    ressourceUriXmlContent.append("</jsync>");
    return ressourceUriXmlContent.toString();
  }

  /**
   * Decides needUpdate in order: leader first, then an empty replica map, then the replica's own
   * check. On a leader this GET therefore runs updateGroup() as part of the check.
   */
  private String writeReplicaState(Operations operation, MediaType mediaType) throws JsonProcessingException{
    String ret = null;
    boolean needUpdate = false;
    JSyncReplica replica = channel.getJSyncReplica();
    if (replica.isLeader()) {
      // Leader: an update is needed unless updateGroup() returns 1200
      needUpdate = replica.updateGroup() != 1200;
    } else if (Util.isEmpty(replica.getReplicaMap())) {
      // No other replica known: nothing to update
      needUpdate = false;
    } else {
      // Otherwise ask the replica itself
      needUpdate = replica.needForUpdate();
    }

    // For example, this gives <jsync operation='get_replica_state' needUpdate='true' />, without
    // the XML prolog that writeResponse adds.
    if (MediaType.TEXT_XML.equals(mediaType)) {
      StringBuilder ressourceUriXmlContent = new StringBuilder();
      ressourceUriXmlContent.append("<jsync operation='").append(operation.toString().toLowerCase()).append("' ");
      ressourceUriXmlContent.append("needUpdate='").append(needUpdate).append("' />");
      ret = ressourceUriXmlContent.toString();
    } else if (MediaType.APPLICATION_JSON.equals(mediaType)) {
      JSyncResult result = new JSyncResult();
      result.operation = operation.toString().toLowerCase();
      result.needUpdate = Boolean.valueOf(needUpdate);
      // A serialization failure propagates to getRepresentation, which sets 500.
      ret = new ObjectMapperBuilder().getMapper().writeValueAsString(result);
    }

    return ret;
  }
}
