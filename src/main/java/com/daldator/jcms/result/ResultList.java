/*
 * Collects Result objects in insertion order and keeps an overall success flag. Static factories
 * wrap a single Result, the varargs constructors merge results or other lists, and sendMessages
 * forwards each result to the session or a Writer in the order they were added.
 */
package com.daldator.jcms.result;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class ResultList implements Serializable {

  private static final long serialVersionUID = 1L;
  /**
   * Starts true, so an empty list counts as success; any added Result whose isSuccess is false
   * turns it false, and nothing turns it back.
   */
  private boolean success = true;
  private List<Result> results = new ArrayList<Result>();

  public ResultList() {
    super();
  }

  public static ResultList success() {
    return success(null);
  }

  public static ResultList success(String message, Object... params) {
    return new ResultList(Result.success(message, params));
  }

  public static ResultList fail() {
    return fail(null);
  }

  public static ResultList fail(String message, Object... params) {
    return new ResultList(Result.fail(message, params));
  }

  public static ResultList info(String message, Object... params) {
    return new ResultList(Result.info(message, params));
  }

  public ResultList(ResultList... resultLists) {
    // Null arrays and null lists are skipped; null entries are dropped by addResult.
    if (resultLists != null) {
      for (ResultList rl : resultLists) {
        addResults(rl);
      }
    }
  }

  public ResultList(Result... results) {
    if (results != null) {
      for (Result result : results) {
        addResult(result);
      }
    }
  }

  public boolean isSuccess() {
    return success;
  }

  public ResultList addResult(Result res) {
    // A null result is ignored and does not affect the success flag.
    if (res == null) {
      return this;
    }

    if (!res.isSuccess()) {
      success = false;
    }

    results.add(res);
    return this;
  }

  public ResultList addResults(ResultList result) {
    // Going through addResult means the merged list's success flag is recomputed from each result
    // rather than copied.
    if (result != null && result.getResults() != null) {
      for (Result singleResult : result.getResults()) {
        addResult(singleResult);
      }
      return this;
    }
    return this;
  }

  private List<Result> getResults() {
    return results;
  }

  public void sendMessages(HttpServletRequest request, String jlocLang) {
    sendMessages(request, jlocLang, null);
  }

  public void sendMessages(HttpServletRequest request, String jlocLang, ParamResolver resolver) {
    for (Result result : this.results) {
      result.sendMessage(request, jlocLang, resolver);
    }
  }

  public void sendMessages(Writer writer, String jlocLang) throws IOException {
    sendMessages(writer, jlocLang, null);
  }

  public void sendMessages(Writer writer, String jlocLang, ParamResolver resolver) throws IOException {
    for (Result result : this.results) {
      result.sendMessage(writer, jlocLang, resolver);
    }
  }


}
