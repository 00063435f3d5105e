/*
 * Drives a two-step form that links one publication (the attachment) into a field of another (the
 * target). processAction rejects anonymous members, picks a default field when none was posted,
 * and lets the stepped form logic of EditDataHandler call validateNext on each step. Only after
 * performFinish sets opAttach does performAttach write the link through an update instance of the
 * target. Candidate fields come from the channel's link index for the pair of publication classes
 * and are cached in tfeSet, while hidden fields carry attachment, target and field name between
 * steps.
 */
package com.daldator.jcms.handler;

import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Attaches Arbitrary Publication to another Publication
 */
public class AttachPublicationHandler extends EditDataHandler {

  // Step
  public static final int PUBLICATION_STEP = 0;
  public static final int FIELD_STEP       = 1;

  public static final String STEP_PREFIX = "ui.work.attach-pub.modal.steps.";

  protected Publication      attachment;
  protected Publication      target;
  /**
   * Name of the target field that receives the attachment; defaults to the first candidate field
   * when none was posted.
   */
  protected String           fieldName;

  // Operation
  protected boolean          opAttach;

  // Intermediate
  protected Set<TypeFieldEntry> tfeSet;

  // - processAction

  @Override
  public boolean processAction() throws IOException {

    if (!validateMember()) {
      sendForbidden();
      // Returns true after sending forbidden so no further handling happens.
      return true;
    }
    
    // Runs before the superclass processing so field checks and hidden fields already see a
    // default field name.
    initFieldName();

    // Passage par form handler (ou EditDataHandler ici pour le support des etapes)
    if (!super.processAction()) {
      return false;
    }

    if (!op) {
      return false;
    }

    if (validateAttach()) {
      return performAttach();
    }

    return false;
  }   // - processAction
  
  /**
   * Fills fieldName only when attachment and target are both known and no name was posted; it
   * takes the first entry of tfeSet, so the choice follows the iteration order of the set returned
   * by the link index.
   */
  private void initFieldName() {
    
    // Pas d'operation
    if(attachment == null) {
      return;
    }
    
    if(target == null) {
      return;
    }
    
    if(fieldName != null) {
      return;
    }
    
    // Called for its side effect of filling tfeSet.
    getTypeFieldEntrySet();
    if(Util.getSize(tfeSet) == 0) {
      return;
    }
    TypeFieldEntry tfe = Util.getFirst(tfeSet);
    fieldName = tfe.getName();
  
  }   // - initFieldName

  public boolean validateMember() {
    if (loggedMember == null) {
      return false;
    }

    return true;
  }   // - validateMember

  @Override
  protected boolean validateNext() throws IOException {
    // Step checks only run once the superclass validation has passed.
    if (!super.validateNext()) {
      return false;
    }

    // Validation par etape
    switch (formStep) {
      case PUBLICATION_STEP:

        // - Pas de publication a attacher : Forbidden
        if (attachment == null) {
          // A missing attachment is treated as an invalid request and gets a forbidden response,
          // whereas a missing target is a user error shown as a warning.
          sendForbidden();
          return false;
        }

        // - Pas de publication cible : Erreur utilisateur
        if (target == null) {
          setWarningMsg(glp("ui.work.attach-pub.msg.target-required"));
          return false;
        }

        // - Pas de canWorkOn : Erreur utilisateur
        if (!loggedMember.canWorkOn(target)) {
          setWarningMsg(glp("ui.work.attach-pub.msg.cannot-work-on", target.getTitle(userLang)));
          return false;
        }
        
        // - La liste des TypeFieldEntry permettant de modifier la liason est vide : Erreur jcms
        if (Util.isEmpty(getTypeFieldEntrySet())) {
          setWarningMsg(glp("ui.work.attach-pub.msg.no-field", target.getTitle(userLang), attachment.getTitle(userLang)));
          return false;
        }

        break;

      case FIELD_STEP:

        // - Pas de fieldName : Erreur utilisateur
        if (fieldName == null) {
          setWarningMsg(glp("ui.work.attach-pub.msg.field-required"));
          return false;
        }
        
        // - Le fieldName ne correspond pas a un TypeFieldEntry : Erreur utilisateur
        if (channel.getTypeFieldEntry(target.getClass(), fieldName) == null) {
          // A posted name that is not a field of the target's class gets the same message as a
          // missing one.
          setWarningMsg(glp("ui.work.attach-pub.msg.field-required"));
          return false;
        }

      default:
        break;
    }

    return true;
  }   // - validateNext

  @Override
  protected boolean performFinish() throws IOException {

    // On prepare le bon chemin pour validateAttach
    opAttach = true;

    // Returning true only marks the attach as pending; the link itself is written afterwards by
    // processAction through validateAttach and performAttach.
    return true;
  }   // - performFinish

  protected boolean validateAttach() {
    return opAttach;
  }   // - validateAttach

  protected boolean performAttach() throws IOException {
    // The link is set on an update instance and checkAndPerformUpdate both checks and commits it
    // for the logged member; processStatus turns the resulting status into the return value.
    Publication pubObj = (Publication) target.getUpdateInstance();

    pubObj.attachPublication(fieldName, attachment);

    return processStatus(pubObj.checkAndPerformUpdate(loggedMember));
  }   // - performAttach
  
  // - Getters / Setters

  public Set<TypeFieldEntry> getTypeFieldEntrySet() {
    if (tfeSet == null) {
      // Computed once per handler; both attachment and target must be non-null, which
      // initFieldName and validateNext check before calling it.
      tfeSet = channel.getLinkIndexManager().getTypeLinkSet(attachment.getClass(), target.getClass());
    }
    return tfeSet;
  }
  
  public Collection getCurrentValueCollection() {
    
    // Returns null when there is no target or field name, or when reading or converting the value
    // throws.
    if (target == null || Util.isEmpty(fieldName)) {
      return null;
    }
    
    try {
      Object obj = target.getFieldValue(fieldName, userLang);
      
      // Normalizes the field value into a collection: a single publication becomes a one-element
      // list, sets and lists are returned as they are, anything else is cast to an object array,
      // and a failing cast falls into the catch and yields null.
      if (obj instanceof Publication) {
        return Util.getArrayList(new Publication[]{(Publication)obj});
      } else if(obj instanceof Set) {
        return (Set)obj;
      } else if(obj instanceof List) {
        return (List)obj;
      } else {
        return Util.getArrayList((Object[])obj);
      }
    } catch (Exception e) {
      return null;
    }
  }

  // Hidden Fields
  @Override
  public String getFormStepHiddenFields() {
    StringBuilder buf = new StringBuilder();

    buf.append(getHiddenField("attachment", JcmsUtil.getId(attachment)));
    // The target is sent as a hidden field only outside the publication step where it is edited,
    // and the field name likewise only outside the field step.
    if (!isStepPublication()) {
      buf.append(getHiddenField("target", JcmsUtil.getId(target)));
    }
    
    if(!isStepField()) {
      buf.append(getHiddenField("fieldName", getAvailableFieldName()));
    }

    return buf.toString();
  }

  @Override
  public int getFormStepCount() {
    // Matches the two step constants, 0 and 1.
    return 2;
  }

  @Override
  public String getFormStepPrefixProp() {
    return STEP_PREFIX;
  }

  @Override
  public String getFormStepFinishLabel() {
    return "ui.work.attach-pub.modal.btn.attach";
  }

  public boolean isStepPublication() {
    return formStep == PUBLICATION_STEP;
  }
  public boolean isStepField() {
    return formStep == FIELD_STEP;
  }

  @Override
  public Class<? extends Publication> getDataClass() {
    // Null until a target has been set.
    return getAvailableTarget() == null ? null : getAvailableTarget().getClass();
  }

  /************************************************************************
   * Getters & Setters
   ************************************************************************/

  // - target

  public void setTarget(String id) {
    target = channel.getPublication(id);
  }

  public Publication getAvailableTarget() {
    return target;
  }
  
  // - attachment
  
  public void setAttachment(String id) {
    attachment = channel.getPublication(id);
  }
  
  public Publication getAvailableAttachment() {
    return attachment;
  }

  // - fieldName
  
  public void setFieldName(String fieldName) {
    this.fieldName = fieldName;
  }
  
  public String getAvailableFieldName() {
    return fieldName;
  }

}   // - AttachPublicationHandler
