/*
 * Runs the store converter's main with an old store path and a new store path, then compares every
 * line of the output with the expected converted store. The input is written in windows-1252 and
 * the output is read as UTF-8, so the accented info value also checks the change of encoding. Each
 * input line targets one conversion: renamed attributes, template and skin fields merged into
 * lists, renamed classes, booleans mapped to modes, and an entry type that is dropped.
 */
package com.daldator.jcms.tools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StoreConverterTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void convertsAnOldStoreThroughEveryVersion() throws Exception {
    File oldStore = tmp.newFile("old.xml");
    // The output file is not created beforehand; the converter is expected to create it.
    File newStore = new File(tmp.getRoot(), "new.xml");
    Files.write(oldStore.toPath(), Arrays.asList(
        "<member stamp=\"j_2\" op=\"create\" id=\"j_2\" info=\"R\u00e9dacteur fran\u00e7ais\" groups=\"@|j_5\"/>",
        "<wfNote stamp=\"j_3\" op=\"create\" id=\"j_3\" text=\"x\"/>",
        "<generated.PortletQueryForeach stamp=\"j_4\" op=\"create\" id=\"j_4\" displayTemplate=\"@|box|list\" queryTemplate=\"q.jsp\" skin=\"s1\" customizeGroupRights=\"x\"/>",
        "<generated.Article stamp=\"j_5\" op=\"create\" id=\"j_5\" displayTemplate=\"d.jsp\" skin=\"\"/>",
        "<forumDiscussionMetadata stamp=\"j_6\" op=\"create\" id=\"j_6\"/>",
        "<com.daldator.jcms.workspace.WSTypeEntry stamp=\"j_7\" op=\"create\" id=\"j_7\" templates=\"@|@|a.jsp|b@|c.jsp\"/>",
        "<wkrole stamp=\"j_8\" op=\"create\" id=\"j_8\" isOpen=\"true\"/>",
        "<wkrole stamp=\"j_9\" op=\"create\" id=\"j_9\" isOpen=\"false\"/>",
        "<generated.PortletMemberActivity stamp=\"j_10\" op=\"create\" id=\"j_10\" workspaceMembers=\"false\"/>",
        "<workspace stamp=\"j_11\" op=\"update\" id=\"j_11\" typeSet=\"*|java.lang.Class/generated.Comment=\"/>"),
        Charset.forName("windows-1252"));

    StoreConverter.main(new String[] { oldStore.getPath(), newStore.getPath() });

    List<String> lines = Files.readAllLines(newStore.toPath(), StandardCharsets.UTF_8);
    assertEquals(Arrays.asList(
        "<member stamp=\"j_2\" op=\"create\" id=\"j_2\" info=\"R\u00e9dacteur fran\u00e7ais\" declaredGroups=\"@|j_5\"/>",
        "<generated.PortletQueryForeach stamp=\"j_4\" op=\"create\" id=\"j_4\" templates=\"@|full.box|full.list|query.q.jsp\" skins=\"@|s1\"/>",
        "<generated.Article stamp=\"j_5\" op=\"create\" id=\"j_5\" templates=\"@|d.jsp\" skins=\"\"/>",
        "<com.daldator.jcmsplugin.jstoreforum.ForumDiscussionMetadata stamp=\"j_6\" op=\"create\" id=\"j_6\"/>",
        "<com.daldator.jcms.workspace.WSTypeEntry stamp=\"j_7\" op=\"create\" id=\"j_7\" templates=\"@|full.a.jsp|query.c.jsp\"/>",
        "<wkrole stamp=\"j_8\" op=\"create\" id=\"j_8\" openMode=\"enabled\"/>",
        "<wkrole stamp=\"j_9\" op=\"create\" id=\"j_9\" openMode=\"disabled\"/>",
        "<generated.PortletMemberActivity stamp=\"j_10\" op=\"create\" id=\"j_10\" activityMode=\"members\"/>",
        "<workspace stamp=\"j_11\" op=\"update\" id=\"j_11\" typeSet=\"*|java.lang.Class/generated.DBComment=\"/>"), lines);
  }
}
