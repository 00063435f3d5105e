/*
 * Factories mapping outcomes to levels: success to SUCCESS, fail to WARN, error to ERROR and info
 * to INFO. The no-argument forms pass a null message, so getMessage returns null and nothing is
 * ever sent for them.
 */
package com.daldator.jcms.result;

import com.daldator.jcms.context.JcmsMessage.Level;

public class Result extends AbstractResult {
  private static final long serialVersionUID = 1L;

  protected Result(Level level, String message, Object... params) {
    super(level, message, params);
  }

  public static Result success() {
    return success(null);
  }

  public static Result success(String message, Object... params) {
    return new Result(Level.SUCCESS, message, params);
  }

  public static Result fail() {
    return fail(null);
  }

  public static Result fail(String message, Object... params) {
    return new Result(Level.WARN, message, params);
  }

  public static Result error(String message, Object... params) {
    return new Result(Level.ERROR, message, params);
  }

  public static Result info(String message, Object... params) {
    return new Result(Level.INFO, message, params);
  }

}
