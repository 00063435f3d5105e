/*
 * Command-line tool that walks chosen subdirectories of a target tree and reports each file whose
 * relative path is missing in a source tree or is older there than in the target. main checks the
 * arguments and builds the subdirectory list. diffDir then lists files with BlacklistFilter and
 * prints one line per finding, without copying or changing anything.
 */
package com.daldator.jcms.tools;

import com.daldator.io.IOUtil;
import com.daldator.util.Util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Tool to compare 2 directories.<br>
 * This tool will check the 2 directories and identify
 * when <b>srcDir</b> file is missing or when <b>tgtDir</b> file is newer than <b>srcDir</b> file.
 */
public class FileDiff {

  public static void main(String[] args) throws Exception {
    // At least three arguments are needed: a source dir, a target dir and one subdirectory name.
    if (args == null || args.length < 3) {
      usage("Bad arguments");
      return;
    }

    File srcDir = new File(args[0]);
    System.out.println("Src Dir: " + srcDir);
    if (!srcDir.exists()) {
      usage("Bad srcDir: " + srcDir);
      return;
    }

    File tgtDir = new File(args[1]);
    System.out.println("Tgt Dir: " + tgtDir);
    if (!tgtDir.exists()) {
      usage("Bad tgtDir: " + tgtDir);
      return;
    }

    List<File> subDirs = new ArrayList<File>();
    for (int i = 2; i < args.length; i++) {
      // Subdirectory names are resolved under the target dir, not the source; missing ones only
      // print a warning.
      File dir = new File(tgtDir, args[i]);
      if (!dir.exists()) {
        System.err.println("Warning! Sub directory '" + dir + "' does not exist");
      } else {
        subDirs.add(dir);
      }
    }

    // If every named subdirectory was missing, stop rather than diff nothing.
    if (subDirs.isEmpty()) {
      usage("No valid sub directories were specified.");
      return;
    }

    System.out.println("Sub Dirs: " + subDirs);
    System.out.println("--------------");
    diffDir(srcDir, tgtDir, subDirs);
  }

  private static void diffDir(File srcDir, File tgtDir, List subDirs) throws IOException {
    System.out.println("Start diff...");
    FileFilter filter = new BlacklistFilter();

    List<File> dir = new ArrayList<File>();
    // The whole-target branch runs only for an empty list, and main never passes one.
    if (Util.isEmpty(subDirs)) {
      dir = IOUtil.deepListFiles(tgtDir, filter);
    } else {
      for (Iterator<File> iter = subDirs.iterator(); iter.hasNext();) {
        File d = iter.next();
        dir.addAll(IOUtil.deepListFiles(d, filter));
      }
    }

    for (Iterator<File> iter = dir.iterator(); iter.hasNext();) {
      File tgtFile = iter.next();
      // The target-relative path is mapped onto srcDir, e.g. "/b/x/y.jsp" with tgtDir "/b" and
      // srcDir "/a" gives "/a/x/y.jsp".
      String tgtPath = IOUtil.getRelativePath(tgtDir, tgtFile);
      File srcFile = new File(srcDir, tgtPath);
      String srcPath = IOUtil.getRelativePath(srcDir, srcFile);

      // signature.xml files, paths containing ".associated" and CSS files are never reported.
      if (srcPath.endsWith("signature.xml") || srcPath.contains(".associated") || srcPath.endsWith(".css")) {
        // Skipped files
      } else if (Util.isEmpty(srcFile)) {
        // Util.isEmpty is applied to the source File itself; a hit is printed as a missing source
        // file.
        System.out.println("Src file is missing : " + srcPath);
      } else if (tgtFile.lastModified() > srcFile.lastModified()) {
        // Only a newer target is reported; a source newer than its target prints nothing.
        System.out.println("Src file is older   : " + srcPath);
      }
    }
  }

  private static void usage(String message) {
    if (Util.notEmpty(message)) {
      System.err.println(message);
    }
    System.err.println("Usage  : FileDiff srcDir tgtDir subdirs...");
    System.err.println("Example: FileDiff /tmp/dir1 /tmp/foo/bar subdir1 subdir2");
  }

  /**
   * Rejects entries named ".svn" and any name ending in ".class"; every other entry passes.
   */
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
