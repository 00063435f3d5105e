/*
 * Backs a form that checks whether a member holds a chosen right (read, work on, or delete other)
 * on a publication, and explains the outcome. Member and data are looked up from request ids, and
 * init defaults the data to the current publication. validateCheck confirms the check was
 * requested, the inputs are complete, and the logged member may inspect both the publication and
 * the member. performCheck then fills a RightInfo and the authorized flag. The settings getters
 * build the form controls, each refreshing through Ajax on change, and the explanation getters
 * read the stored RightInfo.
 */
package com.daldator.jcms.handler;

import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.RightInfo;
import com.daldator.jcms.accesscontrol.AccessControlManager;
import com.daldator.jcms.accesscontrol.AccessControlUtil;
import com.daldator.jcms.context.JcmsMessage;
import com.daldator.jcms.taglib.settings.ControlSettings;
import com.daldator.jcms.taglib.settings.impl.EnumerateSettings;
import com.daldator.jcms.taglib.settings.impl.MemberSettings;
import com.daldator.jcms.taglib.settings.impl.PublicationSettings;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Handle Check Rights logic
 */
public class CheckRightsHandler extends JcmsFormHandler {
  public static final String REVISION = "$Revision: 133845 $";

  public static final String WS_RIGHT_INFO_ACL_RESOURCE = "admin-ws/right-info";
  public static final String CAN_READ = "canRead";
  public static final String CAN_WORK_ON = "canWorkOn";
  public static final String CAN_DELETE_OTHER = "canDeleteOther";
  boolean opCheck;

  Member member; // the available member
  Data data; // the available data
  String right;
  
  {
    // Read is the default right, set by the instance initializer before any setter runs.
    right = CAN_READ;
  }
  RightInfo rightInfo;
  boolean isAuthorized;
  List<String> rightList;

  @Override
  public boolean processAction() throws IOException {
    if (validateCheck()) {
      return performCheck();
    }
    return false;
  }

  /** {@inheritDoc} */
  @Override
  protected void init() {
    super.init();
    // The order of these keys gives the order of both values and labels in the right selection
    // control.
    rightList = Util.getArrayList(new String[] { CAN_READ, CAN_WORK_ON, CAN_DELETE_OTHER });
    // Falls back to the current publication only when data is still null at init time.
    if (data == null) {
      data =  getPublication();
    }
  }
  
  protected void addWarningMsg(String i18nKey, Object... params) {
    addMsg(new JcmsMessage(i18nKey, JcmsMessage.Level.WARN, glp(i18nKey, params)));
  }
  
  /**
   * @return true if the form data are valid
   */
  boolean validateCheck() throws IOException {
    if (!opCheck) {
      return false;
    }
    
    if (!(data instanceof Publication)) {
      addWarningMsg("right-info.checker.msg.no-publication");
      return false;
    }
    
    if (Util.isEmpty(right)) {
      addWarningMsg("right-info.checker.msg.no-right");
      return false;
    }
    
    // Read is checked even when no member is given, because canBeReadBy receives the member as is.
    // The other two rights call methods on member, so they need one.
    if (!CAN_READ.equals(right) && member == null) {
      addWarningMsg("right-info.checker.msg.no-member");
      return false;
    }
    
    if (!canCheckRight(loggedMember, data)) {
      addWarningMsg("right-info.checker.msg.pub-forbidden");
      return false;
    }
    
    // The logged member must also be able to read the member being checked.
    if (member != null && !member.canBeReadBy(loggedMember)) {
      addWarningMsg("right-info.checker.msg.mbr-forbidden");
      return false;
    }
        
    return true;
  }

  /**
   * Performs the right check and stores its result and explanation.
   * 
   * @return false, the check never redirects
   */
  boolean performCheck() throws IOException {
    // Each check gets a fresh RightInfo to collect the explanation, and a non-null rightInfo is
    // what enables showExplanationMessage.
    rightInfo = new RightInfo();
    if (CAN_READ.equals(right)){
      isAuthorized = ((Publication)data).canBeReadBy(member, true, rightInfo);
    }
    else if (CAN_WORK_ON.equals(right)) {
      Publication pub = (Publication) data;
      isAuthorized = member.canWorkOn(pub, rightInfo);
    } 
    else if (CAN_DELETE_OTHER.equals(right)) {
      Publication pub = (Publication) data;
      isAuthorized = member.canDeleteOther(pub, rightInfo);
    } 
    
    return false;
  }
  
  public List<String> getRightList() {
    return rightList;
  }
  
  public List<String> getRightLabelList() {
    List<String> l = new ArrayList<String>();
    for (String right: rightList) {
      l.add(getRightLabel(right));
    }
    return l;
  }
  
  public String getRightLabel(String right) {
    // The label key is built from the right name. For example, "canRead" becomes
    // "right-info.checker.right-label.canRead".
    return glp("right-info.checker.right-label." + right);
  }

  public boolean isAuthorized() {
    return isAuthorized;
  }

  public RightInfo getRightInfo() {
    return rightInfo;
  }
  

  //
  // Setter
  //

  public void setOpCheck(boolean opCheck) {
    this.opCheck = true;
  }
  
  public void setMember(String memberId) {
    this.member = channel.getMember(memberId);
  }

  public Member getAvailableMember() {
    return member;
  }
  
  public void setData(String dataId) {
    this.data = channel.getData(dataId);
  }

  public Data getAvailableData() {
    return data;
  }

  public void setRight(String right) {
    this.right = right;
  }

  public String getAvailableRight(){
    return right;
  }
  
  /**
   * Allows the check for the publication's author, for anyone who can read it, or for whoever the
   * workspace access control grants the right-info resource. A null member, null data or
   * non-publication data is refused.
   */
  public static boolean canCheckRight(Member loggedMember, Data data) {
    if (loggedMember == null || data == null || !(data instanceof Publication)) {
      return false;
    }
    Publication pub = (Publication) data;    
    if (JcmsUtil.isSameId(loggedMember, pub.getAuthor())) {
      return true;
    }
    else if (pub.canBeReadBy(loggedMember)) {
      return true;
    }
    else {
      Map<String, Object> context = AccessControlUtil.getContext(pub.getWorkspace());
      if (AccessControlManager.getInstance().checkAccess(loggedMember, CheckRightsHandler.WS_RIGHT_INFO_ACL_RESOURCE, context)) {
        return true;
      }
    }
    return false;
  }

  
  // ****************** HTML settings ***********************
  
  public ControlSettings getMemberSettings() {
    MemberSettings settings = new MemberSettings().value(getAvailableMember());
    // Restricts the member chooser to the account filter.
    settings.filter(MemberSettings.MemberFilter.ACCOUNT);
    settings.placeholder(glp("right-info.checker.placeholder.member"));
    settings.onChange("Ajax-Refresh");
    return settings;
  }
  
  public ControlSettings getRightSettings() {
    return new EnumerateSettings().value(getAvailableRight())
                                  .select()
                                  .enumValues(getRightList())
                                  .enumLabels(getRightLabelList())
                                  .required()
                                  .onChange("Ajax-Refresh");
  }

  public ControlSettings getPublicationSettings() {
    PublicationSettings settings = new PublicationSettings().value(getAvailableData());
    // Restricts the chooser to publications, matching what validateCheck accepts.
    settings.superType(Publication.class);
    settings.onChange("Ajax-Refresh");
    return settings;
  }
  
  public boolean showExplanationMessage() {
    return rightInfo != null;
  }
  
  public String getExplanationMessage() {
    return rightInfo.getExplanationMessage(userLang, userLocale, getAvailableData(), getAvailableMember());
  }

}
