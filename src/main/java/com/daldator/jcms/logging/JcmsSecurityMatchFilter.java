package com.daldator.jcms.logging;

/**
 * Match Filter configured to accept logs whose NDC contains the [SECURITY] string
 */
public class JcmsSecurityMatchFilter extends NDCMatchFilter {

  /*
   * (non-Javadoc)
   * @see com.daldator.jcms.logging.NDCMatchFilter.getStringToMatch()
   */
  public String getStringToMatch() {
    // Matched as a substring anywhere in the NDC, so nested contexts carrying this tag are
    // accepted too.
    return "[SECURITY]";
  }

  /*
   * (non-Javadoc)
   * @see com.daldator.jcms.logging.NDCMatchFilter.getAcceptOnMatch()
   */
  public boolean getAcceptOnMatch() {
    return true;
  }
}
