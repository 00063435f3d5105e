/*
 * Edits a member's or group's whole notification from parallel request arrays of mutation types,
 * period types and queries. setId resolves the member or group and its stored notification.
 * Whichever array setter runs first sizes the criteria array through initCriteria. processAction
 * checks the posted criteria with cleanCriteria, and performCreate, performUpdate and
 * performDelete persist the notification. performUpdate matches posted criteria to stored ones by
 * position, and it deletes the notification once it has become default.
 */
package com.daldator.jcms.handler;

import com.daldator.jcms.Group;
import com.daldator.jcms.Member;
import com.daldator.jcms.Notification;
import com.daldator.jcms.NotificationCriteria;
import com.daldator.jcms.NotificationManager;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Handler class for editing {@link Notification} objects
 */

public class EditNotificationHandler extends EditDataHandler {
  public static final String REVISION = "$Revision: 47860 $";

  protected Notification obj;
  /**
   * Posted criteria, allocated by initCriteria and filled by the three array setters.
   */
  protected NotificationCriteria[] criteria;
  protected boolean               opAddItem;
  protected int                   criteriaAddCount       = 0;
  /**
   * Makes sure only the first array setter allocates the criteria.
   */
  protected boolean               criteriaInitialized;

  /**
   * Zero is the value setSelectionCriteriaMode gives for "grpmbr".
   */
  protected int                   selectionCriteriaMode  = 0;

  /**
   * Set by setId; a member is looked up before a group.
   */
  protected Member member;
  protected Group  group;

  public EditNotificationHandler() {
    super();
    this.criteriaInitialized = false;
  }

  public Notification getNotification(){
    return obj;
  }

  // Do not redirect after processAction
  @Override
  protected void sendRedirect() throws IOException {
  }

  @Override
  public boolean processAction() throws IOException {
    if (!super.processAction()) {
      return false;
    }

    // When notifications are disabled the criteria are not checked.
    if (!channel.isNotificationEnabled()) {
      // disabled
      return true;
    }

    // Cancel and delete requests skip criteria checks.
    if (!opCancel && !opDelete) {
      return cleanCriteria();
    }

    return true;
  }

  /**
   * Drops null entries and entries whose query is empty and whose two types are both negative,
   * then rewrites criteria with the rest. Only the first problem found becomes a warning, numbered
   * from 1. For example, an entry at index 1 with an empty query but mutation type 0 warns
   * "missing-query" with 2 and returns false.
   */
  public boolean cleanCriteria() {
    boolean ok = true;
    List<NotificationCriteria> tmp = new ArrayList<>();
    if (criteria != null) {
      for (int i = 0; criteria != null && i < criteria.length; i++) {
        if (criteria[i] == null) {
          // redund check
          continue;
        }
        boolean queryOK = criteria[i].getQuery() != null && criteria[i].getQuery().length() != 0;
        boolean mutOK = criteria[i].getMutationType() >= 0;
        boolean periodOK = criteria[i].getPeriodType() >= 0;
        boolean emptyOK = queryOK || mutOK || periodOK;
        if (!emptyOK) {
          // ignore too
          continue;
        }
        boolean queryPropsOK = false;
        try {
          // A query counts as valid only if QueryHandler can parse it without an
          // IllegalArgumentException.
          new QueryHandler(criteria[i].getQuery(), request);
          queryPropsOK = true;
        }
        catch (IllegalArgumentException ex) {
          // invalid query
        }
        if (ok && !queryOK) {
          setWarningMsg(glp("ui.work.notification.err.missing-query", i + 1));
          ok = false;
        }
        else if (ok && !mutOK) {
          setWarningMsg(glp("ui.work.notification.err.missing-mutation-type", i + 1));
          ok = false;
        }
        else if (ok && !periodOK) {
          setWarningMsg(glp("ui.work.notification.err.missing-period", i + 1));
          ok = false;
        }
        else if (ok && queryOK && !queryPropsOK) {
          setWarningMsg(glp("ui.work.notification.err.invalid-query", i + 1));
          ok = false;
        }
        // Entries that caused a warning are still kept, so the form can show them again.
        tmp.add(criteria[i]);
      }
      // The array may shrink here, so later indexes refer to the cleaned array.
      criteria = tmp.toArray(new NotificationCriteria[0]);
    }
    return ok;
  }

  @Override
  public Class getDataClass() {
    return Notification.class;
  }

  // ----------------------------------------------------------------------
  // Creation
  // ----------------------------------------------------------------------

  public Notification performCreate() throws IOException {
    // Returns null and creates nothing when notifications are disabled or the posted criteria are
    // default.
    if (!channel.isNotificationEnabled()) {
      // Disabled
      return null;
    }
    if (NotificationManager.isDefault(criteria, selectionCriteriaMode)) {
      return null;
    }
    Notification resultObj = new Notification();
    super.setFields(resultObj);
    resultObj.setAuthor(getLoggedMember());
    resultObj.setCriteria(criteria);
    resultObj.performCreate(getLoggedMember());
    // Records the new id and flags the creation for the base handler.
    id = resultObj.getId();
    resultOpCreate = true;
    return resultObj;
  }

  // ----------------------------------------------------------------------
  // Update
  // ----------------------------------------------------------------------

  public void performUpdate(Notification object) throws IOException {
    if (object == null) {
      return;
    }

    // Nothing is written when both the stored notification and the posted criteria are default.
    if (NotificationManager.isDefault(object) && NotificationManager.isDefault(criteria, selectionCriteriaMode)) {
      return;
    }

    Notification updateInstance = new Notification(object);
    super.setFields(updateInstance);

    List<NotificationCriteria> newList = new ArrayList<>();
    // Pairs stored and posted criteria by index. For example, 3 stored and 2 posted update indexes
    // 0 and 1 and delete index 2, while 2 stored and 4 posted update 0 and 1 and create 2 and 3.
    int min = 0;
    if (object.getCriteria() != null) {
      min = Math.min(Util.getSize(object.getCriteria()), Util.getSize(criteria));
    }
    for (int i = 0; i < min; i++) {
      // An empty stored slot gets a fresh criteria built from the posted values.
      if (object.getCriteria()[i] == null) {
        NotificationCriteria criteriaInstance = new NotificationCriteria(loggedMember);
        criteriaInstance.setQuery(criteria[i].getQuery());
        criteriaInstance.setPeriodType(criteria[i].getPeriodType());
        criteriaInstance.setMutationType(criteria[i].getMutationType());
        newList.add(criteriaInstance);
        criteriaInstance.performCreate(getLoggedMember());
      }
      else {
        // The stored criteria is updated through a new instance, while the list keeps the stored
        // reference.
        NotificationCriteria criteriaInstance = new NotificationCriteria(object.getCriteria()[i], loggedMember);
        criteriaInstance.setQuery(criteria[i].getQuery());
        criteriaInstance.setPeriodType(criteria[i].getPeriodType());
        criteriaInstance.setMutationType(criteria[i].getMutationType());
        newList.add(object.getCriteria()[i]);
        criteriaInstance.performUpdate(getLoggedMember());
      }
    }
    // Old content (min = # old |criteria|)
    for (int i = min; object.getCriteria() != null && i < Util.getSize(object.getCriteria()); i++) {
      // Stored criteria beyond the posted count are deleted.
      if (object.getCriteria()[i] != null) {
        object.getCriteria()[i].performDelete(getLoggedMember());
      }
    }
    // New content (min = # old |criteria|)
    for (int i = min; i < Util.getSize(criteria); i++) {
      criteria[i].performCreate(getLoggedMember());
      newList.add(criteria[i]);
    }
    updateInstance.setCriteria(newList.toArray(new NotificationCriteria[newList.size()]));

    // Compares the selection mode and the criteria to decide whether the notification itself needs
    // saving.
    boolean sameCriteria = updateInstance.getSelectionCriteriaMode() == object.getSelectionCriteriaMode()
        && NotificationManager.isSameCriteria(updateInstance.getCriteria(), object.getCriteria());

    // A default result deletes the whole notification; otherwise it is saved only when changed,
    // and both paths flag the update.
    if (NotificationManager.isDefault(updateInstance)) {
      // Remove object since no filter available any more (no criteria done)
      object.performDelete(getLoggedMember());
    }
    else if (!sameCriteria) {
      // Only update if different
      updateInstance.performUpdate(getLoggedMember());
    }
    resultOpUpdate = true;
  }

  // ----------------------------------------------------------------------
  // Delete
  // ----------------------------------------------------------------------

  public void performDelete(Notification object) {
    if (object == null) {
      return;
    }

    object.performDelete(getLoggedMember());
    resultOpDelete = true;
  }

  //
  // Data properties
  //

  @Override
  public void setId(String val) {
    super.setId(val);
    // An id matching neither a member nor a group leaves obj null.
    if ((member = channel.getMember(val)) != null) {
      obj = member.getNotification();
    }
    else if ((group = channel.getGroup(val)) != null) {
      obj = group.getNotification();
    }
  }

  public void setOpAddItem(String s) {
    // The value is ignored; its presence adds three more blank rows, as
    // getAvailableCriteriaAddCount shows.
    opAddItem = true;
  }

  public String getCriteriaText() {
    if (member != null) {
      return glp("ui.work.notification.txt.criteria", member.getFullName());
    }

    return "";
  }

  public int getAvailableSelectionCriteriaMode() {
    // An existing notification's mode takes priority over the posted one.
    if (obj != null) {
      return obj.getSelectionCriteriaMode();
    }

    return selectionCriteriaMode;
  }

  public void setSelectionCriteriaMode(String val) {
    if (val == null) {
      return;
    }

    // "mbr" maps to 1, "grpmbr" to 0, and any other non-null value to 2.
    if (val.equals("mbr")) {
      selectionCriteriaMode = 1;
    }
    else if (val.equals("grpmbr")) {
      selectionCriteriaMode = 0;
    }
    else {
      selectionCriteriaMode = 2;
    }
  }

  public NotificationCriteria[] getAvailableCriteria() {
    // Stored criteria, with nulls removed, are used only when none were posted.
    if (criteria == null && obj != null && obj.getCriteria() != null) {
      return (NotificationCriteria[]) Util.cleanObjectArray(obj.getCriteria());
    }

    return criteria;
  }

  public int getAvailableMutationTypes(int idx) {
    NotificationCriteria[] avail = getAvailableCriteria();
    // idx must fall within the available criteria; the result is 0 when there are none.
    return avail != null ? avail[idx].getMutationType() : 0;
  }

  public int getAvailablePeriodType(int idx) {
    NotificationCriteria[] avail = getAvailableCriteria();
    return avail != null ? avail[idx].getPeriodType() : 0;
  }

  public void setMutationTypes(String[] mutationTypes) {
    // Each posted value must parse as an int, and the array must be at least as long as the one
    // that sized criteria.
    initCriteria(mutationTypes.length);
    for (int i = 0; criteria != null && i < criteria.length; i++) {
      criteria[i].setMutationType(Integer.parseInt(mutationTypes[i]));
    }
  }

  public void setPeriodTypes(String[] periods) {
    initCriteria(periods.length);
    for (int i = 0; criteria != null && i < criteria.length; i++) {
      criteria[i].setPeriodType(Integer.parseInt(periods[i]));
    }
  }

  public void setNotificationQueryStrings(String[] qStrs) {
    initCriteria(qStrs.length);

    for (int i = 0; i < criteria.length; i++) {
      criteria[i].setQuery(qStrs[i].trim());
    }
  }

  public void setCriteriaAddCount(int val) {
    criteriaAddCount = val;
  }

  public int getAvailableCriteriaAddCount() {
    // For example, an add count of 2 with opAddItem gives 5.
    return criteriaAddCount + (opAddItem ? 3 : 0);
  }

  public int getCriteriaCount() {
    NotificationCriteria[] avail = getAvailableCriteria();
    int countOld = avail != null ? avail.length : 0;
    // Always three blank rows plus the existing criteria and the added rows; for example, 2 stored
    // and none added give 5.
    return 3 + countOld + getAvailableCriteriaAddCount();
  }

  public void initCriteria(int len) {
    // Later calls keep the first allocation, whatever length they pass.
    if (criteriaInitialized) {
      return;
    }

    criteriaInitialized = true;
    criteria = new NotificationCriteria[len];
    for (int i = 0; i < criteria.length; i++) {
      criteria[i] = new NotificationCriteria(loggedMember);
    }
  }
  
  @Override
  protected boolean restValidation(boolean valid) throws IOException {
    // Adds no checks and returns the given validity unchanged.
    return valid;
  }
}
