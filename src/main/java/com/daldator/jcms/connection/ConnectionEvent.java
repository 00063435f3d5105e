package com.daldator.jcms.connection;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Member;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/**
 * A connection of a member: the member id and the date of the connection. Tracked by
 * {@link ConnectionEventManager}, which buffers them and stores them in the database.
 */
public class ConnectionEvent implements Serializable {

  private static final long serialVersionUID = 1L;

  /** Database id. */
  private Long rowId;

  private String mbrId;

  private Date date;

  /**
   * Empty event, used by the database layer.
   */
  public ConnectionEvent() {
  }

  /**
   * A connection of the given member, now.
   *
   * @param member the member who connected, must not be null
   */
  public ConnectionEvent(Member member) {
    this.mbrId = member.getId();
    this.date = new Date();
  }

  public Long getRowId() {
    return rowId;
  }

  public void setRowId(Long rowId) {
    this.rowId = rowId;
  }

  public String getMbrId() {
    return mbrId;
  }

  public void setMbrId(String mbrId) {
    this.mbrId = mbrId;
  }

  public Date getDate() {
    return date;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  /**
   * @return the day of the connection in the time zone of the channel, or null without a date
   */
  public LocalDate getLocalDate() {
    if (date == null) {
      return null;
    }
    Channel channel = Channel.getChannel();
    ZoneId zoneId = channel == null ? ZoneId.systemDefault() : channel.getZoneId();
    return date.toInstant().atZone(zoneId).toLocalDate();
  }

  @Override
  public String toString() {
    return "ConnectionEvent[mbrId=" + mbrId + ", date=" + date + "]";
  }

}
