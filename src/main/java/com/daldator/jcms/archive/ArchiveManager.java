package com.daldator.jcms.archive;

import com.daldator.io.IOUtil;
import com.daldator.jcms.Channel;
import com.daldator.jcms.DescriptiveURLs;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import custom.CustomArchiveManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.Perl5Substitution;

public class ArchiveManager implements JcmsConstants {

  public static final String REVISION = "$Revision: 112717 $";

  private static final String ARCHIVES_JSP_RENDERER = "/work/archiveRenderer.jsp";
  private static final String ARCHIVES_XML_FILENAME = "data.xml";
  
  private static final Logger logger = Logger.getLogger(ArchiveManager.class);

  private static Channel channel = null;
  private static ArchiveEngine archiveEngine = null;
  
  public static void init() throws Exception {
    channel = Channel.getChannel();
    logger.info("Init the ArchiveManager");
    
    // Defaults to the Lucene engine. Any other class must implement ArchiveEngine.
    String className = channel.getProperty("hook.archive-engine.class", LuceneArchiveEngine.class.getName());
    if(!className.equals(LuceneArchiveEngine.class.getName()))  {
      logger.info("Using ArchiveEngine " + className);
    }
    try {
      Class<?> c = channel.getClass(className);
      if(!ArchiveEngine.class.isAssignableFrom(c)) {
        throw new Exception(className + " must implements " + ArchiveEngine.class + " to be used by Archive Manager");
      }
      archiveEngine = (ArchiveEngine) c.getDeclaredConstructor().newInstance();
      archiveEngine.init();
    } catch(Exception e) {
      logger.error("Could not load ArchiveEngine");
      // Rethrown after logging, so a bad engine class makes init fail.
      throw e;
    }
  }
  
  public static ArchiveEngine getArchiveEngine() {
    return archiveEngine;
  }
  
  /**
   * @deprecated Use archivePublication(Publication, Member) instead.
   * 
   * @param publication The publication to be archived.
   */
  @Deprecated
  public static boolean archivePublication(Publication publication) {
    // The channel default admin is recorded as the member performing the deletion.
    return archivePublication(publication, channel.getDefaultAdmin());
  }

  /**
   * Archive a publication.
   * 
   * @param publication The publication to be archived.
   * @param member The member performing this action
   */
  public static boolean archivePublication(Publication publication, Member member) {
    if(publication == null) {
      return false;
    }
   
    // create the dir if needed
    String dir = getArchiveDirectoryPath(publication, null);
    // The directory must exist before the html, copied files and data.xml are written into it.
    new File(channel.getRealPath(dir)).mkdirs();
    
    try {
      CustomArchiveManager.performBeforeArchiving(publication);

      archivePublicationFilesAndHtml(publication, dir);

      archivePublicationXml(publication, dir);

      // create ArchivedPublication
      ArchivedPublication ap = new ArchivedPublication(publication);
      // The publication is deleted only after the files, the xml, the database record and the
      // index have all been written. Any exception before that returns false and leaves the
      // publication in place.
      ap.save();
      // With no engine loaded, the archive is stored but not indexed.
      if(archiveEngine != null) {
        archiveEngine.indexPublication(publication, ap);
      }
      
      CustomArchiveManager.performBeforeDeletion(publication);
      // delete pub
      publication.performDelete(member);
      return true;
    } catch(Exception e) {
      logger.error("Could not archive content " + publication + " (" + publication.getId() + ")", e);
      return false;
    }
  }
  
  /**
   * Archive publication files (including attachments) and publication html
   * 
   * @param pub
   * @param dirPath
   * @throws Exception
   */
  private static void archivePublicationFilesAndHtml(Publication pub, String dirPath) throws Exception {
    // get params for archiveRenderer.jsp
    HashMap<String, Object> params = new HashMap<>();
    HashMap<String, Object> userParams = new HashMap<>();
    HashMap<String, Object> sessionParams = new HashMap<>();
    params.put("id", pub.getId());
    sessionParams.put("adminIcon", Boolean.FALSE);

    // archive files and prepare data to replace paths in html
    HashMap<String, String> replaceHashMap = findAndCopyFilesFromPub(pub, dirPath);

    /*
     * for each lang, archive the html correcting links to display.jsp
     */
    for (String lang : channel.getLanguageList()) {

      // One html file per language the publication supports, for example <dir>en.html, rendered as
      // the default admin.
      if (pub.checkLang(lang)) {
        userParams.put("userLang", lang);
        String savedHtmlPath = dirPath + lang + ".html";
        JcmsUtil.jsp2File(ARCHIVES_JSP_RENDERER, savedHtmlPath, params, userParams, sessionParams, null, null, channel
            .getDefaultAdmin());

        // Rewrites the rendered file in place.
        treatHtml(dirPath, savedHtmlPath, replaceHashMap, pub);
      }
    }

  }

  /**
   * Find files' link associated to the publication in linkData and copy the file
   * 
   * @param pub
   * @param dirPath
   * @return A <code>HashMap</code> contining elements to substitute in html (regex/new value)
   */
  private static HashMap<String, String> findAndCopyFilesFromPub(Publication pub, String dirPath) {
    HashMap<String, String> replaceHash = new HashMap<>();
    for (FileDocument filedoc : (Set<FileDocument>) pub.getLinkDataSet(FileDocument.class)) {
      // if file can be treat, do it
      String filePath = filedoc.getFilename();
      File realFiledoc = filedoc.getFile();
      if (!CustomArchiveManager.canFileBeArchived(realFiledoc, pub)) {
        // skip the file
        continue;
      }
      // Moves the file under the archive directory with its leading slash removed. For example,
      // upload/docs/a.pdf with dir /archives/j_5/ becomes archives/j_5/docs/a.pdf.
      String newFilePath = Util.replace(filePath, "upload/", dirPath.startsWith("/") ? dirPath.substring(1) : dirPath);
      // Perl5 pattern matching a quoted display.jsp link to this file document, delimiters
      // included.
      String key = "[\\\"'=]/?display\\.jsp\\?id=" + filedoc.getId() + "[^\\\"']+[\\\"']";
      replaceHash.put(key, newFilePath);
      if(DescriptiveURLs.isEnabled()){
        key = "[\\\"'=]/?" + DescriptiveURLs.getServletPath()+ filedoc.getId() + "[^\\\"']+[\\\"']";
        replaceHash.put(key, newFilePath);
      }

      // copy file
      File cpFile = new File(channel.getRealPath(newFilePath));
      // An existing copy is reused and not overwritten.
      if (!cpFile.exists()) {
        try {
          IOUtil.copyFile(realFiledoc, cpFile);
        } catch (IOException e) {
        }
      }
    }
    return replaceHash;
  }

  /**
   * According to replaceHashMap content, substitute link to display.jsp or local files by relative path
   * 
   * @param dirPath
   * @param savedHtmlPath
   * @param replaceHashMap
   */
  private static void treatHtml(String dirPath, String savedHtmlPath, HashMap<String, String> replaceHashMap, Publication pub) {
    // load save html
    File savedHtmlFile = new File(channel.getRealPath(savedHtmlPath));
    // Returns an empty string if the file cannot be read. Lines are rejoined with CRLF.
    String htmlContent = readFile(savedHtmlFile);

    /*
     * THIS METHODS WILL TREAT SEVERAL CASES LINK TO OTHER CMS LINKS (display.jsp, archiveRenderer.jsp, url start with
     * <ContextPath>) CONVERTED TO ONLY THE ANCHOR PART (start with #) if any LINKS TO 127.0.0.1:4242/.../#anchor
     * CONVERTED TO #anchor WARNING the html will not longer be xhtml compatible
     */
    String attributeNameExpr = "(?:href|src)";
    String beforeVal = "\\s*=\\s*[\\\"']";
    String htmlAttribute = attributeNameExpr + beforeVal;
    String afterVal = "[\\\"']";
    String otherExpr = "[^#\\\"']*(?:" + (DescriptiveURLs.isEnabled() ? DescriptiveURLs.getServletPath() + "|" : "") + "display\\.jsp|work/archiveRenderer\\.jsp)[^#\\\"']*(#.*)?("
        + afterVal + ")";
    String anchorExpr = "(href" + beforeVal + ")(#.*)(" + afterVal + ")";
    String idAndTagExpr = "(?:<[aA]\\s*href" + beforeVal + ")(?:" + afterVal + ")(?:.*?>)(.*?)(?:</[aA]>)";
    // Drops the ContextPath and QueryString placeholders, since their groups are empty. Internal
    // links keep only their anchor: href="display.jsp?id=x#top" becomes href="#top", and a link
    // without an anchor becomes href="".
    htmlContent = substitute(htmlContent, "<ContextPath>|<QueryString>|(" + htmlAttribute + ")(?:http://127\\.0\\.0\\.1:4242)?" + otherExpr, "$1$2$3");
    // strange stuff to replace anchor link by javascript on this document
    htmlContent = substitute(htmlContent, anchorExpr, "$1javascript:void(document.location=document.location.href.split('#')[0]+'$2');$3");
    // transform links with an empty href (<a href="" ....>) to <em>
    htmlContent = substitute(htmlContent, idAndTagExpr, "<em>$1</em>");

    // get all file's links to fix
    HashMap<String, String> treatedLinks = new HashMap<>();
    treatedLinks.putAll(replaceHashMap);
    // Added second, so an html entry with the same key overrides the publication entry. Plain path
    // keys are also compiled as patterns, so '.' in them matches any character.
    treatedLinks.putAll(findAndCopyFilesFromHtml(htmlContent, dirPath, pub));

    // use regex to substitute all path link
    Iterator<?> iter = treatedLinks.entrySet().iterator();
    while (iter.hasNext()) {
      Entry e = (Entry) iter.next();
      // Each substitution works on the result of the previous one, in HashMap order.
      htmlContent = substitute(htmlContent, (String) e.getKey(), (String) e.getValue());

    }
    // save file's content
    BufferedWriter bw = null;
    try {
      // Written in UTF-8 to match readFile.
      bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(savedHtmlFile), "UTF-8"));
      bw.write(htmlContent);
    } catch (IOException e) {
    } finally {
      if (bw != null) {
        try {
          bw.close();
        } catch (IOException e) {
        }
      }
    }
  }

  /**
   * Find all links to file (/?upload/\w+) in HTML, test if a copy is present in archive dir. If not, copy file
   * (original filename) into the directory
   * 
   * @param htmlContent
   * @param dirPath
   */
  private static HashMap<String, String> findAndCopyFilesFromHtml(String htmlContent, String dirPath, Publication pub) {
    HashMap<String, String> replaceHash = new HashMap<>();
    Perl5Compiler compiler = new Perl5Compiler();
    Perl5Matcher matcher = new Perl5Matcher();
    matcher.setMultiline(true);
    Pattern p = null;
    // Group 1 is the upload path between delimiters. For example, src="/upload/img/a.png" yields
    // /upload/img/a.png.
    String patternString = "[\\\"'=](/?upload/[^\\\"'=]+)[\\\"'=]";
    PatternMatcherInput input = new PatternMatcherInput(htmlContent);

    try {
      p = compiler.compile(patternString, Perl5Compiler.CASE_INSENSITIVE_MASK);
    } catch (MalformedPatternException e) {
      logger.warn("An exception occured while compiling perl5 pattern for file's link detection in html", e);
      return replaceHash;
    }

    // contains() advances the input, so each match is visited once.
    while (matcher.contains(input, p)) {
      // get filepath
      MatchResult result = matcher.getMatch();
      // decodeURL for some filename (eg: with è inside its name will be find, so decode )
      String filePath = ServletUtil.decodeURL(result.group(1));

      // get real file
      File realFiledoc = new File(channel.getRealPath(filePath));
      if (!CustomArchiveManager.canFileBeArchived(realFiledoc, pub)) {
        // should not be archived
        continue;
      }
      // Only existing regular files get a substitution. Links to missing files stay unchanged.
      if (realFiledoc.exists() && realFiledoc.isFile()) {
        // add substution
        String newFilePath = Util.replace(filePath, "upload/", dirPath.startsWith("/") ? dirPath.substring(1) : dirPath);
        replaceHash.put(filePath, newFilePath);
        File cpFile = new File(channel.getRealPath(newFilePath));
        // copy file
        if (!cpFile.exists()) {
          try {
            IOUtil.copyFile(realFiledoc, cpFile);
          } catch (IOException e) {
          }
        }
      }

    }
    return replaceHash;
  }

  /**
   * Read a file using BufferReader (and return empty string if an exception happened)
   * 
   * @param file
   */
  private static String readFile(File file) {
    String read = "";
    try {
      StringBuffer sb = new StringBuffer();
      BufferedReader br = null;
      try {
        br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        String line;
        while ((line = br.readLine()) != null) {
          sb.append(line).append("\r\n");
        }
      } finally {
        if (br != null)
          br.close();
      }
      read = sb.toString();
    } catch (Exception e) {
    }
    return read;
  }

  /**
   * Substitute all pattern by the replacement, using perl5 regex
   * 
   * @param content
   * @param pattern
   * @param replacement
   */
  private static String substitute(String content, String pattern, String replacement) {
    PatternCompiler compiler = new Perl5Compiler();
    Perl5Matcher matcher = new Perl5Matcher();
    Pattern p = null;
    try {
      p = compiler.compile(pattern, Perl5Compiler.CASE_INSENSITIVE_MASK);
    } catch (MalformedPatternException e) {
      logger.warn("An exception occured while compiling subtitution perl5 pattern", e);
      return "";
    }
    return org.apache.oro.text.regex.Util.substitute(matcher, p, new Perl5Substitution(replacement), content, org.apache.oro.text.regex.Util.SUBSTITUTE_ALL);
  }

  /**
   * Archive the publication as an xml (import/export)
   * 
   * @param publication
   * @param archiveIdDir
   * @throws Exception
   */
  private static void archivePublicationXml(Publication publication, String archiveIdDir) throws Exception {
    // create file
    File pubXml = new File(channel.getRealPath(archiveIdDir + ARCHIVES_XML_FILENAME));
    // Has no effect if the file exists. The stream below truncates it anyway.
    pubXml.createNewFile();

    // save the xml
    BufferedWriter bw = null;
    try {
      bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(pubXml), "UTF-8"));
      bw.write("<?xml version='1.0' encoding='UTF-8'?>\n");
      bw.write(publication.exportXml());
    } finally {
      if(bw != null) {
        try {
          bw.close();
        } catch (IOException e) {
        }
      }
    }
  }

  // 
  // Manageable methods
  //

  /**
   * Get the ArchivedPublications referenced by the given ids that the member can read
   * 
   * @param member It's mandatory, who perform this action ?
   * @param ids :identifiers (rowId) of publications
   */
  public static Set<ArchivedPublication> getArchiveSet(Member member, String[] ids) {
    Set<ArchivedPublication> archiveSet = new HashSet<>();
    for (int i = 0; i < ids.length; i++) {
      // A non-numeric id becomes 0. Missing or unreadable archives are left out, and duplicate ids
      // collapse in the set.
      long id = Util.toLong(ids[i], 0);
      ArchivedPublication p = (ArchivedPublication) HibernateUtil.getObject(ArchivedPublication.class, id);
      if (p != null && p.canBeReadBy(member)) {
        archiveSet.add(p);
      }
    }
    return archiveSet;
  }

  public static int countArchive(Workspace ws) {
    // ws must not be null.
    return HibernateUtil.queryCount(ArchivedPublication.class, "workspaceId", ws.getId());
  }

  public static ArchivedPublication getArchive(String id) {
    // A non-numeric id throws NumberFormatException.
    return HibernateUtil.queryUnique(ArchivedPublication.class, "rowId", Long.valueOf(id));
  }

  public static ArchivedPublication getArchiveFromOriginalId(String id) {
    return HibernateUtil.queryUnique(ArchivedPublication.class, "originalId", id);
  }
  
  /**
   * Retrive ArchivedPublication from shared file to an ArchivedPublication : can be alphanumerique
   * 
   * @param resourcePath
   * @return null if original Id not found
   */
  public static ArchivedPublication getArchivedPubFromArchivePath(String resourcePath) {
    ArchivedPublication pub = null;
    // Two layouts are accepted: archives/<originalId>/... and archives/yyyy/MM/<originalId>/... .
    if(resourcePath.startsWith("archives/")) {
      String startOriginalId = "archives/";
      int startIndex = startOriginalId.length();
      int endIndex = resourcePath.indexOf('/', startOriginalId.length() );
      // Without a slash after the id, the substring is empty and the lookup is skipped.
      endIndex = endIndex == -1 ? startIndex : endIndex;
      String originalId = resourcePath.substring(startIndex, endIndex);
      // A first segment of two or more characters starting with a digit is read as a year. The id
      // is then taken 8 characters ("yyyy/MM/") further on, so an original id starting with a
      // digit is not found in the flat layout.
      if(originalId != null && originalId.length() > 1 && Character.isDigit(originalId.charAt(0))) {
        startIndex = startOriginalId.length() + "yyyy/MM/".length();
        if(startIndex <= resourcePath.length()) {
          endIndex = resourcePath.indexOf('/', startIndex) ;
          endIndex = endIndex == -1 ? startIndex : endIndex;
          originalId = resourcePath.substring(startIndex, endIndex);
        }
      }
      originalId = Util.notEmpty(originalId) ? originalId : null;
      if(originalId != null) {
        pub = getArchiveFromOriginalId(originalId);
      }
    }
    return pub;
  }
  
  /**
   * return path whithout distinction between pub or archivedPub
   * 
   * @param pub
   * @param archivePub
   * @return A <code>String</code> directory where archives are realy saved
   */
  public static String getArchiveDirectoryPath(Publication pub, ArchivedPublication archivePub) {
    if (pub == null && archivePub == null) {
      throw new IllegalArgumentException("At least one argument must be specified.");
    }
    String originalId = pub != null ? pub.getId() : archivePub.getOriginalId();
    String compatiblePath = "archives/" + originalId + "/";
    // An existing flat directory takes precedence. Otherwise the month comes from the archive
    // creation date, or from the current date when no archive is given.
    if (new File(channel.getRealPath(compatiblePath)).exists()) {
      return compatiblePath;
    } else {
      Date d = archivePub != null && archivePub.getCdate() != null ? archivePub.getCdate() : new Date();
      return "archives/" + new SimpleDateFormat("yyyy/MM/").format(d) + originalId + "/";
    }
  }
  
  /**
   * get archive path associated to lang
   * 
   * @param archivePub
   * @param lang
   * @return A <code>String</code> path relative to JCMS_ROOT_URL
   */
  public static String getArchiveSavedHtmlPath(ArchivedPublication archivePub, String lang) {  
    String archiveDirPath = ArchiveManager.getArchiveDirectoryPath(null, archivePub);
    String archivedPath = archiveDirPath + lang + ".html";
    // Falls back to the first other language that has a file, and returns null if none exists.
    if (new File(channel.getRealPath(archivedPath)).exists()) {
      return archivedPath;
    } else {
      for (String l : channel.getLanguageList()) {
        if (l.equals(lang)) {
          continue;
        }
        String altArchiveHtmlPath = archiveDirPath + l + ".html";
        if (new File(channel.getRealPath(altArchiveHtmlPath)).exists()) {
          return altArchiveHtmlPath;
        }
      }
    }
    return null;
  }
  
  /**
   * Get the xml archived path
   * @param archivePub
   * @return A <code>String</code> path relative to JCMS_ROOT_URL
   */
  public static String getArchiveSavedXmlPath(ArchivedPublication archivePub) {
    String archiveDirPath = ArchiveManager.getArchiveDirectoryPath(null, archivePub);
    return archiveDirPath + ARCHIVES_XML_FILENAME;
  }

  /**
   * delete an archive , and all its related files
   * 
   * @param pub
   */
  static void deleteArchive(ArchivedPublication pub) {
    if (pub == null) {
      return;
    }
    // get archive path
    String op = ArchiveManager.getArchiveDirectoryPath(null, pub);
    File archiveDir = new File(channel.getRealPath(op));
    if (archiveDir.exists() && archiveDir.isDirectory()) {
      // Removes the whole directory, including html, data.xml and copied files, before dropping
      // the index entry.
      IOUtil.deepDelete(archiveDir);
    }
    if(archiveEngine != null) {
      archiveEngine.deleteArchiveIndex(pub);
    }
  }
}
