package com.daldator.jcms.mail;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.Data;
import com.daldator.jcms.Member;

import java.util.Map;

/**
 * Controller that resolves From, To, etc email addresses to members before writing.
 */
public class MailMessageDataController extends BasicDataController {

  public static final String REVISION = "$Revision: 107554 $";

  /**
   * {@inheritDoc}
   *
   * @see com.daldator.jcms.BasicDataController#beforeWrite(Data, int, Member, Map)
   */
  @Override
  public void beforeWrite(Data d, int action, Member member, Map params) {
    // Addresses are resolved only at action 0, before the data is written; other actions do nothing.
    if (action != OP_CREATE) {
      return;
    }
    MailManager.resolveAddresses((MailMessage)d);
  }
}
