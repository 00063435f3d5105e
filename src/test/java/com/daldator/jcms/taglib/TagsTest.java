/*
 * Drives tag handlers without a server: page builds a Jasper page context over the mock request
 * and response and pushes the shared StringWriter out, so everything a tag prints ends up in out.
 * run and visit then call the lifecycle methods in the order generated JSP code uses. Since out is
 * shared by every run of a test, tests that render more than once clear its buffer between runs.
 * Categories made by restrictedCategory are readable only by admin and are registered for deletion
 * on tear-down.
 */
package com.daldator.jcms.taglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.Category;
import com.daldator.jcms.ClassDataSelector;
import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.taglib.button.ButtonTag;
import com.daldator.jcms.taglib.settings.ChooserConstants;
import com.daldator.jcms.taglib.settings.impl.PublicationSettings;
import com.daldator.jcms.taglib.settings.impl.TextFieldSettings;
import com.daldator.jcms.test.JcmsTestCase4;
import com.daldator.jcms.test.JcmsTestCaseUtil;
import com.daldator.jcms.uicomponent.Button;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import javax.servlet.GenericServlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;

import org.apache.jasper.runtime.JspFactoryImpl;
import org.junit.Test;

/**
 * Runs tags of the pages through a page context of the JSP engine, as a compiled page calls them,
 * with the page output captured.
 */
public class TagsTest extends JcmsTestCase4 {

  /**
   * The same locale goes into the request and into the expected display URL, so both sides agree.
   */
  private static final Locale EN = new Locale("en");

  /**
   * Collects the output of every page context of one test until a test clears its buffer.
   */
  private final StringWriter out = new StringWriter();

  /** The page context of a request of the given member (null: anonymous). */
  private PageContext page(Member member) throws Exception {
    HttpSession session = JcmsTestCaseUtil.getMockHttpSession();
    HttpServletRequest req = JcmsTestCaseUtil.getMockHttpServletRequest(session);
    // These request attributes carry the member (null for a visitor), language and locale that the
    // tags read.
    req.setAttribute("loggedMember", member);
    req.setAttribute("userLang", "en");
    req.setAttribute("userLocale", EN);
    // Only its configuration is used, to give the page context a servlet context; its service
    // method does nothing.
    GenericServlet servlet = new GenericServlet() {
      @Override
      public void service(ServletRequest rq, ServletResponse rs) {}
    };
    servlet.init(new ServletConfig() {
      public String getServletName() { return "page"; }
      public javax.servlet.ServletContext getServletContext() { return JcmsTestCaseUtil.getMockServletContext(); }
      public String getInitParameter(String name) { return null; }
      public java.util.Enumeration<String> getInitParameterNames() { return Collections.emptyEnumeration(); }
    });
    // No error page, a session, an 8192-character buffer and autoflush.
    PageContext pc = new JspFactoryImpl().getPageContext(servlet, req, JcmsTestCaseUtil.getMockHttpServletResponse(session), null, true, 8192, true);
    // From here on the page's writer is out, so run can return the output without a real response.
    pc.pushBody(out);
    return pc;
  }

  /** Runs a body tag as a compiled page does, with the given body text. */
  private String run(BodyTag tag, PageContext pc, String body) throws Exception {
    tag.setPageContext(pc);
    // Only a tag that asks for a buffered body gets the body text; if the tag returns
    // EVAL_BODY_INCLUDE or SKIP_BODY, nothing of the body is printed and only doEndTag runs.
    if (tag.doStartTag() == BodyTag.EVAL_BODY_BUFFERED) {
      BodyContent content = pc.pushBody();
      tag.setBodyContent(content);
      tag.doInitBody();
      // The body is printed once, then again for each EVAL_BODY_AGAIN, as in the loop of a
      // compiled page.
      do {
        content.print(body);
      } while (tag.doAfterBody() == BodyTag.EVAL_BODY_AGAIN);
      // Popping before doEndTag makes out the current writer again, so the tag's final output,
      // which can include its buffered body, lands in out.
      pc.popBody();
    }
    tag.doEndTag();
    // This is everything in out, including the output of earlier runs that were not cleared.
    return out.toString();
  }

  private static Category restrictedCategory(String name, Category parent) {
    Category cat = new Category();
    cat.setName(name);
    cat.setParent(parent);
    cat.setAuthorizedMemberSet(new TreeSet<>(Collections.singleton(admin)));
    cat.performCreate(admin);
    JcmsTestCaseUtil.deleteOnTearDown(cat);
    return cat;
  }

  @Test
  public void linkTagWrapsTheDataLinkAroundTheBodyOrTheName() throws Exception {
    Category cat = JcmsTestCaseUtil.createCategory("Tag category", channel.getRootCategory());
    String start = "<a href=\"" + cat.getDisplayUrl(EN) + "\"";

    LinkTag tag = new LinkTag();
    tag.setData(cat);
    // With an empty body, the link text is the category's name.
    String html = run(tag, page(admin), "");
    assertTrue(html, html.startsWith(start));
    assertTrue(html, html.endsWith(">Tag category</a>"));

    // Clearing the buffer makes startsWith and endsWith look at this run only.
    out.getBuffer().setLength(0);
    // The same handler is reused, as a page may reuse it, so its data is given again before each
    // run.
    tag.setData(cat);
    html = run(tag, page(admin), "Open");
    assertTrue(html, html.startsWith(start));
    assertTrue(html, html.endsWith(">Open</a>"));

    // Data the visitor may not read: a restricted-access mark, no link, no body
    out.getBuffer().setLength(0);
    tag.setData(restrictedCategory("Tag secret", channel.getRootCategory()));
    // A null member makes the request anonymous, and admin alone is in the category's authorised
    // set.
    html = run(tag, page(null), "Open");
    assertTrue(html, html.startsWith("<span class=\"restricted-access\""));
    assertFalse(html, html.contains("<a ") || html.contains("Open") || html.contains("Tag secret"));
  }

  /** The categories the tag visits, as name:level, iterating its body as a page does. */
  private List<String> visit(CategoriesTag tag, PageContext pc) throws Exception {
    // Only EVAL_BODY_INCLUDE or EVAL_BODY_AGAIN continues the loop; each pass reads the itCategory
    // and itLevel page attributes that the tag set for that pass, and any other return ends it.
    List<String> visited = new ArrayList<>();
    tag.setPageContext(pc);
    int r = tag.doStartTag();
    while (r == BodyTag.EVAL_BODY_INCLUDE || r == BodyTag.EVAL_BODY_AGAIN) {
      visited.add(((Category) pc.getAttribute("itCategory")).getName() + ":" + pc.getAttribute("itLevel"));
      r = tag.doAfterBody();
    }
    tag.doEndTag();
    return visited;
  }

  @Test
  public void categoriesTagVisitsTheTreeTheMemberMayRead() throws Exception {
    Category top = JcmsTestCaseUtil.createCategory("Tree", channel.getRootCategory());
    Category a = JcmsTestCaseUtil.createCategory("A", top);
    JcmsTestCaseUtil.createCategory("A1", a);
    JcmsTestCaseUtil.createCategory("B", top);
    Category secret = restrictedCategory("C", top);
    JcmsTestCaseUtil.createCategory("C1", secret);

    CategoriesTag tag = new CategoriesTag();
    tag.setRoot(top.getId());
    // The visit is depth first, with each child right after its parent and levels counted from the
    // root's children as 0; admin is in C's authorised set, so C and C1 are included.
    assertEquals(List.of("A:0", "A1:1", "B:0", "C:0", "C1:1"), visit(tag, page(admin)));

    // The restricted category and its subtree are left out for a member who may not read it
    Member member = JcmsTestCaseUtil.createMember("tagMember");
    tag = new CategoriesTag();
    tag.setRoot(top.getId());
    // The new member is not in C's authorised set.
    assertEquals(List.of("A:0", "A1:1", "B:0"), visit(tag, page(member)));

    tag = new CategoriesTag();
    tag.setRoot(top.getId());
    tag.setVisiteroot(true);
    // With the root visited, it comes first at level 0 and every other level goes up by one, so A1
    // is at 2.
    assertEquals(List.of("Tree:0", "A:1", "A1:2", "B:1", "C:1", "C1:2"), visit(tag, page(admin)));

    tag = new CategoriesTag();
    tag.setRoot("no-such-category");
    // An unknown root id gives no iteration rather than an error.
    assertTrue(visit(tag, page(admin)).isEmpty());
  }

  @Test
  public void queryTagPutsTheQueryOrSelectionResultInThePage() throws Exception {
    Publication shortcut = JcmsTestCaseUtil.createShortcut("http://www.example.com/", admin, defaultWorkspace, true);
    Category cat = JcmsTestCaseUtil.createCategory("Query category", channel.getRootCategory());

    QueryTag tag = new QueryTag();
    tag.setName("found");
    tag.setTypes("Shortcut");
    PageContext pc = page(admin);
    tag.setPageContext(pc);
    // The tag stores its result under its name in the page context at doStartTag, so neither a
    // body nor doEndTag is needed before the check.
    tag.doStartTag();
    // The check is for membership only, as other shortcuts of the site may also match the type.
    assertTrue(String.valueOf(pc.getAttribute("found")), ((java.util.Set<?>) pc.getAttribute("found")).contains(shortcut));

    // Without criteria the tag selects in the given set
    tag = new QueryTag();
    tag.setName("selected");
    // The set holds a shortcut and a category, and the class selector keeps only instances of
    // Category, leaving {cat}.
    tag.setDataset(new HashSet<Data>(List.of(shortcut, cat)));
    tag.setSelector(new ClassDataSelector(Category.class));
    pc = page(admin);
    tag.setPageContext(pc);
    tag.doStartTag();
    // Copying into a HashSet makes the comparison independent of the set type the tag stores.
    assertEquals(Collections.singleton(cat), new HashSet<>((java.util.Set<?>) pc.getAttribute("selected")));
  }

  @Test
  public void controlPutsBackTheValueThatItsOptionReplaced() throws Exception {
    PageContext pc = page(admin);
    // The tags read the JCMS context from this request attribute.
    pc.getRequest().setAttribute("jcmsContext", new JcmsJspContext(pc));
    ControlTag tag = new ControlTag();
    // A resource without a page: only the request attributes of the field are looked at
    tag.setResource("none");
    tag.setSettings(new TextFieldSettings().name("first").value("v1"));
    run(tag, pc, "");
    // No fieldValue was present before the field ran, so none is left after it.
    assertNull(pc.getRequest().getAttribute("fieldValue"));

    // The same handler again (as a page reuses it), without a value, in a field that holds one
    pc.getRequest().setAttribute("fieldValue", "outer");
    tag.setResource("none");
    tag.setSettings(new TextFieldSettings().name("second"));
    run(tag, pc, "");
    // After the inner field ran without a value, the outer field's value is back in place.
    assertEquals("outer", pc.getRequest().getAttribute("fieldValue"));
  }

  @Test
  public void aReusedDurationChooserShowsItsDurationInTheSameUnit() throws Exception {
    PageContext pc = page(admin);
    pc.getRequest().setAttribute("jcmsContext", new JcmsJspContext(pc));
    DurationChooserTag tag = new DurationChooserTag();
    List<String> html = new ArrayList<>();
    // The same handler twice, as a page reuses it, with a duration of 120 seconds
    for (int i = 0; i < 2; i++) {
      out.getBuffer().setLength(0);
      tag.setPageContext(pc);
      tag.setWidgetName("delay");
      tag.setDuration(120);
      tag.doStartTag();
      tag.doEndTag();
      html.add(out.toString());
    }
    // 120 seconds are shown as 2 in the user field, a unit of minutes.
    assertTrue(html.get(0), html.get(0).contains("name='delay_user' value='2'"));
    // The second pass must print exactly what the first did, unit included.
    assertEquals(html.get(0), html.get(1));
  }

  @Test
  public void aSmallNewsChooserKeepsItsWorkspace() throws Exception {
    // The option string comes straight from the settings, so no page context is involved.
    String options = new PublicationSettings().superType("generated.SmallNews").workspace(defaultWorkspace).getOption(ChooserConstants.CHOOSER_OPTION);
    assertTrue(options, options.contains("ws=" + defaultWorkspace.getId()));
  }

  @Test
  public void aConfirmButtonAsksBeforeItSubmitsItsForm() throws Exception {
    PageContext pc = page(admin);
    pc.getRequest().setAttribute("jcmsContext", new JcmsJspContext(pc));
    // The Channel is given the page context's request before the button renders.
    channel.setCurrentServletRequest((HttpServletRequest) pc.getRequest());
    ButtonTag tag = new ButtonTag();
    tag.setConfirm(true);
    tag.setButtonType(Button.ButtonType.BUTTON_SUBMIT);
    String html = run(tag, pc, "Delete");
    // A submit button with the confirm modal class is expected.
    assertTrue(html, html.startsWith("<button type=\"submit\" ") && html.contains(" confirm modal\""));
  }
}
