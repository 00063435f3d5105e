package com.daldator.jcms.search;

import com.daldator.jcms.Category;
import com.daldator.jcms.Publication;
import com.daldator.jcms.QueryResultSet;
import com.daldator.jcms.handler.QueryHandler;

/**
 * Usuable in <code>hook.cat-search-engine.scoring.class</code> channel
 * property
 *
 */
public class LuceneCategorySearchEngineScoring {

  public LuceneCategorySearchEngineScoring() {
  }

  /**
   * @param handler
   * @param results
   * @param category
   * @param categoryScore score of the matched category
   * @param topCategoryScore highest score among matched categories
   * @param publication current score publication
   * @param publicationScore current score of publication
   * @param resultMaxScore highest score of the query results
   * @param isNew
   * @return new score of following publication, according to the
   *         score of the category
   */
  public float getPublicationNewScore(final QueryHandler handler,
                                      final QueryResultSet results,
                                      final Category category,
                                      final float categoryScore,
                                      final float topCategoryScore,
                                      final Publication publication,
                                      final float publicationScore,
                                      final float resultMaxScore,
                                      final boolean isNew) {
    if (isNew) {
      // A newly added publication gets the category's share of the top category score, scaled to
      // the result maximum. Example: 2 / 4 × 10 = 5.
      return categoryScore / topCategoryScore * resultMaxScore;
    }

    // Here 2^d = 2 × (1 + max − current), so the bonus is categoryScore / (2 × (1 + max −
    // current)). Example: max 10, current 3 gives a bonus of categoryScore / 16. The result is
    // never below resultMaxScore.
    double d = 1 + Math.log(1.0f + resultMaxScore - publicationScore) / Math.log(2);
    return (float) (Math.max(resultMaxScore, publicationScore) + categoryScore * (1 / Math.pow(2, d)));
  }
}
