package com.daldator.jcms.replicamessage;

import com.daldator.jcms.Data;
import com.daldator.jcms.db.DBData;

import java.util.Date;

/**
 * A message sent from one replica to the others of a JSync group through the database: one row per
 * target replica (the urid of the target), written by the source replica and deleted by the target
 * once processed. The type tells which listener handles it (e.g. "core/plugin"), the scope what it
 * is about (e.g. a plugin name or a workflow id) and the payload carries its content.
 *
 * @see ReplicaMessageManager
 * @see ReplicaMessageListener
 */
public class ReplicaMessage extends Data implements DBData {

  private static final long serialVersionUID = 1L;

  /** Urid of the replica which wrote the message. */
  private String source;

  /** Urid of the replica which must process the message. */
  private String target;

  private String type;

  private String scope;

  private String payload;

  /** Date after which the message is dropped unprocessed; null never expires. */
  private Date expiryDate;

  /**
   * An empty message, to fill then {@link #send()}.
   */
  public ReplicaMessage() {
    super();
  }

  /**
   * A new message with the same content, source, target and expiry date as the given one, to be
   * stored as a new row.
   *
   * @param message the message to copy
   */
  public ReplicaMessage(ReplicaMessage message) {
    super();
    this.source = message.source;
    this.target = message.target;
    this.type = message.type;
    this.scope = message.scope;
    this.payload = message.payload;
    this.expiryDate = message.expiryDate;
  }

  /**
   * Sends this message to every other replica of the JSync group.
   */
  public void send() {
    ReplicaMessageManager.getInstance().sendMessage(this);
  }

  public String getSource() {
    return source;
  }

  public void setSource(String source) {
    this.source = source;
  }

  public String getTarget() {
    return target;
  }

  public void setTarget(String target) {
    this.target = target;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getScope() {
    return scope;
  }

  public void setScope(String scope) {
    this.scope = scope;
  }

  public String getPayload() {
    return payload;
  }

  public void setPayload(String payload) {
    this.payload = payload;
  }

  public Date getExpiryDate() {
    return expiryDate;
  }

  public void setExpiryDate(Date expiryDate) {
    this.expiryDate = expiryDate;
  }

  @Override
  public String toString() {
    return "ReplicaMessage[rowId=" + getRowId() + ", type=" + type + ", scope=" + scope + ", source=" + source + ", target=" + target + "]";
  }

}
