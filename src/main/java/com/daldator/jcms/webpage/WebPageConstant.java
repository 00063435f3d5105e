/*
 * Holds the default number of web pages shown per page.
 */
package com.daldator.jcms.webpage;

public final class WebPageConstant {
  private WebPageConstant(){}
  public static final int WEBPAGE_DEFAULT_PAGESIZE = 12;
}
