/*
 * Holds the result of resolving what a portal page should show: a publication, a portal, the
 * current and portal categories, and a redirect target, each null until set. It is a plain mutable
 * holder with no checks between its fields.
 */
package com.daldator.jcms.portlet;

import com.daldator.jcms.Category;
import com.daldator.jcms.Publication;

import org.apache.commons.lang.builder.ToStringBuilder;

public class DisplayContext {

  /**
   * The associated publication.
   */
  protected Publication publication = null;

  /**
   * The associated portal.
   */
  protected PortalInterface portal = null;

  /**
   * The associated category.
   */
  protected Category currentCategory = null;

  /**
   * The portal category.
   */
  protected Category portalCategory = null;

  /**
   * Redirect portal.
   */
  protected String redirect = null;

  /**
   * Reads the values through the getters, so subclass overrides of the getters show up in the
   * dump.
   */
  @Override
  public String toString() {
    return new ToStringBuilder(this).append("Publication", getPublication())
        .append("Portal", getPortal()).append("Current category", getCurrentCategory())
        .append("Portal category", getPortalCategory()).append("Redirect", getRedirect())
        .toString();
  }

  public Category getCurrentCategory() {
    return currentCategory;
  }

  public void setCurrentCategory(Category currentCategory) {
    this.currentCategory = currentCategory;
  }

  public PortalInterface getPortal() {
    return portal;
  }

  public void setPortal(PortalInterface portal) {
    this.portal = portal;
  }

  public Category getPortalCategory() {
    return portalCategory;
  }

  public void setPortalCategory(Category portalCategory) {
    this.portalCategory = portalCategory;
  }

  public Publication getPublication() {
    return publication;
  }

  public void setPublication(Publication publication) {
    this.publication = publication;
  }

  public String getRedirect() {
    return redirect;
  }

  public void setRedirect(String redirect) {
    this.redirect = redirect;
  }

  /**
   * True only when all five fields are null; it reads the fields directly, and an empty redirect
   * string still counts as set.
   */
  public boolean isEmpty() {
    return publication == null && portal == null && currentCategory == null
        && portalCategory == null && redirect == null;
  }

}
