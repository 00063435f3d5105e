package com.daldator.jcms.pdf.form;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDNonTerminalField;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PDFFormGeneratorTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static PDTextField textField(PDAcroForm form, PDPage page, String name, float y) throws Exception {
    PDTextField field = new PDTextField(form);
    field.setPartialName(name);
    PDAnnotationWidget widget = field.getWidgets().get(0);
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
      String font = resources.add(PDType1Font.HELVETICA).getName();
      form.setDefaultResources(resources);
      form.setDefaultAppearance("/" + font + " 12 Tf 0 g");
      PDNonTerminalField top = new PDNonTerminalField(form);
      top.setPartialName("topmostSubform[0]");
      PDNonTerminalField page1 = new PDNonTerminalField(form);
      page1.setPartialName("Page1[0]");
      top.setChildren(Collections.<PDField> singletonList(page1));
      page1.setChildren(Collections.<PDField> singletonList(textField(form, page, "Texte2[0]", 600)));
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
    System.setOut(new PrintStream(printed, true, "UTF-8"));
    try {
      PDFFormGenerator.main(new String[] { form().getPath(), out.getPath() });
    } finally {
      System.setOut(stdout);
    }

    String tree = printed.toString("UTF-8");
    assertTrue(tree, tree.contains("|---Field ID : Texte1 "));
    assertTrue(tree, tree.contains("|    |    |---Field ID : topmostSubform[0].Page1[0].Texte2[0] "));
    try (PDDocument pdf = PDDocument.load(out)) {
      assertTrue(pdf.isEncrypted());
      assertFalse(pdf.getCurrentAccessPermission().canModify());
      assertTrue(pdf.getDocumentCatalog().getAcroForm().getFields().isEmpty());
      String text = new PDFTextStripper().getText(pdf);
      assertTrue(text, text.contains("test Texte1") && text.contains("test Texte2"));
    }
  }
}
