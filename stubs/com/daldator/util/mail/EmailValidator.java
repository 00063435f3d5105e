/*
 * Replacement, written for this project, for the maker's com.daldator.util library.
 */
package com.daldator.util.mail;

import java.util.regex.Pattern;

/**
 * Tells whether an e-mail address is valid. The application may install a subclass (property
 * "mail.validator.class") with its own rules.
 */
public class EmailValidator {

  private static final String ATOM = "[a-zA-Z0-9!#$%&'*+/=?^_`{|}~-]+";

  /** A dot-atom local part, as in RFC 5322. */
  public static final Pattern LOCAL_PART = Pattern.compile(ATOM + "(\\." + ATOM + ")*");

  private static final Pattern DOMAIN = Pattern.compile("([a-zA-Z0-9]([a-zA-Z0-9-]*[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,}|\\[[0-9.:a-fA-F]+\\]");

  public EmailValidator() {
  }

  /**
   * True for an address "local@domain" with a dot-atom local part and a domain name of at least
   * two labels (or an address literal).
   */
  public boolean isValid(String email) {
    if (email == null) {
      return false;
    }
    String e = email.trim();
    int at = e.lastIndexOf('@');
    if (at <= 0 || at == e.length() - 1 || e.length() > 254) {
      return false;
    }
    String local = e.substring(0, at);
    return local.length() <= 64 && LOCAL_PART.matcher(local).matches() && DOMAIN.matcher(e.substring(at + 1)).matches();
  }
}
