/*
 * A result carries a level, a message key and parameters, and renders them as localized text
 * through JcmsUtil.glp, either stored as a session message or written to a Writer. getMessage is
 * the path both sendMessage variants use, so a null or empty message key produces no output at
 * all.
 */
package com.daldator.jcms.result;

import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.context.JcmsMessage;
import com.daldator.jcms.context.JcmsMessage.Level;
import com.daldator.util.Util;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

public abstract class AbstractResult implements Serializable {

  private static final long serialVersionUID = 1L;
  private Level level;
  private String message;
  private Object[] params;

  protected AbstractResult(Level level, String message, Object... params) {
    super();
    this.level = level;
    this.message = message;
    this.params = params;
  }

  public boolean isSuccess() {
    // INFO counts as success as well; WARN, ERROR and any other level are failures.
    return Level.SUCCESS.equals(level) || Level.INFO.equals(level);
  }

  public String getMessage(String jlocLang) {
    return getMessage(jlocLang, null);
  }

  public String getMessage(String jlocLang, ParamResolver resolver) {
    List<Object> finalParams = new ArrayList<Object>();
    if (params != null) {
      for (Object param : params) {
        Object value = param;
        // Resolve first with resolver
        if (resolver != null) {
          value = resolver.resolve(value, jlocLang);
        }

        // Resolve embedded glp
        if (value instanceof String) {
          String strValue = (String) value;
          StringBuffer sb = new StringBuffer();
          Matcher m = Pattern.compile("@([^@]*)@").matcher(strValue);
          while (m.find()) {
            // The empty replacement followed by a plain append keeps any dollar sign or backslash
            // in the translated text literal instead of being read as a group reference. Example:
            // "Saved in @ui.x@" becomes "Saved in " followed by glp of ui.x.
            m.appendReplacement(sb, "");
            sb.append(JcmsUtil.glp(jlocLang, m.group(1)));
          }
          m.appendTail(sb);
          value = sb.toString();
        }
        else if (value instanceof ControllerStatus) {
          value = ((ControllerStatus) value).getMessage(jlocLang);
        }

        // Add the value to the final param list
        finalParams.add(value);
      }
    }
    // Parameters are resolved even when the message is empty, but then null is returned.
    return Util.notEmpty(message) ? JcmsUtil.glp(jlocLang, message,
        finalParams.toArray()) : null;
  }

  public void sendMessage(HttpServletRequest request, String jlocLang) {
    sendMessage(request, jlocLang, null);
  }

  public void sendMessage(HttpServletRequest request, String jlocLang,
      ParamResolver resolver) {
    String msgStr = getMessage(jlocLang, resolver);

    if (msgStr != null) {
      JcmsMessage jcmsMsg = new JcmsMessage(level, msgStr);
      JcmsContext.addMsgSession(request, jcmsMsg);
    }
  }

  public void sendMessage(Writer writer, String jlocLang) throws IOException {
    sendMessage(writer, jlocLang, null);
  }

  public void sendMessage(Writer writer, String jlocLang, ParamResolver resolver)
      throws IOException {
    String msgStr = getMessage(jlocLang, resolver);
    if (msgStr != null) {
      // Writes one line per message, such as "[ERROR] text".
      writer.append("[").append(level.toString()).append("] ").append(msgStr)
          .append("\n");
    }
  }

}
