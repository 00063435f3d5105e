/*
 * Backs the public-link listing page. Form setters fill the view, status, author, document and
 * paging fields, and init then reads them, so they must be bound before it runs. init stops with a
 * forbidden response when the member can neither create nor manage links; otherwise it settles the
 * view and runs one count query and one list query through PublicLinkQueryBuilder. The getters and
 * show methods give the page the results, which columns and actions to display, and control
 * settings whose changes trigger an ajax refresh.
 */
package com.daldator.jcms.publiclink;

import com.google.common.base.Enums;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.Member;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.taglib.settings.ControlSettings;
import com.daldator.jcms.taglib.settings.impl.EnumerateSettings;
import com.daldator.jcms.taglib.settings.impl.MemberSettings;
import com.daldator.jcms.taglib.settings.impl.PublicationSettings;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.List;

public class PublicLinkAppHandler extends JcmsFormHandler {

  public static enum View {
    MY_LINKS, ALL_LINKS
  }

  public static enum Status {
    ACTIVE, EXPIRED, ALL
  }

  /**
   * Defaults to the member's own links; initView may override whatever the form sent.
   */
  private View                    view                = View.MY_LINKS;

  private Status                  status              = Status.ALL;

  private Member                  author;

  private FileDocument            document;

  private PublicLinkManager       mgr                 = PublicLinkManager.getInstance();

  private int                     firstResult;

  /**
   * Page size used unless pagerAll is set; setPageSize falls back to 10 for unparseable input.
   */
  private int                     maxResults          = 10;

  private boolean                 pagerAll;

  private int                     publicLinkCount;

  private List<PublicLink>        publicLinkList;

  // Rights
  private boolean                 isDataWriteEnabled;

  /**
   * Cached by checkLoggedMember and then read by initView and initPublicLinkList to decide whose
   * links may be listed.
   */
  private boolean                 canManagePublicLink;

  public PublicLinkAppHandler() {
    super();
  }

  @Override
  protected void init() {
    super.init();

    // The rights check comes first: without it, a member with no rights would still get the view
    // set up and the query run.
    if (!checkLoggedMember()) {
      return;
    }

    initView();

    isDataWriteEnabled = channel.isDataWriteEnabled();

    initPublicLinkList();
  }

  private boolean checkLoggedMember() {
    // The manage right is stored even when access is refused, because later steps read the field.
    canManagePublicLink = mgr.canManagePublicLink(loggedMember);

    if (!mgr.canCreatePublicLink(loggedMember) && !canManagePublicLink) {
      try {
        // The IOException is ignored because returning false already stops init.
        sendForbidden();
      } catch (IOException e) { // NOSONAR - Only called to end handler processing
        // Nothing to do
      }
      return false;
    }

    return true;
  }

  private void initView() {
    // Members who cannot manage links are always held to their own links, whatever view was
    // requested.
    if (!canManagePublicLink) {
      view = View.MY_LINKS;
      return;
    }

    // A manager who picks an author while still in MY_LINKS is switched to ALL_LINKS, since an
    // author filter only makes sense across all links.
    if (author != null && View.MY_LINKS == view) {
      view = View.ALL_LINKS;
    }
  }

  private void initPublicLinkList() {
    PublicLinkQueryBuilder qBuilder = new PublicLinkQueryBuilder();

    // Restricting to the logged member is repeated for non-managers so the query stays limited
    // even if view was not reset.
    if (View.MY_LINKS == view || !canManagePublicLink) {
      qBuilder.author(loggedMember);
    }
    else if (author != null) {
      qBuilder.author(author);
    }

    // Status ALL adds no expiry filter at all; only ACTIVE and EXPIRED call active(), which turns
    // the expiry check on.
    if (Status.ACTIVE == status) {
      qBuilder.active(true);
    }
    else if (Status.EXPIRED == status) {
      qBuilder.active(false);
    }

    if (document != null) {
      qBuilder.document(document);
    }

    // The count is taken before paging is applied, so it is the total. For example, with 25
    // matches, start 20 and page size 10, the count is 25 and the list holds 5.
    publicLinkCount = qBuilder.count();

    if (!pagerAll) {
      qBuilder.firstResult(firstResult).maxResults(maxResults);
    }

    publicLinkList = qBuilder.list();
  }

  public String getAppTitle() {
    return glp("ui.fo.public-link.app.title");
  }

  public String getAppUrl() {
    return "front/publicLink/app/publicLink.jsp";
  }

  public int getPublicLinkCount() {
    return publicLinkCount;
  }

  public List<PublicLink> getPublicLinkList() {
    return publicLinkList;
  }

  public int getFirstResult() {
    return firstResult;
  }

  public boolean showCreatePublicLink() {
    return mgr.canCreatePublicLink(loggedMember);
  }

  // Views filter
  public boolean showViews() {
    // Asks the manager again rather than reading the cached field, so the result reflects the
    // rights at render time.
    return canManagePublicLink();
  }

  public boolean isMyPublicLinksView() {
    return view == View.MY_LINKS;
  }

  public boolean isAllPublicLinksView() {
    return view == View.ALL_LINKS;
  }

  public boolean showAuthorFilter() {
    return View.ALL_LINKS == view && canManagePublicLink();
  }

  // Columns
  public boolean showAuthors() {
    return View.ALL_LINKS == view;
  }

  /**
   * Edit, duplicate and delete all follow the channel's data-write flag captured in init.
   */
  public boolean showEditAction() {
    return isDataWriteEnabled;
  }

  public boolean showDuplicateAction() {
    return isDataWriteEnabled;
  }

  public boolean showDeleteAction() {
    return isDataWriteEnabled;
  }

  private boolean canManagePublicLink() {
    return mgr.canManagePublicLink(loggedMember);
  }

  public ControlSettings getViewSettings() {
    return new EnumerateSettings().name("view")
                                  .value(view)
                                  .enumLabels("ui.fo.public-link.app.view.my-links",
                                              "ui.fo.public-link.app.view.all-links")
                                  .enumValues(View.MY_LINKS.toString(), View.ALL_LINKS.toString())
                                  .onChange("ajax-refresh");
  }

  public ControlSettings getStatusSettings() {
    return new EnumerateSettings().name("status")
                                  .value(status)
                                  .enumLabels("ui.fo.public-link.app.status.all",
                                              "ui.fo.public-link.app.status.active",
                                              "ui.fo.public-link.app.status.expired")
                                  .enumValues(Status.ALL.toString(), Status.ACTIVE.toString(), Status.EXPIRED.toString())
                                  .select()
                                  .aria("label", glp("ui.com.lbl.status"))
                                  .required()
                                  .onChange("ajax-refresh");
  }

  public ControlSettings getAuthorSettings() {
    MemberSettings settings = new MemberSettings();
    settings.name("author")
            .value(author)
            .placeholder("ui.com.lbl.member")
            .aria("label", glp("ui.fo.public-link.app.author.label"))
            .filter(MemberSettings.MemberFilter.ACCOUNT)
            .onChange("ajax-refresh");

    // With no author selected there is nothing to clear, so the clear button is hidden.
    if (author == null) {
      settings.addOption("hideClearButton", true);
    }

    return settings;
  }

  public ControlSettings getDocumentSettings() {
    PublicationSettings settings = new PublicationSettings();
    // Restricts choices to file documents and turns off both upload and the dropdown, so a
    // document can only be picked by search.
    settings.name("document")
            .value(document)
            .placeholder("ui.com.lbl.document")
            .aria("label", glp("ui.fo.public-link.app.document.label"))
            .superType(FileDocument.class)
            .disableFileInput()
            .disableDropdown()
            .onChange("ajax-refresh");

    if (document == null) {
      settings.addOption("hideClearButton", true);
    }

    return settings;
  }

  // FORM
  public void setView(String view) {
    // An unknown view name falls back to MY_LINKS instead of failing.
    this.view = Enums.getIfPresent(View.class, view).or(View.MY_LINKS);
  }

  public void setStatus(String status) {
    // Unlike setView, this uses Enum.valueOf, so a name that is not ALL, ACTIVE or EXPIRED throws
    // IllegalArgumentException.
    this.status = Status.valueOf(status);
  }

  public void setAuthor(String author) {
    this.author = channel.getMember(author);
  }

  public void setDocument(String id) {
    this.document = channel.getData(FileDocument.class, id);
  }

  public void setStart(String start) {
    // Unparseable values become 0, the first row.
    firstResult = Util.toInt(start, 0);
  }

  public void setPageSize(String pageSize) {
    maxResults = Util.toInt(pageSize, 10);
  }

  public void setPagerAll(String pagerAll) {
    // When true, init skips the first and max result limits and lists every match.
    this.pagerAll = Util.toBoolean(pagerAll, false);
  }

}
