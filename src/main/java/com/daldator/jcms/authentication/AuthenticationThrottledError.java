package com.daldator.jcms.authentication;

/**
 * Error raised on user throttle
 * 
 * @see AuthenticationContext
 */
public class AuthenticationThrottledError extends Error {
}
