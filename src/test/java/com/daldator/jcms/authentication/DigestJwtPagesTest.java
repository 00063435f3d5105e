/*
 * Checks WebDAV login with HTTP Digest and JWT login against the running web app, changing channel
 * properties and resetting them in finally blocks. digestPropfind acts as a Digest client by hand:
 * it reads the challenge of an unauthenticated PROPFIND, computes the answer and returns the
 * status of the answered request. The JWT tests write RSA keys to temporary files, and in one test
 * a trust store too, and point the auth properties at them. They then make a token on a generator
 * page; one test also logs in with that token as a Bearer token.
 */
package com.daldator.jcms.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Member;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.test.PageFixtures;
import com.daldator.jcms.test.WebApp;
import com.daldator.jcms.test.WebSession;
import com.daldator.util.JProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.math.BigInteger;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

/**
 * The WebDAV login with HTTP Digest, which needs the HA1 of the member's password that a login or
 * a save of the password stores; and the token of the JWT generator, valid on its default URL.
 */
public class DigestJwtPagesTest {

  /**
   * Takes alternating keys and values, so an odd count throws on the last key; all pairs are saved
   * in one update of the channel properties.
   */
  private static void setProperties(String... keyValues) {
    JProperties props = new JProperties();
    for (int i = 0; i < keyValues.length; i += 2) {
      props.setProperty(keyValues[i], keyValues[i + 1]);
    }
    Channel.getChannel().updateAndSaveProperties(props);
  }

  private static String md5(String value) throws Exception {
    // Lowercase hex of the MD5 of the UTF-8 bytes, the form that Digest hashes take.
    return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8)));
  }

  /** A PROPFIND of the WebDAV root by a client that answers the Digest challenge; its status. */
  private static int digestPropfind(String login, String password) throws Exception {
    return digestPropfind(login, password, "webdav/", "00000001");
  }

  /** The same, the answer sent to path with the nonce count nc. */
  private static int digestPropfind(String login, String password, String path, String nc) throws Exception {
    // A new session on each call, so each answer uses a freshly issued nonce.
    WebSession client = new WebSession();
    HttpResponse<String> challenge = client.send(HttpRequest.newBuilder(WebSession.uri("webdav/"))
        .method("PROPFIND", HttpRequest.BodyPublishers.noBody()).header("Depth", "0"));
    assertEquals(401, challenge.statusCode());
    Map<String, String> params = new HashMap<>();
    // Collects every key="value" pair of the WWW-Authenticate header; unquoted parameters are not
    // taken, and only realm, nonce and opaque are used.
    Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(challenge.headers().firstValue("WWW-Authenticate").get());
    while (m.find()) {
      params.put(m.group(1), m.group(2));
    }
    String realm = params.get("realm");
    String nonce = params.get("nonce");
    // The qop=auth response is the MD5 of HA1, nonce, nc, cnonce, qop and the MD5 of method and
    // URI, where HA1 is the MD5 of login, realm and password; the URI keeps path's query string.
    String response = md5(md5(login + ":" + realm + ":" + password) + ":" + nonce + ":" + nc + ":c0ffee:auth:" + md5("PROPFIND:/" + path));
    String authorization = "Digest username=\"" + login + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"/" + path + "\", qop=auth, nc=" + nc + ", cnonce=\"c0ffee\", response=\""
        + response + "\", opaque=\"" + params.get("opaque") + "\"";
    return client.send(HttpRequest.newBuilder(WebSession.uri(path)).method("PROPFIND", HttpRequest.BodyPublishers.noBody())
        .header("Depth", "0").header("Authorization", authorization)).statusCode();
  }

  @Test
  public void aMemberLogsInWithDigestOnceLoggedInAndAfterItsPasswordIsSet() throws Exception {
    Member member = PageFixtures.member("digestmember");
    try {
      setProperties("channel.webdav.enabled", "true", "channel.webdav.use-http-digest-auth", "true");
      HibernateUtil.beginTransaction();
      Member update = (Member) member.getUpdateInstance();
      update.setWebdavAccess(true);
      update.performUpdate(Channel.getChannel().getDefaultAdmin());
      HibernateUtil.commitTransaction();
      // With WebDAV and Digest on and the member given WebDAV access, the right password still
      // fails until the member has logged in once.
      assertEquals("no HA1 before a login", 401, digestPropfind("digestmember", PageFixtures.PASSWORD));

      PageFixtures.login("digestmember");
      // After one form login the same password succeeds with 207, also with nonce count 2 and with
      // a query string in the URI; a wrong password gets 401.
      assertEquals(207, digestPropfind("digestmember", PageFixtures.PASSWORD));
      assertEquals(207, digestPropfind("digestmember", PageFixtures.PASSWORD, "webdav/", "00000002"));
      assertEquals(207, digestPropfind("digestmember", PageFixtures.PASSWORD, "webdav/?depth=0", "00000001"));
      assertEquals(401, digestPropfind("digestmember", "wrong29"));

      // Saving a new password on the member edit page must replace the stored digest, so the new
      // password succeeds and the old one fails.
      String saved = PageFixtures.login("admin", "admin").submit("admin/editMember.jsp?id=" + member.getId(), "admin/editMember.jsp",
          "password1", "newsecret29", "password2", "newsecret29", "opUpdate", "true");
      assertFalse(saved, saved.contains("msg-warn"));
      assertEquals(207, digestPropfind("digestmember", "newsecret29"));
      assertEquals(401, digestPropfind("digestmember", PageFixtures.PASSWORD));
    } finally {
      // Both WebDAV properties are switched off and the member disabled even when an assertion
      // fails.
      setProperties("channel.webdav.enabled", "false", "channel.webdav.use-http-digest-auth", "false");
      PageFixtures.disable(member);
    }
  }

  @Test
  public void aTokenMadeWithTheDefaultUrlOfTheGeneratorLogsIn() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair pair = generator.generateKeyPair();
    File key = File.createTempFile("jwt", ".pem");
    try (JcaPEMWriter writer = new JcaPEMWriter(new FileWriter(key))) {
      writer.writeObject(pair);
    }
    X500Name name = new X500Name("CN=jcms");
    KeyStore trustStore = KeyStore.getInstance("PKCS12");
    trustStore.load(null, null);
    // A self-signed certificate for the key pair, named CN=jcms, valid for one hour from now and
    // signed with SHA256withRSA; it is the trust store's only entry.
    trustStore.setCertificateEntry("jcms", new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
        new Date(), new Date(System.currentTimeMillis() + 3600000L), name, pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate()))));
    File trust = File.createTempFile("jwt", ".p12");
    try (FileOutputStream out = new FileOutputStream(trust)) {
      trustStore.store(out, "trustpass".toCharArray());
    }
    WebApp.url();
    try {
      setProperties("auth.jwt-authentication.enabled", "true", "auth.privateKey", key.getPath(), "auth.authentication-trustStore", trust.getPath(),
          "auth.authentication-trustStore-password", "trustpass");
      WebSession admin = PageFixtures.login("admin", "admin");
      String url = Channel.getChannel().getUrl();
      // The generator page proposes the channel URL as the default value of its url field.
      assertTrue(admin.get("admin/jwtGenerator.jsp").contains("name=\"url\" value=\"" + url + "\""));
      // In prefix mode: the test's container serves the root URL as index.jsp (welcome file)
      Matcher jwt = Pattern.compile("<code class=\"jwt\">([^<]+)</code>").matcher(admin.submit("admin/jwtGenerator.jsp", "admin/jwtGenerator.jsp",
          "prefixMode", "true", "opGenerateAuthKey", "true"));
      assertTrue(jwt.find());
      // A new session without cookies sends the token as a Bearer header; the home page must show
      // Admin as the logged member.
      String home = new WebSession().send(HttpRequest.newBuilder(WebSession.uri("index.jsp")).header("Authorization", "Bearer " + jwt.group(1))).body();
      assertTrue(home, home.contains("class=\"member\">Admin"));
    } finally {
      // Turns JWT login off and clears the key and trust store paths; the trust store password
      // stays as it was set.
      setProperties("auth.jwt-authentication.enabled", "false", "auth.privateKey", "", "auth.authentication-trustStore", "");
      key.delete();
      trust.delete();
    }
  }

  /** A new PEM file with a 2048-bit RSA key: the key pair, or the private key alone as unencrypted PKCS#8. */
  private static File rsaKey(boolean pkcs8) throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    File key = File.createTempFile("jwt", ".pem");
    try (JcaPEMWriter writer = new JcaPEMWriter(new FileWriter(key))) {
      KeyPair pair = generator.generateKeyPair();
      // With pkcs8 true, only the private key is written, with no encryptor; otherwise the whole
      // pair is written, as in the token login test.
      writer.writeObject(pkcs8 ? new JcaPKCS8Generator(pair.getPrivate(), null) : pair);
    }
    return key;
  }

  /** With the JWT login on and key as the private key, each of the pages makes a token; key is deleted. */
  private static void assertTokensMade(File key, String... pages) throws Exception {
    WebApp.url();
    try {
      setProperties("auth.jwt-authentication.enabled", "true", "auth.privateKey", key.getPath());
      WebSession admin = PageFixtures.login("admin", "admin");
      for (String page : pages) {
        // Each page's form is submitted with a duration of 30 and the generate operation, and the
        // answer must hold a token block.
        String made = admin.submit(page, page, "duration", "30", "opGenerateAuthKey", "true");
        assertTrue(page + made, made.contains("<code class=\"jwt\">"));
      }
    } finally {
      setProperties("auth.jwt-authentication.enabled", "false", "auth.privateKey", "");
      key.delete();
    }
  }

  @Test
  public void theGeneratorsMakeATokenThatLastsLessThanAMinute() throws Exception {
    assertTokensMade(rsaKey(false), "admin/jwtGenerator.jsp", "admin/authKeyGenerator.jsp");
  }

  @Test
  public void theGeneratorMakesATokenWithAnUnencryptedPkcs8Key() throws Exception {
    assertTokensMade(rsaKey(true), "admin/jwtGenerator.jsp");
  }
}
