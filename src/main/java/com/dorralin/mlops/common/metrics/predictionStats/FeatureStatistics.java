/*
 * Holds feature statistics as two maps keyed by feature name, one numeric and one for categorical
 * or text features. StatsAggregationUtils.buildFeatureStatistics always passes two new
 * LinkedHashMaps, empty rather than null when it has no aggregates.
 */
package com.dorralin.mlops.common.metrics.predictionStats;

import java.util.Map;

/**
 * Statistics of the features, by feature name.
 */
public class FeatureStatistics {

  private final Map<String, NumericStatistics> numericStatistics;
  private final Map<String, CategoricalStatistics> categoricalStatistics;

  public FeatureStatistics(Map<String, NumericStatistics> numericStatistics,
      Map<String, CategoricalStatistics> categoricalStatistics) {
    // Both maps are kept by reference, not copied, so later changes to them show through the
    // getters.
    this.numericStatistics = numericStatistics;
    this.categoricalStatistics = categoricalStatistics;
  }

  public Map<String, NumericStatistics> getNumericStatistics() {
    return numericStatistics;
  }

  /**
   * @return the statistics of categorical and text features
   */
  public Map<String, CategoricalStatistics> getCategoricalStatistics() {
    return categoricalStatistics;
  }
}
