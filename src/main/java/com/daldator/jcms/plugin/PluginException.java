/*
 * Unchecked exception built from a message only.
 */
package com.daldator.jcms.plugin;

public class PluginException extends RuntimeException {

	public static final String REVISION = "$Revision: 18011 $";

  
  public PluginException(String message) {
		super(message);
	}
  
  
}
