package com.daldator.jcms.security;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Member;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;

import java.io.File;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwa.AlgorithmConstraints.ConstraintType;
import org.jose4j.jwe.ContentEncryptionAlgorithmIdentifiers;
import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.jwe.KeyManagementAlgorithmIdentifiers;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.lang.JoseException;

/**
 * Singleton that verifies RS256-signed JWTs against a given public key, and builds signed or
 * signed-then-encrypted tokens.
 */
public class JwtManager implements JPropertiesListener {
  private static JwtManager SINGLETON = null;
  private static final Logger logger = Logger.getLogger(JwtManager.class);

  /** LRU cache to keep the consumer with received signing keys */
  private Map<PublicKey, JwtConsumer> consumerCache = null;

  private JwtManager() {
    init();
  }

  /**
   * Creation is lazy. The listener is registered only after the constructor has filled the cache.
   */
  public static synchronized JwtManager getInstance() {
    if (SINGLETON == null) {
      SINGLETON = new JwtManager();
      Channel.getChannel().addPropertiesListener(SINGLETON);
    }
    return SINGLETON;
  }
  @Override
  public void propertiesChange(JProperties props) {
    init();
  }
  /**
   * Runs again on every properties change, which replaces the cache. Previously built consumers
   * are dropped.
   */
  private void init() {
    // The size is also used as the initial capacity. accessOrder=true makes get() move an entry to
    // the tail, so the eldest entry is the least recently used.
    int consumerCacheMaxEntry = Channel.getChannel()
        .getIntegerProperty("jwtmanager.consumer.lru-cache.size", 10);
    // Simple LRU Cache based on access-ordered LinkedHashMap
    consumerCache = Collections.synchronizedMap(new LinkedHashMap<PublicKey, JwtConsumer>(consumerCacheMaxEntry, .75f, true) {
      @Override
      public boolean removeEldestEntry(Map.Entry<PublicKey, JwtConsumer> eldest) {
        // Checked after each put. With size 10, the 11th distinct key evicts the least recently
        // used one. A size of 0 or less evicts every entry at once, so nothing stays cached.
        return size() > consumerCacheMaxEntry;
      }
    });
  }

  /**
   * Read a JWT and return its payload as a {@link JwtClaims} object if the token is valid<br/>
   * Note that some specific claims are mandatory in order to be valid : sub (subject) and exp (expiration)
   * @param token the base64 token
   * @param pubKey public key use to perform the signature
   * @return a {@link JwtClaims} object if the token could be read / matched actual date, null otherwise
   */
  public JwtClaims readToken(String token, PublicKey pubKey) {
    // Any InvalidJwtException becomes a null result, covering bad signature, expiry, wrong issuer,
    // missing sub or disallowed algorithm.
    JwtClaims claims = null;
    JwtConsumer jwtConsumer = getConsumer(pubKey);
    try {
      claims = jwtConsumer.processToClaims(token);
    } catch (InvalidJwtException e) {
      if (logger.isDebugEnabled()) {
        logger.debug("Cannot read token ", e);
      }
      // claims will be null in this case
    }
    return claims;
  }
  private JwtConsumer getConsumer(PublicKey pubKey) {
    JwtConsumer jwtConsumer = null;
    if (consumerCache == null) {
      logger.warn("Consumer LRU cache has not been correctly initialized");
    } else {
      jwtConsumer = consumerCache.get(pubKey);
    }
    // The cache lookup and the later put are separate steps. Two threads missing on the same key
    // each build an equivalent consumer, and the later put replaces the earlier.
    if (jwtConsumer != null) {
      return jwtConsumer;
    }
    
    // Only RS256 signed tokens are accepted
    jwtConsumer = new JwtConsumerBuilder().setRequireExpirationTime().setAllowedClockSkewInSeconds(30).setRequireSubject()
        .setExpectedIssuer(Channel.getChannel().getName()).setVerificationKey(pubKey)
        .setJwsAlgorithmConstraints(new AlgorithmConstraints(ConstraintType.WHITELIST, AlgorithmIdentifiers.RSA_USING_SHA256))
        .build();
    // The consumer fixes the expected issuer to the channel name when it is built. It requires exp
    // and sub and allows 30 s of clock skew.
    if (consumerCache != null) {
      consumerCache.put(pubKey, jwtConsumer);
    }
    return jwtConsumer;
  }

  /**
   * Create a JWT from a {@link JwtClaims} filled up with desired claims. <br/>
   * The JWT will be signed using RS256 algorithm.
   * @param claims claims to store into the JWT
   * @param keyFile path to the private key
   * @param password password to access the private key
   * @return a BASE64 String JWT
   * @throws JoseException
   */
  public String generateToken(JwtClaims claims, File keyFile, String password) throws JoseException {
    // readPrivateKey returns null for a null or unreadable file, and that null is passed on as the
    // signing key.
    return generateToken(claims, KeyStoreManager.readPrivateKey(keyFile, password));
  }
  /**
   * Create a JWT from a {@link JwtClaims} filled up with desired claims.<br/>
   * The JWT will be signed using RS256 algorithm.
   * @param claims claims to store into the JWT
   * @param signingKey private key used to sign the token
   * @return a BASE64 String JWT
   * @throws JoseException
   */
  public String generateToken(JwtClaims claims, PrivateKey signingKey) throws JoseException {
    // The result is compact header.payload.signature. Only the matching RSA public key can verify
    // it, through readToken.
    JsonWebSignature jws = new JsonWebSignature();
    jws.setPayload(claims.toJson());
    jws.setKey(signingKey);
    jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.RSA_USING_SHA256);
    return jws.getCompactSerialization();
  }

  /**
   * Create a JWT from default elements
   * 
   * @param signingKey private key to sign the resulting token
   * @param m member used as subject in the token.
   * @param issuer to be used by {@link KeyStoreManager} to retrieve the public key for the verification.
   * @param expirationMinutes the expiration time in minute
   * @param url if the token is URL related
   * @param prefixLength pertinent prefix length in the URL
   * @param methods methods allowed by the token
   * @param ipMask
   * @return a BASE64 String JWT
   * @throws JoseException
   */
  public String generateToken(PrivateKey signingKey,
                              Member m,
                              String issuer,
                              float expirationMinutes,
                              String url,
                              Integer prefixLength,
                              List<String> methods,
                              String ipMask) throws JoseException {
    JwtClaims jwtClaims = generateDefaultClaims(m, issuer, expirationMinutes, url, prefixLength, methods, ipMask);
    return generateToken(jwtClaims, signingKey);
  }
  
  /**
   * Create a signed JWT from the given claims and encrypt the result.<br/>
   * The JWT will be signed using RS256 algorithm and encrypted using ECDH-ES+A128KW and A128CBC-HS256 algorithm
   * @param claims claims to store into the JWT
   * @param signingKey PrivateKey for the signature
   * @param pubKey PublicKey to create the encrypted token
   * @return a BASE64 String encrypted JWT
   * @throws JoseException
   */
  public String generateToken(JwtClaims claims, PrivateKey signingKey, PublicKey pubKey) throws JoseException {
    // The JWS is encrypted in JWE
    JsonWebEncryption jwe = new JsonWebEncryption();
    // The RS256 JWS is nested inside the JWE, with content type "JWT" marking the payload as a
    // JWT. ECDH-ES needs pubKey to be an EC key.
    jwe.setAlgorithmHeaderValue(KeyManagementAlgorithmIdentifiers.ECDH_ES_A128KW);
    jwe.setEncryptionMethodHeaderParameter(ContentEncryptionAlgorithmIdentifiers.AES_128_CBC_HMAC_SHA_256);
    jwe.setKey(pubKey);

    jwe.setContentTypeHeaderValue("JWT");
    jwe.setPayload(generateToken(claims, signingKey));
    
    return jwe.getCompactSerialization();
  }

  /**
   * Generate minimal claims needed for a jcms token (JID like)
   * No URL, prefix, method, or IP mask is set.
   * 
   * @param m member used to set JWT subject.
   * @param issuer to be used by {@link KeyStoreManager} to retrieve the public key for the verification.
   * @param expirationMinutes expiration time in minute
   * @return the default claims needed for a jcms token.
   */
  public JwtClaims generateDefaultClaims(Member m, String issuer, float expirationMinutes) {
    // The null optional arguments make the full overload skip the url, prefixLength, methods and
    // ipMask claims.
    return generateDefaultClaims(m, issuer, expirationMinutes, null, null, null , null);
  }
  /**
   * Generate a default claims (security context) to add to a JWT
   *  <br> Set an issuer, a subject, a generated jwt id (jti), issued at, expiration date and not before to 2 min in the past
   *  <br> Other parameters are optional. Set if a parameter is "not null" nor "empty".
   * @param m MUST NOT be null
   * @param issuer MUST NOT be null
   * @param expirationMinutes MUST NOT be 0 or negative
   * @param url can be null
   * @param prefixLength can be null
   * @param methods can be null
   * @param ipMask can be null
   * @return new default claims (security context) to add to a JWT
   */
  public JwtClaims generateDefaultClaims(Member m, String issuer, float expirationMinutes, String url, Integer prefixLength, List<String> methods , String ipMask) {
    if(m == null) {throw new IllegalArgumentException("Mbr argument must not be null!");}
    if(issuer == null) {throw new IllegalArgumentException("Issuer argument must not be null!");}
    if(expirationMinutes <= 0) {throw new IllegalArgumentException("expiration argument must not be negative or 0");}

    JwtClaims jwtClaims = new JwtClaims();
    jwtClaims.setIssuer(issuer); // who creates the token and signs it
    // Expiration is a float in minutes, so 0.5 gives an exp 30 s after now.
    jwtClaims.setExpirationTimeMinutesInTheFuture(expirationMinutes); // time when the token will expire
    jwtClaims.setGeneratedJwtId(); // a unique identifier for the token
    jwtClaims.setIssuedAtToNow(); // when the token was issued/created (now)
    // nbf is 2 minutes before iat, so a verifier whose clock is up to 2 minutes behind still
    // accepts the token at once.
    jwtClaims.setNotBeforeMinutesInThePast(2); // time before which the token is not yet valid (2 minutes ago)
    jwtClaims.setSubject(m.getLogin()); // the subject/principal is whom the token is about

    if (Util.notEmpty(url)) {
      jwtClaims.setStringClaim("url", url);
    }
    
    if (prefixLength != null) {
      // Stored as a string claim, not a number, so readers have to parse it.
      jwtClaims.setStringClaim("prefixLength", Integer.toString(prefixLength));
    }

    if (Util.notEmpty(methods)) {
      // Joined with commas, e.g. [GET, POST] gives "GET,POST".
      jwtClaims.setStringClaim("methods", Util.join(methods , ","));
    }

    if (Util.notEmpty(ipMask)) {
      jwtClaims.setStringClaim("ipMask", ipMask);
    }
    
    return jwtClaims;
  }

}
