package com.daldator.jcms.tools;

import com.daldator.io.IOUtil;
import com.daldator.util.JProperties;
import com.daldator.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

/**
 * Tools to help release.
 *
 */
public class ReleaseTools {

  private static final Logger logger = Logger.getLogger(ReleaseTools.class); //$NON-NLS-1$

  /**
   * See {@link #usage()}.
   */
  public static void main(String[] args) {
    long begin = System.currentTimeMillis();

    // Set default appender if not set.
    if (!Util.hasAppenderDefined(logger)) {
      Logger rootLogger = Logger.getRootLogger();
      rootLogger.getLoggerRepository().setThreshold(Level.INFO);
      // Default config for non Log4j user (print in console)
      BasicConfigurator.configure(new ConsoleAppender(new SimpleLayout()));
    }

    // Expected arguments are -i18n, a language, the store path and the prop path. Too few
    // arguments print the usage.
    if (args == null || args.length == 0) {
      usage();
      return;
    }

    int pos = 0;
    // -i18n [lang] [store.xml path] [prop path]
    if ("-i18n".equals(args[pos++]) && args.length > 1) { //$NON-NLS-1$
      // Only fr triggers translation. Any other language just logs and exits.
      if ("fr".equals(args[pos++])) { //$NON-NLS-1$
        if (args.length < 4) {
          usage();
          return;
        }
        if (!translateStore(args[pos++])) {
          logger.error("store.xml translation failed, custom.prop left unchanged"); //$NON-NLS-1$
          return;
        }
        translateCustomProp(args[pos++]);
        logger.info("store.xml and custom.prop translation took " + (System.currentTimeMillis() - begin) + " ms"); //$NON-NLS-1$ //$NON-NLS-2$
      } else {
        logger.info("Do not translate store.xml and custom.prop"); //$NON-NLS-1$
      }
    } else {
      usage();
    }
  }

  public static void translateCustomProp(String propPath) {
    try {
      File prop = new File(propPath);
      if (!prop.exists()) {
        logger.error("File " + prop + " does not exists."); //$NON-NLS-1$ //$NON-NLS-2$
        return;
      }

      JProperties p = new JProperties();
      p.load(prop);
      // Makes fr the default language while keeping en available.
      p.put("channel.default-lang", "fr"); //$NON-NLS-1$ //$NON-NLS-2$
      p.put("channel.languages", "fr, en"); //$NON-NLS-1$ //$NON-NLS-2$
      p.updateAndSave(prop);

      // Removes any propPath.bak found next to the properties file.
      File bak = new File(propPath + ".bak"); //$NON-NLS-1$
      if (bak.exists()) {
        bak.delete();
      }
    } catch (Exception e) {
      logger.warn("An exception occured: ", e); //$NON-NLS-1$
    }
  }
  /**
   * Swaps English and French in every multilingual field: the plain attribute takes the French
   * text, and the ML entry takes the English text under the en key. Lines are written to a temp
   * file that replaces the original only after a full pass.
   *
   * @return true when the file was translated
   */
  public static boolean translateStore(String path) {
    try {
      File f = new File(path);

      // Specific M-L treatment
      Set mlFieldSet = getMLFieldSet(f);

      Perl5Compiler comp = new Perl5Compiler();
      BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8")); //$NON-NLS-1$
      File tmp = File.createTempFile("store", "xml"); //$NON-NLS-1$ //$NON-NLS-2$
      PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8")); //$NON-NLS-1$
      String line = br.readLine();
      while (line != null) {
        // Specific admin user modification
        if (line.startsWith("<member stamp=\"j_2\" id=\"j_2\"")) { //$NON-NLS-1$
          line = Util.replace(line, "s!language=\"en\"!language=\"fr\"!"); //$NON-NLS-1$
          line = Util.replace(line, "s!info=\"Administrator\"!info=\"Administrateur\"!"); //$NON-NLS-1$
        }
 
        for (Iterator iter = mlFieldSet.iterator(); iter.hasNext();) {
          String field = (String) iter.next();

          Pattern p = comp.compile(field + "=\"([^\"]+)\""); //$NON-NLS-1$
          Perl5Matcher pm = new Perl5Matcher();
          PatternMatcherInput input = new PatternMatcherInput(line);
          if (!pm.contains(input, p)) {
            continue;
          }
          String en = pm.getMatch().group(1);
          if (Util.isEmpty(en)) {
            continue;
          }

          // Only ML values whose first entry is the fr one are swapped.
          p = comp.compile(field + "ML=\"\\%\\|java.lang.String/fr=java.lang.String/([^\"]+)\""); //$NON-NLS-1$
          pm = new Perl5Matcher();
          input = new PatternMatcherInput(line);
          if (!pm.contains(input, p)) {
            continue;
          }
          String fr = pm.getMatch().group(1);
          if (Util.isEmpty(fr)) {
            continue;
          }

          // Assert (Util.isNotEmpty(en) && Util.isNotEmpty(fr))
          logger.debug("Field: " + field); //$NON-NLS-1$
          logger.debug("\ten: " + en); //$NON-NLS-1$
          logger.debug("\tfr: " + fr); //$NON-NLS-1$

          // ML values store =, / and | escaped, while plain attributes do not. So a/b in the plain
          // field becomes a%2fb in the ML entry, and the reverse.
          String frDecoded = decodeMLField(fr);
          String enEncoded = encodeMLField(en);
          line = Util.replace(line, "s£(" + field + "=\")" + Util.escapeRegexp(en) + "(\")£$1" + Util.escapeRegexp(frDecoded) + "$2£g"); //$NON-NLS-1$ //$NON-NLS-2$
          line = Util.replace(line, "s£(" + field + "ML=\"%|java.lang.String/)fr(=java.lang.String/)" + Util.escapeRegexp(fr) + "(\")£$1en$2" + Util.escapeRegexp(enEncoded) + "$3£g"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        }
        // Any fr key left unswapped on the line is still relabelled en.
        line = Util.replace(line, "s!(\"\\%\\|java.lang.String/)fr(=java.lang.String/\")!$1en$2!g"); //$NON-NLS-1$
        pw.println(line);
        line = br.readLine();
      }
      br.close();
      pw.close();
      // The original is only replaced after every line is written, so an exception earlier leaves
      // it untouched.
      IOUtil.moveFile(tmp, f);
      return true;
    } catch (Exception e) {
      logger.warn("An exception occured: ", e); //$NON-NLS-1$
      return false;
    }
  }

  /**
   * Compute Multilingual field for given file.
   *
   * @param f
   *          The file to parse.
   * @return Set The field (String).
   * @throws Exception
   */
  static Set getMLFieldSet(File f) throws Exception {
    Set fieldSet = new HashSet();
    BufferedReader br = new BufferedReader(new FileReader(f));
    Perl5Compiler comp = new Perl5Compiler();
    // Captures the name before ML, so titleML="..." adds title. The loop at 943 collects every
    // match on a line, because the input advances past each one.
    Pattern p = comp.compile("(\\w+)ML=\"[^\"]*\""); //$NON-NLS-1$
    String line = br.readLine();
    while (line != null) {
      Perl5Matcher pm = new Perl5Matcher();
      PatternMatcherInput input = new PatternMatcherInput(line);
      while (pm.contains(input, p)) {
        String match = pm.getMatch().group(1);
        fieldSet.add(match);
      }
      line = br.readLine();
    }
    br.close();
    return fieldSet;
  }

  /**
   * Only the lowercase escapes are decoded, reversing encodeMLField.
   */
  private static String decodeMLField(String fr) {
    String dec = fr;
    dec = dec.replaceAll("%3d", "="); //$NON-NLS-1$ //$NON-NLS-2$
    dec = dec.replaceAll("%2f", "/"); //$NON-NLS-1$ //$NON-NLS-2$
    dec = dec.replaceAll("%7c", "|"); //$NON-NLS-1$ //$NON-NLS-2$
    return dec;
  }

  private static String encodeMLField(String fr) {
    String enc = fr;
    enc = enc.replaceAll("=", "%3d"); //$NON-NLS-1$ //$NON-NLS-2$
    enc = enc.replaceAll("/", "%2f"); //$NON-NLS-1$ //$NON-NLS-2$
    enc = enc.replaceAll("\\|", "%7c"); //$NON-NLS-1$ //$NON-NLS-2$
    return enc;
  }

  public static void usage() {
    logger.info("-i18n fr store.xml custom.prop"); //$NON-NLS-1$
  }
}
