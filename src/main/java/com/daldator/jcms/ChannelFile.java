package com.daldator.jcms;

import java.io.File;
import java.util.Comparator;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extension of {@link java.io.File} useful when managing files inside a Channel. If you want to display {@link java.io.File} using jsp tag
 * and/or template, be sure to create {@link ChannelFile}.<br>
 *
 */
public class ChannelFile extends File {

  public static final String REVISION = "$Revision: 24265 $";
  public static final String FOLDER = "folder";
  public static final String DEFAULT = "default";
  public static final String UNKNOWN_TYPE = "?";
  public static final String MIME = "file-chooser.mime.";
  public static final String ICON = "file-chooser.icon.";
  public static final String PROP = "file-chooser.prop.";
  public static final String BYTE_EXT = "file-chooser.byte";
  /**
   * Set from Channel.getChannel() by every constructor.
   */
  protected Channel channel;

  /**
   * Constructor of {@link ChannelFile}. Use <code>Channel.getChannel()</code> as Channel instance.
   */
  public ChannelFile(String pathname) {
    super(pathname);
    channel = Channel.getChannel();
  }

  /**
   * Constructor of {@link ChannelFile}. Use <code>Channel.getChannel()</code> as Channel instance.
   */
  public ChannelFile(String parent, String child) {
    super(parent, child);
    channel = Channel.getChannel();
  }

  /**
   * Constructor of {@link ChannelFile}. Use <code>Channel.getChannel()</code> as Channel instance.
   */
  public ChannelFile(File parent, String child) {
    super(parent, child);
    channel = Channel.getChannel();
  }

  /**
   * Return the length of the file expressed in byte, Kb or Mb. The exact number is rounded when doing so.
   *
   * @example return 33 M Byte
   */
  public String getLengthToString() {
    // Integer division drops the remainder: 2,097,151 bytes gives "1 M", 1,023 bytes falls through
    // to the plain byte count.
    String byt = JcmsUtil.glpd(BYTE_EXT);
    long len = length() / (1024L * 1024L);
    if (len > 0) {
      return len + " M" + byt;
    }
    len = length() / 1024L;
    if (len > 0) {
      return len + " k" + byt;
    }
    return length() + " " + byt;
  }

  /**
   * Return the icon path for this file.
   */
  public String getIconPath() {
    if (isDirectory()) {
      // Directories read the folder icon property with no fallback, unlike files.
      return channel.getProperty(ICON + FOLDER);
    }

    String defValue = channel.getProperty(ICON + DEFAULT);
    // Unknown types fall back to the default icon property.
    return channel.getProperty(ICON + getType(), defValue);
  }

  /**
   * Return the extension of this file: jpeg, jpg, html, doc, etc...
   */
  public String getExt() {
    // Examples: "a.tar.gz" gives "gz", "README" and "name." give "", ".htaccess" gives "htaccess".
    String ext = "";
    String name = getName();
    int p = name.lastIndexOf(".");
    if (p != -1) {
      ext = name.substring(p + 1);
    }
    return ext;
  }

  /**
   * Is the mime type of this file an image type?
   */
  public boolean isImage() {
    if (isDirectory()) {
      return false;
    }
    // Depends on the MIME property values starting with "image" for pictures; unknown types ("?")
    // never match.
    return (getType().startsWith("image"));
  }

  /**
   * Return the mime type for this file.
   */
  public String getType() {
    if (isDirectory()) {
      // Directories get a localized folder label, not a MIME property.
      return JcmsUtil.glpd(PROP + FOLDER);
    }
    // Lower-cased so "PHOTO.JPG" and "photo.jpg" resolve through the same property key.
    return channel.getProperty(MIME + getExt().toLowerCase(), UNKNOWN_TYPE);
  }

  /**
   * Return the last modified Date for this file.
   */
  public Date getLastModified() {
    return new Date(lastModified());
  }

  public String getChannelRelativePath() {
    return Channel.getChannel().getRelativePath(this);
  }

  public Channel getChannel() {
    return channel;
  }

  // ---
  // --- All comparators -------------------------------------------------------------------------------------
  // ---

  /**
   * Return a comparator based on the file name.
   */
  public static Comparator getNameComparator() {
    return new Comparator() {
      @Override
      public int compare(Object o1, Object o2) {
        // Both arguments must be ChannelFile instances, or the cast throws ClassCastException.
        return ((ChannelFile) o1).getName().compareTo(((ChannelFile) o2).getName());
      }
    };
  }

  /**
   * Return a comparator based on the file size.
   */
  public static Comparator getSizeComparator() {
    return new Comparator() {
      @Override
      public int compare(Object o1, Object o2) {
        return new Long(((ChannelFile) o1).length()).compareTo(new Long(((ChannelFile) o2).length()));
      }
    };
  }

  /**
   * Return a comparator based on the last modified date.
   */
  public static Comparator getModifiedComparator() {
    return new Comparator() {
      @Override
      public int compare(Object o1, Object o2) {
        return new Long(((ChannelFile) o1).lastModified()).compareTo(new Long(((ChannelFile) o2).lastModified()));
      }
    };
  }

  /**
   * Return a comparator based on the MIME type.
   */
  public static Comparator getTypeComparator() {
    return new Comparator() {
      @Override
      public int compare(Object o1, Object o2) {
        // Directories sort by their folder label, unknown files by "?".
        return ((ChannelFile) o1).getType().compareTo(((ChannelFile) o2).getType());
      }
    };
  }

  // ---
  // --- Generic static methods ------------------------------------------------------------------------------
  // ---

  /**
   * Return a compact version of the String passed in argument: the middle of the String is replaced by "..." so that it
   * is shortened to about <code>maxSize</code> characters.
   *
   * @param maxSize Maximum size.
   * @param in input String to compact-ize
   * @return Compacted String.
   */
  public static String compactFile(int maxSize, String in) {
    // Input must be non-null.
    int len = in.length();
    if (len <= maxSize) {
      return in;
    }
    // Keeps num characters from each end: maxSize 10 on a 20-char string gives 3 + "..." + 3 = 9
    // chars. Below maxSize 5 the result is just "...".
    int num = (maxSize - 3) / 2;
    StringBuffer res = new StringBuffer(maxSize);
    for (int i = 0; i < num; i++) {
      res.append(in.charAt(i));
    }
    res.append("...");
    for (int i = len - num; i < len; i++) {
      res.append(in.charAt(i));
    }
    return res.toString();
  }

  /**
   * Return a new File that represent a copy of the given file, the name will be: <i>copyName[n]_fileName</i>.
   *
   * @param file File: copy the name of this file.
   * @param copyName Prefix to scan in order to find how many times this file was multiplied.
   * @return Formated File: example copy[1]_fileName.jpg
   */
  public static File getCopyOfFile(File file, String copyName) {
    int current = 0;

    String fileName;
    // Only a name of the form copyName[n]_rest is treated as a previous copy.
    Matcher m = Pattern.compile(Pattern.quote(copyName) + "\\[(\\d+)\\]_(.*)").matcher(file.getName());
    if (m.matches()) {
      // The number between the [ ], increased by 1 for the copy; the rest is the original file name.
      current = Integer.parseInt(m.group(1)) + 1;
      fileName = m.group(2);
    } else {
      fileName = file.getName();
    }
    // First copy of "photo.jpg" with copyName "copy" is "copy[0]_photo.jpg"; a copy of that is
    // "copy[1]_photo.jpg".
    File newFile = new File(file.getParent(), copyName + "[" + current + "]_" + fileName);

    if (newFile.exists()) {
      // Recurses on the taken name, so the counter climbs until a free name is found in the same
      // directory.
      return getCopyOfFile(newFile, copyName);
    }

    return newFile;
  }

}
