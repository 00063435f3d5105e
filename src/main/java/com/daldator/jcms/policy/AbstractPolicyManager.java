package com.daldator.jcms.policy;

import com.daldator.util.Util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Abstract class which manage {@link PolicyFilter}<p>
 * The <code>policy</code> concept allow plugin developers to override core behaviours
 */
public abstract class AbstractPolicyManager<T extends PolicyFilter> {
  /**
   * Log
   */
  private static Logger LOG = Logger.getLogger(AbstractPolicyManager.class);
  
  private final Object policyFiltersLock = new Object();

  // Copy on write: changes replace the set under the lock, so readers get the current set
  // without copying it and must not modify it.
  private volatile Set<T> policyFilters;

  /**
   * Constructor
   */
  public AbstractPolicyManager() {
    policyFilters = new TreeSet<T>();
  }
  
  /**
   * Add a Policy Filter
   * 
   * @param tf
   */
  public void addPolicyFilter(T tf) {
    synchronized(policyFiltersLock) {
      Set<T> copy = new TreeSet<T>(policyFilters);
      copy.add(tf);
      policyFilters = copy;
    }
  }

  /**
   * Remove a Policy Filter
   * 
   * @param tf
   */
  public void removePolicyFilter(T tf) {
    synchronized(policyFiltersLock) {
      Set<T> copy = new TreeSet<T>(policyFilters);
      copy.remove(tf);
      policyFilters = copy;
    }
  }
  
  /**
   * Repace a Filter by another Filter
   * 
   * @param old
   * @param nouveau
   */
  public void replacePolicyFilter(T old, T nouveau) {
    synchronized(policyFiltersLock) {
      Set<T> copy = new TreeSet<T>(policyFilters);
      copy.remove(old);
      copy.add(nouveau);
      policyFilters = copy;
    }
  }

  /**
   * Get the registered Policy Filters
   * 
   * @return a SortedSet of Policy Filter, which callers must not modify
   */
  protected Set<T> getPolicyFilters() {
    return policyFilters;
  }

  /**
   * Get a Map of Policy Filter where key is the name of the policy manager.<br>
   * Aimed to be used by the Policy Manager Status Handler
   * 
   * @return a Map of String to Set of Policy Filter
   */
  protected Map<String, ? extends Set<T>> getPolicyFiltersMap() {
    Map<String, Set<T>> m = new LinkedHashMap<String, Set<T>>();
    m.put(getStatusXmlTagName(), new TreeSet<T>(getPolicyFilters()));

    return m;
  }
  
  /**
   * Return the name of the current Policy Manager for the status. Must be a
   * valid xmlTag name
   * 
   * @return the generic of the Policy Manager
   */
  protected abstract String getStatusXmlTagName();
  
  /**
   * Logs a warning for an exception that should not have affected the system.
   * 
   * @param e The exception to handle
   * @param tf the Policy Filter for which the exception occurred
   */
  protected void handleException(Exception e, PolicyFilter tf) {
    LOG.warn("Exception during Policy Manager dispatch: "+Util.getClassShortName(tf), e);
  }

}
