/*
 * Renders a list subgroup header by including the "list-subgroup" resource, unless another is set,
 * and exposes only css to it. clean clears css so a reused instance starts empty.
 */
package com.daldator.jcms.taglib.list;

import com.daldator.jcms.taglib.IncludeTag;

import java.util.Map;

import javax.servlet.jsp.JspException;

/**
 * Display item subgroup header. For more information see {@link ListTag}
 * 
 * <h3>Required</h3> <code>N/A</code>
 * 
 * <h3>Provided</h3> <code>css</code>
 * 
 * <p>
 * Template args:
 * <ul>
 * <li>
 * {@value com.daldator.jcms.taglib.list.ListSubgroupTag#BUFFER_LIST_SUBGROUP_TITLE}</li>
 * </ul>
 * </p>
 */
public class ListSubgroupTag extends IncludeTag {

    public static final String REVISION = "$Revision: 109740 $";

    private static final String RESOURCE_NAME          = "list-subgroup";
    /**
     * Name of the subgroup title buffer, listed in the class documentation as a template argument.
     */
    public static final String  BUFFER_LIST_SUBGROUP_TITLE = "LIST_SUBGROUP_TITLE";

    private static final long serialVersionUID         = 1L;

    private String css;

    @Override
    public int doStartTag() throws JspException {
      // A resource set by the caller takes precedence over the default name.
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

      css = null;
    }

    public void setCss(String css) {
      this.css = css;
    }
}
