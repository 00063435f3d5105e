/*
 * Form handler that builds a signed JWT authentication key for a chosen member, URL, HTTP methods,
 * duration and IP mask. Setters fill the fields from the form. processAction first checks admin
 * access, then validates only when generation was requested, and then asks JwtManager to sign a
 * token with the key store's private key. Afterwards it fills an empty URL with the channel URL
 * and an empty member with the logged member, so the form shows defaults; getAvailableJwt exposes
 * the token.
 */
package com.daldator.jcms.handler;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Member;
import com.daldator.jcms.authentication.handlers.AuthKeyAuthenticationHandler;
import com.daldator.jcms.security.JwtManager;
import com.daldator.jcms.security.KeyStoreManager;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.jose4j.lang.JoseException;

public class JWTGeneratorHandler extends JcmsFormHandler {

  private String url = "";
  private boolean prefixMode = false;
  private Member member = null;
  /**
   * Held in milliseconds; the form reads and writes it in seconds.
   */
  private long duration = AuthKeyAuthenticationHandler.getDefaultAuthKeyDuration();
  private String methods = "GET";
  private String ipMask = "";
  private boolean opGenerateAuthKey = false;

  /**
   * Empty until a token has been generated in processAction.
   */
  private String jwt = "";

  @Override
  public boolean processAction() throws IOException {

    // Without access, the forbidden response is sent and processing stops before any parameter is
    // validated.
    if (!this.checkAccess("admin/operation/auth-key")) {
      sendForbidden();
      return true;
    }

    boolean parametersAreValid = this.validateParameter();
    if (!parametersAreValid) {
      // On invalid input the method returns before the URL and member defaults below are applied.
      return false;
    }

    if (this.opGenerateAuthKey && parametersAreValid) {
      Integer prefixLength = null;
      if (this.prefixMode) {
        // prefixLength is the URL's length, e.g. 25 for a 25-character URL; outside prefix mode it
        // stays null.
        prefixLength = this.url.length();
      }

      ArrayList<String> methodList = Util.getArrayList(new String[] { this.methods });
      // The division is done in floating point, so 90000 ms gives 1.5 minutes.
      float durationMin = this.duration / 60000f;

      try {
        jwt = JwtManager.getInstance().generateToken(KeyStoreManager.getInstance().getPrivateKey(), this.member, channel.getName(), durationMin, this.url, prefixLength, methodList, this.ipMask);
      } catch (JoseException e) {
        setWarningMsg(glp("msg.edit.empty-field", glp("ui.adm.authkey.param.url")));
      }
    }

    this.url = Util.notEmpty(this.url) ? this.url : Channel.getChannel().getUrl();
    // These defaults run after generation, so they only prefill the redisplayed form.
    this.member = Util.isEmpty(this.member) ? getLoggedMember() : this.member;

    return false;
  }

  private boolean validateParameter() {
    // Without a generation request nothing is checked, so a plain form display always passes.
    if (!this.opGenerateAuthKey) {
      return true;
    }

    if (Util.isEmpty(this.url)) {
      setWarningMsg(glp("msg.edit.empty-field", glp("ui.adm.authkey.param.url")));
      return false;
    } else if (Util.isEmpty(this.member)) {
      setWarningMsg(glp("msg.edit.empty-field", glp("ui.adm.authkey.param.member")));
      return false;
    } else if (Util.isEmpty(this.methods)) {
      setWarningMsg(glp("msg.edit.empty-field", glp("ui.adm.authkey.param.methods")));
      return false;
    } else if (Util.notEmpty(this.ipMask)) {
      try {
        // Compiled only to check its syntax; the mask is passed on as the original string.
        Pattern.compile(this.ipMask);
      } catch (PatternSyntaxException e) {
        setWarningMsg(glp("ui.com.lbl.regexp-with-syntax-error", this.ipMask), this.request);
        return false;
      }
    }

    return true;
  }

  private static String[] ACCEPTED_HTTP_METHODS = { "GET", "PUT", "POST", "DELETE" };

  public static String[] getAcceptedHttpMethods() {
    return ACCEPTED_HTTP_METHODS;
  }

  public String getAvailableUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public boolean getAvailablePrefixMode() {
    return prefixMode;
  }

  public void setPrefixMode(String prefixModeStr) {
    // Any value other than exactly "true" turns prefix mode off.
    this.prefixMode = "true".equals(prefixModeStr);
  }

  public String getAvailableMemberId() {
    return Util.notEmpty(this.member) ? this.member.getId() : "";
  }

  public void setMemberId(String memberStringId) {
    this.member = Channel.getChannel().getMember(memberStringId);
  }

  public String getAvailableDuration() {
    return Long.toString(this.duration / 1000);
  }

  public void setDuration(String value) {
    long durationSecond = Util.toLong(value, -1L);
    // Seconds are converted to milliseconds, e.g. "90" becomes 90000; a value that is not positive
    // keeps the previous duration.
    this.duration = durationSecond > 0 ? durationSecond * 1000 : this.duration;
  }

  public String[] getAvailableMethods() {
    // Splits the comma-joined string built by setMethods back into names, e.g. "GET,POST" gives
    // two entries.
    return this.methods.split(",");
  }

  public void setMethods(String[] methods) {
    this.methods = Util.join(methods, ",");
  }

  public String getAvailableIpMask() {
    return this.ipMask;
  }

  public void setIpMask(String ipMask) {
    this.ipMask = ipMask;
  }

  public void setOpGenerateAuthKey(String opValue) {
    // The parameter's value is not read; calling the setter at all requests generation.
    this.opGenerateAuthKey = true;
  }

  public String getAvailableJwt() {
    return this.jwt;
  }
}
