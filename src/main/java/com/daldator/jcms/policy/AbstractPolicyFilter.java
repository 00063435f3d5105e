package com.daldator.jcms.policy;

/**
 * Abstract class for Policy Filters. An abstract Policy Filter implement
 * {@link PolicyFilter} and add an order property.<br>
 * 
 * The order can influence the order in which Policy Filters are executed.<br>
 * <br>
 *
 * @see PolicyFilter
 * 
 */
public abstract class AbstractPolicyFilter implements PolicyFilter, Comparable {  
  /**
   * Working order of this filter
   */
  protected int order;
  
  public AbstractPolicyFilter() {
    order = 0;
  }
  
  /**
   * Returns the order of this Policy Filter
   * 
   * @return the order
   */
  public final int getOrder() {
    return order;
  }

  /**
   * Set the order of this Policy Filter
   * 
   * @param order the order to set
   */
  public final void setOrder(int order) {
    this.order = order;
  }

  /**
   * Comparison using order. Compare on the name of the class in case of equality
   * 
   * @see java.lang.Comparable#compareTo(java.lang.Object)
   */
  public final int compareTo(Object o) {
    if (o == null || !(o instanceof AbstractPolicyFilter)) {
      return 1;
    }
    AbstractPolicyFilter other = (AbstractPolicyFilter) o;
    if (order > other.getOrder()) {
      return 1;
    } else if (order < other.getOrder()) {
      return -1;
    } else {
      int rv = getClass().getName().compareTo(other.getClass().getName());
      if (rv != 0) {
        return rv;
      }
      return hashCode() - other.hashCode();
    }
  }
  
  @Override
  public final boolean equals(Object o) {
    return (compareTo(o) == 0);
  }

  
}
