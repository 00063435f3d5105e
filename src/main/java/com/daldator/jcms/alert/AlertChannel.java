package com.daldator.jcms.alert;

import com.daldator.jcms.Member;

/**
 * Interface for Alert distributing mechanism.
 *
 * Different channels can be registered to send alerts through different mechanisms.
 * <p>
 * The channel method {@link #isAvailable(Member)} tells whether the channel can be used for a specific alert recipient.
 */
public interface AlertChannel {

  /**
   * Return the channel registration name
   */
  String getName();

  /**
   * Return the "display" label corresponding to this channel.
   */
  String getLabel(String language);

  /**
   * Return the "display" description corresponding to this channel.
   */
  String getDescription(String language);

  String getIcon();

  /**
   * Return whether this channel should be used for this alert recipient.
   *
   * @param recipient the alert recipient
   * @return <code>true</code> if the channel can be used to distribute the alert.
   */
  boolean isAvailable(Member recipient);

  /**
   * Distribute alert with channel specific mechanism.
   *
   * @param alert the Alert to send
   */
  void send(Alert alert);

  /**
   * Indicate if alerts sent with this channel needs to be saved or to be kept transient.
   *
   * @return <code>true</code> to save it as persistent <code>Alert</code>, <code>false</code> to keep it as a transient one.
   */
  boolean saveAlert();

}
