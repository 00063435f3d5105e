/*
 * Builds the field entry for the title field every type has. The label map and the multilingual
 * and searchable flags come from the channel's TypeEntry for the class, or are null and false when
 * there is none; the name, editor and required flag are always the same.
 */
package com.daldator.jcms;

/**
 * TypeFieldEntry defining the fixed 'title' field available for all data
 *
 */
public class TitleTypeFieldEntry extends TypeFieldEntry {

  public TitleTypeFieldEntry(Class clazz) {
    TypeEntry te = Channel.getChannel().getTypeEntry(clazz);

    this.labelMap = te == null ? null : te.getTitleLabelMap();
    this.fieldML = te == null ? false : te.isTitleML();
    this.isSearchable = te == null ? false : te.isTitleSearchable();

    // Fixed information
    name          = "title";
    nameCap       = "Title";
    isRequired    = true;
    editor        = "textfield";
    isTypeScalar  = true;
    escapeHtml    = true;

    resolveControlSettings();

    initDefault();
  }

}
