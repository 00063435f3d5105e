/*
 * Turns a JSON object into an existing Data by reading its string field "id" and looking that id
 * up through the channel; all other fields are skipped.
 */
package com.daldator.jcms.analytics;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.deser.std.StdDeserializer;

public class DataDeserializer extends StdDeserializer<Data> {

  private static final Logger LOG =  Logger.getLogger(DataDeserializer.class);

  public DataDeserializer() {
    super(Data.class);
  }

  @Override
  public Data deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException {
    if (LOG.isTraceEnabled()) {
      LOG.trace("Deserializing a data");
    }
    Data data = null;
    JsonToken json_token;
    // Reads tokens up to END_OBJECT and skips null tokens. If no id is present or the id does not
    // resolve, null is returned; when several id fields resolve, the last one wins.
    while ((json_token = parser.nextToken()) != JsonToken.END_OBJECT) {
      if (json_token == null) {
        continue;
      }
      switch (json_token) {
        case VALUE_STRING: {
          if ("id".equals(parser.getCurrentName())) {
            if (LOG.isTraceEnabled()) {
              LOG.trace("[JSON Parsing] searching data: " + parser.getCurrentName()+ " - " + parser.getText());
            }
            Data searchedData = Channel.getChannel().getData(parser.getText());
            if (searchedData != null) {
              if (LOG.isTraceEnabled()) {
                LOG.trace("[JSON Parsing] data found: " + searchedData.getId());
              }
              data = searchedData;
            }
          }
          break;
        }
        default: break;
      }
    }
    return data;
  }
}
