/*
 * Holds a set of display options as nullable boxed values that SlickManager turns into a JSON
 * object, with one key per non-null getter. Because that serialization skips nulls, any option
 * left unset is absent from the output rather than written as false, zero or empty.
 */
package com.daldator.jcms.slick;

public class SlickConfiguration {
  
  /**
   * Boxed Boolean, not boolean, so that null can mean not set and the key is left out of the JSON.
   */
  private Boolean accessibility;
  private Boolean adaptiveHeight;
  private Boolean autoplay;
  /**
   * Integer rather than int for the same reason: an unset value is null and omitted, while 0 is
   * written as 0.
   */
  private Integer autoplaySpeed;
  private Boolean arrows;
  /**
   * String options are kept as given and written to JSON unchanged; no format is checked here.
   */
  private String asNavFor;
  private String appendArrows;
  private String appendDots;
  private String prevArrow;
  private String nextArrow;
  private Boolean centerMode;
  private String centerPadding;
  private String cssEase;
  private Boolean dots;
  private String dotsClass;
  private Boolean draggable;
  private Boolean fade;
  private Boolean focusOnSelect;
  private String easing;
  private Integer edgeFriction;
  private Boolean infinite;
  private Integer initialSlide;
  private String lazyLoad;
  private Boolean mobileFirst;
  private Boolean pauseOnFocus;
  private Boolean pauseOnHover;
  private Boolean pauseOnDotsHover;
  private String respondTo;
  private Integer rows;
  private Integer slidesPerRow;
  private Integer slidesToShow;
  private Integer slidesToScroll;
  private Integer speed;
  private Boolean swipe;
  private Boolean swipeToSlide;
  private Boolean touchMove;
  private Integer touchThreshold;
  private Boolean useCSS;
  private Boolean useTransform;
  private Boolean variableWidth;
  private Boolean vertical;
  private Boolean verticalSwiping;
  private Boolean rtl;
  private Boolean waitForAnimate;
  private Integer zIndex;
  
  /**
   * Each getter's name gives the JSON key through Jackson's bean naming, so renaming a getter
   * changes the key in the output.
   */
  public Boolean getAccessibility() {
    return accessibility;
  }

  
  /**
   * Setters store the value as is; passing null removes the option from the JSON again.
   */
  public void setAccessibility(Boolean accessibility) {
    this.accessibility = accessibility;
  }

  
  public Boolean getAdaptiveHeight() {
    return adaptiveHeight;
  }

  
  public void setAdaptiveHeight(Boolean adaptiveHeight) {
    this.adaptiveHeight = adaptiveHeight;
  }

  
  public Boolean getAutoplay() {
    return autoplay;
  }

  
  public void setAutoplay(Boolean autoplay) {
    this.autoplay = autoplay;
  }

  
  public Integer getAutoplaySpeed() {
    return autoplaySpeed;
  }

  
  public void setAutoplaySpeed(Integer autoplaySpeed) {
    this.autoplaySpeed = autoplaySpeed;
  }

  
  public Boolean getArrows() {
    return arrows;
  }

  
  public void setArrows(Boolean arrows) {
    this.arrows = arrows;
  }

  
  public String getAsNavFor() {
    return asNavFor;
  }

  
  public void setAsNavFor(String asNavFor) {
    this.asNavFor = asNavFor;
  }

  
  public String getAppendArrows() {
    return appendArrows;
  }

  
  public void setAppendArrows(String appendArrows) {
    this.appendArrows = appendArrows;
  }

  
  public String getAppendDots() {
    return appendDots;
  }

  
  public void setAppendDots(String appendDots) {
    this.appendDots = appendDots;
  }

  
  public String getPrevArrow() {
    return prevArrow;
  }

  
  public void setPrevArrow(String prevArrow) {
    this.prevArrow = prevArrow;
  }

  
  public String getNextArrow() {
    return nextArrow;
  }

  
  public void setNextArrow(String nextArrow) {
    this.nextArrow = nextArrow;
  }

  
  public Boolean getCenterMode() {
    return centerMode;
  }

  
  public void setCenterMode(Boolean centerMode) {
    this.centerMode = centerMode;
  }

  
  public String getCenterPadding() {
    return centerPadding;
  }

  
  public void setCenterPadding(String centerPadding) {
    this.centerPadding = centerPadding;
  }

  
  public String getCssEase() {
    return cssEase;
  }

  
  public void setCssEase(String cssEase) {
    this.cssEase = cssEase;
  }

  
  public Boolean getDots() {
    return dots;
  }

  
  public void setDots(Boolean dots) {
    this.dots = dots;
  }

  
  public String getDotsClass() {
    return dotsClass;
  }

  
  public void setDotsClass(String dotsClass) {
    this.dotsClass = dotsClass;
  }

  
  public Boolean getDraggable() {
    return draggable;
  }

  
  public void setDraggable(Boolean draggable) {
    this.draggable = draggable;
  }

  
  public Boolean getFade() {
    return fade;
  }

  
  public void setFade(Boolean fade) {
    this.fade = fade;
  }

  
  public Boolean getFocusOnSelect() {
    return focusOnSelect;
  }

  
  public void setFocusOnSelect(Boolean focusOnSelect) {
    this.focusOnSelect = focusOnSelect;
  }

  
  public String getEasing() {
    return easing;
  }

  
  public void setEasing(String easing) {
    this.easing = easing;
  }

  
  public Integer getEdgeFriction() {
    return edgeFriction;
  }

  
  public void setEdgeFriction(Integer edgeFriction) {
    this.edgeFriction = edgeFriction;
  }

  
  public Boolean getInfinite() {
    return infinite;
  }

  
  public void setInfinite(Boolean infinite) {
    this.infinite = infinite;
  }

  
  public Integer getInitialSlide() {
    return initialSlide;
  }

  
  public void setInitialSlide(Integer initialSlide) {
    this.initialSlide = initialSlide;
  }

  
  public String getLazyLoad() {
    return lazyLoad;
  }

  
  public void setLazyLoad(String lazyLoad) {
    this.lazyLoad = lazyLoad;
  }

  
  public Boolean getMobileFirst() {
    return mobileFirst;
  }

  
  public void setMobileFirst(Boolean mobileFirst) {
    this.mobileFirst = mobileFirst;
  }

  
  public Boolean getPauseOnFocus() {
    return pauseOnFocus;
  }

  
  public void setPauseOnFocus(Boolean pauseOnFocus) {
    this.pauseOnFocus = pauseOnFocus;
  }

  
  public Boolean getPauseOnHover() {
    return pauseOnHover;
  }

  
  public void setPauseOnHover(Boolean pauseOnHover) {
    this.pauseOnHover = pauseOnHover;
  }

  
  public Boolean getPauseOnDotsHover() {
    return pauseOnDotsHover;
  }

  
  public void setPauseOnDotsHover(Boolean pauseOnDotsHover) {
    this.pauseOnDotsHover = pauseOnDotsHover;
  }

  
  public String getRespondTo() {
    return respondTo;
  }

  
  public void setRespondTo(String respondTo) {
    this.respondTo = respondTo;
  }

  
  public Integer getRows() {
    return rows;
  }

  
  public void setRows(Integer rows) {
    this.rows = rows;
  }

  
  public Integer getSlidesPerRow() {
    return slidesPerRow;
  }

  
  public void setSlidesPerRow(Integer slidesPerRow) {
    this.slidesPerRow = slidesPerRow;
  }

  
  public Integer getSlidesToShow() {
    return slidesToShow;
  }

  
  public void setSlidesToShow(Integer slidesToShow) {
    this.slidesToShow = slidesToShow;
  }

  
  public Integer getSlidesToScroll() {
    return slidesToScroll;
  }

  
  public void setSlidesToScroll(Integer slidesToScroll) {
    this.slidesToScroll = slidesToScroll;
  }

  
  public Integer getSpeed() {
    return speed;
  }

  
  public void setSpeed(Integer speed) {
    this.speed = speed;
  }

  
  public Boolean getSwipe() {
    return swipe;
  }

  
  public void setSwipe(Boolean swipe) {
    this.swipe = swipe;
  }

  
  public Boolean getSwipeToSlide() {
    return swipeToSlide;
  }

  
  public void setSwipeToSlide(Boolean swipeToSlide) {
    this.swipeToSlide = swipeToSlide;
  }

  
  public Boolean getTouchMove() {
    return touchMove;
  }

  
  public void setTouchMove(Boolean touchMove) {
    this.touchMove = touchMove;
  }

  
  public Integer getTouchThreshold() {
    return touchThreshold;
  }

  
  public void setTouchThreshold(Integer touchThreshold) {
    this.touchThreshold = touchThreshold;
  }

  
  /**
   * Jackson lowercases only the leading capital of the name after "get", so this getter yields the
   * key useCSS.
   */
  public Boolean getUseCSS() {
    return useCSS;
  }

  
  public void setUseCSS(Boolean useCSS) {
    this.useCSS = useCSS;
  }

  
  public Boolean getUseTransform() {
    return useTransform;
  }

  
  public void setUseTransform(Boolean useTransform) {
    this.useTransform = useTransform;
  }

  
  public Boolean getVariableWidth() {
    return variableWidth;
  }

  
  public void setVariableWidth(Boolean variableWidth) {
    this.variableWidth = variableWidth;
  }

  
  public Boolean getVertical() {
    return vertical;
  }

  
  public void setVertical(Boolean vertical) {
    this.vertical = vertical;
  }

  
  public Boolean getVerticalSwiping() {
    return verticalSwiping;
  }

  
  public void setVerticalSwiping(Boolean verticalSwiping) {
    this.verticalSwiping = verticalSwiping;
  }

  
  public Boolean getRtl() {
    return rtl;
  }

  
  public void setRtl(Boolean rtl) {
    this.rtl = rtl;
  }

  
  public Boolean getWaitForAnimate() {
    return waitForAnimate;
  }

  
  public void setWaitForAnimate(Boolean waitForAnimate) {
    this.waitForAnimate = waitForAnimate;
  }

  
  /**
   * The lowercase letter after "get" keeps the derived key as zIndex; a getter named getZIndex
   * would produce a different key.
   */
  public Integer getzIndex() {
    return zIndex;
  }

  
  public void setzIndex(Integer zIndex) {
    this.zIndex = zIndex;
  }

}
