/*
 * Renders a generic list item, not tied to a data object, by including the resource
 * "list-item.<template>" unless a resource is set explicitly. All values come from the tag's
 * setters, and setContext copies them, including template and linkTarget, into the template
 * context. LinkTarget converts a target choice into its HTML keyword or a ready target attribute.
 * The buffer-name constants are only declared here. clean clears the fields and restores the
 * default template for reuse.
 */
package com.daldator.jcms.taglib.list;

import com.daldator.jcms.Channel;
import com.daldator.jcms.taglib.IncludeTag;
import com.daldator.jcms.uicomponent.DataAttribute;
import com.daldator.util.Util;

import java.util.Map;

import javax.servlet.jsp.JspException;

/**
 * 
 * <h4>Provided context fields</h4>
 * 
 * <ul>
 * <li>ListItemTag:<br>
 * <code>link</code>, <code>css</code>, <code>text</code>,
 * <code>template</code>, <code>icon</code>, <code>iconAlt</code>,
 * <code>linkCss</code>, <code>linkTarget</code>, <code>dataAttribute</code>,
 * <code>linkDataAttribute</code>, <code>linkHtmlAttributes</code></li>
 * </ul>
 */
public class ListItemTag extends IncludeTag {

    private static final long serialVersionUID      = 1L;

    private static final String PREFIX_PROP = "list-item";
    
    public static final String DEFAULT_TEMPLATE     = "default";

    /**
     * These are public names for item sections such as meta, actions and image, with prepend and
     * append variants. This class only declares them.
     */
    public static final String BUFFER_LIST_ITEM_META = "LIST_ITEM_META";
    public static final String BUFFER_LIST_ITEM_META_PREPREND = "LIST_ITEM_META_PREPEND";
    public static final String BUFFER_LIST_ITEM_META_APPEND = "LIST_ITEM_META_APPEND";
    public static final String BUFFER_LIST_ITEM_ACTIONS = "LIST_ITEM_ACTIONS";
    public static final String BUFFER_LIST_ITEM_ACTIONS_PREPEND = "LIST_ITEM_ACTIONS_PREPEND";
    public static final String BUFFER_LIST_ITEM_ACTIONS_APPEND = "LIST_ITEM_ACTIONS_APPEND";
    public static final String BUFFER_LIST_ITEM_IMAGE = "LIST_ITEM_IMAGE";

    private String        link;
    private String        linkCss;
    private LinkTarget linkTarget;
    private String        css;
    private String        text;
    private String        template             = DEFAULT_TEMPLATE;
    private String        icon;
    private String        iconAlt;

    private DataAttribute dataAttribute;
    private DataAttribute linkDataAttribute;
    private String linkHtmlAttributes;

    public ListItemTag() {
        super();
    }

    
    /**
     * Each constant holds the HTML target keyword used for the link.
     */
    public static enum LinkTarget {
      BLANK("_blank"), 
      PARENT("_parent"), 
      TOP("_top"),
      SELF("_self");

      private String value;

      // Constructeur
      private LinkTarget(String value) {
        this.value = value;
      }

      public String getValue() {
         return value;
      }
      
      /**
       * For example, BLANK gives target="_blank", ready to place inside an anchor tag.
       */
      public String getHtmlAttribute() {
          return "target=\"" + getValue() + "\"";
      }

}
    @Override
    public int doStartTag() throws JspException {
        // An explicitly set resource is kept. Otherwise the name comes from the template.
        if (getResource() == null) {
            setResource(resolveResource());
        }

        return super.doStartTag();
    }

    /**
     * Template "compact" gives "list-item.compact", and a null or empty template gives
     * "list-item.default". No channel property is checked, so the name is used as built.
     */
    private String resolveResource() {
        
        return PREFIX_PROP + "." + getItemBoxItemTemplate();
    }

    private String getItemBoxItemTemplate() {
        return Util.notEmpty(getTemplate()) ? getTemplate() : DEFAULT_TEMPLATE;
    }

    @Override
    public int doAfterBody() throws JspException {
        // no need to process the body
        return super.doAfterBody();
    }

    @Override
    public void setContext(Map<String, Object> context, String path) {
        super.setContext(context, path);

        // TagContext
        context.put("link", link);
        context.put("css", css);
        context.put("text", text);
        context.put("template", template);
        context.put("icon", icon);
        context.put("iconAlt", iconAlt);
        context.put("linkCss", linkCss);
        // The enum itself is exposed, so templates can use getValue or getHtmlAttribute.
        context.put("linkTarget", linkTarget);
        context.put("dataAttribute", dataAttribute);
        context.put("linkDataAttribute", linkDataAttribute);
        context.put("linkHtmlAttributes", linkHtmlAttributes);
    }

    @Override
    public void clean() {
        super.clean();

        this.link = null;
        this.css = null;
        this.text = null;
        // template returns to "default" rather than null, so resolveResource keeps producing a
        // valid name.
        this.template = DEFAULT_TEMPLATE;
        this.icon = null;
        this.iconAlt = null;
        this.linkCss = null;
        this.dataAttribute = null;
        this.linkDataAttribute = null;
        this.linkTarget = null;
        this.linkHtmlAttributes = null;
        Channel.getChannel().getCurrentServletRequest();
        
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setCss(String css) {
        this.css = css;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public String getTemplate() {
        return template;
    }
    
    public String getIcon() {    return icon;  }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setLinkCss(String linkCss) {
        this.linkCss = linkCss;
    }

    public void setDataAttribute(DataAttribute dataAttribute) {
        this.dataAttribute = dataAttribute;
    }

    public DataAttribute getDataAttribute() {
        return this.dataAttribute;
    }

    public void setLinkDataAttribute(DataAttribute linkDataAttribute) {
        this.linkDataAttribute = linkDataAttribute;
    }

    public DataAttribute getLinkDataAttribute() {
        return this.linkDataAttribute;
    }

    public LinkTarget getLinkTarget() {
      return linkTarget;
    }

    public void setLinkTarget(LinkTarget linkTarget) {
      this.linkTarget = linkTarget;
    }

    public String getLinkHtmlAttributes() {
      return linkHtmlAttributes;
    }

    public void setLinkHtmlAttributes(String linkHtmlAttributes) {
      this.linkHtmlAttributes = linkHtmlAttributes;
    }

    public void setIconAlt(String iconAlt) {
      this.iconAlt = iconAlt;
    }
    

}
