package com.daldator.jcms.uicomponent.image;

import com.daldator.jcms.FileDocument;

import org.jsoup.nodes.Element;

/**
 * A process that can takes an {@link Element} representing an HTML image and FileDocument, and process it in order
 * to render its inner responsive version. 
 * 
 * 
 *
 */
public interface ResponsiveImageRenderer {

  /**
   * Handles responsiveness mechanism
   * @param image
   * @param doc
   * @param maxWidth
   * @param maxHeight
   */
  public void render(Element image, FileDocument doc, int maxWidth, int maxHeight);

  /**
   * Name of the "srcset" attribute
   */
  public static final String IMAGE_SRCSET_ATTR_NAME = "srcset";

  /**
   * Separator between "srcset" attributes values
   */
  public static final String IMAGE_SRCSET_ATTR_VALUES_SEPARATOR = ", ";

  /**
   * Name of the "sizes" attribute
   */
  public static final String IMAGE_SIZES_ATTR_NAME = "sizes";

  /**
   * Separator between "sizes" attributes values
   */
  public static final String IMAGE_SIZES_ATTR_VALUES_SEPARATOR = ", ";


}
