/*
 * Admin form that produces an authentication key, a URL carrying that key and, when JWT
 * authentication is enabled on the channel, a signed JWT for a chosen member, URL, duration, HTTP
 * methods and optional IP mask. Setters collect the form values, then processAction checks the
 * admin access right, validates the values only when generation was requested, builds the key
 * hints and outputs, and finally fills a default URL and member for display. The outputs are read
 * back through the getters.
 */
package com.daldator.jcms.handler;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Member;
import com.daldator.jcms.authentication.handlers.AuthKeyAuthenticationHandler;
import com.daldator.jcms.authentication.handlers.AuthKeyHints;
import com.daldator.jcms.context.JcmsMessage;
import com.daldator.jcms.security.JwtManager;
import com.daldator.jcms.security.KeyStoreManager;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.jose4j.lang.JoseException;

public class AuthKeyGeneratorHandler extends JcmsFormHandler {

  public static final String REVISION = "$Revision: 107252 $";

  private String   url             = "";
  private boolean  prefixMode      = false;
  private Member   member          = null;
  /**
   * Stored in milliseconds, while the form shows and accepts seconds.
   */
  private long     duration        = AuthKeyAuthenticationHandler.getDefaultAuthKeyDuration();
  /**
   * Comma-joined list of HTTP methods.
   */
  private String   methods         = "GET";
  /**
   * Optional regular expression; when empty no IP restriction is put in the hints.
   */
  private String   ipMask          = "";
  
  private boolean  opGenerateAuthKey = false;
  private String   urlWithAuthKey    = "";
  private String   authKey           = "";
  private String   jwt               = "";

  @Override
  public boolean processAction() throws IOException {

    // Check access
    if (!checkAccess("admin/operation/auth-key")) {
      sendForbidden();
      return true;
    }
    
    boolean validateParameter = validateParameter();
    
    // opGenerateAuthKey : generate button triggered
    if (!validateParameter) {
      // Invalid input stops here, so the defaults below are not applied and the posted values are
      // shown again.
      return false;
    } else if(opGenerateAuthKey && validateParameter) {
      AuthKeyHints hints = new AuthKeyHints();
      hints.setVersion("2");     // v2
      // Expiration is absolute: the current time plus the duration, e.g. 3600 s entered adds 3 600
      // 000 ms.
      hints.setExpiration(System.currentTimeMillis()+duration);
      if(Util.notEmpty(ipMask)) {
        hints.setIpMask(ipMask);
      }
      hints.setPrefixMode(prefixMode);
      hints.setMethods(methods);
      
      authKey = AuthKeyAuthenticationHandler.getAuthKeyValue(url, member, hints);
      urlWithAuthKey = AuthKeyAuthenticationHandler.getUrlWithAddedAuthKeyParam(url, member, hints,false);
      
      Integer urlLength = null;
      // The JWT receives the URL length only in prefix mode, otherwise null.
      if(prefixMode) {
        urlLength = url.length();
      }
      ArrayList<String> methodsList = Util.getArrayList(new String[]{methods});
      
      // The division is done in floating point, so 90 000 ms gives 1.5 minutes.
      float durationInMinutes = duration / (1000f * 60f);
      if (channel.getBooleanProperty("auth.jwt-authentication.enabled", false)) {
        try {
          jwt = JwtManager.getInstance().generateToken(KeyStoreManager.getInstance().getPrivateKey(), member, channel.getName(), durationInMinutes, url, urlLength, methodsList, ipMask);
        } catch (JoseException e) {
          // A JWT failure only adds a warning; the auth key and URL generated above stay
          // available.
          addMsg(new JcmsMessage(JcmsMessage.Level.WARN, glp("ui.adm.authkey.jwt-token-generation-error") + " : " + e.getMessage()));
        }
      }

    }
    
    // When no URL or member was given, the channel URL and the logged member are filled in for
    // display, which also pre-fills the form on its first showing.
    url =  Util.notEmpty(url) ? url : Channel.getChannel().getUrl();
    member = Util.isEmpty(member) ? getLoggedMember() : member;
      
    return false;
  }
  
  private boolean validateParameter() {
    
    // Without a generate request nothing is checked.
    if (!opGenerateAuthKey) {
      return true;
    }
    
    if (Util.isEmpty(url)) {
      // No URL provided
      setWarningMsg(glp("msg.edit.empty-field", glp("ui.adm.authkey.param.url")));
      return false;
    }
    
    if (Util.isEmpty(member)) {
      // No member provided
      setWarningMsg(glp("msg.edit.empty-field", glp("ui.adm.authkey.param.member")));
      return false;
    }

    if (Util.isEmpty(methods)) {
      setWarningMsg(glp("msg.edit.empty-field", glp("ui.adm.authkey.param.methods")));
      return false;
    }
    
    if (Util.notEmpty(ipMask)) {
      try {
        // The mask is compiled only to check its syntax.
        Pattern.compile(ipMask);
      } catch(PatternSyntaxException pse) {
        setWarningMsg(glp("ui.com.lbl.regexp-with-syntax-error", ipMask), request);
        return false;
      }
    }
    
    return true;
  }
  
  
/*             ********************** GETTER & SETTER **********************                     */
  
  private static String[] ACCEPTED_HTTP_METHODS = { "GET", "PUT", "POST", "DELETE" };
  
  public static String[] getAcceptedHttpMethods() {
	return ACCEPTED_HTTP_METHODS;  
  }

  
  // *** Url ****
  
  public String getAvailableUrl() {
    return url;
  }
  
  public void setUrl(String url) {
    this.url = url;
  }

  // *** Prefix Mode ****

  public boolean getAvailablePrefixMode() {
    return prefixMode == true;
  }

  public void setPrefixMode(String prefixMode) {
    // Only the exact string true enables prefix mode.
    this.prefixMode = "true".equals(prefixMode);
  }
  
  // *** Member ****
  public String getAvailableMemberId() {
    return Util.notEmpty(member) ? member.getId() : "";
  }
  
  public void setMemberId(String memberId) {
    this.member = Channel.getChannel().getMember(memberId);
  }
  
  // *** Duration ****
  
  public String getAvailableDuration() {
    // e.g. 90 000 ms shows as 90, and any fraction of a second is dropped.
    return Long.toString(duration / 1000l);
  }

  public void setDuration(String _duration) {
    long val = Util.toLong(_duration, -1l);
    // Non-numeric, zero or negative input keeps the previous duration; e.g. 60 becomes 60 000 ms.
    duration = val > 0 ? val * 1000l : duration;
  }
  
  // *** Methods ****
  
  public String[] getAvailableMethods() {
    // Splits the stored comma-joined methods back into an array for the form.
    return methods.split(",");
  }

  public void setMethods(String[] methods) {
    this.methods = Util.join(methods, ",");
  }
  
  // *** Ip Mask ****
  
  public String getAvailableIpMask() {
    return ipMask;
  }
  
  public void setIpMask(String ipMask) {
    this.ipMask = ipMask;
  }
  
  // *** Misc ****
  
  public void setOpGenerateAuthKey(String val) {
    // Presence of the parameter is enough; its value is ignored.
    opGenerateAuthKey = true;
  }
  
  public String getAvailableUrlWithAuthKey() {
    return urlWithAuthKey;
  }
  
  public String getAuthKey() {
    return authKey;
  }
  
  public String getAvailableJwt() {
    return jwt;
  }
  
}
