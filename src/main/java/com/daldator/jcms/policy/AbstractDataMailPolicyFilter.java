package com.daldator.jcms.policy;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.mail.MailManager;
import com.daldator.jcms.plugin.Plugin;
import com.daldator.util.Util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Base class for mail policy filters dealing with data: provides the
 * generation and the check of an authentication key, and the generation
 * of a mail footer containing this key.
 * 
 */
public abstract class AbstractDataMailPolicyFilter extends BasicMailPolicyFilter {
  
  /** Log manager */
  protected Logger logger;

  /** Regexp pattern matching the authentication key */
  private Pattern  pattern;
  
  /** Footer opening separator */
  private String separator;

  @Override
  public boolean init(Plugin plugin) {
    // internal attributes init
    pattern = Pattern.compile(
      "[^\\[]*\\[\\[([^\\]]*)\\]\\].*", 
      Pattern.MULTILINE
    );
    logger = plugin.getLogger();

    // default separator value
    separator = Channel.getChannel().getProperty("ui.incoming.mail.separator");

    return super.init(plugin);
  }

  /**
   * @return separator chain used in footer
   */
  protected String getFooterSeparator() {
    return separator;
  }

  /**
   * Generate an auth key in order to securely identify in incoming email- the
   * user and the data needed to process this email.
   * 
   * This utility size is not very large and the key should be protected from
   * non production uses on client side (emails directly or through memory).
   * 
   * @param member the current member
   * @param data the current data
   * @return the key
   */
  protected String generateAuthKey(Member member, Data data) {
    if (member == null || data == null || member.isDisabled()) {
      return null;
    }

    String key = Util.cryptMD5(data.getId() + member.getPassword());
    return Util.encodeBASE64(data.getId() + ";" + key, false);
  }

  /**
   * Extract and check validity of an auth key. Return the identified data, or
   * <code>null</code>.<br>
   * 
   * If returned data is not <code>null</code>, that means the key can
   * considered as authentic for this specific user
   * 
   * @param member the current member
   * @param key the key to extract
   * @return identified data or <code>null</code>
   */
  protected Data isValidAuthKey(Member member, String key) {
    if (member == null || Util.isEmpty(key)) {
      return null;
    }

    Matcher m = pattern.matcher(key);
    if (!m.find()) {
      return null;
    }

    String       dataKey = m.group(1), newBuf;
    int          k;
    String       id;
    Data         data;

    // Decode the key
    dataKey = Util.decodeBASE64(dataKey);
    if ((k = dataKey.indexOf(';')) < 0) {
      return null;
    }
    id = dataKey.substring(0, k);

    // Is it really an id of a data?
    data = Channel.getChannel().getData(id);
    if (data == null) {
      return null;
    }

    // Rebuild a reference key to verify the key is authentic for the current
    // data
    newBuf = generateAuthKey(member, data);

    if (!m.group(1).equals(newBuf)) {
      return null;
    }

    return data;
  }

  /**
   * Generate the footer of the mail depending on the specified data
   * 
   * @param member to which send the mail to
   * @param data data related to the mail
   * @return footer string containing the signature
   */
  protected String getContentFooter(Member member, Data data) {
    String fileName = data.getDataName(member.getLanguage());
    String incomingMailAddress = MailManager.getIncomingAddress("jcms", null, null);
    return getContentFooter(member, data, fileName, incomingMailAddress);
  }

  /**
   * Generate the footer of the mail depending on the specified data
   * 
   * @param member to which send the mail to
   * @param data data related to the mail
   * @param fileName name to display
   * @param incomingMailAddress address where to reply
   * @return footer string containing the signature
   */
  protected String getContentFooter(Member member, Data data, String fileName, String incomingMailAddress) {
    String lg = member.getLanguage();
    String fullUrl = Channel.getChannel().getUrl();

    StringBuffer response = new StringBuffer();
    response.append('\n').append(separator).append('\n');
    response.append(JcmsUtil.glp(lg, "ui.incoming.mail.signature",
        Util.truncate(fileName, 27, "..."), incomingMailAddress, fullUrl + data.getDisplayUrl(member.getLocale()))).append('\n');
    response.append("[[").append(Util.getString(generateAuthKey(member, data), "-- disabled --")).append("]]");
    response.append('\n').append(separator).append('\n');

    return response.toString();
  }
}
