package com.daldator.jcms.tools;

import com.daldator.io.IOUtil;
import com.daldator.util.Util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Tool to sync 2 directories.<br>
 * This tool will check the 2 directories and copy the newer file
 * when a file is missing or not up to date on one side.
 * <p>-nocopy option is useful to only see what will be done or not.</p>
 * <p>-nodelete option disables the marking of target files removed from src as deleted.</p>
 */
public class FileSync {
  
  /**
   * Set by main and never reset, so a second run in the same JVM keeps the earlier options.
   */
  static boolean copyFlag = true;
  static boolean deleteFlag = true;

  public static void main(String[] args) throws Exception {
    System.out.println("Args: " +  Util.join(args, ","));
    if (args == null || args.length < 3) {
      usage("Bad arguments");
      return;
    }
    
    int offset = 0;
    // Options are positional: -nocopy must come before -nodelete, so "-nodelete -nocopy" takes
    // "-nocopy" as srcDir. The length check above guarantees that args[1] exists.
    if ("-nocopy".equals(args[0])) {
      System.out.println("NO COPY");
      copyFlag = false;
      offset++;
    }
    if ("-nodelete".equals(args[offset])) {
      System.out.println("NO DELETE");
      deleteFlag = false;
      offset++;
    }
    // After the options, srcDir, tgtDir and at least one subdirectory must remain.
    if (args.length - offset < 3) {
      usage("Bad arguments");
      return;
    }

    File srcDir = new File(args[offset++]);
    if (!srcDir.exists()) {
      usage("Bad srcDir: " + srcDir);
      return;
    }

    File tgtDir = new File(args[offset++]);
    if (!tgtDir.exists()) {
      usage("Bad tgtDir: " + tgtDir);
      return;
    }

    List<File> subDirs = new ArrayList<File>();
    for (int i = offset; i < args.length; i++) {
      File dir = new File(srcDir, args[i]);
      if (!dir.exists()) {
        System.err.println("Warning! Sub directory '" + dir + "' does not exist");
      } else {
        subDirs.add(dir);
      }
    }

    if (subDirs.isEmpty()) {
      usage("No valid sub directories were specified.");
      return;
    }

    System.out.println("Src Dir: " + srcDir);
    System.out.println("Tgt Dir: " + tgtDir);
    System.out.println("Sub Dirs: " + subDirs);
    System.out.println("--------------");
    
    syncDir(srcDir, tgtDir, subDirs);
  }

  private static void syncDir(File srcDir, File tgtDir, List subDirs) throws IOException {
    System.out.println("Start sync...");
    FileFilter filter = new BlacklistFilter();

    List<File> fileList = new ArrayList<File>();
    Map<String, List<File>> filesBySubDir = new HashMap<String, List<File>>();
    if (Util.isEmpty(subDirs)) {
      fileList = IOUtil.deepListFiles(srcDir, filter);
      filesBySubDir.put("", fileList);
    } else {
      for (Iterator<File> iter = subDirs.iterator(); iter.hasNext();) {
        File d = iter.next();
        List<File> listFiles = IOUtil.deepListFiles(d, filter);
        fileList.addAll(listFiles);
        // Keyed by the last name segment only, so "a/x" and "b/x" share one entry and the later
        // list replaces the earlier.
        filesBySubDir.put(d.getName(), listFiles);
      }
    }

    int nb = 0;
    for (File srcFile : fileList) {
      String srcPath = IOUtil.getRelativePath(srcDir, srcFile);
      File tgtFile = new File(tgtDir, srcPath);
      String tgtPath = IOUtil.getRelativePath(tgtDir, tgtFile);
      
      // Two-way sync by modification time: a missing or older target receives the source, and a
      // newer target is copied back to the source. Equal times leave both files alone.
      if (Util.isEmpty(tgtFile) || tgtFile.lastModified() < srcFile.lastModified()) {
        System.out.println("Src -> Tgt : copy " + tgtPath);
        copy(srcFile, tgtFile);
        nb++;
      } else if (tgtFile.lastModified() > srcFile.lastModified()) {
        System.out.println("Tgt -> Src : copy " + srcPath);
        copy(tgtFile, srcFile);
        nb++;
      }
    }
    // With -nocopy, nb still counts the copies that would have been made.
    System.out.println(nb + (copyFlag ? "" : " NOT") + " files copied.");
    
    // Check if each tgt file still exists on src,
    // based on previous src files list saved
    markOrphanTgtFilesAsDeleted(srcDir, tgtDir, filesBySubDir);
  }

  private static void markOrphanTgtFilesAsDeleted(File srcDir, File tgtDir,
      Map<String, List<File>> filesBySubDir) throws IOException {
    for (String subDirStr : new ArrayList<String>(filesBySubDir.keySet())) {
      List<File> srcFiles = filesBySubDir.get(subDirStr);
      
      // Find file that contains previous state of src
      String dataDirPrefix = srcDir.getName() + (Util.isEmpty(subDirStr) ? "" : File.separator + subDirStr);
      // The state folder is named only from srcDir's name and the subdirectory key, so two sources
      // with the same folder name share one saved list.
      File tempDir = IOUtil.getTempDir(dataDirPrefix, null, null);
      if (!tempDir.exists()) { // If it doesn't, create it. It will be used at the end of the method.
        tempDir = IOUtil.createTempDir(dataDirPrefix, null, null, false);
      }
      Path witness = Paths.get(tempDir.getPath(), ".sync");
      if (Files.exists(witness)) { // If it exists, then we can use it
        // Entries are the File.getPath() strings as listed, so relative srcDir arguments only line
        // up when the tool runs from the same working directory.
        List<String> filesBefore = Files.readAllLines(witness);
        if (Util.notEmpty(filesBefore)) {
          // Get all tgt files that are not part of src anymore,
          // and mark them as deleted in tgt
          System.out.println("Marking tgt files that do not exist in src anymore as deleted");
          int nb = 0;
          for (String srcFilePath : filesBefore) {
            File srcFile = new File(srcFilePath);
            if (Util.isEmpty(srcFile)) {
              String srcPath = IOUtil.getRelativePath(srcDir, srcFile);
              File tgtFile = new File(tgtDir, srcPath);
              String tgtPath = IOUtil.getRelativePath(tgtDir, tgtFile);
              System.out.println("Tgt : mark as deleted " + tgtPath);
              // With -nocopy or -nodelete the file is still reported but not renamed, so nb stays 0.
              if (copyFlag && deleteFlag) {
                try {
                  // A vanished source file causes its target to be renamed with a "_deleted"
                  // suffix, replacing any earlier renamed copy. A failed rename is printed and the
                  // loop continues.
                  Files.move(Paths.get(tgtFile.getPath()), Paths.get(tgtFile.getPath() + "_deleted"), StandardCopyOption.REPLACE_EXISTING);
                  nb++;
                } catch (IOException e) {
                  e.printStackTrace();
                }
              }
            }
          }
          System.out.println(nb + " files" + (copyFlag && deleteFlag ? "" : " NOT") + " marked as deleted.");
        }
      }
      // Save src files in a temporary file in order to reuse them later, in next sync
      System.out.println("Saving src files list to " + witness.toString());
      // Written on every run, even with -nocopy or -nodelete, so orphans found in such a run are
      // not reported again next time. It is stored as a set, so order is not kept.
      Files.write(witness, srcFiles.stream().map(f -> f.getPath()).collect(Collectors.toSet()),
          StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }
  }

  private static void copy(File src, File dst) throws IOException {
    if (!copyFlag) {
      return;
    }
    IOUtil.copyFile(src, dst);
    // Copying the timestamp makes both sides equal, so the next run leaves the pair alone instead
    // of copying it back.
    dst.setLastModified(src.lastModified());
  }

  private static void usage(String message) {
    if (Util.notEmpty(message)) {
      System.err.println(message);
    }
    System.err.println("Usage  : FileSync [-nocopy] [-nodelete] srcDir tgtDir subdirs...");
    System.err.println("Example: FileSync /tmp/dir1 /tmp/foo/bar subdir1 subdir2");
  }

  static class BlacklistFilter implements FileFilter {
    public boolean accept(File file) {
      if (".svn".equals(file.getName())) {
        return false;        
      }
      if (file.getName().endsWith(".class")) {
        return false;        
      }
      return true;
    }
  }
}
