package com.daldator.jcms.taglib.card;

import com.daldator.jcms.Data;
import com.daldator.util.Util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.jsp.JspException;

/**
 * <code>CardsDataTag</code> is a specific CardsTag for displaying cards managing iterations
 * over a collection of data.
 */
public class CardsDataTag extends CardsTag {

  public static final String REVISION = "$Revision: 135539 $";

  private static final long serialVersionUID = 1L;

  public static final String DEFAULT_CARD_COLLECTION_RESOURCE_PREFIX = "cardsdata.";

  public static final String DEFAULT_CARD_COLLECTION_RESOURCE = DEFAULT_CARD_COLLECTION_RESOURCE_PREFIX
      + CardsDisplayMode.COLUMNS.toString();

  public static final String DEFAULT_COUNTER_NAME = "counter";

  public static final String DEFAULT_VAR_NAME = "currentData";

  protected Collection<? extends Data> collection;

  protected String var = DEFAULT_VAR_NAME;

  protected String counterName = DEFAULT_COUNTER_NAME;

  protected Iterator<? extends Data> internalIterator;
  
  private String template = "default";
  
  protected String titleTag = "div";

  /**
   * The iterator is built and the first element exposed before the parent include runs, so the
   * body already sees it. A null or empty collection leaves the iterator null, and no variable is
   * set.
   */
  @Override
  public int doStartTag() throws JspException {

    if (collection != null && collection.size() > 0) {
      internalIterator = collection.iterator();
      pageContext.removeAttribute(counterName);
    }

    // The resource defaults to "cardsdata." plus the mode, e.g. DECK gives "cardsdata.deck". A
    // null mode gives "cardsdata.columns". Because it is set here, CardsTag keeps it.
    if (getResource() == null) {
      if (getMode() == null) {
        setResource(DEFAULT_CARD_COLLECTION_RESOURCE);
      } else {
        setResource(DEFAULT_CARD_COLLECTION_RESOURCE_PREFIX + getMode().toString());
      }
    }

    if (internalIterator != null) {
      processIteration();
    }

    return super.doStartTag();
  }

  /**
   * @return Whether there is some more iterations
   */
  protected int processIteration() throws JspException {
    if (internalIterator.hasNext()) {

      // get count and increment
      int counter = Util.toInt(pageContext.getAttribute(counterName), 0);
      // The counter is read from page scope (0 when absent), so the first element gets 1.
      counter++;
      pageContext.setAttribute(counterName, counter);

      // get and set next element
      Data next = internalIterator.next();
      // A null element removes the variable, so the body never sees the previous element.
      if (next != null) {
        pageContext.setAttribute(var, next);
      } else {
        // just in case ...
        pageContext.removeAttribute(var);
      }
      return EVAL_BODY_AGAIN;
    } else {
      // There is no more element
      return super.doAfterBody();
    }
  }

  @Override
  public int doAfterBody() throws JspException {
    // With no iterator (null or empty collection) there is nothing to repeat.
    if (internalIterator != null) {
      return processIteration();
    } else {
      return super.doAfterBody();
    }
  }

  @Override
  public void setContext(Map<String, Object> map, String uid) {
    super.setContext(map, uid);
    map.put("collection", collection);
    map.put("template", template);
    map.put("titleTag", titleTag);
  }

  /**
   * Clearing the iterator keeps a reused instance from resuming an old iteration.
   */
  @Override
  public void clean() {
    super.clean();
    collection = null;
    var = DEFAULT_VAR_NAME;
    counterName = DEFAULT_COUNTER_NAME;
    internalIterator = null;
    template = "default";
    titleTag = "div";
  }

  /**
   * @param collection The collection of elements to display
   */
  public void setCollection(Collection<? extends Data> collection) {
    this.collection = collection;
  }

  /**
   * @param var The name of the variable used to store the element.
   */
  public void setVar(String var) {
    this.var = var;
  }

  /**
   * @param counterName The name of the variable that holds the iteration count.
   */
  public void setCounterName(String counterName) {
    this.counterName = counterName;
  }

  public void setTemplate(String template) {
    this.template = template;
  }
  
  public void setTitleTag(String titleTag) {
    this.titleTag = titleTag;
  }
}
