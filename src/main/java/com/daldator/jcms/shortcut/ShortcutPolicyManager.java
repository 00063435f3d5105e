/*
 * Answers shortcut questions by polling the policy filters returned by getPolicyFilters() in
 * order, through one eagerly built shared instance. The lookup methods take the first non-null
 * answer and stop there, while showShortcut lets any single filter hide a shortcut. In those three
 * methods, a filter that throws is passed to handleException and the loop moves on to the next
 * filter. Badge aggregation instead runs each installed application's filter as a separate
 * CompletableFuture on the common fork-join pool, waits for all of them, then sums the counts and
 * keeps the highest level.
 */
package com.daldator.jcms.shortcut;

import com.daldator.jcms.Member;
import com.daldator.jcms.application.ApplicationManager;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.policy.AbstractPolicyManager;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ShortcutPolicyManager extends AbstractPolicyManager<ShortcutPolicyFilter> {

  public static final String REVISION = "$Revision: 135543 $";

  /**
   * Created when the class loads, so every getInstance call returns this same object and its
   * filter list.
   */
  private static final ShortcutPolicyManager SINGLETON = new ShortcutPolicyManager();

  public static ShortcutPolicyManager getInstance() {
    return SINGLETON;
  }

  @Override
  protected String getStatusXmlTagName() {
    // Element name this manager supplies to the base class through its hook.
    return "shortcut-policy-filter";
  }

  /**
   * First filter with a non-null answer wins and later filters are not asked. With filters A
   * returning null and B returning info, B's info is returned and C is skipped. The result is null
   * if the list is empty or every filter returns null or throws.
   */
  public ShortcutInfo getShortcutInfo(AbstractShortcut sc, Member member) {
    ShortcutInfo sInfo = null;
    
    for (ShortcutPolicyFilter f : getPolicyFilters()) {
      try {
        ShortcutInfo tmp_sInfo = f.getShortcutInfo(sc, member);
        if (tmp_sInfo == null) continue;
        sInfo = tmp_sInfo;
        break;
      } catch (Exception ex) {
        // A failing filter counts as having no answer, so a later filter can still supply one.
        handleException(ex, f);
      }
    }

    return sInfo;
  }

  /**
   * Same first-non-null walk as getShortcutInfo, but without a member.
   */
  public String getShortcutInfoAsync(AbstractShortcut sc) {
    String shortcutInfoAsync = null;
    for (ShortcutPolicyFilter f : getPolicyFilters()) {
      try {
        String tmpShortcutInfoAsync = f.getShortcutInfoAsync(sc);
        if (tmpShortcutInfoAsync == null) continue;
        shortcutInfoAsync = tmpShortcutInfoAsync;
        break;
      } catch (Exception ex) {
        handleException(ex, f);
      }
    }
    return shortcutInfoAsync;
  }

  /**
   * Every filter must allow the shortcut; the first false hides it at once. A filter that throws
   * is treated as not objecting, and an empty filter list shows everything.
   */
  public boolean showShortcut(AbstractShortcut sc, Member member) {
    for (ShortcutPolicyFilter f : getPolicyFilters()) {
      try {
        if (!f.showShortcut(sc, member)) {
          return false;
        }
      } catch (Exception ex) {
        handleException(ex, f);
      }
    }

    return true;
  }

  /**
   * Returns an aggregated badge from all the ShortcutPolicyFilter.
   * @param member The logged member to output the badge
   * @return the aggregated badge level info
   */
  public ApplicationMenuBadge getApplicationMenuBadge(Member member, HttpServletRequest request, HttpSession session) {
    // compute the badge of each app
    List<CompletableFuture<ApplicationMenuBadge>> badges = getPolicyFilters()
        .stream()
        .filter(f -> ApplicationManager.getInstance().isApplicationInstalled(f.getShortcut(), member))
        .map(f -> CompletableFuture.supplyAsync(
            () -> {
              // getSession and the closeSession in finally run on the same worker thread, so the
              // pair is balanced even when the filter throws.
              HibernateUtil.getSession();
              try {
                // Exceptions here bypass handleException; they make the join below throw a
                // CompletionException.
                ApplicationMenuBadge badge = f.getApplicationMenuBadge(member, request, session);
                if(badge == null) {
                  // Falls back to the member-only overload when the request-aware one gives
                  // nothing.
                  badge = f.getApplicationMenuBadge(member);
                }
                return badge;
              } finally {
                HibernateUtil.closeSession();
              }
            }
            )
            )
        .collect(Collectors.toList());

    // wait for all future and get badges
    List<ApplicationMenuBadge> completedBadgeFutures = badges.stream().map(CompletableFuture::join).collect(Collectors.toList());

    // Counts are added to whatever this new badge starts with, so badges of 2 and 3 add 5.
    ApplicationMenuBadge aggregatedApplicationMenuBadge = new ApplicationMenuBadge();
    // aggregate badges
    completedBadgeFutures.stream().forEach(badge -> {
      // Filters that produced no badge add nothing to the count or level.
      if (badge == null) {
        return;
      }
      aggregatedApplicationMenuBadge.setBadgeCount(aggregatedApplicationMenuBadge.getBadgeCount() + badge.getBadgeCount());

      // override global badge by app with a greater level
      BadgeLevel newBadgeLevel = badge.getBadgeLevel().isGreaterThan(aggregatedApplicationMenuBadge.getBadgeLevel()) ? badge.getBadgeLevel(): aggregatedApplicationMenuBadge.getBadgeLevel();

      // Keeps the higher of the two levels; on a tie the current level stays.
      aggregatedApplicationMenuBadge.setBadgeLevel(newBadgeLevel);
    });

    // A zero total yields null, so a set level alone does not produce a badge.
    return aggregatedApplicationMenuBadge.getBadgeCount() == 0? null : aggregatedApplicationMenuBadge;
  }

}
