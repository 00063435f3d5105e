package com.daldator.jcms;

import com.daldator.io.IOUtil;
import com.daldator.io.LineDelimiterFilterInputStream;
import com.daldator.io.Signature;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.util.Util;
import com.daldator.util.XmlUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.oro.text.perl.Perl5Util;
import org.jdom.Element;

public class TypeUtil
  implements TypeConstants {

  public static final String REVISION = "$Revision: 113648 $";
  
  private static final Logger logger = Logger.getLogger(TypeUtil.class);
  
  private static final String LEGACY_SIGNATURE_BOUNDARY = "**********9B124C7BE4F48F8A1F12EF3C";
  private static final String SIGNATURE_BOUNDARY        = "**********4A616C696F73204A434D53";

  // ------------------------------------------------------
  // Helper used by edit-types
  // ------------------------------------------------------

  public static Element getSuperElt(Element typeElt) {
    if (Util.isEmpty(typeElt.getAttributeValue("superclass"))) {
      return null;
    }
    
    return getSuperElt(typeElt.getAttributeValue("superclass"), typeElt.getParentElement());
  }
  
  public static Element getSuperElt(String sclass, Element partEltList) {
    if (sclass == null) {
      return null;
    }
    
    logger.debug("Retrieving the super class "+sclass);

    // Bind to generated ancestor (e.g. from "users.Group" to "generated.Group")
    if (!sclass.startsWith("generated.")) {
      sclass = getGeneratedSuperclass(sclass);
    }
    
    if (sclass == null) {
      return null;
    }
    
    return XmlUtil.searchChild(partEltList, "type", "name", Util.getClassShortName(sclass));
  }
  
  /**
   * Return the generated super class.
   *
   * @param classname
   *          The name of the super class.
   * @return The super generated class name (with prefix `generated.`)
   */
  public static String getGeneratedSuperclass(String classname) {
    try {
      Class superClass = Channel.getChannel().getClass(classname);

      // Direct descendants of these classes are not generated
      if (superClass == Content.class || superClass == UserContent.class || 
          superClass == PortalElement.class  || superClass == Form.class || 
          superClass == Publication.class || superClass == Object.class) {
        return null;
      }
      
      classname = superClass.getSuperclass().getName();
      if (classname.startsWith("generated.")) {
        return classname;
      }
        
      return getGeneratedSuperclass(classname);
    } catch (ClassNotFoundException ex) {
      return null;
    }

  }
  
  public static List<Element> getSuperEltList(Element typeElt) {
    List<Element> superEltList = new ArrayList<>();
    
    if (typeElt == null) {
      return superEltList;
    }

    String superclass = typeElt.getAttributeValue("superclass");
    if (Util.isEmpty(superclass)) {
      return superEltList;
    }
    
    // Bind to generated ancestor (e.g. from "users.Group" to "generated.Group")
    if (!superclass.startsWith("generated.")) {
      superclass = getGeneratedSuperclass(superclass);
    }
    
    Element partEltList    = typeElt.getParentElement();
    String superClassName = Util.getClassShortName(superclass);
    
    while (superClassName != null) {
      Element superElt = XmlUtil.searchChild(partEltList, "type", "name", superClassName);
      superClassName = null;
      if (superElt != null) {
        superEltList.add(superElt);
        superClassName = Util.getClassShortName(Util.getString(superElt.getAttributeValue("superclass"), ""));
      }
    }
    return superEltList;
  }
  
  // This method could be optimized with a cache
  public static boolean isSubTypeOf(Element typeElt, Class<?> parentType) {
    List<Element> superEltList = getSuperEltList(typeElt);
    String superClassFullName;
    if (superEltList.isEmpty()) {
      superClassFullName = Util.getString(typeElt.getAttributeValue("superclass"), "com.daldator.jcms.Content");
    } else {
      superClassFullName = Util.getString(superEltList.get(superEltList.size() - 1).getAttributeValue("superclass"), "com.daldator.jcms.Content");
    }

    if (superClassFullName.endsWith(".Publication")) {
      superClassFullName = "com.daldator.jcms.Content";
    }
    try {
      Class superClass = Channel.getChannel().getClass(superClassFullName);
      return parentType.isAssignableFrom(superClass);
    } catch (Exception ex) {
      return false;
    }
  }
  
  // This method could be optimized with a cache
  public static List<Element> getSubEltList(List<Element> typeEltList, Class<?> parentType) {
    List<Element> subEltList = new ArrayList<>();
    for (Element typeElt : typeEltList) {
      if (isSubTypeOf(typeElt, parentType)) {
        subEltList.add(typeElt);
      }
    }
    return subEltList;
  }
  
  public static List<Element> getSubEltList(Element typeElt) {
    List<Element> subEltList = new ArrayList<>();
    List<Element> typeEltList = typeElt.getParentElement().getChildren();

    Set<String> currentList = new HashSet<>();
    currentList.add("generated."+typeElt.getAttributeValue("name"));
    
    Set<String> nextList = new HashSet<>();
    while (!currentList.isEmpty()) {
      for (Element tElt : typeEltList) {
        if (currentList.contains(Util.getString(tElt.getAttributeValue("superclass"), ""))) {
          subEltList.add(tElt);
          nextList.add("generated."+tElt.getAttributeValue("name"));
        }
      }
      currentList = nextList;
      nextList    = new HashSet<>();
    }
    
    return subEltList;
  }
  
  public static List<Element> getLinkedEltList(Element typeElt) {
    List<Element> linkedEltList = new ArrayList<>();
    if (typeElt == null) {
      return linkedEltList;
    }
    
    String typeName = "generated." + typeElt.getAttributeValue("name");
    List<Element> typeEltList = typeElt.getParentElement().getChildren();

    for (Element elt : typeEltList) {
      if (elt == typeElt ) {
        continue;
      }
      
      Element fieldsElt = elt.getChild("fields");
      if (fieldsElt == null) {
        continue;
      }
      for (Element fieldElt : (List<Element>) fieldsElt.getChildren()) {
        String fieldType = fieldElt.getAttributeValue("type");
        if (fieldType == null) {
          continue;
        }
        if (fieldType.startsWith(typeName)) {
          linkedEltList.add(elt);
          break;
        }
      }
    }
    return linkedEltList;
  }
  

  public static Element getTreeChildType(Element typeElt) {

    String typeName = "generated." + typeElt.getAttributeValue("name");

    // Search for treeField referencing typeElt in type set
    for (Element elt : (List<Element>)typeElt.getParentElement().getChildren("type")) {
      Element fieldElt = elt.getChild("fields");
      Element treeField = XmlUtil.searchChild(fieldElt, "field", "type", typeName);
      if (treeField != null && Util.getString(treeField.getAttributeValue("parent"), "false").equals("true")) {
        return elt;
      }
    }

    return null;
  }
  
  // ---------------------------------------------------------------------
  // Helpers used by db and Type
  // ---------------------------------------------------------------------
  
  public static String getLabel(Element typeElt, String lang) {
    return XmlUtil.getLangChildText(typeElt, "label", lang, Channel.getChannel().getLanguage());
  }

  /**
   * @param partElt
   *          The type element to search into
   * @param filElts
   *          The list filled with the inherited field elements
   * @param current
   *          True to use the fields of partElt itself, false to start from its super type
   */
  public static void buildInheritedFieldList(Element partElt, List<Element> filElts, boolean current) {
    buildInheritedFieldList(partElt, filElts, current, null);
  }

  /**
   * @param partElt
   *          The type element to search into
   * @param filElts
   *          The list filled with the inherited field elements
   * @param current
   *          True to use the fields of partElt itself, false to start from its super type
   * @param addExtElts
   *          The types for which an extension field is added first
   */
  public static void buildInheritedFieldList(Element partElt, List<Element> filElts, boolean current, List<Element> addExtElts) {

    // Add extension as the first field if necessary
    if (Util.notEmpty(addExtElts) && Util.isEmpty(filElts)
        && addExtElts.contains(partElt)) {
      Element fieldElt = new Element("extension");
      fieldElt.setAttribute("name", "extension");
      fieldElt.setAttribute("editor", "link");
      fieldElt.setAttribute("type","com.daldator.jcms.DataExtension");
      filElts.add(fieldElt); 
    }
    
    Element superElt;
    if (current) {
      superElt = partElt;
    } else {
      String superclass = partElt.getAttributeValue("superclass");
      String superclassName = Util.getClassShortName(superclass);
      superclassName = Util.getString(superclassName, "");
      superElt = XmlUtil.searchChild(partElt.getParentElement(), "type", "name", superclassName);
      
      if (superElt == null) {
        // try to find a generated parent up the class hierarchy
        try {
          Class sClass = Channel.getChannel().getClass(superclass);
          sClass = sClass.getSuperclass();
          
          while (sClass != null && superElt == null) {
            superclass = sClass.getCanonicalName();
            superclassName = Util.getClassShortName(superclass);
            superclassName = Util.getString(superclassName, "");
            superElt = XmlUtil.searchChild (partElt.getParentElement(), "type", "name", superclassName);
            sClass = sClass.getSuperclass();
          }
        } catch (ClassNotFoundException ex) {
          logger.error(ex.getMessage(), ex);
        }

        if (superElt == null) {
          return;
        }
      }
    }
    

    List<Element> fieldEltList = superElt.getChild("fields").getChildren();
    
    for (Element fieldElt : fieldEltList) {
      
      if ("super".equals(fieldElt.getAttributeValue("type"))) {
        buildInheritedFieldList(superElt, filElts, false);
      } else {
        filElts.add(fieldElt);
      }

    }
  }
  
  // ---------------------------------------------------------------------
  // Legacy signature management (+ SSI) manager
  // ---------------------------------------------------------------------
  
  public static void unescapeJspDirective(File jspFile) throws IOException {
    
    File tmpFile = File.createTempFile("daldator_unescape_jsp", null);

    BufferedReader in = null;
    PrintStream out = null;
    try {
      in = new BufferedReader(new InputStreamReader(new FileInputStream(jspFile), "UTF-8"));
      out = new PrintStream(new FileOutputStream(tmpFile), false, "UTF-8");
      
      Perl5Util perl = new Perl5Util();
      String currentLine = in.readLine();
      boolean isLast = currentLine == null;

      while (!isLast) {
        String nextLine = in.readLine();
        isLast = nextLine == null;

        if (perl.match("/\\[\\[/", currentLine)) {
          currentLine = perl.substitute("s/\\[\\[/</g", currentLine);
        }
        if (perl.match("/\\]\\]/", currentLine)) {
          currentLine = perl.substitute("s/\\]\\]/>/g", currentLine);
        }

        if (isLast) {
          out.print(currentLine);
        } else {
          out.println(currentLine);
        }
        currentLine = nextLine;
      }
    } finally {
      if (in != null) {
        try { in.close();}
        catch (IOException ge) {}
      }
      if (out != null) {
        out.close();
      }
    }
    
    IOUtil.copyFile(tmpFile, jspFile);
    tmpFile.delete();
  }
  
  public static boolean hasJspSignatureChanged(File jspFile) throws IOException {
    return hasSignatureChanged(jspFile);
  }
  
  public static void appendJspSignature(File jspFile) throws IOException {
    
    String sig = Signature.signFile(jspFile, true);
    PrintStream out = new PrintStream(new FileOutputStream(jspFile.toString(), true), false, "UTF-8");
    out.println("<%-- " + SIGNATURE_BOUNDARY +" *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** --%>"
              + "<%");
    out.print("%>" + "<%-- " + sig + " --%>");
    out.close();
  }
  
  public static boolean hasXmlSignatureChanged(File xmlFile) throws IOException {
    return hasSignatureChanged(xmlFile);
  }
  
  public static void appendXmlSignature(File xmlFile) throws IOException {
    
    String sig = Signature.signFile(xmlFile, true);
    PrintStream out = new PrintStream(new FileOutputStream(xmlFile.toString(), true), false, "UTF-8");
    out.println("<!-- " + SIGNATURE_BOUNDARY +" *** SIGNATURE BOUNDARY * DO NOT EDIT ANYTHING BELOW THIS LINE *** -->");
    out.println("<!-- " + sig + " -->");
    out.close();
  }

  public static boolean hasJavaSignatureChanged(File javaFile) throws IOException {
    return hasSignatureChanged(javaFile);
  }
  
  public static void appendJavaSignature(File javaFile) throws IOException {
    String sig = Signature.signFile(javaFile, true);
    PrintStream out = new PrintStream(new FileOutputStream(javaFile.toString(), true), false, "UTF-8");
    out.println("// " + SIGNATURE_BOUNDARY +" *** SIGNATURE BOUNDARY ***");
    out.println("// " + sig);
    out.close();
  }
  

  public static boolean hasSignatureChanged(File file) throws IOException {
    return hasSignatureChanged(file, true);
  }
  
  public static boolean hasSignatureChanged(File file, boolean generatedDirOnly) throws IOException {
    
    if (file.exists() == false || file.length() == 0) {
      return false;
    }
    
    if (generatedDirOnly && !TypeProcessor.getInstance().isInGeneratedDir(file)) {
      return false;
    }
    
    String endMarker = null;
    String fileContent = null;
    
    if (file.getName().toLowerCase().endsWith(".class")) {
      String javaFileName = file.getAbsolutePath().substring(0, file.getAbsolutePath().length()-5) + "java";
      return hasSignatureChanged(new File(javaFileName));
    } else if (file.getName().toLowerCase().endsWith(".java")) {
      endMarker = "// ";
    } else if (file.getName().toLowerCase().endsWith(".jsp") || file.getName().toLowerCase().endsWith(".jspf")) {
      endMarker = "<%-- ";
    } else if (file.getName().toLowerCase().endsWith(".xml")) {
      endMarker = "<!-- ";
    } else {
      return true;
    }
    
    // Lookup for new signature marker
    fileContent = getFileContent(file, true);
    int sigMarkPos = fileContent.indexOf(endMarker + SIGNATURE_BOUNDARY);
    if (sigMarkPos < 0) {
      // Lookup for legacy signature marker with unnormalized line delimiters
      fileContent = getFileContent(file, false);
      sigMarkPos = fileContent.indexOf(endMarker + LEGACY_SIGNATURE_BOUNDARY);
      if (sigMarkPos < 0) {
        logger.debug("*** No signature mark for '" + file + "'");
        return true;
      }
    }

    int endMarkerPos = fileContent.indexOf(endMarker, sigMarkPos + endMarker.length());
    if (endMarkerPos < 0) {
      logger.debug("*** No signature below the signature mark for '" + file + "'");
      return true;
    }
    
    String fileSig;
    int sigPos = endMarkerPos + endMarker.length();
    int sigEndPos = fileContent.indexOf(' ', sigPos);
    if (sigEndPos == -1) {
      fileSig = fileContent.substring(sigPos).trim();
    } else {
      fileSig = fileContent.substring(sigPos, sigEndPos);
    }
    String contentSig = fileContent.substring(0, sigMarkPos);
    String currentSig = Util.md5Base64(contentSig);

    if (logger.isTraceEnabled()) {
      logger.trace("File : '"+file+"'");
      logger.trace("- Signature in file : " + fileSig);
      logger.trace("- Current signature : " + currentSig);
    }
    
    if (fileSig.equals(currentSig)) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * @param normalizeEOL
   *          True for normalizing the line delimiter to Unix EOL
   */
  private static String getFileContent(File f, boolean normalizeEOL) throws IOException {
    String result = "";
    InputStream in = null;
    try {
      in = new FileInputStream(f);
      in = new BufferedInputStream(in, 8 * 1024);
      if (normalizeEOL) {
        in = new LineDelimiterFilterInputStream(in); 
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      IOUtil.copy(in, out);
      result = out.toString("UTF-8");
    } finally {
      IOUtil.closeQuietly(in);
    }
    return result;
  }
  
  // ---------------------------------------------------------------------
  // Schema file utilities
  // ---------------------------------------------------------------------

  public static boolean isDBType(Element typeSet, String fullTypeName) {
    String shortTypeName = fullTypeName;
    if (shortTypeName.startsWith("generated.")) {
      shortTypeName = fullTypeName.substring("generated.".length());
    }
    Element partElt = XmlUtil.searchChild(typeSet, "type", "name", shortTypeName);
    if (partElt != null) {
      return Util.toBoolean(partElt.getAttributeValue("database"), false);
    } 
    
    try {
      if (fullTypeName.startsWith("generated.")) {
        // Generated classes are not loaded
        return false;
      }
      
      Class targetClass = Channel.getChannel().getClass(fullTypeName);
      if (targetClass == null) {
        return false;
      }
      if (targetClass == Member.class || targetClass == Publication.class || targetClass == Content.class ||
          targetClass == UserContent.class || targetClass == Form.class || targetClass == FileDocument.class) {
        return true;
      }
      else if (targetClass == null || !DBData.class.isAssignableFrom(targetClass)) {
        return false;
      }
      else {
        return true;
      }
    }
    catch (IllegalStateException ex) {
      logger.warn("isDBType(): An exception occured: ", ex);
    }
    catch (Exception ex) {
    }
    
    return false;
  }

  // ---------------------------------------------------------------------
  // Locale Keys
  // ---------------------------------------------------------------------
  
  public static String getTypeLabelProperty(String type) {
    return "types." + type + ".label";
  }

  public static String getTypeDescriptionProperty(String type) {
    return "types." + type + ".description";
  }
  
  public static String getTypeTitleLabelProperty(String type) {
    return "types." + type + ".title.label";
  }

  public static String getTypeTitleDescriptionProperty(String type) {
    return "types." + type + ".title.description";
  }
  
  public static String getTypeFieldLabelProperty(String type, String field) {
    return "types." + type + ".fields." + field + ".label";
  }

  public static String getTypeFieldDescriptionProperty(String type, String field) {
    return "types." + type + ".fields." + field + ".description";
  }

  public static String getTypeFieldOnLabelProperty(String type, String field) {
    return "types." + type + ".fields." + field + ".onLabel";
  }

  public static String getTypeFieldOffLabelProperty(String type, String field) {
    return "types." + type + ".fields." + field + ".offLabel";
  }
  
  public static String getTypeFieldDefaultTextProperty(String type, String field) {
    return "types." + type + ".fields." + field + ".defaultText";
  }
  
  public static String getTypeTabLabelProperty(String type, String tab) {
    return "types." + type + ".tabs." + tab + ".label";
  }

  public static String getTypeTemplateLabelProperty(String type, String template) {
    return "types." + type + ".templates." + template.replaceAll("[:\\s]", "-")+ ".label";
  }

  public static String getTypeTemplateDescriptionProperty(String type, String template) {
    return "types." + type + ".templates." + template.replaceAll("[:\\s]", "-")+ ".description";
  }

}
