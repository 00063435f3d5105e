/*
 * Replacement, written for this project, for the maker's object store library: the encoding of
 * field values as the text of log attributes, and the writing of log entries as XML.
 *
 * Encoding of a value whose class the reader knows (StoreUtil.decodeObject is given the class):
 *   String: the text itself; Date: milliseconds; Boolean, numbers, Character: their text;
 *   Class: its name; enum: its name; stored object (or other interface type): its id;
 *   array: "#" then "|item" per element, each element encoded for the component type;
 *   collection: "*" then "|item" per element; map: "%" then "|key=value" per entry.
 * Items of collections and maps carry their type, as "tag:text": n (null), s (String),
 * r (stored object id), d (Date), b, i, l, x (Double), f (Float), h (Short), y (Byte),
 * c (Character), k (Class), e:class:name (enum), A/C/M:class:encoding (nested array,
 * collection, map), v:class:text (class with a String constructor or valueOf), o (serialized,
 * base64). In items, "\", "|" and "=" are escaped with "\".
 * A null field is written as no attribute; an attribute that an update sets to null is listed in
 * the "JSTORE:null" attribute of the entry.
 */
package com.daldator.jstore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class StoreUtil implements StoreConstants {

  /**
   * The value of an attribute set to null. It is recognised by identity, so that no real text can
   * be mistaken for it.
   */
  public static final String NULL_VALUE = new String("");

  static final String NULL_LIST_ATTRIBUTE = "JSTORE:null";

  /** A null element of an array (a private use character). */
  private static final String NULL_ITEM = "\uE000";

  private static final SecureRandom RANDOM = new SecureRandom();

  // ------------------------------------------------------------------
  // URID
  // ------------------------------------------------------------------

  /** A new urid: a letter and three letters or digits. */
  public static String generateUrid() {
    String letters = "abcdefghijklmnopqrstuvwxyz";
    String chars = letters + "0123456789";
    StringBuilder sb = new StringBuilder();
    sb.append(letters.charAt(RANDOM.nextInt(letters.length())));
    for (int i = 0; i < 3; i++) {
      sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
    }
    return sb.toString();
  }

  /** A urid is made of ASCII letters and digits only (the "_" separates it from the time). */
  public static boolean checkUrid(String urid) {
    if (urid == null || urid.length() == 0) {
      return false;
    }
    for (int i = 0; i < urid.length(); i++) {
      char c = urid.charAt(i);
      if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9')) {
        return false;
      }
    }
    return true;
  }

  // ------------------------------------------------------------------
  // Kinds of encoded values
  // ------------------------------------------------------------------

  public static boolean isArray(String value) {
    return value != null && value.startsWith("#");
  }

  public static boolean isCollection(String value) {
    return value != null && value.startsWith("*");
  }

  public static boolean isMap(String value) {
    return value != null && value.startsWith("%");
  }

  public static boolean isArrayOrCollection(String value) {
    return isArray(value) || isCollection(value);
  }

  // ------------------------------------------------------------------
  // Encoding
  // ------------------------------------------------------------------

  public static String encodeObject(Object value, Store store) {
    if (value == null) {
      return null;
    }
    if (value instanceof String) {
      return (String) value;
    }
    if (value instanceof Storable) {
      return ((Storable) value).getId();
    }
    if (value instanceof Date) {
      return String.valueOf(((Date) value).getTime());
    }
    if (value instanceof Boolean || value instanceof Number || value instanceof Character) {
      return value.toString();
    }
    if (value instanceof Class) {
      return ((Class<?>) value).getName();
    }
    if (value instanceof Enum) {
      return ((Enum<?>) value).name();
    }
    if (value.getClass().isArray()) {
      return encodeArray(value, store);
    }
    if (value instanceof Collection) {
      StringBuilder sb = new StringBuilder("*");
      for (Object item : (Collection<?>) value) {
        sb.append('|').append(escape(encodeItem(item, store)));
      }
      return sb.toString();
    }
    if (value instanceof Map) {
      StringBuilder sb = new StringBuilder("%");
      for (Map.Entry<?, ?> me : ((Map<?, ?>) value).entrySet()) {
        sb.append('|').append(escape(encodeItem(me.getKey(), store)));
        sb.append('=').append(escape(encodeItem(me.getValue(), store)));
      }
      return sb.toString();
    }
    if (hasTextConstructor(value.getClass()) || !(value instanceof Serializable)) {
      return value.toString();
    }
    return serialize(value);
  }

  public static String encodeObjectArray(Object[] array, Store store) {
    return encodeArray(array, store);
  }

  private static String encodeArray(Object array, Store store) {
    StringBuilder sb = new StringBuilder("#");
    int length = Array.getLength(array);
    for (int i = 0; i < length; i++) {
      String item = encodeObject(Array.get(array, i), store);
      sb.append('|').append(escape(item == null ? NULL_ITEM : item));
    }
    return sb.toString();
  }

  /** The text of a collection or map item, with its type. */
  static String encodeItem(Object value, Store store) {
    if (value == null) {
      return "n";
    }
    if (value instanceof String) {
      return "s:" + value;
    }
    if (value instanceof Storable) {
      return "r:" + ((Storable) value).getId();
    }
    if (value instanceof Date) {
      return "d:" + ((Date) value).getTime();
    }
    if (value instanceof Boolean) {
      return "b:" + value;
    }
    if (value instanceof Integer) {
      return "i:" + value;
    }
    if (value instanceof Long) {
      return "l:" + value;
    }
    if (value instanceof Double) {
      return "x:" + value;
    }
    if (value instanceof Float) {
      return "f:" + value;
    }
    if (value instanceof Short) {
      return "h:" + value;
    }
    if (value instanceof Byte) {
      return "y:" + value;
    }
    if (value instanceof Character) {
      return "c:" + value;
    }
    if (value instanceof Class) {
      return "k:" + ((Class<?>) value).getName();
    }
    if (value instanceof Enum) {
      return "e:" + ((Enum<?>) value).getDeclaringClass().getName() + ":" + ((Enum<?>) value).name();
    }
    if (value.getClass().isArray()) {
      return "A:" + value.getClass().getName() + ":" + encodeArray(value, store);
    }
    if (value instanceof Collection) {
      return "C:" + value.getClass().getName() + ":" + encodeObject(value, store);
    }
    if (value instanceof Map) {
      return "M:" + value.getClass().getName() + ":" + encodeObject(value, store);
    }
    if (hasTextConstructor(value.getClass()) || !(value instanceof Serializable)) {
      return "v:" + value.getClass().getName() + ":" + value;
    }
    return "o:" + serialize(value);
  }

  // ------------------------------------------------------------------
  // Decoding
  // ------------------------------------------------------------------

  /**
   * Decodes the text written by encodeObject for a value of the given class. Stored objects are
   * looked up in the store; while it loads, one that is not known yet is recorded through the
   * context and set once the log has been read. Text that cannot be decoded gives null.
   */
  public static Object decodeObject(Class clazz, String value, Store store, DecodeContext context) {
    if (value == null || value == NULL_VALUE) {
      return null;
    }
    try {
      return decode(clazz, value, store, context);
    } catch (RuntimeException e) {
      return null;
    }
  }

  private static Object decode(Class<?> clazz, String value, Store store, DecodeContext context) {
    if (clazz == null || clazz == String.class || clazz == Object.class || clazz == CharSequence.class) {
      return value;
    }
    if (clazz.isArray()) {
      return decodeArray(clazz.getComponentType(), value, store, context);
    }
    if (Collection.class.isAssignableFrom(clazz)) {
      if (!isCollection(value)) {
        return null;
      }
      Collection<Object> coll = newCollection(clazz);
      for (String item : split(value.substring(1), '|')) {
        Object o = decodeItem(unescape(item), store, context);
        if (o != Unresolved.INSTANCE) {
          coll.add(o);
        }
      }
      return coll;
    }
    if (Map.class.isAssignableFrom(clazz)) {
      if (!isMap(value)) {
        return null;
      }
      Map<Object, Object> map = newMap(clazz);
      for (String item : split(value.substring(1), '|')) {
        List<String> kv = split(item, '=');
        if (kv.size() != 2) {
          continue;
        }
        Object k = decodeItem(unescape(kv.get(0)), store, context);
        Object v = decodeItem(unescape(kv.get(1)), store, context);
        if (k != Unresolved.INSTANCE && v != Unresolved.INSTANCE) {
          map.put(k, v);
        }
      }
      return map;
    }
    Object simple = decodeValue(clazz, value, store);
    if (simple != Unresolved.INSTANCE) {
      return simple;
    }
    // A stored object (or an interface that stored objects implement): value is its id.
    Storable s = store == null ? null : store.getStorable(value);
    if (s != null && clazz.isInstance(s)) {
      return s;
    }
    if (s == null && store != null && context != null) {
      store.addUnresolved(context);
    }
    return null;
  }

  /** Decodes a value of a class that is not a reference, or gives Unresolved. */
  private static Object decodeValue(Class<?> clazz, String value, Store store) {
    if (Date.class.isAssignableFrom(clazz)) {
      return new Date(Long.parseLong(value));
    }
    if (clazz == Boolean.class || clazz == boolean.class) {
      return Boolean.valueOf(value);
    }
    if (clazz == Integer.class || clazz == int.class) {
      return Integer.valueOf(value);
    }
    if (clazz == Long.class || clazz == long.class) {
      return Long.valueOf(value);
    }
    if (clazz == Double.class || clazz == double.class) {
      return Double.valueOf(value);
    }
    if (clazz == Float.class || clazz == float.class) {
      return Float.valueOf(value);
    }
    if (clazz == Short.class || clazz == short.class) {
      return Short.valueOf(value);
    }
    if (clazz == Byte.class || clazz == byte.class) {
      return Byte.valueOf(value);
    }
    if (clazz == Character.class || clazz == char.class) {
      return value.length() == 0 ? null : Character.valueOf(value.charAt(0));
    }
    if (clazz == Class.class) {
      return loadClass(value, store);
    }
    if (clazz.isEnum()) {
      return enumValue(clazz, value);
    }
    if (Storable.class.isAssignableFrom(clazz) || clazz.isInterface()) {
      return Unresolved.INSTANCE;
    }
    if (hasTextConstructor(clazz)) {
      return fromText(clazz, value);
    }
    return deserialize(value, store);
  }

  private static Object decodeArray(Class<?> component, String value, Store store, DecodeContext context) {
    if (!isArray(value)) {
      return null;
    }
    List<Object> items = new ArrayList<Object>();
    boolean reference = isReferenceType(component);
    for (String raw : split(value.substring(1), '|')) {
      String item = unescape(raw);
      if (NULL_ITEM.equals(item)) {
        items.add(null);
        continue;
      }
      Object o = decode(component, item, store, context);
      if (o == null && reference) {
        // A stored object that no longer exists is left out.
        continue;
      }
      items.add(o);
    }
    Object array = Array.newInstance(component, items.size());
    for (int i = 0; i < items.size(); i++) {
      Object o = items.get(i);
      if (o != null || !component.isPrimitive()) {
        Array.set(array, i, o);
      }
    }
    return array;
  }

  /** True for component types whose elements are references to stored objects. */
  private static boolean isReferenceType(Class<?> clazz) {
    return Storable.class.isAssignableFrom(clazz) || clazz.isInterface() && !Collection.class.isAssignableFrom(clazz)
        && !Map.class.isAssignableFrom(clazz) && clazz != CharSequence.class;
  }

  /** Decodes a typed item; an unknown stored object (or an empty item) gives Unresolved. */
  private static Object decodeItem(String item, Store store, DecodeContext context) {
    if (item.length() == 0) {
      return Unresolved.INSTANCE;
    }
    if (item.equals("n")) {
      return null;
    }
    char tag = item.charAt(0);
    String text = item.length() > 2 ? item.substring(2) : "";
    switch (tag) {
      case 's':
        return text;
      case 'r': {
        Storable s = store == null ? null : store.getStorable(text);
        if (s == null) {
          if (store != null && context != null) {
            store.addUnresolved(context);
          }
          return Unresolved.INSTANCE;
        }
        return s;
      }
      case 'd':
        return new Date(Long.parseLong(text));
      case 'b':
        return Boolean.valueOf(text);
      case 'i':
        return Integer.valueOf(text);
      case 'l':
        return Long.valueOf(text);
      case 'x':
        return Double.valueOf(text);
      case 'f':
        return Float.valueOf(text);
      case 'h':
        return Short.valueOf(text);
      case 'y':
        return Byte.valueOf(text);
      case 'c':
        return text.length() == 0 ? null : Character.valueOf(text.charAt(0));
      case 'k': {
        Class<?> c = loadClass(text, store);
        return c == null ? Unresolved.INSTANCE : c;
      }
      case 'o':
        return deserialize(text, store);
      default:
        break;
    }
    // Tags followed by a class name: e, A, C, M, v
    int sep = text.indexOf(':');
    if (sep < 0) {
      return null;
    }
    Class<?> clazz = loadClass(text.substring(0, sep), store);
    String rest = text.substring(sep + 1);
    if (clazz == null) {
      return null;
    }
    switch (tag) {
      case 'e':
        return enumValue(clazz, rest);
      case 'A':
      case 'C':
      case 'M':
        return decode(clazz, rest, store, context);
      case 'v':
        return fromText(clazz, rest);
      default:
        return null;
    }
  }

  @SuppressWarnings("unchecked")
  private static Collection<Object> newCollection(Class<?> clazz) {
    if (!clazz.isInterface() && !Modifier.isAbstract(clazz.getModifiers())) {
      try {
        return (Collection<Object>) clazz.getDeclaredConstructor().newInstance();
      } catch (Exception e) {
        // fall back on a standard collection below
      }
    }
    if (SortedSet.class.isAssignableFrom(clazz)) {
      return new TreeSet<Object>();
    }
    if (Set.class.isAssignableFrom(clazz)) {
      return new HashSet<Object>();
    }
    return new ArrayList<Object>();
  }

  @SuppressWarnings("unchecked")
  private static Map<Object, Object> newMap(Class<?> clazz) {
    if (!clazz.isInterface() && !Modifier.isAbstract(clazz.getModifiers())) {
      try {
        return (Map<Object, Object>) clazz.getDeclaredConstructor().newInstance();
      } catch (Exception e) {
        // fall back on a standard map below
      }
    }
    return SortedMap.class.isAssignableFrom(clazz) ? new TreeMap<Object, Object>() : new HashMap<Object, Object>();
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  private static Object enumValue(Class<?> clazz, String name) {
    return Enum.valueOf((Class) clazz, name);
  }

  static Class<?> loadClass(String name, Store store) {
    try {
      ClassLoader loader = store != null && store.getClassLoader() != null ? store.getClassLoader()
          : Thread.currentThread().getContextClassLoader();
      return Class.forName(name, true, loader != null ? loader : StoreUtil.class.getClassLoader());
    } catch (ClassNotFoundException e) {
      return null;
    }
  }

  /** True if the class has a public constructor taking a String or a static valueOf(String). */
  private static boolean hasTextConstructor(Class<?> clazz) {
    try {
      clazz.getConstructor(String.class);
      return true;
    } catch (NoSuchMethodException e) {
      try {
        Method m = clazz.getMethod("valueOf", String.class);
        return Modifier.isStatic(m.getModifiers());
      } catch (NoSuchMethodException e2) {
        return false;
      }
    }
  }

  private static Object fromText(Class<?> clazz, String text) {
    try {
      Constructor<?> c = clazz.getConstructor(String.class);
      return c.newInstance(text);
    } catch (NoSuchMethodException e) {
      try {
        return clazz.getMethod("valueOf", String.class).invoke(null, text);
      } catch (Exception e2) {
        return null;
      }
    } catch (Exception e) {
      return null;
    }
  }

  private static String serialize(Object value) {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(bos);
      oos.writeObject(value);
      oos.close();
      return "~" + Base64.getEncoder().encodeToString(bos.toByteArray());
    } catch (IOException e) {
      return value.toString();
    }
  }

  private static Object deserialize(String text, final Store store) {
    if (!text.startsWith("~")) {
      return null;
    }
    try {
      byte[] bytes = Base64.getDecoder().decode(text.substring(1));
      ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
        @Override
        protected Class<?> resolveClass(java.io.ObjectStreamClass desc) throws IOException, ClassNotFoundException {
          Class<?> c = loadClass(desc.getName(), store);
          return c != null ? c : super.resolveClass(desc);
        }
      };
      try {
        return ois.readObject();
      } finally {
        ois.close();
      }
    } catch (Exception e) {
      return null;
    }
  }

  // ------------------------------------------------------------------
  // Escaping of items
  // ------------------------------------------------------------------

  static String escape(String s) {
    StringBuilder sb = new StringBuilder(s.length() + 8);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\\' || c == '|' || c == '=') {
        sb.append('\\');
      }
      sb.append(c);
    }
    return sb.toString();
  }

  static String unescape(String s) {
    if (s.indexOf('\\') < 0) {
      return s;
    }
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\\' && i + 1 < s.length()) {
        c = s.charAt(++i);
      }
      sb.append(c);
    }
    return sb.toString();
  }

  /**
   * Splits on the separators that are not escaped, keeping the escapes. The text before the first
   * separator is not an item ("|a|b" gives a and b).
   */
  static List<String> split(String s, char separator) {
    List<String> list = new ArrayList<String>();
    StringBuilder current = separator == '|' ? null : new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\\' && i + 1 < s.length()) {
        if (current != null) {
          current.append(c).append(s.charAt(i + 1));
        }
        i++;
      } else if (c == separator) {
        if (current != null) {
          list.add(current.toString());
        }
        current = new StringBuilder();
      } else if (current != null) {
        current.append(c);
      }
    }
    if (current != null) {
      list.add(current.toString());
    }
    return list;
  }

  /** Marks a reference to a stored object that does not exist (yet). */
  private static final class Unresolved {
    static final Unresolved INSTANCE = new Unresolved();
  }

  // ------------------------------------------------------------------
  // XML form of the entries
  // ------------------------------------------------------------------

  /**
   * One line of the log: the element named after the entry, with its stamp first, then the
   * operation, then the attributes in a stable order. Attributes set to null are listed in
   * "JSTORE:null".
   */
  public static String toXml(LogEntry entry) {
    StringBuilder sb = new StringBuilder(256);
    sb.append('<').append(entry.getName());
    if (entry.getStamp() != null) {
      appendAttribute(sb, "stamp", entry.getStamp().toString());
    }
    if (entry instanceof StorableLogEntry && ((StorableLogEntry) entry).getOperation() != null) {
      appendAttribute(sb, "op", ((StorableLogEntry) entry).getOperation());
    }
    StringBuilder nulls = new StringBuilder();
    Map<String, String> sorted = new TreeMap<String, String>();
    for (Map.Entry<String, String> me : entry.getAttributes().entrySet()) {
      if (me.getKey() != null && me.getValue() != null) {
        sorted.put(me.getKey(), me.getValue());
      }
    }
    String id = sorted.remove("id");
    if (id != null) {
      appendAttribute(sb, "id", id);
    }
    for (Map.Entry<String, String> me : sorted.entrySet()) {
      if (me.getValue() == NULL_VALUE) {
        nulls.append(nulls.length() == 0 ? "" : " ").append(me.getKey());
      } else {
        appendAttribute(sb, me.getKey(), me.getValue());
      }
    }
    if (nulls.length() > 0) {
      appendAttribute(sb, NULL_LIST_ATTRIBUTE, nulls.toString());
    }
    sb.append("/>");
    return sb.toString();
  }

  private static void appendAttribute(StringBuilder sb, String name, String value) {
    sb.append(' ').append(name).append("=\"");
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\n': sb.append("&#10;"); break;
        case '\r': sb.append("&#13;"); break;
        case '\t': sb.append("&#9;"); break;
        default:
          // Characters that XML 1.0 cannot carry are left out.
          if (c >= 0x20 && c != 0xFFFE && c != 0xFFFF && !Character.isSurrogate(c)) {
            sb.append(c);
          } else if (Character.isHighSurrogate(c) && i + 1 < value.length() && Character.isLowSurrogate(value.charAt(i + 1))) {
            sb.append(c).append(value.charAt(++i));
          }
      }
    }
    sb.append('"');
  }
}
