/*
 * Turns per-type XML definitions into running content types: it reads each type directory, merges
 * its templates, renders Java sources, JSPs and Hibernate mappings through a template engine,
 * compiles the sources, generates storable handlers and loads the generated classes through the
 * channel. processTypes drives these phases in a loop, and two sets carry state between passes:
 * alreadyProcessedSet holds names that succeeded and inError holds names that failed. Each pass
 * retries only the names not yet processed, until no phase reports an error or an iteration budget
 * or repeated-error check stops it. TypeEntry and TypeFieldEntry caches keyed by class name are
 * filled during the loop and served by the lookup methods. Type edits go into a cloned
 * newTypeDocument, which getTypeChangeLevel compares against typeDocument and saveNewTypeDocument
 * writes back to disk.
 */
package com.daldator.jcms;

import com.daldator.io.ExtensionFilenameFilter;
import com.daldator.io.IOUtil;
import com.daldator.io.ModifiedFileFilter;
import com.daldator.io.RegexpFileFilter;
import com.daldator.jcms.db.DBData;
import com.daldator.jcms.plugin.PluginManager;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jspengine.TemplateEngine;
import com.daldator.jstore.tools.jsc;
import com.daldator.util.ObjectLongTreeMap;
import com.daldator.util.Util;
import com.daldator.util.XmlUtil;
import com.sun.tools.javac.Main;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

/**
 * This class manages all types:
 * <ul>
 *   <li>load types from xml</li>
 *   <li>generate Java files and JSPs if changed, and compile the Java files</li>
 *   <li>generate StorableHandler for generated classes not extending {@link DBData}</li>
 *   <li>load all generated java classes</li>
 *   <li>generate Hibernate mapping if changed</li>
 * </ul>
 */
public class TypeProcessor implements TypeConstants, JcmsConstants {

  public static final String REVISION = "$Revision: 119599 $";

  /**
   * Shared empty result returned by both field-entry lookups when a class name has no cached
   * array, so callers get an empty array rather than null.
   */
  public static final TypeFieldEntry[] EMPTY_TYPEFIELDENTRY_ARRAY = new TypeFieldEntry[0];
  /**
   * Captured once at construction; all paths, properties, class lookups and restarts below go
   * through this channel.
   */
  private Channel              channel           = Channel.getChannel();
  private String               typesDir;        // types dir in WebApp
  private String               templateRootDir;  //Real Path to jcms/WEB-INF/templates
  private String               templateWorkDir;  //Path to jcms/WEB-INF/work/templates_work
  /**
   * Ends with File.separator, so compile can build a source path by plain concatenation and
   * isInGeneratedDir's prefix test cannot match a sibling directory that merely shares the prefix.
   */
  private String               packageDir;       //generated dir for classes

  /**
   * Set by initCompiler when the compiler property is "internal"; compile then calls the javac
   * Main class in-process instead of starting an external process.
   */
  private boolean              useInternalCompiler = false;

  /**
   * Web application classpath read by initCompiler and reused by the compiler command line, the
   * template engine and the storable handler generator.
   */
  private String               classpath;

  /**
   * Keyed by full class name: "generated.<name>" for custom types and extensions, the Publication
   * subclass name for core types. The three maps are replaced together only when an entry-building
   * pass starts with an empty processed set.
   */
  private HashMap<String, TypeEntry>            typeEntryMap         = new HashMap<String, TypeEntry>();
  /**
   * Fields declared directly on each type, ordered by tab; among core types only FileDocument and
   * DBFileDocument get an array.
   */
  private HashMap<String, TypeFieldEntry[]>     typeFieldEntryMap    = new HashMap<String, TypeFieldEntry[]>();
  /**
   * Like typeFieldEntryMap but including inherited fields, plus a leading description field for
   * FileDocument subtypes.
   */
  private HashMap<String, TypeFieldEntry[]>     allTypeFieldEntryMap = new HashMap<String, TypeFieldEntry[]>();

  /**
   * Loaded definitions under a "typeList" root that holds only non-extension type elements, each
   * carrying a merged "templates" child; built by step1LoadTypes and replaced by
   * saveNewTypeDocument.
   */
  Document             typeDocument;

  /**
   * Pending edits as a deep clone of typeDocument, created on demand; null means there is nothing
   * to compare or save.
   */
  Document             newTypeDocument;

  /**
   * Classes of loaded non-extension custom types, appended by step5LoadClasses; created once and
   * not cleared between loop iterations.
   */
  List<Class<?>>              customTypeList;
  
  /**
   * Extension name to loaded generated class; recreated on every step1LoadTypes call.
   */
  Map<String, Class<?>>       customExtensionMap;

  /**
   * Used in generated JSPs to know if a type is extended (It is not possible to check it in type.xml 
   * because the type statement could be declared after his extension : Card before Product in type list)
   */
  protected List<String> extendedTypeList;

  /**
   * Used in generated JSPs to know if an extension has a custom tab
   */
  protected Map<String, String> extensionsTabsMap;

  /**
   * Loader lent to the storable handler generator for each call; set to null when the channel
   * finalizes.
   */
  private ClassLoader          classLoader;

  /**
   * Holds only the fixed options between calls: compile appends the source paths for one run and
   * removes them again afterwards.
   */
  protected ArrayList<String>  compilerCmdLine;

  /**
   * Source file names relative to packageDir produced during the current pass; recreated at the
   * start of step2GenerateResources and compiled by step3CompileJavaClasses.
   */
  protected List<String>       compileList;

  /**
   * Classes whose Hibernate mapping was handled in step6, appended in order and not cleared here.
   */
  protected List<Class<?>>    hbmList;

  /**
   * Raised by step3CompileJavaClasses on a successful compile and by processTypes when a pass
   * needs a restart; exposed through isCompilationDone.
   */
  private boolean              compilationDone   = false;

  private static final Logger  logger            = Logger.getLogger(TypeProcessor.class);

  private static TypeProcessor typeProcessor     = null;

  /**
   * Builds the single instance lazily with the channel's class loader; after handleFinalize resets
   * the static field, the next call builds a fresh processor.
   */
  public static TypeProcessor getInstance() {
    if (typeProcessor == null) {
      typeProcessor = new TypeProcessor(Channel.getChannel().getClassLoader());
    }
    return typeProcessor;
  }

  /**
   * Resolves and creates the generated-classes and template work directories, then prepares the
   * compiler arguments and hooks the channel's finalize event, so the instance is ready before
   * processTypes runs.
   */
  private TypeProcessor(ClassLoader classLoader) {
    
    this.classLoader = classLoader;

    packageDir = channel.getWebInfPath("classes/generated") + File.separator;
    File f = new File(packageDir);
    if (!f.exists()) {
      f.mkdirs();
      if(logger.isInfoEnabled()) {
        logger.info("packageDir: create directory " + packageDir);
      }
    } else {
      if(logger.isInfoEnabled()) {
        logger.info("packageDir: " + packageDir);
      }
    }

    // Output root for generated JSPs, one subfolder per type; this is distinct from the data path
    // "types/", which holds the XML definitions.
    typesDir = channel.getRealPath("/types/");
    templateRootDir = channel.getWebInfPath("templates");
    templateWorkDir = channel.getJcmsWorkPath("templates_work");
    File f2 = new File(templateWorkDir);
    if (!f2.exists()) {
      f2.mkdirs();
      if(logger.isInfoEnabled()) {
        logger.info("templateWorkDir: create directory " + templateWorkDir);
      }
    }

    hbmList = new ArrayList<Class<?>>();
    // Must run before any template render or compile, because both read the classpath that
    // initCompiler sets.
    initCompiler();

    registerChannelListener();
  }

  private void registerChannelListener() {
    // Only the finalize callback does anything; the two load callbacks are deliberately empty.
    channel.addChannelListener(new ChannelListener() {
      /**
       * 
       * Release the {@link TypeProcessor} instance when the channel is finalized, for garbage purpose.
       * 
       */
      @Override
      public void handleFinalize() {
        // Dropping both references lets the processor and its loader be collected and forces
        // getInstance to rebuild against the new channel state.
        classLoader = null;
        typeProcessor = null;
      }
      
      // No action
      @Override
      public void initBeforeStoreLoad() throws Exception {
        // No action
      }
      
      // No action
      @Override
      public void initAfterStoreLoad() throws Exception {
        // No action
      }
    });
  }

  /**
   * Pending edits win over the loaded document, so readers see the type set being edited when
   * there is one.
   */
  public Document getCurrentTypeDocument() {
    if (newTypeDocument != null) {
      return newTypeDocument;
    }
    return typeDocument;
  }

  public Document getTypeDocument() {
    return typeDocument;
  }

  public Document getNewTypeDocument(boolean create) {
    if (newTypeDocument == null && create) {
      // Requires typeDocument to be loaded by processTypes first; the clone is deep, so edits
      // never touch the loaded elements used for comparison.
      newTypeDocument = (Document) typeDocument.clone();
    }
    return newTypeDocument;
  }

  public void revertTypeDocument() {
    // With no pending document, getTypeChangeLevel reports 0 and saveNewTypeDocument does nothing.
    newTypeDocument = null;
  }

  public List<Class<?>> getCustomTypeList() {
    return customTypeList;
  }
  
  public Map<String, Class<?>> getCustomExtensionMap() {
    return customExtensionMap;
  }

  public List<String> getExtendedTypeList() {
    return extendedTypeList;
  }

  public Map<String, String> getExtensionsTabsMap() {
    return extensionsTabsMap;
  }

  public List<Class<?>> getHbmList() {
    return hbmList;
  }

  private List<Class<? extends Publication>> getCoreTypeList() {
    // A fresh list is built on each call, so adding PortalElement never alters the channel's own
    // core type list.
    List<Class<? extends Publication>> res = new ArrayList<Class<? extends Publication>>();
    res.addAll(channel.getCoreTypeList());
    res.add(PortalElement.class);
    return res;
  }

  /**
   * Entry point run at channel start: it converts old-format files, loads the XML, then repeats
   * the generate, compile, handler, load and mapping phases for the names that have not yet
   * succeeded, throwing when the loop stops with work still failing.
   */
  public void processTypes() throws Exception {
    
    logger.info("Process Types");
    
    ArrayList<Element> typeEltList = new ArrayList<Element>();
    ArrayList<Element> extensionEltList = new ArrayList<Element>();
    ObjectLongTreeMap timestampMap = new ObjectLongTreeMap();
    
    // The conversions run before loading so that files they produce are read by step1LoadTypes in
    // the same start.
    step0ConvertForJcms57();
    step0ConvertForJcms60();
    step1LoadTypes(typeEltList, extensionEltList, timestampMap);
    // Orders the processing list by name, with null elements and nameless elements placed last;
    // step1LoadTypes had sorted the same list by label before building typeDocument.
    typeEltList.sort(new Comparator<Element>() {
      // Sort by name, null elements and names last
      @Override
      public int compare(Element elt1, Element elt2) {
        if (elt1 == null) {
          return 1;
        }
        if (elt2 == null) {
          return -1;
        }
        String name1 = elt1.getAttributeValue("name");
        if (name1 == null) {
          return 1;
        }
        String name2 = elt2.getAttributeValue("name");
        if (name2 == null) {
          return -1;
        }
        int compareResult = name1.compareTo(name2);
        return (compareResult == 0) ? 1 : compareResult;
      }
    });
    
    // Regular types come before extensions, so every phase handles all types first and then all
    // extensions.
    List<Element> allEltList = new ArrayList<Element>();
    allEltList.addAll(typeEltList);
    allEltList.addAll(extensionEltList);
    
    // Even if these classes are not custom, TypeEntry and TypeFieldEntry are generated for them.
    List<Class<? extends Publication>> coreTypeList = getCoreTypeList();
    
    // Initial iteration budget, one per name. For example, 10 core types, 2 extensions and 5 types
    // allow 17 passes.
    int nbTypeToProcess = coreTypeList.size() + extensionEltList.size() + typeEltList.size() ;
    
    int nbIterationMax = nbTypeToProcess; 
    int nbIteration = 0;
    // Starts true so that the loop body runs at least once.
    boolean need2restart = true;
    // Names that succeeded in an earlier pass; phases 1, 2, 4 and 5 skip them, which is what makes
    // later passes incremental.
    Set<String> alreadyProcessedSet = new HashSet<String>();
    // Error names of the previous pass, kept to detect a pass that made no progress.
    Set<String> previousInError = new HashSet<String>();
    boolean typeInfiniteLoop = false;
    
    while (need2restart && nbIteration < nbIterationMax && !typeInfiniteLoop) {

      boolean needRestart = false;
      
      // Typed in error on current iteration
      Set<String> inError = new HashSet<String>();
      
      // Phase1
      // Generate TypeEntry and TypeFieldEntry for typed already processed.
      needRestart |= updateTypeEntryAndTypeFieldEntries(coreTypeList, allEltList, alreadyProcessedSet, inError);

      // Phase2
      // Generate JAVA and JSP
      needRestart |= step2GenerateResources(allEltList, timestampMap, nbIteration, alreadyProcessedSet, inError);

      // Phase3
      // Build JAVA
      needRestart |= step3CompileJavaClasses();
      // Combined with step3CompileJavaClasses raising the flag when compilation succeeds, this
      // leaves compilationDone true after every pass that gets past phase 3.
      if (needRestart) {
        compilationDone = true;
      }
      
      // Phase4
      // Generate StorableHandlers
      needRestart |= step4GenerateStorableHandlers(allEltList, alreadyProcessedSet, inError);

      // Phase5
      // Load JAVA
      needRestart |= step5LoadClasses(allEltList, alreadyProcessedSet, inError);
      
      // Java classes have been loaded.
      if (!needRestart) {
        // Phase6
        // Generate Hibernate Mapping
        needRestart |= step6GenerateHibernateMapping(typeEltList);
      }
      need2restart = needRestart;
      
      nbIteration++;
      
      if (needRestart) {
        // The first pass has an empty previous set, so a no-progress stop can occur only from the
        // second pass on, when two consecutive passes fail on exactly the same names.
        if (Util.notEmpty(previousInError)) {
          // if previousErrorMap == inErrorMap => loop of error (no resolution possible)
          typeInfiniteLoop = Util.isSameContent(previousInError, inError);
        }
        previousInError.clear();
        previousInError.addAll(inError);
        
        // remove type in error from processor list
        fillAlreadyProcessedSet(alreadyProcessedSet, coreTypeList, allEltList, inError);
        // Budget shrinks as names succeed. For example, 17 names with 15 in the processed set and
        // 2 in error give 17 - (15 - 2) = 4, which is compared against the ever-growing iteration
        // count.
        nbIterationMax = nbTypeToProcess - (alreadyProcessedSet.size() - inError.size());
        
        if(logger.isInfoEnabled()) {
          logger.info ("Restart type processing to generate type in error in previous run.");
        }
      }
    }
    
    // Reached when the budget ran out or the error set repeated while the last pass still reported
    // an error.
    if (need2restart) {
      throw new IllegalStateException("Error in type processor, the processing loop has not converged successfully.");
    }
  }

  /**
   * Adds every core type short name and every element name that is absent from inError; the set
   * only grows.
   */
  private void fillAlreadyProcessedSet(Set<String> alreadyProcessedSet, List<Class<? extends Publication>> coreTypeList, List<Element> allEltList, Set<String> inError) {
    for (Class<? extends Publication> clazz : coreTypeList) {
      String name = Util.getClassShortName(clazz);
      if (inError.contains(name)) {
        // Not processed.
      } else {
        alreadyProcessedSet.add(name);
      }
    }
    for (Element typeElt : allEltList) {
      String name = typeElt.getAttributeValue("name");
      if (inError.contains(name)) {
        // Not processed.
      } else {
        alreadyProcessedSet.add(name);
      }
    }
  }
  
  /**
   * Uses the channel loader when it exists and the caller's loader otherwise, initialising the
   * class; it returns false only for ClassNotFoundException, and other linkage errors propagate.
   */
  private boolean classCanBeLoaded(String className) {
    try {
      final ClassLoader classLoader = channel.getClassLoader();
      if(classLoader == null) {
        Class.forName(className);        
      } else {
        Class.forName(className, true, classLoader);
      }
      return true;
    } catch (ClassNotFoundException e) {
      return false;
    }
  }

  /**
   * Prefix test on the absolute path against the generated-classes root or the JSP output root; a
   * null file yields false.
   */
  public boolean isInGeneratedDir(File f) {
    if (f == null) {
      return false;
    }
    String s = f.getAbsolutePath();
    return s.startsWith(packageDir) || s.startsWith(typesDir);
  }

  /**
   * Converts every "-templates.xml" file found under the data types directory; a failure on one
   * file is logged and the rest are still converted.
   */
  private void step0ConvertForJcms60() throws Exception {
    logger.info("------------------------------");
    logger.info("Convert old templates to new templates structure Jcms 6.0");
    File typesPath = new File(channel.getDataPath("types/"));
    if (! typesPath.exists()) {
      // Channel has not any custom type
      return;
    }
    
    List<File> existingTemplatesFileList = IOUtil.deepListFiles(typesPath, new RegexpFileFilter(".*-templates\\.xml"), false);
    if (Util.isEmpty(existingTemplatesFileList)) {
      // Not any file found. Nothing to do.
      return;
    }
    
    for(File templateFile: existingTemplatesFileList) {
      try {
       TypeTemplateEntry.convertTemplate(templateFile);
      } catch(Exception ex) {
        logger.error("An exception occured while converting : " + templateFile.getName(), ex);
      }
    }
  }
  
  /**
   * Converts each top-level .xml file of the data types directory into the per-type folder layout,
   * then moves the file to "oldTypes" so it is not converted again on the next start.
   */
  private void step0ConvertForJcms57() {
    logger.info("------------------------------");
    logger.info("Convert old types to new types structure Jcms 5.7");
    File typesPath = new File(channel.getDataPath("types/"));
    
    // Old type xml files are moved into this directory once converted
    File oldTypesPath = new File(channel.getDataPath("oldTypes/"));
    // Collect All Type Families
    File[] typeXmlFileArray = typesPath.listFiles(new ExtensionFilenameFilter(".xml"));
    // listFiles returns null when the directory is missing or is not a directory, and then there
    // is nothing to convert.
    if (typeXmlFileArray == null) {
      // Channel has not any types directory
      return;
    }
    for (int i = 0 ; i < typeXmlFileArray.length; i++ ) {
      File xmlTypeFile = typeXmlFileArray[i];
      try {
        convertForJcms57(xmlTypeFile);
        // The move happens only after a successful conversion; a file that fails stays in place
        // and is tried again on the next start.
        IOUtil.moveFile(xmlTypeFile, new File(oldTypesPath, xmlTypeFile.getName()));
      } catch (Exception ex) {
        logger.error("An exception occured while converting : " + xmlTypeFile.getName(), ex);
      }
    }
  }
  
  /**
   * Reads every subfolder that contains "<folder>/<folder>.xml", sorts each root element into the
   * regular type list or the extension list, records its modification time, merges its templates
   * and builds typeDocument from the regular types.
   */
  private void step1LoadTypes(ArrayList<Element> typeEltList, ArrayList<Element> extensionEltList, ObjectLongTreeMap timestampMap) throws Exception {
    // ----------------------------------------------------------------//
    logger.info("------------------------------");
    logger.info("Read types directory");

    File types = new File(channel.getDataPath("types/"));
    if (!types.exists()) {
      // A missing types directory or one with no subfolders is fatal and aborts processTypes.
      throw new FileNotFoundException("Could not find JCMS types' directory (" + channel.getDataPath("types/") + ")");
    }

    // Only subdirectories are considered, so plain files left at the top level are ignored here.
    File[] typeDirsStep1Array = types.listFiles((FileFilter) FileFilterUtils.directoryFileFilter());

    if (Util.isEmpty(typeDirsStep1Array)) {
      throw new FileNotFoundException("Could not find any type in JCMS types' directory (/WEB-INF/data/types/)");
    }

    // These three collections are rebuilt on every load, so nothing from an earlier run carries
    // over.
    extendedTypeList = new ArrayList<String>();
    extensionsTabsMap = new HashMap<String, String>();
    customExtensionMap = new HashMap<String, Class<?>>();

    for (int i = 0; i < typeDirsStep1Array.length; i++) {
      File tempDir = typeDirsStep1Array[i];
      String fileName = tempDir.getName();
      File typeXmlFile = new File(tempDir, fileName + ".xml");

      // A folder without a matching XML file is not treated as a type.
      if (!typeXmlFile.isFile()) {
        // Not a type directory
        continue;
      }

      if(logger.isDebugEnabled()) {
        logger.debug("Parse type " + typeXmlFile.getName());
      }
      try {
        Document document = XmlUtil.getDocument(typeXmlFile);
        if (document == null) {
          // Not a valid xml file.
          continue;
        }
        
        Element typeElt = document.getRootElement();
        // Detach from it temporary document
        typeElt.detach();
        String typeName = typeElt.getAttributeValue("name");
        String typeIsExtension = typeElt.getAttributeValue("type");
        // A "type" attribute marks an extension of the named class; its short name is recorded for
        // the generated JSPs, together with its tab label code, which defaults to "".
        if (typeIsExtension != null) {
          // extension
          String tabLabelCode = Util.getString(typeElt.getAttributeValue("tab"), "");
          extensionEltList.add(typeElt);
          extendedTypeList.add(Util.getClassShortName(typeIsExtension));
          extensionsTabsMap.put(Util.getClassShortName(typeIsExtension), tabLabelCode);
        } else {
          // type
          typeEltList.add(typeElt);
        }

        // step2GenerateResources compares this time with the compiled class to decide whether the
        // type must be regenerated.
        timestampMap.put(typeName, typeXmlFile.lastModified());

        // Merge Template in Type Element
        File templateXmlFile = new File(tempDir, fileName + "-templates.xml");
        Element templatesElt = null;
        if (templateXmlFile.isFile()) {
          Document tplDocument = XmlUtil.getDocument(templateXmlFile);
          if (tplDocument != null) {
            // Get root and detach it to use it into type document
            templatesElt = tplDocument.getRootElement();
            // Detach from it temporary document
            templatesElt.detach();
          }
        }
        
        // No template specified, generate default one
        if (templatesElt == null) {
          templatesElt = getDefaultTemplatesElt(typeName);
        }

        // Merge.
        typeElt.addContent(templatesElt);
      } catch (Exception ex) {
        // Any exception while loading one type is logged and rethrown, which stops the whole load.
        logger.warn(MessageFormat.format("Error processing file: {0}: {1}", typeXmlFile, ex));
        throw ex;
      }

    }

    // Label order in the channel language, with "???" standing in for a missing label, so
    // unlabelled types sort together.
    Collections.sort(typeEltList, new Comparator<Element>() {
      public int compare(Element elt1, Element elt2) {
        String lang = channel.getLanguage();
        String label1 = Util.getString(XmlUtil.getLangChildText(elt1, "label", lang), "???");
        String label2 = Util.getString(XmlUtil.getLangChildText(elt2, "label", lang), "???");
        return label1.compareTo(label2);
      }
    });

    // Only regular types go under the typeList root; extensions get a separate extensionList
    // parent outside typeDocument, so getTypeChangeLevel and saveNewTypeDocument only see regular
    // types.
    Element typeListElt = new Element("typeList");
    // All in a type:list:
    typeListElt.setContent(typeEltList);
    typeDocument = new Document(typeListElt);
    Element extensionListElt = new Element("extensionList");
    extensionListElt.setContent(extensionEltList);
  }

  /**
   * Encodes each default TypeTemplateEntry for the type into a fresh "templates" element with the
   * same shape as a templates file.
   */
  private Element getDefaultTemplatesElt(String typeName) {
    Element root = new Element("templates");
    Map<String, TypeTemplateEntry> typeTemplateMap = TypeEntry.getDefaultTypeTemplateEntryMap(typeName, "");
    for (TypeTemplateEntry typeTemplateEntry : typeTemplateMap.values()) {
      root.addContent(TypeTemplateEntry.encodeTemplate(typeTemplateEntry));
    }
    return root;
  }

  /**
   * Regenerates Java sources and JSPs for each pending name whose XML is not older than its
   * compiled class, then refreshes the shared index listeners. It returns true on any error;
   * whether something was regenerated only decides whether the listeners must be rebuilt.
   */
  private boolean step2GenerateResources(List<Element> allEltList, ObjectLongTreeMap timestampMap, int iteration, Set<String> processedSet, Set<String> inError) throws Exception {
    // ----------------------------------------------------------------//
    cleanTemplateWorkDir();

    boolean needRestart = false;
    compileList = new ArrayList<String>();
    boolean error = false;
    for (Element typeElt : allEltList) {
      String type = typeElt.getAttributeValue("name");

      if (processedSet.contains(type)) {
        // Already OK at a previous step
        continue;
      }
      
      // A name that already failed in phase 1 of this pass keeps the error flag set, so the loop
      // runs again.
      if (inError.contains(type)) {
        // Already error
        error = true;
        continue;
      }
      
      logger.info("------------------------------");

      // Check type update
      File typeClassFile = new File(packageDir, type + ".class");
      // lastModified is 0 for a missing file. For example, XML at t=500 and class at t=900 means
      // up to date, while a missing class file gives 500 < 0, which is false, so the type is
      // regenerated.
      if (timestampMap.getLong(type, 0) < typeClassFile.lastModified()) {
        if(logger.isInfoEnabled()) {
          if (iteration == 0) {
            logger.info("Type " + type + " is uptodate");
          }
        }
      } else {
        needRestart = true;
        if(logger.isInfoEnabled()) {
          logger.info("Type " + type + " has been updated. Regenerate it.");
        }
        try {
          // Generation order is class, form handler, JSPs, then revision class; an exception stops
          // the remaining generation for that type only and marks the step as failed.
          generateTypeClass(type, typeElt);
          generateTypeFormHandler(type, typeElt);
          generateTypeJSP(type, typeElt);

          generateTypeRevision(type, typeElt);
        } catch (Exception ex) {
          logger.error(ex);
          ex.printStackTrace();
          error = true;
        }
      }
    }

    // Shared listeners are rendered from all elements, so they are built only when no type failed
    // in this step.
    if (!error) {
      try {
        // Generate Default Type Index Listener
        logger.info("------------------------------");
        logger.info("Generate shared resources");
        generateIndexListener(allEltList, "LinkIndexListener.java", "LinkIndexListener.jsp", needRestart);
        generateIndexListener(allEltList, "FileIndexListener.java", "FileIndexListener.jsp", needRestart);
      } catch (Exception ex) {
        logger.error(ex);
        ex.printStackTrace();
        error = true;
      }
    }
    
    return error;
  }

  /**
   * Compiles the sources listed in compileList when there are any; a non-zero compiler exit code
   * reports an error, and an empty list counts as success.
   */
  private boolean step3CompileJavaClasses() throws IOException, InterruptedException, Exception {
    // ----------------------------------------------------------------//
    boolean inError = false;
    if (Util.notEmpty(compileList)) {
      logger.info("------------------------------");
      logger.info("Compile generated Java classes");
      int ret = compile(compileList);
      if (ret != 0) {
        // We can be in trouble - Ask for restarting
        logger.info("Error while compiling generated Java classes, continue and redo in second pass");
        inError = true;
      }
    }
    
    if (!inError) {
      compilationDone = true;
    }
    
    return inError;
  }

  /**
   * Runs the storable handler generator for each pending, non-abstract type whose class does not
   * extend DBData and whose source is not older than its "_HANDLER" class. Failures are logged per
   * type, and the step then reports an error.
   */
  private boolean step4GenerateStorableHandlers(List<Element> allEltList, Set<String> processedSet, Set<String> inError) throws Exception {
    // ----------------------------------------------------------------//
    boolean error = false;
    logger.info("------------------------------");
    logger.info("Check StorableHandler");
    String type = null;
    for (Element typeElt : allEltList) {
      try {
        boolean isAbstract = Util.toBoolean(typeElt.getAttributeValue("abstract"), false);
        if (isAbstract) {
          // Nothing to generate even if java class may exist
          continue;
        }
        
        type = typeElt.getAttributeValue("name");
        
        if (processedSet.contains(type)) {
          // Already OK at a previous step
          continue;
        }
        
        if (inError.contains(type)) {
          // Already error
          error = true;
          continue;
        }
        
        // No StorableHandler for DBData types
        Class<?> type_clazz = channel.getClass(type);
        // DBData types are persisted through Hibernate mappings in step6, so no storable handler
        // is made for them.
        if (DBData.class.isAssignableFrom(type_clazz)) {
          continue;
        }
        
        File jsonFile = new File(packageDir, type + ".java");
        File storableHandlerClassFile = new File(packageDir, type + "_HANDLER.class");
        // A missing handler class has lastModified 0, so the handler is generated unless it is
        // already newer than the source.
        if (jsonFile.lastModified() < storableHandlerClassFile.lastModified()) {
          // nothing to do, java file is older than the StorableHandler class
          continue;
        }

        logger.info("Generate StorableHandler for " + type);
        jsc gen = new jsc();
        // The loader is set only for the duration of the generator call and cleared right
        // afterwards.
        gen.setClassLoader(classLoader);
        gen.start(new String[] { "-s", "-nowarn",  "-c",  channel.getProperty("channel.java-compiler", "javac"), "-cflag-classpath", "-cflag" + classpath, "-encoding", "UTF-8", "-d", packageDir, "generated." + type });
        gen.setClassLoader(null);
      } catch (Exception ex) {
        logger.info("Cannot generate StorableHandlers for " + (type == null ? "unknown" : type) + " : " + ex.getMessage());
        if (logger.isDebugEnabled()) {
          logger.debug("Thrown exception", ex);
        }
        error = true;
      }
    }
    
    return error;
  }

  /**
   * Loads "generated.<name>" for each pending element, adding extensions to customExtensionMap and
   * regular types to customTypeList. A load failure puts the name into inError so the next pass
   * retries it.
   */
  private boolean step5LoadClasses(List<Element> allEltList, Set<String> processedSet, Set<String> inError) {
    // ----------------------------------------------------------------//
    boolean error = false;
    if (customTypeList == null) {
      customTypeList = new ArrayList<Class<?>>();
    }

    Class<?> typeClass = null;
    logger.info("------------------------------");
    for (Element typeElt : allEltList) {
      String type = typeElt.getAttributeValue("name");

      if (processedSet.contains(type)) {
        // Already OK at a previous step
        continue;
      }
      
      if (inError.contains(type)) {
        // Already error
        error = true;
        continue;
      }
      
      try {
        if(logger.isInfoEnabled()) {
          logger.info("Load generated." + type);
        }
        // Loading goes through the channel, so classes compiled in step 3 of this same pass are
        // found.
        typeClass = channel.getClass("generated." + type);
        
        String typeIsExtension = typeElt.getAttributeValue("type");
        if (Util.notEmpty(typeIsExtension)) {
          // extension
          customExtensionMap.put(type, typeClass);
        } else {
          // type
          customTypeList.add(typeClass);
        }
      } catch (Exception ex) {
        logger.warn("An error occured when loading generated." + type + " : "
            + ex.getMessage());
        if (logger.isDebugEnabled()) {
          logger.debug("Thrown exception", ex);
        }
        inError.add(type);
        error = true;
      }
    }
    
    // An empty list is only logged; processing goes on without custom types.
    if (customTypeList.isEmpty()) {
      logger.warn("customTypeList: no custom types");
    }
    
    return error;
  }
  
  /**
   * For non-abstract regular types whose class extends DBData, renders the Hibernate mapping
   * unless "hbm" is false, and also a Revision mapping when "revision" is true. Each failure is
   * logged, and the step then reports an error.
   */
  private boolean step6GenerateHibernateMapping(List<Element> typeEltList) throws Exception {
    // ----------------------------------------------------------------//
    boolean inError = false;
    logger.info("------------------------------");
    logger.info("Check Hibernate Mapping");
    for (Element typeElt : typeEltList) {
      boolean isAbstract = Util.toBoolean(typeElt.getAttributeValue("abstract"), false);
      // Nothing to generate even if java class may exist
      if (isAbstract) {
        continue;
      }
      
      String type = typeElt.getAttributeValue("name");
      try {
        Class<?> typeClass = channel.getClass(type);
        if (!DBData.class.isAssignableFrom(typeClass)) {
          continue;
        }
        
        // The "hbm" attribute defaults to true, so a database type gets a mapping unless it opts
        // out.
        boolean isDatabase = Util.toBoolean(typeElt.getAttributeValue("hbm"), true);
        if (isDatabase) {
          generateHBM(typeElt, typeElt.getAttributeValue("name"), "_Type_hbm.jsp");
          hbmList.add(typeClass);
        }
        boolean revision = Util.toBoolean(typeElt.getAttributeValue("revision"), false);
        if (revision) {
          String revisionType = typeElt.getAttributeValue("name") + "Revision";
          generateHBM(typeElt, revisionType, "_Type_Revision_hbm.jsp");
          // The Revision class must already be loadable here, because it is added to hbmList
          // alongside the main type.
          Class<?> revisionTypeClass = channel.getClass(revisionType);
          hbmList.add(revisionTypeClass);
        }
      } catch (Exception ex) {
        logger.warn("An error occured when generate hibernate mapping for " + type + " : " + ex.getMessage());
        if (logger.isDebugEnabled()) {
          logger.debug("Thrown exception", ex);
        }
        inError = true;
      }
    }
    
    return inError;
  }

  /**
   * Starts from one entry, "<type>.java" rendered from "_Type_.jsp", and lets the channel policy
   * manager adjust the map; an emptied map skips generation. Each entry is rendered and then
   * signed.
   */
  private void generateTypeClass(String type, Element typeElt) throws Exception {
    boolean isExtension = Util.notEmpty(typeElt.getAttributeValue("type"));
    // The template reads the element under this variable name, which differs for extensions and
    // regular types.
    String listVarName =  isExtension ? "extensionElt" : "typeElt";
    Map<String, String> typeClassFileTplMap = new HashMap<String, String>();    
    typeClassFileTplMap.put(type, "_Type_.jsp");
    ChannelPolicyManager.getInstance().checkJAVAMetaTemplates(typeClassFileTplMap, type, typeElt, isExtension);
    if (Util.isEmpty(typeClassFileTplMap)) {
      return;
    }
    for (Map.Entry<String, String> javaEntry : typeClassFileTplMap.entrySet()) {
      String javaFileName = javaEntry.getKey();
      String typeClassTemplateName = javaEntry.getValue();
      
      // Generate Java File.
      javaFileName += ".java";
      generateJavaClass(javaFileName, typeClassTemplateName, listVarName, typeElt);
      // Add signature
      TypeUtil.appendJavaSignature(new File(packageDir, javaFileName));
    }
  }
  
  /**
   * Renders "Edit<type>Handler.java" unless TypeUtil reports that its signature has changed; in
   * that case the existing file is kept and is not added to compileList.
   */
  private void generateTypeFormHandler(String type, Element typeElt) throws Exception {
    String javaFileName = "Edit" + type
        + "Handler.java";
    File javaFile = new File(packageDir, javaFileName);

    // Check Signature
    if (TypeUtil.hasJavaSignatureChanged(javaFile)) {
      if(logger.isInfoEnabled()) {
        logger.info("** Signature has changed. Do not generate " + javaFileName);
      }
      return;
    }

    if(logger.isInfoEnabled()) {
      logger.info("Generate " + javaFileName);
    }
    
    if (Util.notEmpty(typeElt.getAttributeValue("type"))) {
      generateJavaClass(javaFileName, "Edit_Type_Handler.jsp", "extensionElt", typeElt);
    } else {
      generateJavaClass(javaFileName, "Edit_Type_Handler.jsp", "typeElt", typeElt);
    }

    // Add signature
    TypeUtil.appendJavaSignature(new File(packageDir, javaFileName));
  }

  /**
   * Generate the revision class of a database type having revisions enabled.
   */
  private void generateTypeRevision(String type, Element typeElt) throws Exception {

    // Both the "database" and "revision" attributes must be true; either being absent counts as
    // false.
    boolean isDatabase = Util.toBoolean(typeElt.getAttributeValue("database"), false);

    // Check itm is set to database
    if (!isDatabase) {
      return;
    }

    // Check revision is set to on
    if (!Util.toBoolean(typeElt.getAttributeValue("revision"), false)) {
      return;
    }

    String javaFileName = type + "Revision" + ".java";
    File javaFile = new File(packageDir, javaFileName);

    // Check Signature
    if (TypeUtil.hasJavaSignatureChanged(javaFile)) {
      if (logger.isInfoEnabled()) {
        logger.info("** Signature has changed. Do not generate " + javaFileName);
      }
      return;
    }

    if (logger.isInfoEnabled()) {
      logger.info("Generate " + javaFileName);
    }

    generateJavaClass(javaFileName, "_Type_Revision.jsp", "typeElt", typeElt);

    // Add signature
    TypeUtil.appendJavaSignature(new File(packageDir, javaFileName));
  }

  /**
   * Builds a map from output file name to template name (three .jspf fragments for an extension,
   * eight JSPs for a regular type plus two more for Form subtypes), lets the policy manager adjust
   * it, then renders each entry.
   */
  private void generateTypeJSP(String type, Element typeElt) throws Exception {
    boolean isExtension = Util.notEmpty(typeElt.getAttributeValue("type"));
    String listVarName =  isExtension ? "extensionElt" : "typeElt";
    Map<String, String> jspFileTplMap = new HashMap<String, String>();
    
    if (isExtension) {
      // Extension JSP fragments
      jspFileTplMap.put("doEdit" + type + ".jspf", "doEdit_Type_.jsp");
      jspFileTplMap.put("doEdit" + type + "Modal.jspf", "doEdit_Type_Modal.jsp");
      jspFileTplMap.put("do" + type + "FullDisplay.jspf", "do_Type_FullDisplay.jsp");

      // Generate JSP file
      ChannelPolicyManager.getInstance().checkJSPMetaTemplates(jspFileTplMap, type, typeElt, isExtension);
      if (Util.isEmpty(jspFileTplMap)) {
        return;
      }
      for (Map.Entry<String, String> jspEntry : jspFileTplMap.entrySet()) {
        String jspFileName = jspEntry.getKey();
        String jspTemplateName = jspEntry.getValue();
        generateJSP(type, listVarName, typeElt, jspFileName, jspTemplateName);
      }
    } else {
      boolean typeIsForm = TypeUtil.isSubTypeOf(typeElt, Form.class);
      // "fulldisplay_template" overrides the template of the full display page; when it is absent
      // the default template is used.
      String defaultFullDisplayTemplate = Util.getString(typeElt.getAttributeValue("fulldisplay_template"), "do_Type_FullDisplay.jsp");

      // Static Default Content Management JSP Files
      jspFileTplMap.put("doEdit" + type + ".jsp", "doEdit_Type_.jsp");
      jspFileTplMap.put("doEdit" + type + "Modal.jsp", "doEdit_Type_Modal.jsp");
      jspFileTplMap.put("edit" + type + ".jsp", "edit_Type_.jsp");
      jspFileTplMap.put("edit" + type + "Modal.jsp", "edit_Type_Modal.jsp");
      jspFileTplMap.put("do" + type + "FullDisplay.jsp", defaultFullDisplayTemplate);
      jspFileTplMap.put("do" + type + "ResultDisplay.jsp", "do_Type_ResultDisplay.jsp");
      jspFileTplMap.put("do" + type + "Diff.jsp", "do_Type_Diff.jsp");
      jspFileTplMap.put("do" + type + "FormHandler.jsp", "do_Type_FormHandler.jsp");
      
      if (typeIsForm) {
        // Form Management JSP Files
        jspFileTplMap.put("editForm" + type + ".jsp", "editForm_Type_.jsp");
        jspFileTplMap.put("do" + type + "Report.jsp", "do_Type_Report.jsp");
      }
      ChannelPolicyManager.getInstance().checkJSPMetaTemplates(jspFileTplMap, type, typeElt, isExtension);
      if (Util.isEmpty(jspFileTplMap)) {
        return;
      }
      for (Map.Entry<String, String> jspEntry : jspFileTplMap.entrySet()) {
        String jspFileName = jspEntry.getKey();
        String jspTemplateName = jspEntry.getValue();
        generateJSP(type, listVarName, typeElt, jspFileName, jspTemplateName);
      }
    }
  }
  
  /**
   * Rebuilds a shared listener when some type was regenerated in this pass, when its source file
   * is missing, or when ModifiedFileFilter accepts an entry of the data types directory against
   * the source file's time.
   */
  private void generateIndexListener(List<Element> allEltList, String javaFileName, String templateJSPFileName, boolean isRegenerated) throws Exception {
    // Generate only if required
    File javaFile = new File(packageDir, javaFileName);
    boolean toGenerate = isRegenerated;
    if (!toGenerate) {
      // Need it at list the first time
      toGenerate = !javaFile.exists();
    }
    if (!toGenerate) {
      File typesFile = new File(channel.getDataPath("types/"));
      File[] typesFiles = typesFile.listFiles(new ModifiedFileFilter(new Date(javaFile.lastModified())));
      // Update Java file if a type has been modified
      toGenerate = Util.notEmpty(typesFiles);
    }
    if (!toGenerate) {
      return;
    }
    if(logger.isInfoEnabled()) {
      logger.info("Generate " + javaFileName);
    }
    // Unlike the per-type sources, the template receives the whole element list under the
    // "typeList" variable.
    generateJavaClass(javaFileName, templateJSPFileName, "typeList", allEltList);
    
    // Add signature
    TypeUtil.appendJavaSignature(new File(packageDir, javaFileName));
  }

  /**
   * Writes new or flagged types to disk, deletes types missing from the pending document, then
   * makes the pending document current and optionally restarts the channel so the changes are
   * regenerated and compiled.
   */
  public void saveNewTypeDocument(boolean restart) throws IOException {
    if (newTypeDocument == null) {
      // nothing to do
      return;
    }

    // Save changed/added types
    List<Element> newTypeEltList = newTypeDocument.getRootElement().getChildren("type");
    for (Iterator<Element> iter = newTypeEltList.iterator(); iter.hasNext();) {
      Element newtypeElt = iter.next();
      boolean maj = false;
      Element typeElt = XmlUtil.searchElement(typeDocument, "type", "name",
          newtypeElt.getAttributeValue("name"));

      // A type absent from the loaded document is new and is always written.
      if (typeElt == null) {
        maj = true;
      }

      // reset flags modified
      if (newtypeElt.removeAttribute("__type_new__")) {
        maj = true;
      }
      if (newtypeElt.removeAttribute("__type_updated__")) {
        maj = true;
      }
      if (newtypeElt.removeAttribute("__type_force_update__")) {
        maj = true;
      }

      // Each type element must have a "fields" child here.
      Element childElt = newtypeElt.getChild("fields");
      for (Iterator<Element> iter2 = childElt.getChildren().iterator(); iter2.hasNext();) {
        Element fieldElt = iter2.next();
        if (fieldElt == null) {
          continue;
        }
        if (fieldElt.removeAttribute("__field_new__")) {
          maj = true;
        }
        if (fieldElt.removeAttribute("__field_updated__")) {
          maj = true;
        }
      }

      if (maj) {
        writeType(newtypeElt);
      }
    }

    // Remove deleted types
    List<Element> typeEltList = typeDocument.getRootElement().getChildren("type");
    for (Iterator<Element> iter = typeEltList.iterator(); iter.hasNext();) {
      Element typeElt = iter.next();
      Element newTypeElt = XmlUtil.searchElement(newTypeDocument, "type", "name", typeElt
          .getAttributeValue("name"));
      if (newTypeElt == null) {
        removeType(typeElt);
      }
    }

    // From here on, edits must start from a new clone of the saved state.
    typeDocument = newTypeDocument;
    newTypeDocument = null;
    if(restart) {
      channel.restart();
    }
  }

  /**
   * Writes the type element without its templates to "<name>.xml", and writes the templates to
   * "<name>-templates.xml" only when they have children. An IOException is logged and not
   * propagated.
   */
  private void writeType(Element typeElt) {
    try {
      String typeName = typeElt.getAttributeValue("name");
      if (logger.isInfoEnabled()) {
        logger.info("write type " + typeName + ".xml");
      }

      // Type File
      File tempDir = new File(channel.getDataPath("types/"), typeName);
      tempDir.mkdirs();

      // Build Type XML File
      Element cloneTypeElt = (Element) typeElt.clone();
      Element cloneTemplatesElt = cloneTypeElt.getChild("templates");
      Element realTemplatesElt = cloneTemplatesElt != null ? (Element) cloneTemplatesElt.clone() : null;
      cloneTypeElt.removeChild("templates");
      File xmlFile = new File(tempDir, typeName + ".xml");
      
      // Save file
      XmlUtil.write(new Document(cloneTypeElt), xmlFile);
      
      // Save Templates separately
      if (realTemplatesElt != null) {
        // If there is a template list + If there is something in this template list
        if(Util.notEmpty(realTemplatesElt.getChildren())) {
          File xmlTemplatesFile = new File(tempDir, typeName + "-templates.xml");
          XmlUtil.write(new Document(realTemplatesElt), xmlTemplatesFile);
        }
      }
    } catch(IOException ex) {
      logger.warn("An exception occured while writing Type into XML file", ex);
    }
  }

  /**
   * Deletes the type's data folder and removes its class from every workspace type map. When a
   * compiled class exists, it also deletes generated JSPs, sources, classes and the mapping,
   * leaving any file whose signature has changed.
   */
  private void removeType(Element typeElt) {
    String type = typeElt.getAttributeValue("name");

    logger.info("------------------------------");
    logger.info("Remove type directory " + type);
    
    // Delete type data directory
    File typePack = new File(channel.getDataPath("types/" + type));
    IOUtil.deepDelete(typePack);

    try {
      // Getting type class, removed from this workspace...      
      Class<?> typeClass = channel.getClass("generated." + type);
      Set<Workspace> allWorkspaceSet = Workspace.getAllWorkspaceSet();
      for (Workspace currentWorkspace : allWorkspaceSet) {
        if(!currentWorkspace.getTypeSet().contains(typeClass)) {
          continue;
        }
        // Workspaces are changed through a copy and performUpdate, run as the channel's default
        // admin.
        Workspace workspaceCopy = new Workspace(currentWorkspace);
        final HashMap<Class<?>, Object> updatedMap = new HashMap<Class<?>, Object>(workspaceCopy.getTypeMap());
        updatedMap.remove(typeClass);
        workspaceCopy.setTypeMap(updatedMap);
        logger.info("Remove type " + type + " from workspace " + currentWorkspace);
        workspaceCopy.performUpdate(channel.getDefaultAdmin());
      }
    } catch(ClassNotFoundException cnfEx) {
      // no type class -> nothing to do
    }

    String classFileName = type + ".class";
    // Without a compiled class nothing was generated, so removal stops here.
    if (!new File(packageDir, classFileName).exists()) {
      logger.info("No generated resources to remove");
      return;
    }

    logger.info("Remove all resources generated for " + type);
    try {
      File typeDir;
      File typeFile;

      // -----------------------------
      // Remove resources JSP
      logger.info("Remove JSP:");
      typeDir = new File(typesDir, type);
      // list() returns null when the JSP folder is missing; the resulting exception is handled by
      // the outer catch, which skips the rest of the removal.
      String[] files = typeDir.list();
      for (int i = 0; i < files.length; i++) {
        String fileName = files[i];
        typeFile = new File(typeDir, fileName);
        if (TypeUtil.hasJspSignatureChanged(typeFile)) {
          logger.info("\t** Signature has changed. Do not remove " + fileName + "(" + typeFile + ")");
          continue;
        }
        if (typeFile.exists()) {
          if (typeFile.delete()) {
            logger.info("\t" + fileName + " (" + typeFile + ")");
          } else {
            logger.warn("\t ** ERROR ** Cannot remove " + fileName + " (" + typeFile + ")");
          }
        }
      }

      // Remove type directory if empty
      if (typeDir.list().length == 0) {
        if (typeDir.delete()) {
          logger.info("Remove " + type + " JSP directory (" + typeDir + ")");
        } else {
          logger.warn("** ERROR ** Cannot remove " + type + " JSP directory (" + typeDir + ")");
        }
      } else {
        logger.info("\t" + type + " JSP directory (" + typeDir + ") contains " + typeDir.list().length + " file(s)");
      }

      // -----------------------------
      // Remove generated classes
      logger.info("Remove classes:");

      // -----------------------------
      // Check form handler
      String javaFileName = "Edit" + type + "Handler.java";
      File javaFileNameFile = new File(packageDir, javaFileName);
      // The form handler's signature gates the removal of every generated class of the type.
      if (TypeUtil.hasJavaSignatureChanged(javaFileNameFile)) {
        logger.info("\t** Signature has changed. Do not remove generated classes for " + type);
      } else {
        // Remove Java files and corresponding class
        String[] handlerClassFilesArray = {
          "Edit" + type + "Handler.java",
          type + "_HANDLER.java",
          type + ".java",
          "Edit" + type + "Handler.class",
          type + "_HANDLER.class",
          type + ".class",
          "LinkIndexListener.java",
          "LinkIndexListener.class",
          "FileIndexListener.java",
          "FileIndexListener.class"
        };
        
        for (int i = 0 ; i < handlerClassFilesArray.length; i++) {
          String handlerClassFileName = handlerClassFilesArray[i];
          File handlerClassFile = new File(packageDir, handlerClassFileName);
          if (handlerClassFile.exists()) {
            if (handlerClassFile.delete()) {
              logger.info("\t" + handlerClassFileName + " (" + handlerClassFile + ")");
            } else {
              logger.warn("\t ** ERROR ** Cannot remove " + handlerClassFileName + " (" + handlerClassFile + ")");
            }
          }
        }
      }

      // -----------------------------
      // Remove hibernate mapping
      String hbmFileName = type + ".hbm.xml";
      typeFile = new File(packageDir, hbmFileName);
      // An edited mapping is kept, and the early return still happens inside the try block.
      if (TypeUtil.hasXmlSignatureChanged(typeFile)) {
        logger.info("\t** Signature has changed. Do not remove hibernate mapping for " + type);
        return;
      }
      if (typeFile.delete()) {
        logger.info("\t" + hbmFileName + " (" + typeFile + ")");
      } else {
        logger.warn("\t ** ERROR ** Cannot remove " + hbmFileName + " (" + typeFile + ")");
      }
    } catch(Exception ex) {
      logger.warn("An exception occured while removing jsp and classes file for type", ex);
    }
  }

  /**
   * Renders into a temporary file, copies it into packageDir, deletes the temporary file, strips
   * blank lines and queues the name for compilation; compileList must already exist, so this runs
   * only after step2GenerateResources has created it.
   */
  private void generateJavaClass(String javaFileName, String typeJavaClassTpl, String typeListVarName, Object typeObject) throws Exception {
    File tempJavaFile = File.createTempFile("daldator_" + javaFileName, null);
    generateTemplate(typeJavaClassTpl, tempJavaFile, typeListVarName, typeObject);
    // Copy temporary java file generate by JSP into the Real one
    File javaFile = new File(packageDir, javaFileName);
    IOUtil.copyFile(tempJavaFile, javaFile);
    tempJavaFile.delete();

    IOUtil.removeBlankLines(javaFile.toString(), false);
    compileList.add(javaFileName);
  }

  private void generateTemplate(String templateName, File javaFile, String typeListVarName, Object typeObject)
      throws Exception {
    // We use the JSP Compiler to write the class to file
    TemplateEngine engine = new TemplateEngine(templateRootDir, templateWorkDir,
        getClass().getClassLoader(), classpath, "error");
    // Besides the type data, every template can read extendedTypeList and extensionsTabsMap.
    Map<String, Object> map = new HashMap<String, Object>();
    map.put(typeListVarName, typeObject);
    map.put("extendedTypeList", getExtendedTypeList());
    map.put("extensionsTabsMap", getExtensionsTabsMap());
    // Template names are resolved from the template root, so a name such as "_Type_.jsp" becomes
    // "/_Type_.jsp".
    engine.render("/" + templateName, javaFile, map);
  }

  /**
   * Writes into "<typesDir>/<type>/". When the existing JSP's signature has changed, the output
   * goes to "default_<name>" instead, so the existing page is kept. Blank-line removal and
   * directive unescaping run first, and the signature is appended last.
   */
  private void generateJSP(String type, String typeListVarName, Element typeElt, String jspName, String jspTemplateName)
      throws Exception {
    // Check output file
    File typeDir = new File(typesDir, type);
    if (!typeDir.exists()) {
      typeDir.mkdirs();
    } else if (!typeDir.isDirectory()) {
      logger.warn("** ERROR ** cannot generate " + jspName + " " + typeDir + " is not a directory");
    }

    File jspFile = new File(typeDir, jspName);

    if (TypeUtil.hasJspSignatureChanged(jspFile)) {
      if(logger.isInfoEnabled()) {
        logger.info("** Signature has changed. Do not overwrite " + jspName);
      }
      jspName = "default_" + jspName;
      jspFile = new File(typeDir, jspName);
    }

    if(logger.isInfoEnabled()) {
      logger.info("Generate jsp " + jspName);
    }
    generateTemplate(jspTemplateName, jspFile, typeListVarName, typeElt);
    // remove blank lines for easier edition
    IOUtil.removeBlankLines(jspFile.toString(), false);
    // Unescape JSP directives of the generated file
    TypeUtil.unescapeJspDirective(jspFile);
    // Item Signature
    TypeUtil.appendJspSignature(jspFile);
  }

  /**
   * Skips a mapping whose class file is not newer than it. For example, class at t=200 and mapping
   * at t=100 regenerates the mapping; a missing class gives 0 <= t, so nothing is written. A
   * mapping whose signature has changed is kept, and the new one goes to "default_<name>".
   */
  private void generateHBM(Element typeElt, String baseName, String hbmTplName) throws Exception {
    String fileName = baseName + ".hbm.xml";
    File hbmFile = new File(packageDir, fileName);
    File classFile = new File(packageDir, baseName + ".class");
    if (classFile.lastModified() <= hbmFile.lastModified()) {
      if(logger.isInfoEnabled()) {
        logger.info("Hibernate mapping for " + baseName + " is uptodate");
      }
      return;
    }

    if (TypeUtil.hasXmlSignatureChanged(hbmFile)) {
      logger.info("** Signature has changed. Do not overwrite " + fileName);
      fileName = "default_" + fileName;
      hbmFile = new File(packageDir, fileName);
    }
    logger.info("Generate hibernate mapping " + fileName);

    generateTemplate(hbmTplName, hbmFile, "typeElt", typeElt);
    IOUtil.removeBlankLines(hbmFile.toString(), false);

    // Item Signature
    TypeUtil.appendXmlSignature(hbmFile);
  }
  
  /**
   * Builds the TypeEntry and field caches for every pending core type and element, adding failed
   * names to inError; an empty processed set marks the first pass, which replaces all three maps.
   */
  private boolean updateTypeEntryAndTypeFieldEntries(List<Class<? extends Publication>> coreTypeList, List<Element> allEltList, Set<String> alreadyProcessedSet, Set<String> inError) {
    if (Util.isEmpty(alreadyProcessedSet)) {
      // Initialize all caches for the first step
      typeEntryMap = new HashMap<String, TypeEntry>();
      typeFieldEntryMap = new HashMap<String, TypeFieldEntry[]>();
      allTypeFieldEntryMap = new HashMap<String, TypeFieldEntry[]>();
    }
    boolean error = false;
    
    for (Class<? extends Publication> clazz : coreTypeList) {
      String shortClassName = Util.getClassShortName(clazz);
      if (alreadyProcessedSet.contains(shortClassName)) {
        continue;
      }
      try {
        // Core type labels come from the properties files
        Map<String, String> labelMap = JcmsUtil.getLanguageMap("ui.com.core-type.lbl." + shortClassName);
        Map<String, TypeTemplateEntry> displayTemplateMap = new HashMap<String, TypeTemplateEntry>();
        Map<String, TypeTemplateEntry> queryTemplateMap = new HashMap<String, TypeTemplateEntry>();
        Map<String, String> tabMap = new HashMap<String, String>();
        tabMap.put(channel.getLanguage(), JcmsUtil.glpd("ui.com.lbl.title"));
        
        final boolean titleMl = true;
        final boolean titleSearchable = true;
        // On Core-Type we activate all type entry for educational purpose.
        final boolean shareable = true;
        final boolean watchable = true;
        final boolean rateable = true;
        final boolean commentable = true;
        final boolean followable = true;
        final boolean authorable = true;
        final boolean audienced = false;
        // Class Core Type are not extensions.
        final boolean isExtension = false;
        final String description = null;
        final List<String> extensionList = null;
        
        TypeEntry typeEntry = new TypeEntry(shortClassName, labelMap, null, tabMap, null, titleMl, titleSearchable, true, true, true, true, true, true, commentable, false, null, null);
        typeEntryMap.put(clazz.getName(), typeEntry);
        
        // File documents get their description, content type and remote uri fields
        if ("FileDocument".equals(shortClassName) || "DBFileDocument".equals(shortClassName)) {
          Element fileDocumentTypeElt = new Element("type");
          Element parentFieldsElt = new Element("fields");
          fileDocumentTypeElt.addContent(parentFieldsElt);
          fileDocumentTypeElt.setAttribute("name", shortClassName);
          
          // Title Element
          Element titleFieldElt = new Element("title");
          titleFieldElt.setAttribute("ml", String.valueOf(true));
          titleFieldElt.setAttribute("searchable", String.valueOf(typeEntry.isTitleSearchable()));
          fileDocumentTypeElt.addContent(titleFieldElt);

          // Description Parent Fields
          boolean fileDocumentDescriptionIsMl = true;
          Element fileDocumentDescriptionFieldElt = getFileDocumentDescriptionField(fileDocumentDescriptionIsMl);
          parentFieldsElt.addContent(fileDocumentDescriptionFieldElt);

          // FileMime Type Field
          Element fileDocumentMimeTypeField = getFileDocumentContentTypeField();
          parentFieldsElt.addContent(fileDocumentMimeTypeField);

          // URL Field
          Element fileDocumentURLField = getFileDocumentRemoteUriField();
          parentFieldsElt.addContent(fileDocumentURLField);

          // Store it
          TypeFieldEntry[] typeFieldEntryArray = new TypeFieldEntry[3];
          typeFieldEntryArray[0] = new TypeFieldEntry(fileDocumentDescriptionFieldElt);
          typeFieldEntryArray[1] = new TypeFieldEntry(fileDocumentMimeTypeField);
          typeFieldEntryArray[2] = new TypeFieldEntry(fileDocumentURLField);

          // typeFieldEntry
          typeFieldEntryMap.put(clazz.getName(), typeFieldEntryArray);
          allTypeFieldEntryMap.put(clazz.getName(), typeFieldEntryArray);
        }
      } catch (Exception ex) {
        if (logger.isDebugEnabled()) {
          logger.debug("Exception thrown on update typeEntry and typeFieldEntry for " + shortClassName, ex);
        }
        logger.info("Cannot update typeEntry and typeFieldEntry for " + shortClassName + " : try to continue and do it in a second pass.");
        // A failing core type is retried on the next pass instead of aborting the run.
        inError.add(shortClassName);
        error = true;
      }
    }
    
    for (Element typeElt : allEltList) {
      error |= updateTypeEntryAndTypeFieldEntry(typeElt, alreadyProcessedSet, inError);
    }
    return error;
  }

  /**
   * Builds a searchable, wiki-enabled textarea String field named "description", whose
   * multilingual flag comes from the argument, with one xml:lang label per localized language.
   */
  private Element getFileDocumentDescriptionField(boolean fileDocumentDescriptionIsMl) {
    Element fileDocumentDescriptionFieldElt = new Element("field");
    fileDocumentDescriptionFieldElt.setAttribute("name", "description");
    fileDocumentDescriptionFieldElt.setAttribute("required", "false");
    fileDocumentDescriptionFieldElt.setAttribute("editor", "textarea");
    fileDocumentDescriptionFieldElt.setAttribute("type", "String");
    fileDocumentDescriptionFieldElt.setAttribute("wiki", "true");
    fileDocumentDescriptionFieldElt.setAttribute("ml", String.valueOf(fileDocumentDescriptionIsMl));
    fileDocumentDescriptionFieldElt.setAttribute("abstract", "true");
    fileDocumentDescriptionFieldElt.setAttribute("searchable", "true");

    // Translate label
    List<String> allLang = channel.getLocalizedLanguageList();
    for (String languageCode : allLang) {
      Element labelElt = new Element("label");
      labelElt.setAttribute("lang", languageCode, Namespace.XML_NAMESPACE);
      labelElt.setText(JcmsUtil.glp(languageCode, "ui.com.lbl.description"));
      fileDocumentDescriptionFieldElt.addContent(labelElt);
    }
    return fileDocumentDescriptionFieldElt;
  }

  /**
   * A single-language textfield named "contentType" with one label per localized language.
   */
  private Element getFileDocumentContentTypeField() {
    Element fileDocumentMimeTypeField = new Element("field");
    fileDocumentMimeTypeField.setAttribute("name", "contentType");
    fileDocumentMimeTypeField.setAttribute("required", "false");
    fileDocumentMimeTypeField.setAttribute("editor", "textfield");
    // Not Translatable field.
    fileDocumentMimeTypeField.setAttribute("ml", String.valueOf(false));
    
    // Translate label
    List<String> allLang = channel.getLocalizedLanguageList();
    for (String languageCode : allLang) {
      Element labelElt = new Element("label");
      labelElt.setAttribute("lang", languageCode, Namespace.XML_NAMESPACE);
      labelElt.setText(JcmsUtil.glp(languageCode, "ui.filedocument.lbl.ctnt-type"));
      fileDocumentMimeTypeField.addContent(labelElt);
    }
    return fileDocumentMimeTypeField;
  }

  /**
   * A single-language URL field named "remoteUri" with one label per localized language.
   */
  private Element getFileDocumentRemoteUriField() {
    Element fileDocumentURLField = new Element("field");
    fileDocumentURLField.setAttribute("name", "remoteUri");
    fileDocumentURLField.setAttribute("required", "false");
    fileDocumentURLField.setAttribute("editor", "url");
    // Not Translatable field.
    fileDocumentURLField.setAttribute("ml", String.valueOf(false));
    
    // Translate label
    List<String> allLang = channel.getLocalizedLanguageList();
    for (String languageCode : allLang) {
      Element labelElt = new Element("label");
      labelElt.setAttribute("lang", languageCode, Namespace.XML_NAMESPACE);
      labelElt.setText(JcmsUtil.glp(languageCode, "ui.filedocument.lbl.remote-uri"));
      fileDocumentURLField.addContent(labelElt);
    }
    return fileDocumentURLField;
  }

  /**
   * Creates the TypeEntry from the element and its folder "types/<name>/", then caches the
   * declared fields and the full inherited list, each ordered by tab. Any Throwable adds the name
   * to inError and reports an error.
   */
  private boolean updateTypeEntryAndTypeFieldEntry(Element typeElt, Set<String> alreadyProcessedSet, Set<String> inError) {
    boolean error = false;
    String typeName = typeElt.getAttributeValue("name");
    if (alreadyProcessedSet.contains(typeName)) {
      return error;
    }
    
    try {
      String typeDir = "types/" + typeName + "/";
      TypeEntry typeEntry = new TypeEntry(typeElt, typeDir);

      // typeEntry
      typeEntryMap.put("generated." + typeName, typeEntry);

      List<String> tabList = new ArrayList<String>(typeEntry.getTabMap().keySet());
      // List of TypeFieldEntry (not inherited) sorted by tab
      List<Element> fieldEltList = typeElt.getChild("fields").getChildren();
      TypeFieldEntry[] typeFieldEntryArray = getSortedTypeFieldEntries(fieldEltList, tabList);

      // typeFieldEntry
      typeFieldEntryMap.put("generated." + typeName, typeFieldEntryArray);

      List<Element> inheritedFieldList = new ArrayList<Element>();
      TypeUtil.buildInheritedFieldList(typeElt, inheritedFieldList, true);
      if (TypeUtil.isSubTypeOf(typeElt, FileDocument.class)) {

        // Add Description parent field
        Element descriptionFieldElt = getFileDocumentDescriptionField(true);
        // FileDocument subtypes receive the description field at the front of their full field
        // list.
        inheritedFieldList.add(0, descriptionFieldElt);
      }

      // List of TypeFieldEntry (including inherited fields) sorted by tab
      typeFieldEntryArray = getSortedTypeFieldEntries(inheritedFieldList, tabList);

      // allIypeFieldEntry
      allTypeFieldEntryMap.put("generated." + typeName, typeFieldEntryArray);
    } catch (Throwable e) {
      if (logger.isDebugEnabled()) {
        logger.debug("Exception thrown on update custom typeEntry and typeFieldEntry for " + typeName, e);
      }
      logger.info("Cannot update custom typeEntry and typeFieldEntry for " + typeName + " : try to continue and do it in a second pass.");
      inError.add(typeName);
      error = true;
    }
    
    return error;
  }

  /**
   * Groups fields by tab while keeping their order inside each group. Untabbed fields before the
   * first tabbed field go first, then each tab in order of first appearance, then untabbed fields
   * after it. For example, a, b(t1), c, d(t2), e(t1) gives a, b, e, d, c.
   */
  private TypeFieldEntry[] getSortedTypeFieldEntries(List<Element> fieldEltList, List<String> tabList) {
    // Tabs in the order of their first appearance in the fields
    final List<String> fieldTabList = new ArrayList<String>();
    List< TypeFieldEntry > sortedTypeFieldEntryList = new ArrayList < TypeFieldEntry > ();
    Map<String, List<TypeFieldEntry> > typeFieldEntryByTabMap = new TreeMap<String, List<TypeFieldEntry> >(
        new Comparator<String>() {
          // START sorts before and END after every other key; tab keys compare by position in
          // fieldTabList, and each tab is added there before it is used as a key.
          public int compare(String s1, String s2) {
            if (s1.equals(s2)) {
              return 0;
            }

            if ("START".equals(s1) || "END".equals(s2)) {
              return -1;
            }

            if ("START".equals(s2) || "END".equals(s1)) {
              return 1;
            }

            int t1 = fieldTabList.indexOf(s1);
            int t2 = fieldTabList.indexOf(s2);
            if (t1 == -1 || t2 == -1) {
              return 0;
            }
            return t1 < t2 ? -1 : 1;
          }
        });

    boolean out = false;
    for (Element fieldElt : fieldEltList) {
      TypeFieldEntry typeFieldEntry = new TypeFieldEntry(fieldElt);
      String tab = typeFieldEntry.getTab();
      if (Util.notEmpty(tab) && !fieldTabList.contains(tab)) {
        fieldTabList.add(tab);
      }
      // The "out" flag flips at the first tabbed field, which is what separates START from END.
      String currentTab = Util.isEmpty(tab) ? (out ? "END" : "START") : tab;
      if (!out && Util.notEmpty(tab)) {
        out = true;
      }
      List<TypeFieldEntry> typeFieldEntryList = typeFieldEntryByTabMap.get(currentTab);
      if (typeFieldEntryList == null) {
        typeFieldEntryList = new ArrayList <TypeFieldEntry>();
        typeFieldEntryByTabMap.put(currentTab, typeFieldEntryList);
      }
      typeFieldEntryList.add(typeFieldEntry);
    }

    for(List<TypeFieldEntry> currentTypeFieldEntryList:typeFieldEntryByTabMap.values()) {
      sortedTypeFieldEntryList.addAll(currentTypeFieldEntryList);
    }
    
    return sortedTypeFieldEntryList.toArray(new TypeFieldEntry[0]);
  }

  /**
   * Level 0 does nothing and level 2 waits for a restart; any other level refreshes the caches
   * from the pending document, registers plugin templates and regenerates JSPs for each type whose
   * element differs from the loaded one.
   */
  public void applyTypeChange() throws Exception {
    int level = getTypeChangeLevel();
    if (level == 0) {
      logger.info("There are no changes to apply");
      return;
    }

    if (level == 2) {
      logger.info("Type Changes need the channel to be restarted");
      return;
    }

    // apply change on jsp
    List<Element> allEltList = getNewTypeDocument(false).getRootElement().getChildren("type");

    logger.info("------------------------------");
    logger.info("Generate new JSP for Custom Publication Types");
    cleanTemplateWorkDir();

    Element typeElt;
    Document document = getTypeDocument();

    // Update TypeEntry and TypeFieldEntry
    // force to reload TypeEntries for type updated and not compiled
    // yet (restart)
    updateTypeEntryAndTypeFieldEntries(getCoreTypeList(), allEltList, new HashSet<String>(), new HashSet<String>());

    // Register new templates
    PluginManager.getPluginManager().registerTemplates();
    
    for (Iterator<Element> iter = allEltList.iterator(); iter.hasNext();) {
      typeElt = iter.next();
      String typeName = typeElt.getAttributeValue("name");

      Element childElt = XmlUtil.searchElement(document, "type", "name", typeName);
      logger.info("------------------------------");

      // A type element identical in content to the saved one is left as it is.
      if (!Util.isSameContent(typeElt, childElt)) {
        // Re-generate JSP
        generateTypeJSP(typeName, typeElt);
      } else {
        if(logger.isInfoEnabled()) {
          logger.info(typeName + " is uptodate");
        }
      }
    }
  }

  /**
   * Ask type processor if some type have been changed
   * 
   * @return
   *         <ul>
   *         <li>0: No new type</li>
   *         <li>1: Some types changed, do not need to restart</li>
   *         <li>2: Structure changed, generated classes need to be compiled and
   *         channel restarted</li>
   *         </ul>
   */
  public int getTypeChangeLevel() {
    // Result starts at 0 and is only ever set to 2. That happens when type counts differ, a type
    // is missing or force-flagged, field counts differ, a listed type or field attribute differs,
    // or a field can't be matched by name (a "super" field may also match by type). The first
    // difference stops the scan.
    Element eltParent;
    Element eltParentNew;
    Element eltChild;
    Element eltChildNew;
    Document document;
    Document documentNew;
    List<Element> listElementChild;
    List<Element> listElementChildNew;
    int result = 0;
    document = getTypeDocument();
    Element rootElement = document.getRootElement();
    documentNew = getNewTypeDocument(false);

    if (documentNew == null) {
      result = 0; // no changes
    } else {
      listElementChild = rootElement.getChildren("type");
      listElementChildNew = documentNew.getRootElement().getChildren("type");
      if (listElementChildNew.size() != listElementChild.size()) {
        result = 2; // structural changes
      } else {
        for (int i = 0; i < listElementChild.size(); i++) {
          eltParent = listElementChild.get(i);

          eltParentNew = XmlUtil.searchElement(documentNew, "type", "name", eltParent
              .getAttributeValue("name"));
          if (eltParentNew == null) {
            result = 2; // structural changes
            break;
          }

          if (Util.notEmpty(eltParentNew.getAttributeValue("__type_force_update__"))) {
            result = 2; // structural changes
            break;
          }

          List<Element> listeChild = eltParent.getChild("fields").getChildren();
          List<Element> listeChildNew = eltParentNew.getChild("fields").getChildren();

          if (listeChild.size() != listeChildNew.size()) {
            result = 2; // structural changes
            break;
          }

          // check type's attributes which cannot be modified on the fly
          String[] attrs = { "authgroups", "categories", "formOneSubmit", "formNotify", "superclass", "formhandler", "interfaces", "audienced" };
          boolean found = true;
          for (int j = 0; j < attrs.length; j++) {
            if (!Util.isSameContent(eltParent.getAttributeValue(attrs[j]), eltParentNew.getAttributeValue(attrs[j]))) {
              result = 2; // structural changes
              found = false;
              break;
            }
          }
          if (!found) {
            break;
          }

          for (int j = 0; j < listeChild.size(); j++) {
            eltChild = listeChild.get(j);
            eltChildNew = XmlUtil.searchChild(eltParentNew.getChild("fields"), "field", "name",
                eltChild.getAttributeValue("name"));

            // hack to allow to rename superclass (otherwise the name is not
            // used as key)
            if (eltChildNew == null && eltChild.getAttributeValue("type").equals("super")) {
              // Matching the "super" field by its type lets a renamed superclass field still pair
              // up.
              eltChildNew = XmlUtil.searchChild(eltParentNew.getChild("fields"), "field", "type", "super");
            }

            if (eltChildNew == null) {
              result = 2; // structural changes
              found = false;
              break;
            }

            // check field's attributes which cannot be modified on the fly
            String[] attrsF = { 
                "type", "compactDisplay", "default", "displayRoot", "required",
                "ml", "searchable", "html", "abstract", "labelList", "valueList",
                "pattern", "dataSource", "table", "keyCol", "columns", "labelCol",
                "orderBy", "maxRows", "query", "params", "exclusive", "root"
            };
            for (int k = 0; k < attrsF.length; k++) {
              if (!Util.isSameContent(eltChild.getAttributeValue(attrsF[k]), eltChildNew.getAttributeValue(attrsF[k]))) {
                result = 2; // structural changes
                found = false;
                break;
              }
            }

            if (!found) {
              break;
            }
          }

          if (!found) {
            break;
          }
        }
      }
    }
    return result;
  }

  /**
   * Strips a CGLIB proxy suffix before the lookup. For example,
   * "generated.Article$$EnhancerByCGLIB$$abc" becomes "generated.Article"; an index of 0 is not
   * stripped, and a null class yields null.
   */
  public TypeEntry getTypeEntry(Class<?> clazz) {
    if (clazz == null) {
      return null;
    }
    String className = clazz.getName();
    // PublicationCGLIB support
    int cglibIdx = className.indexOf("$$EnhancerByCGLIB$$");
    if (cglibIdx > 0) {
      className = className.substring(0, cglibIdx);
    }
    return getTypeEntry(className);
  }

  /**
   * Not recommended. Instead, prefer passing the Class in parameter (it manages
   * CGLIB suffix).
   * 
   * @param className
   * @return TypeEntry
   */
  public TypeEntry getTypeEntry(String className) {
    return typeEntryMap.get(className);
  }

  public TypeFieldEntry[] getTypeFieldEntries(Class<?> clazz) {
    // Unlike getTypeEntry(Class), no proxy suffix is removed here, so a proxy class name finds no
    // entry and yields the empty array.
    return getTypeFieldEntries(clazz.getName());
  }

  /**
   * @param className
   * @return TypeFieldEntry[]
   */
  public TypeFieldEntry[] getTypeFieldEntries(String className) {
    TypeFieldEntry[] res = typeFieldEntryMap.get(className);
    return res != null ? res : EMPTY_TYPEFIELDENTRY_ARRAY; 
  }

  public TypeFieldEntry[] getAllTypeFieldEntries(Class<?> clazz) {
    return getAllTypeFieldEntries(clazz.getName());
  }

  /**
   * @param className
   * @return TypeFieldEntry[]
   */
  public TypeFieldEntry[] getAllTypeFieldEntries(String className) {
    TypeFieldEntry[] res = allTypeFieldEntryMap.get(className);
    return res != null ? res : EMPTY_TYPEFIELDENTRY_ARRAY;
  }

  /** @see #getTypeLabel(Class, String) */
  @Deprecated
  public String getTypeLabel(Class<?> clazz) {
    return getTypeLabel(clazz, null);
  }

  /**
   * @return The label for the specified type in the given language
   * @see TypeEntry#getLabel(String)
   */
  public String getTypeLabel(Class<?> clazz, String lang) {
    // Abstract base types have fixed property labels; any other class uses its TypeEntry label
    // and, when there is none, its short class name.
    if (clazz == Publication.class) {
      return JcmsUtil.glp(lang, "ui.com.core-type.lbl.Publication");
    }
    if (clazz == Content.class) {
      return JcmsUtil.glp(lang, "ui.com.core-type.lbl.Content");
    }
    if (clazz == PortalElement.class) {
      return JcmsUtil.glp(lang, "ui.com.core-type.lbl.PortalElement");
    }
    if (clazz == Form.class) {
      return JcmsUtil.glp(lang, "ui.com.core-type.lbl.Form");
    }
    if (clazz == UserContent.class) {
      return JcmsUtil.glp(lang, "ui.com.core-type.lbl.UserContent");
    }
   
    TypeEntry typeEntry = getTypeEntry(clazz);
    if(typeEntry != null) {
      return typeEntry.getLabel(lang);
    }

    return Util.getClassShortName(clazz);
  }

  /**
   * @return The description for the specified type in the given language
   * @see TypeEntry#getDescription(String)
   */
  public String getTypeDescription(Class<?> clazz, String lang) {
    // Null when the class has no cached TypeEntry.
    TypeEntry typeEntry = getTypeEntry(clazz);
    if(typeEntry != null) {
      return typeEntry.getDescription(lang);
    }
    return null;
  }

  // -------------------------------------------------------------------
  // JcmsPublication to Publication conversion
  // -------------------------------------------------------------------
  
  private void convertForJcms57(File f) throws Exception {
    // Converts one old-format XML file into a folder named after the file, using a file on the
    // same path with "\en\" replaced by "\fr\" as the reference-language source when it exists.
    // Templates are converted before the structure.
    String fileName = f.getName();
    logger.info("Convert " + fileName);
    Document document = XmlUtil.getDocument(f);

    // Drops the ".xml" extension, so "Article.xml" gives the folder "Article".
    String baseName = fileName.substring(0, fileName.length() - 4);
    File tempDir = new File(f.getParent(), baseName);
    tempDir.mkdirs();

    Document frDocument = null;
    String filePath = f.toString();
    filePath = Util.replace(filePath, "s!\\\\en\\\\!\\\\fr\\\\!");
    File refFile = new File(filePath);
    if(refFile.exists()) {
      frDocument = XmlUtil.getDocument(refFile);
    }

    convertForJcms57_Templates(document, frDocument, tempDir);
    convertForJcms57_Structure(document, frDocument, tempDir);
  }

  /**
   * Builds "<type>-templates.xml" from the old displayTemplate and queryTemplate children, keeping
   * templates already in an existing file. Nothing is written when there are no display templates
   * or only the one named "default".
   */
  private void convertForJcms57_Templates(Document frDocument, Document frRefDocument, File tempDir) throws IOException {
    
    String lang = channel.getLanguage();
    
    // template Root for current Language. 
    Element frTypeElt = frDocument.getRootElement();
    
    // template Root for reference language.
    Element frRefTypeElt = (frRefDocument == null) ? null : frRefDocument.getRootElement();
    
    // Build --template.xml file
    Element templateRootElement = new Element("templates");
    Document typeTemplateDocument =  new Document(templateRootElement);

    // Attributes: type + version
    templateRootElement.setAttribute("type", frTypeElt.getAttributeValue("name"));
    templateRootElement.setAttribute("version", "4.0");
    
    
    // Merge with existing templates if exists.
    Set<String> templateNameSet = new HashSet<String>();
    File typeTemplateFile = new File(tempDir, templateRootElement.getAttributeValue("type") + "-templates.xml");
    if (typeTemplateFile.exists()) {
      try {
        Document existingTypeTemplateDocument = XmlUtil.getDocument(typeTemplateFile);
        Element existingTypeTemplateRootElement = existingTypeTemplateDocument.getRootElement();
        List<Element> templateEltList = existingTypeTemplateRootElement.getChildren();
        for (Element templateElt : templateEltList) {
          templateRootElement.addContent((Element) templateElt.clone());
          templateNameSet.add(templateElt.getAttributeValue("name"));
        }
      } catch (Exception ex) {
        logger.warn("An exception occured while opening existing template file " + typeTemplateFile, ex);
      }
    }
    
    List<Element> oldTemplateEltList = new ArrayList<Element>();
    List<Element> displayTemplateEltList= frTypeElt.getChildren("displayTemplate");
    if (Util.isEmpty(displayTemplateEltList)) {
      // No template defined here.
      return;
    } else {
      // If we have one and it is default. Jcms4 default template is equivalent to NEW default template
      if (displayTemplateEltList.size() == 1 && "default".equals(displayTemplateEltList.get(0).getAttributeValue("name"))) {
        return;
      }
    }

    oldTemplateEltList.addAll(displayTemplateEltList);
    
    List<Element> queryTemplateList = frTypeElt.getChildren("queryTemplate");
    // Query templates are carried over only when there are more than one.
    if (queryTemplateList != null && queryTemplateList.size() > 1) {
      oldTemplateEltList.addAll(queryTemplateList);
    } else {
      // Jcms4 do have a default queryTemplate
    }
    if (oldTemplateEltList.isEmpty()) {
      // No template file to create at the end
      return;
    }
    
    for (Element oldTemplateElt : oldTemplateEltList) {
      Element newTemplateElt = (Element) oldTemplateElt.clone();
       
      Element oldRefTemplateElt = null;
      // A name already present in the existing file was migrated earlier, so it is not added
      // twice.
      if (templateNameSet.contains(newTemplateElt.getAttributeValue("name"))) {
        // Migration already done, nothing else to do.
        continue;
      } else {
        // Get Same template in the reference Language to get translations
        if (frRefTypeElt != null) {
          oldRefTemplateElt = XmlUtil.searchChild(frRefTypeElt, "displayTemplate", "name", newTemplateElt.getAttributeValue("name"));
        }

        convertLangAttribute(newTemplateElt, oldRefTemplateElt, newTemplateElt, "label", "label", lang, 0);
        templateRootElement.addContent(newTemplateElt);
      }
    }
    
    // Save Result
    XmlUtil.write(typeTemplateDocument, typeTemplateFile);
  }
  
  /**
   * Rewrites a type element into the new structure: adds a title child, moves label-like
   * attributes into language child elements, gathers fields under "fields", turns tab names into
   * ids with a "tabs" element, and converts wysiwyg toolbars. It writes "<name>.xml", or
   * "<name>-custom.xml" when that file already exists.
   */
  private void convertForJcms57_Structure(Document frDocument, Document frRefDocument, File tempDir) throws IOException {
    String lang = channel.getLanguage();
    
    // template Root for current Language. 
    Element frTypeElt = frDocument.getRootElement();
    
    // template Root for reference language.
    Element frRefTypeElt = (frRefDocument == null) ? null : frRefDocument.getRootElement();
    
    Document typeDocument = new Document((Element) frTypeElt.clone());
    Element typeElt = typeDocument.getRootElement();
    typeElt.setAttribute("version", "4.0");
    
    typeElt.removeChildren("displayTemplate"); // Template not anymore in Type File
    typeElt.removeChildren("queryTemplate"); // Template not anymore in Type File
    
    // Create Title into current document (will receive title description and label if exists)
    // Even it not exist.
    Element titleElt = new Element("title");
    // The title is inserted first and is created even when no title attributes exist.
    typeElt.addContent(0, titleElt);

    String isTitleMl = typeElt.getAttributeValue("titleML");
    if (Util.notEmpty(isTitleMl)) {
      titleElt.setAttribute("ml", isTitleMl);
    }
    String isSearchable = typeElt.getAttributeValue("titleSearchable");
    if (Util.notEmpty(isSearchable)) {
      titleElt.setAttribute("searchable", isSearchable);
    }
    convertLangAttribute(typeElt, frRefTypeElt, titleElt, "titleLabel", "label", lang, 0);
    convertLangAttribute(typeElt, frRefTypeElt, titleElt, "titleDescription", "description", lang, 0);
    convertLangAttribute(typeElt, frRefTypeElt, typeElt, "description", "description", lang, 0);
    convertLangAttribute(typeElt, frRefTypeElt, typeElt, "label", "label", lang, 0);

    // Create fields sub-element
    Element fieldsElt = new Element("fields");
    typeElt.addContent(fieldsElt);
    
    // Collect fields into the new "fields" element
    Iterator<?> iFields = typeElt.getChildren("field").iterator();
    while (iFields.hasNext()) {
      Element fieldElt = (Element) iFields.next();
      fieldsElt.addContent((Element) fieldElt.clone());
      // Each field is cloned into "fields" and then removed through the iterator, so no field
      // appears twice.
      iFields.remove();
    }
    
    // Convert Tab Focus on attribute rather than Element. Build the Tab element with ID et labels.
    Map<String, Map<String, String>> tabsMap = new HashMap<String, Map<String, String>>();
    
    List<Element> fieldsEltList = typeElt.getChild("fields").getChildren();
    for (Element fieldElt : fieldsEltList) {
      Element fRefFieldElt = null;
      if (frRefTypeElt != null) {
        // Get reference child element
        fRefFieldElt = XmlUtil.searchChild(frRefTypeElt, "field", "name", fieldElt.getAttributeValue("name"));
      }
      
      // Label + Description
      convertLangAttribute(fieldElt, fRefFieldElt, fieldElt, "label", "label", lang, 0);
      convertLangAttribute(fieldElt, fRefFieldElt, fieldElt, "description", "description", lang, 0);
      
      // Default String attribute is split into multiple attribute.
      boolean isTextField = this.addDefaultText(fieldElt);
      if (isTextField) {
        convertLangAttribute(fieldElt, fRefFieldElt, fieldElt, "default", "defaultText", lang, 0);
      } else {
        // Do nothing
      }
      
      // On/Off Label.
      convertLangAttribute(fieldElt, fRefFieldElt, fieldElt, "onLabel", "onLabel", lang, 0);
      convertLangAttribute(fieldElt, fRefFieldElt, fieldElt, "offLabel", "offLabel", lang, 0);
      
      // Tab
      String tab = fieldElt.getAttributeValue("tab");
      if (Util.notEmpty(tab)) {
        // The tab attribute is replaced by a generated id, and the per-language labels for that id
        // are collected into tabsMap.
        String tabId = Util.buildID(tab);
        Map<String, String> map = new HashMap<String, String>();
        map.put(lang, tab);
        if (fRefFieldElt != null) {
          String refTab = fRefFieldElt.getAttributeValue("tab");
          map.put("fr", refTab);
        }
        
        tabsMap.put(tabId, map);
        fieldElt.setAttribute("tab", tabId);
      }
      
      String isWysiwyg = fieldElt.getAttributeValue("editor");
      if ("wysiwyg".equals(isWysiwyg)) {
        // Convert the former toolbar attributes into toolbar groups
        List<String> groups = new ArrayList<String>();
        String[] tempSet = { "basic", "format", "font", "table", "style" };
        // A toolbar group is kept when its old attribute is empty or "open". For example,
        // toolbar1="closed" with the others open gives basic,font,table,style,cleanHTML.
        for (int level = 0; level < 5; level++) {
          String oldAttrName = "toolbar" + level;
          String levelAttr = fieldElt.getAttributeValue(oldAttrName);
          if (Util.isEmpty(levelAttr) || "open".equals(levelAttr)) {
            groups.add(tempSet[level]);
          }
          fieldElt.removeAttribute(oldAttrName);
        }
        groups.add("cleanHTML");
        fieldElt.setAttribute("toolbars", Util.join(groups, ","));
        fieldElt.setAttribute("inline", "false");
      }
    }
    
    if (Util.notEmpty(tabsMap)) {
      Element tabsElt = new Element("tabs");
      Set<Map.Entry<String, Map<String, String>>> tabsMapEntrySet = tabsMap.entrySet();
      for (Map.Entry<String, Map<String, String>> tabsMapEntry: tabsMapEntrySet) {
        String tabId = tabsMapEntry.getKey();
        Map<String, String> tabLabelMap = tabsMapEntry.getValue();
        Element tabElt = new Element("tab");
        tabElt.setAttribute("id", tabId);
        XmlUtil.addLangElement(tabElt, "label", tabLabelMap);
        tabsElt.addContent(tabElt);
      }
      typeElt.addContent(tabsElt);
    }
    
    String typeName = typeElt.getAttributeValue("name");
    File realTypeFile = new File(tempDir, typeName + ".xml");
    // An existing "<name>.xml" is kept, and the conversion is written beside it instead.
    if (realTypeFile.exists()) {
      String fileName = typeName + "-custom.xml";
      realTypeFile = new File(tempDir, fileName);
      logger.info("Save conversion of " + typeName + " in " + fileName + ". Templates has been merged.");
    }
    XmlUtil.write(typeDocument, realTypeFile);
  }

  /**
   * True only for "String" fields whose editor is not "enumerate"; only those get a defaultText
   * child.
   */
  private boolean addDefaultText(Element fieldElt) {
    String fieldType = fieldElt.getAttributeValue("type");
    String editType = fieldElt.getAttributeValue("editor");
    
    if( ! "String".equals(fieldType)) {
      return false;
    }
    
    if ("enumerate".equals(editType)) {
      return false;
    }
    
    return true;
  }

  /**
   * Converts the reference element's attribute under "fr" first and the current one under lang
   * second. Both insert at index 0, so the current language ends up first, and the attribute is
   * removed from both elements.
   */
  private void convertLangAttribute(Element element, Element elementSearch, Element elementTarget, String oldAttribute, String newElementSubName, String lang, int index) {
    if (elementSearch != null) {
      convertLangAttribute(elementSearch, elementTarget, oldAttribute, newElementSubName, "fr", 0);
    }
    convertLangAttribute(element, elementTarget, oldAttribute, newElementSubName, lang, 0);
  }
  
  /**
   * Always removes the attribute; when it held a value, adds a child with that text and an
   * xml:lang attribute at the given index.
   */
  private void convertLangAttribute(Element element, Element targetElement, String oldAttribute, String newElementSubName, String lang, int index) {
    String attrVal = element.getAttributeValue(oldAttribute);
    element.removeAttribute(oldAttribute);
    if (Util.isEmpty(attrVal)) {
      // Nothing to do.
      return;
    }
    Element lblElt = new Element(newElementSubName);
    lblElt.setAttribute("lang", lang, Namespace.XML_NAMESPACE);
    lblElt.setText(attrVal);
    targetElement.addContent(index, lblElt);
  }
  
  /**
   * Set some attributes to an Element and optionally to its children.
   * 
   * @param typeElt
   * @param tagSubs
   * @param isForceUpdate
   */
  public static void markTypeAsUpdated(Element typeElt, boolean tagSubs, boolean isForceUpdate) {
    typeElt.setAttribute("__type_updated__", "true");
    if (isForceUpdate) {
      typeElt.setAttribute("__type_force_update__", "true");
    }

    if (tagSubs) {
      List<Element> subeltList = TypeUtil.getSubEltList(typeElt);
      for (Element subElt : subeltList) {
        subElt.setAttribute("__type_updated__", "true");
        if (isForceUpdate) {
          subElt.setAttribute("__type_force_update__", "true");
        }
        Element superFieldElt = XmlUtil.searchChild(subElt.getChild("fields"), "field", "type", "super");
        if (superFieldElt != null) {
          superFieldElt.setAttribute("__field_updated__", "true");
        }
      }
    }
  }

  /**
   * With "internal" the command line has no executable and starts directly with the options:
   * -nowarn, UTF-8 encoding and the web application classpath.
   */
  private void initCompiler() {
    classpath = JcmsUtil.getWebappClasspath();

    compilerCmdLine = new ArrayList<String>();

    String jcmsCompiler = channel.getProperty("channel.java-compiler", "javac");

    if (jcmsCompiler.equals("internal")) {
      useInternalCompiler = true;
    } else {
      compilerCmdLine.add(jcmsCompiler);
    }
    compilerCmdLine.add("-nowarn");
    compilerCmdLine.add("-encoding");
    compilerCmdLine.add("UTF-8");
    compilerCmdLine.add("-classpath");
    compilerCmdLine.add(classpath);
  }

  /**
   * Appends the absolute source paths, for example "<packageDir>Article.java", runs javac
   * in-process or as a process, then removes those paths again and returns the exit code, where 0
   * means success.
   */
  private int compile(List<String> list) throws IOException, InterruptedException {
    String[] cmd = null;

    ArrayList<String> f = new ArrayList<String>();
    for (String fileName : list) {
      f.add(packageDir + fileName);
    }

    compilerCmdLine.addAll(f);

    cmd = new String[compilerCmdLine.size()];
    compilerCmdLine.toArray(cmd);

    // DEBUG - Display compilation Line
    if (logger.isDebugEnabled()) {
      StringBuffer buffer = new StringBuffer("Cmd Line: ");
      for (int i = 0; i < cmd.length; i++) {
        buffer.append("[" + cmd[i] + "] ");
      }
      logger.debug(buffer.toString());
    }

    if (useInternalCompiler) {
      int result = Main.compile(cmd);
      compilerCmdLine.removeAll(f);
      return result;
    }

    // Standard error is merged into the output, and the output is discarded, so a failure shows
    // only as a non-zero exit value.
    Process proc = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    proc.waitFor();
    compilerCmdLine.removeAll(f);
    return proc.exitValue();
  }

  /**
   * Deletes compiled .class and .java files from the template work directory; any exception,
   * including a missing directory, is logged and ignored.
   */
  private void cleanTemplateWorkDir() {
    logger.info("Clean the Template Work Directory");
    try{
      File jspFiles[] = new File(templateWorkDir).listFiles(new RegexpFileFilter("(.+\\.class)|(.+\\.java)"));
      for (int i = 0; i < jspFiles.length; i++) {
        jspFiles[i].delete();
      }
    } catch(Exception ex) {
      logger.warn("An exception occured while cleaning template work directory", ex);
    }
  }

  /**
   * True once a pass of processTypes has got past the compile phase.
   */
  public boolean isCompilationDone() {
    return compilationDone;
  }

}
