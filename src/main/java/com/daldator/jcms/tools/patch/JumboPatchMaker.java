/*
 * Builds a zip patch that turns one webapp version into another. createPatch loads both versions
 * as WarInfo objects, then walks the new tree and copies added or changed files into a temporary
 * directory. It then walks the old tree and writes an empty file for each path missing from the
 * new one, adds .default reference copies of selected configuration files, writes the patch
 * information, and zips the directory. The state field tells the shared walker callbacks which
 * tree is being walked, so it must be set before each walk. The finally block removes the
 * temporary directories and clears the fields whether the run succeeds or fails.
 */
package com.daldator.jcms.tools.patch;

import com.daldator.io.IOUtil;
import com.daldator.io.Signature;
import com.daldator.jcms.TypeUtil;
import com.daldator.util.DateUtil;
import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.DirectoryWalker;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;
import org.apache.log4j.PatternLayout;

public class JumboPatchMaker extends DirectoryWalker {
  
  public static final String REVISION = "$Revision: 53814 $";
  
  private static final Logger logger = Logger.getLogger(JumboPatchMaker.class);
  
  /**
   * Paths relative to the webapp root that are neither copied nor marked deleted: local data and
   * configuration files, generated classes, default_ files in type folders, the manifest, th-
   * thumbnails, plugin javadoc, the Comment type and one Article JSP. The ^ and $ bind only the
   * first and last alternatives, but ignorePath uses matches(), so the whole path must fit one
   * alternative.
   */
  private static final String IGNORED_PATH_REGEX = "^(WEB-INF/data/store\\.xml)"
                                                 + "|(WEB-INF/data/webapp\\.prop)"
                                                 + "|(WEB-INF/data/custom\\.prop)"
                                                 + "|(WEB-INF/classes/generated/.*)"
                                                 + "|(types/[^/]*/default_.*)"
                                                 + "|(META-INF/MANIFEST\\.MF)"
                                                 + "|(.*/th-.*\\.jpg)"
                                                 + "|(docs/javadoc/com/daldator/jcmsplugin/.*)"
                                                 + "|(types/Comment/.*)"
                                                 + "|(types/Article/doArticleReadSpeakerDisplay\\.jsp)$";
  private static final Pattern IGNORED_PATH_PATTERN = Pattern.compile(IGNORED_PATH_REGEX);
  
  /**
   * Current phase of createPatch; the walker callbacks act only in RECOPY and MARK_DELETED and do
   * nothing in any other state.
   */
  private enum State {LOAD_WAR, RECOPY, MARK_DELETED, REF_FILES, ZIP_PATCH};
  State state = State.RECOPY;
  
  /**
   * The old (war1) version, the new (war2) version and the temporary directory that collects patch
   * content; createPatch sets all three and resets them to null in its finally block.
   */
  WarInfo war1;
  WarInfo war2;
  File patchDir;
  
  /**
   * Process exit codes used by main and usage.
   */
  public static final int STATUS_OK            = 0;
  public static final int STATUS_BAD_PARAMETERS= 1;
  public static final int STATUS_ERROR         = 2;
  
  
  /**
   * Returns true when the zip was written and false when any step threw; the exception is logged
   * at warn level and not rethrown. The steps must run in this order, because the deletion walk
   * and the reference copies write into patchDir and the zip must see every file written before
   * it.
   */
  public boolean createPatch(File war1Dir, File war2Dir, File jumboPatchZipFile) {
    try {
      NDC.push("[LOAD]");
      state = State.LOAD_WAR;
      logger.info("1/5 Reading war files (operation may take some time)...");
      // If this constructor throws, war1 stays null and WarInfo has already removed its own unzip
      // directory, so the finally block skips it.
      this.war1 = new WarInfo(war1Dir);
      logger.info(" War 1 : " + war1);
      this.war2 = new WarInfo(war2Dir);
      logger.info(" War 2 : " + war2);
      NDC.pop();
      
      logger.debug("Creating temporary patch directory : ");
      this.patchDir = IOUtil.createTempDir();
      logger.debug("\t" + this.patchDir);
      
      NDC.push("[RECOPY]");
      state = State.RECOPY;
      logger.info("2/5 Recopy new or modified files...");
      Collection newFiles = new ArrayList();
      // The state must be set before each walk, because handleDirectory and handleFile resolve
      // relative paths against war2 in RECOPY and against war1 in MARK_DELETED.
      walk(war2.warDir, newFiles);
      NDC.pop();

      NDC.push("[MARK_DELETED]");
      state = State.MARK_DELETED;
      logger.info("3/5 Mark deleted files...");
      Collection deletedFiles = new ArrayList();
      walk(war1.warDir, deletedFiles);      
      NDC.pop();

      NDC.push("[REF_FILES]");
      state = State.REF_FILES;
      logger.info("4/5 Create references files...");
      // These paths match IGNORED_PATH_REGEX, so the walks never copy them; the new version's file
      // is shipped beside them under a .default name, e.g. WEB-INF/data/store.xml becomes
      // WEB-INF/data/store.xml.default in the patch.
      String rulesFiles[] = {
           "WEB-INF/data/store.xml"
         , "WEB-INF/data/custom.prop"
         , "WEB-INF/data/webapp.prop"
         // Add any other file you want the .default file to be created
      };
      for(String rulesFile : rulesFiles) {
        File referenceFile = new File(war2.warDir, rulesFile);
        // A rules file that is absent from the new version is skipped rather than failing the
        // patch.
        if(!referenceFile.exists()) {
          continue;
        }
        String defaultFileName = rulesFile + ".default"; 
        File defaultFile = new File(patchDir, defaultFileName);
        if(logger.isDebugEnabled()) {
          logger.debug("Creating file : " + defaultFileName);
        }
        IOUtil.copyFile(referenceFile, defaultFile);
      }
      NDC.pop();

      NDC.push("[ZIP_PATCH]");
      state = State.ZIP_PATCH;
      logger.info("5/5 Create jumbo patch zip file ...");
      JumboPatchInfo.writeJumboPatchInformation(war1, war2, patchDir);
      // The third argument is the length of patchDir's absolute path plus one separator, the
      // prefix shared by every path under it; for /tmp/p that is 6 + 1 = 7.
      IOUtil.zip(this.patchDir, jumboPatchZipFile.getAbsolutePath(), this.patchDir.getAbsolutePath().length() + File.separator.length(), null);
      NDC.pop();
      
      return true;
      
    } catch (Exception ex) {
      logger.warn(ex.getMessage(), ex);
      return false;
    }
    
    finally {
      logger.debug("Cleanup temp dir...");
      if(war1 != null) {
        war1.cleanup();
      }
      if(war2 != null) {
        war2.cleanup();
      }
      if(patchDir != null) {
        IOUtil.deepDelete(patchDir);
      }
      war1    = null;
      war2    = null;
      patchDir= null;
    }
  }
  
  @Override
  protected boolean handleDirectory(File directory, int depth, Collection results) throws IOException {
    String pathBase = null;
    switch(state) {
    case MARK_DELETED: pathBase = IOUtil.getRelativePath(war1.warDir, directory); break;
    case RECOPY      : pathBase = IOUtil.getRelativePath(war2.warDir, directory); break;
    default          : return false;
    }
    
    if(logger.isTraceEnabled()) {
      logger.trace("[DIR] " + pathBase);
    }
    
    if(ignorePath(pathBase)) {
      if(logger.isDebugEnabled()) {
        logger.debug("Ignore directory : " + pathBase);
      }
      return false;
    }
    return true;
  }
  
  @Override
  protected void handleFile(File src, int depth, Collection results) throws IOException {
    String pathBase = null;
    switch(state) {
    case MARK_DELETED: pathBase = IOUtil.getRelativePath(war1.warDir, src); break;
    case RECOPY      : pathBase = IOUtil.getRelativePath(war2.warDir, src); break;
    default          : return;
    }
    
    if(logger.isTraceEnabled()) {
      logger.trace("[FILE] " + pathBase);
    }
    
    if(ignorePath(pathBase)) {
      if(logger.isDebugEnabled()) {
        logger.debug("Ignore file : " + pathBase);
      }
      return;
    }
    
    File dest;
    switch(state) {
    case RECOPY:
      boolean addFile = false;
      File oldFile = new File(war1.warDir, pathBase);
      if(!oldFile.exists()) {
        addFile = true;
        logger.trace("\tNEW");
      }
      else {
        // Both files are signed with the same flag, so any difference in the two strings counts as
        // a modification.
        String signatureOldFile = Signature.signFile(oldFile, false);
        String signatureCurrentFile = Signature.signFile(src, false);
        boolean modified = !signatureOldFile.equals(signatureCurrentFile);
        if(modified && logger.isTraceEnabled()) {
          logger.trace("\tMODIFIED");
        }
        
        // A modified JSP under types/ whose generated signature has not changed
        // is not added to the patch.
        String fileExtension = IOUtil.getExtension(src);
        // Only .jsp and .jspf files under types/ get this extra check; a modified bar.jsp outside
        // types/ is added whenever its signature differs.
        final boolean currentFileIsJsp = pathBase.startsWith("types/") && ("jsp".equals(fileExtension) || "jspf".equals(fileExtension));
        boolean unmodifiedGeneratedJsp = currentFileIsJsp && !TypeUtil.hasSignatureChanged(src, false);
        if(unmodifiedGeneratedJsp && logger.isTraceEnabled()) {
          logger.trace("\tUNMODIFIED GENERATED JSP");
        }
        
        addFile = modified && !unmodifiedGeneratedJsp;
      }
      
      if(addFile) {
        if(logger.isDebugEnabled()) {
          logger.debug("Adding file : " + pathBase);
        }
        // The copy keeps the relative path, so the patch mirrors the webapp layout.
        dest = new File(this.patchDir, pathBase);
        IOUtil.copyFile(src, dest);
        results.add(dest);
      }
      
      break;
      
    case MARK_DELETED:
      File mappedWar2File = new File(war2.warDir, pathBase);
      if(!mappedWar2File.exists()) {
        if(logger.isDebugEnabled()) {
          logger.debug("Creating empty marker for deleted file : " + pathBase);
        }
        dest = new File(this.patchDir, pathBase);
        // Parent directories may not exist yet, since RECOPY may have copied nothing under them;
        // the zero-length file serves as the deletion marker.
        dest.getParentFile().mkdirs();
        dest.createNewFile();
      }
      break;
    }
  }
  
  /**
   * Matches a relative path against IGNORED_PATH_PATTERN; a path for which Util.isEmpty holds is
   * never reported as ignored.
   */
  private static boolean ignorePath(String pathBase) {
    if(Util.isEmpty(pathBase)) {
      return false;
    }
    
    Matcher matcher = IGNORED_PATH_PATTERN.matcher(pathBase);
    return matcher.matches();
  }
  
  /**
   * Command-line entry taking the old version, the new version and the target zip, where each
   * version may be an archive or a directory. When the logger has no appender, a console appender
   * is set up with WARN for the root and DEBUG for this package. The target must not already
   * exist, and the process ends with STATUS_OK, STATUS_BAD_PARAMETERS or STATUS_ERROR.
   */
  public static void main(String[] args) {
    if (!Util.hasAppenderDefined(logger)) {
      Logger.getRootLogger().setLevel(Level.WARN);
      Logger.getLogger(JumboPatchMaker.class.getPackage().getName()).setLevel(Level.DEBUG);
      BasicConfigurator.configure(new ConsoleAppender(new PatternLayout("%-5p %x - %m%n")));
    }
    
    if(args.length != 3) {
      usage(STATUS_BAD_PARAMETERS, "Invalid parameters");
      return;
    }
    
    File war1Dir = new File(args[0]);
    File war2Dir = new File(args[1]);
    File patchZipFile = new File(args[2]);
    
    if(!war1Dir.exists()) {
      usage(STATUS_BAD_PARAMETERS, "War1 '" + war1Dir + "' does not exists.");
      return;
    }
    if(!war2Dir.exists()) {
      usage(STATUS_BAD_PARAMETERS, "War2 '" + war2Dir + "' does not exists.");
      return;
    }
    if(patchZipFile.exists()) {
      usage(STATUS_BAD_PARAMETERS, "Destination file '" + patchZipFile + "' already exists.");
      return;
    }
    
    long startDate = System.currentTimeMillis();
    
    boolean isOk = new JumboPatchMaker().createPatch(war1Dir, war2Dir, patchZipFile);
    if(!isOk) {
      System.exit(STATUS_ERROR); 
      return;
    }
    
    long duration = System.currentTimeMillis() - startDate;
    logger.info("Patch created in " + DateUtil.formatDuration(duration) + ".");
    
    System.exit(STATUS_OK);
  }
  
  /**
   * Prints the usage line to standard output, prints the message to standard error when it is not
   * empty, then ends the process with the given status.
   */
  private static void usage(int status, String message){
    System.out.println("usage: JumboPatchMaker jcms-v1.war|jcms-v1-directory jcms-v2.war|jcms-v2-directory patch-v1-to-v2.zip");
    if(Util.notEmpty(message)) {
      System.err.println("Error: " + message);
    }
    System.exit(status);
  }
  
}
