package com.daldator.jcms.tracking;

import com.daldator.jcms.Publication;
import com.daldator.jcms.handler.JcmsFormHandler;

import java.io.IOException;

/**
 * JcmsFormHandler to perform a new ReaderTracker Ack on a given Publication
 * which has to be set by the setPubId method.
 */
public class ReadAckHandler extends JcmsFormHandler {
  
  protected boolean opAck;
  protected Publication pub;
  
  /**
   * A Publication already set through setPubId is kept; the inherited lookup is only the fallback.
   */
  @Override
  protected void init() {
    // the Publication may already have been set through setPubId
    if (pub == null) {
      pub = super.getPublication();
    }
  }
  
  @Override
  public Publication getPublication() {
    return pub;
  }

  /**
   * Acks only when setOpAck was called and a Publication was resolved; otherwise returns false
   * without touching the Publication.
   */
  @Override
  public boolean processAction() throws IOException {
    if (!validateAck()) {
      return false;
    }

    return performAck();
  }

  /**
   * Check if Acknowledge is possible
   * @return true if the ack operation was requested and a Publication is set
   */
  protected boolean validateAck() {
    if (!opAck) {
      return false;
    }
    
    // No Publication
    if (pub == null) {
      return false;
    }
    
    return true;
  }
  
  /**
   * Perform acknowledgment on the Publication.
   * To be overridden
   */
  protected boolean performAck() {
    pub.ackRead(getLoggedMember());
    return false;
  }
 
  /**
   * Any value, even empty, turns the ack operation on; the argument is not read.
   */
  public void setOpAck(String val)      { opAck = true;}
  
  public void setPubId(String id)       { pub = channel.getPublication(id); }
}
