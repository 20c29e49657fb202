/*
 * Accumulates summary statistics for features and predictions over one or more aggregate calls,
 * keeping the results in three maps owned by the instance. Numeric features and each prediction
 * class become NumericAggregate values (counts, min, max, sum, sum of squares and a centroid
 * histogram); category and text features become CategoricalAggregate values with per-category
 * counts. The public aggregate method validates input, fills in defaults, aggregates predictions,
 * then converts features through TypeConversion and dispatches on each feature's type. Each new
 * result is merged into any aggregate already stored under the same name, so repeated calls add
 * up.
 */
package com.dorralin.mlops.stats;

import com.dorralin.mlops.stats.exceptions.StatsAggregationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.DoublePredicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.tablesaw.api.DoubleColumn;
import tech.tablesaw.api.Row;
import tech.tablesaw.api.StringColumn;
import tech.tablesaw.api.Table;

public class StatsAggregator {
    private static Logger logger = LoggerFactory.getLogger(StatsAggregator.class);

    private Map<String, NumericAggregate> featuresNumericAggregates = new HashMap<>();
    private Map<String, CategoricalAggregate> featuresCategoricalAggregates = new HashMap<>();
    /**
     * Linked so that class names keep the order in which they were first seen, which
     * getPredictionClassNamesList reports.
     */
    private Map<String, NumericAggregate> predictionsAggregatesMap = new LinkedHashMap<>();

    /**
     * Returns a new list, so changing it does not change the map, but its order follows the map's
     * insertion order.
     */
    public List<String> getPredictionClassNamesList() {
        return new ArrayList<>(predictionsAggregatesMap.keySet());
    }

    private NumericAggregate aggregateNumericalFeature(List<Double> values, int histogramBinCount) {
        DoubleColumn column = DoubleColumn.create("value", values);
        return aggregateNumericalFeature(column, histogramBinCount);
    }

    /**
     * Missing values in a DoubleColumn are NaN, so count excludes them and only non-NaN values are
     * pushed into the histogram; for [1.0, NaN, 3.0] missingCount is 1, count is 2 and the
     * histogram receives 1.0 and 3.0.
     */
    private NumericAggregate aggregateNumericalFeature(DoubleColumn column, int histogramBinCount) {
        NumericAggregate ng = new NumericAggregate();
        ng.missingCount = column.countMissing();
        ng.count = column.size() - ng.missingCount;
        ng.max = column.max();
        ng.sumOfSquares = column.sumOfSquares();
        ng.min = column.min();
        ng.sum = column.sum();
        ng.histogram = new CentroidHistogram(histogramBinCount);
        ng.histogram.push(column.filter((DoublePredicate) x->!Double.isNaN(x)));
        return ng;
    }

    private CategoricalAggregate aggregateCategoricalFeature(List<String> values) {
        StringColumn column = StringColumn.create("category", values);
        return aggregateCategoricalFeature(column);
    }

    /**
     * Tablesaw stores a missing string as the empty string, so empty values are counted as missing
     * and filtered out before counting categories; for ["a", "", "a", "b"] this gives missingCount
     * 1, count 3 and categoryCounts {a=2, b=1}. textWordCount stays null for plain categorical
     * features.
     */
    private CategoricalAggregate aggregateCategoricalFeature(StringColumn column) {
        CategoricalAggregate cg = new CategoricalAggregate();
        cg.missingCount = column.countMissing();
        cg.count = column.size() - cg.missingCount;
        cg.textWordCount = null;
        StringColumn filtered = column.filter(x -> !x.isEmpty());
        Table countByCategory = filtered.countByCategory();
        for (Row row : countByCategory) {
            String category = row.getString("Category");
            int count = row.getInt("Count");
            cg.categoryCounts.put(category, count);
        }
        return cg;
    }

    /**
     * Nulls become empty strings, digits are removed and text is lowercased before counting, so a
     * value made only of digits also ends up empty and is counted as missing. Each row adds each
     * distinct token once, so categoryCounts is the number of rows containing a token rather than
     * its total occurrences: "Hi hi 2x" becomes "hi hi x" and adds hi and x once each.
     */
    private CategoricalAggregate aggregateTextStatsFeature(List <Object> objList, FeatureType featureType) {
        List<String> stringList = objList
                                    .stream()
                                    .map(e -> e == null ? "" : e)
                                    .map(String::valueOf)
                                    .map(s -> s.replaceAll("\\d","").toLowerCase())
                                    .collect(Collectors.toList());
        StringColumn textColumn = StringColumn.create("category",stringList);
        CategoricalAggregate cg = new CategoricalAggregate();
        cg.missingCount = textColumn.countMissing();
        cg.count = textColumn.size() - cg.missingCount;
        StringColumn words = StringColumn.create("category");
        stringList.forEach(sentence -> {
            final List<String> splitStr;
            // TEXT_WORDS splits on runs of non-word characters; TEXT_CHARS splits into single
            // characters. A leading separator yields an empty token, which the filter below drops.
            if (featureType == FeatureType.TEXT_WORDS) {
                splitStr = Arrays.asList(sentence.split("\\W+"));
            }else {
                splitStr = Arrays.asList(sentence.split(""));
            }
            HashSet<String> uniqueWords = new HashSet<>(splitStr);
            words.addAll(new ArrayList<String>(uniqueWords));
        });
        StringColumn filtered = words.filter(x -> !x.isEmpty());
        Table countByCategory = filtered.countByCategory();
        // textWordCount is the total of the per-row distinct tokens left after removing empty
        // ones.
        cg.textWordCount = filtered.size() - filtered.countMissing();
        for (Row row : countByCategory) {
            String category = row.getString("Category");
            int count = row.getInt("Count");
            cg.categoryCounts.put(category, count);
        }
        return cg;
    }

    /**
     * Each prediction class is aggregated separately and the merged result replaces the stored
     * one, so counts grow across calls.
     */
    private void aggregatePredictions(Map<String, List<Double>> predictionsMap, int histogramBinCount) {
        predictionsMap.forEach((className, predictions) -> {
            NumericAggregate aggregate = aggregateNumericalFeature(predictions, histogramBinCount);
            NumericAggregate current = predictionsAggregatesMap.get(className);
            NumericAggregate insert = current != null ? current.merge(aggregate) : aggregate;
            predictionsAggregatesMap.put(className, insert);
        });
    }

    /**
     * Iteration is driven by featureTypes, so a column in features without a type is ignored, and
     * a typed name that is absent or empty is skipped.
     */
    private void aggregateFeatures(Map<String, List<Object>> features, Map<String, FeatureType> featureTypes, int histogramBinCount, int distinctCategoryCount) {
        if (features.isEmpty()) {
            return;
        }

        featureTypes.forEach((featureName, featureType) -> {
            logger.debug("Iterating over: " + featureName + " of type: " + featureType);
            List<Object> objList = features.get(featureName);
            if (objList == null || objList.isEmpty()) {
                logger.debug("Skipping feature: " + featureName + " not in data");
                return;
            }
            switch (featureType) {
                case NUMERIC: {

                    List<Double> doubleList = convertToListOfDouble(objList);
                    updateNumericAggregate(featureName, aggregateNumericalFeature(doubleList, histogramBinCount));
                    break;
                }
                case CATEGORY: {
                    List<String> stringList = convertToListOfString(objList);
                    updateCategoricalAggregate(featureName, aggregateCategoricalFeature(stringList), distinctCategoryCount);
                    break;
                }
                case TEXT_WORDS:
                case TEXT_CHARS: {
                    updateCategoricalAggregate(featureName, aggregateTextStatsFeature(objList,featureType), distinctCategoryCount);
                    break;
                }
                // Any other feature type is only logged and contributes nothing.
                default:
                    logger.warn("Aggregation not implemented for " + featureType);
            }
        });
    }

    private void updateNumericAggregate(String featureName, NumericAggregate aggregate) {
        NumericAggregate current = featuresNumericAggregates.get(featureName);
        NumericAggregate insert = current != null ? current.merge(aggregate) : aggregate;
        featuresNumericAggregates.put(featureName, insert);
    }

    /**
     * Trimming happens after merging, so a category cut here loses its earlier counts; if it
     * returns in a later call it starts again from its new counts.
     */
    private void updateCategoricalAggregate(String featureName, CategoricalAggregate aggregate, int distinctCategoryCount) {
        CategoricalAggregate current = featuresCategoricalAggregates.get(featureName);
        CategoricalAggregate insert = current != null ? current.merge(aggregate) : aggregate;
        // Only the distinctCategoryCount most frequent categories are kept; ties keep the smaller name.
        if (insert.categoryCounts.size() > distinctCategoryCount) {
            // Example with a limit of 2: {a=5, b=3, c=3} keeps a and b. Collectors.toMap builds an
            // unordered map, so the sort only decides which entries survive, not their stored
            // order.
            insert.categoryCounts = insert.categoryCounts.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()))
                .limit(distinctCategoryCount)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        }
        featuresCategoricalAggregates.put(featureName, insert);
    }

    /**
     * Null becomes the empty string, which the StringColumn then counts as missing.
     */
    private List<String> convertToListOfString(List<Object> objList) {
        return objList.stream().map(e -> e == null ? "" : e)
            .map(String::valueOf).collect(Collectors.toList());
    }

    /**
     * Strings are parsed, numbers are widened, and any other object, including null or a Boolean
     * object, becomes NaN and is later counted as missing.
     */
    private List<Double> convertToListOfDouble(List<Object> objList) {
        return objList.stream().map(e -> {
            if (e instanceof String) {
                return parseStringToDouble((String)e);
            } else if (e instanceof Number) {
                return ((Number)e).doubleValue();
            } else {
                return Double.NaN;
            }
        }).collect(Collectors.toList());
    }

    /**
     * Only the exact lowercase "nan" is matched here, while "true" and "false" match in any case
     * and become 1.0 and 0.0; for example "TRUE" gives 1.0 and "abc" gives NaN.
     */
    private Double parseStringToDouble(String input) {
        // "nan", null and unparsable strings are treated as missing values
        if (input == null || input.equals("nan")) {
            return Double.NaN;
        } else if (input.equalsIgnoreCase("true")) {
            return 1.0;
        } else if (input.equalsIgnoreCase("false")) {
            return 0.0;
        }
        try {
            return Double.parseDouble(input);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }
    /**
     * Convenience method to aggregate features and predictions without
     * specifying a featureFormats argument.
     *
     * See aggregate() with all 6 arguments for a full description of
     * arguments.
     */
    public void aggregate(Map<String, List<Object>> features, Map<String, FeatureType> featureTypes, Map<String, List<Double>> predictions, Integer histogramBinCount, Integer distinctCategoryCount) throws StatsAggregationException {
        // Passes an empty map, so no feature-specific formats are applied during conversion.
        this.aggregate(features, featureTypes, predictions, histogramBinCount, distinctCategoryCount, Collections.emptyMap());
    }

    /**
     * Aggregates and converts features and predictions lists to statistics.
     *
     * @param features the feature names vs actual values in a map
     * @param featureTypes feature names vs type in a map
     * @param predictions prediction column names vs list with values
     * @param histogramBinCount the optional size of the histogram
     * @param distinctCategoryCount the optional maximum number of distinct categories kept per feature
     * @param featureFormats the optional feature names vs required formats, used when converting features for aggregation
     */
    public void aggregate(Map<String, List<Object>> features, Map<String, FeatureType> featureTypes, Map<String, List<Double>> predictions, Integer histogramBinCount, Integer distinctCategoryCount, Map<String,String> featureFormats) throws StatsAggregationException {
        // Validation runs before defaults are applied, so a null count is accepted and then
        // replaced, while zero or a negative value is rejected.
        validateInput(features, predictions, histogramBinCount, distinctCategoryCount);
        if (histogramBinCount == null) {
            histogramBinCount = 100;
        }
        if (distinctCategoryCount == null) {
            distinctCategoryCount = 10000;
        }
        // Predictions are merged before features are converted, so an exception thrown during
        // feature work leaves the prediction aggregates of this call already stored.
        if (predictions != null && !predictions.isEmpty()) {
            logger.debug("Aggregating predictions");
            aggregatePredictions(predictions, histogramBinCount);
        }

        if (features != null && !features.isEmpty()) {
            logger.debug("Aggregating features");
            // Aggregation uses the converted values and types returned here, not the caller's
            // originals.
            TypeConversion.ConvertedFeatureTypes convertedFeaturesTypes = TypeConversion.convertFeaturesForAggregation(features, featureTypes, featureFormats);
            aggregateFeatures(convertedFeaturesTypes.features, convertedFeaturesTypes.featureTypes, histogramBinCount, distinctCategoryCount);
        }
    }

    /**
     * Row counts come only from the first entry of each map, in that map's iteration order; if
     * those lists hold 3 features rows and 4 predictions, an exception is thrown. Every prediction
     * list is checked for null elements.
     */
    private void validateInput(Map<String, List<Object>> featureData, Map<String, List<Double>> predictions,
                               Integer histogramBinCount, Integer distinctCategoryCount)
                               throws StatsAggregationException {
        boolean featuresPresent = !(featureData == null || featureData.isEmpty());
        boolean predictionsPresent = !(predictions == null || predictions.isEmpty());
        int numFeatureRecords = 0;
        int numPredictions = 0;
        if (featuresPresent) numFeatureRecords = featureData.entrySet().iterator().next().getValue().size();
        if (predictionsPresent) numPredictions = predictions.entrySet().iterator().next().getValue().size();

        if (featuresPresent && predictionsPresent && numFeatureRecords != numPredictions) {
            throw new StatsAggregationException("Different numbers of rows for features and predictions specified");
        }
        if (predictionsPresent) {
            for (List<Double> predictionList : predictions.values()) {
                if( predictionList.stream().anyMatch(Objects::isNull)) {
                    throw new StatsAggregationException("Missing values are not permitted in predictions");
                }
            }
        }
        if (histogramBinCount != null && histogramBinCount <= 0) {
            throw new StatsAggregationException("If specified, histogram_bin_count must be a positive integer");
        }
        if (distinctCategoryCount != null && distinctCategoryCount <= 0) {
            throw new StatsAggregationException("If specified, distinct_category_count must be a positive integer");
        }

    }

    /**
     * These getters return the live maps rather than copies; AggregatedStats stores these
     * references directly, so merging into an AggregatedStats built from this aggregator writes
     * into these same maps.
     */
    public Map<String, NumericAggregate> getPredictionsAggregates() {
        return predictionsAggregatesMap;
    }
    public Map<String, NumericAggregate> getFeaturesNumericAggregates() {
        return featuresNumericAggregates;
    }
    public Map<String, CategoricalAggregate> getFeaturesCategoricalAggregates() {
        return featuresCategoricalAggregates;
    }
}
