/*
 * Gives static access to one shared spell checker that is created on first use. The implementation
 * class comes from the spellchecker.class channel property. If that property is unset, the class
 * cannot be loaded, or it does not implement SpellChecker, the XMLmind-based checker is used
 * instead. Every access to the shared instance goes through synchronized methods, and
 * reloadSpellChecker discards the instance so the property is read again.
 */
package com.daldator.jcms.spellchecker;

import com.daldator.jcms.Channel;
import com.daldator.util.Util;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class serves as a spellchecker interface. It holds a single shared
 * spellchecker and will use the implementation defined by the
 * spellchecker.class property.
 */
@SuppressWarnings("unchecked")
public class SpellCheckerManager {
  public static final String REVISION = "$Revision: 112717 $";

  private static final Logger logger = Logger.getLogger(SpellCheckerManager.class);
  private static final Channel channel = Channel.getChannel();
  private static SpellChecker sc = null;

  public static List<String> getLanguageList() {
    return getSpellChecker().getLanguageList();
  }

  public static List<SpellCheckResult> spellCheck(String words, String language) {
    if (Util.isEmpty(words) || Util.isEmpty(language)) {
      // Empty text or an empty language returns the shared immutable empty list, so callers must
      // not add to the result.
      return (List<SpellCheckResult>) Collections.EMPTY_LIST;
    }
    String translatedLang = Util.getString(language, channel.getLanguage());
    return getSpellChecker().spellCheck(words, translatedLang);
  }

  public synchronized static SpellChecker getSpellChecker() {
    if (sc == null) {
      initializeSpellChecker();
    }
    return sc;
  }

  public synchronized static void setSpellChecker(SpellChecker s) {
    if (s != null) {
      sc = s;
    }
  }

  public synchronized static void reloadSpellChecker() {
    sc = null;
    getSpellChecker();
  }

  private synchronized static void initializeSpellChecker() {
    String sClass = channel.getProperty("spellchecker.class", null);
    if (sClass != null) {
      try {
        logger.info("Initializing SpellChecker " + sClass + "...");
        Class<?> ss = channel.getClass(sClass);
        if (!SpellChecker.class.isAssignableFrom(ss)) {
          // This exception is caught just below, so a class of the wrong type falls back to the
          // default checker just as a load failure does.
          throw new Exception(sClass + " must implements " + SpellChecker.class
              + " to be used by SpellCheckerManager");
        }
        sc = (SpellChecker) ss.getDeclaredConstructor().newInstance();
      } catch (Exception e) {
        logger.warn("Could not load SpellChecker '" + sClass + "'", e);
      }
    }
    if (sc == null) {
      logger.info("Using default SpellChecker implementation");
      sc = new XMLmindSpellChecker();
    }
  }

}
