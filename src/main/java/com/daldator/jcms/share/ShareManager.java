/*
 * Decides which sharing actions a member may take on a persisted publication or member that the
 * member can read, and renders the opening of a link that opens the share dialog. The three
 * actions are recommendation, a public link for file documents and attaching to a workspace. Each
 * has a check method that both checkData and its add method call, so canBeShared and getOptions
 * always agree. getShareLink wraps caller-supplied button HTML between printShareLinkStart and
 * printShareLinkEnd.
 */
package com.daldator.jcms.share;

import com.daldator.jcms.Content;
import com.daldator.jcms.Data;
import com.daldator.jcms.FileDocument;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.publiclink.PublicLinkManager;
import com.daldator.jcms.recommendation.RecommendationManager;
import com.daldator.jcms.uicomponent.Button;
import com.daldator.jcms.uicomponent.DataAttribute;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.List;

public class ShareManager {

  /**
   * Built eagerly when the class loads; the constructor is private, so getInstance is the only
   * access.
   */
  private static final ShareManager SINGLETON = new ShareManager();
  
  private ShareManager(){
    init();
  }
  
  public static ShareManager getInstance() {
    return SINGLETON;
  }
  
  private void init() {
    
  }
  
  /**
   * True exactly when getOptions would return a list rather than null.
   */
  public boolean canBeShared(Data data, Member member) {
    return checkData(data, member);
  }
  
  /**
   * Returns null when sharing is not possible; a returned list is never empty, since checkData
   * demands at least one passing option. Order is recommendation, workspace, public link.
   */
  public List<ShareOption> getOptions(Data data, Member member) {
    if (!checkData(data, member)) {
      return null;
    }
    
    List<ShareOption> options = new ArrayList<>();
    
    addRecommendationOption(options, data, member);
    addWSOption(options, data, member);
    addPublicLinkOption(options, data, member);
    
    return options;
  }
  
  @SuppressWarnings("deprecation")
  private boolean checkData(Data data, Member member) {  
    if (data == null || member == null) {
      return false;      
    } else if (!(data instanceof Publication || data instanceof Member)) {
      return false;
    } else if (!data.isPersisted()) {
      return false;
    } else if (!data.canBeReadBy(member)) {
      return false;
    }
    
    return checkRecommendationOption(data, member)       ||
           checkPublicLinkOption(data, member)          ||
           checkWSOption(data, member);
  }
  
  private void addRecommendationOption(List<ShareOption> options, Data data, Member member) {
    if (!checkRecommendationOption(data, member)) {
      return;
    }
    
    options.add(new ShareOption("share.option.recommendation", data));
  }
  
  private boolean checkRecommendationOption(Data data, Member member) {
    return RecommendationManager.getInstance().canBeRecommendedBy(data, member);
  }
  
  private void addPublicLinkOption(List<ShareOption> options, Data data, Member member) {
    if (!checkPublicLinkOption(data, member)) {
      return;
    }
    
    options.add(new ShareOption("share.option.public-link", data));
  }
  
  /**
   * Only file documents qualify, and the permission then depends on the member alone.
   */
  private boolean checkPublicLinkOption(Data data, Member member) {
    if (!(data instanceof FileDocument)) {
      return false;
    }
    
    return PublicLinkManager.getInstance().canCreatePublicLink(member);
  }
  
  private void addWSOption(List<ShareOption> options, Data data, Member member) {
    if (!checkWSOption(data, member)) {
      return;
    }
    
    options.add(new ShareOption("share.option.attach-ws", data));
  }
  
  /**
   * Requires Content that the member may attach and membership in at least one workspace.
   */
  private boolean checkWSOption(Data data, Member member) {
    if (!(data instanceof Content)) {
      return false;
    } else if (!((Content) data).canBeAttachedBy(member)) {
      return false;
    } else if (Util.getSize(member.getWorkspaceSet()) < 1) {
      return false;
    }
    
    return true;
  }
  
  /**
   * buttonHtml is appended unescaped between the opening tag and the closing anchor.
   */
  public String getShareLink(Data data, String css, String buttonHtml, String lang, String title) {
    StringBuilder sb = new StringBuilder();
    
    printShareLinkStart(sb, data, css, lang, title);
    
    sb.append(buttonHtml);
    
    printShareLinkEnd(sb);
    
    return sb.toString();
  }
  
  public void printShareLinkStart(StringBuilder sb, Data data, String css, String lang, String title) {
    // A caller-supplied title wins; otherwise the localized "share.icon.title". For a publication,
    // its own encoded title is used only when that lookup also yielded nothing.
    String shareTitle = Util.notEmpty(title) ? title : JcmsUtil.glp(lang, "share.icon.title");

    if (data instanceof Publication) {
      Publication pub = (Publication) data;
      shareTitle = Util.notEmpty(shareTitle) ? shareTitle 
                                             : HttpUtil.encodeForHTMLAttribute(JcmsUtil.glp(lang, "share.icon.data.title", pub.getTitle(lang)), true);
    }

    // An A-type button, so printShareLinkEnd must close it with the matching anchor tag; data must
    // not be null because its id is read here.
    Button btn = new Button(new Button.ButtonBuilder()
      .buttonType(Button.ButtonType.A)
      .css(css)
      .dataAttribute(new DataAttribute().addData("data-daldator-action", "modal")
          .addData("data-daldator-modal-url", "front/share.jsp?id=" + data.getId()))
        .title(shareTitle)
      );
    
    sb.append(btn.getStartHtml());
  }
  
  public void printShareLinkEnd(StringBuilder sb) {
    sb.append("</a>");
  }
}
