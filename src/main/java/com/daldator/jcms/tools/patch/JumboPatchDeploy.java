package com.daldator.jcms.tools.patch;

import com.daldator.io.IOUtil;
import com.daldator.io.Signature;
import com.daldator.util.DateUtil;
import com.daldator.util.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.DirectoryWalker;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Utility to apply jumbo patches to JCMS webapp. Accepts jumbo patch file or
 * jumbo patch directory.
 * <p>
 * Details of patch deployment steps:
 * <ul>
 * <li>Files that are not modified from original file to patch file are
 * overwritten without error.
 * <li>Files that are added in patch are added to JCMS (unless already present).
 * <li>Files that are empty in patch are deleted.
 * <li>Modified files are renamed with a '.custom' suffix and replaced by the
 * patched file.
 * </ul>
 */
public class JumboPatchDeploy extends DirectoryWalker {

  public static final String REVISION = "$Revision: 27502 $";

  private static final Logger logger            = Logger.getLogger(JumboPatchDeploy.class);
  static final String         DEPLOY_LOG_PATH   = "WEB-INF/data/logs/jumbo-patch-deploy.log";

  boolean dryRun = false;

  JumboPatchInfo patchInfo;
  WarInfo        warInfo;
  List<String>   createdFiles = new ArrayList<String>();
  List<String>   deletedFiles = new ArrayList<String>();
  List<String>   overwrittenFiles = new ArrayList<String>();
  List<String>   conflictingFiles = new ArrayList<String>();
  
  /**
   * Applies patchFile or patchDir to webappDir. Checks that supplied patch
   * and webapp match before applying it.
   * 
   * @param patchFile Jumbo patch. Must be jumbo patch zip file or directory where
   *          patch was unzipped.
   * @param webappDir Primary webapp on which to apply patch
   * 
   * @return false if something went wrong during patch (patch not fully applied)
   *         or true if patch was completely applied properly.
   */
  public boolean applyPatch(File patchFile, File webappDir) {
    try {
      // The lists are cleared so that a reused instance reports only the files handled by this
      // call.
      createdFiles.clear();
      deletedFiles.clear();
      overwrittenFiles.clear();
      conflictingFiles.clear();
      
      if (dryRun) {
        logger.info("Dry run mode enabled : files will NOT be modified.");
      }
      
      logger.info("Read patch ...");
      patchInfo = new JumboPatchInfo(patchFile);
      logger.info(" patch source version : '" + patchInfo.getSourceName() + "' ("
          + patchInfo.getSourceDate() + ")");
      logger.info(" patch target version : '" + patchInfo.getTargetName() + "' ("
          + patchInfo.getTargetDate() + ")");
      logger.info("Read webapp ...");
      warInfo = new WarInfo(webappDir);
      logger.info(" webapp version : '" + warInfo.name + "' (" + warInfo.date + ")");
      
      // The check runs before any webapp file is touched. A name or date mismatch leaves the
      // webapp unchanged.
      if (!patchInfo.canBeAppliedToWar(warInfo)) {
        logger.error("Invalid JCMS source webapp");
        return false;
      }

      logger.info("Apply patch ...");
      ArrayList<String> fileList = new ArrayList<String>();
      
      // The walk calls handleFile once for each file under the patch directory. handleFile relies
      // on patchInfo and warInfo, which are set above.
      walk(patchInfo.patchDir, fileList);
      logger.info("Patch applied successfully :");
      logger.info(" " + createdFiles.size() + " file(s) created.");
      logger.info(" " + deletedFiles.size() + " file(s) deleted.");
      logger.info(" " + overwrittenFiles.size() + " file(s) overwritten.");
      logger.info(" " + conflictingFiles.size() + " conflicting file(s) to be resolved manually (report modification using '.custom' files created in webapp).");
      
      // The log is opened in append mode, so each deployment adds its own block after the star
      // separator. A dry run writes nothing.
      if(!dryRun) {
        // Write log file
        File logFile =  new File(warInfo.warDir, DEPLOY_LOG_PATH);
        BufferedWriter writer = null;
        try {
          logFile.getParentFile().mkdirs();
          logFile.createNewFile();
          writer =  new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFile, true), "UTF-8"));
          IOUtils.write("*****************************************************************************\n", writer);
          IOUtils.write(new Date() + " - JCMS jumbo patch successfully deployed\n", writer);
          IOUtils.write(" patch date : " + patchInfo.getPatchDate() + "\n", writer);
          IOUtils.write(" source version : '" + patchInfo.getSourceName() + "' ("+ patchInfo.getSourceDate() + ")\n", writer);
          IOUtils.write(" target version : '" + patchInfo.getTargetName() + "' ("+ patchInfo.getTargetDate() + ")\n", writer);
          
          IOUtils.write("\n**** CONFLICTS **\n", writer);
          IOUtils.write(conflictingFiles.size() + " conflicting file(s). "
              + "YOU MUST resolve those conflicts manually." + "\n", writer);
          IOUtils.writeLines( conflictingFiles, "\n", writer);
          
          IOUtils.write("\n**** CREATIONS **\n", writer);
          IOUtils.write(createdFiles.size() + " file(s) created." + "\n", writer);
          IOUtils.writeLines( createdFiles, "\n", writer);
          
          IOUtils.write("\n**** DELETIONS **\n", writer);
          IOUtils.write(deletedFiles.size() + " file(s) deleted." + "\n", writer);
          IOUtils.writeLines( deletedFiles, "\n", writer);
          
          IOUtils.write("\n**** OVERWRITES **\n", writer);
          IOUtils.write(overwrittenFiles.size() + " file(s) overwritten." + "\n", writer);
          IOUtils.writeLines( overwrittenFiles, "\n", writer);

          IOUtils.write("\n\n\n\n", writer);
          
          logger.info(" -> See log file '"+ DEPLOY_LOG_PATH +"' for detailed list of modified files.");
        } catch (Exception e) {
          // A failure to write the log is only warned about; the patch still counts as applied.
          logger.warn("Could not write to log file " +  logFile  , e);
        } finally {
          IOUtils.closeQuietly(writer);
        }
      
      }
      
      // Once the files are in place, the compiled classes under com/daldator, the generated classes
      // and jcmswork are removed.
      logger.info("Delete previous patches in 'WEB-INF/classes/com/daldator/' directory...");
      
      File deletedDir = new File(webappDir, "WEB-INF/classes/com/daldator/");
      if(!dryRun) IOUtil.deepDelete(deletedDir);
      logger.info("Delete generated class in 'WEB-INF/classes/generated/' directory...");
      deletedDir = new File(webappDir, "WEB-INF/classes/generated/");
      if(!dryRun) IOUtil.deepDelete(deletedDir);
      logger.info("Delete working directory 'WEB-INF/jcmswork/' ...");
      deletedDir = new File(webappDir, "WEB-INF/jcmswork/");
      if(!dryRun) IOUtil.deepDelete(deletedDir);
      
      return true;
      
    } catch (Exception ex) {
      logger.warn(ex.getMessage(), ex);
      return false;
    } finally {
      // This runs on success and on failure, so a temporary directory holding an unzipped patch is
      // always removed.
      if (patchInfo != null) {
        patchInfo.cleanup();
      }
      if (warInfo != null) {
        warInfo.cleanup();
      }
      // The fields are reset so that the next applyPatch call starts from fresh patch and webapp
      // info.
      patchInfo = null;
      warInfo = null;
    }
  }

  public void setDryRun(boolean dryRun) {
    this.dryRun = dryRun;
  }
  
  @Override
  protected void handleFile(File patchedFile, int depth, Collection results) throws IOException {
    // A file's path relative to the patch root is also its target path relative to the webapp
    // root.
    String relPatchPath = IOUtil.getRelativePath(patchInfo.patchDir, patchedFile);
    if(logger.isTraceEnabled()) {
      logger.trace("[FILE] " + relPatchPath);
    }
    
    // Ignore patch properties file
    if(JumboPatchInfo.JUMBO_PATCH_PROPERTIES.equals(relPatchPath)) {
      logger.debug("Ignore jumbo patch properties file " + JumboPatchInfo.JUMBO_PATCH_PROPERTIES);
      return;
    }

    File originalFile = new File(warInfo.warDir, relPatchPath);
    File previousWarfile = patchedFile;

    // If patched file is empty, it means it should be deleted.
    // Otherwise
    // - If original file does not exists, file added in patch, just copy
    // - Else if files has not been modified
    // - - If file has exactly same signature as the one in supplied source war, just copy file provided in patch.
    // - - Else it means file has been modified, keep it as '.custom' file and copy file provided in patch
    if (previousWarfile.length() == 0) {
      // Delete file if present
      if(logger.isDebugEnabled()) {
        logger.debug("Delete file : " + relPatchPath);
      }
      deletedFiles.add(relPatchPath);
      if(!dryRun) originalFile.delete();
    } else if (!originalFile.exists()){
        // File added in patch
        if(logger.isDebugEnabled()) {
          logger.debug("Create new file : " + relPatchPath);
        }
        createdFiles.add(relPatchPath);
        if(!dryRun) IOUtil.copyFile(previousWarfile, originalFile);
    } else if (relPatchPath.equals("js/daldator/upload/docChooser.js")
        // Do not check signature for those special files
        || relPatchPath.equals("WEB-INF/daldator/signature.xml")
        || relPatchPath.startsWith("docs/")) {
      if(logger.isDebugEnabled()) {
        logger.debug("Overwrite file : " + relPatchPath);
      }
      overwrittenFiles.add(relPatchPath);
      if(!dryRun) IOUtil.copyFile(previousWarfile, originalFile);
    } else { 
      // The current webapp file is compared with the signature recorded for the source war. A
      // match means the file was not modified locally.
      String beforeOriginalSignature  = warInfo.getOriginalSignature(relPatchPath);
      String currentFileSignature =  Signature.signFile(originalFile);
      if(logger.isTraceEnabled()) {
        logger.trace("\tOriginal file signature : " + beforeOriginalSignature);
        logger.trace("\tCurrent file signature : " + currentFileSignature);
      }
      
      // If no original signature is recorded for this path, equals(null) is false and the file is
      // treated as a conflict.
      if(currentFileSignature.equals(beforeOriginalSignature)) {
        if(logger.isDebugEnabled()) {
          logger.debug("Overwrite unmodified file : " + relPatchPath);
        }
        overwrittenFiles.add(relPatchPath);
        if(!dryRun) IOUtil.copyFile(previousWarfile, originalFile);
      } else {
        // Rename existing file and add patched file
        File renamedFile = new File(warInfo.warDir, relPatchPath + ".custom");
        if(logger.isDebugEnabled()) {
          logger.debug("Renaming file : " + relPatchPath + " to " + relPatchPath + ".custom");
          logger.debug("Adding file : " + relPatchPath);
        }
          conflictingFiles.add(relPatchPath);
        if(!dryRun) {
          // The move must happen before the copy so that local edits survive as the ".custom" file
          // next to the patched one.
          IOUtil.moveFile(originalFile, renamedFile);
          IOUtil.copyFile(previousWarfile, originalFile);
        }
      }
    }
  } 
 
  /**
   * These values are the process exit codes and must stay in line with the text printed by usage.
   */
  public static final int STATUS_OK             = 0;
  /**
   * Bad parameter
   */
  public static final int STATUS_BAD_PARAMETERS = 1;
  /**
   * Error while deploying patch
   */
  public static final int STATUS_ERROR = 2;
  
  public static void main(String[] argv) {
    // Parse command line
    Options options = new Options();
    
    options.addOption("dryrun", false, "do not perform any operation, just log what would have been done.");
    options.addOption("debug", false, "display detailed debugging informations during process");
   
    CommandLineParser parser = new GnuParser();
    CommandLine cmd = null;

    try {
       cmd = parser.parse(options, argv);
    } catch (ParseException ex) {
      usage(STATUS_BAD_PARAMETERS, ex.getMessage(), options);
      return;
    }
    
    boolean dryRunRequested = cmd.hasOption("dryrun");
    boolean debugRequested = cmd.hasOption("debug");
    
    // Console logging is set up only when no appender exists yet. The root logger is limited to
    // WARN, and this class uses DEBUG or INFO.
    if(!Util.hasAppenderDefined(logger)) {
      Logger.getRootLogger().setLevel(Level.WARN);
      logger.setLevel(debugRequested ? Level.DEBUG : Level.INFO);
      BasicConfigurator.configure(new ConsoleAppender(new PatternLayout("%-5p %x - %m%n")));
    }
    
    String paramArgs[] = cmd.getArgs();
    // Exactly two positional arguments are required: the patch, then the webapp directory.
    if(paramArgs.length != 2) {
      usage(STATUS_BAD_PARAMETERS, "Missing parameters", options);
      return;
    }
    
    File patchFile = new File(paramArgs[0]);
    File webappDir = new File(paramArgs[1]);
    
    
    if(!patchFile.exists()) {
      usage(STATUS_BAD_PARAMETERS, "Patch file '" + patchFile + "' does not exists.", options);
      return;
    } 
    
    long startTime = System.currentTimeMillis();

    JumboPatchDeploy deploy  = new JumboPatchDeploy();
    deploy.setDryRun(dryRunRequested);
    if(!deploy.applyPatch(patchFile, webappDir)) {
      System.exit(STATUS_ERROR);
      return;
    }
    
    long estimatedTime = System.currentTimeMillis() - startTime;
    logger.info("Patch deployed in " + DateUtil.formatDuration(estimatedTime) + ".");
    
    System.exit(STATUS_OK);
  }
  
  
  /**
   * usage always ends the JVM with the given status, so the returns after it in main are never
   * reached.
   */
  private static void usage(int status, String message, Options options) {
    if (Util.notEmpty(message)) {
      System.err.println("Error: " + message);
    }
    new HelpFormatter().printHelp("JumboPatchDeploy [options] patch.zip jcms-directory", "options:", options,
        "exit code:\n" + 
        "  0: Patch deployed successfully (unless -dryrun specified)\n" + 
        "  1: Bad parameter\n" + 
        "  2: Error while deploying patch\n");
    System.exit(status);    
  }

}
