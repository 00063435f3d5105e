package com.daldator.jcms.policy;

import com.daldator.jcms.plugin.PluginComponent;

/**
 * Policy Filter Interface.<br/>
 * Customize jcms behaviour by adding a PolicyFilter.
 */
public interface PolicyFilter extends Comparable, PluginComponent {

}
