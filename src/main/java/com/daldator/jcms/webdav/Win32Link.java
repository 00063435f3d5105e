/*
 * Builds the bytes of a Windows shortcut (.lnk) in memory and returns them or writes them to a
 * file. Settings are held in fields changed through setters. setWebfolder and setWebfile fill an
 * ordered list of item ids that walks from My Computer and Web Folders down through one entry per
 * URL folder, plus an optional file entry. buildBuffer writes, in order, a fixed header, the id
 * list with its total length, then each non-null string. getBytes and save both call buildBuffer,
 * so the same state can be serialized any number of times.
 */
package com.daldator.jcms.webdav;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 *  This class implements a Windows shortcut creation.
 */
public class Win32Link {

  public static final String REVISION = "$Revision: 27753 $";
  
  /**
   * Written as the first int of the buffer. The fixed header that buildBuffer writes before the id
   * list adds up to the same 76 bytes, counting ints as 4 bytes and longs as 8:
   * 4+16+4+4+3*8+4*4+2*4.
   */
  private static final int    HEAD                     = 0x4C;
  private static final byte[] LNK_GUID                 = { 0x01, 0x14, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xC0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x46 };
  private final byte[]        MY_COMP_GUID             = { (byte) 0xe0, 0x4f, (byte) 0xd0, 0x20, (byte) 0xea, 0x3a, 0x69, 0x10, (byte) 0xa2, (byte) 0xd8, 0x08,
      0x00, 0x2b, 0x30, 0x30, (byte) 0x9d                                };
  private final byte[]        WEB_GUID                 = {0x00, (byte)0xDF, (byte)0xEA, (byte)0xBD, 0x65, (byte)0xC2, (byte)0xD0, 0x11, (byte)0xBC, (byte)0xED, 0x00, (byte)0xA0, (byte)0xC9, 0x0A, (byte)0xB5, 0x0F};
  private static final byte[] MAGIC_WEBFOLDERBYTES = { 0x4c, 0x50, 0x00, 0x22, 0x42, 0x57, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
      0x00, 0x00, 0x00, 0x00, 0x10, 0x00, 0x00, 0x00                      };
  private static final byte[] MAGIC_WEBFILEBYTES = { 0x4C, 0x50, 0x00, 0x22, 0x42, 0x57, (byte)0x80, 0x4C, 0x70, 0x48, 0x54, 0x3E,
      (byte) 0xC3, 0x01, 0x00, 0x6A, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0x80, 0x00, 0x00, 0x00     };

  /**
   * These are bit positions, not masks: setBit shifts 1 left by the value, so SC_FOR_NT5 (7)
   * becomes 0x80 in the header bits.
   */
  private static final int SC_IS_FILE_OR_FOLDER = 0x01;

  private static final int SC_HAS_DESCRIPTION       = 0x02;
  private static final int SC_HAS_RELATIVE_PATH     = 0x03;
  private static final int SC_HAS_WORKING_DIRECTORY = 0x04;
  private static final int SC_HAS_COMMAND_LINE_ARGS = 0x05;
  private static final int SC_HAS_CUSTOM_ICON       = 0x06;
  private static final int SC_FOR_NT5               = 0x07;

  public static final int FA_READ_ONLY      = 0x00;
  public static final int FA_HIDDEN         = 0x01;
  public static final int FA_SYSTEM         = 0x02;
  public static final int FA_DIRECTORY      = 0x04;
  public static final int FA_ARCHIVE        = 0x05;
  public static final int FA_ENCRYPTED      = 0x06;
  public static final int FA_NORMAL         = 0x07;
  public static final int FA_TEMPORARY      = 0x08;
  public static final int FA_SPARSE         = 0x09;
  public static final int FA_REPARSE        = 0x0A;
  public static final int FA_COMPRESSED     = 0x0B;
  public static final int FA_OFFLINE        = 0x0C;

  public static final int SW_HIDE            = 0x00;
  public static final int SW_NORMAL          = 0x01;
  public static final int SW_SHOWMINIMIZED   = 0x02;
  public static final int SW_SHOWMAXIMIZED   = 0x03;
  public static final int SW_SHOWNOACTIVATE  = 0x04;
  public static final int SW_SHOW            = 0x05;
  public static final int SW_MINIMIZE        = 0x06;
  public static final int SW_SHOWMINNOACTIVE = 0x07;
  public static final int SW_SHOWNA          = 0x08;
  public static final int SW_RESTORE         = 0x09;
  public static final int SW_SHOWDEFAULT     = 0x0A;

  public static final int VF_LOCAL=0x00;
  public static final int VF_NETWORK=0x01;

  /**
   * getSize must equal getBytes().length, because buildBuffer writes the sum of the sizes as the
   * list length before it writes the bytes themselves.
   */
  public interface ItemID {
    char getSize();

    byte[] getBytes();
  }

  public class MyComputerId implements ItemID {
    public char getSize() {
      // 20 bytes in all: the 2-byte size char, the 2-byte 0x501F marker and the 16-byte GUID, as
      // written by getBytes.
      return (char) (MY_COMP_GUID.length + 2 + 2);
    }

    public final byte[] getBytes() {
      char size = getSize();
      ByteBuffer bb = new ByteBuffer(size);

      bb.putChar(size);
      bb.putChar((char) 0x501F);
      bb.putBytes(MY_COMP_GUID);

      return bb.getBytes();
    }
  }

  public class WebFoldersId implements ItemID {
    public char getSize() {
      return (char) (WEB_GUID.length + 2 + 2);
    }

    public byte[] getBytes() {
      char size = getSize();
      ByteBuffer bb = new ByteBuffer(size);

      bb.putChar(size);
      // Same 20-byte layout as MyComputerId, with '.' as the 2-byte marker.
      bb.putChar('.');
      bb.putBytes(WEB_GUID);

      return bb.getBytes();
    }
  }

  /**
   * Being an inner class, getSize and getBytes read the enclosing link's unicode flag when they
   * are called, so calling setUnicode after the id is added still changes its size and encoding.
   */
  public class URLFolderId implements ItemID {
    private String displayName;
    private String URL;
    
    public URLFolderId(String displayName,String url) {
      this.displayName=displayName;
      URL=url;
    }
    
    public char getSize() {
      return (char) (MAGIC_WEBFOLDERBYTES.length+getBSTRSize(displayName)+getBSTRSize(URL)+4 + 2);
    }

    public byte[] getBytes() {
      char size = getSize();
      ByteBuffer bb = new ByteBuffer(size);
      
      bb.putChar(size);
      bb.putBytes(MAGIC_WEBFOLDERBYTES);
      bb.putBSTR(displayName,unicode);
      bb.putBSTR(URL,unicode);
      bb.putInt(0);

      return bb.getBytes();
    }

  }
  
  
  /**
   * Same layout as URLFolderId but with its own 26-byte prefix; setWebfile appends it as the last
   * id.
   */
  public class URLFileId implements ItemID {
    private String displayName;
    private String URL;
    
    public URLFileId(String displayName,String url) {
      this.displayName=displayName;
      URL=url;
    }
    
    public char getSize() {
      return (char) (MAGIC_WEBFILEBYTES.length+getBSTRSize(displayName)+getBSTRSize(URL)+4 + 2);
    }

    public byte[] getBytes() {
      char size = getSize();
      ByteBuffer bb = new ByteBuffer(size);
      
      bb.putChar(size);
      bb.putBytes(MAGIC_WEBFILEBYTES);
      bb.putBSTR(displayName,unicode);
      bb.putBSTR(URL,unicode);
      bb.putInt(0);

      return bb.getBytes();
    }
  }
  
  
  private int      fileAttibutes;
  private long     createTime;
  private long     modifiedTime;
  private long     lastAccessTime;
  private int      fileLength;
  private int      iconNumber;
  /**
   * Written unchanged as an int; the SW_ constants are the values offered for it.
   */
  private int      showWindow = SW_NORMAL;
  private int      hotKey;
  private String   description;
  private String   relativePath;
  private String   workingDirectory;
  private String   commandlineArgs;
  private String   iconFile;
  /**
   * Makes every BSTR use 2 bytes per character (see getBSTRSize) and sets bit SC_FOR_NT5 in the
   * header; the constructor sets it true.
   */
  private boolean  unicode;
  /**
   * Written in insertion order, and addItemId only appends.
   */
  private Vector<ItemID>   itemIds;
  /**
   * When false, bit SC_IS_FILE_OR_FOLDER is cleared; setWebfolder sets it false.
   */
  private boolean  isfileFolder;
  

  public Win32Link() {
    // All three times start at the current time in milliseconds and are written as stored;
    // setWebfolder resets them to zero.
    createTime = System.currentTimeMillis();
    modifiedTime = createTime;
    lastAccessTime = createTime;
    unicode=true;
    isfileFolder=true;
    itemIds = new Vector<ItemID>();
  }
  
  public void setWebfolder(String linkName, String path,String baseUrl) {
    // Item ids: My Computer, Web Folders, the base URL folder,
    // then one folder id per path segment below the base URL.
    isfileFolder=false;
    createTime=0;
    modifiedTime=0;
    lastAccessTime=0;
    
    // Nothing clears itemIds, so calling this twice appends a second full set of ids.
    addItemId(new MyComputerId());
    addItemId(new WebFoldersId());
    addItemId(new URLFolderId(linkName,baseUrl));
    
    // Drops as many leading characters as baseUrl has, without checking that they match it; a path
    // shorter than baseUrl throws StringIndexOutOfBoundsException.
    path=path.substring(baseUrl.length());
    
    while(path.startsWith("/")) {
      path=path.substring(1);
    }
    
    StringBuffer currentPath=new StringBuffer(baseUrl);
    int firstSlash;
    
    while(((firstSlash=path.indexOf('/'))>=0)||(path.length()>0)) {
      String local;
      // A slash at index 0, left by a doubled slash, falls to the else branch, which takes the
      // whole rest, slash included, as one segment.
      if(firstSlash>0) {
        local=path.substring(0,firstSlash);
        path=path.substring(firstSlash+1);
      } else {
        local=path;
        path="";
      }
      
      currentPath.append('/');
      currentPath.append(local);
      
      addItemId(new URLFolderId(local,currentPath.toString()));
    }
    
  }

  public void setWebfile(String linkName, String path,String baseUrl) {
    // Same item ids as the parent folder, followed by a file id for the file itself
    int sep=path.lastIndexOf("/");
    String folderPath;
    String filePath;
    
    if(sep>=0) {
      folderPath=path.substring(0,sep+1);
      filePath=path.substring(sep+1);
      setWebfolder(linkName,folderPath,baseUrl);
      // A path that ends in '/' yields only the folder ids. Otherwise the file id gets the last
      // segment as its name and the full path as its URL.
      if(sep<path.length()-1) {
        addItemId(new URLFileId(filePath,path));        
      }
    }
  }

  private byte[] buildBuffer() {
    ByteBuffer bb = new ByteBuffer(4096);
    
    // Add header
    bb.putInt(HEAD);

    // Add link guid
    bb.putBytes(LNK_GUID);
    
    // Add the header bits
    int headerBits=1;
    // Bit 0 is always set because headerBits starts at 1; each call sets or clears one bit. With
    // the constructor defaults and no strings set the value is 1|2|0x80 = 0x83; after setWebfolder
    // it is 0x81.
    headerBits=setBit(headerBits, SC_IS_FILE_OR_FOLDER, isfileFolder);
    headerBits=setBit(headerBits, SC_HAS_DESCRIPTION, (description != null));
    headerBits=setBit(headerBits, SC_HAS_RELATIVE_PATH, (relativePath != null));
    headerBits=setBit(headerBits, SC_HAS_WORKING_DIRECTORY, (workingDirectory != null));
    headerBits=setBit(headerBits, SC_HAS_COMMAND_LINE_ARGS, (commandlineArgs != null));
    headerBits=setBit(headerBits, SC_HAS_CUSTOM_ICON, (iconFile != null));
    headerBits=setBit(headerBits, SC_FOR_NT5, unicode);
    bb.putInt(headerBits);
    
    // Add the file attibutes
    bb.putInt(fileAttibutes);
    
    // Add times
    bb.putLong(createTime);
    bb.putLong(modifiedTime);
    bb.putLong(lastAccessTime);
    
    bb.putInt(fileLength);
    bb.putInt(iconNumber);
    bb.putInt(showWindow);
    bb.putInt(hotKey);

    // Add 2 empty int
    bb.putInt(0);
    bb.putInt(0);
    
    // ItemIds
    char r = 2;
    for (int i = 0; i < itemIds.size(); i++) {
      r+=itemIds.get(i).getSize();
    }
    bb.putChar(r);
    
    for (int i = 0; i < itemIds.size(); i++) {
      bb.putBytes(itemIds.get(i).getBytes());
    }

    bb.putChar((char) 0);
    
    // Each string is written only when it is non-null, in the same order as the header bits, so
    // those bits tell which strings follow.
    if (description!=null) bb.putBSTR(description,unicode);
    if (relativePath!=null) bb.putBSTR(relativePath,unicode);
    if (workingDirectory!=null) bb.putBSTR(workingDirectory,unicode);
    if (commandlineArgs!=null) bb.putBSTR(commandlineArgs,unicode);
    if (iconFile!=null) bb.putBSTR(iconFile,unicode);
    
    bb.putInt(0);
    
    return bb.getBytes();
  }
  
  public void load(String file) throws IOException {
    load(new File(file));
  }
  
  public void load(File file) throws IOException {
  }
  
  public void save(String file) throws IOException {
    save(new File(file));
  }
  
  public void save(File file) throws IOException {
    // FileOutputStream replaces any existing file, and the finally block closes the stream even
    // when write throws.
    FileOutputStream os=new FileOutputStream(file);
    try {
      os.write(buildBuffer());
    } finally {
      os.close();
    }
  }

  public byte[] getBytes() {
    return buildBuffer();
  }
  
  /**
   * Example: setBit(1, 7, true) returns 0x81; setBit(0x83, 1, false) returns 0x81.
   */
  private int setBit(int old, int pos, boolean status) {
    if (status) {
      return old | (1 << (pos));
    } else {
      return old & (~(1 << (pos)));
    }
  }
  
  /**
   * Null counts as 0 bytes. Otherwise the size is length+1 characters at 2 bytes each when unicode
   * is set (else 1 byte each), plus 2 more: "abc" gives 10 with unicode and 6 without.
   */
  private int getBSTRSize(String in) {
    int r = 0;
    
    if (in!=null) {
      r = in.length();
      r++;
      if (unicode) {
        r*=2;
      }
      r+=2;
    }
    
    return r;
  }
  
  public String getCommandlineArgs() {
    return commandlineArgs;
  }
  
  public long getCreateTime() {
    return createTime;
  }
  
  public String getDescription() {
    return description;
  }
  
  public int getFileAttibutes() {
    return fileAttibutes;
  }
  
  public int getFileLength() {
    return fileLength;
  }
  
  public int getHotKey() {
    return hotKey;
  }
  
  public String getIconFile() {
    return iconFile;
  }
  
  public int getIconNumber() {
    return iconNumber;
  }
  
  public long getLastAccessTime() {
    return lastAccessTime;
  }
  
  public long getModifiedTime() {
    return modifiedTime;
  }
  
  public String getRelativePath() {
    return relativePath;
  }
  
  public int getShowWindow() {
    return showWindow;
  }
  
  public String getWorkingDirectory() {
    return workingDirectory;
  }
  
  public void setCommandlineArgs(String commandlineArgs) {
    this.commandlineArgs = commandlineArgs;
  }
  
  public void setCreateTime(long createTime) {
    this.createTime = createTime;
  }
  
  public void setDescription(String description) {
    this.description = description;
  }
  
  public void setFileAttibutes(int fileAttibutes) {
    this.fileAttibutes = fileAttibutes;
  }
  
  public void setFileLength(int fileLength) {
    this.fileLength = fileLength;
  }
  
  public void setHotKey(int hotKey) {
    this.hotKey = hotKey;
  }
  
  public void setIconFile(String iconFile) {
    this.iconFile = iconFile;
  }
  
  public void setIconNumber(int iconNumber) {
    this.iconNumber = iconNumber;
  }
  
  public void setLastAccessTime(long lastAccessTime) {
    this.lastAccessTime = lastAccessTime;
  }
  
  public void setModifiedTime(long modifiedTime) {
    this.modifiedTime = modifiedTime;
  }
  
  public void setRelativePath(String relativePath) {
    this.relativePath = relativePath;
  }
  
  public void setShowWindow(int showWindow) {
    this.showWindow = showWindow;
  }
  
  public void setWorkingDirectory(String workingDirectory) {
    this.workingDirectory = workingDirectory;
  }
  
  public boolean getUnicode() {
    return unicode;
  }

  public void setUnicode(boolean unicode) {
    this.unicode = unicode;
  }
  
  /**
   * The order of calls is the order in which buildBuffer writes the ids.
   */
  public void addItemId(ItemID in) {
    itemIds.add(in);
  }

}
