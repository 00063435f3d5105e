package com.daldator.jcms.push;

/**
 * Send a notification to any member matching the given criteria.
 * This is a kind of opposite strategy of {@link MemberTarget} or {@link GroupTarget}
 */
public class AnyTarget extends Target {
  
}
