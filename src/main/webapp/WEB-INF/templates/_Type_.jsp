<%@ include file="/doTypeTemplate.jspf" %><%--
  The class of a type (WEB-INF/classes/generated/<Type>.java): one field per field of the type
  definition, with its accessors, the generic field access (getFieldValue, the primitive and
  category variants), the linked data, the tree parent (a link field with parent="true"), the
  abstract (a text field with abstract="true"), the searched texts (searchable="true"), the values
  and labels of an enumerate field, the copy constructor and the XML export and import. In a
  database type, a primitive is stored in its wrapper (with a setter of each), and a single link
  also by the id of its data (<field>Id, the column of the mapping).
--%><%
  boolean hasML = false, hasLink = false, hasCategory = false, hasEnum = false, hasSearch = false;
  boolean hasRef = false, hasScalarRef = false;
  Field parentField = null, abstractField = null;
  for (Field f : fields) {
    hasML |= f.ml;
    hasLink |= f.link;
    hasCategory |= f.category;
    hasEnum |= f.enumerate;
    hasSearch |= f.string && f.tfe.isSearchable();
    hasScalarRef |= f.link && !f.array && !f.collection;
    if (f.parent && parentField == null) {
      parentField = f;
    }
    if (f.string && !f.array && f.tfe.isAbstract() && abstractField == null) {
      abstractField = f;
    }
  }
  hasRef = hasLink;
  String superShort = shortType(superclass, imports);
  if (hasML || hasEnum || hasSearch || abstractField != null) {
    imports.add("java.util.HashMap");
  }
  if (hasEnum) {
    imports.add("java.util.Map");
    imports.add("com.daldator.jcms.TypeFieldEntry");
  }
  // The answers of a form are reported per value of each enumerate field
  boolean hasReport = hasEnum && !isExtension && TypeUtil.isSubTypeOf(typeElt, Form.class);
  if (hasReport) {
    imports.add("java.util.Arrays");
    imports.add("java.util.Collection");
    imports.add("com.daldator.jcms.EnumerateFormReport");
    imports.add("com.daldator.util.ObjectIntTreeMap");
  }
  if (hasLink || hasCategory) {
    imports.add("java.util.TreeSet");
  }
  if (hasLink || hasML) {
    imports.add("com.daldator.jcms.JcmsUtil");
  }
  if (hasScalarRef) {
    imports.add("com.daldator.jcms.Data");
  }
  if (hasCategory) {
    imports.add("com.daldator.jcms.Category");
    imports.add("com.daldator.jcms.Member");
    imports.add("com.daldator.jcms.TypeFieldEntry");
    imports.add("com.daldator.util.Util");
  }
  if (parentField != null) {
    imports.add("com.daldator.util.TreeNode");
  }
  if (!fields.isEmpty()) {
    imports.add("com.daldator.jcms.mashup.ExportUtil");
    imports.add("com.daldator.jcms.mashup.ImportOptions");
    imports.add("com.daldator.jcms.mashup.ImportUtil");
    imports.add("org.jdom.Element");
  }
  String interfaces = typeElt.getAttributeValue("interfaces");
  // An audienced type is an AudiencedPublication, whose read right the audience rights restrict
  if (Util.toBoolean(typeElt.getAttributeValue("audienced"), false) && !Util.getString(interfaces, "").contains(AudiencedPublication.class.getName())) {
    interfaces = (Util.notEmpty(interfaces) ? interfaces + "," : "") + AudiencedPublication.class.getName();
  }
  String implementsList = "";
  if (Util.notEmpty(interfaces)) {
    for (String itf : interfaces.split(",")) {
      implementsList += (implementsList.length() == 0 ? " implements " : ", ") + shortType(itf.trim(), imports);
    }
  }
%>package generated;
<% for (String imp : imports) { %>import <%= imp %>;
<% } %>/**
 * <%= typeLabel %>: the type <%= typeName %> of WEB-INF/data/types/<%= typeName %>/<%= typeName %>.xml, written by the
 * TypeProcessor from its definition.
 */
public <%= isAbstractType ? "abstract " : "" %>class <%= typeName %> extends <%= superShort %><%= implementsList %> {
<% for (Field f : fields) { if (f.category) { continue; } %>  protected <%= f.storage %> <%= f.name %><%= f.initial != null && f.storage.equals(f.type) ? " = " + f.initial : "" %>;
<%   if (f.ml) { %>  protected HashMap<String, <%= f.type %>> <%= f.name %>ML;
<%   }
     if (f.idColumn) { %>  /**
   * The id stored in the database for the <%= f.name %> field, kept when it names no data.
   */
  protected String <%= f.name %>Id;
<%   } } %>
<% for (Field f : fields) { if (!f.enumerate) { continue; } %>  /**
   * Values and labels (by language) of the <%= f.name %> field; the labels of the type definition
   * when none are set.
   */
  protected static String[] <%= f.name %>Values = new String[] {<% String[] values = f.tfe.getEnumerateValues(); for (int i = 0; values != null && i < values.length; i++) { %><%= i > 0 ? ", " : " " %><%= quote(values[i]) %><% } %> };
  protected static Map<String, String[]> <%= f.name %>LabelsMap = new HashMap<String, String[]>();
  public static String[] get<%= f.cap %>Values() {
    return <%= f.name %>Values;
  }
  public static void set<%= f.cap %>Values(String[] values) {
    <%= f.name %>Values = values;
  }
  public static String[] get<%= f.cap %>Labels(String lang) {
    if (<%= f.name %>LabelsMap.containsKey(lang)) {
      return <%= f.name %>LabelsMap.get(lang);
    }
    TypeFieldEntry tfe = channel.getTypeFieldEntry(<%= typeName %>.class, "<%= f.name %>", true);
    return tfe == null ? null : tfe.getEnumerateLabelsMap().get(lang);
  }
  public static void set<%= f.cap %>LabelsMap(Map<String, String[]> labelsMap) {
    <%= f.name %>LabelsMap = labelsMap;
  }
<%   if (hasReport) { %>  /**
   * The report of the <%= f.name %> field over the given answers: the count of each label (in the
   * language lang) of a value.
   */
  public static EnumerateFormReport get<%= f.cap %>Report(Collection<? extends <%= typeName %>> answers, String lang) {
    String[] labels = get<%= f.cap %>Labels(lang);
    ObjectIntTreeMap map = new ObjectIntTreeMap();
    long sum = 0;
    for (<%= typeName %> answer : answers) {
      int i = Arrays.asList(<%= f.name %>Values).indexOf(answer.get<%= f.cap %>());
      if (i >= 0) {
        map.inc(labels != null && i < labels.length ? labels[i] : <%= f.name %>Values[i]);
        sum++;
      }
    }
    return new EnumerateFormReport(map, sum);
  }
<%   }
   } %>
  public <%= typeName %>() {
    super();
  }
  /**
   * Copy constructor.
   */
  public <%= typeName %>(<%= typeName %> other) {
    super(other);
<% for (Field f : fields) { if (f.category) { continue; } %>    <%= f.name %> = other.<%= f.name %>;
<%   if (f.ml) { %>    <%= f.name %>ML = other.<%= f.name %>ML;
<%   }
     if (f.idColumn) { %>    <%= f.name %>Id = other.<%= f.name %>Id;
<%   } } %>  }
<% for (Field f : fields) {
     if (f.category) { %>  /**
   * The categories of this publication under the root of the <%= f.name %> field, readable by the member.
   */
  public TreeSet<Category> get<%= f.cap %>(Member member) {
    return getDescendantCategorySet(getFieldRootCategory("<%= f.name %>"), false, member);
  }
  public Category getFirst<%= f.cap %>(Member member) {
    return getFirstDescendantCategory(getFieldRootCategory("<%= f.name %>"), false, member);
  }
<%     continue;
     }
     String getterType = f.primitive ? f.type : f.storage;
     String getterBody = f.primitive && !f.storage.equals(f.type)
         ? f.name + " == null ? " + Util.getString(f.initial, "boolean".equals(f.type) ? "false" : "0") + " : " + f.name
         : f.name; %>  public <%= getterType %> get<%= f.cap %>() {
    return <%= getterBody %>;
  }
<%   if (f.ml) { %>  public <%= f.type %> get<%= f.cap %>(String lang) {
    return channel.getLangValue(lang, true, <%= f.name %>, <%= f.name %>ML, getMainLanguage());
  }
  public <%= f.type %> get<%= f.cap %>(String lang, boolean useDefault) {
    return channel.getLangValue(lang, useDefault, <%= f.name %>, <%= f.name %>ML, getMainLanguage());
  }
  public HashMap<String, <%= f.type %>> get<%= f.cap %>ML() {
    return <%= f.name %>ML;
  }
<%   } %>  public void set<%= f.cap %>(<%= f.storage %> v) {
<%   if (f.idColumn) { %>    <%= f.name %>Id = null;
<%   } %>    <%= f.name %> = v;
  }
<%   if (!f.storage.equals(f.type)) { %>  public void set<%= f.cap %>(<%= f.type %> v) {
    <%= f.name %> = v;
  }
<%   }
     if (f.idColumn) { %>  /**
   * The id of the <%= f.name %> field, the column of the database.
   */
  public String get<%= f.cap %>Id() {
    return <%= f.name %> == null ? <%= f.name %>Id : <%= f.name %>.getId();
  }
  public void set<%= f.cap %>Id(String v) {
    <%= f.name %>Id = v;
    <%= f.name %> = channel.getData(<%= f.type %>.class, v);
  }
<%   }
     if (f.ml) { %>  public void set<%= f.cap %>ML(HashMap<String, <%= f.type %>> v) {
    <%= f.name %>ML = v;
  }
  public void set<%= f.cap %>(String lang, <%= f.type %> v) {
    if (channel.getLanguage().equals(lang)) {
      <%= f.name %> = v;
      return;
    }
    // Copy on write, unless this is the stored instance
    if (<%= f.name %>ML == null) {
      <%= f.name %>ML = new HashMap<String, <%= f.type %>>();
    } else if (this != channel.getData(getId())) {
      <%= f.name %>ML = new HashMap<String, <%= f.type %>>(<%= f.name %>ML);
    }
    <%= f.name %>ML.put(lang, v);
  }
<%     if (!f.array) { %>  /**
   * The values of the other languages in one text (a database column).
   */
  public String get<%= f.cap %>MLE() {
    return JcmsUtil.encodeMLE(get<%= f.cap %>ML());
  }
  public void set<%= f.cap %>MLE(String v) {
    set<%= f.cap %>ML(JcmsUtil.decodeMLE(v));
  }
<%     }
     }
   }
   boolean hasObject = false;
   for (Field f : fields) {
     hasObject |= !f.primitive && !f.category;
   }
   if (hasObject) { %>  @Override
  public Object getFieldValue(String field, String lang, boolean useDefault) throws NoSuchFieldException {
<%   for (Field f : fields) { if (f.primitive || f.category) { continue; } %>    if ("<%= f.name %>".equals(field)) {
      return get<%= f.cap %>(<%= f.ml ? "lang, useDefault" : "" %>);
    }
<%   } %>    return super.getFieldValue(field, lang, useDefault);
  }
  @Override
  public void setFieldValue(String field, Object value, String lang) throws NoSuchFieldException {
<%   for (Field f : fields) { if (f.primitive || f.category) { continue; } %>    if ("<%= f.name %>".equals(field)) {
      set<%= f.cap %>(<%= f.ml ? "lang, " : "" %>(<%= f.type %>) value);
      return;
    }
<%   } %>    super.setFieldValue(field, value, lang);
  }
<% }
   for (String prim : PRIMITIVES) {
     boolean any = false;
     for (Field f : fields) {
       any |= prim.equals(f.type);
     }
     if (!any) {
       continue;
     }
     String kind = Util.recapitalize(prim); %>  @Override
  public <%= prim %> get<%= kind %>FieldValue(String field) throws NoSuchFieldException {
<%   for (Field f : fields) { if (!prim.equals(f.type)) { continue; } %>    if ("<%= f.name %>".equals(field)) {
      return get<%= f.cap %>();
    }
<%   } %>    return super.get<%= kind %>FieldValue(field);
  }
  @Override
  public void set<%= kind %>FieldValue(String field, <%= prim %> value) throws NoSuchFieldException {
<%   for (Field f : fields) { if (!prim.equals(f.type)) { continue; } %>    if ("<%= f.name %>".equals(field)) {
      set<%= f.cap %>(value);
      return;
    }
<%   } %>    super.set<%= kind %>FieldValue(field, value);
  }
<% }
   if (hasCategory) { %>  @Override
  public TreeSet<Category> getCategoryFieldValue(String field, Member member) throws NoSuchFieldException {
<%   for (Field f : fields) { if (!f.category) { continue; } %>    if ("<%= f.name %>".equals(field)) {
      return get<%= f.cap %>(member);
    }
<%   } %>    return super.getCategoryFieldValue(field, member);
  }
<% }
   if (hasLink) { %>  @Override
  public TreeSet getLinkDataSet(Class clazz) {
    TreeSet set = new TreeSet(super.getLinkDataSet(clazz));
<%   for (Field f : fields) { if (!f.link) { continue; } %>    JcmsUtil.addData(set, clazz, <%= f.name %>);
<%   } %>    return set;
  }
<% }
   if (parentField != null) { %>  /**
   * The <%= parentField.name %> field is the tree parent, so its read rights apply to this publication.
   */
  @Override
  public TreeNode getTreeParent() {
    return <%= parentField.name %>;
  }
<% }
   if (abstractField != null) {
     Field f = abstractField; %>  @Override
  public String getAbstract() {
    return <%= f.name %>;
  }
  @Override
  public String getAbstract(String lang, boolean useDefault) {
    return <%= f.ml ? "get" + f.cap + "(lang, useDefault)" : f.name %>;
  }
  @Override
  public HashMap<String, String> getAbstractML() {
    return <%= f.ml ? f.name + "ML" : "null" %>;
  }
  @Override
  public void setAbstract(String lang, String abs) {
    set<%= f.cap %>(<%= f.ml ? "lang, " : "" %>abs);
  }
<% }
   if (hasSearch) { %>  @Override
  public String[] getSearchStrings() {
    StringBuffer sb = new StringBuffer(super.getSearchStrings()[0]);
<%   for (Field f : fields) { if (!f.string || !f.tfe.isSearchable()) { continue; } %>    append(sb, <%= f.array ? "String.join(\" \", " + f.name + " == null ? new String[0] : " + f.name + ")" : f.name %>, <%= f.ml && !f.array ? f.name + "ML" : "null" %>);
<%   } %>    return new String[] { sb.toString() };
  }
  private static void append(StringBuffer sb, String value, HashMap<String, String> valueML) {
    if (value != null) {
      sb.append(value).append(' ');
    }
    if (valueML != null) {
      for (String v : valueML.values()) {
        if (v != null) {
          sb.append(v).append(' ');
        }
      }
    }
  }
<% }
   if (hasCategory) { %>  /**
   * The root category of a category field, as set in the type definition.
   */
  private Category getFieldRootCategory(String field) {
    TypeFieldEntry tfe = channel.getTypeFieldEntry(getClass(), field, true);
    return tfe == null ? null : Util.notEmpty(tfe.getRoot()) ? channel.getCategory(tfe.getRoot()) : channel.getRootCategory();
  }
<% }
   boolean hasImport = false;
   for (Field f : fields) {
     hasImport |= !f.category && !f.link && (f.string || f.date || PRIMITIVES.contains(f.elem) || "Integer".equals(f.elem)
                  || PRIMITIVES.contains(f.elem.toLowerCase()));
   }
   if (!fields.isEmpty()) { %>  @Override
  public void exportXmlField(StringBuffer sb, int indent) {
    super.exportXmlField(sb, indent);
<%   for (Field f : fields) { if (f.category) { continue; } %>    sb.append(ExportUtil.exportField(indent, "<%= f.name %>", <%= f.storage.equals(f.type) ? f.name : "get" + f.cap + "()" %>));
<%     if (f.ml) { %>    sb.append(ExportUtil.exportField(indent, "<%= f.name %>ML", <%= f.name %>ML));
<%     } } %>  }
<%   if (hasImport) { %>  @Override
  public void importXml(Element elt, ImportOptions options) {
    super.importXml(elt, options);
<%   for (Field f : fields) {
       if (f.category || f.link) { continue; }
       String kind = f.string ? "Text" : f.date ? "Date" : PRIMITIVES.contains(f.elem) ? Util.recapitalize(f.elem)
                   : "Integer".equals(f.elem) ? "Int" : Util.recapitalize(f.elem.toLowerCase());
       String suffix = f.array ? "Array" : f.collection ? (f.type.startsWith("List") ? "List" : "Set") : "";
       if (!f.string && !f.date && !PRIMITIVES.contains(kind.toLowerCase()) && !"Int".equals(kind)) { continue; } %>    set<%= f.cap %>(ImportUtil.parseField<%= kind %><%= suffix %>(elt, "<%= f.name %>"));
<%     if (f.ml) { %>    set<%= f.cap %>ML(ImportUtil.parseField<%= kind %><%= suffix %>ML(elt, "<%= f.name %>ML"));
<%     } } %>  }
<%   }
     if (hasRef) { %>  @Override
  protected void importXmlFieldsWithReferences(Element elt, ImportOptions options) {
    super.importXmlFieldsWithReferences(elt, options);
<%     for (Field f : fields) {
         if (!f.link) { continue; }
         if (f.array) { %>    if (options.isSelfImport()) {
      set<%= f.cap %>(ImportUtil.parseSelfFieldDataArray(elt, "<%= f.name %>", <%= f.elem %>.class));
    } else {
      set<%= f.cap %>((<%= f.type %>) ImportUtil.parseFieldDataArray(elt, "<%= f.name %>", <%= f.elem %>.class));
    }
<%       } else if (f.collection) {
           String coll = f.type.startsWith("List") ? "List" : "Set"; %>    if (options.isSelfImport()) {
      set<%= f.cap %>(ImportUtil.parseSelfFieldData<%= coll %>(elt, "<%= f.name %>", <%= f.elem %>.class));
    } else {
      set<%= f.cap %>(ImportUtil.parseFieldData<%= coll %>(elt, "<%= f.name %>", <%= f.elem %>.class));
    }
<%       } else { %>    if (options.isSelfImport()) {
      set<%= f.cap %>(ImportUtil.parseSelfFieldData(elt, "<%= f.name %>", <%= f.type %>.class));
    } else {
      Data <%= f.name %>Data = ImportUtil.parseFieldData(elt, "<%= f.name %>");
      set<%= f.cap %>(<%= f.name %>Data instanceof <%= f.type %> ? (<%= f.type %>) <%= f.name %>Data : null);
    }
<%       }
       } %>  }
<%   }
   } %>}
