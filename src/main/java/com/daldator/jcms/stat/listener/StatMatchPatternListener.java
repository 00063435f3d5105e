/*
 * Checks a stat entry's field values against a list of case-insensitive Perl5 patterns and
 * rewrites each value to a captured group. The constructor compiles the patterns once from a
 * string whose first character is the separator. validateEntry first defers to the parent field
 * listener. It then requires every non-null value in tmpObjs to fully match at least one pattern,
 * and replaces the collected values with each value's lowercased first group or the value itself.
 */
package com.daldator.jcms.stat.listener;

import com.daldator.jcms.stat.StatEntry;
import com.daldator.util.Util;

import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;

import org.apache.log4j.Logger;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

@SuppressWarnings({"rawtypes"})
public class StatMatchPatternListener extends StatFieldListener {
  
  /** The Constant REVISION. */
  public static final String REVISION = "$Revision: 27753 $";

  private static final Logger logger = Logger.getLogger(StatMatchPatternListener.class);
  
  protected Perl5Matcher fieldMatcher  = null;
  protected Perl5Compiler fieldCompiler  = null;
  protected Pattern[] fieldPattern  = null;
  
  public StatMatchPatternListener(String pName, String pField, String pSuffix, boolean pValidate, String pValidPattern) {
    super(pName, pField, pSuffix, pValidate);
    
    if (Util.notEmpty(pValidPattern)) {
      try {
        fieldMatcher  = new Perl5Matcher();
        fieldCompiler  = new Perl5Compiler();
        
        // The first character is passed to Util.split as the separator for the rest of the string,
        // so "|a(.*)|b" is meant to give the two patterns "a(.*)" and "b".
        String[] patterns = Util.split(pValidPattern.substring(1), "" + pValidPattern.charAt(0));
        fieldPattern = new Pattern[patterns.length];
        for (int i=0; i < patterns.length; i++) {
          fieldPattern[i] = fieldCompiler.compile(patterns[i], Perl5Compiler.CASE_INSENSITIVE_MASK);
        }
        
        fieldMatcher.setMultiline(true);
        
      } catch(MalformedPatternException me) {
        // The array is allocated before the loop, so a compile failure leaves null slots for that
        // pattern and the ones after it; validateEntry skips null slots.
        logger.warn("An exception occured while compiling field perl5 pattern", me);
      }
    }
  }
  
  @Override
  public boolean validateEntry(StatEntry pStatEntry) {
    if (!super.validateEntry(pStatEntry)) {
      return false;
    }
    
    // With no usable pattern string, the parent's verdict stands.
    if (fieldPattern == null) {
      return true;
    }
    
    // test fieldPattern with field value      
    if (!validate && Util.isEmpty(tmpObjs)) {
      return true; // no data to test or to replace
    }
	
    Set newSet = new HashSet();
    for (String strObj : (SortedSet<String>) tmpObjs) {
      if (strObj == null) {
        continue;
      }

      // test pattern
      int i= 0;
      for (; i < fieldPattern.length; i++) {
        // matches() requires the whole value to match, not a substring, and the first matching
        // pattern wins; its match state is read below.
        if (fieldPattern[i] != null && fieldMatcher.matches(strObj, fieldPattern[i])) {
          break;
        }
      }
      
      // A single value matching no pattern rejects the whole entry and leaves tmpObjs untouched.
      if (i == fieldPattern.length) {
        return false;
      }
      
      // A non-empty first group replaces the value in lowercase: "News-Item" matched by
      // "news-(.*)" stores "item". Otherwise the original value is kept.
      String replacement = fieldMatcher.getMatch().group(1);
      if (Util.notEmpty(replacement)) {
        newSet.add(replacement.toLowerCase());
      } else {
        newSet.add(strObj);
      }
    }
    
    // The collection is refilled in place rather than replaced, and distinct values that map to
    // the same replacement collapse into one.
    tmpObjs.clear();
    tmpObjs.addAll(newSet);
    
    return true;
  }
  
}
