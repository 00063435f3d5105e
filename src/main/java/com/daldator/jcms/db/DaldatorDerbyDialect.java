package com.daldator.jcms.db;

import java.sql.Types;

import org.hibernate.dialect.DerbyDialect;

/**
 * Derby Dialect for Daldator.
 * <p>
 * <i>Note: This Dialect maps the {@code CLOB} JDBC type to the Derby {@code clob} column type.</i>
 * </p>
 */
public class DaldatorDerbyDialect extends DerbyDialect {

  /**
   * Constructor.
   */
  public DaldatorDerbyDialect() {
    super();
    // Called after super() so this mapping replaces DerbyDialect's CLOB column type.
    registerColumnType(Types.CLOB, "clob");
  }
}
