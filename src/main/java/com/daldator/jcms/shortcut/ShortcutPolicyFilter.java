package com.daldator.jcms.shortcut;

import com.daldator.jcms.Member;
import com.daldator.jcms.policy.PolicyFilter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * <br>
 * Shortcut policy filter specification.
 *
 */
public interface ShortcutPolicyFilter extends PolicyFilter {

  /** JCMS Revision Number. */
  public static final String REVISION = "$Revision: 135554 $";
  
  /**
   * <br>
   * This method will generate the shortcut representation with its title, links and icons.
   *
   * @param paramShortcut The shortcut to use
   * @param paramMember The member viewing the shortcut
   * @return The shortcut info to inject into the view
   * 
   */
  public ShortcutInfo getShortcutInfo(AbstractShortcut paramShortcut, Member paramMember);
  
  /**
   * <br>
   * Used to generate an url that has to be triggered in order to generate asynchronously the ShotcutInfo.
   *
   * @param paramShortcut The shortcut to use
   * @return The url used for synchronous shortcutInfo as been returns for shortcut
   *
   */
  public String getShortcutInfoAsync(AbstractShortcut paramShortcut);

  /**
   * <br>
   * Returns the badge to show on the tice icon
   * @param mbr The member
   * 
   */
  public ApplicationMenuBadge getApplicationMenuBadge(Member mbr);
  
  
  /**
   * This method gives the shortcut manage by this policy.<br/>
   * If your policy works only for this shortcut or with it, this method is mandatory
   * @return the shortcut or null if this policy is agnostic to it.
   */
  public AbstractShortcut getShortcut();
  
  /**
   * <br>
   * Returns the badge to show on the tice icon
   *
   * @param mbr Member
   * @param request Current request
   * @param ses Current session
   * @return Badge object if one should be displayed or null
   * 
   */
  public ApplicationMenuBadge getApplicationMenuBadge(Member mbr, HttpServletRequest request, HttpSession ses);

  /**
   * <br>
   * Should we display the shortcut to this user.
   * Should be called from JSPs where check was made that shortcut should have been displayed
   * but conjugated with this more fine grain management.
   *
   * @param shortcut the shortcut to show
   * @param mbr The member viewing the shortcut
   * @return True if should be displayed
   */
  public boolean showShortcut(AbstractShortcut shortcut, Member mbr);
}
