/*
 * Collapses a query result set so that each mail thread is shown by one mail, but only when the
 * request has a non-empty mailthread parameter or attribute. filterResultSet checks the request
 * and hands off to threadResultSet, which edits the given set in place and returns it.
 */
package com.daldator.jcms.mail;

import com.daldator.jcms.Publication;
import com.daldator.jcms.QueryFilter;
import com.daldator.jcms.QueryResultSet;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.util.Util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Query filter keeping a single mail per mail thread when the mailthread parameter or attribute is set.
 */
public class MailThreadQueryFilter extends QueryFilter {

  public static final String MAIL_THREAD_PARAM = "mailthread";

  /**
   * {@inheritDoc}
   *
   * @see com.daldator.jcms.QueryFilter#filterResultSet(QueryHandler, QueryResultSet, Map)
   */
  @Override
  public QueryResultSet filterResultSet(QueryHandler qh, QueryResultSet set, Map params) {
    // Without a request neither flag can be read, so the set passes through unchanged.
    if (qh.getRequest() == null) {
      return set;
    }
    if (Util.notEmpty(qh.getRequest().getParameter(MAIL_THREAD_PARAM))) {
      return threadResultSet(set);
    }
    if (Util.notEmpty(qh.getRequest().getAttribute(MAIL_THREAD_PARAM))) {
      return threadResultSet(set);
    }
    return set;
  }

  @Override
  public boolean getSearchDefault() {
    return true;
  }

  protected QueryResultSet threadResultSet(QueryResultSet set) {
    // Keep only the first mail of each thread
    Set<Publication> included = new HashSet<Publication>();
    Set<Publication> toAdd = new HashSet<Publication>();
    for (Iterator<Publication> iterator = set.iterator(); iterator.hasNext();) {
      Publication pub = iterator.next();
      // Publications that are not mails stay in the set.
      if (!MailMessage.class.isInstance(pub)) {
        continue;
      }
      MailMessage mail = (MailMessage) pub;
      if (included.contains(mail)) {
        iterator.remove();
        continue;
      }
      Collection<MailMessage> thread = mail.getMailMessageThread();
      // A single-mail thread stays as is and is never recorded in included.
      if (thread.size() <= 1) {
        continue;
      }
      included.addAll(thread);
      MailMessage latest = thread.iterator().next();
      if (latest.equals(pub)) {
        continue;
      }

      // replace with the first mail of the thread
      iterator.remove();
      toAdd.add(latest);
    }
    // Replacements are added after the loop because the set is still being walked by its iterator;
    // toAdd being a set collapses repeats.
    set.addAll(toAdd);

    return set;
  }

}
