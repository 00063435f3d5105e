package com.daldator.jcms;

/**
 * Interface for data objects that can contain a StrongLock
 */
public interface StrongLockable {

}
