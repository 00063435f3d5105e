package com.daldator.jcms.security;

import com.daldator.util.BCrypt;

import org.apache.log4j.Logger;

/**
 * 
 * Util class to help working with the BCrypt java implementation.
 * 
 */
public class BCryptUtil {

  private static final Logger LOG = Logger.getLogger(BCryptUtil.class);

  /**
   * 
   * @param str to hash
   * @param logRounds <b>log2</b> iteration number, the default salt is used when outside 4..30
   * @return hashed string
   */
  public static String crypt(String str, int logRounds) {
    // A null input returns null instead of a hash.
    if (str == null) {
      return null;
    }
    // Costs outside 4..30 do not fail; they fall back to the library's default salt, so 3 or 31
    // hash at the default cost.
    return BCrypt.hashpw(str, logRounds >= 4 && logRounds <= 30 ? BCrypt.gensalt(logRounds) : BCrypt.gensalt());
  }

  /**
   * 
   * @param plainPassword clear password, to verify
   * @param storedHash stored hash
   * @param minLogRounds <b>log2</b> minimum iteration number authorized
   * @param maxLogRounds <b>log2</b> maximum iteration number authorized
   * @return true if password checks, false otherwise. Also false if: match fails, an invalid hash is provided or the storedHash iteration number is outside [minLogRounds, maxLogRounds]
   * @see BCrypt
   * @see BCrypt#checkpw(String, String)
   */
  public static boolean checkBCrypt(String plainPassword,
                                    String storedHash,
                                    int minLogRounds,
                                    int maxLogRounds) {

    if (plainPassword == null || storedHash == null) {
      return false;
    }

    // The format check has to run before the range check, because isOutOfRangeBCryptHash parses
    // characters 4-5 without validating them. Any RuntimeException here yields false, and is
    // logged only at debug level.
    try {
      // Check if hash is well formed and belongs to the bcrypt family
      if (!isBCryptHash(storedHash)) {
        LOG.debug("checkBCrypt() could not verify BCrypt hash: invalid format.");
        return false;
      }

      // Check if hash is inside the accepted iteration number range
      if (isOutOfRangeBCryptHash(storedHash, minLogRounds, maxLogRounds)) {
        LOG.debug("checkBCrypt() could not verify BCrypt hash: hash does not respect log2 round value authorized.");
        return false;
      }

      // Check match
      return BCrypt.checkpw(plainPassword, storedHash);
    } catch (RuntimeException e) {
      LOG.debug("checkBCrypt() could not verify BCrypt hash (not logged for security reason).", e);
    }

    return false;
  }

  /**
   * Basic implementation to check if str is a BCrypt$ like hash.
   * 
   * @param str
   * @return true if str is (strictly) a BCrypt hash.
   */
  public static boolean isBCryptHash(String str) {

    if (str == null) {
      LOG.trace("isBCryptHash(...) -> false : null string");
      return false;
    }

    // A bcrypt hash is always 60 characters: a 7-character "$2a$10$"-style prefix, then the
    // 22-character salt and the 31-character digest.
    if (str.length() != 60) {
      LOG.trace("isBCryptHash(...) -> false : String is not 60 character long");
      return false;
    }

    if (str.charAt(0) != '$') {
      LOG.trace("isBCryptHash(...) -> false : not starting with '$'");
      return false;
    }

    // Only the '$' at positions 0, 3 and 6 is checked. The version letters and the cost digits are
    // not, so "$xx$ab$..." of length 60 passes.
    if (str.charAt(3) != '$') {
      LOG.trace("isBCryptHash(...) -> false : no '$' on third char");
      return false;
    }

    if (str.charAt(6) != '$') {
      LOG.trace("isBCryptHash(...) -> false : no '$' on sixth char");
      return false;
    }

    LOG.trace("isBCryptHash(...) -> true : pass all surface checks");
    return true;
  }

  /**
   * WARNING does not check that String is BCrypt hash
   * 
   * @param str is a bcrypt hash
   * @param minLogRounds <b>log2</b> minimum iteration number autorized
   * @param maxLogRounds <b>log2</b> maximum iteration number autorized
   * @return true if log2 iteration number points to upper or lower than min / max defined log2 iterations.
   */
  public static boolean isOutOfRangeBCryptHash(String str, int minLogRounds, int maxLogRounds) {
    // The cost is the two digits at indices 4-5, so "$2a$10$..." gives 10. Non-digits throw
    // NumberFormatException, and strings shorter than 6 throw StringIndexOutOfBoundsException.
    // Both bounds are inclusive: 10 within [10, 12] is not out of range.
    int currentLogRounds = Integer.parseInt(str.substring(4, 6));
    // Check if out of range
    if (currentLogRounds < minLogRounds) {
      LOG.debug("isOutOfRangeBCryptHash() hash is below the minimum log2 round value authorized.");
      return true;
    }
    if (currentLogRounds > maxLogRounds) {
      LOG.debug("isOutOfRangeBCryptHash() hash is above the maximum log2 round value authorized.");
      return true;
    }
    return false;
  }

}
