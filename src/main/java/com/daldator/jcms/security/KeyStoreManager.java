/*
 * Loads three things from channel properties and holds them in one instance created when the class
 * loads: a truststore of public keys keyed by alias, a directory of X.509 CRLs keyed by file name,
 * and a PEM private key. init loads them in that order and runs again on every property change.
 * The two maps are refilled inside a block synchronized on each map. If init catches one of its
 * listed exceptions, it clears both maps and marks the manager uninitialized. readPrivateKey is
 * static; JwtManager also calls it to sign tokens from a key file.
 */
package com.daldator.jcms.security;

import com.daldator.io.IOUtil;
import com.daldator.jcms.Channel;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;

public class KeyStoreManager implements JPropertiesListener {

  private static Logger logger = Logger.getLogger(KeyStoreManager.class);
  /**
   * Initialized after logger because the constructor's init logs; the instance registers as a
   * properties listener only after its first load.
   */
  private static KeyStoreManager SINGLETON = new KeyStoreManager();

  /**
   * Returned as is by getIssuerPublicKeyMap, so a holder of the map sees the contents that later
   * reloads put in.
   */
  private Map<String, PublicKey> issuerPublicKeyMap;
  /**
   * Keys are file names without their directory.
   */
  private Map<String, X509CRL> crlMap;
  /**
   * Null when no key path is set, the file is missing, or readPrivateKey returns null.
   */
  private PrivateKey privateKey;

  private Channel channel;
  /**
   * True only when all three loads finished without throwing one of the exceptions caught in init.
   */
  private boolean isInitialized;

  private KeyStoreManager() {
    this.issuerPublicKeyMap = Collections.synchronizedMap(new HashMap<>());
    this.crlMap = Collections.synchronizedMap(new HashMap<>());
    this.channel = Channel.getChannel();
    this.isInitialized = false;
    this.privateKey = null;
    init();
    channel.addPropertiesListener(this);
  }

  public static KeyStoreManager getInstance() {
    return SINGLETON;
  }

  private void init() {
    try {
      // A failure here stops the later steps, so a bad truststore also means no CRLs or private
      // key are read in that pass.
      loadTrustStore();
      loadCRLMap();
      loadPrivateKey();
      isInitialized = true;
    } catch (IllegalArgumentException | CertificateException | IOException | CRLException | KeyStoreException |
        NoSuchAlgorithmException e) {
      issuerPublicKeyMap.clear();
      crlMap.clear();
      // Configuration and file errors get a one-line warning, with the stack trace only at trace
      // level; certificate, CRL and keystore errors log the full exception.
      if (e instanceof IllegalArgumentException || e instanceof IOException) {
        logger.warn("KeyStoreManager cannot be initialized : " + e.getMessage());
        logger.trace("Underlying exception : ", e);
      } else {
        logger.warn("KeyStoreManager cannot be initialized :" + e.getMessage(), e);
      }
      isInitialized = false;
    }
  }

  public boolean isInitialized() {
    return isInitialized;
  }
  
  public Map<String, PublicKey> getIssuerPublicKeyMap() {
    return issuerPublicKeyMap;
  }
  public Map<String, X509CRL> getCrlMap() {
    return crlMap;
  }

  public PrivateKey getPrivateKey() {
    return privateKey;
  }

  @Override
  public void propertiesChange(JProperties props) {
    init();
  }

  /**
   * The hyphenated property is tried first, then the camelCase one. With neither set, the map is
   * emptied and the load still counts as successful.
   */
  private void loadCRLMap() throws CertificateException, CRLException, IOException {
    String crlPath = channel.getProperty("auth.authentication-crl-dir-path", null);
    if (Util.isEmpty(crlPath))
      crlPath = channel.getProperty("auth.authenticationCRLDirPath", null);
    if (Util.isEmpty(crlPath)) {
      logger.info("No " + "auth.authentication-crl-dir-path" + " has been defined.");
      crlMap.clear();
      return;
    }
    File crlDir = new File(crlPath);
    // A missing path, or one that is a file, fails the whole init through
    // IllegalArgumentException.
    if (!crlDir.exists() || !crlDir.isDirectory())
      throw new IllegalArgumentException("Path '" + crlPath + "' specified in '" + "auth.authentication-crl-dir-path" + "' does not exist or is not a directory.");
    // Load a CRL from every file of the directory
    CertificateFactory cf = CertificateFactory.getInstance("X509");
    Map<String, X509CRL> tmpCrlMap = new HashMap<>();
    // listFiles returns null on an I/O error, and that case is treated as an empty directory.
    // Every entry is parsed as a CRL, so one unreadable file makes init throw and clear both maps.
    File[] fileCRLTab = crlDir.listFiles();
    if (fileCRLTab != null) {
      for (int i = 0; i < fileCRLTab.length; i++) {
        File crlFile = fileCRLTab[i];
        try (InputStream is = new FileInputStream(crlFile)) {
          X509CRL crl = (X509CRL) cf.generateCRL(is);
          tmpCrlMap.put(crlFile.getName(), crl);
        }
      }
    }
    synchronized (crlMap) {
      crlMap.clear();
      crlMap.putAll(tmpCrlMap);
    }
  }

  /**
   * Uses the same hyphenated-then-camelCase fallback as the CRL path. A truststore path with no
   * password is rejected before any file is opened.
   */
  private void loadTrustStore() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
    // Retrieve properties
    String keyStorePath = channel.getProperty("auth.authentication-trustStore", null);
    if (Util.isEmpty(keyStorePath))
      keyStorePath = channel.getProperty("auth.authenticationTrustStore", null);
    if (Util.isEmpty(keyStorePath)) {
      logger.info("No " + "auth.authentication-trustStore" + " has been defined.");
      issuerPublicKeyMap.clear();
      return;
    }
    // Each candidate password goes through Util.reveal before the emptiness check.
    String keyStorePassword = Util.reveal(channel.getProperty("auth.authentication-trustStore-password", null));
    if (Util.isEmpty(keyStorePassword))
      keyStorePassword = Util.reveal(channel.getProperty("auth.authenticationTrustStorePassword", null));
    if (Util.isEmpty(keyStorePassword))
      throw new IllegalArgumentException("No " + "auth.authentication-trustStore-password" + " has been defined.");

    File keyStoreFile = new File(keyStorePath);
    if (!keyStoreFile.exists() || !keyStoreFile.isFile())
      throw new IllegalArgumentException("Path '" + keyStorePath + "' specified in '" + "auth.authentication-trustStore" + "' does not exist or is not a file.");

    // Collect keys first, published only once the whole store has been read
    Map<String, PublicKey> tmpPublicKeyMap = new HashMap<>();
    // Open input stream
    try (FileInputStream fis = new FileInputStream(keyStorePath)) {
      String extension = IOUtil.getExtension(keyStorePath);
      String keyStoreType = null;
      // An extension of p12 or pfx selects PKCS12 and jks selects JKS; any other, such as bks,
      // falls back to KeyStore.getDefaultType().
      if ("p12".equals(extension) || "pfx".equals(extension))
        keyStoreType = "PKCS12";
      else if ("jks".equals(extension))
        keyStoreType = "JKS";
      else
        keyStoreType = KeyStore.getDefaultType();
      KeyStore keyStore = KeyStore.getInstance(keyStoreType);
      // A wrong password or a damaged store fails here with an IOException or a certificate or
      // algorithm exception.
      keyStore.load(fis, keyStorePassword.toCharArray());
      Enumeration<String> keyAlias = keyStore.aliases();
      while (keyAlias.hasMoreElements()) {
        String alias = keyAlias.nextElement();
        // For a private-key entry, getCertificate returns the first certificate of its chain, so
        // the map still gets that entry's public key.
        tmpPublicKeyMap.put(alias, keyStore.getCertificate(alias).getPublicKey());
      }
    }
    // Keys are published only after the whole store has been read, so a failure midway never
    // leaves the map partly filled.
    synchronized (issuerPublicKeyMap) {
      issuerPublicKeyMap.clear();
      issuerPublicKeyMap.putAll(tmpPublicKeyMap);
    }
  }

  /**
   * A missing path or file is logged only at info level and leaves privateKey null, so init can
   * still succeed.
   */
  private void loadPrivateKey() {
    String keyPath = channel.getProperty("auth.privateKey", null);
    if (Util.isEmpty(keyPath)) {
      logger.info("No privateKey has been provided, some features (like generation of JWT) cannot be done.");
      privateKey = null;
      return;
    }
    File keyFile = new File(keyPath);
    if(!keyFile.exists()) {
      logger.info("No privateKey file at " + keyPath + ", some features (like generation of JWT) cannot be done.");
      privateKey = null;
      return;
    }
    // The password may remain null, in which case only unencrypted keys can be read.
    String keyPassword = Util.reveal(channel.getProperty("auth.privateKey-password", null));
    if (Util.isEmpty(keyPassword)) {
      keyPassword = Util.reveal(channel.getProperty("auth.privateKeyPassword", null));
    }
    // readPrivateKey catches its own parse and decryption errors and returns null, so a bad key
    // file also leaves init successful but with no private key.
    privateKey = readPrivateKey(keyFile, keyPassword);
  }

  /**
   * Returns null for a null file, for an encrypted key with a null password, or when reading or
   * decryption throws one of the caught exceptions.
   */
  public static PrivateKey readPrivateKey(File privateKeyFile, String password) {
    if(privateKeyFile == null) {
      if (logger.isDebugEnabled()) logger.debug("Invalid null private key file in readPrivateKey call");
      return null;
    }
    try (PEMParser pemParser = new PEMParser(new FileReader(privateKeyFile))) {
      // Runs on every call; Security.addProvider returns -1 and changes nothing when a provider of
      // the same name is already installed.
      Security.addProvider(new BouncyCastleProvider());
      JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
      // The parsed PEM object picks the path: encrypted traditional key pair, encrypted PKCS#8,
      // unencrypted PKCS#8, or otherwise an unencrypted key pair. The password is used only in the
      // two encrypted branches.
      Object object = pemParser.readObject();
      PrivateKeyInfo privateKeyInfo = null;
      // Checked first because both encrypted branches call password.toCharArray().
      if (password == null && (object instanceof PEMEncryptedKeyPair || object instanceof PKCS8EncryptedPrivateKeyInfo)) {
        logger.warn("Cannot read encrypted private key from " + privateKeyFile.getAbsolutePath() + " without a password");
        return null;
      }
      // Check if object is encrypted or not
      if (object instanceof PEMEncryptedKeyPair) {
        PEMDecryptorProvider decProv = new JcePEMDecryptorProviderBuilder().build(password.toCharArray());
        privateKeyInfo = ((PEMEncryptedKeyPair) object).decryptKeyPair(decProv).getPrivateKeyInfo();
      } else if (object instanceof PKCS8EncryptedPrivateKeyInfo) {
        InputDecryptorProvider decProv = new JceOpenSSLPKCS8DecryptorProviderBuilder().build(password.toCharArray());
        privateKeyInfo = ((PKCS8EncryptedPrivateKeyInfo) object).decryptPrivateKeyInfo(decProv);
      } else if (object instanceof PrivateKeyInfo) {
        privateKeyInfo = (PrivateKeyInfo) object;
      } else {
        privateKeyInfo = ((PEMKeyPair) object).getPrivateKeyInfo();
      }
      pemParser.close();
      // The converter chooses the key type, such as RSA or EC, from the algorithm identifier in
      // the PrivateKeyInfo.
      return converter.getPrivateKey(privateKeyInfo);
    } catch (IOException | PKCSException | OperatorCreationException e) {
      logger.warn("Cannot read private key from "+ privateKeyFile.getAbsolutePath(), e);
      return null;
    }
  }
}
