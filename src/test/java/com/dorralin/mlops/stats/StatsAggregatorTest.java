/*
 * Tests StatsAggregator for each feature type, prediction classes across calls, date conversion
 * and input checks, plus the bounding and merging of CentroidHistogram. Where a test calls
 * aggregate more than once, the later call folds into the aggregates kept from the earlier one.
 */
package com.dorralin.mlops.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorralin.mlops.stats.exceptions.StatsAggregationException;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import tech.tablesaw.api.DoubleColumn;

class StatsAggregatorTest {

    /**
     * Arrays.asList allows the null entries several tests need; List.of would throw on them.
     */
    private static Map<String, List<Object>> features(String name, Object... values) {
        return Map.of(name, Arrays.asList(values));
    }

    private static List<Integer> bucketCounts(NumericAggregate aggregate) {
        return aggregate.histogram.getBucketList().stream().map(CentroidHistogram.Bucket::getCount).collect(Collectors.toList());
    }

    @Test
    void numericFeatureParsesValuesAndCountsMissing() throws Exception {
        StatsAggregator aggregator = new StatsAggregator();
        aggregator.aggregate(features("x", 1, 2.5, "3", "true", "false", "nan", "abc", null),
                Map.of("x", FeatureType.NUMERIC), null, null, null);
        NumericAggregate x = aggregator.getFeaturesNumericAggregates().get("x");
        // Counted values are 1, 2.5, 3, true as 1 and false as 0: sum 7.5, sum of squares 1 + 6.25
        // + 9 + 1 + 0 = 17.25, min 0, max 3; "nan", "abc" and null are missing. Centroids 0, 1,
        // 2.5, 3 give bucket counts 1, 2, 1, 1 as both 1s share a bucket.
        assertEquals(5, x.count);
        assertEquals(3, x.missingCount);
        assertEquals(0.0, x.min);
        assertEquals(3.0, x.max);
        assertEquals(7.5, x.sum);
        assertEquals(17.25, x.sumOfSquares);
        assertEquals(List.of(1, 2, 1, 1), bucketCounts(x));
    }

    @Test
    void categoricalFeatureTreatsEmptyAndNullAsMissingAndKeepsTheTopCategories() throws Exception {
        StatsAggregator aggregator = new StatsAggregator();
        aggregator.aggregate(features("c", "a", "b", "a", "", null), Map.of("c", FeatureType.CATEGORY), null, null, null);
        CategoricalAggregate c = aggregator.getFeaturesCategoricalAggregates().get("c");
        // The empty string and null are both missing, leaving three counted rows; a CATEGORY
        // feature keeps textWordCount null.
        assertEquals(3, c.count);
        assertEquals(2, c.missingCount);
        assertEquals(Map.of("a", 2, "b", 1), c.categoryCounts);
        assertNull(c.textWordCount);

        StatsAggregator capped = new StatsAggregator();
        // With a cap of 2 in the last argument, counts a:2, b:1, c:1 are cut to a and b.
        capped.aggregate(features("c", "b", "a", "c", "a"), Map.of("c", FeatureType.CATEGORY), null, null, 2);
        assertEquals(Map.of("a", 2, "b", 1), capped.getFeaturesCategoricalAggregates().get("c").categoryCounts);
        // The c:2 of this call joins the kept a:2 and b:1 and the cap applies again; c's dropped
        // earlier count is not remembered, so it ends at 2, not 3.
        capped.aggregate(features("c", "c", "c"), Map.of("c", FeatureType.CATEGORY), null, null, 2);
        assertEquals(Map.of("a", 2, "c", 2), capped.getFeaturesCategoricalAggregates().get("c").categoryCounts);
    }

    @Test
    void textFeaturesCountEachTokenOnceARow() throws Exception {
        StatsAggregator aggregator = new StatsAggregator();
        Map<String, List<Object>> features = Map.of(
                "words", Arrays.asList("To be or not to be", "Item 42 to", null),
                "chars", Arrays.asList("Ab1", "aa", ""));
        aggregator.aggregate(features, Map.of("words", FeatureType.TEXT_WORDS, "chars", FeatureType.TEXT_CHARS), null, null, null);
        CategoricalAggregate words = aggregator.getFeaturesCategoricalAggregates().get("words");
        // Tokens are lowercased and counted once per row, so "to" counts 2 over two rows though it
        // appears twice in the first, and "42" is not kept; textWordCount sums distinct tokens per
        // row, 4 + 2 = 6, and the null row is missing.
        assertEquals(Map.of("to", 2, "be", 1, "or", 1, "not", 1, "item", 1), words.categoryCounts);
        assertEquals(6, words.textWordCount);
        assertEquals(2, words.count);
        assertEquals(1, words.missingCount);
        CategoricalAggregate chars = aggregator.getFeaturesCategoricalAggregates().get("chars");
        // "Ab1" gives a and b, "aa" gives a once, so 2 + 1 = 3.
        assertEquals(Map.of("a", 2, "b", 1), chars.categoryCounts);
        assertEquals(3, chars.textWordCount);
    }

    @Test
    void predictionsKeepFirstSeenOrderAndMergeOverCalls() throws Exception {
        StatsAggregator aggregator = new StatsAggregator();
        // LinkedHashMap fixes the input order, so the expected order is first seen across calls:
        // yes and no, then maybe.
        Map<String, List<Double>> first = new LinkedHashMap<>();
        first.put("yes", List.of(0.2, 0.8));
        first.put("no", List.of(0.8, 0.2));
        aggregator.aggregate(Map.of(), Map.of(), first, null, null);
        Map<String, List<Double>> second = new LinkedHashMap<>();
        second.put("maybe", List.of(0.5, 0.5));
        second.put("yes", List.of(0.9, 0.1));
        aggregator.aggregate(Map.of(), Map.of(), second, null, null);
        assertEquals(List.of("yes", "no", "maybe"), aggregator.getPredictionClassNamesList());
        NumericAggregate yes = aggregator.getPredictionsAggregates().get("yes");
        // yes merges 0.2, 0.8, 0.9, 0.1: count 4, min 0.1, max 0.9; the sum needs a tolerance
        // because the double additions need not give exactly 2.0.
        assertEquals(4, yes.count);
        assertEquals(0.1, yes.min);
        assertEquals(0.9, yes.max);
        assertEquals(2.0, yes.sum, 1e-9);
    }

    @Test
    void dateFeatureWithFormatIsAggregatedAsEpochSeconds() throws Exception {
        StatsAggregator aggregator = new StatsAggregator();
        // The six-argument form adds feature formats; with a pattern the DATE feature becomes
        // NUMERIC epoch seconds in UTC, and the empty and unparsable values become NaN and count
        // as missing.
        aggregator.aggregate(features("d", "2024-01-02", "", "bad"), Map.of("d", FeatureType.DATE), null, null, null,
                Map.of("d", "yyyy-MM-dd"));
        NumericAggregate d = aggregator.getFeaturesNumericAggregates().get("d");
        assertEquals(1, d.count);
        assertEquals(2, d.missingCount);
        assertEquals(1704153600.0, d.min);
    }

    @Test
    void featuresWithoutTypeOrDateFormatAreSkipped() throws Exception {
        StatsAggregator aggregator = new StatsAggregator();
        // Without a format d stays DATE and is not aggregated, and untyped has no type, so neither
        // map gets an aggregate.
        aggregator.aggregate(Map.of("untyped", List.of(1), "d", List.of("2024-01-02")), Map.of("d", FeatureType.DATE), null, null, null);
        assertTrue(aggregator.getFeaturesNumericAggregates().isEmpty());
        assertTrue(aggregator.getFeaturesCategoricalAggregates().isEmpty());
    }

    @Test
    void invalidInputIsRejected() {
        StatsAggregator aggregator = new StatsAggregator();
        Map<String, FeatureType> types = Map.of("x", FeatureType.NUMERIC);
        Map<String, List<Double>> predictions = Map.of("p", List.of(0.5));
        // Each call fails for one reason: 2 feature values against 1 prediction, a null
        // prediction, 0 as the fourth argument, -1 as the fifth; none leaves prediction aggregates
        // behind.
        assertThrows(StatsAggregationException.class,
                () -> aggregator.aggregate(features("x", 1, 2), types, predictions, null, null));
        assertThrows(StatsAggregationException.class,
                () -> aggregator.aggregate(Map.of(), types, Map.of("p", Arrays.asList(0.5, null)), null, null));
        assertThrows(StatsAggregationException.class,
                () -> aggregator.aggregate(features("x", 1), types, predictions, 0, null));
        assertThrows(StatsAggregationException.class,
                () -> aggregator.aggregate(features("x", 1), types, predictions, null, -1));
        assertTrue(aggregator.getPredictionsAggregates().isEmpty());
    }

    @Test
    void badDateFormatThrowsAfterPredictionsAreKept() {
        StatsAggregator aggregator = new StatsAggregator();
        // 'q' is not a SimpleDateFormat pattern letter, so the format is rejected and the message
        // names the feature.
        StatsAggregationException e = assertThrows(StatsAggregationException.class,
                () -> aggregator.aggregate(features("d", "2024-01-02"), Map.of("d", FeatureType.DATE),
                        Map.of("p", List.of(0.5)), null, null, Map.of("d", "yyyy-qq")));
        assertTrue(e.getMessage().contains("d"));
        // Unlike the rejections above, predictions are aggregated before the date conversion
        // fails, so p keeps its count of 1.
        assertEquals(1, aggregator.getPredictionsAggregates().get("p").count);
    }

    @Test
    void histogramKeepsItsBoundAndMergesWithoutChangingEitherSide() {
        CentroidHistogram first = new CentroidHistogram(2);
        // With two buckets, pushing 1, 9, 10 joins the closest pair, 9 and 10 (gap 1 against 8),
        // into 9.5 with count 2.
        first.push(DoubleColumn.create("v", 1, 9, 10));
        List<CentroidHistogram.Bucket> buckets = first.getBucketList();
        assertEquals(List.of(1.0, 9.5), buckets.stream().map(CentroidHistogram.Bucket::getCentroid).collect(Collectors.toList()));
        assertEquals(2, buckets.get(1).getCount());
        CentroidHistogram second = new CentroidHistogram(2);
        second.push(DoubleColumn.create("v", 10, 20));
        // The merge copies [1:1, 9.5:2], adds 10 and joins it with 9.5 into 29/3 with count 3,
        // then adds 20 and joins the now-closest 1 and 29/3 into (1 + 29) / 4 = 7.5 with count 4.
        List<CentroidHistogram.Bucket> merged = first.merge(second).getBucketList();
        assertEquals(7.5, merged.get(0).getCentroid());
        assertEquals(4, merged.get(0).getCount());
        assertEquals(20.0, merged.get(1).getCentroid());
        // first is unchanged: two buckets still holding three values.
        assertEquals(2, first.getBucketList().size());
        assertEquals(3, first.getBucketList().stream().mapToInt(CentroidHistogram.Bucket::getCount).sum());
    }

    @Test
    void mergeWithAllMissingBatchKeepsMinMaxAndSums() throws Exception {
        StatsAggregator aggregator = new StatsAggregator();
        Map<String, FeatureType> types = Map.of("x", FeatureType.NUMERIC);
        // This call has only missing values, so x starts with count 0 and NaN min and max; the
        // next merge takes the other side's min and max instead of NaN, giving min 1, max 5, sum
        // 6, sum of squares 1 + 25 = 26, and the missing count 2 carries over.
        aggregator.aggregate(features("x", "nan", "abc"), types, null, null, null);
        aggregator.aggregate(features("x", 1, 5), types, null, null, null);
        NumericAggregate x = aggregator.getFeaturesNumericAggregates().get("x");
        assertEquals(2, x.count);
        assertEquals(2, x.missingCount);
        assertEquals(1.0, x.min);
        assertEquals(5.0, x.max);
        assertEquals(6.0, x.sum);
        assertEquals(26.0, x.sumOfSquares);
    }
}
