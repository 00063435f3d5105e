<%@ include file="/doTypeTemplate.jspf" %><%--
  The form handler of a type (WEB-INF/classes/generated/Edit<Type>Handler.java), the bean of its
  edit pages: for each field of the type, the submitted value, the value to show (the stored one
  when the field was not submitted) and its copy into the edited publication. It extends the
  handler of the superclass: the generated one of a generated superclass, else the Edit<Class>Handler
  of the nearest class that has one, else EditPublicationHandler.
--%><%
  String handlerSuper = null;
  if (isExtension) {
    handlerSuper = "com.daldator.jcms.handler.EditTypeExtensionHandler";
  } else if (superclass.startsWith("generated.")) {
    handlerSuper = "generated.Edit" + Util.getClassShortName(superclass) + "Handler";
  } else {
    Class<?> base = com.daldator.jcms.handler.EditPublicationHandler.class;
    try {
      for (Class<?> c = channel.getClass(superclass); handlerSuper == null && c != null && Publication.class.isAssignableFrom(c); c = c.getSuperclass()) {
        String shortName = c.getSimpleName();
        for (String pkg : new String[] { c.getPackage().getName(), "com.daldator.jcms.handler" }) {
          try {
            Class<?> h = channel.getClass(pkg + ".Edit" + shortName + "Handler");
            if (base.isAssignableFrom(h)) {
              handlerSuper = h.getName();
              break;
            }
          } catch (ClassNotFoundException ex) {
            // no handler for this class
          }
        }
      }
    } catch (ClassNotFoundException ex) {
      // an unknown superclass: the default handler
    }
    handlerSuper = Util.getString(handlerSuper, base.getName());
  }
  String handlerSuperShort = shortType(handlerSuper, imports);
  boolean hasML = false, hasEnum = false, hasCategory = false, hasLinkArray = false, hasDate = false;
  for (Field f : fields) {
    hasML |= f.ml;
    hasEnum |= f.enumerate;
    hasCategory |= f.category;
    hasLinkArray |= f.link && f.array;
    hasDate |= f.date && !f.array && !f.collection;
  }
  imports.add(isExtension ? "com.daldator.jcms.DataExtension" : "com.daldator.jcms.Publication");
  imports.add("com.daldator.jcms.TypeFieldEntry");
  imports.add("com.daldator.util.Util");
  if (hasML) {
    imports.add("java.util.HashMap");
  }
  if (hasCategory) {
    imports.add("com.daldator.jcms.Category");
    imports.add("java.util.Set");
    imports.add("java.util.TreeSet");
  }
  if (hasLinkArray) {
    imports.add("java.util.ArrayList");
    imports.add("java.util.List");
  }
  if (hasDate) {
    imports.add("java.text.DateFormat");
    imports.add("java.text.ParseException");
  }
%>package generated;
<% for (String imp : imports) { %>import <%= imp %>;
<% } %>/**
 * Form handler of the type <%= typeName %> (<%= typeLabel %>), written by the TypeProcessor from its
 * definition: for each field, the submitted value, the value to show (the stored one when the field
 * was not submitted) and its copy into the edited publication.
 */
public <%= isAbstractType ? "abstract " : "" %>class Edit<%= typeName %>Handler extends <%= handlerSuperShort %> {
  /**
   * The edited <%= typeName %>, or null on creation.
   */
  protected <%= typeName %> theContent;
<% if (isExtension) { %>  @Override
  public Class getExtensionClass() {
    return <%= typeName %>.class;
  }
  @Override
  public void setExtension(DataExtension ext) {
    super.setExtension(ext);
    theContent = ext instanceof <%= typeName %> ? (<%= typeName %>) ext : null;
  }
<% } else { %>  @Override
  public Class<? extends Publication> getPublicationClass() {
    return <%= typeName %>.class;
  }
  @Override
  public void setId(String id) {
    // Only ids of <%= typeName %> data are taken; any other id leaves the handler in creation mode.
    if (channel.getData(id) instanceof <%= typeName %>) {
      super.setId(id);
      theContent = (<%= typeName %>) publication;
    } else {
      super.setId(null);
      theContent = null;
    }
  }
<% } %><% for (Field f : fields) {
     if (f.category) { %>  /**
   * The chosen categories that are under the root of the "<%= f.name %>" category field (all of them when
   * the field has no root).
   */
  public Set<Category> get<%= f.cap %>CatSet() {
    TypeFieldEntry tfe = channel.getTypeFieldEntry(<%= typeName %>.class, "<%= f.name %>", true);
    Category root = tfe == null ? null : channel.getCategory(tfe.getRoot());
    if (root == null) {
      return getCategorySet("<%= f.name %>");
    }
    Set<Category> set = new TreeSet<Category>();
    for (Category c : getCategorySet("<%= f.name %>")) {
      if (c.hasAncestor(root)) {
        set.add(c);
      }
    }
    return set;
  }
<%     continue;
     }
     String getter = "theContent.get" + f.cap + "()";
     if (f.string) { %>  protected TypeFieldEntry <%= f.name %>TFE = channel.getTypeFieldEntry(<%= typeName %>.class, "<%= f.name %>", true);
<%   }
     String initial = f.array || f.collection || !(f.string || f.primitive) ? "null"
                    : Util.getString(f.initial, f.string ? "\"\"" : "boolean".equals(f.type) ? "false" : "0");
     if (f.ml) { %>  protected <%= f.type %> <%= f.name %> = <%= initial %>;
  protected HashMap<String, <%= f.type %>> <%= f.name %>ML = null;
  public void set<%= f.cap %>(String[] v) {
<%     if (f.array) { %>    <%= f.name %> = getMultilingualMainValueArray(<%= f.name %>TFE, v);
    <%= f.name %>ML = getMultilingualMLMapArray(<%= f.name %>TFE, v);
<%     } else { %>    <%= f.name %> = getMultilingualMainValue(<%= f.name %>TFE, v);
    <%= f.name %>ML = getMultilingualMLMap(<%= f.name %>TFE, v);
<%     } %>  }
  public <%= f.type %> getAvailable<%= f.cap %>() {
    // When editing and the field was not submitted, the stored value is kept.
    if (theContent != null && isFieldMissing("<%= f.name %>")) {
      return <%= getter %>;
    }
    return <%= f.name %>;
  }
  public HashMap<String, <%= f.type %>> getAvailable<%= f.cap %>ML() {
    if (theContent != null && isFieldMissing("<%= f.name %>")) {
      return theContent.get<%= f.cap %>ML();
    }
    return <%= f.name %>ML;
  }
<%     if (!f.array) { %>  public String getAvailable<%= f.cap %>(String lang) {
    if (channel.getLanguage().equals(lang)) {
      return getAvailable<%= f.cap %>();
    }
    HashMap<String, String> ml = getAvailable<%= f.cap %>ML();
    return ml == null ? "" : Util.getString(ml.get(lang), "");
  }
  public HashMap<String, String> getAllAvailable<%= f.cap %>ML() {
    HashMap<String, String> m = new HashMap<String, String>();
    if (getAvailable<%= f.cap %>ML() != null) {
      m.putAll(getAvailable<%= f.cap %>ML());
    }
    // The main language value is put into the map so that every language is covered.
    m.put(channel.getLanguage(), getAvailable<%= f.cap %>());
    return m;
  }
<%     }
     } else if (f.string || f.primitive || f.date || f.link && !f.collection) {
       String param = f.string ? "String[]" : f.primitive ? f.type : f.date || !f.array ? "String" : "String[]"; %>  protected <%= f.type %> <%= f.name %> = <%= initial %>;
  public void set<%= f.cap %>(<%= param %> v) {
<%     if (f.string && f.array) { %>    <%= f.name %> = getMonolingualValueArray(<%= f.name %>TFE, v);
<%     } else if (f.string) { %>    <%= f.name %> = getMonolingualValue(<%= f.name %>TFE, v);
<%     } else if (f.primitive) { %>    <%= f.name %> = v;
<%     } else if (f.date) { %>    <%= f.name %> = null;
    if (Util.notEmpty(v)) {
      try {
        DateFormat format = (DateFormat) channel.getDateTimeFormat(userLang).clone();
        format.setLenient(false);
        <%= f.name %> = format.parse(v.trim());
      } catch (ParseException ex) {
        // not a date: the field stays empty
      }
    }
<%     } else if (f.array) { %>    List<<%= f.elem %>> list = new ArrayList<<%= f.elem %>>();
    for (int i = 0; v != null && i < v.length; i++) {
      <%= f.elem %> data = channel.getData(<%= f.elem %>.class, v[i]);
      if (data != null) {
        list.add(data);
      }
    }
    <%= f.name %> = list.toArray(new <%= f.elem %>[list.size()]);
<%     } else { %>    <%= f.name %> = channel.getData(<%= f.type %>.class, v);
<%     } %>  }
  public <%= f.type %> getAvailable<%= f.cap %>() {
    // When editing and the field was not submitted, the stored value is kept.
    if (theContent != null && isFieldMissing("<%= f.name %>")) {
      return <%= getter %>;
    }
    return <%= f.name %>;
  }
<%   } else { %>  /**
   * Not edited in the form: the stored value.
   */
  public <%= f.storage %> getAvailable<%= f.cap %>() {
    return theContent == null ? null : <%= getter %>;
  }
<%   }
     if (f.array) { %>  public int get<%= f.cap %>Count() {
    return Util.getSize(getAvailable<%= f.cap %>());
  }
<%   }
   } %>  @Override
  public void setFields(<%= isExtension ? "DataExtension" : "Publication" %> pub) {
    super.setFields(pub);
<% if (fields.size() > 0) { %>    <%= typeName %> obj = (<%= typeName %>) pub;
<% }
   for (Field f : fields) { if (f.category) { continue; } %>    obj.set<%= f.cap %>(getAvailable<%= f.cap %>());
<%   if (f.ml) { %>    obj.set<%= f.cap %>ML(getAvailable<%= f.cap %>ML());
<%   } } %>  }
  @Override
  public Object getAvailableField(String name) {
<% for (Field f : fields) { if (f.category) { continue; } %>    if ("<%= f.name %>".equals(name)) {
      return <%= f.ml && !f.array ? "getAllAvailable" + f.cap + "ML()" : "getAvailable" + f.cap + "()" %>;
    }
<% } %>    return super.getAvailableField(name);
  }
<% if (hasEnum) { %>  @Override
  public Object getEnumValues(String field) {
<%   for (Field f : fields) { if (!f.enumerate) { continue; } %>    if ("<%= f.name %>".equals(field)) {
      return <%= typeName %>.get<%= f.cap %>Values();
    }
<%   } %>    return super.getEnumValues(field);
  }
  @Override
  public Object getEnumLabels(String field, String lang) {
<%   for (Field f : fields) { if (!f.enumerate) { continue; } %>    if ("<%= f.name %>".equals(field)) {
      return <%= typeName %>.get<%= f.cap %>Labels(lang);
    }
<%   } %>    return super.getEnumLabels(field, lang);
  }
<% } %>}
