/*
 * Gives each photo size an integer id and pixel dimensions taken from channel properties named
 * after its prefix. getPhotoSize finds a constant by its id, which differs from the declaration
 * order.
 */
package com.daldator.jcms;

public enum PhotoSize {

  ICON(4, "memberphoto.icon"),
  TINY(0, "memberphoto.tiny"),
  SMALL(1, "memberphoto.small"),
  NORMAL(2, "memberphoto.normal"),
  LARGE(3, "memberphoto.large");

  private int id;

  private int width;

  private int height;

  private PhotoSize(int id, String prop) {
    this.id = id;
    // Width and height are read once, when each constant is built, from "<prop>.width" and
    // "<prop>.height"; a missing property leaves -1.
    this.width = Channel.getChannel().getIntegerProperty(prop+".width", -1);
    this.height = Channel.getChannel().getIntegerProperty(prop+".height", -1);
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  /**
   * Matches the declared id, so 0 gives TINY and 4 gives ICON; values outside 0..4 give null.
   */
  public static PhotoSize getPhotoSize(int size) {
    for(PhotoSize ps : PhotoSize.values()) {
      if(ps.id == size) {
        return ps;
      }
    }
    return null;
  }
}
