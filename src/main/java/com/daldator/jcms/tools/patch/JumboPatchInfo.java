package com.daldator.jcms.tools.patch;

import com.daldator.io.IOUtil;
import com.daldator.util.JProperties;
import com.daldator.util.Util;

import java.io.File;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Helper class to get some key properties from a jumbo patch (source file/date
 * and target file/date). Also provides some helpers to check compatibility
 * between a patch and a war file, see {@link #canBeAppliedToWar(WarInfo)}.
 * <p>
 * Accepts unzipped patch directory or jumbo patch zip file (will be unzipped to
 * temporary directory).
 * </p>
 * 
 */
public class JumboPatchInfo {

  public static final String REVISION = "$Revision: 33680 $";

  private static final Logger logger =
      Logger.getLogger(JumboPatchInfo.class);

  /**
   * Location of jumbo patch properties in jumbo patch.
   */
  static final String JUMBO_PATCH_PROPERTIES = "WEB-INF/daldator/jumbo-patch.prop";

  /**
   * Jumbo patch file if patch is a file (can be null)
   */
  final File patchFile;

  /**
   * Directory where jumbo patch was unzipped (so this is also non-null if patch
   * is a jumbo patch directory rather than a patch file)
   */
  final File patchDir;
  final File propFile;
  final JProperties properties;
  /**
   * Indicate if patch was originally unzipped. In that case, cleanup method
   * will delete the unzipped directory
   */
  final boolean wasUnzipped;

  /**
   * Build jumbo patch info for given patch file or directory
   * 
   * @param patchDir directory in which jumbo patch was unzipped or jumbo patch
   *          zip file
   * @throws Exception if supplied file or directory does not contain a jumbo
   *           patch or could not be read
   */
  public JumboPatchInfo(File patchDir) throws Exception {

    try {
      logger.debug("Reading patch " + patchDir + "...");
      
      // A directory is used in place. Anything else is unzipped into a new temporary directory
      // that cleanup deletes later.
      if (patchDir.isDirectory()) {
        patchFile = null;
        this.patchDir = patchDir;
        wasUnzipped = false;
      } else {
        patchFile = patchDir;
        this.patchDir = IOUtil.createTempDir();
        // The flag is set before unzipping so that the cleanup in the catch block also removes a
        // partly unzipped temporary directory.
        wasUnzipped = true;
        logger.debug("Unzipping " + patchDir + " to " + this.patchDir);
        IOUtil.unzip(patchDir, this.patchDir);
      }
      this.propFile = new File(this.patchDir, JUMBO_PATCH_PROPERTIES);
      // The presence of this properties file is the only check that the input is a jumbo patch.
      if (!propFile.exists()) {
        throw new IllegalArgumentException(
            "Specified patch file/directory is not a JCMS jumbo patch. "
                + patchDir);
      }
      this.properties = new JProperties();
      this.properties.load(propFile);
    } catch(Exception ex) {
      cleanup();
      throw ex;
    }
    
  }
  
  public Date getPatchDate() {
    // Util.toLong is given 0 as its fallback, which makes the Date the epoch.
    return new Date(Util.toLong(this.properties.get("patch.date"), 0));
  }
  
  public String getSourceName() {
    return Util.getString(this.properties.get("source.name"),"");
  }
  
  public Date getSourceDate() {
    return new Date(Util.toLong(this.properties.get("source.date"), 0));
  }
  
  public String getTargetName() {
    return Util.getString(this.properties.get("target.name"),"");
  }

  public Date getTargetDate() {
    return new Date(Util.toLong(this.properties.get("target.date"), 0));
  }
  
  /**
   * True if supplied war name and date are the same as the jumbo source war
   * name and date
   */
  public boolean canBeAppliedToWar(WarInfo warFile) {
    String sourceWarName = Util.getString(this.properties.get("source.name"),"");
    Date sourceWarDate = new Date(Util.toLong(this.properties.get("source.date"), 0));
    
    // Check if names and dates matches
    boolean hasSameName = sourceWarName.equals(warFile.name);
    // Date.equals compares milliseconds, so the war date must match source.date exactly. Both the
    // name and the date must match.
    boolean hasSameDate = sourceWarDate.equals(warFile.date);
    
    return hasSameName && hasSameDate; 
  }

  /**
   * Writes jumbo patch properties for supplied source war and target war in
   * given directory.
   * 
   * @param currentWar source war
   * @param targetWar target war
   * @param currentDir patch directory
   * @throws Exception
   */
  private JumboPatchInfo(WarInfo currentWar, WarInfo targetWar,
      File currentDir) throws Exception {
    
    if(!currentDir.isDirectory()) {
      throw new IllegalArgumentException("Specified File is not a directory. " + currentDir);
    }
    this.propFile = new File(currentDir, JUMBO_PATCH_PROPERTIES);
    // This refuses to overwrite an existing patch properties file in the directory.
    if (propFile.exists()) {
      throw new IllegalArgumentException("Specified patch directory already contains a patch information file. " + currentDir);
    }
    
    this.patchFile = null;
    this.patchDir = currentDir;
    this.wasUnzipped = false;
    
    this.properties = new JProperties();
    // The dates are stored as millisecond strings, the same form the getters read back.
    this.properties.put("patch.date", Long.toString(System.currentTimeMillis()));
      
    this.properties.put("source.name", currentWar.name);
    this.properties.put("source.date", Long.toString(currentWar.date.getTime()));
    this.properties.put("target.name", targetWar.name);
    this.properties.put("target.date", Long.toString(targetWar.date.getTime()));
    
    this.properties.updateAndSave(propFile);
  }

  public static void writeJumboPatchInformation(WarInfo currentWar, WarInfo targetWar,
      File currentDir) throws Exception {
    // The constructor is called only for its side effect of writing the properties file.
    new JumboPatchInfo(currentWar, targetWar, currentDir);
  }

  /**
   * Delete directory in which patch was unzipped (if patch was provided as a
   * directory, does nothing)
   */
  public void cleanup() {
    // A patch directory supplied by the caller is never deleted.
    if (wasUnzipped) {
      IOUtil.deepDelete(patchDir);
    }
  }

  @Override
  protected void finalize() throws Throwable {
    // ensure cleanup
    cleanup();
    super.finalize();
  }

}
