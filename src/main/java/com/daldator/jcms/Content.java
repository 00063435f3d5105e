package com.daldator.jcms;

/**
 * Generic type for all Content like type that inherits Publications
 */
public abstract class Content extends Publication implements StrongLockable {

  public static final String REVISION = "$Revision: 74864 $";

  public Content() {
    super();
  }

  /**
   * Copy constructors delegate to Publication; Content adds no state of its own.
   */
  public Content(Publication pdata) {
    super(pdata);
  }

  public Content(Content publi) {
    super(publi);
  }

}
