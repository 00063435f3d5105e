/*
 * Replacement, written for this project, for the maker's com.daldator.util library: bcrypt
 * password hashes ("$2a$10$..."), computed by Bouncy Castle's OpenBSDBCrypt.
 */
package com.daldator.util;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.bouncycastle.crypto.generators.OpenBSDBCrypt;

/**
 * Hands bcrypt to Bouncy Castle's OpenBSDBCrypt: gensalt writes "$2a$NN$" plus 16 random bytes in
 * bcrypt's base-64 alphabet, hashpw reads version, rounds and those bytes back from a salt or
 * whole hash, and hashpw and checkpw first cut the password to at most 72 UTF-8 bytes, dropping
 * whole characters.
 */
public final class BCrypt {

  private static final int DEFAULT_LOG_ROUNDS = 10;

  private static final String ALPHABET = "./ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

  private static final SecureRandom RANDOM = new SecureRandom();

  private BCrypt() {
  }

  public static String gensalt() {
    return gensalt(DEFAULT_LOG_ROUNDS);
  }

  /**
   * A random salt "$2a$NN$" + 22 characters, for 2^logRounds rounds (4 to 31).
   */
  public static String gensalt(int logRounds) {
    if (logRounds < 4 || logRounds > 31) {
      throw new IllegalArgumentException("Bad number of rounds: " + logRounds);
    }
    byte[] salt = new byte[16];
    RANDOM.nextBytes(salt);
    return String.format("$2a$%02d$", logRounds) + encode(salt);
  }

  /**
   * The hash of the password with the salt (a salt made by gensalt, or a whole hash).
   */
  public static String hashpw(String password, String salt) {
    if (salt == null || salt.length() < 29 || salt.charAt(0) != '$' || salt.charAt(3) != '$' || salt.charAt(6) != '$') {
      throw new IllegalArgumentException("Invalid salt");
    }
    String version = salt.substring(1, 3);
    int rounds = Integer.parseInt(salt.substring(4, 6));
    byte[] saltBytes = decode(salt.substring(7, 29));
    return OpenBSDBCrypt.generate(version, truncate(password), saltBytes, rounds);
  }

  /** True when hashed is the hash of the plain password. */
  public static boolean checkpw(String plaintext, String hashed) {
    return OpenBSDBCrypt.checkPassword(hashed, truncate(plaintext));
  }

  /** bcrypt uses the first 72 bytes of the password. */
  private static char[] truncate(String password) {
    byte[] bytes = password.getBytes(StandardCharsets.UTF_8);
    if (bytes.length <= 72) {
      return password.toCharArray();
    }
    int end = password.length();
    while (password.substring(0, end).getBytes(StandardCharsets.UTF_8).length > 72) {
      end--;
    }
    return password.substring(0, end).toCharArray();
  }

  private static String encode(byte[] data) {
    StringBuilder sb = new StringBuilder();
    int i = 0;
    while (i < data.length) {
      int c1 = data[i++] & 0xff;
      sb.append(ALPHABET.charAt(c1 >> 2));
      c1 = (c1 & 0x03) << 4;
      if (i >= data.length) {
        sb.append(ALPHABET.charAt(c1));
        break;
      }
      int c2 = data[i++] & 0xff;
      c1 |= c2 >> 4;
      sb.append(ALPHABET.charAt(c1));
      c1 = (c2 & 0x0f) << 2;
      if (i >= data.length) {
        sb.append(ALPHABET.charAt(c1));
        break;
      }
      c2 = data[i++] & 0xff;
      c1 |= c2 >> 6;
      sb.append(ALPHABET.charAt(c1)).append(ALPHABET.charAt(c2 & 0x3f));
    }
    return sb.toString();
  }

  private static byte[] decode(String text) {
    byte[] out = new byte[16];
    int n = 0;
    int i = 0;
    while (n < out.length && i + 1 < text.length()) {
      int c1 = value(text.charAt(i++));
      int c2 = value(text.charAt(i++));
      out[n++] = (byte) ((c1 << 2) | ((c2 & 0x30) >> 4));
      if (n >= out.length || i >= text.length()) {
        break;
      }
      int c3 = value(text.charAt(i++));
      out[n++] = (byte) (((c2 & 0x0f) << 4) | ((c3 & 0x3c) >> 2));
      if (n >= out.length || i >= text.length()) {
        break;
      }
      int c4 = value(text.charAt(i++));
      out[n++] = (byte) (((c3 & 0x03) << 6) | c4);
    }
    return out;
  }

  private static int value(char c) {
    int v = ALPHABET.indexOf(c);
    if (v < 0) {
      throw new IllegalArgumentException("Invalid salt character: " + c);
    }
    return v;
  }
}
