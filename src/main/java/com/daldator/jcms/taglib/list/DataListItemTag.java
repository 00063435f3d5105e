/*
 * Renders one item of a data list by including a resource template chosen from the item's class
 * and the template name. doStartTag resolves the resource name, then, for a Data item, fills in
 * link, link CSS, text, icon, icon alt text, date and link data attribute, but only those the
 * caller left empty. IncludeTag then runs with these values, and setContext copies them into the
 * template context. clean clears the per-item fields so a reused tag instance starts empty, but it
 * leaves template and showDate as they were.
 */
package com.daldator.jcms.taglib.list;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.shortcut.AbstractShortcut;
import com.daldator.jcms.taglib.IncludeTag;
import com.daldator.jcms.uicomponent.DataAttribute;
import com.daldator.util.Util;

import generated.Shortcut;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

import javax.servlet.jsp.JspException;

/**
 * 
 * <h4>Provided context fields</h4>
 * 
 * <ul>
 * <li>DataListItemTag:<br>
 * <code>data</code>, <code>dataDate</code>, <code>text</code>,
 * <code>icon</code>, <code>iconAlt</code>, <code>link</code>,
 * <code>linkCss</code>, <code>css</code>, <code>dataAttribute</code>,
 * <code>linkDataAttribute</code>, <code>linkParams</code>,
 * <code>showDate</code></li>
 * </ul>
 */
public class DataListItemTag extends IncludeTag {

    /**
     * Request attribute names shared across the list: ListTag.clean removes both from the current
     * request when a list ends.
     */
    public static final String DISPLAY_META_REQUEST_ATTR   = "data-list-item-display-meta";
    public static final String USE_THUMBNAIL_REQUEST_ATTR  = "data-list-item-use-thumbnail";

    public static final String REVISION               = "$Revision: 135547 $";
    private static final long serialVersionUID        = 1L;

    /**
     * Prefix of every resource name built by resolveResource. The three suffixes below are its
     * fallbacks by item type.
     */
    private static final String PREFIX_PROP           = "data-list-item";
    private static final String PUBLICATION_PROP_SUFFIX = "Publication";
    private static final String MEMBER_PROP_SUFFIX    = "Member";
    private static final String DATA_PROP_SUFFIX      = "Data";

    public static final String  DEFAULT_TEMPLATE      = "default";

    private Object              data;
    private Date                dataDate;

    private String              link;
    private String              linkCss;
    private Map<String, String []> linkParams;
    private String              css;
    private String              text;
    private String              icon;
    private String              iconAlt;
    /**
     * Never null unless a caller sets it so. getItemBoxTemplate still treats null or empty as
     * "default".
     */
    private String              template             = DEFAULT_TEMPLATE;

    private DataAttribute       dataAttribute;
    private DataAttribute       linkDataAttribute;
    /**
     * Starts true and is passed to the template unchanged. clean does not reset it.
     */
    private boolean             showDate = true;

    public DataListItemTag() {
        super();
    }

    @Override
    public int doStartTag() throws JspException {
        // The context is read from the request. When it was built for a different PageContext, a
        // new one is built for this page, so that user language and locale come from the page
        // being rendered.
        JcmsJspContext jcmsContext =  (JcmsJspContext)pageContext.getRequest().getAttribute("jcmsContext");
        if (jcmsContext.getPageContext() != pageContext) {
            jcmsContext = new JcmsJspContext(pageContext);
        }
        String userLang =  jcmsContext.getUserLang();
        Locale userLocale = jcmsContext.getUserLocale();

        // An explicitly set resource always wins. Otherwise the name is derived from the item's
        // class, which also covers non-Data items.
        if (getResource() == null) {
            setResource(resolveResource(data));
        }
        
        // Items that are not Data get no defaults, only the resource chosen above.
        if (data instanceof Data) {
            String displayLinkCss = ((Data) data).getDisplayLinkCss();
            if (Util.notEmpty(displayLinkCss)) {
                // The item's display CSS comes first and the caller's classes follow. For example,
                // display "pub" with caller "wide" gives "pub wide", and display "pub" with no
                // caller CSS gives "pub".
                setLinkCss(Util.notEmpty(getLinkCss()) ? displayLinkCss + " " + getLinkCss() : displayLinkCss);
            }

            if (Util.isEmpty(getLink())) {
                // Shortcuts link to their own URL for the user's locale rather than to the data's
                // display URL.
                if (data instanceof AbstractShortcut) {
                    setLink(((Shortcut) data).getUrl(userLocale));
                } else {
                    setLink(((Data) data).getDisplayUrl(userLocale));
                }
            }

            if (Util.isEmpty(getText())) {
                setText(((Data) data).getDataName(userLang));
            }

            // Icon and alt text are filled together, and only when no icon was given. A caller-set
            // iconAlt is therefore replaced whenever the icon is empty.
            if (Util.isEmpty(getIcon())) {
                // FileDocument icons get a document-specific alt text
                setIcon(getDataIcon((Data) data));
                String dataIconTitle = ((Data) data).getDataIconTitle(userLang);
                if (data instanceof FileDocument) {
                  // The item's icon title is passed as an argument to the user-language lookup of
                  // the ui.listitem.document-icon-alt property.
                  dataIconTitle  = JcmsUtil.glp(userLang, "ui.listitem.document-icon-alt", dataIconTitle);
                }
              
                setIconAlt(dataIconTitle);
            }

            // Publications prefer their publication date; see getDataItemDate.
            if (Util.isEmpty(getDataDate())) {
                setDataDate(getDataItemDate(((Data) data)));
            }

            if (Util.isEmpty(getLinkDataAttribute())) {
                setLinkDataAttribute(((Data) data).getDisplayLinkDataAttribute());
            }
        }

        // IncludeTag carries on with the resource and the fields filled in above.
        return super.doStartTag();
    }

    /**
     * Property checks run in order, and the first match wins. For class com.x.Article with
     * template "default", it first tries "data-list-item.com.x.Article", then
     * "data-list-item.default.Article", each accepted only if "jcms.resource.include.<name>" is a
     * non-empty channel property. If neither matches, it falls back by type to
     * "data-list-item.default.Publication", "...Member" or "...Data", without checking those. A
     * null item yields an empty name.
     */
    private String resolveResource(Object object) {
        if (object == null) {
            return "";
        }
        // try to look for a specific resource property
        // data-list-item.<Object.getClass().getCanonicalName()>

        String resourceName = PREFIX_PROP + "." + object.getClass().getCanonicalName();

        if (Util.notEmpty(Channel.getChannel().getProperty("jcms.resource.include." + resourceName, ""))) {
            return resourceName;
        } else {
            // Try to look for a specific template
            // data-list-item.<Template>.<Object.getClass().getSimpleName()>
            resourceName = PREFIX_PROP + "." + getItemBoxTemplate() + "." + object.getClass().getSimpleName();

            if ((Util.notEmpty(Channel.getChannel().getProperty("jcms.resource.include." + resourceName, "")))) {
                return resourceName;
            } else {
                // Publication is tested before Member, so an object that is both gets the
                // Publication fallback.
                if (object instanceof Publication) {
                    return PREFIX_PROP + "." + getItemBoxTemplate() + "." + PUBLICATION_PROP_SUFFIX;
                }

                if (object instanceof Member) {
                    return PREFIX_PROP + "." + getItemBoxTemplate() + "." + MEMBER_PROP_SUFFIX;
                }

                return PREFIX_PROP + "." + getItemBoxTemplate() + "." + DATA_PROP_SUFFIX;
            }
        }
    }

    @Override
    public int doAfterBody() throws JspException {
        // No needs to process the body
        return super.doAfterBody();
    }

    @Override
    public void setContext(Map<String, Object> context, String path) {
        // The keys below match the documented context fields; template is not among them.
        super.setContext(context, path);

        // TagContext
        context.put("data", getData());
        context.put("dataDate", getDataDate());
        context.put("text", getText());
        context.put("icon", getIcon());
        context.put("iconAlt", getIconAlt());
        context.put("link", getLink());
        context.put("linkCss", getLinkCss());
        context.put("css", getCss());
        context.put("dataAttribute", this.dataAttribute);
        context.put("linkDataAttribute", this.linkDataAttribute);
        context.put("linkParams", getLinkParams());
        context.put("showDate", this.showDate);
    }

    @Override
    public void clean() {
        super.clean();

        this.data              = null;
        this.dataDate          = null;
        this.link              = null;
        this.linkCss           = null;
        this.css               = null;
        this.icon              = null;
        this.iconAlt           = null;
        this.text              = null;
        this.dataAttribute     = null;
        this.linkDataAttribute = null;

        // linkParams is cleared through its setter, unlike the other fields.
        this.setLinkParams(null);
    }

    public static String getDataIcon(Data data) {
        return data.getDataIcon();
    }

    public static String getDataIconAlt(Data data, String lang) {
        return data.getDataIconAlt(lang);
    }

    /**
     * For a Publication, the publication date is used when not empty and the modification date
     * otherwise. Any other Data always uses its modification date.
     */
    public static Date getDataItemDate(Data data) {
        return data instanceof Publication ? (Util.notEmpty(((Publication) data).getPdate())
            ? ((Publication) data).getPdate()
            : data.getMdate())
            : data.getMdate();
    }

    /**
     * A null or empty template falls back to "default", so resource names never contain an empty
     * segment.
     */
    private String getItemBoxTemplate() {
        return Util.notEmpty(getTemplate()) ? getTemplate() : DEFAULT_TEMPLATE;
    }

    // --------------------------------------------------------------------
    // -------- GETTERS & SETTERS --------
    // --------------------------------------------------------------------

    public String getCss() {
        return css;
    }

    public void setCss(String css) {
        this.css = css;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public Date getDataDate() {
        return dataDate;
    }

    public void setDataDate(Date dataDate) {
        this.dataDate = dataDate;
    }

    public String getLinkCss() {
        return linkCss;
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

    public Map<String, String []> getLinkParams() {
      return linkParams;
    }

    public void setLinkParams(Map<String, String []> linkParams) {
      this.linkParams = linkParams;
    }

    public boolean getShowDate() {
      return this.showDate;
    }

    public void setShowDate(boolean showDate) {
      this.showDate = showDate;
    }

    public void setIconAlt(String iconAlt) {
        this.iconAlt = iconAlt;
    }

    public String getIconAlt() {
      return iconAlt;
    }

}
