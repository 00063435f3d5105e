/*
 * Sets a 20 KB quota on the default workspace through its edit page, then uploads a 25 KB text
 * file to that workspace through the document chooser. The answer must hold exactly one warning
 * message, naming the file. The finally block sets the workspace back to the default quota whether
 * or not the checks pass.
 */
package com.daldator.jcms.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.Channel;
import com.daldator.jcms.test.PageFixtures;
import com.daldator.jcms.test.WebSession;

import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The quota of a workspace set on its edit page, and the refusal of an upload over it. */
public class WorkspaceQuotaPagesTest {

  /** Uploads a text file of the size to the default workspace from work/docChooser.jsp; the page answered. */
  private static String upload(WebSession session, String filename, int size) throws Exception {
    // The token is read from a GET of the chooser page and sent back as the first field of the
    // multipart post.
    Matcher token = Pattern.compile("name=\"csrftoken\" value=\"([^\"]+)\"").matcher(session.get("work/docChooser.jsp"));
    assertTrue(token.find());
    // The nanoTime suffix makes a boundary string that does not occur in the file's run of x
    // characters.
    String boundary = "----quota" + System.nanoTime();
    StringBuilder body = new StringBuilder();
    // The ws field sends the upload to the default workspace, the one whose quota was set.
    String[][] fields = { { "csrftoken", token.group(1) }, { "ws", Channel.getChannel().getDefaultWorkspace().getId() }, { "opUpload", "true" } };
    for (String[] field : fields) {
      body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(field[0]).append("\"\r\n\r\n").append(field[1]).append("\r\n");
    }
    // The file goes under the field filename; each x is one byte in UTF-8, so the file has exactly
    // size bytes.
    body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"filename\"; filename=\"").append(filename)
        .append("\"\r\nContent-Type: text/plain\r\n\r\n").append("x".repeat(size)).append("\r\n--").append(boundary).append("--\r\n");
    return session.send(HttpRequest.newBuilder(WebSession.uri("work/docChooser.jsp")).header("Content-Type", "multipart/form-data; boundary=" + boundary)
        .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))).body();
  }

  @Test
  public void aQuotaOfTheEditPageRefusesABiggerUploadWithOneWarning() throws Exception {
    WebSession admin = PageFixtures.login("admin", "admin");
    Workspace workspace = Channel.getChannel().getDefaultWorkspace();
    String edit = "work/workspace/editWorkspace.jsp?id=" + workspace.getId();
    try {
      admin.submit(edit, "work/workspace/editWorkspace.jsp", "useDefaultQuota", "false", "quotaValue", "20", "quotaUnit", "KB", "alertThreshold", "80",
          "opUpdate", "true");
      workspace = Channel.getChannel().getWorkspace(workspace.getId());
      assertFalse(workspace.getUseDefaultQuota());
      // 20 KB is stored in bytes: 20 × 1024 = 20480.
      assertEquals(20 * 1024, workspace.getQuota());
      assertTrue(admin.get(edit).contains("<option value=\"KB\" selected>"));

      // 25 × 1024 = 25600 bytes, more than the 20480 allowed.
      String refused = upload(admin, "quotabig.txt", 25 * 1024);
      // The -1 limit keeps a trailing empty piece, so pieces minus one is always the count of
      // matches; one warning splits the page into 2 pieces.
      assertEquals(refused, 1, refused.split("class=\"msg msg-warn\"", -1).length - 1);
      assertTrue(refused, refused.contains("quotabig.txt: "));
    } finally {
      // Puts the default quota back so the other tests upload without this limit.
      admin.submit(edit, "work/workspace/editWorkspace.jsp", "useDefaultQuota", "true", "quotaValue", "1", "quotaUnit", "GB", "opUpdate", "true");
    }
    // Read again after the finally, to show that the restoring post took effect.
    assertTrue(Channel.getChannel().getWorkspace(workspace.getId()).getUseDefaultQuota());
  }
}
