/*
 * Replacement, written for this project, for the maker's object store library: the handler of a
 * class that has no X_HANDLER class, reading and setting its fields through their getters and
 * setters. tools.jsc writes handler classes that do the same. The attributes are the fields of
 * the class and of its superclasses that are neither static nor transient and have a public
 * getter and setter (of BasicStorable, only cdate and mdate). Primitive values are written with
 * String.valueOf, the others with StoreUtil.encodeObject.
 */
package com.daldator.jstore;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FieldHandler implements StorableHandler {

  /** A stored field with its accessors. */
  public static class Attribute {
    public final String name;
    public final Class<?> type;
    public final Method getter;
    public final Method setter;

    Attribute(String name, Class<?> type, Method getter, Method setter) {
      this.name = name;
      this.type = type;
      this.getter = getter;
      this.setter = setter;
    }
  }

  private final List<Attribute> attributeList;

  public FieldHandler(Class<?> clazz) {
    attributeList = getAttributeList(clazz);
  }

  /** The stored fields of the class, those of the class itself first. */
  public static List<Attribute> getAttributeList(Class<?> clazz) {
    List<Attribute> list = new ArrayList<Attribute>();
    Set<String> names = new HashSet<String>();
    for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
      for (Field f : c.getDeclaredFields()) {
        int mod = f.getModifiers();
        String name = f.getName();
        if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic() || !names.add(name)) {
          continue;
        }
        if (c == BasicStorable.class && !name.equals("cdate") && !name.equals("mdate")) {
          continue;
        }
        Method getter = findGetter(clazz, name, f.getType());
        Method setter = findSetter(clazz, name, f.getType());
        if (getter != null && setter != null) {
          list.add(new Attribute(name, f.getType(), getter, setter));
        }
      }
    }
    return list;
  }

  private static String capitalize(String name) {
    return Character.toUpperCase(name.charAt(0)) + name.substring(1);
  }

  private static boolean isPrefixed(String name) {
    return name.length() > 2 && name.startsWith("is") && Character.isUpperCase(name.charAt(2));
  }

  private static Method findGetter(Class<?> clazz, String name, Class<?> type) {
    List<String> candidates = new ArrayList<String>();
    if (type == boolean.class || type == Boolean.class) {
      if (isPrefixed(name)) {
        candidates.add(name);
      }
      candidates.add("is" + capitalize(name));
    }
    candidates.add("get" + capitalize(name));
    for (String candidate : candidates) {
      try {
        Method m = clazz.getMethod(candidate);
        if (!Modifier.isStatic(m.getModifiers()) && m.getReturnType() != void.class) {
          return m;
        }
      } catch (NoSuchMethodException e) {
        // next candidate
      }
    }
    return null;
  }

  private static Method findSetter(Class<?> clazz, String name, Class<?> type) {
    List<String> candidates = new ArrayList<String>();
    candidates.add("set" + capitalize(name));
    if ((type == boolean.class || type == Boolean.class) && isPrefixed(name)) {
      candidates.add("set" + name.substring(2));
    }
    for (String candidate : candidates) {
      for (Method m : clazz.getMethods()) {
        if (m.getName().equals(candidate) && m.getParameterTypes().length == 1 && !Modifier.isStatic(m.getModifiers())
            && wrap(m.getParameterTypes()[0]).isAssignableFrom(wrap(type))) {
          return m;
        }
      }
    }
    return null;
  }

  static Class<?> wrap(Class<?> c) {
    if (!c.isPrimitive()) {
      return c;
    }
    if (c == int.class) return Integer.class;
    if (c == long.class) return Long.class;
    if (c == boolean.class) return Boolean.class;
    if (c == double.class) return Double.class;
    if (c == float.class) return Float.class;
    if (c == short.class) return Short.class;
    if (c == byte.class) return Byte.class;
    if (c == char.class) return Character.class;
    return Void.class;
  }

  public Map<String, String> getAttributes(Storable obj, Store store) {
    Map<String, String> map = new HashMap<String, String>();
    for (Attribute a : attributeList) {
      try {
        Object value = a.getter.invoke(obj);
        map.put(a.name, a.type.isPrimitive() ? String.valueOf(value) : StoreUtil.encodeObject(value, store));
      } catch (Exception e) {
        throw new IllegalStateException("Cannot read " + a.name + " of " + obj, e);
      }
    }
    return map;
  }

  public void setAttributes(Storable obj, StorableLogEntry entry, Store store) {
    Map<String, String> attributes = entry.getAttributes();
    for (Attribute a : attributeList) {
      String text = attributes.get(a.name);
      if (text == null) {
        continue;
      }
      Object value;
      if (a.type == boolean.class) {
        value = Boolean.valueOf(text);
      } else if (a.type == char.class) {
        if (text.length() == 0) {
          continue;
        }
        value = Character.valueOf(text.charAt(0));
      } else if (a.type.isPrimitive()) {
        try {
          value = wrap(a.type).getMethod("valueOf", String.class).invoke(null, text);
        } catch (Exception e) {
          // A value that is not a number leaves the field as it is.
          continue;
        }
      } else {
        value = StoreUtil.decodeObject(a.type, text, store, new DecodeContext(entry, a.name));
      }
      try {
        a.setter.invoke(obj, value);
      } catch (Exception e) {
        throw new IllegalStateException("Cannot set " + a.name + " of " + obj, e);
      }
    }
  }
}
