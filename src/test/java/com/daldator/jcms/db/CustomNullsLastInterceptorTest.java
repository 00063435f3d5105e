package com.daldator.jcms.db;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The interceptor that the property workaround.hibernate.nulls-last installs adds the place of the
 * nulls to each term of the ORDER BY clause of a statement.
 */
public class CustomNullsLastInterceptorTest {

  /** A column whose name holds the letters of a direction keyword keeps its name. */
  @Test
  public void aColumnNamedLikeADirectionKeepsItsName() {
    assertEquals("select this_.j_row_id from alert this_ order by this_.j_description asc NULLS FIRST,this_.j_cdate desc NULLS LAST fetch first 10 rows only",
        new CustomNullsLastInterceptor().onPrepareStatement("select this_.j_row_id from alert this_ order by this_.J_DESCRIPTION asc, this_.J_CDATE desc fetch first 10 rows only"));
  }
}
