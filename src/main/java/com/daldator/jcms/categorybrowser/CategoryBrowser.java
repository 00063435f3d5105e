package com.daldator.jcms.categorybrowser;

import com.daldator.jcms.uicomponent.Button;

/**
 * Interface to implement to create CategoryBrowser.
 * <p>
 * Classes implementing this interface must declare a PUBLIC NO-ARG CONSTRUCTOR
 * <p>
 * To declare your CategoryBrowser in channel.properties:
 *
 * <pre>
 * category.category-browser.<uniqueKey>.class=foo.bar.MyCategoryBrowser
 * </pre>
 */
public interface CategoryBrowser {

  /**
   * Indicates whether this browser is available.
   *
   * @param ctx context used to compute the url
   * @return <code>true</code> if this browser is available for the specified context
   *         <code>false</code> otherwise.
   */
  public boolean accept(CategoryBrowserContext ctx);

  /**
   * @return The url of this CategoryBrowser
   * @param ctx describes the category/publication on which the CategoryBrowser is applied
   */
  public String getUrl(CategoryBrowserContext ctx);

  /**
   * Compute the label of the browser link or button.
   *
   * @return the internationalized label of this CategoryBrowser
   * @param ctx context used to compute the category
   */
  public String getLabel(CategoryBrowserContext ctx);

  /**
   * Compute the icon of the browser link or button.
   *
   * @return the icon key of this CategoryBrowser
   * @param ctx context used to compute the category
   */
  public String getIcon(CategoryBrowserContext ctx);

  /**
   * Compute the CSS classes of the browser link (useful to add icon, specific display).
   *
   * @return CSS classes that will be set as attribute <tt>class</tt> of the button
   */
  public default String getLinkCss() {
    // An empty string means the button gets no extra CSS classes.
    return "";
  }

  /**
   * @return HTML attributes for the link
   */
  public default String getLinkAttributes() {
    // An empty string means the link gets no extra HTML attributes.
    return "";
  }

  /**
   * Indicate whether this browser will be displayed exclusively.
   *
   * @return <code>true</code> if this browser needs to be displayed exclusively
   *         <code>false</code> otherwise.
   */
  public default boolean isExclusive(CategoryBrowserContext ctx) {
    // If any accepted browser returns true, CategoryBrowserManager drops every non-exclusive
    // browser for that context.
    return false;
  }

  /**
   * @return The {@link Button} to render the browser.
   * @param ctx describes the category/publication on which the CategoryBrowser is applied
   */
  public default Button getButton(CategoryBrowserContext ctx) {
    // Label, URL and icon depend on the context, but CSS and attributes come from the context-free
    // methods. Overriding any of these changes the button.
    return new Button.ButtonBuilder().label(getLabel(ctx))
                                     .url(getUrl(ctx))
                                     .htmlAttributes(getLinkAttributes())
                                     .css(getLinkCss())
                                     .icon(getIcon(ctx))
                                     .build();
  }
}
