package com.daldator.jcms.shortcut;

import com.daldator.jcms.Member;
import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.policy.AbstractPolicyFilter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * <br>
 * Default Shortcut policy filter implementation.
 * It does nothing and is the default action results:
 * <ul>
 *   <li>{@link #showShortcut(AbstractShortcut, Member)} returns true</li>
 *   <li>{@link #getShortcutInfo(AbstractShortcut, Member)} returns null</li>
 *   <li>{@link #getShortcutInfoAsync(AbstractShortcut)} returns null</li>
 *   <li>{@link #getApplicationMenuBadge(Member)} returns null</li>
 * </ul>
 *
 */
public class BasicShortcutPolicyFilter extends AbstractPolicyFilter implements ShortcutPolicyFilter{

  /** JCMS Revision Number. */
  public static final String REVISION = "$Revision: 135543 $";

  /* (non-Javadoc)
   * @see com.daldator.jcms.shortcut.ShortcutPolicyFilter#init(com.daldator.jcms.plugin.Plugin)
   */
  @Override
  public boolean init(Plugin pl) {
    // Always reports a successful initialisation and reads nothing from the plugin.
    return true;
  }
  
  /* (non-Javadoc)
   * @see com.daldator.jcms.shortcut.ShortcutPolicyFilter#getShortcutInfo(com.daldator.jcms.shortcut.AbstractShortcut, com.daldator.jcms.Member)
   */
  @Override
  public ShortcutInfo getShortcutInfo(AbstractShortcut paramShortcut, Member paramMember) {
    // Null means this filter supplies no shortcut info, so callers must handle null.
    return null;
  }

  /* (non-Javadoc)
   * @see com.daldator.jcms.shortcut.ShortcutPolicyFilter#getShortcutInfoAsync(com.daldator.jcms.shortcut.AbstractShortcut)
   */
  @Override
  public String getShortcutInfoAsync(AbstractShortcut paramShortcut) {
    // Null means no asynchronous url is offered for the shortcut.
    return null;
  }

  /* (non-Javadoc)
   * @see com.daldator.jcms.shortcut.ShortcutPolicyFilter#getApplicationMenuBadge(com.daldator.jcms.Member)
   */
  @Override
  public ApplicationMenuBadge getApplicationMenuBadge(Member mbr) {
    return null;
  }
  
  @Override
  public AbstractShortcut getShortcut() {
    // Null marks this filter as agnostic to any particular shortcut.
    return null;
  }

  /* (non-Javadoc)
   * @see com.daldator.jcms.shortcut.ShortcutPolicyFilter#getApplicationMenuBadge(com.daldator.jcms.Member, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpSession)
   */
  @Override
  public ApplicationMenuBadge getApplicationMenuBadge(Member paramMember, HttpServletRequest paramServletRequest, HttpSession paramHttpSession) {
    // The request and session variant also returns null, so this filter never produces a badge.
    return null;
  }
  
  /* (non-Javadoc)
   * @see com.daldator.jcms.shortcut.ShortcutPolicyFilter#showShortcut(com.daldator.jcms.shortcut.AbstractShortcut, com.daldator.jcms.Member)
   */
  @Override
  public boolean showShortcut(AbstractShortcut paramShortcut, Member paramMember) {
    // Adds no restriction of its own, so every shortcut the caller already chose to display stays
    // visible.
    return true;
  }

}
