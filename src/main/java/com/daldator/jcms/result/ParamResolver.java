/*
 * Callback that turns a message parameter into its displayed value for a language.
 */
package com.daldator.jcms.result;

public interface ParamResolver {

  Object resolve(Object param, String jlocLang);
}
