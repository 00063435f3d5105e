/*
 * Abstract `Publication` subtype whose constructors only forward to `Publication`'s, including
 * copying from another `Publication`.
 */
package com.daldator.jcms;

public abstract class UserContent extends Publication {

  
  public static final String REVISION = "$Revision: 70223 $";
  
  public UserContent() {
    super();
  }
  
  public UserContent(Publication other) {
    super(other);
  }

  public UserContent(UserContent other) {
    super(other);
  }

}
