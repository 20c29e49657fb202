package com.dorralin.mlops.common.metrics;

import com.dorralin.mlops.common.metrics.predictionStats.CategoricalStatistics;
import com.dorralin.mlops.common.metrics.predictionStats.FeatureStatistics;
import com.dorralin.mlops.common.metrics.predictionStats.NumericStatistics;
import com.dorralin.mlops.common.metrics.predictionStats.PredictionStatistics;
import com.dorralin.mlops.stats.CategoricalAggregate;
import com.dorralin.mlops.stats.NumericAggregate;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Turns aggregates into the statistics of a PredictionStats. A null map gives empty statistics.
 */
public final class StatsAggregationUtils {

  private StatsAggregationUtils() {
  }

  /**
   * @param predictionAggregateMap aggregates by prediction class name
   * @return the statistics of each class, in the map's order
   */
  public static PredictionStatistics buildPredictionStatistics(Map<String, NumericAggregate> predictionAggregateMap) {
    return new PredictionStatistics(buildNumericStatistics(predictionAggregateMap));
  }

  /**
   * @param numericAggregateMap aggregates by numeric feature name
   * @param categoricalAggregateMap aggregates by categorical or text feature name
   * @return the statistics of each feature
   */
  public static FeatureStatistics buildFeatureStatistics(Map<String, NumericAggregate> numericAggregateMap,
      Map<String, CategoricalAggregate> categoricalAggregateMap) {
    Map<String, CategoricalStatistics> categoricalStatistics = new LinkedHashMap<>();
    if (categoricalAggregateMap != null) {
      categoricalAggregateMap.forEach((name, aggregate) -> categoricalStatistics.put(name,
          new CategoricalStatistics(aggregate.count, aggregate.missingCount, aggregate.categoryCounts, aggregate.textWordCount)));
    }
    return new FeatureStatistics(buildNumericStatistics(numericAggregateMap), categoricalStatistics);
  }

  private static Map<String, NumericStatistics> buildNumericStatistics(Map<String, NumericAggregate> aggregateMap) {
    Map<String, NumericStatistics> statistics = new LinkedHashMap<>();
    if (aggregateMap != null) {
      aggregateMap.forEach((name, aggregate) -> {
        // Population standard deviation from the sums; rounding must not make the variance negative.
        double mean = aggregate.count == 0 ? Double.NaN : aggregate.sum / aggregate.count;
        double variance = Math.max(0.0, aggregate.sumOfSquares / aggregate.count - mean * mean);
        statistics.put(name, new NumericStatistics(aggregate.count, aggregate.missingCount, aggregate.min,
            aggregate.max, mean, Math.sqrt(variance), aggregate.histogram.getBucketList()));
      });
    }
    return statistics;
  }
}
