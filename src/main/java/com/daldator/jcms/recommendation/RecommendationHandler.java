/*
 * Handles the form that recommends a piece of data to members and groups. Setters gather the
 * request values: operation flags, member and group ids, a sanitized message, copy and author
 * flags, and the alert level key. processAction requires loaded data and recommending rights, then
 * lets cancel win over send. validateSend builds the Recommendation and runs checkCreate, keeping
 * the filled context map. performSend then applies the level, creates the recommendation and hands
 * it to the manager, so it must follow validateSend.
 */
package com.daldator.jcms.recommendation;

import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.wysiwyg.JHTMLUtils;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Recommendation Handler.
 */
public class RecommendationHandler extends JcmsFormHandler {

  /** The Constant REVISION. */
  public static final String         REVISION                      = "$Revision: 134133 $";

  private static final Logger LOGGER = Logger.getLogger(RecommendationHandler.class);
  /** The recommendation id parameter */
  public static final String RECOMMENDATION_ID_PARAM         = "recommendationId";
  /** The recommended data id parameter */
  public static final String RECOMMENDED_DATA_ID_PARAM       = "recommendedDataId";
  /** The recommendation modal tab parameter */
  public static final String RECOMMENDATION_MODAL_TAB_PARAM  = "recommendationTab";

  /** The recommendation modal tab value to open the reader tacking tab */
  public static final String RECOMMENDATION_MODAL_TAB_TRACKING = "readerTrackingTab";

  protected boolean              opSend;
  protected boolean              opForceSend;
  protected boolean              opCancel;

  /**
   * Set by setRecommendedDataId; while it is null, processAction returns false without any
   * message.
   */
  protected Data                 recommendedData;

  /** The level of the alert */
  protected String               alertLevelKey = Alert.Level.INFO.getKey();
  protected Set<Member>          recipientSet;
  protected Set<Group>           groupSet;
  protected String message;
  protected boolean sendCopy;
  protected boolean sendToAuthor;
  protected Recommendation recommendation;
  protected List<Recommendation> existingRecommendationList;
  /**
   * Filled by checkCreate during validateSend and kept even when validation fails, so the form can
   * read it afterwards.
   */
  protected Map<String, Object> context;

  /**
   * Sets the recommended data id.
   *
   * @param dataId
   *          the new recommended data id
   */
  public void setRecommendedDataId(final String dataId) {
    recommendedData = channel.getData(dataId);
  }

  public Map<String, Object> getContext() {
    return context;
  }

  /**
   * Gets the recommended data.
   *
   * @return the recommended data
   */
  public Data getRecommendedData() {
    return recommendedData;
  }

  /**
   * 
   * {@inheritDoc}
   * @see com.daldator.jcms.handler.FormHandler#processAction()
   */
  @Override
  public boolean processAction() throws IOException {
    if(recommendedData == null) {
      return false;
    }

    // A member without recommending rights gets a forbidden response and nothing is sent.
    if(!RecommendationManager.getInstance().canBeRecommendedBy(recommendedData, loggedMember)) {
      sendForbidden();
      return false;
    }

    // Cancel is checked first, so a request carrying both cancel and send only cancels.
    if (validateCancel()) {
      return performCancel();

    } else if (validateSend()) {
      return performSend();

    } else {
      return false;
    }

  }

  protected boolean validateSend() {
    // opForceSend is treated exactly like opSend here.
    if (!opSend && !opForceSend) {
      return false;
    }
    // A set is only created when the author or copy flag needs one; otherwise a null recipientSet
    // is passed on to the Recommendation.
    if(recipientSet == null && (sendToAuthor || sendCopy)) {
      recipientSet = new HashSet<Member>();
    }
    if(sendToAuthor) {
      recipientSet.add(recommendedData.getAuthor());
    }
    // The logged member is added only to an empty set. With sendToAuthor also true the author is
    // already present, so the logged member is not added here.
    if(sendCopy && Util.isEmpty(recipientSet)) {
      recipientSet.add(loggedMember);
    }
    // Built at INFO for validation; the level chosen in the form is only applied in performSend.
    recommendation = new Recommendation(Alert.Level.INFO, recommendedData, loggedMember, recipientSet, groupSet, message);
    final Map context = new HashMap();
    final ControllerStatus status = recommendation.checkCreate(loggedMember, context);
    this.context = context;
    
    if(status.hasFailed()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Member : "+loggedMember+" cannot create recommendation");
      }
      
      // On failure the warning is shown in the user's language and the send is abandoned.
      setWarningMsg(status.getMessage(userLang));
      return false;
    }
    
    return true;
  }

  protected boolean validateCancel() {
    return opCancel;
  }

  protected boolean performSend() {
    final Alert.Level level = Alert.Level.getFromKey(alertLevelKey);
    recommendation.setLevel(level);
 
    // Created with the logged member first; the manager then receives it together with the
    // sendCopy flag.
    recommendation.performCreate(loggedMember);
    
    RecommendationManager.getInstance().sendRecommendation(recommendation, sendCopy);
    
    return true;
  }

  protected boolean performCancel() {
    // Cancel only sets a redirect to the data's display URL in the user's locale.
    request.setAttribute("modal.redirect", recommendedData.getDisplayUrl(userLocale));
    return true;
  }

  /**
   * The value is ignored; the parameter's presence alone sets the flag, as in the two setters
   * below.
   */
  public void setOpSend(final String value) {
    opSend = true;
  }

  public void setOpForceSend(final String value) {
    opForceSend = true;
  }

  public void setOpCancel(final String value) {
    opCancel = true;
  }

  public void setGroups(final String[] ids) {
    groupSet = channel.getDataSet(ids, Group.class, true);
  }

  public Set<Group> getAvailableGroupSet() {
    return groupSet;
  }

  public void setMembers(final String[] ids) {
    // validateSend may later add the author or the logged member to this set, and
    // getAvailableMemberSet then shows those too.
    recipientSet = channel.getDataSet(ids, Member.class, true);
  }

  public Set<Member> getAvailableMemberSet() {
    return recipientSet;
  }

  public void setMessage(final String rawMessage) {
    // Sanitized on input, so both the stored message and getAvailableMessage return the sanitized
    // HTML.
    message =JHTMLUtils.sanitize(rawMessage);
  }

  public String getAvailableMessage() {
    return message;
  }

  public void setSendCopy(final boolean sendCopy) {
    this.sendCopy = sendCopy;
  }
  
  public String getAvailableSendCopy() {
    return Boolean.toString(sendCopy);
  }
  
  public void setSendToAuthor(final boolean sendToAuthor) {
    this.sendToAuthor = sendToAuthor;
  }
  
  public String getAvailableSendToAuthor() {
    return Boolean.toString(sendToAuthor);
  }

  public List<Recommendation> getExistingRecommendationList() {
    return existingRecommendationList;
  }

  public void setExistingRecommendationList(final List<Recommendation> existingRecommendationList) {
    this.existingRecommendationList = existingRecommendationList;
  }

  /**
   * Sets the alert level key.
   *
   * @param levelKey the new alert level key
   */
  public void setAlertLevelKey(final String levelKey) {
    alertLevelKey = levelKey;
  }

  /**
   * Gets the available alert level key.
   *
   * @return the available alert level key
   */
  public String getAvailableAlertLevelKey() {
    return alertLevelKey;
  }

  public Recommendation getRecommendation() {
    return recommendation;
  }
}
