package com.daldator.jcms.categorybrowser;

import com.daldator.util.Util;

import java.util.Comparator;

/**
 * Comparator on a CategoryBrowserMenuItem
 * Order on its order field, then on its label and finally on its key to make comparison compatible with equals()
 */
class CategoryBrowserMenuItemComparator implements Comparator<CategoryBrowserMenuItem> {

  private CategoryBrowserContext ctx;

  public CategoryBrowserMenuItemComparator(CategoryBrowserContext ctx) {
    this.ctx = ctx;
  }

  /**
   * Orders by ascending order, then by label with accents removed and case ignored, then by key.
   * Null items, labels and keys sort first.
   */
  @Override
  public int compare(CategoryBrowserMenuItem o1, CategoryBrowserMenuItem o2) {

    if (o1 == null) {
      return o2 == null ? 0 : -1;
    }
    if (o2 == null) {
      return 1;
    }

    // Let's order on the order field
    if (o1.getOrder() < o2.getOrder()) {
      return -1;
    }
    if (o1.getOrder() > o2.getOrder()) {
      return 1;
    }
    
    // They have the same order : Let's order on the label
    String label1 = o1.getCategoryBrowser().getLabel(ctx);
    String label2 = o2.getCategoryBrowser().getLabel(ctx);

    if (label1 == null) {
      return label2 == null ? 0 : -1;
    }
    if (label2 == null) {
      return 1;
    }

    int c = Util.unaccentuate(label1).compareToIgnoreCase(Util.unaccentuate(label2));
    if (c != 0) {
      return c;
    }
    
    // Lastly, we order on the key (mandatory to be compatible with equals())
    String key1 = o1.getKey();
    String key2 = o2.getKey();

    if (key1 == null) {
      return key2 == null ? 0 : -1;
    }
    if (key2 == null) {
      return 1;
    }

    return key1.compareTo(key2);
  }

}
