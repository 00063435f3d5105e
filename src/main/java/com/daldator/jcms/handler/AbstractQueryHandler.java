/*
 * Base for form handlers whose criteria come from a URL query string. init decodes the string into
 * a table of keys and value arrays and hands each non-empty entry to the subclass's
 * parseQueryStringParam. In the other direction, printParams writes the criteria through one of
 * two printers, giving either a query string or hidden HTML inputs, so criteria can move between a
 * URL and a form. The handler also keeps a proposed data set and a per-handler attribute map.
 */
package com.daldator.jcms.handler;

import com.daldator.jcms.HttpUtil;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Base form handler for queries built from a query string.
 */
@SuppressWarnings("serial")
public abstract class AbstractQueryHandler<E> extends JcmsFormHandler {

  public static final String REVISION = "$Revision: 124679 $";
  
  protected abstract Logger getLogger();
  
  /**
   * Null values are never stored here, because setAttribute removes the key instead.
   */
  private final HashMap<String, Object> attributeMap = new HashMap<String, Object>();

  protected void init(String query, HttpServletRequest request) {
    setRequest(request);
    if (getLogger().isDebugEnabled()) {
      getLogger().debug("queryString = " + query);
    }

    // Hashtable iteration order is unspecified, so parameters reach parseQueryStringParam in no
    // fixed order.
    for (Map.Entry<String, String[]> e: parseQueryString(query).entrySet()) {
      String key = e.getKey();
      String[] value = e.getValue();

      // Absent keys and empty values are skipped, so subclasses can always read value[0]. An entry
      // with several values, such as ["", "x"], is still passed on.
      if (key == null || value == null || value.length == 0 || (value.length == 1 && Util.isEmpty(value[0])))  {
        continue;
      }

      parseQueryStringParam(key, value);
      
    }

  }
  
  protected abstract void parseQueryStringParam(String key, String[] value);

  /**
   * Parse a query string and return a hashtable.
   * <p>
   * Escaped characters are decoded as UTF-8.
   */
  public static Hashtable<String, String[]> parseQueryString(String s) {
    // A null string throws IllegalArgumentException, and an empty string gives an empty table.
    String valArray[] = null;
    if (s == null) {
      throw new IllegalArgumentException();
    }
    Hashtable<String, String[]> ht = new Hashtable<String, String[]>();
    // One buffer is shared by all parseName calls for this string, and parseName clears it each
    // time.
    StringBuffer sb = new StringBuffer();
    StringTokenizer st = new StringTokenizer(s, "&");
    while (st.hasMoreTokens()) {
      String pair = st.nextToken();
      String key = null;
      String val = null;
      try {
        // A pair with no '=' becomes a key with an empty value, since substringBefore returns the
        // whole pair and substringAfter returns "". For example, "a&b=1" gives a→[""] and b→["1"].
        key = parseName(StringUtils.substringBefore(pair, "="), sb);
      } catch (IllegalArgumentException e) {
        // A key that fails to decode stays null, and the pair is dropped below.
        Logger.getLogger(AbstractQueryHandler.class).debug("Cannot parse key " + e.getMessage(), e);
      }

      try {
        val = parseName(StringUtils.substringAfter (pair, "="), sb);
      } catch (IllegalArgumentException e) {
        Logger.getLogger(AbstractQueryHandler.class).debug("Cannot parse value " + e.getMessage());
        // A value that fails to decode is kept in its raw, still-encoded form.
        val = StringUtils.substringAfter(pair, "=");
      }

      if (key == null) continue;

      // Repeated keys collect values in order of appearance, so "g=1&g=2" gives g→["1","2"]. Each
      // repeat copies the values into an array one slot longer.
      if (ht.containsKey(key)) {
        String oldVals[] = ht.get(key);
        valArray = new String[oldVals.length + 1];
        for (int i = 0; i < oldVals.length; i++) {
          valArray[i] = oldVals[i];
        }
        valArray[oldVals.length] = val;
      } else {
        valArray = new String[1];
        valArray[0] = val;
      }

      ht.put(key, valArray);
    }
    return ht;
  }

  /**
   * Turns '+' into a space and runs of %XX escapes into UTF-8 text. When nothing needed decoding
   * it returns the input string itself.
   */
  private static String parseName(String s, StringBuffer sb) {
    sb.setLength(0);

    int i = 0;
    int len = s.length();
    boolean needToChange = false;
    while (i < len) {
      char c = s.charAt(i);
      switch (c) {
      case '+': {
        sb.append(' ');
        i++;
        needToChange = true;
        break;
      }
      case '%': {
        try {
          // Each escape takes three characters, so (len - i) / 3 bytes is enough for the rest of
          // the run.
          byte b_[] = new byte[(len - i) / 3];
          int n = 0;
          // Consecutive escapes are collected into one byte array before decoding, so a character
          // spread over several escapes comes out whole; for example, "%C3%A9" decodes to a single
          // character.
          while (i + 2 < len && c == '%') {
            b_[n++] = (byte) Integer.parseInt(s.substring(i + 1, i + 3), 16);
            i += 3;
            if (i < len) {
              c = s.charAt(i);
            }
          }
          
          // Reached when a '%' has fewer than two characters after it. For "a%4", i=1 and len=3,
          // so 3 < 3 fails and the loop never runs.
          if (i < len && c == '%') {
            throw new IllegalArgumentException("URLDecoder: Incomplete trailing escape (%) pattern");
          }
          
          try {
            sb.append(new String(b_, 0, n, "UTF-8"));
          } catch (UnsupportedEncodingException ex) {
            /*
             * The UTF-8 encoding should always exist
             */
          }
        } catch (NumberFormatException ex) {
          // Escapes with non-hex characters, such as "%zz", end up here.
          throw new IllegalArgumentException("URLDecoder: Illegal hex characters in escape (%) pattern - " + ex.getMessage());
        }
        needToChange = true;
        break;
      }
      default: {
        sb.append(c);
        i++;
        break;
      }
      } //-- end of switch
    }
    return (needToChange ? sb.toString() : s);
  }
  
  
  // *********************************************************************
  // DATASET
  // *********************************************************************

  private Set<? extends E> proposedDataSet = null;

  public void setDataSet(Set<? extends E> dataSet) {
    // The set is stored as given.
    this.proposedDataSet = dataSet;
  }

  public Set<? extends E> getDataSet() {
    return proposedDataSet;
  }

  // *********************************************************************
  // ATTRIBUTES
  // *********************************************************************
  public Object setAttribute(String key, Object value) {
    if (value != null) {
      // Passing a null value removes the key and returns its previous value.
      return attributeMap.put(key, value);
    } else {
      return removeAttribute(key);
    }
  }

  public Object removeAttribute(String key) {
    return attributeMap.remove(key);
  }

  public Object getAttribute(String key) {
    return attributeMap.get(key);
  }

  public Map<String, Object> getAttributeMap() {
    // Returns the live map, so changes made through it affect this handler.
    return attributeMap;
  }

  // *********************************************************************
  // JSP SEARCH
  // *********************************************************************
  public String getQueryString() {
    return printParams(new QueryStringQhPrinter());
  }
  
  public String getHiddenParams() {
    return printParams(new HiddenParamQhPrinter());
  }
  
  /**
   * Implementations will want to override this method. If this is done, they
   * should call super after adding their specific params.
   * 
   * @param printer an object having a StringBuffer and a printParam method.
   * @return String as requested.
   */
  protected abstract String printParams(QueryHandlerPrinter printer);

  /**
   * The QueryHandlerPrinter will want to be extended by the implementation as
   * the QueryHandler as it shares the same parameters for the toString and
   * getQueryString methods. Otherwise all other specific parameters must be
   * handled twice in the implementation.
   */
  protected static abstract class QueryHandlerPrinter {

    /**
     * Filled by the printParam overrides; toString returns what has been appended so far.
     */
    StringBuffer sb = new StringBuffer();
    
    public String toString() {
      return sb.toString();
    }

    public void printParam(String name, int value) {
      printParam(name, String.valueOf(value));
    }
    
    public void printParam(String name, boolean value) {
      printParam(name, String.valueOf(value));
    }
    
    public void printParam(String name, String[] value) {
      // Writes one parameter per array element under the same name, which matches how
      // parseQueryString collects repeated keys.
      for (int i = 0; i < value.length; i++) {
        printParam(name, value[i]);
      }
    }
    
    public abstract void printParam(String name, String value);
  }
  
  /**
   * This one is used via the getQueryString method: param values are
   * URL-encoded with encodeURL.
   */
  public static class QueryStringQhPrinter extends QueryHandlerPrinter {

    public void printParam(String name, String value) {
      // Each parameter is prefixed with '&', and toString strips the first one, so text=a then
      // gid=b gives "text=a&gid=b". Only the value is encoded, not the name.
      sb.append("&").append(name).append("=").append(ServletUtil.encodeURL(value));
    }

    public String toString() {
      String res = super.toString();
      if (res != null && res.startsWith("&"))  {
        res = res.substring(1);
      }
      return res;
    }
    
  }

  /**
   * This one is used via the getHiddenParams method: param values are
   * encoded with encodeForHTMLAttribute.
   */
  public static class HiddenParamQhPrinter extends QueryHandlerPrinter {

    public void printParam(String name, String value) {
      // Each parameter becomes one hidden input line, and only its value is
      // HTML-attribute-encoded.
      sb.append("<input type=\"hidden\" ");
      sb.append("name=\"").append(name).append("\" ");
      sb.append("value=\"").append(HttpUtil.encodeForHTMLAttribute(value)).append("\"/>\n");
    }
    
  }


}
