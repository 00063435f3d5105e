package com.daldator.jcms.wysiwyg;

import com.daldator.jcms.Channel;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.util.Util;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.select.Elements;
import org.jsoup.select.Evaluator;
import org.jsoup.select.QueryParser;

public class JHTMLUtils {

  public static final String REVISION = "$Revision: 128567 $";

  private static Channel channel = Channel.getChannel();

  /**
   * Read once when the class loads; later changes to the property are not seen. The default
   * matches text whose first non-blank characters are "<div", in any case, e.g. "  <DIV class=x>…"
   * matches and "<p>…" does not.
   */
  private static final String IS_JHTML_REGEX  = channel.getProperty("wysiwg.jhtml.regex", "(?:^\\s*<div\\s?).*");
  private static final Pattern IS_JHTML_PATTERN = Pattern.compile(IS_JHTML_REGEX, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

  /**
   * Check if the field content is JHTML.
   *
   * @param field
   *          the field, may be null
   * @param content
   *          String to test. If null or empty, assume that it is a jhtml field. Otherwise, a wysiwyg field is a jhtml
   *          field, a non wiki field is not, and for a wiki field (or no field) the content is matched against the
   *          jhtml pattern.
   */
  public static boolean isJHTML(TypeFieldEntry field, String content) {
    // The field type decides before the content does; the pattern is used only for wiki fields or
    // when no field is given.
    if (field != null) {
      if (field.isWysiwyg()) {
        return true;
      } else if (!field.isFieldWiki())  {
        return false;
      }
    }
    if (Util.isEmpty(content)) {
      return true;
    }
    return IS_JHTML_PATTERN.matcher(content).matches();
  }

  // ---------------------------------------------------------------------
  // JHTML utility methods
  // ---------------------------------------------------------------------

  /**
   * Extract a JSoup {@link Document} from the provided jHTML 
   */
  public static Document parseJHTML(String jHTML) {
    // Null is parsed as an empty body. The channel URL is the base for relative links, and xhtml
    // escape mode keeps output to XML-safe entities.
    Document jhtmlDocument = Jsoup.parseBodyFragment(Util.getString(jHTML, ""), channel.getUrl()); 
    jhtmlDocument.outputSettings().escapeMode(Entities.EscapeMode.xhtml);
    return jhtmlDocument;
  }

  /**
   * Extract from the JSoup {@link Document} all the elements matching the provided daldator HTML5 tagName.
   */
  public static Elements selectJHTML(Document jhtmlDocument, String daldatorTagName) {
    // The jsoup selector "daldator|abstract" matches elements named "daldator:abstract". The cache
    // gains one entry per distinct tag name and is never cleared.
    return jhtmlDocument.select(daldatorTagNameToJSoupEvaluator.computeIfAbsent(daldatorTagName, tagName -> QueryParser.parse("daldator|" + tagName)));
  }
  /** cache for jSoup Evaluators to avoid computing the same tagSelector (Evaluator) several times */
  private static ConcurrentHashMap<String, Evaluator> daldatorTagNameToJSoupEvaluator = new ConcurrentHashMap<>();

  // ---------------------------------------------------------------------
  // Data fields utility methods
  // ---------------------------------------------------------------------

  /**
   * Extract abstract content from the provided jHTML abstractField. It surrounds it with a <code>div</code> tag having the
   * <code>wysiwyg abstract</code> css classes.
   */
  public static String getAbstract(String abstractField) {
    Element abstractElement    = selectJHTML(parseJHTML(abstractField), "abstract").first();
    // No abstract tag gives "", not null.
    if (abstractElement == null) {
      return "";
    }

    String  result = abstractElement.html();
    // An abstract tag with empty content also gives "", without the wrapper div.
    if (Util.notEmpty(result)) {
      result = "<div class=\"wysiwyg abstract\">" + result + "</div>";
    }
    return result;
  }

  /**
   * Check if a Data field containing jHTML is empty (no text, no multimedia element and no daldator tag).
   * @param field The content of the field to test
   * @return <code>true</code> if the content is empty, <code>false</code> otherwise.
   */
  public static boolean isEmpty(String field) {
    if (Util.isEmpty(field)) {
      return true;
    }
    
    // Content that is not jHTML and not empty is not empty.
    if (!JHTMLUtils.isJHTML(null, field)) {
      return false;
    }
    
    Document doc = parseJHTML(field);
    
    // Text content of the document, without non breaking spaces.
    if (!Util.isEmpty(doc.text().replaceAll("\u00a0", ""))) {
      return false;
    }
    
    // Also check if there are multimedia elements
    if (!doc.select("img").isEmpty() || !doc.select("audio").isEmpty() || !doc.select("video").isEmpty() || !doc.select("embed").isEmpty() || !doc.select("iframe").isEmpty()) {
      return false;
    }
    
    // Also check if there are daldator tags
    return !doc.getAllElements().stream().anyMatch(element -> element.tagName().startsWith("daldator:"));
  }

  /** Same as {@link JHTMLUtils#isEmpty(String)} but for a collection of fields. */
  public static boolean isEmpty(Collection<String> fields) {
    // A null or empty collection counts as empty; otherwise every field must be empty.
    if (fields == null || fields.size() == 0) {
      return true;
    }
    for (String field : fields) {
      if (!isEmpty(field)) {
        return false;
      }
    }
    return true;
  }

  /** Same as {@link JHTMLUtils#isEmpty(String)} but for an array of fields. */
  public static boolean isEmpty(String[] fields) {
    if (fields == null || fields.length == 0) {
      return true;
    }
    for (String field : fields) {
      if (!isEmpty(field)) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * Sanitize the jHTML using {@link JcmsFormHandler}.
   * @param jhtml The jhtml to sanitize
   * @return The sanitized field.
   */
  public static String sanitize(String jhtml) {
    return JcmsFormHandler.sanitize(null, jhtml);
  }

}
