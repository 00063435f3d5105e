package com.daldator.jcms.db;

import org.hibernate.cfg.ImprovedNamingStrategy;

/**
 * {@link ImprovedNamingStrategy} to ensure the generated column names are uppercase and prefixed with {@link #COLUMN_PREFIX}
 */
public class JcmsHibernateNamingStrategy extends ImprovedNamingStrategy {

  public static final String REVISION      = "$Revision: 63347 $";

  public static final String COLUMN_PREFIX = "J_";

  /* (non-Javadoc)
   * @see org.hibernate.cfg.ImprovedNamingStrategy#propertyToColumnName(java.lang.String)
   */
  @Override
  public String propertyToColumnName(String propertyName) {
    return COLUMN_PREFIX + super.propertyToColumnName(propertyName).toUpperCase();
  }

  /* (non-Javadoc)
   * @see org.hibernate.cfg.ImprovedNamingStrategy#columnName(java.lang.String)
   */
  @Override
  public String columnName(String columnName) {
    // An explicit name gets the prefix only when it does not already start with "J_". "myCol"
    // becomes "J_MY_COL".
    columnName = super.columnName(columnName);
    if (!columnName.toUpperCase().startsWith(COLUMN_PREFIX)) columnName = COLUMN_PREFIX + columnName;
    return columnName.toUpperCase();
  }

}
