package com.daldator.jcms.service;

import com.daldator.jcms.Channel;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This class is responsible for managing and executing services, which can be
 * registered dynamically or loaded from properties. Services are identified
 * by their names (the property of a name may list several services) and
 * implement the {@link Service} interface. This
 * manager automatically listens for property changes to reload services as
 * needed.
 */
public final class ServiceManager implements JPropertiesListener {

  /**
   * Logger instance for this class.
   */
  private static final Logger LOG = Logger.getLogger(ServiceManager.class);

  /**
   * Current channel instance.
   */
  private static final Channel CHANNEL = Channel.getChannel();

  /**
   * Singleton instance of the ServiceManager.
   */
  private static final ServiceManager SINGLETON = new ServiceManager();
  
  /**
   * A private constructor to prevent instantiation outside the class.
   */
  private ServiceManager() {
    
    // Initialize the service managed by the ServiceManager
    init();
  }
  
  /**
   * Returns the singleton instance of the ServiceManager.
   *
   * @return The ServiceManager instance.
   */
  public static ServiceManager getInstance() {
    return SINGLETON;
  }
  
  /**
   * Map of services registered programmatically by their names.
   */
  private Map<String, Service> serviceMap = new HashMap<>();
  
  /**
   * Map of services loaded from properties by their names, with every service that the property of
   * a name lists.
   */
  private Map<String, List<Service>> serviceFromPropertiesMap = new HashMap<>();

  /**
   * Runs from the constructor during static initialization, so it depends on CHANNEL being
   * declared before SINGLETON; reordering them would leave CHANNEL null here. The listener is
   * added before the first load, so later property changes are picked up.
   */
  private void init() {
    
    // Add a listener to reload services when the channel properties change.
    CHANNEL.addPropertiesListener(this);
    
    // Load services based on the current channel properties
    propertiesChange(CHANNEL.getChannelProperties());
    
    LOG.debug("Service Manager is initialized");
  }
  
  /**
   * Each call rebuilds only the property-defined services; programmatically registered ones are
   * kept.
   */
  @Override
  public void propertiesChange(JProperties properties) {
    
    // Reload services from properties when they change
    loadServices(properties);
  }
  
  /**
   * Registers a new service by its name
   *
   * @param serviceName The name of the service.
   * @param service     The service instance.
   */
  public void registerService(String serviceName, Service service) {
    // Replaces any service already registered under this name. These entries take precedence over
    // a property-defined service with the same name.
    serviceMap.put(serviceName, service);
  }
  
  /**
   * Unregisters a service by its name.
   *
   * @param serviceName The name of the service to be removed.
   */
  public void unregisterService(String serviceName) {
    serviceMap.remove(serviceName);
  }
  
  /**
   * Loads services by their names from the given properties.
   *
   * @param properties The properties containing service definitions.
   */
  public void loadServices(JProperties properties) {
    
    // Clear the previous service map, as we are reloading
    serviceFromPropertiesMap.clear();
    
    // Get the subproperties under the 'service' key
    Map<?,?> subProperties = properties.getSubProperties("service");
    
    // The map has already been cleared, so without "service" subproperties no property-defined
    // service remains.
    if (subProperties == null || subProperties.isEmpty()) {
      // Nothing to do if there are no subproperties.
      return;
    }
    
    // For each subproperty, register the service.
    for (Object value : subProperties.values()) {
      if (value instanceof JProperties) {
        JProperties serviceProperties = (JProperties) value;

        // For each service, create its instance/create and add to the map
        for (Map.Entry<?,?> entry : serviceProperties.entrySet()) {
          // Each key is a service name. Its class names are read from the channel property
          // "service.<name>", e.g. "service.foo" for the key "foo".
          String name = (String) entry.getKey();
          List<Service> createdServices = ServiceUtils.createInstances("service." + name);
          if (createdServices != null && !createdServices.isEmpty()) {
            serviceFromPropertiesMap.put(name, createdServices);
          }
        }
      }
    }
  }

  /**
   * Executes a service based on an action and given form, which includes
   * the parameters inside the {@link ServiceForm}.
   *
   * @param action          The action identifier for the service.
   * @param form            The service form containing parameters.
   * @return The target service's result
   */
  public ServiceResponse sendServiceAction(String action, ServiceForm form) {
    // Iterate through all registered services to find one that supports the action
    for (Map.Entry<String, Service> entry : serviceMap.entrySet()) {
      Service service = entry.getValue();
      // HashMap iteration order is unspecified, so when several services support the same action,
      // which one runs is not fixed. Programmatic services are always tried before
      // property-defined ones.
      if (service.supports(action)) {
        // Execute the service if it supports the action
        return service.execute(form);
      }
    }
    
    // Iterate through all registered from properties services to find one that supports the action
    for (Map.Entry<String, List<Service>> entry : serviceFromPropertiesMap.entrySet()) {
      for (Service service : entry.getValue()) {
        if (service.supports(action)) {
          // Execute the service if it supports the action
          return service.execute(form);
        }
      }
    }
    
    // Return null if no service supports the given action
    return null;
  }

  /**
   * Executes a specific service by name and action, with parameters contained
   * in the {@link ServiceForm}.
   *
   * @param serviceName     The name of the service to be executed.
   * @param form            The service form containing parameters.
   * @return The target service's result
   */
  public ServiceResponse executeService(String serviceName, ServiceForm form) {
    // A programmatic registration shadows a property-defined service of the same name. Of the
    // property-defined services of the name, the first that supports the form's action is taken.
    Service service = serviceMap.get(serviceName);
    if (service == null && serviceFromPropertiesMap.containsKey(serviceName)) {
      for (Service propertyService : serviceFromPropertiesMap.get(serviceName)) {
        if (propertyService.supports(form.getAction())) {
          service = propertyService;
          break;
        }
      }
    }
    
    // Null is returned both for an unknown name and for a service that does not support the form's
    // action.
    if (service != null && service.supports(form.getAction())) {
      // Execute the service if found and it supports the action
      return service.execute(form);
    }
    // Return null if the service is not found or doesn't support the action
    return null;
  }

  /**
   * Checks if a service with the given name is registered.
   *
   * @param serviceName The name of the service to check.
   * @return true if the service is registered, false otherwise.
   */
  public boolean hasService(String serviceName) {
    return serviceMap.containsKey(serviceName) || serviceFromPropertiesMap.containsKey(serviceName);
  }
}
