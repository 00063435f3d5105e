package com.daldator.jcms;

import com.daldator.jcms.workspace.Workspace;

/**
 * Class for a couple (workspace-quota) inside of feature quota
 */

public class QuotaElement {

    private Workspace workspace;
    private long quota;
    private long quotaMaxValue;
    private int alertThreshold;
    
    /**
       * @return the workspace
       */
    public Workspace getWorkspace() {
        return workspace;
    }
    /**
       * @param workspace the workspace to set
       */
    public void setWorkspace(Workspace workspace) {
        this.workspace = workspace;
    }
    /**
       * @return the quota
       */
    public long getQuota() {
        return quota;
    }
    /**
       * @param quota the quota to set
       */
    public void setQuota(long quota) {
        this.quota = quota;
    }
    /**
       * @return the quotaMaxValue
       */
    public long getQuotaMaxValue() {
        return quotaMaxValue;
    }
    /**
       * @param quotaMaxValue the quotaMaxValue to set
       */
    public void setQuotaMaxValue(long quotaMaxValue) {
        this.quotaMaxValue = quotaMaxValue;
    }
    
    /**
       * @return the alert threshold
       */
    public int getAlertThreshold() {
        return alertThreshold;
    }
    
    /**
       * @param threshold the alert threshold to set
       */
    public void setAlertThreshold(int threshold) {
        this.alertThreshold = threshold;
    }
    
    /**
     * Constructor for the Quota unit bean
     */
    public QuotaElement (Workspace workspace, long quota, long quotaMaxValue, int alertThreshold) {
        
        this.workspace = workspace;
        this.quota     = quota;
        this.quotaMaxValue = quotaMaxValue;
        this.alertThreshold = alertThreshold;
        
        if (alertThreshold < 0 || alertThreshold > 100) {
            throw new IllegalArgumentException("AlertThreshold parameter is a percentage and must be between 0 and 100.");
        }
        
    }
    
    /**
     * Test if Quota value is close to max quota. 
     * @return true if quota ratio is higher than the Alertthreshold
     */
    public boolean isAlert() {
        // The comparison is strict. With a threshold of 80, exactly 80% raises no alert.
        return (this.getPercentage() > this.alertThreshold);
    }

    /**
     * Test if quota value is over max quota.
     * @return true if quota ratio > 100
     */
    public boolean isOver() {
        // Exactly 100% is not over; only values above it are.
        return (this.getPercentage() > 100);
    }

    /**
     * Computes ratio between quota and maxQuota.
     * @return percentage of quota value reached
     */
    public float getPercentage() {
        // This is computed in long arithmetic, so the fraction is dropped before conversion to
        // float: quota 1 with max 3 gives 33.0, and quota 50 with max 200 gives 25.0. A max of 0
        // throws ArithmeticException.
        return (100*quota)/quotaMaxValue;
    }
    
}
