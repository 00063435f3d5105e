<%@ include file="/doTypeTemplate.jspf" %><%--
  The Hibernate mapping of a database type (WEB-INF/classes/generated/<Type>.hbm.xml): a table
  G_<Type> joined by rowId to that of its nearest mapped superclass, a column per field of a single
  value (the values of the other languages of a multilingual text in one column, <field>MLE).
  Links, categories and multivalued fields have no column.
--%><%
  // The joined table extends the nearest superclass that has a mapping
  String mapped = superclass;
  try {
    for (Class<?> c = channel.getClass(superclass); c != null; c = c.getSuperclass()) {
      if (c.getName().startsWith("generated.") || c.getResource(c.getSimpleName() + ".hbm.xml") != null) {
        mapped = c.getName();
        break;
      }
    }
  } catch (ClassNotFoundException ex) {
    // an unknown superclass: named as it is
  }
%><?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE hibernate-mapping PUBLIC "-//Hibernate/Hibernate Mapping DTD 3.0//EN"
  "http://www.hibernate.org/dtd/hibernate-mapping-3.0.dtd">
<!--
  Mapping of the <%= typeName %> type (WEB-INF/data/types/<%= typeName %>/<%= typeName %>.xml), written by the
  TypeProcessor from its definition.
-->
<hibernate-mapping package="generated">
  <joined-subclass name="<%= typeName %>" extends="<%= mapped %>" table="G_<%= typeName %>">
    <key column="rowId"/>
<% for (Field f : fields) {
     if (f.category || f.link || f.array || f.collection) { continue; } %>    <property name="<%= f.name %>" type="<%= f.tfe.getCollectionTypeMapping() %>" access="field"/>
<%   if (f.ml) { %>    <property name="<%= f.name %>MLE" type="text"/>
<%   }
   } %>  </joined-subclass>
</hibernate-mapping>
