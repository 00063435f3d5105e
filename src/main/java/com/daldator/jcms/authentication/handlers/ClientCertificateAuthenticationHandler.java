package com.daldator.jcms.authentication.handlers;

import com.daldator.jcms.Member;
import com.daldator.jcms.authentication.AuthenticationContext;
import com.daldator.jcms.authentication.AuthenticationHandler;
import com.daldator.jcms.security.KeyStoreManager;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Logs a member in from the first TLS client certificate of the request. The login comes from the
 * subject CN via a configurable regex. Property changes reload the settings.
 */
public class ClientCertificateAuthenticationHandler extends AuthenticationHandler implements JPropertiesListener {

  private static Pattern daldatorUserRegexPattern = Pattern.compile("daldator:user:(.*)");
  private static Logger logger = Logger.getLogger(ClientCertificateAuthenticationHandler.class);
  private boolean enabled = false;
  public static final int ORDER_CLIENT_CERTIFICATE_HANDLER = -30;

  private static final ClientCertificateAuthenticationHandler singleton = new ClientCertificateAuthenticationHandler(ORDER_CLIENT_CERTIFICATE_HANDLER);
  
  public static final ClientCertificateAuthenticationHandler getInstance() {
    return singleton;
  }

  private ClientCertificateAuthenticationHandler(int order) {
    super(order);
  }

  public boolean isEnabled() {
    return enabled;
  }

  @Override
  public void loadProperties() {
    // Reset first so every early return leaves the handler disabled.
    enabled = false;

    if (!channel.getBooleanProperty("auth.certificate-authentication.enabled", false)) {
      return;
    }
    
    String regex = channel.getProperty("auth.certificate-authentication.user-regex", "daldator:user:(.*)");
    if (Util.isEmpty(regex)) {
      logger.warn("ClientCertificate authentication is disabled : Empty regular expression specified in property 'auth.certificate-authentication.user-regex'.");
      return;
    }
    
    try {
      // On an invalid regex, the previous pattern stays in place but the handler stays disabled.
      daldatorUserRegexPattern = Pattern.compile(regex);      
    } catch (PatternSyntaxException e) {
      logger.warn("ClientCertificate authentication is disabled : Invalid regular expression specified in property 'auth.certificate-authentication.user-regex' : " + e.getMessage());
      return;
    }

    enabled = true;
  }

  @Override
  public void login(AuthenticationContext authCtx) throws IOException {
    // Nothing to do if the user is already logged
    // Nothing to do if this handler is not enabled
    if (authCtx.isLogged() || !enabled) {
      authCtx.doChain();
      return;
    }

    // Nothing to do if there is no client certificate
    X509Certificate clientCertificate = getClientCertificate(authCtx.getRequest());
    if (clientCertificate == null) {
      authCtx.doChain();
      return;
    }
    
    // Check if the user with the current authenticated certificate exists  
    Member loggedMember = getLoggedMember(clientCertificate);
 
    if (logger.isDebugEnabled()) {
      logger.debug("ClientCertificateAuthenticationHandler authentication result (" + loggedMember + ").");
    }

    // Set the logged member
    if (loggedMember != null) {
      // When no member matches, the chain continues unauthenticated.
      authCtx.setLoggedMember(loggedMember);
    }

    // Continue the authentication chain
    authCtx.doChain();
  }
  
  /**
   * Get the member associated to the specified certificate or null if the user do not exists. The login is extracted
   * from the CN of the subject DN using the configured regular expression.
   */
  Member getLoggedMember(X509Certificate certificate) {
    // getRdns lists RDNs from the rightmost one, and the first CN found wins. Example:
    // "CN=daldator:user:abc,O=X" gives login "abc" with the default regex. Without a CN, the whole
    // DN is matched.
    String login = certificate.getSubjectX500Principal().getName();
    
    try {
      LdapName name = new LdapName(login);
      for (Rdn rdn : name.getRdns()) {
        if (rdn.getType().equalsIgnoreCase("CN")) { 
          login = rdn.getValue().toString();
          break;
        }
      }
      
      if(login != null && daldatorUserRegexPattern != null) {
        Matcher matcher = daldatorUserRegexPattern.matcher(login);
        // find() matches anywhere unless the pattern is anchored. Group 1 is the login, so the
        // configured regex needs a capturing group.
        login = matcher.find() ? matcher.group(1) : null;
        
        Member member = channel.getMemberFromLogin(login, true);
        // Members without an account are rejected.
        return member == null || !member.isAccount() ? null : member;
      }
    } catch (InvalidNameException invalidNameException) {
      logger.debug("Cannot validate certificate, invalid subject name " + invalidNameException.getMessage(), invalidNameException);
    }
    
    return null;
  }

  /**
   * Get the valid client certificate or null if not found or the certificate is not valid.
   */
  private X509Certificate getClientCertificate(HttpServletRequest request) {
    X509Certificate certificates[] = (X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate");
    if (null != certificates && certificates.length > 0) {
      // Only the first certificate of the chain is checked.
      X509Certificate certificate = certificates[0];

      try {
        if (!validateCertificate(certificate)) {
          return null;
        }
        return certificate;

      } catch (CertificateException certificateException) {
        logger.debug("Cannot validate certificate " + certificateException.getMessage(), certificateException);
      } catch (NoSuchAlgorithmException algException) {
        logger.debug("Cannot validate certificate " + algException.getMessage(), algException);
      } catch (NoSuchProviderException providerException) {
        logger.debug("Cannot validate certificate " + providerException.getMessage(), providerException);
      }
    }
    
    return null;
  }

  /**
   * Validate the specified certificate
   *
   * @throws CertificateException
   * @throws NoSuchAlgorithmException
   * @throws NoSuchProviderException
   */
  private boolean validateCertificate(X509Certificate certificate) throws CertificateException, NoSuchAlgorithmException, NoSuchProviderException {

    if (certificate == null) {
      return false;
    }

    // Checks run in this order: self-signed, keystore ready, issuer signature, validity dates,
    // revocation.
    if (isSelfSigned(certificate)) {
      logger.debug("Provided certificate is self signed, declare it as invalid.");
      return false;
    }

    KeyStoreManager keyStoreManager = KeyStoreManager.getInstance();

    if (!keyStoreManager.isInitialized()) {
      logger.debug("The keystore manager is not fully initialized, declare it invalid ");
      return false;
    }

    // Check if one issuer approve the certificate
    if (!checkIssuers(certificate, keyStoreManager.getIssuerPublicKeyMap())) {
      logger.debug("The certificate has not be trusted by any CA, declare it invalid ");
      return false;
    }

    // Check if the certificate is not expired
    try {
      certificate.checkValidity();
    } catch (Exception e) {
      logger.debug("Provided certificate is not trusted. It has expired. " + e.getMessage(), e);
      return false;
    }

    // Check that the certificate has not been revoked by any certification authorities
    if (!checkCRL(certificate, keyStoreManager.getCrlMap())) {
      return false;
    }

    // The certificate is valid
    return true;
  }

  /**
   * Returns true if the certificate has not been revoked by any CRL stored in the specified certificate revocation list, false
   * otherwise.
   */
  private boolean checkCRL(X509Certificate authenticatedCertificate, Map<String, X509CRL> crlMap) {
    for (Map.Entry<String, X509CRL> entry : crlMap.entrySet()) {
      // Any single revoking CRL rejects the certificate. An empty map accepts it.
      boolean revoked = entry.getValue().isRevoked(authenticatedCertificate);
      if (revoked) {
        logger.debug("Provided certificate has been revoked by " + entry.getKey() + ".");
        return false;
      }
    }
    return true;
  }

  /**
   * Returns true if one signature of the specified certificates is correct using one of the specified public key. Return false
   * otherwise.
   */
  private boolean checkIssuers(X509Certificate certificate, Map<String, PublicKey> issuerPublicKeyMap) {
    // The first issuer key that verifies the signature wins. An empty map rejects the certificate.
    for (Map.Entry<String, PublicKey> entry : issuerPublicKeyMap.entrySet()) {
      try {
        PublicKey key = entry.getValue();
        certificate.verify(key);
        return true;
      } catch (Exception e) {
        logger.debug("Provided certificate is not trusted (for key " + entry.getKey() + "). " + e.getMessage(), e);
      }
    }
    return false;
  }

  /**
   * Return true if the specified certificate is self signed, return false otherwise.
   *
   * @throws CertificateException
   * @throws NoSuchAlgorithmException
   * @throws NoSuchProviderException
   */
  private boolean isSelfSigned(X509Certificate certificate) throws CertificateException, NoSuchAlgorithmException, NoSuchProviderException  {
    try {
      // A failing signature or unusable key means not self-signed. Other exceptions reach
      // getClientCertificate, which logs them and returns null.
      certificate.verify(certificate.getPublicKey());
    } catch (SignatureException signException) {
      return false;
    } catch (InvalidKeyException signException) {
      return false;
    } catch (NoSuchProviderException e) {
      return false;
    }

    return true;
  }

  @Override
  public void propertiesChange(JProperties properties) {
    // Settings are reloaded on every property change.
    loadProperties();
  }

}
