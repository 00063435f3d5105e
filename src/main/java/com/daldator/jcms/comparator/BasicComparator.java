package com.daldator.jcms.comparator;

import com.ibm.icu.util.ULocale;
import com.daldator.jcms.Channel;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jstore.BasicStorable;
import com.daldator.jstore.Storable;
import com.daldator.util.Util;

import java.text.CollationKey;
import java.text.Collator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * <p>
 * Base Comparator that can be reused to compare elements that extend {@link Storable}.
 * </p>
 * <p>
 * This Comparator in particular can be used to compare strings according to a configurable
 * {@link StringComparisonMethod} (default is {@code StringIgnoreCase}).
 * </p>
 * <p>
 * You can configure which comparison method is used by this comparator by setting either :
 * </p>
 * <ul>
 * <li><code>comparator-string.comparison-method</code> generically,</li>
 * <li><code>comparator-string.comparison-method._complete-qualified-class-name_</code> for
 * a specific Comparator.</li>
 * </ul>
 * <p>
 * <strong>Notes :</strong>
 * </p>
 * <ul>
 * <li>Collators use the current user locale.</li>
 * <li>The CollationKey methods cache the computed keys for the lifetime of the comparator.</li>
 * </ul>
 */
public class BasicComparator<T extends Storable> extends BasicStorable.CdateComparator<T> {

  /**
   * These values are captured once at construction, so the user locale and language stay fixed for
   * the life of the comparator.
   */
  protected final Channel          channel       = Channel.getChannel();
  protected final JcmsContext      jcmsContext   = null;
  protected final String           language      = channel.getCurrentUserLang();
  protected final Locale           locale        = channel.getCurrentUserLocale();
  /**
   * Read at construction. ComparatorManager fills this thread-local only while it instantiates a
   * comparator, so it is empty otherwise.
   */
  protected final Map<String, Object> contextMap = ComparatorManager.getContextMap();

  private Collator collator;
  /**
   * Holds one key for each distinct string compared, and is never cleared.
   */
  private Map<String, CollationKey> collationKeyCache;

  private Collator getCollator(){
    if(collator == null) {
      collator = Collator.getInstance(locale);
    }
    return collator;
  }
  
  private CollationKey getCollationKey(String str) {
    Objects.requireNonNull(str, "Method cannot be invoked with null value");
    if(collationKeyCache == null) {
      collationKeyCache = new HashMap<>();
    }
    return collationKeyCache.computeIfAbsent(str, getCollator()::getCollationKey);
  }

  private com.ibm.icu.text.Collator icuCollator;
  private Map<String, com.ibm.icu.text.CollationKey> icuCollationKeyCache;
  
  private com.ibm.icu.text.Collator getIcuCollator(){
    if(icuCollator == null) {
      ULocale iLocale = ULocale.forLocale(locale);
      
      // Property-fallback system without fallback on default collation.
      // 1. Look for a specific comparator-level property.
      // 2. Look for a generic property.
      // 3. At this stage, to avoid having a fallback on the default collation, skip the call to setKeywordValue().
      String collation = channel.getProperty(
          "comparator-string.icu-collator.collation." + this.getClass().getName(),
          channel.getProperty(
              "comparator-string.icu-collator.collation",
              ""));
      // With no collation configured, the keyword is left unset rather than pointing at a default.
      if (Util.notEmpty(collation)) {
        iLocale = iLocale.setKeywordValue("collation", collation);
      }
      
      icuCollator = com.ibm.icu.text.Collator.getInstance(iLocale);
    }
    return icuCollator;
  }
  
  private com.ibm.icu.text.CollationKey getIcuCollationKey(String str) {
    Objects.requireNonNull(str, "Method cannot be invoked with null value");
    if(icuCollationKeyCache == null) {
      icuCollationKeyCache = new HashMap<>();
    }
    return icuCollationKeyCache.computeIfAbsent(str, getIcuCollator()::getCollationKey);
  }

  public enum StringComparisonMethod {
    StringIgnoreCase,
    UnaccentuateStringIgnoreCase,
    Collator,
    CollationKey,
    IcuCollator,
    IcuCollationKey
  }
  
  /**
   * The property for this class wins over the generic one. A value that is not an enum constant
   * name makes valueOf throw IllegalArgumentException at construction.
   */
  protected StringComparisonMethod comparisonMethod 
    = StringComparisonMethod.valueOf(
        channel.getProperty(
            "comparator-string.comparison-method." + this.getClass().getName(),
            channel.getProperty(
                "comparator-string.comparison-method",
                StringComparisonMethod.StringIgnoreCase.toString())));

  /**
   * Nulls sort before any string, and two nulls are equal.
   */
  public int compareString(String str1, String str2) {
    if (str1 == null) {
      return str2 == null ? 0 : -1;
    }
    if (str2 == null) {
      return 1;
    }
    
    switch (comparisonMethod) {
      case StringIgnoreCase:
        return str1.compareToIgnoreCase(str2);
      case UnaccentuateStringIgnoreCase:
        return Util.unaccentuate(str1).compareToIgnoreCase(Util.unaccentuate(str2));
      case Collator:
        return getCollator().compare(str1, str2);
      case CollationKey:
        return getCollationKey(str1).compareTo(getCollationKey(str2));
      case IcuCollator:
        return getIcuCollator().compare(str1, str2);
      case IcuCollationKey:
        return getIcuCollationKey(str1).compareTo(getIcuCollationKey(str2));
      default:
        return 0;
    }
  }

}
