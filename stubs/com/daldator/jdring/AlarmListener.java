/*
 * Replacement, written for this project, for the maker's alarm library: the callback that an
 * AlarmManager calls when an AlarmEntry falls due.
 */
package com.daldator.jdring;

/**
 * Receives the alarms of the entries it is registered with.
 */
public interface AlarmListener {

  /**
   * Called by the {@link AlarmManager} when <code>entry</code> falls due, or by code that runs the
   * listener by hand (the entry may then be <code>null</code>).
   *
   * @param entry the entry that fell due
   */
  void handleAlarm(AlarmEntry entry);
}
