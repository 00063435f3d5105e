/*
 * Attaches a publication to a workspace, optionally with categories from that workspace, or
 * detaches it again. processAction requires a logged member who can read the publication, lets
 * EditDataHandler process the form, and then runs attach or detach depending on which op setter
 * was called, trying attach first. The workspace select offers only the member's workspaces the
 * publication can still be attached to, and the category tree is rooted on the chosen workspace's
 * categories. getRedirect decides where the user lands after the operation.
 */
package com.daldator.jcms.handler;

import com.daldator.jcms.Category;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Publication;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.jcms.taglib.settings.ControlSettings;
import com.daldator.jcms.taglib.settings.impl.CategoryTreeSettings;
import com.daldator.jcms.taglib.settings.impl.EnumerateSettings;
import com.daldator.jcms.taglib.settings.impl.SelectOption;
import com.daldator.jcms.taglib.settings.impl.SelectSettings;
import com.daldator.jcms.workspace.Workspace;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class AttachWorkspaceHandler extends EditDataHandler {

  protected Publication     publication;
  protected Workspace       attachWorkspace;
  /**
   * Categories chosen for the attach; null when no cids were posted, in which case validateAttach
   * skips the category check.
   */
  protected Set<Category>   catSet;
  protected boolean         opAttach;
  protected boolean         opDetach;

  @Override
  public boolean processAction() throws IOException {

    if (!validateMember()) {
      sendForbidden();
      // Forbidden is sent and true returned so no further handling runs.
      return true;
    }

    if (!super.processAction()) {
      return false;
    }

    if (!op) {
      return false;
    }

    if (validateAttach()) {
      return performAttach();
    }

    if (validateDetach()) {
      return performDetach();
    }

    return false;
  }

  /**
   * Requires the publication to be readable by the member, so setId must have run before
   * processAction.
   */
  public boolean validateMember() {
    if (loggedMember == null) {
      return false;
    } else if (publication != null && publication.canBeReadBy(loggedMember)) {
      return true;
    } else {
      return false;
    }
  }

  protected boolean validateAttach() {
    if (!opAttach) {
      // Pas l'operation attendu
      return false;
    } else if (publication == null || attachWorkspace == null) {
      // Pas d'objets sur lequel operer
      return false;
    } else if (!publication.canBeAttachedTo(attachWorkspace, loggedMember)) {
      // Pas d'operation possible
      return false;
    } else if (catSet != null) { //NOSONAR
      // Verification de la validite des categories
      // Chaque categorie doit appartenir a l'arbre des categories du WS
      Set<Category> catSetWS = attachWorkspace.getCatSet();
      // A category passes when it is one of the workspace's categories or a descendant of one, and
      // the first category that fails refuses the whole attach; when the workspace has no category
      // set the posted categories are not checked.
      if (catSetWS != null) {
        for(Category cat : catSet) {
          boolean found = false;
          for(Category catWS : catSetWS) {
            if(cat == catWS || cat.hasAncestor(catWS)) {
              found = true;
              break;
            }
          }

          if(!found) {
            return false;
          }
        } // - for Set Category
      }   // - if !empty

    }

    return true;
  } // - validateAttach

  protected boolean performAttach() throws IOException {
    // The status from attachTo goes through processStatus, which gives the method's result.
    return processStatus(publication.attachTo(attachWorkspace, catSet, loggedMember));
  }   // - performAttach

  protected boolean validateDetach() {
    if (!opDetach) {
      // Pas l'operation attendu
      return false;
    } else if (publication == null) {
      // Pas d'objets sur lequel operer
      return false;
    } else if (!publication.canBeDetachedFrom(attachWorkspace, loggedMember)) {
      // Pas d'operation possible
      return false;
    }

    return true;
  }   // - validateDetach

  protected boolean performDetach() throws IOException {
    ControllerStatus status = publication.detachFrom(attachWorkspace, loggedMember);
    // The redirect is sent after detachFrom, so getRedirect can see that the publication is no
    // longer readable by the member.
    sendRedirect(getRedirect());
    return processStatus(status);
  }   // - performDetach


  // - Getters / Setters

  @Override
  public Class<? extends Publication> getDataClass() {
    return getAvailablePublication() == null ? null : getAvailablePublication().getClass();
  }

  @Override
  public void setId(String id) {
    this.publication = channel.getPublication(id);
  }

  // Hidden Fields
  @Override
  public String getFormStepHiddenFields() {
    StringBuilder buf = new StringBuilder();

    buf.append(getHiddenField("id", JcmsUtil.getId(publication)));

    return buf.toString();
  }

  public Publication getAvailablePublication() {
    return publication;
  }

  public void setAttachWorkspace(String id) {
    this.attachWorkspace = channel.getWorkspace(id);
  }
  public Workspace getAvailableAttachWorkspace() {
    return attachWorkspace;
  }

  public void setCids(String[] ids) {
    // Resolves the posted ids into the category set used by validateAttach and attachTo.
    catSet = channel.getDataSet(ids, Category.class, true);
  }

  public Set<Workspace> getProposedWorkspaceSet() {
    // Keeps the member's workspaces where the publication can be attached, sorted by name in the
    // user's language, then drops those it is already attached to.
    Set<Workspace> proposedWorkspaceSet = loggedMember.getWorkspaceSet()
        .stream()
        .filter(workspace -> publication.canBeAttachedTo(workspace, loggedMember))
        .collect(Collectors.toCollection(() -> new TreeSet<>(Workspace.getNameComparator(userLang))));
    if (publication.getHasAttachWS()) {
      proposedWorkspaceSet.removeAll(publication.getAttachWorkspaceSet());
    }
    return proposedWorkspaceSet;
  }

  public void setOpAttach(String value) {
    // Also sets op, which processAction requires before it runs either operation.
    this.op = true;
    this.opAttach = true;
  }

  public void setOpDetach(String value) {
    this.op = true;
    this.opDetach = true;
  }

  /**
   * After step completion, user is redirected to publication front office.
   * 
   * If AttachWorkspace has a home portal, the publication is opened in this portal.
   * After a detach, if the publication can no longer be read, the user is redirected to the home portal.
   */
  @Override
  public String getRedirect() {
    // The forceOriginalPortal request attribute is set on every call, before the display URL is
    // built.
    request.setAttribute("forceOriginalPortal", Boolean.TRUE);
    String redirect = publication.getDisplayUrl(userLocale);
    if (opAttach) {
      PortalInterface homePortal = attachWorkspace.getHomePortal();
      if (homePortal != null) {
        // e.g. a display URL ending in pub.jsp with a home portal id p1 becomes pub.jsp?portal=p1.
        redirect = redirect + "?portal=" + homePortal.getId();
      }
    } else if (opDetach) {
      if (!publication.canBeReadBy(loggedMember)) {
        PortalInterface homePortal = attachWorkspace.getHomePortal();
        if (homePortal != null) {
          // The home portal is cast to Publication to obtain its display URL in the user's locale.
          redirect = ((Publication) homePortal).getDisplayUrl(userLocale);
        }
      }
    }
    
    return redirect;
  }

  public boolean showCategories() {
    return attachWorkspace != null;
  }

  //Ajax refresh to update categories when Workspace changes
  public ControlSettings getWorkspaceSettings() {
    List<SelectOption> items = new ArrayList<>();
    // An empty first option leaves the select unset until a workspace is chosen.
    items.add(new SelectOption("",""));
    for(Workspace ws : getProposedWorkspaceSet()) {
      String label = ws.getTitle(userLang);
      String value = ws.getId();
      items.add(new SelectOption(label, value));
    }

    // Changing the workspace triggers an ajax refresh so the category tree is rebuilt for the
    // newly chosen workspace.
    return (new SelectSettings().enumItems(items).value(getAvailableAttachWorkspace()).required()).onChange("ajax-refresh");
  }

  //Only multiple categories selection
  public ControlSettings getCategorySettings() {
    // Needs a chosen workspace; showCategories tells the view when one is set.
    return (new CategoryTreeSettings().root(getAvailableAttachWorkspace().getCatSet()).value(catSet)).multiple();
  }
}
