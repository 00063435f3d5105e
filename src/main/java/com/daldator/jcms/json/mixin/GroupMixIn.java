package com.daldator.jcms.json.mixin;

/**
 * Used as mixin for {@link com.daldator.jcms.Group}.
 */
public interface GroupMixIn extends DataMixIn {

}
