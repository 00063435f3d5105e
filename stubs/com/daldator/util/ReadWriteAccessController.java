/*
 * Replacement, written for this project, for the maker's com.daldator.util library.
 */
package com.daldator.util;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Gives write access to a resource to one thread at a time.
 */
public class ReadWriteAccessController {

  private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

  /** Waits until no other thread reads or writes. */
  public void getWriteAccess() {
    lock.writeLock().lock();
  }

  public void releaseWriteAccess() {
    lock.writeLock().unlock();
  }
}
