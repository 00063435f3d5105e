/*
 * Small replacement for the Restlet 1.1 API, written for this project: org.restlet.Redirector,
 * which answers every call by sending the client to a fixed target URI.
 */
package org.restlet;

import org.restlet.data.Reference;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;

public class Redirector extends Restlet {

  /** Answers 301 Moved Permanently. */
  public static final int MODE_CLIENT_PERMANENT = 1;
  /** Answers 302 Found. */
  public static final int MODE_CLIENT_FOUND = 2;
  /** Answers 303 See Other. */
  public static final int MODE_CLIENT_SEE_OTHER = 3;
  /** Answers 307 Temporary Redirect. */
  public static final int MODE_CLIENT_TEMPORARY = 4;

  private final String targetUri;
  private final Status status;

  public Redirector(Context context, String targetUri, int mode) {
    super(context);
    this.targetUri = targetUri;
    switch (mode) {
      case MODE_CLIENT_PERMANENT:
        status = Status.REDIRECTION_PERMANENT;
        break;
      case MODE_CLIENT_FOUND:
        status = Status.REDIRECTION_FOUND;
        break;
      case MODE_CLIENT_SEE_OTHER:
        status = Status.REDIRECTION_SEE_OTHER;
        break;
      case MODE_CLIENT_TEMPORARY:
        status = Status.REDIRECTION_TEMPORARY;
        break;
      default:
        throw new IllegalArgumentException("Unknown redirection mode " + mode);
    }
  }

  @Override
  public void handle(Request request, Response response) {
    response.setRedirectRef(new Reference(targetUri));
    response.setStatus(status);
  }
}
