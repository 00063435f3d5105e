/*
 * Base link item whose label, icon, position and dividers come from channel properties named by
 * the context's prefix followed by its key. For prefix "menu." and key "edit", the icon is read
 * from "menu.edit.icon", the index from "menu.edit.index" and the label from "menu.edit".
 * Subclasses override getUrl, getHtml, the CSS and the attributes. getButton reads these getters,
 * so an override also changes the built Button.
 */
package com.daldator.jcms.uicomponent.linkitems;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.uicomponent.Button;

import java.util.Objects;

public abstract class AbstractUILinkItem implements UILinkItem {

  /**
   * UILinkItemsManager skips property keys ending with these suffixes when it collects item
   * classes, so a new suffix must also be added there.
   */
  public static final String ICON_PROP_SUFFIX = ".icon";
  public static final String INDEX_PROP_SUFFIX = ".index";
  public static final String HAS_DIVIDER_BEFORE_PROP_SUFFIX = ".has-divider-before";
  public static final String HAS_DIVIDER_AFTER_PROP_SUFFIX = ".has-divider-after";

  protected Channel           channel        = Channel.getChannel();
  protected UILinkItemsContext ctx;

  public AbstractUILinkItem(UILinkItemsContext ctx) {
    // Every getter reads the context, so a null context is rejected here.
    Objects.requireNonNull(ctx);
    this.ctx = ctx;
  }

  @Override
  public boolean accept() {
    // UILinkItemsUtils passes this result to the policy filters as their starting value.
    return true;
  }

  @Override
  public String getIcon() {
    return channel.getProperty(ctx.getPrefix() + ctx.getKey() + ICON_PROP_SUFFIX);
  }

  @Override
  public String getUrl() {
    return null;
  }

  @Override
  public String getHtml() {
    return null;
  }

  @Override
  public String getLinkCss() {
    return "";
  }

  @Override
  public String getWrapperCss() {
    // Key "edit" gives "ui-item-edit".
    return "ui-item-" + ctx.getKey();
  }

  @Override
  public String getLinkAttributes() {
    return "";
  }

  /**
   * Without a JSP context the item counts as anonymous instead of failing.
   */
  public boolean isLogged() {
    if(ctx.getJcmsContext() == null) {
      return false;
    }
    return ctx.getJcmsContext().isLogged();
  }

  public Member getLoggedMember() {
    if(ctx.getJcmsContext() == null) {
      return null;
    }
    return ctx.getJcmsContext().getLoggedMember();
  }

  @Override
  public String getLabel() {
    // Without a JSP context the channel's default language is used.
    String lang = ctx.getJcmsContext() == null ? channel.getDefaultLanguage() : ctx.getJcmsContext().getUserLang();
    return JcmsUtil.glp(lang, ctx.getPrefix() + ctx.getKey());
  }

  @Override
  public int getIndex() {
    // A missing property gives 100, so unconfigured items sort after any item with a lower
    // configured index.
    return channel.getIntegerProperty(ctx.getPrefix() + ctx.getKey() + INDEX_PROP_SUFFIX, 100);
  }

  @Override
  public boolean hasDividerBefore() {
    return channel.getBooleanProperty(ctx.getPrefix() + ctx.getKey() + HAS_DIVIDER_BEFORE_PROP_SUFFIX, false);
  }

  @Override
  public boolean hasDividerAfter() {
    return channel.getBooleanProperty(ctx.getPrefix() + ctx.getKey() + HAS_DIVIDER_AFTER_PROP_SUFFIX, false);
  }

  @Override
  public Button getButton() {
    // The button is built from the overridable getters, so subclasses change it by overriding them
    // rather than this method.
    return new Button.ButtonBuilder().url(getUrl())
        .label(getLabel())
        .icon(getIcon())
        .css(getLinkCss())
        .htmlAttributes(getLinkAttributes())
        .build();
  }

}
