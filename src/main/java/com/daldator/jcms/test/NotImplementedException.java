/*
 * Unchecked exception, raised through a static helper, marking operations the test mocks leave
 * unsupported.
 */
package com.daldator.jcms.test;

public class NotImplementedException
  extends RuntimeException {
  
  public NotImplementedException(String message) {
    super(message);
  }
  
  public static void throwNewException(String method) {
    throw new NotImplementedException(method + " not implemented");
  }

}
