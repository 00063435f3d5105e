/*
 * Small replacement for the Restlet 1.1 API, written for this project: org.restlet.data.Status.
 * An HTTP status code with its name and a description that a call may replace.
 */
package org.restlet.data;

/**
 * An HTTP response status. Two statuses are equal when their codes are equal, whatever their
 * descriptions.
 */
public final class Status {

  public static final Status SUCCESS_OK = new Status(200, "OK");
  public static final Status SUCCESS_CREATED = new Status(201, "Created");
  public static final Status SUCCESS_NO_CONTENT = new Status(204, "No Content");
  public static final Status REDIRECTION_PERMANENT = new Status(301, "Moved Permanently");
  public static final Status REDIRECTION_FOUND = new Status(302, "Found");
  public static final Status REDIRECTION_SEE_OTHER = new Status(303, "See Other");
  public static final Status REDIRECTION_TEMPORARY = new Status(307, "Temporary Redirect");
  public static final Status CLIENT_ERROR_BAD_REQUEST = new Status(400, "Bad Request");
  public static final Status CLIENT_ERROR_UNAUTHORIZED = new Status(401, "Unauthorized");
  public static final Status CLIENT_ERROR_FORBIDDEN = new Status(403, "Forbidden");
  public static final Status CLIENT_ERROR_NOT_FOUND = new Status(404, "Not Found");
  public static final Status CLIENT_ERROR_METHOD_NOT_ALLOWED = new Status(405, "Method Not Allowed");
  public static final Status CLIENT_ERROR_NOT_ACCEPTABLE = new Status(406, "Not Acceptable");
  public static final Status CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE = new Status(415, "Unsupported Media Type");
  public static final Status CLIENT_ERROR_UNPROCESSABLE_ENTITY = new Status(422, "Unprocessable Entity");
  public static final Status CLIENT_ERROR_LOCKED = new Status(423, "Locked");
  public static final Status SERVER_ERROR_INTERNAL = new Status(500, "Internal Server Error");
  public static final Status SERVER_ERROR_SERVICE_UNAVAILABLE = new Status(503, "Service Unavailable");

  private final int code;
  private final String name;
  private final String description;

  public Status(int code, String name) {
    this(code, name, name);
  }

  /**
   * The same status with another description; a null description keeps the status name.
   */
  public Status(Status status, String description) {
    this(status.code, status.name, description == null ? status.name : description);
  }

  private Status(int code, String name, String description) {
    this.code = code;
    this.name = name;
    this.description = description;
  }

  public int getCode() {
    return code;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public boolean isError() {
    return code >= 400;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof Status && ((Status) obj).code == code;
  }

  @Override
  public int hashCode() {
    return code;
  }

  @Override
  public String toString() {
    return code + " " + description;
  }
}
