package com.daldator.jcms.wysiwyg;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;

/**
 * Helpers of the WYSIWYG (TinyMCE) integration.
 */
public final class WysiwygUtils {

  /**
   * The configuration files are written by hand: comments, single quotes and unquoted field names
   * are accepted, e.g. "::include{property:'wysiwyg.configuration.my.conf'}".
   */
  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
      .configure(JsonParser.Feature.ALLOW_COMMENTS, true)
      .configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true)
      .configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);

  /**
   * TinyMCE language packs named with a country, for the JCMS languages whose pack is not named
   * after the language alone.
   */
  private static final Map<String, String> TINYMCE_LANGUAGES = new HashMap<>();
  static {
    TINYMCE_LANGUAGES.put("bg", "bg_BG");
    TINYMCE_LANGUAGES.put("fr", "fr_FR");
    TINYMCE_LANGUAGES.put("he", "he_IL");
    TINYMCE_LANGUAGES.put("hu", "hu_HU");
    TINYMCE_LANGUAGES.put("ko", "ko_KR");
    TINYMCE_LANGUAGES.put("nb", "nb_NO");
    TINYMCE_LANGUAGES.put("pt", "pt_BR");
    TINYMCE_LANGUAGES.put("sv", "sv_SE");
    TINYMCE_LANGUAGES.put("th", "th_TH");
    TINYMCE_LANGUAGES.put("zh", "zh_CN");
  }

  private WysiwygUtils() {
    // not instantiable
  }

  /**
   * @return the JSON mapper for the WYSIWYG configurations
   */
  public static ObjectMapper getObjectMapper() {
    return OBJECT_MAPPER;
  }

  /**
   * Returns the name of the TinyMCE language matching a JCMS language, as used in the names of
   * the language files ("langs/{name}.js"): "fr" gives "fr_FR", "de" gives "de".
   *
   * @param lang a JCMS language
   * @return the TinyMCE language name, the given language when it needs no mapping
   */
  public static String getWysiwygMatchedLanguage(String lang) {
    if (lang == null) {
      return null;
    }
    String matched = TINYMCE_LANGUAGES.get(lang);
    return matched != null ? matched : lang;
  }

  /**
   * Tells whether the wiki areas of the current request are displayed and edited as WYSIWYG
   * areas: the request attribute {@link WysiwygConstants#AUTO_CONVERT_WIKI_2_WYSIWYG} is true.
   *
   * @param request the current request, may be null
   * @return true if wiki content is converted to WYSIWYG
   */
  public static boolean isAutoConvertWiki2Wysiwyg(HttpServletRequest request) {
    if (request == null) {
      return false;
    }
    return Util.toBoolean(request.getAttribute(WysiwygConstants.AUTO_CONVERT_WIKI_2_WYSIWYG), false);
  }

  /**
   * Writes a TinyMCE language file "{directory}/{matched language}.js" registering the given
   * messages: <code>tinymce.addI18n('fr_FR', {"key": "message", ...});</code>
   *
   * @param lang the JCMS language of the messages
   * @param messages the messages by key
   * @param directory the "langs" directory, created if missing
   * @throws IOException if the file cannot be written
   */
  public static void writeTinyMCELangFile(String lang, Map<String, String> messages, File directory) throws IOException {
    String tinymceLang = getWysiwygMatchedLanguage(lang);
    StringBuilder sb = new StringBuilder();
    sb.append("tinymce.addI18n(")
      .append(OBJECT_MAPPER.writeValueAsString(tinymceLang))
      .append(", ")
      .append(OBJECT_MAPPER.writeValueAsString(new TreeMap<>(messages)))
      .append(");\n");
    FileUtils.forceMkdir(directory);
    FileUtils.writeStringToFile(new File(directory, tinymceLang + ".js"), sb.toString(), StandardCharsets.UTF_8);
  }

}
