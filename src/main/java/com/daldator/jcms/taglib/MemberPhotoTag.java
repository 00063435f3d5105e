/*
 * Renders a member's photo by including the "memberphoto" resource through IncludeTag, unless
 * another resource was set. doStartTag renders nothing when no member is set. setContext copies
 * every tag attribute into the context map under its own name for the resource to read. clean()
 * restores the same defaults as the field initialisers, so a reused instance starts fresh.
 */
package com.daldator.jcms.taglib;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.jcms.PhotoSize;
import com.daldator.jcms.Size;

import java.util.Map;

import javax.servlet.jsp.JspException;

/**
 * <p>
 * Title: MemberPhotoTag
 * </p>
 * <p>
 * Description: Insert a resource which shows a member photo and a link to her
 * member file. If you want to show a default or "empty" image if there is no
 * photo, you should set in the properties : "memberphoto.default"
 * "jcms/no-photo.png"
 * </p>
 */

public class MemberPhotoTag extends IncludeTag {

  private static Channel channel = Channel.getChannel();

  private static final long serialVersionUID = 1L;

  public static final String REVISION = "$Revision: 135607 $";

  private Member member;
  private Size size;
  private String sizeProperty;
  /**
   * -1 marks a width or height that was not given.
   */
  private int width = -1, height = -1;
  private String alt;
  private String css;
  private String htmlAttributes;
  private Data linkData;
  private boolean showStatus = true;
  private PhotoSize photoSize;
  private boolean link = true;
  private boolean addFullNameAsAlt = false;
  private boolean focusable = true;

  /**
   * Calls super.clean() first, then resets each field to its initial value.
   */
  public void clean() {
    super.clean();
    member = null;
    alt = null;
    css = null;
    htmlAttributes = null;
    linkData = null;
    size = null;
    sizeProperty = null;
    width = -1;
    height = -1;
    showStatus = true;
    photoSize = null;
    link = true;
    addFullNameAsAlt = false;
    focusable = true;
  }

  /**
   * Parent entries go in first, so any same-named key is overwritten here; width and height are
   * boxed, so the resource sees -1 when none was given.
   */
  public void setContext(Map<String, Object> context, String usageName) {
    super.setContext(context, usageName);
    context.put("member", member);
    context.put("alt", alt);
    context.put("css", css);
    context.put("htmlAttributes", htmlAttributes);
    context.put("linkData", linkData);
    context.put("size", size);
    context.put("sizeProperty", sizeProperty);
    context.put("photoSize", photoSize);
    context.put("width", width);
    context.put("height", height);
    context.put("showStatus", showStatus);
    context.put("link", link);
    context.put("addFullNameAsAlt", addFullNameAsAlt);
    context.put("focusable", focusable);
  }

  public int doStartTag() throws JspException {
    // Only display resource if there is an associated Member
    if (member == null) {
      // Returns before super.doStartTag(), so no resource is included at all.
      return SKIP_BODY;
    }

    if (getResource() == null) {
      setResource("memberphoto");
    }
    return super.doStartTag();
  }

  public Member getMember() {
    return member;
  }

  public void setMember(Member memb) {
    this.member = memb;
  }

  /**
   * Returns the Size built by setSize or setSizeProperty, not the PhotoSize value.
   */
  public Size getPhotoSize() {
    return size;
  }

  public void setSize(PhotoSize value) {
    // value must be non-null because equals is called on it; ICON size hides the member status.
    if (value.equals(PhotoSize.ICON)) {
      setShowStatus(false);
    }
    // Both size and photoSize are recorded, so the resource sees the named size and its
    // dimensions.
    size = new Size(value.getWidth(), value.getHeight());
    photoSize = value;
  }

  public void setSizeProperty(String sizeProperty) {
    // For sizeProperty "x", this reads channel properties "x.width" and "x.height"; a missing one
    // gives -1. photoSize is not changed here.
    int sizeWidth = channel.getIntegerProperty(sizeProperty + ".width", -1);
    int sizeHeight = channel.getIntegerProperty(sizeProperty + ".height", -1);
    this.size = new Size(sizeWidth, sizeHeight);
    this.sizeProperty = sizeProperty;
  }

  public String getAlt() {
    return alt;
  }

  public void setAlt(String alt) {
    this.alt = alt;
  }

  public String getCss() {
    return css;
  }

  public void setCss(String css) {
    this.css = css;
  }

  public String getHtmlAttributes() {
    return htmlAttributes;
  }

  public void setHtmlAttributes(String htmlAttributes) {
    this.htmlAttributes = htmlAttributes;
  }

  public Data getLinkData() {
    return linkData;
  }

  public void setLinkData(Data data) {
    this.linkData = data;
  }

  public int getWidth() {
    return width;
  }

  /**
   * Add the full name of the user as alternative text to the image.
   * 
   * Set to false by default.
   */
  public void setAddFullNameAsAlt(boolean addFullNameAsAlt) {
    this.addFullNameAsAlt = addFullNameAsAlt;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public int getHeight() {
    return height;
  }

  public void setHeight(int height) {
    this.height = height;
  }

  public boolean isShowStatus() {
    return showStatus;
  }

  public void setShowStatus(boolean showStatus) {
    this.showStatus = showStatus;
  }

  public boolean isLink() {
    return link;
  }

  public void setLink(boolean link) {
    this.link = link;
  }

  public void setFocusable(boolean focusable) {
    this.focusable = focusable;
  }
}
