package com.daldator.jcms.context;

/**
 * Implementation of JcmsMessageSelector to check if a message is of
 * {@link JcmsMessage.Level}.
 *
 * @see {@link JcmsMessage}
 * @see {@link JcmsMessageSelector}
 */
public class LevelSelector implements JcmsMessageSelector {

  JcmsMessage.Level level;

  /**
   * Shared selectors, one for each JcmsMessage.Level constant.
   */
  public static LevelSelector SUCCESS = new LevelSelector(JcmsMessage.Level.SUCCESS);
  public static LevelSelector INFO    = new LevelSelector(JcmsMessage.Level.INFO);
  public static LevelSelector WARN    = new LevelSelector(JcmsMessage.Level.WARN);
  public static LevelSelector ERROR   = new LevelSelector(JcmsMessage.Level.ERROR);

  public LevelSelector(JcmsMessage.Level level) {
    super();
    this.level = level;
  }

  @Override
  public boolean isSelected(JcmsMessage msg) {
    // A null message is never selected; otherwise the levels must match exactly.
    return msg == null ? false : msg.getLevel().equals(level);
  }

  public JcmsMessage.Level getLevel() {
    return level;
  }

  public void setLevel(JcmsMessage.Level level) {
    this.level = level;
  }

}
