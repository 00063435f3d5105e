/*
 * Iterates a collection of Data around an included "data-list" resource, unless another resource
 * is set. doStartTag creates the iterator and page-scoped counter, then places the first element
 * in the page variable. Each doAfterBody call advances to the next element and asks for the body
 * again, until the iterator is exhausted and control passes to IncludeTag. setContext exposes the
 * collection and template to the included resource.
 */
package com.daldator.jcms.taglib.list;

import com.daldator.jcms.Data;
import com.daldator.jcms.taglib.IncludeTag;
import com.daldator.util.Util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.jsp.JspException;

/**
 * Display a collection of data
 * 
 * <h3>Requires</h3> <code>Collection</code>
 * 
 * <h3>Provides</h3> <code>Collection,template</code>
 */

public class DataListTag extends IncludeTag {

    private static final String RESOURCE_NAME = "data-list";

    public static final String REVISION = "$Revision: 109740 $";

    /**
     * Default name of the loop counter variable
     */
    public static final String DEFAULT_COUNTER_NAME = "counter";

    /**
     * <h3>Default var name</h3>
     * 
     * To declare a variable that is the current element of the iteration
     * 
     * set to "<code>{@value #DEFAULT_VAR_NAME}</code>"
     */
    public static final String DEFAULT_VAR_NAME = "currentData";

    private static final long serialVersionUID = 1L;

    /**
     * Collection of {@link Data} to display.
     */
    private Collection<? extends Data> collection;

    /**
     * variable name of the current element of the iteration. Default is {@link #DEFAULT_VAR_NAME}
     */
    private String var = DEFAULT_VAR_NAME;

    /**
     * variable name for the loop counter
     */
    private String counterName = DEFAULT_COUNTER_NAME;

    /**
     * Internal iterator
     * 
     */
    private Iterator<? extends Data> internalIterator;

    private String template;

    public DataListTag() {
        super();
    }

    @Override
    public int doStartTag() throws JspException {
        // A null or empty collection leaves the iterator null. The tag then sets no counter or
        // variable and behaves as a plain include.
        if (collection != null && collection.size() > 0) {
            internalIterator = collection.iterator();
            // The counter starts at 0 and is incremented before each element, so the body sees 1
            // for the first element.
            pageContext.setAttribute(counterName, 0);
        }

        if (getResource() == null) {
            setResource(RESOURCE_NAME);
        }

        if (internalIterator != null) {
            // The first element is placed before the body is first evaluated. The return value is
            // ignored here because IncludeTag decides the start result.
            processIteration();
        }
        return super.doStartTag();
    }

    private int processIteration() throws JspException {
        if (internalIterator.hasNext()) {
            // The counter is read back from page scope on each step, with a default of 0 if
            // missing. For example, the third element raises 2 to 3.
            int counter = Util.toInt(pageContext.getAttribute(counterName), 0);
            counter++;
            pageContext.setAttribute(counterName, counter);

            Object item = internalIterator.next();
            // A null element removes the variable, so the body does not see the previous element.
            if (item != null) {
                pageContext.setAttribute(var, item);
            } else {
                pageContext.removeAttribute(var);
            }

            return EVAL_BODY_AGAIN;
        } else {
            // Once the elements are exhausted, IncludeTag's body handling ends the loop.
            return super.doAfterBody();
        }
    }

    @Override
    public int doAfterBody() throws JspException {
        // Without an iterator there is nothing to repeat.
        if (internalIterator != null) {
            return processIteration();
        }
        return super.doAfterBody();
    }

    @Override
    public void setContext(Map<String, Object> context, String path) {
        super.setContext(context, path);

        // TagContext
        context.put("collection", collection);
        context.put("template", template);
    }

    @Override
    public void clean() {
        super.clean();
        collection = null;
        // Variable names return to their defaults, so a reused instance does not keep a previous
        // page's names.
        var = DEFAULT_VAR_NAME;
        counterName = DEFAULT_COUNTER_NAME;
        internalIterator = null;
        template = "default";
    }

    public void setCollection(Collection<? extends Data> collection) {
        this.collection = collection;
    }

    public void setVar(String var) {
        this.var = var;
    }

    public void setCounterName(String counterName) {
        this.counterName = counterName;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

}
