/*
 * Carries the outcome of a portal action as a status and an optional message. The status maps to
 * an HTTP code: OK to 200 and ERROR to 500.
 */
package com.daldator.jcms.jportal;

public class JPortalActionResult {
   private JPortalActionStatus actionStatus;
   private String message;

   /**
    * Leaves both the status and the message null until the setters are called.
    */
   public JPortalActionResult() {
      // noop
   }

   public JPortalActionResult(final JPortalActionStatus actionStatus) {
      this.setActionStatus(actionStatus);
   }

   public JPortalActionResult(final JPortalActionStatus actionStatus, final String message) {
      this.setActionStatus(actionStatus);
      this.message = message;
   }

   public String getMessage() {
      return message;
   }

   public void setMessage(String messageLabel) {
      this.message = messageLabel;
   }

   public JPortalActionStatus getActionStatus() {
      return actionStatus;
   }

   public void setActionStatus(JPortalActionStatus actionStatus) {
      this.actionStatus = actionStatus;
   }

   /**
    * Each constant carries the HTTP status code that getStatusCode returns.
    */
   public enum JPortalActionStatus {
      OK(200),
      ERROR(500);

      private int statusCode;

      JPortalActionStatus(int code) {
         statusCode = code;
      }

      /**
       * Return the matching status code for http.
       *
       * @return the HTTP status code
       */
      public int getStatusCode() {
         return statusCode;
      }
   }

}
