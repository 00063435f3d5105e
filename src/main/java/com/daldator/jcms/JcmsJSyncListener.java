package com.daldator.jcms;

import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.alert.AlertBuilder;
import com.daldator.jstore.jsync.JSyncConstants;
import com.daldator.jstore.jsync.JSyncEvent;
import com.daldator.jstore.jsync.JSyncListener;
import com.daldator.jstore.jsync.JSyncUtil;
import com.daldator.jstore.jsync.JoinJSyncEvent;
import com.daldator.jstore.jsync.RemoveReplicaJSyncEvent;
import com.daldator.util.Util;

import java.util.Map;

/**
 * Base JSync Listener
 * 
 */
public class JcmsJSyncListener implements JSyncListener, JSyncConstants {

  protected Channel channel;

  public JcmsJSyncListener() {
    channel = Channel.getChannel();
  }

  @Override
  public void handleJSyncEvent(JSyncEvent jse) {
    // JS sync status is OK
    if (isOK(jse)) {
      return;
    }

    // JS sync status is ERROR
    if (jse.getStatusCode() > 0) {
      handleBadStatusCode(jse);
      return; 
    }
    
    // Non-positive status code: alert on replica removal
    if (jse instanceof RemoveReplicaJSyncEvent) {
      handleRemoveReplica(jse);
    }
  }

  // Send an Alert indicating that a replica has been removed
  private void handleRemoveReplica(JSyncEvent jse) {
    sendAlert(jse, "jsync-remove-replica");
  }

  private void handleBadStatusCode(JSyncEvent jse) {
    sendAlert(jse, "jsync-" + jse.getStatusCode() + "-" + (jse.isIn() ? "in" : "out"));
  }

  /*
   * Send a warning alert describing the given event to the administrators.
   */
  private void sendAlert(JSyncEvent jse, String alertName) {
    new AlertBuilder(Alert.Level.WARNING, "admin" , alertName) {
      @Override
      protected void addParams(Member member, Map<String, String> params, String markup) {
        params.put("myUrid", JcmsJSyncListener.this.channel.getUrid());
        params.put("urid", Util.getString(jse.getUrid(), ""));
        params.put("url", Util.getString(jse.getUrl(), ""));
        params.put("statusCode", JSyncUtil.getStatusPhrase(jse.getStatusCode()));
        params.put("action", Util.getString(jse.getAction(), ""));
      }
    }.sendAlert(channel.getAdminSet());
  }
  
 
  
  /**
   * Returns true if the given jsync event has successfully been processed.
   * @param jse a JSync event
   * @return true if the event has successfully been processed
   */
  protected boolean isOK(JSyncEvent jse) {
    return (jse.getStatusCode() == 1200);
  }
  
  /*
   * true if the event is an incoming join event.
   */
  protected boolean isJoinIn(JSyncEvent jse) {
    return (jse instanceof JoinJSyncEvent) && jse.isIn();
  }
  
  protected boolean isJoinOut(JSyncEvent jse) {
    return (jse instanceof JoinJSyncEvent) && jse.isOut();
  }

}
