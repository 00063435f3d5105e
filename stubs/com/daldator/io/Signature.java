/*
 * Replacement, written for this project, for the maker's io library: the signature of a folder
 * (an MD5 digest of each file), stored as XML and compared to find what changed.
 */
package com.daldator.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

/**
 * The signature of a folder: for each file, its path relative to the folder (starting with '/')
 * and the base 64 MD5 digest of its content. Stored as
 * <code>&lt;signature name urid type date&gt;&lt;sign file signature/&gt;...&lt;/signature&gt;</code>.
 */
public class Signature implements Comparable<Signature> {

  private static final Logger logger = Logger.getLogger(Signature.class);

  /** Extensions (lower case, without dot) of the files signed with normalized line delimiters. */
  private static volatile Set<String> lineDelimiterIgnoredExtensions = new TreeSet<>();

  private final String name;
  private final String urid;
  private final String type;
  private final Date date;
  private final TreeMap<String, String> map = new TreeMap<>();

  /**
   * An empty signature.
   *
   * @param name the name of what is signed (site, plugin...)
   * @param urid the unique id of the site
   * @param type the kind of signature ("base", "source", "target", "plugin"...)
   * @param date the date of the signature
   */
  public Signature(String name, String urid, String type, Date date) {
    this.name = name;
    this.urid = urid;
    this.type = type;
    this.date = date;
  }

  /**
   * A copy of another signature.
   */
  public Signature(Signature other) {
    this(other.name, other.urid, other.type, other.date);
    map.putAll(other.map);
  }

  public String getType() {
    return type;
  }

  /**
   * @return the signed files: path (starting with '/') to digest; changes apply to the signature
   */
  public TreeMap<String, String> getMap() {
    return map;
  }

  /**
   * Adds the files of another signature, replacing those of the same path.
   */
  public void add(Signature other) {
    map.putAll(other.map);
  }

  // ------------------------------------------------------------------------
  // Line delimiters
  // ------------------------------------------------------------------------

  /**
   * @param extensions the extensions of the files whose line delimiters are normalized before
   *          signing, separated by commas or spaces (e.g. "jsp, java, xml")
   */
  public static void setLineDelimiterIgnoredFileExtensions(String extensions) {
    Set<String> set = new TreeSet<>();
    if (extensions != null) {
      for (String ext : extensions.split("[\\s,;]+")) {
        ext = ext.trim().toLowerCase();
        if (ext.startsWith(".")) {
          ext = ext.substring(1);
        }
        if (!ext.isEmpty()) {
          set.add(ext);
        }
      }
    }
    lineDelimiterIgnoredExtensions = set;
  }

  /**
   * @return the extensions given to {@link #setLineDelimiterIgnoredFileExtensions(String)},
   *         separated by commas
   */
  public static String getLineDelimiterIgnoredFileExtensions() {
    return String.join(",", lineDelimiterIgnoredExtensions);
  }

  // ------------------------------------------------------------------------
  // Signing
  // ------------------------------------------------------------------------

  /**
   * Signs a file, normalizing its line delimiters if its extension is one of
   * {@link #getLineDelimiterIgnoredFileExtensions()}.
   *
   * @return the base 64 MD5 digest of the file
   */
  public static String signFile(File file) throws IOException {
    return signFile(file, lineDelimiterIgnoredExtensions.contains(IOUtil.getExtension(file).toLowerCase()));
  }

  /**
   * Signs a file.
   *
   * @param normalizeLineDelimiters whether "\r\n" and "\r" are read as "\n"
   * @return the base 64 MD5 digest of the file
   */
  public static String signFile(File file, boolean normalizeLineDelimiters) throws IOException {
    MessageDigest md5;
    try {
      md5 = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
    if (normalizeLineDelimiters) {
      try (InputStream in = new LineDelimiterFilterInputStream(new java.io.BufferedInputStream(new FileInputStream(file)))) {
        md5.update(IOUtils.toByteArray(in));
      }
    } else {
      md5.update(Files.readAllBytes(file.toPath()));
    }
    return Base64.getEncoder().encodeToString(md5.digest());
  }

  /**
   * Signs a file, or the files of a folder at every depth, into <code>map</code>.
   *
   * @param prefixLength the number of leading characters of each path left out of the key
   */
  public static void signFiles(Map<String, String> map, File file, int prefixLength) {
    signFiles(map, file, prefixLength, (Pattern) null);
  }

  /**
   * Signs a file, or the files of a folder at every depth, into <code>map</code>, leaving out the
   * files and folders whose relative path (without the leading '/') matches
   * <code>skipMask</code>.
   *
   * @param prefixLength the number of leading characters of each path left out of the key
   * @param skipMask a Perl 5 regular expression, may be null
   * @throws MalformedPatternException if the mask does not compile
   */
  public static void signFiles(Map<String, String> map, File file, int prefixLength, String skipMask)
      throws MalformedPatternException {
    signFiles(map, file, prefixLength, compile(skipMask));
  }

  private static Pattern compile(String regexp) throws MalformedPatternException {
    return regexp == null || regexp.isEmpty() ? null : new Perl5Compiler().compile(regexp, Perl5Compiler.READ_ONLY_MASK);
  }

  private static void signFiles(Map<String, String> map, File file, int prefixLength, Pattern skip) {
    String path = file.getPath();
    String rel = path.length() > prefixLength ? path.substring(prefixLength) : "";
    rel = rel.replace('\\', '/');
    while (rel.startsWith("/")) {
      rel = rel.substring(1);
    }
    if (skip != null && !rel.isEmpty() && new Perl5Matcher().matches(rel, skip)) {
      return;
    }
    if (file.isDirectory()) {
      File[] children = file.listFiles();
      if (children != null) {
        for (File child : children) {
          signFiles(map, child, prefixLength, skip);
        }
      }
    } else if (file.isFile()) {
      try {
        map.put("/" + rel, signFile(file));
      } catch (IOException e) {
        logger.warn("Could not sign " + file, e);
      }
    }
  }

  /**
   * Signs the files of a folder at every depth.
   *
   * @param ignoreRegexp a Perl 5 regular expression of the relative paths (without the leading
   *          '/') left out, may be null
   * @throws MalformedPatternException if the expression does not compile
   */
  public static Signature generate(File root, String name, String urid, String type, String ignoreRegexp)
      throws MalformedPatternException {
    Signature signature = new Signature(name, urid, type, new Date());
    signFiles(signature.map, root, root.getPath().length(), ignoreRegexp);
    return signature;
  }

  // ------------------------------------------------------------------------
  // Storage
  // ------------------------------------------------------------------------

  /**
   * Writes the signature as XML into a file, creating its folders.
   */
  public void write(File file) throws IOException {
    File parent = file.getAbsoluteFile().getParentFile();
    if (parent != null) {
      parent.mkdirs();
    }
    try (OutputStream out = new FileOutputStream(file)) {
      write(out);
    }
  }

  /**
   * Writes the signature as XML (UTF-8) into a stream, which is flushed but not closed.
   */
  public void write(OutputStream out) throws IOException {
    PrintWriter pw = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
    pw.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    pw.print("<signature name=\"" + xml(name) + "\" urid=\"" + xml(urid) + "\" type=\"" + xml(type) + "\" date=\""
        + (date == null ? 0 : date.getTime()) + "\">\n");
    for (Map.Entry<String, String> e : map.entrySet()) {
      pw.print("  <sign file=\"" + xml(e.getKey()) + "\" signature=\"" + xml(e.getValue()) + "\"/>\n");
    }
    pw.print("</signature>\n");
    pw.flush();
    if (pw.checkError()) {
      throw new IOException("Could not write the signature");
    }
  }

  private static String xml(String s) {
    return s == null ? "" : StringEscapeUtils.escapeXml10(s);
  }

  /**
   * Reads a signature file with its files.
   *
   * @return the signature, or null if the file is missing or not a signature
   */
  public static Signature read(File file) {
    return read(file, true);
  }

  /**
   * Reads a signature file.
   *
   * @param withFiles whether the signed files are read too, or only the name, urid, type and date
   * @return the signature, or null if the file is missing or not a signature
   */
  public static Signature read(File file, boolean withFiles) {
    if (file == null || !file.isFile()) {
      return null;
    }
    try (InputStream in = new FileInputStream(file)) {
      XMLInputFactory factory = XMLInputFactory.newInstance();
      factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
      XMLStreamReader reader = factory.createXMLStreamReader(in);
      Signature signature = null;
      while (reader.hasNext()) {
        if (reader.next() != XMLStreamConstants.START_ELEMENT) {
          continue;
        }
        if (signature == null) {
          if (!"signature".equals(reader.getLocalName())) {
            return null;
          }
          String date = reader.getAttributeValue(null, "date");
          signature = new Signature(reader.getAttributeValue(null, "name"), reader.getAttributeValue(null, "urid"),
              reader.getAttributeValue(null, "type"), new Date(date == null || date.isEmpty() ? 0L : Long.parseLong(date)));
          if (!withFiles) {
            break;
          }
        } else if ("sign".equals(reader.getLocalName())) {
          signature.map.put(reader.getAttributeValue(null, "file"), reader.getAttributeValue(null, "signature"));
        }
      }
      reader.close();
      return signature;
    } catch (IOException | XMLStreamException | NumberFormatException e) {
      logger.warn("Could not read signature " + file, e);
      return null;
    }
  }

  // ------------------------------------------------------------------------
  // Differences
  // ------------------------------------------------------------------------

  private static int status(String path, Map<String, String> from, Map<String, String> to) {
    String a = from.get(path);
    String b = to.get(path);
    if (a == null) {
      return b == null ? SignatureDiffEntry.UNCHANGED : SignatureDiffEntry.CREATED;
    }
    if (b == null) {
      return SignatureDiffEntry.DELETED;
    }
    return a.equals(b) ? SignatureDiffEntry.UNCHANGED : SignatureDiffEntry.UPDATED;
  }

  /**
   * @return the files created, updated or deleted in <code>source</code> compared to
   *         <code>base</code>, sorted by path
   */
  public static TreeSet<SignatureDiffEntry> diff(Signature base, Signature source) {
    Set<String> paths = new TreeSet<>(base.map.keySet());
    paths.addAll(source.map.keySet());
    TreeSet<SignatureDiffEntry> set = new TreeSet<>();
    for (String path : paths) {
      int status = status(path, base.map, source.map);
      if (status != SignatureDiffEntry.UNCHANGED) {
        set.add(new SignatureDiffEntry(path, status));
      }
    }
    return set;
  }

  /**
   * Compares two signature files.
   *
   * @return see {@link #diff(Signature, Signature)}
   * @throws IOException if a file cannot be read as a signature
   */
  public static TreeSet<SignatureDiffEntry> diff(File base, File source) throws IOException {
    return diff(readOrFail(base), readOrFail(source));
  }

  /**
   * @return the files changed from <code>base</code> in <code>source</code> or in
   *         <code>target</code>, sorted by path; an entry changed in both in different ways is a
   *         conflict
   */
  public static TreeSet<SignatureDiff3Entry> diff3(Signature base, Signature source, Signature target) {
    Set<String> paths = new TreeSet<>(base.map.keySet());
    paths.addAll(source.map.keySet());
    paths.addAll(target.map.keySet());
    TreeSet<SignatureDiff3Entry> set = new TreeSet<>();
    for (String path : paths) {
      int sourceStatus = status(path, base.map, source.map);
      int targetStatus = status(path, base.map, target.map);
      if (sourceStatus == SignatureDiffEntry.UNCHANGED && targetStatus == SignatureDiffEntry.UNCHANGED) {
        continue;
      }
      boolean conflict = sourceStatus != SignatureDiffEntry.UNCHANGED && targetStatus != SignatureDiffEntry.UNCHANGED
          && !java.util.Objects.equals(source.map.get(path), target.map.get(path));
      set.add(new SignatureDiff3Entry(path, sourceStatus, targetStatus, conflict));
    }
    return set;
  }

  /**
   * Compares three signature files.
   *
   * @return see {@link #diff3(Signature, Signature, Signature)}
   * @throws IOException if a file cannot be read as a signature
   */
  public static TreeSet<SignatureDiff3Entry> diff3(File base, File source, File target) throws IOException {
    return diff3(readOrFail(base), readOrFail(source), readOrFail(target));
  }

  /**
   * @return whether one of the entries of a {@link #diff3(Signature, Signature, Signature)} set is
   *         a conflict
   */
  public static boolean diff3SetIsConflict(Set<?> diff3Set) {
    for (Object o : diff3Set) {
      if (o instanceof SignatureDiff3Entry && ((SignatureDiff3Entry) o).isConflict()) {
        return true;
      }
    }
    return false;
  }

  private static Signature readOrFail(File file) throws IOException {
    Signature signature = read(file);
    if (signature == null) {
      throw new IOException("Not a signature file: " + file);
    }
    return signature;
  }

  /**
   * Signatures sort by date, then by name.
   */
  @Override
  public int compareTo(Signature o) {
    int c = Long.compare(date == null ? 0 : date.getTime(), o.date == null ? 0 : o.date.getTime());
    if (c == 0) {
      c = String.valueOf(name).compareTo(String.valueOf(o.name));
    }
    return c;
  }

  @Override
  public String toString() {
    return "Signature[" + name + ", " + type + ", " + date + ", " + map.size() + " files]";
  }
}
