package custom;

import com.daldator.jcms.AudienceRights;
import com.daldator.jcms.AudiencedPublication;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;

/**
 * The site's audience rights policy. Publication asks it whether a publication is audienced and,
 * when audience rights are enabled, whether a member of the audience may read it.
 */
public class RightPolicy {

  /**
   * A publication is audienced when its type is marked with {@link AudiencedPublication}.
   */
  public static boolean isAudienced(Publication pub) {
    return pub instanceof AudiencedPublication;
  }

  /**
   * Restricts the read right of an audienced publication to the members of its audience: the
   * member's categories must meet the publication's categories on every audience axis.
   *
   * @param canBeReadBy the read right given by the publication's own rights
   * @param pub the audienced publication
   * @param member the reader, may be null
   * @param includeGroup whether group rights were included in canBeReadBy
   * @return the read right once the audience is checked
   */
  public static boolean checkAudienceRights(boolean canBeReadBy, Publication pub, Member member, boolean includeGroup) {
    if (!canBeReadBy) {
      return false;
    }
    return AudienceRights.getInstance().checkRights(pub, member);
  }
}
