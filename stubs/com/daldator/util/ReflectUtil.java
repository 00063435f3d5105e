/*
 * Replacement, written for this project, for the maker's com.daldator.util library.
 */
package com.daldator.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class ReflectUtil {

  private ReflectUtil() {
  }

  /**
   * A Java field name made from a label: "Date de début" gives "dateDeDebut"; at most maxLength
   * characters, starting with two lower case letters as the type editor's field names do: "X axis"
   * gives "fieldXAxis".
   */
  public static String generateFieldName(String label, int maxLength) {
    StringBuilder sb = new StringBuilder();
    for (String word : Util.unaccentuate(Util.getString(label, "")).split("[^0-9a-zA-Z]+")) {
      if (word.isEmpty()) {
        continue;
      }
      sb.append(sb.length() == 0 ? word.substring(0, 1).toLowerCase() + word.substring(1) : Util.recapitalize(word));
    }
    if (!sb.toString().matches("[a-z]{2}.*")) {
      sb.insert(0, "field");
    }
    return Util.truncate(sb.toString(), maxLength);
  }

  /** The fields of the class and of its superclasses, the class' ones first. */
  public static Field[] getAllFields(Class<?> clazz) {
    List<Field> list = new ArrayList<Field>();
    for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
      for (Field f : c.getDeclaredFields()) {
        list.add(f);
      }
    }
    return list.toArray(new Field[list.size()]);
  }

  /** The field named name of the class or of a superclass, or null. */
  public static Field getField(Class<?> clazz, String name) {
    for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
      for (Field f : c.getDeclaredFields()) {
        if (f.getName().equals(name)) {
          return f;
        }
      }
    }
    return null;
  }

  /** The value of the field in obj, private fields included. */
  public static Object getFieldValue(Object obj, Field field) throws IllegalAccessException {
    field.setAccessible(true);
    return field.get(obj);
  }

  /** The method of the class (or of a superclass, private ones included), or null. */
  public static Method getMethod(Class<?> clazz, String name, Class<?>[] parameterTypes) {
    if (name == null) {
      return null;
    }
    try {
      return clazz.getMethod(name, parameterTypes);
    } catch (NoSuchMethodException ex) {
      for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
        try {
          return c.getDeclaredMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
          // look in the superclass
        }
      }
      return null;
    }
  }

  private static String accessorName(Field field, String prefix) {
    String name = field.getName();
    String methodName = prefix + Character.toUpperCase(name.charAt(0)) + name.substring(1);
    for (Class<?> c = field.getDeclaringClass(); c != null; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        if (m.getName().equals(methodName)) {
          return methodName;
        }
      }
    }
    for (Method m : field.getDeclaringClass().getMethods()) {
      if (m.getName().equals(methodName)) {
        return methodName;
      }
    }
    return null;
  }

  /** "getTitle" for the field title ("isXxx" for a boolean), or null when there is no such method. */
  public static String getGetterMethodName(Field field) {
    if (field.getType() == boolean.class) {
      String name = accessorName(field, "is");
      if (name != null) {
        return name;
      }
    }
    return accessorName(field, "get");
  }

  /** "setTitle" for the field title, or null when there is no such method. */
  public static String getSetterMethodName(Field field) {
    return accessorName(field, "set");
  }
}
