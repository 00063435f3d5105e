package com.daldator.jcms.trash;

/**
 * Keys and attribute names shared by the trash handler, the trash manager and publication
 * operations.
 */
public interface TrashConstants {

  /** Key used to save the pstatus value of the publication before its first trash operation happened on it. */
  public static final String EXTRADBDATA_PUBLICATION_PSTATUS_BEFORE_TRASH = "trash.pstatus-before-trash";

  /** Attribute set within {@link PublicationOperation} to indicate that the operation is a Trash operation. */
  public static final String IS_TRASH_OPERATION = "trash.is-from-perform-trash";

  /** Attribute set within {@link PublicationOperation} to indicate that the operation is an Untrash operation. */
  public static final String IS_UNTRASH_OPERATION = "trash.is-from-perform-untrash";

  /** Attribute set within {@link PublicationOperation} to indicate that the operation is on a child of a trashed publication */
  public static final String PARENT_PUBLICATION = "trash.parent-publication";

  /** Identify internal queryHanler to avoid infinite loop between events listeners. */
  public static final String TRASH_QUERY = TrashAppHandler.class.getName() + ".TRASH_QUERY";

}
