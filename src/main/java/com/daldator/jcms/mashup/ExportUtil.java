package com.daldator.jcms.mashup;

import com.daldator.io.IOUtil;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.util.DateUtil;
import com.daldator.util.Util;
import com.daldator.util.XmlUtil;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class ExportUtil implements MashupConstants {

  public static final String REVISION = "$Revision: 118938 $";

  /**
   * Indentation pattern
   */
  private static final String INDENT_UNIT = "  ";

  /**
   * Export the specified value as an XML related element
   */
  public static String exportRelated(int indentLevel, String relatedKey, Object relatedValue) {
    if (Util.isEmpty(relatedKey) || Util.isEmpty(relatedValue)) {
      return "";
    }

    // Convert collections to arrays of the type of their first element
    if (relatedValue instanceof Collection<?>) {
      Collection<?> c = (Collection<?>) relatedValue;
      // Conversion is chosen by the type of the first element only. Every element must share that
      // type, or toArray throws ArrayStoreException. A collection whose first element is of any
      // other type stays a Collection, matches no branch below, and yields "".
      if (Util.getFirst(c) instanceof Data) {
        relatedValue = c.toArray(new Data[0]);
      } else if (Util.getFirst(c) instanceof Date) {
        relatedValue = c.toArray(new Date[0]);
      } else if (Util.getFirst(c) instanceof String) {
        relatedValue = c.toArray(new String[0]);
      }
    }

    // Stays null for any type not handled below, in which case the method returns "" rather than
    // an empty related element.
    String value = null;

    if (relatedValue instanceof String) {
      value = XmlUtil.normalize((String) relatedValue);
    }

    else if (relatedValue instanceof Boolean) {
      value = ((Boolean) relatedValue).toString();
    }

    else if (relatedValue instanceof Data) {
      value = ((Data) relatedValue).getExportXmlDataValue();
    }

    else if (relatedValue instanceof Data[]) {
      // Array values put each item on its own line, one level deeper, and the closing tag back at
      // the current level. With indentLevel 1, items get 4 spaces and the indent before </related>
      // gets 2.
      StringBuffer sb = new StringBuffer();
      sb.append('\n');
      exportFieldArrayItems(indentLevel + 1, sb, relatedKey, (Data[]) relatedValue);
      sb.append(getIndent(indentLevel));
      value = sb.toString();
    }

    else if (relatedValue instanceof Date) {
      value = DateUtil.formatW3cDate((Date) relatedValue);
    }

    else if (relatedValue instanceof Date[]) {
      StringBuffer sb = new StringBuffer();
      sb.append('\n');
      exportFieldArrayItems(indentLevel + 1, sb, relatedKey, (Date[]) relatedValue);
      sb.append(getIndent(indentLevel));
      value = sb.toString();
    }

    else if (relatedValue instanceof Double) {
      value = ((Double) relatedValue).toString();
    }

    else if (relatedValue instanceof Integer) {
      value = ((Integer) relatedValue).toString();
    }

    else if (relatedValue instanceof Long) {
      value = ((Long) relatedValue).toString();
    }

    else if (relatedValue instanceof String[]) {
      StringBuffer sb = new StringBuffer();
      sb.append('\n');
      // Related string arrays are never HTML-unescaped.
      exportFieldArrayItems(indentLevel + 1, sb, relatedKey, (String[]) relatedValue, false);
      sb.append(getIndent(indentLevel));
      value = sb.toString();
    }

    else if (relatedValue instanceof Map) {
      @SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>) relatedValue;
      StringBuffer sbMap  = new StringBuffer();
      sbMap.append('\n');
      // Map values that are neither String[] nor Data are taken as data ids. When the channel
      // resolves one, its export value and attributes are written; otherwise the raw toString of
      // the value is written.
      Channel channel = Channel.getChannel();
      for (Map.Entry<String, Object> entry : map.entrySet()) {
        String fieldName = Util.getString(entry.getKey(), "");
        Object entryValue = entry.getValue();

        String INDENT_3 = getIndent(indentLevel + 1);
        String INDENT_5 = getIndent(indentLevel + 2);

        // Entries whose value is empty are dropped completely, key included.
        if (Util.notEmpty(entryValue)) {
          sbMap.append(INDENT_3 + "<entry" + ">\n");
          sbMap.append(INDENT_5 + "<key" + ">" + XmlUtil.normalize(fieldName) + "</key>\n");

          if (entryValue instanceof String[]) {
            sbMap.append(INDENT_5 + "<value" + ">\n");
            // Items sit at indentLevel + 3, one level inside the <value> element at indentLevel +
            // 2.
            exportFieldArrayItems(indentLevel + 3, sbMap, relatedKey, (String[]) entryValue, false);
            sbMap.append(INDENT_5 + "</value>\n");
          } else {
            Data dataValue = null;
            if (entryValue instanceof Data) {
              dataValue = (Data) entryValue;
            } else {
              String id = entryValue.toString();
              dataValue = channel.getData(id);
            }

            StringBuffer fieldAttributes = new StringBuffer();
            if (dataValue != null) {
              dataValue.fillExportXmlFieldAttributes(fieldAttributes);
              entryValue = dataValue.getExportXmlDataValue();
            }
            sbMap.append(INDENT_5 + "<value" + fieldAttributes + ">" + XmlUtil.normalize(entryValue.toString()) + "</value>\n");
          }

          sbMap.append(INDENT_3 + "</entry>\n");
        }
      }
      value = sbMap.toString();
    }

    // Check legal empty value
    return value == null ? "" : getIndent(indentLevel) + "<related name='" + relatedKey + "'"
                                + (relatedValue instanceof Data ? " id=\"" + ((Data)relatedValue).getId() + "\"" : "")+ ">" + value + "</related>\n";
  }
  
  public static String exportField(int indentLevel, String fieldName, String fieldValue) {
    return exportField(indentLevel, fieldName, fieldValue, null, false);
  }  
  
  public static String exportField(int indentLevel, String fieldName, String fieldValue, boolean isAbstract) {
    return exportField(indentLevel, fieldName, fieldValue, null, isAbstract);
  }
  
  public static String exportField(int indentLevel, String fieldName, String fieldValue, boolean isAbstract, boolean unescape) {
    return exportField(indentLevel, fieldName, fieldValue, null, isAbstract, unescape);
  }

  public static String exportField(int indentLevel, String fieldName, String fieldValue, String lang) {
    return exportField(indentLevel, fieldName, fieldValue, lang, false);
  }

  public static String exportField(int indentLevel, String fieldName, String fieldValue, String lang, boolean isAbstract) {
    return exportField(indentLevel, fieldName, fieldValue, lang, isAbstract, false);
  }
  
  /** Export the specified data/value as an XML field
   *
   *  @param indentLevel the current indentation level
   *
   *  @param fieldName the name of the field
   *
   *  @param fieldValue the value of the field
   */
  public static String exportField(int indentLevel, String fieldName, String fieldValue, String lang, boolean isAbstract, boolean unescape) {
    if (Util.isEmpty(fieldName) || Util.isEmpty(fieldValue)) {
      return "";
    } else {
      StringBuffer sb = new StringBuffer(" name='" + fieldName + "'");
      if (Util.notEmpty(lang)) {
        sb.append(" mlField='"+lang+"'");
      }
      if (isAbstract) {
        sb.append(" abstract='true'");
      }
      
      return getIndent(indentLevel) 
        + "<field" + sb + ">" + XmlUtil.normalize(unescape ? JcmsUtil.unescapeHtml(fieldValue) :fieldValue) + "</field>\n";
    }
  }
  
  /** Export the specified data/value as an XML field
   *
   *  @param indentLevel the current indentation level
   *
   *  @param fieldName the name of the field
   *
   *  @param fieldValue the value of the field
   */
  public static String exportField(int indentLevel, String fieldName, Data fieldValue, String lang) {
    if (Util.isEmpty(fieldName) || fieldValue == null) {
      return "";
    } else {
      // The read-right check applies only while a servlet request is current. Without one, the
      // Data is exported whatever the logged member may read.
      boolean isExportableFromStatic = Channel.getChannel().getCurrentServletRequest() != null;
      Member m = Channel.getChannel().getCurrentLoggedMember();
      // An unreadable Data produces no field at all, not an empty one.
      if (isExportableFromStatic && (!fieldValue.canBeReadBy(m))) {
        return "";
      }
      String value = fieldValue.getExportXmlDataValue();
      StringBuffer sb = new StringBuffer();
      fieldValue.fillExportXmlFieldAttributes(sb);
      if (Util.notEmpty(lang)) {
        sb.append(" mlField='"+lang+"'");
      }
      
      return getIndent(indentLevel) 
        + "<field name='" + fieldName + "'" + sb + ">" + XmlUtil.normalize(value) + "</field>\n";
    }
  }

  /** Export the specified data/value as an XML field
   *
   *  @param indentLevel the current indentation level
   *
   *  @param fieldName the name of the field
   *
   *  @param fieldValue the value of the field
   * @param fieldNames names of attributes
   * @param fieldValues values of attributes
   */
  public static String exportField(int indentLevel, String fieldName, String fieldValue, String[] fieldNames, String[] fieldValues) {
    if (Util.isEmpty(fieldName) || Util.isEmpty(fieldValue)) {
      return "";
    } else {
      StringBuffer buff = new StringBuffer();

      buff.append(getIndent(indentLevel))
          .append("<field name='")
          .append(fieldName)
          .append("'");

      // Attribute names and values are paired by index. Both arrays must be non-null, and entries
      // beyond the shorter array are ignored. Names and values are written without escaping.
      for (int i = 0; i < fieldNames.length && i < fieldValues.length; i++) {
        buff.append(" ").append(fieldNames[i])
            .append("='")
            .append(fieldValues[i])
            .append("'");
      }

      buff.append(">")
          .append(XmlUtil.normalize(fieldValue))
          .append("</field>\n");

      return buff.toString();
    }
  }

  /**
   * Export the specified data/value as an XML field
   *
   * @param indentLevel the current indentation level
   * @param fieldName   the name of the field
   * @param fieldValue  the value of the field
   */
  public static String exportField(int indentLevel, String fieldName, Data[] fieldValue, String lang) {
    if (Util.isEmpty(fieldName) || Util.isEmpty(fieldValue)) {
      return "";
    } else {
      StringBuilder mlSB = new StringBuilder();
      if (Util.notEmpty(lang)) {
        mlSB.append(" mlField='"+lang+"'");
      }
      StringBuffer buff = new StringBuffer();
      buff.append(getIndent(indentLevel))
          .append("<field name='" + fieldName + "'" + mlSB + ">\n");
      
      exportFieldArrayItems(indentLevel + 1, buff, fieldName, fieldValue);
      
      buff.append(getIndent(indentLevel))
          .append("</field>\n");

      return buff.toString();
    }
  }

  /**
   * Export the specified data/value as an XML field
   *
   * @param indentLevel the current indentation level
   * @param fieldName   the name of the field
   * @param fieldValue  the value of the field
   */
  public static String exportField(int indentLevel, String fieldName, Data fieldValue) {
    return exportField(indentLevel, fieldName, fieldValue, null);
  }

  /**
   * Export the specified data/value as an XML field
   *
   * @param indentLevel the current indentation level
   * @param fieldName   the name of the field
   * @param fieldValue  the value of the field
   */
  public static String exportField(int indentLevel, String fieldName, Data[] fieldValue) {
    return exportField(indentLevel, fieldName, fieldValue, null);
  }

  /**
   * Export the specified data/value as an XML field
   *
   * @param indentLevel the current indentation level
   * @param fieldName   the name of the field
   * @param fieldValue  the value of the field
   */
  
  public static String exportField(int indentLevel, String fieldName, Collection<?> fieldValue) {
	    return exportField(indentLevel, fieldName, fieldValue, null);
  }
  
  public static String exportField(int indentLevel, String fieldName, Collection<?> fieldValue, String lang) {
    if (Util.isEmpty(fieldName) || Util.isEmpty(fieldValue)) {
      return "";
    } else {
      // Dispatch depends on the first element, as in exportRelated. Numbers and Booleans become
      // strings, with null elements kept as null. Any other first type gives "".
      Object first = Util.getFirst(fieldValue);
      if (first instanceof Data) {
        return exportField(indentLevel, fieldName, fieldValue.toArray(new Data[fieldValue.size()]), lang);
      } else if (first instanceof String) {
        return exportField(indentLevel, fieldName, fieldValue.toArray(new String[fieldValue.size()]), lang);
      } else if (first instanceof Number || first instanceof Boolean) {
        // Numbers and Booleans are not Strings, so toArray(new String[...]) would throw; each
        // element is converted by hand instead.
        String[] ar = new String[fieldValue.size()];
        int index = 0;
        for (Object o : fieldValue) {
          ar[index] = o == null ? null : String.valueOf(o);
          index++;
        }
        return exportField(indentLevel, fieldName, ar, lang);
      } else if (first instanceof Date) {
        // The Date array overload takes no language, so lang is not written here.
        return exportField(indentLevel, fieldName, fieldValue.toArray(new Date[fieldValue.size()]));
      } else {
        return "";
      }
    }
  }

  /**
   * Export the specified data/value as an XML field
   *
   * @param indentLevel the current indentation level
   * @param fieldName   the name of the field
   * @param fieldValue  the value of the field
   *
   */
  public static String exportField(int indentLevel, String fieldName, String[] fieldValue) {
    return exportField(indentLevel, fieldName, fieldValue, null);
  }

  /**
   * Export the specified data/value as an XML field
   *
   * @param indentLevel the current indentation level
   * @param fieldName   the name of the field
   * @param fieldValue  the value of the field
   *
   */
  public static String exportField(int indentLevel, String fieldName, String[] fieldValue, boolean isAbstract) {
    return exportField(indentLevel, fieldName, fieldValue, null, isAbstract);
  }
  
  /**
   * Export the specified data/value as an XML field
   *
   * @param indentLevel the current indentation level
   * @param fieldName   the name of the field
   * @param fieldValue  the value of the field
   *
   */
  public static String exportField(int indentLevel, String fieldName, String[] fieldValue, boolean isAbstract, boolean unescape) {
    return exportField(indentLevel, fieldName, fieldValue, null, isAbstract, unescape);
  }
  
  public static String exportField(int indentLevel, String fieldName, String[] fieldValue, String lang) {
    return exportField(indentLevel, fieldName, fieldValue, lang, false);
  }
  
  public static String exportField(int indentLevel, String fieldName, String[] fieldValue, String lang, boolean isAbstract) {
    return exportField(indentLevel, fieldName, fieldValue, lang, isAbstract, false);
  }

  /**
   * Export the specified data/value as an XML field
   *
   * @param indentLevel the current indentation level
   * @param fieldName   the name of the field
   * @param fieldValue  the value of the field
   *
   */
  public static String exportField(int indentLevel, String fieldName, String[] fieldValue, String lang, boolean isAbstract, boolean unescape) {
    // Only null is rejected. An empty array still writes an opening and closing field with no
    // items.
    if (Util.isEmpty(fieldName) || fieldValue == null) {
      return "";
    } else {
      StringBuffer buff = new StringBuffer();
      buff.append(getIndent(indentLevel))
          .append("<field name='" + fieldName + "'");
      if (Util.notEmpty(lang)) {
        buff.append(" mlField='"+lang+"'");
      }
      if (isAbstract) {
        buff.append(" abstract='true'");
      }
        
      buff.append(">\n");
      exportFieldArrayItems(indentLevel + 1, buff, fieldName, fieldValue, unescape);
      buff.append(getIndent(indentLevel)).append("</field>\n");
      return buff.toString();
    }
  }

  /**
   * Export the specified data/value as an XML field
   *
   * @param indentLevel the current indentation level
   * @param fieldName   the name of the field
   * @param fieldValue  the value of the field
   */
  public static String exportField(int indentLevel, String fieldName, Date fieldValue) {
    String result = "";
    if (Util.isEmpty(fieldName) || fieldValue == null) {
      result = "";
    } else {
      result = getIndent(indentLevel)
             + "<field name='" + fieldName + "' time='" + fieldValue.getTime() + "'>" + DateUtil.formatW3cDate(fieldValue) + "</field>\n";
    }
    return result;
  }

  /**
   * Export the specified data/value as an XML field
   *
   * @param indentLevel the current indentation level
   * @param fieldName   the name of the field
   * @param fieldValue  the value of the field
   */
  public static String exportField(int indentLevel, String fieldName, Date[] fieldValue) {
    if (Util.isEmpty(fieldName) || fieldValue == null) {
      return "";
    } else {
      StringBuffer buff = new StringBuffer();
      buff.append(getIndent(indentLevel))
          .append("<field name='" + fieldName + "'>\n");
      
      exportFieldArrayItems(indentLevel + 1, buff, fieldName, fieldValue);
      
      buff.append(getIndent(indentLevel)).append("</field>\n");
      return buff.toString();
    }
  }

  /**
   * Export the specified data/value as an XML field
   *
   * @param indentLevel the current indentation level
   * @param fieldName   the name of the field
   * @param fieldValue  the value of the field
   */
  public static String exportField(int indentLevel, String fieldName, int fieldValue) {
    String result = "";
    // Primitive values have no empty case: 0, 0.0 and false are always written as long as the name
    // is set.
    if (Util.isEmpty(fieldName)) {
      result = "";
    } else {
      result = getIndent(indentLevel)
             + "<field name='" + fieldName + "'>" + String.valueOf(fieldValue) + "</field>\n";
    }
    return result;
  }

  /**
   * Export the specified data/value as an XML field
   *
   * @param indentLevel the current indentation level
   * @param fieldName   the name of the field
   * @param fieldValue  the value of the field
   */
  public static String exportField(int indentLevel, String fieldName, int[] fieldValue) {
    if (Util.isEmpty(fieldName) || fieldValue == null) {
      return "";
    } else {
      StringBuffer buff = new StringBuffer();
      buff.append(getIndent(indentLevel))
          .append("<field name='" + fieldName + "'>\n");

      exportFieldArrayItems(indentLevel + 1, buff, fieldName, fieldValue);
      
      buff.append(getIndent(indentLevel)).append("</field>\n");
      return buff.toString();
    }
  }

  /**
   * Export the specified data/value as an XML field
   *
   * @param indentLevel the current indentation level
   * @param fieldName   the name of the field
   * @param fieldValue  the value of the field
   */
  public static String exportField(int indentLevel, String fieldName, long fieldValue) {
    String result = "";
    if (Util.isEmpty(fieldName)) {
      result = "";
    } else {
      result = getIndent(indentLevel)
             + "<field name='" + fieldName + "'>" + String.valueOf(fieldValue) + "</field>\n";
    }
    return result;
  }

  /**
   * Export the specified data/value as an XML field
   *
   * @param indentLevel the current indentation level
   * @param fieldName   the name of the field
   * @param fieldValue  the value of the field
   */
  public static String exportField(int indentLevel, String fieldName, long[] fieldValue) {
    if (Util.isEmpty(fieldName) || fieldValue == null) {
      return "";
    } else {
      StringBuffer buff = new StringBuffer();
      buff.append(getIndent(indentLevel))
          .append("<field name='" + fieldName + "'>\n");

      exportFieldArrayItems(indentLevel + 1, buff, fieldName, fieldValue);
      
      buff.append(getIndent(indentLevel)).append("</field>\n");
      return buff.toString();
    }
  }
  /**
   * Export the specified data/value as an XML field
   *
   * @param indentLevel the current indentation level
   * @param fieldName   the name of the field
   * @param fieldValue  the value of the field
   */
  public static String exportField(int indentLevel, String fieldName, double fieldValue) {
    String result = "";
    if (Util.isEmpty(fieldName)) {
      result = "";
    } else {
      result = getIndent(indentLevel)
             + "<field name='" + fieldName + "'>" + String.valueOf(fieldValue) + "</field>\n";
    }
    return result;
  }

  /**
   * Export the specified data/value as an XML field
   *
   * @param indentLevel the current indentation level
   * @param fieldName   the name of the field
   * @param fieldValue  the value of the field
   */
  public static String exportField(int indentLevel, String fieldName, double[] fieldValue) {
    if (Util.isEmpty(fieldName) || fieldValue == null) {
      return "";
    } else {
      StringBuffer buff = new StringBuffer();
      buff.append(getIndent(indentLevel))
          .append("<field name='" + fieldName + "'>\n");

      exportFieldArrayItems(indentLevel + 1, buff, fieldName, fieldValue);
      
      buff.append(getIndent(indentLevel)).append("</field>\n");
      return buff.toString();
    }
  }

  /**
   * Export the specified data/value as an XML field
   *
   * @param indentLevel the current indentation level
   * @param fieldName   the name of the field
   * @param fieldValue  the value of the field
   */
  public static String exportField(int indentLevel, String fieldName, boolean fieldValue) {
    String result = "";
    if (Util.isEmpty(fieldName)) {
      result = "";
    } else {
      result = getIndent(indentLevel)
             + "<field name='" + fieldName + "'>" + String.valueOf(fieldValue) + "</field>\n";
    }
    return result;
  }

  /**
   * Export the specified Locale as an XML field
   *
   * @param indentLevel the current indentation level
   * @param fieldName   the name of the field
   * @param fieldValue  the Locale value of the field
   */
  public static String exportField(int indentLevel, String fieldName, Locale fieldValue) {
    String result = "";
    if (Util.isEmpty(fieldName)) {
      result = "";
    } else {
      // String concatenation writes a null Locale as the text "null".
      result = getIndent(indentLevel)
             + "<field name='" + fieldName + "'>" + fieldValue            + "</field>\n";
    }
    return result;
  }

  /**
   * Export the specified data/value as an XML field
   *
   * @param indentLevel the current indentation level
   * @param fieldName   the name of the field
   * @param fieldValue  the value of the field
   */
  public static String exportField(int indentLevel, String fieldName, boolean[] fieldValue) {
    if (Util.isEmpty(fieldName) || fieldValue == null) {
      return "";
    } else {
      StringBuffer buff = new StringBuffer();
      buff.append(getIndent(indentLevel))
          .append("<field name='" + fieldName + "'>\n");
      exportFieldArrayItems(indentLevel + 1, buff, fieldName, fieldValue);
      
      buff.append(getIndent(indentLevel)).append("</field>\n");
      return buff.toString();
    }
  }

  /**
   * Export the specified data/value as an XML field
   *
   * @param indentLevel the current indentation level
   * @param fieldName   the name of the field
   * @param fieldValue  the value of the field
   */
  public static String exportField(int indentLevel, String fieldName, Map fieldValue) {
    return exportField(indentLevel, fieldName, fieldValue, false);
  }

  /**
   * Export the specified data/value as an XML field
   *
   * @param indentLevel the current indentation level
   * @param fieldName   the name of the field
   * @param fieldValue  the value of the field
   */
  @SuppressWarnings("unchecked")
  public static String exportField(int indentLevel, String fieldName, Map fieldValue, boolean unescape) {
    if (Util.isEmpty(fieldName) || Util.isEmpty(fieldValue)) {
      return "";
    } else {
      StringBuffer buff = new StringBuffer();
      String INDENT_2 = getIndent(indentLevel);
      String INDENT_3 = getIndent(indentLevel + 1);
      String INDENT_5 = getIndent(indentLevel + 2);

      // Ensure map is sorted
      if (!(fieldValue instanceof SortedMap)) {
        try {
          fieldValue = new TreeMap(fieldValue);
        } catch (Exception e) {
          // Ignore runtime exception due to heterogeneous key types
        }
      }

      buff.append(INDENT_2).append("<field name='").append(fieldName).append("'>\n");
      Channel channel = Channel.getChannel();
      for (Map.Entry<String, Object> entry : ((Map<String, Object>) fieldValue).entrySet()) {
        String fieldName2 = Util.getString(entry.getKey(), "");
        Object fieldValue2 = entry.getValue();

        // Empty values produce no entry at all.
        if (Util.notEmpty(fieldValue2)) {
          buff.append(INDENT_3 + "<entry" + ">\n");
          buff.append(INDENT_5 + "<key" + ">" + XmlUtil.normalize(fieldName2) + "</key>\n");

          if (fieldValue2 instanceof String[]) {
            buff.append(INDENT_5 + "<value" + ">\n");
            // Items sit one level inside the <value> element at indentLevel + 2.
            exportFieldArrayItems(indentLevel + 3, buff, fieldName, (String[]) fieldValue2, unescape);
            buff.append(INDENT_5 + "</value>\n");
          } else {
            // A value is turned into Data when it is a Data, a Data array, or an id the channel
            // resolves. Otherwise datas stays null and the raw string is written.
            Data[] datas = null;
            if (fieldValue2 instanceof Data) {
              datas = new Data[] {(Data)fieldValue2};
            } else if (fieldValue2 instanceof Data[]){
                datas = (Data[]) fieldValue2;
            } else {
              String id = fieldValue2.toString();
              Data dataValue = channel.getData(id);
              if (dataValue != null) {
                datas = new Data[]{ dataValue };
              }
            }

            StringBuffer fieldAttributes = new StringBuffer();
            if (datas != null) {
              // A single non-null Data is written inline with its attributes, and several are
              // written as items. A zero-length array, or a one-element array holding null, leaves
              // the entry with a key but no value element.
              if(datas.length == 1 && datas[0] != null){
                  Data d=datas[0];
                  d.fillExportXmlFieldAttributes(fieldAttributes);
                  buff.append(INDENT_5 + "<value" + fieldAttributes + ">" + XmlUtil.normalize(d.getExportXmlDataValue().toString()) + "</value>\n");
              } else if(datas.length > 1){
                  buff.append(INDENT_5 + "<value" + ">\n");
                  exportFieldArrayItems(indentLevel + 3, buff, fieldName, datas);
                  buff.append(INDENT_5 + "</value>\n");
              }
            } else {
                // Only unresolved values go through the optional HTML unescape; Data values never
                // do.
                buff.append(INDENT_5 + "<value" + ">" + XmlUtil.normalize(unescape ? JcmsUtil.unescapeHtml(fieldValue2.toString()) : fieldValue2.toString()) + "</value>\n");
            }
          }

          buff.append(INDENT_3 + "</entry>\n");
        }
      }
      buff.append(INDENT_2).append("</field>\n");
      return buff.toString();
    }
  }
  
  /**
   * Export the specified data/value as an XML file
   *
   * @param indentLevel the current indentation level
   * @param fieldName   the name of the field
   * @param fieldValue  the value of the field
   *
   */
  public static String exportFile(int indentLevel, String fieldName, String fieldValue) {
    return exportFile(indentLevel, fieldName, fieldValue, null);
  }
  
  /**
   * Export the specified data/value as an XML file
   *
   * @param indentLevel the current indentation level
   * @param fieldName   the name of the field
   * @param fieldValue  the value of the field
   *
   */
  public static String exportFile(int indentLevel, String fieldName, String[] fieldValue) {
    if (fieldValue == null) { return "";
    }

    // Initial capacity allows about 1 KB of output per path, for example 3 paths give 3072
    // characters.
    StringBuffer buff = new StringBuffer(1024 * fieldValue.length);
    for (int i = 0; i < fieldValue.length; i++) {
      // Null paths are skipped. Non-null ones go through the single-path overload, which also
      // drops empty ones.
      if (fieldValue[i] == null) { continue;
      }
      buff.append(exportFile(indentLevel, fieldName, fieldValue[i], null));
    }
    return buff.toString();
  }
  
  /**
   * Export the specified data/value as an XML file
   *
   * @param indentLevel the current indentation level
   * @param fieldName   the name of the field
   * @param fieldValue  the value of the field
   *
   */
  public static String exportFile(int indentLevel, String fieldName, String fieldValue, String fileId) {
    if (Util.isEmpty(fieldValue)) { return "";
    }

    Channel channel = Channel.getChannel();
    // fieldValue is a path resolved to a real file through the channel. The written text stays the
    // unresolved path.
    File f = new File(channel.getRealPath(fieldValue));

    if (Util.isEmpty(f)) { return "";
    }

    // Modification time and length are read from the file system at export time, not from any
    // stored document.
    long mtime = f.lastModified();
    long size = f.length();
    String ticket = IOUtil.getDownloadTicket(f);

    // An id passed by the caller wins. The FileDocument lookup by file runs only when none was
    // given, and the id attribute is omitted if it finds nothing.
    if (fileId == null) {
      FileDocument doc = FileDocument.getFileDocumentFromFile(f);
      if (doc != null) {
        fileId = doc.getId();
      }
    }

    StringBuffer buff = new StringBuffer(1024);
    // Each later attribute starts with the quote that closes the previous value. The last value is
    // closed by the "'>" below, so attributes can be added or removed only by keeping that
    // pattern.
    buff.append(getIndent(indentLevel))
        .append("<")
        .append("file")
        .append(" mtime='")
        .append(mtime)
        .append("' size='")
        .append(size)
        .append("' ticket='")
        .append(ticket);

    if (fileId != null) {
      buff.append("' id='")
          .append(fileId);
    }

    if (Util.notEmpty(fieldName)) {
      buff.append("' field='")
          .append(fieldName);
    }

    buff.append("'>")
        .append(XmlUtil.normalize(fieldValue))
        .append("</")
        .append("file")
        .append(">\n");

    return buff.toString();
  }

  /**
   * Export the specified data/value as an XML file
   *
   * Export the specified file for {@link FileDocument} ...
   * this is a small wrapper around {@link #exportFile(int, String, String, String)}
   */
  public static String exportFile(int indentLevel, String fieldName, FileDocument fd) {
    if (fd == null) {
      return "";
    }
    // Passing the document's own id skips the lookup by file in the four-argument overload.
    return exportFile(indentLevel, fieldName, fd.getFilename(), fd.getId());
  }

  /**
   * Export the specified data/value as an XML file
   *
   * Export the files of the specified {@link FileDocument} array ...
   * this is a small wrapper around {@link #exportFile(int, String, String, String)}
   */
  public static String exportFile(int indentLevel, String fieldName, FileDocument[] fd) {
    if (fd == null) {
      return "";
    }

    StringBuffer buff = new StringBuffer(fd.length * 1024);
    for (int i = 0; i < fd.length; i++) {
      FileDocument fd_i = fd[i];
      // Null documents are skipped, so the output holds one file element per non-null entry.
      if (fd_i == null) {
        continue;
      }
      buff.append(exportFile(indentLevel, fieldName, fd_i.getFilename(), fd_i.getId()));
    }
    return buff.toString();
  }

  /**
   * The field name is not used; items depend only on the values. A null array writes nothing.
   */
  private static void exportFieldArrayItems(int indentLevel, StringBuffer buff, String fieldName, String[] fieldValue, boolean unescape) {
    if (fieldValue == null) {
      return;
    }
    String INDENT_5 = getIndent(indentLevel);

    for (int i = 0; i < fieldValue.length; i++) {
      buff.append(INDENT_5)
        .append("<item>")
        .append(XmlUtil.normalize(unescape ? JcmsUtil.unescapeHtml(fieldValue[i]) : fieldValue[i]))
        .append("</item>\n");
    }
  }
  
  private static void exportFieldArrayItems(int indentLevel, StringBuffer buff, String fieldName, Date[] fieldValue) {
    if (fieldValue == null) {
      return;
    }
    Date fieldValue_i;
    String INDENT_5 = getIndent(indentLevel);

    for (int i = 0; i < fieldValue.length; i++) {
      fieldValue_i = fieldValue[i];
      // A null date still writes an item, with neither a time attribute nor text, so positions in
      // the array are kept.
      buff.append(INDENT_5)
          .append("<item" + (fieldValue_i != null ? " time='" + fieldValue_i.getTime() + "'" : "") + ">")
          .append(fieldValue_i == null ? "" : XmlUtil.normalize(DateUtil.formatW3cDate(fieldValue_i)))
          .append("</item>\n");
    }
  }
  
  private static void exportFieldArrayItems(int indentLevel, StringBuffer buff, String fieldName, int[] fieldValue) {
    if (fieldValue == null) {
      return;
    }
    String INDENT_5 = getIndent(indentLevel);

    for (int i = 0; i < fieldValue.length; i++) {
        buff.append(INDENT_5)
            .append("<item>")
            .append(String.valueOf(fieldValue[i]))
            .append("</item>\n");
    }
  }

  private static void exportFieldArrayItems(int indentLevel, StringBuffer buff, String fieldName, long[] fieldValue) {
    if (fieldValue == null) {
      return;
    }
    String INDENT_5 =  getIndent(indentLevel);

    for (int i = 0; i < fieldValue.length; i++) {
        buff.append(INDENT_5)
            .append("<item>")
            .append(String.valueOf(fieldValue[i]))
            .append("</item>\n");
    }
  }
  
  private static void exportFieldArrayItems(int indentLevel, StringBuffer buff, String fieldName, double[] fieldValue) {
    if (fieldValue == null) {
      return;
    }
    String INDENT_5 = getIndent(indentLevel);

    for (int i = 0; i < fieldValue.length; i++) {
        buff.append(INDENT_5)
            .append("<item>")
            .append(String.valueOf(fieldValue[i]))
            .append("</item>\n");
    }
  }

  private static void exportFieldArrayItems(int indentLevel, StringBuffer buff, String fieldName, boolean[] fieldValue) {
    if (fieldValue == null) {
      return;
    }
    String INDENT_5 = getIndent(indentLevel);

    for (int i = 0; i < fieldValue.length; i++) {
      buff.append(INDENT_5)
          .append("<item>")
          .append(String.valueOf(fieldValue[i]))
          .append("</item>\n");
    }
  }

  /**
   * Every element, null included, writes one item, so positions are kept. Field attributes are
   * written even for data the member cannot read; only the value text is withheld.
   */
  private static void exportFieldArrayItems(int indentLevel, StringBuffer buff, String fieldName, Data[] fieldValue) {
    if (fieldValue == null) {
      return;
    }
    String INDENT_5 = getIndent(indentLevel);
    // The logged member is looked up once for the whole array.
    Member loggedMember = Channel.getChannel().getCurrentLoggedMember();
    for (int i = 0; i < fieldValue.length; i++) {
      Data d = fieldValue[i];
      StringBuffer fieldAttributes = new StringBuffer();
      if (d != null) {
        d.fillExportXmlFieldAttributes(fieldAttributes);
      }
      buff.append(INDENT_5).append("<item").append(fieldAttributes).append(">");
      if (d != null && d.canBeReadBy(loggedMember)) {
        buff.append(XmlUtil.normalize(d.getExportXmlDataValue()));
      }
      buff.append("</item>\n");
    }
  }

  /**
   * Get an indentation output for specified depth
   *
   * @param depth the depth to display
   */
  public static String getIndent(int depth) {
    // Each level adds two spaces; depth 3 gives six.
    return Util.repeat(INDENT_UNIT, depth);
  }
}
