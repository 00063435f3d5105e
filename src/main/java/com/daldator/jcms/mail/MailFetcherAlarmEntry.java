package com.daldator.jcms.mail;

import com.daldator.jdring.AlarmEntry;
import com.daldator.jdring.AlarmListener;
import com.daldator.jdring.PastDateException;
import com.daldator.util.Util;

import java.text.ParseException;

/**
 * Alarm entry that carries the account, so handleAlarm knows which account to fetch.
 */
public class MailFetcherAlarmEntry extends AlarmEntry {

  public static final String REVISION = "$Revision: 107554 $";

  private MailAccount account;

  /**
   * Creates a new <code>MailFetcherAlarmEntry</code>.
   *
   * @param  l                       The callback
   * @param  account                 The fetched account
   *
   * @exception  PastDateException   If the next alarm occurrence in the past
   * @exception  ParseException      If the schedule parameter is malformed
   */
  public MailFetcherAlarmEntry(AlarmListener l, MailAccount account) throws PastDateException, ParseException {
    // The schedule string is parsed by AlarmEntry; a malformed one throws ParseException.
    super(account.getSchedule(), l);
    this.account = account;
  }

  /**
   * Creates a new <code>MailFetcherAlarmEntry</code>.
   *
   * @param  l                      The callback
   * @param  account                The fetched account
   * @param  startNow               Passed to the interval alarm entry
   *
   * @exception  PastDateException  If the next alarm occurrence in the past
   */
  public MailFetcherAlarmEntry(AlarmListener l, MailAccount account, boolean startNow) throws PastDateException {
    // The schedule is read as an integer interval, with 5 as the default passed to Util.toInt.
    super(Util.toInt(account.getSchedule(), 5), startNow, l);
    this.account = account;
  }

  /**
   * Gets the fetched {@link MailAccount}.
   *
   *
   * @return the fetched {@link MailAccount}
   */
  public MailAccount getAccount() {
    return account;
  }

}
