/*
 * Checks the category tree: creating, renaming, moving and deleting branches, and the errors
 * returned for a move into a cycle, a duplicate sibling name or a member without rights. It also
 * checks that read rights on a category close its descendants while use rights open them, and that
 * a set reduces to its highest-level categories. The helpers create categories as admin and send
 * updates through checkAndPerformUpdate, so each test can assert on the returned ControllerStatus.
 */
package com.daldator.jcms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.test.JcmsTestCase4;
import com.daldator.jcms.test.JcmsTestCaseUtil;

import generated.Article;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.TreeSet;

import org.junit.Test;

/**
 * The category tree under the root category: creation, rename and move, deletion of a branch, and
 * the read and use rights on categories.
 */
public class CategoryTest extends JcmsTestCase4 {

  /**
   * Creates the category as admin under parent through the check-and-create path.
   */
  private static Category create(String name, Category parent) {
    Category cat = new Category();
    cat.setName(name);
    cat.setParent(parent);
    JcmsTestCaseUtil.checkAndCreate(cat, null, admin);
    return cat;
  }

  /**
   * Works on an update instance so a refused update leaves the stored category unchanged; the
   * status is returned for the caller to assert on.
   */
  private static ControllerStatus update(Category cat, Member author, String name, Category parent) {
    Category update = (Category) cat.getUpdateInstance();
    update.setName(name);
    update.setParent(parent);
    return update.checkAndPerformUpdate(author, new HashMap<>());
  }

  @Test
  public void aBranchIsCreatedRenamedMovedAndDeletedWithItsChildren() {
    Category root = channel.getRootCategory();
    Category news = create("News", root);
    Category sport = create("Sport", news);
    Category archive = create("Archive", root);
    // Children sets are read from the stored instances and follow the later updates.
    assertEquals(Collections.singleton(sport), news.getChildrenSet());

    // Renames and moves in one update: Sport leaves News for Archive.
    assertTrue(update(sport, admin, "Sports", archive).isOK());
    assertEquals("Sports", channel.getCategory(sport.getId()).getName());
    assertSame(archive, channel.getCategory(sport.getId()).getParent());
    assertTrue(news.getChildrenSet().isEmpty());
    assertEquals(1, archive.getChildrenSet().size());

    // Deleting Archive also removes its child Sport, so only News is left under the root.
    assertTrue(archive.checkAndPerformDelete(admin, new HashMap<>()).isOK());
    assertNull(channel.getData(archive.getId()));
    assertNull(channel.getData(sport.getId()));
    assertEquals(Collections.singleton(news), root.getChildrenSet());
  }

  @Test
  public void movesAndNamesThatBreakTheTreeAndMembersWhoDoNotManageItAreRefused() {
    Category news = create("News", channel.getRootCategory());
    Category sport = create("Sport", news);
    create("Arts", news);
    Member member = JcmsTestCaseUtil.createMember("member");

    // Moving News under its own child Sport would make a cycle.
    assertEquals("msg.cat-editor.move.cycle", update(news, admin, "News", sport).getProp());
    // "arts" differs from the existing sibling "Arts" only in case and is still refused as a
    // duplicate name.
    assertEquals("msg.cat-editor.child-exists", update(sport, admin, "arts", news).getProp());
    // A plain member can neither update nor create in the tree; the last two checks show that the
    // refused updates changed nothing.
    assertSame(ControllerStatus.FORBIDDEN, update(sport, member, "Football", news));
    Category child = new Category();
    child.setName("Tennis");
    child.setParent(sport);
    assertSame(ControllerStatus.FORBIDDEN, child.checkCreate(member, new HashMap<>()));
    assertEquals("Sport", sport.getName());
    assertSame(news, sport.getParent());
  }

  @Test
  public void readRightsCloseABranchAndUseRightsOpenOneAndAUsedCategoryStays() {
    Category news = create("News", channel.getRootCategory());
    Category sport = create("Sport", news);
    Category arts = create("Arts", channel.getRootCategory());
    Group readers = JcmsTestCaseUtil.createGroupTx("Readers");
    Member reader = JcmsTestCaseUtil.createMember("reader", readers);
    Member outsider = JcmsTestCaseUtil.createMember("outsider");

    Category restricted = (Category) news.getUpdateInstance();
    // Restricting News to the Readers group also closes its descendant Sport to members outside
    // it, while Arts, in another branch, stays readable.
    restricted.setAuthorizedGroupSet(new TreeSet<>(Collections.singleton(readers)));
    assertTrue(restricted.checkAndPerformUpdate(admin, new HashMap<>()).isOK());
    assertTrue(sport.canBeReadBy(reader, true, true));
    assertFalse(news.canBeReadBy(outsider, true, true));
    assertFalse(sport.canBeReadBy(outsider, true, true));
    assertTrue(arts.canBeReadBy(outsider, true, true));

    Member update = (Member) reader.getUpdateInstance();
    // Use rights on News extend to its descendant Sport but not to Arts.
    update.setUseCategorySet(new TreeSet<>(Arrays.asList(news)));
    assertTrue(update.checkAndPerformUpdate(admin, new HashMap<>()).isOK());
    assertTrue(reader.canUseCategory(sport));
    assertFalse(reader.canUseCategory(arts));
    assertFalse(outsider.canUseCategory(sport));

    Article article = JcmsTestCaseUtil.getArticle(admin, defaultWorkspace);
    article.setCategories(new Category[] { sport });
    JcmsTestCaseUtil.checkAndCreate(article, null, admin);
    // News cannot be deleted while an article uses its child Sport, and the channel still holds
    // the same News object afterwards.
    assertEquals("msg.cat-editor.delete.cat-used", news.checkAndPerformDelete(admin, new HashMap<>()).getProp());
    assertSame(news, channel.getCategory(news.getId()));
  }

  @Test
  public void theHighestLevelSetLeavesOutTheDescendantsOfItsCategories() {
    Category news = create("News", channel.getRootCategory());
    Category sport = create("Sport", news);
    Category arts = create("Arts", channel.getRootCategory());
    // Sport is left out because its ancestor News is in the set.
    assertEquals(new TreeSet<>(Arrays.asList(news, arts)),
                 Category.getHighestLevelCategorySet(new TreeSet<>(Arrays.asList(news, sport, arts))));
  }
}
