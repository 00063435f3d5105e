/*
 * Records why a right check ended as it did and renders that reason as a localized sentence. A
 * check can store an Explanation constant directly. It can also call setRightPolicyFilter, which
 * stores the filter class that changed the outcome and picks the matching constant.
 * getExplanationMessage fills that constant's property key with links and labels taken from the
 * data and the target member. When no explanation was set, it falls back to a generic
 * access-granted message.
 */
package com.daldator.jcms;

import com.daldator.jcms.policy.RightPolicyFilter;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * A bean to store detailed information about different rights.
 * 
 */
public class RightInfo {

  public static final String REVISION = "$Revision: 135296 $";

  /**
   * Class of the filter recorded as having changed the outcome. It is set only through
   * setRightPolicyFilter and appears in the message as the policy filter argument.
   */
  private Class<? extends RightPolicyFilter> rightPolicyFilter;
  private Explanation                        explanation;

  /**
   * Each constant holds the property key of its message. NOT_LOGGED and NOT_LOGGED_ON_PRIVATE_SITE
   * share a key, so they render the same text.
   */
  public static enum Explanation {

    NOT_LOGGED("right-info.explanation.not-logged"), 
    NOT_LOGGED_ON_PRIVATE_SITE("right-info.explanation.not-logged"), 
    PUBLICATION_NOT_IN_VISIBLE_STATE("right-info.explanation.not-in-visible-state"), 
    PUBLICATION_MBR_GRP_RIGHTS("right-info.explanation.mbr-grp-rights"), 
    PUBLICATION_MBR_GRP_UPDATE_RIGHTS("right-info.explanation.mbr-grp-update-rights"), 
    PUBLICATION_AUDIENCE_RIGHTS("right-info.explanation.audience-rights"), 
    DOCUMENT_REFERRER("right-info.explanation.document-referrer"), 
    NO_DATA("right-info.explanation.no-data"), 
    DATA_WRITES_DISABLED("right-info.explanation.data-writes-disabled"), 
    DO_NOT_BELONG_TO_WORKSPACE("right-info.explanation.do-not-belong-to-ws"), 
    WORKSPACE_CLOSED("right-info.explanation.workspace-closed"), 
    ACCOUNT_DISABLED("right-info.explanation.account-closed"), 
    PUBLICATION_LOCKED("right-info.explanation.publication-locked"), 
    CANNOT_WORK_IN_STATE("right-info.explanation.cannot-work-in-state"), 
    CANNOT_PUBLISH("right-info.explanation.cannot-publish"), 
    CANNOT_UPDATE_OTHER("right-info.explanation.cannot-update-other"),
    CANNOT_DELETE_OTHER("right-info.explanation.cannot-delete-other"),
    NOT_THE_AUTHOR("right-info.explanation.not-the-author"), 
    RIGHTPOLICYFILTER("right-info.explanation.rpf"), 
    RIGHTPOLICYFILTER_GRANT("right-info.explanation.access-granted-by-rpf");

    private String prop;

    private Explanation(String prop) {
      this.prop = prop;
    }

    public String getMessage(String lang, Locale locale, Data data, Member target, Class<? extends RightPolicyFilter> rpf) {
      // The property key is filled with seven positional arguments in a fixed order: data link,
      // target link, workspace title, publication status, workflow state label, type label and
      // filter markup. Any argument the inputs cannot supply stays an empty string, so data that
      // is not a Publication leaves the workspace, status, state and type slots blank.
      String dataLink = "", workspaceTitle = "", pstatus = "", wfState = "", type = "", policyFilter = "";
      if (data != null) {
        dataLink = data.getDisplayLink(locale);
        if (data instanceof Publication) {
          Publication pub = (Publication) data;
          workspaceTitle  = pub.getWorkspace().getTitle(lang);
          pstatus         = String.valueOf(pub.getPstatus());
          wfState         = pub.getWFStateLabelHtml(lang);
          type            = pub.getTypeLabel(lang);
        }
      }
      // A null target is shown as the localized anonymous label rather than as a link.
      String targetLink = target == null ? JcmsUtil.glp(lang, "right-info.lbl.anonymous") : target.getDisplayLink(locale);
      if (rpf != null) {
        // Doubled single quotes are MessageFormat escapes for a literal quote. For a filter class
        // a.b.MyFilter this yields <code title='a.b.MyFilter'>MyFilter</code>.
        policyFilter = MessageFormat.format("<code title=''{0}''>{1}</code>", rpf.getName(), rpf.getSimpleName());
      }
      return JcmsUtil.glp(lang, prop, dataLink, targetLink, workspaceTitle, pstatus, wfState, type, policyFilter);
    }
  }

  public Class<? extends RightPolicyFilter> getRightPolicyFilter() {
    return rightPolicyFilter;
  }

  public void setRightPolicyFilter(Class<? extends RightPolicyFilter> rightPolicyFilter) {
    setRightPolicyFilter(rightPolicyFilter, false);
  }

  /**
   * The explanation is reset on every call. authorized picks the grant constant and otherwise the
   * denial constant. The file-document referrer filter class overrides both with
   * DOCUMENT_REFERRER, whatever the flag.
   */
  public void setRightPolicyFilter(Class<? extends RightPolicyFilter> rightPolicyFilter, boolean authorized) {
    this.rightPolicyFilter = rightPolicyFilter;
    setExplanation(authorized ? Explanation.RIGHTPOLICYFILTER_GRANT : Explanation.RIGHTPOLICYFILTER);
    if (rightPolicyFilter == FileDocumentReferrerRightPolicyFilter.class) {
      setExplanation(Explanation.DOCUMENT_REFERRER);
    }
  }

  public Explanation getExplanation() {
    return explanation;
  }

  public void setExplanation(Explanation explanation) {
    this.explanation = explanation;
  }

  public String getExplanationMessage(String lang, Locale locale, Data data, Member target) {
    // A null explanation means no reason was recorded, so the message only names the data and the
    // member, using the anonymous variant when target is null. On this path display links are
    // built with a null locale, unlike the path through Explanation.getMessage.
    if (explanation == null) {
      String prop = (target == null) ? "right-info.explanation.access-granted-for-anonymous" : "right-info.explanation.access-granted-for";
      String dataLink = data == null ? "" : data.getDisplayLink(null);
      String mbrLink = target == null ? "" : target.getDisplayLink(null);
      return JcmsUtil.glp(lang, prop, dataLink, mbrLink);
    }
    return explanation.getMessage(lang, locale, data, target, rightPolicyFilter);
  }

}
