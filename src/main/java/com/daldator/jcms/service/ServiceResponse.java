package com.daldator.jcms.service;

import com.daldator.jcms.context.JcmsMessage;
import com.daldator.jcms.result.AbstractResult;

/**
 * Wraps a {@link ServiceResult} together with additional information about
 * the outcome of an operation, such as its level and message. This class
 * extends {@link AbstractResult} and provides factory methods to create
 * instances representing different levels of operation outcome: success, fail,
 * error, and informational. Each factory method takes a {@link ServiceResult}
 * for the operation result, a message describing the outcome (if applicable),
 * and optional arguments for message formatting.
 *
 * @see ServiceResult
 */
public class ServiceResponse extends AbstractResult {

  private static final long serialVersionUID = 1L;

  /**
   * Returned by getServiceResult as is, so changes made through it are seen by every holder of
   * this response.
   */
  private ServiceResult serviceResult;
  
  /**
   * Protected constructor to create a new instance of ServiceResponse with a
   * specified result, status level, and optional message and arguments.
   *
   * @param level       The level of the result (success, warning, error, info)
   * @param serviceResult    The result of the operation
   * @param messageKey  The message key describing the outcome, may be null
   * @param messageArgs Optional arguments for message formatting
   */
  protected ServiceResponse(JcmsMessage.Level level, ServiceResult serviceResult, String messageKey, Object[] messageArgs) {
    // AbstractResult keeps the level, message key and arguments; this class only adds the service
    // result, which is stored without checks.
    super(level, messageKey, messageArgs);
    this.serviceResult = serviceResult;
  }

  /**
   * The cast is unchecked. The caller picks T, and a wrong choice only fails with a
   * ClassCastException where the result is assigned.
   */
  public <T> T getServiceResult() {
    return (T) serviceResult;
  }
  
  /**
   * Factory method to create a {@code ServiceResponse} representing a successful
   * operation.
   *
   * @param serviceResult The result of the operation
   * @return A {@code ServiceResponse} indicating success
   */
  public static ServiceResponse success(ServiceResult serviceResult) {
    // Passes a null message key and no message arguments.
    return success(serviceResult, null);
  }

  
  /**
   * Creates a new {@code ServiceResponse} instance for a successful operation.
   * This method enriches a given {@code ServiceResult} with success information,
   * including an optional message and arguments for message formatting.
   *
   * @param args    Optional arguments to use in message formatting, if 
   *                {@code messageKey} contains placeholders
   * @return A {@code ServiceResponse} instance representing a successful operation,
   *         containing the original result and additional success information
   */
  public static ServiceResponse success(ServiceResult serviceResult, String messageKey, Object... args) {
    // When called with no extra arguments, args is an empty array rather than null.
    return new ServiceResponse(JcmsMessage.Level.SUCCESS, serviceResult, messageKey, args);
  }
  
  /**
   * Factory method to create a {@code ServiceResponse} representing a failed
   * operation.
   *
   * @param serviceResult The result of the operation
   * @return A {@code ServiceResponse} indicating failure
   */
  public static ServiceResponse fail(ServiceResult serviceResult) {
    // Same as fail with a null message key and no arguments.
    return fail(serviceResult, null);
  }
  
  /**
   * Creates a new {@code ServiceResponse} instance for a failed operation.
   * This method enriches a given {@code ServiceResult} with fail information,
   * including an optional message and arguments for message formatting.
   *
   * @param messageKey The key for a message describing any error, may be null
   * @param args    Optional arguments for message formatting, if 
   *                {@code messageKey} contains placeholders
   * @return A {@code ServiceResponse} instance representing a failed operation,
   *         containing the original result and additional fail information
   */
  public static ServiceResponse fail(ServiceResult serviceResult, String messageKey, Object... args) {
    // A failure is reported at WARN level, and ERROR is kept for error(). Callers telling outcomes
    // apart must compare against WARN.
    return new ServiceResponse(JcmsMessage.Level.WARN, serviceResult, messageKey, args);
  }

  /**
   * Creates a new {@code ServiceResponse} instance for an operation in error.
   * This method enriches a given {@code ServiceResult} with error information,
   * including an optional message and arguments for message formatting.
   *
   * @param messageKey The key for a message describing any error, may be null
   * @param args    Optional arguments for message formatting, if 
   *                {@code messageKey} contains placeholders
   * @return A {@code ServiceResponse} instance representing an operation in error,
   *         containing the original result and additional error information
   */
  public static ServiceResponse error(ServiceResult serviceResult, String messageKey, Object... args) {
    // Level ERROR. Unlike success and fail, there is no shortcut without a message key.
    return new ServiceResponse(JcmsMessage.Level.ERROR, serviceResult, messageKey, args);
  }
  
  /**
   * Creates a new {@code ServiceResponse} instance carrying informational content.
   * This method enriches a given {@code ServiceResult} with info information,
   * including an optional message and arguments for message formatting.
   *
   * @param serviceResult    The ServiceResult instance to be enriched
   * @param messageKey The key for a message describing the service result, may be null
   * @param args    Optional arguments to use in message formatting, if 
   *                {@code messageKey} contains placeholders
   * @return A {@code ServiceResponse} instance at info level,
   *         containing the original result and additional information
   */
  public static ServiceResponse info(ServiceResult serviceResult, String messageKey, Object... args) {
    // Level INFO; the result is wrapped as given.
    return new ServiceResponse(JcmsMessage.Level.INFO, serviceResult, messageKey, args);
  }

}
