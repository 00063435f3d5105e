/*
 * Checks the write path of data. Create, update and delete through the checkAndPerform calls
 * change the channel's objects and its category tree, are appended to the store file and are told
 * to store listeners. A second Store built on the same file replays them. A data controller
 * registered for Category can refuse a write before anything is logged, and for accepted writes it
 * hears beforeWrite and afterWrite with the operation code. Each test removes its listener or
 * controller in finally, because both are registered on the shared channel.
 */
package com.daldator.jcms;

import static com.daldator.jcms.test.Assert.assertStatusOK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.test.JcmsTestCase4;
import com.daldator.jcms.test.JcmsTestCaseUtil;
import com.daldator.jstore.Storable;
import com.daldator.jstore.Store;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Data written through the program (Data.checkAndPerformCreate/Update/Delete) goes to the
 * Channel's store file and comes back when a store loads that file; store listeners and data
 * controllers are told, and refusals come back as ControllerStatus errors.
 */
public class StoreTest extends JcmsTestCase4 {

  /** Records the operations the store tells of. */
  static class Recorder extends BasicStoreListener {
    /**
     * Events in the order the store reports them, so the test can assert the exact sequence.
     */
    final List<String> events = new ArrayList<>();

    @Override
    public void handleCreate(Storable obj, boolean loading) {
      events.add("create " + obj.getId());
    }

    @Override
    public void handleCommitUpdate(Storable newObj, Storable oldObj, boolean loading) {
      // The listener is registered for Category only, so the casts hold. The event shows the name
      // before and after the update.
      events.add("update " + ((Category) oldObj).getName() + ">" + ((Category) newObj).getName());
    }

    @Override
    public void handleDelete(Storable obj, boolean loading) {
      events.add("delete " + obj.getId());
    }
  }

  /** Refuses the categories named "Refused" and records the writes it is told of. */
  static class Refuser extends BasicDataController {
    final List<String> events = new ArrayList<>();

    @Override
    public ControllerStatus checkWrite(Data data, int op, Member m, boolean unsafe, Map context) {
      // checkWrite runs before the write. An error status keeps the category from being created,
      // and the test expects no beforeWrite or afterWrite for it.
      if ("Refused".equals(((Category) data).getName())) {
        return new ControllerStatus("refused by the controller");
      }
      return ControllerStatus.OK;
    }

    @Override
    public void beforeWrite(Data data, int op, Member m, Map context) {
      // op is the numeric operation; the test expects 0 for a create and 2 for a delete.
      events.add("before " + op);
    }

    @Override
    public void afterWrite(Data data, int op, Member m, Map context) {
      events.add("after " + op);
    }
  }

  private static Category newCategory(String name, Category parent) {
    Category cat = new Category();
    cat.setName(name);
    cat.setParent(parent);
    return cat;
  }

  /** A store loaded from the Channel's store file, with the Channel's class tags. */
  private static Store reloadStore() throws Exception {
    // Builds a Store on the channel store's log file with the channel's urid. The class tags are
    // added before load(), and load() then replays the file into new objects.
    Store store = new Store(channel.getStore().getLogFilename(), false, channel.getUrid(), true);
    store.addClassTag("group", Group.class);
    store.addClassTag("member", Member.class);
    store.addClassTag("category", Category.class);
    store.addClassTag("workspace", com.daldator.jcms.workspace.Workspace.class);
    store.load();
    return store;
  }

  @Test
  public void writesAreLoggedToTheStoreFileAndToldToListeners() throws Exception {
    Recorder recorder = new Recorder();
    channel.addStoreListener(recorder, Category.class, true);
    try {
      Category root = channel.getRootCategory();
      Category kept = newCategory("Kept", root);
      assertStatusOK(kept.checkAndPerformCreate(admin));
      // kept stays for the rest of the test and is deleted at teardown; gone is deleted within the
      // test.
      JcmsTestCaseUtil.deleteOnTearDown(kept);
      assertTrue(root.getChildrenSet().contains(kept));

      // Updates go through a copy from getUpdateInstance. The channel's category takes the new
      // name once the update is performed.
      Category update = (Category) kept.getUpdateInstance();
      update.setName("Renamed");
      assertStatusOK(update.checkAndPerformUpdate(admin));
      assertEquals("Renamed", channel.getCategory(kept.getId()).getName());

      Category gone = newCategory("Gone", kept);
      assertStatusOK(gone.checkAndPerformCreate(admin));
      assertTrue(kept.getChildrenSet().contains(gone));
      assertStatusOK(gone.checkAndPerformDelete(admin));
      assertNull(channel.getData(gone.getId()));
      assertFalse(kept.getChildrenSet().contains(gone));

      // Exactly four events in order. The rename event takes the old name from the stored object
      // and the new one from the update.
      assertEquals(Arrays.asList("create " + kept.getId(), "update Kept>Renamed", "create " + gone.getId(), "delete " + gone.getId()),
                   recorder.events);

      Store reloaded = reloadStore();
      Storable back = reloaded.getStorable(kept.getId());
      assertNotNull(back);
      // The reloaded store returns its own objects, not the channel's, so their values prove that
      // the log holds the rename and the parent link.
      assertNotSame(kept, back);
      assertEquals("Renamed", ((Category) back).getName());
      assertEquals(root.getId(), ((Category) back).getParent().getId());
      // The delete was logged too, so replaying the file leaves no category gone.
      assertNull(reloaded.getStorable(gone.getId()));
    } finally {
      channel.removeStoreListener(recorder, Category.class);
    }
  }

  @Test
  public void aControllerRefusalStopsTheWriteAndControllersAreToldOfWrites() throws Exception {
    Refuser refuser = new Refuser();
    channel.addDataController(refuser, Category.class);
    try {
      File storeFile = new File(channel.getStore().getLogFilename());
      // The store file's length before the refused create; an unchanged length afterwards shows
      // that nothing was logged.
      long length = storeFile.length();
      Category refused = newCategory("Refused", channel.getRootCategory());
      ControllerStatus status = refused.checkAndPerformCreate(admin);
      assertTrue(status.hasFailed());
      assertEquals("refused by the controller", status.getMessage("en"));
      // A refused create leaves the category without an id.
      assertNull(refused.getId());
      assertEquals(length, storeFile.length());
      assertTrue(refuser.events.isEmpty());

      Category accepted = newCategory("Accepted", channel.getRootCategory());
      assertStatusOK(accepted.checkAndPerformCreate(admin));
      assertStatusOK(accepted.checkAndPerformDelete(admin));
      // The accepted category brings a before and an after event for its create (0) and for its
      // delete (2), in that order.
      assertEquals(Arrays.asList("before 0", "after 0", "before 2", "after 2"), refuser.events);
    } finally {
      channel.removeDataController(refuser, Category.class);
    }
  }
}
