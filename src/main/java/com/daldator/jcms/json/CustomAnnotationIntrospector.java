/*
 * Makes Jackson assign a filter id to any annotated element whose raw type is, or extends, a class
 * in the configured list. The id is that class's simple name plus "Filter". With an empty list or
 * no match, Jackson's normal lookup applies.
 */
package com.daldator.jcms.json;

import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.daldator.util.Util;

import java.util.List;

public class CustomAnnotationIntrospector extends JacksonAnnotationIntrospector {

   private List<Class> clazzList = null;

   public CustomAnnotationIntrospector(List<Class> clazzList){
      super();
      this.clazzList = clazzList;
   }
   
   @Override
   public Object findFilterId(Annotated a) {
      if (Util.isEmpty(clazzList)) {
         return super.findFilterId(a);
      }

      String filter = getFilter(a.getRawType());
      if (filter != null) {
         return filter;
      } else {
         return super.findFilterId(a);
      }
   }
   
   private String getFilter(Class c) {
      if (c == null) {
         return null;
      }

      if (Object.class.equals(c)) {
         return null;
      }

      for(Class c2: clazzList) {
         if (c2.equals(c)) {
            return c2.getSimpleName() + "Filter";
         }
      }
      
      // Recurses up the superclass chain until Object or null. For a type C that extends B, which
      // extends A, a list [A] yields "AFilter". Interfaces are never checked.
      return getFilter(c.getSuperclass());
   }
}
