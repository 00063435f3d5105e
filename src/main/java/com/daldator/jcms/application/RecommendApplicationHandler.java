package com.daldator.jcms.application;

import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.alert.AlertBuilder;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.jcms.shortcut.AbstractShortcut;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Recommend Application handler
 */
public class RecommendApplicationHandler extends JcmsFormHandler {

  /**
   * Alert name and domain definition
   */
  private static final String        ALERT_NAME   = "appstore";
  /**
   * Domain and name together identify the alert type sent for a recommendation.
   */
  private static final String        ALERT_DOMAIN = "recommendation";

  private AbstractShortcut           shortcut;

  private boolean                    opRecommend;

  /**
   * Member and Group list registration
   */
  private List<Member>               recommendMembers = new ArrayList<>();
  private List<Group>                recommendGroups  = new ArrayList<>();
  private String                     recommendMessage;

  @Override
  public boolean processAction() throws IOException {
    // Recommending needs a logged member, a resolved shortcut and opRecommend. Anything else falls
    // back to default form processing.
    if (validateRecommend()) {
      return performRecommend();
    }
    return super.processAction();
  }

  /**
   * Performs recommend
   * 
   * @return true if the alert was sent, false if no recipient was selected
   */
  private boolean performRecommend() {
    // With no member and no group selected, a warning is set and no alert is sent.
    if (Util.isEmpty(getAvailableRecommendMembers())
        && Util.isEmpty(getAvailableRecommendGroups())) {
      setWarningMsg(glp("ui.recommendation.modal.warning.members"));
      return false;
    }

    // Create and send an Alert with 'recommendation' domain
    AlertBuilder alertBuilder = new AlertBuilder(Alert.Level.INFO, ALERT_DOMAIN, ALERT_NAME, null,
        getLoggedMember(), false) {

      // Runs per recipient, so the application name is in each recipient's own language. The URL
      // is relative and keyed by shortcut id.
      @Override
      protected void addParams(Member recipient, Map<String, String> params, String markup) {
        super.addParams(recipient, params, markup);
        params.put("applicationName", getAvailableShortcut().getTitle(recipient.getLanguage()));
        String url = "jcore/appstore/app/appStoreApp.jsp?displayedApplication="
            + getAvailableShortcut().getId();

        params.put("applicationUrl", url);
        params.put("applicationLink", "<a href=\"" + url + "\">"
            + getAvailableShortcut().getTitle(recipient.getLanguage()) + "</a>");
      }

      // A recipient who cannot read the shortcut gets nothing, even if chosen directly or through
      // a group.
      @Override
      public boolean isRecipient(Member recipient) {
        // Check if member can read the application before sending notifications
        if (!getAvailableShortcut().canBeReadBy(recipient)) {
          return false;
        }
        return super.isRecipient(recipient);
      }

      @Override
      public String getMessageMarkup() {
        return "wiki";
      }

      @Override
      public String getMessage(Member recipient) {
        // Every recipient gets the same free text, rendered as wiki markup.
        return getRecommendMessage();
      }

    };
    // Groups are expanded into members before sending.
    alertBuilder.sendAlert(getMemberRecipientSet());
    return true;
  }

  /**
   * Sets the recommend groups.
   * 
   * @param groupIds
   *          the recommendGroups to set
   */
  public void setRecommendGroups(String[] groupIds) {
    // Group ids that do not resolve are skipped.
    for (String groupId : groupIds) {
      Group group = channel.getGroup(groupId);
      if (group != null) {
        recommendGroups.add(group);
      }
    }
  }

  /**
   * Gets the recommend groups.
   * 
   * @return recommendGroups
   */
  public List<Group> getAvailableRecommendGroups() {
    return recommendGroups;
  }

  /**
   * Sets the recommend members.
   * 
   * @param memberIds
   *          the recommendMembers to set
   */
  public void setRecommendMembers(String[] memberIds) {
    for (String memberId : memberIds) {
      Member member = channel.getMember(memberId);
      if (member != null) {
        recommendMembers.add(member);
      }
    }
  }

  /**
   * Gets the recommend members.
   * 
   * @return recommendMembers
   */
  public List<Member> getAvailableRecommendMembers() {
    return recommendMembers;
  }

  /**
   * Union of the direct members and the members of every selected group. As a HashSet, it gives
   * one alert to a member reached several ways.
   */
  private Set<Member> getMemberRecipientSet() {
    Set<Member> recipients = new HashSet<>();
    // Global Members List
    recipients.addAll(getAvailableRecommendMembers());
    // Members of the selected groups
    if (Util.notEmpty(getAvailableRecommendGroups())) {
      getAvailableRecommendGroups().stream().forEach(g -> {
        if (g != null && Util.notEmpty(g.getMemberSet())) {
          recipients.addAll(g.getMemberSet());
        }
      });
    }
    return recipients;
  }

  /**
   * Does not warn. A false result just lets the parent handler process the request.
   */
  private boolean validateRecommend() {
    if (!isLogged()) {
      return false;
    }

    if (getAvailableShortcut() == null) {
      return false;
    }

    return isOpRecommend();
  }

  /**
   * Is op recommend
   * 
   * @return boolean
   */
  public boolean isOpRecommend() {
    return opRecommend;
  }

  /**
   * @param opRecommend
   *          the opRecommend to set
   */
  public void setOpRecommend(boolean opRecommend) {
    this.opRecommend = opRecommend;
  }

  /**
   * Sets the shortcut using Shortcut's ID.
   * 
   * @param shortcutId
   *          the id of the shortcut to set
   */
  public void setShortcut(String shortcutId) {
    shortcut = (AbstractShortcut) channel.getData(shortcutId);
  }

  /**
   * Gets the available shortcut.
   * 
   * @return Shortcut
   */
  public AbstractShortcut getAvailableShortcut() {
    return shortcut;
  }

  /**
   * Gets the recommend message.
   * 
   * @return recommendMessage
   */
  public String getRecommendMessage() {
    return recommendMessage;
  }

  /**
   * @param recommendMessage
   *          the recommendMessage to set
   */
  public void setRecommendMessage(String recommendMessage) {
    this.recommendMessage = recommendMessage;
  }

}
