package com.daldator.jcms.rss;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Member;
import com.daldator.jcms.db.DBData;

/**
 * Persisted read state of one feed item for one member, identified by channel source, item id and
 * member.
 */
public class RssTracker implements DBData {

  private String channelSource;

  private String itemId;

  /** The user member */
  private Member member;

  /** The db identifier */
  private long rowId;

  /** True is the RssTracker is read */
  private boolean articleRead = false;

  /**
   * Instantiates a new rss tracker.
   */
  public RssTracker() {
    super();
  }

  /**
   * Instantiates a new rss tracker.
   * 
   * @param channelSource
   *          the channel source
   * @param itemId
   *          the item id
   * @param member
   *          the member
   */
  public RssTracker(String channelSource, String itemId, Member member) {
    super();
    this.channelSource = channelSource;
    this.itemId = itemId;
    this.member = member;
  }

  /** the getter of the channelSource field */
  public String getChannelSource() {
    return channelSource;
  }

  /** the setter of the channelSource field */
  public void setChannelSource(String channelSource) {
    this.channelSource = channelSource;
  }

  /** the getter of the itemId field */
  public String getItemId() {
    return itemId;
  }

  /** the setter of the itemId field */
  public void setItemId(String itemId) {
    this.itemId = itemId;
  }

  /** the getter of the member field */
  public Member getMember() {
    return member;
  }

  /** the setter of the member field */
  public void setMember(Member member) {
    this.member = member;
  }

  /**
   * Gets the member id.
   */
  public String getMemberId() {
    if (member == null) {
      return null;
    }
    return member.getId();
  }

  /**
   * Sets the member id.
   * 
   * @param memberId
   *          the new member id
   */
  public void setMemberId(String memberId) {
    member = Channel.getChannel().getData(Member.class, memberId);
  }

  @Override
  public Long getRowId() {
    return rowId;
  }

  /**
   * rowId is a primitive, so a null argument throws a NullPointerException on unboxing.
   */
  @Override
  public void setRowId(Long rowId) {
    this.rowId = rowId;
  }

  /** the getter of the articleRead field */
  public boolean isArticleRead() {
    return articleRead;
  }

  /** the setter of the articleRead field */
  public void setArticleRead(boolean articleRead) {
    this.articleRead = articleRead;
  }

  @Override
  public String toString() {
    return "RssTracker [channelSource=" + channelSource + ", itemId=" + itemId + ", member=" + member + ", rowId=" + rowId + ", articleRead=" + articleRead + "]";
  }

  /**
   * Full equality adds rowId on top of equalsIgnoreRowId, so a saved tracker and an unsaved copy
   * with the same state are not equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (!equalsIgnoreRowId(obj)) {
      return false;
    }
    if (obj == null) {
      return false;
    }
    RssTracker other = (RssTracker) obj;
    if (rowId != other.rowId)
      return false;
    return true;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((channelSource == null) ? 0 : channelSource.hashCode());
    result = prime * result + ((itemId == null) ? 0 : itemId.hashCode());
    result = prime * result + ((member == null) ? 0 : member.hashCode());
    result = prime * result + (int) (rowId ^ (rowId >>> 32));
    result = prime * result + (articleRead ? 1231 : 1237);
    return result;
  }

  /**
   * Adds the read state to the key comparison: the same item in different states is not equal
   * here.
   */
  public boolean equalsIgnoreRowId(Object obj) {
    if (!equalsIgnoreRowIdAndState(obj)) {
      return false;
    }
    if (obj == null) {
      return false;
    }
    RssTracker other = (RssTracker) obj;
    if (articleRead != other.articleRead)
      return false;
    return true;
  }

  /**
   * Key comparison only: channel source, item id and member, each null-safe.
   */
  public boolean equalsIgnoreRowIdAndState(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    RssTracker other = (RssTracker) obj;
    if (channelSource == null) {
      if (other.channelSource != null)
        return false;
    }
    else if (!channelSource.equals(other.channelSource))
      return false;
    if (itemId == null) {
      if (other.itemId != null)
        return false;
    }
    else if (!itemId.equals(other.itemId))
      return false;
    if (member == null) {
      if (other.member != null)
        return false;
    }
    else if (!member.equals(other.member))
      return false;
    return true;
  }
}
