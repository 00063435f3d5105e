/*
 * Fills the fields of a PDF form with values and writes out a read-only copy. Construction loads
 * the document and keeps its source stream open. Values collected in fieldMap are keyed by a
 * field's alternate name or by its fully qualified name. generatePDF builds a PDFieldNode tree
 * under a virtual PDFieldTree root, fills each leaf whose key is found, optionally flattens, and
 * encrypts with a random owner password before saving. It then closes the stream and the document,
 * so it must be the last call on an instance.
 */
package com.daldator.jcms.pdf.form;

import com.daldator.util.TreeNode;
import com.daldator.util.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.apache.pdfbox.io.RandomAccessBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDCheckBox;
import org.apache.pdfbox.pdmodel.interactive.form.PDChoice;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDNonTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDPushButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.apache.pdfbox.pdmodel.interactive.form.PDVariableText;

/**
 * Utility class for PDF form generation<br>
 */
public class PDFFormGenerator {

  private static Logger             logger    = Logger.getLogger(PDFFormGenerator.class);

  /**
   * Text values starting with this prefix are stored as rich text: "{\rtf1 Hi}" goes to
   * setRichTextValue, while "Hi" goes to setValue.
   */
  private static final String       RTF_PREFIX = "{\\rtf";
  
  /**
   * Held only so that generatePDF can close it.
   */
  private InputStream               inputStream;
  private PDDocument                pdDoc;
  private PDDocumentCatalog         pdCatalog;
  private PDAcroForm                pdAcroForm;
  /**
   * Values may be of any type; fillField converts each one to suit the kind of field it lands on.
   */
  private Map<String, Object>       fieldMap;

  /**
   * If init throws, for example because the PDF has no AcroForm, initialized stays false and the
   * finally block closes the stream this constructor opened.
   */
  public PDFFormGenerator(File file) throws InvalidPasswordException, IOException {
    this.inputStream = null;
    this.pdCatalog   = null;
    this.pdAcroForm  = null;
    
    this.fieldMap    = new HashMap();
    if(file == null) {
        throw new IllegalArgumentException("The provided file argument cannot be null");
    }
    // On success this stream stays open after construction and is closed only by generatePDF.
    InputStream fileStream = new BufferedInputStream(new FileInputStream(file));
    boolean initialized = false;
    try {
      init(fileStream);
      initialized = true;
    } finally {
      if(!initialized) {
        fileStream.close();
      }
    }
  }

  
  /**
   * Constructor
   * 
   * @param the input stream to the pdf form
   * @throws IOException 
   * @throws InvalidPasswordException 
   */
  public PDFFormGenerator(InputStream inputStream) throws InvalidPasswordException, IOException {
    this.inputStream = null;
    this.pdCatalog   = null;
    this.pdAcroForm  = null;
    
    this.fieldMap    = new HashMap();
    // This constructor does not close the caller's stream when init fails; on success, generatePDF
    // closes it.
    if(inputStream == null) throw new IllegalArgumentException("The provided inputStream argument cannot be null");
    init(inputStream);
  }

  
  /**
   * Throws IllegalArgumentException, which is unchecked and not declared, when the document
   * catalog has no AcroForm.
   */
  private void init(InputStream inputStream) throws InvalidPasswordException, IOException {
    this.inputStream = inputStream;
    
    // Recreate a document from the loaded one's COS document
    PDDocument tmpDoc = PDDocument.load(inputStream);
    // The new document reuses tmpDoc's COS document and its current access permission, so fields
    // read through pdDoc are the ones that were loaded.
    pdDoc = new PDDocument(tmpDoc.getDocument(), new RandomAccessBuffer(inputStream), tmpDoc.getCurrentAccessPermission());
    
    pdCatalog = pdDoc.getDocumentCatalog();
    pdAcroForm = pdCatalog.getAcroForm();
    
    if(pdAcroForm == null) {
      throw new IllegalArgumentException("The provided stream is not a valid PDF form");
    }     
  }
  
  
  protected PDDocument getPdDoc() {
    return pdDoc;
  }

  
  protected PDDocumentCatalog getPdCatalog() {
    return pdCatalog;
  }

  
  protected PDAcroForm getPdAcroForm() {
    return pdAcroForm;
  }
  
  
  /**
   * Returns the live map, so changes made through it affect the next generatePDF.
   */
  public Map<String, Object> getFieldMap() {
    return fieldMap;
  }
  
  
  /**
   * A later value for the same key replaces the earlier one.
   */
  public void addFieldValue(String fieldName, Object value) {
    fieldMap.put(fieldName, value);
  }
  

  /**
   * Add fields values to this generator<br>
   * 
   * @param fieldMap : a map containing fields values. Each map entry is a couple (field Id or/and field alternate name,  field value)
   */
  public void addFieldMap(Map<String, Object> fieldMap) {
    // Entries replace existing ones with equal keys; a null map makes HashMap.putAll throw
    // NullPointerException.
    this.fieldMap.putAll(fieldMap);
  } 
  
  
  /**
   * Get a list containing the top fields (up level node fields) in the form
   */
  public List<PDField> getTopFields() {
    // Only top-level fields are returned; nested fields are reached through PDNonTerminalField
    // children.
    return pdAcroForm.getFields();
  }
  
  
  /**
   * Generate a tree containing the form def fields. The tree root is a virtual node which is not a field. <br>
   * Each root's children is a top field (up level node field)<br>
   * 
   * 
   * @return
   * @throws IOException
   */
  public PDFieldTree getFieldTree() throws IOException {
    // Each call builds new nodes, so trees from separate calls share no PDFieldNode objects.
    PDFieldTree rootNode = new PDFieldTree();
    Collection<PDFieldNode> rootChildren = rootNode.getTreeChildren();
    for (PDField topField : getTopFields()) {
      rootChildren.add(processChild(topField, rootNode));
    }
    
    return rootNode;
  }
  
  
  /**
   * Searches depth-first, one top field at a time, and returns the first field whose fully
   * qualified name matches. Returns null when Util.isEmpty(id) holds or nothing matches.
   */
  public PDField getFieldById(String id) throws IOException {
    if(Util.isEmpty(id)) {
      return null;
    }
    for(PDField topField : getTopFields()) {
      PDField field = getFieldById(topField, id);
      if(field != null) {
        return field;
      }
    }
    return null;
  }
  
  
  /**
   * Alternate names need not be unique; the first match in depth-first order wins.
   */
  public PDField getFieldByAlternateName(String name) throws IOException {
    if(Util.isEmpty(name)) {
      return null;
    }
    for(PDField topField : getTopFields()) {
      PDField field = getFieldByAlternateFieldName(topField, name);
      if(field != null) {
        return field;
      }
    }
    return null;
  }
  
  
  /**
   * Close this generator inpustream and generate a pdf with the added field values.
   * 
   * @throws IOException
   */
  public void generatePDF(OutputStream fos) throws IOException {
    // Flattens by default, so the output has no editable fields.
    generatePDF(fos, true);
  }
  
  
  /**
   * Close this generator inpustream and generate a pdf with the added field values.
   * 
   * @param generate a pdf with flatten field value
   * @throws IOException
   */
  public void generatePDF(OutputStream fos, boolean isFlatten) throws IOException {
    // Steps run in this order: fill, flatten, protect, save. Flattening after filling fixes the
    // entered values into the page. The finally block runs even when filling or saving fails,
    // leaving the instance unusable afterwards.
    try {
      pdAcroForm.setNeedAppearances(false);
      // With no values, the tree is not built and the fields keep their existing values, although
      // flattening and protection still apply.
      if(Util.notEmpty(fieldMap)) {
        PDFieldTree ftree = getFieldTree();
        for(PDFieldNode fnode : ftree.getTreeChildren()) {
          fillField(fnode);
        }
      }
      if(isFlatten) {
        pdAcroForm.flatten();
      }
      
      // Protect the document with a random owner password.
      AccessPermission ap = new AccessPermission();
      ap.setCanModify(false);
      ap.setReadOnly();
      // The owner password is a fresh UUID that is never stored or returned. With an empty user
      // password anyone can open the file, but the read-only permissions apply.
      String password = UUID.randomUUID().toString();
      StandardProtectionPolicy spp = new StandardProtectionPolicy(password, "", ap);
      if(logger.isTraceEnabled()) {
        logger.trace("Generate a password-protected pdf");
      }
      pdDoc.protect(spp);
      
      pdDoc.save(fos);
    } finally {
      try {
        // The nested try makes sure pdDoc.close still runs if closing the stream throws.
        inputStream.close();
      } finally {
        // pdDoc shares the loaded COS document, so closing it also releases the loaded one.
        pdDoc.close();
      }
    }
  }
  
  //******************************************
  //*************** PRIVATE ******************
  //******************************************
  private PDField getFieldById(PDField field, String id) throws IOException {
    // The node is tested before its children, so a matching non-terminal is returned rather than a
    // descendant. A typical id is "topmostSubform[0].Page1[0].Texte2[0]".
    if(id.equals(field.getFullyQualifiedName())) {
      return field;
    }
    if(field instanceof PDNonTerminalField) {
      PDNonTerminalField ntField = (PDNonTerminalField) field;
      for (PDField childField : ntField.getChildren()) {
        PDField field2 = getFieldById(childField, id);
        if(field2 != null) {
          return field2;
        }
      }
    }
    return null;
  }
  
  
  private PDField getFieldByAlternateFieldName(PDField field, String name) throws IOException {
    if(name.equals(field.getAlternateFieldName())) {
      return field;
    }
    if(field instanceof PDNonTerminalField) {
      PDNonTerminalField ntField = (PDNonTerminalField) field;
      for (PDField childField : ntField.getChildren()) {
        PDField field2 = getFieldByAlternateFieldName(childField, name);
        if(field2 != null) {
          return field2;
        }
      }
    }
    return null;
  }
  
  
  /**
   * Only nodes without tree children receive values; an inner node just recurses into its
   * children.
   */
  private void fillField(PDFieldNode fnode) throws IOException {
    Collection<PDFieldNode> childNodes = fnode.getTreeChildren();
    if(Util.notEmpty(childNodes)) {
      for(PDFieldNode child : childNodes) {
        fillField(child);
      }
    } else {
      PDField field = fnode.getField();
      // check if fieldMap contains the field alternate name
      String alternateName = field.getAlternateFieldName();
      // The alternate name is checked first. If the map holds both "Texte1" and the field's fully
      // qualified name, the "Texte1" value is used.
      Object value = fieldMap.get(alternateName);
      
      // check if fieldMap contains the field id
      if(value == null) {
        String id = fnode.getId();
        value = fieldMap.get(id);
      }
      
      // A missing key or a null value leaves the field unchanged, so a null mapping cannot clear a
      // field.
      if(value != null) {
        fillField(field, value);
      }
    }
  }
  
  
  /**
   * Branch order matters: PDCheckBox is a PDButton, and PDTextField and PDChoice are
   * PDVariableText, so the specific types must be tested before the general ones. The value is
   * never null here because the caller checks it.
   */
  private void fillField(PDField field, Object value) throws IOException {
    if(field instanceof PDCheckBox) {
      Boolean status = getBoolean(value);
      // Integer 1 or Boolean.TRUE checks the box; "yes", 0 or false unchecks it.
      if(status != null && !status.equals(false)) {
        ((PDCheckBox) field).check();
      } else {
        ((PDCheckBox) field).unCheck();
      }
    } else if(field instanceof PDPushButton || field instanceof PDRadioButton || field instanceof PDButton) {
      fillButtonField((PDButton) field, value);
    } else if(field instanceof PDSignatureField) {
      // Any other value type leaves the signature field untouched, without logging.
      if(value instanceof PDSignature) {
        ((PDSignatureField) field).setValue((PDSignature) value);
      }
    } else if(field instanceof PDChoice) {
      ((PDChoice) field).setValue(getStringList(value));
    } else if(field instanceof PDTextField) {
      if(value != null) {
        String valueAsText = value.toString();
        if(valueAsText.startsWith(RTF_PREFIX)) {
          ((PDTextField) field).setRichTextValue(valueAsText); // The value in parameter should be a rtf string
        } else {
          ((PDTextField) field).setValue(valueAsText);
        }
      }
    } else if(field instanceof PDVariableText) {
      ((PDVariableText) field).setRichTextValue(value == null ? null : value.toString()); // The value in parameter should be a rtf string
    } else {
      // An unmatched type, such as a non-terminal field with no children, is skipped with only a
      // warning.
      logger.warn("Invalid Field type " + field.getClass().getName() + " : field is ignored.");
    }
  }
  
  
  /**
   * For push buttons the value only sets or clears the push-button flag. For radio buttons the
   * value is the export value. Any other button receives "true" or "false".
   */
  private void fillButtonField(PDButton btField, Object value) throws IOException {
    Boolean status = getBoolean(value);
    if(btField.isPushButton()) {
      btField.setPushButton(status != null && !status.equals(false));
    } else if(btField.isRadioButton()) {
      String option = value.toString();
      // A value not among the on-values, for example "Choice9" when only "Choice1" and "Choice2"
      // exist, is ignored.
      if(btField.getOnValues().contains(option)) {
        btField.setValue(option);
      }
    } else {
      // status is null only for a null value, which becomes "false"; Integer 0 also gives "false".
      btField.setValue(status == null ? Boolean.FALSE.toString() : status.toString()); 
    }
  }
  
  
  /**
   * Conversion rules: a Boolean is returned as is, and an Integer is true when it is non-zero.
   * Anything else goes through Boolean(String), which is true only for "true" in any letter case.
   * So 5 gives true, "TRUE" gives true, and Long 1L gives false because "1" is not "true".
   */
  private Boolean getBoolean(Object value) {
    if(value == null) {
      return null;
    } else if(value instanceof Boolean) {
      return (Boolean) value;
    } else if(Boolean.class.isAssignableFrom(value.getClass())) {
      return new Boolean(((Boolean) value).booleanValue());
    } else if(Integer.class.isAssignableFrom(value.getClass())) {
      return new Boolean(((Integer) value).intValue() != 0);
    } else {
      return new Boolean(value.toString());
    }
  }
  
  
  /**
   * A String is split on commas through Util.splitToList. Elements of an Object[] or a Collection
   * are turned into strings with nulls dropped. Any other value becomes a one-element list.
   */
  private List<String> getStringList(Object value) {
    if(value == null) {
      return null;
    } else if(value instanceof String) {
      return Util.splitToList((String) value, ",");
    } else if(value.getClass().isArray()) {
      List result = new ArrayList();
      for(Object o : (Object[]) value) {
        if(o != null) {
          result.add(o.toString());
        }
      }
      return result;
    } else if(value instanceof Collection) {
      List result = new ArrayList();
      for(Object o : (Collection) value) {
        if(o != null) {
          result.add(o.toString());
        }
      }
      return result;
    } else {
      List result = new ArrayList();
      result.add(value.toString());
      return result;
    }
  }
  
  
  /**
   * Mirrors the PDFBox hierarchy recursively; each node gets its parent so that getTreeRoot can
   * climb to the virtual root.
   */
  private PDFieldNode processChild(PDField field, TreeNode parent) throws IOException {
    PDFieldNode convertedNode = new PDFieldNode(field, parent);
    Collection<PDFieldNode> treeChildren = convertedNode.getTreeChildren();
    if(field instanceof PDNonTerminalField) {
      PDNonTerminalField ntField = (PDNonTerminalField) field;
      for (PDField childField : ntField.getChildren()) {
        treeChildren.add(processChild(childField, convertedNode));
      }
    }
    
    return convertedNode;
  }
  
  
  private String dumpTree(PDFieldTree tree) {
    StringBuilder result = new StringBuilder("ROOT\n");
    Collection<PDFieldNode> rootNodes = tree.getTreeChildren();
    for(PDFieldNode topNode : rootNodes) {
      result.append(dumpTree(topNode, "|---"));
    }
    
    return result.toString();
  }
  
  
  /**
   * Each level deeper adds "|    " in front of the prefix, so a top field prints as "|---Field ID
   * : …" and its child as "|    |---Field ID : …".
   */
  private String dumpTree(PDFieldNode node, String prefix) {
    StringBuilder result = new StringBuilder(prefix);
    PDField field = node.getField();
    result.append("Field ID : ").append(node.getId());
    result.append(" - Alternate name : ").append(field.getAlternateFieldName());
    result.append(" - Flags :").append(field.getFieldFlags());
    result.append(" - Type :").append(field.getFieldType());
    result.append("\n");
    for(PDFieldNode childNode : node.getTreeChildren()) {
      result.append(dumpTree(childNode, "|    " + prefix));
    }
    
    return result.toString();
  }
  
  
  // TEST
  public static void main(String[] args) {
    // args[0] is the source form and args[1] the output path. The sample keys mix fully qualified
    // names and alternate names.
    try {
      PDFFormGenerator pdff =  new PDFFormGenerator(new File(args[0]));
      PDFieldTree ftree = pdff.getFieldTree();
      // display tree
      System.out.println(pdff.dumpTree(ftree));
      
      pdff.addFieldValue("topmostSubform[0].Page1[0].Texte2[0]", "test Texte1");
      pdff.addFieldValue("Texte1", "test Texte2");
      pdff.addFieldValue("Case_à_cocher1", true);
      pdff.addFieldValue("Case_à_cocher2", true);
      pdff.addFieldValue("topmostSubform[0].Page1[0].Case_à_cocher3[0]", true);
      pdff.addFieldValue("Case_à_cocher4", true);
      pdff.generatePDF(new FileOutputStream(new File(args[1])));
    } catch(Exception ex) {
      ex.printStackTrace();
    }
  }
  
}
