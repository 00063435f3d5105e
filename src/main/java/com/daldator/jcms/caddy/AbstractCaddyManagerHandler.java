/*
 * Base for form handlers that apply batch operations to the data held in a caddy. processAction
 * tries update, delete, clear, remove and preview in that fixed order and runs only the first
 * operation whose validate method accepts; subclasses supply update, delete, clear and the
 * redirect. Search-and-replace state is shared: validateSearchAndReplace must run first to compile
 * the pattern and substitution that searchAndReplace and previewSearchAndReplace use.
 * processMultipleStatus gathers per-item failures into the session warning message, and
 * performRedirectOnSuccess(String) adds a completion message and redirects while keeping the
 * paging and sort parameters.
 */
package com.daldator.jcms.caddy;

import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.Data;
import com.daldator.jcms.DataExtension;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.context.JcmsMessage;
import com.daldator.jcms.handler.JcmsFormHandler;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.Perl5Substitution;
import org.apache.oro.text.regex.StringSubstitution;
import org.apache.oro.text.regex.Substitution;

public abstract class AbstractCaddyManagerHandler extends JcmsFormHandler {

  public static final String REVISION = "$Revision: 135645 $";

  private static final Logger logger = Logger.getLogger(AbstractCaddyManagerHandler.class);

  /** Open tab parameters * */
  public static final int PREVIOUS_TAB = -1;

  /**
   * The default 0 differs from PREVIOUS_TAB (-1), so isTabForced returns true unless the form sets
   * -1.
   */
  protected int openTab = 0;

  
  // UPDATE
  protected String opUpdate;
  
  // DELETE
  protected String opDelete;
  /**
   * This true initial value is used only when the form submits forceDelete; otherwise
   * getAvailableForceDelete returns getDefaultForceDelete, which is false here.
   */
  protected boolean forceDelete = true;
  
  // DELETE caddy
  protected String opClearCaddy;
  
  // REMOVE data
  protected String opRemoveCaddy;
  
  // PREVIEW changes
  protected String opPreview;
  
  // Search and replace
  protected String searchPattern;
  protected String replacePattern;
  protected boolean useRegExp;
  protected boolean applyInEmptyFields;
  /**
   * Starts as the channel's language list, so by default every channel language is a target;
   * setSearchAndReplaceLang replaces it with a filtered list.
   */
  protected ArrayList<String> replaceLangList = (ArrayList<String>) channel.getLanguageList();
  

  /**
   * Both flags can only become true for admins, because their setters AND the value with isAdmin.
   */
  protected boolean deleteDataExtension = false;
  protected boolean ignoreIntegrityCheck = false;

  private PatternCompiler  p5Compiler = new Perl5Compiler();
  private PatternMatcher   p5Matcher  = new Perl5Matcher();
  /**
   * Stays null until validateSearchAndReplace compiles it; while p5Substitution is also null,
   * searchAndReplace returns its input unchanged.
   */
  private Pattern          p5Pattern  = null;
  private Substitution     p5Substitution = null;
  
  /**
   * Set by validateSearchAndReplace once the presence check passes, and reset to false when both
   * patterns are empty; previewSearchAndReplace and isPreviewing read it.
   */
  protected boolean doSearchAndReplace = false;
  
  

  /**
   * Returns the {@link Data} class (used for certain operations).
   */
  public abstract Class<? extends Data> getDataClass();
  
  /**
   * Because the order is fixed, a request carrying several op flags performs only the first valid
   * one; the perform result is returned as is, and false means no operation matched.
   */
  @Override
  public boolean processAction() throws IOException {
    
    if (validateUpdate()) return performUpdate();
    if (validateDelete()) return performDelete();
    if (validateClearCaddy()) return performClearCaddy();
    if (validateRemoveCaddy()) return performRemoveCaddy();
    if (validatePreview()) return performPreview();
    
    return false;
  }

  abstract boolean validateUpdate();
  abstract boolean performUpdate() throws IOException;
  
  abstract boolean validateDelete();
  abstract boolean performDelete() throws IOException;
  
  abstract boolean validateClearCaddy();
  abstract boolean performClearCaddy() throws IOException;
  
  protected String messageOnSuccess = null; 
  
  /**
   * Performs a redirect with some parameters kept (for sort stuff and pager)
   * @throws IOException
   */
  abstract boolean performRedirectOnSuccess() throws IOException;
  
  boolean performRedirectOnSuccess(String url) throws IOException {
    
    // The completion message is added only when no warning is stored in the session, so a batch in
    // which some items failed shows its warnings without a success notice; messageOnSuccess
    // overrides the default text.
    if (Util.isEmpty(JcmsContext.getWarningMsgSession(request))) {
      JcmsMessage msg = new JcmsMessage("msg.work.caddy.operation-completed", JcmsMessage.Level.INFO, messageOnSuccess != null ? messageOnSuccess : glp("msg.work.caddy.operation-completed"));
      addMsgSession(msg);
    }
    
    StringBuilder paramStr = new StringBuilder();
    // Example: with start=20 and sort=title in the request, the suffix becomes
    // "?start=20&sort=title"; each value is URL-encoded.
    for (String key : new String[] { "start", "pageSize", "pagerAll", "sort", "reverse" }) {
      if (HttpUtil.hasParameter(request, key)) {
        paramStr.append(paramStr.length() == 0 ? "?" : "&");
        paramStr.append(key).append("=").append(HttpUtil.encodeForURL(HttpUtil.getUntrustedStringParameter(request, key, ""))) ;
      }
    }
    // adminArea is always forwarded as "true", whatever value was submitted.
    if (HttpUtil.hasParameter(request, "adminArea")) {
      paramStr.append(paramStr.length() == 0 ? "?" : "&");
      paramStr.append("adminArea").append("=").append("true") ;
    }
    sendRedirect(url + paramStr.toString(), true);
    
    return true;
  }

  
  @Override
  protected HashMap<String, Object> getControllerContext() {
    // Reset the context map before rebuilding it
    contextMap = null;
    
    HashMap<String, Object> c = super.getControllerContext();
    c.put("isBatchOperation", Boolean.TRUE);
    // Requires isAdmin here as well, although setIgnoreIntegrityCheck already gates the flag.
    if (isAdmin && ignoreIntegrityCheck) {
      c.put("noIntegrityCheck", Boolean.TRUE);
    }
    if (getAvailableForceDelete()) {
      c.put("isDeleteForced", Boolean.TRUE);
    }
    return c;
  }

  //
  // CheckStatus + warning utilities
  //
  
  private int warningCounter = 0;
  /**
   * Returns true for a successful status. For failures on a single handler instance, the first
   * four append " - data (id) : message", separated by "<br>", the fifth appends only "<br>...",
   * and later ones add nothing; every failure still rewrites the session message and returns
   * false.
   */
  protected final boolean processMultipleStatus(Data data, ControllerStatus status) throws IOException { 
    if (!status.hasFailed()) return true;
    warningCounter++;
    String warningMsgSession = JcmsContext.getWarningMsgSession(request);
    if (warningCounter < 5) {
      // Forbidden statuses show the generic forbidden text instead of the status's own message.
      String msg = status.isForbidden() ? glp("msg.forbidden") : status.getMessage(getUserLang());
      warningMsgSession = (Util.notEmpty(warningMsgSession) ? warningMsgSession + "<br>" : "") + " - " + data + " (" + data.getId() + ") : " + msg;
    }
    if (warningCounter == 5) {
      warningMsgSession += "<br>...";
    }
    setWarningMsgSession(warningMsgSession);
    return false;
  }
  

  //
  // Search and replace
  //
  
  /**
   * Validates the search and replace parameters
   * <p>
   * The pattern content is escaped HTML
   * 
   * @return success
   */
  protected final boolean validateSearchAndReplace() {
    
    // Exactly one non-empty pattern is an error, whichever of the two it is.
    if (Util.notEmpty(searchPattern) && Util.isEmpty(replacePattern) || Util.isEmpty(searchPattern) && Util.notEmpty(replacePattern)) {
      setWarningMsg(glp("msg.work.caddy.srch-rplc.missing-pattern"));
      return false;
    }
    
    doSearchAndReplace = true;

    // semantics : if both pattern are empty don't do anything return ok,
    // if one pattern is missing return an error,
    // if both pattern are defined, perform a search and replace
    if (Util.isEmpty(searchPattern) && Util.isEmpty(replacePattern)) {
      doSearchAndReplace = false;
      return true;
    }

    try {
      // The search text is HTML-escaped first; in literal mode it is then regex-escaped so
      // characters such as '.' match only themselves. Matching is case-insensitive in both modes.
      String realSearch = JcmsUtil.escapeHtml(searchPattern); 
      String regExp = useRegExp ? realSearch : Util.escapeRegexp(realSearch, false);
      p5Pattern = p5Compiler.compile(regExp,
          Perl5Compiler.CASE_INSENSITIVE_MASK);
    }
    catch (MalformedPatternException e) {
      setWarningMsg(glp("msg.work.caddy.srch-rplc.invalid-pattern", e.getLocalizedMessage()));
      return false;
    }
    String realReplace = JcmsUtil.escapeHtml(replacePattern);
    if (useRegExp) {
      // Perl5Substitution interprets group references such as $1 in the replacement, while
      // StringSubstitution inserts the text literally.
      p5Substitution = new Perl5Substitution(realReplace); // regexp
    } else {
      p5Substitution = new StringSubstitution(realReplace);
    }
    return true;
  }
  
  /**
   * Search and Replace
   * 
   * @return the escaped processed string
   */
  protected final String searchAndReplace(String dataFieldMember) {

    // no search and replace to do or no change was made by user
    if (!applyInEmptyFields && Util.isEmpty(dataFieldMember)) return dataFieldMember;
    if (p5Substitution == null) return dataFieldMember;
    
    // SUBSTITUTE_ALL replaces every match in the value, not just the first.
    return org.apache.oro.text.regex.Util.substitute(p5Matcher, p5Pattern, p5Substitution,
        dataFieldMember == null ? "" : dataFieldMember, org.apache.oro.text.regex.Util.SUBSTITUTE_ALL);
  }

  /**
   * Returns false when the data has no extension or the delete check fails, in which case the
   * failure is recorded through processMultipleStatus; performDelete runs only after checkDelete
   * passes.
   */
  protected final boolean deleteDataExtension(Data data, HashMap flags) throws IOException {
    DataExtension de = data.getExtension();
    if (de == null) return false;
    ControllerStatus status = de.checkDelete(loggedMember, flags);
    if (processMultipleStatus(data, status)) {
      de.performDelete(loggedMember, flags);
      return true;
    }
    return false;
  }
  
  
  //
  // Remove caddy
  //
  
  TreeSet toRemoveDataSet = null;

  protected final boolean validateRemoveCaddy() {
    if (Util.isEmpty(opRemoveCaddy)) return false;
    return true;
  }
  
  protected final boolean performRemoveCaddy() throws IOException {
    logger.debug("performRemoveCaddy: ");
    // When setRemoveIds was not called or resolved to nothing, no data is removed, but the
    // redirect still happens.
    if (Util.notEmpty(toRemoveDataSet)) {
      getCaddy().removeAll(toRemoveDataSet);
    }
    return performRedirectOnSuccess();
  }
  
  public final void setRemoveIds(String[] nums) {
    // Resolves the submitted ids to data through the channel; this set is what performRemoveCaddy
    // removes.
    toRemoveDataSet = channel.getDataSet(nums);
  }
  
  //
  // Preview
  //
  
  final boolean validatePreview() {
    if (Util.isEmpty(opPreview)) return false;
    // Unlike validateSearchAndReplace, which accepts two empty patterns as "nothing to do", a
    // preview needs at least one pattern.
    if (Util.isEmpty(searchPattern) && Util.isEmpty(replacePattern)) {
      setWarningMsg(glp("msg.work.caddy.srch-rplc.empty-pattern"));
      return false;
    }
    return validateSearchAndReplace();
  }
  
  final boolean performPreview() throws IOException {
    logger.debug("performPreview: ");
    // Only logs and returns false; the preview itself is rendered through isPreviewing and
    // previewSearchAndReplace.
    return false;
  }
  
  /**
   * To be used in JSP
   * 
   * @param originValue
   * @return the escaped processed string
   */
  public final String previewSearchAndReplace(String originValue, String lang) {
    // Returns "" when search-and-replace is off. A null lang applies the replacement regardless of
    // language, and a language outside replaceLangList gets the original value back.
    if (doSearchAndReplace) {
      // search and replace is On
      if (lang != null && !replaceLangList.contains(lang)) {
        // but not for this field
        return originValue;
      }
      else {
        // insert escape search and replace
        return searchAndReplace(originValue);
      }
    }
    return "";
  }
  
  //
  // Getters / Setters for forms
  //
  

  public final String getSearchPattern() {
    return searchPattern;
  }

  public final void setSearchPattern(String pattern) {
    this.searchPattern = pattern;
  }
  
  public final String getReplacePattern() {
    return replacePattern;
  }
  
  public final void setReplacePattern(String pattern) {
    this.replacePattern = pattern;
  }
  
  public final void setUseRegExp(boolean useRegExp) {
    this.useRegExp = useRegExp;
  }

  public final boolean isUsingRegExp() {
    return useRegExp;
  }
  
  public final void setApplyInEmptyFields(boolean applyInEmptyFields) {
    this.applyInEmptyFields = applyInEmptyFields;
  }
  
  public final boolean isApplyingInEmptyFields() {
    return applyInEmptyFields;
  }
  
  public final void setSearchAndReplaceLang(String[] searchAndReplaceLang) {
    List<String> channelLangList = channel.getLanguageList();
    replaceLangList = new ArrayList<String>();
    for (int i = 0; i < searchAndReplaceLang.length; i++) {
      String lang = searchAndReplaceLang[i];
      // Keeps only non-empty languages known to the channel and drops duplicates; for example,
      // ["en","xx","en",""] on a channel with en and fr gives ["en"].
      if (Util.notEmpty(lang) && channelLangList.contains(lang) && !replaceLangList.contains(lang)) {
        replaceLangList.add(lang);
      }
    }
  }
  
  public final boolean isSearchAndReplaceLangSelected(String lang) {
    return replaceLangList.contains(lang);
  }

  public final void setDeleteDataExtension(boolean deleteDataExtension) {
    this.deleteDataExtension = isAdmin && deleteDataExtension;
  }  
  
  public final boolean isDeletingDataExtension(){
    return deleteDataExtension;
  }

  public final void setIgnoreIntegrityCheck(boolean ignoreIntegrityCheck) {
    this.ignoreIntegrityCheck = isAdmin && ignoreIntegrityCheck;
  }  
  
  public final boolean isIgnoringIntegrityCheck(){
    return ignoreIntegrityCheck;
  }

  public final void setOpenTab(int openTab) {
    this.openTab = openTab;
  }
  
  public final int getOpenTab() {
    return openTab;
  }
  
  public final boolean isTabForced(){
    return openTab != PREVIOUS_TAB;
  }
  
  public final void setOpUpdate(String opUpdate) {
    logger.debug("OpUpdate: " + opUpdate);
    this.opUpdate = opUpdate;
  }
  
  public final void setOpDelete(String opDelete) {
    logger.debug("OpDelete: " + opDelete);
    this.opDelete = opDelete;
  }
  
  public void setForceDelete(String forceDelete) {
    if (logger.isDebugEnabled()) logger.debug("setForceDelete: " + forceDelete);
    // Values that Util.toBoolean cannot read as a boolean fall back to false.
    this.forceDelete = Util.toBoolean(forceDelete, false);
  }
  
  public boolean getAvailableForceDelete() {
    // When the form omits forceDelete, the overridable default replaces the field value.
    if (this.isFieldMissing("forceDelete")) {
      return getDefaultForceDelete();
    }
    return forceDelete;
  }
  
  protected boolean getDefaultForceDelete() {
    return false;
  }
  
  public final void setOpRemoveCaddy(String opRemoveCaddy) {
    logger.debug("OpRemoveCaddy: " + opRemoveCaddy);
    this.opRemoveCaddy = opRemoveCaddy;
  }
  
  public final void setOpClearCaddy(String opClearCaddy) {
    logger.debug("OpClearCaddy: " + opClearCaddy);
    this.opClearCaddy = opClearCaddy;
  }

  public final void setOpPreview(String opPreview) {
    logger.debug("OpPreview: " + opPreview);
    this.opPreview = opPreview;
  }
  
  public final boolean isPreviewing() {
    // True only when a preview was requested and validation turned search-and-replace on.
    return Util.notEmpty(opPreview) && doSearchAndReplace;
  }

}
