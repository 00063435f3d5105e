package com.daldator.jcms.spellchecker;

import java.util.List;

/**
 * Implementations are loaded by SpellCheckerManager through a no-argument constructor. Language
 * strings passed to spellCheck come from getLanguageList.
 */
@SuppressWarnings("unchecked")
public interface SpellChecker {
  public static final String REVISION = "$Revision: 21478 $";

  /**
   * Return a list of available languages for spell checking
   * 
   * @return the list of available languages
   */
  public List<String> getLanguageList();

  /**
   * Performs a spell check on text input
   * 
   * @param text
   *          the text to check
   * @param language
   *          the selected language (as listed by getLanguageList)
   * @return a list of erroneous or suspicious words along with a list of
   *         suggestions for each
   */
  public List<SpellCheckResult> spellCheck(String text, String language);

}
