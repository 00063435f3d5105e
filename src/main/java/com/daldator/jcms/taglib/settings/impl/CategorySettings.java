package com.daldator.jcms.taglib.settings.impl;

import com.daldator.jcms.taglib.settings.AbstractCategorySettings;

public class CategorySettings extends AbstractCategorySettings<CategorySettings> {

  /**
   * The plain list display is the default. Call tree() to get a tree view.
   */
  public CategorySettings() {
    addOption("tree", false);
  }

  @Override
  protected CategorySettings getThis() {
    return this;
  }

  /**
   * Display the categories in a tree view.
   * 
   * @return a new instance of {@link CategoryTreeSettings} merged with the current settings.
   */
  public CategoryTreeSettings tree() {
    // Returns a separate settings object, so this one keeps tree false. tree and search are set
    // after merge so that they override the merged tree option.
    CategoryTreeSettings settingsCopy = new CategoryTreeSettings();
    settingsCopy.merge(this);
    settingsCopy.addOption("tree", true);
    settingsCopy.addOption("search", true);
    return settingsCopy;
  }
}
