/*
 * Immutable WebDAV property made of a JDOM namespace, a local name and an optional text value. Its
 * qualified name is computed once in the constructor and serves as the hash, the equality key and
 * the map key. The getElement variants turn it back into a JDOM element.
 */
package com.daldator.jcms.webdav;

import com.daldator.util.Util;

import org.jdom.Element;
import org.jdom.Namespace;

public class WebdavProperty {

  private final Namespace namespace;
  private final String name;
  private final String qualifiedName;
  private final String value;
  private final int hashCode;

  public WebdavProperty(Namespace namespace, String name) {
    this(namespace, name, null);
  }

  public WebdavProperty(Namespace namespace, String name, String value) {
    this.name = name;
    this.namespace = namespace;
    this.value = value;
    // The prefix is whatever Util.getString returns for the namespace URI and prefix. When it is
    // empty the qualified name is the bare name; otherwise it is "prefix:name", so prefix "D" with
    // name "getlastmodified" gives "D:getlastmodified".
    String prefix = Util.getString(namespace.getURI(), namespace.getPrefix());
    if (prefix.equals("")) {
      qualifiedName = name;
    } else {
      qualifiedName = new StringBuffer(prefix).append(':').append(name).toString();
    }
    // Computed once, since every field it depends on is final.
    hashCode = qualifiedName.hashCode();
  }

  public String getQualifiedName() {
    return qualifiedName;
  }
  
  public String getName() {
    return name;
  }

  public Namespace getNamespace() {
    return namespace;
  }
  
  public String getValue() {
    return value;
  }
  
  @Override
  public int hashCode() {
    return hashCode;
  }

  @Override
  public boolean equals(Object obj) {
    // Two properties match on qualified name. A String is compared with the plain name, not the
    // qualified one. Any other object falls back to identity.
    if (obj instanceof WebdavProperty) {
      return ((WebdavProperty) obj).getQualifiedName().equals(getQualifiedName());
    } else if (obj instanceof String) {
      return ((String) obj).equals(name);
    }
    else {
      return super.equals(obj);
    }
  }

  // Helper functions:
  public Element getElement() {
    return getElement(getValue());
  }

  public Element getElementEmpty() {
    return getElement(null);
  }

  public Element getElement(String value) {
    Element e = new Element(getName(), getNamespace());
    // Text is set only when Util.notEmpty accepts the value, so getElementEmpty and a property
    // without a value both yield an element with no text.
    if (Util.notEmpty(value)) {
      e.setText(value);
    }
    return e;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("name=\"").append(getName()).append('"');
    sb.append(" namespace=\"").append(getNamespace()).append('"');
    sb.append(" value=\"").append(getValue()).append('"');
    return sb.toString();
  }

}
