/*
 * Base handler for form submissions stored as publications. On creation it records the submitting
 * member and the request's remote address on the form. Subclasses can enable one-time submission,
 * in which case a repeated create redirects instead of storing, and can enable alerts to the
 * form's author. A prior submission is detected either from stored forms of the logged member or
 * from a cookie set after a successful create.
 */
package com.daldator.jcms.handler;

import com.daldator.jcms.Data;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.Form;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.WFAction;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.io.IOException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public abstract class EditFormHandler extends EditPublicationHandler {

  public static final String REVISION = "$Revision: 124617 $";

  public String submitRemoteAddr = "";

  public boolean processAction() throws IOException {

    // Formulaire à soumission unique déjà soumis : on redirige
    if( opCreate &&      // pour la creation 
        isOneSubmit() && // si formulaire à soumission unique
        isSubmitted() )  // si actuellement soumis 
    {              
      sendRedirect(redirect);      
      return true;
    }

    return super.processAction();
  }

  public void setFields(Publication pub) {
    super.setFields(pub);
    if (opCreate) {
      Form form = (Form)pub;
      form.setSubmitMember(getLoggedMember());
      form.setSubmitRemoteAddr(submitRemoteAddr);
    }
  }
  
  public void setRequest(HttpServletRequest httpRequest) {
    super.setRequest(httpRequest);
    // The remote address captured here is copied onto the form by setFields, and only during
    // creation.
    this.submitRemoteAddr = httpRequest.getRemoteAddr();
  }

  public boolean internalPerformCreate() throws IOException {

    boolean res = super.internalPerformCreate();

    // Si la soumission des formulaires est limitée
    // on ajoute un cookie à la réponse
    if( isOneSubmit() ) {
      // The cookie holds the new form's id, covers the whole web application and lasts 30 days (30
      // × 24 × 3600 = 2,592,000 seconds). isSubmitted finds it by name.
      Cookie cookie = new Cookie(getCookieName(), publication.getId());
      cookie.setPath(ServletUtil.getContextPath(request)+"/");
      cookie.setMaxAge(30 * 24 * 3600); // 30 jours
      HttpUtil.addCookie(response, cookie);
    } 

    // Envoi une alerte à l'auteur si besoin est
    if( isNotifySubmit() ) {
      // An inline workflow action is run at once with the "state-in" event to alert the author,
      // and it sends nothing when the form has no author.
      new WFAction() {
        public String getType() {
          return "alertAuthor";
        }
        public String toString() {
          return "Alert the author";
        }
        public String toString(String name) {
          return JcmsUtil.glp(name, "ui.adm.wf-edit.st.lbl.alert-author");
        }

        public void perform(Publication pub, boolean isReminder, String event) {
          Member author = pub.getAuthor();
          if( author == null ) {
            return;
          }
          sendAlert(pub, Util.getHashSet(new Member[]{author}), isReminder, event);
        }

      }
      .perform(publication, false, "state-in");
    }      

    return res;
  }

  public String getCookieName() {
    // There is one cookie per form class, so submitting one form type does not mark another as
    // submitted.
    return "jcms_"+Util.getClassShortName(getPublicationClass());
  }

  /**
   * Both hooks default to off, and subclasses override them to turn the features on.
   */
  public boolean isOneSubmit() {
    return false;
  }

  public boolean isNotifySubmit() {
    return false;
  }

  public boolean isSubmitted() {
    // Logged-in members are checked against stored forms of this class while per-member control is
    // on, which is the default. Database types are queried on submitMemberId, and other types are
    // scanned in the channel's data set. Otherwise only the cookie counts.
    if( loggedMember != null && 
        channel.getBooleanProperty("form.unique-submission-control-per-member", true) ) {
      boolean submitted;
      if (isDBType()) {
        submitted = Util.notEmpty(HibernateUtil.query(getPublicationClass(),"submitMemberId", loggedMember.getId()));
      } else {
        DataSelector ds = new DataSelector() {
          public boolean isSelected(Data o) {
            return (o instanceof Form)? JcmsUtil.isSameId(((Form)o).getSubmitMember(), loggedMember) : false;
          }
        };
        submitted = Util.notEmpty(JcmsUtil.select(channel.getDataSet(getPublicationClass()), ds, null));
      }
      
      return submitted;
    }
    else {
      Cookie[] cookies = getRequest().getCookies();
      if( cookies != null ) {
        String cookieName = getCookieName();
        for( int i = 0 ; i<cookies.length ; i++ ) {
          if( cookies[i].getName().equals(cookieName) ) {
            return true;
          }
        }
      }
      return false;
    }
  }

  public boolean isForm() {
    return true;
  }

}
