/*
 * Decides whether the logged member may edit one field of a publication inline through an Ajax
 * request, and gives the path and request attribute of that publication's edit form handler.
 * processAction flags the request, then validateInlineEdition loads the publication from id and
 * its field entry from field, and leaves the rights check to canEditField. The edit handler
 * getters read pub, so validateInlineEdition must first have found a publication.
 */
package com.daldator.jcms.wysiwyg;

import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.handler.EditPublicationHandler;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jspengine.FakedServletRequest;
import com.daldator.util.Util;

import java.io.IOException;

public class WysiwygInlineEditionHandler extends JcmsFormHandler {

  public static final String IS_WYSIWYG_INLINE = "WysiwygInlineEditionHandler.IsWysiwygInline";

  private String id;

  private String field;

  private String scrollTo;

  private Publication pub;

  private TypeFieldEntry tfe;

  @Override
  public boolean processAction() throws IOException {
    // The flag is set before validation, so it stays on the request even when validation fails.
    request.setAttribute(IS_WYSIWYG_INLINE, Boolean.TRUE);
    if (validateInlineEdition()) {
      return true;
    }
    // Validation error
    return false;
  }

  public boolean validateInlineEdition() {
    if (!isAjaxRequest()) {
      return false;
    }

    pub = channel.getPublication(id);
    // tfe stays null when no publication matches id.
    tfe = pub != null ? channel.getTypeFieldEntry(pub.getClass(), field) : null;

    return canEditField(pub, field, getLoggedMember());
  }

  public String getEditHandlerPath() {
    String shortname = Util.getClassShortName(pub.getClass());
    // Example: a class with short name Article gives "/types/Article/doArticleFormHandler.jsp".
    return "/types/" + shortname + "/do" + shortname + "FormHandler.jsp";
  }

  public EditPublicationHandler getEditHandlerFromAttribute() {
    String shortname = Util.getClassShortName(pub.getClass());
    // Returns null when no handler was stored under "<short name>.formHandler".
    return (EditPublicationHandler) request.getAttribute(shortname + ".formHandler");
  }

  public TypeFieldEntry getTypeFieldEntry() {
    return tfe;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setField(String field) {
    this.field = field;
  }

  public String getField() {
    return field;
  }

  public String getScrollTo() {
    return scrollTo;
  }

  public void setScrollTo(String scrollTo) {
    this.scrollTo = scrollTo;
  }

  public static boolean canEditField(Data data, String fieldName, Member member) {
    if (data != null && !Util.isEmpty(fieldName) && member != null) {
      // Requests of type FakedServletRequest are always refused.
      if (channel.getCurrentServletRequest() instanceof FakedServletRequest) {
        return false;
      }

      // Check publication editing rights
      boolean canEdit = data instanceof Publication
          ? member.canWorkOn((Publication) data)
          : member.canUpdateOther(data);
      if (!canEdit) {
        return false;
      }

      // Check field
      TypeFieldEntry tfe = null;
      try {
        // Any exception from the lookup counts as an unknown field, which the next check refuses.
        tfe = channel.getTypeFieldEntry(data.getClass(), fieldName);
      } catch (Exception e) {
        // tfe = null
      }
      if (tfe == null) {
        return false;
      }

      // Check MultiValuated field
      if (tfe.isTypeMV()) {
        return false;
      }

      // Check field type
      if (!tfe.isFieldWiki() && !tfe.isWysiwyg()) {
        return false;
      }

      return true;
    }

    return false;
  }

}
