/*
 * Serializes a JDOM element as pretty-printed XML in the given encoding, after declaring both
 * WebDAV namespaces on it.
 */
package com.daldator.jcms.webdav;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class XMLWriter {

  public static final String REVISION = "$Revision: 24535 $";

  private XMLWriter() {
  }
  
  public static String getXML(Element el,String encoding) {
    Document doc=new Document();
    // This makes the element the document root, so JDOM throws if the element already has a
    // parent.
    doc.addContent(el);
    el.addNamespaceDeclaration(WebdavContext.NAMESPACE);
    el.addNamespaceDeclaration(WebdavContext.NAMESPACE_MS);
    
    Format format=Format.getPrettyFormat();
    format.setEncoding(encoding);
    
    XMLOutputter out=new XMLOutputter(format);
    ByteArrayOutputStream bos=new ByteArrayOutputStream();
    String result="";

    // An IOException is ignored, and the method then returns the empty string.
    try {
      out.output(doc, bos);
      result+=bos.toString(encoding);
    } catch (IOException e) {
    }
    
    return result;
  }
  
}
