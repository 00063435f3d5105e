<%@ include file="/doTypeTemplate.jspf" %><%--
  The Hibernate mapping of a database type (WEB-INF/classes/generated/<Type>.hbm.xml): a table
  G_<Type> joined to its superclass's by rowId, a column per field of a single value (the values of
  the other languages of a multilingual text in one column, <field>MLE). Links, categories and
  multivalued fields have no column.
--%><?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE hibernate-mapping PUBLIC "-//Hibernate/Hibernate Mapping DTD 3.0//EN"
  "http://www.hibernate.org/dtd/hibernate-mapping-3.0.dtd">
<!--
  Mapping of the <%= typeName %> type (WEB-INF/data/types/<%= typeName %>/<%= typeName %>.xml), written by the
  TypeProcessor from its definition.
-->
<hibernate-mapping package="generated">
  <joined-subclass name="<%= typeName %>" extends="<%= superclass %>" table="G_<%= typeName %>">
    <key column="rowId"/>
<% for (Field f : fields) {
     if (f.category || f.link || f.array || f.collection) { continue; } %>    <property name="<%= f.name %>" type="<%= f.tfe.getCollectionTypeMapping() %>" access="field"/>
<%   if (f.ml) { %>    <property name="<%= f.name %>MLE" type="text"/>
<%   }
   } %>  </joined-subclass>
</hibernate-mapping>
