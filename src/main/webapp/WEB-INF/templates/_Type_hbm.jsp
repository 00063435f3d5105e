<%@ include file="/doTypeTemplate.jspf" %><%--
  The Hibernate mapping of a database type (WEB-INF/classes/generated/<Type>.hbm.xml): a table
  G_<Type> joined by rowId to that of its nearest mapped superclass, a column per field of a single
  value (the values of the other languages of a multilingual text in one column, <field>MLE, a link
  by the id of its data, <field>Id). Categories and multivalued fields have no column. A type with no
  mapped superclass has its own table, with the columns of a publication first (in the order of the
  DBConstants HIBERNATE_MAPPING_* indexes).
--%><%
  // The joined table extends the nearest superclass that has a mapping
  String mapped = null;
  try {
    for (Class<?> c = channel.getClass(superclass); c != null; c = c.getSuperclass()) {
      if (c.getName().startsWith("generated.") || c.getResource(c.getSimpleName() + ".hbm.xml") != null) {
        mapped = c.getName();
        break;
      }
    }
  } catch (ClassNotFoundException ex) {
    // an unknown superclass: named as it is
    mapped = superclass;
  }
%><?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE hibernate-mapping PUBLIC "-//Hibernate/Hibernate Mapping DTD 3.0//EN"
  "http://www.hibernate.org/dtd/hibernate-mapping-3.0.dtd">
<!--
  Mapping of the <%= typeName %> type (WEB-INF/data/types/<%= typeName %>/<%= typeName %>.xml), written by the
  TypeProcessor from its definition.
-->
<hibernate-mapping package="generated">
<% if (mapped != null) { %>  <joined-subclass name="<%= typeName %>" extends="<%= mapped %>" table="G_<%= typeName %>">
    <key column="rowId"/>
<% } else { %>  <class name="<%= typeName %>" table="G_<%= typeName %>">
    <id name="rowId" column="rowId" type="long">
      <generator class="native"/>
    </id>
<%   for (String column : ("cdate:timestamp mdate:timestamp authorId:string pstatus:int workspaceId:string pdate:timestamp"
         + " edate:timestamp adate:timestamp title:string workflowId:string udate:timestamp majorVersion:int minorVersion:int"
         + " hasNoReadRights:boolean tracked:boolean readerCount:int voteCount:int voteScore:int mainInstanceId:string"
         + " mergeId:string mergeDate:timestamp hasAttachWS:boolean opAuthorId:string readAck:boolean"
         + " restrictUpdateRights:boolean mainLanguage:string").split(" ")) { %>    <property name="<%= column.split(":")[0] %>" type="<%= column.split(":")[1] %>"/>
<%   }
   }
   for (Field f : fields) {
     if (f.idColumn) { %>    <property name="<%= f.name %>Id" type="string"/>
<%   }
     if (f.category || f.link || f.array || f.collection) { continue; } %>    <property name="<%= f.name %>" type="<%= f.tfe.getCollectionTypeMapping() %>" access="field"/>
<%   if (f.ml) { %>    <property name="<%= f.name %>MLE" type="text"/>
<%   }
   } %>  <%= mapped != null ? "</joined-subclass>" : "</class>" %>
</hibernate-mapping>
