package com.daldator.jcms.wysiwyg.image;

import com.daldator.jcms.FileDocument;
import com.daldator.jcms.uicomponent.image.ResponsiveImageRenderer;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.jsoup.nodes.Element;

/**
 * Renders the images of the wysiwyg contents as responsive images: the "srcset" attribute lists a
 * thumbnail of the image for each configured width smaller than the image, plus the image itself,
 * and the "sizes" attribute tells the browser the width at which the image is displayed.
 * <p>
 * The widths come from the property "wysiwyg.responsive-image.srcset-attr.width-list". Without
 * widths, or for a document which is not a web image, the image is left unchanged.
 */
public class WysiwygResponsiveImageRenderer implements ResponsiveImageRenderer {

  private List<Integer> responsiveImagesSrcsetWidthList = Collections.emptyList();

  /**
   * @param widthList the widths of the thumbnails listed in "srcset"; null for none
   */
  public void setResponsiveImagesSrcsetWidthList(List<Integer> widthList) {
    this.responsiveImagesSrcsetWidthList = widthList == null ? Collections.<Integer>emptyList() : widthList;
  }

  /**
   * Adds the "srcset" and "sizes" attributes to the given image.
   *
   * @param image the JSoup element representing the HTML image
   * @param doc the source image
   * @param maxWidth the width at which the image is displayed, 0 or less when not given
   * @param maxHeight the height at which the image is displayed, 0 or less when not given
   */
  @Override
  public void render(Element image, FileDocument doc, int maxWidth, int maxHeight) {
    if (image == null || doc == null || Util.isEmpty(responsiveImagesSrcsetWidthList) || !doc.isWebImage()) {
      return;
    }

    long docWidth = doc.getWidth();
    long docHeight = doc.getHeight();

    List<String> srcset = new ArrayList<>();
    List<Integer> widths = new ArrayList<>(responsiveImagesSrcsetWidthList);
    widths.removeAll(Collections.singleton(null));
    for (Integer width : new TreeSet<>(widths)) {
      // No thumbnail larger than the image itself: the image is listed below.
      if (width <= 0 || (docWidth > 0 && width >= docWidth)) {
        continue;
      }
      // Keep the ratio of the image; with an unknown size the thumbnail fits in a square.
      int height = docWidth > 0 && docHeight > 0 ? (int) Math.max(1, docHeight * width / docWidth) : width;
      String thumbnail = doc.getThumbnail(width, height);
      if (thumbnail != null) {
        srcset.add(thumbnail + " " + width + "w");
      }
    }

    // No thumbnail could be made: the image keeps its single source.
    if (srcset.isEmpty()) {
      return;
    }
    if (docWidth > 0) {
      srcset.add(doc.getDownloadUrl() + " " + docWidth + "w");
    }

    image.attr(IMAGE_SRCSET_ATTR_NAME, Util.join(srcset, IMAGE_SRCSET_ATTR_VALUES_SEPARATOR));

    // The image is displayed at most at its given width, else at the full width of the viewport.
    if (maxWidth > 0) {
      image.attr(IMAGE_SIZES_ATTR_NAME, "(max-width: " + maxWidth + "px) 100vw" + IMAGE_SIZES_ATTR_VALUES_SEPARATOR + maxWidth + "px");
    } else {
      image.attr(IMAGE_SIZES_ATTR_NAME, "100vw");
    }
  }

}
