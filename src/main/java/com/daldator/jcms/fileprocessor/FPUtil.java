package com.daldator.jcms.fileprocessor;

import com.daldator.io.IOUtil;
import com.daldator.jcms.AssociatedFilesManager;
import com.daldator.jcms.Channel;
import com.daldator.jcms.fileprocessor.repository.Repository;
import com.daldator.jcms.fileprocessor.repository.RepositoryManager;
import com.daldator.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Comparator;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class FPUtil {
  
  public static final String REVISION = "$Revision: 106034 $";

  private static Logger logger = Logger
      .getLogger(FPUtil.class);

  /**
   * Persisted paths always use '/', whatever the platform separator.
   */
  private static final char FILE_SEPARATOR_IN_PERSISTED_FILE = '/';

  /**
   * Quick access to the Repository that matches the JCMS file upload.
   * 
   * @return The JCMS Upload <tt>Repository</tt>
   */
  public static Repository getJCMSMainRepository() {
    return RepositoryManager.getInstance().getRepository("JCMSUpload");
  }

  public static String getFirstWord(String str) {

    if (Util.isEmpty(str)) {
      return null;
    }

    // Cuts at the first dot: "a.b.txt" gives "a", and ".cfg" gives an empty string.
    int firstIndexOfPoint = str.indexOf(".");
    if (firstIndexOfPoint < 0) {
      return str;
    } else {
      return str.substring(0, firstIndexOfPoint);
    }
  }
  
  // Writes the text content of an XML document to the stream, elements separated by spaces
  public static ContentHandler getXmlTextContentHandler(final OutputStream out) {
    
    ContentHandler handler = new ContentHandler() {

      @Override
      public void characters(char[] ch, int start, int length) throws SAXException {
        if (null != ch) {
          try {
            // Each SAX chunk is encoded separately as UTF-8. Write failures are only logged and
            // parsing goes on, so the output may be incomplete.
            out.write(new String(ch,start,length).getBytes("UTF-8"));
          } catch (IOException e) {
            logger.warn("Exception in parsing of xml file", e);
          }
         
        }
        
      }

      @Override
      public void endDocument() throws SAXException {
        // Nothing
        
      }

      @Override
      public void endElement(String uri, String localName, String qName)
          throws SAXException {
        try {
          // Spaces around elements keep the text of adjacent elements apart: <a>x</a><b>y</b>
          // gives " x  y ".
          out.write(' ');
        } catch (IOException e) {
          logger.warn("Exception in parsing of xml file", e);
        }
        
      }

      @Override
      public void endPrefixMapping(String prefix) throws SAXException {
        // Nothing
        
      }

      // Ignorable whitespace is dropped, unlike character data.
      @Override
      public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        // Nothing
        
      }

      @Override
      public void processingInstruction(String target, String data) throws SAXException {
        // Nothing
        
      }

      @Override
      public void setDocumentLocator(Locator locator) {
        // Nothing
        
      }

      @Override
      public void skippedEntity(String name) throws SAXException {
        // Nothing
        
      }

      @Override
      public void startDocument() throws SAXException {
        // Nothing
        
      }

      @Override
      public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        try {
          out.write(' ');
        } catch (IOException e) {
          logger.warn("Exception in parsing of xml file", e);
        }
        
      }

      @Override
      public void startPrefixMapping(String prefix, String uri) throws SAXException {
        // Nothing
        
      }
      
    };
    
    return handler;
  }
  
  public static boolean arrayContainsIgnoreCase(final String[] array, final String content) {
    if (array == null) {
      return false;
    }

    for (int i = 0; i < array.length; i++) {
      if (array[i] == content || array[i].equals(content)
          || array[i].equalsIgnoreCase(content)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Needs a public no-argument constructor. Any failure is logged and returns null instead of
   * throwing.
   */
  public static FileActionComponent getActionComponentInstance(
      Class<? extends FileActionComponent> clazz) {
    if (clazz == null) {
      return null;
    }

    Constructor<? extends FileActionComponent> constructor = null;
    try {
      constructor = clazz.getConstructor();
    } catch (SecurityException e) {
      FPUtil.logger.warn("Unable to get the constructor with class '"
          + clazz.getName() + "'", e);
      return null;
    } catch (NoSuchMethodException e) {
      FPUtil.logger.warn(
          "Seems there is no constructor without argument with class '"
              + clazz.getName() + "'", e);
      return null;
    }

    if (constructor == null) {
      return null;
    }

    FileActionComponent actionComponent = null;

    try {
      actionComponent = constructor.newInstance();
    } catch (IllegalArgumentException e) {
      FPUtil.logger.warn("Unable to instanciate with class '"
          + clazz.getName() + "'", e);
      return null;
    } catch (InstantiationException e) {
      FPUtil.logger.warn("The class '" + clazz.getName()
          + "' is an interface or an abstract one", e);
      return null;
    } catch (IllegalAccessException e) {
      FPUtil.logger.warn("Exception while invoking constructor of class '"
          + clazz.getName() + "'", e);
      return null;
    } catch (InvocationTargetException e) {
      FPUtil.logger.warn(
          "An exception occured during the execution of the constuctor with class '"
              + clazz.getName() + "'", e);
      return null;
    }

    return actionComponent;
  }

  /**
   * @return A <tt>Comparator</tt> that order them by increasing value of
   *         'order', then if same 'order', by hash code.
   * @see com.daldator.jcms.fileprocessor.FileActionComponent#getOrder()
   */
  public static Comparator<FileActionComponent> getActionComponentComparator() {
    return new Comparator<FileActionComponent>() {
      @Override
      public int compare(FileActionComponent fileActionComp1,
          FileActionComponent fileActionComp2) {
        // Ties on order fall back to hash codes, so two distinct components with the same order
        // both stay in a sorted set. Only equal hash codes compare as 0.
        int comp = fileActionComp1.getOrder() - fileActionComp2.getOrder();
        if (comp != 0) {
          return comp;
        }

        return Integer.compare(fileActionComp1.hashCode(), fileActionComp2.hashCode());
      }
    };
  }

  /**
   * Converts the string from the inner convention file separators of JCMS to
   * the internal system convention. For example, under internal Windows, you
   * will find backslashes as file separators. However, in the persisted files,
   * we only have "/".
   */
  public static String fromInnerFileSeparatorToSystemFileSeparator(String path) {
    if (path == null) {
      return null;
    }

    // Where the system separator is already '/', the path comes back unchanged.
    return path.replace(FILE_SEPARATOR_IN_PERSISTED_FILE,
        FileActionComponent.FILE_SEPARATOR);
  }

  /**
   * Converts the string from the internal system convention to the inner file
   * separators of JCMS (that is, "/" currently) so these shorter names could be
   * persisted. For example, under internal Windows, you will find backslashes
   * as file separators. However, in the persisted files, we only have "/".
   */
  public static String fromSystemFileSeparatorToInnerFileSeparator(String path) {
    if (path == null) {
      return null;
    }

    return path.replace(FileActionComponent.FILE_SEPARATOR,
        FILE_SEPARATOR_IN_PERSISTED_FILE);
  }

  public static String getFileVeryShortName(final String fileName) {
    if (fileName == null) {
      return null;
    }

    // Expects the persisted '/' form: "a/b/c.txt" gives "c.txt", and a trailing '/' gives an empty
    // string.
    int idx = fileName.lastIndexOf(FILE_SEPARATOR_IN_PERSISTED_FILE);
    if (idx < 0) {
      return fileName;
    }

    return fileName.substring(idx + 1, fileName.length());
  }

  public static String[] getFilesVeryShortName(final String[] fileNames) {
    // fileNames must not be null. A null element yields a null entry.
    String[] filesVeryShortNames = new String[fileNames.length];
    for (int i = 0; i < filesVeryShortNames.length; i++) {
      filesVeryShortNames[i] = getFileVeryShortName(fileNames[i]);
    }

    return filesVeryShortNames;
  }

  public static String getFileShortName(File file, Repository repository) {
    String fileNameRelativeToRepo = repository
        .getFilenameRelativeToBaseDirectory(file);

    // On Windows, "docs\a.pdf" becomes "docs/a.pdf".
    String filename = FPUtil
        .fromSystemFileSeparatorToInnerFileSeparator(fileNameRelativeToRepo);

    return filename;
  }

  public static Comparator<Class<?>> getClassComparator() {
    return new Comparator<Class<?>>() {
      @Override
      public int compare(Class<?> o1, Class<?> o2) {
        // Distinct classes that share a name, such as classes from different class loaders, are
        // told apart by hash code.
        if (o1 == o2) {
          return 0;
        }
        if (o1.getName().equals(o2.getName())) {
          return Integer.compare(o1.hashCode(), o2.hashCode());
        }

        return o1.getName().compareTo(o2.getName());
      }
    };
  }

  public static boolean checkIsGeneratedPDF(File file) {
    if (file == null || !file.exists()) {
      return false;
    }

    // Only a lowercase ".pdf" suffix counts. The file counts as generated when it is linked to an
    // original that still exists, and DirectoryScanner skips such files.
    if (!file.getAbsolutePath().endsWith(".pdf")) {
      return false;
    }

    File originatedFile = AssociatedFilesManager.getInstance().getOriginatedFile(file);
    return originatedFile != null && originatedFile.exists();
  }

  public static boolean checkIsGeneratedPlainText(File file) {
    if (file == null || !file.exists()) {
      return false;
    }

    // Same rule as checkIsGeneratedPDF, for a lowercase ".txt" suffix.
    if (!file.getAbsolutePath().endsWith(".txt")) {
      return false;
    }

    File originatedFile = AssociatedFilesManager.getInstance().getOriginatedFile(file);
    return originatedFile != null && originatedFile.exists();
  }

  /**
   * Used with matches(), so the whole extension must be txt, text or csv.
   */
  private static Pattern PLAIN_TEXT_PATTERN = Pattern.compile("(txt)|(text)|(csv)");

  /**
   * Check if file is compatible with plain text
   * 
   * @param file The file to check
   * @return True if file is text
   */
  public static boolean isPlainText(File file) {
    if (file == null) {
      return false;
    }
    // Lowercased so that "CSV" or "Txt" also match.
    String fileExtension = IOUtil.getExtension(file).toLowerCase();
    return PLAIN_TEXT_PATTERN.matcher(fileExtension).matches();
  }

  /**
   * Create the file associated to the source file containing the content
   * represented by the String <code>content</code>
   */
  public static void createAssociatedTextFile(File file, String content) {
    File txtFile = getAssociatedTextFile(file);
    try {
      // Any earlier text file is replaced. The new one is registered as associated only after its
      // content has been written.
      if (txtFile.exists()) {
        txtFile.delete();
      }
      txtFile.createNewFile();

      FileUtils.writeStringToFile(txtFile, content, "UTF-8");

      // Register the generated text file as an Associated File
      AssociatedFilesManager.getInstance().fireAddEvent(file, txtFile);
    } catch (IOException e) {
      logger.info("IOException while writing the file : " + txtFile.getName(), e);
    }
  }

  /**
   * Open a stream on a text File, and read its content
   * 
   * @param file The text file
   * @return The content of file
   */
  public static String readAssociatedTextFileContent(File file) {
    try {
      long fileLength = file.length();
      // The property file.max-text-file-size caps how large a file is read into memory.
      long maxTextFileSize = Channel.getChannel().getLongProperty("file.max-text-file-size", 2147483615L);
      if (fileLength > maxTextFileSize) {
        logger.warn("Size of text file " + file + " (" + Util.formatFileSize(fileLength) + ") exceeds the maximum file size allowed to be read in memory (" + Util.formatFileSize(maxTextFileSize) + "). FILE WILL NOT BE LOADED.");
        // An oversized file gives an empty string, while a read failure gives null.
        return "";
      }
      return FileUtils.readFileToString(file, "UTF-8");
    } catch (IOException e) {
      logger.info("IOException while reading the file : " + file, e);
      return null;
    }
  }

  /**
   * Return the absolute path of the associated text file
   *
   * @param file  The file
   * @return The path of the associated file or <code>null</code> if the parameter is null
   */
  public static String getTextFileName(File file) {
    File txtFile = getAssociatedTextFile(file);
    if (txtFile == null) {
      return null;
    }
    return txtFile.getAbsolutePath();
  }

  /**
   * Returns the File object which represents the text file associated to the File <code>file</code>
   *
   * @param file   The <tt>File</tt> for which we want to obtain the associated text file
   * @return The <tt>File</tt> object associated to fill, or <code>null</code> if the parameter is null
   * @see AssociatedFilesManager#getFile(File, String)
   */
  public static File getAssociatedTextFile(File file) {
    if (file == null) {
      return null;
    }

    // Named after the source plus ".txt", e.g. "report.pdf" gives "report.pdf.txt".
    return AssociatedFilesManager.getInstance().getFile(file, file.getName() + ".txt");
  }

  /**
   * Extract text from a PDF file
   *
   * @param file The PDF file
   * @param parameters  Processors parameters, must include the current repository under "FileActionComponent.CURRENT_REPOSITORY"
   * @param parser the parser using this utility method
   * @return The content of the PDF file as a String or all the text of the PDF file or <code>null</code> if the PDF is empty (size = 0)
   * @throws  ProcessingException  for wrapping the <code>IOException</code> when there's a problem with the PDF file
   */
  public static String extractTextPDF(
                            File file,
                            Map<String, Object> parameters,
                            FileParser parser) throws ProcessingException {

    // An empty file gives null, so FileParser.extractText writes no text file for it.
    if (file.length() == 0) {
      if (logger.isTraceEnabled()) {
        logger.trace("FPUtil.extractTextPDF() : skip empty file: " + file);
      }
      return null;
    }

    try (PDDocument document = PDDocument.load(file)) {
      StringWriter sw = new StringWriter();

      String textStripperKey = parser.getName() + ".PDFTextStripper";
      Repository currentRepo = (Repository)parameters.get("FileActionComponent.CURRENT_REPOSITORY"); 
      // The stripper is cached on the repository per parser name and reused for later files.
      // parameters must hold the repository under that key.
      PDFTextStripper reader = (PDFTextStripper)currentRepo.getAttribute(textStripperKey);
      if (reader == null) {
        reader = new PDFTextStripper();
        currentRepo.setAttribute(textStripperKey, reader);
      }
      reader.writeText(document, sw);
      return sw.getBuffer().toString();
    } catch (ZipException e) {
      // ZipException is an IOException, so its catch must stay before the general one.
      throw new ProcessingException("PdfParser unable to unzip this pdf file (incompatible zip format)", parser.getClass());
    } catch (IOException e) {
      throw new ProcessingException(e);
    } catch (ArrayIndexOutOfBoundsException e) {
      // PDF is valid but appears to be encoded with an unsupported algorithm
      throw new ProcessingException(e, parser.getClass());
    }
  }

}
