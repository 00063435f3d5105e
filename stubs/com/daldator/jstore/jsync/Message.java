/*
 * Replacement, written for this project, for the maker's object store library: a message from
 * another replica, one XML element such as <join urid="x" url="http://..."/>.
 */
package com.daldator.jstore.jsync;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class Message {

  private final String action;
  private final Map<String, String> attributes;

  public Message(String action, Map<String, String> attributes) {
    this.action = action;
    this.attributes = attributes;
  }

  /** The message in the text, null if the text is not such an element. */
  public static Message parse(String text) {
    if (text == null) {
      return null;
    }
    final Message[] result = new Message[1];
    try {
      SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(text)), new DefaultHandler() {
        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) {
          if (result[0] == null) {
            Map<String, String> map = new HashMap<String, String>();
            for (int i = 0; i < atts.getLength(); i++) {
              map.put(atts.getQName(i), atts.getValue(i));
            }
            result[0] = new Message(qName, map);
          }
        }
      });
    } catch (Exception e) {
      return null;
    }
    return result[0];
  }

  public String getAction() {
    return action;
  }

  public String getAttribute(String name) {
    return attributes.get(name);
  }
}
