package com.daldator.jcms.context;

import java.io.Serializable;
import java.util.Objects;

/**
 * A message shown to the user on the next page: a level, the (already translated) text, and an
 * optional id, usually the property key or the field the message is about. Messages are kept in
 * the request or in the session by {@link JcmsContext} (addMsg, addMsgSession) and removed once
 * displayed.
 * <p>
 * Two messages are equal when they have the same id, level and text, so a message already in the
 * session list is not added twice.
 *
 * @see MessageLevel
 * @see JcmsMessageSelector
 */
public class JcmsMessage implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Level of a message, from the best to the worst.
   */
  public static enum Level {
    SUCCESS, INFO, WARN, ERROR
  }

  private final String id;
  private final Level level;
  private final String message;

  /**
   * A message with no id.
   *
   * @param level the level of the message
   * @param message the text of the message
   */
  public JcmsMessage(Level level, String message) {
    this(null, level, message);
  }

  /**
   * @param id the id of the message (a property key, a field name...), may be null
   * @param level the level of the message
   * @param message the text of the message
   */
  public JcmsMessage(String id, Level level, String message) {
    this.id = id;
    this.level = level;
    this.message = message;
  }

  /**
   * @return the id of the message, may be null
   */
  public String getId() {
    return id;
  }

  public Level getLevel() {
    return level;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof JcmsMessage)) {
      return false;
    }
    JcmsMessage other = (JcmsMessage) obj;
    return Objects.equals(id, other.id) && level == other.level && Objects.equals(message, other.message);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, level, message);
  }

  @Override
  public String toString() {
    return "[" + level + "] " + (id == null ? "" : id + ": ") + message;
  }

}
