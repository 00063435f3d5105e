/*
 * Builds small AcroForm PDFs with PDFBox in a temporary folder and runs PDFFormGenerator on them
 * in two ways. One test calls main with an input and an output path, captures the field tree it
 * prints, and checks that the output is encrypted, cannot be modified, has no fields left and
 * shows the filled values as page text. The other test uses the instance API, calling
 * addFieldValue and then generatePDF, and checks that a radio group stays a radio group with the
 * given option chosen. The TemporaryFolder rule removes the files after each test.
 */
package com.daldator.jcms.pdf.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceEntry;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDNonTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDRadioButton;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PDFFormGeneratorTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Makes a text field whose one widget is placed on the page at height y and listed in the page
   * annotations, so it can be drawn and flattened; the caller still has to add the field to the
   * form or to a parent field.
   */
  private static PDTextField textField(PDAcroForm form, PDPage page, String name, float y) throws Exception {
    PDTextField field = new PDTextField(form);
    field.setPartialName(name);
    PDAnnotationWidget widget = field.getWidgets().get(0);
    // The rectangle is x, y, width, height, with y counted up from the bottom of the page.
    widget.setRectangle(new PDRectangle(50, y, 300, 20));
    widget.setPage(page);
    page.getAnnotations().add(widget);
    return field;
  }

  /** A form with a top text field Texte1 and the text field topmostSubform[0].Page1[0].Texte2[0]. */
  private File form() throws Exception {
    File file = tmp.newFile("form.pdf");
    try (PDDocument doc = new PDDocument()) {
      PDPage page = new PDPage();
      doc.addPage(page);
      PDAcroForm form = new PDAcroForm(doc);
      doc.getDocumentCatalog().setAcroForm(form);
      PDResources resources = new PDResources();
      // The name under which the font is stored in the default resources is the one the default
      // appearance string refers to.
      String font = resources.add(PDType1Font.HELVETICA).getName();
      form.setDefaultResources(resources);
      form.setDefaultAppearance("/" + font + " 12 Tf 0 g");
      PDNonTerminalField top = new PDNonTerminalField(form);
      top.setPartialName("topmostSubform[0]");
      PDNonTerminalField page1 = new PDNonTerminalField(form);
      page1.setPartialName("Page1[0]");
      // The nesting gives the text field the fully qualified name
      // topmostSubform[0].Page1[0].Texte2[0], which the printed tree is expected to show.
      top.setChildren(Collections.<PDField> singletonList(page1));
      page1.setChildren(Collections.<PDField> singletonList(textField(form, page, "Texte2[0]", 600)));
      // Only top-level fields go into the form's list; the nested text field is reached through
      // its two parents.
      form.setFields(Arrays.<PDField> asList(textField(form, page, "Texte1", 700), top));
      doc.save(file);
    }
    return file;
  }

  @Test
  public void fillsFlattensAndProtectsTheForm() throws Exception {
    File out = new File(tmp.getRoot(), "out.pdf");
    PrintStream stdout = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // main prints the field tree to standard output, so output is captured in an auto-flushing
    // stream and restored in the finally block, even if main throws.
    System.setOut(new PrintStream(printed, true, "UTF-8"));
    try {
      PDFFormGenerator.main(new String[] { form().getPath(), out.getPath() });
    } finally {
      System.setOut(stdout);
    }

    String tree = printed.toString("UTF-8");
    // A top-level field has one level of indentation; the nested field, three levels down, has
    // three, and each name is followed by a space.
    assertTrue(tree, tree.contains("|---Field ID : Texte1 "));
    assertTrue(tree, tree.contains("|    |    |---Field ID : topmostSubform[0].Page1[0].Texte2[0] "));
    try (PDDocument pdf = PDDocument.load(out)) {
      assertTrue(pdf.isEncrypted());
      assertFalse(pdf.getCurrentAccessPermission().canModify());
      // Flattening turns the fields into page content, so the form keeps no fields.
      assertTrue(pdf.getDocumentCatalog().getAcroForm().getFields().isEmpty());
      String text = new PDFTextStripper().getText(pdf);
      // The filled values must be readable as page text after flattening.
      assertTrue(text, text.contains("test Texte1") && text.contains("test Texte2"));
    }
  }

  @Test
  public void selectsTheGivenOptionOfARadioGroup() throws Exception {
    File file = tmp.newFile("radio.pdf");
    try (PDDocument doc = new PDDocument()) {
      PDPage page = new PDPage();
      doc.addPage(page);
      PDAcroForm form = new PDAcroForm(doc);
      doc.getDocumentCatalog().setAcroForm(form);
      PDRadioButton radio = new PDRadioButton(form);
      radio.setPartialName("Size");
      List<PDAnnotationWidget> widgets = new ArrayList<>();
      for (String option : new String[] { "small", "large" }) {
        COSDictionary states = new COSDictionary();
        // Each widget's normal appearance has an on state named after its option plus an Off
        // state, so the option names are the values the group can take.
        states.setItem(COSName.getPDFName(option), new PDAppearanceStream(doc));
        states.setItem(COSName.Off, new PDAppearanceStream(doc));
        PDAppearanceDictionary appearance = new PDAppearanceDictionary();
        appearance.setNormalAppearance(new PDAppearanceEntry(states));
        PDAnnotationWidget widget = new PDAnnotationWidget();
        // The widgets sit side by side, 40 points apart: the first at x 50 and the second at x 90.
        widget.setRectangle(new PDRectangle(50 + 40 * widgets.size(), 600, 20, 20));
        widget.setAppearance(appearance);
        // Both widgets start in the Off state, so nothing is selected before generation.
        widget.setAppearanceState("Off");
        widget.setPage(page);
        page.getAnnotations().add(widget);
        widgets.add(widget);
      }
      radio.setWidgets(widgets);
      form.setFields(Collections.<PDField> singletonList(radio));
      doc.save(file);
    }

    File out = new File(tmp.getRoot(), "radio-out.pdf");
    PDFFormGenerator generator = new PDFFormGenerator(file);
    generator.addFieldValue("Size", "large");
    try (OutputStream os = new FileOutputStream(out)) {
      // With false, the field stays in the output, which the next lines read back.
      generator.generatePDF(os, false);
    }
    try (PDDocument pdf = PDDocument.load(out)) {
      PDField size = pdf.getDocumentCatalog().getAcroForm().getField("Size");
      // The class name in the message shows what type the field came back as if it is no longer a
      // radio group.
      assertTrue(size.getClass().getName(), size instanceof PDRadioButton);
      assertEquals("large", size.getValueAsString());
    }
  }
}
