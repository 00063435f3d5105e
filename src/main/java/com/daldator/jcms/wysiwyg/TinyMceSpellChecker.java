package com.daldator.jcms.wysiwyg;

import com.daldator.jcms.i18n.I18nUtil;
import com.daldator.jcms.spellchecker.SpellCheckResult;
import com.daldator.jcms.spellchecker.SpellCheckerManager;
import com.daldator.util.Util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class TinyMceSpellChecker {
  
  public static final String REVISION = "$Revision: 100402 $";
  
  static final Logger logger = Logger.getLogger(TinyMceSpellChecker.class);
  
  /**
   * @param language the current user language
   * @param words an array containing all the words present in the current text to be spellchecked
   * @return a map of the words returned by the spell checker to their suggestions.
   */
  public static Map<String, String[]> spellcheck(String language, String[] words) {
    
    if (logger.isDebugEnabled()) {
      logger.debug("TinyMceSpellChecker.spellcheck(" + language + ", {" + Util.join(words, ",") + "})");
    }
    
    // Normalized before use, so the spell checker gets a language key that I18nUtil accepts.
    language = I18nUtil.getValidLanguageKey(language);
    
    // Keeps the order in which the spell checker reports words.
    Map<String, String[]> suggestions = new LinkedHashMap<String, String[]>();
    
    // All words are checked as one space-separated text.
    List<SpellCheckResult> checkedWords = SpellCheckerManager.spellCheck(Util.join(words, " "), language);
    
    // A null or empty result gives an empty map.
    if (Util.notEmpty(checkedWords)) {
      for (SpellCheckResult word : checkedWords) {
        String key = word.word;
        String[] tmp = word.suggestions.toArray(new String[word.suggestions.size()]);
        
        // Words starting with a french elided article, E.g: l'identité
        if (key.length() > 2) {
          if (key.charAt(1) == '\'') {
            char first = key.charAt(0);
            switch (first) {
              case 'l':
              case 'L':
              case 'd':
              case 'D':
              case 'm':
              case 'M':
              case 's':
              case 'S':
              case 'c':
              case 'C':
              case 'n':
              case 'N':
              case 't':
              case 'T':
                String realWord = key.substring(2, key.length());
                break;
              default:
            }
          }
        }
        
        // The key is the word as the checker returned it. A word reported twice keeps its first
        // position but takes the later suggestions.
        suggestions.put(word.word, tmp);
      }
    }
    
    return suggestions;
  }

}
