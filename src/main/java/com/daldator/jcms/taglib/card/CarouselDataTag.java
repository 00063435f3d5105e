package com.daldator.jcms.taglib.card;

import java.util.Map;

import javax.servlet.jsp.JspException;

/**
 * <code>CarouselDataTag</code> extends CardsDataTag and add carousel properties.
 */
public class CarouselDataTag extends CardsDataTag {

  private static final long serialVersionUID = 1L;

  /**
   * Gives "cardsdata.carousel".
   */
  public static final String DEFAULT_CAROUSEL_COLLECTION_RESOURCE = CardsDataTag.DEFAULT_CARD_COLLECTION_RESOURCE_PREFIX
      + CardsDisplayMode.CAROUSEL.toString();

  /**
   * Property for the default thumbnail size (width)
   */
  public static final String THUMBNAIL_DEFAULT_WIDTH_PROP = "jcms.cards.data-carousel.default-thumbnail-width";

  /**
   * Property for the default thumbnail size (height)
   */
  public static final String THUMBNAIL_DEFAULT_HEIGHT_PROP = "jcms.cards.data-carousel.default-thumbnail-height";

  /**
   * Default thumbnail size (width)
   */
  public static final int THUMBNAIL_DEFAUT_WIDTH = 1600;

  /**
   * Default thumbnail size (height)
   */
  public static final int THUMBNAIL_DEFAUT_HEIGHT = 900;

  /**
   * Auto-play speed in milliseconds. 0 is also the value restored by clean().
   */
  private long autoplayCarousel = 0;

  private boolean arrows = true;

  private boolean dots = true;

  private boolean showTitle = true;

  private boolean showDate = true;

  private boolean showAuthor = true;

  /**
   * Not range-checked. Any int, including 0 or a negative number, goes to the resource as given.
   */
  private int slidesToShow = 1;

  /**
   * Resets the carousel options after the parent reset, so a reused instance starts from these
   * values.
   */
  @Override
  public void clean() {
    super.clean();
    autoplayCarousel = 0;
    arrows = true;
    dots = true;
    showTitle = true;
    showDate = true;
    showAuthor = true;
    slidesToShow = 1;
  }

  /**
   * The keys are read by name in the carousel resource. The long and int values are boxed.
   */
  @Override
  public void setContext(Map<String, Object> map, String uid) {
    super.setContext(map, uid);
    map.put("autoplayCarousel", autoplayCarousel);
    map.put("arrows", arrows);
    map.put("dots", dots);
    map.put("showTitle", showTitle);
    map.put("showDate", showDate);
    map.put("showAuthor", showAuthor);
    map.put("slidesToShow", slidesToShow);
  }

  /**
   * The carousel resource is used whatever the mode. It is set before super.doStartTag() so the
   * CardsDataTag and CardsTag defaults leave it in place.
   */
  @Override
  public int doStartTag() throws JspException {

    if (collection != null && collection.size() > 0) {
      internalIterator = collection.iterator();
    }

    if (getResource() == null) {
      setResource(DEFAULT_CAROUSEL_COLLECTION_RESOURCE);
    }

    if (internalIterator != null) {
      processIteration();
    }

    return super.doStartTag();
  }

  /**
   * @return The carousel auto-play speed (in msec)
   */
  public long getAutoplayCarousel() {
    return autoplayCarousel;
  }

  /**
   * @param autoplayCarousel Auto-play speed in msec
   */
  public void setAutoplayCarousel(long autoplayCarousel) {
    this.autoplayCarousel = autoplayCarousel;
  }

  /**
   * @return Whether to display the default navigation arrows
   */
  public boolean getArrows() {
    return arrows;
  }

  /**
   * @param arrows Whether to display the default navigation arrows
   */
  public void setArrows(boolean arrows) {
    this.arrows = arrows;
  }

  /**
   * @return Whether to display the dot helpers under the carousel
   */
  public boolean getDots() {
    return dots;
  }

  /**
   * @param dots Whether to display the dot helpers under the carousel
   */
  public void setDots(boolean dots) {
    this.dots = dots;
  }

  /**
   * @return Whether to display the title on slides
   */
  public boolean getShowTitle() {
    return showTitle;
  }

  public void setShowTitle(boolean showTitle) {
    this.showTitle = showTitle;
  }

  public int getSlidesToShow() {
    return slidesToShow;
  }

  /*
   * Sets max number of slides displayed. Default value is 1.
   */
  public void setSlidesToShow(int slidesToShow) {
    this.slidesToShow = slidesToShow;
  }

  /**
   * Whether to show the author in slides
   *
   * @param showAuthor Whether to show the author
   */
  public void setShowAuthor(boolean showAuthor) {
    this.showAuthor = showAuthor;
  }

  /**
   * Whether to show the date in slides
   *
   * @param showDate Whether to show the date
   */
  public void setShowDate(boolean showDate) {
    this.showDate = showDate;
  }
}
