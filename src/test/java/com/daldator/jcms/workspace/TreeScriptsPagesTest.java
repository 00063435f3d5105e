/*
 * Checks the tree script by clicking nodes of a workspace tree, a group tree and a portlet tree in
 * a scripted browser and reading the style and class changes. It first creates two groups of the
 * default workspace, one the parent of the other, and a portlet collection with one child, so each
 * tree has a node with something under it. One JSP prints the three trees; another prints the
 * trees of all groups with jQuery added, and is loaded with script errors ignored. The finally
 * block deletes both pages, then deletes the collection and the two groups in one Hibernate
 * transaction, the child group before its parent.
 */
package com.daldator.jcms.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Group;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.test.PageFixtures;
import com.daldator.jcms.test.WebApp;

import generated.PortletJspCollection;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;

import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlPage;
import org.junit.Test;

/**
 * The script of the trees (js/daldator/core/daldator-tree.js): a node of the tree of workspaces, of
 * the trees of groups and of the portal tree opens and closes.
 */
public class TreeScriptsPagesTest {

  @Test
  public void aNodeOfEachTreeOpensAndCloses() throws Exception {
    // Its result is unused; the call comes first for its effect alone, ahead of the Channel reads
    // below.
    WebApp.url();
    Channel channel = Channel.getChannel();
    Workspace ws = channel.getDefaultWorkspace();
    Group editors = new Group();
    editors.setName("Tree editors");
    editors.setWorkspace(ws);
    editors.checkAndPerformCreate(channel.getDefaultAdmin());
    Group authors = new Group();
    authors.setName("Tree authors");
    authors.setWorkspace(ws);
    // Editors is the parent of authors, so the editors node of the group tree has a list of
    // sub-groups to open.
    authors.setParentSet(new HashSet<>(List.of(editors)));
    authors.checkAndPerformCreate(channel.getDefaultAdmin());
    PortletJspCollection portlets = new PortletJspCollection();
    portlets.setTitle("Tree portlets");
    portlets.setAuthor(channel.getDefaultAdmin());
    portlets.setWorkspace(ws);
    // The collection's only child is the data of id c_10, cast to PortalElement, which gives its
    // tree node a list to show.
    portlets.setChildren(new PortalElement[] { (PortalElement) channel.getData("c_10") });
    portlets.performCreate(channel.getDefaultAdmin());
    // The workspaces tree is printed with a null first argument, then the group tree of the
    // default workspace, then the portlet tree rooted at the collection with expandLevel 0, so its
    // list starts closed.
    File trees = PageFixtures.page("treeScripts", "<% com.daldator.jcms.workspace.TreeHelper.printWorkspacesTree(null, true, \"gid\", out, userLang, jcmsContext, loggedMember);"
        + " Group.printTreeGroup(channel.getDefaultWorkspace(), \"gid\", out, userLang, jcmsContext); %>"
        + "<daldator:portlet_tree rootPortlet='<%= (com.daldator.jcms.portlet.PortalElement) channel.getData(\"" + portlets.getId() + "\") %>'"
        + " expandLevel='0'/>");
    // The trees of all the groups, on a page with jQuery: the title of a tree calls
    // TreeGroup.toggle(this, $(id)) (the code that Group adds after it calls Prototype's
    // addClassName, which throws)
    File groupTrees = PageFixtures.page("treeGroups", "<% jcmsContext.addJavaScript(\"js/lib/jquery/jquery.min.js\");"
        + " Group.printTreeGroup(null, \"gid\", out, userLang, jcmsContext); %>");
    try {
      WebClient browser = PageFixtures.scriptedBrowser("admin", "admin");
      HtmlPage page = browser.getPage(WebApp.url() + "/treeScripts.jsp");

      // The workspace: its groups come under it, then go
      HtmlElement plus = page.getFirstByXPath("//a[contains(@class, 'treegroupnodeaction')]");
      // The editors link inside the workspace node's content exists only while that node is open.
      String groupsOfWs = "//div[@id='wshierarchy']//li[@class='wsnode']//div[@class='wscontent']//a[.='Tree editors']";
      assertNull(page.getFirstByXPath(groupsOfWs));
      plus.click();
      // The groups under the workspace come in from background script, so the check waits up to
      // 10000 ms for them.
      browser.waitForBackgroundJavaScript(10000);
      assertNotNull(page.asXml(), page.getFirstByXPath(groupsOfWs));
      // Opening the node writes openWSNode followed by the workspace id into the class of the
      // hidden div.
      assertEquals("openWSNode" + ws.getId(), page.getHtmlElementById("hiddenDivForOpenNodes").getAttribute("class"));
      // Closing is checked at once, with no wait, so the groups are removed by the click itself.
      plus.click();
      assertNull(page.getFirstByXPath(groupsOfWs));

      // The group: the list of its sub-group shows, then hides
      HtmlElement group = page.getFirstByXPath("//div[@class='WSTreeGroup']//li[a[contains(., 'Tree editors')]]");
      HtmlElement subGroups = group.getFirstByXPath("ul");
      assertTrue(subGroups.getAttribute("style").contains("none"));
      group.click();
      assertFalse(subGroups.getAttribute("style").contains("none"));
      group.click();
      assertTrue(subGroups.getAttribute("style").contains("none"));

      // The portal: the list of its portlets shows, then hides
      HtmlElement list = page.getHtmlElementById(portlets.getId());
      // The first clickable img in the ULtree list switches the collection's list, found by the
      // collection's id, between block and none.
      HtmlElement icon = page.getFirstByXPath("//ul[@class='ULtree']//img[contains(@class, 'clickable')]");
      icon.click();
      assertTrue(list.getAttribute("style").contains("block"));
      icon.click();
      assertTrue(list.getAttribute("style").contains("none"));

      // The tree of the workspace's groups opens and closes from its title
      browser.getOptions().setThrowExceptionOnScriptError(false);
      page = browser.getPage(WebApp.url() + "/treeGroups.jsp");
      browser.getOptions().setThrowExceptionOnScriptError(true);
      // Both ids are built from treegroup_ and the workspace id; the title's id adds _title.
      HtmlElement title = page.getHtmlElementById("treegroup_" + ws.getId() + "_title");
      HtmlElement tree = page.getHtmlElementById("treegroup_" + ws.getId());
      assertTrue(tree.getAttribute("style").contains("none"));
      title.click();
      assertFalse(tree.getAttribute("style").contains("none"));
      // Opening the tree also sets the title's class to title open.
      assertEquals("title open", title.getAttribute("class"));
      title.click();
      assertTrue(tree.getAttribute("style").contains("none"));
    } finally {
      Files.delete(trees.toPath());
      Files.delete(groupTrees.toPath());
      // The three deletions share one transaction, with authors, whose parent set holds editors,
      // going before editors.
      HibernateUtil.beginTransaction();
      channel.getData(portlets.getId()).performDelete(channel.getDefaultAdmin());
      channel.getGroup(authors.getId()).performDelete(channel.getDefaultAdmin());
      channel.getGroup(editors.getId()).performDelete(channel.getDefaultAdmin());
      HibernateUtil.commitTransaction();
    }
  }
}
