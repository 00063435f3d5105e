/*
 * Collects error messages from checks, dropping empty ones and trimming the rest. It reports them
 * as a numbered list or through the log.
 */
package com.daldator.jcms.tools;

import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class CheckResult {

  public static final String REVISION                  = "$Revision: 129893 $";
  
  private static final Logger  LOGGER                    = Logger.getLogger(CheckResult.class);
  
  /**
   * getErrors returns this list itself, so callers see and can change the stored errors.
   */
  private List<String> errors;

  public CheckResult() {
    errors = new ArrayList<String>();
  }

  public void addError(String error) {
    if (Util.isEmpty(error)) {
      return;
    }
    errors.add(error.trim());
  }

  public int getErrorCount() {
    return Util.getSize(errors);
  }

  public List<String> getErrors() {
    return errors;
  }

  /**
   * Numbers errors from 1. For example ["a","b"] gives "1: a\n2: b\n", and no errors give "".
   */
  public String getErrorAsString() {
    StringBuilder sb = new StringBuilder();
    int i = 1;
    String nl = "\n";
    List<String> e = getErrors();
    if (Util.notEmpty(e)) {
      String[] eArray = e.toArray(new String[] {});
      for (String entry : (ArrayList<String>) (ArrayList) Util.getArrayList(eArray)) {
        sb.append(i).append(": ");
        sb.append(entry).append(nl);
        i++;
      }
    }
    return sb.toString();
  }

  /**
   * Logs the count and the numbered list at warn level, or one info line when there are no errors.
   */
  public void validate() {
    if (getErrorCount() > 0) {
      LOGGER.warn(getErrorCount() + " issues were found");

      LOGGER.warn("Error list:\n" + getErrorAsString());
    } else {
      LOGGER.info("No error found");
    }
  }
  
  /**
   * Goes through addError, so the empty-message filter and trimming apply to copied errors too.
   */
  public void addOther(CheckResult checkResult) {
   Iterator<String> iterator = checkResult.getErrors().iterator();
   while (iterator.hasNext()) {
     String error = iterator.next();
    addError(error);
   }
  }

  @Override
  public String toString() {
    return "CheckResult [getErrorCount()=" + getErrorCount() 
        + ", getErrors()=" + Util.join(getErrors(), ", ")
        + ", getErrorAsString()=" + getErrorAsString() 
        + "]";
  }

}
