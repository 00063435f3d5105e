/*
 * Tests the store merge, which takes two store files sharing leading entries and returns a status
 * together with a merged file. Each store built by the helper starts with the same create entries
 * A1 and B2, so the divergent suffix is whatever a test appends. merge returns an array whose
 * first element is a status and whose second is the merged file, which is null when conflicts stop
 * the merge. The tests cover the ordering of both suffixes, conflict detection with a prepared
 * resolution file, rule files and ignore mode, strict update conflicts, and the no-difference and
 * error statuses.
 */
package com.daldator.jcms.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.tools.storemerge.StoreMergeParameters;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StoreMergeTest {

  /**
   * Both stores start with these two entries; a store whose first stamp differs gives STATUS_ERROR
   * in the last test.
   */
  private static final String A1 = "<generated.Article stamp=\"j_1\" op=\"create\" id=\"j_1\" title=\"A\"/>";
  private static final String B2 = "<generated.Article stamp=\"j_2\" op=\"create\" id=\"j_2\" title=\"B\"/>";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Writes A1, B2 and then the suffix lines, one per line in UTF-8. The name must be new within
   * the temporary folder, because TemporaryFolder.newFile fails on an existing file.
   */
  private File store(String name, String... suffix) throws Exception {
    List<String> lines = new ArrayList<String>(Arrays.asList(A1, B2));
    lines.addAll(Arrays.asList(suffix));
    File f = tmp.newFile(name);
    Files.write(f.toPath(), lines, StandardCharsets.UTF_8);
    return f;
  }

  /**
   * Only the two store files are set; every other option keeps its StoreMergeParameters default.
   */
  private StoreMergeParameters params(File s1, File s2) {
    StoreMergeParameters params = new StoreMergeParameters();
    params.storeFile1 = s1;
    params.storeFile2 = s2;
    return params;
  }

  /** The entries of the merged file (its first line is the log header). */
  private static List<String> entries(Object[] result) throws Exception {
    // The status is asserted first because result[1] can be null on other statuses, as the
    // conflict test shows.
    assertEquals(StoreMerge.STATUS_OK, result[0]);
    List<String> lines = Files.readAllLines(((File) result[1]).toPath(), StandardCharsets.UTF_8);
    return lines.subList(1, lines.size());
  }

  @Test
  public void mergesTheDivergentSuffixesInStampOrder() throws Exception {
    // Store 1 uses j_ stamps and store 2 uses k_ stamps; their numeric parts interleave as 3, 4,
    // 5, 6.
    String upd1 = "<generated.Article stamp=\"j_3\" op=\"update\" id=\"j_1\" title=\"A1\"/>";
    String new1 = "<generated.Article stamp=\"j_5\" op=\"create\" id=\"j_5\" title=\"N1\"/>";
    String upd2 = "<generated.Article stamp=\"k_4\" op=\"update\" id=\"j_2\" title=\"B2\"/>";
    String new2 = "<generated.Article stamp=\"k_6\" op=\"create\" id=\"k_6\" title=\"N2\"/>";
    File s1 = store("store1.xml", upd1, new1);
    File s2 = store("store2.xml", upd2, new2);
    byte[] store2Bytes = Files.readAllBytes(s2.toPath());

    Object[] result = new StoreMerge().merge(params(s1, s2));

    // The expected order follows the stamp numbers across both stores (j_3, k_4, j_5, k_6), so the
    // two suffixes interleave rather than one following the other.
    assertEquals(Arrays.asList(A1, B2, upd1, upd2, new1, new2), entries(result));
    // The second store's file is expected to be left as it was.
    assertTrue(Arrays.equals(store2Bytes, Files.readAllBytes(s2.toPath())));
  }

  @Test
  public void conflictsStopTheMergeUnlessRulesResolveThem() throws Exception {
    // Both sides update j_1 with different titles, giving a title conflict. Store 1 deletes j_2
    // while store 2 updates it, giving an update-delete conflict.
    String upd1 = "<generated.Article stamp=\"j_3\" op=\"update\" id=\"j_1\" title=\"A1\"/>";
    String upd2 = "<generated.Article stamp=\"k_4\" op=\"update\" id=\"j_1\" title=\"A2\"/>";
    String del1 = "<generated.Article stamp=\"j_5\" op=\"delete\" id=\"j_2\"/>";
    String upd2b = "<generated.Article stamp=\"k_6\" op=\"update\" id=\"j_2\" title=\"B2\"/>";
    File s1 = store("store1.xml", upd1, del1);
    File s2 = store("store2.xml", upd2, upd2b);

    // Unresolved: the merge stops and the resolution file proposes an action per conflict.
    StoreMergeParameters params = params(s1, s2);
    // The prepared resolution file is expected to be written even though the merge stops.
    params.prepareResolutionFile = new File(tmp.getRoot(), "prepared.txt").getPath();
    Object[] result = new StoreMerge().merge(params);
    assertEquals(StoreMerge.STATUS_CONFLICTS, result[0]);
    assertNull(result[1]);
    String prepared = new String(Files.readAllBytes(new File(params.prepareResolutionFile).toPath()), StandardCharsets.UTF_8);
    // Proposals are keyed as $id@attribute for field conflicts and $id@update-delete for delete
    // conflicts, each followed by an action.
    assertTrue(prepared, prepared.contains("\n$j_1@title: store1\n"));
    assertTrue(prepared, prepared.contains("\n$j_2@update-delete: update\n"));

    // Resolved by rules: store 2 wins on the title, the update wins over the delete.
    File rules = tmp.newFile("rules.txt");
    // A rule can key on an id with $ or on a regular expression for the class name, with the dot
    // escaped. Lines starting with # are comments.
    Files.write(rules.toPath(), Arrays.asList("# rules", "$j_1@title: store2", "generated\\.Article@update-delete: update"), StandardCharsets.UTF_8);
    params = params(s1, s2);
    params.ruleFile = rules.getPath();
    // Both updates and upd2b are kept and del1 is dropped because the update wins. A new update
    // setting title A2 on j_1 is appended last; its stamp storemerge_7 is one past the highest
    // suffix number, k_6.
    assertEquals(Arrays.asList(A1, B2, upd1, upd2, upd2b, "<generated.Article stamp=\"storemerge_7\" op=\"update\" id=\"j_1\" title=\"A2\"/>"),
        entries(new StoreMerge().merge(params)));

    // Ignored: every operation of both sides is kept.
    params = params(s1, s2);
    params.ignoreConflicts = true;
    // All four suffix entries are kept in stamp order and nothing is added.
    assertEquals(Arrays.asList(A1, B2, upd1, upd2, del1, upd2b), entries(new StoreMerge().merge(params)));
  }

  @Test
  public void strictUpdateConflictsCountOnlyUpdateUpdateConflicts() throws Exception {
    String del1 = "<generated.Article stamp=\"j_5\" op=\"delete\" id=\"j_2\"/>";
    String upd2 = "<generated.Article stamp=\"k_6\" op=\"update\" id=\"j_2\" title=\"B2\"/>";
    File resolution = tmp.newFile("resolution.txt");
    Files.write(resolution.toPath(), Arrays.asList("$j_2@update-delete: update"), StandardCharsets.UTF_8);
    StoreMergeParameters params = params(store("store1.xml", del1), store("store2.xml", upd2));
    params.strictUpdateConflicts = true;
    // The resolution file answers the update-delete conflict on j_2 in the prepared-file format,
    // so the merge is expected to succeed with del1 dropped and upd2 kept.
    params.resolutionFile = resolution.getPath();
    assertEquals(Arrays.asList(A1, B2, upd2), entries(new StoreMerge().merge(params)));

    // The same value updated on both sides is a conflict in strict mode.
    String upd = "<generated.Article stamp=\"k_7\" op=\"update\" id=\"j_1\" title=\"A1\"/>";
    // Store 1 gets the same line with only the stamp changed to j_7, so both sides set title A1 on
    // j_1. The params object is reused, so strict mode and the resolution file still apply, and
    // that file has no answer for j_1's title.
    params.storeFile1 = store("store3.xml", upd.replace("k_7", "j_7"));
    params.storeFile2 = store("store4.xml", upd);
    assertEquals(StoreMerge.STATUS_CONFLICTS, new StoreMerge().merge(params)[0]);
  }

  @Test
  public void aRuleThatKeepsNoOperationLeavesTheCommonPrefix() throws Exception {
    File rules = tmp.newFile("rules.txt");
    // The ignore action keeps neither the delete nor the update of j_2.
    Files.write(rules.toPath(), Arrays.asList("$j_2@update-delete: ignore"), StandardCharsets.UTF_8);
    StoreMergeParameters params = params(store("store1.xml", "<generated.Article stamp=\"j_5\" op=\"delete\" id=\"j_2\"/>"),
        store("store2.xml", "<generated.Article stamp=\"k_6\" op=\"update\" id=\"j_2\" title=\"B2\"/>"));
    params.ruleFile = rules.getPath();
    // The merge still succeeds, leaving only the shared entries.
    assertEquals(Arrays.asList(A1, B2), entries(new StoreMerge().merge(params)));
  }

  @Test
  public void identicalOrUnrelatedStoresAreNotMerged() throws Exception {
    File s1 = store("store1.xml");
    File s2 = store("store2.xml");
    // Two stores with no suffix are reported as STATUS_NO_DIFF.
    assertEquals(StoreMerge.STATUS_NO_DIFF, new StoreMerge().merge(params(s1, s2))[0]);

    // No common first stamp.
    File other = tmp.newFile("other.xml");
    Files.write(other.toPath(), Arrays.asList("<generated.Article stamp=\"x_1\" op=\"create\" id=\"x_1\"/>"), StandardCharsets.UTF_8);
    // The other store's first stamp x_1 differs from j_1.
    assertEquals(StoreMerge.STATUS_ERROR, new StoreMerge().merge(params(s1, other))[0]);

    // No sync mark to start from.
    StoreMergeParameters params = params(s1, s2);
    // These stores hold only create entries, so enabling this option gives STATUS_ERROR.
    params.useJStoreSyncOp = true;
    assertEquals(StoreMerge.STATUS_ERROR, new StoreMerge().merge(params)[0]);

    // A store path that does not exist gives STATUS_ERROR rather than an exception.
    assertEquals(StoreMerge.STATUS_ERROR, new StoreMerge().merge(params(s1, new File(tmp.getRoot(), "missing.xml")))[0]);
  }
}
