package custom;

import com.daldator.jcms.policy.BasicWizardPolicyFilter;

/**
 * The site's wizard policy filter, that the Channel creates and registers at start. It keeps the
 * behaviour of the pass-through filter: no wizard is blocked and category names keep their value.
 */
public class CustomWizardPolicyFilter extends BasicWizardPolicyFilter {
}
