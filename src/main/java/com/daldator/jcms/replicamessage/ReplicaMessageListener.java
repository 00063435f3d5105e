package com.daldator.jcms.replicamessage;

import com.daldator.jcms.plugin.PluginComponent;

/**
 * Basic listener interface to be notified of local new {@link ReplicaMessage}s.
 */
public interface ReplicaMessageListener extends PluginComponent {

  /**
   * Called for each unexpired message; a throw is logged and does not stop the other listeners.
   */
  void processMessage(ReplicaMessage message);

}
