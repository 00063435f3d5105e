/*
 * Writes any object as a JSON object tagged with its class name and expands full bean properties
 * only down to a set nesting depth. A per-thread counter goes up on entry and back down in a
 * finally block, so values passed back through this serializer while a bean is being written see a
 * deeper level. Past the limit, Data, WFState and Plugin values shrink to a few identifying
 * fields. Anything else shrinks to its class name alone.
 */
package com.daldator.jcms.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.BeanSerializerFactory;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.WFState;
import com.daldator.jcms.plugin.Plugin;
import com.daldator.jstore.BasicStorable;

import java.io.IOException;

public class CustomJsonSerializer extends JsonSerializer<Object> {
   
   /**
    * The default of 1 expands only the outermost value. A value reached at depth 2 is written as a
    * summary.
    */
   private int maxDepth = 1;
   public CustomJsonSerializer() {
      this.maxDepth = 1;
   }
   public CustomJsonSerializer(int maxDepth) {
      this.maxDepth = maxDepth;
   }

   @Override
   public Class<Object> handledType() {
      return super.handledType();
   }

   /**
    * The counter is kept per thread so that serializations running on different threads do not
    * share a count. Each thread starts at 0.
    */
   private ThreadLocal<Integer> depth = new ThreadLocal<Integer>(){
      protected Integer initialValue() {
         return 0;
      }
   };
   
   /**
    * This subclass only widens access to constructBeanSerializer, which is protected in
    * BeanSerializerFactory. It reuses the configuration of the shared default factory.
    */
   static class BeanSerializerFactoryWithVisibleConstructingMethod extends BeanSerializerFactory {
      BeanSerializerFactoryWithVisibleConstructingMethod() {
         super(BeanSerializerFactory.instance.getFactoryConfig());
      }

      @Override
      public JsonSerializer<Object> constructBeanSerializer(SerializerProvider prov, BeanDescription beanDesc) throws JsonMappingException {
         return super.constructBeanSerializer(prov, beanDesc);
      }
   }
   
   private final BeanSerializerFactoryWithVisibleConstructingMethod defaultBeanSerializerFactory = new BeanSerializerFactoryWithVisibleConstructingMethod();   


   @Override
   public void serialize(Object value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {

      // Null is written directly and leaves the depth unchanged.
      if (value == null) {
         jgen.writeNull();
         return;
      }

      // Example with maxDepth 1: the top-level call raises the depth to 1 and expands the bean. A
      // nested call raises it to 2, passes the limit and writes a summary.
      depth.set(depth.get() + 1);
      try {
      if ((depth.get()) > maxDepth) {
         if(value instanceof Data) {
            Data data = (Data) value;
            jgen.writeStartObject();
            jgen.writeObjectField("class", data.getClass().getName());
            jgen.writeObjectField("id", data.getId());
            if(data instanceof Member) {
               Member member = (Member) data;
               jgen.writeObjectField("login", member.getLogin());
               jgen.writeObjectField("fullName", member.getFullName());
            } else if(data instanceof Group) {
               Group group = (Group) data;
               jgen.writeObjectField("name", group.getName());
            } else if(data instanceof Publication) {
               Publication pub = (Publication) data;
               jgen.writeObjectField("title", pub.getTitle());
            }
            jgen.writeEndObject();
         } else if(value instanceof WFState) {
            WFState state = (WFState) value;
      
            jgen.writeStartObject();
            jgen.writeObjectField("class", state.getClass().getName());
            jgen.writeObjectField("pstatus", state.getPstatus());
            // The state label is looked up in the language of the current Channel.
            jgen.writeObjectField("label", state.getLabel(Channel.getChannel().getLanguage()));
            jgen.writeEndObject();
         } else if(value instanceof Plugin) {
            Plugin plugin = (Plugin) value;
            
            jgen.writeStartObject();
            jgen.writeObjectField("class", plugin.getClass().getName());
            jgen.writeObjectField("name", plugin.getName());
            jgen.writeObjectField("enabled", plugin.isActive());
            jgen.writeObjectField("status", plugin.getStatus());
            jgen.writeEndObject();
         } else {
            jgen.writeStartObject();
            jgen.writeObjectField("class", value.getClass().getName());
            jgen.writeEndObject();
         }
      } else {

         jgen.writeStartObject();
         JavaType type = TypeFactory.defaultInstance().constructType(value.getClass());
         BeanDescription introspect = provider.getConfig().introspect(type);
         jgen.writeObjectField("class", value.getClass().getName());
         // A storable value gets its id written ahead of the bean's own properties.
         if(value instanceof BasicStorable) {
            jgen.writeObjectField("id", ((BasicStorable)value).getId());
         }
         // The bean serializer is built straight from the factory for the value's runtime class,
         // not looked up through the provider.
         JsonSerializer<Object> serializer = defaultBeanSerializerFactory.constructBeanSerializer(provider, introspect);
         // The unwrapping variant writes only the properties, with no braces of its own. They
         // therefore land inside the object opened above, after "class" and any "id".
         serializer.unwrappingSerializer(null).serialize(value, jgen, provider);
         jgen.writeEndObject();
      }
      
      } finally {
      // Restores the depth even when writing throws, so a failed call does not leave later
      // serializations on this thread starting too deep.
      depth.set(depth.get() - 1);
      }
   }
}
