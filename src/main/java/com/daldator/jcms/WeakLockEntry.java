/*
 * Holds one weak lock: the locking member's id and the time the lock was taken, stamped at
 * construction.
 */
package com.daldator.jcms;

import java.util.Date;

/**
 * Weak lock object entry.<br/>
 * @see WeakLockManager
 */
public class WeakLockEntry {

  public static final String REVISION = "$Revision: 75708 $";

  private String  memberId;
  private Date    lockDate;

  public WeakLockEntry(Member mbr) {
    memberId = JcmsUtil.getId(mbr);
    lockDate = new Date();
  }

  /**
   * Resolves the stored id through the channel on each call rather than keeping the Member.
   */
  public Member getMember() {return Channel.getChannel().getMember(memberId); }
  public String getMemberId() {return memberId; }
  public void setMemberId(String val) {memberId = val; }
  public Date getLockDate() {return lockDate; }
  public void setLockDate(Date val) {lockDate = val; }

}
