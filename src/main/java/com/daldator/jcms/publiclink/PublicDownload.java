package com.daldator.jcms.publiclink;

import com.daldator.jcms.Data;
import com.daldator.jcms.db.DBData;

/**
 * This class represents a public download. This object memorizes who and when
 * downloaded a public download.
 */
public class PublicDownload extends Data implements DBData {

  public static final String PUBLICLINKID_FIELD = "publicLinkId";
  
  protected transient PublicLink publicLink;

  protected transient String publicLinkId;

  String ip;

  /**
   * Current public link
   */
  public PublicLink getPublicLink() {
    return publicLink;
  }

  /**
   * @see PublicDownload#getPublicLink()
   */
  public void setPublicLink(PublicLink cal) {
    // The id is cleared so that the id is read from the link object.
    this.publicLinkId = null;
    this.publicLink = cal;
  }

  public String getPublicLinkId() {
    // When no link object is held, the stored id is returned.
    if (publicLink == null) {
      return publicLinkId;
    }
    return publicLink.getId();
  }

  public void setPublicLinkId(String calId) {
    this.publicLinkId = calId;
    // Setting the id also resolves the link. If the lookup returns null, the stored id is still
    // kept.
    this.publicLink = channel.getData(PublicLink.class, calId);
  }

  public String getIp() {
    return ip;
  }

  public void setIp(String string) {
    ip = string;
  }

}
