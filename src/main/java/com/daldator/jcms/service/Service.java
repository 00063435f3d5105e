/*
 * Handler declaring supported actions and executing a form for one.
 */
package com.daldator.jcms.service;

public interface Service {

  boolean supports(String action);
  
  ServiceResponse execute(ServiceForm form);  
  
}
