/*
 * Signs a deployed web application directory and filters signature differences. `main` reads
 * `WEB-INF/daldator/jcms.prop` from the target directory, merges its two ignore regexps, then
 * generates a `Signature` and writes it to `WEB-INF/daldator/signature.xml`. `getSignatureSet`
 * loads the signature XML files saved in the channel's signature data folder, optionally keeping
 * only one manager type. `cleanSignatureDiffSet` prunes a diff set in place, dropping plugin paths
 * and generated files whose embedded signature still matches their content. Both of those methods
 * rely on an initialized `Channel`.
 */
package com.daldator.jcms;

import com.daldator.io.RegexpFileFilter;
import com.daldator.io.Signature;
import com.daldator.io.SignatureDiffEntry;
import com.daldator.jcms.plugin.PluginManager;
import com.daldator.util.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.oro.text.regex.MalformedPatternException;

public class UpgradeManager {
  
  public static final String REVISION = "$Revision: 72474 $";
  
  private static final Logger logger = Logger.getLogger(UpgradeManager.class);

  public static void main(String[] args) throws Exception {
    // Console output at INFO is configured only when no appender is already defined, so a
    // command-line run still prints its progress without overriding an existing log setup.
    if (!Util.hasAppenderDefined(logger)) {
      // Force level to INFO when using command line tool (kind of hack)
      Logger.getRootLogger().getLoggerRepository().setThreshold(Level.INFO);
      BasicConfigurator.configure(new ConsoleAppender(new SimpleLayout()));
    }

    if (Util.isEmpty(args)) {
      return;
    }

    // The first argument is the directory to sign; an optional second argument replaces the
    // default version label built from `JcmsInfo.RELEASE`.
    String targetDir = args[0];
    if (Util.isEmpty(targetDir)) {
      return;
    }

    File root = new File(targetDir);
    if (!root.exists()) {
      if (logger.isInfoEnabled()) {
        logger.info("Dir " + root + " does not exist");
      }
      return;
    }

    String jcmsVersion = "JCMS " + JcmsInfo.RELEASE;
    if (args.length > 1) {
      jcmsVersion = args[1];
    }

    if (logger.isInfoEnabled()) {
      logger.info("Sign dir " + root);
    }

    // Read the jcms.prop of the target dir
    Properties mgrProp = new Properties();
    // The target dir must contain WEB-INF/daldator/jcms.prop, otherwise a FileNotFoundException ends
    // the run.
    BufferedInputStream bin = new BufferedInputStream(new FileInputStream(new File(root, "WEB-INF/daldator/jcms.prop")));
    mgrProp.load(bin);
    bin.close();
    
    String ignoreRegexp = mgrProp.getProperty("deploy-mgr.ignore-file");
    String ignoreSign = mgrProp.getProperty("deploy-mgr.ignore-sign");
    // Merging the ignore patterns: if only `ignore-sign` is set it is used alone; if both are set
    // they are joined as alternatives, e.g. "a" and "b" give "a|b", so a file matching either is
    // skipped; if neither is set, null is passed on.
    if (ignoreRegexp == null) {
      ignoreRegexp = ignoreSign;
    } else if (ignoreSign != null) {
      ignoreRegexp += "|" + ignoreSign;
    }
    
    if (logger.isInfoEnabled()) {
      logger.info("\tregexp: " + ignoreRegexp);
    }
    
    // Create signature
    Signature signature = Signature.generate(root, jcmsVersion, "c", "base", ignoreRegexp);
    // The signature lands inside the signed directory itself, next to the `jcms.prop` it was
    // configured from.
    File fsig = new File(root, "WEB-INF/daldator/signature.xml");
    signature.write(fsig);
    if (logger.isInfoEnabled()) {
      logger.info("\tSignature generated in " + fsig);
    }
  }
  
  public static TreeSet getSignatureSet() {
    return getSignatureSet(null);
  }
  
  /**
   * Retrieves the signatures saved in the signature data folder.
   *
   * @param mgrType manager type for which signature file is searched
   * (null will return all signatures)
   *  
   * @return sorted set of signatures
   */
  public static TreeSet getSignatureSet(String mgrType) {
    TreeSet sigSet = new TreeSet();

    File dir = new File(Channel.getChannel().getDataPath("signature"));
    
    if (Util.isEmpty(dir)) {
        return sigSet;
    }
    
    RegexpFileFilter filter = null;

    try {
      // Selects files whose name contains "signature" and ends with ".xml".
      filter = new RegexpFileFilter(".*signature.*\\.xml$");
    }
    catch (MalformedPatternException ignore){}
    
    File[] list = dir.listFiles(filter);
    
    for (int i = 0 ; i < list.length; i++) {
      Signature signature = Signature.read(list[i], false);
      // A null type keeps every signature; otherwise the type must match exactly. The `TreeSet`
      // orders entries by the natural ordering of `Signature`.
      if (mgrType == null || signature.getType().equals(mgrType)) {
        sigSet.add(signature);
      }
    }
    
    return sigSet;
  }

  /**
   * Removes the signature diffs of plugin files and of unchanged files
   * in the generated dir.
   * 
   * @param sdSet Set of {@link SignatureDiffEntry}
   * @return Input set (cleaned)
   */
  public static Set cleanSignatureDiffSet(Set sdSet) {

    Channel channel = Channel.getChannel();
    
    Set pathSet = PluginManager.getPluginManager().getAllPathSet(true, false, true, true, true, "/", true);
    
    TypeProcessor tp = TypeProcessor.getInstance();
    for (Iterator it = sdSet.iterator(); it.hasNext();) {

      SignatureDiffEntry sde = (SignatureDiffEntry) it.next();
      // Backslashes are turned into slashes so that paths recorded with Windows separators compare
      // equal to entries of the plugin path set.
      String relPath = sde.getFile().toString().replace('\\', '/');
      
      if (pathSet.contains(relPath)) {
        it.remove();
      } else {
        File f = new File(channel.getRealPath(relPath));
        try {
          // A generated file whose embedded signature still matches its content was not
          // hand-edited, so its diff is dropped. If the check throws, the entry is kept and only a
          // warning is logged.
          if (f.exists() && tp.isInGeneratedDir(f) && TypeUtil.hasSignatureChanged(f) == false) {
            it.remove();
            continue;
          }
        } catch (IOException ex) {
          logger.warn("An exception occured while cleaning signatures for file " + f, ex);
        }
      }
    }
    
    // The same set object is returned, now with the entries removed.
    return sdSet;
  }

}
