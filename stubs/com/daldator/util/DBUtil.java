/*
 * Replacement, written for this project, for the maker's com.daldator.util library: connections
 * to the external data sources (JNDI) of the application and small queries on them.
 */
package com.daldator.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import org.apache.log4j.Logger;

import com.mchange.v2.c3p0.C3P0Registry;
import com.mchange.v2.c3p0.PooledDataSource;

public final class DBUtil {

  private static final Logger logger = Logger.getLogger(DBUtil.class);

  private static volatile Map<String, DataSource> dataSourceMap = Collections.emptyMap();

  private DBUtil() {
  }

  /**
   * Looks up the data sources of the given JNDI names (in "java:comp/env/" first); the ones that
   * cannot be found are logged and left out.
   */
  public static void initDataSourceMap(Set<String> names) {
    Map<String, DataSource> map = new TreeMap<String, DataSource>();
    if (names != null) {
      for (String name : names) {
        DataSource ds = lookup(name);
        if (ds != null) {
          map.put(name, ds);
        } else {
          logger.warn("Data source '" + name + "' cannot be found");
        }
      }
    }
    dataSourceMap = Collections.unmodifiableMap(map);
  }

  /** The external data sources, by name. */
  public static Map<String, DataSource> getDataSourceMap() {
    return dataSourceMap;
  }

  private static DataSource lookup(String name) {
    if (Util.isEmpty(name)) {
      return null;
    }
    try {
      InitialContext ctx = new InitialContext();
      try {
        return (DataSource) ctx.lookup("java:comp/env/" + name);
      } catch (NamingException ex) {
        return (DataSource) ctx.lookup(name);
      }
    } catch (NamingException | ClassCastException ex) {
      logger.debug("JNDI lookup of '" + name + "' failed", ex);
      return null;
    }
  }

  private static DataSource getDataSource(String name) {
    DataSource ds = name == null ? null : dataSourceMap.get(name);
    return ds != null ? ds : lookup(name);
  }

  /**
   * A connection to the named data source, or null when there is no such data source.
   */
  public static Connection getConnection(String name) throws SQLException {
    DataSource ds = getDataSource(name);
    return ds == null ? null : ds.getConnection();
  }

  /**
   * True when a connection to the named data source can be opened.
   */
  public static boolean checkDataSource(String name, boolean logErrors) {
    try (Connection connection = getConnection(name)) {
      return connection != null;
    } catch (SQLException ex) {
      if (logErrors) {
        logger.warn("Cannot connect to the data source " + name, ex);
      }
      return false;
    }
  }

  /** The product of the database at the JDBC URL, or null when it cannot be reached. */
  public static DatabaseInfo getDatabaseInfo(String url, String user, String password) {
    try (Connection connection = DriverManager.getConnection(url, user, password)) {
      return getDatabaseInfo(connection);
    } catch (SQLException ex) {
      logger.warn("Cannot read the database information of " + url, ex);
      return null;
    }
  }

  /** The product of the database of the named data source, or null. */
  public static DatabaseInfo getDatabaseInfo(String name, boolean logErrors) {
    try (Connection connection = getConnection(name)) {
      return connection == null ? null : getDatabaseInfo(connection);
    } catch (SQLException ex) {
      if (logErrors) {
        logger.warn("Cannot read the database information of " + name, ex);
      }
      return null;
    }
  }

  private static DatabaseInfo getDatabaseInfo(Connection connection) throws SQLException {
    DatabaseMetaData meta = connection.getMetaData();
    return new DatabaseInfo(meta.getDatabaseProductName(), meta.getDatabaseProductVersion());
  }

  /**
   * The value of column in the first row of table (ordered by orderBy when given) whose columns
   * whereColumns hold whereValues (exactly, or with SQL LIKE patterns when exactMatch is false);
   * null when there is none. Names are identifiers of the configuration; values are parameters.
   */
  public static Object getFirstValue(String dataSource, String column, String table, String orderBy, String[] whereColumns, String[] whereValues,
      boolean exactMatch) throws SQLException {
    StringBuilder sql = new StringBuilder("SELECT ").append(column).append(" FROM ").append(table);
    for (int i = 0; whereColumns != null && i < whereColumns.length; i++) {
      sql.append(i == 0 ? " WHERE " : " AND ").append(whereColumns[i]).append(exactMatch ? " = ?" : " LIKE ?");
    }
    if (Util.notEmpty(orderBy)) {
      sql.append(" ORDER BY ").append(orderBy);
    }
    try (Connection connection = getConnection(dataSource)) {
      if (connection == null) {
        throw new SQLException("Unknown data source " + dataSource);
      }
      try (PreparedStatement ps = connection.prepareStatement(sql.toString())) {
        for (int i = 0; whereColumns != null && i < whereColumns.length; i++) {
          ps.setString(i + 1, whereValues == null || i >= whereValues.length ? null : whereValues[i]);
        }
        ps.setMaxRows(1);
        try (ResultSet rs = ps.executeQuery()) {
          return rs.next() ? rs.getObject(1) : null;
        }
      }
    }
  }

  /**
   * The metadata of the columns of from (a table, or tables with their join), read from an empty
   * result; null when the data source is unknown.
   */
  public static ResultSetMetaData getColumnsMetaData(String dataSource, String from, String where) throws SQLException {
    String sql = "SELECT * FROM " + from + " WHERE " + (Util.isEmpty(where) ? "1 = 0" : "(" + where + ") AND 1 = 0");
    try (Connection connection = getConnection(dataSource)) {
      if (connection == null) {
        return null;
      }
      try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery(sql)) {
        CachedRowSet copy = RowSetProvider.newFactory().createCachedRowSet();
        copy.populate(rs);
        return copy.getMetaData();
      }
    }
  }

  /**
   * Runs the query (written by the page) on the data source, keeping at most maxRows rows (all
   * when 0 or less). An error is kept in the result.
   */
  public static SQLQueryResult executeQuery(String dataSource, String query, int maxRows) {
    SQLQueryResult result = new SQLQueryResult();
    try (Connection connection = getConnection(dataSource)) {
      if (connection == null) {
        throw new SQLException("Unknown data source " + dataSource);
      }
      try (Statement st = connection.createStatement()) {
        if (maxRows > 0) {
          st.setMaxRows(maxRows);
        }
        try (ResultSet rs = st.executeQuery(query)) {
          ResultSetMetaData meta = rs.getMetaData();
          int count = meta.getColumnCount();
          for (int i = 1; i <= count; i++) {
            result.getColumnNames().add(meta.getColumnLabel(i));
          }
          while (rs.next()) {
            Object[] row = new Object[count];
            for (int i = 0; i < count; i++) {
              row[i] = rs.getObject(i + 1);
            }
            result.getRows().add(row);
          }
        }
      }
    } catch (SQLException ex) {
      logger.warn("SQL query failed on " + dataSource + ": " + query, ex);
      result.setException(ex);
    }
    return result;
  }

  /**
   * Drops the pooled connections of all the c3p0 pools, so that new ones are opened.
   */
  public static void resetC3p0Pools() {
    for (Object o : C3P0Registry.getPooledDataSources()) {
      try {
        ((PooledDataSource) o).softResetAllUsers();
      } catch (SQLException ex) {
        logger.warn("Cannot reset the c3p0 pool " + o, ex);
      }
    }
  }
}
