<%@ include file="/doTypeTemplate.jspf" %><%--
  The revision class of a database type with revision="true"
  (WEB-INF/classes/generated/<Type>Revision.java): a DBDataRevision whose revision data is a
  <Type>, with the accessors of the type's fields of a single value that its mapping reads.
--%><%
  imports.add("com.daldator.jcms.db.DBDataRevision");
%>package generated;
<% for (String imp : imports) { %>import <%= imp %>;
<% } %>/**
 * Revision of a <%= typeName %>, written by the TypeProcessor from the type's definition.
 */
public class <%= typeName %>Revision extends DBDataRevision {
  public <%= typeName %>Revision() {
    super();
    this.revisionData = new <%= typeName %>();
  }
  public <%= typeName %>Revision(<%= typeName %> data, int op) {
    super(data, op);
    revisionData = data;
  }
<% for (Field f : fields) {
     if (f.category || f.link || f.array || f.collection) { continue; } %>  public <%= f.storage %> get<%= f.cap %>() {
    return ((<%= typeName %>) revisionData).get<%= f.cap %>();
  }
  public void set<%= f.cap %>(<%= f.storage %> v) {
    ((<%= typeName %>) revisionData).set<%= f.cap %>(v);
  }
<%   if (f.ml) { %>  public String get<%= f.cap %>MLE() {
    return ((<%= typeName %>) revisionData).get<%= f.cap %>MLE();
  }
  public void set<%= f.cap %>MLE(String v) {
    ((<%= typeName %>) revisionData).set<%= f.cap %>MLE(v);
  }
<%   }
   } %>}
