package com.dorralin.mlops.common.metrics;

import com.dorralin.mlops.common.enums.DataType;
import com.dorralin.mlops.common.metrics.predictionStats.FeatureStatistics;
import com.dorralin.mlops.common.metrics.predictionStats.PredictionStatistics;
import com.dorralin.mlops.common.metrics.predictionStats.PredictionStats;
import com.dorralin.mlops.common.metrics.predictionStats.PredictionStatsBuilder;
import com.dorralin.mlops.stats.CategoricalAggregate;
import com.dorralin.mlops.stats.NumericAggregate;
import com.dorralin.mlops.stats.StatsAggregator;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * Holds aggregates keyed by feature name or prediction class name. merge() folds in another
 * instance entry by entry, and isEmpty() tells whether any data was aggregated.
 */
public class AggregatedStats extends Metric {

  private Map<String, NumericAggregate> numericAggregateMap;
  private Map<String, CategoricalAggregate> categoricalAggregateMap;
  private Map<String, NumericAggregate> predictionAggregateMap;
  private List<String> classNames;

  /**
   * Construct a Metric object containing aggregated stats
   *
   * @param deploymentId
   * @param modelId
   * @param predictionTimestamp
   * @param aggregator
   */
  public AggregatedStats(String deploymentId, String modelId, String predictionTimestamp, StatsAggregator aggregator) {
    // The size estimate is taken from the aggregator before any field is set, which is why
    // calculateEstimateSize is static.
    super(deploymentId, modelId, DataType.PREDICTION_STATS,
        predictionTimestamp, calculateEstimateSize(aggregator));
    // These are the aggregator's own maps, not copies, so merge() on this object also changes the
    // aggregator's maps.
    numericAggregateMap = aggregator.getFeaturesNumericAggregates();
    categoricalAggregateMap = aggregator.getFeaturesCategoricalAggregates();
    predictionAggregateMap = aggregator.getPredictionsAggregates();
    classNames = aggregator.getPredictionClassNamesList();
  }

  /**
   * Construct a Metric object containing aggregated stats. The time timestamp for the metric is the current date and time
   *
   * @param deploymentId
   * @param modelId
   * @param aggregator
   */
  public AggregatedStats(String deploymentId, String modelId, StatsAggregator aggregator) {
    // The timestamp is local time with milliseconds and a numeric zone offset, as in the pattern's
    // trailing SSSZ.
    this(deploymentId, modelId,
        DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss.SSSZ"), aggregator);
  }

  /**
   * Construct a Metric object containing aggregated stats using a builder
   *
   * @param builder
   */
  public AggregatedStats(AggregatedStatsBuilder builder) {
    // The size estimate is 0 for builder-made objects. Any map left unset on the builder stays
    // null here.
    super(builder.getDeploymentId(), builder.getModelId(), DataType.PREDICTION_STATS,
        builder.getTimestamp(), 0);
    numericAggregateMap = builder.getNumericAggregateMap();
    categoricalAggregateMap = builder.getCategoricalAggregateMap();
    predictionAggregateMap = builder.getPredictionAggregateMap();
    classNames = builder.getClassNames();
  }

  public Map<String, NumericAggregate> getNumericAggregateMap() {
    return numericAggregateMap;
  }

  public Map<String, CategoricalAggregate> getCategoricalAggregateMap() {
    return categoricalAggregateMap;
  }

  public Map<String, NumericAggregate> getPredictionAggregateMap() {
    return predictionAggregateMap;
  }

  public List<String> getClassNames() {
    return classNames;
  }

  // Static so that it can be called in the super() call
  private static long calculateEstimateSize(StatsAggregator aggregator) {
    // Sums three parts, each the number of entries times the estimate for one sample entry. For
    // example, 3 numeric features whose sample has 10 buckets give 3 * (8 + 32 + 10 * 12) = 480.
    long estimateSize = 0;

    Map<String, NumericAggregate> numericAggregateMap
        = aggregator.getFeaturesNumericAggregates();
    Map<String, CategoricalAggregate> categoricalAggregateMap
        = aggregator.getFeaturesCategoricalAggregates();
    Map<String, NumericAggregate> predictionAggregateMap
        = aggregator.getPredictionsAggregates();
    // Assume that any single feature/prediction is a good size estimate for all of its kind
    int numNumericFeatures = numericAggregateMap.size();
    int numCategoricalFeatures = categoricalAggregateMap.size();
    int numPredictions = predictionAggregateMap.size();
    // findAny may pick any entry, so the estimate depends on which one comes back. An empty map
    // adds 0.
    Optional<NumericAggregate> numericAggregate = numericAggregateMap.values().stream().findAny();
    if (numericAggregate.isPresent()) {
      estimateSize += numNumericFeatures * calculateEstimateSize(numericAggregate.get());
    }
    Optional<CategoricalAggregate> categoricalAggregate = categoricalAggregateMap.values().stream().findAny();
    if (categoricalAggregate.isPresent()) {
      estimateSize += numCategoricalFeatures * calculateEstimateSize(categoricalAggregate.get());
    }
    Optional<NumericAggregate> predictionAggregate = predictionAggregateMap.values().stream().findAny();
    if (predictionAggregate.isPresent()) {
      estimateSize += numPredictions * calculateEstimateSize(predictionAggregate.get());
    }
    return estimateSize;
  }

  /**
   * Fixed overhead plus 12 per category. For example, 5 categories give 12 + 32 + 5 * 12 = 104.
   */
  private static long calculateEstimateSize(CategoricalAggregate categoricalAggregate) {
    long estimateSize = 0;

    estimateSize += 12; // missingCount
    estimateSize += 32; // HashMap categoryCounts
    estimateSize += categoricalAggregate.categoryCounts.size() * 12; // Count size
    return estimateSize;
  }

  /**
   * Fixed overhead plus 12 per histogram bucket. For example, 20 buckets give 8 + 32 + 20 * 12 =
   * 280.
   */
  private static long calculateEstimateSize(NumericAggregate numericAggregate) {
    long estimateSize = 0;

    estimateSize += 8; // missingCount
    estimateSize += 32; // histogram bucket list
    estimateSize += numericAggregate.histogram.getBucketList().size() * 12; // centroid size
    return estimateSize;
  }

  /**
   * Convert any double fields to an integer format if they are equivalent.
   * Note that in the case of aggregations, these coded features are explicitly
   * called out, so there is no need to perform this operation
   */
  @Override
  public void convertDoubleToInt() {
    // Do not need to do anything here
  }

  /**
   * Return whether or not the aggregation is empty (no features or predictions).
   *
   * @return whether or not the aggregation is empty.
   */
  public boolean isEmpty() {
    // True only when all three maps have no entries; classNames is not considered.
    return numericAggregateMap.isEmpty() && categoricalAggregateMap.isEmpty() && predictionAggregateMap.isEmpty();
  }

  /**
   * Merge the given AggregatedStats object into this AggregatedStats object.
   *
   * @param singleAggregatedStat single AggregatedStats object to merge in.
   */
  public void merge(AggregatedStats singleAggregatedStat) {
    // Null maps on the incoming object are skipped, but this object's maps must be non-null. Names
    // not yet present are added by reference, and existing entries are replaced by whatever
    // merge() returns.
    if (singleAggregatedStat.numericAggregateMap != null) {
      singleAggregatedStat.numericAggregateMap.forEach((featureName, numericAggregate) -> {
        NumericAggregate current = numericAggregateMap.get(featureName);
        NumericAggregate insert = current != null ? current.merge(numericAggregate) : numericAggregate;
        numericAggregateMap.put(featureName, insert);
      });
    }

    if (singleAggregatedStat.categoricalAggregateMap != null) {
      singleAggregatedStat.categoricalAggregateMap.forEach((featureName, categoricalAggregate) -> {
        CategoricalAggregate current = categoricalAggregateMap.get(featureName);
        CategoricalAggregate insert = current != null ? current.merge(categoricalAggregate) : categoricalAggregate;
        categoricalAggregateMap.put(featureName, insert);
      });
    }

    if (singleAggregatedStat.predictionAggregateMap != null) {
      singleAggregatedStat.predictionAggregateMap.forEach((className, predictionAggregate) -> {
        NumericAggregate current = predictionAggregateMap.get(className);
        NumericAggregate insert = current != null ? current.merge(predictionAggregate) : predictionAggregate;
        predictionAggregateMap.put(className, insert);
      });
    }
  }

  /**
   * Convert aggregated stats to prediction stats.
   */
  public PredictionStats convertToPredictionStats(String deploymentId, String modelId) {
    // We need to set the classNames to null if the class names are empty or just of length 1
    if (classNames == null || classNames.isEmpty() || classNames.size() == 1) {
      // This overwrites the field, so every later call and getClassNames() see null.
      classNames = null;
    }

    PredictionStatistics predictionStatistics = StatsAggregationUtils.buildPredictionStatistics(predictionAggregateMap);
    FeatureStatistics featureStatistics = StatsAggregationUtils.buildFeatureStatistics(numericAggregateMap, categoricalAggregateMap);

    PredictionStatsBuilder predictionStatsBuilder = new PredictionStatsBuilder()
      .setPredictions(predictionStatistics)
      .setClassNames(classNames)
      .setModelId(modelId)
      .setDeploymentId(deploymentId)
      .setFeatures(featureStatistics);

    return predictionStatsBuilder.build();
  }

  /**
   * Get the number of predictions from all the predictions for a class
   *
   * @return the number of predictions per class
   */
  public int getNumPredictions() {
    // Reads only the first class entry, so every class is assumed to hold the same number of rows.
    // Missing values count as rows: count 95 and missingCount 5 give 100.
    if (predictionAggregateMap != null && !predictionAggregateMap.isEmpty()) {
      NumericAggregate stat = predictionAggregateMap.values().iterator().next();
      return stat.count.intValue() + stat.missingCount.intValue();
    }
    return 0;
  }

  /**
   * Get the number of rows from all features
   *
   * @return the number of rows
   */
  public int getNumRowPerFeature() {
    // Numeric features are checked first, then categorical ones. Only the first entry is read, and
    // 0 is returned when both maps are null or empty.
    if (numericAggregateMap != null && !numericAggregateMap.isEmpty()) {
      NumericAggregate stat = numericAggregateMap.values().iterator().next();
      return stat.count.intValue() + stat.missingCount.intValue();
    } else if (categoricalAggregateMap != null && !categoricalAggregateMap.isEmpty()) {
      CategoricalAggregate stat = categoricalAggregateMap.values().iterator().next();
      return stat.count.intValue() + stat.missingCount.intValue();
    } else {
      return 0;
    }
  }

  /**
   * Builder to construct an AggregatedStats object
   */
  public static class AggregatedStatsBuilder {
    private Map<String, NumericAggregate> numericAggregateMap;
    private Map<String, CategoricalAggregate> categoricalAggregateMap;
    private Map<String, NumericAggregate> predictionAggregateMap;
    private List<String> classNames;
    private String timestamp;
    private String modelId;
    private String deploymentId;

    public AggregatedStats build() {
      return new AggregatedStats(this);
    }

    public AggregatedStatsBuilder() {
    }

    public Map<String, NumericAggregate> getNumericAggregateMap() {
      return numericAggregateMap;
    }

    public Map<String, CategoricalAggregate> getCategoricalAggregateMap() {
      return categoricalAggregateMap;
    }

    public Map<String, NumericAggregate> getPredictionAggregateMap() {
      return predictionAggregateMap;
    }

    public List<String> getClassNames() {
      return classNames;
    }

    public String getTimestamp() {
      return timestamp;
    }

    public String getModelId() {
      return modelId;
    }

    public String getDeploymentId() {
      return deploymentId;
    }

    public AggregatedStatsBuilder setNumericAggregateMap(Map<String, NumericAggregate> numericAggregateMap) {
      this.numericAggregateMap = numericAggregateMap;
      return this;
    }

    public AggregatedStatsBuilder setCategoricalAggregateMap(Map<String, CategoricalAggregate> categoricalAggregateMap) {
      this.categoricalAggregateMap = categoricalAggregateMap;
      return this;
    }

    public AggregatedStatsBuilder setPredictionAggregateMap(Map<String, NumericAggregate> predictionAggregateMap) {
      this.predictionAggregateMap = predictionAggregateMap;
      return this;
    }

    public AggregatedStatsBuilder setClassNames(List<String> classNames) {
      this.classNames = classNames;
      return this;
    }

    public AggregatedStatsBuilder setTimestamp(String timestamp) {
      this.timestamp = timestamp;
      return this;
    }

    public AggregatedStatsBuilder setModelId(String modelId) {
      this.modelId = modelId;
      return this;
    }

    public AggregatedStatsBuilder setDeploymentId(String deploymentId) {
      this.deploymentId = deploymentId;
      return this;
    }
  }
}
