package com.daldator.jcms.uicomponent.contactchannel;

/**
 * A contact channel of the member profiles (phone, chat...), read from the properties
 * "jcmsplugin.esn.profile.full.contact.{id}.": the JSP displaying it, its image and its index in
 * the list. Channels are sorted by index, then by id.
 *
 * @see MemberContactChannelsManager
 */
public class MemberContactChannel implements Comparable<MemberContactChannel> {

  private String id;

  /** Rank of the channel; channels without index come last. */
  private int index = Integer.MAX_VALUE;

  private String jsp;

  private String image;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public int getIndex() {
    return index;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  public String getJsp() {
    return jsp;
  }

  public void setJsp(String jsp) {
    this.jsp = jsp;
  }

  public String getImage() {
    return image;
  }

  public void setImage(String image) {
    this.image = image;
  }

  @Override
  public int compareTo(MemberContactChannel other) {
    int diff = Integer.compare(index, other.index);
    if (diff != 0) {
      return diff;
    }
    if (id == null) {
      return other.id == null ? 0 : -1;
    }
    return other.id == null ? 1 : id.compareTo(other.id);
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof MemberContactChannel && compareTo((MemberContactChannel) obj) == 0;
  }

  @Override
  public int hashCode() {
    return 31 * index + (id == null ? 0 : id.hashCode());
  }

  @Override
  public String toString() {
    return "MemberContactChannel[id=" + id + ", index=" + index + ", jsp=" + jsp + ", image=" + image + "]";
  }

}
