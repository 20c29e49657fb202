/*
 * Tests AggregatedStats built over a StatsAggregator: its size estimate, merging, emptiness check,
 * row counts and conversion into PredictionStats. Each test makes fresh aggregators through the
 * stats helper, so no state is shared between tests.
 */
package com.dorralin.mlops.common.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorralin.mlops.common.metrics.predictionStats.NumericStatistics;
import com.dorralin.mlops.common.metrics.predictionStats.PredictionStats;
import com.dorralin.mlops.stats.FeatureType;
import com.dorralin.mlops.stats.StatsAggregator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AggregatedStatsTest {

  private static final List<Object> TEN_VALUES = List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9);

  /**
   * Runs one aggregate call with both trailing integer arguments null and wraps the aggregator
   * under fixed deployment and model ids.
   */
  private static AggregatedStats stats(Map<String, List<Object>> features, Map<String, FeatureType> types,
      Map<String, List<Double>> predictions) throws Exception {
    StatsAggregator aggregator = new StatsAggregator();
    aggregator.aggregate(features, types, predictions, null, null);
    return new AggregatedStats("deployment", "model", aggregator);
  }

  @Test
  void estimateSizeFollowsEntriesAndBuckets() throws Exception {
    AggregatedStats numeric = stats(Map.of("a", TEN_VALUES, "b", TEN_VALUES, "c", TEN_VALUES),
        Map.of("a", FeatureType.NUMERIC, "b", FeatureType.NUMERIC, "c", FeatureType.NUMERIC), Map.of());
    // The expected sizes are pinned for three numeric features of ten values each and one
    // categorical feature of six rows with five distinct labels; a change to how AggregatedStats
    // estimates size must update both.
    assertEquals(480, numeric.getEstimateSize());
    AggregatedStats categorical = stats(Map.of("c", List.of("a", "b", "c", "d", "e", "a")),
        Map.of("c", FeatureType.CATEGORY), Map.of());
    assertEquals(104, categorical.getEstimateSize());
  }

  @Test
  void mergeFoldsInKnownAndNewNamesAndSkipsNullMaps() throws Exception {
    AggregatedStats target = stats(Map.of("x", List.of(1, 2)), Map.of("x", FeatureType.NUMERIC), Map.of("p", List.of(0.1, 0.2)));
    AggregatedStats source = stats(Map.of("x", List.of(3), "y", List.of(4)),
        Map.of("x", FeatureType.NUMERIC, "y", FeatureType.NUMERIC), Map.of());
    // The merged-in stats carry only a numeric map, so their null prediction and categorical maps
    // must be skipped rather than clear the target's; p keeps its count of 2.
    target.merge(new AggregatedStats.AggregatedStatsBuilder().setNumericAggregateMap(source.getNumericAggregateMap()).build());
    // x exists on both sides and merges: count 2 + 1 = 3 and max of 2 and 3 = 3.0; y exists only
    // in the source and is added with its count of 1.
    assertEquals(3, target.getNumericAggregateMap().get("x").count);
    assertEquals(3.0, target.getNumericAggregateMap().get("x").max);
    assertEquals(1, target.getNumericAggregateMap().get("y").count);
    assertEquals(2, target.getPredictionAggregateMap().get("p").count);
  }

  @Test
  void isEmptyOnlyWithoutAnyAggregate() throws Exception {
    // With no features and no predictions the stats are empty; one prediction class with a single
    // value makes them non-empty.
    assertTrue(stats(Map.of(), Map.of(), Map.of()).isEmpty());
    assertFalse(stats(Map.of(), Map.of(), Map.of("p", List.of(0.5))).isEmpty());
  }

  @Test
  void rowCountsIncludeMissingValues() throws Exception {
    AggregatedStats numeric = stats(Map.of("x", Arrays.asList(1, null, "n/a")), Map.of("x", FeatureType.NUMERIC),
        Map.of("p", List.of(0.1, Double.NaN, 0.3)));
    // Row counts include missing entries: null and "n/a" in x and NaN in p still count, giving 3
    // each, and the empty category in c still counts as a row.
    assertEquals(3, numeric.getNumPredictions());
    assertEquals(3, numeric.getNumRowPerFeature());
    AggregatedStats categorical = stats(Map.of("c", Arrays.asList("a", "")), Map.of("c", FeatureType.CATEGORY), Map.of());
    assertEquals(2, categorical.getNumRowPerFeature());
    assertEquals(0, categorical.getNumPredictions());
  }

  @Test
  void convertToPredictionStatsComputesMeanAndStandardDeviation() throws Exception {
    PredictionStats one = stats(Map.of("x", List.of(2, 4)), Map.of("x", FeatureType.NUMERIC),
        Map.of("p", List.of(1.0, 2.0))).convertToPredictionStats("deployment", "model");
    assertNull(one.getClassNames());
    NumericStatistics x = one.getFeatures().getNumericStatistics().get("x");
    // x = [2, 4] gives mean 6 / 2 = 3.0 and population variance (4 + 16) / 2 - 9 = 1, so standard
    // deviation 1.0; p = [1.0, 2.0] gives mean 1.5. With one class getClassNames is null, with two
    // it lists both.
    assertEquals(3.0, x.getMean());
    assertEquals(1.0, x.getStandardDeviation());
    assertEquals(1.5, one.getPredictions().getClassStatistics().get("p").getMean());
    PredictionStats two = stats(Map.of(), Map.of(), Map.of("yes", List.of(0.7), "no", List.of(0.3)))
        .convertToPredictionStats("deployment", "model");
    assertEquals(2, two.getClassNames().size());
    assertEquals("model", two.getModelId());
  }

  @Test
  void builderMadeStatsWithUnsetMapsConvert() {
    // Only the model id is set, so every aggregate map is null; conversion still yields empty
    // statistics maps because StatsAggregationUtils treats a null map as empty.
    PredictionStats stats = new AggregatedStats.AggregatedStatsBuilder().setModelId("model").build()
        .convertToPredictionStats("deployment", "model");
    assertTrue(stats.getPredictions().getClassStatistics().isEmpty());
    assertTrue(stats.getFeatures().getNumericStatistics().isEmpty());
    assertTrue(stats.getFeatures().getCategoricalStatistics().isEmpty());
  }
}
