/*
 * Logs in as the administrator and drives the workspace pages with plain HTTP requests. The first
 * test finds the wizard at its 1 of 1 limit and tries to create a workspace anyway: it must show
 * no create button, answer a post with no model workspace with the field's message, and answer a
 * post carrying another page's token with 403, with the count of workspaces unchanged. The second
 * test adds the Faq type with the validation workflow to the default workspace, gives that
 * workflow's validator role to the administrator, and then posts back the types as they were.
 */
package com.daldator.jcms.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daldator.jcms.Channel;
import com.daldator.jcms.test.PageFixtures;
import com.daldator.jcms.test.WebSession;

import generated.Faq;

import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The workspace wizard at the licence limit, and the administration of the default workspace. */
public class WorkspacePagesTest {

  @Test
  public void theWizardRefusesASecondWorkspaceAtTheLimit() throws Exception {
    WebSession admin = PageFixtures.login("admin", "admin");
    // The count before the tries is compared at the end to prove that no post created a workspace.
    int count = Channel.getChannel().getDataSet(Workspace.class).size();
    String wizard = admin.get("work/workspace/workspaceWizard.jsp");
    assertTrue(wizard, wizard.contains("too many workspaces (1 / 1)"));
    assertFalse(wizard, wizard.contains("name=\"opCreate\""));
    // A post all the same, with the token of another page
    String other = admin.get("work/workspace/adminWorkspace.jsp");
    // An empty id leaves the model workspace unset, so the handler answers with that field's
    // message.
    String noModel = admin.post("work/workspace/workspaceWizard.jsp", "id", "", "title", "Team", "prefix", "team",
        "opCreate", "true");
    assertTrue(noModel, noModel.contains("The field \"Model workspace\" is empty."));
    // The form is urlencoded by hand, with the other page's token already encoded by token and the
    // default workspace as the model.
    String form = "csrftoken=" + token(other) + "&id=" + Channel.getChannel().getDefaultWorkspace().getId()
        + "&title=Team&prefix=team&opCreate=true";
    assertEquals(403, admin.send(HttpRequest.newBuilder(WebSession.uri("work/workspace/workspaceWizard.jsp"))
        .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form))).statusCode());
    assertEquals(count, Channel.getChannel().getDataSet(Workspace.class).size());
  }

  @Test
  public void inTheDefaultWorkspaceATypeIsActivatedAndARoleAdded() throws Exception {
    WebSession admin = PageFixtures.login("admin", "admin");
    String self = "work/workspace/adminWorkspace.jsp?id=" + Channel.getChannel().getDefaultWorkspace().getId();

    // The types that the workspace accepts, and FAQ with the validation workflow
    List<String> types = new ArrayList<>(List.of("redirect", self + "&tab=types", "opUpdate", "true"));
    // Captures each selected option of the form class|word, such as generated.Faq|validation; each
    // one becomes a typeMap pair, so the post keeps the types already chosen.
    Matcher option = Pattern.compile("value=\"([\\w.]+\\|\\w+)\" selected").matcher(admin.get(self + "&tab=types"));
    while (option.find()) {
      types.addAll(List.of("typeMap", option.group(1)));
    }
    // A copy, so types stays the original selection that is posted back at the end.
    List<String> withFaq = new ArrayList<>(types);
    withFaq.addAll(List.of("typeMap", "generated.Faq|validation"));
    String saved = admin.post(self + "&tab=types", withFaq.toArray(new String[0]));
    assertTrue(saved, saved.contains("value=\"generated.Faq|validation\" selected"));
    // The stored workflow of Faq in the default workspace is validation, not just the option shown
    // as selected.
    assertEquals("validation", Channel.getChannel().getDefaultWorkspace().getWorkflow(Faq.class).getId());

    // Its role "validator", given to admin
    String roles = admin.get(self + "&tab=roles");
    assertTrue(roles, roles.contains("Validator (Validation)"));
    // opSaveRole names the role to save, validation-validator, and roleMembers gives its one
    // member.
    String given = admin.post(self + "&tab=roles", "roleMembers", Channel.getChannel().getDefaultAdmin().getId(),
        "opSaveRole", "validation-validator");
    assertTrue(given, given.contains("value=\"" + Channel.getChannel().getDefaultAdmin().getId() + "\" selected"));
    assertTrue(Channel.getChannel().getDefaultWorkspace().getRoleMap().get("validation-validator").getMemberList()
        .contains(Channel.getChannel().getDefaultAdmin()));

    // The types as they were, for the other tests
    admin.post(self + "&tab=types", types.toArray(new String[0]));
  }

  /**
   * Takes the first csrftoken value of the page and URL-encodes it, since it goes into a form body
   * built by hand; with no token the assertion fails and prints the page.
   */
  private static String token(String page) {
    Matcher m = Pattern.compile("name=\"csrftoken\" value=\"([^\"]+)\"").matcher(page);
    assertTrue(page, m.find());
    return URLEncoder.encode(m.group(1), StandardCharsets.UTF_8);
  }
}
