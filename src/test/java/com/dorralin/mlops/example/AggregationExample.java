/*
 * Shows the whole path: two StatsAggregator batches over the same three features and two
 * prediction classes are each wrapped in AggregatedStats, the second is merged into the first, and
 * the result is converted to PredictionStats whose counts and statistics are printed.
 */
package com.dorralin.mlops.example;

import com.dorralin.mlops.common.metrics.AggregatedStats;
import com.dorralin.mlops.common.metrics.predictionStats.PredictionStats;
import com.dorralin.mlops.stats.FeatureType;
import com.dorralin.mlops.stats.StatsAggregator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Aggregates two batches, merges them and prints the resulting prediction statistics.
 */
public class AggregationExample {

    public static void main(String[] args) throws Exception {
        Map<String, FeatureType> featureTypes = Map.of(
                "age", FeatureType.NUMERIC, "colour", FeatureType.CATEGORY, "review", FeatureType.TEXT_WORDS);

        StatsAggregator firstBatch = new StatsAggregator();
        // The string "45" is parsed as a number for the NUMERIC age feature, so this batch holds
        // three age values.
        firstBatch.aggregate(Map.of(
                "age", List.of(31, "45", 27),
                "colour", List.of("red", "blue", "red"),
                "review", List.of("Great value", "too small", "great fit")),
                featureTypes, Map.of("yes", List.of(0.9, 0.2, 0.6), "no", List.of(0.1, 0.8, 0.4)), 10, null);

        StatsAggregator secondBatch = new StatsAggregator();
        // The null age and the empty colour count as missing, not as values.
        secondBatch.aggregate(Map.of(
                "age", Arrays.asList(52, null),
                "colour", Arrays.asList("green", ""),
                "review", List.of("Not great", "fits well")),
                featureTypes, Map.of("yes", List.of(0.3, 0.7), "no", List.of(0.7, 0.3)), 10, null);

        AggregatedStats stats = new AggregatedStats("deployment-1", "model-1", firstBatch);
        stats.merge(new AggregatedStats("deployment-1", "model-1", secondBatch));
        System.out.println("Rows per feature: " + stats.getNumRowPerFeature() + ", predictions: " + stats.getNumPredictions());

        // After the merge, age holds 31, 45, 27 and 52: mean 155 / 4 = 38.75 and population
        // standard deviation sqrt(6419 / 4 - 38.75²) ≈ 10.16. Class yes holds five probabilities
        // with mean 2.7 / 5 = 0.54 and standard deviation about 0.258.
        PredictionStats predictionStats = stats.convertToPredictionStats("deployment-1", "model-1");
        // Map.of has no fixed iteration order, so the order of class names and of printed
        // statistics can differ between runs.
        System.out.println("Classes: " + predictionStats.getClassNames());
        predictionStats.getPredictions().getClassStatistics().forEach((className, s) ->
                System.out.printf("Prediction %s: count=%d mean=%.3f std=%.3f%n", className, s.getCount(), s.getMean(), s.getStandardDeviation()));
        predictionStats.getFeatures().getNumericStatistics().forEach((name, s) ->
                System.out.printf("Feature %s: count=%d missing=%d min=%.1f max=%.1f mean=%.2f std=%.2f%n",
                        name, s.getCount(), s.getMissingCount(), s.getMin(), s.getMax(), s.getMean(), s.getStandardDeviation()));
        predictionStats.getFeatures().getCategoricalStatistics().forEach((name, s) ->
                System.out.printf("Feature %s: count=%d missing=%d counts=%s words=%s%n",
                        name, s.getCount(), s.getMissingCount(), s.getCategoryCounts(), s.getTextWordCount()));
    }
}
