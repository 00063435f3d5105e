/*
 * Backs a browser file chooser over the channel's upload directory. Request setters fill subdir,
 * selectedItem, newItem, query and the sort options. executeQuery then calls the toolbar action
 * named by query through reflection; that action works on the file system and returns JavaScript
 * text for the client frames. Every path is built by joining root, subdir and an item name, so the
 * path setters reject values containing ".." before any action sees them. The bean getters list
 * the folders and files of the current directory in the chosen order and walk the whole folder
 * tree under root.
 */
package com.daldator.jcms.handler;

import com.daldator.io.IOUtil;
import com.daldator.jcms.ChannelFile;
import com.daldator.util.ReverseComparator;
import com.daldator.util.ServletUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Holds one request's state in its fields. Each toolbar action reports problems as top.alert
 * calls, plus top.reinit when the current directory itself is unusable.
 */
public class FileHandler extends JcmsFormHandler {

  // --- Constant(s) -----------------------------------------------------------

  public static final String REVISION = "$Revision: 20548 $";

  private static final Logger logger = Logger.getLogger(FileHandler.class);

  // --- Variable(s) -----------------------------------------------------------

  static final char FILE_SEPARATOR = File.separatorChar;

  static final boolean UP = true;

  static final boolean DOWN = false;

  /**
   * Upload directory of the channel, resolved once in the constructor; every listed, created,
   * pasted or deleted path starts from it.
   */
  public String root = null;

  /**
   * subdir is the current directory relative to root, where "" means root itself; selectedItem is
   * an entry name inside it; query is the name of the action method to run.
   */
  String subdir = "", selectedItem = "", query = "";

  /**
   * Relative name used by addFolder, renameItem and the paste actions; null when absent or
   * rejected by pathIsOk.
   */
  String newItem = null;

  /**
   * true keeps the comparator's natural order, false wraps it in ReverseComparator.
   */
  boolean sort = true;

  /**
   * Only "name", "size", "type" and "modified" pick a comparator in getChannelFileComparator.
   */
  String sortAttr = "name";

  public FileHandler() {
    // Created below with any missing parents if absent, so listing and tree building always have a
    // directory to start from.
    root = channel.getUploadPath("/");

    // Logs.
    if (logger.isInfoEnabled()) {
      logger.debug("root = " + root);
    }

    // If root does not exist we create it.
    if (!(new File(root)).exists()) {
      if (logger.isInfoEnabled()) {
        logger.debug("root dir does not exists, create it");
      }
      (new File(root)).mkdirs();
    }
  }

  // --- Param(s) -------------------------------------------------------------

  public String getSubdir() {
    return subdir;
  }

  public void setSubdir(String sDir) {
    // Null or empty input keeps the previous subdir. Otherwise both the raw and the decoded forms
    // must be free of "..", because decoding can produce ".." that the raw text lacks; a rejected
    // value resets subdir to root. A failing decode is logged and leaves subdir unchanged.
    if (sDir != null && !sDir.equals("")) {
      try {
        String decodedDir = ServletUtil.decodeURL(sDir);
        subdir = pathIsOk(sDir) && pathIsOk(decodedDir) ? decodedDir : "";
      } catch (Exception e) {
        logger.warn("subdirectory value", e);
      }
    }

    // Logs.
    if (logger.isDebugEnabled()) {
      logger.debug("subdir = " + subdir);
    }
  }

  public String getSelectedItem() {
    return selectedItem;
  }

  public void setSelectedItem(String sItem) {
    try {
      if (sItem != null && !sItem.equals("")) {
        String decodedItem = ServletUtil.decodeURL(sItem);
        // Same screening as setSubdir, but a rejected value clears the selection.
        selectedItem = pathIsOk(sItem) && pathIsOk(decodedItem) ? decodedItem : "";
      }
    } catch (Exception e) {
      logger.warn("selected item value", e);
    }

    // Logs.
    if (logger.isDebugEnabled()) {
      logger.debug("selectedItem = " + selectedItem);
    }
  }

  public void setNewItem(String sItem) {
    try {
      if (sItem != null && !sItem.equals("")) {
        String decodedItem = ServletUtil.decodeURL(sItem);
        // A rejected value becomes null, which the actions report as a missing item.
        newItem = pathIsOk(sItem) && pathIsOk(decodedItem) ? decodedItem : null;
      }
    } catch (Exception e) {
      logger.warn("new item value", e);
    }

    // Logs.
    if (logger.isDebugEnabled()) {
      logger.debug("newItem = " + newItem);
    }
  }

  public String getNewItem() {
    return newItem;
  }

  public void setQuery(String sQuery) {
    // Stored unchecked; executeQuery treats null and "" differently and resolves any other value
    // as a method name.
    query = sQuery;

    // Logs.
    if (logger.isDebugEnabled()) {
      logger.debug("query = " + sQuery);
    }
  }

  public String getQuery() {
    return query;
  }

  public void setSort(boolean sORt) {
    sort = sORt;

    // Logs.
    if (logger.isDebugEnabled()) {
      logger.debug("sort = " + sORt);
    }
  }

  public boolean getSort() {
    return sort;
  }

  public void setSortAttr(String sAttr) {
    sortAttr = sAttr;

    // Logs.
    if (logger.isDebugEnabled()) {
      logger.debug("sortAttr = " + sAttr);
    }
  }

  public String getSortAttr() {
    return sortAttr;
  }

  // --- Bean Getter(s) --------------------------------------------------------

  public String getRoot() {
    return root;
  }

  public Vector getFolders() {
    File currentDir = getCurrentDir();

    // null signals a missing directory, which differs from an empty listing.
    if ((currentDir == null) || (!currentDir.exists())) {
      return null;
    }

    Vector vv = getFolders(currentDir);

    // The order comes from sortAttr and sort through getChannelFileComparator.
    Collections.sort(vv, getChannelFileComparator());

    return vv;
  }

  public Vector getFiles() {
    File currentDir = getCurrentDir();

    if ((currentDir == null) || (!currentDir.exists())) {
      return null;
    }

    Vector v = getFiles(currentDir);
    Collections.sort(v, getChannelFileComparator());

    return v;
  }

  public Vector getRelativeTree() {
    Vector vv = new Vector();
    // The walk starts at root with "" as its relative name, so the first entry always stands for
    // root.
    constructTree(root, "", vv);
    return vv;
  }

  // --- Toolbar(s) methods ----------------------------------------------------

  public String getCurrentPath() {
    // Always ends with a separator so callers can append a name directly. Example: root "/up" and
    // subdir "img" give "/up/img/"; with subdir "" the result is "/up/".
    String path = root + FILE_SEPARATOR;
    if (!subdir.equals("")) {
      path += subdir + FILE_SEPARATOR;
    }
    return path;
  }

  public File getSelectedFile() {
    if (selectedItem.equals("")) {
      return null;
    }

    // The selected name is resolved inside the current directory, not under root.
    File selectedFile = new File(getCurrentPath() + selectedItem);

    // Logs.
    if (logger.isDebugEnabled()) {
      logger.debug("selectedFile = " + selectedFile);
    }

    return selectedFile;
  }

  public File getCurrentDir() {
    return new File(getCurrentPath());
  }

  // --- Query(s) --------------------------------------------------------------

  public String executeQuery() {
    if (query == null) {
      // Null means the parameter was rejected or never arrived, so the client is reset. "" yields
      // no script and no dispatch.
      return getReinitMessage(glp("msg.file-chooser.gen.error2"));
    } else if (query.equals("")) {
      return "";
    } else {
      return executeQuery(query);
    }
  }

  public String update() {
    File currentDir = getCurrentDir();

    if (currentDir == null) {
      return getReinitMessage(glp("msg.file-chooser.gen.error1", getSubdir()));
    } else if (!currentDir.exists()) {
      return getReinitMessage(glp("msg.file-chooser.gen.error1", getSubdir()));
    }
    // The only outcome is a view refresh, once the directory is confirmed to exist.
    return "updateZoom();";
  }

  public String selectItem() {
    File currentDir = getCurrentDir();

    if (currentDir == null) {
      return getReinitMessage(glp("msg.file-chooser.gen.error1", getSubdir()));
    } else if (!currentDir.exists()) {
      return getReinitMessage(glp("msg.file-chooser.gen.error1", getSubdir()));
    }

    String s = "updateZoom();";

    File selectedFile = getSelectedFile();

    // A selection that no longer resolves is cleared, so the appended updateSelect reports false
    // and later actions skip the stale name.
    if (selectedFile == null) {
      s += getAlertMessage(glp("msg.file-chooser.gen.error1", selectedItem));
      selectedItem = "";
      return s;
    } else if (!selectedFile.exists()) {
      s += getAlertMessage(glp("msg.file-chooser.gen.error1", selectedItem));
      selectedItem = "";
      return s;
    }

    return s;
  }

  public String addFolder() {
    File currentDir = getCurrentDir();

    if (currentDir == null) {
      return getReinitMessage(glp("msg.file-chooser.gen.error1", getSubdir()));
    } else if (!currentDir.exists()) {
      return getReinitMessage(glp("msg.file-chooser.gen.error1", getSubdir()));
    } else if (newItem == null) {
      return getAlertMessage(glp("msg.file-chooser.folder.error1"));
    } else {
      File folder = new File(currentDir, newItem);
      // An existing name is not overwritten: ChannelFile.getCopyOfFile supplies another File using
      // the localized copy prefix.
      if (folder.exists()) {
        folder = ChannelFile.getCopyOfFile(folder, glp("file-chooser.prop.copy-prefix"));
      }
      // mkdirs returns false if nothing was created, which includes an existing target.
      if (!folder.mkdirs()) {
        return getAlertMessage(glp("msg.file-chooser.folder.error2", newItem));
      }
      // The folder set changed, so the tree frame is redrawn as well as the view.
      return "updateZoom();top.frames['toolbarDown'].updateTree();";
    }
  }

  public String deleteItem() {
    if (selectedItem.equals("")) {
      return getAlertMessage(glp("msg.file-chooser.gen.error1", selectedItem));
    }

    File currentDir = getCurrentDir();

    if (currentDir == null) {
      return getReinitMessage(glp("msg.file-chooser.gen.error1", subdir));
    } else if (!currentDir.exists()) {
      return getReinitMessage(glp("msg.file-chooser.gen.error1", subdir));
    }
    String currentPath = getCurrentPath();

    File iDelete = new File(currentPath + selectedItem);

    if (!iDelete.exists()) {
      String s = getAlertMessage(glp("msg.file-chooser.gen.error1", selectedItem));
      selectedItem = "";
      return s;
    }

    String s = "updateZoom();";

    // Delete the selected file or folder

    Vector /* String */vDeletedItems = new Vector();
    String ddd = selectedItem;

    // Directories are recorded with their subdir-relative path in vDeletedItems.
    if (iDelete.isDirectory() && !subdir.equals("")) {
      ddd = subdir + FILE_SEPARATOR + ddd;
    }

    deleteFile(iDelete, ddd, vDeletedItems);

    s += "top.frames['toolbarDown'].updateTree();";
    // deleteFile ignores the results of File.delete, so success is judged by whether the item is
    // gone afterwards; a folder stays if any of its contents could not be removed.
    if (iDelete.exists()) {
      return s + getAlertMessage(glp("msg.file-chooser.gen.error1", selectedItem));
    }
    return s;
  }

  public String pasteItem() {
    File currentDir = getCurrentDir();
    String s = "updateZoom();";

    if ((currentDir == null) || (!currentDir.exists())) {
      return getReinitMessage(glp("msg.file-chooser.gen.error1", getSubdir()));
    }

    if (newItem == null) {
      return getAlertMessage(glp("msg.file-chooser.paste.error1"));
    }

    // Unlike the other actions, newItem here is relative to root, so the source may lie anywhere
    // under the upload directory.
    File fPaste = new File(root + FILE_SEPARATOR + newItem);

    // Check if fPaste exists
    if (!fPaste.exists()) {
      return getAlertMessage(glp("msg.file-chooser.gen.error1", newItem));
    }

    String nName = fPaste.getName();
    String currentPath = getCurrentPath();

    // The target keeps the source's name inside the current directory; a clash is resolved with a
    // copy name instead of overwriting.
    File fItem = new File(currentPath + FILE_SEPARATOR + nName);
    if (fItem.exists()) {
      fItem = ChannelFile.getCopyOfFile(fItem, glp("file-chooser.prop.copy-prefix"));
    }

    // Be sure that we are not trying to copy the fPaste dir. to one of its sub-directory.
    if (fPaste.isDirectory() && fItem.getPath().startsWith(fPaste.getPath())) {
      return getAlertMessage(glp("msg.file-chooser.paste.error4", nName));
    }

    // Manage files to paste and files copied
    Vector /* String */vPastedItems = new Vector();

    String pItem = fItem.getName();
    if (!subdir.equals("")) {
      pItem += subdir + FILE_SEPARATOR;
    }

    // The result is false if any part failed; parts already copied are left in place.
    boolean pasted = pasteFile(fPaste, fItem, pItem, vPastedItems);

    s += "top.frames['toolbarDown'].updateTree();";
    if (!pasted) {
      return s + getAlertMessage(glp("msg.file-chooser.paste.error4", nName));
    }
    return s;
  }

  /**
   * Moves an item by copying it first and deleting the source only after the whole copy succeeded,
   * so a failed copy never loses the original.
   */
  public String cutAndPasteItem() {
    File currentDir = getCurrentDir();

    if (currentDir == null) return getReinitMessage(glp("msg.file-chooser.gen.error1", getSubdir()));

    if (!currentDir.exists()) return getReinitMessage(glp("msg.file-chooser.gen.error1",
                                                          getSubdir()));
    if (newItem == null) return getAlertMessage(glp("msg.file-chooser.paste.error1"));

    File fPaste = new File(root + FILE_SEPARATOR + newItem);

    // Check if fPaste exists
    if (!fPaste.exists()) {
      return getAlertMessage(glp("msg.file-chooser.gen.error1", newItem));
    }

    String nItem = fPaste.getName();
    String currentPath = getCurrentPath();

    File fItem = new File(currentPath + FILE_SEPARATOR + nItem);
    String s = "updateZoom();";

    if (fItem.exists()) {
      fItem = ChannelFile.getCopyOfFile(fItem, glp("file-chooser.prop.copy-prefix"));
    }

    // Be sure that we are not trying to copy the fPaste dir. to one of its sub-directory.
    if (fPaste.isDirectory() && fItem.getPath().startsWith(fPaste.getPath())) {
      return getAlertMessage(glp("msg.file-chooser.paste.error4", nItem));
    }

    // Manage files to delete and files copied
    Vector /* String */vDeletedItems = new Vector();
    Vector /* String */vPastedItems = new Vector();

    String pItem = fItem.getName();
    if (!subdir.equals("")) {
      pItem += subdir + FILE_SEPARATOR;
    }

    boolean pasted = pasteFile(fPaste, fItem, pItem, vPastedItems);

    s += "top.frames['toolbarDown'].updateTree();";

    if (!pasted) {
      return s + getAlertMessage(glp("msg.file-chooser.paste.error4", nItem));
    }

    // The source is re-read and checked again before deletion, since the copy step took time.
    fPaste = new File(root + FILE_SEPARATOR + newItem);

    // Check if fPaste exists
    if (!fPaste.exists()) {
      return getReinitMessage(glp("msg.file-chooser.gen.error1", newItem));
    }

    // The source is deleted recursively; its success is not checked here.
    deleteFile(fPaste, newItem, vDeletedItems);

    s += "top.frames['toolbarDown'].updateTree();";
    return s;
  }

  public String renameItem() {
    File currentDir = getCurrentDir();

    if (currentDir == null) {
      return getReinitMessage(glp("msg.file-chooser.gen.error1", getSubdir()));
    } else if (!currentDir.exists()) {
      return getReinitMessage(glp("msg.file-chooser.gen.error1", getSubdir()));
    }

    // This local File hides the selectedItem field, which is why the name string is written
    // through this.selectedItem.
    File selectedItem = getSelectedFile();

    if (selectedItem == null) {
      this.selectedItem = "";
      return getAlertMessage(glp("msg.file-chooser.gen.error1"));
    } else if (!selectedItem.exists()) {
      this.selectedItem = "";
      return getAlertMessage(glp("msg.file-chooser.gen.error1", selectedItem.getName()));
    }

    if (newItem == null) {
      return getAlertMessage(glp("msg.file-chooser.rename.error1", selectedItem.getName()));
    }

    File newItemName = new File(getCurrentPath() + newItem);

    // Renaming never overwrites an existing entry in the current directory.
    if (newItemName.exists()) return getAlertMessage(glp("msg.file-chooser.paste.error3",
                                                         newItemName.getName()));

    String s = "updateZoom();";

    // Only a directory rename changes the tree, so only then is the tree frame refreshed.
    if (selectedItem.isDirectory()) {
      s += "top.frames['toolbarDown'].updateTree();";
    }

    if (!renameFile(selectedItem, newItemName)) return getAlertMessage(glp("msg.file-chooser.rename.error1",
                                                                           selectedItem.getName()));

    // The selection follows the item to its new name.
    this.selectedItem = newItemName.getName();

    return s;
  }

  /**
   * The sort fields are already set by their setters, so this only checks that the directory still
   * exists; the next listing picks up the new order.
   */
  public String changeSort() {
    File currentDir = getCurrentDir();

    if (currentDir == null) {
      return getReinitMessage(glp("msg.file-chooser.gen.error1", getSubdir()));
    } else if (!currentDir.exists()) {
      return getReinitMessage(glp("msg.file-chooser.gen.error1", getSubdir()));
    }

    return "";
  }

  // --- Private methods -------------------------------------------------------

  private boolean pathIsOk(String path) {
    // Checks every position for "..". Examples: "a/../b" and "a..b" give false, "a.b" gives true;
    // strings shorter than two characters always pass.
    for (int i = 0; i < path.length() - 1; i++) {
      if (path.startsWith("..", i)) {
        return false;
      }
    }
    return true;
  }

  private Comparator getChannelFileComparator() {
    Comparator comparator = null;

    if (sortAttr.equals("name")) comparator = ChannelFile.getNameComparator();
    if (sortAttr.equals("size")) comparator = ChannelFile.getSizeComparator();
    if (sortAttr.equals("type")) comparator = ChannelFile.getTypeComparator();
    if (sortAttr.equals("modified")) comparator = ChannelFile.getModifiedComparator();

    // When sortAttr matches none of the four names, the comparator stays null and is passed to
    // Collections.sort or ReverseComparator as is.
    return (sort ? comparator : (new ReverseComparator(comparator)));
  }

  private boolean renameFile(File iRename, File newName) {
    // File.renameTo returns false rather than throwing when the move fails.
    return iRename.renameTo(newName);
  }

  private boolean pasteFile(File fileToCut, File fItem, String pItem,
                            Vector /* String */vCopiedItems) {
    boolean ok = true;
    try {
      // Directories are recreated first, then each child is copied into them recursively; plain
      // files are copied by IOUtil.copyFile.
      if (fileToCut.isDirectory()) { 			// Item to copy is a directory
        if (fItem.mkdirs()) {     // Directory copied OK
          vCopiedItems.addElement(pItem);
          File[] filesToCopy = fileToCut.listFiles();
          for (int i = 0; i < filesToCopy.length; i++) {
            File subFItem = new File(fItem.getAbsolutePath() + FILE_SEPARATOR
                                     + filesToCopy[i].getName());
            String subPItem = pItem + FILE_SEPARATOR + subFItem.getName();
            // pasteFile is called before "&& ok", so every remaining child is still tried after
            // one failure while the overall result stays false.
            ok = pasteFile(filesToCopy[i], subFItem, subPItem, vCopiedItems) && ok;
          }
        } else {
          // If the target directory cannot be created, none of its contents are copied.
          ok = false;
        }
      } else { 			// Copy the files
        IOUtil.copyFile(fileToCut, fItem);
      }
    } catch (Exception e) {
      ok = false;
      logger.warn("An exception occured while pasting " + fileToCut + " to " + fItem, e);
    }
    return ok;
  }

  private void deleteFile(File iFile, String pItem, Vector /* String */vDeletedItems) {
    // Children are deleted before their parent, since File.delete removes only empty directories.
    if (iFile.isDirectory()) {
      vDeletedItems.addElement(pItem);

      // Logs.
      if (logger.isDebugEnabled()) {
        logger.debug("deleted Directory : " + pItem);
      }

      File[] filesToDelete = iFile.listFiles();
      for (int i = 0; i < filesToDelete.length; i++) {
        String subPItem = pItem + FILE_SEPARATOR + filesToDelete[i].getName();
        deleteFile(filesToDelete[i], subPItem, vDeletedItems);
      }
    }

    // Logs.
    if (logger.isDebugEnabled()) {
      logger.debug("deleteFile : deleted file =  " + iFile.getName());
    }

    // Delete the file or folder
    iFile.delete();
  }

  private Vector getFolders(File fdir) {
    Vector vVector = new Vector();
    if (fdir != null) {
      File[] f = fdir.listFiles();
      // listFiles returns null when fdir is not a readable directory; the result is then an empty
      // Vector.
      if (f != null) {
        for (int i = 0; i < f.length; i++) {
          if (f[i].isDirectory()) {
            ChannelFile channelFile = new ChannelFile(f[i].getPath());
            vVector.addElement(channelFile);
          }
        }
      }
    }
    return vVector;
  }

  private Vector getFiles(File fdir) {
    Vector vVector = new Vector();
    File[] f = fdir.listFiles();
    if (f == null) {
      return vVector;
    }
    for (int i = 0; i < f.length; i++) {
      if (!f[i].isDirectory()) {
        ChannelFile channelFile = new ChannelFile(f[i].getPath());
        vVector.addElement(channelFile);
      }
    }
    return vVector;
  }

  private void constructTree(String path, String fullPath, Vector vvv) {
    constructTree(new File(path), fullPath, vvv);
  }

  private void constructTree(File dir, String fullPath, Vector vvv) {
    // Entries are added in pre-order with paths relative to root and in listFiles order, unsorted.
    // Example: root holding "a" with child "b" yields "", "a", "a/b".
    vvv.addElement(fullPath);

    // Logs.
    if (logger.isDebugEnabled()) {
      logger.debug("item constructed = " + fullPath);
    }

    Vector directories = getFolders(dir);
    if (directories != null) {
      for (int i = 0; i < directories.size(); i++) {
        ChannelFile d = (ChannelFile) directories.elementAt(i);
        String newDirPath = dir.getPath() + FILE_SEPARATOR + d.getName();
        // Top-level folders get no leading separator, since the root's own name is "".
        String newFullPath = fullPath.equals("") ? d.getName() : fullPath + FILE_SEPARATOR
                                                                 + d.getName();
        constructTree(newDirPath, newFullPath, vvv);
      }
    }
  }

  private String executeQuery(String que) {
    String ret = null;
    logger.debug("****************************************************");

    long t0 = System.currentTimeMillis();

    try {
      // Looks up a public no-argument method on FileHandler named by que and runs it on this
      // instance. Any failure, such as an unknown name or a non-String result, is logged and
      // yields "".
      @SuppressWarnings("rawtypes") Class cls = Class.forName("com.daldator.jcms.handler.FileHandler");

      @SuppressWarnings("unchecked") Method method = cls.getMethod(que);

      Object oArgs[] = new Object[0];

      ret = (String) method.invoke(this, oArgs);

      if (logger.isDebugEnabled()) {
        logger.debug("query = " + que + " executed in " + (System.currentTimeMillis() - t0)
                     + " ms. answer = " + ret);
      }

      // Read after the action ran, so selections cleared by that action are reported as false.
      String s = selectedItem.equals("") ? "false" : "true";
      return ret + "top.frames['toolbarUp'].updateSelect(" + s + ");";
    } catch (Exception e) {
      logger.warn("An exception occured while executing query " + que, e);
      return "";
    }

  }

  private String getAlertMessage(String st) {
    // Wraps the text as the argument of a client-side top.alert call.
    return "top.alert(\"" + st + "\");";
  }

  private String getReinitMessage(String st) {
    // Shows the alert, then asks the client to reinitialize the chooser.
    return "top.alert(\"" + st + "\");top.reinit();";
  }

} // Class
