/*
 * Renders a card for a data object on top of CardTag. Unless a resource was given, doStartTag
 * derives one from the object's class and the template. It sets the card link to the data's URL
 * for the current locale unless a custom link was provided, and adds the data id to the data
 * attributes before CardTag runs. setContext hands the object, its image, link parameters and
 * title tag to the resource, and may add a target to link options shared through the request.
 * clean resets these fields after CardTag's own reset.
 */
package com.daldator.jcms.taglib.card;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.shortcut.AbstractShortcut;
import com.daldator.jcms.uicomponent.DataAttribute;
import com.daldator.util.Util;

import generated.Shortcut;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.JspException;

/**
 * Tag Card Data
 * 
 * 
 * @see CardTag
 */
public class CardDataTag extends CardTag {
  
	public static final String DEFAULT_TITLE_TAG = "div";
	
	public static final String REVISION = "$Revision: 135539 $";
	
  private static final long serialVersionUID = 1L;
	
	private static final String DEFAULT_CARD_IMAGE_SRC_PROP = "jcms.card";
	
  public static final String THUMBNAIL_DEFAULT_WIDTH_PROP = "jcms.cards.card-data.default-thumbnail-width";
  
  public static final String THUMBNAIL_DEFAULT_HEIGHT_PROP = "jcms.cards.card-data.default-thumbnail-height";
	
	private static final String PREFIX_PROP = "carddata.";
	
	private static final String PUBLICATION_PROP_SUFFIX = "Publication";
	
	private static final String MEMBER_PROP_SUFFIX = "Member";
	
	private static final String DATA_PROP_SUFFIX = "Data";
	
	public static final String DEFAULT_TEMPLATE = "default";
	
  /**
   * Any object may be set, but only Data instances get a link, an id attribute and an image.
   */
  private Object data;
	
  private String image;
	
  private String titleTag = "div";
  
  /**
   * Part of the resource key; an empty value falls back to default.
   */
  private String template = DEFAULT_TEMPLATE;
  
  private java.util.Map<String, String[]> linkParams;
  
	@Override
  public int doStartTag() throws JspException {
    // Null data yields an empty resource name.
    if (getResource() == null) {
      setResource(resolveResource(data));
    }
    
    if (data instanceof Data && !customLinkProvided) {
      String link;
      // Shortcuts link to their own URL; any other Data links to its display URL.
      if (data instanceof AbstractShortcut) {
        link = ((Shortcut) data).getUrl(Channel.getChannel().getCurrentUserLocale());
      } else {
        link = ((Data) data).getDisplayUrl(Channel.getChannel().getCurrentUserLocale());
      }
      setLink(link);
    }
    
	  // The data id is added to the caller's data attributes, or to a new set, so the card carries
	  // "daldator-data-id".
	  if (data instanceof Data) {
	    DataAttribute datasAttributes = getDataAttribute();
	    if (datasAttributes == null) {
	      datasAttributes = new DataAttribute();
	    }
	    datasAttributes.addData("daldator-data-id", ((Data) data).getId());
	    setDataAttribute(datasAttributes);
	  }
	  
    return super.doStartTag();
  }
	
	/**
	 * Uses the first of these keys whose jcms.resource.include property is non-empty: template
	 * plus canonical class name, then template plus simple name, and otherwise a generic key by
	 * type. E.g. for template default and class com.x.Article, it tries
	 * carddata.default.com.x.Article, then carddata.default.Article, and else uses
	 * carddata.default.Publication if the object is a Publication.
	 */
	private String resolveResource(Object data) {
	  if (data == null) {
	    return "";
	  }
	  String resource = PREFIX_PROP + getCardTemplate() + "." + data.getClass().getCanonicalName();
	  if (Util.notEmpty(Channel.getChannel().getProperty("jcms.resource.include." + resource, ""))) {
	    return resource;
	  }
    resource = PREFIX_PROP + getCardTemplate() + "." + data.getClass().getSimpleName();
    if (Util.notEmpty(Channel.getChannel().getProperty("jcms.resource.include." + resource, ""))) {
      return resource;
    }
    // The generic suffix is tested for Publication first, then Member; anything else, including
    // non-Data objects, gets Data.
    if (data instanceof Publication) {
      return PREFIX_PROP + getCardTemplate() + "." + PUBLICATION_PROP_SUFFIX;
    } else if (data instanceof Member) {
      return PREFIX_PROP + getCardTemplate() + "." + MEMBER_PROP_SUFFIX;
    } else {
      return PREFIX_PROP + getCardTemplate() + "." + DATA_PROP_SUFFIX;
    }
	}
  
  @Override
  public int doAfterBody() throws JspException {
    return super.doAfterBody();
  }

  @Override
  public void setContext(Map<String, Object> context, String prefix) {
    super.setContext(context, prefix);
    context.put("data", data);
    context.put("cardImage", getDataImage(Channel.getChannel().getCurrentUserLang(), true));
    context.put("linkParams", getLinkParams());
    context.put("titleTag", titleTag);
    // target=_blank is added only when the data's link attributes contain target="_blank" and
    // INCLUDE_CONTEXT holds LinkOptions whose non-null map names no target.
    if (data instanceof Data && ((Data) data).getDisplayLinkHtmlAttributes().contains("target=\"_blank\"")) {
      Map<String, Object> includeContext = (HashMap<String, Object>) pageContext.getRequest().getAttribute("INCLUDE_CONTEXT");
      if (includeContext != null) {
        Object attribute = includeContext.get("linkOptions");
        if (attribute instanceof LinkOptions) {
          LinkOptions linkOptions = (LinkOptions) attribute;
          if (linkOptions.getOptionsMap() != null && linkOptions.getOptionsMap().get("target") == null) {
            linkOptions.add("target", "_blank");
          }
        }
      }
    }
  }
  
  @Override
  public void clean() {
    super.clean();
    data = null;
    image = null;
    titleTag = "div";
    linkParams = null;
    template = CardDataTag.DEFAULT_TEMPLATE;
  }

  public Object getData() {
    return data;
  }

  public void setData(Object data) {
    this.data = data;
  }

  /**
   * Returns null for non-Data objects; an explicit image takes precedence over the data's own
   * image.
   */
  protected String getDataImage(String lang, boolean includeDefault) {
    String srcImage = null;
    if (getData() instanceof Data) {
      if (Util.notEmpty(getImage())) {
        srcImage = getImage();
      } else {
        srcImage = getDataImage((Data) data, lang, includeDefault);
      }
    }
    return srcImage;
  }
  
  private String getCardTemplate() {
    return Util.notEmpty(getTemplate()) ? getTemplate() : DEFAULT_TEMPLATE;
  }
  
  public String getImage() {
    return image;
  }

  public void setImage(String image) {
    this.image = image;
  }
  
  public String getTemplate() {
    return template;
  }

  public void setTemplate(String template) {
    this.template = template;
  }

  /**
   * Falls back in order: the data's own image, then the channel-relative path of a local file
   * document's file, then the jcms.card property, and finally an empty string when there is no
   * Channel.
   */
  private static String getDataImage(Data data, String lang, boolean includeDefault) {

    String dataImage = data.getDataImage(lang, includeDefault);
    if (Util.notEmpty(dataImage)) {
      return dataImage;
    } else if (data instanceof FileDocument) {
      FileDocument fd = (FileDocument) data;
      // Remote documents skip the file step and fall through to the jcms.card default.
      if (!fd.isRemote()) {
        File file = fd.getFile();
        if (Channel.getChannel() != null) {
          return Channel.getChannel().getRelativePath(file);
        }
      }
    }
    
    if (Channel.getChannel() != null) {
      return Channel.getChannel().getProperty(DEFAULT_CARD_IMAGE_SRC_PROP, "");
    }
    return "";
  }
  
  public Map<String, String[]> getLinkParams() {
    return linkParams;
  }
  
  public void setLinkParams(Map<String, String[]> linkParams) {
    this.linkParams = linkParams;
  }
  
  public void setTitleTag(String titleTag) {
    this.titleTag = titleTag;
  }
}
