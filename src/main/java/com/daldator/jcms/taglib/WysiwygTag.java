package com.daldator.jcms.taglib;

import com.daldator.jcms.Data;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Publication;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.uicomponent.AjaxRefreshButtonDataAttribute;
import com.daldator.jcms.uicomponent.WebAssetsUtils;
import com.daldator.jcms.wysiwyg.WysiwygInlineEditionHandler;
import com.daldator.jcms.wysiwyg.WysiwygManager;
import com.daldator.jcms.wysiwyg.WysiwygRenderer;
import com.daldator.jcms.wysiwyg.WysiwygRenderingHints;
import com.daldator.util.HtmlUtil;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.log4j.Logger;

/**
* @jcms.tag name="wysiwyg"
* display-name="Wysiwyg"
* description="Apply the wysiwyg filter on the enclosed data (with wysiwyg:mode and wysiwyg:editmode tag)"
* category="WYSIWYG"
* body-content="JSP"
* icon="icon-pencil"
* 
* @jcms.tag.attribute name="data"
* 					type="com.daldator.jcms.Data"
* 					required="false"
* 					description="The data that contains the enclosed field"
* 
* @jcms.tag.attribute name="field"
* 					required="false"
* 					description="The field containing wysiwyg"
* 
* @jcms.tag.attribute name="css"
* 					required="false"
* 					description="the css class wrapping the generated HTML"
* 
* @jcms.tag.attribute name="attributeMap"
* 					type="java.util.Map"
* 					required="false"
* 					description="Set the key/value attribute map to be used in case of placeholder functionalities"
*/
public class WysiwygTag extends BodyTagSupport {

  /**
   * Revision marker string; it plays no part in rendering.
   */
  public static final String REVISION = "$Revision: 136220 $";

  private static final Logger logger = Logger.getLogger(WysiwygTag.class);

  /**
   * Rendering hints filled from the tag attributes. clean() replaces them with a fresh instance
   * after every rendering, so a reused handler never carries data, field or css into its next use.
   */
  WysiwygRenderingHints hints = new WysiwygRenderingHints();

  /**
   * A value of 0 or less turns truncation of the rendered HTML off.
   */
  int truncateLength = 0;
  String truncateSuffix = null;

  public void setCss(String css) {
    hints.setCss(css);
  }

  public void setData(Data data) {
    hints.setData(data);
  }

  public void setField(String field) {
    hints.setField(field);
  }

  public void setAttributeMap(Map<String, Object> attributeMap) {
    hints.setAttributeMap(attributeMap);
  }

  public void setTruncateLength(int truncateLength) {
    this.truncateLength = truncateLength;
  }

  public void setTruncateSuffix(String truncateSuffix) {
    this.truncateSuffix = truncateSuffix;
  }
  
  /**
   * Puts every attribute back to its default. It is called from the finally block of doAfterBody,
   * so it runs after both success and failure.
   */
  protected void clean() {
    this.hints         = new WysiwygRenderingHints();
    this.truncateLength = 0;
    this.truncateSuffix = null;
  }

  /* (non-Javadoc)
   * @see javax.servlet.jsp.tagext.BodyTagSupport#doAfterBody()
   */
  public int doAfterBody() throws JspException {
    try {
      BodyContent bc = getBodyContent();
      JspWriter writer = bc.getEnclosingWriter();
      String html = bc.getString();
      JcmsJspContext jcmsContext = (JcmsJspContext) pageContext.getRequest().getAttribute("jcmsContext");
      // The context stored in the request may be bound to another page context, for example that
      // of an including JSP. In that case a context bound to this tag's pageContext is built and
      // used.
      if (jcmsContext.getPageContext() != pageContext) {
        jcmsContext = new JcmsJspContext(pageContext);
      }
      
      if (WysiwygManager.getInstance().isLightboxEnabled()) {
        if (!jcmsContext.getBrowser().isIE11()) {
          // Add lightbox asset only if not in IE11
          WebAssetsUtils.addWebAssets(jcmsContext, "daldator-lightbox");
        }
      }
      
      Data data = hints.getData();
      String field = hints.getField();
      // Edit permission is computed before processing because the renderer receives the editable
      // flag through the hints.
      boolean canEditField = WysiwygInlineEditionHandler.canEditField(data, field, jcmsContext.getLoggedMember());
      hints.setEditable(canEditField);
      
      html = WysiwygRenderer.processWysiwyg(html, jcmsContext.getUserLocale(), hints);

      // Truncation runs after wysiwyg processing, so the length limit applies to the processed
      // HTML, not to the raw body.
      if (this.truncateLength > 0) {
        html = HtmlUtil.truncate(html, truncateLength, truncateSuffix);
      }
      
      if (canEditField) {
        wrapWysiwygInlineEdition(writer, jcmsContext, html, data, field);
      } else {
        writer.print(html);
      }
    } catch (Exception e) {
      // The stack trace is logged here; the JspException carries only the message text.
      logger.warn("An exception occured while rendering wysiwyg ", e);
      throw new JspException("WysiwygTag: " + e.getMessage());
    } finally {
      clean();
    }
    
    // The body is evaluated and written once; it is never repeated.
    return SKIP_BODY; 
  }
  
  /**
   * Writes html inside an inline-edition block that starts with an edit button. Unless the request
   * is already rendering the wysiwyg inline page, everything is also wrapped in an ajax-refresh
   * div that reloads that page for this data and field.
   */
  public static void wrapWysiwygInlineEdition(JspWriter writer, JcmsJspContext jcmsContext, String html, Data data, String field) throws IOException {
    // With null data the id parameter is left empty. The separator is "&amp;" because the URL is
    // written into an HTML attribute. Example: id "c_123" and field "text" give
    // "jcore/wysiwyg/wysiwygInline.jsp?id=c_123&amp;field=text".
    String refreshUrl = "jcore/wysiwyg/wysiwygInline.jsp?id=" + (data != null? data.getId() : "") + "&amp;field=" + HttpUtil.encodeForURL(field);
    // The wrapper div is not added when already rendering the wysiwyg inline page
    boolean isWysiwygInline = Util.toBoolean(jcmsContext.getRequest().getAttribute("WysiwygInlineEditionHandler.IsWysiwygInline"), false);
    // Add an Ajax Refresh wrapper div that can be reloaded
    if (!isWysiwygInline) {
      writer.append("<div class=\"ajax-refresh-div\"")
            .append(" data-daldator-ajax-refresh-url=\"").append(refreshUrl).append("\"")
            .append(" data-daldator-options='{\"noscroll\":true,\"nofocus\":true}'")
            .append(">");
    }

    // The aria label stays empty unless data is a Publication.
    String ariaLabel = "";
    if (data instanceof Publication) {
      String typeFieldLabel = ((Publication) data).getTypeFieldLabel(field, jcmsContext.getUserLang());
      ariaLabel = JcmsUtil.glp(jcmsContext.getUserLang(), "wysiwyg.inline-edit.aria", typeFieldLabel, data.getDataName(jcmsContext.getUserLang()));
    }

    AjaxRefreshButtonDataAttribute attr = new AjaxRefreshButtonDataAttribute()
                                            .addOption(AjaxRefreshButtonDataAttribute.AjaxRefreshOption.NO_HISTORY)
                                            .params(Util.getHashMap("wysiwygInlineEdit", Boolean.TRUE));
    writer.append("<div class=\"wysiwyg-inline-edit-display\">")
          .append("<div class=\"wysiwyg-inline-buttons\"><button aria-label=\"" + HttpUtil.encodeForHTMLAttribute(ariaLabel) + "\" name=\"wysiwygInlineEdit\" ").append(attr.getDataAttributes().toString()).append(" tabindex=\"0\" class=\"btn btn-default btn-sm wysiwyg-inline-btn-edit\">").append(JcmsUtil.glp(jcmsContext.getUserLang(), "wysiwyg.inline-edit.edit")).append("</button></div>")
          .append(html)
          .append("</div>");
    
    // Closes the refresh div opened above. Both checks test the same flag, so the tags stay
    // balanced.
    if (!isWysiwygInline) {
      writer.append("</div>");
    }
  }
}
