package com.daldator.jcms;

/**
 * Adds no fields or behaviour of its own; all state and copy logic come from Content.
 */
public class AbstractDBTestType extends Content {

  //
  // Constructors
  //

  /**
   * Empty constructor
   */
  public AbstractDBTestType() {
    super();
  }

  /**
   * Constructor with mandatory fields
   */
  public AbstractDBTestType(Publication fowner) {
    super(fowner);
  }

  /**
   * Clone constructor
   */
  public AbstractDBTestType(AbstractDBTestType original) {
    super(original);
  }

}
