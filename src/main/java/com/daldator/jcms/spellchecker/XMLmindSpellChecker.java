/*
 * Spell checks text with the XMLmind engine against .dar dictionary archives found in the
 * directory named by the spellchecker.xsc.dict-path property. The constructor registers one
 * dictionary per archive and records the archive's base name as a language. spellCheck builds a
 * new engine for each call and walks the input word by word, collecting each reported word with
 * its suggestions.
 */
package com.daldator.jcms.spellchecker;

import com.daldator.jcms.Channel;
import com.xmlmind.spellcheck.engine.DictionaryManager;
import com.xmlmind.spellcheck.engine.Suggestions;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.log4j.Logger;

@SuppressWarnings("unchecked")
public class XMLmindSpellChecker implements SpellChecker {

  public static final String REVISION = "$Revision: 106490 $";

  private static final Logger logger = Logger.getLogger(XMLmindSpellChecker.class);
  private static final Channel channel = Channel.getChannel();

  private DictionaryManager dictManager;

  private List<String> languageList = new ArrayList<String>();

  public XMLmindSpellChecker() {
    try {
      String sDict = channel.getRealPath(channel.getProperty("spellchecker.xsc.dict-path", ""));

      this.dictManager = new DictionaryManager();

      File d = new File(sDict);
      File[] files = d.listFiles((java.io.FileFilter) FileFilterUtils.suffixFileFilter(".dar"));

      // listFiles returns null when the dictionary directory does not exist
      if (files == null) {
        logger.error("Could not initialize XMLmind SpellChecker: no dictionary directory at " + sDict);
        return;
      }

      for (int i = 0; i < files.length; i++) {
        File f = files[i];
        // Each archive name gives both the language and the dictionary entry inside it. For
        // example, fr.dar yields language fr, dictionary fr/default and URL
        // jar:file:/.../fr.dar!/fr/default.
        String lang = FilenameUtils.getBaseName(f.getName());
        this.languageList.add(lang);
        String dict = lang + "/default";

        StringBuffer jarPath = new StringBuffer();
        jarPath.append("jar:");
        jarPath.append(f.toURI().toURL().toExternalForm());
        jarPath.append("!/");
        jarPath.append(dict);
        URL dictURL = new URL(jarPath.toString());

        this.dictManager.defineDictionary(dict, dictURL);
      }

    } catch (IOException e) {
      // An I/O failure stops registration. Languages added before the failure stay listed,
      // including the one whose dictionary could not be defined.
      logger.error("Could not initialize XMLmind SpellChecker", e);
    }
  }

  private com.xmlmind.spellcheck.engine.SpellChecker getNewXSC(String language) throws Exception {
    com.xmlmind.spellcheck.engine.SpellChecker s = new com.xmlmind.spellcheck.engine.SpellChecker(
        dictManager);
    s.setSelectedLanguage(language);
    s.learnWord("Daldator", "<temporary>");
    s.learnWord("JCMS", "<temporary>");
    s.learnWord("JPlatform", "<temporary>");
    s.setIgnoreDuplicates(true);
    s.setAutoReplace(false);
    return s;
  }

  @Override
  public List<String> getLanguageList() {
    // Returns the internal list itself, so every caller shares the same instance.
    return languageList;
  }

  @Override
  public List<SpellCheckResult> spellCheck(String input, String language) {
    List<SpellCheckResult> response = new ArrayList<SpellCheckResult>();
    // Without a dictionary manager no engine can be built, so an empty list is returned.
    if (this.dictManager == null) {
      return response;
    }

    try {
      com.xmlmind.spellcheck.engine.SpellChecker s = getNewXSC(language);

      s.setInput(input);

      // checkNext runs once before the loop test. Each pass records the current word and its
      // suggestions, then advances, until the position reaches the end of the input.
      s.checkNext();
      while (s.getPosition() < input.length()) {
        String word = s.getWord();
        Suggestions suggestions = s.getSuggestions();
        response.add(new SpellCheckResult(word, suggestions.toArray()));

        s.checkNext();
      }

    } catch (Exception e) {
      // Any exception, including one raised by a null input, is logged, and the words collected up
      // to that point are returned.
      logger.warn("Could not spellcheck text", e);
    }
    return response;
  }

}
