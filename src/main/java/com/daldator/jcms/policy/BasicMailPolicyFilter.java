package com.daldator.jcms.policy;

import com.daldator.jcms.mail.MailMessage;
import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginComponent;

import java.util.HashMap;
import java.util.Map;

/**
 * Provide at least one implementation (in fact a very basic one) of the
 * {@link MailPolicyFilter}. Therefore, use it as super class to add extra
 * functionalities without caring about defining all the mail methods.
 * 
 */
public class BasicMailPolicyFilter extends AbstractPolicyFilter implements MailPolicyFilter, PluginComponent {
  public static final String REVISION = "$Revision: 131985 $";
  
  @Override
  public boolean init(Plugin plugin) {
    return true;
  }
  
  @Override
  @SuppressWarnings("unused")
  public boolean beforeSendMail(final MailMessage email, final HashMap<String, Object> mailParams) {
    // Nothing to do
    return true; // continue with the mail sending
  }
  
  @Override
  @SuppressWarnings("unused")
  public void afterSendMail(final MailMessage email, final HashMap<String, Object> mailParams) {
    // Nothing to do
  }
  
  @Override
  @SuppressWarnings("unused")
  public boolean fetchMessage(final MailMessage email, final boolean acceptCall, final Map<String, Object> params) {
    // Nothing to do
    return acceptCall; // continue the processing of the mail 
  }
  
}
