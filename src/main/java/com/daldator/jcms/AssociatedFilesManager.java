/*
 * Keeps, for each ordinary file, a sibling directory named after the file plus ".associated", and
 * moves, lists, resolves and deletes files inside it. Most public methods go through
 * getAssociatedDirectory, which creates that directory on demand, so even lookups can create it.
 * Each add, update or delete is passed to the registered listeners as an AssociatedFileEvent, but
 * only after fireEvent re-checks that the associated file lies under the origin's directory.
 * getOriginatedFile goes the other way, from a file inside such a directory back to its origin.
 */
package com.daldator.jcms;

import com.daldator.io.IOUtil;
import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class AssociatedFilesManager {
  /**
   * Suffix appended to the origin file name: "report.pdf" gets "report.pdf.associated" beside it,
   * and getOriginatedFile strips it again.
   */
  private static final String ASSOCIATED = ".associated";
  
  private static AssociatedFilesManager _instance = null;
  
  private static Logger log = Logger.getLogger(AssociatedFilesManager.class);
  
  /**
   * Listeners are called in registration order by fireEvent; addAssociatedFilesEventListener keeps
   * nulls and duplicates out.
   */
  private List<AssociatedFilesEventListener> listeners = new ArrayList<AssociatedFilesEventListener>();
  
  /**
   * Lazy singleton: the first call builds the instance and later calls return that same one.
   */
  public static AssociatedFilesManager getInstance() {
    if (_instance == null) {
      _instance = new AssociatedFilesManager();
    }
    return _instance;
  }
  
  /**
   * Lists the origin's associated directory through IOUtil.deepListFiles into a fresh set,
   * creating the directory if absent; null for a null, missing or directory origin, or when the
   * directory cannot be obtained.
   */
  public Set<File> getFiles(File file) {
    if (file == null || file.isDirectory() || !file.exists()) {
      return null;
    }
    File assocDirectory = getAssociatedDirectory(file, true);
    if (assocDirectory == null) {
      log.error("Cannot retrieve associated directory of " + file.getAbsolutePath() + ".");
      return null;
    }
    Set<File> result = new HashSet<File>();
    IOUtil.deepListFiles(assocDirectory, result, null);
    return result;
  }

  /**
   * Moves associatedFile into the origin's associated directory and returns where it landed. A
   * file already inside that directory is not moved, and only ADD fires. A name clash gets a
   * numeric suffix when allowOverwrite is false; when it is true the old file is replaced and
   * UPDATE fires. Throws IOException if the move fails; null for null arguments, a directory
   * origin or an unavailable directory.
   */
  public File addFile(File originFile, File associatedFile, boolean allowOverwrite) throws IOException {
    if (originFile == null || associatedFile == null || originFile.isDirectory()) {
      return null;
    }
    
    // Records whether the name was taken before any renaming, so only a real overwrite is reported
    // as UPDATE.
    boolean alreadyExists = false;
    if (!isFilePresentInAssociatedDir(originFile, associatedFile)) {
      String filename = associatedFile.getName();
      File assocDirectory = getAssociatedDirectory(originFile, true);
      if (assocDirectory == null) {
        return null;
      }

      File assocDirDestinationFile = new File(assocDirectory, filename);
      if (assocDirDestinationFile.exists()) {
        alreadyExists = true;
      }

      // add an index if file already exists and no allowOverwrite
      if (!allowOverwrite) {
        // The name is rebuilt as qualifiedName + id + "." + extension, with id counting up from 1:
        // with parts "photo" and "jpg" the tries are photo1.jpg, photo2.jpg and so on, until one
        // does not exist.
        int id = 1;
        String qualifiedName = IOUtil.getQualifiedName(filename);
        String extension = IOUtil.getExtension(filename);
        while (assocDirDestinationFile.exists()) {
          StringBuilder otherName = new StringBuilder();
          otherName.append(qualifiedName).append(id);
          // With an empty extension no dot is added, so parts "README" and "" give README1.
          if (Util.notEmpty(extension)) {
            otherName.append(".").append(extension);
          }
          assocDirDestinationFile = new File(assocDirectory, otherName.toString());
          id++;
        }
      }

      // A false result from moveFile becomes an IOException, and no event fires.
      if (!IOUtil.moveFile(associatedFile, assocDirDestinationFile)) {
        throw new IOException("Cannot move " + associatedFile.getAbsolutePath() + " to " + assocDirDestinationFile.getAbsolutePath() + ".");
      }

      // UPDATE only when the name existed and overwriting was allowed; renamed copies and fresh
      // names count as ADD.
      if (alreadyExists && allowOverwrite) {
        fireUpdateEvent(originFile, assocDirDestinationFile);
      } else {
        fireAddEvent(originFile, assocDirDestinationFile);
      }

      return assocDirDestinationFile;
    } else {
      // Already in place: nothing moves, the same File is returned, and the event is ADD.
      fireAddEvent(originFile, associatedFile);
      return associatedFile;
    }
  }

  /**
   * Convenience overload that allows overwriting.
   */
  public File addFile(File originFile, File associatedFile) throws IOException {
    return addFile(originFile, associatedFile, true);
  }
  
  public File addFile(File originFile, String relativeUrl) throws IOException {
    return addFile(originFile, relativeUrl, true);
  }
  
  /**
   * getAssociatedFile only returns files under the associated directory, so the File overload then
   * takes its in-place branch: nothing moves and only ADD fires.
   */
  public File addFile(File originFile, String relativeUrl, boolean allowOverwrite) throws IOException {
    File otherFile = getAssociatedFile(originFile, relativeUrl);
    if (otherFile == null) {
      return null;
    }
    
    return addFile(originFile, otherFile, allowOverwrite);
  }
  
  /**
   * Does nothing for a null or directory origin, or when relativeUrl cannot be resolved.
   */
  public void removeFile(File file, String relativeUrl) {
    if (file == null || file.isDirectory()) {
      return;
    }
    File associatedFile = getAssociatedFile(file, relativeUrl);
    if (associatedFile == null) {
      return;
    }
    removeFile(file, associatedFile);
  }
  
  /**
   * Deletes with IOUtil.deepDelete, then fires DELETE, but only when associatedFile lies under the
   * origin's associated directory; paths outside it are left alone.
   */
  public void removeFile(File file, File associatedFile) {
    if (associatedFile == null) {
      return;
    }
    
    if (file == null || file.isDirectory()) {
      return;
    }
    
    // This is a path comparison, so it also passes for a file that is already gone, and the same
    // holds when fireEvent re-checks after the deletion.
    if (!isFilePresentInAssociatedDir(file, associatedFile)) {
      return;
    }
    
    // Delete the file
    IOUtil.deepDelete(associatedFile);
    
    // fire event
    fireDeleteEvent(file, associatedFile);
  }
  
  /**
   * The check compares normalized absolute paths name by name, so the associated file need not
   * exist. It may create the origin's associated directory as a side effect.
   */
  private boolean isFilePresentInAssociatedDir(File originFile, File associatedFile) {
    // A file with no parent cannot lie inside any associated directory.
    File assocDir = associatedFile.getParentFile();
    if (assocDir == null) {
      log.debug("Provided associatedFile " + associatedFile.getAbsolutePath() + " are at root level. The file is not in associated directory.");
      return false;
    }
    
    File originAssocDir = getAssociatedDirectory(originFile, true);
    // A missing or directory origin gives null here, so no event fires for an origin that no
    // longer exists.
    if (originAssocDir == null) {
      log.debug("Cannot retrieve associated directory of " + originFile.getAbsolutePath() + ".");
      return false;
    }
    // Any depth matches: "x.associated/sub/f.txt" counts as inside "x.associated".
    if (!isInDirectory(originAssocDir, associatedFile)) {
      log.debug("Provided associatedFile " + associatedFile.getAbsolutePath() + " is not in associated directory of " + originFile.getAbsolutePath() + ". The associatedFile is not in associated directory.");
      return false;
    }
    
    return true;
  }

  /**
   * Whether f's parent lies under dir, comparing normalized absolute paths name by name.
   */
  private static boolean isInDirectory(File dir, File f) {
    // Path.startsWith compares whole name elements, so "x.associated2" is not under
    // "x.associated"; normalize resolves ".." first, and a parent equal to dir itself passes.
    File parent = f.getParentFile();
    return parent != null && parent.toPath().toAbsolutePath().normalize().startsWith(dir.toPath().toAbsolutePath().normalize());
  }

  /**
   * Build a new File based on the provided File and the relative Url of the file. This may gives a non-existent file.
   * 
   * @param file
   * @param relativeUrl
   * 
   * @return the file in the associated directory, or null if the url is empty, the file is invalid or
   *         the associated directory cannot be retrieved
   */
  public File getAssociatedFile(File file, String relativeUrl) {
    if (Util.isEmpty(relativeUrl)) {
      return null;
    }
    
    if (file == null || file.isDirectory()) {
      return null;
    }
    File assocDir = getAssociatedDirectory(file, true);
    if (assocDir == null) {
      return null;
    }
    
    // Keeps only the last segment, slash included: "upload/docs/a.pdf" becomes "/a.pdf", which
    // File(parent, child) joins as assocDir/a.pdf.
    if (relativeUrl.startsWith("upload/")) {
      relativeUrl = relativeUrl.substring(relativeUrl.lastIndexOf("/"));
    }
    
    File otherFile = new File(assocDir, relativeUrl);
    // Rejects urls that step out of the directory: "../other.txt" normalizes to a parent outside
    // assocDir, so null is returned.
    if (!isInDirectory(assocDir, otherFile)) {
      return null;
    }
    return otherFile;
  }
  
  public File getAssociatedDirectory(FileDocument file) {
    if (file == null) {
      return null;
    }
    return getAssociatedDirectory(file.getFile(), true);
  }
  
  public File getAssociatedDirectory(File file) {
    return getAssociatedDirectory(file, true);
  }
  
  /**
   * Returns "<name>.associated" beside the file, creating it when createIfNeeded is true; with
   * false the returned path may not exist. If the file's parent already ends with the suffix, that
   * parent is returned rather than a nested directory. Null for a null, directory or missing file,
   * or when creation fails.
   */
  public File getAssociatedDirectory(File file, boolean createIfNeeded) {
    if (file == null || file.isDirectory() || !file.exists()) {
      return null;
    }
    String filename = file.getName();
    File parentDirectory = file.getParentFile();

    // This check is by name suffix only, so any parent ending in ".associated" qualifies.
    if (parentDirectory != null  && parentDirectory.getName().endsWith(ASSOCIATED)) {
      // Assoc directory already given...
      if (log.isDebugEnabled()) {
        log.debug("Associated directory asked for " + file.getAbsolutePath() + " which is already in an associated directory. The caller should be change to avoid this case.");
        StringBuilder sb = new StringBuilder();
        // The stack dump is only built when debug logging is enabled.
        for (StackTraceElement stE : Thread.currentThread().getStackTrace()) {
          sb.append(stE).append("\n");
        }
        log.debug(sb.toString());
      }
      
      return parentDirectory;
    }
    
    StringBuilder sb = new StringBuilder();
    sb.append(filename).append(ASSOCIATED);
    File assocDir = new File(parentDirectory, sb.toString());
    
    if (!assocDir.exists() && createIfNeeded) {
      if (!assocDir.mkdirs() && !assocDir.exists()) {
        // mkdirs may fail when the directory is created concurrently, hence the second exists() check
        log.warn("Associated directory asked for " + file.getAbsolutePath() + " cannot be created.");
        StringBuilder sb2 = new StringBuilder();
        for (StackTraceElement stE : Thread.currentThread().getStackTrace()) {
          sb2.append(stE).append("\n");
        }
        log.warn(sb2.toString());
        return null;
      }
    }
    return assocDir;
  }
  
  /**
   * The three public fire methods let callers announce changes made outside addFile and
   * removeFile; all of them go through fireEvent.
   */
  public void fireAddEvent(File f, File associatedFile) {
    fireEvent(f, associatedFile, AssociatedFileEvent.Type.ADD);
  }
  
  public void fireDeleteEvent(File f, File associatedFile) {
    fireEvent(f, associatedFile, AssociatedFileEvent.Type.DELETE);
  }
  
  public void fireUpdateEvent(File f, File associatedFile) {
    fireEvent(f, associatedFile, AssociatedFileEvent.Type.UPDATE);
  }
  
  /**
   * Listeners run one after another on the caller's thread; an exception thrown by one stops the
   * remaining ones.
   */
  private void fireEvent(File f, File associatedFile, AssociatedFileEvent.Type type) {
    if (!isFilePresentInAssociatedDir(f, associatedFile)) {
      return;
    }
    
    AssociatedFileEvent event = new AssociatedFileEvent(f, associatedFile, type);
    if (Util.notEmpty(listeners)) {
      for (AssociatedFilesEventListener listener : listeners) {
        listener.associatedFileEventFired(event);
      }
    }
  }
  
  /**
   * Duplicates are detected with contains (equals), so a listener is registered at most once.
   */
  public void addAssociatedFilesEventListener(AssociatedFilesEventListener listener) {
    if (listener == null) {
      return;
    }
    if (listeners.contains(listener)) {
      return;
    }
    listeners.add(listener);
  }
  
  public void removeAssociatedFilesEventListener(AssociatedFilesEventListener listener) {
    if (listener == null) {
      return;
    }
    listeners.remove(listener);
  }
  
  /**
   * Returns the live list held in the field, so changes made through it affect later
   * notifications.
   */
  public List<AssociatedFilesEventListener> getAssociatedFilesEventListener() {
    return listeners;
  }
  
  public void removeAllAssociatedFilesEventListener() {
    listeners.clear();
  }

  /**
   * Delete all files from the associated directory, then the associated directory itself.
   * 
   * @param file
   * @throws IOException
   */
  public void deleteAllAssociatedFile(File file) throws IOException {
    // getFiles creates the directory if it is missing, and each removeFile fires its own DELETE
    // before the directory itself is deleted below.
    Set<File> associatedFiles = getFiles(file);
    if (Util.notEmpty(associatedFiles)) {
      for (File assocFile : associatedFiles) {
        removeFile(file, assocFile);
      }
    }
    // false here, so nothing is created just to be deleted; null when the origin is missing.
    File assocDir = getAssociatedDirectory(file, false);
    if (assocDir != null) {
      IOUtil.deepDelete(assocDir);
    }
  }
  
  /**
   * Build a new File based on the provided File and the queriedFilename. This may return a non-existent file.
   * 
   * @param originFile
   * @param queriedFilename
   * 
   * @return a File pointing to the queriedFilename in the associated directory
   */
  public File getFile(File originFile, String queriedFilename) {
    if (originFile == null || originFile.isDirectory()) {
      return null;
    }
    // queriedFilename is joined as given; none of getAssociatedFile's "upload/" handling or
    // containment check applies.
    File assocDir = getAssociatedDirectory(originFile, true);
    if (assocDir == null) {
      return null;
    }
    return new File(assocDir, queriedFilename);
  }
  
  /**
   * 
   * @param assocFile a file (may be didn't exist anymore) in the associated directory
   * 
   * @return the file that originate from the associated directory
   */
  public File getOriginatedFile(File assocFile) {
    if (assocFile == null) {
      return null;
    }
    
    // Climbs parents until one ends with the suffix, so "a.pdf.associated/sub/x.png" also maps
    // back to "a.pdf".
    File assocDir = assocFile.getParentFile();
    if (assocDir == null) {
      return null;
    }
    
    if (assocDir.getName().endsWith(ASSOCIATED)) {
      // "a.pdf.associated" is 16 characters; substring(0, 16 - 11) gives "a.pdf".
      String originalName = assocDir.getName().substring(0, assocDir.getName().length() - ASSOCIATED.length());
      File originalFile = new File(assocDir.getParentFile(), originalName);
      // Null when the origin is gone, even if its associated directory still exists.
      if (originalFile.exists()) {
        return originalFile;
      } else {
        return null;
      }
    }
    
    // The recursion ends with null once a file has no parent.
    return getOriginatedFile(assocDir);
  }
  
}
