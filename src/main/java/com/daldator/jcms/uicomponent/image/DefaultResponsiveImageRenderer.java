package com.daldator.jcms.uicomponent.image;

import com.daldator.jcms.FileDocument;

import org.jsoup.nodes.Element;

/**
 * A default implementation of the {@link ResponsiveImageRenderer} which leaves the image unchanged.
 * 
 *
 */
public class DefaultResponsiveImageRenderer implements ResponsiveImageRenderer {

  /**
   * Does nothing: the image element is left as it is.
   * 
   * @param image the JSoup element representing the HTML image
   * @param doc the source image to use
   * @param maxWidth the maximum width the image should respect. -1 means the image can be set to its source dimension
   * @param maxHeight  the maximum height the image should respect. -1 means the image can be set to its source dimension
   */
  @Override
  public void render(Element image, FileDocument doc, int maxWidth, int maxHeight) {
  }
}
