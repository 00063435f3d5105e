/*
 * Small replacement for the Restlet 1.1 API, written for this project:
 * org.restlet.data.ClientInfo, what a call tells of its client: its address and the media types
 * it accepts (its "Accept" header), used for content negotiation.
 */
package org.restlet.data;

import java.util.List;

import org.restlet.resource.Variant;

public class ClientInfo {

  private String address;
  private String accept;

  /** The client's IP address. */
  public String getAddress() {
    return address;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  /** Sets the "Accept" header of the call (null when it had none). */
  public void setAccept(String accept) {
    this.accept = accept;
  }

  /**
   * The variant whose media type the client accepts with the highest quality; the first such
   * variant on a tie. With no "Accept" header every variant is acceptable, so the first one wins.
   * Returns null when the list is empty or the client accepts none of the variants. Languages are
   * not negotiated: defaultLanguage is not used.
   */
  public Variant getPreferredVariant(List<Variant> variants, String defaultLanguage) {
    Variant best = null;
    float bestQuality = 0f;
    if (variants == null) {
      return null;
    }
    for (Variant variant : variants) {
      float quality = getQuality(variant.getMediaType());
      if (quality > bestQuality) {
        best = variant;
        bestQuality = quality;
      }
    }
    return best;
  }

  /**
   * The quality (0 to 1) that the "Accept" header gives to a media type: the one of the most
   * specific range that covers it.
   */
  float getQuality(MediaType type) {
    if (accept == null || accept.trim().isEmpty()) {
      return 1f;
    }
    if (type == null) {
      return 0f;
    }
    float quality = 0f;
    int bestSpecificity = -1;
    for (String item : accept.split(",")) {
      MediaType range = MediaType.valueOf(item);
      if (range == null || !range.includes(type)) {
        continue;
      }
      int specificity = "*".equals(range.getMainType()) ? 0 : "*".equals(range.getSubType()) ? 1 : 2;
      if (specificity > bestSpecificity) {
        bestSpecificity = specificity;
        quality = parseQuality(range.getParameter("q"));
      }
    }
    return quality;
  }

  private static float parseQuality(String q) {
    if (q == null) {
      return 1f;
    }
    try {
      return Math.max(0f, Math.min(1f, Float.parseFloat(q)));
    } catch (NumberFormatException e) {
      return 1f;
    }
  }
}
