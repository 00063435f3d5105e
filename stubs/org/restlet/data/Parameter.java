/*
 * Small replacement for the Restlet 1.1 API, written for this project:
 * org.restlet.data.Parameter, one name and value of a form.
 */
package org.restlet.data;

public class Parameter {

  private String name;
  private String value;

  public Parameter(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  @Override
  public String toString() {
    return name + "=" + value;
  }
}
