package com.daldator.jcms.webdav;

import com.daldator.util.Util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public abstract class WebdavLock {
  
  // -- ATTRIBUTES ---------------------------------------------------------------------
  
  private static final Logger logger = Logger.getLogger(WebdavLock.class);
  
  public static final String REVISION = "$Revision: 107554 $";  
 
  /**
   * Default timeout of the lock, in seconds.
   */
  public static final int DEFAULT_TIMEOUT = 60 * 60;
  
  /**
   * Maximum timeout for locks, in seconds (1 week). 
   */
  public static final int MAX_TIMEOUT = 60 * 60 * 24 * 7;
  
  public static final MessageDigest md5Digest;

  private static final SecureRandom random = new SecureRandom();


  protected String uri = null;
  
  protected long lastMod = 0;
  
  protected int timeout = 0;

  protected int depth = 3;

  protected String type = null;

  protected String scope = null;

  protected String owner = null;

  protected String id = null;

  protected String secret = "secret";
  
  protected Collection<String> tokens = null;
  
  static {
    // The local variable lets the final field be assigned exactly once. If MD5 is unavailable,
    // only a warning is logged and md5Digest stays null.
    MessageDigest digest = null;
    try {
      digest = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      logger.warn("Could not initialize MD5 Digest", e);
    }
    md5Digest = digest;
  }
   
  protected WebdavLock(String uri, WebdavContext ctx) {
    this.uri = uri;
    // The TreeSet keeps tokens sorted and without duplicates, so the joined string in generateId
    // does not depend on insertion order.
    tokens = new TreeSet<String>();
  }
  
  // -- METHODS ------------------------------------------------------------------------
  
  // -- ACCESSORS
  
  /**
   * @return depth of the lock: 0 if the lock only applies to the resource it
   *         pertains to, 3 for infinite
   */
  public int getDepth()  {
    return depth;
  }

  public void setDepth(int depth) {
    this.depth = depth;
  }
  
  /**
   * @return timestamp of the time at which the lock expires, in milliseconds
   *         since January 1, 1970 (the representation  used by {@link System#currentTimeMillis()}
   */
  public long getExpiredTime() {
    return timeout + lastMod;
  }
  
  /**
   * @return timestamp of the last modification of the lock, in milliseconds
   *         since January 1, 1970 (the representation used by {@link System#currentTimeMillis()}
   */
  public long getLastModified() {
    return lastMod;
  }

  /**
   * @return the timeout of this lock, in milliseconds
   * @see #DEFAULT_TIMEOUT
   */
  public int getTimeout() {
    return timeout;
  }

  /**
   * Sets the timeout for this lock.
   * <br>
   * It also sets the {@link #getLastModified()} time to return the time at which
   * this method was called.
   * @param timeout the timeout in milliseconds
   * @see #DEFAULT_TIMEOUT
   */
  public void setTimeout(int timeout) {
    this.timeout = timeout;
    // Expiry is counted from this call, so setting the timeout also renews the lock.
    lastMod = System.currentTimeMillis();
  }


  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getScope() {
    return scope;
  }

  public void setScope(String scope) {
    this.scope = scope;
  }

  public String getOwner() {
    return owner;
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }

  public String getId() {
    return id;
  }

  public Collection<String> getTokens() {
    return tokens;
  }

  public boolean isExclusive () {
    // This is an exact, case-sensitive match, and a null scope gives false.
    return "exclusive".equals(scope);
  }


  // -- UTILS
  
  /**
   * @return true if this lock is no longer valid
   * @see #getExpiredTime() 
   */
  public boolean hasExpired() {
    // Strictly greater, so at exactly the expiry time the lock is still valid.
    return System.currentTimeMillis() > getExpiredTime();
  }
  
  public String toString() {
    return "Owner: " + 
      getOwner() + 
      " ExpiredTime: " + 
      getExpiredTime() + 
      " Scope: " + 
      getScope() + 
      " Type: " + 
      getType() +
      " Exclusive: " + 
      isExclusive() + 
      " Tokens: " + 
      Util.join(getTokens(), " | ");
  }
  
  public void acquire (WebdavResource resource, WebdavContext ctx) {
    // NOOP
  }
  
  public void release(WebdavResource resource, WebdavContext ctx) {
    // NOOP
  }

  public void refresh(WebdavResource resource, WebdavContext ctx) {
    // NOOP
  }
  
  /**
   * Generates a hashed lock id.
   * @return the lock id
   */
  public String generateId (WebdavContext ctx) {
    // The random nonce keeps ids distinct even when every other field and the clock value match
    // between two calls.
    byte[] nonce = new byte[16];
    random.nextBytes(nonce);
    String generationString =
        ctx.req.getServletPath() + "-" +
        type + "-" +
        scope + "-" +
        ctx.req.getUserPrincipal() + "-" +
        depth + "-" +
        owner + "-" +
        Util.join(tokens, "") + "-" +
        (lastMod + timeout) + "-" +
        System.currentTimeMillis() + "-" +
        encode(nonce) + "-" +
        secret;
    byte[] hash;
    synchronized (md5Digest) {
      // MessageDigest keeps internal state and is not thread-safe, and this one instance is shared
      // by all locks, so each digest call must hold its monitor.
      hash = md5Digest.digest(generationString.getBytes());
    }
    // The id uses the WebDAV opaque lock token scheme; an MD5 hash is 16 bytes, so encode always
    // gives 32 hex characters here.
    id = "opaquelocktoken:" + encode(hash);
    if (logger.isTraceEnabled()) {
      logger.trace("[generateId] " + id);
    }
    return id;
  }
  
  
  private static final char[] hexadecimal = 
    new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
  
  /**
   * Accepts only 16-byte arrays and returns null for any other length. Each byte becomes two
   * lowercase hex digits, high nibble first: 0xAB gives "ab", and -1 gives "ff" because the masks
   * drop the sign bits.
   */
  public String encode(byte[] bytes) {
    if (bytes.length != 16) {
      return null;
    }
    char[] result = new char[32];
    for (int i = 0; i < 16; i++) {
      int low = 0xF & bytes[i];
      int high = (bytes[i] & 0xF0) >> 4;
      result[i * 2] = hexadecimal[high];
      result[i * 2 + 1] = hexadecimal[low];
    }
    return new String(result); 
  }
 
  

}
