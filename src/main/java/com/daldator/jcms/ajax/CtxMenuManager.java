/*
 * Gives menu entries added at runtime their flag characters and splices those characters into flag
 * arrays. createMenuEntry maps an entry id to a character, taking the lowest code from 256 upward
 * that the given menu class has not used yet. The id-to-character map is shared by all classes,
 * while used codes are tracked per class. The addEntry methods insert an entry's character into a
 * copy of a char array by index, at either end, or next to an anchor. createMenuEntry must run for
 * an id before any insertion, since getLetter unboxes the stored code.
 */
package com.daldator.jcms.ajax;

import com.daldator.util.Util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class CtxMenuManager {

  private static CtxMenuManager singleton = null;
  private static Logger logger = Logger.getLogger(CtxMenuManager.class);
  
  private CtxMenuManager() {
    // private constructor
  }
  
  /**
   * Created lazily under the class lock, so concurrent first calls still produce one instance.
   */
  public static synchronized CtxMenuManager getInstance() {
    if (singleton == null) {
      singleton = new CtxMenuManager();
      singleton.init();
    }
    
    return singleton;
  }
  
  private void init() {

  }
  
  /* ************************************************************************
   * Letters Code managment API
   * ************************************************************************/
  
  private Map<Class <? extends AbstractCtxMenu>, Set<Integer>> lettersCodesMap = new HashMap<Class <? extends AbstractCtxMenu>, Set<Integer>>();
  
  private synchronized Set<Integer> getLettersCodes(Class <? extends AbstractCtxMenu> ctxMenuClass) {
    Set<Integer> letters = lettersCodesMap.get(ctxMenuClass);
    if (letters == null) {
      letters = new HashSet<Integer>();
      lettersCodesMap.put(ctxMenuClass, letters);
    }
    return letters;
  }

  private static int MIN_DYNAMIC_LETTER_GENERATION = 256;
  
  /**
   * Example: if the class has used 256 and 257, the result is 258 and it is recorded; a code that
   * is not a defined Unicode character is logged and 'a' is returned without being recorded.
   */
  private synchronized char getFreeLetter(Class <? extends AbstractCtxMenu> ctxMenuClass) {
    Set<Integer> letters = getLettersCodes(ctxMenuClass);
    
    int freeLetter = MIN_DYNAMIC_LETTER_GENERATION;
    while(freeLetter < 0 || letters.contains(freeLetter)) {
      freeLetter++;
    }  

    if (Character.isDefined(freeLetter)) {
      letters.add(freeLetter);
    } else {
      logger.warn("Unable to retrieve dynamically a free letter for Ctx Menu : '" + ctxMenuClass.getName() + "'");
      return 'a';
    }
    
    return (char) freeLetter;
  }

  private Map<Object, Integer> idLetterMap = new HashMap<Object, Integer>();
  
  /**
   * A repeated id returns its first character whatever class is passed, so an id keeps one
   * character across menus.
   */
  public synchronized char createMenuEntry(Object entryId, Class <? extends AbstractCtxMenu> ctxMenuClass) {
    Integer letterCode = idLetterMap.get(entryId);
    
    if (letterCode == null) {
      char freeLetter = getFreeLetter(ctxMenuClass);
      idLetterMap.put(entryId, (int) freeLetter);
      return freeLetter;
    }
    
    return (char) letterCode.intValue();
  }
  
  private char getLetter(Object entryId) {
    return (char) idLetterMap.get(entryId).intValue();
  }
  
  public boolean isCurrent(Object entryId, char letter) {
    return letter == getLetter(entryId);
  }
  
  public char[] addEntryAtBottom(char[] entries, Object entryId) {
    if (Util.isEmpty(entryId)) {
      return entries;
    }
    
    if (Util.isEmpty(entries)) {
      char letter = getLetter(entryId);
      return new char[] {letter};
    }
    
    return addEntry(entries, entryId, entries.length);
  }
  
  public char[] addEntryAtTop(char[] entries, Object entryId) {
    if (Util.isEmpty(entryId)) {
      return entries;
    }
    
    if (Util.isEmpty(entries)) {
      char letter = getLetter(entryId);
      return new char[] {letter};
    }
    
    return addEntry(entries, entryId, 0);
  }
  
  public char[] addEntry(char[] entries, Object entryId, int position) {
    if (Util.isEmpty(entryId)) {
      return entries;
    }

    if (Util.isEmpty(entries)) {
      char letter = getLetter(entryId);
      return new char[] {letter};
    }
    
    // A position outside 0..length returns the array unchanged; for "AB" and position 1 the result
    // is "AXB".
    if (position < 0 || position > entries.length) {
      return entries;
    }
    
    char[] newEntries = new char[entries.length + 1];
    
    for (int i=0; i < position; i++) {
      newEntries[i] = entries[i];
    }
    
    newEntries[position] = getLetter(entryId);
    
    for (int i=position; i < entries.length; i++) {
      newEntries[i+1] = entries[i];
    }
    
    return newEntries;
  }
  
  
  
  /**
   * With before set, the entry goes just ahead of the first anchor match, otherwise just after it.
   * Example: "ABC" with anchor 'B' gives "ABXC", and an absent anchor appends, giving "ABCX".
   */
  public char[] addEntry(char[] entries, Object entryId, char anchorChar, boolean before) {
    if (Util.isEmpty(entryId)) {
      return entries;
    }

    if (Util.isEmpty(entries)) {
      char letter = getLetter(entryId);
      return new char[] {letter};
    }
    
    char[] newEntries = new char[entries.length + 1];
    
    boolean found = false;
    boolean inserted = false;
    int i = 0;
    int j = 0;
    while (i < entries.length) {
      
      // Anchor found on previous step and not inserted yet: insert right after the anchor
      if (found && !inserted) {
        newEntries[j++] = getLetter(entryId);
        inserted = true;
      }
      
      if (!inserted && !found && entries[i] == anchorChar) {
        found = true;
        if (before) {
          newEntries[j++] = getLetter(entryId);
          inserted = true;
        }
      }
      
      newEntries[j++] = entries[i++];
    }
    
    // This also covers an anchor that is the last character with before false, so "AB" after 'B'
    // becomes "ABX".
    if (!found || !inserted) {
      newEntries[entries.length] = getLetter(entryId);
    }
    
    return newEntries;
  }
  
  /**
   * The anchor is resolved to the character registered for anchorEntryId.
   */
  public char[] addEntry(char[] entries, Object entryId, Object anchorEntryId, boolean before) {
    return addEntry(entries, entryId, getLetter(anchorEntryId), before);
  }

}
