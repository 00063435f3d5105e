package com.daldator.jcms.service;

/**
 * The parameters given to a {@link Service}, stored by name, with the action asked of it.
 *
 * @see ServiceManager#executeService(String, ServiceForm)
 */
public class ServiceForm extends AbstractServiceForm {

  private final String action;

  /**
   * @param action the action asked of the service
   */
  public ServiceForm(String action) {
    super();
    this.action = action;
  }

  /**
   * @return the action asked of the service
   */
  public String getAction() {
    return action;
  }

}
