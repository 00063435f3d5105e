/*
 * Upgrades a store file, a line-oriented XML export, to the current format by running four text
 * passes in a fixed order, each reading one file and writing the next. main chains the passes
 * through three temporary files, so every pass after the first reads the UTF-8 output of the
 * previous one. Each pass rewrites or drops single lines with regular expressions and writes the
 * rest unchanged, then logs counts of what it changed. The JCMS 6.0 pass depends on static
 * patterns that convertJCMS60_Init must compile before any of its line helpers run.
 */
package com.daldator.jcms.tools;

import com.daldator.jcms.workspace.WKRole;
import com.daldator.util.CharsetDetector;
import com.daldator.util.Util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;

/**
 * Store Converter: convert JStore storefile from an old version to the current version
 * 
 * <p>
 * This utility allows users to upgrade their storefile.
 */
public class StoreConverter {

  /** Logger */
  private static final Logger logger = Logger.getLogger(StoreConverter.class);
  
  /**
   * Logged at INFO rather than printed, so it only appears once a console appender exists, which
   * main sets up before it can call this.
   */
  static void usage(){
    logger.info("Usage: StoreConverter oldStore.xml newStore.xml");
  }

  /**
   * Main method
   * 
   * @param args the command line args
   */
  public static void main(String[] args) throws Exception {
    // Start time for the total duration logged after the last pass.
    long now = System.currentTimeMillis();
    
    // Without an appender, log4j would discard every progress and usage message, so a plain
    // console appender at INFO is attached only when none is configured.
    if (!Util.hasAppenderDefined(logger)) {
      Logger.getRootLogger().getLoggerRepository().setThreshold(Level.INFO);
      ConsoleAppender fileAp = new ConsoleAppender(new SimpleLayout());
      BasicConfigurator.configure(fileAp);
    }
    
    // Exactly two arguments, the source and destination paths, are required; anything else prints
    // usage and exits without touching files.
    if (args.length != 2) {
      usage();
      return;
    }		
    
    File oldStore = new File(args[0]);
    File newStore = new File(args[1]);
    
    // Only the source is checked; the destination is created or overwritten by the last pass.
    if (!oldStore.exists()){
      logger.warn(oldStore + " not found.");
      usage();
      return;
    }
    
    // Convert through each intermediate version
    File tmpOld56 = File.createTempFile("StoreConverterTmp56", ".tmp.xml");
    // Each intermediate file is removed when the JVM exits, not when its pass ends, so all three
    // stay on disk until the run finishes.
    tmpOld56.deleteOnExit();
    File tmpOld60 = File.createTempFile("StoreConverterTmp60", ".tmp.xml");
    tmpOld60.deleteOnExit();
    File tmpOld61 = File.createTempFile("StoreConverterTmp61", ".tmp.xml");
    tmpOld61.deleteOnExit();
    // The order matters: each pass expects the attribute names produced by the one before it, for
    // example the 6.0.1 template rewrite only sees templates= attributes that exist after the 5.6
    // output has passed through the 6.0 pass.
    convertJCMS56(oldStore, tmpOld56);
    convertJCMS60(tmpOld56, tmpOld60);
    convertJCMS61(tmpOld60, tmpOld61);
    convertJCMS9(tmpOld61, newStore);
    logger.info("Conversion took "+(System.currentTimeMillis() - now)+" ms");
  }
  
  /**
   * The conversion process:
   *   - for each member the <code>groups=</code> attribute is renamed <code>declaredGroups=</code>
   *
   * @param oldStore the old store file
   * @param newStore the new store file
   */
  public static void convertJCMS56(File oldStore, File newStore) throws Exception {

    // The input encoding is detected rather than assumed, while output is always written as UTF-8,
    // which is why later passes can read their input as UTF-8.
    String enc = (new CharsetDetector()).detect(oldStore);
    logger.info("Original store is encoding as " + enc);
    
    BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(oldStore), enc));
    PrintStream    out = null;
    try {
    // Autoflush is off; the explicit flush before close pushes the buffered output to disk.
    out = new PrintStream(new BufferedOutputStream(new FileOutputStream(newStore)), false, "UTF-8");
    
    // The leading space keeps the match off attributes that merely end in groups=, such as an
    // existing declaredGroups=.
    Pattern groupsPattern = Pattern.compile(" groups=");
    
    logger.info("JCMS 5.6 : add support for hierarchical groups:");
    logger.info("For each member, replace groups=... with declaredGroups=...");
    
    int nbLine = 0;
    int nbFix  = 0;
    // Parse file and update it
    String line = in.readLine();
    while (line != null) {
      String newLine = line;

      // If it's a member
      if (line.startsWith("<member ")) {
        // Only the first occurrence on the line is renamed; for a line like <member id="j_1"
        // groups="g1"> the result is <member id="j_1" declaredGroups="g1">.
        newLine = groupsPattern.matcher(line).replaceFirst(" declaredGroups=");
        // Not same length so update done ...
        if (line.length() != newLine.length()) {
          nbFix++;
        } 
      }
      
      // Write updated temporary Store
      out.println(newLine);
      line = in.readLine();
      nbLine++;
    } 
    
    out.flush();
    out.close();
    in.close();
    
    logger.info("Update " + nbFix + " / " + nbLine + " lines");
    
		// Verification re-reads the written file and compares its line count with the lines read,
		// since each input line produces exactly one println; a mismatch is only logged, not
		// thrown.
		if (true) {
      // Verification
      
      // 1. count lines
      int newNbLine = 0;
      in = new BufferedReader(new InputStreamReader(new FileInputStream(newStore), "UTF-8"));
      line = in.readLine();
      while(line != null){
        line = in.readLine();
        newNbLine++;
      }
      if(newNbLine != nbLine){
        logger.error("Conversion error: the converted store contains "
                          + newNbLine + " instead of " + nbLine 
                          + " in the orginal store.");
      } else {
        logger.info("Verification: OK");
      }
      in.close();
		}
    } finally {
      if (out != null) {
        out.close();
      }
      in.close();
    }
  }
  
  /**
   * Same read-transform-write loop as the 5.6 pass, but lines of the classes matched by
   * patternDBClass are removed entirely, so no line-count verification follows.
   */
  public static void convertJCMS60(File oldStore, File newStore) throws Exception {

    String enc = (new CharsetDetector()).detect(oldStore);
    logger.info("Original store is encoding as " + enc);

    BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(oldStore), enc));
    PrintStream    out = null;
    try {
    out = new PrintStream(new BufferedOutputStream(new FileOutputStream(newStore)), false, "UTF-8");

    // Must run before the loop: the helper methods below use the static patterns, which stay null
    // until this compiles them.
    convertJCMS60_Init();
    
    int nbLine  = 0;
    int nbKept  = 0;
    int nbLine2 = 0;
    
    // Parse file and update it
    String line = in.readLine();      
    while (line != null) {
      nbLine++;
      
      // Lines of DB classes are dropped
      if (!convertJCMS60_isDBClass(line)) {
        String newLine = line;
        
        // Each transform receives the output of the previous one; the 6.0.1 template rewrite comes
        // last so it sees templates= values already built from displayTemplate and queryTemplate.
        newLine = convertJCMS60_Templates(newLine);
        newLine = convertJCMS60_Skins(newLine);
        newLine = convertJCMS60_Customization(newLine);
        newLine = convertJCMS60_ForumDiscussionMetadata(newLine);
        newLine = convertJCMS60_TypeDeclaration(newLine);
        newLine = convertJCMS601_Templates(newLine);
        
        // Write updated temporary Store
        out.println(newLine);
        
        nbKept++;

        // Compared with the original line, so a line counts once as updated however many
        // transforms changed it.
        if (!line.equals(newLine)) {
          nbLine2++;
        } 
      }
      line = in.readLine();
    } 
    
    out.flush();
    out.close();
    in.close();
    
    logger.info("Update " + nbLine2 + " / " + nbLine + " lines");
    // Lines read minus lines kept gives the number of dropped lines.
    logger.info("Remove " + (nbLine - nbKept)  + " / " + nbLine + " lines");
    } finally {
      if (out != null) {
        out.close();
      }
      in.close();
    }
  }
  
  /**
   * Shared static state: null until convertJCMS60_Init runs, and rebuilt on every call to it.
   */
  static Pattern patternDisplayTemplate = null;
  static Pattern patternQueryTemplate   = null;
  static Pattern patternDisplaySkins     = null;
  static Pattern patternDBClass         = null;
  static Pattern patternCustomization   = null;

  static Pattern pattern_tmpl601 = null;
  
  public static void convertJCMS60_Init() throws Exception {

    // Matches only a templates value that starts with @|@, the form rewritten by
    // convertJCMS601_Templates.
    pattern_tmpl601 = Pattern.compile(" templates=\"(@\\|@[^\"]*)\"");
    patternDisplayTemplate      = Pattern.compile(" displayTemplate=\"([^\"]*)\"");
    patternQueryTemplate        = Pattern.compile(" queryTemplate=\"([^\"]*)\"");
    patternDisplaySkins         = Pattern.compile(" skin=\"([^\"]*)\"");
    patternCustomization        = Pattern.compile(" customizeGroupRights=\"([^\"]*)\"");
    // matches() requires the whole line to fit, so only lines opening with one of these element
    // names followed by a space are treated as DB class lines.
    patternDBClass               = Pattern.compile("^<(wfNote|archivedPublication|review|com.daldator.jcms.ReaderNote|generated\\.PollVote|generated.Comment) .*");

    logger.info("JCMS 6.0 : ");
    logger.info("remove DB operations on classes");
    logger.info("replace 'displayTemplate=' and 'queryTemplate=' by 'templates='");
    logger.info("rename <forumDiscussionMetadata... as <com.daldator.jcmsplugin.jstoreforum.ForumDiscussionMetadata...");
  }


  private static boolean convertJCMS60_isDBClass(String line) throws Exception {
    // True means the caller drops the line.
    return patternDBClass.matcher(line).matches();
  }

  private static String convertJCMS60_Customization(String line) throws Exception {
    // Removes the first customizeGroupRights attribute and its value outright, leading space
    // included.
    return patternCustomization.matcher(line).replaceFirst("");
  }

  /**
   * Public and callable on its own, so it compiles the patterns itself for each WSTypeEntry line,
   * which also repeats the Init log banner.
   */
  public static String convertJCMS601_Templates(String line) throws Exception {
    if (!line.startsWith("<com.daldator.jcms.workspace.WSTypeEntry")) {
      return line;
    }
    
    convertJCMS60_Init();
    
    // <com.daldator.jcms.workspace.WSTypeEntry ... templates="@|@folder/wsWallPublication.jsp|query.wsWallPublication.jsp|widget.wsWallPublication.jsp" ...
    Matcher matcher = pattern_tmpl601.matcher(line);
    String  value   = "";    
    if (matcher != null && matcher.find()) {
      value = matcher.group(1);
      
      String currentPrefix = "full.";
      String newValue      = "@";
      
      String[] values = Util.split(value, "|");
      
      // Starting at index 2 skips the leading @ and the first token. Given the tokens @, @a.jsp,
      // b.jsp, @, c.jsp, the result is @|full.b.jsp|query.c.jsp: tokens take the full. prefix
      // until one ending in @ switches the rest to query.
      for (int j = 2; j < values.length ; j++) {
        if (values[j].endsWith("@")) {
          currentPrefix = "query.";
          continue;
        }
        
        newValue = newValue + "|" + currentPrefix + values[j];
      }
      
      line = matcher.replaceFirst(" templates=\"" + newValue+ "\"");
    }
    
    return line;
  }
  
  /**
   * queryTemplate is handled first because its resolved value is appended to the templates
   * attribute built from displayTemplate. For displayTemplate="a.jsp" queryTemplate="q.jsp" the
   * line ends up with templates="@|a.jsp|query.q.jsp" and no queryTemplate.
   */
  public static String convertJCMS60_Templates(String line) throws Exception {
    Matcher matcher = patternQueryTemplate.matcher(line);
    String  queryValue   = "";
    if (matcher != null && matcher.find()) {
      queryValue = matcher.group(1);
      queryValue = resolveTmplValue(queryValue, "query.", false);
      // The queryTemplate attribute is removed whether or not a displayTemplate follows.
      line = matcher.replaceFirst("");
    }

    matcher = patternDisplayTemplate.matcher(line);
    String value   = "";
    if (matcher != null && matcher.find()) {
      value = matcher.group(1);
      value = resolveTmplValue(value, "full.", true);
      line = matcher.replaceFirst(" templates=\"@" + value + queryValue + "\"");
    }
    
    return line;
  }
  
  /**
   * Turns one old template value into a string of "|"-prefixed entries ready to be concatenated
   * after "@"; empty input yields "" so nothing is appended.
   */
  public static String resolveTmplValue(String value, String prefixKey, boolean forceNewVersionKeepingOneValue) {
    
    if (Util.isEmpty(value)) {
      return "";
    }
    
	  String newVersion = "";

		// Simple value
		if (!value.startsWith("@")) {
		  // With the flag set, a single plain value keeps no prefix: "a.jsp" becomes "|a.jsp",
		  // while without it and prefix query. it becomes "|query.a.jsp".
		  if (forceNewVersionKeepingOneValue) {
        // Old version only accept one template  
		    // => Keep it  
  			newVersion = "|" + value;
        return newVersion;		    
		  }
			newVersion = "|" + prefixKey + value;
			return newVersion;
		}

		// A value starting with @ lists several entries; each one after the leading @ gets the
		// prefix, so tokens @, x, y with prefix full. give "|full.x|full.y".
		String[] arrayOfValues = Util.split(value, "|");

		// Value with no additional field
		if (arrayOfValues.length == 2) {
			newVersion = "|" + prefixKey + arrayOfValues[1];
			return newVersion;
		}

		for (int i = 1; i < arrayOfValues.length ; i++) {
      newVersion += "|" + prefixKey + arrayOfValues[i];
		}

		return newVersion;
	}
	
	/**
	 * Renames skin= to skins= and converts the single value to the list form: skin="s1" becomes
	 * skins="@|s1", and an empty skin="" becomes skins="".
	 */
	private static String convertJCMS60_Skins(String line) throws Exception {
    Matcher matcher = patternDisplaySkins.matcher(line);
    String  value   = "";
    if (matcher != null && matcher.find()) {
      value = matcher.group(1);
      // An empty value would otherwise produce "@|" with no entry after it.
      if (Util.notEmpty(value)) {
        value = "@|" + value;
      } else {
        value = "";
      }
      line = patternDisplaySkins.matcher(line).replaceFirst(" skins=\"" + value + "\"");
    }
	  return line;
  }
	
	/**
	 * replaceFirst renames the first occurrence of the element name anywhere on the line, not only
	 * at its start.
	 */
	private static String convertJCMS60_ForumDiscussionMetadata(String line) throws Exception {
    // <forumDiscussionMetadata id="802" java_class="com.daldator.jcmsplugin.jstoreforum.ForumDiscussionMetadata" >
    line = line.replaceFirst("<forumDiscussionMetadata ", "<com.daldator.jcmsplugin.jstoreforum.ForumDiscussionMetadata ");
    
    return line;
	}
  
	private static String convertJCMS60_TypeDeclaration(String line) throws Exception {
    
    // Updates class declarations to their generated class names; the pattern is a regular
    // expression, so the dots match any character.
    line = line.replaceFirst("java.lang.Class/com.daldator.jcms.Review=", "java.lang.Class/generated.Review=");
    line = line.replaceFirst("java.lang.Class/generated.Comment=",      "java.lang.Class/generated.DBComment=");
    
    return  line;
	}
	
	/**
   * The conversion process:
   *   - for each wkrole the <code>isOpen=</code> attribute is replaced by <code>openMode=</code>
   *
   * @param oldStore the old store file
   * @param newStore the new store file
   */
   public static void convertJCMS61(File oldStore, File newStore) throws Exception {

     // Same structure and line-count verification as the 5.6 pass, but only <wkrole lines are
     // changed.
     String enc = (new CharsetDetector()).detect(oldStore);
     logger.info("Original store is encoding as " + enc);
     
     BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(oldStore), enc));
     PrintStream    out = null;
     try {
     out = new PrintStream(new BufferedOutputStream(new FileOutputStream(newStore)), false, "UTF-8");
     
     Pattern isOpenTrue  = Pattern.compile(" isOpen=\"true\"");
     Pattern isOpenFalse = Pattern.compile(" isOpen=\"false\"");
     
     logger.info("JCMS 6.1 : add support for open mode:");
     logger.info("For each wkrole, replace isOpen=... with openMode=...");
     
     int nbLine  = 0;
     int nbOT = 0;
     int nbOF = 0;

     // Parse file and update it
     String line = in.readLine();
     while(line != null){
       String newLine = line;

       // If it's a wkrole
       if(line.startsWith("<wkrole ")){
         // The true and false replacements are applied in sequence, the second on the result of
         // the first, and each is counted separately when it changes the line.
         newLine = isOpenTrue.matcher(line).replaceFirst(" openMode=\"" + WKRole.OPEN_MODE_ENABLED + "\"");
         if( !line.equals(newLine)) {
           nbOT++;
         }
		 // Reassigning line lets the false check compare against the already updated text, so nbOF
		 // counts only the second replacement.
		 line = newLine;
         
         newLine = isOpenFalse.matcher(line).replaceFirst(" openMode=\"" + WKRole.OPEN_MODE_DISABLED + "\"");
         if(!line.equals(newLine)){
           nbOF++;
         }
       }

       // Write updated temporary Store
       out.println(newLine);
       line = in.readLine();
       nbLine++;
     } 
     
     out.flush();
     out.close();
     in.close();

     logger.info("Update " + nbOT + " times isOpen=\"true\" to openMode=\"" + WKRole.OPEN_MODE_ENABLED + "\" and " + nbOF + " times isOpen=\"false\" to openMode=\"" + WKRole.OPEN_MODE_DISABLED + "\"  in " + nbLine + " lines");
			
     if(true){
       // Verification
	
       // 1. count lines
       int newNbLine = 0;
       in = new BufferedReader(new InputStreamReader(new FileInputStream(newStore), "UTF-8"));
       line = in.readLine();
       while(line != null){
         line = in.readLine();
         newNbLine++;
       }
       if(newNbLine != nbLine){
         logger.error("Conversion error: the converted store contains "
                           + newNbLine + " instead of " + nbLine 
                           + " in the orginal store.");
       } else {
         logger.info("Verification: OK");
       }
       in.close();
     }
     } finally {
       if (out != null) {
         out.close();
       }
       in.close();
     }
   }
   
   /**
    * The conversion process:
    *   - for each PortletMemberActivity the <code>workspaceMembers=</code> attribute is replaced by new attribute <code>activityMode=</code>
    *   
    * @param oldStore the old store file
    * @param newStore the new store file
    */
    private static void convertJCMS9(File oldStore, File newStore) throws Exception {

      // Read as UTF-8 without detection, because in main its input is the 6.1 pass output, which
      // is always written in UTF-8.
      BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(oldStore), "UTF-8"));
      PrintStream    out = null;
      try {
      out = new PrintStream(new BufferedOutputStream(new FileOutputStream(newStore)), false, "UTF-8");
      
      // workspaceMembers="true" maps to activityMode="currentWS" and "false" to
      // activityMode="members"; other values are left as they are.
      Pattern workspacePattern = Pattern.compile(" workspaceMembers=\"true\"");
      Pattern anyPattern = Pattern.compile(" workspaceMembers=\"false\"");
      
      logger.info("JCMS 9.0 : fix PortletMemberActivity");
      
      int nbLine = 0;
      int nbUp  = 0;
      // Parse file and update it
      String line = in.readLine();
      while (line != null) {
        String newLine = line;

        // If it's a PortletMemberActivity
        if (line.startsWith("<generated.PortletMemberActivity ")) {
          // The true replacement runs first and its result is passed to the false replacement.
          newLine = anyPattern.matcher(workspacePattern.matcher(line).replaceFirst(" activityMode=\"currentWS\"")).replaceFirst(" activityMode=\"members\"");
          // Counted for every PortletMemberActivity line, whether or not either attribute was
          // present.
          nbUp++;
        }
        
        // Write updated temporary Store
        out.println(newLine);
        line = in.readLine();
        nbLine++;
      } 
      
      out.flush();
      out.close();
      in.close();
      
      logger.info("Replace " + nbUp + " workspaceMembers with activityMode in " + nbLine + " lines");
      
  		// Same line-count check as the earlier passes, run on the final output file.
  		if (true) {
        // Verification
        
        // 1. count lines
        int newNbLine = 0;
        in = new BufferedReader(new InputStreamReader(new FileInputStream(newStore), "UTF-8"));
        line = in.readLine();
        while(line != null){
          line = in.readLine();
          newNbLine++;
        }
        if(newNbLine != nbLine){
          logger.error("Conversion error: the converted store contains "
                            + newNbLine + " instead of " + nbLine 
                            + " in the orginal store.");
        } else {
          logger.info("Verification: OK");
        }
        in.close();
  		}
      } finally {
        if (out != null) {
          out.close();
        }
        in.close();
      }
    }
    
}
