/*
 * Date format that accepts several patterns when parsing and tries each one in the order given.
 * Formatting uses only the first pattern, which is applied to this instance itself. With no
 * patterns, or null, the list is empty and parse returns null.
 */
package com.daldator.jcms.json;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class JsonDateFormat extends SimpleDateFormat{
   
   private static final long serialVersionUID = 1L;
   
   private List<DateFormat> dateFormats;
   
   public JsonDateFormat(String... dateFormat){
      dateFormats = new ArrayList<DateFormat>();
      if(dateFormat != null) {
         for(String format:dateFormat) {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            dateFormats.add(sdf);
         }
         if(dateFormat.length > 0) {
            applyPattern(dateFormat[0]);
         }
      }
   }
   
   @Override
   public Date parse(String s, ParsePosition pos) {
      Date date = null;
      for(DateFormat format:dateFormats) {
         // Every attempt shares the same ParsePosition. A failing SimpleDateFormat leaves its
         // index unchanged and sets the error index, so the next pattern starts at the same place.
         date = format.parse(s, pos);
         if(date != null) break;
      }
      return date;
   }

}
