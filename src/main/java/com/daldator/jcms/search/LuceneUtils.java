/*
 * Small Lucene helpers: a wrapper that keeps a query matching while removing its score
 * contribution, and a searcher that counts references to its reader so it can be shared and closed
 * with try-with-resources.
 */
package com.daldator.jcms.search;

import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;

public abstract class LuceneUtils {

  static Query zeroBoost(Query q) {
    return new BoostQuery(q, 0.0f);
  }

  /**
   * A {@link IndexSearcher} that exposes {@link #close()} to support
   * try-with-resource
   */
  static class IndexSearcherWrapper extends IndexSearcher implements AutoCloseable {

    public IndexSearcherWrapper(IndexReader reader) throws IOException {
      super(reader);
      this.reader = reader;
      this.referenceCount = 1;
    }

    private final IndexReader reader;

    private int referenceCount;

    /**
     * increments reference count
     */
    public synchronized IndexSearcherWrapper getReference() {
      referenceCount++;
      return this;
    }

    @Override
    public synchronized void close() throws IOException {
      // Each getReference needs one matching close. Created (1), getReference (2), two closes (0):
      // only then is the reader closed.
      referenceCount--;
      if (referenceCount <= 0) {
        reader.close();
      }
    }
  }

}
