/*
 * Renders the outer container of a list through the "list" resource, unless another is set, and
 * passes css to it. When the tag is cleaned it also removes DataListItemTag's thumbnail and
 * display-meta request attributes. Those settings therefore apply only to the list in which they
 * were set, not to later lists in the same request.
 */
package com.daldator.jcms.taglib.list;

import com.daldator.jcms.Channel;
import com.daldator.jcms.taglib.IncludeTag;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;

/**
 * 
 * Generic taglib to render a list
 * 
 * <h3>Requires</h3> <code>N/A</code>
 * 
 * <h3>Provides</h3>
 * <code>css</code>
 */
public class ListTag extends IncludeTag {

    public static final String REVISION = "$Revision: 124632 $";

    private static final String RESOURCE_NAME = "list";

    private static final long serialVersionUID = 1L;

    private String css;

    /**
     * <h3>Description</h3>
     * 
     * {@inheritDoc}
     */
    @Override
    public int doStartTag() throws JspException {
        if (getResource() == null) {
            setResource(RESOURCE_NAME);
        }

        return super.doStartTag();
    }

    @Override
    public void setContext(Map<String, Object> context, String path) {
        super.setContext(context, path);

        // TagContext
        context.put("css", css);
    }

    @Override
    public void clean() {
        super.clean();
        this.css = null;
      // Request attributes outlive the tag, so they are cleared here, at the end of the list.
      final HttpServletRequest request = Channel.getChannel().getCurrentServletRequest();

      // When there is no current request, there is nothing to clear.
      if ( request != null) {
    	  request.removeAttribute(DataListItemTag.USE_THUMBNAIL_REQUEST_ATTR);
    	  request.removeAttribute(DataListItemTag.DISPLAY_META_REQUEST_ATTR);
	  }
    }

    public void setCss(String css) {
        this.css = css;
    }

}
