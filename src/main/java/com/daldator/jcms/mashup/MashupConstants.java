/*
 * Holds the names used in the mashup XML: a dataset of data elements with field names (name,
 * class, item, entry, key, value), a fileset of file elements with their own names (mtime, size,
 * id and others), and a related tag. Classes that implement this interface, such as MashupUtil,
 * can use these constants without qualifying them.
 */
package com.daldator.jcms.mashup;

/**
 * Constants used by Mashup feature
 */
public interface MashupConstants {
  public static final String REVISION                 = "$Revision: 23874 $";

  /*
   * XML Tags
   */
  public static final String DATASET_TAG              = "dataset";

  public static final String DATA_TAG                 = "data";

  public static final String FIELD_TAG                = "field";

  public static final String FIELD_NAME               = "name";

  public static final String FIELD_CLASS              = "class";

  public static final String FIELD_ITEM               = "item";

  public static final String FIELD_ENTRY              = "entry";

  public static final String FIELD_KEY                = "key";

  public static final String FIELD_VALUE              = "value";

  public static final String FILESET_TAG              = "fileset";

  public static final String FILE_TAG                 = "file";

  public static final String FILE_MTIME               = "mtime";

  public static final String FILE_SIZE                = "size";

  public static final String FILE_TICKET              = "ticket";

  public static final String FILE_ID                  = "id";

  /**
   * Same string as FIELD_TAG; which constant is meant depends only on whether the code is handling
   * a data field or a file.
   */
  public static final String FILE_FIELD               = "field";

  public static final String RELATED_TAG              = "related";
}
