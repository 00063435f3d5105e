/*
 * Checked exception that carries, besides the usual message and cause, a Restlet Status for the
 * HTTP response and an optional application error code string. Each constructor forwards message,
 * cause and the suppression and stack-trace flags to Exception, then sets whichever of the two
 * extra fields it receives. Fields that are not passed keep their defaults, and both can still be
 * changed through setters after construction.
 */
package com.daldator.jcms.rest;

import org.restlet.data.Status;

/**
 * This class represents an Exception that occurs during a Restful WS request treatment
 * and that should end with a specific {@link Status} for my Restful response.
 */
public class RestException extends Exception {
	/**
	 * Fixed serial version so serialized instances stay compatible while the field layout is
	 * unchanged.
	 */
	private static final long serialVersionUID = -2527890197836964335L;
	
	/**
	 * the web status (HTTP) code, see {@link Status}
	 */
	private Status status = Status.SERVER_ERROR_INTERNAL;
	/**
	 * Null unless a constructor or setApplicationErrorCode supplies it.
	 */
	private String applicationErrorCode;
	
	/**
	 * Keeps the default status, 500 Internal Server Error, with no message or cause.
	 */
	public RestException() {
		super();
	}

	public RestException(Status status) {
		super();
		this.status = status;
	}

	/**
	 * enableSuppression and writableStackTrace go to Exception's protected constructor; passing
	 * false for the latter skips filling in the stack trace.
	 */
	public RestException(Status status, String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
		this.status = status;
	}

	public RestException(Status status, String message, Throwable cause) {
		super(message, cause);
		this.status = status;
	}

	public RestException(Status status, String message) {
		super(message);
		this.status = status;
	}

	public RestException(Status status, Throwable cause) {
		super(cause);
		this.status = status;
	}

	public RestException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public RestException(String message, Throwable cause) {
		super(message, cause);
	}

	public RestException(String message) {
		super(message);
	}

	public RestException(Throwable cause) {
		super(cause);
	}
	
	public RestException(Status status, String applicationErrorCode, String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
		this.status = status;
		this.applicationErrorCode = applicationErrorCode;
	}

	public RestException(Status status, String applicationErrorCode, String message, Throwable cause) {
		super(message, cause);
		this.status = status;
		this.applicationErrorCode = applicationErrorCode;
	}

	public RestException(Status status, String applicationErrorCode, String message) {
		super(message);
		this.status = status;
		this.applicationErrorCode = applicationErrorCode;
	}

	public RestException(String applicationErrorCode, String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
		this.applicationErrorCode = applicationErrorCode;
	}

	public RestException(String applicationErrorCode, String message, Throwable cause) {
		super(message, cause);
		this.applicationErrorCode = applicationErrorCode;
	}

	/**
	 * With two strings, the first is the application error code and the second the message; a
	 * single string is always the message, and the status stays 500.
	 */
	public RestException(String applicationErrorCode, String message) {
		super(message);
		this.applicationErrorCode = applicationErrorCode;
	}
	
	/**
	 * @return the status
	 */
	public Status getStatus() {
		return status;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(Status status) {
		this.status = status;
	}
	
	public String getApplicationErrorCode() {
		return applicationErrorCode;
	}
	
	public void setApplicationErrorCode(String applicationErrorCode) {
		this.applicationErrorCode = applicationErrorCode;
	}
	
}
