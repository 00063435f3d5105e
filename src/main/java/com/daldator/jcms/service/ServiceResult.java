package com.daldator.jcms.service;

/**
 * Holds the values produced by a service execution, stored by name.
 */
public class ServiceResult extends AbstractServiceForm {
}
