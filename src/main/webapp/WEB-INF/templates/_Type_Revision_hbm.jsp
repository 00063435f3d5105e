<%@ include file="/doTypeTemplate.jspf" %><%--
  The Hibernate mapping of the revisions of a database type with revision="true"
  (WEB-INF/classes/generated/<Type>Revision.hbm.xml): a table G_<Type>Rev with the columns of every
  revision (as DBFileDocumentRevision) and those of the type's fields of a single value.
--%><?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE hibernate-mapping PUBLIC "-//Hibernate/Hibernate Mapping DTD 3.0//EN"
  "http://www.hibernate.org/dtd/hibernate-mapping-3.0.dtd">
<!--
  Mapping of the revisions of the <%= typeName %> type, written by the TypeProcessor from its definition.
-->
<hibernate-mapping package="generated">
  <class name="<%= typeName %>Revision" table="G_<%= typeName %>Rev">
    <id name="rowId" column="rowId" type="long">
      <generator class="native"/>
    </id>
    <property name="revDate" type="timestamp"/>
    <property name="revAuthorId" type="string"/>
    <property name="revDataId" type="string"/>
    <property name="revOp" type="int"/>
    <property name="revDelegateId" type="string"/>
    <property name="cdate" type="timestamp"/>
    <property name="mdate" type="timestamp"/>
    <property name="authorId" type="string"/>
<% for (Field f : fields) {
     if (f.category || f.link || f.array || f.collection) { continue; } %>    <property name="<%= f.name %>" type="<%= f.tfe.getCollectionTypeMapping() %>"/>
<%   if (f.ml) { %>    <property name="<%= f.name %>MLE" type="text"/>
<%   }
   } %>  </class>
</hibernate-mapping>
