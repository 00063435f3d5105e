package com.daldator.jcms;

import com.daldator.util.ObjectIntTreeMap;

import java.util.Set;

/**
 * 
 * This class provides access to the result data analysis of an enumerate form field.
 * 
 * It contains 
 * - an ordered collection (MAP) of the distinct LABELS obtained for this form field, with 
 * - the number of submitted values (e.g. checked or selected form fields) for each label  
 * 
 * Based on this information, we can obtain statistical information on the results of the 
 * enumerate form field, e.g. RATIO, PERCENT, etc.
 * 
 */
public class EnumerateFormReport {

  public static final String REVISION = "$Revision: 14756 $";

  // MAP (ordered) of the distinct LABELS obtained for  a form 
  // field, with the number of submitted values (e.g. checked or
  //  selected form fields) for each label  
  ObjectIntTreeMap map;
  long             sum; // Sum of all values

  //
  // CONSTRUCTOR
  //
  public EnumerateFormReport(ObjectIntTreeMap map, long sum) {
    this.sum = sum;
    this.map = map;
  }

  //
  // GETTERS
  //

  public Set getKeySet() {
    return map.keySet();
  }

  public double getRatio(String key) {
    // A label absent from the map counts as 0. With sum 0 the ratio is NaN for 0 or Infinity
    // otherwise. For a count of 3 and a sum of 12 the ratio is 0.25.
    return ((double) map.getInt(key, 0) / (double) sum);
  }

  public double getPercent(String key) {
    // For the same example, 3 out of 12 gives 25.0.
    return (100d * getRatio(key));
  }

  public int getCount(String key) {
    return map.getInt(key, 0);
  }
}
